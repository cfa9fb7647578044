/*
 * Stores, reads and deletes key entries and their owner records in the secure store behind
 * PosSecurityManager, naming each entry from a key index and a numeric key type. Save paths reject
 * null input, and for keys short input, turn strings into GBK bytes and write with PedSetKeyEntry.
 * Read paths use PedGetKeyEntry and return null when it reports a non-zero result. Most store
 * calls are preceded by the SDK version and persist-API checks. createEncFile writes a 16-byte
 * protection entry only when none exists and no key entries are present, and deleteAllPersistFiles
 * removes entries whose names match the key and upload patterns.
 */
package com.tormerix.utils;

import com.tormerix.define.Property;
import com.tormerix.log.LogUtil;
import com.pos.sdk.security.PosSecurityManager;
import com.pos.sdk.utils.PosByteArray;

import java.io.UnsupportedEncodingException;
import java.util.List;

public class KeyTools {

    /**
     * Shared by all the static methods; mPosSecManager is obtained once, when the class loads.
     */
    private static SpFunctions spdev = new SpFunctions();
    private static PosSecurityManager mPosSecManager = PosSecurityManager.getDefault();

    /**
     * Suffixes appended to an index to form entry names. ifNeedDelete matches them as substrings,
     * so owner entries carrying the same suffix match too.
     */
    private static final String TLKFILESUFFIX = "TLK.key";
    private static final String TMKFILESUFFIX = "TMK.key";
    private static final String TPKFILESUFFIX = "TPK.key";
    private static final String TAKFILESUFFIX = "TAK.key";
    private static final String TDKFILESUFFIX = "TDK.key";
    private static final String TEKFILESUFFIX = "TEK.key";
    private static final String SNKFILESUFFIX = "SNK.key";
    private static final String RSAPUBFILESUFFIX = "RSAPUB.key";
    private static final String RSAPRIFILESUFFIX = "RSAPRI.key";
    private static final String CERTSFILESUFFIX = "CERTS.key";

    private static final String UPLOADFILESUFFIX = ".UPLOAD";
    private static final String ENCKEY = "ENCKEY.key";

    public static boolean SaveKey(int index, int KeyType, String Key)
            throws Exception {
        // The length is counted in characters before the GBK conversion; null or fewer than 16
        // characters returns false without touching the store.
        if (Key == null || Key.length() < 16) {
            LogUtil.si(KeyTools.class, "SaveKey[key data exception，null or not a multiple of 8]");
            return false;
        }
        try {
            // GBK uses one byte per ASCII character and two for other characters, so the byte
            // array is never shorter than the string and passes the byte-level check in the
            // overload.
            byte[] bt = Key.getBytes("GBK");
            return SaveKey(index, KeyType, bt);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean SaveUploadKeyFile(int keyVersion, int keyType, int keyIndex, int encryptKeyIndex, String key, int encryptKeyType) throws Exception {
        String filename = "";
        if (key == null || key.length() < 16) {
            LogUtil.si(KeyTools.class, "SaveKey[key data exception，null or not a multiple of 8]");
            return false;
        }

        filename = Timestamp.GetTimesTamp() + UPLOADFILESUFFIX;
        // entry content: version,keytype,keyindex,encryptkeyindex,key,alg
        String content = "";
        // Builds one comma-separated line: version, key type, key index, encrypting key index,
        // key, algorithm. For example, version 2, type 1, index 3, encrypt index 0, key K and
        // algorithm 1 give "V2,TLK,3,,K,3DES"; an index of zero or below leaves its field empty.
        // An unsupported version, type or algorithm throws before anything is written.
        switch (keyVersion) {
            case 1:
                content += "V1" + ",";
                break;
            case 2:
                content += "V2" + ",";
                break;
            case 3:
                content += "V3" + ",";
                break;
            default:
                throw new Exception("version not support!");
        }

        switch (keyType) {
            case 1:
                content += "TLK" + ",";
                break;
            case 2:
                content += "TMK" + ",";
                break;
            default:
                throw new Exception("keytype not support!");
        }

        if (keyIndex > 0)
            content += keyIndex + ",";
        else
            content += "" + ",";

        if (encryptKeyIndex > 0)
            content += encryptKeyIndex + ",";
        else
            content += "" + ",";
        content += key + ",";
        switch (encryptKeyType) {
            case 1:
                content += "3DES";
                break;
            case 2:
                content += "SM4";
                break;
            default:
                throw new Exception("alg not support!");
        }
        // The content is written as UTF-8 bytes, and the method returns true only when the store
        // returns 0.
        return mPosSecManager.PedSetKeyEntry(filename, content.getBytes("UTF-8")) == 0;
    }

    public static boolean SaveKey(int index, int KeyType, byte[] key)
            throws Exception {
        // The version and persist-API checks run before the entry name is built or any store call
        // is made.
        AppTools.validateSdkVersion("2.0.17_20161222");
        AppTools.validateApiIsExist(Property.getInstance().isPersistApiExist());
        boolean res = false;
        LogUtil.si(KeyTools.class, "SaveKey>>>>>>>");
        String filename = getFileName(index, KeyType);
        if (key != null)
            LogUtil.si(KeyTools.class, "SaveKey[key.length] " + key.length);
        else
            LogUtil.si(KeyTools.class, "SaveKey[key == null]");
        LogUtil.si(KeyTools.class, "key ");
        // Byte-level check: a key shorter than 16 bytes is refused and false is returned.
        if (key == null || key.length < 16) {
            LogUtil.si(KeyTools.class, "SaveKey[key data exception，null or less than 16]");
            return res;
        }
        LogUtil.si(KeyTools.class, "SaveKey[prepare encrypted data]");
        byte[] dedata = encyptKey(key);
        return mPosSecManager.PedSetKeyEntry(filename, dedata) == 0;
    }

    /**
     * Deletes only the key entry; the matching owner entry named by getOwnerFileName is left in
     * place.
     */
    public static boolean DeleteKey(int index, int KeyType) throws Exception {
        AppTools.validateSdkVersion("2.0.17_20161222");
        AppTools.validateApiIsExist(Property.getInstance().isPersistApiExist());
        LogUtil.si(KeyTools.class, "SaveKey>>>>>>>");
        String filename = getFileName(index, KeyType);
        LogUtil.si(KeyTools.class, "DeleteKey");
        return mPosSecManager.PedDeleteKeyEntry(filename) == 0;
    }

    /**
     * Decodes the stored bytes as GBK, matching SaveKey(String). Returns null when the entry read
     * fails or GBK is unsupported.
     */
    public static String GetKeyString(int index, int KeyType) throws Exception {
        byte[] key = GetKeyBytes(index, KeyType);
        String key_str = null;
        if (key != null) {
            try {
                key_str = new String(key, "GBK");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return null;
            }
        }
        return key_str;
    }

    public static byte[] GetKeyBytes(int index, int KeyType) throws Exception {

        AppTools.validateSdkVersion("2.0.17_20161222");
        AppTools.validateApiIsExist(Property.getInstance().isPersistApiExist());

        String filename = getFileName(index, KeyType);
        PosByteArray pdata = new PosByteArray();
        byte[] key = null;
        int ret = mPosSecManager.PedGetKeyEntry(filename, pdata);
        LogUtil.si(KeyTools.class, "get key successful");

        // A non-zero result leaves key null, and callers such as GetKeyString pass that null on.
        if (ret == 0)
            key = decyptKey(pdata.buffer);
        return key;
    }

    /**
     * Owner data goes from List to String through StringListConvert.ListToString, then to GBK
     * bytes, then to a store entry; GetKeyOwnerStringList reverses the chain with StringToList.
     * Unlike key saves, owner saves have no minimum length.
     */
    public static boolean SaveKeyOwner(int index, int KeyType,
                                       List<Object> object) throws Exception {
        if (object == null) {
            LogUtil.si(KeyTools.class, "SaveKeyOwner[Key owner data exception，is null]");
            return false;
        }
        // The toString form is only logged; the stored form comes from ListToString.
        String str = object.toString();
        LogUtil.si(KeyTools.class, "The owner list is " + str);
        return SaveKeyOwner(index, KeyType, StringListConvert.ListToString(object));
    }

    public static boolean SaveKeyOwner(int index, int KeyType, String str)
            throws Exception {
        if (str == null) {
            LogUtil.si(KeyTools.class, "SaveKeyOwner[key owner data exception，is null]");
            return false;
        }

        try {
            byte[] tmp = str.getBytes("GBK");
            return SaveKeyOwner(index, KeyType, tmp);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Writes the bytes as given. Null returns false, and an empty array is passed straight to the
     * store.
     */
    public static boolean SaveKeyOwner(int index, int KeyType, byte[] str) throws Exception {
        AppTools.validateSdkVersion("2.0.17_20161222");
        AppTools.validateApiIsExist(Property.getInstance().isPersistApiExist());

        // Owner entries use the "owner" prefix, so index 2 with type 2 writes "owner2TMK.key"
        // beside the key entry "2TMK.key".
        String filename = getOwnerFileName(index, KeyType);
        if (str != null) {
            return mPosSecManager.PedSetKeyEntry(filename, str) == 0;
        } else {
            LogUtil.si(KeyTools.class, "SaveKeyOwner[key owner data exception，is null]");
            return false;
        }
    }

    public static List<Object> GetKeyOwnerStringList(int index, int KeyType)
            throws Exception {
        List<Object> ownerinfo = null;
        String ownerstr = GetKeyOwnerString(index, KeyType);
        LogUtil.si(KeyTools.class, "data list is " + ownerstr);
        // A failed owner read gives null here without StringToList being called.
        if (ownerstr == null)
            return null;
        else
            ownerinfo = StringListConvert.StringToList(ownerstr);
        return ownerinfo;
    }

    public static String GetKeyOwnerString(int index, int KeyType)
            throws Exception {
        byte[] owner = GetKeyOwnerBytes(index, KeyType);
        String owner_str = null;
        if (owner != null) {
            try {
                owner_str = new String(owner, "GBK");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return null;
            }
        }
        return owner_str;
    }

    public static byte[] GetKeyOwnerBytes(int index, int KeyType)
            throws Exception {
        AppTools.validateSdkVersion("2.0.17_20161222");
        AppTools.validateApiIsExist(Property.getInstance().isPersistApiExist());

        String filename = getOwnerFileName(index, KeyType);
        PosByteArray pdata = new PosByteArray();
        int ret = mPosSecManager.PedGetKeyEntry(filename, pdata);
        if (ret == 0)
            return pdata.buffer;
        else
            return null;
    }

    /**
     * Builds the entry name as the index plus a type suffix: index 2 with type 2 gives "2TMK.key",
     * and type 16 gives "2SNK.key". Types outside 1 to 6 and 16 to 19 fall back to "2.key", which
     * every such type shares for the same index.
     */
    public static String getFileName(int index, int KeyType) {
        String filename = "" + index;
        switch (KeyType) {
            case 1:
                filename += TLKFILESUFFIX;
                break;
            case 2:
                filename += TMKFILESUFFIX;
                break;
            case 3:
                filename += TPKFILESUFFIX;
                break;
            case 4:
                filename += TAKFILESUFFIX;
                break;
            case 5:
                filename += TDKFILESUFFIX;
                break;
            case 6:
                filename += TEKFILESUFFIX;
                break;
            case 16:
                filename += SNKFILESUFFIX;
                break;
            case 17:
                filename += RSAPUBFILESUFFIX;
                break;
            case 18:
                filename += RSAPRIFILESUFFIX;
                break;
            case 19:
                filename += CERTSFILESUFFIX;
                break;
            default:
                LogUtil.si(KeyTools.class, "getFileName[Pass in the exception KeyType]");
                filename += ".key";
                break;

        }
        LogUtil.si(KeyTools.class, "getFileName >>>>>" + filename);
        return filename;
    }

    /**
     * Same mapping as getFileName with an "owner" prefix. A change to one switch has to be
     * repeated in the other so that key and owner names stay paired.
     */
    public static String getOwnerFileName(int index, int KeyType) {
        String filename = "owner" + index;
        switch (KeyType) {
            case 1:
                filename += TLKFILESUFFIX;
                break;
            case 2:
                filename += TMKFILESUFFIX;
                break;
            case 3:
                filename += TPKFILESUFFIX;
                break;
            case 4:
                filename += TAKFILESUFFIX;
                break;
            case 5:
                filename += TDKFILESUFFIX;
                break;
            case 6:
                filename += TEKFILESUFFIX;
                break;
            case 16:
                filename += SNKFILESUFFIX;
                break;
            case 17:
                filename += RSAPUBFILESUFFIX;
                break;
            case 18:
                filename += RSAPRIFILESUFFIX;
                break;
            case 19:
                filename += CERTSFILESUFFIX;
                break;
            default:
                LogUtil.si(KeyTools.class, "getOwnerFileName[Pass in the exception KeyType]");
                filename += ".key";
                break;

        }
        LogUtil.si(KeyTools.class, "getOwnerFileName >>>>>" + filename);
        return filename;
    }

    public static void deleteAllPersistFiles() throws Exception {
        AppTools.validateSdkVersion("2.0.17_20161222");
        AppTools.validateApiIsExist(Property.getInstance().isPersistApiExist());

        LogUtil.si(KeyTools.class, "----deleteAllPersistFiles----");
        // Only names that ifNeedDelete accepts are removed. The SNK entries, the ENCKEY protection
        // entry and fallback ".key" names survive, while owner entries of the matched types go
        // too, because their names contain the same suffix.
        String[] allFiles = mPosSecManager.PedListKeyEntry("");
        if (allFiles != null) {
            int length = allFiles.length;
            LogUtil.si(KeyTools.class, "needDeleteFiles.length" + length);
            for (String file : allFiles) {
                LogUtil.si(KeyTools.class, "deleteAllPersistFiles[" + file + "]");
                if (ifNeedDelete(file)) {
                    LogUtil.si(KeyTools.class, "Execute delete");
                    mPosSecManager.PedDeleteKeyEntry(file);
                }
            }
        } else {
            LogUtil.si(KeyTools.class, "needDeleteFiles为null");
        }

    }

    /**
     * Substring test over the TLK, TMK, TAK, TDK, TEK, TPK, RSA public, RSA private and
     * certificate suffixes plus .UPLOAD; SNK is not in the set.
     */
    private static boolean ifNeedDelete(String path) {
        if (path.contains(TLKFILESUFFIX)) {
            return true;
        }
        if (path.contains(TMKFILESUFFIX)) {
            return true;
        }
        if (path.contains(TAKFILESUFFIX)) {
            return true;
        }
        if (path.contains(TDKFILESUFFIX)) {
            return true;
        }
        if (path.contains(TEKFILESUFFIX)) {
            return true;
        }
        if (path.contains(TPKFILESUFFIX)) {
            return true;
        }
        if (path.contains(UPLOADFILESUFFIX)) {
            return true;
        }
        if (path.contains(RSAPUBFILESUFFIX)) {
            return true;
        }
        if (path.contains(RSAPRIFILESUFFIX)) {
            return true;
        }
        if (path.contains(CERTSFILESUFFIX)) {
            return true;
        }
        return false;
    }

    public static void createEncFile() throws Exception {

        LogUtil.si(KeyTools.class, "createEncFile");
        AppTools.validateSdkVersion("2.0.17_20161222");
        AppTools.validateApiIsExist(Property.getInstance().isPersistApiExist());

        PosByteArray key = new PosByteArray();
        // ENCKEY is a fixed name with no index, so the store holds at most one protection entry.
        int ret = mPosSecManager.PedGetKeyEntry(ENCKEY, key);
        // An existing ENCKEY entry counts only when the read succeeds and is exactly 16 bytes
        // long; any other length leads to the creation path.
        if ((ret == 0) && (key.len == 16)) {
            LogUtil.si(KeyTools.class, "ENCKEY files already exist");
        } else {


            // Creation is blocked if any listed entry matches ifNeedDelete, so a new protection
            // entry is never written while key or upload entries remain. After a match the loop
            // goes on only to log the remaining names.
            boolean abletocreateEncKey = true;
            String[] allFiles = mPosSecManager.PedListKeyEntry("");
            if (allFiles != null) {
                int length = allFiles.length;
                LogUtil.si(KeyTools.class, "allFiles.length" + length);
                for (String file : allFiles) {
                    LogUtil.si(KeyTools.class, "deleteAllPersistFiles[" + file + "]");
                    if (ifNeedDelete(file)) {

                        LogUtil.si(KeyTools.class, "There are key files in use,the terminal does not create a security key before the format");
                        abletocreateEncKey = false;
                    }
                }
            }
            if (abletocreateEncKey) {
                createEncKey();
            }

        }
    }


    /**
     * Asks SpFunctions.getRandom for 16 random bytes and stores them as ENCKEY. A null result, a
     * length other than 16, or a non-zero store result throws, so callers get either a stored
     * 16-byte entry or an exception.
     */
    private static void createEncKey() throws Exception {
        AppTools.validateSdkVersion("2.0.17_20161222");
        AppTools.validateApiIsExist(Property.getInstance().isPersistApiExist());

        LogUtil.si(KeyTools.class, "createEncKey");
        PosByteArray ksn = spdev.getRandom(16);
        LogUtil.si(KeyTools.class, "The protection key is successfully generated");
        if (ksn == null || ksn.len != 16) {
            LogUtil.si(KeyTools.class, "Failed to protect key generation");
            throw new Exception("Failed to protect key generation");
        }
        int ret = mPosSecManager.PedSetKeyEntry(ENCKEY, ksn.buffer);
        if (ret != 0) {
            LogUtil.si(KeyTools.class, "Failed to protect key load");
            throw new Exception("Failed to protect key load");
        }
        LogUtil.si(KeyTools.class, "Protect the key load successfully!!!");
    }

    private static byte[] decyptKey(byte[] key) throws Exception {
        return key;
    }

    private static byte[] encyptKey(byte[] key) throws Exception {
        return key;
    }
}
