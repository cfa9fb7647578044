/*
 * Holds terminal-wide EMV settings, such as merchant and terminal identifiers, capabilities and
 * currency data, and carries them between processes as a Parcelable. The no-argument constructor
 * preallocates zeroed buffers. The positional constructor takes every field;
 * CREATOR.createFromParcel uses it, while readFromParcel refills an existing instance instead. All
 * three parcel paths use one field order, and toString prints the fields in that same order.
 */
package com.pos.sdk.emvcore;

import android.os.Parcel;
import android.os.Parcelable;

import com.pos.sdk.utils.PosUtils;

/**
 * Configuration electronic Parameters
 */
public class PosEmvParam implements Parcelable{
    public byte[] MerchName;/*<! Merchant Name*/
    public byte[] MerchCateCode;/*<! Merchant category code*/
    public byte[] MerchId;/*<! Merchant Identifier */
    public byte[] TermId;/*<! Terminal Identification */
    public  byte  TerminalType;/*<! Terminal Type */
    public byte[] Capability;/*<! Capabilities */
    public byte[] ExCapability;/*<! Extended Capabilities */
    public  byte  TransCurrExp;/*<! Transaction Currency Exponent */
    public  byte  ReferCurrExp;/*<! Reference Currency Exponent */
    public byte[] ReferCurrCode;/*<! Reference Currency Code */
    public byte[] CountryCode;/*<! Country Code */
    public byte[] TransCurrCode;/*<! Transaction Currency Code */
    public long   ReferCurrCon;/*<! Reference Currency Conversion */

    /**
     * Allocates zeroed arrays so no array field starts out null: MerchName 256, MerchId 15, TermId
     * 8, Capability 3, ExCapability 5, and 2 for each code field. These are only default sizes,
     * since the parcel records each array's own length.
     */
    public PosEmvParam(){
        MerchName = new byte[256] ;
        MerchCateCode = new byte[2] ;
        MerchId = new byte[15] ;
        TermId = new byte[8] ;
        TerminalType = 0;
        Capability = new byte[3];
        ExCapability = new byte[5] ;
        TransCurrExp = 0;
        ReferCurrExp = 0 ;
        ReferCurrCode = new byte[2] ;
        CountryCode = new byte[2] ;
        TransCurrCode = new byte[2] ;
        ReferCurrCon = 0;
    }

    /**
     * Stores each argument as given, so arrays are shared with the caller and a null argument
     * stays null. Several neighbouring byte[] parameters share a type, so a swapped argument
     * compiles without error.
     */
    public PosEmvParam(byte[] MerchName, byte[] MerchCateCode, byte[] MerchId, byte[] TermId, byte TerminalType, byte[] Capability,
                       byte[] ExCapability, byte TransCurrExp, byte ReferCurrExp, byte[] ReferCurrCode, byte[] CountryCode,
                       byte[] TransCurrCode, long ReferCurrCon){
        this.MerchName = MerchName;
        this.MerchCateCode = MerchCateCode;
        this.MerchId = MerchId;
        this.TermId = TermId;
        this.TerminalType = TerminalType;
        this.Capability = Capability;
        this.ExCapability = ExCapability;
        this.TransCurrExp = TransCurrExp;
        this.ReferCurrExp = ReferCurrExp;
        this.ReferCurrCode = ReferCurrCode;
        this.CountryCode = CountryCode;
        this.TransCurrCode = TransCurrCode;
        this.ReferCurrCon = ReferCurrCon;
    }

    /**
     * No file descriptors are written, so the mask is 0.
     */
    @Override
    public int describeContents(){
        return 0;
    }
    @Override
    public void writeToParcel(Parcel dest, int i) {
        dest.writeByteArray(MerchName);
        dest.writeByteArray(MerchCateCode);
        dest.writeByteArray(MerchId);
        dest.writeByteArray(TermId);
        dest.writeByte(TerminalType);
        dest.writeByteArray(Capability);
        dest.writeByteArray(ExCapability);
        dest.writeByte(TransCurrExp);
        dest.writeByte(ReferCurrExp);
        dest.writeByteArray(ReferCurrCode);
        dest.writeByteArray(CountryCode);
        dest.writeByteArray(TransCurrCode);
        // ReferCurrCon is a 64-bit long and must be read back with readLong.
        dest.writeLong(ReferCurrCon);
    }
    public static final Creator<PosEmvParam> CREATOR = new Creator<PosEmvParam>(){
        @Override
        public PosEmvParam createFromParcel(Parcel source){
            byte[] MerchName =source.createByteArray();
            byte[] MerchCateCode = source.createByteArray();
            byte[] MerchId = source.createByteArray();
            byte[] TermId = source.createByteArray();
            byte TerminalType = source.readByte();
            byte[] Capability = source.createByteArray();
            byte[] ExCapability = source.createByteArray();
            byte TransCurrExp = source.readByte();
            byte ReferCurrExp = source.readByte();
            byte[] ReferCurrCode = source.createByteArray();
            byte[] CountryCode = source.createByteArray();
            byte[] TransCurrCode = source.createByteArray();
            long ReferCurrCon = source.readLong();
            return new PosEmvParam(MerchName,MerchCateCode,MerchId,TermId,TerminalType,Capability,
                    ExCapability,TransCurrExp,ReferCurrExp,ReferCurrCode,CountryCode,TransCurrCode,ReferCurrCon);
        }
        @Override
        public PosEmvParam[] newArray(int size){
            return new PosEmvParam[size];
        }
    };
    /**
     * Replaces each field of this instance, swapping in new arrays rather than filling the
     * existing buffers.
     */
    public void readFromParcel(Parcel source){
        MerchName =source.createByteArray();
        MerchCateCode = source.createByteArray();
        MerchId = source.createByteArray();
        TermId = source.createByteArray();
        TerminalType = source.readByte();
        Capability = source.createByteArray();
        ExCapability = source.createByteArray();
        TransCurrExp = source.readByte();
        ReferCurrExp = source.readByte();
        ReferCurrCode = source.createByteArray();
        CountryCode = source.createByteArray();
        TransCurrCode = source.createByteArray();
        ReferCurrCon = source.readLong();
    }

    @Override
    public String toString() {
        String MerchNameToString = "MerchName= " + PosUtils.bytesToHexString(MerchName) + ", ";
        String MerchCateCodeToString = "MerchCateCode= " + PosUtils.bytesToHexString(MerchCateCode) + ", ";
        String MerchIdToString = "MerchId= " + PosUtils.bytesToHexString(MerchId) + ", ";
        String TermIdToString = "TermId= " + PosUtils.bytesToHexString(TermId) + ", ";
        String TerminalTypeToString = "TerminalType= " + TerminalType + ", ";
        String CapabilityToString = "Capability= " + PosUtils.bytesToHexString(Capability) + ", ";
        String ExCapabilityToString = "ExCapability= " + PosUtils.bytesToHexString(ExCapability) + ", ";
        String TransCurrExpToString = "TransCurrExp= " + TransCurrExp + ", ";
        String ReferCurrExpToString = "ReferCurrExp= " + ReferCurrExp + ", ";
        String ReferCurrCodeToString = "ReferCurrCode= " + PosUtils.bytesToHexString(ReferCurrCode) + ", ";
        String CountryCodeToString = "CountryCode= " + PosUtils.bytesToHexString(CountryCode) + ", ";
        String TransCurrCodeToString = "TransCurrCode= " + PosUtils.bytesToHexString(TransCurrCode) + ", ";
        String ReferCurrConToString = "ReferCurrCon= " + ReferCurrCon ;
        return "PosEmvParam:" + MerchNameToString + MerchCateCodeToString + MerchIdToString + TermIdToString +
                TerminalTypeToString + CapabilityToString + ExCapabilityToString + TransCurrExpToString +
                ReferCurrExpToString + ReferCurrCodeToString + CountryCodeToString + TransCurrCodeToString + ReferCurrConToString;
    }

}
