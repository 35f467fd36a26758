package com.mivorio.dev842139.app1073056;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: lays out the content through the {@link #setContentView()} hook,
 * shows the action bar with its title and Up (to the first reachable parent screen),
 * and fires the delayed ad load once the screen has started.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /** Tells whether a screen's parent (its Up target) is a screen of this app. */
    public static class ParentChecker {
        public boolean isReachable(Activity activity, String style) {
            return findParent((MivorioActivity) activity) != null;
        }
    }

    static String findParent(MivorioActivity activity) {
        for (String className : activity.getParentClassNamesArray()) {
            try {
                activity.getPackageManager().getActivityInfo(new ComponentName(activity, className), 0);
                return className;
            } catch (PackageManager.NameNotFoundException e) {
                // not a screen of this app
            }
        }
        return null;
    }

    protected abstract void setContentView();

    protected boolean isParentReachable() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** Analytics hook (stand-in): no analytics service is part of this app, nothing is sent. */
    protected String getActivityTitleForAnalytics() {
        return null;
    }

    /** Analytics hook (stand-in): no analytics service is part of this app, nothing is sent. */
    protected String getActivityTypeForAnalytics() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
            } else {
                actionBar.hide();
            }
        }
        if (getHandleCustomWindowColor()) {
            getWindow().setStatusBarColor(getThemeColor(R.attr.colorPrimaryDark));
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(getThemeColor(R.attr.colorPrimary), -1);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    private int getThemeColor(int attr) {
        TypedValue value = new TypedValue();
        return getTheme().resolveAttribute(attr, value, true) ? value.data : -1;
    }

    protected void setToolbarTitle(int resId) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(resId);
        }
    }

    /** The toolbar's colours are known (-1 = none). */
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    }

    /** Called once after the screen has started, to (re)load its ad. */
    public void onDelayedAdLoad() {
    }

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean unused) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            String parent = findParent(this);
            if (parent != null) {
                Intent up = new Intent().setClassName(this, parent);
                up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(up);
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
