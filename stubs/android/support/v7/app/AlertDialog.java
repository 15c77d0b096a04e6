// Stand-in for the Android support library's AlertDialog (not served): the framework's android.app.AlertDialog, built by a Builder handing on to it.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;

/**
 * This dialog is a framework android.app.AlertDialog, whereas the library's AlertDialog extends
 * AppCompatDialog.
 */
public class AlertDialog extends android.app.AlertDialog {
    protected AlertDialog(Context context) { super(context); }

    public static class Builder {
        private final Context mContext;
        private CharSequence mMessage;
        private CharSequence mPositiveText;
        private DialogInterface.OnClickListener mPositiveListener;

        public Builder(Context context) { mContext = context; }

        public Builder setMessage(CharSequence message) { mMessage = message; return this; }
        public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            mPositiveText = text;
            mPositiveListener = listener;
            return this;
        }

        public AlertDialog create() {
            AlertDialog dialog = new AlertDialog(mContext);
            if (mMessage != null) dialog.setMessage(mMessage);
            if (mPositiveText != null) dialog.setButton(BUTTON_POSITIVE, mPositiveText, mPositiveListener);
            return dialog;
        }
    }
}
