/*
 * Shows a short toast, cancelling the previous one first so rapid calls replace rather than queue
 * messages.
 */
package app.ui;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {
    private static Toast toast;

    public static void show(Context context, String tip) {
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(context, tip, Toast.LENGTH_SHORT);
        toast.show();
    }
}
