/*
 * Runs the main screen of an LED sign controller: it binds the Bluetooth LE service, reconnects to
 * the last saved device address, and keeps an on-screen simulated LED panel in step with the
 * device's power, brightness and speed. State is shared through static fields of BleSessionState
 * and SimulationLED, which both user actions (the switch and the two seek bars) and device
 * broadcasts update. onCreate measures the screen, sizes the preview, finds views and registers
 * the status receiver. onResume redraws from the shared session state. Stored text items are
 * rendered into byte grids by updateLedFrames for the preview to play.
 */
package com.britezo.alphashow.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.britezo.alphashow.R;
import com.britezo.alphashow.bluetooths.oldbluetooths.BleSessionState;
import com.britezo.alphashow.bluetooths.oldbluetooths.BluetoothLeService;
import com.britezo.alphashow.view.SimulationLED;

import app.permission.runtime.helper.PermissionHelper;
import app.db.TextDao;
import app.core.base.font.FontRenderer;
import app.model.ByteGrid;
import app.model.TextItem;
import app.prefs.SharedPrefs;

import java.util.ArrayList;
import java.util.List;

public class HomeActivity extends AppCompatActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener,
        ActivityCompat.OnRequestPermissionsResultCallback, PermissionHelper.Callback {
    /**
     * Set in onCreate from the display metrics before computeLedLayout reads it to turn a 60 dp
     * margin into pixels.
     */
    public static float density;                                        //屏幕密度
    /**
     * One-based level of whichever seek bar moved last: progress 0 gives 1. onStopTrackingTouch
     * reads it for both the brightness and the speed bar.
     */
    private int progressLevel = 1;                                    // 进度条的层级
    private RelativeLayout searchLayout;                            // 搜索界面
    private RelativeLayout switchLayout;                            // 开关界面
    private LinearLayout ledBgLayout;                            // LED背景
    private ImageView switchImage;                                    // 开关按钮
    private ImageView editButton;                                    // 编辑按钮
    private SeekBar brightnessBar, speedBar;                        // 亮度,速度条
    private Context context;
    private Intent intent;
    private Toast toast;
    private float screenWidth;
    /**
     * Store whose loadAll() supplies the text items that updateLedFrames renders into the preview.
     */
    private TextDao ledDataStore;

    // 八组颜色
    private String[] ledColors = {"#990000", "#b30000", "#cc0000", "#e50000", "#ff0000", "#ff1a1a", "#ff3333", "#ff4c4c"};

    /**
     * 绑定监听器
     */
    private void bindListeners() {
        searchLayout.setOnClickListener(this);
        switchLayout.setOnClickListener(this);
        editButton.setOnClickListener(this);
        brightnessBar.setOnSeekBarChangeListener(this);
        speedBar.setOnSeekBarChangeListener(this);
    }

    private void connectSavedAddress() {
        // Runs only from onServiceConnected, so the service is already bound. An empty stored
        // address or a null service skips the connect.
        String lastAddress = SharedPrefs.readString(context, "MyAddress");

        if (!lastAddress.equals("") && BleSessionState.service != null)
            BleSessionState.service.connect(lastAddress);
    }


    private void initViews() {
        //显示屏高度
        ledBgLayout = findViewById(R.id.rl_led_bg);
        ViewGroup.LayoutParams params = ledBgLayout.getLayoutParams();
        // The preview is 62.5% as tall as the screen is wide, e.g. a 1080 px wide screen gives a
        // height of 675 px.
        int height = (int) (screenWidth * 625 / 1000);
        params.height = height;
        ledBgLayout.setLayoutParams(params);

        searchLayout = findViewById(R.id.rl_search);
        switchLayout = findViewById(R.id.rl_swich);

        editButton = findViewById(R.id.iv_edit_rev);
        switchImage = findViewById(R.id.iv_swich);

        brightnessBar = findViewById(R.id.seekbar_b); // 亮度
        speedBar = findViewById(R.id.seekbar_s); // 速度
    }

    /**
     * The binder arrives asynchronously after bindBleService. The service it wraps is stored in
     * the static BleSessionState.service, which the rest of the app uses to reach the device.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            BleSessionState.service = ((BluetoothLeService.LocalBinder) service).getService();

            // finish() does not return, so connectSavedAddress below still runs.
            if (!BleSessionState.service.initialize())
                finish();

            connectSavedAddress();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Nulling the shared reference makes connectSavedAddress skip connecting until the
            // service is bound again.
            BleSessionState.service = null;
        }
    };

    /**
     * 绑定蓝牙服务
     */
    public void bindBleService() {
        // BIND_AUTO_CREATE starts the service if it is not running. The result comes later through
        // serviceConnection, not from this call.
        bindService(new Intent(context, BluetoothLeService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * 计算实时LED显示
     */
    private void computeLedLayout() {
        float rem = 60 * density;
        // The available width is the screen width minus a 60 dp margin, e.g. 1080 px at density 3
        // leaves 900 px.
        float wd = screenWidth - rem;
        System.out.println("width-------->" + screenWidth + "           wd-------->" + wd + "");

        // The width is divided among dotCount dots of two radii each plus dotCount - 1 gaps of
        // dotSpacingX, then 0.5 px is taken off. For example, with dotCount 32 and dotSpacingX 1,
        // a width of 900 gives 900 / 95 - 0.5 ≈ 8.97.
        SimulationLED.dotRadius = (float) (wd / (SimulationLED.dotCount * 2 + (SimulationLED.dotCount - 1) * SimulationLED.dotSpacingX)) - 0.5f;
        // The wider the area, the smaller the divisor: 900 px falls in the middle band and gets 8.
        // Below 600 px, curveDivisor and dotSpacingY keep their current values.
        if (wd >= 1200) {
            SimulationLED.curveDivisor = 6f;
        } else if (wd > 800 && wd < 1200) {
            SimulationLED.curveDivisor = 8f;
        } else if (wd >= 600 && wd <= 800) {
            SimulationLED.curveDivisor = 15f;
            SimulationLED.dotSpacingY = 1.2f;
        }
    }

    /**
     * 恢复LED保存的值
     */
    private void restoreLedState() {
        // Device size 0x30 gets the alternate background. Every other value gets the default one.
        if (BleSessionState.deviceSize == 0x30) {
            ledBgLayout.setBackgroundResource(R.drawable.led_bg2);
        } else {
            ledBgLayout.setBackgroundResource(R.drawable.led_bg);
        }
        if (BleSessionState.screenOn == 1) {
            switchImage.setImageDrawable(getResources().getDrawable(R.drawable.swich_on));
            updateLedFrames(true);
        } else {
            switchImage.setImageDrawable(getResources().getDrawable(R.drawable.swich_off));
            updateLedFrames(false);
        }

        // Seek bars are zero-based while session levels start at 1, so level n sets progress n -
        // 1. ledColors runs from dark to bright red, so brightness 1 picks the darkest shade and 8
        // the brightest.
        brightnessBar.setProgress(BleSessionState.brightness - 1);
        speedBar.setProgress(BleSessionState.speed - 1);
        // A higher speed gives a shorter delay: speed 8 gives 30 and speed 1 gives 240.
        SimulationLED.scrollDelay = (9 - BleSessionState.speed) * 30;
        SimulationLED.ledColor = ledColors[BleSessionState.brightness - 1];
    }

    private void showToast(String content) {
        // Cancelling the previous toast replaces it at once, instead of queueing one toast behind
        // another on repeated taps.
        if (toast != null) {
            toast.cancel();
        }

        toast = Toast.makeText(context, content, Toast.LENGTH_SHORT);
        toast.show();
    }


    /**
     * 接收设备状态广播
     */
    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action checks are independent ifs, so each broadcast is compared with all four
            // actions.
            String action = intent.getAction();

            if (action.equals("com.example.bluetooth.le.ACTION_GATT_CONNECTED")) {
                // On connect, as in restoreLedState, only device type 0x30 gets led_bg2.
                if (BleSessionState.deviceSize == 0x30) {
                    ledBgLayout.setBackgroundResource(R.drawable.led_bg2);
                } else {
                    ledBgLayout.setBackgroundResource(R.drawable.led_bg);
                }
            }

            if (action.equals(BleSessionState.screenAction)) {
                // 0x01 means on. Any other value, including a missing extra that defaults to 0x00,
                // turns the switch and the preview off.
                int value = intent.getIntExtra("value", 0x00);
                if (value == 0x01) { // 开
                    switchImage.setImageDrawable(getResources().getDrawable(R.drawable.swich_on));
                    updateLedFrames(true);
                } else { // 关
                    switchImage.setImageDrawable(getResources().getDrawable(R.drawable.swich_off));
                    updateLedFrames(false);
                }
            }

            if (action.equals(BleSessionState.speedAction)) {
                int value = intent.getIntExtra("value", 0x00);
                speedBar.setProgress(value - 1);
                SimulationLED.scrollDelay = (9 - value) * 30;
            }

            if (action.equals(BleSessionState.brightnessAction)) {
                int value = intent.getIntExtra("value", 0x00);
                brightnessBar.setProgress(value - 1);
                // The range check keeps ledColors from being indexed outside its eight entries.
                // The seek bar is moved whatever the value.
                if (value >= 1 && value <= ledColors.length) {
                    SimulationLED.ledColor = ledColors[value - 1];
                }
            }
        }
    };

    public byte[][] renderText(String txt, int gap) {
        FontRenderer renderer = new FontRenderer(context);
        return renderer.render(txt, "ASC", gap, 6, 8, 8, SimulationLED.dotCount);
    }

    public void updateLedFrames(boolean force) {
        // Turning the preview off just drops the frame list. Nothing is read from the text store.
        if (!force) {
            SimulationLED.frameList = null;
            return;
        }

        List<TextItem> ledText = ledDataStore.loadAll();
        SimulationLED.frameList = new ArrayList<>();
        // Items are added one by one until the first checked item appears. Then the list is
        // cleared and only checked items are added from there on. For example, A, B(checked), C,
        // D(checked) ends as B, D; with no checked item, every item stays.
        if (ledText.size() > 0) {
            boolean usePartial = false;
            for (int i = 0; i < ledText.size(); i++) {
                TextItem item = ledText.get(i);
                if (!usePartial) {
                    ByteGrid tmp = new ByteGrid();
                    tmp.setData(renderText(item.getText(), item.getPattern()));
                    // The item's pattern is used both as the render gap and as the grid size.
                    tmp.setSize(item.getPattern());
                    SimulationLED.frameList.add(tmp);
                }
                if (item.getChecked() == 1) {
                    if (!usePartial) {
                        SimulationLED.frameList.clear();
                        usePartial = true;
                    }

                    ByteGrid tmp = new ByteGrid();
                    tmp.setData(renderText(item.getText(), item.getPattern()));
                    tmp.setSize(item.getPattern());
                    SimulationLED.frameList.add(tmp);
                }
            }
        } else {
            // An empty store falls back to a single welcome message with gap and size 1.
            ByteGrid tmp = new ByteGrid();
            tmp.setData(renderText("Hello,welcome to use Alpha Show!", 1));
            tmp.setSize(1);
            SimulationLED.frameList.add(tmp);
        }
    }

    public void requestScanPermission() {
        // 请求权限，回调结果会进入 onPermissionResult(int requestCode)
        PermissionHelper.request(this, 5, this);
    }

    @Override
    public void onPermissionResult(int requestCode) {
        // Only request code 5, the one sent by requestScanPermission, opens the scan screen once
        // permission is granted.
        switch (requestCode) {
            case 5:
                intent = new Intent(context, DevScanActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.activity_open, R.anim.activity_rx);
                break;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rl_search:
                requestScanPermission();
                break;
            case R.id.rl_swich:
                // screenOn 1 means on. The device command goes out before the local state and
                // preview follow.
                if (BleSessionState.screenOn == 1) {
                    BleSessionState.sendStop();
                    switchImage.setImageDrawable(getResources().getDrawable(R.drawable.swich_off));
                    BleSessionState.screenOn = 0;
                    updateLedFrames(false);
                } else {
                    BleSessionState.sendStart();
                    switchImage.setImageDrawable(getResources().getDrawable(R.drawable.swich_on));
                    BleSessionState.screenOn = 1;
                    updateLedFrames(true);
                }
                break;
            case R.id.iv_edit_rev:  //编辑界面
                intent = new Intent(context, FontListActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.activity_open, R.anim.activity_rx);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        // 获取密度
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // 这是以像素为单位的屏幕宽度
        screenWidth = metrics.widthPixels;
        density = metrics.density; //显示屏的密度因子

        context = this;
        // The store must exist before any call to updateLedFrames, which first happens from
        // onResume through restoreLedState.
        ledDataStore = TextDao.getInstance(this);

        // computeLedLayout depends on screenWidth and density set just above. bindListeners needs
        // the views that initViews finds.
        bindBleService();
        computeLedLayout();
        initViews();
        bindListeners();

        // 注册广播
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
        filter.addAction(BleSessionState.screenAction);
        filter.addAction(BleSessionState.speedAction);
        filter.addAction(BleSessionState.brightnessAction);
        // The receiver lives from onCreate to onDestroy, so device updates reach the views even
        // while the activity is not in front.
        registerReceiver(statusReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        // This undoes the registration and the binding made in onCreate. Clearing the static frame
        // list stops the preview from keeping rendered grids after the screen is gone.
        unregisterReceiver(statusReceiver);
        unbindService(serviceConnection);
        if (SimulationLED.frameList != null) {
            SimulationLED.frameList.clear();
            SimulationLED.frameList = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 返回键回到桌面，而不是关闭页面
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addCategory(Intent.CATEGORY_HOME);
            startActivity(intent);
            // Returning true consumes the Back key, so the default handling that would finish this
            // activity never runs.
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // This is called for both bars and during drags, so only the last value before touch
        // release is acted on.
        progressLevel = progress + 1;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Hands the platform result to PermissionHelper, which calls onPermissionResult on this
        // activity.
        PermissionHelper.handleResult(this, requestCode, permissions, grantResults, this);
    }

    @Override
    protected void onResume() {
        // Redraws from shared session state each time the screen comes back, picking up changes
        // made on other screens or by the device.
        restoreLedState();
        super.onResume();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        switch (seekBar.getId()) {
            case R.id.seekbar_b:
                // The preview changes at once, even when no device is connected.
                SimulationLED.ledColor = ledColors[progressLevel - 1];
                // Only the device command depends on the connection. Without one, the user gets a
                // toast and the local preview keeps the new value.
                if (BluetoothLeService.connected) {
                    BleSessionState.sendBrightness(progressLevel);
                } else {
                    showToast(context.getResources().getString(R.string.iscontect));
                }
                break;
            case R.id.seekbar_s:
                // Same mapping as in restoreLedState: level 8 gives a 30 delay and level 1 gives
                // 240.
                SimulationLED.scrollDelay = (9 - progressLevel) * 30;
                if (BluetoothLeService.connected) {
                    BleSessionState.sendSpeed(progressLevel);
                } else {
                    showToast(context.getResources().getString(R.string.iscontect));
                }
                break;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }
}
