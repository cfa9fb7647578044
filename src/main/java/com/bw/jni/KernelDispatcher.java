/*
 * Runs transactions on one background worker thread. Requests placed on a blocking queue are taken
 * one at a time, built into bytes and passed to IKernelFun.KernelStart with a fresh 1024-byte
 * output buffer. initParams hands a request to the IKernelFun and pushes every parameter set from
 * LoadParam into the native kernel through BwKernel in a fixed order. quit sets a flag and
 * interrupts the thread so a blocked take wakes and the loop exits, and a static flag reports
 * whether a transaction is running.
 */
package com.bw.jni;

import android.util.Log;

import com.bw.jni.entity.CapkListKernel;
import com.bw.jni.entity.ExceptionFileListKernel;
import com.bw.jni.entity.RevocationIPKListKernel;
import com.bw.jni.entity.StartKernel;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class KernelDispatcher extends Thread {
    private static final String TAG = "KernelDispatcher";
    /**
     * Public so KernelApp can put requests directly; the single-argument constructor gives it
     * capacity 1.
     */
    public final BlockingQueue<StartKernel> mQueue;
    /**
     * Static, so it is shared by every dispatcher instance; it is set true only around the
     * StartKernel call in run.
     */
    public static volatile boolean mTransactionProgress = false;
    private IKernelFun mKernelFun;
    private IKernelView mKernelView;
    /**
     * volatile so the worker thread sees the value written by quit on another thread.
     */
    private volatile boolean mQuit = false;

    /**
     * @param queue       交易请求队列
     * @param PayWaveFun  内核处理接口
     * @param payWaveView 内核界面回调，可为null
     */
    public KernelDispatcher(BlockingQueue<StartKernel> queue, IKernelFun PayWaveFun, IKernelView payWaveView) {
        mQueue = queue;
        mKernelFun = PayWaveFun;
        mKernelView = payWaveView;
        // A null view is not pushed, leaving whatever view the IKernelFun already holds.
        if (mKernelView != null) {
            mKernelFun.setKernelView(mKernelView);
        }
    }

    public KernelDispatcher(IKernelFun PayWaveFun) {
        this(new ArrayBlockingQueue<StartKernel>(1), PayWaveFun, null);
    }

    public String CallbackProcessKernel(int responseCode, byte[] data, int dataLen) {
        return mKernelFun.CallbackProcessKernel(responseCode, data, dataLen);
    }

    public void setPayWaveView(IKernelView payWaveView) {
        mKernelView = payWaveView;
        if (mKernelFun != null) {
            mKernelFun.setKernelView(mKernelView);
        }
    }


    public void quit() {
        mQuit = true;
        // interrupt wakes a take() that is blocked on the empty queue, and the loop then sees
        // mQuit and returns; the kernel is cleared on the calling thread without waiting for the
        // worker to exit.
        interrupt();
        mKernelFun.KernelClear();
    }

    @Override
    public void run() {

        // Lowers the worker to Android's background priority before the loop starts.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        while (true) {
            StartKernel request;
            try {
                // Take a request from the queue.
                request = mQueue.take();
            } catch (InterruptedException e) {
                // We may have been interrupted because it was time to quit.
                if (mQuit) {
                    return;
                }
                // An interrupt without quit is ignored, and the loop goes back to waiting for the
                // next request.
                continue;
            }
            try {
                if (request == null) {
                    Log.e(TAG, "request == null");
                    continue;
                }
                // A new buffer per request, so no output from an earlier transaction carries over.
                byte[] pucIccRspBuf = new byte[1024];
                mTransactionProgress = true;
                StartKernel(request, pucIccRspBuf);
                mTransactionProgress = false;
            } catch (Exception e) {

                e.printStackTrace();
                Log.e(TAG, "Exception");
            }
        }
    }

    public void initParams(StartKernel kernel) {

        // Parameter sets come from the LoadParam singleton; each is built to bytes and passed with
        // its own length, and every native status is ignored.
        ILoadParam mLoadParam = LoadParam.getInstance();
        // The request is stored in the IKernelFun before anything is loaded, and it is also sent
        // first as the entry-point data.
        mKernelFun.setKernelTrans(kernel);

        {
            byte[] StructTransactionCurrencies = kernel.build();

            BwKernel.InitialEntryPoint(StructTransactionCurrencies.length, StructTransactionCurrencies);
        }

        {
            byte[] struct = mLoadParam.getTerminalInfo().build();
            BwKernel.InitialTerminalInfo(struct.length, struct);
        }
        //初始化内核配置
        {
            byte[] struct = mLoadParam.getConfigKernel().build();
            BwKernel.InitialKernelConfig(struct.length, struct);

        }

        //初始化qpboc
        {
            byte[] struct = mLoadParam.getQuicsParameter().build();
            BwKernel.InitialQpbocParameter(struct.length, struct);
        }

        //初始化qvsdc
        {
            byte[] struct = mLoadParam.getQvsdcParameter().build();
            BwKernel.InitialQvsdcParameter(struct.length, struct);
        }

        //初始化AMEX
        {
            byte[] struct = mLoadParam.getAmexParameter().build();
            BwKernel.InitialAmexParameter(struct.length, struct);
        }

        //初始化Mastrt
        {
            byte[] struct = mLoadParam.getMastrtParameter().build();
            BwKernel.InitialMastrtParameter(struct.length, struct);
        }
        //初始化MIR
        {
            byte[] struct = mLoadParam.getMirParameter().build();
            BwKernel.InitialMirParameter(struct.length, struct);
        }

        //初始化Discover
        {
            byte[] struct = mLoadParam.getDiscoverParameter().build();
            BwKernel.InitialDiscoverParameter(struct.length, struct);
        }

        //初始化RuPay
        {
            byte[] struct = mLoadParam.getRuPayParameter().build();
            BwKernel.InitialRuPayParameter(struct.length, struct);
        }

        //初始化AID
        {
            // The AID list is always sent, even when empty, so InitialAidList issues its clear
            // every time.
            BwKernel.InitialAidList(mLoadParam.getAidLoadParam().all());
        }

        //初始化CAPK
        {
            CapkListKernel capkl = mLoadParam.getCapkLoadParam();
            // An empty CAPK list skips InitialCapkList entirely, including its clear, so no key
            // call reaches the kernel at all.
            if (capkl.all().size() != 0) {
                BwKernel.InitialCapkList(capkl.all());
            }
        }

        //初始化ExceptionFile
        {
            ExceptionFileListKernel list = mLoadParam.getExceptionFileLoadParam();
            // Exception files, like the revoked issuer keys below, are sent only when their list
            // is non-empty; otherwise no call reaches the kernel for them.
            if (list.all().size() != 0) {
                byte[] struct = list.build();
                BwKernel.InitialExceptionFiles(struct.length, struct);
            }
        }

        //初始化RevocationIPK
        {
            RevocationIPKListKernel list = mLoadParam.getRevocationIPKLoadParam();
            if (list.all().size() != 0) {
                byte[] struct = list.build();
                BwKernel.InitialIssuerPublicRevocation(struct.length, struct);
            }
        }

    }


    /**
     * Always returns 0; neither the result of KernelStart nor the contents of out are read here.
     */
    private int StartKernel(StartKernel request, byte[] out) {
        byte[] struct = request.build();
        mKernelFun.KernelStart(struct, out);
        return 0;
    }
}
