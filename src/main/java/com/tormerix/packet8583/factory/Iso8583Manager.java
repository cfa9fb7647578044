package com.tormerix.packet8583.factory;

import android.content.Context;

import com.tormerix.log.LogUtil;
import com.tormerix.packet8583.exception.Packet8583Exception;
import com.tormerix.packet8583.model.IsoField;
import com.tormerix.packet8583.model.IsoPackage;
import com.tormerix.packet8583.model.IsoType;
import com.tormerix.utils.BCDHelper;
import com.tormerix.utils.EncodeUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 *              Iso8583 message package management tool,
 *   1.   Manage a running state of the bit domain information administration tool;
 *   2.   Administrative function is through the setBit(...)/setChildBit/setGrandChildBit、
 *      deleteBit/deleteChildBit/deleteGrandChildBit、getBit/getChildBit/getGrandChildBit methods done,
 *      a member variable of the class represents a current package bit domain information
 *   3. The package template is read from the XML configuration when the manager is created.
 * */
public class Iso8583Manager {

    private IsoPackage iosPackage = null;
    private Context context;

    public Iso8583Manager(Context context) {
        super();
        this.context = context;
        // The package template is read once here, and every set, get and delete call below works
        // on this same object. Each accessor first checks it against null and throws
        // Packet8583Exception, so a read that yields no package surfaces at the first field access
        // rather than here.
        this.iosPackage = new Xml8583Config(context).readXml8583Bean();
    }

    /**
     * Method to empty the management bit field
     * Clears the data of all fields and resets the length of variable-length fields,
     * but does not affect the template data package, only clear all data domains
     */
    public void clean() throws UnsupportedEncodingException {
        // Only field data is reset. The template structure (field names, types and children) stays
        // in place, so the same manager can build the next message without rereading the XML.
        for (IsoField isoField : iosPackage) {
            isoField.clear();
            // Variable-length types get their length set back to 0 so the next value starts from
            // an empty length prefix. Fixed-length types keep the length defined by the template.
            // There is no default branch, so any other type keeps its length.
            switch (isoField.getIsoType()) {
                case LLVAR:
                case LLVAR_NUMERIC:
                case LLLVAR:
                case LLLVAR_NUMERIC:
                case LLBINARY:
                case LLLBINARY:
                case LLTRACK:
                case LLLTRACK:
                    isoField.setLength(0);
                    break;
            }
        }
    }

    /**
     * Sets the data of a top-level bit field
     * (1) by bitName
     */
    public void setBit(int bitName, String bitValue) throws Packet8583Exception, UnsupportedEncodingException {
        // A bit name with no matching field in the template is silently ignored. No exception is
        // thrown and nothing is set.
        if (iosPackage == null) {
            throw new Packet8583Exception("Failed to set the bit domain，"
                    + "Uninstantiated the Iso8583Manager administration class.");
        }
        IsoField field = iosPackage.getIsoField(String.valueOf(bitName));
        if (field != null) {
            field.setValue(bitValue);
        }
    }

    /**
     * Add calibration information writing.
     *
     * @param bitName bit domain
     * @param bitValue value to be set
     * @param supplementaryCharacter  calibration information ，NON_BCD fill character is not defined, calibration information writing is meaningless
     * @throws Packet8583Exception Packet8583Exception
     * @throws UnsupportedEncodingException UnsupportedEncodingException
     */
    public void setBit(int bitName, String bitValue, String supplementaryCharacter) throws Packet8583Exception, UnsupportedEncodingException {
        // The fill character must be exactly one character, for example "F" or " ". This check
        // runs before the package check, so a wrong length throws even when no package is loaded.
        // A null argument fails here before any field is touched.
        if (supplementaryCharacter.length() != 1) {
            throw new Packet8583Exception("supplementaryCharacter length is error, should 1");
        }
        if (iosPackage == null) {
            throw new Packet8583Exception("Failed to set the bit domain，"
                    + "Uninstantiated the Iso8583Manager administration class.");
        }
        IsoField field = iosPackage.getIsoField(String.valueOf(bitName));
        if (field != null) {
            // The fill character is stored on the field before the value is written. Keep this
            // order when changing the method.
            field.setSupplementaryCharacter(supplementaryCharacter);
            field.setValue(bitValue);
        }
    }

    /**
     * Add calibration information writing.
     *
     * @param bitName bit domain
     * @param bitValue value to be set
     * @param supplementaryCharacter  calibration information ，NON_BCD fill character is not defined, calibration information writing is meaningless
     * @throws Packet8583Exception Packet8583Exception
     * @throws UnsupportedEncodingException UnsupportedEncodingException
     */
    public void setBit(String bitName, String bitValue, String supplementaryCharacter) throws Packet8583Exception, UnsupportedEncodingException {
        // This is the same one-character rule as the int overload, checked before anything else.
        if (supplementaryCharacter.length() != 1) {
            throw new Packet8583Exception("supplementaryCharacter length is error, should 1");
        }
        if (iosPackage == null) {
            throw new Packet8583Exception("Failed to set the bit domain，"
                    + "Uninstantiated the Iso8583Manager administration class.");
        }
        IsoField field = iosPackage.getIsoField(bitName);
        if (field != null) {
            // The fill character is written before the value, as in the int overload.
            field.setSupplementaryCharacter(supplementaryCharacter);
            field.setValue(bitValue);
        }
    }

    /**
     * Sets the data of a top-level bit field
     * (2) by bitName
     */
    public void setBit(String bitName, String bitValue) throws Packet8583Exception, UnsupportedEncodingException {
        if (iosPackage == null) {
            throw new Packet8583Exception("Failed to set the bit domain，"
                    + "Uninstantiated the Iso8583Manager administration class.");
        }
        // The string form looks the name up directly. The int overloads convert the number with
        // String.valueOf, so bit 3 and "3" address the same field.
        IsoField field = iosPackage.getIsoField(bitName);
        if (field != null) {
            field.setValue(bitValue);
        }
    }


    /***
     * Remove up the corresponding bit field based domain
     *(1) by the domain identifier
     * @throws Packet8583Exception
     */
    public void deleteBit(int bitName) throws Packet8583Exception {
        if (iosPackage == null) {
            throw new Packet8583Exception("Delete bit domain failed，"
                    + "Uninstantiated the Iso8583Manager administration class.");
        }
        // Deleting only clears the field's data; the field stays in the template. Unlike clean(),
        // the length of a variable-length field is not reset here. An unknown bit name is ignored.
        IsoField field = iosPackage.getIsoField(String.valueOf(bitName));
        if (field != null) {
            field.clear();
        }
    }

    /***
     * Remove up the corresponding bit field based domain
     * (2) by the domain identifier
     * @throws Packet8583Exception
     */
    public void deleteBit(String bitName) throws Packet8583Exception {
        if (iosPackage == null) {
            throw new Packet8583Exception("Delete bit domain failed，"
                    + "Uninstantiated the Iso8583Manager administration class.");
        }
        IsoField field = iosPackage.getIsoField(bitName);
        if (field != null) {
            field.clear();
        }
    }
    /**
     * Take the binary data sources to set the corresponding bit field value
     * (1) by bit domain tag
     */
    public void setBinaryBit(int bitName, byte[] bitBinaryValue)
            throws Packet8583Exception, UnsupportedEncodingException {
        if (iosPackage == null) {
            throw new Packet8583Exception("Failed to set the bit domain，"
                    + "Uninstantiated the Iso8583Manager administration class.");
        }
        IsoField field = iosPackage.getIsoField(String.valueOf(bitName));
        if (field != null) {
            // The raw bytes are turned into the field's string form by EncodeUtil.binary before
            // storing, so the field always holds a string value whichever setter filled it.
            field.setValue(EncodeUtil.binary(bitBinaryValue));
        }
    }

    /**
     * Take the binary data sources to set the corresponding bit field value
     * (2) by bit domain tag
     * @param bitName
     * @param bitBinaryValue
     * @throws Packet8583Exception
     * @throws UnsupportedEncodingException
     */
    public void setBinaryBit(String bitName, byte[] bitBinaryValue)
            throws Packet8583Exception, UnsupportedEncodingException {
        if (iosPackage == null) {
            throw new Packet8583Exception("Failed to set the bit domain，"
                    + "Uninstantiated the Iso8583Manager administration class.");
        }
        IsoField field = iosPackage.getIsoField(bitName);
        if (field != null) {
            // This is the same byte-to-string conversion as the int overload.
            field.setValue(EncodeUtil.binary(bitBinaryValue));
        }
    }
    /**
     * Returns the value of the data corresponding to the bit field
     * (1) by bit domain number
     * @throws Packet8583Exception
     */
    public String getBit(int bitName) throws Packet8583Exception {
        if (iosPackage == null) {
            throw new Packet8583Exception(
                    "Gets the corresponding bit domain failure，"
                            + "Uninstantiated the Iso8583Manager administration class.");
        }
        IsoField field = iosPackage.getIsoField(String.valueOf(bitName));
        // An unknown bit name yields null rather than an exception, so callers must tell "no such
        // field" apart from an empty value themselves.
        String value = null;
        if (field == null) {
            value = null;
        } else {
            value = field.getValue();
        }
        return value;
    }

    /**
     * Returns the value of the data corresponding to the bit field
     * (2) by bitName
     * @param bitName
     * @throws Packet8583Exception
     */
    public String getBit(String bitName) throws Packet8583Exception {
        if (iosPackage == null) {
            throw new Packet8583Exception(
                    "Gets the corresponding bit domain failure，"
                            + "Uninstantiated the Iso8583Manager administration class.");
        }
        IsoField field = iosPackage.getIsoField(bitName);
        String value = null;
        if (field == null) {
            value = null;
        } else {
            value = field.getValue();
        }
        return value;
    }

    /**
     * Returns the value of the corresponding bit field data byte form
     * (1) by bit domain number
     * return byte data
     * @param bitName corresponding bit bit field identification domain
     * @throws Packet8583Exception
     */
    public byte[] getBitBytes(int bitName) throws Packet8583Exception {
        if (iosPackage == null) {
            throw new Packet8583Exception(
                    "Gets the corresponding bit domain failure，"
                            + "Uninstantiated the Iso8583Manager administration class.");
        }
        IsoField field = iosPackage.getIsoField(String.valueOf(bitName));
        byte[] value = null;
        if (field == null) {
            value = null;
        } else {
            // The byte form comes from the field itself. It is null only when the bit name is not
            // in the template.
            value = field.getByteValue();
        }
        return value;
    }

    /**
     * Returns the value of the corresponding bit field data Byte Format
     * (2) by bitName domain
     * return byte data
     * @param bitName corresponding bit bit field identification domain
     * @throws Packet8583Exception
     */
    public byte[] getBitBytes(String bitName) throws Packet8583Exception {
        if (iosPackage == null) {
            throw new Packet8583Exception(
                    "Gets the corresponding bit domain failure，"
                            + "Uninstantiated the Iso8583Manager administration class.");
        }
        IsoField field = iosPackage.getIsoField(bitName);
        byte[] value = null;
        if (field == null) {
            value = null;
        } else {
            value = field.getByteValue();
        }
        return value;
    }
    /*
     *
     *            多层域设置
     */
    /**
     * The first level field by setting field identifier corresponding to the level
     * (1) by the two bit domain number
     */
    public void setChildBit(int bitName, int childBitName, String bitValue)
            throws Packet8583Exception, UnsupportedEncodingException {
        if (iosPackage == null) {
            throw new Packet8583Exception("Failed to set the bit domain，"
                    + "Uninstantiated the Iso8583Manager administration class.");
        }
        // The top-level field must be declared with children in the template, or the call throws
        // "do not have child!" before any lookup in the child level.
        IsoField field = iosPackage.getIsoField(String.valueOf(bitName));
        if (field == null || !field.ifHasChild())
            throw new Packet8583Exception("do not have child!");
        // The lookup starts again from the package root and then descends into the child package.
        // A child name absent from that child package is silently ignored, as at the top level.
        field = iosPackage.getIsoField(String.valueOf(bitName)).getChild()
                .getIsoField(String.valueOf(childBitName));
        if (field != null) {
            field.setValue(bitValue);
        }
    }
    /**
     * The first level field by setting field identifier corresponding to the level
     * (2) by the two bit domain number
     */
    public void setChildBit(String bitName, String childBitName, String bitValue)
            throws Packet8583Exception, UnsupportedEncodingException {
        if (iosPackage == null) {
            throw new Packet8583Exception("Failed to set the bit domain，"
                    + "Uninstantiated the Iso8583Manager administration class.");
        }
        // The same rule applies: the parent field must have children, or the call throws.
        IsoField field = iosPackage.getIsoField(bitName);
        if (field == null || !field.ifHasChild())
            throw new Packet8583Exception("do not have child!");
        field = iosPackage.getIsoField(bitName).getChild()
                .getIsoField(childBitName);
        if (field != null) {
            field.setValue(bitValue);
        }
    }
    /**
     * Remove up the corresponding child bit field
     * (1) Destroy by a domain information corresponding bits
     */
    public void deleteChildBit(int bitName, int childBitName)
            throws Packet8583Exception {
        if (iosPackage == null) {
            throw new Packet8583Exception("Delete bit domain failed，"
                    + "Uninstantiated the Iso8583Manager administration class.");
        }
        // Removing a child field clears only that child's data. The parent and its other children
        // are left as they are.
        IsoField field = iosPackage.getIsoField(String.valueOf(bitName));
        if (field == null || !field.ifHasChild())
            throw new Packet8583Exception("do not have child!");
        field = iosPackage.getIsoField(String.valueOf(bitName)).getChild()
                .getIsoField(String.valueOf(childBitName));
        if (field != null) {
            field.clear();
        }
    }
    /**
     * Remove up the corresponding child bit field
     * (2) Destroy by a domain information corresponding bits
     */
    public void deleteChildBit(String bitName, String childBitName)
            throws Packet8583Exception {
        if (iosPackage == null) {
            throw new Packet8583Exception("Delete bit domain failed，"
                    + "Uninstantiated the Iso8583Manager administration class.");
        }
        IsoField field = iosPackage.getIsoField(bitName);
        if (field == null || !field.ifHasChild())
            throw new Packet8583Exception("do not have child!");
        field = iosPackage.getIsoField(bitName).getChild()
                .getIsoField(childBitName);
        if (field != null) {
            field.clear();
        }
    }




    /**
     * The first level field by setting field identifier corresponding to the level - by passing the binary byte [] to set the corresponding bit domain values
     * (1) by the two bit domain number
     */
    public void setBinaryChildBit(int bitName, int childBitName, byte[] bitBinaryValue) throws Packet8583Exception, UnsupportedEncodingException{
        if(iosPackage==null){
            throw new Packet8583Exception("Failed to set the bit domain，" +
                    "Uninstantiated the Iso8583Manager administration class.");
        }
        // The parent must have children. The bytes are then stored through EncodeUtil.binary, as
        // with the top-level setter.
        IsoField field = iosPackage.getIsoField(String.valueOf(bitName));
        if (field == null || !field.ifHasChild())
            throw new Packet8583Exception("do not have child!");
        field = iosPackage.getIsoField(String.valueOf(bitName)).getChild()
                .getIsoField(String.valueOf(childBitName));
        if(field!=null){
            field.setValue(EncodeUtil.binary(bitBinaryValue));
        }
    }


    /**
     * The first level field by setting field identifier corresponding to the level - by passing the binary byte [] to set the corresponding bit domain values
     * (2) by the two bit domain number
     */
    public void setBinaryChildBit(String bitName, String childBitName, byte[] bitBinaryValue) throws Packet8583Exception, UnsupportedEncodingException{
        if(iosPackage==null){
            throw new Packet8583Exception("Failed to set the bit domain，" +
                    "Uninstantiated the Iso8583Manager administration class.");
        }
        IsoField field = iosPackage.getIsoField(bitName);
        if (field == null || !field.ifHasChild())
            throw new Packet8583Exception("do not have child!");
        field = iosPackage.getIsoField(bitName).getChild()
                .getIsoField(childBitName);
        if(field!=null){
            field.setValue(EncodeUtil.binary(bitBinaryValue));
        }
    }

    /**
     * Returns the string value of the child bit field
     * (1) by the two bit domain number
     */
    public String getChildBit(int bitName, int childBitName)
            throws Packet8583Exception {
        if (iosPackage == null) {
            throw new Packet8583Exception(
                    "Gets the corresponding bit domain failure，"
                            + "Uninstantiated the Iso8583Manager administration class.");
        }
        // A missing parent level throws, while a missing child name returns null.
        IsoField field = iosPackage.getIsoField(String.valueOf(bitName));
        if (field == null || !field.ifHasChild())
            throw new Packet8583Exception("do not have child!");
        field = iosPackage.getIsoField(String.valueOf(bitName)).getChild()
                .getIsoField(String.valueOf(childBitName));
        String value = null;
        if (field == null) {
            value = null;
        } else {
            value = field.getValue();
        }
        return value;
    }

    /**
     * Returns the string value of the child bit field
     * (2) by the two bit domain number
     */
    public String getChildBit(String bitName,String childBitName)
            throws Packet8583Exception {
        if (iosPackage == null) {
            throw new Packet8583Exception(
                    "Gets the corresponding bit domain failure，"
                            + "Uninstantiated the Iso8583Manager administration class.");
        }
        IsoField field = iosPackage.getIsoField(bitName);
        if (field == null || !field.ifHasChild())
            throw new Packet8583Exception("do not have child!");
        field = iosPackage.getIsoField(bitName).getChild()
                .getIsoField(childBitName);
        String value = null;
        if (field == null) {
            value = null;
        } else {
            value = field.getValue();
        }
        return value;
    }
    /**
     * Returns the value of the corresponding byte data field Byte Format
     * (1) by two field ID
     * @param bitName
     * @param childBitName
     * @throws Packet8583Exception
     */
    public byte[] getChildBitBytes(int bitName, int childBitName)
            throws Packet8583Exception {
        if (iosPackage == null) {
            throw new Packet8583Exception(
                    "Gets the corresponding bit domain failure，"
                            + "Uninstantiated the Iso8583Manager administration class.");
        }
        // Here too, a missing parent level throws and a missing child name returns null for the
        // byte form.
        IsoField field = iosPackage.getIsoField(String.valueOf(bitName));
        if (field == null || !field.ifHasChild())
            throw new Packet8583Exception("do not have child!");
        field = iosPackage.getIsoField(String.valueOf(bitName)).getChild()
                .getIsoField(String.valueOf(childBitName));
        byte[] value = null;
        if (field == null) {
            value = null;
        } else {
            value = field.getByteValue();
        }
        return value;
    }
    /**
     * Returns the value of the corresponding byte data field Byte Format
     * (2) by two field ID
     * @param bitName
     * @param childBitName
     * @throws Packet8583Exception
     */
    public byte[] getChildBitBytes(String bitName, String childBitName)
            throws Packet8583Exception {
        if (iosPackage == null) {
            throw new Packet8583Exception(
                    "Gets the corresponding bit domain failure，"
                            + "Uninstantiated the Iso8583Manager administration class.");
        }
        IsoField field = iosPackage.getIsoField(bitName);
        if (field == null || !field.ifHasChild())
            throw new Packet8583Exception("do not have child!");
        field = iosPackage.getIsoField(bitName).getChild()
                .getIsoField(childBitName);
        byte[] value = null;
        if (field == null) {
            value = null;
        } else {
            value = field.getByteValue();
        }
        return value;
    }

    /*
     *
     *       three-level domain access
     */
    /**
     * Add a third bitName Setting
     * (1) by the three bit domain bit domain number
     */
    public void setGrandChildBit(int bitName, int childBitName, int grandChildBitName, String bitValue) throws Packet8583Exception, UnsupportedEncodingException{
        if(iosPackage==null){
            throw new Packet8583Exception("Failed to set the bit domain，" +
                    "Uninstantiated the Iso8583Manager administration class.");
        }
        // Three levels are walked. The top field must have children ("do not have child!") and the
        // middle field must too ("do not have grandchild!"). Only the last level tolerates an
        // unknown name by ignoring it.
        IsoField field = iosPackage.getIsoField(String.valueOf(bitName));
        if (field == null || !field.ifHasChild())
            throw new Packet8583Exception("do not have child!");
        field = iosPackage.getIsoField(String.valueOf(bitName)).getChild()
                .getIsoField(String.valueOf(childBitName));
        // This is the second-level check. It runs on the child field found just above, so a
        // missing middle name also fails this check.
        if (field == null || !field.ifHasChild())
            throw new Packet8583Exception("do not have grandchild!");
        field = iosPackage.getIsoField(String.valueOf(bitName)).getChild()
                .getIsoField(String.valueOf(childBitName)).getChild().getIsoField(String.valueOf(grandChildBitName));
        if(field!=null){
            field.setValue(bitValue);
        }
    }
    /**
     * Add a third bitName Setting
     * (2) by the three bit domain bit domain number
     */
    public void setGrandChildBit(String bitName, String childBitName, String grandChildBitName, String bitValue) throws Packet8583Exception, UnsupportedEncodingException{
        if(iosPackage==null){
            throw new Packet8583Exception("Failed to set the bit domain，" +
                    "Uninstantiated the Iso8583Manager administration class.");
        }
        // The string overload follows the same three-level rule as the int overload.
        IsoField field = iosPackage.getIsoField(bitName);
        if (field == null || !field.ifHasChild())
            throw new Packet8583Exception("do not have child!");
        field = iosPackage.getIsoField(bitName).getChild()
                .getIsoField(childBitName);
        if (field == null || !field.ifHasChild())
            throw new Packet8583Exception("do not have grandchild!");
        field = iosPackage.getIsoField(bitName).getChild()
                .getIsoField(childBitName).getChild().getIsoField(grandChildBitName);
        if(field!=null){
            field.setValue(bitValue);
        }
    }

    /**
     * Remove the third layer domain
     * (1) by the three bit domain bit identification domain
     */
    public void deleteGrandChildBit(int bitName, int childBitName, int grandChildBitName) throws Packet8583Exception{
        if(iosPackage==null){
            throw new Packet8583Exception("Delete bit domain failed，" +
                    "Uninstantiated the Iso8583Manager administration class.");
        }
        // Deleting at the third level clears only the grandchild's data and leaves both parent
        // levels untouched.
        IsoField field = iosPackage.getIsoField(String.valueOf(bitName));
        if (field == null || !field.ifHasChild())
            throw new Packet8583Exception("do not have child!");
        field = iosPackage.getIsoField(String.valueOf(bitName)).getChild()
                .getIsoField(String.valueOf(childBitName));
        if (field == null || !field.ifHasChild())
            throw new Packet8583Exception("do not have grandchild!");
        field = iosPackage.getIsoField(String.valueOf(bitName)).getChild()
                .getIsoField(String.valueOf(childBitName)).getChild().getIsoField(String.valueOf(grandChildBitName));
        if(field!=null){
            field.clear();
        }
    }
    /**
     * Remove the third layer domain
     * (2) by the three bit domain bit domain number
     */
    public void deleteGrandChildBit(String bitName, String childBitName, String grandChildBitName) throws Packet8583Exception{
        if(iosPackage==null){
            throw new Packet8583Exception("Delete bit domain failed，" +
                    "Uninstantiated the Iso8583Manager administration class.");
        }
        IsoField field = iosPackage.getIsoField(bitName);
        if (field == null || !field.ifHasChild())
            throw new Packet8583Exception("do not have child!");
        field = iosPackage.getIsoField(bitName).getChild()
                .getIsoField(childBitName);
        if (field == null || !field.ifHasChild())
            throw new Packet8583Exception("do not have grandchild!");
        field = iosPackage.getIsoField(bitName).getChild()
                .getIsoField(childBitName).getChild().getIsoField(grandChildBitName);
        if(field!=null){
            field.clear();
        }
    }
    /**
     *  By passing the binary byte [] to set the corresponding bit domain values
     * (1) by the three bit domain bit domain number
     */
    public void setBinaryGrandChildBit(int bitName, int childBitName, int grandChildBitName, byte[] bitBinaryValue) throws Packet8583Exception, UnsupportedEncodingException{
        if(iosPackage==null){
            throw new Packet8583Exception("Failed to set the bit domain，" +
                    "Uninstantiated the Iso8583Manager administration class.");
        }
        // The three-level walk is the same as in setGrandChildBit. The bytes are stored through
        // EncodeUtil.binary.
        IsoField field = iosPackage.getIsoField(String.valueOf(bitName));
        if (field == null || !field.ifHasChild())
            throw new Packet8583Exception("do not have child!");
        field = iosPackage.getIsoField(String.valueOf(bitName)).getChild()
                .getIsoField(String.valueOf(childBitName));
        if (field == null || !field.ifHasChild())
            throw new Packet8583Exception("do not have grandchild!");
        field = iosPackage.getIsoField(String.valueOf(bitName)).getChild()
                .getIsoField(String.valueOf(childBitName)).getChild().getIsoField(String.valueOf(grandChildBitName));
        if(field!=null){
            field.setValue(EncodeUtil.binary(bitBinaryValue));
        }
    }
    /**
     *  By passing the binary byte [] to set the corresponding bit domain values
     * (2) by the three bit domain bit domain number
     */
    public void setBinaryGrandChildBit(String bitName, String childBitName, String grandChildBitName, byte[] bitBinaryValue) throws Packet8583Exception, UnsupportedEncodingException{
        if(iosPackage==null){
            throw new Packet8583Exception("Failed to set the bit domain，" +
                    "Uninstantiated the Iso8583Manager administration class.");
        }
        IsoField field = iosPackage.getIsoField(bitName);
        if (field == null || !field.ifHasChild())
            throw new Packet8583Exception("do not have child!");
        field = iosPackage.getIsoField(bitName).getChild()
                .getIsoField(childBitName);
        if (field == null || !field.ifHasChild())
            throw new Packet8583Exception("do not have grandchild!");
        field = iosPackage.getIsoField(bitName).getChild()
                .getIsoField(childBitName).getChild().getIsoField(grandChildBitName);
        if(field!=null){
            field.setValue(EncodeUtil.binary(bitBinaryValue));
        }
    }
    /**
     *  The value of the data corresponding to the string form is returned
     * (1) by the three bit domain bit domain number
     */
    public String getGrandChildBit(int bitName, int childBitName, int grandChildBitName) throws Packet8583Exception{
        if(iosPackage==null){
            throw new Packet8583Exception("Gets the corresponding bit domain failure，" +
                    "Uninstantiated the Iso8583Manager administration class.");
        }
        // A missing parent or middle level throws, while a missing grandchild name returns null.
        IsoField field = iosPackage.getIsoField(String.valueOf(bitName));
        if (field == null || !field.ifHasChild())
            throw new Packet8583Exception("do not have child!");
        field = iosPackage.getIsoField(String.valueOf(bitName)).getChild()
                .getIsoField(String.valueOf(childBitName));
        if (field == null || !field.ifHasChild())
            throw new Packet8583Exception("do not have grandchild!");
        field = iosPackage.getIsoField(String.valueOf(bitName)).getChild()
                .getIsoField(String.valueOf(childBitName)).getChild().getIsoField(String.valueOf(grandChildBitName));
        String value = null;
        if(field == null){
            value = null;
        }else{
            value = field.getValue();
        }
        return value;
    }
    /**
     *  The value of the data corresponding to the string form is returned
     * (2) by the three bit domain bit domain number
     */
    public String getGrandChildBit(String bitName, String childBitName, String grandChildBitName) throws Packet8583Exception{
        if(iosPackage==null){
            throw new Packet8583Exception("Gets the corresponding bit domain failure，" +
                    "Uninstantiated the Iso8583Manager administration class.");
        }
        IsoField field = iosPackage.getIsoField(bitName);
        if (field == null || !field.ifHasChild())
            throw new Packet8583Exception("do not have child!");
        field = iosPackage.getIsoField(bitName).getChild()
                .getIsoField(childBitName);
        if (field == null || !field.ifHasChild())
            throw new Packet8583Exception("do not have grandchild!");
        field = iosPackage.getIsoField(bitName).getChild()
                .getIsoField(childBitName).getChild().getIsoField(grandChildBitName);
        String value = null;
        if(field == null){
            value = null;
        }else{
            value = field.getValue();
        }
        return value;
    }

    /**
     * Returns the value of the corresponding byte data field Byte Format
     *  (1) by the three bit domain bit domain number
     * @param bitName
     * @param childBitName
     * @param grandChildBitName
     * @throws Packet8583Exception
     */
    public byte[] getGrandChildBitBytes(int bitName, int childBitName, int grandChildBitName)	throws Packet8583Exception {
        if (iosPackage == null) {
            throw new Packet8583Exception("Gets the corresponding bit domain failure，"
                    + "Uninstantiated the Iso8583Manager administration class.");
        }
        // The byte form follows the same rules: the two upper levels must have children, and an
        // unknown last name yields null.
        IsoField field = iosPackage.getIsoField(String.valueOf(bitName));
        if (field == null || !field.ifHasChild())
            throw new Packet8583Exception("do not have child!");
        field = iosPackage.getIsoField(String.valueOf(bitName)).getChild()
                .getIsoField(String.valueOf(childBitName));
        if (field == null || !field.ifHasChild())
            throw new Packet8583Exception("do not have grandchild!");
        field = iosPackage.getIsoField(String.valueOf(bitName)).getChild()
                .getIsoField(String.valueOf(childBitName)).getChild()
                .getIsoField(String.valueOf(grandChildBitName));
        byte[] value = null;
        if (field == null) {
            value = null;
        } else {
            value = field.getByteValue();
        }
        return value;
    }
    /**
     * Returns the value of the corresponding byte data field Byte Format
     *  (2) by the three bit domain bit domain number
     * @param bitName
     * @param childBitName
     * @param grandChildBitName
     * @throws Packet8583Exception
     */
    public byte[] getGrandChildBitBytes(String bitName, String childBitName, String grandChildBitName)	throws Packet8583Exception {
        if (iosPackage == null) {
            throw new Packet8583Exception("Gets the corresponding bit domain failure，"
                    + "Uninstantiated the Iso8583Manager administration class.");
        }
        IsoField field = iosPackage.getIsoField(bitName);
        if (field == null || !field.ifHasChild())
            throw new Packet8583Exception("do not have child!");
        field = iosPackage.getIsoField(bitName).getChild()
                .getIsoField(childBitName);
        if (field == null || !field.ifHasChild())
            throw new Packet8583Exception("do not have grandchild!");
        field = iosPackage.getIsoField(bitName).getChild()
                .getIsoField(childBitName).getChild()
                .getIsoField(grandChildBitName);
        byte[] value = null;
        if (field == null) {
            value = null;
        } else {
            value = field.getByteValue();
        }
        return value;
    }

    /**
     * Generation request message packet: packs the current package, whose
     * fields were filled through the set methods, and returns the whole
     * message as byte []
     * */
    public byte[] pack() throws Packet8583Exception, ClassNotFoundException, IOException{
        IsoMsgFactory packfactory = IsoMsgFactory.getInstance();
        // The package is logged twice with the same content, once with a Chinese label and once
        // with an English one. Both lines use the LOG_8583 channel.
        LogUtil.si(getClass(),LogUtil.LOG_8583,
                "组包时候的hashmap = " + iosPackage.toString());
        LogUtil.si(getClass(),LogUtil.LOG_8583,
                "The hashmap of the package time = " + iosPackage.toString());
        // Packing reads the current field values as they stand. Nothing is cleared afterwards, so
        // call clean() before building another message with the same manager.
        return packfactory.pack(iosPackage);
    }
    /**
     * Unpacks the received message into the current package
     * */
    public void unpack(byte[] Data) throws Exception{
        IsoMsgFactory packfactory = IsoMsgFactory.getInstance();
        // Data must be non-null. Its length is read for the hex dump before unpacking, so a null
        // array fails here.
        LogUtil.si(getClass(),LogUtil.LOG_8583,"解包数据为:" +BCDHelper.hex2DebugHexString(Data, Data.length));
        LogUtil.si(getClass(),LogUtil.LOG_8583,"Unpack data is:" +BCDHelper.hex2DebugHexString(Data, Data.length));
        // Unpacking writes the parsed values into the same package used for packing. Any values
        // set earlier may be overwritten, and fields absent from the message keep whatever they
        // held before.
        packfactory.unpack(Data, iosPackage);
        LogUtil.si(getClass(),LogUtil.LOG_8583,"Unpack the iosPackage data is:"+iosPackage.toString());
        LogUtil.si(getClass(),LogUtil.LOG_8583,"解包完iosPackage数据为:" + iosPackage.toString());
    }

    /**
     * Packs the data used for the MAC, bitmap included
     * */
    public byte[] getMacData(String BitDomain,String MacKey)
            throws Packet8583Exception, ClassNotFoundException, IOException{
        IsoMsgFactory packfactory = IsoMsgFactory.getInstance();
        // The bitmap is built from the set fields on a copy, as pack() builds it, so the package
        // itself is left unchanged and the MAC data carries the bitmap of the packed message.
        // BitDomain and MacKey are passed through to the factory unchanged. This method does not
        // check them.
        return packfactory.pack(iosPackage, BitDomain, MacKey);
    }

    /**
     * The string form is returned hashMap
     * */
    public String getBitString(){
        // This returns the package's own string form, the same text that pack() and unpack() write
        // to the log.
        return iosPackage.toString();
    }

    /**
     * Loading the corresponding message according to the name field transactoin ISO8583
     *
     * @param TagName corresponding trad name to be set
     */
    public void Load8583XMLconfigByTag(String TagName) {
        // A new config reader is built for each load. Only its tag name is changed before reading.
        Xml8583Config cf = new Xml8583Config(context);
        cf.ISO8583CONFIG = TagName;
        // The whole package is replaced, so every value set before this call is lost. The new
        // template decides which bit names the accessors accept.
        this.iosPackage = cf.readXml8583Bean();
    }

    /**
     * Restore to the default configuration
     */
    public void restore8583XMLconfig() {

        Xml8583Config cf = new Xml8583Config(context);
        // "ISO8583Config" is the tag name used here as the default. Restoring replaces the
        // package, so all current field values are discarded, as in Load8583XMLconfigByTag.
        cf.ISO8583CONFIG = "ISO8583Config";
        this.iosPackage = cf.readXml8583Bean();
    }
}
