/*
 * Captures a handwritten signature as touch strokes, drawing them on an off-screen bitmap and
 * recording each sample with its position, pressure or size, and elapsed time. onTouchEvent turns
 * each gesture into startStroke, addPoint and endStroke calls that grow a Path, commits the path
 * onto the bitmap when a stroke ends, and groups the samples into Stroke objects. encode later
 * walks those strokes into little-endian byte fields wrapped in header, block and image
 * structures. It also records the signature's bounds, which getPngBytes then uses to crop the
 * bitmap. A static compat flag, shared by every instance, changes how touch events fall through
 * and how much encode writes.
 */
package app.prompt;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Build;
import android.text.format.DateFormat;
import android.view.MotionEvent;
import android.view.View;

import es.util.prefs.Prefs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;

public class SignatureView extends View {
    
    /**
     * Static, so switching it affects every SignatureView at once; it starts in compat mode.
     */
    private static boolean compatMode = true;

    public static boolean isCompatMode() {
        return SignatureView.compatMode;
    }

    /**
     * Takes effect on the next touch event or encode call, since each reads the flag afresh.
     */
    public static void setCompatMode(final boolean enabled) {
        SignatureView.compatMode = enabled;
    }

    public static boolean isStandardMode() {
        return !isCompatMode();
    }
    
    /**
     * Holds every finished stroke; created lazily by onDraw and replaced by clear.
     */
    private Bitmap bitmap;
    private boolean transparent = false; 

    public void setTransparent(boolean transparent) {
        this.transparent = transparent;
    }
    /**
     * Canvas over the bitmap; endStroke draws finished paths and tap dots into it.
     */
    private Canvas canvas;
    /**
     * Path for the stroke in progress, drawn live by onDraw on top of the bitmap and reset when
     * the stroke ends.
     */
    private Path path;
    private Paint paint;
    /**
     * Last accepted touch position, used as the curve control point and for the tap test in
     * endStroke.
     */
    private float lastX;
    private float lastY;
    /**
     * Size captured by initBitmap; encode flips y against measuredHeight.
     */
    private int measuredWidth;
    private int measuredHeight;
    /**
     * Configuration.touchscreen value read at each stroke end; it stays zero, the undefined value,
     * until a stroke has ended.
     */
    private int touchscreenType;
    
    private boolean stylusOnly = false;
    public void setStylusOnly(boolean stylusOnly) {
        this.stylusOnly = stylusOnly;
    }
    /**
     * When set, onTouchEvent swallows every event without drawing or recording.
     */
    private boolean disabled = false;
    
    /**
     * Wall-clock time of the previous recorded sample, so each TimedPoint stores the gap since the
     * one before.
     */
    private long lastEventTime;
    /**
     * Signature bounds computed by encode and consumed by getPngBytes; they stay zero until encode
     * has run.
     */
    private float minX, minY;
    private float maxX, maxY;
    
    /**
     * Set once any down event reports a nonzero pressure or size; clear does not reset them, and
     * encode prefers pressure over size.
     */
    private boolean hasPressure = false;
    private boolean hasSize = false;
    
    /**
     * True after a stroke was ended by leaving the view; further events are dropped until a
     * release or a move back inside.
     */
    private boolean outOfBounds = false;

    /**
     * Counter that encode sizes its arrays from: startStroke and addPoint add one each and
     * endStroke adds two, so in compat mode a stroke with n moves counts n + 3 against its n + 2
     * samples.
     */
    private int pointCount = 0;
    
    private int penColor = Color.BLACK;
    /**
     * Samples of the stroke in progress; passed to a new Stroke on release and then replaced by a
     * fresh list.
     */
    private ArrayList<TimedPoint> currentPoints = new ArrayList<TimedPoint>();
    private ArrayList<Stroke> strokes = new ArrayList<Stroke>();
    /**
     * True until the first down after construction or clear; that first sample gets timestamp 0
     * and triggers the down notification.
     */
    private boolean firstPoint = true;
    
    
    /**
     * Each notification runs on a newly started Thread given this view.
     */
    ArrayList<StrokeListener> listeners = new ArrayList<StrokeListener>();
    
    public SignatureView(Context context) {
        super(context);
        this.path = new Path();
        this.paint = new Paint();
        this.paint.setAntiAlias(true);
        this.paint.setDither(false);

        this.paint.setColor(penColor);
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setStrokeJoin(Paint.Join.ROUND);
        this.paint.setStrokeCap(Paint.Cap.ROUND);
        // Initial width only; initBitmap replaces it from the view size before the first draw.
        this.paint.setStrokeWidth(12);
        
        setFocusable(true);
    }
    
    /**
     * EXACTLY and AT_MOST both take the offered size; only an unconstrained parent gets a fixed
     * 200 px.
     */
    private int measureSize(int measureSpec) {
        int mode = MeasureSpec.getMode(measureSpec);
        int size = MeasureSpec.getSize(measureSpec);
        return (mode == MeasureSpec.UNSPECIFIED) ? 200 : size;
    }
    
    /**
     * Begins a fresh path at the touch point and counts one point.
     */
    private void startStroke(float x, float y) {
        if(this.path != null) {
            this.path.reset();
            this.path.moveTo(x, y);
        }
        this.lastX = x;
        this.lastY = y;
        ++this.pointCount;
    }

    /**
     * In compat mode a move of at least 3 px on either axis adds a quadratic curve whose control
     * is the last point and whose end is the midpoint: last (10,10) and new (16,11) curve to
     * (13,10.5). Smaller moves get a straight segment. Outside compat mode the curve is followed
     * by the straight segment as well. Each call counts one point.
     */
    private void addPoint(float x, float y) {
        final float dx = Math.abs(x - this.lastX);
        final float dy = Math.abs(y - this.lastY);
        final boolean standardMode = isStandardMode();
        if (dx >= 3 || dy >= 3) {
            if(this.path != null) { 
                this.path.quadTo(this.lastX, this.lastY, (x + this.lastX) / 2, (y + this.lastY) / 2);
            }
            this.lastX = x;
            this.lastY = y;
            if(!standardMode) {
                ++this.pointCount;
                return;
            }
        }
        if(this.path != null) {
            this.path.lineTo(x, y);
        }
        this.lastX = x;
        this.lastY = y;
        ++this.pointCount;
    }

    /**
     * A release at exactly the last point also draws a dot, so a tap without movement still leaves
     * a mark. The path is then drawn into the bitmap and reset, so onDraw no longer draws it
     * separately.
     */
    private void endStroke(float x, float y) {
        if (this.lastX == x && this.lastY == y) {
            if(this.path != null && this.paint != null) {
                this.canvas.drawPoint(this.lastX, this.lastY, this.paint);
            }
        }
        // two points are counted every time a stroke ends
        pointCount+= 2;
        if(this.path != null) {
            this.path.lineTo(this.lastX, this.lastY);
            if(this.canvas != null && this.paint != null) {
                this.canvas.drawPath(this.path, this.paint);
            }
            this.path.reset();
        }
        // Kept for encode, which sets a header byte from it.
        touchscreenType = getResources().getConfiguration().touchscreen;
    }

    /**
     * Rebuilds the drawing surface at the measured size, which must be nonzero for
     * Bitmap.createBitmap. Stroke width is a hundredth of one side, capped at 4. Landscape or
     * square views use the height; portrait views use the width in compat mode and the height
     * otherwise. A 720x1280 compat view gives 720/100 = 7, capped to 4, and a 300x250 view gives
     * 250/100 = 2.
     */
    private void initBitmap() {
        measuredWidth = getMeasuredWidth();
        measuredHeight = getMeasuredHeight();
        int width = measuredWidth;
        int height = measuredHeight;
        final boolean standardMode = isStandardMode();
        if(width < height) {
            int calculatedWidth = width / 100;
            int calculatedHeight = height / 100;
            if(calculatedWidth > 4) {
                calculatedWidth = 4;
            }
            paint.setStrokeWidth(calculatedWidth);
            if(standardMode) {
                if(calculatedHeight > 4) {
                    calculatedHeight = 4;
                }
                paint.setStrokeWidth(calculatedHeight);
            }
        }
        else {
            int calculatedHeight = height / 100;
            if(calculatedHeight > 4) {
                calculatedHeight = 4;
            }
            paint.setStrokeWidth(calculatedHeight);
        }

        this.bitmap = Bitmap.createBitmap(measuredWidth, measuredHeight, Bitmap.Config.ARGB_8888);
        this.canvas = new Canvas(this.bitmap);
        // A transparent pad leaves the ARGB bitmap clear, so the PNG keeps an alpha background.
        if(!transparent) {
            this.canvas.drawColor(Color.WHITE);
        }
        // Restarts the timing base so the next stroke's first gap is measured from now.
        lastEventTime = System.currentTimeMillis();
    }
    
    /**
     * Packs the recorded strokes into an EncodedSignature and, as a side effect, stores the bounds
     * used by getPngBytes. Each of the x, y, time and pressure arrays holds two little-endian
     * bytes per point, and only compat mode fills them. Outside compat mode the loops stop after
     * the first point, leaving the arrays zeroed and one PointEncoding set. Header sizes come from
     * these arrays and the device string, and the date fields come from formatting the current
     * time.
     */
    public EncodedSignature encode() {
        // One compat stroke with 3 moves gives pointCount 6, so 5 points and 10 bytes per array,
        // matching its 5 samples.
        int pointsToEncode = Math.max(this.pointCount-1, 0);
        int bytesPerPoint = 2;
        int sizeInBytes = (pointsToEncode * bytesPerPoint); // size of each of the x, y, pressure and time arrays
        
        byte[] x = new byte[sizeInBytes];
        byte[] y = new byte[sizeInBytes];

        byte[] pressure = new byte[sizeInBytes];
        byte[] time = new byte[sizeInBytes];
		
        int timestampInt = 0;
        final boolean compatMode = isCompatMode();
        
        // Bounds start inverted, with max at 0 and min at the view size, so the first point sets
        // both; with no strokes they stay inverted, which getPngBytes detects.
        maxX = 0;
        maxY = 0;
        minX = this.getWidth();
        minY = this.getHeight();
        int byteIndex = 0;
        for (Stroke stroke : strokes) {
            for(TimedPoint point : stroke.getPoints()) {
                // track the bounds of the signature so the bitmap can be cropped later
                maxX = Math.max(maxX, point.x);
                maxY = Math.max(maxY, point.y);
                minX = Math.min(minX, point.x);
                minY = Math.min(minY, point.y);
                // flip y so that it is measured from the bottom of the view
                final float flippedY = measuredHeight - point.y;

                // Each sample stores the gap since the previous one, so the running sum is the
                // time since the first sample: gaps of 0, 16 and 17 ms give 0, 16 and 33.
                timestampInt = (int)(timestampInt + point.timestamp);

                if(compatMode) {

                    for(int i = 0; i < 2; i++) {
                        // Low two bytes, low byte first: x = 300 (0x012C) stores 0x2C then 0x01. y
                        // is the flipped value, so on a 400 px view y = 150 stores 250.
                        x[byteIndex + i]  = (byte)(((int)point.x >> (8 * i)) & 0xFF);
                        y[byteIndex + i]  = (byte)(((int)flippedY >> (8 * i)) & 0xFF);
                        // store the pressure if the device reports it, else the touch size, else 1
                        if (this.hasPressure) {
                            // Pressure is scaled by 100, so 0.57 stores 57.
                            pressure[byteIndex + i] = (byte)(((int)(point.pressure * 100) >> (8 * i)) & 0xFF);
                            if(!compatMode) {
                                Prefs.update(new String[4]);
                            }
                        }
                        else if(hasSize) {
                            pressure[byteIndex + i] = (byte)(((int)(point.size * 100) >> (8 * i)) & 0xFF);
                        }
                        else {
                            pressure[byteIndex + i] = (byte)0x01;
                        }
                        // Only the low 16 bits of the running time are kept, so it wraps after
                        // 65535 ms.
                        time[byteIndex + i]  = (byte)((timestampInt >> (8 * i)) & 0xFF);
                    }
                }
                // Advances one point slot even outside compat mode, where nothing was written.
                byteIndex+= 2;
                
                if(!compatMode) {
                    break;
                }
            }
            if(!compatMode) {
                break; 
            }

        }
        // Equals pointsToEncode, giving one PointEncoding slot per point.
        int maxPoints = (sizeInBytes / bytesPerPoint);
        PointArray pointArray = new PointArray(maxPoints);
        // fill the point array with one encoding per point
        for(int i = 0; i < sizeInBytes; i+= 2) {
            // Interleaves each point's fields as x, y, time, pressure, each low byte first; i = 6
            // fills slot 3.
            PointEncoding pe = new PointEncoding(4);

            pe.bytes[0] = x[i];
            pe.bytes[1] = x[i+1];
            pe.bytes[2] = y[i];
            pe.bytes[3] = y[i+1];
            pe.bytes[4] = time[i];
            pe.bytes[5] = time[i+1];
            pe.bytes[6] = pressure[i];
            pe.bytes[7] = pressure[i+1];

            // integer division gives the index of the point
            pointArray.points[i / 2] = pe;
            
            
            if(!compatMode) {
                break;
            }
        }
        
        
        // Device description: a prefix from the string table followed by the manufacturer and
        // model, encoded with the platform default charset.
        StringBuilder deviceString = new StringBuilder();
        deviceString.append(strings[3]);
        deviceString.append(Build.MANUFACTURER);
        deviceString.append(android.os.Build.MODEL);
        byte[] deviceData = deviceString.toString().getBytes();
        
        
        PointData pointData = new PointData(deviceData.length);
        pointData.pointArray = pointArray;
        pointData.deviceData = deviceData;
        
        
        // calculate how many bytes the point data section needs
        int dataSize = ((sizeInBytes * 4) + 2 + deviceData.length);


        // Create the stroke table
        StrokeTable strokeTable = new StrokeTable();

        // Four stroke records, all of kind 0 with their word fields left zeroed.
        PointRecord[] records = new PointRecord[4];
        for (int n = 0; n < records.length; n++) {
            records[n] = new PointRecord();
            records[n].kind = (byte)0x00;
        }
        
        strokeTable.entries = records;

        strokeTable.tag = ByteUtil.intToBytes(0xC140, 2);


        
        PaletteTable paletteTable = new PaletteTable((byte)0x00);
        FileHeader fileHeader = new FileHeader();
        // Fixed header length added to the data size. With 5 points and a 20-byte device string,
        // dataSize is 40 + 2 + 20 = 62, so the total here is 90.
        int headerSize = 28;
        int headerDataSize = headerSize + dataSize;
        
        
        fileHeader.size = ByteUtil.intToBytes(headerDataSize, 4);
        byte[] dateInt;
        // Each date field formats the current time with a pattern from the string table and parses
        // the result as a number, so a pattern that yields non-digits throws
        // NumberFormatException. The first value takes two bytes, with its low byte in date[7];
        // the others take one byte each.
        dateInt = ByteUtil.intToBytes(Integer.parseInt(DateFormat.format(strings[0], new java.util.Date()).toString()), 2);
        fileHeader.date[8] = dateInt[1];
        fileHeader.date[7] = dateInt[0];
        dateInt = ByteUtil.intToBytes(Integer.parseInt(DateFormat.format(strings[4], new java.util.Date()).toString()), 1);
        fileHeader.date[6] = dateInt[0];
        dateInt = ByteUtil.intToBytes(Integer.parseInt(DateFormat.format(strings[6], new java.util.Date()).toString()), 1);
        fileHeader.date[5] = dateInt[0];
        dateInt = ByteUtil.intToBytes(Integer.parseInt(DateFormat.format(strings[2], new java.util.Date()).toString()), 1);
        fileHeader.date[4] = dateInt[0];
        dateInt = ByteUtil.intToBytes(Integer.parseInt(DateFormat.format(strings[1], new java.util.Date()).toString()), 1);
        fileHeader.date[3] = dateInt[0];
        dateInt = ByteUtil.intToBytes(Integer.parseInt(DateFormat.format(strings[5], new java.util.Date()).toString()), 1);
        fileHeader.date[2] = dateInt[0];
        // The two lowest date bytes are always zero.
        fileHeader.date[1] = 0x00;
        fileHeader.date[0] = 0x00;
        
        // headerByte3 is 0x02 only for a finger touchscreen in compat mode; every other case
        // writes 0.
        if(touchscreenType == Configuration.TOUCHSCREEN_FINGER) {
            fileHeader.headerByte3 = 0x00; 
            if(compatMode) {
                fileHeader.headerByte3 = 0x02; 
            }
        }
        else {
            fileHeader.headerByte3 = 0x00; 
        }
        
        fileHeader.reserved[0] = 0x00;
        fileHeader.padding[0] = 0x00;
        fileHeader.palette = paletteTable;
        
        fileHeader.strokeTable = strokeTable;
        // Point count in three bytes, taken from the array size rather than from the sample count.
        fileHeader.pointCount = ByteUtil.intToBytes(maxPoints, 3);
        

        PacketBlock packet = new PacketBlock();
        packet.header = fileHeader;
        packet.data = pointData;
        
        BlockList packetArray = new BlockList(1);
        packetArray.blocks[0] = packet;
        

        ImageHeader imageHeader = new ImageHeader();
        imageHeader.magic = ByteUtil.intToBytes(0x53444900, 4);
        imageHeader.versionInfo = ByteUtil.intToBytes(0x20323000, 4);
        // File size is 4 + one block of headerDataSize + 11, so 90 becomes 105.
        imageHeader.fileSize = ByteUtil.intToBytes(
                (4 + (packetArray.blocks.length * headerDataSize) + 8 + 2 + 1), 4);
        
        imageHeader.numPlanes = ByteUtil.intToBytes(1, 2);
        imageHeader.flags = 0x00;
        
        return new EncodedSignature(imageHeader, packetArray);
    }
    
    public void addListener(StrokeListener strokeListener) {
        listeners.add(strokeListener);
    }

    /**
     * Crops the drawn bitmap to the bounds found by the last encode, widened by 5 px and clipped
     * to the view, and returns it as PNG. Before any encode all bounds are zero, which gives a 5
     * by 5 crop at the origin.
     */
    public byte[] getPngBytes() {
        // crop to the signature bounds plus a 5px margin, limited to the view
        if(maxX < minX || maxY < minY) {
            // nothing was encoded: the whole pad is kept
            minX = minY = 0;
            maxX = this.getWidth();
            maxY = this.getHeight();
        }
        // Bounds of x 3..180 on a 200 px wide view crop from 0 to 185; a maximum x of 197 would
        // crop to 200.
        int boundingRectMinX = (int)(minX < 5 ? 0 : minX-5); 
        int boundingRectMinY = (int)(minY < 5 ? 0 : minY-5);
        int boundingRectMaxX = (int)((maxX > this.getWidth()-5) ? this.getWidth() : maxX+5);
        
        int boundingRectMaxY = (int)(maxY > this.getHeight()-5 ? this.getHeight() : maxY+5);

        Bitmap cropped = Bitmap.createBitmap(this.bitmap, boundingRectMinX, boundingRectMinY, boundingRectMaxX-boundingRectMinX , boundingRectMaxY-boundingRectMinY);

        ByteArrayOutputStream pngOutputStream = new ByteArrayOutputStream();
        

        // PNG is lossless, so the quality argument is ignored.
        int pngQuality = 0;

        cropped.compress(Bitmap.CompressFormat.PNG, pngQuality, pngOutputStream);

        return pngOutputStream.toByteArray();
    }
    
    /** Erases the signature */
    public void clear() {
        // Reallocates a blank bitmap and recomputes the stroke width, which needs a measured size.
        // The bounds from the last encode and the pressure and size flags are kept.
        initBitmap();
        currentPoints.clear();
        strokes.clear();
        pointCount = 0;
        firstPoint = true;
        // ResetNotifier runs on its own new thread rather than in this call.
        if(listeners.size() > 0) {
            (new Thread(new ResetNotifier(this))).start();
        }
        invalidate();
    }
    
    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }
    /**
     * Lazily creates the bitmap once the view is measured, then shows finished strokes from the
     * bitmap and the stroke in progress from the path on top.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (this.bitmap == null) {
            initBitmap();
        }
        canvas.drawBitmap(this.bitmap, 0, 0, null);
        canvas.drawPath(this.path, this.paint);
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        final int width = measureSize(widthMeasureSpec);
        final int height = measureSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        
    }

    /**
     * The bitmap is not resized here; it keeps its size until clear rebuilds it.
     */
    @Override     
    protected void onSizeChanged(int width, int height,int oldwidth, int oldheight) {
        super.onSizeChanged(width, height, oldwidth, oldheight);
    }

    /**
     * Always consumes the event. Disabled, non-stylus and out-of-bounds events are filtered out
     * first. Leaving the view rewrites the event as a release with clamped coordinates, and a
     * later move back inside is rewritten as a down, so the signature splits into two strokes.
     * Both rewrites call setAction on the MotionEvent that was passed in.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        boolean compatMode = isCompatMode();

        final int action = event.getAction();
        if(disabled) {
            return true;
        }
        
	    // Only the first pointer's tool type is checked.
	    if(stylusOnly && event.getToolType(0) != MotionEvent.TOOL_TYPE_STYLUS) {
	        return true;
	    }

	    // A stroke that already left the view ends silently when released
	    if(outOfBounds && action == MotionEvent.ACTION_UP) {
	        outOfBounds = false;
	        return true;
        }
	    
	    // Start a new stroke if the user drags their finger back inside the view
        if(outOfBounds && x >= 0 && x <= this.getWidth() && y >= 0 && y <= this.getHeight() && action == MotionEvent.ACTION_MOVE) {
            event.setAction(MotionEvent.ACTION_DOWN);
            outOfBounds = false;
        }
        
        if(outOfBounds) {
	        return true;
      }

        // Set a mouse up event instead if the user drags their finger out of the bounds of the bitmap
        boolean clampedLow = false;
        // Negative coordinates clamp to 0, so x = -12 becomes 0 and the stroke ends at the edge.
        if (x < 0 || y < 0 ) {
            event.setAction(MotionEvent.ACTION_UP);
            x = Math.max(0, x);
            y = Math.max(0, y);
            outOfBounds = true;
            clampedLow = true;
        }
        
        // in compat mode the upper bounds are not checked once the lower ones were clamped
        if (!(compatMode && clampedLow) && (x > this.getWidth() || y > this.getHeight())) {
            event.setAction(MotionEvent.ACTION_UP);
            x = Math.min(x, this.getWidth()); 
            y = Math.min(y, this.getHeight());
            outOfBounds = true;
        }
        
        // Switches on the action as it may have been rewritten above, not on the original one.
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            startStroke(x, y);
            if(event.getPressure() != 0) {
                this.hasPressure = true;
            }
            if(event.getSize() != 0) {
                this.hasSize = true;
            }
            if(firstPoint && listeners.size() > 0) {
                (new Thread(new DownNotifier(this))).start();
            }

            // In compat mode the very first down records one sample with timestamp 0 and returns;
            // later downs record the gap since lastEventTime.
            if(firstPoint) {
                currentPoints.add(new TimedPoint(this, x, y, event.getPressure(), event.getSize(), 0));
                firstPoint = false;
                if(compatMode) {
                    lastEventTime = System.currentTimeMillis();
                    invalidate();
                    return true;    
                }
            }
            // Outside compat mode the first down records two samples here, the second with the gap
            // since lastEventTime.
            currentPoints.add(new TimedPoint(this, x, y, event.getPressure(), event.getSize(), System.currentTimeMillis() - lastEventTime));
            lastEventTime = System.currentTimeMillis();
            invalidate();
            if(compatMode) {
                return true;    
            }
            // outside compat mode the event continues as a move
        case MotionEvent.ACTION_MOVE:
            // Outside compat mode a down also reaches this case, so it adds a point and records a
            // further sample before falling into the release.
            addPoint(x, y);
            currentPoints.add(new TimedPoint(this, x, y, event.getPressure(), event.getSize(), System.currentTimeMillis() - lastEventTime));
            lastEventTime = System.currentTimeMillis();
            
            invalidate();
            if(compatMode) {
                return true;    
            }
            // outside compat mode the event continues as an up
        case MotionEvent.ACTION_UP:
            endStroke(x, y);
            currentPoints.add(new TimedPoint(this, x, y, event.getPressure(), event.getSize(), System.currentTimeMillis() - lastEventTime));
            lastEventTime = System.currentTimeMillis();
            // A fresh list replaces currentPoints instead of clearing the one just passed to the
            // Stroke.
            strokes.add(new Stroke(this, currentPoints));
            currentPoints = new ArrayList<TimedPoint>();
            invalidate();
            if(compatMode) {
                if(listeners.size() > 0) {
                    (new Thread(new UpNotifier(this))).start();
                }
                return true;    
            }
            // outside compat mode the event continues as a cancel
        case MotionEvent.ACTION_CANCEL:
            // Outside compat mode a down, move or release reaches this case after the release
            // case, so endStroke runs a second time and a second Stroke holding only this one
            // sample is added.
            endStroke(x, y);
            currentPoints.add(new TimedPoint(this, x, y, event.getPressure(), event.getSize(), System.currentTimeMillis() - lastEventTime));
            lastEventTime = System.currentTimeMillis();
            strokes.add(new Stroke(this, currentPoints));
            currentPoints = new ArrayList<TimedPoint>();
            invalidate();
            if(listeners.size() > 0) {
                (new Thread(new UpNotifier(this))).start();
            }
            return true;
        default:
            return true;
        }
    }
    /**
     * Filled by the static block. encode reads entries 0 to 6 as six date patterns and a device
     * prefix; entries 8 and 7 become the two directory fragments below, each wrapped in
     * File.separator.
     */
    private static final String[] strings;
    public static final String dirFramed;
    public static final String dirLeading;
    static {
        // decode the string table in two passes; each chunk's length is stored right after the previous chunk
        final int[] keys = {0x84, 0xb1, 0xd8, 0xa5, 0x1a, 0xc7, 0x3e};
        // Nine slots shared by both passes through count, so the second pass continues where the
        // first stopped.
        String[] buffer = new String[9];
        int count = 0;

        String packed = "";
        int end = -1;
        int chunkLength = 4;
        while (true) {
            int start = end + 1;
            end = start + chunkLength;
            // Each chunk is XORed character by character with keys cycling every 7 positions,
            // combined with a per-pass constant.
            char[] chars = packed.substring(start, end).toCharArray();
            for (int i = 0; i < chars.length; i++) {
                chars[i] = (char) (chars[i] ^ (0xd3 ^ keys[i % 7]));
            }
            buffer[count++] = new String(chars).intern();
            if (end >= 28) {
                break;
            }
            chunkLength = packed.charAt(end);
        }

        packed = "";
        end = -1;
        chunkLength = 6;
        while (true) {
            int start = end + 1;
            end = start + chunkLength;
            char[] chars = packed.substring(start, end).toCharArray();
            for (int i = 0; i < chars.length; i++) {
                chars[i] = (char) (0xa ^ keys[i % 7] ^ chars[i]);
            }
            buffer[count++] = new String(chars).intern();
            if (end >= 22) {
                break;
            }
            chunkLength = packed.charAt(end);
        }
        
        strings = buffer;
        dirFramed =  File.separator + strings[8] + File.separator; 
        dirLeading = File.separator +  strings[7] + File.separator; 
    }
}
