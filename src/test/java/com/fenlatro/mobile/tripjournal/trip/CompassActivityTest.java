package com.fenlatro.mobile.tripjournal.trip;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.fenlatro.mobile.tripjournallite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The compass screen turns its compass as it is dragged.
 */
@RunWith(RobolectricTestRunner.class)
public class CompassActivityTest {

    /** A canvas that keeps the last rotation it was given. */
    private static class RotationCanvas extends Canvas {
        float degrees;

        RotationCanvas() {
            super(Bitmap.createBitmap(220, 220, Bitmap.Config.ARGB_8888));
        }

        @Override
        public void rotate(float degrees) {
            this.degrees = degrees;
            super.rotate(degrees);
        }
    }

    private static float drawnRotation(View compass) {
        RotationCanvas canvas = new RotationCanvas();
        compass.draw(canvas);
        return canvas.degrees;
    }

    private static void drag(View compass, float fromX, float fromY, float toX, float toY) {
        long now = SystemClock.uptimeMillis();
        compass.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        compass.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, toX, toY, 0));
        compass.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    @Test
    public void dragsTurnTheCompassAndAddUp() {
        View compass = Robolectric.buildActivity(CompassActivity.class).setup().get().findViewById(R.id.compass_view);
        assertEquals(0f, drawnRotation(compass), 0f);

        // a move of 10 pixels or less does not turn it
        drag(compass, 200, 100, 205, 150);
        assertEquals(0f, drawnRotation(compass), 0f);

        // an eighth of a turn about the compass's drawn centre (110, 110) turns it by a quarter
        drag(compass, 210, 110, 180.71f, 180.71f);
        assertEquals(90f, drawnRotation(compass), 0.1f);

        drag(compass, 210, 110, 180.71f, 180.71f);
        assertEquals(180f, drawnRotation(compass), 0.1f);
    }
}
