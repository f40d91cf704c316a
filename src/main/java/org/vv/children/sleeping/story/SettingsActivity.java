/*
 * Lets the user tune reading text size and line spacing with two seek bars, previewing each change
 * on a sample text view. Both listeners write the chosen value into the shared static fields of
 * Commons. onResume loads the saved values from the "config" preferences and positions the bars,
 * and onPause writes the fields back. Both the back button and the back key close the screen with
 * a slide-right animation.
 */
package org.vv.children.sleeping.story;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import org.vv.business.GDTBanner;

public class SettingsActivity extends Activity {

	/**
	 * Size bounds are in sp. With tenth steps the bar spans 80 positions, so progress 35 gives
	 * 15.5 sp.
	 */
	private static final float TEXT_SIZE_MIN = 12.0f;
	private static final float TEXT_SIZE_MAX = 20.0f;
	private static final float TEXT_SIZE_DEFAULT = 20.0f;
	
	/**
	 * These are line-spacing multiplier bounds. The bar spans 8 positions, so the default 1.4 sits
	 * at progress 4.
	 */
	private static final float TEXT_LINE_MIN = 1.0f;
	private static final float TEXT_LINE_MAX = 1.8f;
	private static final float TEXT_LINE_DEFAULT = 1.4f;

	Button icBack;
	
	TextView tvTemplete;
	SeekBar skbTextSize;
	SeekBar skbTextLine;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);

		icBack = findViewById(R.id.btn_back);
		tvTemplete = findViewById(R.id.tv_templete);
		skbTextSize = findViewById(R.id.seekBar1);
		skbTextLine = findViewById(R.id.seekBar2);
		Typeface face = Typeface.createFromAsset(getAssets(),
				"fonts/hksnt.ttf");
		tvTemplete.setTypeface(face);
		icBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.view_move_right_show,
						R.anim.view_move_right_hide);
			}
		});
		// Seek bar progress counts tenths above the minimum value
		skbTextSize.setMax(Math.round((TEXT_SIZE_MAX - TEXT_SIZE_MIN) * 10.0f));
		skbTextLine.setMax(Math.round((TEXT_LINE_MAX - TEXT_LINE_MIN) * 10.0f));
		skbTextSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// This inverts the mapping used in onResume. Because setMax bounds the progress,
				// the result stays between 12 and 20.
				Commons.textSize = progress / 10.0f + TEXT_SIZE_MIN;
				Log.d("", "" + Commons.textSize);
				tvTemplete.setTextSize(TypedValue.COMPLEX_UNIT_SP,
						Commons.textSize);
			}
		});
		skbTextLine.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				Commons.textLine = progress / 10.0f + TEXT_LINE_MIN;
				Log.d("", "" + Commons.textLine);
				// The extra spacing is zero, so only the multiplier changes the spacing.
				tvTemplete.setLineSpacing(0.0f, Commons.textLine);
			}
		});
		new GDTBanner(this);
	}

	@Override
	protected void onResume() {
		// Reading the preferences here, not in onCreate, reloads what onPause saved each time the
		// screen returns.
		Commons.textSize = getSharedPreferences("config", MODE_PRIVATE).getFloat(
				"text_size", TEXT_SIZE_DEFAULT);

		Commons.textLine = getSharedPreferences("config", MODE_PRIVATE).getFloat(
				"text_line", TEXT_LINE_DEFAULT);

		// Rounding snaps a stored value to the nearest tenth. If the position changes, the
		// listener recomputes Commons from the rounded progress.
		skbTextSize.setProgress(Math.round((Commons.textSize - TEXT_SIZE_MIN) * 10.0f));
		skbTextLine.setProgress(Math.round((Commons.textLine - TEXT_LINE_MIN) * 10.0f));

		tvTemplete.setTextSize(TypedValue.COMPLEX_UNIT_SP, Commons.textSize);
		tvTemplete.setLineSpacing(0.0f, Commons.textLine);
		super.onResume();
	}

	@Override
	protected void onPause() {
		// commit writes synchronously, so the values are stored before the screen leaves the
		// foreground.
		SharedPreferences.Editor editor = getSharedPreferences("config", MODE_PRIVATE)
				.edit();
		editor.putFloat("text_size", Commons.textSize);
		editor.putFloat("text_line", Commons.textLine);
		editor.commit();
		super.onPause();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// This uses the same exit animation as the back button.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.view_move_right_show,
					R.anim.view_move_right_hide);
		}
		return super.onKeyDown(keyCode, event);
	}

}
