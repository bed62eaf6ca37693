/*
 * SQLite helper for one table of pending reports. The Column constants give both the names used in
 * CREATE and each column's position in SELECT *, so the two must stay in step. createSelect builds
 * the queries from these names plus an optional raw where clause, order and limit.
 */
package com.alibaba.cchannel.kernel.persistence.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The database of reports not yet sent: table notication_click.
 */
public class DBOpenHelper extends SQLiteOpenHelper {

	public static final String TABLE = "notication_click";
	private static final int VERSION = 1;

	/** A column and its place in SELECT *. */
	public static class Column {
		public final String columnName;
		public final int columnIndex;

		Column(String columnName, int columnIndex) {
			this.columnName = columnName;
			this.columnIndex = columnIndex;
		}
	}

	public static final Column ID_COLUMN = new Column("id", 0);
	public static final Column MSG_ID_COLUMN = new Column("msg_id", 1);
	public static final Column MSG_STATUS_COLUMN = new Column("status", 2);
	public static final Column RUN_COUNT_COLUMN = new Column("run_count", 3);
	public static final Column MSG_APPID_COLUMN = new Column("app_id", 4);

	public static class Order {
		public enum Type {
			ASC, DESC
		}

		final Column column;
		final Type type;

		public Order(Column column, Type type) {
			this.column = column;
			this.type = type;
		}
	}

	public DBOpenHelper(Context context, String path) {
		// Version 1, with an empty onUpgrade, so no schema change is ever applied.
		super(context, path, null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// id is an AUTOINCREMENT primary key that SQLite assigns; the other four columns are plain
		// integers.
		db.execSQL("CREATE TABLE " + TABLE + " (" + ID_COLUMN.columnName + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ MSG_ID_COLUMN.columnName + " INTEGER, " + MSG_STATUS_COLUMN.columnName + " INTEGER, "
				+ RUN_COUNT_COLUMN.columnName + " INTEGER, " + MSG_APPID_COLUMN.columnName + " INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * For example, ("status=1", 10, run_count ASC) gives "SELECT * FROM notication_click WHERE
	 * status=1 ORDER BY run_count ASC LIMIT 10"; null where or order, or a limit of 0 or less,
	 * leaves out that clause, and where is inserted as given.
	 */
	public static String createSelect(String where, int limit, Order order) {
		return "SELECT * FROM " + TABLE + (where != null ? " WHERE " + where : "")
				+ (order != null ? " ORDER BY " + order.column.columnName + " " + order.type : "")
				+ (limit > 0 ? " LIMIT " + limit : "");
	}
}
