/*
 * Stand-in for the support library's activity delegate under its shrunk name. Its callers are
 * overrides of the same activity methods, so it works on the activity's window and never calls
 * those methods back.
 */
package android.support.v7.app;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

public class g {
    private final Activity activity;

    private g(Activity activity) {
        this.activity = activity;
    }

    //create the delegate; the framework calls the activity back itself, so no callback is kept
    public static g a(Activity activity, Object callback) {
        return new g(activity);
    }

    //the action bar
    public ActionBar a() {
        return new ActionBar(activity.getActionBar());
    }

    //set the content view
    public void a(View view) {
        activity.getWindow().setContentView(view);
    }

    public void a(View view, ViewGroup.LayoutParams params) {
        activity.getWindow().setContentView(view, params);
    }

    public void b(int layoutResId) {
        activity.getWindow().setContentView(layoutResId);
    }

    //add to the content view
    public void b(View view, ViewGroup.LayoutParams params) {
        activity.getWindow().addContentView(view, params);
    }

    //the menu inflater
    public MenuInflater b() {
        return new MenuInflater(activity);
    }

    //invalidate the options menu
    public void f() {
        activity.getWindow().invalidatePanelMenu(Window.FEATURE_OPTIONS_PANEL);
    }

    //the activity's life: the framework's window and action bar follow it by themselves
    public void a(Configuration newConfig) {
    }

    public void a(Bundle savedInstanceState) {
    }

    public void b(Bundle savedInstanceState) {
    }

    public void d() {
    }

    public void e() {
    }

    public void g() {
    }

    public void i() {
    }

    //the title: the framework's window shows it already
    public void a(CharSequence title) {
    }
}
