/*
 * Wraps an Intent, storing a new empty Intent when the constructor receives null.
 */
package com.tormerix.define;

import android.content.Intent;

public class BaseDecoration {
	protected Intent intent=null;
	public BaseDecoration(Intent intent) {
		if (intent==null) {
			intent=new Intent();
		}
		this.intent = intent;
	}
	public Intent getIntent() {
		return this.intent;
	}
}
