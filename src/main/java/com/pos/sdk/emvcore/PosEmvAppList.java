/*
 * Holds one application's terminal configuration for an EMV kernel as a flat set of public byte,
 * int and byte-array fields, and carries it across Android process boundaries as a Parcelable.
 * Instances come from the no-argument constructor, which preallocates zeroed buffers, or from one
 * of three positional constructors. The two shorter positional constructors fill the trailing
 * capability fields with zeroed arrays and zero flags, then delegate to the longest.
 * writeToParcel, CREATOR.createFromParcel and readFromParcel all walk the fields in one fixed
 * order, which is the whole wire format between sender and receiver. toString renders the same
 * fields in that order for logging.
 */
package com.pos.sdk.emvcore;

import android.os.Parcel;
import android.os.Parcelable;

import com.pos.sdk.utils.PosUtils;

/**
 * Application Configuration Parameters.
 */
public class PosEmvAppList implements Parcelable{
    public byte[] AppName;/*<! Application Name */
    public byte[] AID;/*<! Application Identifier(AID) -Terminal */
    /**
     * Kept apart from AID.length: the default constructor leaves this at 0 beside a 17-byte AID
     * buffer. No code in this class derives one from the other, so the caller sets the count of
     * meaningful AID bytes here.
     */
    public       byte AidLen;/*<! Application Identifier(AID)length */
    public       byte SelFlag;/*<! Selection Flag:00:Partial name selection;01:Full name selection */
    public       byte Priority;/*<! application priority indicator */
    public       byte TargetPer;/*<! Target Percentage */
    public       byte MaxTargetPer;/*<! Maximum Target Percentage */
    public       byte FloorLimitCheck;/*<! Indicates whether check take place of floor limit */
    public       byte RandTransSel;/*<! Indicates whether Random TransactionSelection should be performed */
    public       byte VelocityCheck;/*<! Indicates whether velocity checking shoule be performed*/
    public       int  FloorLimit;/*<! Floor Limit */
    public       int  Threshold;/*<! Threshold value for Random transaction selection */
    public byte[] TACDenial;/*<! Terminal Action Code--Denial  */
    public byte[] TACOnline;/*<! Terminal Action Code--Online  */
    public byte[] TACDefault;/*<! Terminal Action Code--Default */
    public byte[] AcquierId;/*<! Acquirer identifier */
    public byte[] dDOL;/*<! Default Dynamic Data Authentication Data Object List(DDOL) */
    public byte[] tDOL;/*<! Default Transaction Certificate Data Object List (TDOL) */
    public byte[] Version;/*<! Terminal Application Version Number */
    public byte[] RiskManData;/*<! Risk management Data:Client Contacts */
    public   byte  OnlinePinSpt;/*<! Indicates whether supported to input online PIN */
    /**
     * Each flag field is parceled independently of its value field, so a value such as ulECTTLVal
     * is carried even when its flag is 0. How the pair is read is left to the receiver; the same
     * holds for the three If...Exist flags below.
     */
    public   byte  ucECTSIFlg;/*<! Electronic cash Transaction Indicator existed flag 0:Not Exist 1:Exist */
    public   byte  ucECTSIVal; /*<! Electronic cash Transaction Indicator value indicate whether supported or not. */
    public   byte  ucECTTLFlg;/*<! Electronic cash Terminal Transaction Limit exist flag 0:Not Exist 1:Exist */
    public   int   ulECTTLVal;/*<! Electronic cash Terminal Transaction Limit value */
    public   byte  IfContactlessTransMoneyLimitExist;/*<! PayWave Trans money limit exist flag */
    public   int   ContactlessTransMoneyLimit;/*<! PayWave Trans money limit value */
    public   byte  IfTermDoCvmMoneyLimitExist;/*<! Terminal CVM money limit exist flag */
    public   int   TermDoCvmMoneyLimit;/*<! Terminal CVM money limit value */
    public   byte  IfContactlessOfflineTransMoneyLimitExist;/*<! PayWave offline Trans money limit exist flag */
    public   int   ContactlessOfflineTransMoneyLimit;/*<! PayWave offline Trans money limit value */
    public   int   TermLeastTransLimit;/*<! Terminal Least Trans money limit value */
    public byte[] Capability;/*<! Terminal Capability */
    /**
     * useTC, ExCapability and useATC are zeroed by every constructor that does not take them as
     * arguments.
     */
    public  byte   useTC;/*<! 00 useAAC,01 useTC */
    public byte[] ExCapability;/*<! Expand Capability */
    public  byte   useATC;/*<! 00 Disable AMEX ATMMode,01 CT Mode */


    /**
     * Gives a usable empty instance in which no array field is null, so writeToParcel and toString
     * can run on it before any field is filled in.
     */
    public PosEmvAppList(){
        // These lengths are only the default buffer sizes: AppName 33, AID 17, TACs and AcquierId
        // 6, DOLs 256, Version 3, RiskManData 10, Capability 3, ExCapability 5. The parcel format
        // does not depend on them, because each array is written with its own length.
        AppName = new byte[33];
        AID = new byte[17];
        AidLen = 0;
        SelFlag = 0;
        Priority = 0 ;
        TargetPer = 0 ;
        MaxTargetPer = 0 ;
        FloorLimitCheck = 0;
        RandTransSel = 0 ;
        VelocityCheck = 0 ;
        FloorLimit = 0;
        Threshold = 0 ;
        TACDenial = new byte[6];
        TACOnline = new byte[6];
        TACDefault= new byte[6];
        AcquierId = new byte[6];
        dDOL = new byte[256];
        tDOL = new byte[256];
        Version = new byte[3];
        RiskManData = new byte[10];
        OnlinePinSpt = 0;
        ucECTSIFlg = 0;
        ucECTSIVal = 0;
        ucECTTLFlg = 0;
        ulECTTLVal = 0;
        IfContactlessTransMoneyLimitExist = 0;
        ContactlessTransMoneyLimit = 0;
        IfTermDoCvmMoneyLimitExist = 0;
        TermDoCvmMoneyLimit = 0;
        IfContactlessOfflineTransMoneyLimitExist = 0;
        ContactlessOfflineTransMoneyLimit = 0;
        TermLeastTransLimit = 0;
        Capability= new byte[3];
        useTC = 0;
        ExCapability = new byte[5];
        useATC = 0;
    }

    /**
     * Positional form without the four trailing fields. It delegates with a new 3-byte Capability,
     * useTC 0, a new 5-byte ExCapability and useATC 0, the same lengths the no-argument
     * constructor allocates.
     */
    public PosEmvAppList(byte[] AppName, byte[] AID, byte AidLen, byte SelFlag, byte Priority, byte TargetPer, byte MaxTargetPer, byte FloorLimitCheck,
                         byte RandTransSel, byte VelocityCheck, int FloorLimit, int Threshold, byte[] TACDenial, byte[] TACOnline,
                         byte[] TACDefault, byte[] AcquierId, byte[] dDOL, byte[] tDOL, byte[] Version, byte[] RiskManData,
                         byte OnlinePinSpt, byte ucECTSIFlg, byte ucECTSIVal, byte ucECTTLFlg, int ulECTTLVal, byte IfContactlessTransMoneyLimitExist,
                         int ContactlessTransMoneyLimit, byte IfTermDoCvmMoneyLimitExist, int TermDoCvmMoneyLimit,
                         byte IfContactlessOfflineTransMoneyLimitExist, int ContactlessOfflineTransMoneyLimit, int TermLeastTransLimit){
        this(AppName,AID,AidLen,SelFlag,Priority,TargetPer,MaxTargetPer,FloorLimitCheck,RandTransSel,VelocityCheck,FloorLimit,Threshold
                ,TACDenial,TACOnline,TACDefault,AcquierId,dDOL,tDOL,Version,RiskManData,OnlinePinSpt,ucECTSIFlg,ucECTSIVal,ucECTTLFlg,
                ulECTTLVal,IfContactlessTransMoneyLimitExist,ContactlessTransMoneyLimit,IfTermDoCvmMoneyLimitExist,TermDoCvmMoneyLimit,
                IfContactlessOfflineTransMoneyLimitExist,ContactlessOfflineTransMoneyLimit,TermLeastTransLimit,new byte[3],(byte)0,new byte[5],(byte)0);
    }

    /**
     * Takes Capability and useTC as well; only ExCapability (a new zeroed 5-byte array) and useATC
     * (0) are defaulted before delegating.
     */
    public PosEmvAppList(byte[] AppName, byte[] AID, byte AidLen, byte SelFlag, byte Priority, byte TargetPer, byte MaxTargetPer, byte FloorLimitCheck,
                         byte RandTransSel, byte VelocityCheck, int FloorLimit, int Threshold, byte[] TACDenial, byte[] TACOnline,
                         byte[] TACDefault, byte[] AcquierId, byte[] dDOL, byte[] tDOL, byte[] Version, byte[] RiskManData,
                         byte OnlinePinSpt, byte ucECTSIFlg, byte ucECTSIVal, byte ucECTTLFlg, int ulECTTLVal, byte IfContactlessTransMoneyLimitExist,
                         int ContactlessTransMoneyLimit, byte IfTermDoCvmMoneyLimitExist, int TermDoCvmMoneyLimit,
                         byte IfContactlessOfflineTransMoneyLimitExist, int ContactlessOfflineTransMoneyLimit, int TermLeastTransLimit,
                         byte[] Capability, byte useTC){
        this(AppName,AID,AidLen,SelFlag,Priority,TargetPer,MaxTargetPer,FloorLimitCheck,RandTransSel,VelocityCheck,FloorLimit,Threshold
                ,TACDenial,TACOnline,TACDefault,AcquierId,dDOL,tDOL,Version,RiskManData,OnlinePinSpt,ucECTSIFlg,ucECTSIVal,ucECTTLFlg,
                ulECTTLVal,IfContactlessTransMoneyLimitExist,ContactlessTransMoneyLimit,IfTermDoCvmMoneyLimitExist,TermDoCvmMoneyLimit,
                IfContactlessOfflineTransMoneyLimitExist,ContactlessOfflineTransMoneyLimit,TermLeastTransLimit,Capability,useTC,new byte[5],(byte)0);
    }

    /**
     * Every other positional constructor and createFromParcel end here. Each argument is stored as
     * given, so arrays are shared with the caller: later writes to them show through in this
     * object, and a null argument leaves the field null. Many adjacent parameters share a type, so
     * a swapped argument compiles without error.
     */
    public PosEmvAppList(byte[] AppName, byte[] AID, byte AidLen, byte SelFlag, byte Priority, byte TargetPer, byte MaxTargetPer, byte FloorLimitCheck,
                         byte RandTransSel, byte VelocityCheck, int FloorLimit, int Threshold, byte[] TACDenial, byte[] TACOnline,
                         byte[] TACDefault, byte[] AcquierId, byte[] dDOL, byte[] tDOL, byte[] Version, byte[] RiskManData,
                         byte OnlinePinSpt, byte ucECTSIFlg, byte ucECTSIVal, byte ucECTTLFlg, int ulECTTLVal, byte IfContactlessTransMoneyLimitExist,
                         int ContactlessTransMoneyLimit, byte IfTermDoCvmMoneyLimitExist, int TermDoCvmMoneyLimit,
                         byte IfContactlessOfflineTransMoneyLimitExist, int ContactlessOfflineTransMoneyLimit, int TermLeastTransLimit,
                         byte[] Capability, byte useTC,byte[] ExCapability,byte useATC){
        this.AppName = AppName;
        this.AID = AID;
        this.AidLen = AidLen;
        this.SelFlag = SelFlag;
        this.Priority = Priority;
        this.TargetPer = TargetPer;
        this.MaxTargetPer = MaxTargetPer;
        this.FloorLimitCheck = FloorLimitCheck;
        this.RandTransSel = RandTransSel;
        this.VelocityCheck = VelocityCheck;
        this.FloorLimit = FloorLimit;
        this.Threshold = Threshold;
        this.TACDenial = TACDenial;
        this.TACOnline = TACOnline;
        this.TACDefault = TACDefault;
        this.AcquierId = AcquierId;
        this.dDOL = dDOL;
        this.tDOL = tDOL;
        this.Version = Version;
        this.RiskManData = RiskManData;
        this.OnlinePinSpt = OnlinePinSpt;
        this.ucECTSIFlg = ucECTSIFlg;
        this.ucECTSIVal = ucECTSIVal;
        this.ucECTTLFlg = ucECTTLFlg;
        this.ulECTTLVal = ulECTTLVal;
        this.IfContactlessTransMoneyLimitExist = IfContactlessTransMoneyLimitExist;
        this.ContactlessTransMoneyLimit = ContactlessTransMoneyLimit;
        this.IfTermDoCvmMoneyLimitExist = IfTermDoCvmMoneyLimitExist;
        this.TermDoCvmMoneyLimit = TermDoCvmMoneyLimit;
        this.IfContactlessOfflineTransMoneyLimitExist = IfContactlessOfflineTransMoneyLimitExist;
        this.ContactlessOfflineTransMoneyLimit = ContactlessOfflineTransMoneyLimit;
        this.TermLeastTransLimit = TermLeastTransLimit;
        this.Capability = Capability;
        this.useTC = useTC;
        this.ExCapability = ExCapability;
        this.useATC = useATC;
    }

    /**
     * Nothing written here is a file descriptor, so the contents mask is 0.
     */
    @Override
    public int describeContents(){
        return 0;
    }
    /**
     * The flags argument is not used. Each writeByteArray puts the array's length before its
     * bytes, and a null array is written as length -1; that lets createByteArray rebuild it at the
     * same size, or as null. Any change to this sequence must be made the same way in
     * createFromParcel and readFromParcel, or every later field is read from the wrong place.
     */
    @Override
    public void writeToParcel(Parcel dest, int i) {
        dest.writeByteArray(AppName);
        dest.writeByteArray(AID);
        dest.writeByte(AidLen);
        dest.writeByte(SelFlag);
        dest.writeByte(Priority);
        dest.writeByte(TargetPer);
        dest.writeByte(MaxTargetPer);
        dest.writeByte(FloorLimitCheck);
        dest.writeByte(RandTransSel);
        dest.writeByte(VelocityCheck);
        // FloorLimit and Threshold go out as ints and must come back through readInt at the same
        // position.
        dest.writeInt(FloorLimit);
        dest.writeInt(Threshold);
        dest.writeByteArray(TACDenial);
        dest.writeByteArray(TACOnline);
        dest.writeByteArray(TACDefault);
        dest.writeByteArray(AcquierId);
        dest.writeByteArray(dDOL);
        dest.writeByteArray(tDOL);
        dest.writeByteArray(Version);
        dest.writeByteArray(RiskManData);
        dest.writeByte(OnlinePinSpt);
        dest.writeByte(ucECTSIFlg);
        dest.writeByte(ucECTSIVal);
        dest.writeByte(ucECTTLFlg);
        dest.writeInt(ulECTTLVal);
        dest.writeByte(IfContactlessTransMoneyLimitExist);
        dest.writeInt(ContactlessTransMoneyLimit);
        dest.writeByte(IfTermDoCvmMoneyLimitExist);
        dest.writeInt(TermDoCvmMoneyLimit);
        dest.writeByte(IfContactlessOfflineTransMoneyLimitExist);
        dest.writeInt(ContactlessOfflineTransMoneyLimit);
        dest.writeInt(TermLeastTransLimit);
        // The capability pairs come last, Capability/useTC then ExCapability/useATC, in the same
        // order as the tail of the longest constructor's parameters.
        dest.writeByteArray(Capability);
        dest.writeByte(useTC);
        dest.writeByteArray(ExCapability);
        dest.writeByte(useATC);
    }
    /**
     * Android's Parcelable machinery looks up this static field by the name CREATOR to rebuild
     * instances on the receiving side.
     */
    public static final Creator<PosEmvAppList> CREATOR = new Creator<PosEmvAppList>(){
        @Override
        public PosEmvAppList createFromParcel(Parcel source){
            // createByteArray allocates a new array sized by the stored length, so AppName comes
            // back with whatever length was sent, not necessarily 33.
            byte[] AppName = source.createByteArray();
            byte[] AID = source.createByteArray();
            byte AidLen = source.readByte();
            byte SelFlag = source.readByte();
            byte Priority = source.readByte();
            byte TargetPer = source.readByte();
            byte MaxTargetPer = source.readByte();
            byte FloorLimitCheck = source.readByte();
            byte RandTransSel = source.readByte();
            byte VelocityCheck = source.readByte();
            int FloorLimit = source.readInt();
            int Threshold = source.readInt();
            byte[] TACDenial = source.createByteArray();
            byte[] TACOnline = source.createByteArray();
            byte[] TACDefault = source.createByteArray();
            byte[] AcquierId = source.createByteArray();
            byte[] dDOL = source.createByteArray();
            byte[] tDOL = source.createByteArray();
            byte[] Version = source.createByteArray();
            byte[] RiskManData = source.createByteArray();
            byte OnlinePinSpt = source.readByte();
            byte ucECTSIFlg = source.readByte();
            byte ucECTSIVal = source.readByte();
            byte ucECTTLFlg = source.readByte();
            int  ulECTTLVal = source.readInt();
            byte IfContactlessTransMoneyLimitExist = source.readByte();
            int  ContactlessTransMoneyLimit = source.readInt();
            byte  IfTermDoCvmMoneyLimitExist = source.readByte();
            int   TermDoCvmMoneyLimit = source.readInt();
            byte IfContactlessOfflineTransMoneyLimitExist = source.readByte();
            int   ContactlessOfflineTransMoneyLimit = source.readInt();
            int   TermLeastTransLimit = source.readInt();
            byte[] Capability = source.createByteArray() ;
            byte  useTC = source.readByte();

            // ExCapability and useATC are read last, mirroring the end of writeToParcel.
            byte[] ExCapability = source.createByteArray();
            byte  useATC = source.readByte();
            return new PosEmvAppList(AppName,AID,AidLen,SelFlag,Priority,TargetPer,MaxTargetPer,FloorLimitCheck,RandTransSel,VelocityCheck,
                    FloorLimit,Threshold,TACDenial,TACOnline,TACDefault,AcquierId,dDOL,tDOL,Version,RiskManData,OnlinePinSpt,ucECTSIFlg,ucECTSIVal,
                    ucECTTLFlg,ulECTTLVal,IfContactlessTransMoneyLimitExist,ContactlessTransMoneyLimit,IfTermDoCvmMoneyLimitExist,TermDoCvmMoneyLimit,
                    IfContactlessOfflineTransMoneyLimitExist,ContactlessOfflineTransMoneyLimit,TermLeastTransLimit,Capability,useTC,ExCapability,useATC);

        }
        @Override
        public PosEmvAppList[] newArray(int size){
            return new PosEmvAppList[size];
        }
    };
    /**
     * Refills this existing instance with the same read order as createFromParcel. Each array
     * field is replaced by a newly created array rather than filled in place, so any outside
     * references to the old arrays no longer track this object.
     */
    public void readFromParcel(Parcel source){
        AppName = source.createByteArray();
        AID = source.createByteArray();
        AidLen = source.readByte();
        SelFlag = source.readByte();
        Priority = source.readByte();
        TargetPer = source.readByte();
        MaxTargetPer = source.readByte();
        FloorLimitCheck = source.readByte();
        RandTransSel = source.readByte();
        VelocityCheck = source.readByte();
        FloorLimit = source.readInt();
        Threshold = source.readInt();
        TACDenial = source.createByteArray();
        TACOnline = source.createByteArray();
        TACDefault = source.createByteArray();
        AcquierId = source.createByteArray();
        dDOL = source.createByteArray();
        tDOL = source.createByteArray();
        Version = source.createByteArray();
        RiskManData = source.createByteArray();
        OnlinePinSpt = source.readByte();
        ucECTSIFlg = source.readByte();
        ucECTSIVal = source.readByte();
        ucECTTLFlg = source.readByte();
        ulECTTLVal = source.readInt();
        IfContactlessTransMoneyLimitExist = source.readByte();
        ContactlessTransMoneyLimit = source.readInt();
        IfTermDoCvmMoneyLimitExist = source.readByte();
        TermDoCvmMoneyLimit = source.readInt();
        IfContactlessOfflineTransMoneyLimitExist = source.readByte();
        ContactlessOfflineTransMoneyLimit = source.readInt();
        TermLeastTransLimit = source.readInt();
        Capability = source.createByteArray();
        useTC = source.readByte();
        ExCapability = source.createByteArray();
        useATC = source.readByte();
    }
    @Override
    public String toString() {
        String AppNameToString = "AppName= " + PosUtils.bytesToHexString(AppName) + ", ";
        String AIDToString = "AID= " + PosUtils.bytesToHexString(AID) + ", ";
        String AidLenToString = "AidLen= " + AidLen + ", ";
        String SelFlagToString = "SelFlag= " + SelFlag + ", ";
        String PriorityToString = "Priority= " + Priority + ", ";
        String TargetPerToString = "TargetPer= " + TargetPer + ", ";
        String MaxTargetPerToString = "MaxTargetPer= " + MaxTargetPer + ", ";
        String FloorLimitCheckToString = "FloorLimitCheck= " + FloorLimitCheck + ", ";
        String RandTransSelToString = "RandTransSel= " + RandTransSel + ", ";
        String VelocityCheckToString = "VelocityCheck= " + VelocityCheck + ", ";
        String FloorLimitToString = "FloorLimit= " + FloorLimit + ", ";
        String ThresholdToString = "Threshold= " + Threshold + ", ";
        String TACDenialToString = "TACDenial= " + PosUtils.bytesToHexString(TACDenial) + ", ";
        String TACOnlineToString = "TACOnline= " + PosUtils.bytesToHexString(TACOnline) + ", ";
        String TACDefaultToString = "TACDefault= " + PosUtils.bytesToHexString(TACDefault) + ", ";
        String AcquierIdToString = "AcquierId= " + PosUtils.bytesToHexString(AcquierId) + ", ";
        String dDOLToString = "dDOL= " + PosUtils.bytesToHexString(dDOL) + ", ";
        String tDOLToString = "tDOL= " + PosUtils.bytesToHexString(tDOL) + ", ";
        String VersionToString = "Version= " + PosUtils.bytesToHexString(Version) + ", ";
        String RiskManDataToString = "RiskManData= " + PosUtils.bytesToHexString(RiskManData) + ", ";
        String OnlinePinSptToString = "OnlinePinSpt= " + OnlinePinSpt + ", ";
        String ucECTSIFlgToString = "ucECTSIFlg= " + ucECTSIFlg + ", ";
        String ucECTSIValToString = "ucECTSIVal= " + ucECTSIVal + ", ";
        String ucECTTLFlgToString = "ucECTTLFlg= " + ucECTTLFlg + ", ";
        String ulECTTLValToString = "ulECTTLVal= " + ulECTTLVal + ", ";
        String IfContactlessTransMoneyLimitExistToString = "IfContactlessTransMoneyLimitExist= " + IfContactlessTransMoneyLimitExist + ", ";
        String ContactlessTransMoneyLimitToString = "ContactlessTransMoneyLimit= " + ContactlessTransMoneyLimit + ", ";
        String IfTermDoCvmMoneyLimitExistToString = "IfTermDoCvmMoneyLimitExist= " + IfTermDoCvmMoneyLimitExist + ", ";
        String TermDoCvmMoneyLimitToString = "TermDoCvmMoneyLimit= " + TermDoCvmMoneyLimit + ", ";
        String IfContactlessOfflineTransMoneyLimitExistToString = "IfContactlessOfflineTransMoneyLimitExist= " +
                IfContactlessOfflineTransMoneyLimitExist + ", ";
        String ContactlessOfflineTransMoneyLimitToString = "ContactlessOfflineTransMoneyLimit= " + ContactlessOfflineTransMoneyLimit + ", ";
        String TermLeastTransLimitToString = "TermLeastTransLimit= " + TermLeastTransLimit + ", ";
        String  CapabilityToString = "Capability= " + PosUtils.bytesToHexString(Capability) + ", ";
        String useTCToString = "useTC= " + useTC + ", ";
        String ExCapabilityToString = "ExCapability= " + PosUtils.bytesToHexString(ExCapability) + ", ";
        // useATC is the final entry, so it carries no trailing separator.
        String useATCToString = "useATC= " + useATC;
        return "PosEmvAppList:" + AppNameToString + AIDToString + AidLenToString + SelFlagToString + PriorityToString +
                TargetPerToString + MaxTargetPerToString + FloorLimitCheckToString + RandTransSelToString + VelocityCheckToString +
                FloorLimitToString + ThresholdToString + TACDenialToString + TACOnlineToString + TACDefaultToString +
                AcquierIdToString + dDOLToString + tDOLToString + VersionToString + RiskManDataToString +
                OnlinePinSptToString + ucECTSIFlgToString + ucECTSIValToString + ucECTTLFlgToString + ulECTTLValToString +
                IfContactlessTransMoneyLimitExistToString + ContactlessTransMoneyLimitToString + IfTermDoCvmMoneyLimitExistToString +
                TermDoCvmMoneyLimitToString + IfContactlessOfflineTransMoneyLimitExistToString +ContactlessOfflineTransMoneyLimitToString +
                TermLeastTransLimitToString +  CapabilityToString + useTCToString + ExCapabilityToString +  useATCToString;
    }
}
