/*
 * Runs create, read, update and delete operations through the singleton DataBaseManager on one
 * table keyed by one column. Subclasses map a BaseModel to and from columns through
 * getContentValues and setData. init must run first, since it binds the manager, table and key
 * column, and every method except doSQL throws BwDatabaseException while the init flag is unset.
 * Any failure is rethrown as BwDatabaseException carrying only the original message. The query
 * methods return null, not an empty list, when nothing matches.
 */
package com.tormerix.database.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.tormerix.database.DataBaseManager;
import com.tormerix.database.exception.BwDatabaseException;
import com.tormerix.database.model.BaseModel;
import com.tormerix.log.LogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class BaseDbManagerDao implements BaseDao<BaseModel> {
	/**
	 * Stays null until init; doSQL skips the init check, so calling it first makes execSQL fail
	 * and surface as BwDatabaseException.
	 */
	protected DataBaseManager manager;
	private String table_name = "transaction_data";
	private String primaryKey = "trace";
	private boolean init = false;
	/**
	 * pageKey becomes the key column matched by deleteBy, modifyBy, queryBy and the three-argument
	 * modifyColum; calling init again rebinds this instance to another table.
	 */
	public void init(String table_name,String pageKey){
		this.manager = DataBaseManager.getInstance();
		this.table_name = table_name;
		this.primaryKey = pageKey;
		this.init = true;
	}

	@Override
	public void deleteBy(String key) throws BwDatabaseException {
		if(!init){
			throw new BwDatabaseException("please init BaseDbManagerDao first!");
		}
		try {
			// Only the key value is bound as an argument: with key column trace and key 000123 the
			// clause is trace =? with argument 000123.
			String whereClause = primaryKey + " =?";
			manager.deleteData(table_name, whereClause, new String[] { key });
		} catch (Exception e) {
			throw new BwDatabaseException(e.getMessage());
		}
	}

	@Override
	public void modifyBy(String key, BaseModel data) throws BwDatabaseException {
		if(!init){
			throw new BwDatabaseException("please init BaseDbManagerDao first!");
		}
		try {
			ContentValues cv = getContentValues(data);
			String whereClause = primaryKey + " =?";
			manager.updataData(table_name, cv, whereClause, new String[] { key });
		} catch (Exception e) {
			throw new BwDatabaseException(e.getMessage());
		}
	}

	public void modifyByCondition(String columName, String given, BaseModel data) throws BwDatabaseException {
		if(!init){
			throw new BwDatabaseException("please init BaseDbManagerDao first!");
		}
		try {
			ContentValues cv = getContentValues(data);
			// The column name goes into the SQL text as given and only the value is bound, so
			// columName must be a real column of the table.
			String whereClause = columName + " =?";
			manager.updataData(table_name, cv, whereClause, new String[] { given });
		} catch (Exception e) {
			throw new BwDatabaseException(e.getMessage());
		}
	}


	public void modifyColum(String pagekey, String columName, String data)  throws BwDatabaseException {
		if (!init) {
			throw new BwDatabaseException("please init BaseDbManagerDao first!");
		}
		try {
			ContentValues cv = new ContentValues();
			cv.put(columName, data);
			String whereClause = primaryKey + " =?";
			// String.valueOf turns a null pagekey into the text null, so the update then matches
			// rows whose key is that text instead of failing.
			manager.updataData(table_name, cv, whereClause, new String[] { String.valueOf(pagekey) });
		} catch (Exception e) {
			throw new BwDatabaseException(e.getMessage());
		}

	}

	public void modifyColum(String where, ContentValues ct)  throws BwDatabaseException {
		if (!init) {
			throw new BwDatabaseException("please init BaseDbManagerDao first!");
		}
		try {
			// where is used verbatim with no bound arguments, so any value inside it must already
			// be quoted, for example with DatabaseUtils.sqlEscapeString.
			manager.updataData(table_name, ct, where, null);
		} catch (Exception e) {
			throw new BwDatabaseException(e.getMessage());
		}

	}
	
	@Override
	public void deleteAll() throws BwDatabaseException {
		if(!init){
			throw new BwDatabaseException("please init BaseDbManagerDao first!");
		}
		try {
			manager.deleteAll(table_name);
		} catch (Exception e) {
			throw new BwDatabaseException(e.getMessage());
		}
	}

	public void doSQL(String sql) throws BwDatabaseException {
		try {
			manager.execSQL(sql);
		} catch (Exception e) {
			throw new BwDatabaseException(e.getMessage());
		}
	}


	@Override
	public List<BaseModel> queryAll() throws BwDatabaseException {
		
		if(!init){
			throw new BwDatabaseException("please init BaseDbManagerDao first!");
		}
		List<BaseModel> sn_mess = new ArrayList<BaseModel>();
		Cursor c = null;
		try {
			c = manager.queryAll(table_name);
			// An empty table gives null rather than the empty list, so callers must test for null
			// before iterating.
			if (null == c || 0 == c.getCount()) {
				return null;
			} else {
				// Each row is positioned explicitly because setData reads whichever row the cursor
				// is on.
				for (int i = 0; i < c.getCount(); i++) {
					c.moveToPosition(i);

					BaseModel sn = setData(c);
					LogUtil.si(getClass(), "查询到交易记录[" + (i + 1) + "]:" + sn.toString());
					LogUtil.si(getClass(), "Query to the transaction records[" + (i + 1) + "]:" + sn.toString());
					sn_mess.add(sn);
				}
				c.close();
			}
		} catch (Exception e) {
			throw new BwDatabaseException(e.getMessage());
		}
		return sn_mess;
	}

	@Override
	public BaseModel queryBy(String key) throws BwDatabaseException {
		if(!init){
			throw new BwDatabaseException("please init BaseDbManagerDao first!");
		}
		BaseModel aOBi= null;
		Cursor c = null;
		try {
			// sqlEscapeString wraps the key in single quotes and doubles any inner quote, so key
			// O'B becomes trace = 'O''B' for key column trace.
			String sql = primaryKey + " = " + DatabaseUtils.sqlEscapeString(String.valueOf(key));
			c = manager.queryBy(table_name, sql);
			if (null == c || 0 == c.getCount()) {
				return null;
			} else {
				// setData reads the row the cursor is on, so it is moved to the first row.
				c.moveToFirst();
				// When several rows share the key, only the first is returned.
				aOBi = setData(c);
				LogUtil.si(getClass(), "查询到单笔交易记录:" + aOBi.toString());
				LogUtil.si(getClass(), "Query to the single transaction records:" + aOBi.toString());
				c.close();
			}
		} catch (Exception e) {
			throw new BwDatabaseException(e.getMessage());
		}
		return aOBi;
	}
	public List<BaseModel> queryByCondition(String condition) throws BwDatabaseException {
		if(!init){
			throw new BwDatabaseException("please init BaseDbManagerDao first!");
		}
		
		List<BaseModel> sn_mess = new ArrayList<BaseModel>();
		Cursor c = null;
		try {
			// condition is passed unchanged as the selection, for example trace = '000123'; any
			// failure it causes is rethrown as BwDatabaseException.
			c = manager.queryBy(table_name, condition);
			if (null == c || 0 == c.getCount()) {
				return null;
			} else {
				for (int i = 0; i < c.getCount(); i++) {
					c.moveToPosition(i);
					sn_mess.add(setData(c));
				}
				LogUtil.si(getClass(), "查询到" + sn_mess.size() + "笔交易记录:");
				LogUtil.si(getClass(), "Query to " + sn_mess.size() + " transaction record:");
				for (int j = 0; j < sn_mess.size(); j++) {
					LogUtil.si(getClass(), "第" + (j + 1) + "笔交易数据:" + sn_mess.get(j).toString());
					LogUtil.si(getClass(), "Number " + (j + 1) + " trading data:" + sn_mess.get(j).toString());
				}

				c.close();
			}
		} catch (Exception e) {
			throw new BwDatabaseException(e.getMessage());
		}
		return sn_mess;
	}
	
	@Override
	public void insert(BaseModel object) throws BwDatabaseException {
		if(!init){
			throw new BwDatabaseException("please init BaseDbManagerDao first!");
		}
		try {
			ContentValues cv = getContentValues(object);
			manager.insertData(table_name, cv);
		} catch (Exception e) {
			throw new BwDatabaseException(e.getMessage());
		}
	}

	
	protected abstract ContentValues getContentValues(BaseModel object);

	/**
	 * Implementations read the cursor's current row; the callers position it before each call.
	 */
	protected abstract BaseModel setData(Cursor aCursor);

	protected String getNameByIndex(Cursor aCursor, String name) {
		// getColumnIndex gives -1 for a column the cursor lacks; the value is read twice, once for
		// the log line and once for the result.
		int index = aCursor.getColumnIndex(name);
		LogUtil.si(getClass(), "name = " + name + " getColumnIndex = " + index + " value = "
				+ aCursor.getString(index));
		return aCursor.getString(index);
	}
}
