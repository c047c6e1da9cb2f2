/*
 * Single SQLite store for two lists: return records, read and written as ReturnModel objects, and
 * extra order records, read and written as ExtraOrderRecord. One shared instance comes from
 * getInstance, and every query opens the database lazily through the base helper and closes its
 * cursor in a finally block. Return records can be replaced wholesale in one transaction, which
 * the one-time migration from a JSON preference uses. Both tables are listed newest first by
 * sorting on id descending, and writes match a row by id or, when the id is not positive, by order
 * number.
 */
package com.garvobex.scan;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class ReturnDatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "dxtd_local.db";
    /**
     * Existing databases at a lower version go through onUpgrade, whose steps are keyed on this
     * number.
     */
    private static final int DATABASE_VERSION = 3;
    private static final String TABLE_RETURN_RECORD = "return_record";
    private static final String TABLE_EXTRA_ORDER_RECORD = "extra_order_record";
    /**
     * Preference flag that is set after the first migration attempt, whether or not it succeeded.
     */
    private static final String PREF_MIGRATED_RETURN_LIST = "returnListMigratedToDb";

    private static ReturnDatabaseHelper instance;

    /**
     * Synchronized so concurrent first calls build only one helper; the application context is
     * kept, so the static field holds no activity.
     */
    public static synchronized ReturnDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new ReturnDatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    private ReturnDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Fresh installs get both tables at the current schema, source column included, so
        // onUpgrade never runs for them.
        createReturnRecordTable(db);
        createExtraOrderRecordTable(db);
    }

    private void createReturnRecordTable(SQLiteDatabase db) {
        // IF NOT EXISTS makes repeated calls leave an existing table and its rows untouched.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_RETURN_RECORD + " ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "order_no TEXT NOT NULL,"
                + "return_desc TEXT,"
                + "input_time TEXT,"
                + "zy TEXT,"
                + "name TEXT,"
                + "image_path TEXT,"
                + "created_at INTEGER DEFAULT 0"
                + ")");
        // Backs the order_no lookups used by existsOrderNo, update and delete.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_" + TABLE_RETURN_RECORD + "_order_no ON "
                + TABLE_RETURN_RECORD + "(order_no)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_" + TABLE_RETURN_RECORD + "_input_time ON "
                + TABLE_RETURN_RECORD + "(input_time)");
    }

    private void createExtraOrderRecordTable(SQLiteDatabase db) {
        // The source column here is the same one version 3 adds by upgrade, so both paths end with
        // the same schema.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_EXTRA_ORDER_RECORD + " ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "order_no TEXT NOT NULL,"
                + "return_desc TEXT,"
                + "input_time TEXT,"
                + "source TEXT DEFAULT 'local',"
                + "created_at INTEGER DEFAULT 0"
                + ")");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_" + TABLE_EXTRA_ORDER_RECORD + "_order_no ON "
                + TABLE_EXTRA_ORDER_RECORD + "(order_no)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_" + TABLE_EXTRA_ORDER_RECORD + "_input_time ON "
                + TABLE_EXTRA_ORDER_RECORD + "(input_time)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Steps are cumulative. From version 1 both run: the table is created with source already
        // present, and the check in addColumnIfNotExists then skips the ALTER. From version 2 only
        // the column is added, and existing rows get local by default.
        if (oldVersion < 2) {
            createExtraOrderRecordTable(db);
        }
        if (oldVersion < 3) {
            addColumnIfNotExists(db, TABLE_EXTRA_ORDER_RECORD, "source", "TEXT DEFAULT 'local'");
        }
    }

    public List<ReturnModel> queryAll() {
        List<ReturnModel> list = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        // id DESC returns the most recently inserted row first.
        Cursor cursor = db.query(TABLE_RETURN_RECORD, null, null, null, null, null, "id DESC");
        try {
            while (cursor.moveToNext()) {
                list.add(readReturnModel(cursor));
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    public boolean existsOrderNo(String orderNo) {
        // A null or empty order number never matches, and the database is not queried.
        if (orderNo == null || orderNo.length() == 0) {
            return false;
        }
        SQLiteDatabase db = getReadableDatabase();
        // Limit 1 with only the id column, because the answer is just whether any row exists.
        Cursor cursor = db.query(TABLE_RETURN_RECORD, new String[]{"id"}, "order_no=?",
                new String[]{orderNo}, null, null, null, "1");
        try {
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    public long insert(ReturnModel model) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = toContentValues(model, false);
        // SQLiteDatabase.insert returns -1 on failure, and that value is written into the model as
        // well.
        long id = db.insert(TABLE_RETURN_RECORD, null, values);
        model.setId(id);
        return id;
    }

    public int update(ReturnModel model) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = toContentValues(model, false);
        // A positive id targets one row; otherwise every row whose order_no equals getCom_name is
        // updated, since com_name is what toContentValues stores as order_no.
        if (model.getId() > 0) {
            return db.update(TABLE_RETURN_RECORD, values, "id=?", new String[]{String.valueOf(model.getId())});
        }
        return db.update(TABLE_RETURN_RECORD, values, "order_no=?", new String[]{model.getCom_name()});
    }

    public int delete(ReturnModel model) {
        SQLiteDatabase db = getWritableDatabase();
        // Same id-or-order-number choice as update; the return value is the number of rows
        // removed.
        if (model.getId() > 0) {
            return db.delete(TABLE_RETURN_RECORD, "id=?", new String[]{String.valueOf(model.getId())});
        }
        return db.delete(TABLE_RETURN_RECORD, "order_no=?", new String[]{model.getCom_name()});
    }

    public void deleteAll() {
        SQLiteDatabase db = getWritableDatabase();
        // A null where clause deletes every return record; the extra order table is not touched.
        db.delete(TABLE_RETURN_RECORD, null, null);
    }

    public void replaceAll(List<ReturnModel> list) {
        SQLiteDatabase db = getWritableDatabase();
        // The delete and the reinserts commit together; if anything throws before
        // setTransactionSuccessful, endTransaction rolls back and the old rows remain.
        db.beginTransaction();
        try {
            db.delete(TABLE_RETURN_RECORD, null, null);
            // A null list just empties the table.
            if (list != null) {
                // Insert back to front so the first list item gets the highest id (queries sort by id DESC)
                for (int i = list.size() - 1; i >= 0; i--) {
                    ReturnModel model = list.get(i);
                    long id = db.insert(TABLE_RETURN_RECORD, null, toContentValues(model, false));
                    // New ids are written back, so the caller's objects match their new rows.
                    model.setId(id);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void migrateFromPreferencesIfNeeded(Context context) {
        // Checked first, so later launches skip the preference read.
        boolean migrated = PreferencesUtils.getBoolean(context, PREF_MIGRATED_RETURN_LIST, false);
        if (migrated) {
            return;
        }

        String json = PreferencesUtils.getString(context, PreferencesUtils.ReturnList, "");
        if (json != null && json.trim().length() > 0) {
            try {
                Gson gson = new Gson();
                Type type = new TypeToken<List<ReturnModel>>() {
                }.getType();
                // Gson maps the stored JSON straight into ReturnModel objects by field name.
                List<ReturnModel> list = gson.fromJson(json, type);
                // A null or empty parse result leaves the table as it is rather than clearing it.
                if (list != null && list.size() > 0) {
                    replaceAll(list);
                }
            } catch (Exception e) {
                // Malformed JSON is only logged; the flag below is still set, so the migration is
                // not tried again.
                e.printStackTrace();
            }
        }
        PreferencesUtils.putBoolean(context, PREF_MIGRATED_RETURN_LIST, true);
    }

    public List<ExtraOrderRecord> queryExtraOrders() {
        return queryExtraOrders("");
    }

    public List<ExtraOrderRecord> queryExtraOrders(String key) {
        List<ExtraOrderRecord> list = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor;
        // A null, empty or blank key lists every extra order.
        if (key == null || key.trim().length() == 0) {
            cursor = db.query(TABLE_EXTRA_ORDER_RECORD, null, null, null, null, null, "id DESC");
        } else {
            // The trimmed key is wrapped in % for a contains match on either column, so key ab12
            // gives the pattern %ab12%. A % or _ inside the key also acts as a LIKE wildcard, and
            // SQLite's LIKE ignores case for ASCII letters.
            String keyword = "%" + key.trim() + "%";
            cursor = db.query(TABLE_EXTRA_ORDER_RECORD, null,
                    "order_no LIKE ? OR return_desc LIKE ?",
                    new String[]{keyword, keyword}, null, null, "id DESC");
        }
        try {
            while (cursor.moveToNext()) {
                list.add(readExtraOrderRecord(cursor));
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    public List<ExtraOrderRecord> queryServerExtraOrders() {
        List<ExtraOrderRecord> list = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        // Returns only rows whose source is exactly server; local rows and any other values are
        // skipped.
        Cursor cursor = db.query(TABLE_EXTRA_ORDER_RECORD, null,
                "source=?",
                new String[]{ExtraOrderRecord.SOURCE_SERVER},
                null, null, "id DESC");
        try {
            while (cursor.moveToNext()) {
                list.add(readExtraOrderRecord(cursor));
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    public boolean existsExtraOrderNo(String orderNo) {
        if (orderNo == null || orderNo.length() == 0) {
            return false;
        }
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query(TABLE_EXTRA_ORDER_RECORD, new String[]{"id"}, "order_no=?",
                new String[]{orderNo}, null, null, null, "1");
        try {
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    /**
     * When several rows share the order number, the query has no ordering, so which one comes back
     * is not fixed; null is returned when nothing matches or the input is empty.
     */
    public ExtraOrderRecord queryExtraOrderByOrderNo(String orderNo) {
        if (orderNo == null || orderNo.length() == 0) {
            return null;
        }
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query(TABLE_EXTRA_ORDER_RECORD, null, "order_no=?",
                new String[]{orderNo}, null, null, null, "1");
        try {
            if (cursor.moveToFirst()) {
                return readExtraOrderRecord(cursor);
            }
        } finally {
            cursor.close();
        }
        return null;
    }

    /**
     * Duplicate check for edits: the row being edited is excluded by id. With currentId 0 no row
     * is excluded, because AUTOINCREMENT ids start at 1, so it behaves like existsExtraOrderNo.
     */
    public boolean existsExtraOrderNoExceptId(String orderNo, long currentId) {
        if (orderNo == null || orderNo.length() == 0) {
            return false;
        }
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query(TABLE_EXTRA_ORDER_RECORD, new String[]{"id"}, "order_no=? AND id<>?",
                new String[]{orderNo, String.valueOf(currentId)}, null, null, null, "1");
        try {
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    /**
     * Nulls are stored as empty strings, and created_at is set only here, since updateExtraOrder
     * leaves it alone. The new id is written back into the record.
     */
    public long insertExtraOrder(ExtraOrderRecord record) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("order_no", safeText(record.getOrderNo()));
        values.put("return_desc", safeText(record.getReturnDesc()));
        values.put("input_time", safeText(record.getInputTime()));
        values.put("source", safeText(record.getSource()));
        values.put("created_at", System.currentTimeMillis());
        long id = db.insert(TABLE_EXTRA_ORDER_RECORD, null, values);
        record.setId(id);
        return id;
    }

    public int updateExtraOrder(ExtraOrderRecord record) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("order_no", safeText(record.getOrderNo()));
        values.put("return_desc", safeText(record.getReturnDesc()));
        values.put("input_time", safeText(record.getInputTime()));
        values.put("source", safeText(record.getSource()));
        // A positive id updates that row; otherwise every row sharing the record's order number is
        // overwritten.
        if (record.getId() > 0) {
            return db.update(TABLE_EXTRA_ORDER_RECORD, values, "id=?",
                    new String[]{String.valueOf(record.getId())});
        }
        return db.update(TABLE_EXTRA_ORDER_RECORD, values, "order_no=?",
                new String[]{record.getOrderNo()});
    }

    /**
     * Returns 0 when no row has that id.
     */
    public int deleteExtraOrder(long id) {
        SQLiteDatabase db = getWritableDatabase();
        return db.delete(TABLE_EXTRA_ORDER_RECORD, "id=?", new String[]{String.valueOf(id)});
    }

    /**
     * An empty order number returns 0 without a query, which would otherwise match rows that
     * safeText stored with an empty order_no.
     */
    public int deleteExtraOrderByOrderNo(String orderNo) {
        if (orderNo == null || orderNo.length() == 0) {
            return 0;
        }
        SQLiteDatabase db = getWritableDatabase();
        return db.delete(TABLE_EXTRA_ORDER_RECORD, "order_no=?", new String[]{orderNo});
    }

    /**
     * Every caller passes includeId false, so SQLite always assigns the id. created_at is
     * reset to now on every write, including updates.
     */
    private ContentValues toContentValues(ReturnModel model, boolean includeId) {
        ContentValues values = new ContentValues();
        if (includeId && model.getId() > 0) {
            values.put("id", model.getId());
        }
        // Model fields map to differently named columns: com_name holds the order number, content
        // the return description, and time the input time.
        values.put("order_no", safeText(model.getCom_name()));
        values.put("return_desc", safeText(model.getContent()));
        values.put("input_time", safeText(model.getTime()));
        values.put("zy", safeText(model.getZy()));
        values.put("name", safeText(model.getName()));
        values.put("image_path", safeText(model.getImagePath()));
        values.put("created_at", System.currentTimeMillis());
        return values;
    }

    private ReturnModel readReturnModel(Cursor cursor) {
        ReturnModel model = new ReturnModel();
        // getColumnIndexOrThrow fails at once on a missing column; every column read here is
        // created by createReturnRecordTable.
        model.setId(cursor.getLong(cursor.getColumnIndexOrThrow("id")));
        model.setCom_name(cursor.getString(cursor.getColumnIndexOrThrow("order_no")));
        model.setContent(cursor.getString(cursor.getColumnIndexOrThrow("return_desc")));
        model.setTime(cursor.getString(cursor.getColumnIndexOrThrow("input_time")));
        model.setZy(cursor.getString(cursor.getColumnIndexOrThrow("zy")));
        model.setName(cursor.getString(cursor.getColumnIndexOrThrow("name")));
        model.setImagePath(cursor.getString(cursor.getColumnIndexOrThrow("image_path")));
        return model;
    }

    private ExtraOrderRecord readExtraOrderRecord(Cursor cursor) {
        ExtraOrderRecord record = new ExtraOrderRecord();
        record.setId(cursor.getLong(cursor.getColumnIndexOrThrow("id")));
        record.setOrderNo(cursor.getString(cursor.getColumnIndexOrThrow("order_no")));
        record.setReturnDesc(cursor.getString(cursor.getColumnIndexOrThrow("return_desc")));
        record.setInputTime(cursor.getString(cursor.getColumnIndexOrThrow("input_time")));
        // getColumnIndex gives -1 instead of throwing, so a row without the source column still
        // reads as local; a null stored value is also turned into local by setSource.
        int sourceIndex = cursor.getColumnIndex("source");
        record.setSource(sourceIndex >= 0 ? cursor.getString(sourceIndex) : ExtraOrderRecord.SOURCE_LOCAL);
        return record;
    }

    private void addColumnIfNotExists(SQLiteDatabase db, String tableName, String columnName, String columnDefinition) {
        Cursor cursor = db.rawQuery("PRAGMA table_info(" + tableName + ")", null);
        boolean exists = false;
        try {
            while (cursor.moveToNext()) {
                if (columnName.equals(cursor.getString(cursor.getColumnIndexOrThrow("name")))) {
                    exists = true;
                    break;
                }
            }
        } finally {
            cursor.close();
        }
        if (!exists) {
            // With the definition onUpgrade passes, existing rows take the default and read back
            // as local.
            db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN " + columnName + " " + columnDefinition);
        }
    }

    /**
     * Maps null to empty, so the NOT NULL order_no column and the other text columns never receive
     * null.
     */
    private String safeText(String value) {
        return value == null ? "" : value;
    }
}
