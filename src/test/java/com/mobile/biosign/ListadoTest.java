/*
 * Exercises the list screen through its widgets. openListado fills in and submits the login form,
 * builds the Activity_Listado that login starts, and waits until the first sync is done and no
 * progress dialog shows. Tests switch tabs with the filter buttons and read rows by asking the
 * adapter for each view. Because downloads, syncs and sends finish in the background, each step
 * waits on a condition plus idle(). Server data is edited through serverRule.state. Local results
 * are checked through BorradorTable, AccesoTable and FilesManager decryption. The helpers use
 * controller and listado, which only openListado sets, so every test calls it first.
 */
package com.mobile.biosign;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mobile.biosign.data.Borrador;
import com.mobile.biosign.data.GeneralData;
import com.mobile.biosign.data.SignApplication;
import com.mobile.biosign.events.RequestQueue;
import com.mobile.biosign.helpers.FilesManager;
import com.mobile.biosign.helpers.ListScreenController.ListFilter;
import com.mobile.biosign.helpers.database.AccesoTable;
import com.mobile.biosign.helpers.database.BorradorTable;
import com.mobile.biosign.helpers.database.GeneralDataDb;
import com.radaee.reader.PDFReaderAct;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import companyserver.State;

/**
 * The list screen, Activity_Listado, against the company server stand-in. Each test logs
 * in through Activity_Main, as a user does, and opens the list it starts.
 */
@RunWith(RobolectricTestRunner.class)
public class ListadoTest {

    /**
     * A new rule per test instance, so server data edited in one test does not carry into the
     * next.
     */
    @Rule
    public ServerRule serverRule = new ServerRule();

    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Kept so tests can stop, restart and resume the list screen to play a return from an outside
     * editor.
     */
    private ActivityController<Activity_Listado> controller;
    private Activity_Listado listado;

    /** Logs ana in on the login screen and opens the list it starts, once its first sync ends. */
    private void openListado() throws Exception {
        // ACTION_MAIN with no request extras opens the login form, the path a user takes, rather
        // than a launcher request.
        Activity_Main main = Robolectric.buildActivity(Activity_Main.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        ((EditText) main.findViewById(R.id.et_codigo)).setText("DEMO");
        ((EditText) main.findViewById(R.id.et_nombre)).setText("ana");
        ((EditText) main.findViewById(R.id.et_password)).setText("clave");
        // Login starts other activities before the list. getNextStartedActivity removes each
        // intent it returns, so the wait skips those until one targets Activity_Listado.
        main.findViewById(R.id.boton_entrada).performClick();
        Intent[] started = new Intent[1];
        ServerRule.waitFor(() -> (started[0] = shadowOf(main).getNextStartedActivity()) != null
                && started[0].getComponent() != null && started[0].getComponent().getClassName().equals(Activity_Listado.class.getName()));
        controller = Robolectric.buildActivity(Activity_Listado.class, started[0]).setup();
        listado = controller.get();
        // The download-cancel flag being set is taken here as the first sync having ended. idle()
        // also makes sure its progress dialog is gone.
        ServerRule.waitFor(() -> AppState.isCancelDownload() && idle());
    }

    private boolean idle() {
        // A dialog that was never created counts as idle, as does one that was dismissed.
        return listado.progressDialog == null || !listado.progressDialog.isShowing();
    }

    private void click(int id) {
        listado.findViewById(id).performClick();
    }

    private String text(int id) {
        return ((TextView) listado.findViewById(id)).getText().toString();
    }

    private ListView list() {
        return listado.findViewById(R.id.tl_listado);
    }

    /** The names of the rows shown, in order, as their views show them. */
    private List<String> rows() {
        // Each row view is made anew from the adapter with no view to reuse, so the names are the
        // ones the adapter sets now, even if the ListView has not laid out.
        List<String> names = new ArrayList<>();
        Adapter a = list().getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            names.add(((TextView) a.getView(i, null, list()).findViewById(R.id.textoNombre)).getText().toString());
        }
        return names;
    }

    /** The row view showing the item with this name. */
    private View row(String name) {
        int i = rows().indexOf(name);
        // On a miss, the message lists the rows that were shown, so a failing wait or click points
        // at the list's contents.
        assertTrue(name + " in " + rows(), i >= 0);
        // A fresh view from the adapter; clicks on it run the listeners the adapter set, just as
        // they would on a row on screen.
        return list().getAdapter().getView(i, null, list());
    }

    private byte[] decrypt(File encrypted, int key) throws Exception {
        GeneralData gd = GeneralData.getGeneralDataFromBD(ctx);
        // Decrypts into a temp file with the given key and reads its bytes. The tests pass the
        // document or draft id as the key, as in decrypt(stored, 101).
        return FilesManager.readFileBytes(FilesManager.decryptToTemp(encrypted.getAbsolutePath(), gd, key));
    }

    private Borrador draft(String name) {
        // Returns the first local draft whose display name matches, or null. Tests wait on null to
        // see a sent or deleted draft leave the table.
        for (Borrador b : BorradorTable.getBorradores(ctx)) if (name.equals(b.getNombreArchivoDisplay())) return b;
        return null;
    }

    /** Opens the send dialog of a draft row and sends with these values; returns the dialog. */
    private Dialog send(View row, String titulo1, String titulo2, String email) {
        // The row's send button opens a dialog; the same id inside the dialog confirms the send
        // with the typed values.
        row.findViewById(R.id.botonEnviar).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.textTitulo1)).setText(titulo1);
        ((EditText) dialog.findViewById(R.id.textTitulo2)).setText(titulo2);
        ((EditText) dialog.findViewById(R.id.textEmail)).setText(email);
        dialog.findViewById(R.id.botonEnviar).performClick();
        // Returned so a test can check the error text of a rejected send or send again from it.
        return dialog;
    }

    @Test
    public void opensOnPendingAndTabsSwitchListHeaderLabelAndMessage() throws Exception {
        openListado();
        // With templates, the menu bar is shown, and the list opens on the pending tab with three
        // documents.
        assertEquals(View.VISIBLE, listado.findViewById(R.id.barra_menu_plantillas).getVisibility());
        assertEquals(3, rows().size());
        assertTrue(rows().contains("Contrato de servicio"));
        assertEquals(ctx.getString(R.string.listado_cabecera_pendientes), text(R.id.tv_cabecera_listado));
        assertEquals(ctx.getString(R.string.boton_actualizar_documentos), text(R.id.bt_actualizar));
        assertEquals(ctx.getString(R.string.listado_mensaje_pendientes_lleno), text(R.id.tv_mensaje));

        click(R.id.bt_filtro_firmado);
        assertEquals("[Recibi de material]", rows().toString());
        assertEquals(ctx.getString(R.string.listado_cabecera_firmados), text(R.id.tv_cabecera_listado));

        click(R.id.bt_filtro_plantillas);
        assertEquals("[Solicitud, Alta de cliente]", rows().toString());
        assertEquals(ctx.getString(R.string.listado_cabecera_plantillas), text(R.id.tv_cabecera_listado));
        assertEquals(ctx.getString(R.string.boton_actualizar_plantillas), text(R.id.bt_actualizar));

        click(R.id.bt_filtro_documentos);
        assertEquals("[Solicitud Juan Perez]", rows().toString());
        assertEquals(ctx.getString(R.string.listado_cabecera_borradores), text(R.id.tv_cabecera_listado));
        assertEquals(ctx.getString(R.string.boton_actualizar_borradores), text(R.id.bt_actualizar));
        assertEquals(ctx.getString(R.string.listado_mensaje_borradores_lleno), text(R.id.tv_mensaje));

        // The message follows the shown list: no signed document left, "vacio".
        serverRule.state(s -> s.documents.removeIf(d -> d.estado == State.FIRMADO));
        click(R.id.bt_filtro_firmado);
        click(R.id.bt_actualizar);
        ServerRule.waitFor(() -> rows().isEmpty() && idle());
        assertEquals(ctx.getString(R.string.listado_mensaje_firmados_vacio), text(R.id.tv_mensaje));
    }

    @Test
    public void refreshButtonAndPullToRefreshReloadTheTabFromTheServer() throws Exception {
        openListado();
        // Adds a pending document for the test user with type 3, taking the next id and reusing
        // the first document's PDF. The refresh button reloads the current tab from the server.
        serverRule.state(s -> s.newDocument(s.nextId++, s.userByLogin("DEMO", "ana"), s.docType("DEMO", 3), "Nuevo", "Alta", "Recibi nuevo", s.documents.get(0).pdf));
        click(R.id.bt_actualizar);
        ServerRule.waitFor(() -> rows().contains("Recibi nuevo") && idle());

        click(R.id.bt_filtro_documentos);
        // The drafts are cleared while holding server.state's monitor, so this direct edit does
        // not interleave with other code synchronized on it.
        synchronized (serverRule.server.state) {
            serverRule.server.state.drafts.clear();
        }
        // A pull: the layout calls its listener (kept in a private field) as the gesture does.
        ((SwipeRefreshLayout.OnRefreshListener) ServerRule.field(SwipeRefreshLayout.class, "mListener").get(listado.swipeRefreshLayout)).onRefresh();
        ServerRule.waitFor(() -> rows().isEmpty() && idle());
        // With no drafts left on the server, the drafts tab shows the empty-list message.
        assertEquals(ctx.getString(R.string.listado_mensaje_borradores_vacio), text(R.id.tv_mensaje));
    }

    @Test
    public void columnTitlesSortTheDocuments() throws Exception {
        openListado();
        // The name column sorts descending as well: servicio, then alquiler, then Autorizacion.
        click(R.id.titulo_nombre);
        assertEquals("[Contrato de servicio, Contrato de alquiler, Autorizacion de cargo]", rows().toString());
        // Title 1 descending: Pedro, María, Juan.
        click(R.id.titulo_1);
        assertEquals("[Contrato de alquiler, Autorizacion de cargo, Contrato de servicio]", rows().toString());
        // Title 2 descending: Domiciliación, Contrato de mantenimiento, Contrato de alquiler.
        click(R.id.titulo_2);
        assertEquals("[Autorizacion de cargo, Contrato de servicio, Contrato de alquiler]", rows().toString());
        // State: downloaded ones first.
        row("Contrato de alquiler").performClick();
        ServerRule.waitFor(() -> shadowOf(listado).peekNextStartedActivity() != null && idle());
        shadowOf(listado).getNextStartedActivity();
        row("Contrato de servicio").performClick();
        ServerRule.waitFor(() -> shadowOf(listado).peekNextStartedActivity() != null && idle());
        // The first click puts downloaded documents first; the second click reverses, which puts
        // the one not downloaded first.
        click(R.id.titulo_estado);
        assertEquals("Contrato de alquiler", rows().get(0));
        // Two downloaded ones keep the list's order (id descending), first or last.
        assertEquals("[Contrato de alquiler, Contrato de servicio, Autorizacion de cargo]", rows().toString());
        click(R.id.titulo_estado);
        assertEquals("[Autorizacion de cargo, Contrato de alquiler, Contrato de servicio]", rows().toString());
    }

    @Test
    public void downloadedTemplatesAndDraftsGoFirstInTheListOrder() throws Exception {
        // Adds a second server draft (id 302) from template 201 with two signatures, reusing the
        // first draft's PDF. The lambda returns the result of add.
        serverRule.state(s -> {
            State.Borrador b = new State.Borrador();
            b.id = 302; b.company = "DEMO"; b.login = "ana"; b.nombreArchivo = "Solicitud Eva Ruiz"; b.idTipoDocumento = 1;
            b.numFirmas = 2; b.idPlantilla = 201; b.pdf = s.drafts.get(0).pdf;
            return s.drafts.add(b);
        });
        openListado();
        click(R.id.bt_filtro_plantillas);
        // Clicking a template row downloads it; the wait ends once its state text reads downloaded
        // and no dialog shows.
        for (String nombre : new String[]{"Solicitud", "Alta de cliente"}) {
            row(nombre).performClick();
            ServerRule.waitFor(() -> idle() && ((TextView) row(nombre).findViewById(R.id.textoEstado)).getText()
                    .equals(ctx.getString(R.string.listado_estado_descargada)));
        }
        // Clicking the tab again reloads it; both now downloaded, the two templates keep their
        // order.
        click(R.id.bt_filtro_plantillas);
        assertEquals("[Solicitud, Alta de cliente]", rows().toString());

        click(R.id.bt_filtro_documentos);
        for (String nombre : new String[]{"Solicitud Juan Perez", "Solicitud Eva Ruiz"}) {
            // The pending-download area of a draft row downloads it; the downloaded actions then
            // become visible.
            row(nombre).findViewById(R.id.layoutDescargaPendiente).performClick();
            ServerRule.waitFor(() -> idle() && row(nombre).findViewById(R.id.layoutAccionesDescargado).getVisibility() == View.VISIBLE);
        }
        click(R.id.bt_filtro_documentos);
        assertEquals("[Solicitud Juan Perez, Solicitud Eva Ruiz]", rows().toString());
    }

    @Test
    public void searchFiltersDocumentsAndDraftsAsTyped() throws Exception {
        openListado();
        // The close button also opens the bar: the search field becomes visible on the first
        // click.
        EditText busqueda = listado.findViewById(R.id.et_busqueda);
        click(R.id.btBuscarCerrarBarraBusqueda);
        assertEquals(View.VISIBLE, busqueda.getVisibility());
        // Matching ignores case: "CONTRATO" keeps two documents and "contrato de s" only one. The
        // waits allow for the filter applying after the text changes.
        busqueda.setText("CONTRATO");
        ServerRule.waitFor(() -> rows().size() == 2);
        busqueda.setText("contrato de s");
        ServerRule.waitFor(() -> rows().size() == 1);
        assertEquals("Contrato de servicio", rows().get(0));

        click(R.id.btBuscarCerrarBarraBusqueda);
        click(R.id.bt_filtro_documentos);
        // The drafts tab is filtered by the same field: a fragment of the draft's name keeps it,
        // and "zz" leaves nothing.
        busqueda.setText("juan");
        ServerRule.waitFor(() -> rows().toString().equals("[Solicitud Juan Perez]"));
        busqueda.setText("zz");
        ServerRule.waitFor(() -> rows().isEmpty());
    }

    @Test
    public void openingDownloadsStoresEncryptedShowsInReaderAndSendsTheAccess() throws Exception {
        openListado();
        // Opening a document downloads it and starts the viewer with that id and a decrypted file
        // that is a PDF.
        row("Contrato de servicio").performClick();
        ServerRule.waitFor(() -> shadowOf(listado).peekNextStartedActivity() != null && idle());
        Intent reader = shadowOf(listado).getNextStartedActivity();
        assertEquals(PDFReaderAct.class.getName(), reader.getComponent().getClassName());
        assertEquals(101, reader.getIntExtra("decrypted_file_id", 0));
        assertTrue(ServerRule.isPdf(FilesManager.readFileBytes(reader.getStringExtra("decrypted_file_path"))));
        GeneralData gd = GeneralData.getGeneralDataFromBD(ctx);
        // The copy kept on disk is encrypted, so it is not a PDF until decrypted with key 101, the
        // document's id.
        File stored = new File(AppState.selectedDocumento.getFilePath(gd));
        assertFalse(ServerRule.isPdf(FilesManager.readFileBytes(stored)));
        assertTrue(ServerRule.isPdf(decrypt(stored, 101)));
        // Shown in the viewer, which loads Activity_Firma and so puts Spongy Castle first.
        Robolectric.buildActivity(PDFReaderAct.class, reader).setup();

        // The access goes with the network and is then deleted.
        assertEquals(1, AccesoTable.getAccesos(ctx).size());
        ctx.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ServerRule.waitFor(() -> AccesoTable.getAccesos(ctx).isEmpty());
        assertEquals("101", serverRule.state(s -> s.accessRecords.get(0).idDocumento));

        // Back from the reader with a changed document: the list is reloaded from the server.
        serverRule.state(s -> serverRule.document(102).nombreArchivo = "Autorizacion cambiada");
        shadowOf(listado).receiveResult(reader, Activity.RESULT_OK, new Intent().putExtra("DOC_HA_CAMBIADO", true));
        ServerRule.waitFor(() -> rows().contains("Autorizacion cambiada") && idle());
        // A document not yet downloaded still downloads and opens after that.
        row("Autorizacion cambiada").performClick();
        ServerRule.waitFor(() -> shadowOf(listado).peekNextStartedActivity() != null && idle());
        assertEquals(102, shadowOf(listado).getNextStartedActivity().getIntExtra("decrypted_file_id", 0));

        // Downloaded now: opened again without the server.
        serverRule.server.stop();
        row("Contrato de servicio").performClick();
        ServerRule.waitFor(() -> shadowOf(listado).peekNextStartedActivity() != null && idle());
        assertEquals(101, shadowOf(listado).getNextStartedActivity().getIntExtra("decrypted_file_id", 0));

        // Back from the reader with a finished signature: the signed tab.
        shadowOf(listado).receiveResult(reader, Activity.RESULT_OK, new Intent().putExtra("FIRMA_OK", true));
        assertEquals(ListFilter.firmados, listado.loader.getCurrentFilter());
        assertEquals(ctx.getString(R.string.listado_cabecera_firmados), text(R.id.tv_cabecera_listado));
    }

    @Test
    public void aFailedDownloadKeepsNoFileForTheDocument() throws Exception {
        openListado();
        // A document with no PDF on the server fails to download: an error dialog shows, and the
        // local record keeps no file name.
        serverRule.state(s -> serverRule.document(101).pdf = null);
        row("Contrato de servicio").performClick();
        ServerRule.alert(R.string.error_ruta_descarga);
        assertNull(ServerRule.stored(101).getFileRealName());
    }

    @Test
    public void aDocumentWithANineDigitIdOpens() throws Exception {
        // A nine-digit id, 123456789, still fits in an int (the maximum is 2147483647), so it
        // reaches the viewer unchanged.
        serverRule.state(s -> serverRule.document(102).id = 123456789);
        openListado();
        row("Autorizacion de cargo").performClick();
        ServerRule.waitFor(() -> shadowOf(listado).peekNextStartedActivity() != null && idle());
        assertEquals(123456789, shadowOf(listado).getNextStartedActivity().getIntExtra("decrypted_file_id", 0));
    }

    @Test
    public void templateIsDownloadedMadeIntoADraftEditedAndSent() throws Exception {
        ServerRule.installEditor();
        openListado();
        click(R.id.bt_filtro_plantillas);
        // The first click downloads the template; the second turns it into a local draft named
        // solicitud.pdf and opens it for editing in the outside editor.
        row("Solicitud").performClick();
        ServerRule.waitFor(() -> idle() && ((TextView) row("Solicitud").findViewById(R.id.textoEstado)).getText()
                .equals(ctx.getString(R.string.listado_estado_descargada)));

        row("Solicitud").performClick();
        ServerRule.waitFor(() -> shadowOf(listado).peekNextStartedActivity() != null);
        Intent edit = shadowOf(listado).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        assertEquals("com.adobe.reader", edit.getComponent().getPackageName());
        Borrador borrador = draft("solicitud.pdf");
        assertNotNull(borrador);

        // The editor saves; back in the list the edited file is stored encrypted.
        byte[] edited = FilesManager.readFileBytes(edit.getData().getPath());
        // ISO-8859-1 maps each byte to one char and back, so appending a line leaves the original
        // bytes as they were.
        edited = (new String(edited, "ISO-8859-1") + "% editado\n").getBytes("ISO-8859-1");
        Files.write(new File(edit.getData().getPath()).toPath(), edited);
        // The stored copy can't be written (a folder in its place): the user is told, and the edits
        // are stored on the next return.
        File stored = borrador.getFichero(ctx, GeneralData.getGeneralDataFromBD(ctx));
        byte[] original = FilesManager.readFileBytes(stored);
        // Replacing the stored draft with a directory makes the write fail when the user comes
        // back from the editor; the error dialog is shown and accepted.
        assertTrue(stored.delete() && stored.mkdir());
        controller.pause().stop();
        ((SignApplication) listado.getApplication()).wasInBackground = true;
        controller.restart().start().resume();
        ServerRule.alert(R.string.error_guardado_bd_borradores).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // With the file restored, the next return stores the edits. The stored copy then decrypts,
        // with the draft's id as key, to exactly the edited bytes.
        assertTrue(stored.delete());
        Files.write(stored.toPath(), original);
        controller.pause().stop();
        ((SignApplication) listado.getApplication()).wasInBackground = true;
        controller.restart().start().resume();
        assertArrayEquals(edited, decrypt(stored, borrador.getIdInt()));

        // A local draft goes to SendBorradorAutogenerado, named after the template.
        click(R.id.bt_filtro_documentos);
        // The empty email is accepted. The wait ends when the local draft is gone; the server then
        // holds a document named after the template, with template 201, and the local file is
        // deleted.
        send(row("solicitud.pdf"), "Ana", "Alta", "");
        ServerRule.waitFor(() -> idle() && draft("solicitud.pdf") == null);
        State.Documento enviado = serverRule.document("solicitud");
        assertNotNull(enviado);
        assertEquals(201, enviado.idPlantilla);
        assertFalse(stored.exists());
    }

    @Test
    public void serverDraftIsDownloadedAndSentMalformedEmailRefused() throws Exception {
        openListado();
        click(R.id.bt_filtro_documentos);
        View row = row("Solicitud Juan Perez");
        // A server draft not yet downloaded shows the pending-download area. Clicking it downloads
        // the draft and shows the downloaded actions.
        assertEquals(View.VISIBLE, row.findViewById(R.id.layoutDescargaPendiente).getVisibility());
        row.findViewById(R.id.layoutDescargaPendiente).performClick();
        ServerRule.waitFor(() -> idle() && row("Solicitud Juan Perez").findViewById(R.id.layoutAccionesDescargado).getVisibility() == View.VISIBLE);

        // A colour that doesn't parse, as the launcher stores it: the send dialog still opens,
        // and the list reloads after the send.
        GeneralData gd = GeneralData.getGeneralDataFromBD(ctx);
        // A corporate colour that does not parse is saved into the general data before the send
        // dialog opens.
        gd.setColorCorporativo("rojo");
        GeneralDataDb.saveGeneralData(ctx, gd);
        // An email without a domain is refused: the error text shows and the dialog stays open for
        // a fix.
        Dialog dialog = send(row("Solicitud Juan Perez"), "Juan Perez", "Solicitud", "juan@");
        TextView error = dialog.findViewById(R.id.textoError);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(ctx.getString(R.string.dialog_mensaje_error_correo), error.getText().toString());
        assertTrue(dialog.isShowing());

        ((EditText) dialog.findViewById(R.id.textEmail)).setText("juan@example.com");
        // Sent again with a valid email. The local draft 301 goes, the server keeps the titles and
        // email on the new document and has no drafts left, and the drafts tab is empty.
        dialog.findViewById(R.id.botonEnviar).performClick();
        ServerRule.waitFor(() -> idle() && BorradorTable.getBorradorById(ctx, 301) == null);
        State.Documento enviado = serverRule.document("Solicitud Juan Perez");
        assertNotNull(enviado);
        assertEquals("Juan Perez", enviado.titulo1);
        assertEquals("juan@example.com", enviado.mailDestino);
        assertTrue(serverRule.state(s -> s.drafts.isEmpty()));
        click(R.id.bt_filtro_documentos);
        assertTrue(rows().isEmpty());
    }

    @Test
    public void aDraftThatDoesNotDecryptIsReportedWhenEditedOrSent() throws Exception {
        openListado();
        click(R.id.bt_filtro_documentos);
        GeneralData gd = GeneralData.getGeneralDataFromBD(ctx);
        // Runs once for edit and once for send. Each pass downloads the draft again, because the
        // pass before ends with its file deleted.
        for (int boton : new int[]{R.id.botonEditar, R.id.botonEnviar}) {
            row("Solicitud Juan Perez").findViewById(R.id.layoutDescargaPendiente).performClick();
            ServerRule.waitFor(() -> idle() && draft("Solicitud Juan Perez").getIsDownloaded(gd));
            File stored = draft("Solicitud Juan Perez").getFichero(ctx, gd);
            // Five zero bytes are not a valid encrypted draft, so the edit or send that follows
            // fails to decrypt it.
            Files.write(stored.toPath(), new byte[5]);
            if (boton == R.id.botonEditar) {
                row("Solicitud Juan Perez").findViewById(boton).performClick();
            } else {
                send(row("Solicitud Juan Perez"), "Juan Perez", "Solicitud", "");
            }
            // The user is told that the draft cannot be decrypted. After accepting, the stored
            // file is expected to be removed.
            ServerRule.alert(R.string.listado_error_no_desencriptable).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            ServerRule.waitFor(() -> idle() && !stored.exists());
        }
    }

    @Test
    public void draftIsDeletedAfterConfirming() throws Exception {
        openListado();
        click(R.id.bt_filtro_documentos);
        // The draft is downloaded first, so deleting has a stored file to remove as well as the
        // record.
        row("Solicitud Juan Perez").findViewById(R.id.layoutDescargaPendiente).performClick();
        ServerRule.waitFor(() -> idle() && draft("Solicitud Juan Perez") != null
                && draft("Solicitud Juan Perez").getIsDownloaded(GeneralData.getGeneralDataFromBD(ctx)));
        File stored = draft("Solicitud Juan Perez").getFichero(ctx, GeneralData.getGeneralDataFromBD(ctx));
        assertTrue(stored.exists());

        row("Solicitud Juan Perez").findViewById(R.id.botonBorrar).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // Deleting asks first; only the positive button deletes. Idling the main looper lets the
        // deletion and the list update run.
        assertEquals(ctx.getString(R.string.confirm_borrar_documento), shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(BorradorTable.getBorradorById(ctx, 301));
        assertFalse(stored.exists());
        assertTrue(rows().isEmpty());
    }

    @Test
    public void queuedPushIsAskedForAndOpensTheDocument() throws Exception {
        openListado();
        // A push for document 103 is queued. The list asks whether to open it, and accepting opens
        // the viewer with that id and empties the queue.
        RequestQueue.enqueueIntent(new Intent().putExtra("GCM", "GCM").putExtra("CodEmpresa", "DEMO")
                .putExtra("LoginUsuario", "ana").putExtra("IdDocumento", 103), listado);
        ServerRule.alert(R.string.nuevo_push).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ServerRule.waitFor(() -> shadowOf(listado).peekNextStartedActivity() != null && idle());
        assertEquals(103, shadowOf(listado).getNextStartedActivity().getIntExtra("decrypted_file_id", 0));
        assertFalse(RequestQueue.hasPending());

        // A push for an id that is neither a document nor a draft: the user is told.
        RequestQueue.enqueueIntent(new Intent().putExtra("GCM", "GCM").putExtra("CodEmpresa", "DEMO")
                .putExtra("LoginUsuario", "ana").putExtra("IdDocumento", 999), listado);
        ServerRule.alert(R.string.listado_error_documento_launcher_no_valido);
    }

    @Test
    public void withoutTemplatesOnlyTheDocumentTabsShow() throws Exception {
        // Without templates, the menu bar is hidden and the pending documents still show.
        serverRule.state(s -> s.company("DEMO").tienePlantillas = false);
        openListado();
        assertEquals(View.GONE, listado.findViewById(R.id.barra_menu_plantillas).getVisibility());
        assertEquals(3, rows().size());
    }

    @Test
    public void orphanAndOldFilesAreCleanedWhenTheListOpens() throws Exception {
        // Two files that the list cleans up when it opens: one in a subdirectory under the base
        // path, and one last modified 8 days ago (691,200,000 ms).
        File orphan = new File(FilesManager.basePath + "1_dir/huerfano.pdf");
        File old = new File(FilesManager.basePath + "viejo.pdf");
        orphan.getParentFile().mkdirs();
        Files.write(orphan.toPath(), new byte[1]);
        Files.write(old.toPath(), new byte[1]);
        old.setLastModified(System.currentTimeMillis() - 8L * 24 * 60 * 60 * 1000);
        openListado();
        assertFalse(orphan.exists());
        assertFalse(old.exists());

        // A later 25 (sync or drafts loaded) cleans nothing: a document just decrypted into Temp stays.
        File abierto = new File(FilesManager.getTempDirPath(GeneralData.getGeneralDataFromBD(ctx)), "101.pdf");
        abierto.getParentFile().mkdirs();
        Files.write(abierto.toPath(), new byte[1]);
        Activity_Listado.listHandler.sendEmptyMessage(25);
        // Idling the main looper handles message 25; the wait then lets any work it started finish
        // before the file is checked.
        shadowOf(Looper.getMainLooper()).idle();
        ServerRule.waitFor(this::idle);
        assertTrue(abierto.exists());
    }
}
