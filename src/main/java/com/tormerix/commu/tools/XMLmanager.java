/*
 * Reads single settings out of an XML file in the app's assets and turns them into strings,
 * integers or a communication type code. The getNode methods open the asset and call the matching
 * getTag parser. They turn every failure into an InitException: code 0 when the file cannot be
 * opened, code 1 for parse errors or a missing tag.
 */
package com.tormerix.commu.tools;

import android.content.Context;
import android.util.Xml;

import com.tormerix.commu.exception.InitException;
import com.tormerix.log.LogUtil;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;

public class XMLmanager {
	
	/**
	 * 获取节点信息
	 */
	public String getNodeString(Context context,String fileName,String tag) throws InitException{
		InputStream inputStream;
		try {
			inputStream = context.getAssets().open(fileName);
		} catch (Exception e) {
			throw new InitException(0,"The XML configuration file does not exist.");
		}
		String result = null;
		// A null result means the tag was never found; it is reported separately below so the
		// message differs from a parse failure.
		try {
			result = getTagString(inputStream, tag);
			inputStream.close();
		} catch (Exception e) {
			throw new InitException(1,"There are errors in the XML configuration parameters.");
		}
		if(result == null){
			throw new InitException(1,"The XML configuration parameters do not exist.");
		}
		return result;
	}
	
	/**
	 * 获取节点信息
	 */
	public int getNodeInt(Context context,String fileName,String tag) throws InitException{
		InputStream inputStream;
		try {
			inputStream = context.getAssets().open(fileName);
		} catch (IOException e) {
			throw new InitException(0,"The XML configuration file does not exist");
		}
		int result = 0;
		try {
			result = getTagInt(inputStream, tag);
			inputStream.close();
			// -12345 marks a missing tag
			if(result == -12345){
				throw new InitException(1,"The XML configuration parameters does not exist.");
			}
		} catch (Exception e) {
			throw new InitException(1,e.getMessage());
		}
		return result;
	}
	
	/**
	 * 解析xml，获取标签中的内容
	 */
	public String getTagString(InputStream is,String tag) throws Exception 
	{
		String TagContent = null;
		XmlPullParser pullParser = Xml.newPullParser();
		pullParser.setInput(is, "UTF-8");
		int event = pullParser.getEventType();
		while (event != XmlPullParser.END_DOCUMENT) 
		{
			switch (event) {
			case XmlPullParser.START_DOCUMENT:
				
				break;
			case XmlPullParser.START_TAG:
				
				// After a matching start tag, next() moves to the following event and its text is
				// taken; every match overwrites TagContent, so the last occurrence in the file
				// wins.
				if (pullParser.getName().equals(tag)) {
					pullParser.next();
					TagContent = pullParser.getText();
				}
				break;
			case XmlPullParser.END_TAG:
				
				break;
			}
			event = pullParser.next();
		}
		return TagContent;
	}
	
	/**
	 * 解析xml，获取标签中的内容
	 */
	public int getTagInt(InputStream is,String tag) throws Exception 
	{
		String tagInt = null;
		XmlPullParser pullParser = Xml.newPullParser();
		pullParser.setInput(is, "UTF-8");
		int event = pullParser.getEventType();
		while (event != XmlPullParser.END_DOCUMENT) 
		{
			switch (event) {
			case XmlPullParser.START_DOCUMENT:
				
				break;
			case XmlPullParser.START_TAG:
				LogUtil.si(XMLmanager.class , "XmlPullParser.START_TAG = " + pullParser.getName());
				if (pullParser.getName().equals(tag)) {
					pullParser.next();
					tagInt = pullParser.getText();
					LogUtil.si(XMLmanager.class , "tagInt = " + tagInt);
				}
				break;
			case XmlPullParser.END_TAG:
				
				break;
			}
			event = pullParser.next();
		}
		// The text goes straight to Integer.parseInt, so surrounding whitespace or non-numeric
		// text throws instead of returning a value.
		if(tagInt != null)
			return Integer.parseInt(tagInt);
		else
			return -12345;
	}
	
	/**
	 * 根据读取的字符返回通讯方式的int值
	 */
	public int getCommuType(String commuType) throws Exception{
		// Matching is case-sensitive after trimming, so " http " gives 1 but "HTTP" throws
		// InitException code 1; a null argument fails before any comparison.
		if(commuType.trim().equals("socket"))
			return 0;
		else if(commuType.trim().equals("http"))
			return 1;
		else if(commuType.trim().equals("bluetooth"))
			return 2;
		else if(commuType.trim().equals("dial"))
			return 3;
		else if(commuType.trim().equals("sound"))
			return 4;
		else if(commuType.trim().equals("webservice"))
			return 5;
		else
			throw new InitException(1,"The communication type is Unknown ");
	}

}
