/*
 * Starts a looping alarm-stream sound for a URI and returns a handle that can stop it and put the
 * alarm volume back. playRingtone first tries a MediaPlayer with the stream at maximum and a
 * per-player gain. On any exception it falls back to a system Ringtone whose loudness is set on
 * the stream itself. Both handles extend BaseRingtoneInterface, which keeps the alarm volume read
 * before playback so that restoreVolume can write it back after stopPlaying.
 */
package com.quavonex.androidtimer;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

public class RingtoneHelper {
	
	public static IEndRingtoneInterface playRingtone(Context ctx, Uri ringtoneUri, int volumePercentage) {
		
		BaseRingtoneInterface bri;
		MediaPlayer mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
		// Read before anything is raised, so that a failure further on still restores it.
		AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
		int previousVolume = am.getStreamVolume(AudioManager.STREAM_ALARM);
		
		try {
			Log.d("RingtoneHelper", "preSetDataSource");
			mediaPlayer.setDataSource(ctx, ringtoneUri);
			mediaPlayer.setLooping(true);
			
			// With the stream at its maximum, the player gain set below is the only scaling. If a
			// later step fails, the fallback overwrites this stream level.
			am.setStreamVolume(AudioManager.STREAM_ALARM, am.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0);						
			
			Log.d("RingtoneHelper", "preSetVolume" + volumePercentage);

			// Maps the percentage onto a logarithmic player gain: 90 gives 1 - log 10 / log 100 =
			// 0.5, and 0 gives 0.
			float volume = (float) (1. - Math.log(100 - volumePercentage) / Math.log(100));

			Log.d("RingtoneHelper", "preSetVolume - 2");
			mediaPlayer.setVolume(volume, volume);
			Log.d("RingtoneHelper", "prePrepare");
			mediaPlayer.prepare();
			Log.d("RingtoneHelper", "postPrepare");
			mediaPlayer.start();
			
			bri = new MediaPlayerRingtoneInterface(mediaPlayer, previousVolume);
			
			
		}
		catch(Exception e) {
			e.printStackTrace();
			mediaPlayer.release();
			Log.d("RingtoneHelper", "Switching to Ringtone");
			
			Ringtone mRingtoneToPlay = RingtoneManager.getRingtone(ctx, ringtoneUri);
			mRingtoneToPlay.setStreamType(AudioManager.STREAM_ALARM);
			mRingtoneToPlay.play();

			// On this path the stream level carries the percentage, truncated: a maximum of 7 at
			// 50% gives 3.
			am.setStreamVolume(AudioManager.STREAM_ALARM, (int)(am.getStreamMaxVolume(AudioManager.STREAM_ALARM) * (volumePercentage/100f)), 0);
			
			bri = new RingtoneInterface(mRingtoneToPlay, previousVolume);
		}
		return bri;
	}
	
	
	public static interface IEndRingtoneInterface {
		public void stopPlaying();

		public void restoreVolume(Context ctx);
		public boolean isPlaying();
	}
	
	private static abstract class BaseRingtoneInterface implements IEndRingtoneInterface {
		private int previousVolume;
		public BaseRingtoneInterface(int previousVolume) {
			this.previousVolume = previousVolume;
		}
		
		public void restoreVolume(Context ctx) {
			AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
			am.setStreamVolume(AudioManager.STREAM_ALARM, previousVolume, 0);		
		}
	}
	
	private static class MediaPlayerRingtoneInterface extends BaseRingtoneInterface { 
		
		private MediaPlayer mMediaPlayer;
		
		public MediaPlayerRingtoneInterface(MediaPlayer mediaPlayer, int previousVolume) {
			super(previousVolume);
			mMediaPlayer = mediaPlayer;
		}
		public void stopPlaying() {
			mMediaPlayer.stop();
			// The player is released after stopping, so isPlaying must not be called on this
			// handle afterwards.
			mMediaPlayer.release();
		}

		public boolean isPlaying() {
			return mMediaPlayer.isPlaying();
		}
	}
	
	private static class RingtoneInterface extends BaseRingtoneInterface {
		
		private Ringtone mRingtone;

		public RingtoneInterface(Ringtone ringtone, int previousVolume) {
			super(previousVolume);
			mRingtone = ringtone;
			
		}
		public void stopPlaying() {
			mRingtone.stop();
		}

		public boolean isPlaying() {
			return mRingtone.isPlaying();
		}
	}
}
