/*
 * Hosts the game view as a fullscreen activity and ties it to the billing service and the sound
 * player. The first creation sets up billing and builds the view, and later creations move that
 * same view into the new window. Pause turns sound off and resume turns it back on, handing that
 * to the game loop while the lock screen shows. The back key opens the billing service's exit
 * prompt, and buy starts a purchase whose callback grants the item and saves the game.
 */
package renvefen.system;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Process;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.Toast;

import cn.cmgame.billing.api.GameInterface;
import cn.cmgame.billing.api.GameInterface.GameExitCallback;
import cn.cmgame.billing.api.GameInterface.IPayCallback;

import youou.common.SoundPlayer;
import youou.game.MainCanvas;

public class SystemActivity extends Activity{
	public static GameCanvas canvas;
	public static SystemActivity activity;
	/**
	 * isMusic is read from the billing service once, and isSoundDeferred is set on resume and
	 * cleared by the game loop.
	 */
	public static boolean isMusic=true,isSoundDeferred=false;
	public static int payIndex=0; 
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity =this;
		this.getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN,  
				LayoutParams.FLAG_FULLSCREEN); 
		// Must come before setContentView, which fixes the window features.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The game view is static, so a recreated activity reuses the running game instead of
		// initializing billing and sound again; it holds the application context, not an activity,
		// and moves from the old window to this one.
		if (canvas==null) {
			GameInterface.initializeApp(this);
			isMusic=GameInterface.isMusicEnabled();
			canvas=new GameCanvas(getApplicationContext());
		}else {
			((ViewGroup) canvas.getParent()).removeView(canvas);
		}
		setContentView(canvas);
	}
	
	
	@Override
	public void onPause() {
		
		super.onPause();
		isPaused=true;
		if (SystemActivity.isMusic) {
			SoundPlayer.setMusicSt(false);
			SoundPlayer.setSoundSt(false);		}
		// In main canvas state 4 the game is sent back to its menu, both here and on resume.
		if (GameCanvas.maincanvas.State==4) {
			MainCanvas.game.toMenu();
		}
		
	}
	static boolean isPaused=false;
	@Override
	public void onResume() {
		super.onResume();
		
		KeyguardManager mKeyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);  
		// While the lock screen is up, sound stays off and the game loop turns it on once the lock
		// is gone.
		if (mKeyguardManager.inKeyguardRestrictedInputMode()) { 
			isSoundDeferred=true;
		}else {
			// Before the first pause isPaused is false, so sound is only switched back on after a
			// pause.
			if (isMusic&&isPaused) {
				SoundPlayer.setMusicSt(true);
				SoundPlayer.setSoundSt(true);		
			}
		}
		if (GameCanvas.maincanvas.State==4) {
			MainCanvas.game.toMenu();
		}
	}	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back opens the billing service's exit prompt, and the method returns false for every
		// key.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			exitGame();
		}
		return false; 
	}
	
	
	
	public void showExitDialog(){
	AlertDialog.Builder alertDialog=new AlertDialog.Builder(this);
	alertDialog.setTitle("游戏提示");
	alertDialog.setMessage("确定退出游戏?");
	alertDialog.setNegativeButton("返回", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
		}
			});
		alertDialog.setPositiveButton("退出", new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
	        	exit();
	         }
		       });
	alertDialog.show();
}
	public void exit() {
		// Saves before the process is killed; clearing canvas makes a later launch build a fresh
		// view.
		MainCanvas.SaveGame();
		GameCanvas.bRunning=false;
		canvas=null;
		finish();
		Process.killProcess(Process.myPid());
		System.exit(0);
		activity=null;
	}
	
	
	private void exitGame() {
        GameInterface.exit(this, new GameExitCallback() {
               // Runs the same shutdown as exit, reaching the activity through its static field
               // because this code runs in the callback.
               public void onConfirmExit() {
            	   MainCanvas.SaveGame();
          		GameCanvas.bRunning=false;
          		canvas=null;
          		activity.finish();
          		Process.killProcess(Process.myPid());
          		System.exit(0);
          		activity=null;
               }
               public void onCancelExit() {
                       Toast.makeText(activity, "取消退出", Toast.LENGTH_SHORT).show();
               }
       });
}
	/**
	 * Indexes 0 to 3 select billing codes 001 to 004; any other value starts nothing but still
	 * overwrites payIndex.
	 */
	public void buy(int index){
		payIndex=index;
		if (payIndex==0) {
			GameInterface.doBilling(activity, true, false, "001", null, payCallback);
		}else
			if (payIndex==1) {
				GameInterface.doBilling(activity, true, true, "002", null, payCallback);
			}else
				if (payIndex==2) {
					GameInterface.doBilling(activity, true, true, "003", null, payCallback);
				}else
					if (payIndex==3) {
						GameInterface.doBilling(activity, true, true, "004", null, payCallback);
					}
	}
	
	final GameInterface.IPayCallback payCallback = new IPayCallback() {
        // The item is chosen by payIndex when the result arrives, so it must still hold the index
        // given to buy.
        public void onResult(int resultCode, String billingIndex, Object obj) {
            String result = "购买道具：[" + billingIndex + "] ";
            switch (resultCode) {
            // Code 1 means success: index 0 sets isSms to 1 and loads, while 1 to 3 add five to
            // daoju slots 0 to 2, so buy(2) with daoju[1] at 3 leaves 8; every success saves the
            // game.
            case 1:
            	if (payIndex==0) {
            		MainCanvas.isSms=1;
					MainCanvas.game.toLoading();
				}else
				if (payIndex==1) {
					MainCanvas.daoju[0]+=5;
				}else
					if (payIndex==2) {
						MainCanvas.daoju[1]+=5;
					}else
						if (payIndex==3) {
							MainCanvas.daoju[2]+=5;
							
						}
				MainCanvas.SaveGame();
                    result += "成功！";

                    break;
            // Failure, and any other code treated as cancel, send an index 0 purchase to toRank2;
            // item purchases change nothing.
            case 2:
            	result += "失败！";
            	if (payIndex==0) {
            		GameCanvas.maincanvas.toRank2();
				}
                
                break;
            default:
            	result += "取消！";

            	if (payIndex==0) {
            		GameCanvas.maincanvas.toRank2();
				}
                break;
            }

        }
    };

	}
