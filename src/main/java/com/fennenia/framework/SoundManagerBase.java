/*
 * Holds the id counter, the asset lookup and a delayed-play queue for sound back ends, and leaves
 * playback itself to the abstract methods. PlaySound either plays at once or queues a
 * DelayPlayTimer with an absolute deadline, and Update must be called repeatedly to fire the
 * entries that are due. IsSoundPlaying and StopSound look in the queue before asking the subclass.
 * onPause and onResume shift pending deadlines by the time spent paused, so overrides must call
 * super to keep delays right.
 */
package com.fennenia.framework;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public abstract class SoundManagerBase {
	
	/**
	 * One pending delayed play: milliSeconds is an absolute wall-clock deadline, not a delay, and
	 * magic is the sound id.
	 */
	class DelayPlayTimer
	{
		long milliSeconds;
		int magic;
		boolean loop;
		boolean isEffect;
		
		public DelayPlayTimer(long milliseconds, int m, boolean l, boolean e)
		{
			milliSeconds = milliseconds;
			magic = m;
			loop = l;
			isEffect = e;
		}
	}
	
	List<DelayPlayTimer> delaySounds;
	
	protected abstract void DoPlaySound(int sound, boolean effect, boolean loop);
	
	public abstract int  CreateSound(String name, boolean effect);
	public abstract boolean DoIsSoundPlaying(int sound, boolean effect);
	public abstract void DoStopSound(int sound, boolean effect);
	public abstract int  GetSoundDuration(int sound);
	public abstract void ReleaseSound(int sound, boolean effect);
	public abstract int  GetVolumeLevel(int sound, boolean effect);
	public abstract void SetVolume(int sound, boolean effect, float level);
	public abstract void StartVolumeDetect(int sound, boolean effect);
	
	private long pauseStart ;
	
	SoundManagerBase(Context context)
	{
		delaySounds = new ArrayList<DelayPlayTimer>();
		mContext = context;
		mAsset = mContext.getAssets();
		filesFolder = this.mContext.getFilesDir().getAbsolutePath();
		filesFolder += File.separator;
	}
	
	protected Context mContext;
	protected AssetManager mAsset;
	private String filesFolder;
	
	private static int sSoundMagic = 1;
	/**
	 * The counter is incremented before it is returned, so the first id is 2; after
	 * Integer.MAX_VALUE the next id is 1, so ids stay positive. The counter is static, so all
	 * instances share one sequence.
	 */
	protected int GetMagic()
	{
		if (sSoundMagic != Integer.MAX_VALUE)
			sSoundMagic++;
		else
			sSoundMagic = 1;
		return sSoundMagic;
	}
	
	
	/**
	 * Tries, in order: the asset as named, the asset with .3gp or .mp3 swapped for .ogg, the file
	 * under the app's files folder, and that file with the same swap. Returns the name that was
	 * prepared, or null. For example, "hit.3gp" missing from assets but present as "hit.ogg"
	 * returns "hit.ogg".
	 */
	protected String PrepareMediaPlayer(MediaPlayer player, String strName) {
		
		AssetFileDescriptor fileDes = null;
		String askedName = strName;
		boolean sucessfullPrepare = true;
		try {
		    fileDes = mAsset.openFd(strName);
		} catch (Exception e)
		{
		}
		if (fileDes == null)
		{
			strName = strName.replace(".3gp", ".ogg");
			strName = strName.replace(".mp3", ".ogg");
			
			try {
			    fileDes = mAsset.openFd(strName);
			} catch (Exception e)
			{
				Log.e("PrepareMediaPlayer", "soundItem failed to find sound: " + strName);
				fileDes = null;
			}
		}
		if (fileDes != null)
		{
			try {
			    player.setDataSource(fileDes.getFileDescriptor(), fileDes.getStartOffset(), fileDes.getLength());
			    // The descriptor can be closed as soon as setDataSource returns, before prepare.
			    fileDes.close();
			    player.prepare();
			} catch (Exception e)
			{
				Log.e("soundItem failed to prepare sound", strName);
				try {
				    fileDes.close();
				} catch (Exception c)
				{
				}
				sucessfullPrepare = false;
			}
		}
		else
		{
			// fall back to the app's private files folder
			String strFullName = filesFolder + askedName;
			File soundFile = new File(strFullName);
			if (!soundFile.exists())
			{
				strFullName = strFullName.replace(".3gp", ".ogg");
				strFullName = strFullName.replace(".mp3", ".ogg");
				soundFile = new File(strFullName);
			}
			
			if (soundFile.exists())
			{
			
			    try {
				
			         player.setDataSource(strFullName);
					
				     player.prepare();
				     
				     // On success from the files folder, the full path is returned rather than the
				     // relative name.
				     strName = strFullName;
				} 
			    catch (Exception e)
			    {
			    		Log.e("soundItem failed to play sound from private folder", strName);
			    		sucessfullPrepare = false;
			    }
			}
			else
				sucessfullPrepare = false;
		}
		return sucessfullPrepare ? strName : null;
	}
	
	public void  PlaySound(int sound, boolean effect, int  milliSeconds, boolean loop) {
		
		if (milliSeconds > 0)
		{
			// A 500 ms delay requested at time T stores T+500, and the first Update call at or
			// after that time fires it.
			DelayPlayTimer timer = new DelayPlayTimer(System.currentTimeMillis() + milliSeconds, sound, loop, effect);
			
			delaySounds.add(timer);
		}
		else
			DoPlaySound(sound, effect, loop);
	}

	public boolean IsSoundPlaying(int sound, boolean effect) {
		
		DelayPlayTimer toCancel = null;
		// A queued delayed play counts as playing even before it starts.
		for (DelayPlayTimer timer : delaySounds)
		{
			if (timer.magic == sound)
			{
				toCancel = timer;
				break;
			}
		}
		if (toCancel != null)
			return true;
		else
			return DoIsSoundPlaying(sound, effect);
	}
	
	public void StopSound(int sound, boolean effect) {
		
		DelayPlayTimer toCancel = null;
		for (DelayPlayTimer timer : delaySounds)
		{
			if (timer.magic == sound)
			{
				toCancel = timer;
				break;
			}
		}
		// Only the first matching queued entry is cancelled; when one is found, a copy that is
		// already playing is not stopped.
		if (toCancel != null)
			delaySounds.remove(toCancel);
		else
		  DoStopSound(sound, effect);
	}
	public void Update()
	{
		long current = System.currentTimeMillis();
		// i advances only when nothing is removed, so the entry that shifts into slot i is checked
		// next.
		for (int i = 0; i < delaySounds.size(); )
		{
			DelayPlayTimer timer = delaySounds.get(i);
			if (timer.milliSeconds <= current)
			{
				DoPlaySound(timer.magic, timer.isEffect, timer.loop);
				delaySounds.remove(i);
			}
			else
				++i;
		}
		
	}
	public void onPause()
	{
		pauseStart = System.currentTimeMillis();
	}
	public void onResume() {
		// After a 3000 ms pause, a deadline that was 200 ms away moves 3000 ms later, so 200 ms
		// still remain after resume.
		long pausedTime = System.currentTimeMillis() - pauseStart;
		pauseStart = 0;
		for (DelayPlayTimer timer : this.delaySounds)
		{
			timer.milliSeconds += pausedTime;
		}
	}

}
