/*
 * Draws only two rects and takes no touch input, unlike ExoPlayer's bar, which also draws buffered
 * progress and a scrubber and seeks when dragged.
 */
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for ExoPlayer 2.9, which Maven Central does not serve: the time bar, drawing the played part of
 * the duration in the played colour and the rest in the buffered colour.
 */
public class DefaultTimeBar extends View {
    private final Paint playedPaint = new Paint();
    private final Paint bufferedPaint = new Paint();
    private long duration;
    private long position;

    public DefaultTimeBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPlayedColor(int playedColor) {
        playedPaint.setColor(playedColor);
        invalidate();
    }

    public void setBufferedColor(int bufferedColor) {
        bufferedPaint.setColor(bufferedColor);
        invalidate();
    }

    public void setDuration(long duration) {
        this.duration = duration;
        invalidate();
    }

    public void setPosition(long position) {
        this.position = position;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int played = duration > 0 ? (int) (width * Math.min(position, duration) / duration) : 0;
        canvas.drawRect(played, 0, width, getHeight(), bufferedPaint);
        canvas.drawRect(0, 0, played, getHeight(), playedPaint);
    }
}
