package com.valrovo.flapix.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.FrameLayout;

/**
 * Frame that shows its child zoomed and panned. The focus is the view's centre until the first
 * zoom (never 0,0, which EditorActivity reads as "not captured"), and a content point c is drawn
 * at view point zoom * c - (focus - centre). While zoom is enabled, a pinch zooms (1x to 4x)
 * about the pinch point and a one-finger drag pans; while disabled, touches go to the child
 * untouched.
 */
public class ZoomView extends FrameLayout {
    /**
     * Upper zoom limit; the lower limit is 1, set in onScale.
     */
    private static final float MAX_ZOOM = 4f;
    /**
     * panX and panY are the focus minus the view centre, kept between 0 and (zoom - 1) times the
     * view size.
     */
    private float zoom = 1f, panX = 0f, panY = 0f, lastX, lastY;
    private boolean zoomEnabled = false;
    private final ScaleGestureDetector scaleDetector;

    public ZoomView(Context context) {
        super(context);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float newZoom = Math.max(1f, Math.min(MAX_ZOOM, zoom * detector.getScaleFactor()));
                float px = detector.getFocusX();
                float py = detector.getFocusY();
                // Keeps the content under the pinch point in place.
                panX = newZoom * (px + panX) / zoom - px;
                // E.g. zooming from 1 to 2 about x 100 with panX 0 gives panX 100, so content x
                // 100 stays at view x 100; y works the same way.
                panY = newZoom * (py + panY) / zoom - py;
                zoom = newZoom;
                // Clamping after every scale step means zooming back to 1 forces the pan to 0.
                clampFocus();
                return true;
            }
        });
    }

    public float getZoom() {
        return zoom;
    }

    public float getZoomFocusX() {
        return getWidth() / 2f + panX;
    }

    public float getZoomFocusY() {
        return getHeight() / 2f + panY;
    }

    public void setZoomEnabled(boolean zoomEnabled) {
        this.zoomEnabled = zoomEnabled;
    }

    private void clampFocus() {
        // At 0 the child's left or top edge is shown, and at the maximum its right or bottom edge;
        // e.g. width 320 at zoom 2 allows 0 to 320.
        panX = Math.max(0f, Math.min((zoom - 1) * getWidth(), panX));
        panY = Math.max(0f, Math.min((zoom - 1) * getHeight(), panY));
        invalidate();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While enabled, every touch, including the first down, is taken from the child.
        return zoomEnabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!zoomEnabled) {
            return false;
        }
        // The detector sees every event first, so isInProgress is current for the move check.
        scaleDetector.onTouchEvent(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = ev.getX();
                lastY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Pans only with one finger and no pinch in progress, so the two gestures never
                // fight.
                if (ev.getPointerCount() == 1 && !scaleDetector.isInProgress()) {
                    panX -= ev.getX() - lastX;
                    panY -= ev.getY() - lastY;
                    clampFocus();
                }
                // Updated on every move, even while pinching, so the pan does not jump when the
                // pinch ends.
                lastX = ev.getX();
                lastY = ev.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The drag goes on from the finger that stays down.
                int index = ev.getActionIndex() == 0 ? 1 : 0;
                lastX = ev.getX(index);
                lastY = ev.getY(index);
                break;
            default:
                break;
        }
        // Claiming the event keeps the rest of the gesture coming here.
        return true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        canvas.save();
        // Translating before scaling keeps the pan in view pixels, matching the focus getters.
        canvas.translate(-panX, -panY);
        canvas.scale(zoom, zoom);
        super.dispatchDraw(canvas);
        canvas.restore();
    }
}
