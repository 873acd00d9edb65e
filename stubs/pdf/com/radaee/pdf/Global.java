package com.radaee.pdf;

import android.content.Context;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;

/**
 * Stand-in for the PDF library's global settings (com.radaee.pdf.Global), which is not served:
 * readies PDFBox-Android and holds the settings the page views read.
 */
public class Global {
    /** Colour of the current-thumbnail highlight, translucent so the page shows through it. */
    public static int d = 0x402080FF;
    /** Most a page view may zoom in, as a multiple of its fitting scale. */
    public static float f = 3;
    /** Seconds a fling is projected ahead when it picks its page. */
    public static float h = 0.5f;
    /** Keep no page pictures between frames (low memory). */
    public static boolean l = false;

    /** Readies PDFBox-Android, which reads its resources through the application context. */
    public static void a(Context context) {
        PDFBoxResourceLoader.init(context.getApplicationContext());
    }

    /** Ends the library's use; PDFBox-Android holds nothing that needs freeing. */
    public static void b() {
    }
}
