/*
 * Tests DraggableLinearLayout by sending synthetic touch sequences through the window's root view,
 * so hit-testing picks the target as a real touch would. The layout is expected to follow the
 * finger, stay within the screen's edges, accept drags that start in its padding, and take the new
 * screen size after a configuration change. BackButtonHelperTest reuses drag for the button row.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DraggableLinearLayoutTest {

    /** Presses the view through its window, moves the finger by dx, dy in two steps and lifts it. */
    public static void drag(View view, float dx, float dy) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Pressing 5 pixels inside the view's top-left corner keeps the touch inside the view
        // rather than on its edge.
        float x = at[0] + 5;
        float y = at[1] + 5;
        View root = view.getRootView();
        touch(root, MotionEvent.ACTION_DOWN, x, y);
        // The finger goes halfway and then the whole way, and lifts at the end point, so the total
        // travel is exactly dx, dy.
        touch(root, MotionEvent.ACTION_MOVE, x + dx / 2, y + dy / 2);
        touch(root, MotionEvent.ACTION_MOVE, x + dx, y + dy);
        touch(root, MotionEvent.ACTION_UP, x + dx, y + dy);
    }

    private static void touch(View root, int action, float x, float y) {
        // Down time, event time and meta state are all 0. The event goes back to the pool once it
        // has been dispatched.
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        root.dispatchTouchEvent(event);
        event.recycle();
    }

    private DraggableLinearLayout rowWithButton(Activity activity) {
        DraggableLinearLayout layout = new DraggableLinearLayout(activity);
        View button = new View(activity);
        // Setting a click listener makes the child clickable, so it takes the press just as a real
        // button in the row would.
        button.setOnClickListener(v -> { });
        layout.addView(button, new LinearLayout.LayoutParams(50, 50));
        activity.addContentView(layout, new LinearLayout.LayoutParams(50, 50));
        shadowOf(Looper.getMainLooper()).idle();
        return layout;
    }

    @Test
    public void dragIsClampedAtBothEdgesOfTheScreen() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DraggableLinearLayout layout = rowWithButton(activity);

        drag(layout.getChildAt(0), 30, 20);
        assertEquals(30f, layout.getX(), 0f);
        assertEquals(20f, layout.getY(), 0f);

        drag(layout.getChildAt(0), -100, -100);
        assertEquals(0f, layout.getX(), 0f);
        assertEquals(0f, layout.getY(), 0f);

        drag(layout.getChildAt(0), 1000, 1000);
        assertEquals(320 - 50, layout.getX(), 0f);
        assertEquals(470 - 50, layout.getY(), 0f);
    }

    @Test
    public void pressOnAPartOfTheRowThatNoChildTakesDragsItToo() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DraggableLinearLayout layout = rowWithButton(activity);
        // The padding shifts the child to start at 10, so a press 5 pixels in lands on the layout
        // itself and not on the child.
        layout.setPadding(10, 10, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();

        drag(layout, 30, 20);
        assertEquals(30f, layout.getX(), 0f);
        assertEquals(20f, layout.getY(), 0f);
    }

    @Test
    public void screenSizeIsReadAgainOnConfigurationChange() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DraggableLinearLayout layout = rowWithButton(activity);

        // With the width changed to 640, a drag of 1000 must now stop at 640 - 50 = 590. That
        // shows the size is read again on the configuration change and is not cached from the
        // first layout.
        RuntimeEnvironment.setQualifiers("w640dp-h470dp");
        layout.dispatchConfigurationChanged(new Configuration(activity.getResources().getConfiguration()));
        drag(layout.getChildAt(0), 1000, 0);
        assertEquals(640 - 50, layout.getX(), 0f);
    }
}
