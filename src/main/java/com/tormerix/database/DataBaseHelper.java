/*
 * Builds and upgrades an SQLite database from the table layout in DataBaseParams, using
 * DataBaseConfig's saved table names as the record of what the previous version held. On create
 * every configured table is made and the names are saved. On upgrade, tables no longer configured
 * are dropped, new ones are created, and kept ones are rebuilt with their matching columns copied
 * over. The saved names are then replaced with the current list.
 */
package com.tormerix.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.tormerix.database.exception.BwDatabaseException;
import com.tormerix.log.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class DataBaseHelper extends SQLiteOpenHelper {
	
	private DataBaseParams params = null;
	private DataBaseConfig config = null;
	private List<TableConfig> tableconfig = null;
	public DataBaseHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);

		LogUtil.si(getClass(), "实例化数据库:name = " + name + " version = " + version);
		LogUtil.si(getClass(), "Instantiated database:name = " + name + " version = " + version);
	}
	
	public DataBaseHelper(Context context,DataBaseParams params,DataBaseConfig config){
		// Database name and version come from params, so raising the version there is what makes
		// SQLiteOpenHelper call onUpgrade.
		this(context,params.getDatabase_name(),null,params.getVersion());
		this.params = params;
		this.config = config;
		this.tableconfig = params.getmTableList();
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) throws BwDatabaseException {
		
		LogUtil.si(getClass(), "onCreate");
			
			if(params.getmTableList() != null){
				for(TableConfig tableConfig : params.getmTableList()){
					LogUtil.si(getClass(), "createTable....");
					createTable(db,tableConfig);
				}
				config.backTables(tableconfig);
			}
			
			
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) throws BwDatabaseException{
		
		LogUtil.si(getClass(), "onUpgrade");
		LogUtil.si(getClass(), "old version = " + oldVersion + " new version = " + newVersion);
		List<TableConfig> tableList =  new ArrayList<TableConfig>(); //保存新老结构中都存在的表对象
		List<String> oldTables = config.getoldTables();
		List<String> newTables = new ArrayList<String>();
		
		for(int i = 0 ; i < tableconfig.size() ; i++){
			newTables.add(tableconfig.get(i).getTableName());
		}
		
		LogUtil.si(getClass() , "比对新老数据库结构...");
		LogUtil.si(getClass() , "Comparing old and new database structure...");
		// Old tables come from the saved snapshot, not from the database schema; with no snapshot
		// nothing is dropped or migrated and every configured table just goes through
		// create-if-not-exists.
		if(oldTables.size() != 0){
			for ( int i = 0; i < oldTables.size(); i++ ) {
				LogUtil.si(getClass(), "老数据库名称 = " + oldTables.get(i));
				LogUtil.si(getClass(), "The old database name = " + oldTables.get(i));
				if(!newTables.contains(oldTables.get(i))){
					LogUtil.si(getClass(), "新数据库不包含此老数据库，删除");
					LogUtil.si(getClass(), "The new database doesn't contain the old database，deleting");
					dropTable(db, oldTables.get(i));
				}else{
					// newTables was built from tableconfig in the same order, so indexOf gives the
					// matching TableConfig.
					tableList.add(tableconfig.get(newTables.indexOf(oldTables.get(i))));
				}
			}
		}
		
		for(TableConfig Table : tableconfig){
			LogUtil.si(getClass(), "新数据库名称 = " + Table.getTableName());
			LogUtil.si(getClass(), "The new database name = " + Table.getTableName());
			if(!oldTables.contains(Table.getTableName())){
				LogUtil.si(getClass(), "老数据库不包含此新数据库，创建");
				LogUtil.si(getClass(), "The old database doesn't contain this new database，creating");
				createTable(db, Table);
			}
		}
		
		// copy the data of kept tables into the rebuilt structure
		for(TableConfig table :tableList){
			db.beginTransaction();
			String tableName = table.getTableName();
			// The query runs before the rename only to read the old column names from the cursor.
			Cursor cur = db.rawQuery("select * from " + tableName, null);
			List<String> oldColums = new ArrayList<String>();
			for(String columName : cur.getColumnNames()){
				oldColums.add(columName);
			}
			// Renaming first frees the name so createTable builds the table in its new layout; the
			// rows are then copied back from the _temp copy and it is dropped.
			db.execSQL("alter table " + tableName + " rename to " + tableName + "_temp");
			createTable(db, table);
			
			List<String> newColums = table.getColumsName();
			StringBuilder insertTable_sb = new StringBuilder("insert into " + tableName + " select ");
			// Select items follow the new column order, so values land in the right positions; a
			// column the old table lacked gets ''. For old id,name and new id,name,age the
			// statement is insert into T select id, name, '' from T_temp.
			for(String newColumName : newColums){
				if(oldColums.contains(newColumName)){
					String column = newColumName;
					insertTable_sb.append(column + ", ");
				}else{
					insertTable_sb.append("'', ");
				}
			}
			String temp = insertTable_sb.toString();
			// Cuts the trailing ", " left after the last select item.
			String insert_temp = temp.substring(0 , temp.length()-2);
			insert_temp += " from " + tableName + "_temp";
			LogUtil.si(getClass(), "数据库迁移 sql = " + insert_temp);
			LogUtil.si(getClass(), "Database migration sql = " + insert_temp);
			db.execSQL(insert_temp);
			dropTable(db, tableName + "_temp");
			db.setTransactionSuccessful();
			db.endTransaction();
		}
		
		config.backTables(tableconfig);
		
	}
	
	@Override
	public void onOpen(SQLiteDatabase db) {
		LogUtil.si(getClass(), "onOpen");
		super.onOpen(db);
	}
	
	private void createTable(SQLiteDatabase db,TableConfig tableConfig) throws BwDatabaseException{
		LogUtil.si(getClass(), "createTable");
		StringBuilder sb = new StringBuilder("create table if not exists ");
		String tableName = tableConfig.getTableName();
		LogUtil.si(getClass(), "tableName = " + tableName );
		String primaryKey = tableConfig.getTablePrimaryKey();
		LogUtil.si(getClass(), "primaryKey = " + primaryKey);
		List<TableConfig.FieldDetail> fileds = tableConfig.getTableFileds();
		sb.append(tableName);
		sb.append("(");
		for(int i = 0 ; i < fileds.size() ; i++){
			// The first field always becomes the integer autoincrement primary key and every other
			// field a TEXT column; the primary key name from tableConfig is only logged. Fields
			// id,name give create table if not exists T(id integer primary key autoincrement,name
			// TEXT).
			if(i==0){
				sb.append(fileds.get(i).name+" integer primary key autoincrement,");
			}else{
				if(i == fileds.size()-1){
					sb.append(fileds.get(i).name+" TEXT)");
				}else{
					sb.append(fileds.get(i).name+" TEXT,");
				}
			}
		}
		LogUtil.si(getClass(), "" + sb.toString());
		db.execSQL(sb.toString());
	}
	
	/**
	 * 删除表
	 */
	public void dropTable(SQLiteDatabase db,String table) throws BwDatabaseException{
		db.execSQL("drop table if exists " + table);
	}

}
