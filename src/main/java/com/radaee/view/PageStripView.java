package com.radaee.view;

import android.content.Context;
import android.util.AttributeSet;

import com.radaee.pdf.Global;

/**
 * Stacks pages top to bottom in one vertical strip, each horizontally aligned according to
 * layoutMode.
 */
public class PageStripView extends BasePageView {
    private int layoutMode = 0; // 0=left aligned, 1=centered, 2=right aligned

    public PageStripView(Context context) {
        super(context);
    }

    public PageStripView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int findPageIndex(int x, int y) {
        if (pages == null || pages.length <= 0) return -1; // Handle empty pages array
        int left = 0;
        int right;

        right = pages.length - 1;
        int ty = scroller.getCurrY() + y;
        int halfMargin = margin >> 1; // Padding around page items
        while (left <= right) {
            int mid = (left + right) >> 1;
            PageItem page = pages[mid];
            if (ty < page.getY() - halfMargin) {
                right = mid - 1;
            } else if (ty > page.getY() + page.getHeight() + halfMargin) {
                left = mid + 1;
            } else { // Within page bounds vertically
                return mid;
            }
        }
        // Only reached when y falls outside every page's padded range: before the first page gives
        // 0, past the last gives the last index.
        return (right < 0) ? 0 : pages.length - 1;
    }

    @Override
    protected void layoutPages() {
        if (pageSizes == null || viewWidth <= margin || viewHeight <= margin) return;
        int pageCount = pageSizes.getPageCount();

        // Determine max width among pages, all are scaled to a common width
        float maxPageWidth = 0;
        for (int i = 0; i < pageCount; i++) {
            float currentPageWidth = pageSizes.getPageWidth(i);
            if (maxPageWidth < currentPageWidth) {
                maxPageWidth = currentPageWidth;
            }
        }

        // Fit scale to viewport width
        fitScale = (viewWidth - margin) / maxPageWidth;
        maxScale = fitScale * Global.f;
        // Unlike the flow view, the current zoom survives a relayout and is only kept between
        // fitScale and maxScale. If maxScale is below fitScale, the second check wins.
        if (scale < fitScale) scale = fitScale;
        if (scale > maxScale) scale = maxScale;


        if (pages == null) pages = new PageItem[pageCount];

        int startX = margin / 2;
        int startY = margin / 2;

        // contentWidth is the widest scaled page plus margin,
        // contentHeight is the sum of all page heights on the strip.
        contentWidth = (int)(maxPageWidth * scale) + margin;
        contentHeight = 0;


        if (layoutMode == 1) { // Pages centered horizontally
            for (int i = 0; i < pageCount; i++) {
                if (pages[i] == null) pages[i] = new PageItem(pageSizes, i);
                // Center pages horizontally within the contentWidth
                int currentPageWidth = (int)(pageSizes.getPageWidth(i) * scale);
                // A page 600 px wide in a 938 px strip sits at x=169.
                int pageX = (contentWidth - currentPageWidth) / 2;
                pages[i].layout(pageX, startY, scale);
                startY += pages[i].getHeight() + margin;
            }
            // Includes the margin after the last page and the margin/2 before the first.
            contentHeight = startY;
        } else if (layoutMode == 2) { // Pages aligned to the right
            for (int i = 0; i < pageCount; i++) {
                if (pages[i] == null) pages[i] = new PageItem(pageSizes, i);
                // Leaves margin/2 on the right, so the widest page gets x = 938-918-10 = 10,
                // matching the left-aligned start.
                int pageX = contentWidth - (int)(pageSizes.getPageWidth(i) * scale) - margin / 2;
                pages[i].layout(pageX, startY, scale);
                startY += pages[i].getHeight() + margin;
            }
            contentHeight = startY;
        } else { // Pages aligned to the left
            for (int i = 0; i < pageCount; i++) {
                if (pages[i] == null) pages[i] = new PageItem(pageSizes, i);
                pages[i].layout(startX, startY, scale);
                startY += pages[i].getHeight() + margin;
            }
            contentHeight = startY;
        }
    }

    /**
     * Takes effect only on the next layoutPages call; nothing is relaid here.
     */
    public void setLayoutMode(int mode) {
        this.layoutMode = mode;
    }
}
