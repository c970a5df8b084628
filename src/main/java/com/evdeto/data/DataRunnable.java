/*
 * Runnable with a payload set beforehand: run calls onRun if checkDataIsValid passes (by default,
 * when data is non-null), and onRunNull otherwise.
 */
package com.evdeto.data;

abstract public class DataRunnable<T> implements Runnable {
	private T data = null;

	public void setData(T data) {
		this.data = data;
	}

	protected T getData() {
		return this.data;
	}

	@Override
	public void run() {
		// run slightly above the standard background priority
		int previousPriority = android.os.Process.getThreadPriority(android.os.Process.myTid());
		android.os.Process.setThreadPriority(9);
		if (checkDataIsValid() == false) {
			onRunNull();
		} else {
			onRun();
		}
		// Skipped if onRun or onRunNull throws, which leaves the thread at priority 9.
		android.os.Process.setThreadPriority(previousPriority);
	}

	public boolean checkDataIsValid() {
		return this.data != null;
	}

	public abstract void onRun();

	public abstract void onRunNull();

}
