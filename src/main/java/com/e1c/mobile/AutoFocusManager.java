/*
 * Keeps a camera refocusing while its focus mode allows it. The constructor checks the current
 * mode against FOCUS_MODES and calls onAutoFocus once, so a BackgroundTask is queued on
 * AsyncTask's pool only when the mode is supported. startAutoFocus sets focusing and hands this
 * object to the camera as the focus callback, so each completed focus again reaches onAutoFocus
 * and may queue a new task. cancelPending stops the camera focus, cancels the pending task and
 * clears focusing. All three methods synchronize on the instance.
 */
package com.e1c.mobile;

import android.hardware.Camera;
import android.os.AsyncTask;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.concurrent.Executor;

/**
 * Класс, реализующий управление автоматической фокусировкой камеры.
 */
public final class AutoFocusManager implements Camera.AutoFocusCallback {
	private static final long AUTO_FOCUS_INTERVAL_MS = 1000L;
	public static final java.util.ArrayList<String> FOCUS_MODES = new ArrayList<String>(4);
	static {
		FOCUS_MODES.add("auto"); // NON-NLS
		FOCUS_MODES.add("macro"); // NON-NLS
		FOCUS_MODES.add("continuous-video"); // NON-NLS
	}
	public final Camera camera;
	public boolean focusing;
	public BackgroundTask task;
	public long retryDelayMs = AUTO_FOCUS_INTERVAL_MS;
	public final boolean supported;
	
	public AutoFocusManager(Camera camera) {
		this.camera = camera;
		final Camera.Parameters parameters = camera.getParameters();
		final String currentFocusMode = parameters.getFocusMode();
		// focusing starts equal to supported, so the constructor's onAutoFocus call schedules a
		// task only for a supported mode.
		focusing = supported = FOCUS_MODES.contains(currentFocusMode);
		onAutoFocus(false, camera);
	}
	
	public synchronized void startAutoFocus() {
		if (supported) {
			focusing = true;
			try {
				// Camera.autoFocus method may throw exception
				camera.autoFocus(this);
			} catch (RuntimeException ex) {
				ex.printStackTrace();
			}
		}		
	}

	public synchronized void cancelPending() {
		if (supported) {
			try {
				camera.cancelAutoFocus();
			} catch (RuntimeException ex) {
				ex.printStackTrace();
			}			
		}
		if (task != null) {
			task.cancel(true);
			task = null;
		}		
		// With focusing cleared, a focus callback still in flight schedules no new task.
		focusing = false;
	}

	@Override
	public synchronized void onAutoFocus(boolean success, Camera camera) {
		if (focusing) {
			task = new BackgroundTask(1, this);
			try {
				// The executor is read by reflection; if the lookup or the start fails, the stack
				// trace is printed and the task stays assigned but never runs.
				Field field = AsyncTask.class.getField("THREAD_POOL_EXECUTOR");
				@SuppressWarnings("unchecked")
				Executor executor = (Executor)field.get(AsyncTask.class);
				task.executeOnExecutor(executor, (Void[])null);
			} catch (Exception ex) {
				ex.printStackTrace();
			}	
			
		}
	}
}
