/*
 * Runs the app's single screen: it sets up a full-screen splash, loads sounds and music, then
 * builds the game engine on a background task and swaps in the game view when loading is done. The
 * shared dialog field holds whichever tips, bonus, upgrade or rate dialog was shown last, and
 * their buttons close it through that field. Launch counts and share unlocks are kept in the
 * "BubblePopGameScores" preferences. Menu items and share calls hand off to other apps through
 * intents, using a PNG copy of the app icon written to external storage.
 */
package com.GarvaVex.BubblePopLibrary;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Random;

public class BubblePopABCActivity extends Activity {

	/**
	 * Null until LoadResources finishes, so key, resume and pause handling must check it before
	 * use.
	 */
	private BubblePopView bubbleView;			// the view...
	public PaintThread thread;
	public BubblePopGameEngine gEngine;
	public static Typeface mFont;
	public String app_name;
	public boolean application_amazon;
	public boolean application_free_item;
	public String marketLink;
	private SharedPreferences history;
	private SharedPreferences.Editor historyEditor;
	DisplayMetrics dm;
	private MediaPlayer mMediaPlayer;
	public boolean musicStarted = false;
	public String marketURI;
	/**
	 * Shared by every dialog-showing method; each one overwrites it, so button listeners act on
	 * the most recently created dialog.
	 */
	Dialog dialog;
	Uri iconUri;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);		

		marketURI = getResources().getString(R.string.market_upgrade_link);
		application_free_item = getResources().getBoolean(R.bool.application_free_item);

		// Writes the icon file before any share can run, since initShareIntent attaches iconUri.
		initIcon();

		application_amazon = getResources().getBoolean(R.bool.application_amazon);
		app_name = getResources().getString(R.string.app_name);
		marketLink = getResources().getString(R.string.market_link);

		history = getSharedPreferences("BubblePopGameScores", 0);
		historyEditor = history.edit();

		try {
			// If the font asset fails to load, mFont stays null and later setTypeface calls are
			// wrapped in try blocks.
			mFont = Typeface.createFromAsset(getAssets(), getResources().getString(R.string.app_font));
		} catch (Exception e) {
			Log.e(Global.LOG_TAG,"no font:"+e.toString());
		}
		// Initialize sound manager
		SoundManager.initSounds( this );

		// Load sound effects
		SoundManager.loadSounds();

		startMusic();

		// The splash layout must be set before LoadResources is built, because its constructor
		// looks up progressBar1 and textView1 in this layout.
		setContentView(R.layout.splash);

		TextView textView = (TextView)this.findViewById(R.id.textView1);
		try {
			textView.setTypeface(mFont);
		} catch (Exception e) {
			Log.e(Global.LOG_TAG,"textView:"+e.toString());
		}
		loadResources = new LoadResources(this);
		loadResources.execute();
	}

	public LoadResources loadResources;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putBoolean("AppStillRunning", true);
		super.onSaveInstanceState(outState);
	}
	
	public void onStart() {
		Log.v(Global.LOG_TAG, "onStart");
		super.onStart();
		setVolumeControlStream(AudioManager.STREAM_MUSIC);	// play on music player...
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		Log.v(Global.LOG_TAG,"Activity onKeyDown");
		if(bubbleView != null) {
			if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
				if(bubbleView.thread != null) {
					if(bubbleView.thread.doKeyBack()) {
						Log.v(Global.LOG_TAG,"bubbleView.thread.doKeyBack()");
						ret = true;
					} else {
						ret = super.onKeyDown(keyCode, event);
					}
				} else {
					ret = super.onKeyDown(keyCode, event);
				}
			} else {
				ret = super.onKeyDown(keyCode, event);
			}
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	protected void onDestroy() {
		Log.v(Global.LOG_TAG, "onDestroy");
		stopMusic();
		super.onDestroy();
	}

	protected void onResume() {
		Log.v(Global.LOG_TAG, "onResume");
		super.onResume();
		if(bubbleView != null) {
			bubbleView.resume();
		}
	}
	
	protected void onPause() {
		Log.v(Global.LOG_TAG, "onPause");
		super.onPause();
		if(bubbleView != null) {
			bubbleView.pause();
		}
		// Music stops on every pause; nothing in onResume restarts it.
		stopMusic();
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		try {
			menu.add(0, Global.MENU_TIPS, 0, R.string.menu_tips ).setIcon( R.drawable.ic_menu_help);
			menu.add(0, Global.MENU_SHARE, 0, R.string.menu_share).setIcon( R.drawable.ic_menu_send);
			// The upgrade item appears only in the free build.
			if(application_free_item) {
				menu.add(0, Global.MENU_UPGRADE, 0, R.string.menu_upgrade).setIcon(R.drawable.ic_menu_info_details );
			}
			menu.add(0, Global.MENU_EXIT, 0, R.string.menu_exit).setIcon(R.drawable.ic_menu_close_clear_cancel);
		} catch (Exception e) {
			Log.e(Global.LOG_TAG, e.toString());
		}
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case Global.MENU_TIPS:
			showTips();
			break;
		case Global.MENU_UPGRADE:
			showUpgrade();
			break;
		case Global.MENU_EXIT:
			finish();
			break;
		case Global.MENU_SHARE:
			share();
			break;
		}
		// Returning false after each action leaves the menu event open to other handlers.
		return false;
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request codes 10 and 11 match those passed by shareFacebook and shareTwitter; the unlock
		// flag is stored whatever resultCode comes back.
		if( requestCode == 10 ) {
			historyEditor.putInt("facebookUnlock", 1);
			historyEditor.commit();
		} else if( requestCode == 11 ) {
			historyEditor.putInt("twitterUnlock", 1);
			historyEditor.commit();
		}
	}

	public void share() {
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("text/html");
		i.putExtra(Intent.EXTRA_SUBJECT, app_name+"!");
		i.putExtra(Intent.EXTRA_TEXT, Html.fromHtml("Hi,<br><br>Check out this cool app:&nbsp;&nbsp;<a href='"+marketLink+"'>"+app_name+"</a> for Android!  You can find and download the app here: <a href='"+ marketLink+"'>"+marketLink+"</a><br><br>Have a great day!"));
		try {
			startActivity(Intent.createChooser(i, "Share This App"));
		} catch (Exception e) {
			Log.e("ACTION_SEND", "Error: "+e.getMessage());
		}
	}

	public void shareFacebook() {
		String url = "Great kids app! "+marketLink;
		String fullUrl = "https://m.facebook.com/sharer.php?u="+url;
		// initShareIntent starts an installed share app and returns false when it finds one; true
		// means none matched, so the browser page opens instead with the same request code.
		if(initShareIntent("face",10,"Cool Android App!",url)) {
			// web view fallback
			Intent i = new Intent(Intent.ACTION_VIEW);
		    i.setData(Uri.parse(fullUrl));
		    startActivityForResult(i, 10);
		}
	}
	
	public void shareTwitter() {
	    String message = "Great kids app! "+marketLink;
		if(initShareIntent("twi",11,"Cool Android App!",message)) {
			// web view fallback
			Intent i = new Intent();
		    i.putExtra(android.content.Intent.EXTRA_TEXT, message);
			i.setAction(Intent.ACTION_VIEW);
		    i.setData(Uri.parse("https://mobile.twitter.com/"));
		    startActivityForResult(i, 11);
		}
	}
	
	public void rate() {
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(marketLink)));
		} catch (Exception e) {
			Log.e("ACTION_SEND", "Error: "+e.getMessage());
		}
	}

	/**
	 * @param type twi or face
	 * @param id requestID, 10 or 11
	 * @param title title
	 * @param message message
	 * @return true if fallback
	 */
	private boolean initShareIntent(String type, int id, String title, String message) {
		boolean foundApp = false;
		Intent i = new Intent(android.content.Intent.ACTION_SEND);     

		i.setType("image/png");
		List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(i, 0);
		if (!resInfo.isEmpty()){
			for (ResolveInfo info : resInfo) {
				// Matching is a lowercase substring test on the package or activity name, so
				// "face" or "twi" picks the first installed image-sharing app whose name contains
				// it.
				if (info.activityInfo.packageName.toLowerCase().contains(type) || info.activityInfo.name.toLowerCase().contains(type) ) {
					i.putExtra(android.content.Intent.EXTRA_SUBJECT, title);
					i.putExtra(android.content.Intent.EXTRA_TEXT,message);
					i.putExtra(Intent.EXTRA_STREAM, iconUri);
					i.setPackage(info.activityInfo.packageName);
					foundApp = true;
					break;
				}
			}
			if(!foundApp) {
				return true;
			}
		} else {
			return true;
		}
		// Only reached when a match was found; the chooser is restricted to that package by
		// setPackage.
		startActivityForResult(Intent.createChooser(i,"Select"),id);
		return false;
	}

	public void showBonus() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		LayoutInflater li = LayoutInflater.from(this);
		View view = li.inflate(R.layout.bonus, null);

		TextView textView = (TextView)view.findViewById(R.id.bonus_title_text);
		try {
			textView.setTypeface(mFont);
		} catch (Exception e) {
			Log.e(Global.LOG_TAG,"textView:"+e.toString());
		}

		TextView txt = (TextView)view.findViewById(R.id.bonus_body_text);
		try {
			txt.setTypeface(mFont);
		} catch (Exception e) {
			Log.e(Global.LOG_TAG,"txt:"+e.toString());
		}

		Button button = (Button)view.findViewById(R.id.BonusButton01);
		try {
			button.setTypeface(mFont);
		} catch (Exception e) {
			Log.e(Global.LOG_TAG,"button:"+e.toString());
		}
		button.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Cancels the shared dialog field, which at this point is the dialog created
				// below.
				dialog.cancel();
			}
		});
		builder.setView(view);
		dialog = builder.create();
		dialog.setCancelable( true );
		dialog.show();
	}

	public void showTips() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		LayoutInflater li = LayoutInflater.from(this);
		View view = li.inflate(R.layout.tips, null);

		TextView textView = (TextView)view.findViewById(R.id.title_text);
		try {
			textView.setTypeface(mFont);
		} catch (Exception e) {
			Log.e(Global.LOG_TAG,"textView:"+e.toString());
		}

		TextView txt = (TextView)view.findViewById(R.id.body_text);
		try {
			txt.setTypeface(mFont);
		} catch (Exception e) {
			Log.e(Global.LOG_TAG,"txt:"+e.toString());
		}

		Button button = (Button)view.findViewById(R.id.Button01);
		try {
			button.setTypeface(mFont);
		} catch (Exception e) {
			Log.e(Global.LOG_TAG,"button:"+e.toString());
		}
		button.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		builder.setView(view);
		dialog = builder.create();
		dialog.setCancelable( true );
		dialog.show();
	}

	public void showUpgrade() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		LayoutInflater li = LayoutInflater.from(this);
		View view = li.inflate(R.layout.upgrade, null);

		TextView textView = (TextView)view.findViewById(R.id.upgrade_title_text);
		try {
			textView.setTypeface(mFont);
		} catch (Exception e) {
			Log.e(Global.LOG_TAG,"textView:"+e.toString());
		}

		TextView txt = (TextView)view.findViewById(R.id.upgrade_text);
		try {
			txt.setTypeface(mFont);
		} catch (Exception e) {
			Log.e(Global.LOG_TAG,"txt:"+e.toString());
		}

		ImageButton button = (ImageButton)view.findViewById(R.id.imageButton01);
		button.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialog.cancel();
				// An empty or null market_upgrade_link leaves the upgrade button only closing the
				// dialog.
				if(marketURI != null && !marketURI.equalsIgnoreCase("")) {
					Intent mintent = new Intent(Intent.ACTION_VIEW);
					mintent.setData(Uri.parse(marketURI));
					startActivity(mintent);
				}
			}
		});
		builder.setView(view);
		dialog = builder.create();
		dialog.setCancelable( true );
		dialog.show();
	}
	
	/* SHARE GAME */
	/**
	 * init our icon on local storage for sharing
	 */
	private void initIcon() {
		// Always writes to Pictures/Temp/icon.png on external storage; iconUri is set even if the
		// write failed.
		String iconsStoragePath = Environment.getExternalStorageDirectory().toString();
		File sdIconStorageDir = new File(iconsStoragePath,"Pictures/Temp");

		sdIconStorageDir.mkdirs();
		File iconFile = new File(sdIconStorageDir,"icon.png");
		
		// Resource to Bitmap
		Bitmap bbicon = BitmapFactory.decodeResource(getResources(),R.drawable.icon);
		try
		{
			OutputStream fOut = new FileOutputStream(iconFile);
			bbicon.compress(Bitmap.CompressFormat.PNG, 100, fOut);
			fOut.flush();
			fOut.close();
		}
		catch (FileNotFoundException e)
		{
			Log.e(Global.LOG_TAG,"File not found:"+e.toString());
		}
		catch (IOException e)
		{
			Log.e(Global.LOG_TAG,"IO Exception:"+e.toString());
		}
		iconUri = Uri.fromFile(iconFile); 
	}

	/**
	 * Loads the game engine off the UI thread while updating the splash progress bar, then
	 * replaces the splash with the game view.
	 */
	public class LoadResources extends AsyncTask<Object, Integer,Object> {
		private Context context;
		private Progress progress;
		private ProgressBar bar;
		private TextView textView;
		private CharSequence msg;
		
		public LoadResources(Context context) {
			this.context = context;
			this.progress = new Progress(this);
			// Overwrites the shared dialog field with a progress dialog that is never shown.
			dialog = new ProgressDialog(this.context);
			bar = (ProgressBar)findViewById(R.id.progressBar1);
			textView = (TextView)findViewById(R.id.textView1);
			// The splash text is captured once so each update appends the percent to the original
			// wording, e.g. the message followed by "40%".
			msg = textView.getText();
		}

		@Override
		protected void onPreExecute() {
			bar.setProgress(0);
		}

		@Override
		protected Object doInBackground(Object... args) {
			// Runs on the background thread; gEngine is therefore not ready until onPostExecute,
			// which is why bubbleView is created only there.
			gEngine = new BubblePopGameEngine(this.context);
			gEngine.Init(this.context.getResources(), progress);
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Integer...progress ) {
			bar.setProgress(progress[0]);
			textView.setText(msg+progress[0].toString()+"%");
			super.onProgressUpdate(progress);
		}
		
		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			// Back on the UI thread: the game view replaces the splash, and only then does the
			// rating prompt check run.
			bubbleView = new BubblePopView(BubblePopABCActivity.this);
			setContentView(bubbleView);
			appLaunched();
		}

		/**
		 * Lets the engine report progress without access to the protected publishProgress; each
		 * publish call reaches onProgressUpdate on the UI thread.
		 */
		public class Progress {
			private LoadResources task;
			public Progress(LoadResources task) {
				this.task = task;
			}
			public void publish(int val) {
				task.publishProgress(val);
			}
		}
	}
	
	public void appLaunched() {
		// Once the rate or decline button has set dontshowagain, launches are no longer counted.
		if (history.getBoolean("dontshowagain", false)) { return ; }

		// Increment launch counter
		long launch_count = history.getLong("launch_count", 0) + 1;
		historyEditor.putLong("launch_count", launch_count);

		// Get date of first launch
		Long date_firstLaunch = history.getLong("date_firstlaunch", 0);
		if (date_firstLaunch == 0) {
			date_firstLaunch = System.currentTimeMillis();
			historyEditor.putLong("date_firstlaunch", date_firstLaunch);
		}

		// Wait at least N times before opening
		if (launch_count >= Global.LAUNCHES_UNTIL_PROMPT) {
			// The prompt needs both the seventh or later counted launch and 72 hours (259,200,000
			// ms) since the first recorded launch; "Remind me later" sets nothing, so it reappears
			// on every later launch.
			if (System.currentTimeMillis() >= date_firstLaunch + (Global.DAYS_UNTIL_PROMPT * 24 * 3600000)) {	// after 72 hours (1 Week is: 604800000L)
				showRateDialog();
			}
		}

		// A single commit saves the new count and any first-launch time together.
		historyEditor.commit();
	}

	public void showRateDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater li = LayoutInflater.from(this);
		View view = li.inflate(R.layout.rate, null);
		
		TextView textView = (TextView)view.findViewById(R.id.rate_title_text);
		textView.setText("Rate "+app_name+"!");
		try {
			textView.setTypeface(mFont);
		} catch (Exception e) {
			Log.e(Global.LOG_TAG,"textView:"+e.toString());
		}

		TextView txt = (TextView)view.findViewById(R.id.rate_body_text);
		txt.setText("If you enjoy using "+app_name+", please take a moment to rate it. Thanks for your support!");
		try {
			txt.setTypeface(mFont);
		} catch (Exception e) {
			Log.e(Global.LOG_TAG,"txt:"+e.toString());
		}

		Button b1 = (Button)view.findViewById(R.id.RateButton01);
		try {
			b1.setTypeface(mFont);
		} catch (Exception e) {
			Log.e(Global.LOG_TAG,"button:"+e.toString());
		}
		b1.setText("Rate "+app_name);
		b1.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Rating and declining both suppress future prompts; only the rate button then
				// opens marketLink.
				if (historyEditor != null) {
					historyEditor.putBoolean("dontshowagain", true);
					historyEditor.commit();
				}
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(marketLink)));
				dialog.dismiss();
			}
		});
		
		Button b2 = (Button)view.findViewById(R.id.RateButton02);
		try {
			b2.setTypeface(mFont);
		} catch (Exception e) {
			Log.e(Global.LOG_TAG,"button:"+e.toString());
		}
		b2.setText("Remind me later");
		b2.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		Button b3 = (Button)view.findViewById(R.id.RateButton03);
		try {
			b3.setTypeface(mFont);
		} catch (Exception e) {
			Log.e(Global.LOG_TAG,"button:"+e.toString());
		}
		b3.setText("No, thanks");
		b3.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (historyEditor != null) {
					historyEditor.putBoolean("dontshowagain", true);
					historyEditor.commit();
				}
				dialog.dismiss();
			}
		});
		
		builder.setView(view);
		dialog = builder.create();
		dialog.setCancelable( true );
		dialog.show();
	}
	
	public void startMusic() {
		// The flag keeps onCreate from creating a second player and lets stopMusic skip work when
		// nothing was started.
		if(!musicStarted) {
			musicStarted = true;
			try {
				Random randomGenerator = new Random();
				// Picks either track with equal chance on each start.
				if(randomGenerator.nextInt(100) < 50) {
					mMediaPlayer = MediaPlayer.create(this, R.raw.music);
				} else {
					mMediaPlayer = MediaPlayer.create(this, R.raw.music2);
				}
				mMediaPlayer.setVolume(100,100); 
				mMediaPlayer.setOnPreparedListener(new OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer mp) {
						// This method is called when the MediaPlayer instance is
				     	// ready for playback.
						mMediaPlayer.seekTo(0);
						mMediaPlayer.start();     
				     }
				});
			} catch (IllegalStateException e) {
			}
		}

	} 

	public void stopMusic() {
		if(musicStarted) {
			musicStarted = false;
			try {
				// The player is stopped only while it is playing, and released either way.
				if(mMediaPlayer.isPlaying()) {
					mMediaPlayer.stop();
				}
				mMediaPlayer.release();
			} catch (IllegalStateException e) {
			}
		}
	}

}
