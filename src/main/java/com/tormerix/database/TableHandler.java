package com.tormerix.database;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * <PRE>
 * database.xml解析 SAX handler that reads assets/database.xml:
 * &lt;database name="pos.db" version="1" defaultTable="t"&gt;
 *     &lt;table name="t" primaryKey="id"&gt;
 *         &lt;field name="id"/&gt; &lt;field name="..."/&gt; ...
 *     &lt;/table&gt; ...
 * &lt;/database&gt;
 * The first field of a table is its autoincrement key; the others are TEXT columns.
 * </PRE>
 */
public class TableHandler extends DefaultHandler {

	private String databaseName = null;
	/**
	 * Stays 1 when the database element has no version attribute.
	 */
	private int version = 1;
	private String defaultTable = null;
	private List<TableConfig> tables = new ArrayList<TableConfig>();
	private TableConfig current = null;

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes)
			throws SAXException {
		// Matches on qName, so element names must appear exactly as written, prefix included.
		if ("database".equals(qName)) {
			databaseName = attributes.getValue("name");
			if (attributes.getValue("version") != null) {
				// Spaces around the number are allowed. A non-numeric version throws
				// NumberFormatException out of the parse.
				version = Integer.parseInt(attributes.getValue("version").trim());
			}
			defaultTable = attributes.getValue("defaultTable");
		} else if ("table".equals(qName)) {
			current = new TableConfig(attributes.getValue("name"), attributes.getValue("primaryKey"));
			// Tables are kept in document order; tables with the same name are both kept.
			tables.add(current);
		} else if ("field".equals(qName) && current != null) {
			current.getTableFileds().add(new TableConfig.FieldDetail(attributes.getValue("name")));
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if ("table".equals(qName)) {
			// Cleared so fields after a closed table are not added to it.
			current = null;
		}
	}

	public String getDatabaseName() {
		return databaseName;
	}

	public int getVersion() {
		return version;
	}

	public String getDefaultTable() {
		return defaultTable;
	}

	public List<TableConfig> getTables() {
		return tables;
	}
}
