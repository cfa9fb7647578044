/*
 * String constants shared by the packet code: two key names and a charset name.
 */
package com.tormerix.packet8583.key;

public class SimpleConstants
{

    public static final String BITMAP = "bitmap";

    public static final String MSGID = "msgid";

    //编码方式
    public static final String ENCODING = "GBK";

}
