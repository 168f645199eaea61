/*
 * Makes a LinearLayout that the user can drag around the screen. Once the pointer moves,
 * onInterceptTouchEvent takes the gesture away from the children, and onTouchEvent then moves the
 * layout by the raw-coordinate distance travelled. startX and startY are shared by both handlers.
 * Each new position passes through clampX and clampY, which subclasses may override, against the
 * real display size, which is re-read on configuration change.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.LinearLayout;

public class DraggableLinearLayout extends LinearLayout {
    /**
     * Set by onInterceptTouchEvent, and by onTouchEvent for a press that no child took, and read by
     * onTouchEvent to decide whether a move repositions the layout.
     */
    private boolean isDragging;

    /**
     * Raw screen coordinates of the last processed pointer position; each move resets them, so
     * deltas are incremental.
     */
    private int startX;
    private int startY;

    /**
     * The full real display size, including system decorations; it stays 0 if no window manager is
     * available.
     */
    private int screenWidth;
    private int screenHeight;

    public DraggableLinearLayout(Context context) {
        this(context, null);
    }

    public DraggableLinearLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DraggableLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readScreenMetrics(context);
    }

    private void readScreenMetrics(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null) {
            DisplayMetrics metrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getRealMetrics(metrics);
            screenWidth = metrics.widthPixels;
            screenHeight = metrics.heightPixels;
        }
    }

    /**
     * Keeps the left edge at or above 0 and the right edge on screen: width 300, screen 1080 and x
     * 900 give 780.
     */
    protected float clampX(float x) {
        int w = getWidth();
        if (x < 0) {
            return 0;
        }
        return (x + w > screenWidth) ? (screenWidth - w) : x;
    }

    protected float clampY(float y) {
        int h = getHeight();
        if (y < 0) {
            return 0;
        }
        return (y + h > screenHeight) ? (screenHeight - h) : y;
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        readScreenMetrics(getContext());
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                isDragging = false;
                startX = (int) event.getRawX();
                startY = (int) event.getRawY();
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // Any movement turns the gesture into a drag of the whole layout.
                final int dx = (int) event.getRawX() - startX;
                final int dy = (int) event.getRawY() - startY;
                // The distance is truncated to an int, so any movement of 1 px or more counts as a
                // drag.
                final int distance = (int) Math.sqrt(dx * dx + dy * dy);
                isDragging = distance > 0;
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                isDragging = false;
                break;
            }
        }

        // Returning true makes later events of this gesture go to onTouchEvent, and the child that
        // had the touch receives a cancel, so its click does not fire.
        if (isDragging) {
            return true;
        }

        return super.onInterceptTouchEvent(event);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            // A down arrives here only when no child consumed it, so the start point is recorded
            // again and the gesture is a drag from the start, as later moves skip
            // onInterceptTouchEvent.
            case MotionEvent.ACTION_DOWN: {
                startX = (int) event.getRawX();
                startY = (int) event.getRawY();
                isDragging = true;
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (isDragging) {
                    final int dx = (int) event.getRawX() - startX;
                    final int dy = (int) event.getRawY() - startY;
                    // getX includes any translation, so adding the delta moves the layout by
                    // exactly the finger's travel.
                    float nextX = getX() + dx;
                    float nextY = getY() + dy;

                    final float clampedX = clampX(nextX);
                    final float clampedY = clampY(nextY);

                    setX(clampedX);
                    setY(clampedY);

                    startX = (int) event.getRawX();
                    startY = (int) event.getRawY();
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                isDragging = false;
                break;
            }
        }
        // The gesture is kept even when LinearLayout's own handling declines it, so a press on the
        // row itself, where no child takes it, still receives the moves that drag it.
        super.onTouchEvent(event);
        return true;
    }
}
