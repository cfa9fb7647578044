/*
 * Collects 8583 field definitions from SAX start-tag events into a three-level tree. field
 * elements become top-level IsoField entries, child elements attach to the last field, and
 * grandchild elements attach to that field's last child. Three flags gate the levels: the root tag
 * opens field collection, and a field or child whose type is BITMAPCHILD opens the level below it.
 * The matching end tags close those levels again. All data comes from attributes, and callers read
 * getFields and getIfcompress once the parse is done.
 */
package com.tormerix.packet8583.factory;

import com.tormerix.log.LogUtil;
import com.tormerix.packet8583.exception.Packet8583Exception;
import com.tormerix.packet8583.model.IsoField;
import com.tormerix.packet8583.model.IsoType;

import java.util.LinkedList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class Xml8583Handler extends DefaultHandler
{
	/**
	 * 存放field所有属性的对象
	 */
	private LinkedList<IsoField> fields = new LinkedList<IsoField>();
	/**
	 * 是否压缩
	 */
	private String ifcompress = "";

	/**
	 * Set by the root start tag and cleared by its end tag; field elements outside the root are
	 * skipped.
	 */
	private boolean CollectFields = false;
	/**
	 * On only after a BITMAPCHILD field's start tag, and that field is then appended, so
	 * fields.getLast() in the child branch is that field.
	 */
	private boolean CollectChilds = false;
	/**
	 * Same role one level down: on inside a BITMAPCHILD child, off at that child's end tag.
	 */
	private boolean CollectGrandChilds = false;
	//xml中ISO8583配置的根节点名称
	private String rootElement = "ISO8583Config";

	/**
	 * rootElement must equal the root tag's qName exactly, because every comparison uses qName,
	 * not localName.
	 */
	public Xml8583Handler(String rootElement)
	{
		this.rootElement = rootElement;
	}

	/**
	 * Text between tags is discarded; every setting is read from attributes.
	 */
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException
	{
	}

	/**
	 * End tags only switch flags off, since the IsoField objects were already stored at their
	 * start tags. For example, </field> clears CollectChilds, so a later child element outside a
	 * BITMAPCHILD field is ignored.
	 */
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException
	{
		// 判断解释到的标签名称是不是“ISO8583Config”
		if (rootElement.equals(qName) )
		{
			CollectFields = false;
			LogUtil.si(this.getClass(), LogUtil.LOG_8583, ">>>>结束取[" + qName +"]field数据");
			LogUtil.si(this.getClass(), LogUtil.LOG_8583, ">>>>End take[" + qName +"]field data");
		}
		else if( Xml8583Config.FIELD.equals(qName))
		{
			CollectChilds = false;
		}
		else if( Xml8583Config.CHILD.equals(qName))
		{
			CollectGrandChilds = false;
		}
	}

	/**
	 * Each element is matched by qName together with its gating flag, and anything unmatched or
	 * out of place falls through untouched. At every level id and type are required, and a missing
	 * one throws Packet8583Exception, which stops the parse. length, align, lengthType and fill
	 * are optional and stay at IsoField defaults when absent.
	 */
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException,Packet8583Exception
	{
		LogUtil.si(this.getClass(), LogUtil.LOG_8583, "startElement: uri= " + uri + " localName = " + localName + " qName = " + qName);

		// 当解释到标签 名称为“ISO8583Config”获取该标签compress属性的参数
		if( rootElement.equals(qName) )
		{
			// getValue returns null when the root has no compress attribute, replacing the initial
			// empty string.
			this.ifcompress = attributes.getValue("compress");
			LogUtil.si(this.getClass(), LogUtil.LOG_8583, "ifcompress = " + ifcompress);
			LogUtil.si(this.getClass(), LogUtil.LOG_8583, ">>>>开始取[" + qName +"]field数据");
			LogUtil.si(this.getClass(), LogUtil.LOG_8583, ">>>>End take[" + qName +"]field data");
			CollectFields = true;
		}
		// 当解释到标签 名称为“field”,获取该标签下的属性,并实例化IsoField对象
		else if( Xml8583Config.FIELD.equals(qName) && CollectFields )
		{
			IsoField field = new IsoField();
			if( attributes.getValue("id") != null)
			{
				field.setId(attributes.getValue("id"));
			}
			else
			{
				throw new Packet8583Exception("8583 configuration file error");
			}
			if( attributes.getValue("type") != null)
			{
				field.setType(attributes.getValue("type"));
			}
			else
			{
				throw new Packet8583Exception("8583 configuration file error");
			}

			//当前为嵌套节点,需要继续获取字段中的字段
			if( field.getIsoType() == IsoType.BITMAPCHILD)
			{
				CollectChilds = true;
			}

			if( attributes.getValue("length") != null)
			{
				// parseInt throws NumberFormatException on a non-numeric length such as "12a",
				// which aborts the whole parse.
				field.setLength(Integer.parseInt(attributes.getValue("length")));
			}

			if( attributes.getValue("align") != null)
			{
				field.setAlign(attributes.getValue("align"));
			}
			if( attributes.getValue("lengthType") != null)
			{
				field.setLengthType(attributes.getValue("lengthType"));
			}
			if( attributes.getValue("fill") != null)
			{
				field.setFill(attributes.getValue("fill"));
			}

			fields.add(field);
			LogUtil.si(this.getClass(), LogUtil.LOG_8583, "Access to the field = " + field.toString());
		}
		// 当解释到标签 名称为“child”,获取该标签下的属性,并实例化IsoField对象
		else if( Xml8583Config.CHILD.equals(qName) && CollectChilds)
		{
			IsoField field = new IsoField();
			if( attributes.getValue("id") != null)
			{
				field.setId(attributes.getValue("id"));
			}
			else
			{
				throw new Packet8583Exception("8583 configuration file error");
			}
			if( attributes.getValue("type") != null)
			{
				field.setType(attributes.getValue("type"));
			}
			else
			{
				throw new Packet8583Exception("8583 configuration file error");
			}

			//当前为嵌套节点,需要继续获取字段中的字段
			if( field.getIsoType() == IsoType.BITMAPCHILD)
			{
				CollectGrandChilds = true;
			}

			if( attributes.getValue("length") != null)
			{
				field.setLength(Integer.parseInt(attributes.getValue("length")));
			}
			if( attributes.getValue("align") != null)
			{
				field.setAlign(attributes.getValue("align"));
			}
			if( attributes.getValue("lengthType") != null)
			{
				field.setLengthType(attributes.getValue("lengthType"));
			}
			if( attributes.getValue("fill") != null)
			{
				field.setFill(attributes.getValue("fill"));
			}

			// Attaches to the most recent top-level field, which is the BITMAPCHILD field that
			// turned CollectChilds on.
			fields.getLast().addChild(field);
			LogUtil.si(this.getClass(), LogUtil.LOG_8583, "Access to the field = " + field.toString());
		}
		else if( Xml8583Config.GRANDCHILD.equals(qName) && CollectGrandChilds )
		{
				// Grandchildren are leaves: unlike the two upper levels, their type is never
				// tested for BITMAPCHILD, so no deeper nesting is collected.
				IsoField field = new IsoField();
				if (attributes.getValue("id") != null) {
					field.setId(attributes.getValue("id"));
				} else {
					throw new Packet8583Exception("8583 configuration file error");
				}
				if (attributes.getValue("type") != null) {
					field.setType(attributes.getValue("type"));
				} else {
					throw new Packet8583Exception("8583 configuration file error");
				}

				if (attributes.getValue("length") != null) {
					field.setLength(Integer.parseInt(attributes.getValue("length")));
				}
				if (attributes.getValue("align") != null) {
					field.setAlign(attributes.getValue("align"));
				}
				if (attributes.getValue("lengthType") != null) {
					field.setLengthType(attributes.getValue("lengthType"));
				}
				if (attributes.getValue("fill") != null) {
					field.setFill(attributes.getValue("fill"));
				}

				// Reaches two levels down: the last top-level field, then its last child, which is
				// the BITMAPCHILD child that enabled this branch.
				fields.getLast().getChild().getLast().addChild(field);
				LogUtil.si(this.getClass(), LogUtil.LOG_8583, "Access to the field = " + field.toString());
		}
	}

	public LinkedList<IsoField> getFields()
	{
		return fields;
	}

	/**
	 * Replacing the list drops fields collected so far, and later start tags append to the new
	 * list.
	 */
	public void setFields(LinkedList<IsoField> fields)
	{
		this.fields = fields;
	}

	public String getIfcompress()
	{
		return ifcompress;
	}

	public void setIfcompress(String ifcompress)
	{
		this.ifcompress = ifcompress;
	}
}
