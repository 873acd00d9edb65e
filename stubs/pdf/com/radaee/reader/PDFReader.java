package com.radaee.reader;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;

import com.radaee.pdf.Document;
import com.radaee.pdf.Page;
import com.radaee.view.BasePageView;
import com.radaee.view.PageStripView;

/**
 * Stand-in for the PDF library's reader view (com.radaee.reader.PDFReader), which is not served:
 * shows the document as a vertical strip of pages (PageStripView) and tells its listener when the
 * page in the middle of the view changes.
 */
public class PDFReader extends PageStripView implements BasePageView.PageListener {
    /**
     * Reader events. The stand-in sends b; a(int) (a page changed its content), a(String) (a link
     * was opened) and a(c, Page.a_2) (an annotation was tapped) come from editing and annotation
     * handling, which it lacks.
     */
    public interface a_2 {
        void a(int page);

        /** The page shown changed. */
        void b(int page);

        void a(String path);

        void a(com.radaee.a.c page, Page.a_2 annot);
    }

    private a_2 listener;

    public PDFReader(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows doc; rtol (right to left) aligns the pages to the right instead of centring them. */
    public void a(Document doc, boolean rtol, a_2 listener) {
        this.listener = listener;
        setLayoutMode(rtol ? 2 : 1);
        open(doc, 8, Color.LTGRAY, this);
    }

    /** Scrolls to the top of the page. */
    public void g(int page) {
        if (pages == null) return;
        scroller.startScroll(scroller.getCurrX(), scroller.getCurrY(), 0, pages[page].getY() - margin / 2 - scroller.getCurrY());
        invalidate();
    }

    @Override
    public void setScrolling(boolean scrolling) {
    }

    @Override
    public void onDrawPage(Canvas canvas, PageItem page) {
    }

    @Override
    public void onPageIndexChanged(int page) {
        if (listener != null) listener.b(page);
    }
}
