package com.bw.jni;

import com.bw.jni.entity.StartKernel;

/**
 * 内核处理接口
 * What the dispatcher asks of the kernel: start a run, take the kernel's callbacks, clear it.
 */
public interface IKernelFun {

    /**
     * The view may be null; KernelFun stores it and never reads it.
     */
    void setKernelView(IKernelView view);

    /**
     * Called back by the kernel library during a run; the string goes back to the kernel.
     */
    String CallbackProcessKernel(int responseCode, byte[] data, int dataLen);

    /**
     * KernelFun drops the kept record and outcome here, so a later online result is ignored.
     */
    void KernelClear();

    void setKernelTrans(StartKernel kernel);

    /**
     * KernelFun reads struct.length, so struct must not be null; the kernel library writes into
     * out.
     */
    int KernelStart(byte[] struct, byte[] out);
}
