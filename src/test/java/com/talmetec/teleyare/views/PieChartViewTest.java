/*
 * Checks what PieChartView draws by passing onDraw a Canvas that records arcs and line ends as
 * text. The view is 200 by 200, holds a working time from ExpertWorkingTimeModel.fromFormat for
 * day 0 from 06:00 to 12:00, and has its needle at 18:00.
 */
package com.talmetec.teleyare.views;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.talmetec.teleyare.models.ExpertWorkingTimeModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class PieChartViewTest {

    private String mDrawn = "";

    @Test
    public void drawsPeriodsAndNeedleOnADayDialWithMidnightAtTheTop() {
        PieChartView view = new PieChartView(RuntimeEnvironment.getApplication());
        view.layout(0, 0, 200, 200);
        view.setCalendarModel(ExpertWorkingTimeModel.fromFormat("006001200"));
        view.setNeedle(18, 0);

        // drawCircle is overridden to do nothing, so circles leave mDrawn unchanged; arcs and
        // lines are recorded.
        view.onDraw(new Canvas() {
            @Override
            public void drawCircle(float cx, float cy, float radius, Paint paint) {
            }

            @Override
            public void drawArc(RectF oval, float startAngle, float sweepAngle, boolean useCenter, Paint paint) {
                mDrawn += "arc " + startAngle + " " + sweepAngle + "; ";
            }

            @Override
            public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
                mDrawn += "needle to " + Math.round(stopX) + "," + Math.round(stopY) + "; ";
            }
        });

        // 06:00 is at three o'clock and 12:00 at six; 18:00 points left.
        assertEquals("arc 0.0 90.0; needle to 0,100; ", mDrawn);
    }
}
