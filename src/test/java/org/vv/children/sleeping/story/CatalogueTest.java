/*
 * Robolectric tests for the catalogue screen: the page arrows and the "current / total" counter,
 * the page-picker dialog, the three-button exit dialog on Back, and the network prompt at launch.
 * Each test builds a fresh MainActivity through TestSupport.startCatalogue, then drives its public
 * buttons and checks the latest AlertDialog that the shadow records. Rows are checked as name and
 * tip pairs, so a page with two stories takes four strings.
 */
package org.vv.children.sleeping.story;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.vv.children.sleeping.story.TestSupport.assertRows;
import static org.vv.children.sleeping.story.TestSupport.goOffline;
import static org.vv.children.sleeping.story.TestSupport.pressBack;
import static org.vv.children.sleeping.story.TestSupport.startCatalogue;
import static org.vv.children.sleeping.story.TestSupport.tap;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.provider.Settings;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CatalogueTest {

	@Test
	public void startsOnTheFirstPageOfTheCatalogue() {
		MainActivity activity = startCatalogue();

		assertNull("online start asks nothing", ShadowAlertDialog.getLatestAlertDialog());
		// The catalogue has 16 pages, and on the first one Previous starts disabled.
		assertEquals("1 / 16", activity.btnNavPage.getText().toString());
		assertFalse(activity.btnPrevious.isEnabled());
		assertRows(activity, 1, "小熊的晚安", "小熊和月亮说晚安", "会唱歌的星星", "星星为小朋友唱摇篮曲");
	}

	@Test
	public void arrowsMoveThePagerAndStopAtTheEnds() {
		MainActivity activity = startCatalogue();

		activity.btnNext.performClick();
		assertEquals("2 / 16", activity.btnNavPage.getText().toString());
		assertTrue(activity.btnPrevious.isEnabled());
		assertRows(activity, 2, "小兔子的枕头", "软软的枕头里藏着什么", "小猫数羊", "睡不着的时候怎么办");

		activity.btnPrevious.performClick();
		assertEquals("1 / 16", activity.btnNavPage.getText().toString());
		assertFalse(activity.btnPrevious.isEnabled());

		// Fifteen Next taps go from page 1 to page 16, the last one, where Next becomes disabled
		// in turn.
		for (int i = 1; i < 16; i++) {
			activity.btnNext.performClick();
		}
		assertEquals("16 / 16", activity.btnNavPage.getText().toString());
		assertFalse(activity.btnNext.isEnabled());
		assertRows(activity, 16, "星星的被子", "夜空给星星盖被子", "晚安，小镇", "小镇上的一切都睡了");
	}

	@Test
	public void pageDialogJumpsOnOkAndNotOnCancel() {
		MainActivity activity = startCatalogue();

		activity.btnNavPage.performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((SeekBar) dialog.findViewById(R.id.skb_page)).setProgress(4);
		// The seek bar is zero-based, so progress 4 shows page "5"; OK then moves the pager to
		// that page.
		assertEquals("5", ((TextView) dialog.findViewById(R.id.tv_page)).getText().toString());
		tap(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals("5 / 16", activity.btnNavPage.getText().toString());
		assertRows(activity, 5, "小刺猬的礼物", "刺猬给朋友送苹果", "云朵棉花糖", "天上飘来的棉花糖");

		activity.btnNavPage.performClick();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		((SeekBar) dialog.findViewById(R.id.skb_page)).setProgress(15);
		// Cancel throws away the moved seek bar, so the counter stays "5 / 16" and the pager's
		// zero-based item stays 4.
		tap(dialog, DialogInterface.BUTTON_NEGATIVE);
		assertEquals("5 / 16", activity.btnNavPage.getText().toString());
		assertEquals(4, activity.viewPager.getCurrentItem());
	}

	@Test
	public void backOpensTheExitDialog() {
		MainActivity activity = startCatalogue();

		pressBack(activity);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.dlg_exit), shadowOf(dialog).getTitle().toString());
		// The negative button only closes the dialog, and the activity keeps running.
		tap(dialog, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(dialog.isShowing());
		assertFalse(activity.isFinishing());

		pressBack(activity);
		// The neutral button opens the app's store page through a market URI and also leaves the
		// activity running; only the positive button finishes it.
		tap(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEUTRAL);
		assertEquals("market://details?id=org.vv.children.sleeping.story",
				shadowOf(activity).getNextStartedActivity().getDataString());
		assertFalse(activity.isFinishing());

		pressBack(activity);
		tap(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void offlineStartOffersTheNetworkSettings() {
		// Going offline before the activity is built is what makes the launch check raise this
		// prompt; an online start shows no dialog at all.
		goOffline();
		MainActivity activity = startCatalogue();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("提示", shadowOf(dialog).getTitle().toString());
		assertEquals("网络状态不佳，只能使用部分离线数据，是否现在设置网络？", shadowOf(dialog).getMessage().toString());
		// Confirming starts the wireless settings screen, which the shadow records as the next
		// started activity.
		tap(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
	}
}
