package com.player.media.video.colorpinker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A small box that shows one color: a thin grey border and the color inside. Colors with
 * transparency are drawn over a light checker pattern, so the alpha can be seen.
 */
public class ColorPickerPanelView extends View {

    private static final int BORDER_COLOR = 0xFF6E6E6E;
    private static final int CHECKER_LIGHT = 0xFFFFFFFF;
    private static final int CHECKER_DARK = 0xFFCBCBCB;

    private final Paint borderPaint = new Paint();
    private final Paint colorPaint = new Paint();
    private final Paint checkerPaint = new Paint();
    private final RectF borderRect = new RectF();
    private final RectF colorRect = new RectF();

    private int color = 0xFF000000;
    private float borderWidth;

    public ColorPickerPanelView(Context context) {
        this(context, null);
    }

    public ColorPickerPanelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ColorPickerPanelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        borderWidth = Math.max(1f, context.getResources().getDisplayMetrics().density);
        borderPaint.setColor(BORDER_COLOR);
        borderPaint.setStyle(Paint.Style.FILL);
        colorPaint.setStyle(Paint.Style.FILL);
        colorPaint.setAntiAlias(false);
        checkerPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Sets the shown color (ARGB) and redraws.
     */
    public void setColor(int color) {
        this.color = color;
        invalidate();
    }

    public int getColor() {
        return color;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        borderRect.set(getPaddingLeft(), getPaddingTop(), w - getPaddingRight(), h - getPaddingBottom());
        colorRect.set(borderRect.left + borderWidth, borderRect.top + borderWidth,
                borderRect.right - borderWidth, borderRect.bottom - borderWidth);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRect(borderRect, borderPaint);
        if (Color.alpha(color) < 255) {
            drawChecker(canvas);
        }
        colorPaint.setColor(color);
        canvas.drawRect(colorRect, colorPaint);
    }

    private void drawChecker(Canvas canvas) {
        float cell = Math.max(4f, 5f * getResources().getDisplayMetrics().density);
        int row = 0;
        for (float top = colorRect.top; top < colorRect.bottom; top += cell, row++) {
            int column = 0;
            for (float left = colorRect.left; left < colorRect.right; left += cell, column++) {
                checkerPaint.setColor(((row + column) % 2 == 0) ? CHECKER_LIGHT : CHECKER_DARK);
                canvas.drawRect(left, top, Math.min(left + cell, colorRect.right),
                        Math.min(top + cell, colorRect.bottom), checkerPaint);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int minSize = (int) (32 * getResources().getDisplayMetrics().density);
        int width = resolveSize(minSize + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        int height = resolveSize(minSize + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }
}
