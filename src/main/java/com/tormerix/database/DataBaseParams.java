/*
 * Holds the database settings: its name, version, default table and the TableConfig list of its
 * tables, each set through its own setter.
 */
package com.tormerix.database;

import java.util.List;

/**
 * 数据库参数 The database described by database.xml: its name, version, default table and tables.
 */
public class DataBaseParams {

	private String database_name;
	private int version;
	private String default_table;
	/**
	 * Stored by reference and null until setmTableList is called.
	 */
	private List<TableConfig> mTableList;

	public String getDatabase_name() {
		return database_name;
	}

	public void setDatabase_name(String database_name) {
		this.database_name = database_name;
	}

	/**
	 * Stays 0 until setVersion is called.
	 */
	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public void setDefault_table(String default_table) {
		this.default_table = default_table;
	}

	public List<TableConfig> getmTableList() {
		return mTableList;
	}

	public void setmTableList(List<TableConfig> mTableList) {
		this.mTableList = mTableList;
	}
}
