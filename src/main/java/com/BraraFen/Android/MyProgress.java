package com.BraraFen.Android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * 下载进度条: a ProgressBar that also draws a line of status text over the bar.
 */
public class MyProgress extends ProgressBar {
    private String text = "";
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect bounds = new Rect();

    public MyProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Black reads on both the grey track and the yellow progress of the bar.
        paint.setColor(Color.BLACK);
        // scaledDensity follows the user's font size, so 16sp is 32 px at a scale of 2.
        paint.setTextSize(16 * getResources().getDisplayMetrics().scaledDensity);
    }

    /** Called from the update threads too, so the redraw is posted. */
    public void setText(String text) {
        this.text = text;
        postInvalidate();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // MainActivity.tf is taken at each draw; a null typeface leaves Paint's default.
        paint.setTypeface(MainActivity.tf);
        paint.getTextBounds(text, 0, text.length(), bounds);
        // Centres the text: equal room on both sides, and the baseline half the text height below
        // the middle.
        canvas.drawText(text, (getWidth() - bounds.width()) / 2f, (getHeight() + bounds.height()) / 2f, paint);
    }
}
