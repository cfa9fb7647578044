package com.tormerix.zbar;

import com.tormerix.zxing.MipcaActivityCapture;

/**
 * ZBar 引擎的扫码界面（ScanBinder.startScanZbar）。ZBar 库无从获得，识别与结果广播同 MipcaActivityCapture（zxing）。
 * Scan screen of the ZBar engine (ScanBinder.startScanZbar). The ZBar library can't be had, so it
 * decodes and broadcasts its result as MipcaActivityCapture (zxing) does.
 */
public class ZbarScanActivity extends MipcaActivityCapture {
}
