package com.tormerix.database;

import java.util.ArrayList;
import java.util.List;

/**
 * 表结构 One table of database.xml: its name, key column and its fields in order.
 */
public class TableConfig {

	/**
	 * 字段 One column of the table.
	 */
	public static class FieldDetail {
		public String name;

		public FieldDetail(String name) {
			this.name = name;
		}
	}

	private String tableName;
	private String tablePrimaryKey;
	/**
	 * Filled in document order through getTableFileds. TableHandler adds the fields directly to
	 * this list.
	 */
	private List<FieldDetail> tableFileds = new ArrayList<FieldDetail>();

	/**
	 * The key column name is stored as given and not checked against the fields.
	 */
	public TableConfig(String tableName, String tablePrimaryKey) {
		this.tableName = tableName;
		this.tablePrimaryKey = tablePrimaryKey;
	}

	public String getTableName() {
		return tableName;
	}

	public String getTablePrimaryKey() {
		return tablePrimaryKey;
	}

	public List<FieldDetail> getTableFileds() {
		return tableFileds;
	}

	/**
	 * 列名, 按字段顺序 Column names in field order.
	 */
	public List<String> getColumsName() {
		// Builds a new list each call, so editing it leaves the fields unchanged.
		List<String> names = new ArrayList<String>();
		for (FieldDetail field : tableFileds) {
			names.add(field.name);
		}
		return names;
	}
}
