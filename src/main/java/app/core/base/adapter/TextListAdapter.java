package app.core.base.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import app.model.TextItem;

import java.util.List;

public class TextListAdapter extends BaseAdapter {
    private List<TextItem> items;

    public TextListAdapter(Context context, List<TextItem> items) {
        this.items = items;
    }

    public int getCount() { return items.size(); }
    public Object getItem(int i) { return items.get(i); }
    public long getItemId(int i) { return i; }
    public View getView(int i, View v, ViewGroup p) { return new View(p.getContext()); }
}
