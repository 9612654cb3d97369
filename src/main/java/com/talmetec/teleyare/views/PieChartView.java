package com.talmetec.teleyare.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.talmetec.teleyare.models.ExpertWorkingTimeModel;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * A 24-hour dial, midnight at the top and turning clockwise, with each working period drawn as a
 * slice and, once set, a needle at a time of day.
 */
public class PieChartView extends View {

    private static final int MINUTES_OF_DAY = 24 * 60;
    private static final int DEFAULT_SIZE_DP = 120;

    private final List<ExpertWorkingTimeModel> mItems = new ArrayList<>();
    /**
     * Minutes since midnight; -1 while no needle is set.
     */
    private int mNeedleMinutes = -1;
    private final Paint mDialPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mSlicePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mNeedlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();

    public PieChartView(Context context) {
        this(context, null);
    }

    public PieChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDialPaint.setColor(Color.LTGRAY);
        mSlicePaint.setColor(Color.rgb(76, 175, 80));
        mNeedlePaint.setColor(Color.RED);
        mNeedlePaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        mNeedlePaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void clearItems() {
        mItems.clear();
        invalidate();
    }

    public void addAllCalendarModel(List<ExpertWorkingTimeModel> items) {
        mItems.addAll(items);
        invalidate();
    }

    /**
     * Shows this one period only.
     */
    public void setCalendarModel(ExpertWorkingTimeModel item) {
        mItems.clear();
        mItems.add(item);
        invalidate();
    }

    public void setNeedle(int hourOfDay, int minute) {
        mNeedleMinutes = hourOfDay * 60 + minute;
        invalidate();
    }

    public void setNeedle(Calendar time) {
        setNeedle(time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE));
    }

    public void setNeedleTintColor(int color) {
        mNeedlePaint.setColor(color);
        invalidate();
    }

    /**
     * A square, as wide as the smaller side it is given.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int defaultSize = (int) (DEFAULT_SIZE_DP * getResources().getDisplayMetrics().density);
        int size = Math.min(resolveSize(defaultSize, widthMeasureSpec), resolveSize(defaultSize, heightMeasureSpec));
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        float radius = Math.min(centerX, centerY);
        mOval.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);

        canvas.drawCircle(centerX, centerY, radius, mDialPaint);
        for (ExpertWorkingTimeModel item : mItems) {
            int from = item.getFromMinutesOfDay();
            canvas.drawArc(mOval, m_getAngleOf(from), (item.getToMinutesOfDay() - from) * 360f / MINUTES_OF_DAY, true, mSlicePaint);
        }
        if (mNeedleMinutes >= 0) {
            double angle = Math.toRadians(m_getAngleOf(mNeedleMinutes));
            canvas.drawLine(centerX, centerY, centerX + (float) (radius * Math.cos(angle)), centerY + (float) (radius * Math.sin(angle)), mNeedlePaint);
        }
    }

    /**
     * Canvas angles start at three o'clock; the dial's midnight is at the top.
     */
    private static float m_getAngleOf(int minutesOfDay) {
        return minutesOfDay * 360f / MINUTES_OF_DAY - 90;
    }
}
