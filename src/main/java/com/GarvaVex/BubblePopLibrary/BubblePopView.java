package com.GarvaVex.BubblePopLibrary;

import android.content.Context;
import android.media.AudioRecord;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Surface view that owns the paint thread and forwards touch, key and lifecycle events to the game
 * engine; the constructor expects its context to be a BubblePopABCActivity.
 */
public class BubblePopView extends SurfaceView implements SurfaceHolder.Callback
{
	public PaintThread thread;
	private long timePause = 0;
	private int initCount = 0;
	public BubblePopGameEngine gEngine;
	public static final int STATE_PAUSE = 2;
	public static final int STATE_READY = 3;
	public static final int STATE_RUNNING = 4;

    private float x;
    private float y;
    private float dx, dy;
    private boolean gotSurface = false;
    private boolean gotThread = false;
    
	public BubblePopView(Context context)
	{
		super(context);
		
        // adding the callback (this) to the surface holder to intercept events
        getHolder().addCallback(this);

		gEngine = ((BubblePopABCActivity)context).gEngine;

        // create the thread
        thread = new PaintThread(getHolder(), this);

        gotThread = true;

        // make the view focusable so it can handle events
        setFocusable(true);
        setFocusableInTouchMode(true);

	}
	//called when the surface is created - we want to start the thread
	public void surfaceCreated(SurfaceHolder holder)
    {
		gotSurface = true;
		// A Thread can be started only once, so a thread that already ran to completion is
		// replaced before starting.
		if (thread.getState() == Thread.State.TERMINATED)
		{
            thread = new PaintThread(getHolder(), this);
    		gotThread = true;
    		thread.setRunning(true);
			thread.start();
		}
		else
		{
    		thread.setRunning(true);
			thread.start();
		}
	}
	public void surfaceChanged(SurfaceHolder holder, int format, int width,  int height)
	{
		
	}
	// called when the Surface is destroyed - like when the home screen appears
	public void surfaceDestroyed(SurfaceHolder holder)
	{
	    // add a flag for when the surface exists, this is one of the things checked before the thread is used
	    gotSurface = false;
	    // Blocks until the paint thread leaves its loop, so nothing draws on the surface after it
	    // is gone; an interrupt just retries the join.
	    boolean retry = true;
	    thread.setRunning(false);
		gotThread = false;
		while (retry) {
			try {
				thread.join();
				retry = false;
			} catch (InterruptedException e) {
				//still running
			}
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg)
	{
		boolean result;
		Log.v(Global.LOG_TAG, "onKeyDown");
		// Only the first back event of a key press is handed to the engine, and only when the
		// engine claims it is the event consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK && msg.getRepeatCount() == 0 && thread.doKeyBack())
		{
			Log.v(Global.LOG_TAG, "thread.doKeyBack()");
			result = true;
		}
		else
		{
			result = super.onKeyDown(keyCode, msg);
		}
    	return result;
	}
	@Override
	public boolean onTouchEvent(MotionEvent Event)
	{
        switch (Event.getAction())
        {
	        case MotionEvent.ACTION_DOWN:
	        	x = Event.getX();
	        	y = Event.getY();
	            // dx and dy still hold the last drag's change; touch does not use them.
	            thread.doTouchDown(x, y, dx, dy);
	            break;
	        case MotionEvent.ACTION_MOVE:
	        	dx = Event.getX() - x;
	        	dy = Event.getY() - y;
	        	x = Event.getX();
	        	y = Event.getY();
	            thread.doTouchMove(x, y, dx, dy);
	            break;
	    }
		return true;
	}

	@Override      
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		// Canvas size is pushed to the engine at most twice; later size changes do not re-run
		// initCanvas or showGames.
		if (thread != null && initCount < 2)
		{
			initCount++;
			gEngine.canvasW = w;
			gEngine.canvasH = h;
			gEngine.initCanvas();
			gEngine.showGames();
		}
		super.onSizeChanged(w, h, oldw, oldh);
	}

    public void pause()
    {    	
		if (thread != null && thread.getRunning())
		{
			thread.setRunning(false);
	    	gotThread = false;
			timePause = System.nanoTime();
			//stop the pinball sound
			if (gEngine.pinballId != 0)
			{
				SoundManager.stopSound(gEngine.pinballId);
			}
			// The recorder is released, not just stopped, so a later blow wait needs a new
			// AudioRecord.
			if (gEngine.waitingForBlow && gEngine.audioRecord != null && gEngine.audioRecord.getState() == AudioRecord.STATE_INITIALIZED)
			{
				gEngine.audioRecord.stop();
				gEngine.audioRecord.release();
				gEngine.waitingForBlow = false;
			}
		}
    }

    public void resume()
    {
    	// timePause is zero until the first pause, so a resume before any pause does nothing.
    	if (timePause > 0)
    	{
			// Time spent paused is added to the engine's total so game timing can leave it out.
			gEngine.timePaused += System.nanoTime() - timePause;
			// A new thread starts only when a surface exists; otherwise surfaceCreated starts one.
			if (thread != null && gotSurface && (thread.getState() == Thread.State.TERMINATED || gotThread == false))
			{
                thread = new PaintThread(getHolder(), this);
        		gotThread = true;
        		thread.setRunning(true);
    			thread.start();
			}
    	}
    }
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus)
	{
	}
}
