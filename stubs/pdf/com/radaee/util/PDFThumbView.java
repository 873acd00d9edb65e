package com.radaee.util;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import com.radaee.pdf.Document;
import com.radaee.view.PageFlowView;
import com.radaee.view.k;

/**
 * Stand-in for the PDF library's thumbnail strip (com.radaee.util.PDFThumbView), which is not
 * served: a horizontal flow of the pages (PageFlowView) with the current one highlighted; a tapped
 * thumbnail is told to the listener.
 */
public class PDFThumbView extends PageFlowView {
    public PDFThumbView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows doc's pages; listener hears the index of a tapped thumbnail. */
    public void a(Document doc, final k.a_2 listener) {
        open(doc, 8, Color.DKGRAY, null);
        setPageChangeListener(new PageChangeListener() {
            @Override
            public void onPageChanged(int page) {
                listener.c(page);
            }
        });
    }

    /** Closes the strip. */
    public void a() {
        close();
    }

    /** Centres and highlights the page. */
    public void b(int page) {
        goToPage(page);
        invalidate();
    }

    /** Makes the page's picture again, as its content changed. */
    public void c(int page) {
        if (pages != null) pageCache.release(pages[page]);
        invalidate();
    }
}
