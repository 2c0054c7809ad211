/*
 * Draws a full-height white line for the playhead, snapped down to the start of the bar that holds
 * SoundEngine.playheadTick; the view is 300 bars wide, matching the bar grid of SectionCanvas.
 */
package com.tormero.midimaker.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.tormero.midimaker.AppConfig;
import com.tormero.midimaker.engine.SoundEngine;

public class PlayheadView extends View {

    Paint paint;

    public PlayheadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint();
        paint.setColor(Color.WHITE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int configHeight = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(300 * AppConfig.barWidth, configHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Integer division snaps to the bar start: tick 37 gives bar 2, so the line is drawn at 32
        // * tickWidth.
        int startBar = SoundEngine.playheadTick / 16;
        canvas.drawLine(startBar * 16 * AppConfig.tickWidth, 0, startBar * 16 * AppConfig.tickWidth, getHeight(), paint);
    }
}
