/*
 * Tests BackButtonHelper inside a Robolectric activity. Each test feeds JSON through setConfig and
 * then drains the main looper. It finds the two button views by id, and walks up from the exit
 * button to the row and the overlay. Results are checked through view positions, visibility and
 * the drawables used. Unity messages are checked through the log lines that
 * UnityPlayer.UnitySendMessage writes under the tag UnityPlayer.
 */
package app.floatbutton;

import static app.ui.DraggableLinearLayoutTest.drag;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BackButtonHelperTest {

    private static final String UNITY_EXIT =
            "UnitySendMessage GameManager.OnClickFloatActionButton: {\"result\":\"ClickExit\"}";
    private static final String UNITY_STORE =
            "UnitySendMessage GameManager.OnClickFloatActionButton: {\"result\":\"ClickStore\"}";

    private Activity activity;
    private BackButtonHelper helper;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Unity's current activity is pointed at the test activity before the helper is created.
        UnityPlayer.currentActivity = activity;
        helper = new BackButtonHelper(activity);
    }

    private void config(String json) {
        helper.setConfig(json);
        // Draining the main looper runs any work setConfig posts to the main thread, so the
        // assertions see the applied config.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ImageView exit() {
        // This is null until a config has been applied, as the malformed-JSON test shows.
        return activity.findViewById(10000);
    }

    private ImageView store() {
        return activity.findViewById(10001);
    }

    private View row() {
        // Needs a built overlay: before the first good config exit() is null and this throws.
        return (View) exit().getParent();
    }

    private View overlay() {
        return (View) row().getParent();
    }

    /**
     * Returns every message logged under the tag, in order, so tests can check both content and
     * sequence.
     */
    private static List<String> logged(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    private int drawableId(String name) {
        // Resolves a drawable name to its id, so a button's image can be checked against the
        // resource it was made from.
        return activity.getResources().getIdentifier(name, "drawable", activity.getPackageName());
    }

    @Test
    public void firstConfigBuildsOverlayAtOffsetsWithStoreOneExitWidthPlusSpacingFromLeft() {
        config("{\"visible\":true,\"offsetX\":20,\"offsetY\":40,\"spacing\":10}");

        assertEquals(drawableId("btn_back"), shadowOf(exit().getDrawable()).getCreatedFromResId());
        assertEquals(drawableId("btn_shop"), shadowOf(store().getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, overlay().getVisibility());
        assertEquals(20f, row().getX(), 0f);
        assertEquals(40f, row().getY(), 0f);
        // A positive width shows layout has run, so the spacing check below uses a real measured
        // width.
        assertTrue(exit().getWidth() > 0);
        assertEquals(0f, exit().getX(), 0f);
        assertEquals(exit().getWidth() + 10f, store().getX(), 0f);
    }

    @Test
    public void hiddenFirstConfigBuildsOverlayHidden() {
        config("{\"visible\":false}");

        assertEquals(View.INVISIBLE, overlay().getVisibility());
    }

    @Test
    public void visibleFlagHidesAndShowsOverlay() {
        config("{\"visible\":true}");
        config("{\"visible\":false}");
        assertEquals(View.INVISIBLE, overlay().getVisibility());

        config("{\"visible\":true}");
        assertEquals(View.VISIBLE, overlay().getVisibility());
    }

    @Test
    public void btnsShowsNamedButtonsAndLocksTheOthers() {
        config("{\"visible\":true,\"btns\":[\"Store\",\"Menu\"]}");
        assertEquals(View.GONE, exit().getVisibility());
        assertEquals(View.VISIBLE, store().getVisibility());
        assertTrue(logged("CreateBackButtonHelper").contains("Unknown button: Menu"));

        // performClick runs the listener whatever the visibility, so the empty log shows the
        // helper itself blocks clicks on buttons left out of btns.
        exit().performClick();
        assertTrue(logged("UnityPlayer").isEmpty());

        config("{\"visible\":true,\"btns\":[]}");
        assertEquals(View.GONE, exit().getVisibility());
        assertEquals(View.GONE, store().getVisibility());
    }

    @Test
    public void laterConfigMovesRowAndRespacesButtons() {
        config("{\"visible\":true,\"offsetX\":20,\"offsetY\":40,\"spacing\":10}");
        config("{\"visible\":true,\"offsetX\":60,\"offsetY\":100,\"spacing\":30}");

        assertEquals(60f, row().getX(), 0f);
        assertEquals(100f, row().getY(), 0f);
        assertEquals(exit().getWidth() + 30f, store().getX(), 0f);
    }

    @Test
    public void clicksAreSentToGameManager() {
        config("{\"visible\":true}");

        exit().performClick();
        store().performClick();

        // Each click sends one message to GameManager.OnClickFloatActionButton, in click order.
        assertEquals(List.of(UNITY_EXIT, UNITY_STORE), logged("UnityPlayer"));
    }

    @Test
    public void malformedJsonLeavesOverlayAsItWas() {
        // A malformed first config builds nothing at all.
        config("{visible");
        assertNull(exit());

        config("{\"visible\":true,\"offsetX\":20,\"offsetY\":40}");
        // Both this truncated config and a btns value that is a string rather than an array are
        // rejected whole. The overlay stays visible at x 20. With the first bad config, that makes
        // three parse failures logged.
        config("{\"visible\":false,\"offsetX\":");
        config("{\"visible\":false,\"btns\":\"Exit\"}");

        assertEquals(View.VISIBLE, overlay().getVisibility());
        assertEquals(20f, row().getX(), 0f);
        assertEquals(3, logged("CreateBackButtonHelper").stream()
                .filter(message -> message.startsWith("Failed to parse JSON")).count());
    }

    @Test
    public void dragMovesRowByTravelClampsBothButtonsOnScreenAndCancelsClick() {
        config("{\"visible\":true,\"offsetX\":20,\"offsetY\":40,\"spacing\":10}");

        // Dragging exit by (30, 20) moves the row from (20, 40) to (50, 60), and the drag sends no
        // click.
        drag(exit(), 30, 20);
        assertEquals(50f, row().getX(), 0f);
        assertEquals(60f, row().getY(), 0f);
        assertTrue(logged("UnityPlayer").isEmpty());

        drag(store(), 1000, -1000);
        // The row's width is exit, plus spacing 10, plus store. The clamp stops it where the
        // store's right edge meets 320 and its top meets 0.
        assertEquals(320 - (exit().getWidth() + 10 + store().getWidth()), row().getX(), 0f);
        assertEquals(0f, row().getY(), 0f);
    }
}
