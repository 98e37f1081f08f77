/*
 * Runs the render loop on its own thread: each pass updates the engine, draws into a locked
 * surface canvas, then sleeps to hold about a 70 ms frame. Touch and drag calls from the UI thread
 * lock the same surface holder as Draw, so they never overlap a frame being drawn. Clearing the
 * running flag ends the loop after the current pass.
 */
package com.GarvaVex.BubblePopLibrary;

import android.graphics.Canvas;
import android.util.Log;
import android.view.SurfaceHolder;

public class PaintThread extends Thread
{
	private SurfaceHolder surfaceHolder;
	private BubblePopView bubblePopView;
	/**
	 * Volatile so a flag cleared on the UI thread is seen by the loop.
	 */
	private volatile boolean running;
	private Canvas c;
	private long sleepTime;
	private long delay = 70;
	private BubblePopGameEngine gEngine;


	public PaintThread( SurfaceHolder surfaceHolder, BubblePopView bubblePopView )
	{
		this.surfaceHolder = surfaceHolder;
		this.bubblePopView = bubblePopView;
		gEngine = bubblePopView.gEngine;
	}
	public void setRunning( boolean running )
	{	
		this.running = running;
	}
	public boolean getRunning()
	{	
		return running;
	}
	public void run()
	{
		while (running)
		{
			long beforeTime = System.nanoTime();

			gEngine.Update();
			c = null;
			try
			{
				c = surfaceHolder.lockCanvas(null);
				synchronized (surfaceHolder)
				{
					gEngine.Draw(c);
				}
			}
			finally
			{
				// lockCanvas can return null, so only a canvas actually locked is posted.
				if (c != null)
				{		
					surfaceHolder.unlockCanvasAndPost(c);
				}
			}
			// Frame budget minus elapsed milliseconds: a 30 ms pass sleeps 40 ms, and a pass over
			// 70 ms skips the sleep.
			sleepTime = delay - ((System.nanoTime() - beforeTime) / 1000000L);

        	try
        	{
        		if (sleepTime > 0)
        		{
        			sleep(sleepTime);
        		}
        	}
        	catch( InterruptedException ex )
        	{
        		Log.e(Global.LOG_TAG, ex.toString());
    	    }
		}
	}
	void doTouchDown(float x, float y, float dx, float dy)
	{
		synchronized (surfaceHolder)
		{
			gEngine.touch(x, y, dx, dy);
		}
	}
	boolean doKeyBack()
	{
		synchronized (surfaceHolder)
		{
		}
		return gEngine.keyBack();
	}
	boolean doTouchMove(float x, float y, float dx, float dy)
	{
		synchronized (surfaceHolder)
		{
			gEngine.drag(x, y, dx, dy);
		}
		return true;
	}
}
