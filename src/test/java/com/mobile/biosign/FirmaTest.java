/*
 * Drives Activity_Firma under Robolectric against the server state held by ServerRule. Each test
 * edits that state through serverRule.state and syncs again where the change must reach the
 * device. It then opens the activity for one document through firmar and answers its dialogs or
 * waits for its message. Results are checked in the activity's result intent, in the server's
 * records and in the device's stored document and pending signatures.
 * Activity_Firma.firmaPendienteActual is static, so tests that launch several activities reset it
 * between launches.
 */
package com.mobile.biosign;

import static com.mobile.biosign.ServerRule.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.text.method.HideReturnsTransformationMethod;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mobile.biosign.data.Documento;
import com.mobile.biosign.helpers.database.PendingSignatureStore;

import es.dorrodor.sealsignbss.SealSignBSSConstants;
import es.dorrodor.sealsignbss.SealSignBSSView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import companyserver.State;

/**
 * Signing one document with Activity_Firma, as PDFReaderAct starts it, against the company server
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class FirmaTest {

    @Rule
    public ServerRule serverRule = new ServerRule();

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        ServerRule.sync();
    }

    /**
     * Server-side record of a document; tests use it both to change the server before signing and
     * to read its state afterwards.
     */
    private State.Documento enServidor(int id) {
        return serverRule.document(id);
    }

    /** Activity_Firma for a server document, with the PDF decrypted as the viewer leaves it. */
    private Activity_Firma firmar(int id) throws Exception {
        return ServerRule.firmar(id, ServerRule.file(enServidor(id).pdf).getPath());
    }

    /** Waits for the message the activity shows and returns the activity's result. */
    private static Intent mensaje(Activity activity, int texto) throws Exception {
        // The result intent is read only after the alert with the given string resource has been
        // found.
        ServerRule.alert(texto);
        return shadowOf(activity).getResultIntent();
    }

    private String ultimaFirma() {
        // Reads the detalle of the newest signature, the last in the server's list, so it only
        // means something after a signing activity has finished.
        return serverRule.state(s -> s.signatures.get(s.signatures.size() - 1).detalle);
    }

    private static void pin(Dialog dialog, String pin) {
        ((EditText) dialog.findViewById(R.id.txt_pin_certificado)).setText(pin);
        // Types the PIN and presses send on the same dialog, so a second call retries on it.
        dialog.findViewById(R.id.botonEnviar).performClick();
    }

    @Test
    public void contadorDelServidor() throws Exception {
        // 603: the server needs no more signatures.
        Intent r = mensaje(firmar(104), R.string.no_hay_firmas_pendientes_ok);
        // Even the case where no signatures are pending returns the document as changed.
        assertTrue(r.getBooleanExtra("DOC_HA_CAMBIADO", false));
        // Signed elsewhere: the new counter is stored and the document returns as changed.
        serverRule.state(s -> s.sign(enServidor(101), 1, s.userByLogin("DEMO", "ana"), "biometrica", "AQ=="));
        r = mensaje(firmar(101), R.string.doc_ha_cambiado);
        assertTrue(r.getBooleanExtra("DOC_HA_CAMBIADO", false));
        // stored returns the device's Documento, so this checks the counter the app saved rather
        // than the server's.
        assertEquals(1, ServerRule.stored(101).getContadorFirmas());
        // The server counter has reached the number of signatures.
        serverRule.state(s -> enServidor(103).numFirmaActual = 2);
        // For this case only the message is checked, not the result intent.
        mensaje(firmar(103), R.string.recuperar_contador_firmas_documento_totalmente_firmado);
    }

    @Test
    public void firmaConCertificadoYPin() throws Exception {
        Activity_Firma activity = firmar(102);
        // The PIN dialog for document 102 shows the certificate holder's name.
        Dialog dialog = ServerRule.dialog(R.id.txt_pin_certificado);
        assertEquals("ANA GARCIA LOPEZ", ((TextView) dialog.findViewById(R.id.tv_nombre_certificado)).getText().toString());
        EditText campo = dialog.findViewById(R.id.txt_pin_certificado);
        // A touch down at x 10000, y 1 on the PIN field must switch it to
        // HideReturnsTransformationMethod, which shows the PIN as typed.
        campo.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10000, 1, 0));
        assertTrue(campo.getTransformationMethod() instanceof HideReturnsTransformationMethod);
        // An empty PIN keeps the dialog open and shows textoError, so the next call can retry with
        // a real PIN.
        pin(dialog, "");
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.textoError).getVisibility());
        pin(dialog, "1234");
        // Signing has not completed when the click returns, so the test polls until the activity
        // finishes.
        waitFor(activity::isFinishing);
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("FIRMA_OK", false));
        assertEquals(State.FIRMADO, enServidor(102).estado);
        assertEquals(Documento.ESTADO_FIRMADO, ServerRule.stored(102).getEstado());
        // Success must show in three places: the server's state, the device's stored document, and
        // an empty pending-signature list for document 102.
        assertTrue(PendingSignatureStore.getPendingSignatures(context, 102).isEmpty());
    }

    @Test
    public void ubicacionEnElProveedorYLaFirmaSigue() throws Exception {
        serverRule.state(s -> s.company("DEMO").tieneLocalizacion = true);
        // The company's location setting only reaches the device after this second sync.
        ServerRule.sync();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Activity_Firma activity = firmar(102);
        // localizacionTimeoutThread is private, so it is read by reflection; polling until it is
        // non-null waits for the activity to start waiting for a location.
        Field espera = ServerRule.field(Activity_Firma.class, "localizacionTimeoutThread");
        waitFor(() -> espera.get(activity) != null);
        Location ubicacion = new Location(LocationManager.GPS_PROVIDER);
        ubicacion.setLatitude(40.4168);
        ubicacion.setLongitude(-3.7038);
        ubicacion.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(ubicacion);
        // Running the main looper delivers the simulated fix before the wait is interrupted.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The 15-second wait, cut short.
        ((Thread) espera.get(activity)).interrupt();
        pin(ServerRule.dialog(R.id.txt_pin_certificado), "1234");
        waitFor(activity::isFinishing);
        String proveedor = ultimaFirma();
        // The stored detail must carry the provider name and then the latitude and longitude
        // between | separators; on failure the whole string is the message.
        assertTrue(proveedor, proveedor.contains("|gps|") && proveedor.contains("|40.4168|-3.7038|"));
    }

    @Test
    public void elegirEntreVariasFirmasPendientes() throws Exception {
        // With flujoFirma set to 1 on the server, document 101 syncs with two pending signatures,
        // which the list shows.
        serverRule.state(s -> enServidor(101).flujoFirma = 1);
        ServerRule.sync();
        Activity_Firma activity = firmar(101);
        Dialog dialog = ServerRule.dialog(R.id.listaFirmas);
        ListView lista = dialog.findViewById(R.id.listaFirmas);
        assertEquals(2, lista.getAdapter().getCount());
        // Picking the second row enables send; sending finishes the activity with
        // DOC_TIENE_OMITIBLES set.
        lista.performItemClick(lista.getAdapter().getView(1, null, lista), 1, 1);
        assertTrue(dialog.findViewById(R.id.botonEnviar).isEnabled());
        dialog.findViewById(R.id.botonEnviar).performClick();
        assertTrue(activity.isFinishing());
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("DOC_TIENE_OMITIBLES", false));

        Activity_Firma.firmaPendienteActual = null; // as PDFReaderAct leaves it
        activity = firmar(101);
        dialog = ServerRule.dialog(R.id.listaFirmas);
        lista = dialog.findViewById(R.id.listaFirmas);
        // Picking the first row and pressing botonFirmar starts Activity_Panel_Firma for a result
        // instead.
        lista.performItemClick(lista.getAdapter().getView(0, null, lista), 0, 0);
        dialog.findViewById(R.id.botonFirmar).performClick();
        Activity_Firma firma = activity;
        waitFor(() -> shadowOf(firma).peekNextStartedActivityForResult() != null);
        assertEquals(Activity_Panel_Firma.class.getName(), shadowOf(firma).getNextStartedActivity().getComponent().getClassName());

        Activity_Firma.firmaPendienteActual = null;
        activity = firmar(101);
        // Cancelling the list also finishes the activity.
        ServerRule.dialog(R.id.listaFirmas).findViewById(R.id.botonCancelar).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void colorCorporativoNoValido() throws Exception {
        // A colour that doesn't parse, stored as the server sends it: the signature list's buttons
        // work, and the PIN dialog opens.
        serverRule.state(s -> s.company("DEMO").color = "rojo");
        serverRule.state(s -> enServidor(101).flujoFirma = 1);
        ServerRule.sync();
        Activity_Firma activity = firmar(101);
        ServerRule.dialog(R.id.listaFirmas).findViewById(R.id.botonCancelar).performClick();
        assertTrue(activity.isFinishing());
        // The check is only that ServerRule.dialog finds the PIN dialog for document 102.
        firmar(102);
        ServerRule.dialog(R.id.txt_pin_certificado);
    }

    @Test
    public void firmaPendienteSinFirmasOConCertificadoElegida() throws Exception {
        serverRule.state(s -> enServidor(101).flujoFirma = enServidor(102).flujoFirma = 1);
        ServerRule.sync();
        // A certificate signature chosen in the viewer asks for the PIN.
        Activity_Firma.firmaPendienteActual = PendingSignatureStore.getPendingSignatures(context, 102).get(0);
        firmar(102);
        ServerRule.dialog(R.id.txt_pin_certificado);
        Activity_Firma.firmaPendienteActual = null;
        // No pending signature left on the device.
        PendingSignatureStore.deleteByDocument(context, 101);
        Activity_Firma activity = firmar(101);
        // With no pending signature left for document 101, the error message appears and the
        // document still returns as changed.
        assertTrue(mensaje(activity, R.string.no_hay_firmas_pendientes_error).getBooleanExtra("DOC_HA_CAMBIADO", false));
    }

    @Test
    public void firmaBiometricaOnline() throws Exception {
        Activity_Firma activity = firmar(103);
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent panel = shadowOf(activity).getNextStartedActivity();
        assertEquals(Activity_Panel_Firma.class.getName(), panel.getComponent().getClassName());
        // Takes the first session the server holds; the panel's instance extra must match it, and
        // its orden must be 2.
        State.Sesion sesion = serverRule.state(s -> s.sessions.values().iterator().next());
        assertEquals(sesion.instance, panel.getStringExtra(SealSignBSSConstants.BIOMETRIC_INSTANCE));
        assertEquals(2, sesion.orden);
        // The server's biometric state reaches the panel as a byte array extra; only its presence
        // is checked here.
        byte[] estado = panel.getByteArrayExtra(SealSignBSSConstants.BIOMETRIC_STATE);
        assertNotNull(estado);

        // Starting the panel from that same intent must show the expected label above the
        // signature box and use a SealSignBSSView as the signature view.
        Activity_Panel_Firma captura = Robolectric.buildActivity(Activity_Panel_Firma.class, panel).setup().get();
        assertFalse(captura.isFinishing());
        assertEquals("Firma del empleado", ((TextView) captura.findViewById(R.id.textSignaturePanel)).getText().toString());
        assertTrue(captura.findViewById(R.id.signatureView) instanceof SealSignBSSView);

        // The panel's answer: the captured state for the instance.
        Intent capturada = new Intent(panel).putExtra(SealSignBSSConstants.BIOMETRIC_STATE, new byte[]{1, 2, 3});
        // receiveResult matches the started panel intent to its request code and delivers the
        // captured state to Activity_Firma.
        shadowOf(activity).receiveResult(panel, Activity.RESULT_OK, capturada);
        waitFor(activity::isFinishing);
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("FIRMA_OK", false));
        State.Documento d = enServidor(103);
        assertEquals(State.FIRMADO, d.estado);
        // The server stores the signature detail as Base64 text, which must decode to exactly the
        // captured bytes {1, 2, 3}.
        assertArrayEquals(new byte[]{1, 2, 3}, java.util.Base64.getDecoder().decode(ultimaFirma()));
        assertEquals(Documento.ESTADO_FIRMADO, ServerRule.stored(103).getEstado());
    }
}
