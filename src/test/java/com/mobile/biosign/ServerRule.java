package com.mobile.biosign;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import com.mobile.biosign.data.Documento;
import com.mobile.biosign.data.EndPointsEmpresa;
import com.mobile.biosign.data.GeneralData;
import com.mobile.biosign.data.Preferencias;
import com.mobile.biosign.events.RequestQueue;
import com.mobile.biosign.helpers.DialogHelper;
import com.mobile.biosign.helpers.FilesManager;
import com.mobile.biosign.helpers.LauncherHelper;
import com.mobile.biosign.helpers.ListScreenController;
import com.mobile.biosign.helpers.MyService;
import com.mobile.biosign.helpers.database.DocumentoDb;
import com.mobile.biosign.helpers.database.EndpointsDb;
import com.mobile.biosign.helpers.database.GeneralDataDb;
import com.mobile.biosign.helpers.database.TipoDocumentoDao;
import com.mobile.biosign.sync.GetAddressesRequest;
import com.mobile.biosign.sync.GetDocumentTypesRequest;
import com.mobile.biosign.sync.GetDocumentsRequest;
import com.mobile.biosign.sync.GetGeneralDataRequest;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.Function;

import companyserver.CompanyServer;
import companyserver.State;

/**
 * Starts the company server stand-in on 127.0.0.1 for a test, points the app at it and clears
 * the app's static state a test relies on. Also the helpers the tests share.
 */
public class ServerRule extends ExternalResource {

    public CompanyServer server;

    @Override
    protected void before() throws Throwable {
        server = CompanyServer.start(0);
        AppState.configUrl = server.baseUrl();
        AppState.setPreferencias(null);
        AppState.setSessionCredentials(null, null, null);
        AppState.selectedDocumento = null;
        AppState.selectedBorrador = null;
        AppState.cancelDownload = false;
        LauncherHelper.reset();
        DialogHelper.currentDialog = null;
        FilesManager.basePath = Environment.getExternalStorageDirectory() + "/PortafirmasMF/";
        ListScreenController.currentFilter = ListScreenController.ListFilter.pendientes;
        for (String orden : new String[]{"sortOrder", "secondarySortOrder", "tertiarySortOrder"}) field(ListScreenController.class, orden).set(null, null);
        while (RequestQueue.pollIncoming() != null || RequestQueue.pollOutgoing() != null) ;
        RequestQueue.activity = null;
        MyService.connected = false;
        // FileProvider keeps its roots: each test has its own files dir.
        ((Map<?, ?>) field(FileProvider.class, "sCache").get(null)).clear();
    }

    @Override
    protected void after() {
        server.stop();
    }

    /** Runs the main looper until the condition holds (the app's work runs on its own threads). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Reads (or changes) the server's state under its lock. */
    public <T> T state(Function<State, T> f) {
        synchronized (server.state) {
            return f.apply(server.state);
        }
    }

    /** The server's document with this id or file name. */
    public State.Documento document(Object key) {
        return state(s -> s.documents.stream().filter(d -> key.equals(d.id) || key.equals(d.nombreArchivo)).findFirst().orElse(null));
    }

    /** The document with this id as the device stores it. */
    public static Documento stored(int id) {
        return DocumentoDb.getDocumentosById(RuntimeEnvironment.getApplication(), id).get(0);
    }

    /**
     * Ana's session as the login leaves it (endpoints, company data, document types, documents),
     * with no signature under way. The signing tests start here.
     */
    public static void sync() {
        Activity_Firma.firmaPendienteActual = null;
        Activity_Firma.ultimaExcepcion = null;
        Context c = RuntimeEnvironment.getApplication();
        AppState.savePreferencias(c, new Preferencias("DEMO", "ana", "clave", "es"));
        new EndpointsDb().saveEndpoints(c, new EndPointsEmpresa(new GetAddressesRequest().execute(c)));
        GeneralDataDb.saveGeneralData(c, new GeneralData(new GetGeneralDataRequest().execute(c)));
        new TipoDocumentoDao().saveTiposDocumento(c, new GetDocumentTypesRequest().execute(c));
        DocumentoDb.saveDocumentos(c, GeneralData.getGeneralDataFromBD(c), new GetDocumentsRequest().execute(c).getDocuments(), true, true);
    }

    /** Activity_Firma for a document, with the extras PDFReaderAct gives it. */
    public static Activity_Firma firmar(int id, String pdf) {
        AppState.selectedDocumento = stored(id);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Activity_Firma.class).putExtra("decrypted_file_path", pdf)
                .putExtra("decrypted_file_is_firmado", false).putExtra("decrypted_file_id", id);
        return Robolectric.buildActivity(Activity_Firma.class, intent).setup().get();
    }

    /** Waits for the showing dialog that holds this view. */
    public static Dialog dialog(int view) throws Exception {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(view) != null);
        return ShadowDialog.getLatestDialog();
    }

    public static AlertDialog alert(int message) throws Exception {
        return alert(RuntimeEnvironment.getApplication().getString(message));
    }

    /** Waits for a showing alert with this message. */
    public static AlertDialog alert(String text) throws Exception {
        AlertDialog[] alert = new AlertDialog[1];
        waitFor(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof AlertDialog && d.isShowing()
                && text.equals(String.valueOf(shadowOf((AlertDialog) (alert[0] = (AlertDialog) d)).getMessage()))));
        return alert[0];
    }

    /** Installs the external PDF editor drafts are edited in, with its launcher activity. */
    public static ComponentName installEditor() throws Exception {
        ComponentName editor = new ComponentName(AppState.getAdobeReaderPackage(), "com.adobe.reader.Editor");
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(editor);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(editor, launcher);
        pm.getInternalMutablePackageInfo(editor.getPackageName()).versionName = "20.1";
        return editor;
    }

    /** A declared field, made accessible. */
    public static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** A temporary file with these bytes. */
    public static File file(byte[] bytes) throws Exception {
        File f = File.createTempFile("test", ".pdf");
        Files.write(f.toPath(), bytes);
        return f;
    }

    public static boolean isPdf(byte[] b) {
        return new String(b, 0, 5).equals("%PDF-");
    }
}
