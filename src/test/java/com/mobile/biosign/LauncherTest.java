/*
 * Drives the launcher entry point end to end under Robolectric, as a calling app would. Each test
 * builds an intent for Activity_Main, and send/follow build, in turn, each app activity it asks
 * for. This stops either at an intent for an outside screen, which is returned, or once
 * LauncherHelper is built and has set the result, in which case null is returned. result then
 * checks the code and returns the message. Server data is changed and read through the ServerRule
 * field. The main, launcher and listado fields hold the activities from the last send, so follow
 * and the lifecycle steps on launcher must come after a send.
 */
package com.mobile.biosign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import com.mobile.biosign.data.Documento;
import com.mobile.biosign.data.GeneralData;
import com.mobile.biosign.data.Plantilla;
import com.mobile.biosign.data.Preferencias;
import com.mobile.biosign.data.SignApplication;
import com.mobile.biosign.helpers.FilesManager;
import com.mobile.biosign.helpers.LauncherHelper;
import com.mobile.biosign.helpers.database.BorradorTable;
import com.mobile.biosign.helpers.database.DocumentoDb;
import com.mobile.biosign.helpers.database.TemplateStore;
import com.radaee.reader.PDFReaderAct;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import companyserver.State;

/**
 * The launcher API as a calling app sees it: Activity_Main is started with the request, the
 * activities it starts are followed, and the code and message Activity_Main gets as its result
 * are read.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    /**
     * JUnit creates a new test instance per test, so each test gets its own rule; tests edit its
     * state before or between sends.
     */
    @Rule
    public ServerRule serverRule = new ServerRule();

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Set by send and follow; kept so tests can read Activity_Main's result after the chain ends.
     */
    private ActivityController<Activity_Main> main;
    /**
     * Kept so a test can pause, stop and resume the same Activity_Launcher to play a return from
     * the viewer or editor.
     */
    private ActivityController<Activity_Launcher> launcher;
    /**
     * Only set when the chain passes through the list screen, as with a "documento" request.
     */
    private Activity_Listado listado;

    @Before
    public void grantPermissions() {
        // Granted before every test, so the flows run with location, phone state and storage
        // already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCESS_FINE_LOCATION",
                "android.permission.READ_PHONE_STATE", "android.permission.WRITE_EXTERNAL_STORAGE");
    }

    /** A request in the extras, as key/value pairs, for ana of company DEMO. */
    private Intent request(String... claves) {
        // Every request carries these three credentials. The pairs in claves are added after them,
        // so a pair with the same key replaces one: "empresa","NOPE" in the op 3 test sends a
        // company that does not authenticate.
        Intent intent = new Intent(context, Activity_Main.class)
                .putExtra("empresa", "DEMO").putExtra("usuario", "ana").putExtra("password", "x");
        // claves is read as key/value pairs, so it must hold an even number of strings; with an
        // odd count, claves[i + 1] is out of range.
        for (int i = 0; i < claves.length; i += 2) {
            intent.putExtra(claves[i], claves[i + 1]);
        }
        return intent;
    }

    /**
     * Starts Activity_Main with the request and the app's activities it starts in turn. Returns the
     * first intent for another screen (viewer, editor), or null once LauncherHelper has set the
     * result on Activity_Main.
     */
    private Intent send(Intent request) throws Exception {
        // setup takes Activity_Main through create, start and resume, which is where it reads the
        // request and starts the next activity.
        main = Robolectric.buildActivity(Activity_Main.class, request).setup();
        return follow();
    }

    /**
     * Each pass takes one started intent from main's shadow and builds the matching activity,
     * which may start the next one. The loop ends only on LauncherHelper (null) or an intent for a
     * class it does not build.
     */
    private Intent follow() throws Exception {
        while (true) {
            Intent[] next = new Intent[1];
            // The one-element array lets the lambda keep the intent that made the condition true,
            // so the code below handles exactly the intent the wait stopped on.
            ServerRule.waitFor(() -> (next[0] = shadowOf(main.get()).getNextStartedActivity()) != null);
            // An implicit intent has no component, gets "", and so falls through to the last
            // branch. The store link in the op1WithoutTheEditor test comes back this way.
            String clase = next[0].getComponent() == null ? "" : next[0].getComponent().getClassName();
            if (clase.equals(Activity_Launcher.class.getName())) {
                launcher = Robolectric.buildActivity(Activity_Launcher.class, next[0]).setup();
            } else if (clase.equals(Activity_Listado.class.getName())) {
                listado = Robolectric.buildActivity(Activity_Listado.class, next[0]).setup().get();
            } else if (clase.equals(LauncherHelper.class.getName())) {
                Robolectric.buildActivity(LauncherHelper.class, next[0]).setup();
                // Null tells the caller that the result is now set on Activity_Main and can be
                // read with result.
                return null;
            } else {
                return next[0];
            }
        }
    }

    /** Checks the result code the caller gets and returns its message. */
    private String result(int codigo) {
        Intent data = shadowOf(main.get()).getResultIntent();
        // Both the activity result code and the "codigo" extra must equal codigo. The -1 default
        // makes a missing extra fail for any code the tests use.
        assertEquals(codigo, shadowOf(main.get()).getResultCode());
        assertEquals(codigo, data.getIntExtra("codigo", -1));
        // May be null when the flow sets no message.
        return data.getStringExtra("mensaje");
    }

    @Test
    public void op1SignsOnlineTheDraftSentFromTheTemplate() throws Exception {
        // An online op 1 with firmar "true": the two campo values and the email are expected to
        // end up as the server document's two titles and destination mail.
        Intent request = request("tipoOperacion", "1", "parametroOperacion", "Solicitud", "firmar", "true",
                "campo1", "Juan Pérez", "campo2", "Solicitud de alta", "email", "juan@example.com");
        Bundle valores = new Bundle();
        valores.putString("nombre", "Juan Pérez");
        request.putExtra("draftValues", valores);

        // With firmar set, the chain ends at the viewer intent rather than at a result.
        Intent visor = send(request);

        assertEquals(PDFReaderAct.class.getName(), visor.getComponent().getClassName());
        // The id of the decrypted file is the server document's id, so the document the launcher
        // sent can be looked up by it.
        int id = visor.getIntExtra("decrypted_file_id", 0);
        State.Documento enviado = serverRule.document(id);
        assertEquals("Juan Pérez", enviado.titulo1);
        assertEquals("Solicitud de alta", enviado.titulo2);
        assertEquals("juan@example.com", enviado.mailDestino);
        assertEquals(201, enviado.idPlantilla);
        assertTrue(new File(visor.getStringExtra("decrypted_file_path")).exists());
        assertEquals(id, AppState.selectedDocumento.getIdInt());
    }

    @Test
    public void op1RefusedByTheServerGives0AndFetchesNothingMore() throws Exception {
        // Removing document type 3 from the server makes it refuse the op 1 request, which is
        // expected to give code 0.
        serverRule.state(s -> s.docTypes.removeIf(t -> t.id == 3));
        assertNull(send(request("tipoOperacion", "1", "parametroOperacion", "Alta de cliente", "firmar", "true")));
        result(0);
        // Waits for background work to finish first, so the empty-database check cannot pass just
        // because a task has not written yet.
        signTaskEnded();
        assertTrue(DocumentoDb.getAllDocumentos(context).isEmpty());
    }

    /** Waits until the AsyncTask under way (they run one after another) has ended. */
    private static void signTaskEnded() throws Exception {
        // SERIAL_EXECUTOR runs tasks one at a time in submission order, so this countDown runs
        // only after every task queued on it before has ended.
        CountDownLatch ended = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(ended::countDown);
        // The 20-second limit makes a stuck task fail the test instead of hanging it.
        assertTrue(ended.await(20, TimeUnit.SECONDS));
    }

    @Test
    public void op1OfflineMakesAnOfflineDocumentAndReportsItsId() throws Exception {
        // Signing offline takes a template already known (op 3) and downloaded (op 2).
        assertNull(send(request("tipoOperacion", "3")));
        // Op 3 syncs the templates and op 2 downloads one of them. Both give 1000; op 2's message
        // is the template's name.
        result(1000);
        assertNull(send(request("tipoOperacion", "2", "parametroOperacion", "Solicitud")));
        assertEquals("Solicitud", result(1000));
        // get() throws if no stored template has this name, which also fails the test.
        Plantilla solicitud = TemplateStore.getAllTemplates(context).stream().filter(p -> p.getNombre().equals("Solicitud")).findFirst().get();
        assertTrue(solicitud.isDescargada(GeneralData.getGeneralDataFromBD(context)));

        Intent visor = send(request("tipoOperacion", "1", "parametroOperacion", "Solicitud", "firmar", "true",
                "firmarOffline", "true", "campo1", "Ana", "campo2", "Offline"));
        int id = visor.getIntExtra("decrypted_file_id", 0);
        // stored reads the local Documento by id; an offline op 1 is expected to make one flagged
        // as generated offline.
        Documento offline = ServerRule.stored(id);
        assertTrue(offline.getGeneradoOffline());
        assertEquals("Ana", offline.getTitulo1());

        // Signed in the viewer: back in the launcher, the caller gets the offline document's id.
        PDFReaderAct viewer = Robolectric.buildActivity(PDFReaderAct.class, visor).setup().get();
        viewer.findViewById(R.id.ch_condiciones).performClick();
        viewer.findViewById(R.id.bt_firmar).performClick();
        shadowOf(viewer).receiveResult(shadowOf(viewer).getNextStartedActivity(), -1, new Intent().putExtra("FIRMA_OK", true));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Resuming the launcher plays the return from the viewer. follow then reaches
        // LauncherHelper, and code 114 carries the offline document's id as its message.
        launcher.pause().resume();
        assertNull(follow());
        assertEquals(String.valueOf(id), result(114));

        // A later online op 1 left unsigned: no 114 with that id.
        send(request("tipoOperacion", "1", "parametroOperacion", "Solicitud", "firmar", "true"));
        // This time the launcher resumes with no signature result. Idling the main looper runs
        // anything it posted, and nothing new may start.
        launcher.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(main.get()).getNextStartedActivity());
        assertTrue(launcher.get().isFinishing());
    }

    @Test
    public void op1WithoutFirmarOpensTheEditorAndCancellingReportsTheDraft() throws Exception {
        // Registers an editor app and returns its component, so the ACTION_EDIT intent can be
        // matched against it.
        ComponentName editor = ServerRule.installEditor();
        Intent edicion = send(request("tipoOperacion", "1", "parametroOperacion", "Alta de cliente", "firmar", "false"));
        assertEquals(Intent.ACTION_EDIT, edicion.getAction());
        assertEquals(editor, edicion.getComponent());
        assertTrue(new File(edicion.getData().getPath()).exists());

        // The editor is in front for a while, then the user comes back and cancels the send.
        launcher.pause().stop();
        shadowOf(Looper.getMainLooper()).idle();
        ((SignApplication) launcher.get().getApplication()).wasInBackground = true;
        launcher.restart().start();
        launcher.resume();
        // Cancelling reports the draft instead: code 1000 with the draft's id as the message.
        // parseInt throws if the message is not a number.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertNull(follow());
        int idBorrador = Integer.parseInt(result(1000));
        assertNotNull(BorradorTable.getBorradorById(context, idBorrador));
    }

    @Test
    public void op1OfflineWhoseEditedDraftCannotBeDecryptedGives111AndNoDocument() throws Exception {
        assertNull(send(request("tipoOperacion", "3")));
        assertNull(send(request("tipoOperacion", "2", "parametroOperacion", "Solicitud")));
        ServerRule.installEditor();
        send(request("tipoOperacion", "1", "parametroOperacion", "Solicitud", "firmar", "false", "firmarOffline", "true"));
        launcher.pause().stop();
        ((SignApplication) launcher.get().getApplication()).wasInBackground = true;
        launcher.restart().start().resume();
        // The edited draft's files are gone when the user accepts the send.
        GeneralData gd = GeneralData.getGeneralDataFromBD(context);
        // Both directories are deleted, so the edited draft cannot be read or decrypted when the
        // send is accepted.
        FilesManager.deleteRecursive(new File(FilesManager.getTempDirPath(gd)));
        FilesManager.deleteRecursive(new File(FilesManager.getPdfsDirPath(gd)));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertNull(follow());
        // 111 is the expected code, and no offline document may remain once the task has ended.
        result(111);
        signTaskEnded();
        assertTrue(DocumentoDb.getAllDocumentos(context).stream().noneMatch(Documento::getGeneradoOffline));
    }

    @Test
    public void op1WithoutTheEditorOffersItInTheStore() throws Exception {
        // Built by hand instead of through send, because the launcher shows the store prompt
        // before starting anything; follow would wait for an intent that comes only after the
        // prompt is accepted.
        main = Robolectric.buildActivity(Activity_Main.class, request("tipoOperacion", "1", "parametroOperacion", "Alta de cliente", "firmar", "false")).setup();
        launcher = Robolectric.buildActivity(Activity_Launcher.class, shadowOf(main.get()).getNextStartedActivity()).setup();
        ServerRule.alert(R.string.abrir_play_store).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The returned intent has no component; its data is the store page for the editor package
        // AppState names.
        assertEquals("market://details?id=" + AppState.getAdobeReaderPackage(), follow().getDataString());
        ServerRule.alert(R.string.error_abrir_pdf);
        // After the store, an error dialog shows and Activity_Main gets no result at all.
        assertNull(shadowOf(main.get()).getResultIntent());
    }

    @Test
    public void op1AndOp2NeedAKnownTemplateName() throws Exception {
        // Op 1 without parametroOperacion gives 101. An unknown template name gives 110, for op 1
        // and op 2 alike.
        assertNull(send(request("tipoOperacion", "1")));
        result(101);
        assertNull(send(request("tipoOperacion", "1", "parametroOperacion", "Inexistente", "firmar", "true")));
        result(110);
        assertNull(send(request("tipoOperacion", "2", "parametroOperacion", "Inexistente")));
        result(110);
    }

    @Test
    public void op3SyncsAndReportsTheSyncErrors() throws Exception {
        // A company the server does not know fails authentication during the sync: code 34 with
        // the authentication error text.
        assertNull(send(request("tipoOperacion", "3", "empresa", "NOPE")));
        assertEquals(context.getString(R.string.error_autenticacion), result(34));

        // A company without templates still syncs: code 1000 with an empty message.
        serverRule.state(s -> s.company("DEMO").tienePlantillas = false);
        assertNull(send(request("tipoOperacion", "3")));
        assertEquals("", result(1000));
    }

    @Test
    public void op4GivesTheServerIdOfAnOfflineSignedDocument() throws Exception {
        // Op 4 needs an id (101 without one). It gives 116 while no server id is stored, and 115
        // with the server id as the message once the mapping exists.
        assertNull(send(request("tipoOperacion", "4")));
        result(101);
        assertNull(send(request("tipoOperacion", "4", "parametroOperacion", "123456")));
        result(116);
        // What OfflineSignatureSync stores once the offline document is uploaded.
        Preferencias.anyadirIdRealDocumentoFirmadoOffline(context, "123456", "1000");
        assertNull(send(request("tipoOperacion", "4", "parametroOperacion", "123456")));
        assertEquals("1000", result(115));
    }

    @Test
    public void unknownOperationFromTheDataUriGives100() throws Exception {
        // The request comes from the data URI's query and not from extras. The unknown operation 9
        // gives 100, with "9" as the message.
        Intent request = new Intent(context, Activity_Main.class).setData(Uri.parse("biosign://launcher?tipoOperacion=9"));
        assertNull(send(request));
        assertEquals("9", result(100));
    }

    @Test
    public void aDocumentIdOpensThatDocumentThroughLoginAndList() throws Exception {
        // A "documento" request goes through login and the list screen to the viewer for that id;
        // follow sets listado on the way.
        Intent visor = send(request("documento", "101"));
        assertEquals(PDFReaderAct.class.getName(), visor.getComponent().getClassName());
        assertEquals(101, visor.getIntExtra("decrypted_file_id", 0));
        // The list stays hidden behind the logo.
        assertEquals(View.GONE, listado.findViewById(R.id.ventanaContainer).getVisibility());
        assertEquals(View.VISIBLE, listado.findViewById(R.id.layoutRellenoFondo).getVisibility());
    }

    @Test
    public void anUnparseableRequestGives10() throws Exception {
        // An operation that is not an integer gives 10 with the fixed invalid-request message; no
        // credentials are needed to get there.
        assertNull(send(new Intent(context, Activity_Main.class).putExtra("tipoOperacion", "uno")));
        assertEquals("Petición no válida", result(10));
    }
}
