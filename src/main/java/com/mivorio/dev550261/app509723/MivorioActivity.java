package com.mivorio.dev550261.app509723;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * Base of the app's screens: sets the layout, puts up the Toolbar with its title and Up arrow,
 * and calls the screens' hooks once they are created.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    private static final String TAG = "MivorioActivity";
    private static final long DELAYED_AD_LOAD_MILLIS = 3000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Tells whether a screen has a home screen to go Up to: the home screen lists it.
     */
    public static class ParentChecker {

        public boolean isReachable(MivorioActivity activity, String style) {
            String[] classNames = activity.getParentClassNamesArray();
            if (classNames == null || classNames.length == 0) {
                return false;
            }
            return Arrays.asList(classNames).contains(activity.getClass().getName())
                    && activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName()) != null;
        }
    }

    /** Inflates the screen's layout; called from onCreate before anything looks up a view. */
    protected abstract void setContentView();

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return "";
    }

    /** Called once, some time after creation, to try loading the ad again. */
    public void onDelayedAdLoad() {
    }

    /** Called once the screen is created; -1 means no colour is known. */
    protected void onToolbarSwatchReady(int toolbarColor, int titleTextColor) {
    }

    protected Intent getHomeIntent() {
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (intent == null) {
            intent = new Intent();
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("HomeAsUp", true);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NetworkState.init(getApplicationContext());
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable()
                        || getIntent().getBooleanExtra("HomeAsUp", false));
            }
        }
        Log.i(TAG, "screen " + getActivityTypeForAnalytics() + " " + getActivityTitleForAnalytics());
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(-1, -1);
        handler.postDelayed(delayedAdLoad, DELAYED_AD_LOAD_MILLIS);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    protected void setToolbarTitle(int stringResId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(stringResId);
        } else {
            setTitle(stringResId);
        }
    }

    /** The base has no common menu items of its own, so addBaseItems adds nothing. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (isParentReachable()) {
                startActivity(getHomeIntent());
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
