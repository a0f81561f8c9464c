/*
 * Wraps a SoundPool that plays on the music stream with up to 4 streams. addSound loads a sound
 * resource and maps a caller-chosen index to the returned sample id, and the play methods look
 * that index up. An index must be added before it is played, or unboxing the missing map value
 * throws NullPointerException.
 */
package com.dallenor.hundredtoone.sound;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.HashMap;

public class SoundManager {
	private SoundPool mSoundPool;
	private AudioManager mAudioManager;
	private Context mContext;
	private HashMap<Integer, Integer> mSoundPoolMap;

	public SoundManager(Context theContext) {
		mContext = theContext;
		mSoundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
		mSoundPoolMap = new HashMap<Integer, Integer>();
		mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
	}

	public void playSound(int theIndex) {
		// Volume is the ratio of current to maximum music volume; for example, 7 of 15 gives about
		// 0.47 on both channels.
		float streamVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		streamVolume = streamVolume / mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		mSoundPool.play(mSoundPoolMap.get(theIndex), streamVolume, streamVolume, 1, 0, 1f);
	}

	public void playLoopedSound(int theIndex) {
		float streamVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		streamVolume = streamVolume / mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// A loop count of -1 makes SoundPool repeat the sound endlessly.
		mSoundPool.play(mSoundPoolMap.get(theIndex), streamVolume, streamVolume, 1, -1, 1f);
	}

	public void stop(int theIndex) {
		mSoundPool.stop(mSoundPoolMap.get(theIndex));
	}

	public void setOnCompleteListener(SoundPool.OnLoadCompleteListener listener) {
		mSoundPool.setOnLoadCompleteListener(listener);
	}

	public void addSound(int Index, int SoundID) {
		mSoundPoolMap.put(Index, mSoundPool.load(mContext, SoundID, 1));
	}
}
