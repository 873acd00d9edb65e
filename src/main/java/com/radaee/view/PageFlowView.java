/*
 * Lays a document's pages out in one line, left to right, right to left or top to bottom, and
 * scales them so the tallest page fits the view height (horizontal) or the widest fits the view
 * width (vertical). Half a view of padding at each end lets any page, even the first or last, be
 * centred. Taps, flings, snapping and goToPage all work out a scroll position that centres one
 * page along the flow, then animate the scroller there. Each onDraw clamps the scroll position
 * into the content, recomputes the visible range (releasing cached pages that left it), renders
 * those pages into an offscreen buffer and paints a fill over the current page. layoutPages needs
 * page sizes and a view larger than the margin; findPageIndex relies on pages being placed in
 * index order along the flow.
 */
package com.radaee.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.radaee.pdf.Document;
import com.radaee.pdf.Global;

public class PageFlowView extends BasePageView {
    /**
     * Branch selector read by layout, hit testing, flings and scrolling: 0 is left-to-right
     * horizontal, 2 is right-to-left horizontal, and any other value is vertical.
     */
    private int layoutMode = 0;
    /**
     * Page that onDraw highlights; set by taps and goToPage and reset to 0 by close. onDraw skips
     * the highlight when the value falls outside the pages array.
     */
    private int currentPageIndex = 0;
    /**
     * Separate from the base pageListener; only onSingleTap notifies it.
     */
    private PageChangeListener pageChangeListener;
    /**
     * Its fill style is set in open, and its colour is refreshed from Global.d on every draw.
     */
    private Paint highlightPaint = new Paint();

    public interface PageChangeListener {
        void onPageChanged(int page);
    }

    public PageFlowView(Context context) {
        super(context);
        setScrollMode(5);
    }

    public PageFlowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScrollMode(5);
    }

    @Override
    protected void onSingleTap(float x, float y) {
        if (pageSizes != null && pages != null) {
            // Tap coordinates are view-relative; findPageIndex adds the scroller offset to turn
            // them into content coordinates.
            int page = findPageIndex((int) x, (int) y);
            currentPageIndex = page;
            if (pageChangeListener != null) {
                pageChangeListener.onPageChanged(page);
            }
            int dx;
            int dy;
            if (layoutMode != 0 && layoutMode != 2) { // Vertical flow: center the tapped page vertically
                // Puts the page centre at the view centre, e.g. page y 1200, height 800,
                // viewHeight 1000 gives targetY 1200 + 400 - 500 = 1100.
                int targetY = pages[page].y + pages[page].height / 2 - viewHeight / 2;
                dx = 0;
                dy = targetY - scroller.getCurrY();
            } else { // Horizontal flows: center the tapped page horizontally
                int targetX = pages[page].x + pages[page].width / 2 - viewWidth / 2;
                dx = targetX - scroller.getCurrX();
                dy = 0;
            }
            // startScroll takes deltas, so dx and dy are measured from the current position; the
            // animation runs 1000 ms.
            scroller.startScroll(scroller.getCurrX(), scroller.getCurrY(), dx, dy, 1000);
            if (pageListener != null) {
                pageListener.setScrolling(false);
            }
        }
    }

    @Override
    public void resize(int w, int h) {
        // A right-to-left flow that had no size yet starts at its right end
        boolean startAtRight = layoutMode == 2 && (viewWidth <= 0 || viewHeight <= 0);
        // startAtRight is computed before the base resize, so it reflects the size the view had
        // before this call.
        super.resize(w, h);
        if (startAtRight) {
            // onDraw clamps X to contentWidth - viewWidth, so this ends at the rightmost scroll
            // position, where page 0 sits in right-to-left layout.
            scroller.setFinalX(contentWidth);
            scroller.computeScrollOffset();
        }
    }

    @Override
    public void open(Document document, int pageGap, int bgColor, BasePageView.PageListener listener) {
        super.open(document, pageGap, bgColor, listener);
        highlightPaint.setStyle(Paint.Style.FILL);
        // Right-to-left layout places page 0 at the right end, so the view opens there instead of
        // at X 0.
        if (layoutMode == 2) {
            scroller.setFinalX(contentWidth);
            scroller.computeScrollOffset();
        }
    }

    @Override
    protected boolean onFling(float downX, float downY, float vX, float vY) {
        if (pages == null) {
            return false;
        }

        int cx = scroller.getCurrX();
        int cy = scroller.getCurrY();

        // Projects a stop position against the fling velocity, scaled by Global.h / 2; the loops
        // below pick the page nearest that position.
        int tx = (int) (cx - vX * Global.h / 2);
        int ty = (int) (cy - vY * Global.h / 2);

        int i;
        if (layoutMode == 0) { // Horizontal flow (left to right)
            for (i = 0; i < pages.length; i++) {
                // Pages run left to right in index order, so the first page whose right edge lies
                // past tx is the page containing tx or the next one after it.
                if (tx < pages[i].x + pages[i].width) { // Target page found
                    int targetScrollX = pages[i].x + pages[i].width / 2 - viewWidth / 2;
                    scroller.startScroll(scroller.getCurrX(), scroller.getCurrY(), targetScrollX - scroller.getCurrX(), 0, 3000);
                    break;
                }
            }
            // No page reached tx, so the last page (index pages.length - 1) is centred instead.
            if (i == pages.length) {
                scroller.startScroll(scroller.getCurrX(), scroller.getCurrY(), (pages[i-1].x + pages[i-1].width / 2 - viewWidth / 2) - scroller.getCurrX(), 0,3000);
            }
        } else if (layoutMode == 2) { // Horizontal flow (right to left)
            for (i = 0; i < pages.length; i++) {
                // In right-to-left layout X falls as the index rises, so the first page whose left
                // edge is left of tx is the target.
                if (tx > pages[i].x) {
                    int targetScrollX = pages[i].x + pages[i].width / 2 - viewWidth / 2;
                    scroller.startScroll(scroller.getCurrX(), scroller.getCurrY(), targetScrollX - scroller.getCurrX(), 0, 3000);
                    break;
                }
            }
            if (i == pages.length) {
                scroller.startScroll(scroller.getCurrX(), scroller.getCurrY(), (pages[i-1].x + pages[i-1].width / 2 - viewWidth / 2) - scroller.getCurrX(), 0,3000);
            }
        } else { // Vertical flow
            for (i = 0; i < pages.length; i++) {
                if (ty < pages[i].y + pages[i].height) { // Target page found
                    int targetScrollY = pages[i].y + pages[i].height / 2 - viewHeight / 2;
                    scroller.startScroll(scroller.getCurrX(), scroller.getCurrY(), 0, targetScrollY - scroller.getCurrY(), 3000);
                    break;
                }
            }
            if (i == pages.length) {
                scroller.startScroll(scroller.getCurrX(), scroller.getCurrY(), 0, pages[i-1].y + pages[i-1].height / 2 - viewHeight / 2 - scroller.getCurrY(), 3000);
            }
        }
        // Returning true marks the fling as handled whenever pages exist.
        return true;
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (pages == null) return;

        highlightPaint.setColor(Global.d);

        int cx = scroller.getCurrX();
        int cy = scroller.getCurrY();
        int vcx = cx;
        int vcy = cy;

        // Clamps the scroll position to 0..content - view, upper bound first, so content narrower
        // than the view ends at 0. Example: contentWidth 5000, viewWidth 1000, cx 4300 becomes
        // 4000.
        if (vcx > contentWidth - viewWidth) vcx = contentWidth - viewWidth;
        if (vcx < 0) vcx = 0;
        if (vcy > contentHeight - viewHeight) vcy = contentHeight - viewHeight;
        if (vcy < 0) vcy = 0;

        // Writing the clamped value back stops the scroller from continuing past the content edge.
        if (vcx != cx) {
            scroller.setFinalX(vcx);
            cx = vcx;
        }
        if (vcy != cy) {
            scroller.setFinalY(vcy);
            cy = vcy;
        }

        // Runs after clamping because the visible range is read from the scroller position.
        updateVisiblePages();

        int idx = firstVisible;
        int end = lastVisible;
        // The buffer is cleared every frame, and pages are drawn through the renderer only while
        // it is attached.
        buffer.eraseColor(backgroundColor);
        renderer.attach(buffer);
        for (; idx < end; idx++) {
            PageItem pi = pages[idx];
            // Loads the page's cached content before drawing; lastVisible is exclusive.
            pageCache.load(pi);
            pi.draw(renderer, cx, cy);
        }
        if (Global.l) renderer.clear();
        renderer.detach(buffer);

        // The highlight is painted after the buffer, so it lies over the rendered page.
        canvas.drawBitmap(buffer, 0, 0, null);

        // Draw highlight for the current page
        if(pages != null && currentPageIndex >=0 && currentPageIndex < pages.length){
            // screenX and screenY turn the page's content position into view coordinates for the
            // current scroll.
            canvas.drawRect(pages[currentPageIndex].screenX(cx), pages[currentPageIndex].screenY(cy),
                    pages[currentPageIndex].screenX(cx) + pages[currentPageIndex].getWidth(), pages[currentPageIndex].screenY(cy) + pages[currentPageIndex].getHeight(),
                    highlightPaint);

            // Per-page callbacks run only for visible pages and, being nested in the check above,
            // only when currentPageIndex is in range.
            if (pageListener != null) {
                for (idx = firstVisible; idx < lastVisible; idx++) {
                    pageListener.onDrawPage(canvas, pages[idx]);
                }
            }
        }
    }

    public void setPageChangeListener(PageChangeListener listener) {
        this.pageChangeListener = listener;
    }

    @Override
    protected int findPageIndex(int x, int y) {
        // Returns -1 when there are no pages; updateVisiblePages checks for it.
        if (pages == null || pages.length <= 0) return -1;
        int left = 0;
        int right;

        if (layoutMode == 0) { // Horizontal flow, left-to-right
            right = pages.length - 1;
            int tx = scroller.getCurrX() + x;
            // Widens each page's hit area by half the gap on both sides, e.g. margin 20, page x
            // 500, width 400 accepts tx 490..910, so taps in a gap go to a neighbouring page.
            int halfMargin = margin >> 1; // Padding around page items for easier selection

            while (left <= right) {
                int mid = (left + right) >> 1;
                PageItem page = pages[mid];
                // Binary search over pages ordered by X; a point left of the widened page narrows
                // the search to lower indices.
                if (tx < page.getX() - halfMargin) {
                    right = mid - 1;
                } else if (tx <= page.getX() + page.getWidth() + halfMargin) { // Within page bounds horizontally
                    return mid;
                } else {
                    left = mid + 1;
                }
            }
            // When the search fails, right < 0 means the point lies before page 0; otherwise the
            // last page is returned.
            return (right < 0) ? 0 : pages.length -1;
        } else if (layoutMode == 2) { // Horizontal flow, right-to-left
            right = pages.length - 1;
            int tx = scroller.getCurrX() + x;
            int halfMargin = margin >> 1;

            while (left <= right) {
                int mid = (left + right) >> 1;
                PageItem page = pages[mid];
                // Directions are swapped because higher indices lie further left in right-to-left
                // layout.
                if (tx < page.getX() - halfMargin) { // Higher indices lie further left
                    left = mid + 1;
                } else if (tx <= page.getX() + page.getWidth() + halfMargin) { // Within page bounds horizontally
                    return mid;
                } else {
                    right = mid - 1;
                }
            }
            return (right < 0) ? 0 : pages.length -1;
        } else { // Vertical flow
            right = pages.length - 1;
            // The vertical search works the same way on Y, since pages stack top to bottom in
            // index order.
            int ty = scroller.getCurrY() + y;
            int halfMargin = margin >> 1;

            while (left <= right) {
                int mid = (left + right) >> 1;
                PageItem page = pages[mid];
                if (ty < page.getY() - halfMargin) { // page.getY() is top of page content
                    right = mid - 1;
                } else if (ty > page.getY() + page.getHeight() + halfMargin) { // + page.getHeight() for bottom edge
                    left = mid + 1;
                } else {
                    return mid;
                }
            }
            return (right < 0) ? 0 : pages.length -1 ;
        }
    }

    @Override
    protected void updateVisiblePages() {
        int from, to, mark, end;
        // Pages under the top-left and bottom-right corners bound the visible range.
        from = findPageIndex(0, 0);
        to = findPageIndex(viewWidth, viewHeight);

        if (from < 0 || to < 0) { // findPageIndex returns -1 when there are no pages
            mark = firstVisible;
            while (mark < lastVisible) pageCache.release(pages[mark++]);
        } else {
            // In right-to-left layout the top-left corner maps to a higher index, so the ends are
            // swapped.
            if (from > to) {
                mark = to;
                to = from;
                from = mark;
            }
            to++; // loop is exclusive of `to`

            // Release pages that left the visible range
            if (firstVisible < from) {
                mark = firstVisible;
                end = (from > lastVisible) ? lastVisible : from;
                while (mark < end) pageCache.release(pages[mark++]);
            }
            // Releases pages past the new exclusive end, starting no earlier than the old start.
            // Example: old 3..7, new 1..5 releases 5 and 6.
            if (lastVisible > to) {
                mark = (to < firstVisible) ? firstVisible : to;
                end = lastVisible;
                while(mark < end) {
                    pageCache.release(pages[mark++]);
                }
            }
        }
        firstVisible = from;
        lastVisible = to;

        // Page change listener logic
        int currentPage = findPageIndex(viewWidth / 4, viewHeight / 4);
        if (pageListener != null && currentPage != lastReportedPage) {
            lastReportedPage = currentPage;
            pageListener.onPageIndexChanged(currentPage);
        }
    }

    @Override
    public void close() {
        // Base cleanup runs first, then this view drops its own listener and highlight index.
        super.close();
        pageChangeListener = null;
        currentPageIndex = 0; // Reset
    }

    @Override
    protected void layoutPages() {
        // Waits until page sizes exist and the view is larger than the margin, which keeps the fit
        // scale positive.
        if (pageSizes == null || viewWidth <= margin || viewHeight <= margin) return;
        int pageCount = pageSizes.getPageCount();

        if (layoutMode == 0) { // Horizontal Flow (Left-to-Right)
            float maxheight = 0;
            for (int i = 0; i < pageCount; i++) {
                float height = pageSizes.getPageHeight(i);
                if (maxheight < height) maxheight = height;
            }
            // Fits the tallest page to the view height less the margin, e.g. (1000 - 20) / 800 =
            // 1.225; the float divisor makes this float division.
            fitScale = (viewHeight - margin) / maxheight;
            maxScale = fitScale * Global.f;
            scale = fitScale;

            // The array and its items are created once and laid out again on later calls.
            if (pages == null) pages = new PageItem[pageCount];
            // Half a view of leading space lets the first page scroll to the centre.
            int left = viewWidth / 2; // Leading space of half the view
            int top = margin / 2;
            contentWidth = 0;
            contentHeight = 0;

            for (int i = 0; i < pageCount; i++) {
                if (pages[i] == null) pages[i] = new PageItem(pageSizes, i);
                pages[i].layout(left, top, scale);
                left += pages[i].getWidth() + margin;
                if (contentHeight < pages[i].getHeight()) contentHeight = pages[i].getHeight();
            }
            // Adds half a view of trailing space so the last page can be centred; contentHeight is
            // the tallest page with no margin added.
            contentWidth = left + viewWidth / 2; // Add trailing margin

        } else if (layoutMode == 2) { // Horizontal Flow (Right-to-Left)
            float maxheight = 0;
            for (int i = 0; i < pageCount; i++) {
                float height = pageSizes.getPageHeight(i);
                if (maxheight < height) maxheight = height;
            }
            fitScale = (viewHeight - margin) / maxheight;
            maxScale = fitScale * Global.f;
            scale = fitScale;

            if (pages == null) pages = new PageItem[pageCount];
            int left = viewWidth / 2; // Leading space of half the view
            int top = margin / 2;
            contentWidth = 0;
            contentHeight = 0;

            // Walking indices downward while X grows puts the last page on the left and page 0 on
            // the right.
            for (int i = pageCount - 1; i >= 0; i--) { // Layout from right to left
                if (pages[i] == null) pages[i] = new PageItem(pageSizes, i);
                pages[i].layout(left, top, scale);
                left += pages[i].getWidth() + margin;
                if (contentHeight < pages[i].getHeight()) contentHeight = pages[i].getHeight();
            }
            contentWidth = left + viewWidth / 2; // Add trailing margin

        } else { // Vertical Flow
            float maxwidth = 0;
            for (int i = 0; i < pageCount; i++) {
                float width = pageSizes.getPageWidth(i);
                if (maxwidth < width) maxwidth = width;
            }
            // Vertical flow fits the widest page to the view width less the margin.
            fitScale = (viewWidth - margin) / maxwidth;
            maxScale = fitScale * Global.f;
            scale = fitScale; // Reset current scale to fitScale

            if (pages == null) pages = new PageItem[pageCount];

            int top = viewHeight / 2;
            int left = margin / 2;
            contentWidth = 0; // Will be max page width
            contentHeight = 0; // Will be sum of page heights + margins

            for (int i = 0; i < pageCount; i++) {
                if (pages[i] == null) pages[i] = new PageItem(pageSizes, i);
                pages[i].layout(left, top, scale);
                top += pages[i].getHeight() + margin;
                if (contentWidth < pages[i].getWidth()) contentWidth = pages[i].getWidth();
            }
            // Adds half a view below the last page, matching the half view above the first.
            contentHeight = top + viewHeight / 2; //  Bottom margin
        }
    }

    // Centers the page at the middle of the screen along the flow direction.
    @Override
    protected void snapToNearestPage(int scrolledX, int scrolledY) {
        // Snaps to the page under the centre of the view.
        int page = findPageIndex(viewWidth / 2, viewHeight / 2); // Find page at center of screen

        if (layoutMode == 0) { // Horizontal flow (Left-to-Right)
            // Center the page horizontally
            int targetX = pages[page].x + pages[page].width / 2 - viewWidth / 2;
            // The delta is taken from scrolledX, so the scroll ends on targetX only when scrolledX
            // equals the scroller's current X.
            scroller.startScroll(
                    scroller.getCurrX(), scroller.getCurrY(),
                    targetX - scrolledX, 0,
                    1000
            );
        } else if (layoutMode == 2) { // Horizontal flow (Right-to-Left)
            // Center the page horizontally
            int targetX = pages[page].x + pages[page].width / 2 - viewWidth / 2;
            scroller.startScroll(
                    scroller.getCurrX(), scroller.getCurrY(),
                    targetX - scrolledX, 0,
                    1000
            );
        } else { // Vertical flow
            // Center the page vertically
            int targetY = pages[page].y + pages[page].height / 2 - viewHeight / 2;
            scroller.startScroll(
                    scroller.getCurrX(), scroller.getCurrY(),
                    0, targetY - scrolledY,
                    1000
            );
        }
    }

    public void goToPage(int pageIndex) {
        // Out-of-range indices are clamped to the first or last page; with no pages the call does
        // nothing.
        if (pages == null || pageIndex < 0 || pageIndex >= pages.length) {
            // Clamp pageIndex to the valid range
            if (pages == null) return;
            if (pageIndex < 0) pageIndex = 0;
            if (pageIndex >= pages.length) pageIndex = pages.length - 1;
        }

        // Update the internal currentPageIndex used for highlighting
        this.currentPageIndex = pageIndex;

        int startX = scroller.getCurrX();
        int startY = scroller.getCurrY();
        int dx = 0;
        int dy = 0;

        if (layoutMode == 0) { // Horizontal flow (Left-to-Right)
            // Center the page horizontally
            int targetX = pages[pageIndex].x + pages[pageIndex].width / 2 - viewWidth / 2;
            dx = targetX - startX;
        } else if (layoutMode == 2) { // Horizontal flow (Right-to-Left)
            // Center the page horizontally
            int targetX = pages[pageIndex].x + pages[pageIndex].width / 2 - viewWidth / 2;
            dx = targetX - startX;
        } else { // Vertical flow
            // Center the page vertically
            int targetY = pages[pageIndex].y + pages[pageIndex].height / 2 - viewHeight / 2;
            dy = targetY - startY;
        }

        // Perform the animated scroll
        scroller.startScroll(startX, startY, dx, dy, 1000);

        if (pageListener != null) {
            pageListener.setScrolling(false);
        }
    }

    public int getLayoutMode() {
        return layoutMode;
    }
}
