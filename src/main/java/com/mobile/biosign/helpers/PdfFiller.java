package com.mobile.biosign.helpers;

import android.app.Activity;
import android.util.Log;

import com.radaee.pdf.Document;
import com.radaee.pdf.Global;
import com.radaee.pdf.Page;

import java.io.IOException;
import java.util.Map;

/**
 * Internal class to rename the annotations on the PDF document
 */
public class PdfFiller {
    /**
     * Renames form annotations: each annotation whose label is a key of arrayValues gets the
     * mapped value as its new name. A failure to open, fill or save the file is thrown as an
     * IOException, and the document is closed in any case.
     */
    public void fillPdf(String pdf, Map<String, String> arrayValues, Activity activity) throws IOException {
        Document doc = null;
        try {
            Log.d("PdfFiller", "archivo a abrir: " + pdf);
            Global.a(activity);
            doc = new Document();
            doc.a(pdf, "");

            int nroPages = doc.b();

            // The inner match looks up the whole map, not just the current entry, so every page is
            // processed once per map entry with the same result.
            for(Map.Entry<String, String> entry : arrayValues.entrySet()) {
                String property = entry.getKey();
                String value = entry.getValue();

                for (int i = 0; i < nroPages; i++) {
                    Log.d("PdfFiller", "property: " + property);
                    Page page = doc.a(i);
                    page.c();

                    Log.d("PdfFiller", "Arranco " + page.toString());
                    Log.d("PdfFiller", "cantidad de paginas: " + doc.b());
                    Log.d("PdfFiller", "cantidad de anotaciones: " + page.d());
                    Boolean resultado;
                    String label;
                    for (int a = 0, al = page.d(); a < al; a++) {
                        Page.a_2 annot = page.a(a);
                        label = annot.b();
                        if (arrayValues.containsKey(label)) {//el propertyName coincide con el nombre del field en el pdf
                            String newName = arrayValues.get(label);
                            resultado = annot.a(newName);
                            Log.d("PdfFiller", "Resultado de guardar " + resultado);
                        }
                    }

                    page.e();
                    page.a();
                }
            }
            Boolean resultadoSave = doc.c();
            resultadoSave = doc.d();
            Log.d("PdfFiller", "se supone que salvo " + resultadoSave);
            if (!resultadoSave)
                throw new IOException("No se ha podido guardar " + pdf);
        } catch (Exception ex) {
            throw new IOException(ex.getMessage(), ex);
        } finally {
            if (doc != null)
                doc.a();
        }
    }
}
