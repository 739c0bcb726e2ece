/*
 * Data holder for one task thread shown on a monitoring page: thread id, task name and run state,
 * all as strings.
 */
package cn.net.dorrifen.domain;

import java.io.Serializable;

/**
 * 监控页面中的一个任务线程。
 */
public class JobInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String threadId;
	private String taskName;
	/**
	 * Stored as free text; nothing here limits which states are allowed.
	 */
	private String runState;

	public String getThreadId() {
		return threadId;
	}

	public void setThreadId(String threadId) {
		this.threadId = threadId;
	}

	public String getTaskName() {
		return taskName;
	}

	public void setTaskName(String taskName) {
		this.taskName = taskName;
	}

	public String getRunState() {
		return runState;
	}

	public void setRunState(String runState) {
		this.runState = runState;
	}
}
