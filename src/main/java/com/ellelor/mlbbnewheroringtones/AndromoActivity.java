/*
 * Base for the app's screens. onCreate runs the subclass's setContentView() hook, then hides the
 * action bar when isToolbarEnabled() is false and shows its Up arrow when isParentReachable() is
 * true. Up resolves the first class in getParentClassNamesArray() that PackageManager finds as an
 * activity of this app, and returns to it on top of any existing instance. The other protected
 * methods are defaults that subclasses override.
 */
package com.ellelor.mlbbnewheroringtones;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content through the screen's setContentView() hook, titles the
 * action bar and offers Up navigation to the parent that getParentClassNamesArray() names.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen can go up to one of its parents: a parent is reachable when it is an
     * activity of this app.
     */
    public static class ParentChecker {

        public ParentChecker() {
        }

        public boolean isReachable(Activity activity, String style) {
            // True when at least one named parent resolves, so a non-AndromoActivity or an empty
            // parent list gives false.
            return getParentClass(activity) != null;
        }
    }

    private static String getParentClass(Activity activity) {
        if (activity instanceof AndromoActivity) {
            String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
            if (parents != null) {
                for (String parent : parents) {
                    try {
                        // ComponentName pairs this app's package with the class name as given, and
                        // getActivityInfo throws NameNotFoundException when no such activity is
                        // declared. Names are tried in order: for {B, C} with only C declared, the
                        // result is C.
                        activity.getPackageManager().getActivityInfo(new ComponentName(activity, parent), 0);
                        return parent;
                    } catch (PackageManager.NameNotFoundException e) {
                        // not this one; try the next parent
                    }
                }
            }
        }
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (!isToolbarEnabled()) {
                actionBar.hide();
            }
            // The base isParentReachable() is false, so the arrow appears only for subclasses that
            // override it.
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    /** Sets the screen's content view; called from onCreate. */
    protected abstract void setContentView();

    protected void setToolbarTitle(int stringRes) {
        setTitle(stringRes);
    }

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaultItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            String parent = getParentClass(this);
            if (parent != null) {
                Intent intent = new Intent().setClassName(this, parent);
                // CLEAR_TOP with SINGLE_TOP brings an existing parent instance forward and drops
                // the screens above it, rather than stacking a new copy; finish() then closes this
                // screen.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
                return true;
            }
        }
        // Other items, and Home with no resolvable parent, go to the default handling.
        return super.onOptionsItemSelected(item);
    }

    protected String getActivityTitleForAnalytics() {
        // getTitle() may be null, which String.valueOf turns into the text "null".
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return "";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected void onToolbarSwatchReady(int textColor, int backgroundColor) {
    }

    public boolean onUserLeaveHintDummy() {
        return false;
    }
}
