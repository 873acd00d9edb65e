package com.radaee.view;

/**
 * Stand-in for the PDF library's thumbnail view type com.radaee.view.k, which is not served. Only
 * its listener is used: PDFThumbView tells it the page of a tapped thumbnail.
 */
public class k {
    public interface a_2 {
        /** A thumbnail was tapped: page is its index. */
        void c(int page);
    }
}
