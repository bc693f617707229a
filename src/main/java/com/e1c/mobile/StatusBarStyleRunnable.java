/*
 * Runnable that calls App.setStatusBarStyle(true) when run.
 */
package com.e1c.mobile;

public final class StatusBarStyleRunnable implements Runnable {
	@Override
	public void run() {
		App.setStatusBarStyle(true);
	}
}
