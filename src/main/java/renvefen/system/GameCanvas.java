/*
 * Runs the game on its own thread, drawing to a surface: each pass of the loop runs cycle on the
 * main canvas, paints it, then sleeps out the rest of the frame. The game works in an 800 by 480
 * space, with drawing scaled up to the screen and touches scaled down into it. surfaceCreated
 * starts the loop and surfaceDestroyed stops and joins it, while SystemActivity shares sound state
 * with the loop through static fields.
 */
package renvefen.system;

import android.app.KeyguardManager;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import youou.common.SoundPlayer;
import youou.game.MainCanvas;

public class GameCanvas extends SurfaceView implements SurfaceHolder.Callback,
		Runnable {
	private Thread th; // 声明一条线程
	private SurfaceHolder sfh;
	public Canvas canvas;
	public static Context ccontext;
	public static Paint paint;
	public static volatile boolean bRunning;

	public static boolean isBack = false;
	public static int SCREEN_WIDTH;
	public static int SCREEN_HEIGHT;
	public final static int GameW = 800;
	public final static int GameH = 480;
	public static int pointX, pointY, TouchE;

	float scalew;
	float scaleh;
	

	public static MainCanvas maincanvas;//主Canvas
	public static GameCanvas myGameCanvas;//自身
	/**
	 * Publishes itself and its context through static fields, and sets up sound before building
	 * the main canvas.
	 */
	public GameCanvas(Context context) {
		super(context);
		ccontext = context;
		myGameCanvas=this;
		sfh = this.getHolder();
		sfh.addCallback(this);
		paint = new Paint();
		paint.setTextSize(20);
		paint.setAntiAlias(true);// 设置画笔的锯齿效果
		SoundPlayer.init(context);
		SoundPlayer.initMusic(0);
		SoundPlayer.initSound();
	
		maincanvas = new MainCanvas(context);

		this.setFocusable(true);
		SCREEN_WIDTH = getResources().getDisplayMetrics().widthPixels;
		SCREEN_HEIGHT = getResources().getDisplayMetrics().heightPixels;

		// For a 1280 by 720 display this gives 1.6 and 1.5.
		scalew = SCREEN_WIDTH / (float) GameW;
		scaleh = SCREEN_HEIGHT / (float) GameH;
	}

	public void run() {
		while (bRunning) {
			long startTime = System.currentTimeMillis();
			logic();
			myDraw();
			KeyguardManager mKeyguardManager = (KeyguardManager) ccontext
					.getSystemService(Context.KEYGUARD_SERVICE);
			// If the lock screen held sound back at resume, the loop turns sound on again once the
			// lock is gone, and only when music is enabled.
			if (!mKeyguardManager.inKeyguardRestrictedInputMode()
					&& SystemActivity.isSoundDeferred) {
				SystemActivity.isSoundDeferred = false;
				if (SystemActivity.isMusic) {
					SoundPlayer.setMusicSt(true);
					SoundPlayer.setSoundSt(true);
				}
			}
			long endTime = System.currentTimeMillis();
			long diffTime = endTime - startTime;
			try {
				// A 4 ms frame sleeps 6 ms, while a frame of 10 ms or more starts the next one at
				// once.
				if (diffTime < MILLIS_PER_UPDATE) {
					Thread.sleep(MILLIS_PER_UPDATE - diffTime);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	public static int MILLIS_PER_UPDATE = 10;

	private void logic() {
		// Clears the touch and back flags at the start of every frame; touches reach the game
		// through handleKey in onTouchEvent as they happen.
		TouchE = 0;
		isBack = false;
		maincanvas.cycle();

	}

	public void myDraw() {
		
		try {
			canvas = sfh.lockCanvas();
			if (canvas != null) {
				// Scaling first lets the main canvas draw in game coordinates; drawing errors are
				// dropped so the loop keeps running.
				canvas.scale(scalew, scaleh);
				canvas.drawColor(Color.BLACK);

				maincanvas.paint(canvas, paint);
			}
		} catch (Exception e) {
		} finally {
			if (canvas != null)
				sfh.unlockCanvasAndPost(canvas);
		}
	}

	public boolean onTouchEvent(MotionEvent event) {
		// With scales of 1.6 and 1.5, a touch at 640,360 becomes 400,240 in game space.
		pointX = (int) (event.getX() / scalew);
		pointY = (int) (event.getY() / scaleh);
		int action = event.getAction();
		if (action == MotionEvent.ACTION_DOWN) {
			TouchE = 1;
		}
		if (action == MotionEvent.ACTION_UP) {
			TouchE = 2;
		}
		if (action == MotionEvent.ACTION_MOVE) {
			TouchE = 3;
		}
		maincanvas.handleKey();
		return true;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		SCREEN_WIDTH = this.getWidth();
		SCREEN_HEIGHT = this.getHeight();
		// This must be set before start, or run would exit at once.
		bRunning = true;
		th = new Thread(this);
		th.start();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		bRunning = false;
		// Retries the join until the loop thread has ended, so nothing draws on the surface after
		// this returns.
		while (true) {
			try {
				th.join();
				break;
			} catch (InterruptedException e) {
			}
		}
	}

}
