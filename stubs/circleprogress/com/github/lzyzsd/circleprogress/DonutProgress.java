/*
 * Stand-in for DonutProgress (com.github.lzyzsd:circleprogress, not served): a ring that fills to
 * progress/max with a text in its middle. Only the members that the app calls.
 */
package com.github.lzyzsd.circleprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws a light grey full ring, then a blue arc from the top covering progress/max of the circle,
 * with the text centred; each setter redraws.
 */
public class DonutProgress extends View {
    private float progress = 0f;
    private int max = 100;
    private String text = "";
    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint label = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF box = new RectF();

    public DonutProgress(Context context) {
        this(context, null);
    }

    public DonutProgress(Context context, AttributeSet attrs) {
        // This stub does not read the XML attributes, unlike the library, which takes its styled
        // attributes from the layout.
        super(context, attrs);
        ring.setStyle(Paint.Style.STROKE);
        ring.setStrokeWidth(6f);
        label.setColor(Color.BLACK);
        label.setTextAlign(Paint.Align.CENTER);
        label.setTextSize(24f);
    }

    public float getProgress() {
        return progress;
    }

    public void setProgress(float progress) {
        this.progress = Math.max(0f, Math.min(progress, max));
        invalidate();
    }

    public int getMax() {
        return max;
    }

    public void setMax(int max) {
        if (max > 0) this.max = max;
        invalidate();
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text == null ? "" : text;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        box.set(6f, 6f, getWidth() - 6f, getHeight() - 6f);
        ring.setColor(Color.LTGRAY);
        canvas.drawArc(box, 0f, 360f, false, ring);
        ring.setColor(Color.rgb(30, 90, 168));
        canvas.drawArc(box, -90f, 360f * progress / max, false, ring);
        canvas.drawText(text, getWidth() / 2f, getHeight() / 2f + 8f, label);
    }
}
