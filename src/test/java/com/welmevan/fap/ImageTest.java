/*
 * Opens ImageActivity on a 640-pixel-wide banner from the backend and pinches it with synthetic
 * two-finger touch events. scale reads the horizontal scale from the image matrix; touch builds
 * and dispatches one MotionEvent with two pointers on the same row. The test takes the scale after
 * loading as the base, then checks that spreading the fingers multiplies it by the change in
 * finger distance and that a far larger spread stops at six times the base.
 */
package com.welmevan.fap;

import android.content.Intent;
import android.graphics.Matrix;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

public class ImageTest extends AppTestBase {

    private static float scale(ImageView view) {
        // MSCALE_X is the horizontal scale factor of the image matrix.
        float[] values = new float[9];
        view.getImageMatrix().getValues(values);
        return values[Matrix.MSCALE_X];
    }

    /** A touch event with two pointers at y 600, x as given; action on pointer 1 where it applies. */
    private static void touch(View view, int action, float x0, float x1) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        float[] xs = {x0, x1};
        for (int i = 0; i < 2; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 600;
        }
        // ACTION_DOWN carries only the first pointer. Every other action, including pointer-down
        // and move, carries both.
        int count = action == MotionEvent.ACTION_DOWN ? 1 : 2;
        long now = SystemClock.uptimeMillis();
        // The arguments are down time, event time, action, pointer count, properties, coords, meta
        // state, button state, x and y precision, device id, edge flags, source and flags.
        MotionEvent event = MotionEvent.obtain(now, now, action, count, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void fullScreenImagePinchZoomsUpToSixTimes() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageActivity.class)
                .putExtra(ImageActivity.EXTRA_IMAGE_URL, backend.baseUrl() + "/images/banner.png");
        ImageActivity activity = Robolectric.buildActivity(ImageActivity.class, intent).setup().get();
        ImageView photo = activity.findViewById(R.id.photo_view);
        waitFor(() -> activity.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        assertEquals(640, photo.getDrawable().getIntrinsicWidth());
        // The scale after loading is the baseline, since the starting scale depends on how the
        // image is fitted to the view.
        float base = scale(photo);

        touch(photo, MotionEvent.ACTION_DOWN, 300, 0);
        // The pointer index shift puts pointer 1 in the action, marking the second finger going
        // down. The fingers start 100 px apart (300 and 400).
        touch(photo, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 300, 400);
        touch(photo, MotionEvent.ACTION_MOVE, 250, 550);
        // After the move the fingers are 300 px apart (250 and 550), three times the start, so the
        // scale must be 3 × base.
        assertEquals(3 * base, scale(photo), 0.001);
        // A 2000 px spread would mean 20 × base, so the expected 6 × base is the upper limit.
        touch(photo, MotionEvent.ACTION_MOVE, 0, 2000);
        assertEquals(6 * base, scale(photo), 0.001);
    }
}
