/*
 * Shows a paged table of contents: a ViewPager backed by a FragmentStatePagerAdapter holds
 * pageCount CatelogFragment pages numbered from 1, and previous/next buttons plus a seek-bar
 * dialog move between them. currentPage is shared by the button handlers, the page dialog and the
 * pager's page-change listener, which rewrites it on every selection and sets the navigation label
 * and button states from it. A day/night toggle flips the static Commons.isNight flag and shows or
 * hides an overlay. onResume reapplies that flag and loads text size and line spacing from the
 * "config" preferences into Commons. The back key opens an exit dialog instead of closing
 * directly.
 */
package org.vv.children.sleeping.story;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import org.vv.business.DialogUtils;
import org.vv.business.GDTBanner;
import org.vv.business.NetworkDetector;

/**
 * 目录显示
 */
public class MainActivity extends FragmentActivity {
	// 导航
	Button btnPrevious, btnNext, btnNavPage, btnFavorite, btnSetting, btnDay;
	/**
	 * Overlay shown while Commons.isNight is true and hidden otherwise.
	 */
	LinearLayout llMoon;
	
	/**
	 * Display density read in onCreate, used by px to turn dp into pixels.
	 */
	float scale;
	ViewPager viewPager;

	boolean networkState = false;

	/**
	 * 当前页
	 */
	int currentPage = 0;
	/**
	 * 总页数
	 */
	int pageCount = 16;
	/**
	 * 定义SparseArray数组，主要存储碎片对象持有者
	 */
	SparseArray<CatelogFragment> mPageReferenceMap = new SparseArray<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.catelog);

		// 设置字体
		mFace = Typeface.createFromAsset(getAssets(), "fonts/hksnt.ttf");
		((TextView) findViewById(R.id.tv_app_title)).setTypeface(mFace);
		
		scale = getResources().getDisplayMetrics().density;
		
		btnFavorite = findViewById(R.id.btn_favorite);
		// 隐藏收藏按钮
		btnFavorite.setVisibility(View.GONE);
		
		btnSetting = findViewById(R.id.btn_settings);
		btnSetting.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent it = new Intent(MainActivity.this, SettingsActivity.class);
				startActivity(it);
				overridePendingTransition(R.anim.view_move_left_show,
						R.anim.view_move_left_hide);
			}
		});
		
		btnPrevious = findViewById(R.id.btn_previous_page);
		btnNext = findViewById(R.id.btn_next_page);
		btnNavPage = findViewById(R.id.btn_nav_page);
		btnPrevious.setTypeface(mFace);
		btnNext.setTypeface(mFace);
		btnNavPage.setTypeface(mFace);

		// 起始按钮状态
		btnPrevious.setEnabled(false);

		// 检查网络
		if(!NetworkDetector.detect(this)){
			// Shown only when NetworkDetector.detect reports no usable network; setup of the rest
			// of the screen continues either way.
			DialogUtils.showOnlineDialog(this, "提示", "网络状态不佳，只能使用部分离线数据，是否现在设置网络？");
		}

		btnFavorite.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent it = new Intent(MainActivity.this, FavoriteActivity.class);
				startActivity(it);
				overridePendingTransition(R.anim.view_move_left_show, R.anim.view_move_left_hide);
			}
		});

		// Builds a new page picker on each click: the SeekBar runs 0..pageCount-1 while the label
		// shows progress+1, so with 16 pages the bar's 0..15 reads as pages 1..16.
		btnNavPage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final View pageSelector = LayoutInflater.from(MainActivity.this).inflate(
						R.layout.page_selector, null);
				final TextView tvPage = pageSelector.findViewById(R.id.tv_page);
				tvPage.setText(String.valueOf(currentPage + 1));

				final SeekBar skbPage = pageSelector.findViewById(R.id.skb_page);
				skbPage.setProgress(currentPage);
				skbPage.setMax(pageCount - 1);
				skbPage.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
						tvPage.setText(progress + 1 + "");
					}
				});

				new AlertDialog.Builder(MainActivity.this)
					.setTitle("请拖动选择页码")
					.setView(pageSelector)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Stores the bar position as the page and scrolls there with
							// animation.
							currentPage = skbPage.getProgress();
							viewPager.setCurrentItem(currentPage,true);
							dialog.dismiss();
						}
					})
					.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).show();
			}
		});

		// Steps back one page; after the scroll, onPageSelected sets both buttons again from the
		// selected position.
		btnPrevious.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				currentPage--;

				if (currentPage <= 0) {
					btnPrevious.setEnabled(false);
				}
				btnNext.setEnabled(true);
				viewPager.setCurrentItem(currentPage, true);
			}
		});

		// Steps forward one page; onPageSelected then recomputes both buttons, disabling next at
		// index pageCount-1 (15 with 16 pages).
		btnNext.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				currentPage++;

				if (currentPage > pageCount) {
					btnNext.setEnabled(false);
				}
				btnPrevious.setEnabled(true);
				viewPager.setCurrentItem(currentPage, true);
			}
		});
		
		//日夜间模式
		llMoon = findViewById(R.id.ll_moon);
		
		btnDay = findViewById(R.id.btn_day);
		// Flips the shared Commons.isNight flag, which the onResume of this screen and of
		// PlayActivity read to restore the overlay and icon.
		btnDay.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(Commons.isNight){
					llMoon.setVisibility(View.GONE);
					Commons.isNight = false;
					btnDay.setBackgroundResource(R.drawable.btn_sun);
				}else{
					llMoon.setVisibility(View.VISIBLE);
					Commons.isNight = true;
					btnDay.setBackgroundResource(R.drawable.btn_moon);
				}
			}
		});

		viewPager = findViewById(R.id.pager);
		// Keeps currentPage in step with swipes as well as button moves; for position 2 of 16 the
		// label reads "3 / 16".
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) {}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

			@Override
			public void onPageSelected(int position) {
				currentPage = position;
				btnNavPage.setText((currentPage + 1) + " / " + pageCount);
				if (currentPage > 0) {
					btnPrevious.setEnabled(true);
				} else {
					btnPrevious.setEnabled(false);
				}

				if (currentPage < pageCount - 1) {
					btnNext.setEnabled(true);
				} else {
					btnNext.setEnabled(false);
				}
			}

		});
		// The adapter's getCount reads pageCount, so that one field sets both the page total and
		// the label's denominator.
		viewPager.setAdapter(new MyAdapter(getSupportFragmentManager()));
		// No animation, so the first page appears directly.
		viewPager.setCurrentItem(currentPage, false);
		// Label set here so it shows before any page-selection callback.
		btnNavPage.setText((currentPage + 1) + " / " + pageCount);
		
		// Banner ad helper constructed with this activity; the instance is not kept.
		new GDTBanner(this);

	}
	
	
	/**
	 * 退出Alert
	 */
	protected void dialog() {
		// Three choices: exit finishes the activity, support opens the app's store page, cancel
		// only closes the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.dlg_exit);
		builder.setMessage(R.string.dlg_exit_tip);
		builder.setPositiveButton(R.string.dlg_exit, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				MainActivity.this.finish();
			}
		});

		builder.setNeutralButton(R.string.dlg_support, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("market://details?id=" + getPackageName()));
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException anfe) {

				}

			}
		});

		builder.setNegativeButton(R.string.dlg_cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}

		});
		builder.create().show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back event of a press (repeat count 0) opens the exit dialog and consumes
		// the key; repeats and other keys go to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			dialog();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Rounds dp to whole pixels: at density 1.5, px(3) = (int)(4.5 + 0.5) = 5; at density 2.0,
	 * px(3) = 6.
	 */
	private int px(int dp){
		return (int) (dp * scale + 0.5f);
	}
	
	 /**
	  * Creates page fragments on demand and records the live ones in mPageReferenceMap by
	  * position; FragmentStatePagerAdapter destroys off-screen pages and destroyItem drops their
	  * entries, so getCurrentFragment returns null for a page that is not alive.
	  */
	 class MyAdapter extends FragmentStatePagerAdapter {
	        public MyAdapter(FragmentManager fm) {
	            super(fm);
	        }
	 
	        @Override
	        public int getCount() {
	            return pageCount;
	        }
	 
	        @Override
	        public Fragment getItem(int position) {
	        	// Fragments are numbered from 1, so position 0 becomes page 1.
	        	CatelogFragment fragment = CatelogFragment.newInstance(position+1);
	            //在集合中存储每一个碎片对象
	            mPageReferenceMap.put(position, fragment);
	            return fragment;
	        }

	        @Override
	        public void destroyItem(ViewGroup container, int position, Object object) {
	            mPageReferenceMap.remove(position);
	            super.destroyItem(container, position, object);
	        }

	        /**
	         * 根据position得到Fragment
	         */
	        public CatelogFragment getCurrentFragment(int position){
	            return mPageReferenceMap.get(position);
	        }
	    }

	@Override
	protected void onResume() {
		// Reapplies night mode, which another screen may have changed, each time this screen
		// returns.
		if(Commons.isNight){
			llMoon.setVisibility(View.VISIBLE);
			btnDay.setBackgroundResource(R.drawable.btn_moon);
		}else{
			llMoon.setVisibility(View.GONE);
			btnDay.setBackgroundResource(R.drawable.btn_sun);
		}
		//初始化文字参数
		Commons.textSize =getSharedPreferences("config", MODE_PRIVATE).getFloat("text_size", TEXT_SIZE_DEFAULT);
		// Defaults apply when a key is absent: 20.0 for text size and 1.4 for line spacing;
		// PlayActivity reads these Commons values when it sets up its text view.
		Commons.textLine =getSharedPreferences("config", MODE_PRIVATE).getFloat("text_line", TEXT_LINE_DEFAULT);
		super.onResume();
	}
	
	private static final float TEXT_SIZE_DEFAULT = 20.00f;
	private static final float TEXT_LINE_DEFAULT = 1.4f;
	private Typeface mFace;
}
