/*
 * Plays app assets on named channels, sending short effects through one shared SoundPool and
 * background music through a separate MediaPlayer per channel. Each JSCall entry point looks up or
 * lazily creates a Player in the channels map, and the first file loaded on a channel stays bound
 * to it. Two mute flags, combined by muted(), make every player use an effective volume of 0 while
 * remembering the requested volume. SoundPool reports loading asynchronously, so a SoundPoolPlayer
 * ignores playback calls until the load listener marks it loaded. release() tears everything down,
 * and the next call builds a new pool.
 */
package com.evdero.stackthree;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;
import android.util.Log;
import android.util.SparseArray;

import java.io.IOException;
import java.util.HashMap;

import com.evdero.baseutils.JSCall;

/**
 * Utility methods for playing Sounds via the SoundPool and MediaPlayer frameworks
 */

public class Sound {
	
	private static String TAG = "Sound";
	/**
	 * Set and cleared by muteAll and unmuteAll; systemMute below is driven by muteAudio and
	 * unmuteAudio, and either one alone silences output.
	 */
	private static boolean engineMute;
	private static boolean systemMute;
	/**
	 * Cleared only by muteAudio, so play() is blocked then, while muteAll still lets new sounds
	 * start at volume 0.
	 */
	private static boolean playSounds = true;

	private static SoundPool soundPool;

	/**
	 * Keyed by the sound ID that SoundPool.load returns, so the load-complete listener can find
	 * the player to mark ready.
	 */
	private static final SparseArray<SoundPoolPlayer> soundPoolPlayers = new SparseArray<>();
	/**
	 * Keyed by channel name; a later play with a different file on an existing channel reuses the
	 * player and its original sound.
	 */
	private static final HashMap<String, Player> channels = new HashMap<>();

	/**
	 * Created on first use with room for 16 simultaneous streams; the listener is attached once
	 * here, so a pool built any other way would never mark players loaded.
	 */
	private static SoundPool getSoundPool() {
		if (soundPool == null) {

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				final AudioAttributes audioAttributes = new AudioAttributes.Builder()
						.setUsage(AudioAttributes.USAGE_GAME)
						.build();

				soundPool = new SoundPool.Builder()
						.setAudioAttributes(audioAttributes)
						.setMaxStreams(16)
						.build();

			} else {
				soundPool = new SoundPool(16, AudioManager.STREAM_MUSIC, 0);
			}

			soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
				@Override
				public void onLoadComplete(SoundPool soundPool, int soundId, int status) {
					SoundPoolPlayer player = soundPoolPlayers.get(soundId);
					if (player != null) player.setLoaded();
				}
			});

		}
		return soundPool;
	}
	
	public static void muteAll() {
		engineMute = true;
		// autoPause covers only SoundPool streams; MediaPlayer channels keep running and are
		// silenced by adjustVolumes instead.
		getSoundPool().autoPause();
		adjustVolumes();
	}
	
	public static void unmuteAll() {
		engineMute = false;
		// SoundPool streams stay paused while the other mute is still set.
		if (!muted()) getSoundPool().autoResume();
		adjustVolumes();
	}

	/**
	 * Passing each MediaPlayer its own stored volume makes setVolume recompute the effective level
	 * against the current mute flags, giving 0 while muted and the stored value after.
	 */
	private static void adjustVolumes() {
		for (Player player : channels.values()) {
			if (player instanceof MediaPlayerPlayer) {
				player.setVolume(player.getVolume());
			}
		}
	}

	static boolean muted() {
		return systemMute || engineMute;
	}

	public static void muteAudio() {
		systemMute = true;
		getSoundPool().autoPause();
		adjustVolumes();
		// Besides silencing, this blocks new plays and pauses playing music, recording which
		// players were playing.
		playSounds = false;
		flipBackgroundMusic(true);
	}

	public static void unmuteAudio() {
		systemMute = false;
		if (!muted()) getSoundPool().autoResume();
		adjustVolumes();
		playSounds = true;
		// Restarts only music that was playing when muteAudio paused it.
		flipBackgroundMusic(false);
	}

	private static void flipBackgroundMusic(boolean mute) {
		for (Player player : channels.values()) {
			if (player instanceof MediaPlayerPlayer) {
				((MediaPlayerPlayer)player).flipBackgroundMusic(mute);
			}
		}
	}

	/**
	 * Returns the cached player or builds one from the asset. On an open or prepare failure it
	 * returns null and caches nothing, so the next call retries. A fresh SoundPoolPlayer is not
	 * loaded yet, so a play right after first loading is dropped.
	 */
	private static Player getSound(Activity activity, String channel, String file, boolean isBackgroundMusic) {
		Player player = channels.get(channel);

		if (player == null) {
			// If not preloaded, load it in now
			try {
				AssetFileDescriptor afd = activity.getAssets().openFd(file);

				if (isBackgroundMusic) {
					MediaPlayer sound = new MediaPlayer();

					sound.setAudioStreamType(AudioManager.STREAM_MUSIC);

					try {
						sound.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
						sound.prepare();
						player = new MediaPlayerPlayer(sound);
					} catch (IOException e) {
						e.printStackTrace();
					}

				} else {
					SoundPool pool = getSoundPool();
					int sound = pool.load(afd, 0);
					SoundPoolPlayer soundPoolPlayer = new SoundPoolPlayer(pool, sound);
					soundPoolPlayers.put(sound, soundPoolPlayer);
					player = soundPoolPlayer;
				}

				// Only a MediaPlayer whose prepare failed leaves player null here.
				if (player != null) {
					channels.put(channel, player);
				}
				// MediaPlayer and SoundPool keep their own copy of the descriptor.
				afd.close();

			} catch (IOException e) {
				Log.w(TAG, "Error loading audio asset: " + e.getLocalizedMessage());
				e.printStackTrace();
			}

		}
		return player;
	}
	
	/**
	 * Loading the channel ahead of time gives SoundPool time to finish decoding before the first
	 * play.
	 */
	public static void preload(JSCall call, Activity activity){
		final String channel = call.getString("channel", "");
		final String file = call.getString("file", "");

		final boolean isBackgroundMusic = call.getBool("isbackgroundmusic", false);

		getSound(activity, channel, file, isBackgroundMusic);

	}
	
	public static void play(JSCall call, Activity activity) {
		if(!playSounds){
			return;
		}
		final String channel = call.getString("channel", "");
		final String file = call.getString("file", "");
		final boolean isLoop = call.getBool("loop", false);

		final boolean isBackgroundMusic = call.getBool("isbackgroundmusic", false);
		// Defaults to full volume, 1.0, when the call has no volume.
		final float userVolume = call.getFloat("volume", 1.0f);

		Log.e(TAG, "play, channel: " + channel + " isbg: " + isBackgroundMusic);

		Player player = getSound(activity, channel, file, isBackgroundMusic);

		if (player != null) {
			player.play(isLoop, userVolume);
		}
	}
	
	public static void stop(JSCall call) {
		String channel = call.getString("channel", "");
		Player player = channels.get(channel);
		
		if (player != null) {
			player.stop();
		}
	}

	public static void pause(JSCall call){

		final String channel = call.getString("channel", "");
		// true pauses the channel and false resumes it; a missing key means pause.
		final boolean stopState = call.getBool("state", true);
		Player player = channels.get(channel);

		if (player != null) {
			if (stopState) {
				player.pause();
			} else {
				player.resume();
			}
		}
		
	}
	
	public static void pauseAll(JSCall call){

		// The isbackgroundmusic flag picks one kind: false acts only on SoundPool channels, true
		// only on MediaPlayer channels.
		final boolean stopState = call.getBool("state", true);
		final boolean isBackgroundMusic = call.getBool("isbackgroundmusic", false);
		Log.e(TAG, "pauseall, isBackgroundMusic: " + isBackgroundMusic);

		// Apply to every loaded sound of the requested kind
		for (Player player : channels.values()) {
			if(player instanceof SoundPoolPlayer && !isBackgroundMusic){
				if (stopState) {
					player.pause();
				} else {
					player.resume();
				}

			} else if(player instanceof MediaPlayerPlayer && isBackgroundMusic){
				if (stopState) {
					player.pause();
				} else {
					player.resume();
				}
			}

		}

	}
	
	public static void setVolume(JSCall call) {
		String channel = call.getString("channel", "");
		float userVolume = call.getFloat("volume", 1.0f);
		Player player = channels.get(channel);
		
		if (player != null) {
			// The value is stored even on an unloaded SoundPoolPlayer, but its next play replaces
			// it with that call's volume.
			player.setVolume(userVolume);
		}
	}

	
	
	public static void release() {
		for (Player player : channels.values()) {
			if (player != null) player.release();

		}
		channels.clear();

		// Clearing the ID map and nulling the pool makes getSoundPool build a fresh pool with its
		// listener on the next use.
		soundPoolPlayers.clear();
		if (soundPool != null) soundPool.release();
		soundPool = null;
	}

	private interface Player {
		void play(boolean isLoop, float userVolume);
		void stop();
		void pause();
		void resume();
		void setVolume(float userVolume);
		float getVolume();
		void release();
	}

	private static class SoundPoolPlayer implements Player {
		private final SoundPool soundPool;
		private boolean loaded = false;
		private float userVolume = 0;
		private final int soundId;
		/**
		 * The stream last started by SoundPool.play; -1 means nothing has played yet.
		 */
		private int streamId = -1;

		SoundPoolPlayer(SoundPool soundPool, int soundId) {
			this.soundPool = soundPool;
			this.soundId = soundId;
		}

		public void setLoaded() {
			loaded = true;
		}

		@Override
		public void play(boolean isLoop, float userVolume) {
			if (loaded) {
				// Stopping the previous stream makes a replay restart the sound instead of
				// layering a second copy.
				soundPool.stop(streamId);

				this.userVolume = userVolume;
				// The requested volume is kept, so a later setVolume after unmuting can restore
				// it.
				float volume  = (muted()) ? 0 : this.userVolume;

				// A loop count of -1 repeats forever and 0 plays once; priority is 0 and the rate
				// is normal, 1.0.
				this.streamId = soundPool.play(
						soundId,
						volume,
						volume,
						0,
						(isLoop) ? -1 : 0,
						1.0f);
			}
		}

		@Override
		public void stop() {
			if(loaded) {
				soundPool.stop(streamId);
			}
		}

		@Override
		public void pause() {
			if(loaded) {
				soundPool.pause(streamId);
			}
		}

		@Override
		public void resume() {
			if(loaded) soundPool.resume(streamId);
		}

		@Override
		public void setVolume(float userVolume) {
			this.userVolume = userVolume;
			if(loaded) {
				final float volume = (muted()) ? 0 : this.userVolume;

				soundPool.setVolume(streamId, volume, volume);
			}
		}

		@Override
		public float getVolume() {
			return userVolume;
		}

		@Override
		public void release() {
			//nothing to do
		}
	}

	private static class MediaPlayerPlayer implements Player {
		private final MediaPlayer player;
		private boolean isLooping;
		private boolean wasPlaying = false;
		private float userVolume = 0;
		private int timeWhenPaused = -1;

		MediaPlayerPlayer(MediaPlayer player) {
			this.player = player;
		}

		@Override
		public void play(boolean isLoop, float userVolume) {
			isLooping = isLoop;
			// A replay while already playing rewinds to the start.
			if (player.isPlaying()) {
				player.pause();
				player.seekTo(0);
			}

			player.setLooping(isLoop);
			this.userVolume = userVolume;
			setVolume(this.userVolume);

			player.start();
		}

		@Override
		public void stop() {
			// Stopping is a pause plus a rewind, so the MediaPlayer stays prepared and start() can
			// play it again.
			if (player.isPlaying()) {
				player.pause();
				player.seekTo(0);
			}
		}

		@Override
		public void pause() {
			// The position must be read before stop() rewinds it to 0; resume seeks back to it.
			timeWhenPaused = player.getCurrentPosition();
			stop();
		}

		@Override
		public void resume() {
			// Looping and volume are reapplied, so a mute change made while paused takes effect on
			// resume.
			player.setLooping(isLooping);
			setVolume(userVolume);

			player.seekTo(timeWhenPaused);
			player.start();
		}

		@Override
		public void setVolume(float userVolume) {
			this.userVolume = userVolume;
			float volume  = (muted()) ? 0 : this.userVolume;

			player.setVolume(volume, volume);
		}

		@Override
		public float getVolume() {
			return userVolume;
		}

		void flipBackgroundMusic(boolean mute) {
			if (mute) {
				// Whether the music was playing at mute time is recorded, so unmuting restarts
				// only music that muting itself paused.
				wasPlaying = player.isPlaying();
				if (wasPlaying) {
					player.pause();
				}

			} else {
				if (wasPlaying) {
					player.start();
				}
			}
		}

        @Override
        public void release() {

			if(player!=null){
                player.release();
            }

        }
    }

}
