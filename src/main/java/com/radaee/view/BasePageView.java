package com.radaee.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Scroller;

import com.radaee.pdf.Document;
import com.radaee.pdf.Global;

import java.util.ArrayList;

/**
 * Base of the page views. Holds the document's page sizes, the laid-out pages, the scroll
 * position and zoom, the page pictures and the drawing buffer, and turns touches into taps, drags,
 * flings and pinches. Subclasses lay the pages out and find the page at a point of the view.
 */
public abstract class BasePageView extends View {
    /** Listener of a page view. */
    public interface PageListener {
        void setScrolling(boolean scrolling);

        /** Draws over a visible page, after the pages are drawn. */
        void onDrawPage(Canvas canvas, PageItem page);

        /** The page at the view's reference point changed. */
        void onPageIndexChanged(int page);
    }

    /** Sizes of the document's pages in points, read once at open. */
    protected static class PageSizes {
        private final float[] widths;
        private final float[] heights;

        PageSizes(Document doc) {
            int count = doc.b();
            widths = new float[count];
            heights = new float[count];
            for (int i = 0; i < count; i++) {
                widths[i] = doc.getPageWidth(i);
                heights[i] = doc.getPageHeight(i);
            }
        }

        public int getPageCount() {
            return widths.length;
        }

        public float getPageWidth(int i) {
            return widths[i];
        }

        public float getPageHeight(int i) {
            return heights[i];
        }
    }

    /** A page laid out in the content: position and size in pixels, and its cached picture. */
    public static class PageItem {
        private final PageSizes sizes;
        private final int index;
        int x;
        int y;
        int width;
        int height;
        private Bitmap picture;

        public PageItem(PageSizes sizes, int index) {
            this.sizes = sizes;
            this.index = index;
        }

        public void layout(int left, int top, float scale) {
            x = left;
            y = top;
            width = (int) (sizes.getPageWidth(index) * scale);
            height = (int) (sizes.getPageHeight(index) * scale);
        }

        /** Draws the page's picture into the renderer's bitmap, seen from the given scroll. */
        public void draw(PageCache renderer, int scrollX, int scrollY) {
            int left = screenX(scrollX);
            int top = screenY(scrollY);
            renderer.canvas.drawBitmap(picture, null, new Rect(left, top, left + width, top + height), null);
        }

        public int screenX(int scrollX) {
            return x - scrollX;
        }

        public int screenY(int scrollY) {
            return y - scrollY;
        }

        public int getX() {
            return x;
        }

        public int getY() {
            return y;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }

    /**
     * Keeps a picture of each loaded page and draws pages into an attached bitmap, so it serves
     * both as the page cache and as the renderer. Pictures are plain: a white page in points with
     * a frame.
     */
    protected static class PageCache {
        private final ArrayList<PageItem> loaded = new ArrayList<>();
        private final Paint frame = new Paint();
        private Canvas canvas;

        PageCache() {
            frame.setStyle(Paint.Style.STROKE);
            frame.setColor(Color.GRAY);
        }

        public void load(PageItem page) {
            if (page.picture != null) return;
            int w = Math.max(1, (int) page.sizes.getPageWidth(page.index));
            int h = Math.max(1, (int) page.sizes.getPageHeight(page.index));
            page.picture = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            page.picture.eraseColor(Color.WHITE);
            frame.setStrokeWidth(Math.max(2, w / 100f));
            new Canvas(page.picture).drawRect(0, 0, w, h, frame);
            loaded.add(page);
        }

        public void release(PageItem page) {
            if (page.picture == null) return;
            page.picture.recycle();
            page.picture = null;
            loaded.remove(page);
        }

        /** Releases every loaded picture. */
        public void clear() {
            while (!loaded.isEmpty()) release(loaded.get(0));
        }

        public void attach(Bitmap bitmap) {
            canvas = new Canvas(bitmap);
        }

        public void detach(Bitmap bitmap) {
            canvas = null;
        }
    }

    protected Scroller scroller;
    protected PageSizes pageSizes;
    protected PageItem[] pages;
    protected int margin;
    protected int viewWidth;
    protected int viewHeight;
    protected int contentWidth;
    protected int contentHeight;
    protected float scale = 0;
    protected float fitScale;
    protected float maxScale;
    protected PageListener pageListener;
    /** Visible pages: [firstVisible, lastVisible). */
    protected int firstVisible;
    protected int lastVisible;
    protected int lastReportedPage = -1;
    protected Bitmap buffer;
    protected int backgroundColor;
    /** Page pictures; renderer is the same object, which draws them into the buffer. */
    protected PageCache pageCache;
    protected PageCache renderer;
    private int scrollMode = 0; // 5 centres the nearest page when a drag ends
    private final GestureDetector gestures;
    private final ScaleGestureDetector pinch;

    public BasePageView(Context context) {
        this(context, null);
    }

    public BasePageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                onSingleTap(e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                moveTo(scroller.getCurrX() + (int) dx, scroller.getCurrY() + (int) dy);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vX, float vY) {
                if (!BasePageView.this.onFling(e1.getX(), e1.getY(), vX, vY)) {
                    scroller.fling(scroller.getCurrX(), scroller.getCurrY(), (int) -vX, (int) -vY,
                            0, Math.max(0, contentWidth - viewWidth), 0, Math.max(0, contentHeight - viewHeight));
                }
                return true;
            }
        });
        pinch = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float old = scale;
                scale = Math.max(fitScale, Math.min(maxScale, scale * detector.getScaleFactor()));
                layoutPages();
                // Keeps the content point under the fingers in place.
                float ratio = scale / old;
                float fx = detector.getFocusX();
                float fy = detector.getFocusY();
                moveTo((int) ((scroller.getCurrX() + fx) * ratio - fx), (int) ((scroller.getCurrY() + fy) * ratio - fy));
                return true;
            }
        });
    }

    public void setScrollMode(int mode) {
        scrollMode = mode;
    }

    /** Sets the scroll position at once. */
    private void moveTo(int x, int y) {
        scroller.forceFinished(true);
        scroller.startScroll(scroller.getCurrX(), scroller.getCurrY(), x - scroller.getCurrX(), y - scroller.getCurrY(), 0);
        scroller.computeScrollOffset();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        pinch.onTouchEvent(event);
        if (!pinch.isInProgress()) gestures.onTouchEvent(event);
        // A drag that ends without starting a scroll (no tap, no fling) settles on a page.
        if (event.getActionMasked() == MotionEvent.ACTION_UP && scrollMode == 5 && pages != null && scroller.isFinished()) {
            snapToNearestPage(scroller.getCurrX(), scroller.getCurrY());
        }
        invalidate();
        return true;
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        resize(w, h);
    }

    public void resize(int w, int h) {
        viewWidth = w;
        viewHeight = h;
        if (w > 0 && h > 0) buffer = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        layoutPages();
        invalidate();
    }

    public void open(Document document, int pageGap, int bgColor, PageListener listener) {
        margin = pageGap;
        backgroundColor = bgColor;
        pageListener = listener;
        pageSizes = new PageSizes(document);
        pageCache = renderer = new PageCache();
        pages = null;
        firstVisible = lastVisible = 0;
        lastReportedPage = -1;
        layoutPages();
        invalidate();
    }

    public void close() {
        if (pageCache != null) pageCache.clear();
        pages = null;
        pageSizes = null;
        firstVisible = lastVisible = 0;
        lastReportedPage = -1;
        scroller.forceFinished(true);
    }

    protected void onSingleTap(float x, float y) {
    }

    /** Returns true when it started its own scroll; otherwise a plain fling runs. */
    protected boolean onFling(float downX, float downY, float vX, float vY) {
        return false;
    }

    /** Index of the page at view point (x, y), or -1 when there are no pages. */
    protected abstract int findPageIndex(int x, int y);

    /** Sets fitScale, maxScale, the pages' places and the content size, once the view has a size. */
    protected abstract void layoutPages();

    protected void snapToNearestPage(int scrolledX, int scrolledY) {
    }

    /** Sets the visible range, releases the pages that left it and reports the page at the middle. */
    protected void updateVisiblePages() {
        int from = findPageIndex(0, 0);
        int to = findPageIndex(viewWidth, viewHeight) + 1;
        if (from < 0) from = to = 0;
        for (int i = firstVisible; i < lastVisible; i++) {
            if (i < from || i >= to) pageCache.release(pages[i]);
        }
        firstVisible = from;
        lastVisible = to;
        int current = findPageIndex(viewWidth / 2, viewHeight / 2);
        if (pageListener != null && current != lastReportedPage) {
            lastReportedPage = current;
            pageListener.onPageIndexChanged(current);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (pages == null) return;
        int cx = Math.max(0, Math.min(scroller.getCurrX(), contentWidth - viewWidth));
        int cy = Math.max(0, Math.min(scroller.getCurrY(), contentHeight - viewHeight));
        // A scroll that runs past the content ends at its edge.
        if (cx != scroller.getCurrX()) scroller.setFinalX(cx);
        if (cy != scroller.getCurrY()) scroller.setFinalY(cy);
        updateVisiblePages();
        buffer.eraseColor(backgroundColor);
        renderer.attach(buffer);
        for (int i = firstVisible; i < lastVisible; i++) {
            pageCache.load(pages[i]);
            pages[i].draw(renderer, cx, cy);
        }
        if (Global.l) renderer.clear();
        renderer.detach(buffer);
        canvas.drawBitmap(buffer, 0, 0, null);
        if (pageListener != null) {
            for (int i = firstVisible; i < lastVisible; i++) pageListener.onDrawPage(canvas, pages[i]);
        }
    }
}
