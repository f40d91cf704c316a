/*
 * Shows the favorites screen with a banner; Back closes it with a right-slide transition.
 */
package org.vv.children.sleeping.story;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;

import org.vv.business.GDTBanner;

public class FavoriteActivity extends Activity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.favorite);
		new GDTBanner(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes first so the right-slide pair applies to leaving this screen; the key
		// still goes on to the superclass.
		switch(keyCode){
		case KeyEvent.KEYCODE_BACK:
			this.finish();
			overridePendingTransition(R.anim.view_move_right_show, R.anim.view_move_right_hide);
			break;
		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}
	
}
