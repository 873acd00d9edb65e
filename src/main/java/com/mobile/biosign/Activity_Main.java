/*
 * Drives the login screen: it fills the code, user and password fields, then on login runs three
 * server calls in a fixed chain before opening the document list. Each call runs on a worker
 * thread and posts its serialized response, under the key "respuesta", to loginHandler. The
 * handler sends endpoints to handleEndPointsResponse, which calls loadGeneralData, then to
 * handleGeneralDataResponse, which calls loadDocumentTypes, then to handleDocumentTypesResponse,
 * which opens the list. The chain stops at the first error. Stored preferences in AppState, static
 * LauncherHelper state and the shared MasterActivity.instance context are read and written all
 * along the way. The same handler also takes message codes 16 and 18, which lead into
 * openPendingDocument for queued push requests.
 */
package com.mobile.biosign;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mobile.biosign.androidpermissions.PermissionManager;
import com.mobile.biosign.data.Borrador;
import com.mobile.biosign.data.Documento;
import com.mobile.biosign.data.EndPointsEmpresa;
import com.mobile.biosign.data.GeneralData;
import com.mobile.biosign.data.LauncherRequest;
import com.mobile.biosign.data.Preferencias;
import com.mobile.biosign.data.UserData;
import com.mobile.biosign.error.ErrorState;
import com.mobile.biosign.events.DocumentRequest;
import com.mobile.biosign.events.RequestQueue;
import com.mobile.biosign.helpers.AppUtils;
import com.mobile.biosign.helpers.DialogHelper;
import com.mobile.biosign.helpers.FilesManager;
import com.mobile.biosign.helpers.ImageSizeUtils;
import com.mobile.biosign.helpers.LauncherHelper;
import com.mobile.biosign.helpers.MyService;
import com.mobile.biosign.helpers.database.BorradorTable;
import com.mobile.biosign.helpers.database.DatabaseHelper;
import com.mobile.biosign.helpers.database.DocumentoDb;
import com.mobile.biosign.helpers.database.EndpointsDb;
import com.mobile.biosign.helpers.database.GeneralDataDb;
import com.mobile.biosign.helpers.database.TipoDocumentoDao;
import com.mobile.biosign.sync.CompanyDataResponse;
import com.mobile.biosign.sync.DocumentsResponse;
import com.mobile.biosign.sync.DraftsResponse;
import com.mobile.biosign.sync.DocumentTypesResponse;
import com.mobile.biosign.sync.EndpointsResponse;
import com.mobile.biosign.sync.GetAddressesRequest;
import com.mobile.biosign.sync.GetDocumentTypesRequest;
import com.mobile.biosign.sync.GetGeneralDataRequest;
import com.mobile.biosign.sync.RegisterDeviceRequest;

import java.util.ArrayList;
import java.util.Locale;

public class Activity_Main extends MasterActivity {

    /**
     * Message codes that tell the three login responses apart in initHandler. They must stay
     * distinct from 16 and 18, which the same handler also dispatches on.
     */
    private static int msgDocumentTypes = 8;
    private static int msgGeneralData = 9;
    private static int msgEndPoints = 10;
    private EditText etCodigo;
    private EditText etNombre;
    private EditText etPassword;
    private Button btnLogin;
    private ImageView ivLogo;
    /**
     * Set to this activity in onCreate and passed on to openPendingDocument when a drafts response
     * arrives.
     */
    private Activity currentActivity;
    /**
     * Created by initHandler on the UI thread, so every worker thread in this class posts its
     * results back to the UI thread through it. It must exist before any load method starts a
     * thread, or sendMessage fails on a null field.
     */
    private Handler loginHandler;

    /**
     * Swaps the current progress dialog for the general-data message and lets the user cancel it.
     * The request then runs off the UI thread, and the response goes to handleGeneralDataResponse
     * through msgGeneralData.
     */
    private void loadGeneralData() {
        hideProgressDialog();
        showProgressMessage("", getString(R.string.dialog_mensaje_getGeneralData));
        this.progressDialog.setCancelable(true);
        new Thread() {
            @Override
            public void run() {
                GetGeneralDataRequest request = new GetGeneralDataRequest();
                CompanyDataResponse response = request.execute(MasterActivity.instance);
                Bundle bundle = new Bundle();
                bundle.putSerializable("respuesta", response);
                Message msg = new Message();
                msg.what = msgGeneralData;
                msg.setData(bundle);
                loginHandler.sendMessage(msg);
            }
        }.start();
    }

    /**
     * Last network step of the login chain: the response reaches handleDocumentTypesResponse
     * through msgDocumentTypes, which saves the types and opens the list on success. Like
     * loadGeneralData, its dialog can be cancelled.
     */
    private void loadDocumentTypes() {
        hideProgressDialog();
        showProgressMessage("", getString(R.string.dialog_mensaje_getTiposDocumento));
        this.progressDialog.setCancelable(true);
        new Thread() {
            @Override
            public void run() {
                GetDocumentTypesRequest request = new GetDocumentTypesRequest();
                DocumentTypesResponse response = request.execute(MasterActivity.instance);
                Bundle bundle = new Bundle();
                bundle.putSerializable("respuesta", response);
                Message msg = new Message();
                msg.what = msgDocumentTypes;
                msg.setData(bundle);
                loginHandler.sendMessage(msg);
            }
        }.start();
    }

    /**
     * Called from onResume so that returning to this screen always clears the in-progress login
     * flag.
     */
    private void resetLoginState() {
        AppState.setLoginInProgress(false);
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP brings an existing list activity to the front and removes any
     * activities above it in the task instead of stacking a second copy. Clearing mainPending
     * first records that the launcher's main step has been handed off.
     */
    private void openListado() {
        LauncherHelper.mainPending = false;
        Intent i = new Intent(MasterActivity.instance, Activity_Listado.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        hideProgressDialog();
        startActivity(i);
        super.hideProgressDialog();
    }

    /**
     * Uses the company logo bytes stored with the general data. A null or zero-length array falls
     * back to the bundled image.
     */
    private void loadLogo() {
        GeneralData generalData = GeneralData.getGeneralDataFromBD(MasterActivity.instance);
        byte[] logo = generalData.getImagenLogo();
        if (logo != null && logo.length > 0) {
            displayLogo(logo);
        } else {
            showDefaultLogo();
        }
    }

    /**
     * The height comes from a dimension resource and the width is scaled to keep the aspect ratio.
     * If that width is more than 80% of the screen, width is capped and height is scaled down to
     * match. Example: a 1080 px screen gives 864 px of space, so a scaled width of 1000 becomes
     * 864 and the height is recomputed from it. The image bitmap is cleared because the default
     * logo is drawn as the background.
     */
    private void showDefaultLogo() {
        Drawable logo = getResources().getDrawable(R.drawable.portafirmas);
        int newHeight = (int) getResources().getDimension(R.dimen.altura_logo_foldersign);
        int newWidth = ImageSizeUtils.scaleWidthForHeight(logo, newHeight);
        int screenWidth = ImageSizeUtils.getScreenWidth(MasterActivity.instance);
        double space = screenWidth * 0.8d;
        if (newWidth > space) {
            newWidth = (int) Math.round(space);
            newHeight = ImageSizeUtils.scaleHeightForWidth(logo, newWidth);
        }
        new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT).addRule(RelativeLayout.CENTER_HORIZONTAL);
        this.ivLogo.setImageBitmap(null);
        this.ivLogo.getLayoutParams().width = newWidth;
        this.ivLogo.getLayoutParams().height = newHeight;
        this.ivLogo.setBackgroundDrawable(logo);
    }

    /**
     * A null or empty stored color leaves the button and bottom bar with their layout colors. A
     * value that Color.parseColor rejects is cleared and saved back, so later calls skip it
     * instead of failing again.
     */
    private void applyCorporateColor() {
        GeneralData data = GeneralData.getGeneralDataFromBD(MasterActivity.instance);
        String color = data.getColorCorporativo();
        if (color != null && !color.equals("")) {
            try {
                int intColor = Color.parseColor(color);
                ((Button) findViewById(R.id.boton_entrada)).setBackgroundColor(intColor);
                ((ImageView) findViewById(R.id.espacioinferior2)).setBackgroundColor(intColor);
            } catch (Exception e) {
                data.setColorCorporativo(null);
                GeneralDataDb.saveGeneralData(MasterActivity.instance, data);
            }
        }
    }

    /**
     * Clears the preferences cached in AppState before reading the language, the same pattern this
     * class uses before every preferences read-modify-save. Runs before setContentView, so the
     * layout inflates with the chosen locale.
     */
    private void applyStoredLanguage() {
        AppState.setPreferencias(null);
        String language = AppState.getPreferencias(MasterActivity.instance).getIdioma();
        applyLocale(language);
    }

    /**
     * Binds the three text fields, which the password toggle and the login button later read. A
     * pending launcher request takes precedence over the stored user data, so an external caller's
     * credentials replace the last saved ones.
     */
    private void fillLoginFields() {
        LauncherRequest request = LauncherHelper.request;
        UserData userdata = new Preferencias().getStoredUserData(MasterActivity.instance);
        this.etCodigo = (EditText) findViewById(R.id.et_codigo);
        this.etNombre = (EditText) findViewById(R.id.et_nombre);
        this.etPassword = (EditText) findViewById(R.id.et_password);

        if (request == null) {
            this.etCodigo.setText(userdata.getCodigo());
            this.etNombre.setText(userdata.getUser());
            this.etPassword.setText(userdata.getPassword());
        } else {
            this.etCodigo.setText(request.getEmpresa());
            this.etNombre.setText(request.getUsuario());
            this.etPassword.setText(request.getPassword());
        }
    }

    private void animateLogo() {
        ImageView logo = (ImageView) findViewById(R.id.iv_main_logo);
        Animation logoAnimation = AnimationUtils.loadAnimation(this, R.anim.animacion_inicio);
        logo.startAnimation(logoAnimation);
    }

    /**
     * Returns false after showing an error dialog when the endpoints cannot be stored.
     * handleEndPointsResponse then stops the login chain.
     */
    private Boolean saveEndPoints(EndpointsResponse response) {
        EndpointsDb endpointsDb = new EndpointsDb();
        EndPointsEmpresa endPoints = new EndPointsEmpresa(response);
        Boolean result = endpointsDb.saveEndpoints(MasterActivity.instance, endPoints);
        if (!result) {
            DialogHelper.showMessage(getString(R.string.error_guardado_bd_endpoints), false, this);
        }
        return result;
    }

    /**
     * On a failed call the login can still go on if complete endpoints are already cached. Without
     * them, the credentials snapshotted in loginWithCredentials are written back, the result is
     * reported to the launcher, and the chain ends with a dialog. The code is 34 for an
     * authentication error and 32 otherwise.
     */
    private void handleEndPointsResponse(Bundle data) {
        hideProgressDialog();
        EndpointsResponse response = (EndpointsResponse) data.getSerializable("respuesta");
        ErrorState error = response.getCallStatus();
        if (error.hasAnyError()) {
            EndPointsEmpresa endPoints = EndpointsDb.getEndpoints(MasterActivity.instance);
            if (endPoints == null || endPoints.faltanEndPoints()) {
                String mensaje;
                int resultCode;
                if (error.hasAuthenticationError()) {
                    mensaje = getString(R.string.error_autenticacion);
                    resultCode = 34;
                } else {
                    mensaje = getString(R.string.error_comunicacion);
                    resultCode = 32;
                }
                String[] credentials = AppState.getSessionCredentials();
                // Restores the credentials that were stored before this attempt, so a failed login
                // does not leave the typed values saved.
                saveCredentials(credentials[0], credentials[1], credentials[2]);
                LauncherHelper.reportResult(resultCode, mensaje);
                DialogHelper.showMessage(mensaje, LauncherHelper.active, this);
            } else {
                loadGeneralData();
            }
        } else {
            // Si todo ha ido bien persistir los datos y seguir obteniendo datos de la empresa
            Boolean result = saveEndPoints(response);
            if (result) {
                loadGeneralData();
            }
        }
    }

    /**
     * A failed save only shows a dialog; the caller goes on to apply colors and the logo and to
     * load document types anyway.
     */
    private void saveGeneralData(CompanyDataResponse response) {
        GeneralData generalData = new GeneralData(response);
        Boolean result = GeneralDataDb.saveGeneralData(MasterActivity.instance, generalData);
        if (!result) {
            DialogHelper.showMessage(getString(R.string.error_guardado_bd_general_data), false, this);
        }
    }

    /**
     * A failed save only shows a dialog; handleDocumentTypesResponse still opens the list
     * afterwards.
     */
    private void saveDocumentTypes(DocumentTypesResponse response) {
        TipoDocumentoDao dao = new TipoDocumentoDao();
        Boolean result = dao.saveTiposDocumento(MasterActivity.instance, response);
        if (!result) {
            DialogHelper.showMessage(getString(R.string.error_guardado_bd_doc_types), false, this);
        }
    }

    /**
     * Sizes the view with the same 80%-of-screen cap as showDefaultLogo. The view is hidden while
     * its layout size changes, and the background is cleared so the default logo does not show
     * behind the decoded bitmap.
     */
    private void displayLogo(byte[] logo) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(logo, 0, logo.length);
        this.ivLogo.setVisibility(View.GONE);
        int newHeight = (int) getResources().getDimension(R.dimen.altura_logo_foldersign);
        int newWidth = ImageSizeUtils.scaleWidthForHeight(bitmap, newHeight);
        int screenWidth = ImageSizeUtils.getScreenWidth(MasterActivity.instance);
        double space = screenWidth * 0.8d;
        if (newWidth > space) {
            newWidth = (int) Math.round(space);
            newHeight = ImageSizeUtils.scaleHeightForWidth(bitmap, newWidth);
        }
        new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT).addRule(RelativeLayout.CENTER_HORIZONTAL);
        this.ivLogo.getLayoutParams().width = newWidth;
        this.ivLogo.getLayoutParams().height = newHeight;
        this.ivLogo.setBackgroundDrawable(null);
        this.ivLogo.setVisibility(View.VISIBLE);
        BitmapDrawable drawable = new BitmapDrawable(bitmap);
        this.ivLogo.setImageDrawable(drawable);
    }

    /**
     * On an authentication error the old credentials are restored and 34 is reported. Any other
     * error reports -100, with an empty message replaced by the generic unknown-error text. On
     * success, local data is reset if the session differs, device registration starts in the
     * background, and the data is saved. Colors and the logo are then redrawn from the saved data
     * before document types are requested.
     */
    private void handleGeneralDataResponse(Bundle data) {
        hideProgressDialog();
        CompanyDataResponse response = (CompanyDataResponse) data.getSerializable("respuesta");
        ErrorState error = response.getCallStatus();
        if (error.hasAnyError()) {
            String message = response.getErrorMessage(MasterActivity.instance);
            if (error.hasAuthenticationError()) {
                String[] credentials = AppState.getSessionCredentials();
                saveCredentials(credentials[0], credentials[1], credentials[2]);
                LauncherHelper.reportResult(34, message);
                DialogHelper.showMessage(message, LauncherHelper.active, this);
            } else {
                if (message.equals("")) {
                    message = getString(R.string.error_desconocido);
                }
                LauncherHelper.reportResult(-100, message);
                DialogHelper.showMessage(message, LauncherHelper.active, this);
            }
        } else {
            if (AppUtils.hasDifferentSession(MasterActivity.instance)) {
                AppUtils.resetLocalData(MasterActivity.instance);
            }
            syncGcmRegistration();
            saveGeneralData(response);
            applyCorporateColor();
            loadLogo();
            loadDocumentTypes();
        }
    }

    /**
     * Read-modify-save of the preferences, so only the language field changes and the other stored
     * values are kept.
     */
    private void saveLanguage(String language) {
        AppState.setPreferencias(null);
        Preferencias preferencias = AppState.getPreferencias(MasterActivity.instance);
        preferencias.setIdioma(language);
        AppState.savePreferencias(MasterActivity.instance, preferencias);
    }

    /**
     * Before the typed credentials are saved, the currently stored code, login and password are
     * copied into the session credentials. Every error path in the chain writes that copy back.
     * The different-session check runs after the new credentials are saved and wipes the database
     * before the endpoints are requested.
     */
    private void loginWithCredentials(String codigo, String user, String password) {
        Preferencias preferencesData = AppState.getPreferencias(MasterActivity.instance);
        AppState.setSessionCredentials(preferencesData.getCodigo(), preferencesData.getLogin(), preferencesData.getPass());
        saveCredentials(codigo, user, password);
        if (AppUtils.hasDifferentSession(MasterActivity.instance)) {
            DatabaseHelper.getInstance(MasterActivity.instance).resetDatabase(MasterActivity.instance);
        }
        loadEndPoints();
    }

    /**
     * Unlike the general-data handler, the empty-message fallback here applies to both the
     * authentication (34) and the other (-100) branch, and one dialog is shown for both.
     */
    private void handleDocumentTypesResponse(Bundle data) {
        hideProgressDialog();
        DocumentTypesResponse response = (DocumentTypesResponse) data.getSerializable("respuesta");
        ErrorState error = response.getCallStatus();
        if (error.hasAnyError()) {
            String message = response.getErrorMessage(MasterActivity.instance);
            if (message.equals("")) {
                message = getString(R.string.error_desconocido);
            }
            if (error.hasAuthenticationError()) {
                String[] credentials = AppState.getSessionCredentials();
                saveCredentials(credentials[0], credentials[1], credentials[2]);
                LauncherHelper.reportResult(34, message);
            } else {
                LauncherHelper.reportResult(-100, message);
            }
            DialogHelper.showMessage(message, LauncherHelper.active, this);
        } else {
            Log.i("Activity_Inicio", "Obtener todos los documentos");
            saveDocumentTypes(response);
            openListado();
        }
    }

    /**
     * The locale is applied and stored, then the activity is finished and restarted with its own
     * intent. The restarted screen then inflates the layout and strings with the new language.
     */
    private void changeLanguage(String idioma) {
        applyLocale(idioma);
        saveLanguage(idioma);
        Intent i = getIntent();
        finish();
        startActivity(i);
    }

    /**
     * Only the exact literals "english", "portuguese", "italian" and the French literal shared
     * with the menu match. Any other value, including the "ES-es" set by the Spanish menu item,
     * falls through to es-ES. idioma must not be null, since equals is called on it.
     */
    private void applyLocale(String idioma) {
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        Locale locale = idioma.equals("english") ? Locale.ENGLISH : idioma.equals("portuguese") ? new Locale("pt", "PT") : idioma.equals("fran\u00c3\u00a7ais") ? Locale.FRENCH : idioma.equals("italian") ? Locale.ITALIAN : new Locale("es", "ES");
        conf.locale = locale;
        res.updateConfiguration(conf, dm);
    }

    /**
     * Asks for location, phone state and storage permissions. onCreate goes straight on to
     * setupScreen without waiting, so the login screen is built whatever the user answers.
     */
    private void requestPermissions() {
        ArrayList<String> permisosNeeded = new ArrayList<>();
        permisosNeeded.add("android.permission.ACCESS_FINE_LOCATION");
        permisosNeeded.add("android.permission.READ_PHONE_STATE");
        permisosNeeded.add("android.permission.WRITE_EXTERNAL_STORAGE");

        PermissionManager.getInstance(getApplicationContext()).checkPermissions(permisosNeeded, new PermissionManager.PermissionListener() {
            @Override
            public void permissionsGranted() {
            }

            @Override
            public void permissionsDenied() {
            }
        });
    }

    /**
     * The launcher intent is read first. When it carries an operation type, no login UI, handler
     * or button is set up here. The order matters: language before setContentView, ivLogo bound
     * before loadLogo, fields before the password toggle, and initHandler before the button
     * exists. An active launcher request then logs in at once through a simulated click.
     */
    private void setupScreen() {
        handleLauncherIntent();
        if (!LauncherHelper.hasOperationType()) {
            applyStoredLanguage();
            setContentView(R.layout.activity_main);
            this.ivLogo = (ImageView) findViewById(R.id.iv_main_logo);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayShowTitleEnabled(false);
                actionBar.setDisplayShowHomeEnabled(false);
                actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.blanco)));
                actionBar.show();
            }
            animateLogo();
            fillLoginFields();
            applyCorporateColor();
            loadLogo();
            setupPasswordToggle();
            initHandler();
            setupLoginButton();
            FilesManager.removeTempDir(MasterActivity.instance);
            startSyncService();
            if (LauncherHelper.isActive()) {
                this.btnLogin.performClick();
            }
        }
    }

    /**
     * Starts the background service only if it is not already running, so repeated creations of
     * this screen do not start it again.
     */
    private void startSyncService() {
        Boolean isSyncServiceRunning = AppUtils.isServiceRunning(MyService.class, this);
        if (!isSyncServiceRunning) {
            startService(new Intent(this, MyService.class));
        }
    }

    /**
     * Index 2 of getCompoundDrawables is the right-hand drawable, so the layout must give the
     * password field one or this listener fails. While a finger is down or moving over that icon
     * the password shows as plain text; releasing over it masks it again. Every path returns false
     * so the field still handles the touch normally.
     */
    private void setupPasswordToggle() {
        this.etPassword.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (event.getRawX() >= (Activity_Main.this.etPassword.getRight() - Activity_Main.this.etPassword.getCompoundDrawables()[2].getBounds().width())) {
                        Activity_Main.this.etPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
                        return false;
                    }
                } else if (event.getRawX() >= (Activity_Main.this.etPassword.getRight() - Activity_Main.this.etPassword.getCompoundDrawables()[2].getBounds().width())) {
                    Activity_Main.this.etPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    return false;
                }
                return false;
            }
        });
    }

    /**
     * Static launcher state is reset before the new intent is parsed, so data from an earlier
     * launch cannot leak into this one. A failure while processing the request only shows the
     * launcher-parameter error dialog.
     */
    private void handleLauncherIntent() {
        LauncherHelper.reset();
        LauncherHelper.handleIntent(getIntent(), this);
        if (LauncherHelper.isActive()) {
            try {
                LauncherHelper.processRequest(this);
            } catch (Exception e) {
                DialogHelper.showMessage(getString(R.string.login_error_launcher_param), true, this);
            }
        }
    }

    /**
     * Registers the push id with the server only while the stored flag says it is not yet
     * registered. The flag is set only after a request without errors, so a failed or skipped
     * attempt is retried on a later successful login. A null or empty id skips the request.
     */
    private void syncGcmRegistration() {
        Boolean hasIdGcm;
        if (!isGcmRegisteredAtSyncDevices()) {
            hasIdGcm = true;
        } else {
            hasIdGcm = false;
        }
        if (hasIdGcm) {
            new Thread() {
                @Override
                public void run() {
                    String idGcm = Activity_Main.this.getGcmId();
                    if (idGcm != null && !idGcm.equals("")) {
                        RegisterDeviceRequest request = new RegisterDeviceRequest();
                        AppState.setPreferencias(null);
                        Preferencias preferencias = AppState.getPreferencias(MasterActivity.instance);
                        if (!request.execute(idGcm, preferencias, MasterActivity.instance).getCallStatus().hasAnyError()) {
                            AppState.setPreferencias(null);
                            preferencias = AppState.getPreferencias(MasterActivity.instance);
                            preferencias.setGcmIdRegisteredAtSyncDevices(true);
                            AppState.savePreferencias(MasterActivity.instance, preferencias);
                        }
                    }
                }
            }.start();
        }
    }

    /**
     * The click is ignored while a progress dialog is showing, which keeps a second tap or the
     * automatic launcher click from starting a parallel login chain.
     */
    private void setupLoginButton() {
        this.btnLogin = (Button) findViewById(R.id.boton_entrada);
        this.btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Activity_Main.this.progressDialog == null || !Activity_Main.this.progressDialog.isShowing()) {
                    String auxCodigo = Activity_Main.this.etCodigo.getText().toString();
                    String auxNombre = Activity_Main.this.etNombre.getText().toString();
                    String auxPassword = Activity_Main.this.etPassword.getText().toString();
                    Activity_Main.this.showProgressMessage(Activity_Main.this.getString(R.string.listado_carga_titulo), Activity_Main.this.getString(R.string.login_cargandoLogin));
                    Activity_Main.this.loginWithCredentials(auxCodigo, auxNombre, auxPassword);
                }
            }
        });
    }

    /**
     * First step of the login chain. Unlike the later steps its progress dialog is left
     * non-cancelable. The response reaches handleEndPointsResponse through msgEndPoints.
     */
    private void loadEndPoints() {
        hideProgressDialog();
        showProgressMessage("", getString(R.string.dialog_mensaje_getEndPointsEmpresa));
        new Thread() {
            @Override
            public void run() {
                GetAddressesRequest request = new GetAddressesRequest();
                EndpointsResponse response = request.execute(MasterActivity.instance);
                Bundle bundle = new Bundle();
                bundle.putSerializable("respuesta", response);
                Message msg = new Message();
                msg.what = msgEndPoints;
                msg.setData(bundle);
                loginHandler.sendMessage(msg);
            }
        }.start();
    }

    /**
     * Takes one request from the incoming queue and looks its id up first among all stored
     * documents. A match becomes the selected document and opens the push dialog with true. If no
     * document matches, the same id is tried as a draft, which opens the dialog with false. If
     * neither is found or the id is -1, only the progress dialog is hidden.
     */
    public void openPendingDocument(final Activity activity, final Context context, Bundle data) {
        new Thread() {
            @Override
            public void run() {
                final DocumentRequest actual = RequestQueue.pollIncoming();
                if (actual != null) {
                    if (actual.getDocumentId() != -1) {
                        int docId = actual.getDocumentId();
                        try {
                            Documento documento = Documento.getDocumentoById(DocumentoDb.getAllDocumentos(context), docId);
                            if (documento != null) {
                                AppState.selectedDocumento = documento;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        hideProgressDialog();
                                        showPushDialog(actual, true);
                                    }
                                });
                                return;
                            }
                            if (actual != null) {
                                if (actual.getDocumentId() != -1) {
                                    int draftId = actual.getDocumentId();
                                    try {
                                        Borrador draft = BorradorTable.getBorradorById(context, draftId);
                                        if (draft != null) {
                                            AppState.selectedBorrador = draft;
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    hideProgressDialog();
                                                    showPushDialog(actual, false);
                                                }
                                            });
                                            return;
                                        }
                                        hideProgressDialog();
                                        return;
                                    } catch (Exception e) {
                                    }
                                }
                                hideProgressDialog();
                            }
                            return;
                        } catch (Exception e2) {
                        }
                    }
                    hideProgressDialog();
                }
            }
        }.start();
    }

    /**
     * Before inserting, each incoming draft takes the local file name of the cached draft with the
     * same id, so the stored file stays linked after the list is replaced. An empty list skips the
     * insert; a -1 result from insertBorradores counts as failure.
     */
    void saveDrafts(DraftsResponse response) {
        BorradorTable dao = new BorradorTable();
        for (Borrador borrador : response.getDrafts()) {
            Borrador borradorCacheado = BorradorTable.getBorradorById(MasterActivity.instance, borrador.getIdInt());
            if (borradorCacheado != null) {
                borrador.setNombreArchivoReal(borradorCacheado.getNombreArchivoReal());
            }
        }

        if (!response.getDrafts().isEmpty()) {
            Boolean result = dao.insertBorradores(MasterActivity.instance, response) != -1;
            if (!result) {
                DialogHelper.showMessage(getString(R.string.error_guardado_bd_borradores), false, this);
            }
        }

    }

    /**
     * An accepted push request is moved to the outgoing queue; a null request is ignored.
     */
    @Override
    public void onPushAccepted(DocumentRequest peticion, Boolean isDocument) {
        if (peticion != null) {
            RequestQueue.addOutgoing(peticion);
        }

    }

    /**
     * Clears the cached preferences, then sets code, password and login together and saves, so the
     * three stored credentials always come from one call.
     */
    public void saveCredentials(String codigo, String user, String password) {
        AppState.setPreferencias(null);
        Preferencias preferencias = AppState.getPreferencias(MasterActivity.instance);
        preferencias.setCodigo(codigo);
        preferencias.setPass(password);
        preferencias.setLogin(user);
        AppState.savePreferencias(MasterActivity.instance, preferencias);
    }

    /**
     * The handler binds to the looper of the thread that creates it, which is the UI thread in
     * both setupScreen and checkPendingRequests. Code 16 carries a DocumentsResponse: the
     * documents are saved and the template cache is requested through this same handler. Code 18
     * carries a DraftsResponse: drafts missing on the server are deleted, the rest saved, and the
     * pending request is opened. An error in either only hides the progress dialog.
     */
    @Override
    public void initHandler() {
        this.loginHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Bundle data = msg.getData();
                if (msg.what == Activity_Main.msgDocumentTypes) {
                    handleDocumentTypesResponse(data);
                } else if (msg.what == Activity_Main.msgGeneralData) {
                    handleGeneralDataResponse(data);
                } else if (msg.what == Activity_Main.msgEndPoints) {
                    handleEndPointsResponse(data);
                } else if (msg.what == 16) {
                    DocumentsResponse response = (DocumentsResponse) data.getSerializable("respuesta");
                    if (!response.getCallStatus().hasAnyError()) {
                        GeneralData generalData = GeneralData.getGeneralDataFromBD(MasterActivity.instance);
                        DocumentoDb.saveDocumentos(MasterActivity.instance, generalData, response.getDocuments(), true, true);
                        ListadoActions.launchGetPlantillasCache(MasterActivity.instance, loginHandler);
                    } else {
                        hideProgressDialog();
                    }
                } else if (msg.what == 18) {
                    DraftsResponse response = (DraftsResponse) data.getSerializable("respuesta");
                    if (!response.getCallStatus().hasAnyError()) {
                        GeneralData generalData = GeneralData.getGeneralDataFromBD(MasterActivity.instance);
                        BorradorTable.deleteDraftsNotOnServer(MasterActivity.instance, generalData, response.getDrafts());
                        saveDrafts(response);
                        openPendingDocument(currentActivity, MasterActivity.instance, data);
                    } else {
                        hideProgressDialog();
                    }
                }

            }
        };
    }

    /**
     * The handler may still be null when setupScreen skipped the login UI for a launcher
     * operation, so it is created here before documents are requested for queued pushes.
     */
    @Override
    public void checkPendingRequests() {
        super.checkPendingRequests();
        if (this.loginHandler == null) {
            this.initHandler();
        }
        if (RequestQueue.hasPending()) {
            ListadoActions.launchGetDocumentos(MasterActivity.instance, this.loginHandler);
        }
    }

    public String getGcmId() {
        return AppState.getPreferencias(this).getGcmId();
    }

    /**
     * Returns false when there is no push id. Otherwise the flag is read straight from the shared
     * preferences file, with false when the key is missing.
     */
    public Boolean isGcmRegisteredAtSyncDevices() {
        Boolean resultado = false;
        String idGcm = this.getGcmId();
        if (idGcm != null && !idGcm.equals("")) {
            SharedPreferences settings = this.getSharedPreferences(PreferencesLoader.prefsFileName, Context.MODE_PRIVATE);
            resultado = settings.getBoolean(Preferencias.PREFS_PARAMETER_GCM_REGISTERED_AT_SYNC_DEVICES, false);
        }

        return resultado;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before super.onCreate and before any content is set,
        // or the framework rejects them.
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        super.onCreate(savedInstanceState);
        this.currentActivity = this;
        requestPermissions();
        setupScreen();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_main, menu);
        // Removes the action bar shadow so it blends with the white background set in setupScreen.
        getSupportActionBar().setElevation(0.0F);
        return true;
    }

    /**
     * The French value is the same literal applyLocale tests for, so the two must be changed
     * together. "ES-es" matches nothing in applyLocale and reaches Spanish only through its
     * default branch.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String idioma;
        switch (item.getItemId()) {
            case R.id.eng:
                idioma = "english";
                break;
            case R.id.esp:
                idioma = "ES-es";
                break;
            case R.id.fr:
                idioma = "fran\u00c3\u00a7ais";
                break;
            case R.id.it:
                idioma = "italian";
                break;
            case R.id.pt:
                idioma = "portuguese";
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        changeLanguage(idioma);
        return true;
    }

    /**
     * Clears the download-cancel and login-in-progress flags on every return to this screen. The
     * activity closes itself once the launcher's main flow is done, unless a dialog is still open.
     * The try block covers the launcher path, where no layout was set and findViewById returns
     * null.
     */
    @Override
    public void onResume() {
        super.onResume();
        AppState.setCancelDownload(false);
        resetLoginState();
        if (LauncherHelper.isMainDone() && DialogHelper.currentDialog == null) {
            this.finish();
        }

        // Forzar el redibujado de las etiquetas
        try {
            ((TextView) findViewById(R.id.tv_codigo)).requestLayout();
            ((TextView) findViewById(R.id.tv_nombre)).requestLayout();
            ((TextView) findViewById(R.id.tv_password)).requestLayout();
        } catch (Exception e) {

        }

        Log.i("Activity_Main", "onresume");
    }
}
