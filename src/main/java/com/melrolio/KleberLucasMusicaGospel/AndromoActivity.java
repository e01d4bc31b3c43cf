package com.melrolio.KleberLucasMusicaGospel;

import android.app.Activity;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * Base of the app's screens: a screen supplies its layout through setContentView(), and gets the
 * toolbar set up as its action bar, its title, and hooks for the toolbar colours and delayed ads.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Tells whether a parent screen can be reached from a screen, for the Up button. */
    public static class ParentChecker {
        public boolean isReachable(Activity activity, String theme) {
            // The activity must be an AndromoActivity, or the cast throws. A parent counts as
            // reachable when at least one parent class name is given, whatever the theme.
            String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
            return parents != null && parents.length > 0;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subclass's layout has to be in place before the toolbar lookup below, or
        // findViewById finds no toolbar.
        setContentView();
        // Off by default, so a screen gets no support action bar unless it opts in.
        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                if (getSupportActionBar() != null) {
                    // Up shows only on screens that are not detail screens and that report a
                    // reachable parent.
                    getSupportActionBar().setDisplayHomeAsUpEnabled(!isDetailActivity() && isParentReachable());
                }
                TypedValue value = new TypedValue();
                // -1 stands for a theme without colorPrimary. The icon colour passed on is always
                // -1 from here.
                final int color = getTheme().resolveAttribute(R.attr.colorPrimary, value, true) ? value.data : -1;
                // Posted, so the screen has built its views when it colours them.
                toolbar.post(new Runnable() {
                    @Override
                    public void run() {
                        onToolbarSwatchReady(color, -1);
                    }
                });
            }
        }
    }

    protected abstract void setContentView();

    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
        // Sets both the window title and the action bar title, so analytics read the same title
        // the bar shows.
        if (getSupportActionBar() != null) getSupportActionBar().setTitle(titleRes);
    }

    /** Lets the base add its own items after a screen inflated its menu. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addSearch) {
        return super.onCreateOptionsMenu(menu);
    }

    protected String getActivityTypeForAnalytics() { return ""; }

    protected String getActivityTitleForAnalytics() { return String.valueOf(getTitle()); }

    protected boolean getHandleCustomWindowColor() { return false; }

    protected boolean isToolbarEnabled() { return false; }

    protected boolean isDetailActivity() { return false; }

    protected boolean isParentReachable() { return false; }

    public String[] getParentClassNamesArray() { return new String[0]; }

    public void onDelayedAdLoad() {}

    /** The toolbar's colour and its icon colour, each -1 when not known. */
    protected void onToolbarSwatchReady(int toolbarColor, int iconColor) {}
}
