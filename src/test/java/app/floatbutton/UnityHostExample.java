/*
 * The start: does Unity's part under Robolectric, which stands for the device. It builds an
 * activity, makes it Unity's current activity, creates BackButtonHelper, sends it each config in
 * the system property configs (a short sample when none is given), then taps each shown button
 * once, as a player would. Run it with: mvn -q test -Dtest=UnityHostExample
 */
package app.floatbutton;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    private static final String SAMPLE_CONFIGS = "["
            + "{\"visible\":true,\"offsetX\":20,\"offsetY\":40,\"spacing\":10},"
            + "{\"visible\":true,\"btns\":[\"Exit\",\"Store\"],\"offsetX\":60,\"offsetY\":100,\"spacing\":24}]";

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        BackButtonHelper helper = new BackButtonHelper(activity);

        JSONArray configs = new JSONArray(System.getProperty("configs", SAMPLE_CONFIGS));
        for (int i = 0; i < configs.length(); i++) {
            helper.setConfig(configs.get(i).toString());
            shadowOf(Looper.getMainLooper()).idle();
        }
        for (int id : new int[] {10000, 10001}) {
            View button = activity.findViewById(id);
            if (button != null && button.isShown()) {
                System.out.println("Tapping button " + id + " at x=" + button.getX());
                button.performClick();
            }
        }
    }
}
