package com.zenretec.equalizermusicplayer.supportclasses;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A SeekBar standing upright: drawn turned a quarter anticlockwise, with 0 at the bottom and max
 * at the top, and touched the same way.
 */
public class VerticalSeekBar extends SeekBar
{
    public VerticalSeekBar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected synchronized void onDraw(Canvas canvas)
    {
        canvas.rotate(-90);
        canvas.translate(-getHeight(), 0);
        super.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        switch (event.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // Turned, the track's left padding lies at the bottom and its right padding on top.
                float fromBottom = getHeight() - getPaddingLeft() - event.getY();
                setProgress(Math.round(getMax() * fromBottom / (getHeight() - getPaddingLeft() - getPaddingRight())));
                updateThumb();
                break;
        }
        return true;
    }

    /**
     * Places the thumb at the current progress; setProgress alone leaves it where it was drawn.
     */
    public void updateThumb()
    {
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }
}
