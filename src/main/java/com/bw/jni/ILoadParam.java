package com.bw.jni;

import com.tormerix.define.Property;
import com.bw.jni.entity.AidListKernel;
import com.bw.jni.entity.AmexParameter;
import com.bw.jni.entity.CapkListKernel;
import com.bw.jni.entity.ConfigKernel;
import com.bw.jni.entity.DiscoverParameter;
import com.bw.jni.entity.ExceptionFileListKernel;
import com.bw.jni.entity.MastrtParameter;
import com.bw.jni.entity.MirParameter;
import com.bw.jni.entity.QuicsParameter;
import com.bw.jni.entity.QvsdcParameter;
import com.bw.jni.entity.RevocationIPKListKernel;
import com.bw.jni.entity.RuPayParameter;
import com.bw.jni.entity.TerminalInfoKernel;

/**
 * 金融参数存取接口，参数文件保存在应用目录的 EmvParam 下（MoveParaFile 从SD卡移入）
 * The kernel parameter store. Each set is one file in the app's EmvParam folder, the folder
 * MoveParaFile moves in from external storage; the paths are fixed when this interface is first
 * used, so Property.init must have run by then.
 */
public interface ILoadParam {

    /**
     * Read once, when the interface is first initialised, so a later change to the app path is not
     * seen. The trailing slash lets the names below join directly, e.g.
     * <appPath>/EmvParam/aid.ini.
     */
    String FILE_PATH_NAME = Property.getInstance().getAppPath() + "/EmvParam/";

    /**
     * One file for each contactless scheme's parameters; the shared sets (terminal info, config,
     * AIDs, CAPKs, revoked keys, exception files) follow.
     */
    String QVSDC_FILE_PATH_NAME = FILE_PATH_NAME + "qvsdc.ini";
    String QUICS_FILE_PATH_NAME = FILE_PATH_NAME + "quics.ini";
    String AMEX_FILE_PATH_NAME = FILE_PATH_NAME + "amex.ini";
    String MASTRT_FILE_PATH_NAME = FILE_PATH_NAME + "mastrt.ini";
    String DISCOVER_FILE_PATH_NAME = FILE_PATH_NAME + "discover.ini";
    String MIR_FILE_PATH_NAME = FILE_PATH_NAME + "mir.ini";
    String RUPAY_FILE_PATH_NAME = FILE_PATH_NAME + "rupay.ini";
    String TERMINAL_INFO_FILE_PATH_NAME = FILE_PATH_NAME + "terminal_info.ini";
    String CONFIG_FILE_PATH_NAME = FILE_PATH_NAME + "config.ini";
    String AID_FILE_PATH_NAME = FILE_PATH_NAME + "aid.ini";
    String CAPK_FILE_PATH_NAME = FILE_PATH_NAME + "capk.ini";
    String PKI_REVO_FILE_PATH_NAME = FILE_PATH_NAME + "pki_revo.ini";
    String EXP_FILE_FILE_PATH_NAME = FILE_PATH_NAME + "exp_file.ini";

    int SaveMirParam(MirParameter mirParameter);

    MirParameter getMirParameter();

    int SaveRuPayParam(RuPayParameter ruPayParameter);

    RuPayParameter getRuPayParameter();

    int SaveMastrtParam(MastrtParameter mastrtParameter);

    MastrtParameter getMastrtParameter();

    int SaveDiscoverParam(DiscoverParameter discoverParameter);

    DiscoverParameter getDiscoverParameter();

    int SaveQvsdcParam(QvsdcParameter qvsdcParameter);

    QvsdcParameter getQvsdcParameter();

    int SaveQuicsParam(QuicsParameter quicsParameter);

    QuicsParameter getQuicsParameter();

    int SaveAmexParam(AmexParameter amexParameter);

    AmexParameter getAmexParameter();

    /**
     * The four list sets (AID, CAPK, exception file, revoked key) have a delete beside their save
     * and get; the other sets are only saved and read.
     */
    AidListKernel getAidLoadParam();

    int DeleteAidLoadParam();

    int SaveAidLoadParam(AidListKernel kernelList);

    CapkListKernel getCapkLoadParam();

    int DeleteCapkLoadParam();

    int SaveCapkLoadParam(CapkListKernel kernelList);

    ExceptionFileListKernel getExceptionFileLoadParam();

    int DeleteExceptionFileParam();

    int SaveExceptionFileLoadParam(ExceptionFileListKernel expKernel);

    RevocationIPKListKernel getRevocationIPKLoadParam();

    int DeleteRevocationIPKLoadParam();

    int SaveRevocationIPKLoadParam(RevocationIPKListKernel revocKernel);

    int SaveConfigKernel(ConfigKernel configKernel);

    ConfigKernel getConfigKernel();

    int SaveTerminalInfo(TerminalInfoKernel terminalInfo);

    TerminalInfoKernel getTerminalInfo();
}
