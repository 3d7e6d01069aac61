package app.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbHelper extends SQLiteOpenHelper {
    private static DbHelper instance = null;
    private final static String DB_NAME = "belvie.db";
    /**
     * Raising this runs onUpgrade, which drops text_info and every saved row.
     */
    private final static int VERSION_CODE = 1;//数据库版本号语句

    public DbHelper(Context context) {
        super(context, DB_NAME, null, VERSION_CODE);
    }

    /**
     * Keeps one helper for the process; later calls ignore their Context and reuse the first. It
     * holds the application context, so no activity is kept alive by it.
     */
    public static DbHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DbHelper(context.getApplicationContext());
        }
        return instance;
    }

    //创建表格
    @Override
    public void onCreate(SQLiteDatabase db) {
        // The column keeps the spelling isCheked; TextDao reads and writes it by that exact name.
        String sql = "create table text_info(" +
                "_id integer primary key autoincrement," +
                "list_text text," +
                "pattern integer," +
                "isCheked integer" +
                ")";
        db.execSQL(sql);
    }

    //版本更新
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        String dropSql = "drop table if exists text_info";
        db.execSQL(dropSql);
        onCreate(db);
    }
}
