package com.tormerix.commu.define;

/**
 * 数据处理回调 Data processing callback kept by Commu (setDataProcessListener /
 * getDataProcessListener) for the caller's own processing of sent and received data.
 */
public interface DataProcessListener {
}
