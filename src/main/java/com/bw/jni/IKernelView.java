package com.bw.jni;

/**
 * 内核界面回调，可为null
 * The kernel's view: the screen a kernel run may report to. It may be null; the kernel asks
 * nothing of it.
 */
public interface IKernelView {
}
