package com.radaee.pdf;

import com.tom_roush.pdfbox.cos.COSDictionary;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDAcroForm;
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDField;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the PDF library's page (com.radaee.pdf.Page), which is not served: gives the
 * page's form-field annotations through PDFBox-Android.
 */
public class Page {
    private final PDDocument doc;
    private PDPage page;
    private List<a_2> annots;

    Page(PDDocument doc, PDPage page) {
        this.doc = doc;
        this.page = page;
    }

    /** Loads the page's form-field annotations, in the page's order. */
    public void c() throws IOException {
        annots = new ArrayList<>();
        PDAcroForm form = doc.getDocumentCatalog().getAcroForm(null); // no fix-ups: they would load fonts and add defaults to the form
        if (form == null) return;
        Map<COSDictionary, PDField> fields = new HashMap<>();
        for (PDField field : form.getFieldTree()) {
            for (PDAnnotationWidget widget : field.getWidgets()) fields.put(widget.getCOSObject(), field);
        }
        for (PDAnnotation annot : page.getAnnotations()) {
            PDField field = fields.get(annot.getCOSObject());
            if (field != null) annots.add(new a_2(field));
        }
    }

    /** Count of the loaded annotations. */
    public int d() {
        return annots.size();
    }

    /** Loaded annotation i. */
    public a_2 a(int i) {
        return annots.get(i);
    }

    /** Drops the loaded annotations. */
    public void e() {
        annots = null;
    }

    /** Releases the page. */
    public void a() {
        page = null;
    }

    /** A form-field annotation: the widget of a form field. */
    public static class a_2 {
        private final PDField field;

        a_2(PDField field) {
            this.field = field;
        }

        /** Field name. */
        public String b() {
            return field.getPartialName();
        }

        /** Renames the field; false when the name is not allowed (it holds a dot). */
        public boolean a(String name) {
            try {
                field.setPartialName(name);
                return true;
            } catch (IllegalArgumentException e) {
                return false;
            }
        }
    }
}
