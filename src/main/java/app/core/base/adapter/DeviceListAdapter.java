package app.core.base.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import app.model.Labels;

import java.util.List;

public class DeviceListAdapter extends BaseAdapter {
    private List<Labels> items;

    public DeviceListAdapter(Context context, List<Labels> items) {
        this.items = items;
    }

    public int getCount() { return items.size(); }
    public Object getItem(int i) { return items.get(i); }
    public long getItemId(int i) { return i; }
    public View getView(int i, View v, ViewGroup p) { return new View(p.getContext()); }
}
