package com.GarvaVex.BubblePopLibrary;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.HashMap;

/**
 * Static wrapper around one SoundPool; initSounds must run before any other call, and cleanup
 * undoes it.
 */
public class SoundManager
{

	private static SoundManager _instance;
	private static SoundPool mSoundPool; 
	private static HashMap<Integer, Integer> mSoundPoolMap; 
	private static AudioManager  mAudioManager;
	private static Context mContext;
	private static float streamVolume;
     
	private SoundManager()
	{
        
	}
     
	/**
	  * Requests the instance of the Sound Manager and creates it
	  * if it does not exist.
	  *
	  * @return Returns the single instance of the SoundManager
	  */
	public static synchronized SoundManager getInstance()
	{
		if (_instance == null)
		{
			_instance = new SoundManager();
		}
        return _instance;
     }
     
	/**
	  * Initializes the storage for the sounds
	  *
	  * @param theContext The Application context
	  */
	public static void initSounds( Context theContext )
	{
		mContext = theContext;
		// At most four sounds play at once; a fifth steals a stream from one already playing.
		mSoundPool = new SoundPool( 4, AudioManager.STREAM_MUSIC, 0 );
		mSoundPoolMap = new HashMap<Integer, Integer>();
		mAudioManager = (AudioManager) mContext.getSystemService( Context.AUDIO_SERVICE );
	} 
 
	/**
	  * Add a new Sound to the SoundPool
	  *
	  * @param Index - The Sound Index for Retrieval
	  * @param SoundID - The Android ID for the Sound asset.
	  */
	public static void addSound( int Index, int SoundID )
	{
		// The map value is the SoundPool sample id, not the resource id; a repeated index replaces
		// the earlier entry.
		mSoundPoolMap.put(Index, mSoundPool.load( mContext, SoundID, 1 ) );
	}

	/**
	  * loadSound
	  *
	  * @param id - The Sound Index for Retrieval
	  * @param resource - The Android ID for the Sound asset.
	  */
	public static void loadSound( int id, int resource )
	{
		mSoundPoolMap.put(id, mSoundPool.load( mContext, resource, 1 ) );
	}

	public static void loadSounds()
	{
		// Indexes 1 to 11 are the keys callers pass to playSound and hasSound.
		mSoundPoolMap.put(1, mSoundPool.load( mContext, R.raw.bubble_pop1, 1 ) );
		mSoundPoolMap.put(2, mSoundPool.load( mContext, R.raw.bubble_pop2, 1 ) );
		mSoundPoolMap.put(3, mSoundPool.load( mContext, R.raw.bubble_pop3, 1 ) );
		mSoundPoolMap.put(4, mSoundPool.load( mContext, R.raw.bubble_pop4, 1 ) );
		mSoundPoolMap.put(5, mSoundPool.load( mContext, R.raw.boing1, 1 ) );
		mSoundPoolMap.put(6, mSoundPool.load( mContext, R.raw.boing2, 1 ) );
		mSoundPoolMap.put(7, mSoundPool.load( mContext, R.raw.boing3, 1 ) );
		mSoundPoolMap.put(8, mSoundPool.load( mContext, R.raw.applause_8, 1 ) );
		mSoundPoolMap.put(9, mSoundPool.load( mContext, R.raw.tarzan, 1 ) );
		mSoundPoolMap.put(10, mSoundPool.load( mContext, R.raw.slide_whistle_down, 1 ) );
		mSoundPoolMap.put(11, mSoundPool.load( mContext, R.raw.pinball, 1 ) );
	}

	public static boolean hasSound( int index )
	{
		return (mSoundPoolMap.get(index) != null);
	}

	/**
	  * Plays a Sound
	  *
	  * @param index - The Index of the Sound to be played
	  * @param speed - The playback rate
	  */
	public static int playSound(int index, float speed)
	{
		streamVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		// Volume is scaled to the 0 to 1 range SoundPool expects; a stream volume of 5 out of 15
		// gives about 0.33.
		streamVolume = streamVolume / mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// An index never loaded makes get return null, and unboxing it throws.
		return mSoundPool.play(mSoundPoolMap.get(index), streamVolume, streamVolume, 1, 0, speed);
	}
     
	/**
	  * Plays a Sound
	  *
	  * @param index - The Index of the Sound to be played
	  * @param speed - The playback rate
	  * @param loop - The loop mode passed to the SoundPool
	  */
	public static int playSound( int index, float speed, int loop )
	{
		streamVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		streamVolume = streamVolume / mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// loop is passed straight to SoundPool: 0 plays once, -1 repeats until stopSound is given
		// the returned stream id.
		return mSoundPool.play(mSoundPoolMap.get(index), streamVolume, streamVolume, 1, loop, speed);
	}
	/**
	  * Stops a playing Sound
	  *
	  * @param streamID - The stream id returned by playSound
	  */
	public static void stopSound(int streamID)
	{
		mSoundPool.stop(streamID);
	}

	/**
	  * Called on shutdown
	  */
	public static void cleanup()
	{
		mSoundPool.release();
		// After cleanup, initSounds must run again before any sound can load or play.
		mSoundPool = null;
		mSoundPoolMap.clear();
		mAudioManager.unloadSoundEffects();
		_instance = null;
	}
}
