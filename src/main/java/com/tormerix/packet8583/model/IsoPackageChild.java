/*
 * Keeps an ordered list of IsoField entries plus a compress flag string. Fields can be found by id
 * regardless of case, counted by their checked flag, or printed. deepClone copies the whole list
 * through a Java serialization round trip.
 */
package com.tormerix.packet8583.model;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.LinkedList;
import java.util.List;

public class IsoPackageChild extends LinkedList<IsoField> implements Cloneable {

    private static final long serialVersionUID = 2715585287358366066L;
    public static final String COMPRESS = "compress";

    /**
     * Returns the first field in list order whose id matches ignoring case, so with duplicate ids
     * the later ones are never returned. Returns null when nothing matches.
     */
    public IsoField getIsoField(String id) {
        for (IsoField item : this) {
            if (item.getId().equalsIgnoreCase(id)) {
                return item;
            }
        }
        return null;
    }

    /**
     * True only for the exact lowercase text "true", so "TRUE" gives false. compress must be set
     * first, since equals is called on it.
     */
    public boolean ifCompress() {
        return compress.equals("true");
    }

    /**
     * 深拷贝
     * @throws IOException
     * @throws ClassNotFoundException
     */

    public IsoPackageChild deepClone() throws IOException, ClassNotFoundException {
        /* 写入当前对象的二进制流 */
        ByteArrayOutputStream bos = null;
        ObjectOutputStream oos = null;
        ByteArrayInputStream bis = null;
        ObjectInputStream ois = null;
        try {
            // Serializing and then reading back gives a new list with new IsoField objects and the
            // compress value. Every element must be serializable, or writeObject throws
            // NotSerializableException.
            bos = new ByteArrayOutputStream();
            oos = new ObjectOutputStream(bos);
            oos.writeObject(this);
            /* 读出二进制流产生的新对象 */
            bis = new ByteArrayInputStream(bos.toByteArray());
            ois = new ObjectInputStream(bis);
            return (IsoPackageChild)ois.readObject();
        } finally {
            if (bos != null) {
                bos.close();
            }

            if (oos != null) {
                oos.close();
            }

            if (bis != null) {
                bis.close();
            }

            if (ois != null) {
                ois.close();
            }
        }
    }

    @Override
    public String toString() {
        // With compress "true" and two fields, the result is "[compress:true]\n[a]\n[b]\n", where
        // a and b are each field's own toString text.
        StringBuffer buffer = new StringBuffer("[compress:" + compress + "]\n");
        for (IsoField item : this) {
            buffer.append("[" + item.toString() + "]\n");
        }
        return buffer.toString();
    }

    private String compress;

    public String getCompress() {
        return compress;
    }

    public void setCompress(String compress) {
        this.compress = compress;
    }


    public int getCheckedSize() {
        int result = 0;
        for (IsoField field : this){
            if (field.isChecked()){
                result ++;
            }
        }
        return result;
    }

    /**
     * Returns this list itself, not a copy, so adding or removing through it changes this package.
     */
    public List<IsoField> getFields(){
        return this;
    }
}
