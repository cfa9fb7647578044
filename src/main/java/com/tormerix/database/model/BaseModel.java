package com.tormerix.database.model;

/**
 * 数据库记录的基类 Base of the records a BaseDbManagerDao reads and writes; each subclass holds
 * the columns of its table.
 */
public class BaseModel {
}
