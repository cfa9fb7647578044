package com.tormerix.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.tormerix.database.exception.BwDatabaseException;
import com.tormerix.log.LogUtil;

/**
 * <PRE>
 * 数据库管理 Database manager
 *      使用单例模式, getInstance()获取实例, init(Context)按database.xml建库
 *      Singleton: getInstance(), then init(Context) opens the database that assets/database.xml
 *      describes, creating or upgrading its tables.
 * </PRE>
 */
public class DataBaseManager {

	private static DataBaseManager instance = null;

	private DataBaseHelper helper = null;
	private SQLiteDatabase db = null;

	private DataBaseManager() {
	}

	/**
	 * Synchronized, so concurrent first calls still create only one instance.
	 */
	public static synchronized DataBaseManager getInstance() {
		if (instance == null) {
			instance = new DataBaseManager();
		}
		return instance;
	}

	/**
	 * 初始化数据库 Reads database.xml and opens the database it names.
	 */
	public synchronized void init(Context context) throws BwDatabaseException {
		LogUtil.si(getClass(), "init");
		DataBaseConfig config = new DataBaseConfig(context);
		DataBaseParams params = config.readDatabaseTable();
		// A second init closes the old helper first, then reopens from the current database.xml.
		if (helper != null) {
			helper.close();
		}
		helper = new DataBaseHelper(context, params, config);
		// The database opens here, so its errors surface in init, not in later calls.
		db = helper.getWritableDatabase();
	}

	/**
	 * The data methods use db unchecked and are not synchronized with init. Call init first, or
	 * they throw NullPointerException.
	 */
	public long insertData(String table, ContentValues values) {
		// Returns the new row id, or -1 when the insert fails.
		return db.insert(table, null, values);
	}

	public int deleteData(String table, String whereClause, String[] whereArgs) {
		return db.delete(table, whereClause, whereArgs);
	}

	public int updataData(String table, ContentValues values, String whereClause, String[] whereArgs) {
		return db.update(table, values, whereClause, whereArgs);
	}

	public int deleteAll(String table) {
		return db.delete(table, null, null);
	}

	/**
	 * Runs the statement as given, with no bound arguments.
	 */
	public void execSQL(String sql) {
		db.execSQL(sql);
	}

	/**
	 * The caller owns the cursor and must close it.
	 */
	public Cursor queryAll(String table) {
		return db.query(table, null, null, null, null, null, null);
	}

	/**
	 * @param where 完整的条件 a finished where clause
	 */
	public Cursor queryBy(String table, String where) {
		// where is used as given, with no bound arguments, so values inside it must be quoted by
		// the caller.
		return db.query(table, null, where, null, null, null, null);
	}
}
