/*
 * Exposes a native payment kernel to Java through static methods. Loading the class loads the
 * native library, and most public methods pass a length and byte buffer to a matching private
 * native call, returning its int status unchanged. The two list methods do more work: each first
 * clears the kernel's stored entries, then feeds AIDs as TLV batches under tag 9F06, or CA public
 * keys one at a time. GetKernelVersion reads a version string from a fixed buffer, and
 * CallbackProcessEntryPoint hands incoming callback data to the KernelApp singleton's dispatcher.
 */
package com.bw.jni;

import com.bw.jni.entity.AidKernel;
import com.bw.jni.entity.CapkKernel;
import com.payneteasy.tlv.BerTag;
import com.payneteasy.tlv.HexUtil;
import com.payneteasy.tlv.BerTlv;
import com.payneteasy.tlv.BerTlvBuilder;

import java.util.Iterator;
import java.util.List;

public class BwKernel {

    static {
        // Runs once when the class is first initialized, so every native method below is bound
        // before any wrapper can run; if the library cannot be found, class initialization fails
        // with UnsatisfiedLinkError.
        System.loadLibrary("BW_POS_Kernel_v1.0");
    }

    //-----------注册函数------------------------------------------------/

    public static int InitialEntryPoint(int aLen, byte[] aBuf) {
        // The length is passed separately from the array and is not checked against aBuf.length
        // here, so callers pass the array's own length, as KernelDispatcher.initParams does.
        return InitialEntryFun(aLen, aBuf);
    }

    public static int InitialKernelConfig(int aLen, byte[] aBuf) {
        return InitialKernelConfigFun(aLen, aBuf);
    }

    public static int InitialTerminalInfo(int aLen, byte[] aBuf) {
        return InitialTerminalInfoFun(aLen, aBuf);
    }

    public static int InitialQvsdcParameter(int aLen, byte[] aBuf) {
        return InitialQvsdcParameterFun(aLen, aBuf);
    }

    public static int InitialQpbocParameter(int aLen, byte[] aBuf) {
        return InitialQpbocParameterFun(aLen, aBuf);
    }

    public static int InitialAmexParameter(int aLen, byte[] aBuf) {
        return InitialAmexParameterFun(aLen, aBuf);
    }

    public static int InitialMirParameter(int aLen, byte[] aBuf) {
        return InitialMirParameterFun(aLen, aBuf);
    }

    public static int InitialRuPayParameter(int aLen, byte[] aBuf) {
        return InitialRuPayParameterFun(aLen, aBuf);
    }

    public static int InitialMastrtParameter(int aLen, byte[] aBuf) {
        return InitialMastrtParameterFun(aLen, aBuf);
    }

    public static int InitialDiscoverParameter(int aLen, byte[] aBuf) {
        return InitialDiscoverParameterFun(aLen, aBuf);
    }

    /**
     * Clears the kernel's AIDs, then wraps each AidKernel's built bytes in a 9F06 TLV and passes
     * them to InitialAidListFun in batches; the native return codes are ignored and 0 is always
     * returned.
     */
    public static int InitialAidList(List<AidKernel> lAids) {
        int lSize = lAids.size();

        //清空内核内部保存的AID
        ClearAidFun();

        // times is the size of the last partial batch of 20, and it chooses between the two
        // branches below.
        int times = lSize % 20;
        BerTlvBuilder b = new BerTlvBuilder();
        if (times == 0) {
            // In this branch times is 0, so the check below passes on every pass and each AID is
            // built and sent in its own call; an empty list sends nothing after the clear.
            for (int i = 1; i <= lSize; i++) {
                b.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex("9F06")), lAids.get(i - 1).build()));
                if (times == 0) {
                    byte[] struct = b.buildArray();
                    InitialAidListFun(struct.length, struct); //分多次传递AID数组
                    // A fresh builder starts each batch so TLVs already sent are not repeated in
                    // the next buffer.
                    b = new BerTlvBuilder();
                }
            }
        } else {
            // Example with 45 AIDs: times is 5, and this loop runs twice, sending indexes 0-19 and
            // then 20-39, each as one buffer of 20 TLVs.
            for (int i = 0; i < lSize / 20; i++) {
                for (int j = 1; j <= 20; j++) {
                    b.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex("9F06")), lAids.get(i * 20 + j - 1).build()));
                    if (j == 20) {
                        byte[] struct = b.buildArray();
                        InitialAidListFun(struct.length, struct);
                        b = new BerTlvBuilder();
                    }
                }
            }
            for (int j = 1; j <= times; j++) {
                // lSize - times + j - 1 walks the tail: with 45 AIDs and times 5 it reads indexes
                // 40 to 44, which are sent together when j reaches 5.
                b.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex("9F06")), lAids.get(lSize - times + j - 1).build()));
                if (j == times) {
                    byte[] struct = b.buildArray();
                    InitialAidListFun(struct.length, struct);
                    b = new BerTlvBuilder();
                }
            }
        }
        return 0;
    }

    /**
     * Clears stored keys and adds each CapkKernel in list order; on the first non-zero native
     * status it returns -1 at once, leaving earlier keys added and later ones not. An empty list
     * only clears and returns 0.
     */
    public static int InitialCapkList(List<CapkKernel> lCapks) {
        //清空已保存的CAPK
        ClearCapkFun();

        for (CapkKernel capk : lCapks) {
            byte[] struct = capk.build();
            int nRet = AddCapkFun(struct.length, struct);
            if (nRet != 0) {
                return -1;
            }
        }

        return 0;
    }

    public static int InitialExceptionFiles(int aLen, byte[] aBuf) {
        return InitialExceptionFilesFun(aLen, aBuf);
    }

    public static int InitialIssuerPublicRevocation(int aLen, byte[] aBuf) {
        return InitialPublicRevocationFun(aLen, aBuf);
    }

    //------------交易相关---------------------------------------------/
    public static int StartKernel(int aLen, byte[] aBufDataRecord, byte[] aBuf) {
        return StartKernelFun(aLen, aBufDataRecord, aBuf);
    }

    //------------清除残余交易数据----------------------------------------/

    public static int CleanKernel(int aLen, byte[] aBufDataRecord, byte[] out) {
        return CleanKernelFun(aLen, aBufDataRecord, out);
    }

    //------------获取版本----------------------------------------/

    /**
     * @return 获取库版本
     */
    public static String GetKernelVersion() {
        // GetVersion returns the number of bytes it wrote, or -1 on failure; a count above 40
        // would make the String constructor below throw.
        byte[] lBufTmp = new byte[40];
        int nRet = GetVersion(lBufTmp);
        if (nRet != -1) {
            // Bytes are decoded with the platform default charset.
            return new String(lBufTmp, 0, nRet);
        } else {
            return null;
        }
    }

    /**
     * Routes callback data to KernelApp's current dispatcher and from there to its IKernelFun,
     * returning that method's string unchanged.
     */
    public static String CallbackProcessEntryPoint(int responseCode, byte[] data, int dataLen) {
        return KernelApp.getKernelApp().callbackProcessEntryPoint(responseCode, data, dataLen);
    }

    /*
     * 自定义内容，用户自行添加。
     * */
    public static int KernelCustomized(byte dataType, byte[] data, int dataLen) {
        return -1;
    }

    /**
     * Each native method here must match an exported symbol in the library loaded by the static
     * block; the private ones are reached only through the public methods above.
     */
    private static native int InitialEntryFun(int aLen, byte[] aBuf);

    private static native int InitialKernelConfigFun(int aLen, byte[] aBuf);

    private static native int InitialTerminalInfoFun(int aLen, byte[] aBuf);

    private static native int InitialQvsdcParameterFun(int aLen, byte[] aBuf);

    private static native int InitialQpbocParameterFun(int aLen, byte[] aBuf);

    private static native int InitialAmexParameterFun(int aLen, byte[] aBuf);

    private static native int InitialMirParameterFun(int aLen, byte[] aBuf);

    private static native int InitialRuPayParameterFun(int aLen, byte[] aBuf);


    private static native int InitialMastrtParameterFun(int aLen, byte[] aBuf);

    private static native int InitialDiscoverParameterFun(int aLen, byte[] aBuf);


    private static native int InitialExceptionFilesFun(int aLen, byte[] aBuf);

    private static native int InitialPublicRevocationFun(int aLen, byte[] aBuf);


    //清空内核内部保存的AID
    public static native int ClearAidFun();

    //增加AID
    private static native int InitialAidListFun(int aLen, byte[] aBuf);

    //清空内核内部保存的CA公钥
    public static native int ClearCapkFun();

    //添加CA公钥
    private static native int AddCapkFun(int aLen, byte[] aBuf);

    //启动内核
    private static native int StartKernelFun(int aLen, byte[] aBufDataRecord, byte[] aBuf);

    ///---------清空残余数据---------
    private static native int CleanKernelFun(int aLen, byte[] aBufDataRecord, byte[] out);

    //-------获取版本----
    private static native int GetVersion(byte[] aBuf);

}
