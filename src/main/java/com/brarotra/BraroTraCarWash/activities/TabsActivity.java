/*
 * Hosts content screens in one container above a bar of tabs built from AppManager's menu items.
 * onCreate turns each menu item into a tab tagged with a MenuItem. A tap highlights that tab
 * through highlightSelectedTab and shows its screen through displayFragment, which finds the
 * screen class by name and swaps it into the container. onBackPressed first offers the press to
 * the shown screen by reflection. highlightSelectedTab relies on every child of the bar carrying a
 * MenuItem tag.
 */
package com.brarotra.BraroTraCarWash.activities;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brarotra.BraroTraCarWash.R;
import com.brarotra.BraroTraCarWash.utilities.AppManager;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Hosts every screen of the fragments package above a bottom bar of tabs built from the menu
 * items.
 */
public class TabsActivity extends BaseActivity {

    /**
     * Gets one tab per menu item in onCreate; getBottomButtonBar hands it to other code.
     */
    LinearLayout bottomButtonBar;

    /**
     * The tag of each tab in the bottom bar.
     */
    public static class MenuItem {
        /**
         * Compared in highlightSelectedTab to decide which tab is highlighted.
         */
        private final String menuItemId;
        /**
         * Becomes the prefix of a class name in the fragments package when displayFragment runs.
         */
        private final String fragmentId;
        private final String title;

        public MenuItem(String menuItemId, String fragmentId, String title) {
            this.menuItemId = menuItemId;
            this.fragmentId = fragmentId;
            this.title = title;
        }

        public String getMenuItemId() {
            return menuItemId;
        }

        public String getFragmentId() {
            return fragmentId;
        }

        public String getTitle() {
            return title;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tabs);

        Log.i("INFO", "Inside TabsActivity onCreate...");

        bottomButtonBar = (LinearLayout) findViewById(R.id.bottom_button_bar);

        for (int index = 0; index < AppManager.getInstance().menuItems.length(); index++) {
            JSONObject item = AppManager.getInstance().menuItems.optJSONObject(index);
            // optString returns an empty string for a missing key, so an item without fragmentId
            // makes displayFragment look up "fragments." + "" + "Fragment", a class named just
            // Fragment.
            final MenuItem menuItem = new MenuItem(item.optString("menuItemId"), item.optString("fragmentId"), item.optString("title"));

            TextView label = new TextView(this);
            label.setText(menuItem.getTitle());
            label.setTextColor(Color.WHITE);
            label.setGravity(Gravity.CENTER);

            LinearLayout tab = new LinearLayout(this);
            tab.setGravity(Gravity.CENTER);
            // The tag lets highlightSelectedTab read each tab's menu item id back from the view.
            tab.setTag(menuItem);
            tab.addView(label);
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("INFO", "Pressed Tab [" + menuItem.getTitle() + "]");
                    v.playSoundEffect(SoundEffectConstants.CLICK);

                    highlightSelectedTab(menuItem.getMenuItemId());
                    displayFragment(menuItem.getFragmentId(), menuItem.getTitle(), false, null);
                }
            });
            // Width 0 with weight 1 gives every tab an equal share of the bar; four items, for
            // example, take a quarter each.
            bottomButtonBar.addView(tab, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        }

        // Only on a fresh start, because after a restore the fragment manager brings back the
        // shown screen itself; with no menu items there is no tab to click.
        if (savedInstanceState == null && bottomButtonBar.getChildCount() > 0) {
            bottomButtonBar.getChildAt(0).performClick();
        }
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getFragmentManager().findFragmentById(R.id.fragment_container);

        // A screen that handles back itself offers a public onBackPressed().
        if (fragment != null) {
            try {
                // getMethod finds only public methods, so a screen whose onBackPressed is not
                // public is treated as having none.
                fragment.getClass().getMethod("onBackPressed").invoke(fragment);
                return;
            } catch (NoSuchMethodException e) {
                Log.i("INFO", "No Back Handling in [" + fragment.getClass().getSimpleName() + "]");
            } catch (ReflectiveOperationException e) {
                // Any other reflective failure, including an exception thrown inside the screen's
                // own onBackPressed, comes out as an unchecked exception.
                throw new RuntimeException(e);
            }
        }

        super.onBackPressed();
    }

    public LinearLayout getBottomButtonBar() {
        return bottomButtonBar;
    }

    public void highlightSelectedTab(String menuItemId) {
        for (int index = 0; index < bottomButtonBar.getChildCount(); index++) {
            View tab = bottomButtonBar.getChildAt(index);
            // Uses an exact string match, so an id that matches no tab leaves every tab
            // unselected.
            boolean selected = ((MenuItem) tab.getTag()).getMenuItemId().equals(menuItemId);

            tab.setSelected(selected);
            // Both the selected state and the background are set on every tab, so the previous
            // highlight is always cleared.
            tab.setBackgroundColor(selected ? Color.rgb(0, 122, 255) : Color.rgb(40, 40, 40));
        }
    }

    /**
     * Shows the screen whose class is the id followed by "Fragment". An id with no such screen is
     * logged, and the current screen stays.
     */
    public void displayFragment(String id, String title, boolean includeBackButton, HashMap params) {
        Log.i("INFO", "Display Fragment [" + id + "], Title [" + title + "]");

        Fragment fragment;
        try {
            // newInstance needs a public no-argument constructor. For example, id
            // "CarWashVehicles" loads fragments.CarWashVehiclesFragment.
            fragment = (Fragment) Class.forName("com.brarotra.BraroTraCarWash.fragments." + id + "Fragment").newInstance();
        } catch (ReflectiveOperationException e) {
            Log.i("INFO", "No Screen for Fragment ID [" + id + "]");
            return;
        }

        Bundle arguments = new Bundle();
        arguments.putString("FRAGMENT_ID", id);
        arguments.putString("MENU_ITEM_TITLE", title);
        arguments.putBoolean("INCLUDE_BACK_BUTTON", includeBackButton);
        // A null map is stored as null under this key. HashMap is Serializable, so a map fits in
        // the bundle.
        arguments.putSerializable("BUNDLE_PARAMETERS_MAP", params);
        fragment.setArguments(arguments);

        // No back-stack entry is added, so back never returns to the previous screen through the
        // fragment manager. commit runs the swap later on the main thread.
        getFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commit();
    }
}
