/*
 * Frame layout that records the system window insets and paints a styled drawable over each inset
 * strip after its children are drawn. fitSystemWindows stores the insets, turns drawing on when a
 * drawable exists and schedules a redraw. draw then paints the top, bottom, left and right strips.
 */
package quran.tilawatequran.azkarsabahsaadelghamidi;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * <p>FrameLayout which implements system fitting({@link #fitSystemWindows(Rect)}) and draws a
 * drawable over the system window insets.
 */
public class ScrimInsetsFrameLayout extends FrameLayout {

    private Drawable statusBarBackground;
    /**
     * Null until the first fitSystemWindows call, so nothing is painted before the insets are
     * known.
     */
    private Rect lastInsets;
    /**
     * Reused for every strip so that draw allocates no Rect on each frame.
     */
    private Rect tempRect = new Rect();
    private InsetsCallback insetsCallback;

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (a == null) {
            return;
        }

        statusBarBackground = a.getDrawable(0);
        a.recycle();

        // Drawing stays off here even when a drawable exists; fitSystemWindows turns it on once
        // insets arrive.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        int width = getWidth();
        int height = getHeight();
        if (lastInsets != null && statusBarBackground != null) {
            // The save count lets restoreToCount undo the scroll translation, which keeps the
            // strips fixed to the visible frame rather than to the scrolled content.
            int sc = canvas.save();
            canvas.translate(getScrollX(), getScrollY());

            // Top
            tempRect.set(0, 0, width, lastInsets.top);
            statusBarBackground.setBounds(tempRect);
            statusBarBackground.draw(canvas);

            // Bottom
            tempRect.set(0, height - lastInsets.bottom, width, height);
            statusBarBackground.setBounds(tempRect);
            statusBarBackground.draw(canvas);

            // Left
            tempRect.set(0, lastInsets.top, lastInsets.left, height - lastInsets.bottom);
            statusBarBackground.setBounds(tempRect);
            statusBarBackground.draw(canvas);

            // Right
            tempRect.set(width - lastInsets.right, lastInsets.top, width, height - lastInsets.bottom);
            statusBarBackground.setBounds(tempRect);
            statusBarBackground.draw(canvas);

            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Copied so that later changes to the caller's Rect do not alter the stored insets.
        lastInsets = new Rect(insets);
        setWillNotDraw(statusBarBackground == null);
        ViewCompat.postInvalidateOnAnimation(this);

        // Returning true marks the insets as consumed, so child views do not receive them.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (statusBarBackground != null) {
            // Lets the drawable request redraws of this view; the callback is cleared on detach so
            // the drawable stops referencing a detached view.
            statusBarBackground.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (statusBarBackground != null) {
            statusBarBackground.setCallback(null);
        }
    }

    public void setOnInsetsCallback(InsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

    public interface InsetsCallback {
    }
}
