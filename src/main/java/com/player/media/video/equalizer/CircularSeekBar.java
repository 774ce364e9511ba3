package com.player.media.video.equalizer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

/**
 * A round seek bar: a circle track with the progress drawn as an arc clockwise from the top, and a
 * pointer (with a halo) at the end of the arc. Touching the ring or dragging along it sets the
 * progress from the angle.
 */
public class CircularSeekBar extends View {

    /**
     * Progress callbacks. fromUser is true when the change came from a touch.
     */
    public interface OnProgressChangeListener {
        void onProgressChanged(CircularSeekBar seekBar, int progress, boolean fromUser);

        void onStartTracking(CircularSeekBar seekBar);

        void onStopTracking(CircularSeekBar seekBar);
    }

    private static final float STROKE_DP = 6f;
    private static final float POINTER_RADIUS_DP = 9f;
    private static final float HALO_RADIUS_DP = 15f;
    /**
     * How far from the ring (inwards and outwards) a touch still grabs it.
     */
    private static final float TOUCH_TOLERANCE_DP = 28f;

    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pointerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint haloPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF circleRect = new RectF();

    private int circleColor = Color.GRAY;
    private int circleProgressColor = 0xFF00AAFF;
    private int pointerColor = 0xFF00AAFF;
    private int pointerHaloColor = 0x8000AAFF;
    /**
     * Alpha (0..255) of the halo while the pointer is touched.
     */
    private int pointerAlphaOnTouch = 100;

    private int max = 100;
    private int progress = 0;

    private final float density;
    private float centerX;
    private float centerY;
    private float radius;

    private boolean tracking = false;
    private OnProgressChangeListener listener;

    public CircularSeekBar(Context context) {
        this(context, null);
    }

    public CircularSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircularSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        density = context.getResources().getDisplayMetrics().density;

        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setStrokeWidth(STROKE_DP * density);
        circlePaint.setStrokeCap(Paint.Cap.ROUND);

        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(STROKE_DP * density);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);

        pointerPaint.setStyle(Paint.Style.FILL);
        haloPaint.setStyle(Paint.Style.FILL);
        updatePaints();
    }

    public void setPointerColor(int color) {
        pointerColor = color;
        updatePaints();
    }

    public void setPointerHaloColor(int color) {
        pointerHaloColor = color;
        updatePaints();
    }

    /**
     * The halo's alpha while the pointer is touched: a value 0..255, or an ARGB color whose alpha
     * byte is used.
     */
    public void setPointerAlphaOnTouch(int alpha) {
        pointerAlphaOnTouch = (alpha >= 0 && alpha <= 255) ? alpha : Color.alpha(alpha);
        updatePaints();
    }

    public void setCircleColor(int color) {
        circleColor = color;
        updatePaints();
    }

    public void setCircleProgressColor(int color) {
        circleProgressColor = color;
        updatePaints();
    }

    /**
     * Sets the largest progress value (at least 1); the progress is clamped to it.
     */
    public void setMax(int max) {
        this.max = Math.max(1, max);
        if (progress > this.max) {
            setProgressInternal(this.max, false);
        }
        invalidate();
    }

    public int getMax() {
        return max;
    }

    public void setProgress(int progress) {
        setProgressInternal(progress, false);
    }

    public int getProgress() {
        return progress;
    }

    public void setOnSeekBarChangeListener(OnProgressChangeListener listener) {
        this.listener = listener;
    }

    private void setProgressInternal(int value, boolean fromUser) {
        int clamped = Math.max(0, Math.min(max, value));
        if (clamped == progress) {
            return;
        }
        progress = clamped;
        invalidate();
        if (listener != null) {
            listener.onProgressChanged(this, progress, fromUser);
        }
    }

    private void updatePaints() {
        circlePaint.setColor(circleColor);
        progressPaint.setColor(circleProgressColor);
        pointerPaint.setColor(pointerColor);
        haloPaint.setColor(pointerHaloColor);
        if (tracking) {
            haloPaint.setAlpha(pointerAlphaOnTouch);
        }
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int preferred = (int) (200 * density);
        int width = resolveSize(preferred, widthMeasureSpec);
        int height = resolveSize(preferred, heightMeasureSpec);
        int size = Math.min(width, height);
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        int contentWidth = w - getPaddingLeft() - getPaddingRight();
        int contentHeight = h - getPaddingTop() - getPaddingBottom();
        centerX = getPaddingLeft() + contentWidth / 2f;
        centerY = getPaddingTop() + contentHeight / 2f;
        // leaves room for the halo around the pointer
        radius = Math.max(0f, Math.min(contentWidth, contentHeight) / 2f - HALO_RADIUS_DP * density);
        circleRect.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawCircle(centerX, centerY, radius, circlePaint);

        float sweep = 360f * progress / max;
        if (sweep > 0f) {
            canvas.drawArc(circleRect, -90f, sweep, false, progressPaint);
        }

        double angle = Math.toRadians(sweep - 90f);
        float pointerX = centerX + (float) (radius * Math.cos(angle));
        float pointerY = centerY + (float) (radius * Math.sin(angle));
        canvas.drawCircle(pointerX, pointerY, HALO_RADIUS_DP * density, haloPaint);
        canvas.drawCircle(pointerX, pointerY, POINTER_RADIUS_DP * density, pointerPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        float dx = event.getX() - centerX;
        float dy = event.getY() - centerY;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                float distance = (float) Math.sqrt(dx * dx + dy * dy);
                if (Math.abs(distance - radius) > TOUCH_TOLERANCE_DP * density) {
                    return false;
                }
                tracking = true;
                ViewParent parent = getParent();
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                updatePaints();
                if (listener != null) {
                    listener.onStartTracking(this);
                }
                setProgressInternal(progressAt(dx, dy, false), true);
                return true;
            }
            case MotionEvent.ACTION_MOVE:
                if (tracking) {
                    setProgressInternal(progressAt(dx, dy, true), true);
                    return true;
                }
                return false;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (tracking) {
                    tracking = false;
                    updatePaints();
                    if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                        performClick();
                    }
                    if (listener != null) {
                        listener.onStopTracking(this);
                    }
                    return true;
                }
                return false;
            default:
                return tracking;
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /**
     * The progress for a touch at (dx, dy) from the center: the clockwise angle from the top as a
     * share of the full circle. While dragging, crossing the top does not jump between 0 and max:
     * the value stays at the end it came from.
     */
    private int progressAt(float dx, float dy, boolean dragging) {
        double degrees = Math.toDegrees(Math.atan2(dx, -dy));
        if (degrees < 0) {
            degrees += 360.0;
        }
        int value = (int) Math.round(degrees / 360.0 * max);
        if (dragging && Math.abs(value - progress) > max / 2) {
            value = progress > max / 2 ? max : 0;
        }
        return value;
    }
}
