/*
 * Keeps app-wide audio in statics. init must run first, because initMusic and initSound both read
 * the stored Context. initMusic builds one looping background MediaPlayer from MUSIC. initSound
 * loads every SOUNDS resource into a single SoundPool and maps each resource id to its pool id,
 * which playSound looks up while the sound switch is on.
 */
package youou.common;

import java.util.HashMap;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

import renvefen.system.R;

public class SoundPlayer {
	static Context context;
	public static MediaPlayer music;
	public static SoundPool soundPool;
	static boolean soundSt;
	static final int[] MUSIC = { R.raw.bg };
	static final int[] SOUNDS = { R.raw.fail, R.raw.get, R.raw.key, R.raw.move, R.raw.moverail,
			R.raw.opening_sound, R.raw.rote, R.raw.shop, R.raw.success };
	static HashMap<Integer, Integer> soundIds = new HashMap<Integer, Integer>();

	public static void init(Context c) {
		context = c;
	}

	public static void initMusic(int index) {
		music = MediaPlayer.create(context, MUSIC[index]);
		music.setLooping(true);
	}

	public static void initSound() {
		soundPool = new SoundPool(SOUNDS.length, AudioManager.STREAM_MUSIC, 0);
		for (int id : SOUNDS) {
			soundIds.put(id, soundPool.load(context, id, 1));
		}
	}

	public static void setMusicSt(boolean on) {
		if (on) {
			music.start();
		} else {
			music.pause();
		}
	}

	public static void setSoundSt(boolean on) {
		soundSt = on;
	}

	public static void playSound(int id) {
		if (soundSt) {
			// A resource id missing from soundIds unboxes null here and throws.
			soundPool.play(soundIds.get(id), 1, 1, 0, 0, 1);
		}
	}
}
