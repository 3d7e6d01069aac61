/*
 * Shows the texts saved through TextDao, lets the user add up to eight, edit or delete them, and
 * sends the checked ones to the connected Bluetooth device. Adding and editing open AddActivity
 * for a result, and any result with the shared request code reloads the list from the DAO. Sending
 * copies the checked items into sendItems and transmits them one at a time: sendCallback advances
 * index after each success and posts message 1 or 2 to messageHandler, which shows the outcome as
 * a toast.
 */
package com.britezo.alphashow.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import app.core.base.adapter.TextListAdapter;
import app.db.TextDao;
import app.core.base.font.FontRenderer;
import app.model.TextItem;
import app.ui.LoadingDialog;
import app.ui.ToastUtil;

import com.britezo.alphashow.R;
import com.britezo.alphashow.bluetooths.oldbluetooths.BleSessionState;
import com.britezo.alphashow.bluetooths.oldbluetooths.BluetoothLeService;

import java.util.ArrayList;
import java.util.List;

public class FontListActivity extends Activity implements View.OnClickListener {
    private Context context;
    private LinearLayout addLayout;
    private RelativeLayout backLayout;
    private LinearLayout deleteLayout;

    private TextDao textDao;
    private ListView listView;
    private LinearLayout sendLayout;
    private TextListAdapter listAdapter;
    private List<TextItem> items = new ArrayList<>();

    private Intent addIntent;
    /**
     * Shared request code for both add and edit launches, so onActivityResult treats them the
     * same.
     */
    private int requestCode = 1000;
    private LoadingDialog sendProgress;// process bar
    /**
     * Created in onCreate; turns the send results from sendCallback into toasts.
     */
    private Handler messageHandler;

    /**
     * Copies, holding text and pattern only, of the items checked when send was pressed; index
     * points at the one being sent.
     */
    private List<TextItem> sendItems = new ArrayList<>();
    private int index = 0;
    // Sends the selected texts one after another
    private BluetoothLeService.TransferCallback sendCallback = new BluetoothLeService.TransferCallback() {

        @Override
        public void onSendSuccess() {
            // After the last item succeeds the dialog closes and success is reported; otherwise
            // the next item goes out with its position, so three items are sent as idx 0, 1 and 2
            // and success is reported at index 2.
            if (index == sendItems.size() - 1) {
                sendProgress.dismiss();
                Message message = new Message();
                message.what = 1;
                messageHandler.sendMessage(message);
            } else {
                index++;
                sendText(sendItems.get(index).getText(), sendItems.size(), index, sendItems.get(index).getPattern());
            }

        }

        @Override
        public void onSendFailure() {
            sendProgress.dismiss();
            Message message = new Message();
            message.what = 2;
            messageHandler.sendMessage(message);
        }

    };

    private void bindListeners() {
        addLayout.setOnClickListener(this);
        backLayout.setOnClickListener(this);
        deleteLayout.setOnClickListener(this);
        sendLayout.setOnClickListener(this);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Passing id, text and pattern opens AddActivity on the existing entry, while the
                // add button passes only an empty text.
                addIntent = new Intent(context, AddActivity.class);
                addIntent.putExtra("text", items.get(position).getText());
                addIntent.putExtra("radio", items.get(position).getPattern());
                addIntent.putExtra("id", items.get(position).getId());
                startActivityForResult(addIntent, requestCode);
                overridePendingTransition(R.anim.activity_open, R.anim.activity_rx);
            }

        });
    }

    /**
     * Renders the string into rows of packet bytes using the item's pattern and
     * BleSessionState.deviceSize, then hands them to the service with this item's position idx out
     * of size and sendCallback for the result. BleSessionState.service must be set before calling.
     */
    private void sendText(String str, int size, int idx, int pattern) {
        FontRenderer renderer = new FontRenderer(context);
        System.out.println("siz:" + size + "   idx:" + idx);
        byte[][] source = renderer.render(str, "ASC", pattern, 6, 8, 8, BleSessionState.deviceSize);
        BleSessionState.service.sendPackets(source, pattern, idx, size, sendCallback);


    }

    private void findViews() {
        addLayout = findViewById(R.id.rl_add);
        deleteLayout = findViewById(R.id.rl_delete);
        backLayout = findViewById(R.id.rl_back);
        listView = findViewById(R.id.listview_text);
        sendLayout = findViewById(R.id.rl_send);
    }

    /**
     * The adapter is only created when the DAO returns rows, so an empty table leaves the list
     * view without an adapter.
     */
    private void loadItems() {
        items = textDao.loadAll();

        if (items.size() > 0) {
            listAdapter = new TextListAdapter(context, items);
            listView.setAdapter(listAdapter);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads after any return from AddActivity, whatever the result code; when the reload is
        // empty, no new adapter is set.
        if (requestCode == this.requestCode) {
            items = textDao.loadAll();
            if (items.size() > 0) {
                listAdapter = new TextListAdapter(context, items);
                listView.setAdapter(listAdapter);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_add:
                // At most eight texts can be stored; at eight or more a toast is shown instead of
                // opening AddActivity.
                if (items.size() < 8) {
                    addIntent = new Intent(context, AddActivity.class);
                    addIntent.putExtra("text", "");
                    startActivityForResult(addIntent, requestCode);
                    overridePendingTransition(R.anim.activity_open, R.anim.activity_rx);
                } else {
                    ToastUtil.show(context, context.getResources().getString(R.string.only_8));
                }
                break;
            case R.id.rl_delete:
                if (items.size() > 0) {
                    // Deletes every checked item by its text, then reloads and always sets a new
                    // adapter, even when the reload is empty.
                    for (int i = 0; i < items.size(); i++) {
                        if (items.get(i).getChecked() == 1) {
                            textDao.deleteByText(items.get(i).getText());
                        }
                    }
                    items = textDao.loadAll();
                    listAdapter = new TextListAdapter(context, items);
                    listView.setAdapter(listAdapter);
                }
                break;
            case R.id.rl_back:
                finish();
                overridePendingTransition(R.anim.activity_rx, R.anim.activity_close);
                break;
            case R.id.rl_send:
                if (items.size() > 0) {
                    // Collects all checked texts joined together; its length sets the dialog
                    // timeout.
                    String s = "";
                    sendItems.clear();
                    for (int i = 0; i < items.size(); i++) {
                        if (items.get(i).getChecked() == 1) {
                            TextItem item = new TextItem();
                            item.setText(items.get(i).getText());
                            item.setPattern(items.get(i).getPattern());
                            sendItems.add(item);
                            // Each item picked for sending is also stored as checked in the DAO.
                            textDao.updateChecked(1, items.get(i).getId());
                            s = s + items.get(i).getText();
                        }
                    }
                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }

                    if (BluetoothLeService.connected) {
                        if (sendItems.size() > 0) {
                            // The timeout is 500 ms per character of all checked texts: AB and CDE
                            // give 5 characters, so 2500 ms.
                            sendProgress.showWithTimeout(s.length() * 500);
                            sendText(sendItems.get(0).getText(), sendItems.size(), 0, sendItems.get(0).getPattern());
                            // index goes back to zero so sendCallback continues the chain from the
                            // first item.
                            index = 0;
                        }
                    } else {
                        // Not connected: nothing is sent and a toast is shown, though the checked
                        // items were still collected and stored.
                        ToastUtil.show(context, context.getResources().getString(R.string.iscontect));
                    }
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        context = this;
        textDao = TextDao.getInstance(this);
        sendProgress = new LoadingDialog(context);

        findViews();
        loadItems();
        bindListeners();

        messageHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        ToastUtil.show(context, context.getResources().getString(R.string.sent_successfully));
                        break;
                    case 2:
                        ToastUtil.show(context, context.getResources().getString(R.string.send_failed));
                        break;
                }
                return false;
            }
        });

    }

    @Override
    protected void onResume() {
        // Redraws the list when an adapter exists, so it reflects the items on return.
        if (listAdapter != null) {
            listAdapter.notifyDataSetChanged();
        }
        super.onResume();
    }

}
