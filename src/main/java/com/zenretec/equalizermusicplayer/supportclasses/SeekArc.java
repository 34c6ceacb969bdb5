/*
 * A touchable arc control. onDraw paints a grey track and a coloured part whose sweep is
 * proportional to progress. onTouchEvent maps each touch point's angle onto that arc, clamps it
 * through setProgress and reports it to the listener. Start and stop calls bracket each gesture,
 * and a cancel also counts as a stop.
 */
package com.zenretec.equalizermusicplayer.supportclasses;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.zenretec.equalizermusicplayer.R;

/**
 * A knob's track: an arc of 300 degrees with its gap at the bottom, running clockwise from 0 to
 * max (the layout's max attribute). A touch on the arc sets the progress at its angle; the middle
 * of the arc, straight up, is max / 2.
 */
public class SeekArc extends View
{
    /**
     * Degrees of the circle that are drawn; the 60 left over form the gap.
     */
    private static final int SWEEP = 300;
    /** Where the arc starts, in Canvas degrees (clockwise from 3 o'clock). */
    private static final int START = 90 + (360 - SWEEP) / 2;

    /**
     * Read once from the layout, 100 if absent; setProgress keeps progress within 0..mMax.
     */
    private final int mMax;
    private int mProgress;
    private final Paint mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mArcRect = new RectF();
    private OnSeekArcChangeListener mListener;

    /**
     * onProgressChanged is only called from touches, with fromUser true; setProgress called from
     * code notifies no one.
     */
    public interface OnSeekArcChangeListener
    {
        void onProgressChanged(SeekArc seekArc, int progress, boolean fromUser);

        void onStartTrackingTouch(SeekArc seekArc);

        void onStopTrackingTouch(SeekArc seekArc);
    }

    public SeekArc(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SeekArc);
        mMax = a.getInt(R.styleable.SeekArc_max, 100);
        a.recycle();
        // The stroke is 6 dp, turned into pixels by the screen density.
        float stroke = 6 * getResources().getDisplayMetrics().density;
        mTrackPaint.setStyle(Paint.Style.STROKE);
        mTrackPaint.setStrokeWidth(stroke);
        mTrackPaint.setColor(Color.LTGRAY);
        mProgressPaint.set(mTrackPaint);
        mProgressPaint.setColor(Color.rgb(0x00, 0x89, 0x7B));
    }

    public void setOnSeekArcChangeListener(OnSeekArcChangeListener listener)
    {
        mListener = listener;
    }

    public void setProgress(int progress)
    {
        mProgress = Math.max(0, Math.min(progress, mMax));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // The stroke is centred on the path, so half its width comes off each side to keep the arc
        // inside the view.
        float radius = (Math.min(getWidth(), getHeight()) - mTrackPaint.getStrokeWidth()) / 2;
        mArcRect.set(getWidth() / 2f - radius, getHeight() / 2f - radius,
                getWidth() / 2f + radius, getHeight() / 2f + radius);
        canvas.drawArc(mArcRect, START, SWEEP, false, mTrackPaint);
        // For example, progress 25 of max 100 sweeps 75 of the 300 degrees from START.
        canvas.drawArc(mArcRect, START, (float) SWEEP * mProgress / mMax, false, mProgressPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        switch (event.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
                if (mListener != null)
                    mListener.onStartTrackingTouch(this);
                updateOnTouch(event);
                break;
            case MotionEvent.ACTION_MOVE:
                updateOnTouch(event);
                break;
            case MotionEvent.ACTION_UP:
                updateOnTouch(event);
                if (mListener != null)
                    mListener.onStopTrackingTouch(this);
                break;
            case MotionEvent.ACTION_CANCEL:
                if (mListener != null)
                    mListener.onStopTrackingTouch(this);
                break;
        }
        // Consuming every event keeps the rest of the gesture's move and up events coming to this
        // view.
        return true;
    }

    private void updateOnTouch(MotionEvent event)
    {
        // Clockwise angle of the touch from straight up, -180..180, then its place along the arc.
        double angle = Math.toDegrees(Math.atan2(event.getX() - getWidth() / 2f,
                getHeight() / 2f - event.getY()));
        // Shifting by half the sweep puts the arc's start at 0. With max 100, a touch at 3 o'clock
        // gives angle 90, along 240 and progress 80; one at 9 o'clock gives along 60 and progress
        // 20; one straight down gives along 330 and is skipped.
        double along = angle + SWEEP / 2.0;
        if (along < 0 || along > SWEEP)
            return; // in the gap at the bottom
        // Rounded to the nearest step and then clamped by setProgress.
        setProgress((int) Math.round(along * mMax / SWEEP));
        if (mListener != null)
            mListener.onProgressChanged(this, mProgress, true);
    }
}
