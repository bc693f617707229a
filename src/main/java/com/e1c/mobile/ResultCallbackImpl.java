/*
 * Routes an activity result by kind: kind 0 casts it to a List for App.onMultiplePickerResult, and
 * any other kind casts it to a Uri for App.onVisualPickerResult.
 */
package com.e1c.mobile;

import android.net.Uri;

import androidx.activity.result.ActivityResultCallback;

import java.util.List;

public final class ResultCallbackImpl implements ActivityResultCallback {

	public final int kind;
	
	public ResultCallbackImpl(int kind) {
		this.kind = kind;
	}

	@Override
	public void onActivityResult(Object value) {
		switch(kind) {
			case 0:
				App.onMultiplePickerResult((List)value);
				break;
			default:
				App.onVisualPickerResult((Uri)value);
				break;
		}
	}

}
