/*
 * Stand-in for the support library's alert dialog and its builder under their shrunk names,
 * handing the work to the framework's AlertDialog.
 */
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;

public class d {
    private final android.app.AlertDialog dialog;

    d(android.app.AlertDialog dialog) {
        this.dialog = dialog;
    }

    public Window getWindow() {
        return dialog.getWindow();
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        dialog.setOnDismissListener(listener);
    }

    public void show() {
        dialog.show();
    }

    public static class a {
        private final android.app.AlertDialog.Builder builder;

        public a(Context context) {
            builder = new android.app.AlertDialog.Builder(context);
        }

        public a(Context context, int theme) {
            builder = new android.app.AlertDialog.Builder(context, theme);
        }

        //title
        public a a(CharSequence title) {
            builder.setTitle(title);
            return this;
        }

        //message
        public a a(int messageId) {
            builder.setMessage(messageId);
            return this;
        }

        public a b(CharSequence message) {
            builder.setMessage(message);
            return this;
        }

        //icon
        public a b(int iconId) {
            builder.setIcon(iconId);
            return this;
        }

        //custom view
        public a b(View view) {
            builder.setView(view);
            return this;
        }

        //positive button
        public a a(int textId, DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(textId, listener);
            return this;
        }

        public a a(CharSequence text, DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(text, listener);
            return this;
        }

        //negative button
        public a b(int textId, DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(textId, listener);
            return this;
        }

        public a b(CharSequence text, DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(text, listener);
            return this;
        }

        //neutral button
        public a c(CharSequence text, DialogInterface.OnClickListener listener) {
            builder.setNeutralButton(text, listener);
            return this;
        }

        //create the dialog
        public d b() {
            return new d(builder.create());
        }

        //create and show the dialog
        public d c() {
            d dialog = b();
            dialog.show();
            return dialog;
        }
    }
}
