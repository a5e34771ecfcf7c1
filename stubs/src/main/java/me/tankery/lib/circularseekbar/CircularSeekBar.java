/*
 * Draws only a grey ring and a blue progress arc, with no pointer, and reads none of its own
 * layout attributes, so max, progress and colours come from code alone; the library's view draws a
 * pointer and takes these settings from the layout.
 */
package me.tankery.lib.circularseekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Stand-in for me.tankery.lib:circularSeekBar (not served by the registry): a View drawing a
 * ring with the progress as an arc from the top, clockwise. Touch on the ring sets the progress
 * from the angle around the centre (0 at the top, max after a full turn) and reports it through
 * {@link OnCircularSeekBarChangeListener}. Only the members the app calls.
 */
public class CircularSeekBar extends View {

    /** Reports changes as the app's control screens use them. */
    public interface OnCircularSeekBarChangeListener {
        void onProgressChanged(CircularSeekBar circularSeekBar, float progress, boolean fromUser);

        void onStopTrackingTouch(CircularSeekBar seekBar);

        void onStartTrackingTouch(CircularSeekBar seekBar);
    }

    private float mMax = 100f;
    private float mProgress;
    private boolean mTracking;
    private OnCircularSeekBarChangeListener mListener;

    private final Paint mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mArcRect = new RectF();

    public CircularSeekBar(Context context) {
        this(context, null);
    }

    public CircularSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircularSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = getResources().getDisplayMetrics().density;
        mCirclePaint.setStyle(Paint.Style.STROKE);
        mCirclePaint.setStrokeWidth(8 * density);
        mCirclePaint.setColor(Color.LTGRAY);
        mProgressPaint.setStyle(Paint.Style.STROKE);
        mProgressPaint.setStrokeWidth(8 * density);
        mProgressPaint.setStrokeCap(Paint.Cap.ROUND);
        mProgressPaint.setColor(0xFF00ACED);
    }

    public void setOnSeekBarChangeListener(OnCircularSeekBarChangeListener listener) {
        mListener = listener;
    }

    /** A max of zero or less is ignored; the progress is clamped to the new max. */
    public void setMax(float max) {
        if (max <= 0) return;
        mMax = max;
        if (mProgress > mMax) setProgressInternal(mMax, false);
        invalidate();
    }

    public void setProgress(float progress) {
        setProgressInternal(progress, false);
    }

    private void setProgressInternal(float progress, boolean fromUser) {
        if (progress < 0) progress = 0;
        if (progress > mMax) progress = mMax;
        if (progress == mProgress) return;
        mProgress = progress;
        if (mListener != null) mListener.onProgressChanged(this, mProgress, fromUser);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float stroke = mCirclePaint.getStrokeWidth();
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom()) - stroke;
        if (size <= 0) return;
        float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        mArcRect.set(cx - size / 2, cy - size / 2, cx + size / 2, cy + size / 2);
        canvas.drawOval(mArcRect, mCirclePaint);
        canvas.drawArc(mArcRect, -90, 360f * mProgress / mMax, false, mProgressPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mTracking = true;
                getParent().requestDisallowInterceptTouchEvent(true);
                if (mListener != null) mListener.onStartTrackingTouch(this);
                // Any touch inside the view starts tracking and moves the progress to that touch's
                // angle; the library's view reacts only to a touch that lands on or near the ring.
                setProgressInternal(progressAt(event.getX(), event.getY()), true);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mTracking) setProgressInternal(progressAt(event.getX(), event.getY()), true);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mTracking) {
                    if (event.getActionMasked() == MotionEvent.ACTION_UP)
                        setProgressInternal(progressAt(event.getX(), event.getY()), true);
                    mTracking = false;
                    getParent().requestDisallowInterceptTouchEvent(false);
                    if (mListener != null) mListener.onStopTrackingTouch(this);
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /** Progress for a touch point: the clockwise angle from the top around the view's centre. */
    private float progressAt(float x, float y) {
        double dx = x - getWidth() / 2.0;
        double dy = y - getHeight() / 2.0;
        double degrees = Math.toDegrees(Math.atan2(dx, -dy));
        if (degrees < 0) degrees += 360;
        return (float) (degrees / 360.0 * mMax);
    }
}
