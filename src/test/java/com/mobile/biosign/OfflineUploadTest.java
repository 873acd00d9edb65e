/*
 * Covers the offline signing path with offline mode on. Documents are made from server template
 * 202, signed in Activity_Firma through the biometric panel, and their captured states are stored
 * locally. Starting MyService and broadcasting a connectivity change then sends them to the
 * server. setUp runs ServerRule.sync so each test starts from a synced session. The helpers run in
 * order: documentoOffline creates a document, firmarOffline decrypts its stored file and opens
 * Activity_Firma, and capturar answers the panel with a state. Two more tests check that a failed
 * PDF move keeps the draft and that a dropped firmas_offline table keeps the signature pending.
 */
package com.mobile.biosign;

import static com.mobile.biosign.ServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;

import com.mobile.biosign.data.Borrador;
import com.mobile.biosign.data.Documento;
import com.mobile.biosign.data.FirmaBiometricaOffline;
import com.mobile.biosign.data.GeneralData;
import com.mobile.biosign.data.Preferencias;
import com.mobile.biosign.events.RequestQueue;
import com.mobile.biosign.helpers.AppUtils;
import com.mobile.biosign.helpers.FilesManager;
import com.mobile.biosign.helpers.LauncherHelper;
import com.mobile.biosign.helpers.MyService;
import com.mobile.biosign.helpers.database.BorradorTable;
import com.mobile.biosign.helpers.database.DatabaseHelper;
import com.mobile.biosign.helpers.database.DocumentoDb;
import com.mobile.biosign.helpers.database.FirmaOfflineDb;
import com.mobile.biosign.helpers.database.PendingSignatureStore;

import es.dorrodor.sealsignbss.SealSignBSSConstants;
import es.dorrodor.sealsignbss.SealSignBSSPanel;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Base64;

import companyserver.State;

/**
 * Signatures taken offline: kept in firmas_offline, and uploaded by MyService when the
 * network comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineUploadTest {

    /**
     * Each test gets a fresh server and freshly reset static app state.
     */
    @Rule
    public ServerRule serverRule = new ServerRule();

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // sync calls the server's requests directly and stores preferences, endpoints, company
        // data, document types and documents, so no login screen is needed.
        ServerRule.sync();
    }

    /** A document made offline from template 202, as launcher op 1 makes it. */
    private int documentoOffline(String titulo) throws Exception {
        // The template's PDF bytes are copied from the server state into a temporary file.
        File pdf = ServerRule.file(serverRule.state(s -> s.template("DEMO", 202).pdf));
        Borrador borrador = new Borrador("Alta de cliente", pdf, 0, 3);
        borrador.setRutaFicheroTemporal(pdf.getPath());
        // The id is the time: wait for a new one.
        for (int t = AppUtils.getTimestamp(); t == AppUtils.getTimestamp(); ) ;
        // The returned int is the id of the new offline document on the device.
        return borrador.convertToOfflineDocument(titulo, "Alta", "", context);
    }

    /** Activity_Firma on a document made offline, decrypted as Activity_Launcher does. */
    private Activity_Firma firmarOffline(int id) throws Exception {
        GeneralData gd = GeneralData.getGeneralDataFromBD(context);
        // The stored file is decrypted with the company data and the id. ServerRule.firmar then
        // selects the document and builds the activity on the decrypted path.
        return ServerRule.firmar(id, FilesManager.decryptFile(ServerRule.stored(id).getFilePath(gd), gd, id));
    }

    /** The offline panel the activity opened answers with the captured state. */
    private static void capturar(Activity_Firma activity, byte[] estado) {
        // The next started activity must be SealSignBSSPanel. The panel is built to check that it
        // opens without finishing, then its result is delivered back with the given bytes as
        // BIOMETRIC_STATE.
        Intent panel = shadowOf(activity).getNextStartedActivity();
        assertEquals(SealSignBSSPanel.class.getName(), panel.getComponent().getClassName());
        assertEquals("00000000-0000-0000-0000-000000000000", panel.getStringExtra(SealSignBSSConstants.BIOMETRIC_INSTANCE));
        assertFalse(Robolectric.buildActivity(SealSignBSSPanel.class, panel).setup().get().isFinishing());
        shadowOf(activity).receiveResult(panel, Activity.RESULT_OK, new Intent(panel).putExtra(SealSignBSSConstants.BIOMETRIC_STATE, estado));
    }

    @Test
    public void firmasOfflineSubidasAlVolverLaRed() throws Exception {
        LauncherHelper.modoOffline = true;
        int primero = documentoOffline("Juan"), segundo = documentoOffline("Eva");
        for (int id : new int[]{primero, segundo}) {
            Activity_Firma activity = firmarOffline(id);
            // Distinct one-byte states let the checks after upload tell the two signatures apart.
            capturar(activity, new byte[]{(byte) (id == primero ? 1 : 2)});
            // Saving runs off the main thread, so the test waits for the finish and then expects
            // FIRMA_OK to be true.
            waitFor(activity::isFinishing);
            assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("FIRMA_OK", false));
        }
        ArrayList<FirmaBiometricaOffline> firmas = FirmaOfflineDb.getFirmasByDoc(context, primero);
        // The first document holds one signature with order 1, and both ids count as documents
        // with pending signatures.
        assertEquals(1, firmas.size());
        assertEquals(1, firmas.get(0).getOrden());
        assertEquals("Ag==", firmas.get(0).getOfflineBiometricState("Ag==").getOfflineBiometricState(""));
        assertEquals(2, FirmaOfflineDb.getDocIdsWithFirmas(context).size());

        RequestQueue.activity = null; // no activity in front, as MasterActivity.onPause leaves it
        Robolectric.buildService(MyService.class).create();
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The connectivity broadcast sets off the service's upload. The wait ends once no document
        // has pending signatures and the second document is gone from the device.
        waitFor(() -> FirmaOfflineDb.getDocIdsWithFirmas(context).isEmpty() && DocumentoDb.getDocumentosById(context, segundo).isEmpty());
        for (int id : new int[]{primero, segundo}) {
            // Preferencias maps each local id to the id the server generated. That server document
            // must be FIRMADO and the local copy must be removed.
            State.Documento d = serverRule.document(Integer.parseInt(Preferencias.recuperarIdRealGenerado(context, String.valueOf(id))));
            assertEquals(State.FIRMADO, d.estado);
            assertTrue(DocumentoDb.getDocumentosById(context, id).isEmpty());
        }
        // Both signatures reach the server, and the second one carries byte 2 in Base64.
        assertEquals(2, (int) serverRule.state(s -> s.signatures.size()));
        assertEquals(Base64.getEncoder().encodeToString(new byte[]{2}), serverRule.state(s -> s.signatures.get(1).detalle));
    }

    @Test
    public void documentoOfflineSinMoverSuPdfDejaElBorrador() throws Exception {
        File pdf = ServerRule.file(serverRule.state(s -> s.template("DEMO", 202).pdf));
        Borrador borrador = new Borrador("Alta de cliente", pdf, 7, 3);
        borrador.setRutaFicheroTemporal(pdf.getPath());
        // Draft 7 is stored first so it can be found again after the failed conversion.
        new BorradorTable().insertBorrador(context, borrador, GeneralData.getGeneralDataFromBD(context));
        // No company folder where the PDF goes: the move fails.
        FilesManager.basePath = pdf.getParent() + "/otro/";
        // The conversion still returns an id, but no document with it is stored, the source PDF
        // stays where it was and draft 7 is kept.
        int id = borrador.convertToOfflineDocument("Juan", "Alta", "", context);
        assertTrue(pdf.exists());
        assertTrue(DocumentoDb.getDocumentosById(context, id).isEmpty());
        assertNotNull(BorradorTable.getBorradorById(context, 7));
    }

    @Test
    public void firmaOfflineNoGuardadaDejaLaFirmaPendiente() throws Exception {
        LauncherHelper.modoOffline = true;
        int id = documentoOffline("Juan");
        Activity_Firma activity = firmarOffline(id);
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();
        // Dropping the table after the activity opens makes the save fail at capture time.
        db.execSQL("DROP TABLE firmas_offline");
        db.close();
        capturar(activity, new byte[]{1});
        // The test waits for the alert whose text is Signature End followed by the simple name of
        // FirmaOfflineDb.
        ServerRule.alert("Signature End " + FirmaOfflineDb.class.getSimpleName());
        // The signature stays in the pending store, and the document's signature counter stays at
        // 0.
        assertEquals(1, PendingSignatureStore.getPendingSignatures(context, id).size());
        assertEquals(0, ServerRule.stored(id).getContadorFirmas());
    }
}
