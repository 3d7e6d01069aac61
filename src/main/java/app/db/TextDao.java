/*
 * Reads and writes rows of the text_info table through one shared instance built on DbHelper's
 * single helper. The constructor opens writable and readable database handles once and keeps them
 * for later calls. Insert, delete and the update methods are synchronized on the instance, and
 * each passes its values as bound SQL arguments rather than joining them into the statement.
 * loadAll turns each row back into a TextItem.
 */
package app.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.model.TextItem;

import java.util.ArrayList;
import java.util.List;

/**
 * 文字的表操作类
 */
public class TextDao {

    private DbHelper helper = null;
    private TextDao(Context context) {
        helper = DbHelper.getInstance(context);
        // Opening the database here runs DbHelper.onCreate on first use, so the table exists
        // before any statement below.
        writeDb = helper.getWritableDatabase();
        readDb = helper.getReadableDatabase();
    }

    SQLiteDatabase writeDb;
    SQLiteDatabase readDb;

    public static TextDao instance = null;

    public static TextDao getInstance(Context context) {
        if (instance == null) {
            instance = new TextDao(context);
        }
        return instance;
    }

    //插入操作
    public synchronized void insert(TextItem item) {
        String sql = "insert into text_info" +
                " (list_text,pattern,isCheked)" +
                " values(?,?,?)";
        // Only three columns are bound; _id comes from autoincrement, so the item's own id is
        // ignored on insert.
        writeDb.execSQL(sql, new Object[]{
                item.getText(),
                item.getPattern(),
                item.getChecked(),
        });
    }

    //查询操作
    public List<TextItem> loadAll() {
        List<TextItem> items = new ArrayList<>();
        String sql = "select * from text_info ";
        Cursor c = readDb.rawQuery(sql, null);
        // The query has no ORDER BY, so no row order is requested; the cursor is closed only after
        // the loop ends.
        while (c.moveToNext()) {
            TextItem item = new TextItem();
            // Columns are found by name for each row, so the column order returned by select *
            // does not matter.
            item.setText(c.getString(c.getColumnIndex("list_text")));
            item.setPattern(c.getInt(c.getColumnIndex("pattern")));
            item.setId(c.getInt(c.getColumnIndex("_id")));
            item.setChecked(c.getInt(c.getColumnIndex("isCheked")));
            items.add(item);
        }
        c.close();
        return items;
    }

    //根据字段text的值删除整行
    public synchronized void deleteByText(String text) {
        // Rows are matched by text, not by id, so every row holding the same text is removed at
        // once.
        String sql = "delete from text_info where list_text = ?";
        writeDb.execSQL(sql, new Object[]{text});
    }

    //根据id值修改字段text
    public synchronized void updateText(String newText, int id) {
        // An id that matches no row changes nothing and raises no error.
        String sql = "update text_info set list_text=? where _id=?";
        writeDb.execSQL(sql, new Object[]{newText, id});
    }

    //根据id值修改字段checked
    public synchronized void updateChecked(int checked, int id) {
        String sql = "update text_info set isCheked=? where _id=?";
        writeDb.execSQL(sql, new Object[]{checked, id});
    }

    //根据id值修改字段pattern
    public synchronized void updatePattern(int pattern, int id) {
        String sql = "update text_info set pattern=? where _id=?";
        writeDb.execSQL(sql, new Object[]{pattern, id});
    }
}
