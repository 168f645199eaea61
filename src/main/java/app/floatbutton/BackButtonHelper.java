/*
 * Shows a floating row of two image buttons (exit and store) over a Unity activity and reports
 * their clicks back to Unity. Unity calls setConfig with a JSON string, and the parsing and all
 * view work run on the UI thread. The first config builds the overlay using the offsets it
 * carries, later configs reposition it, and the visible flag shows or hides it. The btns list
 * decides which buttons are shown, and a hidden button is also locked against clicks. The row can
 * be dragged, and its horizontal clamp accounts for both button widths plus the spacing between
 * them.
 */
package app.floatbutton;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.unity3d.player.UnityPlayer;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.ui.DraggableLinearLayout;

public class BackButtonHelper {

    private final Activity activity;
    private final String packageName;
    private final Resources resources;

    private RelativeLayout baseLayout;
    private ImageView homeButton;
    private ImageView shopButton;

    /**
     * Each created button takes the next id, so btn_back gets 10000 and btn_shop gets 10001.
     */
    private int nextViewId = 10_000;

    /**
     * Set while a button is hidden by the btns list; its click handler then returns without
     * messaging Unity.
     */
    private boolean shopLocked = false;
    private boolean homeLocked = false;

    /**
     * Starts equal to buttons, so a first btns list of ["Exit","Store"] is treated as unchanged
     * and both buttons keep their default visibility.
     */
    private String[] lastButtons = new String[]{"Exit", "Store"};
    private String[] buttons = new String[]{"Exit", "Store"};

    /**
     * Captured only from the config that creates the layout and used by createLayout; savedSpacing
     * is reset to 0 once the deferred spacing pass has run.
     */
    private float savedOffsetX = 0f;
    private float savedOffsetY = 0f;
    private float savedSpacing = 0f;

    /**
     * Record the last values passed to applyLayoutOffsets; the drag clamp reads appliedSpacing.
     */
    private float appliedOffsetX = 0f;
    private float appliedOffsetY = 0f;
    private float appliedSpacing = 0f;

    public BackButtonHelper(Activity activity) {
        this.activity = activity;
        this.packageName = activity.getApplication().getPackageName();
        this.resources = activity.getResources();
    }

    private void showHomeButton() {
        homeLocked = false;
        setViewVisible(homeButton);
    }

    private void showShopButton() {
        shopLocked = false;
        setViewVisible(shopButton);
    }

    private void setViewVisible(ImageView view) {
        if (view != null) view.setVisibility(View.VISIBLE);
    }

    private void applyButtonOffsets(float offsetX, float offsetY, float spacing) {
        if (homeButton != null && shopButton != null) {
            applyLayoutOffsets(offsetX, offsetY, spacing);
        } else {
            Log.w("CreateBackButtonHelper", "applyButtonLayout: buttons are null");
        }
    }

    /**
     * The offsets move the parent row as a whole, while the spacing only repositions the buttons
     * inside it.
     */
    private void applyLayoutOffsets(float offsetX, float offsetY, float spacing) {
        View container = (View) homeButton.getParent();
        if (container != null) {
            container.setX(offsetX);
            container.setY(offsetY);
        }

        layoutButtons(spacing);

        appliedOffsetX = offsetX;
        appliedOffsetY = offsetY;
        appliedSpacing = spacing;
        Log.d("CreateBackButtonHelper", String.format("Button layout applied: offsetX=%.1f, offsetY=%.1f, spacing=%.1f", offsetX, offsetY, spacing));
    }

    /**
     * Width falls back from the laid-out width to an unconstrained measure and then to 100 dp. For
     * example, at density 2.75 the estimate is 275 px.
     */
    private void layoutButtons(float spacing) {
        int btnWidth = homeButton.getWidth();
        if (btnWidth <= 0) {
            int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            homeButton.measure(widthSpec, heightSpec);
            btnWidth = homeButton.getMeasuredWidth();
            if (btnWidth <= 0) {
                float density = resources.getDisplayMetrics().density;
                btnWidth = (int) (100 * density);
                Log.w("CreateBackButtonHelper", "Button width measurement failed, using estimated width: " + btnWidth);
            }
        }

        // The shop button starts one button width plus the spacing from the left; a width of 120
        // with spacing 20 puts it at x 140.
        float totalSpacing = btnWidth + spacing;

        homeButton.setX(0f);
        homeButton.setY(0f);
        shopButton.setX(totalSpacing);
        shopButton.setY(0f);
    }

    /**
     * A full-screen transparent layer added on top of the activity content; with clipping off, a
     * button row moved past its bounds is still drawn.
     */
    private RelativeLayout createContainerLayout() {
        RelativeLayout layout = new RelativeLayout(activity);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        activity.addContentView(layout, params);
        layout.setBackgroundColor(android.graphics.Color.TRANSPARENT);
        layout.setClipChildren(false);
        layout.setClipToPadding(false);
        return layout;
    }

    private LinearLayout createButtonLayout() {
        // The override depends on homeButton and shopButton, which are assigned while this row is
        // being filled below.
        DraggableLinearLayout layout = new DraggableLinearLayout(activity) {
            // Keeps both buttons, including the spacing between them, inside the screen width.
            @Override
            protected float clampX(float x) {
                if (homeButton == null || shopButton == null) {
                    return super.clampX(x);
                }

                int homeWidth = 0;
                if (homeButton.getWidth() > 0) {
                    homeWidth = homeButton.getWidth();
                } else if (homeButton.getMeasuredWidth() > 0) {
                    homeWidth = homeButton.getMeasuredWidth();
                }

                int shopWidth = 0;
                if (shopButton.getWidth() > 0) {
                    shopWidth = shopButton.getWidth();
                } else if (shopButton.getMeasuredWidth() > 0) {
                    shopWidth = shopButton.getMeasuredWidth();
                }

                if (homeWidth <= 0 || shopWidth <= 0) {
                    return super.clampX(x);
                }

                // Spacing comes from the last applied config. If that is 0, it is taken from the
                // current button positions: home at 0, shop at 150 and home width 120 give 30. A
                // negative result falls back to savedSpacing.
                float spacing = appliedSpacing;
                if (spacing == 0f) {
                    float homeX = homeButton.getX();
                    float shopX = shopButton.getX();
                    if (shopX > homeX) {
                        spacing = shopX - homeX - homeWidth;
                    }
                    if (spacing < 0f) {
                        spacing = savedSpacing;
                    }
                }
                // For example, 120 + 30 + 120 gives 270; on a 1080 px screen a requested x of 900
                // is pulled back to 810.
                int totalWidth = (int) (homeWidth + spacing + shopWidth);

                WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
                int screenW = 0;
                if (wm != null) {
                    DisplayMetrics metrics = new DisplayMetrics();
                    wm.getDefaultDisplay().getRealMetrics(metrics);
                    screenW = metrics.widthPixels;
                }

                // Without a known screen width the position is returned unclamped.
                if (screenW <= 0 || totalWidth <= 0) {
                    return x;
                }

                Log.d("CreateBackButtonHelper", String.format(
                        "clampX: x=%.1f, width=%d (homeWidth=%d, spacing=%.1f, shopWidth=%d), screenWidth=%d",
                        x, totalWidth, homeWidth, spacing, shopWidth, screenW));

                if (x < 0) {
                    return 0;
                }
                if (x + totalWidth > screenW) {
                    return screenW - totalWidth;
                }
                return x;
            }
        };

        // The assignments inside addView set the fields the clamp override reads; home is added
        // first, so it is the left child.
        layout.addView(homeButton = createButton("btn_back"));
        layout.addView(shopButton = createButton("btn_shop"));
        layout.setGravity(Gravity.LEFT | Gravity.TOP);
        layout.setPadding(0, 0, 0, 0);
        layout.setBackgroundColor(android.graphics.Color.TRANSPARENT);
        layout.setClipChildren(false);
        layout.setClipToPadding(false);
        return layout;
    }

    private ImageView createButton(String drawableName) {
        ImageView button = new ImageView(activity);
        // Looks the drawable up by name at run time; 0 means it is missing, and the button is
        // still added, just without an image.
        int iconId = resources.getIdentifier(drawableName, "drawable", packageName);
        if (iconId != 0) {
            button.setImageResource(iconId);
        } else {
            Log.w("CreateBackButtonHelper", "Drawable not found: " + drawableName);
        }
        button.setId(nextViewId++);
        return button;
    }

    /**
     * Posted from createLayout so it runs after the row has been queued for layout, when a real
     * button width may be available.
     */
    private void reapplySpacing() {
        layoutButtons(savedSpacing);
        savedSpacing = 0f;
    }

    private void onHomeClick(View view) {
        Log.d("CreateBackButtonHelper", "onClick: homeBtn");
        if (homeLocked) {
            Log.d("CreateBackButtonHelper", "onClick: homeBtn is locked");
            return;
        }
        sendUnityMessage("ClickExit");
    }

    private void onShopClick(View view) {
        Log.d("CreateBackButtonHelper", "onClick: shopBtn");
        if (shopLocked) {
            Log.d("CreateBackButtonHelper", "onClick: shopBtn is locked");
            return;
        }
        sendUnityMessage("ClickStore");
    }

    /**
     * Unity may call this off the UI thread, so the work is posted through UnityPlayer's current
     * activity.
     */
    public void setConfig(String jsonStr) {
        UnityPlayer.currentActivity.runOnUiThread(() -> applyConfigJson(jsonStr));
    }

    /**
     * Keys default to visible=false, no btns change and zero offsets and spacing. The layout is
     * created before the visibility check, so even a hidden first config builds it. On the first
     * config, createLayout already applied the offsets, so applyButtonOffsets is skipped.
     * Malformed JSON is only logged and leaves the overlay as it was.
     */
    private void applyConfigJson(String jsonStr) {
        try {
            JSONObject json = new JSONObject(jsonStr);
            boolean isVisible = json.optBoolean("visible", false);

            String[] newBtns = null;
            if (json.has("btns")) {
                JSONArray arr = json.getJSONArray("btns");
                newBtns = new String[arr.length()];
                for (int i = 0; i < arr.length(); i++) {
                    newBtns[i] = arr.getString(i);
                }
            }

            float offsetX = (float) json.optDouble("offsetX", 0);
            float offsetY = (float) json.optDouble("offsetY", 0);
            float spacing = (float) json.optDouble("spacing", 0);

            boolean isFirstCreate = (baseLayout == null);

            if (baseLayout == null) {
                Log.d("CreateBackButtonHelper", "Creating base layout");
                savedOffsetX = offsetX;
                savedOffsetY = offsetY;
                savedSpacing = spacing;
                createLayout();
            }

            if (!isVisible) {
                hideLayout();
                return;
            }

            if (newBtns != null) {
                buttons = newBtns;
                refreshButtonState();
            }

            if (!isFirstCreate) {
                applyButtonOffsets(offsetX, offsetY, spacing);
            }
            showLayout();

        } catch (JSONException e) {
            Log.e("CreateBackButtonHelper", "Failed to parse JSON: " + jsonStr, e);
        }
    }

    private void lockHomeButton() {
        homeLocked = true;
        setViewHidden(homeButton);
    }

    private void lockShopButton() {
        shopLocked = true;
        setViewHidden(shopButton);
    }

    private void setViewHidden(ImageView view) {
        if (view != null) view.setVisibility(View.GONE);
    }

    /**
     * Compares the lists by content and returns early if nothing changed. Otherwise it hides and
     * locks both buttons, then shows each one the list names. An empty list leaves both hidden,
     * and duplicates are harmless.
     */
    private void refreshButtonState() {
        if (baseLayout == null) {
            Log.e("CreateBackButtonHelper", "refreshBtnState: mBaseLayout is null");
            return;
        }

        if (Arrays.equals(lastButtons, buttons)) {
            return;
        }

        lockShopButton();
        lockHomeButton();

        for (String btn : buttons) {
            switch (btn) {
                case "Exit":
                    showHomeButton();
                    break;
                case "Store":
                    showShopButton();
                    break;
                default:
                    Log.w("CreateBackButtonHelper", "Unknown button: " + btn);
                    break;
            }
        }

        // Stores the same array reference, so the next config's new array is compared against this
        // content.
        lastButtons = buttons;
    }

    /**
     * Sends a payload such as {"result":"ClickExit"} to the GameManager object's
     * OnClickFloatActionButton method.
     */
    private void sendUnityMessage(String result) {
        JSONObject json = new JSONObject();
        try {
            json.put("result", result);
            UnityPlayer.UnitySendMessage("GameManager", "OnClickFloatActionButton", json.toString());
        } catch (JSONException e) {
            Log.e("CreateBackButtonHelper", "Failed to send Unity message", e);
        }
    }

    public void showLayout() {
        if (baseLayout != null) {
            baseLayout.setVisibility(View.VISIBLE);
            // Raised to the front so content views added to the activity afterwards do not cover
            // the overlay.
            baseLayout.bringToFront();
        } else {
            Log.e("CreateBackButtonHelper", "showLayout: mBaseLayout == null");
        }
    }

    /**
     * Repeat calls return early, so the buttons and listeners are created only once.
     */
    public void createLayout() {
        if (baseLayout != null) {
            Log.d("CreateBackButtonHelper", "mBaseLayout != null, mBaseLayout already created");
            return;
        }

        baseLayout = createContainerLayout();
        LinearLayout buttonLayout = createButtonLayout();

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        baseLayout.addView(buttonLayout, params);

        // A saved offset of exactly 0 on both axes leaves the row at its aligned top-left
        // position.
        if (savedOffsetX != 0 || savedOffsetY != 0) {
            buttonLayout.setX(savedOffsetX);
            buttonLayout.setY(savedOffsetY);
        }

        if (savedSpacing != 0) {
            buttonLayout.post(this::reapplySpacing);
        } else {
            homeButton.setX(0f);
            shopButton.setX(0f);
        }

        homeButton.setOnClickListener(this::onHomeClick);
        shopButton.setOnClickListener(this::onShopClick);
    }

    public void hideLayout() {
        if (baseLayout != null) {
            // INVISIBLE keeps the layer in the layout, so a later showLayout restores it without
            // recomputing positions.
            baseLayout.setVisibility(View.INVISIBLE);
        } else {
            Log.e("CreateBackButtonHelper", "hideLayout: mBaseLayout == null");
        }
    }
}
