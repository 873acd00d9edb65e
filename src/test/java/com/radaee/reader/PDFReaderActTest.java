/*
 * Opens PDFReaderAct under Robolectric with the decrypted-file extras, and checks paging,
 * rotation, signing, skipping an optional signature, and files that fail to open. setUp resets the
 * static conditionsAccepted flag through reflection and runs ServerRule.sync, so the document rows
 * exist. abrir writes the bytes into the temp directory taken from GeneralData and builds the
 * activity. dibujar and tocar drive scrolling and touches by hand, and private view fields are
 * read through ServerRule.field to see which page is current.
 */
package com.radaee.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import com.mobile.biosign.Activity_Firma;
import com.mobile.biosign.Activity_Listado;
import com.mobile.biosign.R;
import com.mobile.biosign.ServerRule;
import com.mobile.biosign.data.GeneralData;
import com.mobile.biosign.helpers.FilesManager;
import com.mobile.biosign.helpers.LauncherHelper;
import com.mobile.biosign.helpers.database.PendingSignatureStore;
import com.radaee.util.PDFThumbView;
import com.radaee.view.BasePageView;
import com.radaee.view.PageFlowView;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import companyserver.State;

/**
 * The viewer, opened as Activity_Listado and Activity_Launcher open it: the document
 * rows come from the sync requests against the company server stand-in, the decrypted file lies
 * in the company's Temp folder.
 */
@RunWith(RobolectricTestRunner.class)
public class PDFReaderActTest {

    @Rule
    public ServerRule serverRule = new ServerRule();

    private final Context context = RuntimeEnvironment.getApplication();
    private ActivityController<PDFReaderAct> visor;

    @Before
    public void setUp() throws Exception {
        // conditionsAccepted is static, so it is reset to false before each test. Otherwise a test
        // that ticked the conditions box would let the next one sign without ticking, and
        // firmarSinYConCondiciones expects the warning first.
        ServerRule.field(PDFReaderAct.class, "conditionsAccepted").set(null, false);
        // Syncing before each test fills the local document rows that the viewer and
        // ServerRule.stored read.
        ServerRule.sync();
    }

    /** The viewer on a decrypted file holding pdf, with the extras Activity_Launcher gives it. */
    private PDFReaderAct abrir(int id, boolean firmado, byte[] pdf) throws Exception {
        File fichero = new File(FilesManager.getTempDirPath(GeneralData.getGeneralDataFromBD(context)), id + ".pdf");
        // The temp directory may not exist yet in a fresh test environment, so it is created
        // before writing.
        fichero.getParentFile().mkdirs();
        Files.write(fichero.toPath(), pdf);
        Intent intent = new Intent(context, PDFReaderAct.class);
        intent.putExtra("decrypted_file_id", id);
        intent.putExtra("decrypted_file_path", fichero.getPath());
        // With firmado true the viewer opens in read mode, which paginasYMiniaturasSeSiguen checks
        // by finding no sign button.
        intent.putExtra("decrypted_file_is_firmado", Boolean.valueOf(firmado));
        visor = Robolectric.buildActivity(PDFReaderAct.class, intent).setup();
        // Work posted to the main looper during setup runs here, so the views are settled when the
        // caller inspects them.
        shadowOf(Looper.getMainLooper()).idle();
        return visor.get();
    }

    private PDFReaderAct abrir(int id, boolean firmado) throws Exception {
        // Uses the PDF bytes the server holds for that document id.
        return abrir(id, firmado, serverRule.document(id).pdf);
    }

    private static Object campo(Class<?> clase, Object objeto, String nombre) throws Exception {
        return ServerRule.field(clase, nombre).get(objeto);
    }

    /** Lets the view's scroll run to its end and draws it, as the frames would. */
    private static void dibujar(View view) {
        // Advancing the looper clock lets posted callbacks and timed steps finish, and
        // computeScroll then applies the scroller's position. draw renders into a throwaway bitmap
        // of the view's own size; createBitmap rejects a zero width or height, so the view must
        // already be laid out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        view.computeScroll();
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** A tap at (x, y), or a quick drag (a fling) from there down to hastaY. */
    private static void tocar(View view, float x, float y, float hastaY) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // When hastaY equals y, only DOWN and UP are sent, which is a tap. Otherwise two MOVE
        // events cover the distance within 20 ms, a quick drag that the helper's own comment calls
        // a fling.
        if (hastaY != y) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, (y + hastaY) / 2, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x, hastaY, 0));
        }
        // UP is sent at hastaY, so a drag ends where its last MOVE left off.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x, hastaY, 0));
    }

    @Test
    public void paginasYMiniaturasSeSiguen() throws Exception {
        PDDocument tres = new PDDocument();
        // A three-page PDF is built with PDFBox, so both the reader and the thumbnail strip have
        // several pages to move between.
        for (int i = 0; i < 3; i++) tres.addPage(new PDPage());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        tres.save(bytes);
        tres.close();
        // Passing firmado true opens the viewer in read mode.
        PDFReaderAct viewer = abrir(104, true, bytes.toByteArray());
        // Read mode: no conditions, no sign button.
        assertNull(viewer.findViewById(R.id.bt_firmar));
        PDFReader reader = viewer.findViewById(R.id.PDFView);
        PDFThumbView miniaturas = viewer.findViewById(R.id.PDFThumb);
        // pages is private in BasePageView and is read through reflection. Both views must hold
        // one item per page.
        assertEquals(3, ((Object[]) campo(BasePageView.class, reader, "pages")).length);
        assertEquals(3, ((Object[]) campo(BasePageView.class, miniaturas, "pages")).length);

        // A tapped thumbnail moves the reader to its page.
        BasePageView.PageItem tercera = ((BasePageView.PageItem[]) campo(BasePageView.class, miniaturas, "pages"))[2];
        // A thumbnail's screen x depends on the strip's current scroll, so the scroller's current
        // x is passed to screenX. The tap lands in the middle of the third item, vertically
        // centred; passing the same y as hastaY makes it a tap.
        int scrollX = ((Scroller) campo(BasePageView.class, miniaturas, "scroller")).getCurrX();
        tocar(miniaturas, tercera.screenX(scrollX) + tercera.getWidth() / 2f, miniaturas.getHeight() / 2f, miniaturas.getHeight() / 2f);
        dibujar(reader);
        // lastReportedPage is zero-based, so 2 is the third page.
        assertEquals(2, campo(BasePageView.class, reader, "lastReportedPage"));
        // Flung back to the top, the reader moves the thumbnails' current page with it.
        tocar(reader, reader.getWidth() / 2f, 50, reader.getHeight() - 50);
        dibujar(reader);
        assertEquals(0, campo(BasePageView.class, reader, "lastReportedPage"));
        // The thumbnail strip follows the reader, so both must now be on page 0.
        assertEquals(0, campo(PageFlowView.class, miniaturas, "currentPageIndex"));
    }

    @Test
    public void alGirarLaTabletaElVisorSigueEnSuDocumento() throws Exception {
        PDFReaderAct viewer = abrir(103, false);
        // The rotated configuration sets landscape and swaps width and height in dp;
        // configurationChange then applies it to the running activity.
        Configuration girada = new Configuration(viewer.getResources().getConfiguration());
        girada.orientation = Configuration.ORIENTATION_LANDSCAPE;
        girada.screenWidthDp = viewer.getResources().getConfiguration().screenHeightDp;
        girada.screenHeightDp = viewer.getResources().getConfiguration().screenWidthDp;
        visor.configurationChange(girada);
        // After the change, the activity must not be finishing, and the decrypted file it was
        // opened on must still be on disk.
        assertFalse(visor.get().isFinishing());
        assertTrue(new File(visor.get().getIntent().getStringExtra("decrypted_file_path")).exists());
    }

    @Test
    public void firmarSinYConCondiciones() throws Exception {
        PDFReaderAct viewer = abrir(103, false);
        // With the conditions box not ticked, pressing sign shows the visualizar_aviso toast and
        // starts no activity.
        viewer.findViewById(R.id.bt_firmar).performClick();
        assertEquals(context.getString(R.string.visualizar_aviso), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(viewer).getNextStartedActivity());

        viewer.findViewById(R.id.ch_condiciones).performClick();
        viewer.findViewById(R.id.bt_firmar).performClick();
        // Once the box is ticked, the sign button starts Activity_Firma with the same id, path and
        // firmado flag the viewer was given.
        Intent firma = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Activity_Firma.class.getName(), firma.getComponent().getClassName());
        assertEquals(103, firma.getIntExtra("decrypted_file_id", 0));
        assertFalse(firma.getBooleanExtra("decrypted_file_is_firmado", true));
        assertEquals(viewer.getIntent().getStringExtra("decrypted_file_path"), firma.getStringExtra("decrypted_file_path"));

        // Activity_Firma signed: FIRMA_OK goes back to the caller, and the launcher hears 1000.
        LauncherHelper.handleIntent(new Intent(), viewer);
        // -1 is Activity.RESULT_OK, and the FIRMA_OK extra is true, as after a finished signature.
        shadowOf(viewer).receiveResult(firma, -1, new Intent().putExtra("FIRMA_OK", true));
        assertTrue(LauncherHelper.resultSent);
        assertEquals(1000, LauncherHelper.resultCode);
        assertEquals(LauncherHelper.class.getName(), shadowOf(viewer).getNextStartedActivity().getComponent().getClassName());
        assertTrue(shadowOf(viewer).getResultIntent().getBooleanExtra("FIRMA_OK", false));
        AlertDialog ok = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.firma_ok_mensaje), shadowOf(ok).getMessage().toString());
        // Confirming the dialog and draining the looper lets the viewer reach isFinishing.
        ok.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void omitirFirmaOmitibleSinColorCorporativo() throws Exception {
        // An empty company colour and a first signature by ana on document 101 are set on the
        // server. The sync that follows brings that state into the local tables before the viewer
        // opens.
        serverRule.state(s -> s.company("DEMO").color = "");
        serverRule.state(s -> s.sign(serverRule.document(101), 1, s.userByLogin("DEMO", "ana"), "biometrica", "AQ=="));
        ServerRule.sync();
        PDFReaderAct viewer = abrir(101, false);
        viewer.findViewById(R.id.ch_condiciones).performClick();
        viewer.findViewById(R.id.bt_firmar).performClick();
        // The signature list dialog must show the send button enabled; pressing it completes the
        // document.
        Dialog dialog = ServerRule.dialog(R.id.listaFirmas);
        assertTrue(dialog.findViewById(R.id.botonEnviar).isEnabled());
        dialog.findViewById(R.id.botonEnviar).performClick();
        ServerRule.alert(R.string.firma_ok_mensaje);
        // After sending, the server marks the document FIRMADO, the stored copy counts 2
        // signatures, and no pending signature remains for 101.
        assertEquals(State.FIRMADO, serverRule.document(101).estado);
        assertEquals(2, ServerRule.stored(101).getContadorFirmas());
        assertTrue(PendingSignatureStore.getPendingSignatures(context, 101).isEmpty());
        Intent resultado = shadowOf(viewer).getResultIntent();
        // The result intent tells the caller both that the document changed and that the signature
        // succeeded.
        assertTrue(resultado.getBooleanExtra("DOC_HA_CAMBIADO", false) && resultado.getBooleanExtra("FIRMA_OK", false));
    }

    @Test
    public void ficheroQueNoSeAbreTerminaElVisor() throws Exception {
        GeneralData gd = GeneralData.getGeneralDataFromBD(context);
        // A file is created at the stored document's path first, so the test can see the viewer
        // delete it when the decrypted copy fails to open.
        File guardado = new File(ServerRule.stored(101).getFilePath(gd));
        guardado.getParentFile().mkdirs();
        assertTrue(guardado.createNewFile());
        // Damaged (-3): the stored file goes, the user is told, the list opens.
        PDFReaderAct viewer = abrir(101, false, "no es un pdf".getBytes());
        assertTrue(viewer.isFinishing());
        assertFalse(guardado.exists());
        assertEquals(context.getString(R.string.listado_error_corrupto), ShadowToast.getTextOfLatestToast());
        assertEquals(Activity_Listado.class.getName(), shadowOf(viewer).getNextStartedActivity().getComponent().getClassName());
        // Unreadable (-10).
        Intent intent = new Intent(context, PDFReaderAct.class).putExtra("decrypted_file_id", 101)
                .putExtra("decrypted_file_path", "/no/existe.pdf").putExtra("decrypted_file_is_firmado", Boolean.FALSE);
        // A path with no file behind it also makes the viewer finish during setup.
        assertTrue(Robolectric.buildActivity(PDFReaderAct.class, intent).setup().get().isFinishing());
    }
}
