/*
 * A single SQLiteOpenHelper for the process, backed by draterex.db at version 1. It creates
 * tb_goods the first time the database is opened. replace, queryListMap and delete take table and
 * column names with value arrays matched by index. They are synchronized on the one instance, so
 * calls from several threads run one at a time.
 */
package com.draterex.monkey.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The local store of crawled goods (tb_goods), one helper for the process.
 */
public class DraterexDBHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "draterex.db";
    private static final int DB_VERSION = 1;
    /**
     * Created lazily in getInstance from the application context, so holding it does not keep any
     * activity alive.
     */
    private static DraterexDBHelper sInstance;

    private DraterexDBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    public static synchronized DraterexDBHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new DraterexDBHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // goodsid is the primary key, and every column is TEXT, so prices and times are stored as
        // strings.
        db.execSQL("CREATE TABLE tb_goods (goodsid TEXT PRIMARY KEY, thirdid TEXT, sku TEXT, type TEXT, "
                + "time TEXT, shopid TEXT, offshelves TEXT, priceRange TEXT, discountPrice TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Inserts the row, or replaces the one with the same primary key.
     */
    public synchronized void replace(String table, String[] columns, String[] values) {
        // columns[i] pairs with values[i], so values must be at least as long as columns.
        ContentValues row = new ContentValues();
        for (int i = 0; i < columns.length; i++) {
            row.put(columns[i], values[i]);
        }
        // SQLite REPLACE deletes the row whose key conflicts and inserts the new one. Any column
        // not given in the new row becomes null rather than keeping its old value.
        getWritableDatabase().replace(table, null, row);
    }

    /**
     * Each row as a map, column name to value.
     */
    public synchronized List<Map> queryListMap(String sql, String[] args) {
        List<Map> list = new ArrayList<>();
        Cursor cursor = getReadableDatabase().rawQuery(sql, args);
        try {
            while (cursor.moveToNext()) {
                Map<String, String> row = new HashMap<>();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    // getString returns every value as text, and returns null for SQL NULL.
                    row.put(cursor.getColumnName(i), cursor.getString(i));
                }
                list.add(row);
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    /**
     * Removes the rows where every column equals its value.
     */
    public synchronized void delete(String table, String[] columns, String[] values) {
        StringBuilder where = new StringBuilder();
        // For example, columns {"goodsid", "type"} build "goodsid = ? AND type = ?", and values
        // are bound in the same order.
        for (int i = 0; i < columns.length; i++) {
            if (i > 0) {
                where.append(" AND ");
            }
            where.append(columns[i]).append(" = ?");
        }
        getWritableDatabase().delete(table, where.toString(), values);
    }
}
