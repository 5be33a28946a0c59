/*
 * Stand-in for the support library's AppCompatDelegate. Its callers are overrides of the same
 * activity methods, so it works on the activity's window and never calls those methods back.
 */
package android.support.v7.app;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

public class AppCompatDelegate {
    private final Activity activity;

    private AppCompatDelegate(Activity activity) {
        this.activity = activity;
    }

    //the framework calls the activity back itself, so no callback is kept
    public static AppCompatDelegate create(Activity activity, Object callback) {
        return new AppCompatDelegate(activity);
    }

    public ActionBar getSupportActionBar() {
        return new ActionBar(activity.getActionBar());
    }

    public void setContentView(View view) {
        activity.getWindow().setContentView(view);
    }

    public void setContentView(View view, ViewGroup.LayoutParams params) {
        activity.getWindow().setContentView(view, params);
    }

    public void setContentView(int layoutResId) {
        activity.getWindow().setContentView(layoutResId);
    }

    public void addContentView(View view, ViewGroup.LayoutParams params) {
        activity.getWindow().addContentView(view, params);
    }

    public MenuInflater getMenuInflater() {
        return new MenuInflater(activity);
    }

    public void invalidateOptionsMenu() {
        activity.getWindow().invalidatePanelMenu(Window.FEATURE_OPTIONS_PANEL);
    }

    //the activity's life: the framework's window and action bar follow it by themselves
    public void onConfigurationChanged(Configuration newConfig) {
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onPostCreate(Bundle savedInstanceState) {
    }

    public void onStop() {
    }

    public void onPostResume() {
    }

    public void onDestroy() {
    }

    public void installViewFactory() {
    }

    //the title: the framework's window shows it already
    public void setTitle(CharSequence title) {
    }
}
