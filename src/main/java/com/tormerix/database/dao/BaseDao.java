package com.tormerix.database.dao;

import com.tormerix.database.exception.BwDatabaseException;

import java.util.List;

/**
 * 单表数据访问 Access to the rows of one table, each keyed by its key column.
 */
public interface BaseDao<T> {

	/**
	 * key is a value of the table's key column.
	 */
	void deleteBy(String key) throws BwDatabaseException;

	void modifyBy(String key, T data) throws BwDatabaseException;

	void deleteAll() throws BwDatabaseException;

	List<T> queryAll() throws BwDatabaseException;

	/**
	 * key is matched against the key column.
	 */
	T queryBy(String key) throws BwDatabaseException;

	void insert(T object) throws BwDatabaseException;
}
