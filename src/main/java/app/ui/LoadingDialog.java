/*
 * Shows a modal, non-cancelable waiting dialog and closes it either when dismiss is called or when
 * a timeout passes, which also shows a failure toast. One Handler, one current dialog and one
 * pending timeout task are shared by all methods, so each new showWithTimeout replaces the earlier
 * dialog and timer.
 */
package app.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.britezo.alphashow.R;

/**
 * 发送数据等待时的等待窗口
 */
public class LoadingDialog {
    private Dialog dialog;
    private Runnable timeoutTask;
    private Context context;

    private Handler handler;

    public LoadingDialog(Context context) {
        this.context = context;
        // The Handler binds to the constructing thread's Looper, so the object must be built on a
        // thread that has one, normally the main thread.
        handler = new Handler();
    }

    public void dismiss() {
        if (handler == null) {
            return;
        }

        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        if (timeoutTask != null) {
            // Removing the pending timeout stops the failure toast from appearing after a normal
            // dismissal.
            handler.removeCallbacks(timeoutTask);
        }
    }

    public void showWithTimeout(int milliseconds) {
        if (handler == null) {
            return;
        }
        // Cancelling the earlier timer first means only the most recent call's timeout can fire.
        if (timeoutTask != null) {
            handler.removeCallbacks(timeoutTask);
        }

        showDialog(context, R.layout.loading_process_dialog_anim);

        timeoutTask = new Runnable() {
            @Override
            public void run() {
                dismiss();
                Toast.makeText(context, R.string.send_failed_chao, Toast.LENGTH_LONG).show();
            }
        };
        // Example: showWithTimeout(3000) with no dismiss within three seconds closes the dialog
        // and shows the failure toast.
        handler.postDelayed(timeoutTask, milliseconds);
    }


    public void showDialog(final Context context, int layoutRes) {
        // A dialog still showing from an earlier call is closed before the field is replaced.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
        // The layout is set after show(), because showing an AlertDialog installs its own content,
        // which would replace a layout set earlier.
        dialog.setContentView(layoutRes);
    }
}
