package com.radaee.pdf;

import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.encryption.InvalidPasswordException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the PDF library's document (com.radaee.pdf.Document), whose native core is not
 * served. PDFBox-Android does the work: open, page count and sizes, pages with their form fields,
 * save and close.
 */
public class Document {
    private PDDocument doc;
    private String path;

    /**
     * Opens a file. Returns 0, -10 when it can't be read, -1 for a wrong password and -3 when it is
     * damaged. The whole file is read in, so it can be saved over.
     */
    public int a(String path, String password) {
        try (InputStream in = new FileInputStream(path)) {
            doc = PDDocument.load(in, password);
            this.path = path;
            return 0;
        } catch (FileNotFoundException e) {
            return -10;
        } catch (InvalidPasswordException e) {
            return -1;
        } catch (IOException e) {
            return -3;
        }
    }

    /** Page count. */
    public int b() {
        return doc.getNumberOfPages();
    }

    /** Width of page i as shown (crop box, turned by its rotation), in points. */
    public float getPageWidth(int i) {
        return side(i, true);
    }

    /** Height of page i as shown, in points. */
    public float getPageHeight(int i) {
        return side(i, false);
    }

    private float side(int i, boolean width) {
        PDPage page = doc.getPage(i);
        boolean turned = page.getRotation() % 180 != 0;
        return width != turned ? page.getCropBox().getWidth() : page.getCropBox().getHeight();
    }

    /** Page i. */
    public Page a(int i) {
        return new Page(doc, doc.getPage(i));
    }

    /** Whether the document may be saved: it is open and its permissions allow changes. */
    public boolean c() {
        return doc != null && doc.getCurrentAccessPermission().canModify();
    }

    /** Saves the document over the file it was opened from. */
    public boolean d() {
        try {
            doc.save(path);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Closes the document. */
    public void a() {
        try {
            if (doc != null) doc.close();
        } catch (IOException e) {
        }
        doc = null;
    }
}
