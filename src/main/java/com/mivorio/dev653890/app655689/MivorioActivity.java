package com.mivorio.dev653890.app655689;

import android.app.Activity;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the playlist screens: an AppCompatActivity whose onCreate lets the screen set its
 * layout through the no-arg setContentView() hook, then makes the layout's R.id.toolbar the
 * support action bar. The screens override the hooks below; the analytics hooks report nowhere.
 */
public class MivorioActivity extends AppCompatActivity {

    /** Time after onCreate at which onDelayedAdLoad runs. */
    private static final long AD_LOAD_DELAY_MILLIS = 1000L;

    private final Handler handler = new Handler();

    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null && isParentReachable()) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
            }
        }
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
    }

    /** Once the screen's onCreate has run, hands it the toolbar colour (colorPrimary). */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled()) {
            TypedArray a = obtainStyledAttributes(new int[]{R.attr.colorPrimary});
            int color = a.getColor(0, -1);
            a.recycle();
            // -1 as second argument: the screen takes its control colours from its theme.
            onToolbarSwatchReady(color, -1);
        }
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /** Up goes back to the parent, which started this screen. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Sets the screen's layout; called by onCreate before the toolbar is looked up. */
    protected void setContentView() {
    }

    /** True shows the Up arrow on the toolbar. */
    protected boolean isParentReachable() {
        return false;
    }

    /** Class names of the screens this one may have been started from. */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected String getActivityTypeForAnalytics() {
        return null;
    }

    protected String getActivityTitleForAnalytics() {
        return null;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Called once the toolbar colour is known: background is the toolbar colour (-1 when unknown),
     * foreground -1 means the screen resolves its control colours from its theme.
     */
    protected void onToolbarSwatchReady(int background, int foreground) {
    }

    /** Called a little after onCreate, when ads may be loaded. */
    public void onDelayedAdLoad() {
    }

    public void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /** The screens add their own items; there are no common ones, so the menu just shows. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean withCommonItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /** Tells whether a screen has a parent screen to go up to. */
    public static class ParentActivityHelper {

        /**
         * True when one of the activity's parent class names names another class that exists.
         * style is the look the caller is drawn in; every screen here shares one, so it does not
         * narrow the choice.
         */
        public boolean isParentReachable(Activity activity, String style) {
            if (!(activity instanceof MivorioActivity)) {
                return false;
            }
            String[] names = ((MivorioActivity) activity).getParentClassNamesArray();
            if (names == null) {
                return false;
            }
            for (String name : names) {
                if (name == null || name.equals(activity.getClass().getName())) {
                    continue;
                }
                try {
                    Class.forName(name);
                    return true;
                } catch (ClassNotFoundException e) {
                    // not in this build: try the next name
                }
            }
            return false;
        }
    }
}
