package org.vv.children.sleeping.story;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Steps the tests share: the catalogue's rows, waiting for worker threads, Back, going offline. */
final class TestSupport {

	static MainActivity startCatalogue() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	static CatelogFragment page(MainActivity activity, int page) {
		// Pages are counted from 1 but the map is keyed from 0, so page 1 is key 0.
		return activity.mPageReferenceMap.get(page - 1);
	}

	static View row(MainActivity activity, int page, int position) {
		CatelogFragment fragment = page(activity, page);
		// Builds a fresh row view from the adapter, so clicks act on this copy and not on a row
		// that is shown.
		return fragment.lvCatelog.getAdapter().getView(position, null, fragment.lvCatelog);
	}

	/** Asserts the rows of a page, given as name, tip, name, tip... */
	static void assertRows(MainActivity activity, int page, String... nameTip) {
		CatelogFragment fragment = page(activity, page);
		// The count must equal the number of pairs, and an odd last string is ignored.
		assertEquals(nameTip.length / 2, fragment.lvCatelog.getAdapter().getCount());
		for (int i = 0; i < nameTip.length / 2; i++) {
			View row = row(activity, page, i);
			assertEquals(nameTip[2 * i], ((TextView) row.findViewById(R.id.tv_name)).getText().toString());
			assertEquals(nameTip[2 * i + 1], ((TextView) row.findViewById(R.id.tv_tip)).getText().toString());
		}
	}

	/** Taps a row of the catalogue and starts the PlayActivity that the tap asks for. */
	static PlayActivity openStory(MainActivity activity, int page, int position) {
		CatelogFragment fragment = page(activity, page);
		// Passes the position as the id too.
		fragment.lvCatelog.performItemClick(row(activity, page, position), position, position);
		PlayActivity play = Robolectric.buildActivity(PlayActivity.class,
				shadowOf(activity).getNextStartedActivity()).setup().get();
		// The text loads off the main thread, so the call waits until it is shown.
		await(() -> play.tvContent.length() > 0);
		return play;
	}

	/** Runs the main looper until the condition holds, for at most ten seconds. */
	static void await(BooleanSupplier condition) {
		// Runs the main looper so posted results are applied, and sleeps 10 ms so worker threads
		// can progress.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Taps a dialog button; the dialog hands the tap on through the main looper. */
	static void tap(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Idling delivers the click that the dialog posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void pressBack(Activity activity) {
		// Only the key down is sent, which is enough to trigger the Back dialog and finishing.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	static void goOffline() {
		// With no active network NetworkDetector.detect returns false, but only for checks made
		// after this call.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	private TestSupport() {
	}
}
