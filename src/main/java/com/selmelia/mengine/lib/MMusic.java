/*
 * Manages looping background music with one MediaPlayer per file path, held in a static map. The
 * engine addresses each player by that path; an unknown path makes every call a no-op, or makes a
 * getter return 0 or false. createBackgroundPlayer prepares the file immediately, the play, pause
 * and stop calls then drive it, and destroyBackgroundPlayer releases it. hasFocus starts false, so
 * nothing plays until onEnterForeground; onEnterBackground and onEnterForeground pause and resume
 * around app focus. The isPaused flag decides whether the next play resumes the player or restarts
 * it.
 */
package com.selmelia.mengine.lib;

import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;

public class MMusic {

	/**
	 * Key is the exact path string given to createBackgroundPlayer; other calls must use the same
	 * string.
	 */
	private static HashMap<String, MEnginePlayer> players = new HashMap<String, MMusic.MEnginePlayer>();
	/**
	 * While false, play requests are dropped, not queued, and the engine must call play again
	 * after onEnterForeground.
	 */
	private static boolean hasFocus = false;

	private static class MEnginePlayer {
		public MediaPlayer mediaPlayer;
		public float volume;
		/**
		 * Set by any pause, whether from the engine or from onEnterBackground; cleared by resume,
		 * stop and foreground resume.
		 */
		public boolean isPaused;
		public boolean isBackgroundPaused;
		public String filePath;

		/**
		 * Volume starts at full, 1.0, and both pause flags start false.
		 */
		public MEnginePlayer(String pFilename) {
			this.mediaPlayer = new MediaPlayer();
			this.filePath = pFilename;
			this.volume = 1.0f;
			this.isPaused = false;
		}
	}
	
	private MMusic() { };

	public static void createBackgroundPlayer(String fullPathName)
	{		
		MEnginePlayer newMEnginePlayer = new MEnginePlayer(fullPathName);
		// The new player is prepared before it replaces the old map entry.
		initMediaPlayer(newMEnginePlayer);

		// A player made before for the same path is released, not left behind.
		if(players.containsKey(fullPathName)) {
			players.get(fullPathName).mediaPlayer.release();
		}
		
		players.put(fullPathName, newMEnginePlayer);
	}

	public static void destroyBackgroundPlayer(String fullPathName)
	{
		if(!players.containsKey(fullPathName)) {
			return;
		}
		
		MEnginePlayer enginePlayer = players.get(fullPathName);

		// The player is stopped, and then after a 50 ms sleep on the calling thread it is released
		// and removed; an interruption is printed and the release still happens.
		enginePlayer.mediaPlayer.stop();
		try {
			Thread.sleep(50);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		enginePlayer.mediaPlayer.release();
		players.remove(fullPathName);
	}
	
	public static void playBackgroundMusic(String fullPathName, float volume, float offset) {
		
		// Dropped while the app is in the background, and the stored volume is left unchanged.
		if(!hasFocus) {
			return;
		}

		if(players.containsKey(fullPathName) == false) {
			return;
		}
		
		// The volume is stored before playback is attempted, so it stays even if starting fails.
		players.get(fullPathName).volume = volume;

		MediaPlayer mediaPlayer = players.get(fullPathName).mediaPlayer;

		// A paused player resumes from its current position and ignores offset. Otherwise the
		// player is reset and prepared again, then seeks to offset converted from seconds to
		// milliseconds, e.g. 2.5 becomes 2500. A player left unprepared (a missing or unreadable
		// file) throws IllegalStateException; it is ignored and nothing plays.
		try
		{
			if(players.get(fullPathName).isPaused) {

				players.get(fullPathName).isPaused = false;

			} else {

				initMediaPlayer(players.get(fullPathName));

				mediaPlayer.seekTo((int)(offset * 1000));

			}

			if(mediaPlayer.isPlaying() == false) {
				mediaPlayer.setLooping(true);
				mediaPlayer.setVolume(volume, volume);
				mediaPlayer.start();
			}
		}
		catch (IllegalStateException e)
		{
			e.printStackTrace();
		}
	}

	public static void stopBackgroundMusic(String fullPathName) {

		if(players.containsKey(fullPathName)) {
			MediaPlayer mp = players.get(fullPathName).mediaPlayer;
			mp.stop();
			// A stopped player is prepared again by the next playBackgroundMusic.
			players.get(fullPathName).isPaused = false;
		}
	}

	public static void pauseBackgroundMusic(String fullPathName) {

		if(players.containsKey(fullPathName)) {
			MediaPlayer mp = players.get(fullPathName).mediaPlayer;
			// Only a playing player is paused and marked, so pausing a stopped or already paused
			// player leaves isPaused as it was.
			if(mp.isPlaying()) {
				mp.pause();
				players.get(fullPathName).isPaused = true;
			}
		}
	}

	public static void setBackgroundVolume(String fullPathName, float volume)	{

		// Clamps to 0 through 1, e.g. 1.4 becomes 1.0 and -0.2 becomes 0; the clamped value is
		// stored only for a known path.
		float playerVolume = volume;
		if( playerVolume > 1.0f )  {
			playerVolume = 1.0f;
		}

		if( playerVolume < 0.0f )  {
			playerVolume = 0;
		}

		if(players.containsKey(fullPathName)) {

			MediaPlayer mp = players.get(fullPathName).mediaPlayer;

			mp.setVolume(playerVolume, playerVolume);

			players.get(fullPathName).volume = playerVolume;
		}
	}

	public static float getBackgroundVolume(String fullPathName) {

		float volume = 0.0f;

		if(players.containsKey(fullPathName)){
			volume = players.get(fullPathName).volume;
		}

		return volume;
	}

	public static float getBackgroundMusicLength(String fullPathName) {

		float duration = 0.0f;

		if(players.containsKey(fullPathName)) {
			MediaPlayer mp = players.get(fullPathName).mediaPlayer;
			// MediaPlayer reports milliseconds, e.g. 2500 for 2.5 s, unlike the offset that
			// playBackgroundMusic takes in seconds.
			duration = mp.getDuration();
		}

		return duration;
	}

	public static float getBackgroundMusicPosition(String fullPathName) {

		float currentPosition = 0.0f;

		if(players.containsKey(fullPathName)) {
			MediaPlayer mp = players.get(fullPathName).mediaPlayer;
			// Also in milliseconds.
			currentPosition = mp.getCurrentPosition();
		}

		return currentPosition;
	}

	public static boolean isBackgroundMusicPlayingJNI(String fullPathName) {

		boolean isPlaying = false;
		
		if(players.containsKey(fullPathName)) {
			MediaPlayer mp = players.get(fullPathName).mediaPlayer;
			isPlaying = mp.isPlaying();
		}
		
		return isPlaying;
	}
	
	/**
	 * Only players paused here are marked isBackgroundPaused, so onEnterForeground resumes just
	 * those and not the ones the engine paused. An IllegalStateException from one player is
	 * ignored and the loop goes on.
	 */
	public static void onEnterBackground() {

		hasFocus = false;

		if(players.isEmpty() == false) {
			for(MEnginePlayer mp:players.values()){
				try
				{
					if(mp != null)
					{
						if(mp.mediaPlayer != null)
						{
							if(mp.mediaPlayer.isPlaying())
							{
								mp.mediaPlayer.pause();
								mp.isPaused = true;
								mp.isBackgroundPaused = true;
							}
						}
					}
				}
				catch (IllegalStateException e)
				{}
			}
		}
	}

	public static void onEnterForeground() {

		// Set first, so play calls made after this point are accepted again.
		hasFocus = true;

		if(players.isEmpty() == false) {
			for(MEnginePlayer mp:players.values())
			{
				try
				{
					if(mp.mediaPlayer.isPlaying() == false && mp.isBackgroundPaused)
					{
						mp.mediaPlayer.start();
						mp.isPaused = false;
						mp.isBackgroundPaused = false;
					}
				}
				catch (IllegalStateException e)
				{}
			}
		}
	}

	/**
	 * reset returns the player to idle so it can take a data source again; this runs both on
	 * creation and on every restart from playBackgroundMusic.
	 */
	private static void initMediaPlayer(MEnginePlayer enginePlayer)	{

		String filePath = enginePlayer.filePath;		
		MediaPlayer mp = enginePlayer.mediaPlayer;
		mp.reset();

		try {

			// The path of music file is absolute path
			if(filePath.startsWith("/")) {
				// A path starting with a slash is opened as a file; any other path is opened as an
				// asset, whose start offset and length select its bytes within the package.
				FileInputStream fis = new FileInputStream(filePath);
				mp.setDataSource(fis.getFD());
				fis.close();
			} else {
				AssetFileDescriptor assetFileDescriptor = MEngineHelper.getContext().getAssets().openFd(filePath);
				mp.setDataSource(assetFileDescriptor.getFileDescriptor(), assetFileDescriptor.getStartOffset(), assetFileDescriptor.getLength());
				assetFileDescriptor.close();
			}

			mp.prepare();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
	}
}
