/*
 * Runs PdfFiller.fillPdf on a two-field template served through ServerRule, once with a real PDF
 * and once with plain text bytes. The first test reopens the same path after filling, so it relies
 * on fillPdf writing its result back over the input file. The second test expects an IOException
 * when the input is not a PDF.
 */
package com.mobile.biosign.helpers;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.mobile.biosign.ServerRule;
import com.radaee.pdf.Document;
import com.radaee.pdf.Page;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.util.Collections;

import companyserver.Pdf;

/** PdfFiller on a template like the server's solicitud.pdf. */
@RunWith(RobolectricTestRunner.class)
public class PdfFillerTest {

    @Test
    public void renombraUnCampoYGuarda() throws Exception {
        File plantilla = ServerRule.file(Pdf.plantilla("Solicitud", "nombre", "dni"));
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        // The map is keyed by the current name and gives the new one. Only nombre is mapped, so
        // the assertions expect dni to come through unchanged.
        new PdfFiller().fillPdf(plantilla.getPath(), Collections.singletonMap("nombre", "nombre_cliente"), activity);

        Document doc = new Document();
        assertEquals(0, doc.a(plantilla.getPath(), ""));
        Page page = doc.a(0);
        page.c();
        assertEquals(2, page.d());
        assertEquals("nombre_cliente", page.a(0).b());
        assertEquals("dni", page.a(1).b());
        doc.a();
    }

    @Test(expected = IOException.class)
    public void unFicheroQueNoEsPdfLanzaError() throws Exception {
        File plantilla = ServerRule.file("no es un pdf".getBytes());
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        new PdfFiller().fillPdf(plantilla.getPath(), Collections.singletonMap("nombre", "nombre_cliente"), activity);
    }
}
