/*
 * Keeps a snapshot of the table names in the private SharedPreferences file "tables_info" and
 * loads the table layout from the asset database.xml. The snapshot is a count under "tables_num"
 * plus one name per index under "tables_0", "tables_1" and so on. backTables writes it and
 * getoldTables reads it back in the same order, which lets an upgrade tell which tables existed
 * before.
 */
package com.tormerix.database;

import android.content.Context;
import android.content.SharedPreferences;

import com.tormerix.database.exception.BwDatabaseException;
import com.tormerix.log.LogUtil;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class DataBaseConfig {
	
	private static final String TABLENUM = "tables_num";
	private static final String TABLEINDEX = "tables_";
	private SharedPreferences tables;
	private SharedPreferences.Editor editor;
	private Context context;
	
	public DataBaseConfig(Context context){
		this.context = context;
		tables = context.getSharedPreferences("tables_info", Context.MODE_PRIVATE);
		editor = tables.edit();
	}
	
	public List<String> getoldTables() throws BwDatabaseException{
		List<String> table_temp = new ArrayList<String>();
		int table_num = tables.getInt(TABLENUM , 0);
		for(int i = 0 ; i < table_num ; i++){
			// A missing name entry reads as "unknow"; with no snapshot the count defaults to 0 and
			// an empty list comes back.
			table_temp.add(tables.getString(TABLEINDEX + i, "unknow"));
		}
		return table_temp;
	}
	
	public void backTables(List<TableConfig> mTableList) throws BwDatabaseException{
		LogUtil.si(getClass(), "保存老数据库结构");
		LogUtil.si(getClass(), "Save the old database structure.");
		// A null or empty list writes nothing, keeping the previous snapshot. A shorter list
		// leaves higher-index keys in place, but the new count stops getoldTables from reading
		// them.
		if(mTableList != null && mTableList.size() > 0){
			LogUtil.si(getClass(), "保存老数据库结构");
			LogUtil.si(getClass(), "Save the old database structure.");
			editor.putInt(TABLENUM , mTableList.size());
			for(int i = 0 ; i < mTableList.size() ; i++){
				editor.putString(TABLEINDEX + i, mTableList.get(i).getTableName());
			}
		}
		editor.commit();
	}
	
	public  DataBaseParams readDatabaseTable() throws BwDatabaseException {
		LogUtil.si(getClass(), "readDatabaseTable");
		DataBaseParams dataBaseParams = new DataBaseParams();
		try {
			
			InputStream inputStream = context.getResources().getAssets().open("database.xml");
			TableHandler hander = new TableHandler();
			SAXParserFactory factory = SAXParserFactory.newInstance();
			SAXParser parser;
			
			parser = factory.newSAXParser();
			XMLReader reader = parser.getXMLReader();
			reader.setContentHandler(hander);
			InputSource source = new InputSource(new InputStreamReader(
					inputStream, "UTF-8"));
			// TableHandler collects name, version, default table and table list as the SAX parser
			// walks the file; any failure here becomes a BwDatabaseException with one generic
			// message.
			reader.parse(source);
			
			dataBaseParams.setDatabase_name(hander.getDatabaseName());
			dataBaseParams.setVersion(hander.getVersion());
			dataBaseParams.setDefault_table(hander.getDefaultTable());
			dataBaseParams.setmTableList(hander.getTables());
			inputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
			throw new BwDatabaseException("Error reading database tables.");
		}

		return dataBaseParams;
	}
	
}
