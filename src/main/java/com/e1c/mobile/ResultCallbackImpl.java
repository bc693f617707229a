package com.e1c.mobile;

import android.net.Uri;

import java.util.List;

/**
 * kind 0 delivers a List of picked URIs; any other kind delivers a single Uri.
 */
public final class ResultCallbackImpl implements d.b_2 {

	public final int kind;
	
	public ResultCallbackImpl(int kind) {
		this.kind = kind;
	}

	@Override
	public void f(Object value) {
		switch(kind) {
			case 0:
				App.onUrisPicked((List)value);
				break;
			default:
				App.onUriPicked((Uri)value);
				break;
		}
	}

}
