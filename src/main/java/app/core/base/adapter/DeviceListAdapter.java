/*
 * Feeds a ListView one row per Labels entry. It inflates item_device only when no row is offered
 * for reuse, then fills the row's name, address and status text from the entry at that position.
 */
package app.core.base.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.model.Labels;

import com.britezo.alphashow.R;

import java.util.List;

/**
 * One row per device: name, address and status text (in device_connect).
 */
public class DeviceListAdapter extends BaseAdapter {
    private Context context;
    private List<Labels> items;

    public DeviceListAdapter(Context context, List<Labels> items) {
        this.context = context;
        // Keeps the caller's list itself rather than a copy, so rows follow later changes to that
        // list once the list view redraws.
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so an id stays stable only while the list order does.
        return i;
    }

    @Override
    public View getView(int i, View v, ViewGroup p) {
        if (v == null) {
            v = LayoutInflater.from(context).inflate(R.layout.item_device, p, false);
        }
        Labels dev = items.get(i);
        ((TextView) v.findViewById(R.id.device_name)).setText(dev.getName());
        ((TextView) v.findViewById(R.id.device_address)).setText(dev.getAddress());
        ((TextView) v.findViewById(R.id.device_connect)).setText(dev.getStatus());
        return v;
    }
}
