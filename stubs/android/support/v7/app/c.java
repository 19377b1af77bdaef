// Stand-in for the support library's AlertDialog under its obfuscated name c (builder a_2): a thin alias.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c extends AlertDialog {
    /** AlertDialog.Builder; a(OnCancelListener) is setOnCancelListener and c() is create(). */
    public static class a_2 extends AlertDialog.Builder {
        public a_2(Context context) {
            super(context);
        }

        @Override
        public a_2 a(int titleId) {
            super.a(titleId);
            return this;
        }

        @Override
        public a_2 b(String message) {
            super.b(message);
            return this;
        }

        @Override
        public a_2 a(View view) {
            super.a(view);
            return this;
        }

        @Override
        public a_2 a(DialogInterface.OnClickListener listener) {
            super.a(listener);
            return this;
        }

        @Override
        public a_2 b(DialogInterface.OnClickListener listener) {
            super.b(listener);
            return this;
        }

        public a_2 a(DialogInterface.OnCancelListener listener) {
            setOnCancelListener(listener);
            return this;
        }

        public android.app.AlertDialog c() {
            return create();
        }
    }
}
