/*
 * Tests the story screen that a catalogue row opens. They cover loading the story text and its
 * traditional-character form, streaming or cached audio through Robolectric's ShadowMediaPlayer,
 * leaving while the audio prepares, offline behaviour, night mode shared across screens, saved
 * text settings, and the slide transitions on Back. An audio source must be registered with
 * addMedia, or answered by a media info provider, before the shadow player accepts it.
 * Commons.isNight is a static that both screens read, so every test resets it to day afterwards.
 */
package org.vv.children.sleeping.story;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.vv.children.sleeping.story.TestSupport.await;
import static org.vv.children.sleeping.story.TestSupport.goOffline;
import static org.vv.children.sleeping.story.TestSupport.openStory;
import static org.vv.children.sleeping.story.TestSupport.page;
import static org.vv.children.sleeping.story.TestSupport.pressBack;
import static org.vv.children.sleeping.story.TestSupport.row;
import static org.vv.children.sleeping.story.TestSupport.startCatalogue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlayTest {

	/**
	 * This is a line from the first story's text, used to confirm that the story body was loaded.
	 */
	private static final String FIRST_LINE = "它对窗外的月亮说：“月亮姐姐，晚安！”";

	@After
	public void dayMode() {
		// The night flag is static and would otherwise carry over into the next test.
		Commons.isNight = false;
	}

	private static void addMedia(String source) {
		// Each registered source reports a duration of 60000 ms with no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(60000, 0));
	}

	private static int image(ImageButton button) {
		// Returns the resource id that the button's drawable was created from, which tells the
		// play and pause images apart.
		return shadowOf(button.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void rowOpensTheStoryAndStreamsItsAudio() {
		// Nothing is cached here, so the audio is expected at the URL root plus 1_1.mp3.
		addMedia(Commons.URLROOT + "1_1.mp3");
		PlayActivity play = openStory(startCatalogue(), 1, 0);

		assertEquals("小熊的晚安", play.story.getName());
		assertTrue(play.tvContent.getText().toString().contains(FIRST_LINE));
		// The shown text must be rendered, with no raw paragraph tags left in it.
		assertFalse(play.tvContent.getText().toString().contains("<p>"));
		// Play is enabled only once the player has prepared.
		await(() -> play.ibPlay.isEnabled());
	}

	@Test
	@Config(qualifiers = "zh-rTW")
	public void taiwanReadsTraditionalCharacters() {
		PlayActivity play = openStory(startCatalogue(), 1, 0);

		// Under the Taiwan locale, the same first line must appear with 對 and 說 in place of 对 and
		// 说.
		assertTrue(play.tvContent.getText().toString().contains("它對窗外的月亮說：“月亮姐姐，晚安！”"));
	}

	@Test
	public void cachedAudioPlaysPausesAndStops() throws Exception {
		MainActivity main = startCatalogue();
		File cached = new File(main.getFilesDir(), "1_1.txt.mp3");
		// Any file under the cache name is used for playback. The shadow player takes its duration
		// from the MediaInfo registered for the path, not from these sixteen bytes.
		try (FileOutputStream out = new FileOutputStream(cached)) {
			out.write(new byte[16]);
		}
		addMedia(cached.getAbsolutePath());
		PlayActivity play = openStory(main, 1, 0);
		await(() -> play.ibPlay.isEnabled());
		// Once the audio is ready, Stop and the seek bar become available as well.
		assertTrue(play.ibStop.isEnabled());
		assertEquals(View.VISIBLE, play.seekbar.getVisibility());

		play.ibPlay.performClick();
		assertTrue(play.mediaPlayer.isPlaying());
		assertEquals(R.drawable.pause, image(play.ibPlay));
		play.ibPlay.performClick();
		assertFalse(play.mediaPlayer.isPlaying());
		assertEquals(R.drawable.btn_play, image(play.ibPlay));

		play.ibPlay.performClick();
		// Stop halts playback, leaves the position at 12000 ms rather than rewinding to 0, and
		// brings the play image back.
		play.ibStop.performClick();
		assertFalse(play.mediaPlayer.isPlaying());
		assertEquals(12000, play.mediaPlayer.getCurrentPosition());
		assertEquals(R.drawable.btn_play, image(play.ibPlay));
	}

	@Test
	public void leavingWhileTheAudioPreparesLetsTheLoaderFinish() {
		CountDownLatch left = new CountDownLatch(1);
		// The provider blocks on the latch, so preparation hangs until the screen has been left
		// and destroyed.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			try {
				left.await();
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
			return new ShadowMediaPlayer.MediaInfo(60000, 0);
		});
		MainActivity main = startCatalogue();
		page(main, 1).lvCatelog.performItemClick(row(main, 1, 0), 0, 0);
		// The activity is built by hand so the test keeps its controller and can drive the
		// lifecycle down to destroy.
		ActivityController<PlayActivity> controller = Robolectric.buildActivity(PlayActivity.class,
				shadowOf(main).getNextStartedActivity()).setup();
		PlayActivity play = controller.get();
		// Cancelling the loading dialog frees the back icon while the loader is still waiting.
		play.progressDialog.cancel();
		play.icBack.performClick();
		controller.pause().stop().destroy();

		// The whole lifecycle has ended before preparation is released, and the text must still be
		// filled in afterwards.
		left.countDown();
		await(() -> play.tvContent.length() > 0);
	}

	@Test
	public void offlineWithoutCacheShowsTheTextOnly() {
		MainActivity main = startCatalogue();
		// Offline with no cached file, the text still loads, but Play and Stop stay disabled.
		goOffline();
		PlayActivity play = openStory(main, 1, 0);

		assertTrue(play.tvContent.getText().toString().contains(FIRST_LINE));
		assertFalse(play.ibPlay.isEnabled());
		assertFalse(play.ibStop.isEnabled());
	}

	@Test
	public void nightModeIsSharedByBothScreens() {
		MainActivity main = startCatalogue();
		// The day button switches to night: the moon layer appears and the button shows the moon
		// drawable.
		main.btnDay.performClick();
		assertEquals(View.VISIBLE, main.llMoon.getVisibility());
		assertEquals(R.drawable.btn_moon, shadowOf(main.btnDay.getBackground()).getCreatedFromResId());

		// The new screen reads the shared night flag and opens in night mode, and toggling it
		// there returns to day.
		PlayActivity play = openStory(main, 1, 0);
		assertEquals(View.VISIBLE, play.llMoon.getVisibility());
		play.btnDay.performClick();
		assertEquals(View.GONE, play.llMoon.getVisibility());
		assertEquals(R.drawable.btn_sun, shadowOf(play.btnDay.getBackground()).getCreatedFromResId());
	}

	@Test
	public void settingsAreSavedAndUsedByTheStory() {
		ActivityController<MainActivity> mainController = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = mainController.get();
		// scaledDensity converts sp to the pixel size that getTextSize returns.
		float sp = main.getResources().getDisplayMetrics().scaledDensity;
		main.btnSetting.performClick();
		ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class,
				shadowOf(main).getNextStartedActivity()).setup();
		SettingsActivity settings = controller.get();
		// The preview starts at 20sp with 1.4 line spacing.
		assertEquals(20 * sp, settings.tvTemplete.getTextSize(), 0.01);
		assertEquals(1.4f, settings.tvTemplete.getLineSpacingMultiplier(), 0.001);

		// At both seek bars' maximum, the size stays 20sp while the spacing becomes 1.8.
		settings.skbTextSize.setProgress(settings.skbTextSize.getMax());
		settings.skbTextLine.setProgress(settings.skbTextLine.getMax());
		assertEquals(20 * sp, settings.tvTemplete.getTextSize(), 0.01);
		assertEquals(1.8f, settings.tvTemplete.getLineSpacingMultiplier(), 0.001);

		// Size progress 40 gives 16sp, and line progress 8 keeps the spacing at 1.8.
		settings.skbTextSize.setProgress(40);
		settings.skbTextLine.setProgress(8);
		assertEquals(16 * sp, settings.tvTemplete.getTextSize(), 0.01);
		assertEquals(1.8f, settings.tvTemplete.getLineSpacingMultiplier(), 0.001);
		pressBack(settings);
		controller.pause().stop().destroy();

		// Clearing the statics and then resuming the catalogue shows that 16 and 1.8 are reloaded
		// from saved settings, not kept in memory.
		Commons.textSize = 0;
		Commons.textLine = 0;
		mainController.pause().resume();
		assertEquals(16f, Commons.textSize, 0.001);
		assertEquals(1.8f, Commons.textLine, 0.001);
		PlayActivity play = openStory(main, 1, 0);
		// The story screen applies the reloaded size and spacing to its text.
		assertEquals(16 * sp, play.tvContent.getTextSize(), 0.01);
		assertEquals(1.8f, play.tvContent.getLineSpacingMultiplier(), 0.001);
	}

	@Test
	public void backLeavesEachInnerScreenWithTheSlide() {
		MainActivity main = startCatalogue();
		PlayActivity play = openStory(main, 1, 0);
		// The back icon finishes the screen with view_move_right_show as the enter animation,
		// while the Back key sets view_move_right_hide as the exit one.
		play.icBack.performClick();
		assertTrue(play.isFinishing());
		assertEquals(R.anim.view_move_right_show, shadowOf(play).getPendingTransitionEnterAnimationResourceId());
		assertFinishesOnBack(openStory(main, 1, 1));

		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		settings.icBack.performClick();
		assertTrue(settings.isFinishing());
		assertFinishesOnBack(Robolectric.buildActivity(SettingsActivity.class).setup().get());

		main.btnFavorite.performClick();
		Intent favorite = shadowOf(main).getNextStartedActivity();
		FavoriteActivity favorites = Robolectric.buildActivity(FavoriteActivity.class, favorite).setup().get();
		// The favourites screen's content root holds a single child view.
		assertEquals(1, ((ViewGroup) favorites.findViewById(android.R.id.content)).getChildCount());
		assertFinishesOnBack(favorites);
	}

	private static void assertFinishesOnBack(Activity activity) {
		// Pressing Back must finish the activity and set the right-slide hide animation as its
		// exit transition.
		pressBack(activity);
		assertTrue(activity.isFinishing());
		assertEquals(R.anim.view_move_right_hide, shadowOf(activity).getPendingTransitionExitAnimationResourceId());
	}
}
