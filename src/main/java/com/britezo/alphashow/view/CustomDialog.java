package com.britezo.alphashow.view;

import android.app.Activity;

public class CustomDialog extends Activity {
    public static boolean visible = false;
}
