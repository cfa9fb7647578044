package com.tormerix.models;

import java.util.ArrayList;
import java.util.List;

/**
 * 模板打印任务列表
 * The shared, ordered list of template items of the job being organised.
 */
public class AIDLPrintTaskManager {

	/**
	 * Static, so the process has one list; reach it only through the synchronized methods below.
	 */
	private static final List<AIDLPrintModel> tasks = new ArrayList<AIDLPrintModel>();

	public static synchronized void addTask(AIDLPrintModel model) {
		tasks.add(model);
	}

	public static synchronized int getTaskSize() {
		return tasks.size();
	}

	/**
	 * Throws IndexOutOfBoundsException for an index outside 0 to size - 1.
	 */
	public static synchronized AIDLPrintModel getTask(int index) {
		return tasks.get(index);
	}

	public static synchronized void clearTask() {
		tasks.clear();
	}
}
