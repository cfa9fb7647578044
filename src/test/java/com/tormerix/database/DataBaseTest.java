/*
 * Tests the database layer in two ways. The first goes through the DataBaseManager singleton built
 * from the app's database.xml, with a small DAO over its transaction_data table. The second builds
 * a DataBaseHelper from inline XML to watch a version upgrade. The DAO supplies the column mapping
 * in both directions, while BaseDbManagerDao runs the queries, keyed by the column named in init.
 */
package com.tormerix.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import com.tormerix.database.dao.BaseDbManagerDao;
import com.tormerix.database.model.BaseModel;

import java.io.StringReader;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.InputSource;

/** The database from database.xml, a DAO over its table, and an upgrade to a changed layout. */
@RunWith(RobolectricTestRunner.class)
public class DataBaseTest {

	private final Context ctx = RuntimeEnvironment.getApplication();

	/**
	 * A row of transaction_data held as two strings; trace is the key the DAO looks rows up by.
	 */
	static class Trans extends BaseModel {
		String trace, amount;

		Trans(String trace, String amount) {
			this.trace = trace;
			this.amount = amount;
		}
	}

	static class TransDao extends BaseDbManagerDao {
		TransDao() {
			// Names the table and its key column; queryBy, modifyBy and deleteBy match on trace.
			init("transaction_data", "trace");
		}

		/**
		 * Maps the model to columns for insert and modify; the names must match the fields that
		 * database.xml gives the table.
		 */
		protected ContentValues getContentValues(BaseModel object) {
			ContentValues cv = new ContentValues();
			cv.put("trace", ((Trans) object).trace);
			cv.put("amount", ((Trans) object).amount);
			return cv;
		}

		/**
		 * Rebuilds a model from the current cursor row, reading each column by name.
		 */
		protected BaseModel setData(Cursor c) {
			return new Trans(getNameByIndex(c, "trace"), getNameByIndex(c, "amount"));
		}
	}

	@Test
	public void tableFromDatabaseXmlServesTheDao() throws Exception {
		// init opens the database described by database.xml, which the DAO then works on.
		DataBaseManager.getInstance().init(ctx);
		TransDao dao = new TransDao();
		dao.insert(new Trans("000001", "100"));
		dao.insert(new Trans("000002", "250"));
		assertEquals(2, dao.queryAll().size());
		assertEquals("250", ((Trans) dao.queryBy("000002")).amount);

		// modifyBy replaces the row with key 000002, so its amount reads 300 afterwards.
		dao.modifyBy("000002", new Trans("000002", "300"));
		assertEquals("300", ((Trans) dao.queryBy("000002")).amount);
		dao.deleteBy("000001");
		List<BaseModel> left = dao.queryAll();
		assertEquals(1, left.size());
		assertEquals("000002", ((Trans) left.get(0)).trace);
		// A deleted key finds no row, and queryBy returns null.
		assertNull(dao.queryBy("000001"));
	}

	/**
	 * Parses the XML with a SAX TableHandler and copies the name, version, default table and
	 * tables into DataBaseParams for the helper.
	 */
	private static DataBaseHelper open(Context ctx, String xml) throws Exception {
		TableHandler handler = new TableHandler();
		SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader(xml)), handler);
		DataBaseParams params = new DataBaseParams();
		params.setDatabase_name(handler.getDatabaseName());
		params.setVersion(handler.getVersion());
		params.setDefault_table(handler.getDefaultTable());
		params.setmTableList(handler.getTables());
		return new DataBaseHelper(ctx, params, new DataBaseConfig(ctx));
	}

	private static int count(SQLiteDatabase db, String table) {
		// Counts rows with a single-row aggregate query; try-with-resources closes the cursor.
		try (Cursor c = db.rawQuery("select count(*) from " + table, null)) {
			c.moveToFirst();
			return c.getInt(0);
		}
	}

	@Test
	public void upgradeKeepsRowsOfRemainingTables() throws Exception {
		// Version 1 has tables a and b, and one row is written to each below.
		DataBaseHelper v1 = open(ctx, "<database name='up.db' version='1'>"
				+ "<table name='a' primaryKey='id'><field name='id'/><field name='name'/></table>"
				+ "<table name='b' primaryKey='id'><field name='id'/><field name='x'/></table></database>");
		SQLiteDatabase db = v1.getWritableDatabase();
		ContentValues row = new ContentValues();
		row.put("name", "kept");
		db.insert("a", null, row);
		row = new ContentValues();
		row.put("x", "dropped");
		db.insert("b", null, row);
		v1.close();

		// The same file, up.db, at version 2: a gains the column note, b disappears and c is new,
		// so opening it upgrades the existing database.
		DataBaseHelper v2 = open(ctx, "<database name='up.db' version='2'>"
				+ "<table name='a' primaryKey='id'><field name='id'/><field name='name'/><field name='note'/></table>"
				+ "<table name='c' primaryKey='id'><field name='id'/><field name='y'/></table></database>");
		db = v2.getWritableDatabase();
		try (Cursor c = db.rawQuery("select name, note from a", null)) {
			assertEquals(1, c.getCount());
			c.moveToFirst();
			assertEquals("kept", c.getString(0));
			// The row in a survives, and the added column reads as an empty string, not null.
			assertEquals("", c.getString(1));
		}
		// The new table c starts empty, and b no longer appears in sqlite_master.
		assertEquals(0, count(db, "c"));
		try (Cursor c = db.rawQuery("select name from sqlite_master where name = 'b'", null)) {
			assertEquals(0, c.getCount());
		}
		v2.close();
	}
}
