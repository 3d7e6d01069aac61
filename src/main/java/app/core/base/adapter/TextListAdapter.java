package app.core.base.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import app.model.TextItem;

import com.britezo.alphashow.R;

import java.util.List;

/**
 * One row per saved text. The check box writes checked (1/0) into the caller's own TextItem
 * objects, so the caller's list tells which rows to delete or send.
 */
public class TextListAdapter extends BaseAdapter {
    private Context context;
    private List<TextItem> items;

    public TextListAdapter(Context context, List<TextItem> items) {
        this.context = context;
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
        return i;
    }

    @Override
    public View getView(int i, View v, ViewGroup p) {
        if (v == null) {
            v = LayoutInflater.from(context).inflate(R.layout.item_text, p, false);
        }
        final TextItem item = items.get(i);
        ((TextView) v.findViewById(R.id.tv_text)).setText(item.getText());
        CheckBox checkBox = v.findViewById(R.id.cb_checked);
        // A recycled row shows this item's state; the click listener only fires on user taps.
        checkBox.setChecked(item.getChecked() == 1);
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                item.setChecked(((CheckBox) view).isChecked() ? 1 : 0);
            }
        });
        return v;
    }
}
