/*
 * Lets the user erase parts of a tinted copy of an image by touch, and saves the result. The
 * constructor scales the image to the screen. It paints the image, with an overlay colour, into a
 * separate mask bitmap. Touch strokes are drawn into that mask with a paint whose CLEAR mode wipes
 * pixels to transparent. Finished strokes are kept in two parallel lists, paths and paints, which
 * onDraw and saveImage replay onto the repainted mask, so both lists must stay the same length.
 */
package com.valrovo.flapix.custom;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.net.Uri;
import android.support.v7.widget.AppCompatImageView;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;

import com.valrovo.flapix.Utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class DrawView extends AppCompatImageView implements View.OnTouchListener {
    /**
     * Minimum move in pixels along either axis before a new curve segment is added; smaller jitter
     * is dropped.
     */
    private static final float TOUCH_TOLERANCE = 4;
    Bitmap bitmap, bp;
    Canvas bitmapCanvas;
    Context mContext;
    Path circlePath, tempPath;
    Paint circlePaint;
    /**
     * mX and mY hold the last accepted point in mask coordinates, while x and y are recomputed on
     * every touch event.
     */
    private float centerX, centerY, mX, mY, tempmX, tempmY, x = 0, y = 0, tempx = 0, tempy = 0, xdf, ydf;
    private int sourceW, sourceH;
    private Point size;
    private Boolean drawEnabled;
    private Paint eraserPaint;
    private int brushSize, brushHardness;
    /**
     * Parallel stacks: index i of paths is drawn with index i of paints, and the undone lists hold
     * what redo can bring back.
     */
    private ArrayList<Path> paths, undonePaths;
    private ArrayList<Paint> paints, undonePaints;
    private ArrayList<Point> tempPoints;
    private final Paint paint = new Paint();
    private Paint overlayColorPaint;
    private Boolean drawFullPath;
    private float iZoomX, iZoomY, zoom, zoomX, zoomY;

    public DrawView(Context context, Bitmap mbitmap) {
        super(context);
        brushSize = 40;
        brushHardness = 0;
        paths = new ArrayList<>();
        undonePaths = new ArrayList<>();
        paints = new ArrayList<>();
        undonePaints = new ArrayList<>();
        tempPoints = new ArrayList<>();
        eraserPaint = new Paint();
        overlayColorPaint = new Paint();
        drawEnabled = true;

        zoom = 1;

        drawFullPath = true;

        mContext = context;
        setFocusable(true);
        setFocusableInTouchMode(true);
        setOnTouchListener(this);

        Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
        size = new Point();
        display.getSize(size);

        setBackgroundColor(0x00000000);
        bp = mbitmap;
        sourceW = bp.getWidth();
        sourceH = bp.getHeight();
        // The display height is divided by 2.7, truncated to int, then doubled; a 1920 px tall
        // screen gives 711 * 2 = 1422 px.
        int bpHeight = (int) (size.y / 2.7) * 2;
        bp = Utils.resizeBitmap(bp, size.x, bpHeight);
        // The mask has the same size as the scaled image, so mask pixel coordinates match image
        // pixel coordinates.
        bitmap = Bitmap.createBitmap(bp.getWidth(), bp.getHeight(), Bitmap.Config.ARGB_8888);
        setImageBitmap(bp);
        bitmapCanvas = new Canvas();
        bitmapCanvas.setBitmap(bitmap);
        bitmapCanvas.drawColor(0);
        overlayColorPaint.setColor(0x66c7629e);
        // Offsets of the scaled image inside the screen-wide, bpHeight-tall area; onTouch
        // subtracts them to turn view coordinates into mask coordinates.
        centerX = (size.x - bp.getWidth()) / 2;
        centerY = (bpHeight - bp.getHeight()) / 2;
        drawBitmapCanvas(true);

        circlePath = new Path();
        tempPath = new Path();
        circlePaint = new Paint();
        circlePaint.setAntiAlias(true);
        circlePaint.setColor(Color.BLUE);
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setStrokeJoin(Paint.Join.MITER);
        circlePaint.setStrokeWidth(4f);

        resetEraserPaint();
    }

    /**
     * Repainting the scaled image wipes every stroke out of the mask; strokes come back only when
     * they are replayed afterwards.
     */
    public void drawBitmapCanvas(Boolean overlay) {
        bitmapCanvas.drawBitmap(bp, 0, 0, null);
        if (overlay) {
            bitmapCanvas.drawRect(0, 0, bitmapCanvas.getWidth(), bitmapCanvas.getHeight(), overlayColorPaint);
        }
        invalidate();
    }

    public int getBrushHardness() {
        return brushHardness;
    }

    public int getBrushSize() {
        return brushSize;
    }

    public Boolean isDrawEnabled() {
        return drawEnabled;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // redraw lines
        if (drawFullPath) {
            // While a stroke is in progress drawFullPath is false and the replay is skipped, since
            // onTouch already draws the live stroke straight into the mask.
            int counter = 0;
            for (Path path : paths) {
                bitmapCanvas.drawPath(path, paints.get(counter));
                counter += 1;
            }
        }

        // Shows the mask bitmap once the paths are drawn into it, so this frame holds them all.
        canvas.drawBitmap(bitmap, (canvas.getWidth() - bitmap.getWidth()) / 2, (canvas.getHeight() - bitmap.getHeight()) / 2, paint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    public boolean onTouch(View arg0, MotionEvent event) {
        if (drawEnabled) {
            // Maps the touch back through the zoom: zoom 2, zoomX 100, iZoomX 40 and a touch at x
            // 60 give (100 - 40 + 60) / 2 = 60. At zoom 1 or below, the setZoom values are
            // ignored.
            if (zoom > 1.0f) {
                x = (zoomX - iZoomX + event.getX()) / zoom;
                y = (zoomY - iZoomY + event.getY()) / zoom;
            } else {
                x = event.getX();
                y = event.getY();
            }
            tempx = x;
            tempy = y;
            x = x - centerX;
            y = y - centerY;

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Stops the full replay while this stroke runs; starting a new stroke also
                    // throws away the redo history.
                    drawFullPath = false;
                    undonePaths.clear();
                    undonePaints.clear();
                    circlePath.reset();
                    circlePath.moveTo(x, y);
                    tempPath.reset();
                    tempPath.moveTo(tempx, tempy);
                    bitmapCanvas.drawPath(circlePath, eraserPaint);

                    mX = x;
                    mY = y;

                    tempmX = tempx;
                    tempmY = tempy;
                    break;
                case MotionEvent.ACTION_MOVE:
                    float dx = Math.abs(x - mX);
                    float dy = Math.abs(y - mY);

                    float tempdx = Math.abs(tempx - tempmX);
                    float tempdy = Math.abs(tempy - tempmY);

                    if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
                        // Curves to the midpoint of the last and current points with the last
                        // point as control, which smooths the stroke.
                        circlePath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
                        tempPath.quadTo(tempmX, tempmY, (tempx + tempmX) / 2, (tempy + tempmY) / 2);
                        bitmapCanvas.drawPath(circlePath, eraserPaint);
                        mX = x;
                        mY = y;
                        tempmX = tempx;
                        tempmY = tempy;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    drawFullPath = true;
                    circlePath.lineTo(mX, mY);
                    tempPath.lineTo(tempmX, tempmY);
                    // Repaints the tinted image, then stores the path and paint; with drawFullPath
                    // true, the next onDraw replays every stroke, this one included.
                    drawBitmapCanvas(true);
                    paths.add(circlePath);
                    paints.add(eraserPaint);
                    // A new Paint and Path are made so the stored ones are not changed by later
                    // brush settings or strokes.
                    resetEraserPaint();
                    circlePath = new Path();
                    tempPath = new Path();
                    break;
                default:
                    break;
            }

            invalidate();
        }
        // Returns true even when drawing is disabled, so the view consumes every touch event.
        return true;
    }

    public void redo() {
        if (undonePaths.size() > 0) {
            paths.add(undonePaths.remove(undonePaths.size() - 1));
            paints.add(undonePaints.remove(undonePaints.size() - 1));
            // The overlay is painted only while drawing is enabled; the restored stroke appears
            // once onDraw replays the lists.
            if (isDrawEnabled()) {
                drawBitmapCanvas(true);
            } else {
                drawBitmapCanvas(false);
            }
        }
    }

    /**
     * CLEAR mode makes a stroke set the mask pixels it covers to transparent, whatever its colour.
     * The current size and hardness are copied onto the new paint.
     */
    public void resetEraserPaint() {
        eraserPaint = new Paint();
        eraserPaint.setAlpha(0);
        eraserPaint.setStrokeJoin(Paint.Join.ROUND);
        eraserPaint.setStrokeCap(Paint.Cap.ROUND);
        eraserPaint.setStyle(Paint.Style.STROKE);
        eraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        eraserPaint.setColor(0);
        eraserPaint.setAntiAlias(true);
        setBrushSize(brushSize);
        setBrushHardness(brushHardness);
    }

    public void saveImage() {
        File tempOutputFile = new File(Utils.getTempDirectory(), "over.png");

        try {
            // Repaints without the overlay and replays all strokes here, so the saved mask holds
            // only the image with the erased areas cleared.
            drawBitmapCanvas(false);
            int counter = 0;
            for (Path path : paths) {
                bitmapCanvas.drawPath(path, paints.get(counter));
                counter += 1;
            }
            // Scales back to the width and height of the bitmap given to the constructor before
            // writing over.png in the temp directory.
            Utils.saveBitmapToFile(mContext, Utils.resizeBitmap(bitmap, sourceW, sourceH), Uri.fromFile(tempOutputFile));
            mContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(tempOutputFile)));
        } catch (IOException e) {
            Log.e("Saving file", "Cannot save file: " + e.getMessage());
        }
    }

    public void setBrushHardness(int brushHardness) {
        this.brushHardness = brushHardness;
        // Zero or negative removes the blur; a positive value blurs the stroke edge, with that
        // value as the radius.
        if (this.brushHardness <= 0) {
            eraserPaint.setMaskFilter(null);
        } else {
            eraserPaint.setMaskFilter(new BlurMaskFilter(this.brushHardness, BlurMaskFilter.Blur.NORMAL));
        }
    }

    public void setBrushSize(int brushSize) {
        this.brushSize = brushSize;
        // Only the current paint changes; finished strokes keep the width of their own stored
        // paint.
        eraserPaint.setStrokeWidth(this.brushSize);
    }

    public void setDrawEnabled(Boolean drawEnabled) {
        this.drawEnabled = drawEnabled;
    }

    /**
     * Stored only for onTouch, which uses these values to map touches back to unzoomed
     * coordinates.
     */
    public void setZoom(float zoom, float zoomX, float zoomY, float iZoomX, float iZoomY) {
        this.zoom = zoom;
        this.zoomX = zoomX;
        this.zoomY = zoomY;
        this.iZoomX = iZoomX;
        this.iZoomY = iZoomY;
    }

    public void undo() {
        if (paths.size() > 0) {
            // Moves the latest stroke and its paint together onto the redo stacks, so both pairs
            // of lists stay aligned.
            undonePaths.add(paths.remove(paths.size() - 1));
            undonePaints.add(paints.remove(paints.size() - 1));
            if (isDrawEnabled()) {
                drawBitmapCanvas(true);
            } else {
                drawBitmapCanvas(false);
            }
        }
    }
}
