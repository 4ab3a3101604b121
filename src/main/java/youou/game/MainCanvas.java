/*
 * Runs the game's screen state machine. The constructor restores the purchase flag and item counts
 * from the "save" preferences, shows the menu and publishes itself in game. handleKey hit-tests a
 * press against the current State's button table, then changes State or calls SystemActivity for
 * the exit dialog or a purchase. cycle advances loading, and paint draws from the same tables, so
 * hit areas and drawn buttons always match. All coordinates are in 800x480 game space.
 */
package youou.game;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import renvefen.system.GameCanvas;
import renvefen.system.R;
import renvefen.system.SystemActivity;
import youou.common.SoundPlayer;

public class MainCanvas {
	public static MainCanvas game;
	static Context context;
	public static int isSms = 0; // 1 once the full game is bought
	public static int[] daoju = new int[3]; // item counts
	// State: 0 menu, 2 level select, 3 loading, 4 playing
	public int State;
	/**
	 * rank is the chosen level, equal to its RANK button index 1-6; load counts loading ticks from
	 * 0 to 100.
	 */
	int rank, load;
	static final int FREE = 2; // the first levels are free
	// x, y, width, height of each screen's buttons in 800x480 game space; back comes first
	static final int[] BACK = { 20, 400, 120, 60 };
	static final int[][] MENU = { { 300, 170, 200, 60 }, { 300, 270, 200, 60 } };
	static final int[][] RANK = { BACK, { 60, 180, 100, 100 }, { 180, 180, 100, 100 },
			{ 300, 180, 100, 100 }, { 420, 180, 100, 100 }, { 540, 180, 100, 100 },
			{ 660, 180, 100, 100 } };
	/**
	 * PLAY button b (1-3) is both the billing index passed to buy and item daoju[b - 1].
	 */
	static final int[][] PLAY = { BACK, { 190, 300, 130, 60 }, { 340, 300, 130, 60 },
			{ 490, 300, 130, 60 } };
	/**
	 * Loading and any unknown State get this empty table, so touches do nothing there.
	 */
	static final int[][] NONE = {};

	public MainCanvas(Context context) {
		MainCanvas.context = context;
		SharedPreferences sp = context.getSharedPreferences("save", Context.MODE_PRIVATE);
		isSms = sp.getInt("isSms", 0);
		for (int i = 0; i < daoju.length; i++) {
			daoju[i] = sp.getInt("daoju" + i, 0);
		}
		toMenu();
		game = this;
		if (SystemActivity.isMusic) {
			SoundPlayer.setMusicSt(true);
			SoundPlayer.setSoundSt(true);
		}
	}

	public static void SaveGame() {
		SharedPreferences.Editor editor = context.getSharedPreferences("save",
				Context.MODE_PRIVATE).edit();
		editor.putInt("isSms", isSms);
		for (int i = 0; i < daoju.length; i++) {
			editor.putInt("daoju" + i, daoju[i]);
		}
		editor.commit();
	}

	public void toMenu() {
		State = 0;
	}

	public void toRank2() {
		State = 2;
	}

	public void toLoading() {
		load = 0;
		State = 3;
	}

	int[][] buttons() {
		return State == 0 ? MENU : State == 2 ? RANK : State == 4 ? PLAY : NONE;
	}

	String label(int i) {
		if (State == 0) {
			return i == 0 ? "开始游戏" : "退出游戏";
		}
		if (i == 0) {
			return "返回";
		}
		// Example: State 2 with i = 3 gives 第3关; State 4 with i = 1 and daoju[0] = 5 gives 道具1: 5
		// 买5.
		return State == 2 ? "第" + i + "关" : "道具" + i + ": " + daoju[i - 1] + " 买5";
	}

	public void cycle() {
		// 100 ticks of 10 ms fill the loading bar
		if (State == 3 && ++load >= 100) {
			State = 4;
		}
	}

	public void handleKey() {
		if (GameCanvas.TouchE != 1) {
			return;
		}
		int[][] bs = buttons();
		int b = -1;
		for (int i = 0; i < bs.length; i++) {
			int[] r = bs[i];
			// Edges at r[0] + r[2] and r[1] + r[3] lie outside; (400, 200) falls in MENU[0], which
			// spans x 300-499 and y 170-229.
			if (GameCanvas.pointX >= r[0] && GameCanvas.pointX < r[0] + r[2]
					&& GameCanvas.pointY >= r[1] && GameCanvas.pointY < r[1] + r[3]) {
				b = i;
			}
		}
		if (b < 0) {
			return;
		}
		SoundPlayer.playSound(R.raw.key);
		if (State == 0) {
			if (b == 0) {
				toRank2();
			} else {
				SystemActivity.activity.showExitDialog();
			}
		} else if (b == 0) {
			toMenu();
		} else if (State == 2) {
			rank = b;
			// Levels above FREE need isSms 1; otherwise billing index 0 is requested and State
			// stays 2.
			if (rank <= FREE || isSms == 1) {
				toLoading();
			} else {
				SystemActivity.activity.buy(0);
			}
		} else {
			SystemActivity.activity.buy(b);
		}
	}

	public void paint(Canvas canvas, Paint paint) {
		paint.setColor(Color.WHITE);
		if (State == 3) {
			canvas.drawText("加载中 第" + rank + "关", 330, 270, paint);
			paint.setColor(Color.GRAY);
			canvas.drawRect(150, 300, 650, 330, paint);
			paint.setColor(Color.GREEN);
			// load 0-100 times 5 covers 0-500 px, the full gray bar from 150 to 650.
			canvas.drawRect(150, 300, 150 + load * 5, 330, paint);
		} else if (State == 4) {
			canvas.drawText("第" + rank + "关", 370, 200, paint);
		}
		int[][] bs = buttons();
		for (int i = 0; i < bs.length; i++) {
			int[] r = bs[i];
			// Same unlock rule as handleKey, since a RANK index equals its level number.
			boolean locked = State == 2 && i > FREE && isSms == 0;
			paint.setColor(locked ? Color.GRAY : Color.rgb(46, 158, 62));
			canvas.drawRect(r[0], r[1], r[0] + r[2], r[1] + r[3], paint);
			paint.setColor(locked ? Color.WHITE : Color.BLACK);
			canvas.drawText(label(i), r[0] + 10, r[1] + r[3] / 2 + 7, paint);
		}
	}
}
