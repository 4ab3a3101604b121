/*
 * Checks SystemActivity end to end through the shared statics of MainCanvas, SoundPlayer and
 * GameCanvas. It covers startup wiring and music, touch hit-testing, the background loop finishing
 * loading, sound across pause, resume and the lock screen, purchases through payCallback with
 * their saved state, the exit dialog and the drawing of locked levels. Because those statics
 * outlive one activity, start resets SystemActivity's before each test.
 */
package renvefen.system;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.security.Permission;
import java.util.function.BooleanSupplier;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import youou.common.SoundPlayer;
import youou.game.MainCanvas;

/** Runs the game in Robolectric as the host would, on a 1600x960 screen (scale 2), drawing for real. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1600dp-h960dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SystemActivityTest {
	ActivityController<SystemActivity> controller;
	SystemActivity activity;
	MainCanvas game;

	@Before
	public void start() {
		// Gives any data source a 1000 ms length with no preparation delay, so the shadow
		// MediaPlayer can prepare the background music.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		SystemActivity.canvas = null;
		SystemActivity.isSoundDeferred = false;
		SystemActivity.payIndex = -1;
		controller = Robolectric.buildActivity(SystemActivity.class).setup();
		activity = controller.get();
		game = MainCanvas.game;
	}

	/** A press at game coordinates, given to the view in screen pixels. */
	void touch(int x, int y) {
		// Doubling fits the scale 2 screen: game point (400, 200) becomes (800, 400).
		SystemActivity.canvas.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x * 2, y * 2, 0));
	}

	boolean keyPlayed() {
		boolean played = shadowOf(SoundPlayer.soundPool).wasResourcePlayed(R.raw.key);
		// Clearing after each read means the next check sees only sounds played since.
		shadowOf(SoundPlayer.soundPool).clearPlayed();
		return played;
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls every 10 ms up to 500 times, about 5 s, then asserts once more so a timeout fails.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
		}
		assertTrue(condition.getAsBoolean());
	}

	@Test
	public void startsWithGameCanvasMenuAndMusic() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof CmgameApplication);
		ViewGroup content = activity.findViewById(android.R.id.content);
		assertSame(SystemActivity.canvas, content.getChildAt(0));
		assertSame(game, GameCanvas.maincanvas);
		assertEquals(0, game.State);
		assertTrue(SoundPlayer.music.isPlaying());
		GameCanvas view = SystemActivity.canvas;
		assertSame(RuntimeEnvironment.getApplication(), view.getContext());
		// recreate rebuilds the activity; the same GameCanvas view must be reattached and the
		// music must keep playing.
		controller.recreate();
		content = controller.get().findViewById(android.R.id.content);
		assertSame(view, content.getChildAt(0));
		assertTrue(SoundPlayer.music.isPlaying());
	}

	@Test
	public void touchIsScaledToTheButtonsAndPlaysKey() {
		// (10, 10) misses every menu button, so neither State nor sound changes.
		touch(10, 10);
		assertEquals(0, game.State);
		assertFalse(keyPlayed());
		// MENU[0] is start, which leads to level select.
		touch(400, 200);
		assertEquals(2, game.State);
		assertTrue(keyPlayed());
	}

	@Test
	public void gameLoopCarriesLoadingIntoPlayingAndStops() throws Exception {
		game.toLoading();
		// The loop thread starts here; 100 loading ticks take it to State 4.
		SystemActivity.canvas.surfaceCreated(SystemActivity.canvas.getHolder());
		waitFor(() -> game.State == 4);
		SystemActivity.canvas.surfaceDestroyed(SystemActivity.canvas.getHolder());
		game.toLoading();
		Thread.sleep(100);
		assertEquals(3, game.State);
	}

	@Test
	public void pauseStopsSoundAndLeavesPlayingResumeRestarts() {
		game.State = 4;
		controller.pause();
		// Pausing during play is expected to return to the menu.
		assertEquals(0, game.State);
		assertFalse(SoundPlayer.music.isPlaying());
		SoundPlayer.playSound(R.raw.key);
		assertFalse(keyPlayed());
		controller.resume();
		assertTrue(SoundPlayer.music.isPlaying());
		SoundPlayer.playSound(R.raw.key);
		assertTrue(keyPlayed());
	}

	@Test
	public void resumeUnderLockScreenLeavesSoundToTheLoop() throws Exception {
		KeyguardManager keyguard = activity.getSystemService(KeyguardManager.class);
		controller.pause();
		shadowOf(keyguard).setinRestrictedInputMode(true);
		// Restricted input mode makes the keyguard report locked, so resume is expected to defer
		// sound instead of starting music.
		controller.resume();
		assertTrue(SystemActivity.isSoundDeferred);
		assertFalse(SoundPlayer.music.isPlaying());
		shadowOf(keyguard).setinRestrictedInputMode(false);
		SystemActivity.canvas.surfaceCreated(SystemActivity.canvas.getHolder());
		// After unlocking, the running loop is expected to clear the flag and start the music.
		waitFor(() -> !SystemActivity.isSoundDeferred);
		SystemActivity.canvas.surfaceDestroyed(SystemActivity.canvas.getHolder());
		assertTrue(SoundPlayer.music.isPlaying());
	}

	@Test
	public void freeLevelLoadsLockedOneUnpaidStaysLocked() {
		game.toRank2();
		// RANK[1], level 1, is free.
		touch(110, 230);
		assertEquals(3, game.State);
		game.toRank2();
		// RANK[3], level 3, is locked: billing index 0 is requested and the stub answers unpaid.
		touch(350, 230);
		assertEquals(0, SystemActivity.payIndex);
		assertEquals(2, game.State);
		assertEquals(0, MainCanvas.isSms);
	}

	@Test
	public void activationPaidUnlocksLoadsAndSaves() {
		game.toRank2();
		touch(350, 230);
		// Result 1 for index "001" is treated as paid, so level 3 starts loading.
		activity.payCallback.onResult(1, "001", null);
		assertEquals(3, game.State);
		MainCanvas.isSms = 0;
		// A new MainCanvas rereads preferences, proving the unlock was saved.
		new MainCanvas(activity);
		assertEquals(1, MainCanvas.isSms);
		game.toRank2();
		// RANK[6], the last level, now loads.
		touch(710, 230);
		assertEquals(3, game.State);
	}

	@Test
	public void itemPurchaseAddsFiveOnlyWhenPaidAndIsRestored() {
		game.State = 4;
		// PLAY[1] buys item 1 with billing index 1; the stub answers unpaid.
		touch(250, 330);
		assertEquals(1, SystemActivity.payIndex);
		assertEquals(0, MainCanvas.daoju[0]);
		activity.payCallback.onResult(1, "002", null);
		// A paid "002" result adds five to item 1.
		assertEquals(5, MainCanvas.daoju[0]);
		MainCanvas.daoju[0] = 0;
		new MainCanvas(activity);
		assertArrayEquals(new int[] { 5, 0, 0 }, MainCanvas.daoju);
	}

	/** Confirms the latest dialog with the JVM's exit trapped. */
	void confirmSavesAndQuits() {
		MainCanvas.daoju[2] = 7;
		// Allows every permission but turns System.exit into a SecurityException, so the test
		// survives the exit and learns that it happened.
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission permission) {
			}

			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			// Reached only if no exit was attempted.
			fail("no exit");
		} catch (SecurityException expected) {
		} finally {
			System.setSecurityManager(null);
		}
		assertTrue(activity.isFinishing());
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
		// The count set before confirming must reach preferences before the process ends.
		assertEquals(7, activity.getSharedPreferences("save", 0).getInt("daoju2", 0));
	}

	@Test
	public void backAsksTheBillingSdkCancelToastsConfirmQuits() {
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("取消退出", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		confirmSavesAndQuits();
	}

	@Test
	public void menuExitAsksAndQuits() {
		// MENU[1] is the exit button.
		touch(400, 300);
		confirmSavesAndQuits();
	}

	@Test
	public void levelSelectDrawsLockedLevelsGray() {
		Bitmap bitmap = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888);
		game.toRank2();
		// An 800x480 bitmap takes the paint unscaled, so its pixels are game coordinates.
		game.paint(new Canvas(bitmap), GameCanvas.paint);
		// (230, 250) lies in level 2, free and green; (350, 250) lies in level 3, locked and gray.
		assertEquals(Color.rgb(46, 158, 62), bitmap.getPixel(230, 250));
		assertEquals(Color.GRAY, bitmap.getPixel(350, 250));
	}
}
