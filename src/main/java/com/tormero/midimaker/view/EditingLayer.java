package com.tormero.midimaker.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import com.tormero.midimaker.R;

/**
 * Overlay laid over the selected envelope clip. It draws a short rounded handle bar near the
 * clip's right edge.
 */
public class EditingLayer extends View {
    private RectF rect;
    private Paint paint;
    private float barWidth;
    private float barHeight;
    private float rightMargin;

    public EditingLayer(Context context) {
        super(context);

        this.rect = new RectF();
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.barWidth = 2 * getResources().getDisplayMetrics().density;
        this.barHeight = 24 * getResources().getDisplayMetrics().density;
        this.rightMargin = 8 * getResources().getDisplayMetrics().density;

        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.paint.setStyle(Paint.Style.FILL);

        this.setBackgroundResource(R.drawable.editing_layer_bg);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Vertical handle bar at the right edge
        paint.setColor(0x55ffffff);
        // The bar is barHeight tall and centred. For example, height 100 px and bar height 48
        // px give startY 26, so the bar runs from 26 to 74.
        float startY = (getHeight() - this.barHeight) / 2;
        rect.set(getWidth() - rightMargin -  barWidth, startY, getWidth() - rightMargin,
                getHeight() - startY);
        canvas.drawRoundRect(rect, 5, 5, paint);
    }
}
