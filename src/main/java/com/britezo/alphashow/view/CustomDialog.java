package com.britezo.alphashow.view;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.britezo.alphashow.R;

/**
 * Dialog-styled screen telling the user the badge is connected; a tap on OK closes it.
 * BluetoothLeService starts it only while visible is false.
 */
public class CustomDialog extends Activity {
    public static boolean visible = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_connected);
        visible = true;
        findViewById(R.id.tv_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        visible = false;
        super.onDestroy();
    }
}
