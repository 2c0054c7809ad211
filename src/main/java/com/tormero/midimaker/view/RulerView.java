/*
 * Draws the beat ruler above the piano roll: one "bar.beat" label per beat, with "BEAT" after the
 * first label and a divider line before each later beat. setBars sets the number of bars and
 * requests a new layout, because the measured width is derived from it.
 */
package com.tormero.midimaker.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;
import android.view.View;

import com.tormero.midimaker.AppConfig;
import com.tormero.midimaker.R;

public class RulerView extends View {

    private int bars;
    private Rect textBounds;
    private Paint paint;

    public RulerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textBounds = new Rect();
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(13 * getResources().getDisplayMetrics().density);
        paint.setTextAlign(Paint.Align.LEFT);
        setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.bg_lighter, null));
    }

    public void setBars(int bars) {
        this.bars = bars;
        requestLayout();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Each bar has four beats, so i / 4 + 1 is the bar and i % 4 + 1 the beat. For example, i
        // = 5 gives "2.2".
        for (int i=0; i<bars * 4; i++) {
            paint.setColor(0xffeeeeee);
            // A beat spans gridZoom * 4 grid cells, which matches the spacing of the lighter lines
            // in PianoRollView.
            textBounds.set(i * AppConfig.gridZoom * 4 * AppConfig.cellWidth, 0, (i + 1) * AppConfig.gridZoom * 4 * AppConfig.cellWidth, getHeight());
            Paint.FontMetricsInt fmi = paint.getFontMetricsInt();
            // Centres the text vertically: half the space left over after the font height,
            // measured from the top, and then shifted down by -fmi.top to reach the baseline.
            int baseline = textBounds.top + (textBounds.bottom - textBounds.top - fmi.bottom + fmi.top)/2 - fmi.top;
            String text = (i/4+1)+"."+(i%4+1);
            if (i == 0) text += "  BEAT";
            canvas.drawText(text, textBounds.left + 8 * getResources().getDisplayMetrics().density, baseline, paint);
            // Skips the divider at i = 0 because that position is the view's left edge.
            if (i != 0) {
                paint.setColor(0xff666666);
                canvas.drawLine(i * AppConfig.gridZoom * 4 * AppConfig.cellWidth, 0, i * AppConfig.gridZoom * 4 * AppConfig.cellWidth, getHeight(), paint);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int configHeight = MeasureSpec.getSize(heightMeasureSpec);
        // bars * gridZoom * 16 cells equals bars * 4 beats of gridZoom * 4 cells each, so the
        // width ends exactly after the last label.
        setMeasuredDimension(bars * AppConfig.gridZoom * (AppConfig.cellWidth * 16), configHeight);
    }
}
