/*
 * Carries the flags and settings for one kernel command as a plain mutable holder; only isCommand
 * derives a value, and nothing here checks how the flags combine.
 */
package com.bw.jni;

import com.bw.jni.entity.KernelType;

public class KernelCommand {


    /**
     * 0 means no command, since isCommand treats any non-zero value as a command.
     */
    private int CommandType;

    /**
     * DetectRun and RestartTransact start true and the other flags start false, so a new instance
     * asks for detection and a restart unless set otherwise.
     */
    private boolean DetectRun = true;
    private int DetectMold;
    /* 设置是否重新交易  */
    private boolean RestartTransact = true;

    private boolean SecondTAP = false;

    /* 设置点击退出  */
    private boolean OnClickExit = false;

    /* 设置内核重启 */
    private boolean KernelRestart = false;

    /**
     * Null until setKernelType is called.
     */
    private KernelType mKernelType;

    public int getCommandType() {
        return CommandType;
    }

    public void setCommandType(int commandType) {
        CommandType = commandType;
    }

    public void setDetectRun(boolean detectRun) {
        DetectRun = detectRun;
    }

    public boolean isCommand() {
        return CommandType != 0;
    }

    public boolean isDetectRun() {
        return DetectRun;
    }

    public boolean isRestartTransact() {
        return RestartTransact;
    }

    public void setRestartTransact(boolean restartTransact) {
        RestartTransact = restartTransact;
    }

    public int getDetectMold() {
        return DetectMold;
    }

    public void setDetectMold(int detectMold) {
        DetectMold = detectMold;
    }

    public boolean isSecondTAP() {
        return SecondTAP;
    }

    public void setSecondTAP(boolean secondTAP) {
        SecondTAP = secondTAP;
    }

    public boolean isOnClickExit() {
        return OnClickExit;
    }

    public void setOnClickExit(boolean onClickExit) {
        OnClickExit = onClickExit;
    }

    public KernelType getKernelType() {
        return mKernelType;
    }

    public void setKernelType(KernelType kernelType) {
        this.mKernelType = kernelType;
    }

    public boolean isKernelRestart() {
        return KernelRestart;
    }

    public void setKernelRestart(boolean kernelRestart) {
        KernelRestart = kernelRestart;
    }


}
