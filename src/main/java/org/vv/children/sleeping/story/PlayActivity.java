/*
 * Shows one story's text and plays its audio. onCreate reads the Story from the intent extra
 * "story", sets up controls, creates the MediaPlayer and calls load, whose background thread reads
 * the text from a classpath resource and prepares audio from a cached file in the app's files
 * directory or, when a network is detected, from Commons.URLROOT plus the story's mp3 path. The
 * worker reports to the main thread through handler messages: 0x1000 shows a spinner, 0x1001 shows
 * the text and hides it, MSG_ERROR shows a toast. A timer started in onResume and stopped in
 * onPause posts TIME every 200 ms to move the seek bar. Positions at or below 12000 ms are pushed
 * to 12000 after prepare, stop, completion and seeking.
 */
package org.vv.children.sleeping.story;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Timer;
import java.util.TimerTask;

import org.vv.business.ChineseCode;
import org.vv.business.GDTBanner;
import org.vv.business.GDTNativeExpress;
import org.vv.business.NetworkDetector;
import org.vv.vo.Story;

/**
 * 播放
 */
public class PlayActivity extends Activity{
	/**
	 * Set from the intent in onCreate before load reads it.
	 */
	Story story;
	MediaPlayer mediaPlayer;
	Button icBack, btnDay;
	LinearLayout llMoon;
	SeekBar seekbar;
	/**播放*/
	ImageButton ibPlay, ibStop;
	/**进度刷新计时器*/
	Timer timer = null;
	/**
	 * Message code for a seek-bar refresh, posted by the timer task.
	 */
	private static final int TIME = 0x2000;
	TimerTask task = null;
	TextView tvContent;
	/**
	 * Created on the main thread with the activity, so the worker thread and timer post messages
	 * here to update views.
	 */
	Handler handler = new Handler(new MyHandlerCallback());
	class MyHandlerCallback implements Handler.Callback{
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case 0x1000:
				// The spinner cannot be closed by touching outside; 0x1001 or MSG_ERROR dismiss
				// it.
				progressDialog = new ProgressDialog(PlayActivity.this);
				progressDialog.setMessage(getString(R.string.tip));
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.show();
				break;
			case 0x1001:
				// When ChineseCode.isTW() holds, the text passes through ChineseCode.toLong before
				// HTML parsing.
				if(ChineseCode.isTW()){
					tvContent.setText(Html.fromHtml(ChineseCode.toLong(content)));
				}else{
					tvContent.setText(Html.fromHtml(content));
				}
				// progressDialog is set here because 0x1000 is queued before the worker starts and
				// one handler processes its messages in order.
				progressDialog.dismiss();
				break;
			case TIME:
				// Skips ticks before setup or after onDestroy nulls mediaPlayer; the bar's max is
				// the duration in ms, so the position maps directly onto it.
				if(seekbar!=null&&mediaPlayer!=null){
					seekbar.setProgress(mediaPlayer.getCurrentPosition());
				}
				break;
			case MSG_ERROR:
				if(progressDialog!=null&&progressDialog.isShowing()){
					progressDialog.dismiss();
				}
				Toast.makeText(PlayActivity.this, getString(R.string.error0), Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
			return true;
		}
	}

	/**
	 * Becomes true in the prepared callback; gates seeking and the stop call in onDestroy.
	 */
	boolean isPrepare = false;
	String content;
	ProgressDialog progressDialog;
	private Typeface mFace;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.play);
		seekbar = findViewById(R.id.seekBar1);
		// Hidden until the player is prepared.
		seekbar.setVisibility(View.GONE);

		// 设置字体
		mFace = Typeface.createFromAsset(getAssets(), "fonts/hksnt.ttf");
		tvContent = findViewById(R.id.tv_content);
		tvContent.setTypeface(mFace);
		// Size and spacing come from Commons, filled by MainActivity.onResume.
		tvContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, Commons.textSize);
		tvContent.setLineSpacing(0.0f, Commons.textLine);
		

		((TextView) findViewById(R.id.tv_app_title)).setTypeface(mFace);

		icBack = findViewById(R.id.btn_back);
		icBack.setOnClickListener((v) -> {
			finish();
			overridePendingTransition(R.anim.view_move_right_show, R.anim.view_move_right_hide);
		});

		// 控制按钮
		ibPlay = findViewById(R.id.ib_play);
		ibStop = findViewById(R.id.ib_stop);
		
		// Both stay disabled until the prepared listener enables them.
		ibPlay.setEnabled(false);
		ibStop.setEnabled(false);

		// Toggles pause and play and swaps the icon to match; any exception is swallowed.
		ibPlay.setOnClickListener((v)->{
			try {
				if(mediaPlayer.isPlaying()){
					mediaPlayer.pause();
					ibPlay.setImageResource(R.drawable.btn_play);
				}else{
					mediaPlayer.start();
					ibPlay.setImageResource(R.drawable.pause);
				}
				
			} catch (Exception e) {}
		});
		
		// Only while playing: pauses and rewinds to 12000 ms; when already paused it does nothing.
		ibStop.setOnClickListener((v)->{			
			if(mediaPlayer==null){
				return;
			}
			try {
				if(mediaPlayer.isPlaying()){
					mediaPlayer.pause();
					mediaPlayer.seekTo(12000);
					ibPlay.setImageResource(R.drawable.btn_play);
				}
			} catch (Exception e) {
				
			}
		});
		
		//日夜间模式
		llMoon = findViewById(R.id.ll_moon);
		
		btnDay = findViewById(R.id.btn_day);
		btnDay.setOnClickListener((v)->{
			if(Commons.isNight){
				llMoon.setVisibility(View.GONE);
				Commons.isNight = false;
				btnDay.setBackgroundResource(R.drawable.btn_sun);
			}else{
				llMoon.setVisibility(View.VISIBLE);
				Commons.isNight = true;
				btnDay.setBackgroundResource(R.drawable.btn_moon);
			}
		});

		story = (Story) getIntent().getSerializableExtra("story");
		seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Only after prepare: a drop at 5000 seeks to 12000, sets the bar to 12000 and
				// seeks there again; a drop at 30000 seeks straight to 30000.
				if (isPrepare) {

					if (seekBar.getProgress() <= 12000) {
						mediaPlayer.seekTo(12000);
						seekBar.setProgress(12000);
					}

					mediaPlayer.seekTo(seekBar.getProgress());
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {

			}
		});
		
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		// Enables the controls and reveals the bar once prepared; the bar's max is the duration in
		// ms, e.g. 180000 for three minutes.
		mediaPlayer.setOnPreparedListener((MediaPlayer mp)->{
			ibPlay.setEnabled(true);
			ibStop.setEnabled(true);
			seekbar.setVisibility(View.VISIBLE);
			seekbar.setMax(mp.getDuration());
			isPrepare = true;
		});

		// Rewinds to 12000 ms and shows the play icon, ready for another play.
		mediaPlayer.setOnCompletionListener((MediaPlayer mp)->{
			mediaPlayer.pause();
			mediaPlayer.seekTo(12000);
			ibPlay.setImageResource(R.drawable.btn_play);
		});

		load();
		
		new GDTBanner(this);
		ViewGroup container = this.findViewById(R.id.ad_container);
        new GDTNativeExpress().refreshAd(this, container);
        
	}
	
	/**
	 * Posts 0x1000 first so the spinner is queued before the worker can post 0x1001 or MSG_ERROR.
	 */
	private void load() {
		handler.sendEmptyMessage(0x1000);
		// The loader keeps its own reference, because onDestroy may null the field while it runs.
		MediaPlayer player = mediaPlayer;
		new Thread(()->{
			// readLine drops line ends, so lines are joined directly.
			StringBuffer sb = new StringBuffer();
			BufferedReader in = null;
			try {
				in = new BufferedReader( new InputStreamReader( 
						PlayActivity.this.getClass().getClassLoader().getResourceAsStream( "org/vv/data/" + story.getTxtName() ), "utf-8" ) );
				
				String temp;
				while( (temp = in.readLine() ) != null ) {
					sb.append( temp );
				}
			} catch ( UnsupportedEncodingException e ) {
				e.printStackTrace();
			} catch ( IOException e ) {
				e.printStackTrace();
			}finally {
				if( in != null ) {
					try {
						in.close();
					} catch ( IOException e ) {
						e.printStackTrace();
					}
				}
			}
			// If reading fails, content holds whatever was read so far, possibly nothing, and is
			// still shown.
			content = sb.toString();
			
			// Cached audio is the text resource name plus ".mp3" in getFilesDir.
			File mp3 = new File(getFilesDir(),story.getTxtName()+".mp3");
			try {
				if(mp3.exists()){
					player.setDataSource(mp3.getAbsolutePath());
					System.out.println("从缓存中读取音频");
					player.prepare();
					player.seekTo(12000);
				}else{
					// Without cache or network the player is never prepared, so the bar stays
					// hidden.
					if(NetworkDetector.detect(PlayActivity.this)){
						player.setDataSource(Commons.URLROOT+story.getMp3());
						player.prepare();
						player.seekTo(12000);
					}else{
						ibPlay.setEnabled(false);
						ibStop.setEnabled(false);
					}
				}
			} catch ( IllegalArgumentException e ) {
				e.printStackTrace();
				handler.sendEmptyMessage(MSG_ERROR);
			} catch ( IllegalStateException e ) {
				// An IllegalStateException is logged only, with no error message sent.
				e.printStackTrace();
			} catch ( IOException e ) {
				e.printStackTrace();
				handler.sendEmptyMessage(MSG_ERROR);
			}
			
			// Sent on every path, after any MSG_ERROR, so the text shows and the spinner closes
			// even when audio setup fails.
			handler.sendEmptyMessage(0x1001);
		}).start();
	}

	@Override
	protected void onResume() {
		if(Commons.isNight){
			llMoon.setVisibility(View.VISIBLE);
			btnDay.setBackgroundResource(R.drawable.btn_moon);
		}else{
			llMoon.setVisibility(View.GONE);
			btnDay.setBackgroundResource(R.drawable.btn_sun);
		}
		// Started on each resume and stopped in onPause, so ticks run only while the screen is in
		// the foreground.
		startProgress();
		super.onResume();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes with the slide-right transition, then the key still goes to the default
		// handler.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.view_move_right_show,
					R.anim.view_move_right_hide);
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 计时器
	 */
	private void startProgress() {
		// New Timer on each call; first tick after 200 ms, then every 200 ms, five seek-bar
		// refreshes a second.
		timer = new Timer();
		task = new TimerTask() {
			@Override
			public void run() {
				handler.sendEmptyMessage(TIME);
			}
		};
		timer.schedule(task, 200, 200);
	}

	private void stopProgress() {
		// The null check makes a second call harmless; a cancelled Timer cannot be scheduled
		// again, so startProgress creates a new one.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	@Override
	protected void onDestroy() {
		if (mediaPlayer != null) {
			// Only a prepared player is stopped; every player is released, prepared or not.
			if (isPrepare) {
				try {
					if (mediaPlayer.isPlaying()) {
						mediaPlayer.stop();
					}
				} catch (Exception e) {
					
				}
			}
			mediaPlayer.release();
			// With the field null, the TIME handler and the stop button skip the released player.
			mediaPlayer = null;

		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		stopProgress();
		// Also drops TIME messages already queued, so no refresh runs after the pause.
		handler.removeMessages(TIME);
		super.onPause();
	}
	
	/**
	 * Code for a failed audio setup; the handler closes the spinner if showing and toasts error0.
	 */
	private static final int MSG_ERROR = 0x2400;
}
