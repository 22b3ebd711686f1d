/*
 * A progress dialog that swaps in a custom layout, optionally puts a caller-given message into it,
 * and sizes its window to that content. Back and outside taps dismiss it.
 */
package app.core;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.TextView;

import quavilia.hot.anime.girls.R;

/**
 * Nạp dialog
 */
public class LoadingDialog extends ProgressDialog {
    public String message = null;

    public LoadingDialog(Context context) {
        super(context);
    }

    /**
     * The message is applied only in onCreate, so it must be set before the first show.
     */
    public LoadingDialog(Context context, String msg) {
        super(context);
        this.message = msg;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        setContentView(R.layout.g_progressdialog);
        // If the layout has no tv_load_dialog view, the message is skipped without error.
        if (message != null) {
            TextView textView = findViewById(R.id.tv_load_dialog);
            if (textView != null) {
                textView.setText(message);
            }
        }
        // The attributes are changed after setContentView so the wrap-content size applies to the
        // new layout.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // The window sizes to its content.
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(params);
    }

    @Override
    public void show() {
        super.show();
    }
}
