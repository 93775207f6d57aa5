/*
 * Draws an ECG strip on a pink grid: twelve major columns across the view width, each split into
 * five minor ones, and as many square rows as `lines` holds. The setData methods store samples,
 * gain and speed, derive the row count and request a new layout. onMeasure sets height to lines
 * times a twelfth of the width, so every cell stays square. onDraw paints the grid, then the
 * waveform, which moves to a new band each time it crosses the right edge.
 */
package com.valberia.pm10helper.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class ECGView extends View {

    private String TAG = "ECGView";
    /**
     * Sample value that sits on the band's baseline; smaller values plot below it and larger ones
     * above.
     */
    private static short BASE_LINE = 16384;
    private float gain = 5;
    private float speed = 12.5f;
    private static float SAMPLE_RATE = 250f;
    private List<Short> dataList = new ArrayList<Short>();
    private int lines = 12;
    private int duration = 10;
    private int width = 0;
    private int height = 0;

    private Paint gridPaint = new Paint();
    private Paint gridPaint2 = new Paint();
    private Paint wavePaint = new Paint();

    public ECGView(Context context) {
        super(context);
    }

    public ECGView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ECGView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setData(int duration, float gain, float speed,
            List<Short> dataList) {
        this.dataList = dataList;
        this.gain = gain;
        this.speed = speed;
        this.duration = duration;
        // Each band is 6 major rows when gain is above 10, else 3; e.g. duration 10, speed 25 and
        // gain 10 give (10*25/60+2)*3 = 18.5, truncated to 18 rows.
        lines = gain > 10 ? (int) ((duration * speed / 60 + 2) * 6)
                : (int) ((duration * speed / 60 + 2) * 3);
        Log.e(TAG, "数据长度  =  " + dataList.size());
        invalidate();
        // Uses the width from the last onMeasure, so before the first layout width is 0 and height
        // stays 0.
        height = (int) (lines * width / 12f);
        this.setMeasuredDimension(width, height);
        // The parent lays the view out again at the new height.
        requestLayout();
    }

    public void setData(float g, float s) {
        this.gain = g;
        this.speed = s;
        lines = gain > 10 ? (int) ((duration * speed / 60 + 2) * 6)
                : (int) ((duration * speed / 60 + 2) * 3);
        invalidate();
        // Integer arithmetic here, so the result truncates before the division instead of using
        // the float form above.
        height = lines * width / 12;
        this.setMeasuredDimension(width, height);
        requestLayout();
        Log.e(TAG, "数据长度  =  " + dataList.size());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        gridPaint.setAntiAlias(true);
        gridPaint.setStrokeWidth(2f);
        gridPaint.setColor(Color.rgb(240, 143, 143));

        gridPaint2.setAntiAlias(true);
        gridPaint2.setStrokeWidth(1f);
        gridPaint2.setColor(Color.rgb(240, 143, 143));

        wavePaint.setStrokeWidth(2.4f);
        wavePaint.setAntiAlias(true);
        wavePaint.setColor(Color.BLACK);

        float gap = 1.0f * width / 12;

        canvas.drawColor(Color.TRANSPARENT);

        float startX = 0f;
        float startY = 0f;

        for (int i = 0; i <= 12; i++) {
            startX = gap * i;
            canvas.drawLine(startX, 0, startX, height, gridPaint);
            if (i < 12) {
                for (int j = 1; j < 5; j++) {
                    canvas.drawLine(startX + j * (gap / 5), 0, startX + j
                            * (gap / 5), height, gridPaint2);
                }
            }
        }
        for (int i = 0; i <= lines; i++) {
            startY = gap * i;
            canvas.drawLine(0, startY, width, startY, gridPaint);
            if (i < lines) {
                for (int j = 1; j < 5; j++) {
                    canvas.drawLine(0, startY + j * (gap / 5), width, startY + j
                            * (gap / 5), gridPaint2);
                }
            }
        }

        // The trace starts at the middle of the first band.
        float baselineY = gain > 10 ? gap * 6 : gap * 3;

        // At speed 25 this is 25/250 = 0.1 minor cell per sample, so ten samples fill a minor cell
        // and 600 fill a row.
        float pixelsPerSample = speed / SAMPLE_RATE * gap / 5f;
        float rowWidth = 12 * gap;
        int l = gain > 10 ? 6 : 3;
        startX = 0;
        for (int i = 1; i < dataList.size(); i++) {
            short preValue = dataList.get(i - 1);
            short value = dataList.get(i);
            // Amplitude in minor cells is the offset from BASE_LINE over 1000 times gain; an
            // offset of 1000 at gain 10 moves the point ten minor cells, which is two major cells.
            float prePy = (BASE_LINE - preValue) / 1000f * gain * gap / 5;
            float py = (BASE_LINE - value) / 1000f * gain * gap / 5;
            float stopX = startX + pixelsPerSample;
            canvas.drawLine(startX, baselineY + prePy, stopX, baselineY + py, wavePaint);
            // wrap to the next row once the end of the grid is reached
            if (stopX >= rowWidth) {
                // Carries the overshoot into the next band so x keeps advancing from where the row
                // ended.
                stopX -= rowWidth;
                baselineY += l * gap;
            }
            startX = stopX;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Takes the offered size whatever the spec mode.
        width = MeasureSpec.getSize(widthMeasureSpec);
        height = lines * width / 12;
        this.setMeasuredDimension(width, height);
    }
}
