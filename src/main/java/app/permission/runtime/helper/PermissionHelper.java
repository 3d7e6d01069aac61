package app.permission.runtime.helper;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * Asks for the permissions a BLE scan and connection need, and calls back once all are granted.
 */
public class PermissionHelper {
    public interface Callback {
        void onPermissionResult(int requestCode);
    }

    // From API 31 scanning and connecting have their own permissions; below, a scan needs location.
    private static String[] blePermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};
        }
        return new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
    }

    /**
     * Calls back at once when everything is granted; otherwise the answer arrives in the
     * activity's onRequestPermissionsResult, which passes it to handleResult.
     */
    public static void request(Activity activity, int requestCode, Callback callback) {
        String[] permissions = blePermissions();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, permissions, requestCode);
                return;
            }
        }
        callback.onPermissionResult(requestCode);
    }

    /**
     * An empty result means the request was cancelled, which counts as refused.
     */
    public static void handleResult(Activity activity, int requestCode, String[] permissions, int[] grantResults, Callback callback) {
        if (grantResults.length == 0) {
            return;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        callback.onPermissionResult(requestCode);
    }
}
