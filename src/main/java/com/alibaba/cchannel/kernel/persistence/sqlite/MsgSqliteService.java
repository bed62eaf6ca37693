/*
 * Reads and writes ReportTask rows in the notication_click table through the supplied
 * DBOpenHelper. Writes use the helper's column names, while reads take values by the helper's
 * column indexes, so those indexes must match the column order that SELECT * returns. Rows are
 * saved, looked up by id, listed in ascending id order, updated and deleted by id, or cleared all
 * at once. Each call fetches its database handle from the helper and does not close it.
 */
package com.alibaba.cchannel.kernel.persistence.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.alibaba.cchannel.kernel.support.ReportTask;

import java.util.ArrayList;
import java.util.List;

public class MsgSqliteService {
    private static MsgSqliteService instance = null;
    private DBOpenHelper dbOpenHelper;

    public MsgSqliteService(DBOpenHelper dbOpenHelper) {
        this.dbOpenHelper = dbOpenHelper;
    }

    public void save(ReportTask reportTask) {
        // Any Throwable from the insert is logged and swallowed. The new row id is not set back on
        // reportTask, so a later update needs an id taken from a read.
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        try {
            ContentValues insertValues = new ContentValues();
            insertValues.put(DBOpenHelper.MSG_ID_COLUMN.columnName, reportTask.getMsgId());
            insertValues.put(DBOpenHelper.MSG_STATUS_COLUMN.columnName, reportTask.getStatus());
            insertValues.put(DBOpenHelper.RUN_COUNT_COLUMN.columnName, reportTask.getRunCount());
            insertValues.put(DBOpenHelper.MSG_APPID_COLUMN.columnName, reportTask.getAppID());
            db.insert("notication_click", null, insertValues);
        } catch (Throwable e) {
            Log.e("insert", "save", e);
        }
    }

    public void remove(Long id) {
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        // A null id fails on toString before any delete runs.
        db.delete("notication_click", "id=?", new String[] { id.toString() });
    }
    
    public void removeAll(){
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        // An empty where clause is treated as having no WHERE, so every row is deleted.
        db.delete("notication_click", "", null);
    }

    public void update(ReportTask reportTask) {
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(DBOpenHelper.MSG_ID_COLUMN.columnName, reportTask.getMsgId());
        values.put(DBOpenHelper.MSG_STATUS_COLUMN.columnName, reportTask.getStatus());
        values.put(DBOpenHelper.RUN_COUNT_COLUMN.columnName, reportTask.getRunCount());
        values.put(DBOpenHelper.MSG_APPID_COLUMN.columnName, reportTask.getAppID());
        // All four value columns are overwritten on the row whose id equals getId; if no row
        // matches, nothing changes and the zero result is ignored.
        db.update("notication_click", values, "id=?", new String[] { reportTask.getId() + "" });
    }

    public ReportTask find(Integer id) {
        SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
        String sql = "SELECT * FROM notication_click WHERE " + DBOpenHelper.ID_COLUMN.columnName
                + " = ?";
        // The Integer id is unboxed and widened for Long.toString, so a null id throws here.
        Cursor cursor = db.rawQuery(sql, new String[] { Long.toString(id) });

        try {
            if (cursor.moveToFirst()) {
                ReportTask reportTask = new ReportTask();
                reportTask.setId(cursor.getInt(DBOpenHelper.ID_COLUMN.columnIndex));
                reportTask.setMsgId(cursor.getLong(DBOpenHelper.MSG_ID_COLUMN.columnIndex));
                // The stored value is narrowed to a byte, so for example 300 is read back as 44.
                reportTask.setStatus((byte) cursor.getLong(DBOpenHelper.MSG_STATUS_COLUMN.columnIndex));
                reportTask.setRunCount(cursor.getLong(DBOpenHelper.RUN_COUNT_COLUMN.columnIndex));
                reportTask.setAppID(cursor.getInt(DBOpenHelper.MSG_APPID_COLUMN.columnIndex));
                return reportTask;
            }
        } finally {
            cursor.close();
        }
        // Returned when no row has this id.
        return null;
    }

    public List<ReportTask> getMessageList(int limit) {
        List<ReportTask> list = new ArrayList<ReportTask>();
        SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
        Cursor cursor = null;
        try {
            // The query comes from DBOpenHelper.createSelect with no where clause, the given limit
            // and ascending id order, so the lowest ids come first.
            String query = DBOpenHelper.createSelect(null, limit,
                    new DBOpenHelper.Order(DBOpenHelper.ID_COLUMN, DBOpenHelper.Order.Type.ASC));

            cursor = db.rawQuery(query, new String[0]);
            while (cursor.moveToNext()) {
                ReportTask reportTask = new ReportTask();
                reportTask.setId(cursor.getInt(DBOpenHelper.ID_COLUMN.columnIndex));
                reportTask.setMsgId(cursor.getLong(DBOpenHelper.MSG_ID_COLUMN.columnIndex));
                reportTask.setStatus((byte) cursor.getLong(DBOpenHelper.MSG_STATUS_COLUMN.columnIndex));
                reportTask.setRunCount(cursor.getLong(DBOpenHelper.RUN_COUNT_COLUMN.columnIndex));
                reportTask.setAppID(cursor.getInt(DBOpenHelper.MSG_APPID_COLUMN.columnIndex));
                list.add(reportTask);
            }
            return list;
        } catch (Exception e) {
            Log.e("AliPush","getMessageList",e);
            // Any failure returns null rather than an empty list, so callers must check for null.
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public int getCount() {
        SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("select count(*) from notication_click", null);
        try {
            // count(*) always yields exactly one row, so the result of moveToFirst is not checked.
            cursor.moveToFirst();
            return cursor.getInt(0);
        } finally {
            cursor.close();
        }
    }
    
}
