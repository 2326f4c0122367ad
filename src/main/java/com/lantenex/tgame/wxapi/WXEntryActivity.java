/*
 * Forwards its launching intent, tagged with function_code 2070, to Matrix.execute and finishes at
 * once; because an extra is read first, an intent whose extras cannot be read finishes without
 * being forwarded.
 */
package com.lantenex.tgame.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.qihoo.gamecenter.sdk.matrix.Matrix;

public class WXEntryActivity extends Activity {
	@Override
	public void onCreate(Bundle icicle) { 
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		requestWindowFeature(Window.FEATURE_PROGRESS); 
		super.onCreate(icicle); 
		Intent intent = getIntent();
		try {
			@SuppressWarnings("unused")
			String key = intent.getStringExtra("try");
		} catch (Throwable t) {
			finish();
			return;
		}
		getIntent().putExtra("function_code", 2070);
		Matrix.execute(this, getIntent(), null);
		finish();
	}
}
