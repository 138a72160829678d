/*
 * Plays game audio through one of two back ends, chosen per call by the effect flag: short effects
 * go through one shared SoundPool, while other sounds each get their own MediaPlayer, created
 * lazily on first play or first duration query. CreateSound hands out an integer id from GetMagic
 * and files the item in effectMap or soundMap. Every later call looks the item up by that id and
 * the same flag, so passing the wrong flag finds nothing. Effects load asynchronously: the pool's
 * load-complete listener finds the matching EffectItem by sample id and starts any play requested
 * before loading finished. onPause and onResume pause and resume both back ends as well as the
 * base class's delayed queue.
 */
package com.fennenia.framework;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.util.Log;

import java.io.IOException;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SoundManager extends SoundManagerBase{

	/**
	 * Wraps one streamed sound; player stays null until prepare runs, and release hands the player
	 * to ReleaseMediaPlayer and undoes the constructor's soundCount increment.
	 */
	class SoundItem implements MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {
		
		boolean needResume = false;
		String name;
		public MediaPlayer player;
		public int duration;
		boolean completed;
		public SoundItem(String soundFile)
		{
			// Every "caf" in the name becomes "3gp", so a .caf name is looked up as .3gp;
			// PrepareMediaPlayer may then swap the extension for .ogg.
			soundFile = soundFile.replace("caf", "3gp");
			
			duration = 0;
			player = null;
			soundCount++;
			
			name = soundFile;
			completed = false;
		}
		
		void play(boolean loop)
		{
			// The first play creates and prepares the player; later plays reuse it.
			if (player == null)
			  this.prepare();
			completed = false;
			player.setLooping(loop);
			player.start();
		}
		public int getDuration()
		{
		  // A positive duration is cached, and zero means not yet read, so the first call may
		  // create and prepare the player only to query its length.
		  if (duration > 0)
		  {
			  return duration;
		  }
		  else
		  {
			  if (player == null)
				  prepare();
			  duration = player.getDuration();
		      return duration;
		  }
		}
		public boolean playing()
		{
			if (player != null)
			{
				return player.isPlaying();
			}
			else
				return false;
		}
		
		public void stop()
		{
			if (player != null)
			{
					if (player.isPlaying())
					{
						// Seeking to 0 before pausing makes the next play start from the
						// beginning.
						player.seekTo(0);
						player.pause();
                    }
			}				
		}
		public void release()
		{
			if (player != null)
			{
			    SoundManager.this.ReleaseMediaPlayer(player);
			    player = null;
			}
				soundCount--;
		}
		void prepare()
		{
			if (player == null)
			{
				completed = false;
				
				// This item is the listener, so onCompletion can set completed; the prepared and
				// size callbacks do nothing.
				player = SoundManager.this.AllocMediaPlayer();
				player.setOnVideoSizeChangedListener(this);
				player.setOnPreparedListener(this);
				player.setOnCompletionListener  (this);
				
				// Preparation is synchronous, and the returned name is ignored here.
				SoundManager.this.PrepareMediaPlayer(player, name);
			}
			
		}
		public void onPrepared(MediaPlayer mp) {
			
			
		}

		public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
			
			
		}

		@Override
		public void onCompletion(MediaPlayer mp) {
			
			completed = true;
		}
		public void pause() {
			// Only a playing sound is marked, so resume restarts exactly what pause stopped and
			// leaves stopped or finished sounds silent.
			if (this.playing())
			{
				needResume = true;
				player.pause();
			}
			
		}
		public void resume() {
			if (this.needResume)
			{
				player.start();
				this.needResume = false;
			}
			
		}

	}
			 
	/**
	 * Wraps one SoundPool sample: soundId is the sample id that the load-complete listener
	 * matches, and streamId is the last started stream, or 0 when there is none.
	 */
	class EffectItem
	{
		 private int streamId;
		 private int soundId;
		 private boolean loaded;
		 private boolean playOnLoaded;
		 private boolean loop;
		 public EffectItem(String soundFile)
		 {
			 
			 soundFile = soundFile.replace("caf", "3gp");
			 
			 AssetFileDescriptor fileDes = null;
			 try {
				fileDes = SoundManager.this.mAsset.openFd(soundFile);
			} catch (IOException e) {
				Log.e("soundEffect failed to load", soundFile);
			}
			 if (fileDes != null)
			 {
			   // Loading is asynchronous, so loaded stays false until onLoaded runs from the
			   // listener; if the asset cannot be opened, soundId stays 0.
			   soundId = soundPool.load(fileDes, 1);
			   try {
				  fileDes.close();
			   } catch (IOException e) {
			   }
			 }
			 streamId = 0;
			 loaded = false;
			 playOnLoaded = false;
			 loop = false;
			 SoundManager.effectCount++;
		 }
		 
		 public void play(boolean l)
		 {
			 // A looping stream never ends by itself, so it is stopped before its id is replaced.
			 if (loop == true)
			   stop();
			 loop = l;
			 if (loaded == true)
			   streamId = soundPool.play(soundId, 1.0f, 1.0f, 0, l? -1:0, 1.0f);
			 else
			 {
				  // loaded is checked again under the lock that onLoaded takes, so a load
				  // finishing in between cannot drop the request: either the stream starts now, or
				  // playOnLoaded is set before onLoaded reads it.
				  synchronized (this) 
				  {
				      if (loaded == true)
				      {	    
					    streamId = soundPool.play(soundId, 1.0f, 1.0f, 0, l? -1:0, 1.0f);
				      }
					  else
					  {
					    loop = l;
					    playOnLoaded = true;
					  }
			      }
			 }
		 }
		 
		 public void stop()
		 {
			 if (streamId != 0) 
			 {
				 soundPool.stop(streamId);
				 streamId = 0;
			 }
			
		 }
		 
		 public void release()
		 {
			 stop();
			 soundPool.unload(soundId);
			 SoundManager.effectCount--;
		 }
		 public void onLoaded() {
			 synchronized (this) 
			 {
				 loaded = true;
			 }
			 if (playOnLoaded == true)
			 {
				 // Replays the deferred request with the saved loop flag; play now sees loaded
				 // true and starts the stream.
				 play(loop);
				 playOnLoaded = false;
			 }
		}
	}

	/**
	 * effectMap is a concurrent map because the load-complete listener iterates it while ids may
	 * be added or removed.
	 */
	Map<Integer, EffectItem> effectMap;
	Map<Integer, SoundItem> soundMap;
	
	private SoundPool soundPool;
	
	
	static final int CAPACITY_PLAYER  = 15;
	/**
	 * With this at 0, ReleaseMediaPlayer's first test never passes and the cache array is empty,
	 * so every player is released and AllocMediaPlayer always creates a new one.
	 */
	static final int MAX_CACHE_PLAYER = 0;
	int cachedPlayerCount ;
	MediaPlayer[] cachedPlayers;
	
	public MediaPlayer AllocMediaPlayer() {
		MediaPlayer player = null;
		if (cachedPlayerCount > 0)
		{
			player = cachedPlayers[cachedPlayerCount - 1];
			cachedPlayers[cachedPlayerCount - 1] = null;
			cachedPlayerCount -- ;
		}
		if (player == null)
		{
			player = new MediaPlayer();
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			// playerCount counts live players; a player taken from the cache is not counted again.
			playerCount++;
			return player;
		}
		else 
			return player;
	}
	public void ReleaseMediaPlayer(MediaPlayer player) {
		if (cachedPlayerCount < this.MAX_CACHE_PLAYER && playerCount < CAPACITY_PLAYER)
		{
			cachedPlayers[cachedPlayerCount] = player;
			cachedPlayerCount ++ ;
			player.reset();
		}
		else
		{
			player.release();
			playerCount--;
		}
		
	}
	
	static int effectCount;
	static int soundCount;
	static int playerCount;
	public SoundManager(Context context) {
		super(context);
		
		effectMap = new ConcurrentHashMap<Integer, SoundManager.EffectItem>(30);
		soundMap = new HashMap<Integer, SoundManager.SoundItem>(30);
		cachedPlayerCount = 0;
		cachedPlayers = new MediaPlayer[MAX_CACHE_PLAYER];
		
		// Up to 4 effect streams play at once on the music stream.
		soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
		
		soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener(){

			@Override
			public void onLoadComplete(SoundPool soundPool, int sampleId,
					int status) {
				
				// Status 0 means the sample loaded; the match is a linear scan on soundId, and a
				// sample whose item was already removed only logs "run to end".
				if (status == 0)
				{
					// retry the lookup if the map was modified while iterating
					while (true)
					{
					  try
					  {
						for (EffectItem item : effectMap.values())
						{
							if (item.soundId == sampleId)
							{
								item.onLoaded();
								return;
							}
						}
						Log.e("onLoadComplete", "run to end");
						return;
					  }
					  catch(ConcurrentModificationException e)
					  {
						  Log.w("soundPool", "concurrent detected");
					  }
					}
				}
				else
					Log.e("onLoadComplete", "failed");
			}}
		);
	}
	
	public int  CreateSound(String name, boolean effect) {
		
		int id = this.GetMagic();
		if (effect)
			effectMap.put(id, new EffectItem(name));
		else
			soundMap.put(id, new SoundItem(name));
		
		Log.d("create sound", name + " sound: " + " " + soundCount + " effect:" + effectCount + " mediaplayer: " + playerCount);
		
		return id;
	}
	@Override
	public boolean DoIsSoundPlaying(int sound, boolean effect) {
		if (soundMap.containsKey(sound) == true)
		{
			SoundItem item = soundMap.get(sound);
			return item.playing();
		}
		else if (effectMap.containsKey(sound) == true)
		{
			// Effects always report not playing, since only the stream id is kept, not its state.
			return false;
		}
		else
		{
			Log.w("IsSoundPlaying not exist", sound + "");
			return false;
		}
	}
	@Override
	public int GetSoundDuration(int sound) {
		if (soundMap.containsKey(sound) == true)
		{
			SoundItem item = soundMap.get(sound);
			return item.getDuration();
		}
		else
		{
			Log.w("GetsoundDuration not exist", sound + "");
		}
		// Unknown ids and all effect ids give 0.
		return 0;
	}
	@Override
	public void DoPlaySound(int  sound, boolean effect, boolean loop) {
		
		if (effect == true)
		{
			if (effectMap.containsKey(sound) == true)
			{
				EffectItem item = effectMap.get(sound);
				if (item != null)
				  item.play(loop);
			}
			
		}
		else
		{
			if (soundMap.containsKey(sound) == true)
			{
				SoundItem item = soundMap.get(sound);
				item.play(loop);
			}
			else 
				Log.w("PlaySound not exist", sound + "");
		}	
	}
	
	@Override
	public void ReleaseSound(int sound, boolean effect) {
		if (effect == true)
		{
			if (effectMap.containsKey(sound) == true)
			{
				EffectItem item = effectMap.get(sound);
				item.release();
				// The item is released before its entry is removed; unknown ids are ignored
				// silently.
				effectMap.remove(sound);
			}
		}
		else
		{
			if (soundMap.containsKey(sound) == true)
			{
				SoundItem item = soundMap.get(sound);
				item.release();
				soundMap.remove(sound);
			}
		}
	}

	@Override
	public void DoStopSound(int sound, boolean effect) {
		if (effect == true)
		{
			if (effectMap.containsKey(sound) == true)
			{
				EffectItem item = effectMap.get(sound);
				item.stop();
			}
		}
		else
		{
			if (soundMap.containsKey(sound) == true)
			{
				SoundItem item = soundMap.get(sound);
				item.stop();
			}	
		}	
	}
	@Override
	public void onPause() {
		super.onPause();
		soundPool.autoPause();
		// If iterating soundMap throws, the whole pass is retried; items already paused are
		// skipped, because pause only acts on sounds that are playing.
		while (true)
		{
			try
			{
			  for (SoundItem item : soundMap.values())
					item.pause();
			  
			  return;
			}
			catch(Exception e)
			{
			}
		}
	}
	@Override
	public void onResume() {
		super.onResume();
		soundPool.autoResume();
		// Only items that onPause marked start again; autoResume restarts the streams that
		// autoPause paused.
		for (SoundItem item : soundMap.values())
			item.resume();
		
	}
	
	
	@Override
	public int GetVolumeLevel(int sound, boolean effect) {
		 
		return 0;
	}
	@Override
	public void SetVolume(int sound, boolean effect, float volume) {
		 
		
	}
	@Override
	public void StartVolumeDetect(int sound, boolean effect) {
		 
		
	}
}
