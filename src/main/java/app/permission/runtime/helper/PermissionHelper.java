package app.permission.runtime.helper;

import android.app.Activity;

public class PermissionHelper {
    public interface Callback {
        void onPermissionResult(int requestCode);
    }

    public static void request(Activity activity, int requestCode, Callback callback) {
    }

    public static void handleResult(Activity activity, int requestCode, String[] permissions, int[] grantResults, Callback callback) {
    }
}
