/*
 * Runs the document list screen of Activity_Listado. Four filter buttons switch the list between
 * pending documents, signed documents, templates and drafts, and the column headers pick a sort
 * order for the document lists. A filter click goes through applyFilter, which recolors the
 * buttons, shows one title bar and asks the activity's loader to reload. reloadList then calls
 * loadTemplates, loadDrafts or loadDocuments, and each of these binds a new adapter, kept in a
 * static field of Activity_Listado, to both the ListView and the search field before
 * updateEmptyMessage sets the text. The static currentFilter and sortOrder are shared by every
 * instance and read again each time a click, a refresh or a load runs. The refresh button and the
 * swipe gesture go through the ListadoActions launch methods, not through reloadList.
 */
package com.mobile.biosign.helpers;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mobile.biosign.Activity_Listado;
import com.mobile.biosign.ListadoActions;
import com.mobile.biosign.MasterActivity;
import com.mobile.biosign.R;
import com.mobile.biosign.adapters.BorradorAdapter;
import com.mobile.biosign.adapters.DocumentoAdapter;
import com.mobile.biosign.adapters.PlantillaAdapter;
import com.mobile.biosign.data.Borrador;
import com.mobile.biosign.data.Documento;
import com.mobile.biosign.data.GeneralData;
import com.mobile.biosign.data.Plantilla;
import com.mobile.biosign.helpers.database.BorradorTable;
import com.mobile.biosign.helpers.database.DocumentoDb;
import com.mobile.biosign.helpers.database.TemplateStore;

import java.util.ArrayList;

/**
 * Every cast in this class expects the Activity passed to the constructor to be an
 * Activity_Listado, so any other activity fails with a ClassCastException on first use.
 */
public class ListScreenController {

    /**
     * Names the four lists the screen can show. The chosen value lives in the static
     * currentFilter, and reloadList, loadCurrentList, the refresh button and updateEmptyMessage
     * each switch on it.
     */
    public enum ListFilter {
        pendientes,
        firmados,
        plantillas,
        borradores
    }

    /**
     * Filtro por defecto para mostrar en el listado
     */
    public static ListFilter currentFilter = ListFilter.pendientes;

    /**
     * Filtro que se aplica al hacer las consultas y obtener los documentos. Sólo se puede aplicar a la consulta de pendientes y a la de firmados, que son los únicos que tienen filtro
     */
    public static enum SortOrder {
        /**
         * Each sortable column has a MayorAMenor and a MenorAMayor value. A header click chooses
         * the MayorAMenor value first and toggles to MenorAMayor on the next click of the same
         * header.
         */
        OrdenacionNombreMayorAMenor,
        OrdenacionNombreMenorAMayor,
        OrdenacionTitulo1MayorAMenor,
        OrdenacionTitulo1MenorAMayor,
        OrdenacionTitulo2MayorAMenor,
        OrdenacionTitulo2MenorAMayor,
        OrdenacionEstadoMayorAMenor,
        OrdenacionEstadoMenorAMayor
    }

    /**
     * Stays null until a header is clicked, and loadDocuments passes that null on to
     * DocumentoDb.getDocumentosOrdered. Being static, the chosen order survives new instances of
     * this controller.
     */
    private static SortOrder sortOrder = null;
    private static SortOrder secondarySortOrder = null;
    private static SortOrder tertiarySortOrder = null;

    /**
     * Within this class only loadDocuments reads this, so the order affects the pending and signed
     * lists and not templates or drafts.
     */
    public static SortOrder getSortOrder() {
        return sortOrder;
    }

    /**
     * The screen whose views this controller looks up; findViewById calls and string and color
     * lookups go through it.
     */
    private final Activity activity;

    /**
     * initViews fills these by id. A view missing from the layout stays null, and the first call
     * that uses it throws.
     */
    private TextView messageView, nameTitleView, title1View, title2View, statusTitleView;
    private TextView headerView;

    /**
     * initViews finds the pending and signed buttons, while bindFilterListeners finds the
     * templates and drafts buttons.
     */
    private Button pendingFilterButton, signedFilterButton, templatesFilterButton, draftsFilterButton;
    Button refreshButton;
    ImageView searchToggleButton;
    AutoCompleteTextView searchField;
    LinearLayout draftsTitleBar, signedDocsTitleBar, templatesTitleBar;

    /**
     * findTitleBars fills this list with three bars. hideTitleBars walks it, and applyFilter then
     * makes exactly one bar visible again.
     */
    ArrayList<LinearLayout> titleBars = new ArrayList<LinearLayout>();

    /**
     * initViews has to finish first, because it binds every listener, and updateMenuVisibility
     * then hides the templates menu bar when needed. The constructor does not select a filter or
     * load a list.
     */
    public ListScreenController(final Activity activity, Handler handler) {
        this.activity = activity;
        initViews(activity, handler);


        // The application context is used only to read GeneralData, the settings stored in the
        // database, which decide whether templates are enabled.
        updateMenuVisibility((Activity_Listado) activity, activity.getApplicationContext());
    }

    /**
     * Puts all four filter buttons back in their unselected look: transparent background, with
     * text in the corporate color when it is usable, otherwise in granate_3gmg. applyFilter calls
     * this before it highlights the chosen button.
     */
    private void applyColors(Context context) {
        GeneralData data = GeneralData.getGeneralDataFromBD(context);
        String color = data.getColorCorporativo();
        // -1 marks "no usable color". Opaque white parses to 0xFFFFFFFF, which is also -1 as an
        // int, so a white corporate color takes the default branch, as does an unparseable string.
        int c = -1;
        if (color != null && !color.equals("")) {
            try {
                c = Color.parseColor(color);
            } catch (IllegalArgumentException e) {
                // An unparseable color leaves c at -1, the default branch
            }
        }
        // A usable color needs a non-empty string, a parse result other than -1, and a string that
        // is not exactly "#e91500". That string takes the default branch, and since the match is
        // case-sensitive, "#E91500" does not. For example, "#3366cc" makes the text that color,
        // while "" gives granate_3gmg.
        if (color != null && !color.equals("") && !color.equals("#e91500") && c != -1) {
            pendingFilterButton.setBackgroundColor(activity.getResources().getColor(R.color.transparent));
            pendingFilterButton.setTextColor(c);

            signedFilterButton.setBackgroundColor(activity.getResources().getColor(R.color.transparent));
            signedFilterButton.setTextColor(c);

            // The templates and drafts buttons are only recoloured when templates are enabled.
            if (data.getTienePlantillas()) {
                draftsFilterButton.setBackgroundColor(activity.getResources().getColor(R.color.transparent));
                draftsFilterButton.setTextColor(c);

                templatesFilterButton.setBackgroundColor(activity.getResources().getColor(R.color.transparent));
                templatesFilterButton.setTextColor(c);

            }
        } else {
            // The same unselected look as above, with the app's granate_3gmg text instead of a
            // corporate color.
            pendingFilterButton.setBackgroundColor(activity.getResources().getColor(R.color.transparent));
            pendingFilterButton.setTextColor(activity.getResources().getColor(R.color.granate_3gmg));

            signedFilterButton.setBackgroundColor(activity.getResources().getColor(R.color.transparent));
            signedFilterButton.setTextColor(activity.getResources().getColor(R.color.granate_3gmg));

            if (data.getTienePlantillas()) {
                draftsFilterButton.setBackgroundColor(activity.getResources().getColor(R.color.transparent));
                draftsFilterButton.setTextColor(activity.getResources().getColor(R.color.granate_3gmg));

                templatesFilterButton.setBackgroundColor(activity.getResources().getColor(R.color.transparent));
                templatesFilterButton.setTextColor(activity.getResources().getColor(R.color.granate_3gmg));
            }


        }

    }

    /**
     * Must run after initViews has found the pending and signed buttons. The templates and drafts
     * buttons are found here too; updateMenuVisibility hides them when there are no templates.
     */
    private void bindFilterListeners(final Context context) {

        // Each filter listener sends its own ListFilter to applyFilter, passing the context given
        // here, which initViews supplies as the activity.
        pendingFilterButton.setOnClickListener(new View.OnClickListener() {
                                                   @Override
                                                   public void onClick(View v) {
                                                       applyFilter(ListFilter.pendientes, context);
                                                   }
                                               }
        );
        signedFilterButton.setOnClickListener(new View.OnClickListener() {
                                                  @Override
                                                  public void onClick(View v) {
                                                      applyFilter(ListFilter.firmados, context);
                                                  }
                                              }
        );


            // The layout must hold both ids. A null from findViewById would throw in the
            // setOnClickListener calls just below, even though the bar holding these buttons may
            // later be hidden.
            templatesFilterButton = (Button) activity.findViewById(R.id.bt_filtro_plantillas);
            draftsFilterButton = (Button) activity.findViewById(R.id.bt_filtro_documentos);


            templatesFilterButton.setOnClickListener(new View.OnClickListener() {
                                                         @Override
                                                         public void onClick(View v) {
                                                             applyFilter(ListFilter.plantillas, context);
                                                         }
                                                     }
            );
            draftsFilterButton.setOnClickListener(new View.OnClickListener() {
                                                      @Override
                                                      public void onClick(View v) {
                                                          applyFilter(ListFilter.borradores, context);
                                                      }
                                                  }
            );



    }

    /**
     * Called once, from initViews. A second call would add the same bars again, which
     * hideTitleBars would tolerate but which serves no purpose. The pending and signed filters
     * share signedDocsTitleBar.
     */
    private void findTitleBars() {
        draftsTitleBar = (LinearLayout) activity.findViewById(R.id.barra_titulos_borradores);
        signedDocsTitleBar = (LinearLayout) activity.findViewById(R.id.barra_titulos_documentos_firma);
        templatesTitleBar = (LinearLayout) activity.findViewById(R.id.barra_titulos_plantillas);

        titleBars.add(draftsTitleBar);
        titleBars.add(signedDocsTitleBar);
        titleBars.add(templatesTitleBar);

    }

    /**
     * Gives each of the four column headers the same toggle, applied to sortOrder. If sortOrder is
     * that column's MayorAMenor value, the click moves it to MenorAMayor. Any other value,
     * including null or another column's order, moves it to the column's MayorAMenor. Example:
     * null, then click Nombre for NombreMayorAMenor, click again for NombreMenorAMayor, then click
     * Titulo1 for Titulo1MayorAMenor.
     */
    private void bindSortListeners() {

        nameTitleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                SortOrder newSortOrder;
                if (sortOrder != null) {
                    switch (sortOrder) {
                        case OrdenacionNombreMayorAMenor:
                            newSortOrder = SortOrder.OrdenacionNombreMenorAMayor;
                            break;
                        default:
                            newSortOrder = SortOrder.OrdenacionNombreMayorAMenor;
                            break;


                    }
                } else {
                    newSortOrder = SortOrder.OrdenacionNombreMayorAMenor;

                }
                // The new order is stored in the static field before the reload, because
                // loadDocuments reads it through getSortOrder during that reload.
                sortOrder = newSortOrder;

                ((Activity_Listado) activity).loader.reloadList(((Activity_Listado) activity));


            }

        });

        // Same toggle as the name header, using the Titulo1 pair.
        title1View.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                SortOrder newSortOrder;
                if (sortOrder != null) {
                    switch (sortOrder) {
                        case OrdenacionTitulo1MayorAMenor:
                            newSortOrder = SortOrder.OrdenacionTitulo1MenorAMayor;
                            break;
                        default:
                            newSortOrder = SortOrder.OrdenacionTitulo1MayorAMenor;
                            break;


                    }
                } else {
                    newSortOrder = SortOrder.OrdenacionTitulo1MayorAMenor;

                }
                sortOrder = newSortOrder;

                ((Activity_Listado) activity).loader.reloadList(((Activity_Listado) activity));


            }
        });

        // Same toggle as the name header, using the Titulo2 pair.
        title2View.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                SortOrder newSortOrder;
                if (sortOrder != null) {
                    switch (sortOrder) {
                        case OrdenacionTitulo2MayorAMenor:
                            newSortOrder = SortOrder.OrdenacionTitulo2MenorAMayor;
                            break;
                        default:
                            newSortOrder = SortOrder.OrdenacionTitulo2MayorAMenor;
                            break;


                    }
                } else {
                    newSortOrder = SortOrder.OrdenacionTitulo2MayorAMenor;

                }
                sortOrder = newSortOrder;

                ((Activity_Listado) activity).loader.reloadList(((Activity_Listado) activity));

            }
        });

        // Same toggle as the name header, using the Estado pair.
        statusTitleView.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {
                SortOrder newSortOrder;
                if (sortOrder != null) {
                    switch (sortOrder) {
                        case OrdenacionEstadoMayorAMenor:
                            newSortOrder = SortOrder.OrdenacionEstadoMenorAMayor;
                            break;
                        default:
                            newSortOrder = SortOrder.OrdenacionEstadoMayorAMenor;
                            break;


                    }
                } else {
                    newSortOrder = SortOrder.OrdenacionEstadoMayorAMenor;

                }
                sortOrder = newSortOrder;

                ((Activity_Listado) activity).loader.reloadList(((Activity_Listado) activity));


            }
        });

    }

    /**
     * GONE also removes each bar from the layout, so only the bar applyFilter shows afterwards
     * takes up space.
     */
    private void hideTitleBars() {
        for (LinearLayout l : titleBars) {
            l.setVisibility(LinearLayout.GONE);
        }

    }

    /**
     * The order of steps matters. The pending and signed buttons and the four header views must be
     * found before bindFilterListeners and bindSortListeners use them, and refreshButton must be
     * found before its listener is set. Views that are optional in the layout, namely the swipe
     * layout, the search toggle and the search field, are checked for null before use.
     */
    void initViews(final Activity activity, final Handler handler) {

        messageView = (TextView) activity.findViewById(R.id.tv_mensaje);

        nameTitleView = (TextView) activity.findViewById(R.id.titulo_nombre);
        title1View = (TextView) activity.findViewById(R.id.titulo_1);
        title2View = (TextView) activity.findViewById(R.id.titulo_2);
        statusTitleView = (TextView) activity.findViewById(R.id.titulo_estado);

        pendingFilterButton = (Button) activity.findViewById(R.id.bt_filtro_no_firmado);
        signedFilterButton = (Button) activity.findViewById(R.id.bt_filtro_firmado);
        headerView = (TextView) activity.findViewById(R.id.tv_cabecera_listado);
        refreshButton = (Button) activity.findViewById(R.id.bt_actualizar);
        // Passes the activity as the Context that every filter click later hands to applyFilter.
        bindFilterListeners(activity);
        findTitleBars();
        bindSortListeners();

        // The listener reads the static currentFilter when clicked, not when bound, so it always
        // refreshes whichever list is showing at that moment.
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (currentFilter) {
                    case pendientes:
                    case firmados:
                        // Document filters post to the handler given to the constructor. The
                        // drafts case below posts to Activity_Listado.listHandler, while the swipe
                        // path uses the given handler.
                        ListadoActions.launchGetDocumentosWithDialog((Activity_Listado) activity, MasterActivity.instance, handler);
                        break;
                    case plantillas:
                        ListadoActions.launchGetPlantillas((Activity_Listado) activity);
                        break;
                    case borradores:
                        ListadoActions.launchGetBorradoresWithDialog((Activity_Listado) activity, MasterActivity.instance, Activity_Listado.listHandler);
                        break;
                }

            }
        });
        ((Activity_Listado) activity).swipeRefreshLayout = (SwipeRefreshLayout) activity.findViewById(R.id.swiperefresh_listado);
        // Without a SwipeRefreshLayout in the layout, the field on the activity stays null and no
        // pull-to-refresh is bound.
        if (((Activity_Listado) activity).swipeRefreshLayout != null) {
            ((Activity_Listado) activity).swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    ((Activity_Listado) activity).swipeRefreshLayout.setRefreshing(false);
                    // Turns the spinner off at once, then loads through loadCurrentList, so any
                    // progress is shown by the launched action rather than by the swipe spinner.
                    ListScreenController.this.loadCurrentList((MasterActivity) activity, handler);

                }
            });
        }

        searchToggleButton = (ImageView) activity.findViewById(R.id.btBuscarCerrarBarraBusqueda);
        searchField = (AutoCompleteTextView) activity.findViewById(R.id.et_busqueda);
        // The toggle is bound only when both the search field and its button exist. Otherwise the
        // search field keeps whatever visibility the layout gives it.
        if (searchField != null) {
            if (searchToggleButton != null) {
                searchToggleButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A visible field is hidden, its icon goes back to search, and the branch
                        // below clears the text and hides the keyboard. INVISIBLE keeps the
                        // field's space in the layout.
                        if (searchField.getVisibility() == View.VISIBLE) {
                            searchField.setVisibility(View.INVISIBLE);
                            searchToggleButton.setImageResource(R.drawable.ic_menu_search);

                            if (searchField.getText() != null && !searchField.getText().equals("")) {
                                searchField.setText("");
                                searchField.setSelected(false);
                                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
                            }
                        } else {
                            // A hidden field is shown with a close icon, gets focus and forces the
                            // soft keyboard open.
                            searchField.setVisibility(View.VISIBLE);
                            searchToggleButton.setImageResource(R.drawable.ic_menu_close_clear_cancel);
                            searchField.requestFocus();
                            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                        }
                    }
                });


            }
        }
    }

    /**
     * The name and status headers use fixed strings. The two middle headers come from the titles
     * stored in GeneralData, so they follow the saved settings on every call.
     */
    public void updateTitles(Context context) {
        nameTitleView.setText(activity.getString(R.string.tabla_titulo_nombre));
        statusTitleView.setText(activity.getString(R.string.tabla_titulo_estado));

        GeneralData gd = GeneralData.getGeneralDataFromBD(context);
        title1View.setText(gd.getTitulo1());
        title2View.setText(gd.getTitulo2());
    }

    /**
     * Fills the list from local storage for the current filter. Templates and drafts have their
     * own loaders, and the default branch handles both pendientes and firmados through
     * loadDocuments.
     */
    public void reloadList(Activity_Listado listado) {
        switch (getCurrentFilter()) {

            case plantillas:
                loadTemplates(listado);
                break;
            case borradores:
                loadDrafts(listado);
                break;
            default:
                loadDocuments(listado);
                break;
        }
        // Headers are refreshed after each reload through the static Activity_Listado.instance,
        // not through the listado argument.
        updateTitles(Activity_Listado.instance);
    }

    /**
     * Shows the bar barra_menu_plantillas only when templates are enabled in the stored
     * GeneralData. GONE removes the bar and its buttons from the layout entirely.
     */
    void updateMenuVisibility(Activity_Listado listado, Context context) {
        View barraMenu;

        boolean tienePlantillas = GeneralData.getGeneralDataFromBD(context).getTienePlantillas();
        barraMenu = listado.findViewById(R.id.barra_menu_plantillas);
        barraMenu.setVisibility(tienePlantillas ? LinearLayout.VISIBLE : LinearLayout.GONE);
    }

    /**
     * Used by the swipe refresh. It starts the ListadoActions fetch that matches the current
     * filter rather than rereading local data as reloadList does, and only the documents and
     * drafts fetches get the handler.
     */
    public void loadCurrentList(MasterActivity activity, Handler handler) {

        switch (currentFilter) {
            case pendientes:
            case firmados:
                ListadoActions.launchGetDocumentosWithDialog((Activity_Listado) activity, MasterActivity.instance, handler);
                break;
            case plantillas:

                ListadoActions.launchGetPlantillas((Activity_Listado) activity);
                break;
            case borradores:


                // The drafts case uses the caller's handler, unlike the refresh button's drafts
                // case. It is the last case, so it needs no break.
                ListadoActions.launchGetBorradoresWithDialog((Activity_Listado) activity, MasterActivity.instance, handler);
        }

    }

    /**
     * Writes the static field, so the new filter holds for every instance and for static readers,
     * not only for this object.
     */
    public void setCurrentFilter(ListFilter currentFilter) {
        this.currentFilter = currentFilter;
    }

    /**
     * Steps run in this order: record the filter, reset all buttons to unselected, hide every
     * title bar, then highlight the chosen button, show its bar and reload. The templates and
     * drafts cases use templatesFilterButton and draftsFilterButton.
     */
    public void applyFilter(ListFilter filter, Context context) {
        // Keeps -1 when the corporate color is missing or empty. The selected button then gets
        // granate_3gmg_light, as it also does when parsing fails.
        int headerColor = -1;
        String currentColorCorporativo = GeneralData.getGeneralDataFromBD(context).getColorCorporativo();
        if (currentColorCorporativo != null && !currentColorCorporativo.equals("")) {
            try {
                headerColor = Color.parseColor(currentColorCorporativo);
                // The selected button uses a darker shade of the corporate color. With no color,
                // or one that doesn't parse, the default granate_3gmg_light is used below.
                headerColor = ColorUtils.darken(headerColor);
            } catch (IllegalArgumentException e) {
                // An unparseable color leaves headerColor at -1, the default
            }
        }
        // The filter is stored first, so the reload at the end, which reads currentFilter, picks
        // the new list.
        setCurrentFilter(filter);
        // Resets all four buttons. Without this, the previously selected button would keep its
        // highlighted background and white text.
        applyColors(context);
        hideTitleBars();
        LinearLayout titleBarToShow = null;
        switch (filter) {
            case plantillas:
                // Same test as in applyColors, but using the darkened headerColor. A corporate
                // color such as "#3366cc" highlights the button in its darker shade, while
                // "#e91500" or an empty value falls back to granate_3gmg_light.
                if (currentColorCorporativo != null && !currentColorCorporativo.equals("") && !currentColorCorporativo.equals("#e91500") && headerColor != -1) {

                    templatesFilterButton.setBackgroundColor(headerColor);

                } else {
                    templatesFilterButton.setBackgroundColor(activity.getResources().getColor(R.color.granate_3gmg_light));

                }

                templatesFilterButton.setTextColor(activity.getResources().getColor(R.color.blanco));
                refreshButton.setVisibility(View.VISIBLE);
                refreshButton.setText(R.string.boton_actualizar_plantillas);

                this.headerView.setText(R.string.listado_cabecera_plantillas);
                titleBarToShow = templatesTitleBar;
                break;
            case borradores:
                if (currentColorCorporativo != null && !currentColorCorporativo.equals("") && !currentColorCorporativo.equals("#e91500") && headerColor != -1) {

                    draftsFilterButton.setBackgroundColor(headerColor);

                } else {
                    draftsFilterButton.setBackgroundColor(activity.getResources().getColor(R.color.granate_3gmg_light));

                }

                draftsFilterButton.setTextColor(activity.getResources().getColor(R.color.blanco));
                refreshButton.setVisibility(View.VISIBLE);
                refreshButton.setText(R.string.boton_actualizar_borradores);

                this.headerView.setText(R.string.listado_cabecera_borradores);


                titleBarToShow = draftsTitleBar;
                break;
            // Pending and signed both show signedDocsTitleBar and the same refresh label, and
            // differ only in their button and header text.
            case pendientes:
                if (currentColorCorporativo != null && !currentColorCorporativo.equals("") && !currentColorCorporativo.equals("#e91500") && headerColor != -1) {
                    pendingFilterButton.setBackgroundColor(headerColor);


                } else {
                    pendingFilterButton.setBackgroundColor(activity.getResources().getColor(R.color.granate_3gmg_light));

                }

                pendingFilterButton.setTextColor(activity.getResources().getColor(R.color.blanco));

                refreshButton.setVisibility(View.VISIBLE);
                refreshButton.setText(R.string.boton_actualizar_documentos);

                this.headerView.setText(R.string.listado_cabecera_pendientes);


                titleBarToShow = signedDocsTitleBar;
                break;
            case firmados:
                if (currentColorCorporativo != null && !currentColorCorporativo.equals("") && !currentColorCorporativo.equals("#e91500") && headerColor != -1) {

                    signedFilterButton.setBackgroundColor(headerColor);

                } else {
                    signedFilterButton.setBackgroundColor(activity.getResources().getColor(R.color.granate_3gmg_light));

                }

                signedFilterButton.setTextColor(activity.getResources().getColor(R.color.blanco));
                refreshButton.setVisibility(View.VISIBLE);
                refreshButton.setText(R.string.boton_actualizar_documentos);

                this.headerView.setText(R.string.listado_cabecera_firmados);


                titleBarToShow = signedDocsTitleBar;
                break;
        }
        // Every ListFilter case sets titleBarToShow, so this line relies on filter not being null.
        titleBarToShow.setVisibility(LinearLayout.VISIBLE);
        ((Activity_Listado) activity).loader.reloadList(((Activity_Listado) activity));
    }

    /**
     * Picks one of eight strings: "lleno" when the flag is true and "vacio" when it is false, for
     * each of the four filters. The message follows the filter read here, so the filter must
     * already be set to the list just loaded.
     */
    public void updateEmptyMessage(boolean hayAnterioresDocumentos) {
        ListFilter currentFilter = getCurrentFilter();
        if (!hayAnterioresDocumentos) {
            switch (currentFilter) {
                case pendientes:
                    this.messageView.setText(activity.getString(R.string.listado_mensaje_pendientes_vacio));
                    break;
                case firmados:
                    this.messageView.setText(activity.getString(R.string.listado_mensaje_firmados_vacio));
                    break;
                case plantillas:
                    this.messageView.setText(activity.getString(R.string.listado_mensaje_plantillas_vacio));
                    break;
                case borradores:
                    this.messageView.setText(activity.getString(R.string.listado_mensaje_borradores_vacio));
                    break;
            }
        } else {
            switch (currentFilter) {
                case pendientes:
                    this.messageView.setText(activity.getString(R.string.listado_mensaje_pendientes_lleno));
                    break;
                case firmados:
                    this.messageView.setText(activity.getString(R.string.listado_mensaje_firmados_lleno));
                    break;
                case plantillas:
                    this.messageView.setText(activity.getString(R.string.listado_mensaje_plantillas_lleno));
                    break;
                case borradores:
                    this.messageView.setText(activity.getString(R.string.listado_mensaje_borradores_lleno));
                    break;
            }

        }

    }

    /**
     * Reads the static field, so it returns the last filter set by any instance or by the load
     * methods.
     */
    public ListFilter getCurrentFilter() {
        return currentFilter;
    }


    /**
     * Sets the filter to plantillas itself, so it is correct even when called directly rather than
     * through reloadList. Every stored template is read from TemplateStore, and none are filtered
     * or sorted here.
     */
    public void loadTemplates(Activity_Listado listado) {
        currentFilter = ListFilter.plantillas;
        ArrayList<Plantilla> plantillas = TemplateStore.getAllTemplates(Activity_Listado.instance);
        // The shown list chooses the message.
        Boolean hayAnterioresDocumentos = !plantillas.isEmpty();

        // The adapter is kept in a static field of Activity_Listado and replaces any earlier one.
        // That same object is then set on the ListView and the search field, so both work over the
        // same template list.
        Activity_Listado.plantillaAdapter = new PlantillaAdapter(Activity_Listado.instance, R.layout.list_item_plantilla, listado, plantillas);
        ListView listView = (ListView) listado.findViewById(R.id.tl_listado);

        listView.setAdapter(Activity_Listado.plantillaAdapter);

        // The search field is looked up again here rather than taken from initViews, and it is
        // skipped when the layout lacks it.
        searchField = (AutoCompleteTextView) activity.findViewById(R.id.et_busqueda);
        if (searchField != null) {
            searchField.setAdapter(Activity_Listado.plantillaAdapter);

        }
        updateEmptyMessage(hayAnterioresDocumentos);
    }

    /**
     * Sets currentFilter to borradores. Whether any draft is shown picks the message.
     */
    public void loadDrafts(Activity_Listado listado) {
        currentFilter = ListFilter.borradores;
        // Every draft from BorradorTable is read without sorting, so sortOrder does not apply
        // here. Drafts use the same ListView and search field as the other lists.
        ArrayList<Borrador> borradores = BorradorTable.getBorradores(Activity_Listado.instance);

        Activity_Listado.borradorAdapter = new BorradorAdapter(Activity_Listado.instance, R.layout.list_item_borrador, listado, borradores);
        ListView listView = (ListView) listado.findViewById(R.id.tl_listado);

        listView.setAdapter(Activity_Listado.borradorAdapter);

        searchField = (AutoCompleteTextView) activity.findViewById(R.id.et_busqueda);
        if (searchField != null) {
            searchField.setAdapter(Activity_Listado.borradorAdapter);

        }

        Boolean hayAnterioresDocumentos = !borradores.isEmpty();
        updateEmptyMessage(hayAnterioresDocumentos);
    }

    /**
     * Does not set currentFilter itself, so it relies on the caller having chosen pendientes or
     * firmados. The filter picks which documents are read, and sortOrder, which may still be null,
     * is passed to DocumentoDb.
     */
    public void loadDocuments(Activity_Listado listado) {
        ListView listView = (ListView) listado.findViewById(R.id.tl_listado);
        ArrayList<Documento> documentos = new ArrayList<Documento>();

        MasterActivity ma = Activity_Listado.instance;

        // Only firmados reads with true. Every other filter, in practice pendientes, reads with
        // false.
        if (getCurrentFilter() == ListFilter.firmados) {

            documentos = DocumentoDb.getDocumentosOrdered(Activity_Listado.instance, true, getSortOrder());

        } else {
            documentos = DocumentoDb.getDocumentosOrdered(ma, false, getSortOrder());

        }
        Activity_Listado.documentoAdapter = null;

        // The new list replaces Activity_Listado.documentoAdapter, so any code holding that static
        // field then sees these documents.
        Activity_Listado.documentoAdapter = new DocumentoAdapter(ma, R.layout.list_item_documento, listado, documentos);
        listView.setAdapter(Activity_Listado.documentoAdapter);


        searchField = (AutoCompleteTextView) activity.findViewById(R.id.et_busqueda);
        if (searchField != null) {
            searchField.setAdapter(Activity_Listado.documentoAdapter);

        }
        // The same list object is shared with Activity_Listado.documentos, so code reading that
        // static field sees exactly what the adapter shows.
        Activity_Listado.documentos = documentos;
        // Whether any document is shown chooses between the "lleno" and "vacio" messages.
        Boolean hayAnterioresDocumentos = !documentos.isEmpty();


        updateEmptyMessage(hayAnterioresDocumentos);

    }

}
