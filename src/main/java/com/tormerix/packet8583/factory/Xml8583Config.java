/*
 * Builds an IsoPackage from the packet8583.xml asset. It runs the asset through an Xml8583Handler
 * with a SAX parser, then copies the handler's collected field tree and compress flag into the
 * package. Any failure is printed and the package is returned as it stands, so callers get a
 * package that may be empty rather than an exception.
 */
package com.tormerix.packet8583.factory;

import android.content.Context;

import com.tormerix.log.LogUtil;
import com.tormerix.packet8583.model.IsoPackage;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class Xml8583Config
{
	private Context context;
	public static String TAG = "Xml8583Config";

	public static String FIELD = "field";
	public static String CHILD = "child";
	public static String GRANDCHILD = "grandchild";
	public String ISO8583CONFIG = "ISO8583Config";

	public Xml8583Config(Context context)
	{
		this.context = context;
	}

	/**
	 * 解析xml获取IsoPackage
	 */
	public IsoPackage readXml8583Bean()
	{
		LogUtil.si(getClass(), LogUtil.LOG_8583, "readXml8583Bean");
		IsoPackage isoPackage = new IsoPackage();
		InputStream inputStream = null;
		try
		{
			inputStream = context.getResources().getAssets().open("packet8583.xml");
			Xml8583Handler myHandler = new Xml8583Handler(ISO8583CONFIG);
			SAXParserFactory factory = SAXParserFactory.newInstance();
			SAXParser parser = factory.newSAXParser();
			XMLReader reader = parser.getXMLReader();
			reader.setContentHandler(myHandler);
			// Wrapping the stream in a Reader fixes decoding to UTF-8, so the parser reads
			// characters rather than bytes.
			reader.parse(new InputSource(new InputStreamReader(inputStream,"UTF-8")));
			isoPackage.clear();
			isoPackage.addAll(myHandler.getFields());
			// compress receives the root's raw attribute string: null when the root has no
			// compress attribute, or "" when no element matched the root name at all.
			isoPackage.setCompress(myHandler.getIfcompress());
			LogUtil.si(getClass(), LogUtil.LOG_8583, "读取8583XML配置数据为："+isoPackage.toString());
			LogUtil.si(getClass(), LogUtil.LOG_8583, "Reading 8583XML configuration data is："+isoPackage.toString());
		}
		catch (Exception e)
		{
			e.printStackTrace();

		}
		finally
		{
			// The close is in finally so the asset stream is released whether parsing succeeded or
			// threw.
			try {
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return isoPackage;
	}
}
