// Stand-in for the support library's AlertDialog builder, handing on to android.app.AlertDialog.Builder.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class AlertDialog {
    public static class Builder {
        private final android.app.AlertDialog.Builder builder;

        public Builder(Context context) {
            builder = new android.app.AlertDialog.Builder(context);
        }

        /** The title. */
        public Builder a(int titleId) {
            builder.setTitle(titleId);
            return this;
        }

        /** The message. */
        public Builder b(String message) {
            builder.setMessage(message);
            return this;
        }

        /** The content view. */
        public Builder a(View view) {
            builder.setView(view);
            return this;
        }

        /** The positive (OK) button; the listener gets DialogInterface.BUTTON_POSITIVE. */
        public Builder a(DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(android.R.string.ok, listener);
            return this;
        }

        /** The negative (Cancel) button; the listener gets DialogInterface.BUTTON_NEGATIVE. */
        public Builder b(DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(android.R.string.cancel, listener);
            return this;
        }

        public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
            builder.setOnCancelListener(listener);
            return this;
        }

        public android.app.AlertDialog create() {
            return builder.create();
        }
    }
}
