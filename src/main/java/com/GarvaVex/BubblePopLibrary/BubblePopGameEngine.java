/*
 * Runs a bubble-popping learning game on an Android canvas. Init loads game lists, photos, shapes
 * and sounds from resources, and initCanvas sizes fonts and layout once the canvas size is known;
 * after that a loop calls Update to advance state and Draw to render. The games, levels and score
 * screens are modes flagged by showingGames, showingLevels and showingScore, and all three false
 * means a level is being played. showGames, showLevels and showScore refill the shared pool of 11
 * bubbles, and the touch handling in Update moves between them. touch, keyBack and waitForBlow
 * only set flags that Update reads on its next pass, and the loop counters i, j and k are fields
 * shared by every method but waitForBlow, which runs off the paint thread and keeps its own i.
 */
package com.GarvaVex.BubblePopLibrary;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import java.util.HashMap;
import java.util.Locale;
import java.util.Random;

/**
 * Implements both speech listeners, so onInit can mark speech ready and onUtteranceCompleted can
 * start blow detection when the "wandWaiting" prompt ends.
 */
public class BubblePopGameEngine implements TextToSpeech.OnInitListener, TextToSpeech.OnUtteranceCompletedListener {

	/**
	 * Speech engine created in Init; it becomes usable only after onInit sets ttsReady, and until
	 * then both say methods do nothing.
	 */
	public TextToSpeech tts;
	public boolean ttsReady = false;
	/**
	 * Canvas size in pixels; it must be set before initCanvas, since every scale, font fit and
	 * position is derived from it.
	 */
	public int  canvasW, canvasH;

	private Context context;

	private Resources resourcesMain;

	/**
	 * Full-screen background, replaced by changeBackground and always scaled to exactly canvasW by
	 * canvasH.
	 */
	private Bitmap mBackgroundImage;
	private Drawable mBubbleImage;
	/**
	 * Loaded from the same drawable as the bubble; while showSoap is true it is drawn over the top
	 * of the wand.
	 */
	private Drawable mSoapImage;
	private Drawable mWandImage;
	/**
	 * One drawable per outline in shapes, indexed by a bubble's imageId in shape games and built
	 * by initShapes.
	 */
	private ShapeDrawable[] mShapeImages;
	private ShapeDrawable mStarImage;

	/**
	 * Wand geometry: yWand is a downward offset from topWand, dyWand its per-frame velocity and
	 * ayWand its per-frame acceleration; top67 is the y where new bubbles appear.
	 */
	private int ymaxWand;
	private int wandW, wandH;
	private int topWand, leftWand;
	private int rightWand, bottomWand;
	private int top67,dyWand,ayWand,yWand;

	/**
	 * Stays true after a blow, so Update's touch and bubble logic runs every frame; the menu and
	 * score screens set it directly.
	 */
	private boolean wandBlown;

	public int count;

	/**
	 * Prompt spoken before each target; showLevels resets it to the default or to the third '|'
	 * field of the game name.
	 */
	private String touchMsg, touchMsgDefault;

	/**
	 * Cleared at the end of initCanvas.
	 */
	public boolean initWand = true;

	/**
	 * wandMoving runs the wand animation in Update; wandBlow is a one-shot signal from touch,
	 * keyBack or waitForBlow that Update turns into wandBlown.
	 */
	public boolean	wandMoving;
	public boolean  wandBlow;

	/**
	 * Each shapes string is a comma-separated list of x,y pairs, where a 0,0 pair ends one
	 * outline; shape is scratch space for the split.
	 */
	private String[] shapes;
	private String[] shape;

	private String scoreTimeBonus;
	private String scoreNewHigh;
	private String scoreHigh;
	private String bonusScore;
	private String highScoreText;

	private boolean tipsShown;
	private boolean twitterUnlock;
	private boolean facebookUnlock;
	private boolean bonusShown;

	/**
	 * Blow detection settings: 256 mono 16-bit samples per read, transformed by RealDoubleFFT,
	 * then the mean magnitude of the lower half is compared against threshold.
	 */
	private int sampleRate = AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_SYSTEM);
	private int channelConfiguration = AudioFormat.CHANNEL_CONFIGURATION_MONO;
	private int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
	public AudioRecord audioRecord;
	private int blockSize = 256;
	private int blockSizeHalf = blockSize/2;
	private RealDoubleFFT transformer = new RealDoubleFFT(blockSize);
	private double threshold = Global.BLOW_THRESHOLD;  // make smaller for more sensitive
	short[] buffer = new short[blockSize];
	double[] toTransform = new double[blockSize];
	private int bufferSize;
	private int bufferReadResult;
	private double average;

	/**
	 * True while waitForBlow is listening, or when no recorder could start, in which case the next
	 * touch counts as the blow.
	 */
	public volatile boolean waitingForBlow;
	private boolean applause;

	private boolean backgroundTouch;
	/**
	 * Set to 3 by touch and decremented once per Update pass; bubbles are hit-tested only while it
	 * equals 3, so each touch is handled once.
	 */
	private int newTouch;
	/**
	 * Set to 1 by keyBack and consumed by the next Update pass.
	 */
	private int newKeyBack;
	/**
	 * Loop counters kept as fields, so a method that loops on i or j changes the value seen by any
	 * caller looping on the same counter.
	 */
	private int i,j,k,iMax,jMax;

	/**
	 * emitBubbles means the wand is still releasing bubbles; countingDown means it is waiting
	 * bubbleCountDown frames before the next one; bubbleCount is how many bubbles are still on
	 * screen.
	 */
	private boolean emitBubbles;
	private boolean countingDown;
	private boolean	showSoap;
	private int bubbleCountDown;
	private int bubbleCount;
	private Bubble bubble;
	/**
	 * One pool reused by every screen: up to 9 choices plus 2 navigation buttons, or on the score
	 * screen 3 stars, 4 buttons and 4 sharing buttons.
	 */
	private Bubble[] mBubbles = new Bubble[Global.MAX_BUBBLES];

	private Random rand = new Random();
	private int answerId;
	private String answerText;
	/**
	 * Indices of bubbles not yet asked for; the first answerCount entries are live, and
	 * chooseNextAnswer removes one by swapping in the last.
	 */
	private int[] answers = new int[Global.MAX_GAME_BUBBLES];
	private int answerCount;

	/**
	 * wrongCount counts wrong taps in the current level; wrongTotals counts taps per symbol id;
	 * stars is the 0 to 3 rating set by showScore.
	 */
	private int wrongCount;
	private int[] wrongTotals;
	private int correct;
	private int stars;

	private float xTouch,yTouch,dxTouch;
	private float border;
	/**
	 * dScale comes from the bubble's init, scaleSize is canvas width over 480, and scaleSpeed
	 * (dpi/240) multiplies every random velocity.
	 */
	private float dScale;
	private float scaleSize;
	private float scaleSpeed;

	private int dpi;

	private Paint rightPaint,leftPaint,scorePaint,titlePaint,bonusPaint,copyPaint;
	private PhotoInfo photo;
	private SymbolInfo[] symbols;

	/**
	 * One paint set per game, so each game can use its own font and its own fitted text size.
	 */
	private Paint[] yellowPaint,redPaint,greenPaint;
	private Path mPath;
	private float xLevel,xLevelN,yLevel,xScore,xScoreText,xTime,xTimeText;
	private int fontSize;
	private int score;
	/**
	 * Score change still to be shown; Update moves it into score 10 points per frame.
	 */
	private int dScore;
	/**
	 * Times in nanoseconds from System.nanoTime; a timeStart of 0 stops the level clock.
	 */
	public long timePaused;
	public long timeElapsed;
	public long timeStart;
	public long timeSplit;
	private String timeTotal;
	private int timeSeconds;
	private int timeBonus;
	private float bigScoreX;
	private float bigScoreY;
	private float bigScoreYBonus;
	private int starCnt,starWH,starDX,starL,starR,starT,starB;
	/**
	 * Per game, the offset added to a bubble's centre y, so text drawn with a centred baseline
	 * sits in the middle of the bubble.
	 */
	private int[] fontHalfAscent;
	/**
	 * Target that the displayed score counts up to on the score screen.
	 */
	private int bigScore;
	private int highScore;
	private float gameTitleX,gameTitleY,gameChooseY,copyY;

	private float levelY, highY;

	private boolean    showingScore;

	/**
	 * Zero-based page numbers, 9 bubbles per page, for the levels and games screens.
	 */
	private int     	  levelPage;
	private int		  gamePage;
	public  boolean    showingLevels;
	public  boolean    levelSelected;
	public  boolean    showingGames;
	public  boolean    gameSelected;
	/**
	 * Set when an icon bubble is popped, so only one icon action runs per screen.
	 */
	public  boolean    iconSelected;
	public  boolean     answerSelected;

	private int gameIndex;
	public  int photoCount;
	public  int pinballId;

	private int icon;
	private int buttonY;

	/**
	 * Per-game attributes filled by loadGames: photo or shape kind, first index of the game's
	 * images, and lock code.
	 */
	private boolean[]   	gamePhotos;
	private boolean[]   	gameShapes;
	private int[]	   	gameOffsets;
	private int[]	   	gameLocks;

	private static Typeface mFace;
	private static Typeface[] gameFonts;

	/**
	 * First level with no saved score, or -1 when every level has one; set by loadScores.
	 */
	private int historyLevelMax;
	private int gameLevelCurrent;
	private int gameLevelMax;
	/**
	 * symbolCount counts entries still unused in symbols, symbolTotal counts list entries visited
	 * by addGame, maxSymbols caps how many are stored, and maxBubbles is how many bubbles the
	 * current screen uses.
	 */
	private int symbolCount, symbolTotal;
	private int maxSymbols, maxBubbles;

	/**
	 * Indexed by level number, loaded by loadScores from the history preferences.
	 */
	private int[] scoreHistory;
	private int[] starHistory;
	private String gameIdLevel;

	private SharedPreferences history;
	private SharedPreferences.Editor historyEditor;

	/**
	 * Reallocated by loadPhotosShapesSounds to exactly the number of image entries across all
	 * games.
	 */
	private PhotoInfo[] mPhotos   		= new PhotoInfo[120];
	/**
	 * Indexed by bubble.icon: 0 lock, 1 home, 2 menu, 3 replay, 4 next, 5 left, 6 right, 7 mute, 8
	 * sound, 9 to 11 sharing, 12 star.
	 */
	private Drawable[] icons			= new Drawable[13];

	private String appName;
	private String chooseGame;
	private String chooseLevel;
	private String copyright;
	private int    gameId;
	private int    gameCount;
	private String[] gameNames;
	private String[] gameTypes;
	private String[][] gameSpeech;
	private String[][] gameText;
	private String[] games;
	private String[] games2;
	private int imgWH2;

	/**
	 * Length of the longest speech list over all games; it sizes symbols and the per-level arrays.
	 */
	private int max_list_length;

	/**
	 * The context is later cast to BubblePopABCActivity throughout, so it must be that activity.
	 */
	public BubblePopGameEngine(Context contextS) {
		context = contextS;
	}

	/**
	 * Order matters: loadGames sets gameCount, gameTypes and gameFonts, which
	 * loadPhotosShapesSounds and the paint loop below use, and initShapes needs shapes loaded and
	 * dpi read. Progress is reported from 0 to 100, with 3 to 98 spread across the games.
	 */
	public void Init(Resources resources, BubblePopABCActivity.LoadResources.Progress prog) {

		prog.publish(0);

		resourcesMain = resources;

		// get font

		try {
			// On failure mFace keeps its previous value, null on a first run, and paints given a
			// null typeface use the default.
			mFace = Typeface.createFromAsset(context.getAssets(), resources.getString(R.string.app_font));
		}
		catch (Exception e) {
			Log.e(Global.LOG_TAG,e.toString());
		}

		// Speech starts asynchronously; onInit is called later on the engine's callback.
		tts = new TextToSpeech(context, this);

		tipsShown = false;
		twitterUnlock = false;
		facebookUnlock = false;
		bonusShown = false;
		// Stores stars under "a" and high scores under "b", each followed by "gameId,level", plus
		// one-time flags such as tipsShown and bonusShown.
		history   = context.getSharedPreferences("BubblePopGameScores",0);

		appName      = resources.getString(R.string.app_name);
		chooseGame   = resources.getString(R.string.choose_game);
		chooseLevel  = resources.getString(R.string.choose_level);
		copyright    = resources.getString(R.string.copyright);
		scoreTimeBonus = resources.getString(R.string.score_time_bonus);
		scoreNewHigh   = resources.getString(R.string.score_new_high);
		scoreHigh      = resources.getString(R.string.score_high);

		mBubbleImage = resources.getDrawable(R.drawable.bubble50);
		mSoapImage   = resources.getDrawable(R.drawable.bubble50);
		mWandImage   = resources.getDrawable(R.drawable.wand_orange50);

		icons[0] = resources.getDrawable(R.drawable.ic_lock);
		icons[1] = resources.getDrawable(R.drawable.ic_home);
		icons[2] = resources.getDrawable(R.drawable.ic_menu);
		icons[3] = resources.getDrawable(R.drawable.ic_replay);
		icons[4] = resources.getDrawable(R.drawable.ic_next);
		icons[5] = resources.getDrawable(R.drawable.ic_left);
		icons[6] = resources.getDrawable(R.drawable.ic_right);
		icons[7] = resources.getDrawable(R.drawable.ic_mute);
		icons[8] = resources.getDrawable(R.drawable.ic_sound);
		icons[9] = resources.getDrawable(R.drawable.ic_send);
		icons[10]= resources.getDrawable(R.drawable.ic_fbook);
		icons[11]= resources.getDrawable(R.drawable.ic_twitter);
		icons[12]= resources.getDrawable(R.drawable.ic_star);

		// The trailing space lets the target word be appended directly when the prompt is spoken.
		touchMsg = touchMsgDefault = resources.getString(R.string.touch_message) + " ";

		// scale image to screen dpi
		
		dpi = ((BubblePopABCActivity)context).dm.densityDpi;
		
		// load games

		prog.publish(1);
		loadGames();
		prog.publish(2);
		loadPhotosShapesSounds(prog,3,98);

		prog.publish(99);

		initShapes();

		// All 11 bubbles must exist before initCanvas calls init on each one.
		for(i=0; i < Global.MAX_BUBBLES; i++) {
			mBubbles[i]    = new Bubble();
		}

		wandBlown  = false;
		wandBlow = false;

		gameId       = 0;
		gameLevelCurrent = 1;
		levelPage    = 0;
		gamePage     = 0;

		iMax = 0;
		bubbleCountDown = 10;

		countingDown = false;
		emitBubbles  = false;
		showingScore = false;
		showSoap     = false;
		newTouch     = 0;
		newKeyBack   = 0;
		backgroundTouch = false;

		waitingForBlow  = false;
		applause        = false;

		bubbleCount = 0;

		score    = 0;
		dScore   = 0;

		// Sized by gameCount, so loadGames must already have run.
		yellowPaint = new Paint[gameCount];
		redPaint    = new Paint[gameCount];
		greenPaint  = new Paint[gameCount];
		fontHalfAscent = new int[gameCount];

		for(i=0; i < gameCount; i++) {

			yellowPaint[i] = new Paint();
			yellowPaint[i].setAntiAlias(true);
			yellowPaint[i].setColor(0xFFFFFF00);
			yellowPaint[i].setTextAlign(Paint.Align.CENTER);
			yellowPaint[i].setShadowLayer(3,0,0,0xff000000);
			redPaint[i] = new Paint();
			redPaint[i].setAntiAlias(true);
			redPaint[i].setColor(0xFFFF0000);
			redPaint[i].setTextAlign(Paint.Align.CENTER);
			redPaint[i].setShadowLayer(3,0,0,0xff000000);
			greenPaint[i] = new Paint();
			greenPaint[i].setAntiAlias(true);
			greenPaint[i].setColor(0xFF00FF00);
			greenPaint[i].setTextAlign(Paint.Align.CENTER);
			greenPaint[i].setShadowLayer(3,0,0,0xff000000);
			// A game with no font field, or whose font asset failed to load, falls back to the
			// bold default.
			if(gameFonts[i] == null) {
				yellowPaint[i].setTypeface(Typeface.DEFAULT_BOLD);
				redPaint[i].setTypeface(Typeface.DEFAULT_BOLD);
				greenPaint[i].setTypeface(Typeface.DEFAULT_BOLD);
			}
			else {
				yellowPaint[i].setTypeface(gameFonts[i]);
				redPaint[i].setTypeface(gameFonts[i]);
				greenPaint[i].setTypeface(gameFonts[i]);
			}
		}

		leftPaint = new Paint();
		leftPaint.setAntiAlias(true);
		leftPaint.setColor(0xFFFFFFFF);
		leftPaint.setTextAlign(Paint.Align.LEFT);
		leftPaint.setTypeface(mFace);
		leftPaint.setShadowLayer(3,0,0,0xff000000);
		rightPaint = new Paint();
		rightPaint.setAntiAlias(true);
		rightPaint.setColor(0xFFFFFFFF);
		rightPaint.setTextAlign(Paint.Align.RIGHT);
		rightPaint.setTypeface(mFace);
		rightPaint.setShadowLayer(3,0,0,0xff000000);
		scorePaint = new Paint();
		scorePaint.setAntiAlias(true);
		scorePaint.setColor(0xFFFFFFFF);
		scorePaint.setTextAlign(Paint.Align.CENTER);
		scorePaint.setTypeface(mFace);
		scorePaint.setShadowLayer(3,0,0,0xff000000);
		titlePaint = new Paint();
		titlePaint.setAntiAlias(true);
		titlePaint.setColor(0xFFFFFFFF);
		titlePaint.setTextAlign(Paint.Align.CENTER);
		titlePaint.setTypeface(mFace);
		titlePaint.setShadowLayer(3,0,0,0xff000000);
		bonusPaint = new Paint();
		bonusPaint.setAntiAlias(true);
		bonusPaint.setColor(0xFFFFFFFF);
		bonusPaint.setTextAlign(Paint.Align.CENTER);
		bonusPaint.setTypeface(mFace);
		bonusPaint.setShadowLayer(3,0,0,0xff000000);
		copyPaint = new Paint();
		copyPaint.setAntiAlias(true);
		copyPaint.setColor(0xFFFFFFFF);
		copyPaint.setTextAlign(Paint.Align.CENTER);
		copyPaint.setTypeface(mFace);
		copyPaint.setShadowLayer(3,0,0,0xff000000);

		prog.publish(100);
	}


	/**
	 * Call once the canvas size is known. Bubbles are initialised first because dScale, height,
	 * halfH and qH are then read from mBubbles[0] to fit every font and position.
	 */
	void initCanvas() {

		// scaleSize = 1 for 480 x 800, 1.5 for 720 x 1280, 2 for 1080 x 1920

		scaleSize = (float)canvasW/480;

		for(i=0; i < Global.MAX_BUBBLES; i++) {
			mBubbles[i].init(mBubbleImage, scaleSize);
		}

		// 10 pixels per 320 of width; for example, 720 wide gives 22.5.
		border = 10.0f*canvasW/320;

		dScale     = mBubbles[0].dScale;
		// 1 at 240 dpi and 2 at 480 dpi, so motion keeps the same physical speed.
		scaleSpeed = (dpi/240.0f);

		// Half the side of the square icons drawn over bubbles.
		imgWH2     = (int)(24*dScale*scaleSize);

		starWH     = (int)(25*scaleSize);
		// The first star starts 1.5 star widths left of the bubble centre, so a row of three is
		// centred under it.
		starDX     = -starWH*3/2;

		// scale photos

		for(i=0; i < photoCount; i++) {
			mPhotos[i].w = mPhotos[i].photo.getIntrinsicWidth()*dScale*scaleSize;
			mPhotos[i].h = mPhotos[i].photo.getIntrinsicHeight()*dScale*scaleSize;
			mPhotos[i].halfW = mPhotos[i].w/2;
			mPhotos[i].halfH = mPhotos[i].h/2;
		}

		// Each fit loop grows the size until the first size that breaks a limit, then steps back
		// one; here the limits are the bubble's qH, half the width for the level prompt, and the
		// whole width for 34 digits.
		for(fontSize=1; fontSize < 100; fontSize++) {
			rightPaint.setTextSize(fontSize);
			if(-rightPaint.ascent() > mBubbles[0].qH || rightPaint.measureText(chooseLevel) > canvasW/2
					|| rightPaint.measureText("0000000000000000000000000000000000") > canvasW) {
				fontSize--;
				rightPaint.setTextSize(fontSize);
				leftPaint.setTextSize(fontSize);
				bonusPaint.setTextSize(fontSize);
				break;
			}
		}

		// The big score's ascent is fitted to one bubble height.
		for(fontSize=1; fontSize < 100; fontSize++) {
			scorePaint.setTextSize(fontSize);
			if(-scorePaint.ascent() > mBubbles[0].height) {
				fontSize--;
				scorePaint.setTextSize(fontSize);
				break;
			}
		}

		jMax = 0;
		for(i=0; i < gameCount; i++) {
			// Only symbol games with a text list get their own size, fitted so the longest word's
			// ascent stays under half a bubble and its width under one bubble height.
			if(gameTypes[i].equalsIgnoreCase("symbol") && gameText[i] != null) {

				String textMax = "";
				jMax += gameText[i].length;
				for(j=0; j < gameText[i].length; j++) {
					// Text entries may carry more '|' fields, but only the first is drawn, so only
					// it is measured.
					String[] textSplit = gameText[i][j].split("[|]");
					String textFirst = textSplit[0];
					if(textFirst.length() > textMax.length()) {
						textMax = textFirst;
					}
				}
				for(fontSize=1; fontSize < 100; fontSize++) {
					yellowPaint[i].setTextSize(fontSize);
					if(-yellowPaint[i].ascent() > mBubbles[0].halfH || yellowPaint[i].measureText(textMax) > mBubbles[0].height) {
						fontSize--;
						yellowPaint[i].setTextSize(fontSize); 
						redPaint[i].setTextSize(fontSize);  
						greenPaint[i].setTextSize(fontSize);  
						// For example, an ascent of -30 gives (30-6)/2 = 12, the pixels added to
						// the bubble centre y as baseline.
						fontHalfAscent[i] = (int)((-yellowPaint[i].ascent()-6)/2);
						break;
					}
				}
			}
		}
		Log.v(Global.LOG_TAG,"Total words:"+jMax);

		for(fontSize=1; fontSize < 100; fontSize++) {
			titlePaint.setTextSize(fontSize);
			if(titlePaint.measureText(appName) > canvasW-border*4) {
				fontSize--;
				titlePaint.setTextSize(fontSize);
				break;
			}
		}
		for(fontSize=1; fontSize < 100; fontSize++) {
			copyPaint.setTextSize(fontSize);
			if(copyPaint.measureText(copyright) > canvasW-border*2) {
				fontSize--;
				copyPaint.setTextSize(fontSize);
				break;
			}
		}

		wandW  = (int)(mWandImage.getIntrinsicWidth()*scaleSize*dScale);
		wandH  = (int)(mWandImage.getIntrinsicHeight()*scaleSize*dScale);
		leftWand = (canvasW-wandW)/2;
		rightWand = leftWand+wandW;

		// yWand runs from ymaxWand, where the wand sits wholly below the screen, to 0, where it is
		// fully shown; for example, canvasH 800 and wandH 200 give topWand 600, and at yWand 200
		// the bounds run from 800 to 1000.
		topWand = canvasH-(ymaxWand = wandH);
		// New bubbles inflate here, half a wand width below the wand top, at the horizontal
		// centre; Update also skips bubble work while this is still 0.
		top67     = topWand+wandW/2;
		dyWand = 0;
		// A negative acceleration makes the wand rise faster each frame once wandMoving is set.
		ayWand = -2;
		yWand  = ymaxWand;
		bottomWand = topWand+wandH;

		initWand = false;

		showSoap = true;

		xLevel      = border;
		// Labels are placed using the widest expected value, so the HUD stays still as numbers
		// change.
		xLevelN     = xLevel+leftPaint.measureText("Level:100");
		yLevel      = border-rightPaint.ascent();
		xScore      = canvasW-border;
		xScoreText  = xScore-rightPaint.measureText("Score:0000");
		xTime       = canvasW/2-leftPaint.measureText("Time:10:00")/2;
		xTimeText   = canvasW/2+rightPaint.measureText("Time:10:00")/2;
		bigScoreX  = canvasW/2;
		// Puts the big score above the row of star bubbles centred at canvasH/2, leaving room for
		// one bonus line between them.
		bigScoreY = canvasH/2-mBubbles[0].height/2-scorePaint.descent()+(bonusPaint.ascent()-bonusPaint.descent());
		bigScoreYBonus = bigScoreY - bonusPaint.ascent() + scorePaint.descent();
		// The level heading sits one line above the score, and the high score line one line above
		// that.
		levelY      = bigScoreY+scorePaint.ascent()-bonusPaint.descent();

		highY      = levelY + (bonusPaint.ascent()-bonusPaint.descent());

		copyY      = canvasH-border-copyPaint.descent();

		gameTitleX = canvasW/2;
		gameTitleY = border-titlePaint.ascent();
		gameChooseY = gameTitleY - bonusPaint.ascent() + titlePaint.descent() + border;

		// Arched baseline for the title: from the left border to the right, with its control point
		// above the title line.
		mPath = new Path();
		mPath.moveTo(border, gameTitleY+2*border);
		mPath.quadTo(canvasW/2, gameTitleY-2*border, canvasW-border, gameTitleY+2*border);

		changeBackground(0, true);

		// Row of the score screen buttons, one bubble height below centre.
		buttonY   = canvasH/2 + mBubbles[0].height;

	}

	/**
	 * Builds one drawable per outline string. A first pass finds each bounding box, ignoring 0,0
	 * separators; a second pass draws the outline shifted so its box is centred in a maxWH square.
	 */
	void initShapes() {

		int leftShape, topShape;
		int maxWH = 0, dx, dy;
		StateShapeInfo[] stateShape = new StateShapeInfo[shapes.length];

		for(i=0; i < shapes.length; i++) {
			shape = shapes[i].split(",");
			stateShape[i] = new StateShapeInfo();
			// Strings must have an even number of integers; otherwise parseInt or the j+1 index
			// throws.
			for(j=0; j < shape.length; j += 2) {
				leftShape = Integer.parseInt(shape[j]);
				topShape  = Integer.parseInt(shape[j+1]);
				if(leftShape != 0 || topShape != 0) {
					if(leftShape < stateShape[i].xMin)  stateShape[i].xMin = leftShape;
					if(topShape  < stateShape[i].yMin)  stateShape[i].yMin = topShape;
					if(leftShape > stateShape[i].xMax)  stateShape[i].xMax = leftShape;
					if(topShape  > stateShape[i].yMax)  stateShape[i].yMax = topShape;
				}
			}
			stateShape[i].RefreshWH();
			if(stateShape[i].w > maxWH) maxWH = stateShape[i].w;
			if(stateShape[i].h > maxWH) maxWH = stateShape[i].h;
		}
		// The square side for every shape is the bubble image width scaled by 240/dpi; for
		// example, a 100 pixel image at 480 dpi gives 50.
		maxWH = 240*mBubbleImage.getIntrinsicWidth()/dpi;

		mShapeImages = new ShapeDrawable[shapes.length];
		for(i=0; i < shapes.length; i++) {
			Path pc = new Path();
			// Integer centring margins; for example, maxWH 50 and width 31 give dx 9.
			dx = (maxWH-stateShape[i].w)/2;
			dy = (maxWH-stateShape[i].h)/2;
			shape = shapes[i].split(",");
			boolean moveTo = true;
			for(j=0; j < shape.length; j += 2) {
				leftShape = Integer.parseInt(shape[j]);
				topShape  = Integer.parseInt(shape[j+1]);
				// The first pair of each outline starts a new subpath; a later 0,0 closes it and
				// makes the next pair start another one.
				if(moveTo == true) {
					pc.moveTo(leftShape-stateShape[i].xMin+dx, topShape-stateShape[i].yMin+dy);
					moveTo = false;
				}
				else {
					// a 0,0 pair ends the current outline
					if(leftShape == 0 && topShape == 0) {
						pc.close();
						moveTo = true;
					}
					else {
						pc.lineTo(leftShape-stateShape[i].xMin+dx, topShape-stateShape[i].yMin+dy);
					}
				}
			}
			// Closes the last outline even when the string has no trailing 0,0.
			pc.close();
			mShapeImages[i] = new ShapeDrawable(new PathShape(pc, maxWH, maxWH));
			mShapeImages[i].getPaint().setColor(0xFFFFFF00);
			mShapeImages[i].getPaint().setShadowLayer(3,0,0,0xff000000);
			// The first outline also becomes the level star, as a separate drawable, so Draw's
			// recolouring of mShapeImages never changes the star's colour.
			if(i == 0) {
				mStarImage = new ShapeDrawable(new PathShape(pc, maxWH, maxWH));
				mStarImage.getPaint().setColor(0xFFFFFF00);
				mStarImage.getPaint().setShadowLayer(3,0,0,0xff000000);
			}
		}
	}

	/**
	 * Language and the completion listener are set whatever the status; only ttsReady reflects
	 * success.
	 */
	public void onInit(int initStatus) {

		if (initStatus == TextToSpeech.SUCCESS) ttsReady = true;
		else ttsReady = false;
		tts.setLanguage(Locale.US);

		tts.setOnUtteranceCompletedListener(this);

	}

	/**
	 * Runs on the speech engine's callback. "wandWaiting" starts waitForBlow, which blocks this
	 * callback until a blow or touch; a numeric id is a bubble imageId set by
	 * sayTouchSpeakOrSound, so its sound at imageId+20 plays after the prompt.
	 */
	public void onUtteranceCompleted(String str) {
		if(str.equals("wandWaiting")) {
			waitForBlow();
		}
		else if(isNumeric(str)) {
			SoundManager.playSound(Integer.parseInt(str)+20, 1);
		}
	}


	/**
	 * Five backgrounds cycle by id modulo 5; callers pass gameId/2, so games 0 and 1 share one.
	 * With fast set, the bitmap is first shrunk to a sixteenth, e.g. 720x1280 to 45x80, and the
	 * upscale below then blurs it.
	 */
	private void changeBackground(int id, boolean fast) {
		switch(id % 5) {
		case 1:
			mBackgroundImage = BitmapFactory.decodeResource(resourcesMain,R.drawable.background2);
			break;
		case 2:
			mBackgroundImage = BitmapFactory.decodeResource(resourcesMain,R.drawable.background3);
			break;
		case 3:
			mBackgroundImage = BitmapFactory.decodeResource(resourcesMain,R.drawable.background4);
			break;
		case 4:
			mBackgroundImage = BitmapFactory.decodeResource(resourcesMain,R.drawable.background5);
			break;
		default:
			mBackgroundImage = BitmapFactory.decodeResource(resourcesMain,R.drawable.background);
			break;
		}
		if(fast) mBackgroundImage = Bitmap.createScaledBitmap(mBackgroundImage,canvasW/16,canvasH/16,true);
		mBackgroundImage = Bitmap.createScaledBitmap(mBackgroundImage,canvasW,canvasH,true);
	}


	/**
	 * Speaks on the alarm stream and tags the utterance, so onUtteranceCompleted receives
	 * utteranceId; QUEUE_FLUSH cuts off whatever was still being said. Without speech nothing is
	 * said, and onUtteranceCompleted runs at once on a thread of its own.
	 */
	public void say(String phrase, final String utteranceId) {
		if(ttsReady && phrase != null) {
			HashMap<String, String> myHashAlarm = new HashMap<String, String>();
			myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_ALARM));
			myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceId);

			tts.speak(phrase,
					TextToSpeech.QUEUE_FLUSH,   // Drop all pending entries in the playback queue.
					myHashAlarm);
		}
		else {
			new Thread() { public void run() { onUtteranceCompleted(utteranceId); } }.start();
		}
	}

	/**
	 * Untagged speech, so no completion action follows; nothing is said when speech is not ready
	 * or the phrase is null.
	 */
	public void say(String phrase) {
		if(ttsReady && phrase != null) {
			tts.speak(phrase, TextToSpeech.QUEUE_FLUSH, null);
		}
	}

	//  setup new symbol

	public void setBubbleText() {

		// Draws maxBubbles distinct symbols by swap-removal from the first symbolCount entries of
		// symbols. When a level stores more symbols than bubbles, bubble 0 always gets the last
		// stored one; for example, at level 10 there are 10 bubbles and 11 symbols, so bubble 0
		// takes symbols[10].
		for(i=0; i < maxBubbles; i++) {
			if(maxSymbols > maxBubbles && i == 0) {
				j = symbolCount-1;
			}
			else if(symbolCount == 0) j = 0;
			else j = rand.nextInt(symbolCount);
			setBubble(i,j);
			// Every bubble starts as a possible answer; chooseNextAnswer removes them one at a
			// time.
			answers[i] = i;
			symbolCount--;
			// Moves the last unused symbol into the picked slot, so no symbol lands on two
			// bubbles.
			symbols[j] = symbols[symbolCount];
		}
		answerCount = maxBubbles;

		chooseNextAnswer();
	}

	/**
	 * Copies only the symbol's content and id; position, scale and motion are set by the callers.
	 */
	public void setBubble(int a, int b) {
		mBubbles[a].text      = symbols[b].text;
		mBubbles[a].speech    = symbols[b].speech;
		mBubbles[a].id        = symbols[b].id;
		mBubbles[a].shape     = symbols[b].shape;
		mBubbles[a].photo     = symbols[b].photo;
		mBubbles[a].imageId   = symbols[b].imageId;
		mBubbles[a].speak     = symbols[b].speak;
	}

	/**
	 * Picks a random unasked bubble as the next target, removes it by swapping in the last live
	 * entry, and clears answerSelected so the next correct tap is accepted.
	 */
	public void chooseNextAnswer() {

		if(answerCount == 0) j = 0;
		else j = rand.nextInt(answerCount);
		answerId = answers[j];
		answerText   = mBubbles[answerId].text;
		answerCount--;
		answers[j]   = answers[answerCount];
		answerSelected = false;
	}

	/**
	 * Starts a fresh symbol set and clears score and timing. Level starts pass min(level+1, 10)
	 * bubbles and level+1 symbols; for example, level 4 gives 5 bubbles chosen from the first 5
	 * entries.
	 */
	public void resetSymbols(int max, int levelId) {
		symbolCount  = 0;
		symbolTotal  = 0;
		maxBubbles   = max;
		maxSymbols   = levelId;
		wrongCount   = 0;
		score        = 0;
		dScore       = 0;
		timePaused  = 0;
		timeElapsed = 0;
		// The clock reads "0:00" until Update refreshes it.
		timeTotal = String.format("%d:%02d", 0, 0);
	}

	/**
	 * Uses the longest list length as the limit, so every entry of the game is visited.
	 */
	public int addGame(int gameId) {
		return addGame(gameId,max_list_length);
	}

	/**
	 * Looks a resource up by name in the app package; it returns 0, with an error logged, when no
	 * such resource exists.
	 */
	public int getResourceID(String id, String type) {
		int anID = resourcesMain.getIdentifier(id, type,
				context.getApplicationInfo().packageName);
		if(anID == 0) {
			Log.e(Global.LOG_TAG, "No resource string found with name " + id);
		}
		return anID;
	}

	public void loadGames() {

		// load games from resources
		// game_games (and optional game_games2)
		// format of each game is:
		// 1   name (shows in title bar)
		// 2   type (symbol, shape or image)
		// 3   speech array name (game_ prefix added)
		// 4   text array name (game_ prefix added), empty for none
		// 5   lock | font (asset filename or app for standard font)

		games = resourcesMain.getStringArray(getResourceID("game_games","array"));
		// The optional second array is appended, so games from both arrays are numbered in one
		// sequence.
		i = getResourceID("game_games2","array");
		if(i > 0) {
			games2 = resourcesMain.getStringArray(i);
			games = concat(games,games2);
		}

		// Flat array of five fields per game; game i starts at index i*5.
		gameCount = games.length/5;
		max_list_length = gameCount; // will be adjusted for level size
		gameOffsets = new int[gameCount];
		gameLocks = new int[gameCount];
		gameShapes = new boolean[gameCount];
		gamePhotos = new boolean[gameCount];
		gameNames = new String[gameCount];
		gameTypes = new String[gameCount];
		gameSpeech = new String[gameCount][];
		gameText = new String[gameCount][];
		gameFonts = new Typeface[gameCount];
		String[] fontLock;
		for(i=0; i < gameCount; i++) {
			gameIndex = i*5;
			gameShapes[i] = gamePhotos[i] = false;
			gameNames[i] = games[gameIndex];
			gameTypes[i] = games[gameIndex+1];
			gameSpeech[i]= resourcesMain.getStringArray(getResourceID("game_"+games[gameIndex+2],"array"));
			// The longest speech list sets how many symbols and levels any game can hold.
			if(gameSpeech[i].length > max_list_length) max_list_length = gameSpeech[i].length;
			if(games[gameIndex+3].equalsIgnoreCase(""))
				gameText[i] = null;
			else
				gameText[i] = resourcesMain.getStringArray(getResourceID("game_"+games[gameIndex+3],"array"));
			// The fifth field is "lock|font"; the lock is an integer code and the font is
			// optional.
			fontLock = games[gameIndex+4].split("[|]");

			// get font if specified, then lock
			if(fontLock.length > 1) {
				if(fontLock[1].equalsIgnoreCase("app")) {
					gameFonts[i] = mFace;
				}
				else { 
					try {
						gameFonts[i] = Typeface.createFromAsset(context.getAssets(), fontLock[1]);
					}
					catch (Exception e) {
						Log.e(Global.LOG_TAG,e.toString()+": "+fontLock[1]);
						gameFonts[i] = null;
					}
				}
			}
			else
				gameFonts[i] = null;
			// A non-numeric lock field makes parseInt throw and stops loading.
			gameLocks[i] = Integer.parseInt(fontLock[0]);
			gameOffsets[i] = 0;
			if(gameTypes[i].equalsIgnoreCase("shape"))
				gameShapes[i] = true;
			else if(gameTypes[i].equalsIgnoreCase("image"))
				gamePhotos[i] = true;
		}

		// max symbols is the length of the longest level

		symbols = new SymbolInfo[max_list_length];
		// Indexed by symbol id or by level number, so all are sized to the longest list.
		wrongTotals = new int[max_list_length];
		scoreHistory = new int[max_list_length];
		starHistory = new int[max_list_length];
	}

	/**
	 * Drops one trailing digit, so "abc2" becomes "abc" and two lists can share resource names; an
	 * empty string makes substring throw.
	 */
	public String trimDigit(String str) {
		if(isNumeric(str.substring(str.length()-1))) {
			return str.substring(0,str.length()-1);
		}
		else {
			return str;
		}
	}

	/**
	 * First counts the image entries of all games to size mPhotos, then loads each game in turn.
	 * Image games load drawable "<list name without trailing digit>_<first speech field>" and an
	 * optional raw sound of the same name; shape games append their outline list to shapes and
	 * record where it starts.
	 */
	public void loadPhotosShapesSounds(BubblePopABCActivity.LoadResources.Progress prog, int firstProgress, int lastProgress) {

		int offset = 0;
		int prog_range = lastProgress - firstProgress + 1;
		int shapeOffset;

		// load shapes from resources

		shapes = resourcesMain.getStringArray(getResourceID("game_shapes","array"));
		shapeOffset = shapes.length;

		photoCount = 0;

		for(i=0; i < gameCount; i++) {
			if(gameTypes[i].equalsIgnoreCase("image")) {
				photoCount += gameSpeech[i].length;
			}
		}

		mPhotos = new PhotoInfo[photoCount];

		photoCount = 0;

		for(i=0; i < gameCount; i++) {
			gameIndex = i*5;
			// Spreads progress over the range; for example, 3 to 98 is 96 steps, so with 4 games
			// it publishes 3, 27, 51 and 75.
			prog.publish(firstProgress+i*prog_range/gameCount);

			// load photos

			if(gameTypes[i].equalsIgnoreCase("image")) {
				gameOffsets[i] = offset;
				for(j=0; j < gameSpeech[i].length; j++) {
					String[] speechSplit = gameSpeech[i][j].split("[|]");
					String speech = speechSplit[0];
					mPhotos[offset] = new PhotoInfo(resourcesMain.getDrawable(getResourceID(trimDigit(games[gameIndex+2])+"_"+speech, "drawable")));
					photoCount++;
					int res = getResourceID(trimDigit(games[gameIndex+2])+"_"+speech, "raw");
					if(res > 0) {
						// The sound is stored under slot photo index + 20, which is the key that
						// Update, saySpeakOrSound and onUtteranceCompleted use when they look it
						// up by imageId+20.
						SoundManager.loadSound(offset+20,res);
					}
					offset++;
				}
			}

			// load shapes

			else if(gameTypes[i].equalsIgnoreCase("shape")) {
				// Index of the game's first outline in the combined shapes array; addGame adds the
				// entry index to it to get imageId.
				gameOffsets[i] = shapeOffset;
				String[] shapes2 = resourcesMain.getStringArray(getResourceID("game_shapes_"+games[gameIndex+2],"array"));
				shapes = concat(shapes, shapes2);
				shapeOffset = shapes.length;
			}
		}
	}

	/**
	 * Returns a new array holding A followed by B; neither input is changed.
	 */
	public String[] concat(String[] A, String[] B) {

		String[] C= new String[A.length+B.length];
		System.arraycopy(A, 0, C, 0, A.length);
		System.arraycopy(B, 0, C, A.length, B.length);
		return C;
	}

	/**
	 * Used to treat numeric utterance ids as sound ids and to speak numeric bubble text directly.
	 */
	public static boolean isNumeric(String str)
	{
		return str.matches("-?\\d+(\\.\\d+)?");
	}

	/**
	 * Walks the first level_max entries of the game, storing a SymbolInfo for each until
	 * maxSymbols are held, but counting every entry visited. It returns min(list length,
	 * level_max) when symbolTotal started at 0; showLevels uses this as gameLevelMax. Entries are
	 * "speech|speak|levelText", with speak defaulting to speech.
	 */
	public int addGame(int gameId, int level_max) {
		for(i=0; i < gameSpeech[gameId].length && i < level_max; i++) {
			if(symbolCount < maxSymbols) {
				String speech = "";
				String speak = "";
				String levelText = "";
				String[] speechSplit = gameSpeech[gameId][i].split("[|]");
				if(speechSplit.length > 1) {
					speech = speechSplit[0];
					speak  = speechSplit[1];
					if(speechSplit.length > 2) {
						levelText = speechSplit[2];
					}
				}
				else {
					speech = speechSplit[0];
					speak  = speechSplit[0];
				}
				// Shape and image games have no text list, so their bubble text is empty and they
				// match only by bubble index.
				String text   = (gameText[gameId] == null ? "" :
					gameText[gameId][i].split("[|]")[0]);
				// The id is the position in symbols, which setBubble copies to the bubble and play
				// uses to index wrongTotals.
				symbols[symbolCount] = new SymbolInfo(speech,text,symbolCount,
						gameShapes[gameId],gamePhotos[gameId],gameOffsets[gameId]+i,speak,levelText);

				symbolCount++;
			}
			symbolTotal++;
		}
		return symbolTotal;
	}

	/**
	 * While waiting for a blow, a touch counts as the blow; otherwise a new position is taken only
	 * after the previous touch has been fully counted down.
	 */
	public void touch(float xNew, float yNew, float dxNew, float dyNew) {
		if(waitingForBlow) {
			waitingForBlow = false;
			wandBlow = true;
		}
		else if(newTouch == 0) {
			xTouch = xNew;
			yTouch = yNew;
			newTouch = Global.TOUCH_BOUNCE;
		}
	}

	/**
	 * Returns true when the engine consumed the key. On the games screen it returns false, so the
	 * caller handles the key itself; any looping sound is stopped first.
	 */
	public boolean keyBack() {
		if(waitingForBlow) {
			Log.v(Global.LOG_TAG,"keyBack waitingForBlow");
			waitingForBlow = false;
			wandBlow = true;
			return true;
		}
		if(pinballId != 0) SoundManager.stopSound(pinballId);
		if(showingGames) {
			Log.v(Global.LOG_TAG,"keyBack showingGames");
			return false;
		}
		Log.v(Global.LOG_TAG,"keyBack newKeyBack=1");
		newKeyBack = 1;
		return true;
	}

	public void drag(float xNew, float yNew, float dxNew, float dyNew) {

		Log.v(Global.LOG_TAG,"DRAG x:" + xNew + "  y:" + yNew + "  dx:" + dxNew + "  dy:" + dyNew);
		if(showingLevels) {
			// Only the sign of the drag is used: every bubble gets a horizontal speed of 3 to 8 in
			// that direction and a vertical speed of -2.5 to 2.5, both scaled by scaleSpeed.
			dxTouch = Math.signum(dxNew);
			for(i=0; i < maxBubbles; i++) {
				bubble = mBubbles[i];
				bubble.dy = (rand.nextFloat()*5-2.5f)*scaleSpeed;
				bubble.dx = dxTouch*(rand.nextFloat()*5+3)*scaleSpeed;
			}
		}
	}

	/**
	 * One frame step. A pending back key is handled alone for that frame; otherwise the wand
	 * animates, and all bubble, touch, score and timer logic runs only once wandBlow or wandBlown
	 * is set.
	 */
	public void Update() {

		if(newKeyBack == 1) {
			newKeyBack = 0;

			bubbleCount    = 0;
			// Records the icon of the bubble last handled.
			icon           = bubble.icon;
			clearBubbles();
			showingScore   = false;
			countingDown   = false;
			emitBubbles    = false;
			wandBlown      = false;
			wandMoving     = false;
			showSoap       = false;

			dyWand = 0;
			ayWand = -2;
			yWand  = ymaxWand;
			timeStart = 0;
			// Back from the levels screen goes to games; back from play or the score screen goes
			// to levels.
			if(showingLevels) {
				showGames();
			}
			else {
				showLevels();
			}
		}
		else { // newKeyBack != 1
			if(wandMoving) {
				// Constant acceleration; from yWand 200 with ayWand -2, the velocity runs -2, -4,
				// -6 and the wand reaches the top after 14 frames, since 14*15 = 210 is at least
				// 200.
				dyWand += ayWand;
				yWand += dyWand;
				// At the top the wand stops and the acceleration flips to +2 for its later
				// descent; the tagged prompt, once spoken, starts waitForBlow.
				if(yWand < 0) {
					yWand = 0;
					mWandImage.setBounds(leftWand, topWand+yWand, rightWand, bottomWand+yWand);
					mSoapImage.setBounds(leftWand, topWand+yWand, rightWand, topWand+yWand+(rightWand-leftWand));
					dyWand = 0;
					ayWand = 2;
					wandMoving = false;
					say("blow on the wand","wandWaiting");
				}
				else if(yWand > ymaxWand) {
					yWand = ymaxWand;
					mWandImage.setBounds(leftWand, topWand+yWand, rightWand, bottomWand+yWand);
					dyWand = 0;
					ayWand = -2;
					wandMoving = false;
				}
				else {
					mWandImage.setBounds(leftWand, topWand+yWand, rightWand, bottomWand+yWand);
					if(showSoap) {
						mSoapImage.setBounds(leftWand, topWand+yWand, rightWand, topWand+yWand+(rightWand-leftWand));
					}
				}
			}
			if(wandBlow || wandBlown) {
				wandBlow = false;
				wandBlown = true;
				// During emission the countdown runs each frame. At zero the first hidden bubble
				// starts inflating and the next wait is 1 to 10 frames, with countingDown paused
				// until that bubble finishes inflating. When no hidden bubble remains, the wand
				// sinks, the soap hides, the first target is spoken and the clock starts.
				if(emitBubbles == true && countingDown == true) {
					bubbleCountDown--;
					if(bubbleCountDown < 0) {
						iMax = -1;
						for(i=0; i < maxBubbles; i++) {
							if(mBubbles[i].visible == false) {
								iMax = i;
								break;
							}
						}
						bubbleCountDown = rand.nextInt(10)+1;
						if(iMax > -1) {
							mBubbles[iMax].inflate = true;
							countingDown = false;
						}
						else {
							emitBubbles = false;
							wandMoving  = true;
							showSoap    = false;
							sayTouchSpeakOrSound(mBubbles[answerId]);
							timeStart   = System.nanoTime();
							timeSplit   = timePaused = timeElapsed = 0;
						}
					}
				}
				if(newTouch == Global.TOUCH_BOUNCE) {
					// Scans from the highest index down, because Draw paints higher indices later;
					// the bubble on top under the finger is found first.
					for(i=maxBubbles-1; i >= 0; i--) {
						if(mBubbles[i].visible) {
							bubble = mBubbles[i];
							if(bubble.drop == false) {
							backgroundTouch = true;
							if (bubble.contains(xTouch,yTouch)) {
								backgroundTouch = false;
								if(showingScore) {
									// Score screen: star and sharing bubbles always pop; buttons 1
									// to 8 pop only while no icon has been chosen, and otherwise
									// are nudged.
									if(bubble.icon != -1 && bubble.icon < 9) {
										if(iconSelected || bubble.icon <= 0) {
											bubble.dy = -(rand.nextFloat()*5-2.5f)*scaleSpeed;
											bubble.dx = (rand.nextFloat()*5-2.5f)*scaleSpeed;
										}
										else {
											iconSelected = true;
											bubble.pop = true;
											bubble.red = false;
										}
									}
									else {
										bubble.pop = true;
										bubble.red = false;
									}
								}
								else if(showingGames) {
									// Games screen: the first tap on a game whose icon is -1 pops
									// it. In the free build a locked game opens the upgrade prompt
									// on the UI thread and is nudged, and navigation buttons pop
									// once.
									if(gameSelected == false && bubble.icon == -1) {
										gameSelected = true;
										bubble.pop = true;
										bubble.red = false;
									}
									else {
										if(((BubblePopABCActivity)context).application_free_item && bubble.icon == 0) {
											((BubblePopABCActivity)context).runOnUiThread(new Runnable() {
												public void run() {
													((BubblePopABCActivity)context).showUpgrade();
												}
											});
											bubble.dy = -(rand.nextFloat()*5-2.5f)*scaleSpeed;
											bubble.dx = (rand.nextFloat()*5-2.5f)*scaleSpeed;
										}
										else if(iconSelected || bubble.icon <= 0) {
											// make it move as if pinged
											bubble.dy = -(rand.nextFloat()*5-2.5f)*scaleSpeed;
											bubble.dx = (rand.nextFloat()*5-2.5f)*scaleSpeed;
										}
										else {
											iconSelected = true;
											bubble.pop = true;
											bubble.red = false;
										}
									}
								}
								else if(showingLevels) {
									// Levels screen: the first unlocked level (icon -1) or one
									// navigation icon pops; a locked level (icon 0) or a repeat
									// tap is only nudged.
									if(levelSelected == false && bubble.icon == -1) {
										levelSelected = true;
										bubble.pop = true;
										bubble.red = false;
									}
									else if(iconSelected == false && bubble.icon > 0) {
										iconSelected = true;
										bubble.pop = true;
										bubble.red = false;
									}
									else { // don't allow a locked level to be selected
										// make it move as if pinged
										bubble.dy = -(rand.nextFloat()*5-2.5f)*scaleSpeed;
										bubble.dx = (rand.nextFloat()*5-2.5f)*scaleSpeed;
									}
								}
								else {
									// A tap is correct if it hits the target bubble or a bubble
									// with the same non-empty text, ignoring case, once per target
									// and only after emission ends; any other hit, including one
									// during emission, costs 10 points and turns the bubble red.
									// Both branches break, so one touch judges only one bubble.
									if(!answerSelected && (i == answerId || (answerText.length() > 0 && answerText.equalsIgnoreCase(bubble.text))) && !emitBubbles) {
										answerSelected = true;
										bubble.pop = true;
										bubble.red = false;
										wrongTotals[bubble.id]++;
										dScore += 100;
										if(wrongTotals[bubble.id] < 0) wrongTotals[bubble.id] = 0; // prevent roll over
										break;
									}
									else {
										bubble.wrong = true;
										bubble.red   = true;
										wrongCount++;
										wrongTotals[bubble.id]++;
										dScore -= 10;
										break;
									}
								}
							}
							}
						}
					}
				}
				// With touch refusing input until this reaches 0, at most one touch is taken per
				// three passes.
				if(newTouch > 0) newTouch--;

				// Counts the displayed score up 10 points per frame to bigScore. Once it is
				// reached, applause stops the looping sound and plays one result sound chosen by
				// stars.
				if(showingScore) {
					if(score < bigScore) {
						score += 10;
					}
					else if(applause) {
						SoundManager.stopSound(pinballId);
						pinballId = 0;
						applause = false;
						switch(stars) {
						case 0:
							SoundManager.playSound(10,1);
							break;
						case 1:
						case 2:
							SoundManager.playSound(8,1);
							break;
						case 3:
							SoundManager.playSound(9,1);
							break;
						}
					}
				}
				else {
					// Drains the pending change 10 points per frame; for example, a correct tap
					// worth 100 shows over 10 frames. The score never goes below 0.
					if(dScore > 0) {
						dScore -= 10;
						score  += 10;
					}
					else if(dScore < 0) {
						dScore += 10;
						score  -= 10;
						if(score < 0) score = 0;
					}
				}

				// Refreshes the display at most once per second of elapsed time, minus timePaused;
				// for example, 75 seconds shows "1:15".
				if(timeStart > 0) {
					timeSplit = System.nanoTime() - timeStart;
					if(timeSplit-timeElapsed > 1000000000L) {
						timeElapsed = timeSplit;
						timeSeconds = (int)((timeElapsed - timePaused)/1000000000L);
						timeTotal = String.format("%d:%02d", timeSeconds/60, timeSeconds%60);
					}
				}

				// Skipped while top67 is still 0, before initCanvas has run.
				for(i=0; top67 > 0 && i < maxBubbles; i++) {
					bubble = mBubbles[i];
					// A new bubble starts at the wand at scale 0.7 with a random maximum of 1 to
					// 1.5. It grows 0.1 per frame; for example, with a maximum of 1.23 it stops at
					// 1.3 after 6 steps and then launches upward at 1 to 6 times scaleSpeed.
					if(bubble.inflate) {
						bubble.setScale(0.7f);
						bubble.setXY(canvasW/2,top67);
						bubble.gameId = gameId;
						bubble.visible = true;
						bubble.inflate = false;
						bubble.scaleMax = 1+rand.nextFloat()*.5f;
						bubble.inflating = true;
						bubble.boundW = canvasW;
						bubble.boundH = canvasH;
						bubble.ay = 0;
						bubbleCount++;
					}
					else if(bubble.inflating) {
						if(bubble.scale < bubble.scaleMax)
							bubble.setScale(bubble.scale += .1f);
						else {
							bubble.inflating = false;
							bubble.dy = -(rand.nextFloat()*5+1)*scaleSpeed;
							bubble.dx = (rand.nextFloat()*5-2.5f)*scaleSpeed;
							countingDown = true;
						}
					}
					else if(bubble.visible) {
						// A popped bubble starts to fall with gravity 2*scaleSpeed and plays one
						// of four effect sounds, plus its photo sound if one was loaded; during
						// play it also says its text or speak value.
						if(bubble.pop) {
							bubble.pop = false;
							bubble.drop = true;
							bubble.ay = 2*scaleSpeed;
							if (bubble.photo && SoundManager.hasSound(bubble.imageId+20)) {
								SoundManager.playSound(rand.nextInt(4)+1,1);
								SoundManager.playSound(bubble.imageId+20,1);
							}
							else {
								SoundManager.playSound(rand.nextInt(4)+1,1);
								if(!showingScore && !showingLevels && !showingGames) {
									if(isNumeric(bubble.text)) {
										say(bubble.text);
									}
									else {
										saySpeakOrSound(bubble);
									}
								}
							}
						}
						else if(bubble.wrong) {
							bubble.wrong = false;
							bubble.dy = -(rand.nextFloat()*5-2.5f)*scaleSpeed;
							bubble.dx = (rand.nextFloat()*5-2.5f)*scaleSpeed;
							if(isNumeric(bubble.text)) {
								say(bubble.text);
							}
							else {
								saySpeakOrSound(bubble);
							}
						}
						else if(bubble.moveBounce() && bubble.drop) {
							bubble.visible = false;
							bubbleCount--;
							bubble.drop    = false;
							if(showingScore) {
								icon = bubble.icon;
								if(pinballId != 0) SoundManager.stopSound(pinballId);
								if(icon > 0 && icon < 9) {
									bubbleCount    = 0;
									clearBubbles();
									showingScore   = false;
									switch(icon) {
									case 1:    // Home
										showGames();
										break;
									case 2:    // Levels
										showLevels();
										break;
									case 3:    // Replay
										changeBackground(gameId/2,false);
										// Replay rebuilds the same level: bubbles min(level+1,
										// 10), symbols level+1, then the wand rises again.
										resetSymbols(gameLevelCurrent < Global.MAX_GAME_BUBBLES ? (gameLevelCurrent+1) : Global.MAX_GAME_BUBBLES, gameLevelCurrent+1);
										addGame(gameId);
										setBubbleText();

										wandBlown   = false;
										emitBubbles = true;
										wandMoving  = true;
										mSoapImage.setBounds(leftWand, topWand+yWand, rightWand, topWand+yWand+(rightWand-leftWand));
										showSoap    = true;
										break;
									case 4:    // Next
										// In the free build, Next from level 6 onward shows the
										// upgrade prompt and returns to the levels screen.
										if(((BubblePopABCActivity)context).application_free_item && gameLevelCurrent >= Global.FREE_MAX_LEVELS) {
											((BubblePopABCActivity)context).runOnUiThread(new Runnable() {
												public void run() {
													((BubblePopABCActivity)context).showUpgrade();
												}
											});
											showLevels();
										}
										else {
											gameLevelCurrent++;
											// Advances only while the next level exists in the
											// game's list; otherwise it goes back to the levels
											// screen.
											if(gameLevelCurrent < gameLevelMax && gameId < games.length/5) {
												changeBackground(gameId/2,false);
												resetSymbols(gameLevelCurrent < Global.MAX_GAME_BUBBLES ? (gameLevelCurrent+1) : Global.MAX_GAME_BUBBLES, gameLevelCurrent+1);
												addGame(gameId);
												setBubbleText();

												wandBlown   = false;
												emitBubbles = true;
												wandMoving  = true;
												mSoapImage.setBounds(leftWand, topWand+yWand, rightWand, topWand+yWand+(rightWand-leftWand));
												showSoap    = true;
											}
											else {
												showLevels();
											}
										}
										break;
									}
								}
								else if(icon >= 9) {
									switch(icon) {
									case 9: // Email
										((BubblePopABCActivity)context).runOnUiThread(new Runnable() {
											public void run() {
												((BubblePopABCActivity)context).share();
											}
										});
										break;
									case 10: // Facebook
										((BubblePopABCActivity)context).runOnUiThread(new Runnable() {
											public void run() {
												((BubblePopABCActivity)context).shareFacebook();
											}
										});
										break;
									case 11: // Tweet
										((BubblePopABCActivity)context).runOnUiThread(new Runnable() {
											public void run() {
												((BubblePopABCActivity)context).shareTwitter();
											}
										});
										break;
									case 12: // Rate
										((BubblePopABCActivity)context).runOnUiThread(new Runnable() {
											public void run() {
												((BubblePopABCActivity)context).rate();
											}
										});
										break;
									}
								}
							}
							else if(showingGames) {
								// A game bubble opens that game's levels from level 1; icon 5 or 6
								// turns the games page instead.
								if (bubble.icon <= 0) {
									showingGames  = false;
									saySpeakOrSound(bubble);
									for(j=0; j < Global.MAX_BUBBLES; j++) {
										mBubbles[j].visible = false;
									}
									gameId       = bubble.gameId;
									gameLevelCurrent  = 1;
									showLevels();
								}
								else {
									bubbleCount    = 0;
									icon           = bubble.icon;
									clearBubbles();
									showingGames   = false;
									switch(icon) {
									case 5:    // Previous
										gamePage--;
										showGames();
										break;
									case 6:    // Next
										gamePage++;
										showGames();
										break;
									}
								}
							}
							else if(showingLevels) {
								// i is this bubble's slot, so the level is i+1 plus 9 per page;
								// for example, page 1, slot 2 gives level 12.
								if (bubble.icon <= 0) {
									showingLevels = false;
									saySpeakOrSound(bubble);
									for(j=0; j < Global.MAX_BUBBLES; j++) {
										mBubbles[j].visible = false;
									}
									changeBackground(gameId/2,false);
									gameLevelCurrent  = i+1+levelPage*9;
									bubbleCount    = 0;
									resetSymbols(gameLevelCurrent < Global.MAX_GAME_BUBBLES ? (gameLevelCurrent+1) : Global.MAX_GAME_BUBBLES, gameLevelCurrent+1);
									// The return value of addGame is kept as the level limit that
									// Next checks.
									gameLevelMax = addGame(gameId);
									setBubbleText();

									wandBlown   = false;
									emitBubbles = true;
									// countingDown starts true, so the first bubble is released
									// right after the blow.
									countingDown = true;
									wandMoving  = true;

									mSoapImage.setBounds(leftWand, topWand+yWand, rightWand, topWand+yWand+(rightWand-leftWand));
									showSoap    = true;
								}
								else {
									bubbleCount    = 0;
									icon           = bubble.icon;
									clearBubbles();
									showingLevels  = false;
									switch(icon) {
									case 1:    // Home
										showGames();
										break;
									case 5:    // Previous
										levelPage--;
										showLevels();
										break;
									case 6:    // Next
										levelPage++;
										showLevels();
										break;
									}
								}
							}
							else if(bubbleCount != 0) {
								for(j=0; j < maxBubbles; j++) {
									mBubbles[j].red = false;
								}
								chooseNextAnswer();
								sayTouchSpeakOrSound(mBubbles[answerId]);
							}
							else {
								timeStart = 0;
								showScore();
							}
						}
					}
				}
			} // wandBlow || wandBlown
		} // newKeyBack != 1
	} // Update

	/**
	 * A speak value of "*" means the item has a sound instead of a word: the prompt is tagged with
	 * the imageId, and onUtteranceCompleted then plays sound imageId+20.
	 */
	public void sayTouchSpeakOrSound(Bubble bubble) {
		if(bubble.speak.equalsIgnoreCase("*"))
			say(touchMsg,Integer.toString(bubble.imageId));
		else
			say(touchMsg+bubble.speak);
	}

	/**
	 * Plays the item's own sound only when speak is "*" and that sound was loaded; otherwise it
	 * says the speak text.
	 */
	public void saySpeakOrSound(Bubble bubble) {
		if(bubble.speak.equalsIgnoreCase("*") && SoundManager.hasSound(bubble.imageId+20))
			SoundManager.playSound(bubble.imageId+20,1);
		else
			say(bubble.speak);
	}

	/**
	 * Uses k, so it can be called from inside loops that run on i or j.
	 */
	public void clearBubbles() {
		for(k=0; k < Global.MAX_BUBBLES; k++) {
			mBubbles[k].reset();
		}
	}

	/**
	 * Overwrites the stars for this game and level on every play; highScore already holds the
	 * larger of the new and saved scores, set by showScore.
	 */
	public void saveScore() {

		historyEditor = history.edit();
		gameIdLevel = gameId+","+gameLevelCurrent;
		historyEditor.putInt("a"+gameIdLevel, stars);
		historyEditor.putInt("b"+gameIdLevel, highScore);
		historyEditor.commit();
		scoreHistory[gameLevelCurrent] = highScore;
	}

	/**
	 * Reads levels 1 to gameLevelMax-1; a missing score reads as -1, meaning never played, and
	 * missing stars read as 0.
	 */
	public void loadScores() {

		historyLevelMax = -1;
		for(i=1; i < gameLevelMax; i++) {
			gameIdLevel = gameId+","+i;
			starHistory[i] = history.getInt("a"+gameIdLevel, 0);
			scoreHistory[i] = history.getInt("b"+gameIdLevel, -1);
			if(historyLevelMax == -1 && scoreHistory[i] == -1)
				historyLevelMax = i;
		}
	}

	/**
	 * Builds the score screen after the last bubble drops. Par time is maxBubbles*20/3 seconds;
	 * for example, 6 bubbles give 40 seconds, so finishing in 25 seconds earns (40-25)*10 = 150,
	 * and anything slower earns 0.
	 */
	public void showScore() {

		changeBackground(gameId/2,true);

		timeBonus = (maxBubbles*20/3-timeSeconds)*10;
		if(timeBonus < 0) timeBonus = 0;
		bonusScore = scoreTimeBonus+timeBonus;
		bigScore   = score+timeBonus;
		// A never-played level reads -1 here, so any score becomes a new high.
		highScore  = scoreHistory[gameLevelCurrent];

		if(bigScore > highScore) {
			highScoreText = scoreNewHigh;
			highScore  = bigScore;
		}
		else {
			highScoreText = scoreHigh+highScore;
		}

		showingScore = true;
		applause = true;
		correct = maxBubbles - wrongCount;
		if(correct < 0) correct = 0;
		// Rounds three times the correct share; for example, 5 bubbles with 2 wrong give 3*3/5 +
		// 0.5 = 2.3, which is 2 stars.
		stars = (int)((correct*3.0f/maxBubbles)+0.5f);
		if (timeBonus > 0) {
			// With a time bonus, the sound's stream id is kept in pinballId, so Update or keyBack
			// can stop it when the count-up ends.
			pinballId = SoundManager.playSound(11,1,-1);
		}
		else {
			SoundManager.playSound(11,1);
		}
		saveScore();

		// Slots 0 to 2 are the stars in the middle row at quarters of the width, solid shapes for
		// stars earned; slots 3 to 6 are the buttons at fifths on buttonY.
		bubbleCount = maxBubbles = 7;
		for(i=0; i < maxBubbles; i++) {
			bubble = mBubbles[i];
			bubble.text = "";
			if(i < 3) {
				bubble.setScale(1.0f);
				bubble.setXY(canvasW*(i+1)/4,canvasH/2);
				bubble.imageId = 0;
				bubble.shape = (i < stars);
				bubble.photo = false;
				bubble.icon  = -1;
				bubble.speech = Character.toString((char) (i+49));  // speaks 123
			}
			else {
				bubble.setScale(0.75f);
				bubble.setXY(canvasW*(i-2)/5,buttonY);
				bubble.imageId = 0;
				bubble.shape = false;
				bubble.photo = false;
				// Gives icons 1 to 4, matching the Home, Levels, Replay and Next cases in Update.
				bubble.icon  = (i-3)+1;
				switch(i-2) {
				case 1: // games
					bubble.speech = "Games"; break;
				case 2: // levels
					bubble.speech = "Levels"; break;
				case 3: // replay
					bubble.speech = "Replay"; break;
				case 4: // next
					bubble.speech = "Next"; break;
				}
			}
			bubble.visible = true;
			bubble.inflate = false;
			bubble.id      = 0;
			bubble.ax      = 0;
			bubble.ay      = 0;
			bubble.dx      = 0;
			bubble.dy      = 0;
			bubble.boundW  = canvasW;
			bubble.boundH  = canvasH;
			bubble.scaleMax = 1;
		}

		// use level buttons for sharing

		for(i=1; i < 8; i++) {
			bubble = mBubbles[maxBubbles];
			maxBubbles++;
			bubbleCount++;
			bubble.text = "";
			bubble.setScale(0.75f);
			bubble.setXY(canvasW*i/8,canvasH-bubble.halfH-border);
			bubble.imageId = 0;
			bubble.shape = false;
			bubble.photo = false;
			bubble.visible = true;
			bubble.inflate = false;
			bubble.id     = 0;
			bubble.ax     = 0;
			bubble.ay     = 0;
			bubble.dx     = 0;
			bubble.dy     = 0;
			bubble.boundW  = canvasW;
			bubble.boundH  = canvasH;
			bubble.scaleMax = 1;
			bubble.stars = 0;
			switch(i) {
			case 1: // rate
				bubble.speech = "Rate"; bubble.icon = 12; break;
			case 3: // facebook
				bubble.speech = "Facebook"; bubble.icon = 10; break;
			case 5: // twitter
				bubble.speech = "Twitter"; bubble.icon = 11; break;
			case 7: // email
				bubble.speech = "Email"; bubble.icon = 9; break;
			}
			i++;
		}

		iconSelected = false;

		// In the free build the bonus offer appears once per install, recorded in history.
		if(((BubblePopABCActivity)context).application_free_item && bonusShown == false && history.getInt("bonusShown",-1) != 1) {
			bonusShown = true;
			((BubblePopABCActivity)context).runOnUiThread(new Runnable() {
				public void run() {
					((BubblePopABCActivity)context).showBonus();
				}
			});
			historyEditor = history.edit();
			historyEditor.putInt("bonusShown", 1);
			historyEditor.commit();
		}
	}

	/**
	 * Shows the first entry of every game as a 3x3 grid, 9 games per page, with Previous and Next
	 * buttons as needed; it also resets level state and starts the music on the UI thread.
	 */
	public void showGames() {

		float w = 0;
		float bw = 0;

		Log.v(Global.LOG_TAG,"showGames()");

		changeBackground(0,true);

		resetSymbols(Global.MAX_BUBBLES,max_list_length);
		for(j=0; j < gameCount; j++) {
			addGame(j,1);
		}

		// For example, with 14 games, page 0 gives 14/9 = 1, so 9 bubbles; page 1 gives 14/18 = 0,
		// so 14-9 = 5 bubbles.
		int max = gameCount/((gamePage+1)*9);
		if(max > 0) {
			bubbleCount = maxBubbles= 9;
		}
		else {
			bubbleCount = maxBubbles= gameCount-gamePage*9;
		}

		for(i=0; i < maxBubbles; i++) {
			// Here lvl is a game index; after resetSymbols and one addGame per game, symbols[lvl]
			// holds that game's first entry.
			int lvl = i+gamePage*9;
			setBubble(i,lvl);
			bubble = mBubbles[i];
			bubble.setScale(1.2f);
			bubble.gameId = lvl;
			bubble.speech = games[lvl*5];
			bubble.speak = bubble.speech;
			// A game name may be "speech|text|prompt"; the second field becomes the bubble label.
			String[] temp = gameNames[lvl].split("[|]");
			if(temp.length > 1) {
				bubble.text = temp[1];
				bubble.speech = temp[0];
				bubble.speak = temp[0];
			}
			// w is the horizontal gap that lets 3 bubbles and 4 equal gaps fill the width; h does
			// the same for 3 rows within three quarters of the height.
			float c = 3;
			float r = 3;
			w = (canvasW-bubble.width*c)/(1+c);
			float h = (canvasH*3/4-bubble.height*r)/(1+r);
			float h2 = (bubble.halfH*0.75f)/1.2f-border;
			float dh = bubble.height;
			bubble.setXY(bubble.halfW+w+(i%3)*(bubble.width+w), dh+h+bubble.halfH+(i/3)*(bubble.height+h)-h2-border);
			bw = bubble.width;
			bubble.ay = 0;
			bubble.dx = 0;
			bubble.dy = 0;
			bubble.visible = true;
			bubble.inflate = false;
			bubble.boundW  = canvasW;
			bubble.boundH  = canvasH;
			bubble.scaleMax = 1;
			// In the free build, lock code 0 always locks a game, and codes 2 and 3 lock it until
			// facebookUnlock or twitterUnlock is saved as 1.
			if(((BubblePopABCActivity)context).application_free_item) { 
				facebookUnlock = history.getInt("facebookUnlock",-1) == 1;
				twitterUnlock = history.getInt("twitterUnlock",-1) == 1;
				if(gameLocks[lvl] == 0 || (gameLocks[lvl] == 2 && facebookUnlock == false) || (gameLocks[lvl] == 3 && twitterUnlock == false))
					bubble.icon = 0;
			}
		} // maxBubbles

		// previous button
		if(gamePage > 0) {
			bubble = mBubbles[maxBubbles];
			maxBubbles++;
			bubbleCount++;
			bubble.text = "";
			bubble.setScale(0.75f);
			bubble.setXY(1.5f*w+bw,copyY-bubble.halfH+copyPaint.ascent()-border);
			bubble.imageId = 0;
			bubble.shape = false;
			bubble.photo = false;
			bubble.icon    = 5;
			bubble.speech  = "Previous";
			bubble.visible = true;
			bubble.inflate = false;
			bubble.id     = 0;
			bubble.ax     = 0;
			bubble.ay     = 0;
			bubble.dx     = 0;
			bubble.dy     = 0;
			bubble.boundW  = canvasW;
			bubble.boundH  = canvasH;
			bubble.scaleMax = 1;
			bubble.stars  = 0;
		}
		// Shows Next only when a later page has at least one game.
		if(gameCount/((gamePage+2)*9) > 0) {
			max = 9;
		}
		else {
			max = gameCount-(gamePage+1)*9;
		}
		// next button
		if(max > 0) {
			bubble = mBubbles[maxBubbles];
			maxBubbles++;
			bubbleCount++;
			bubble.text = "";
			bubble.setScale(0.75f);
			bubble.setXY(2.5f*w+2*bw,copyY-bubble.halfH+copyPaint.ascent()-border);
			bubble.imageId = 0;
			bubble.shape = false;
			bubble.photo = false;
			bubble.icon    = 6;
			bubble.speech  = "Next";
			bubble.visible = true;
			bubble.inflate = false;
			bubble.id     = 0;
			bubble.ax     = 0;
			bubble.ay     = 0;
			bubble.dx     = 0;
			bubble.dy     = 0;
			bubble.boundW  = canvasW;
			bubble.boundH  = canvasH;
			bubble.scaleMax = 1;
			bubble.stars  = 0;
		}

		iconSelected  = false;

		// Set so Update handles touches on this menu without waiting for a blow.
		wandBlown      = true;
		showingLevels  = false;
		levelPage      = 0;
		gameLevelCurrent   = 1;
		gameSelected   = false;

		showingGames  = true;

		// The tips are shown once per install; the flag is saved at once.
		if(!tipsShown && history.getInt("tipsShown",-1) != 1) {
			tipsShown = true;
			Log.v(Global.LOG_TAG,"showTips()");
			((BubblePopABCActivity)context).showTips();
			historyEditor = history.edit();
			historyEditor.putInt("tipsShown", 1);
			historyEditor.commit();
		}

		((BubblePopABCActivity)context).runOnUiThread(new Runnable() {
			public void run() {
				((BubblePopABCActivity)context).startMusic();
			}
		});
	}

	/**
	 * Lists levels 1 to gameLevelMax-1 of the current game, 9 per page, with saved stars and
	 * locks, and stops the music on the UI thread.
	 */
	public void showLevels() {

		float w = 0;
		float bw = 0;

		changeBackground(gameId/2,true);

		((BubblePopABCActivity)context).runOnUiThread(new Runnable() {
			public void run() {
				((BubblePopABCActivity)context).stopMusic();
			}
		});

		resetSymbols(Global.MAX_BUBBLES,max_list_length);
		gameLevelMax = addGame(gameId);
		loadScores();

		// For example, with gameLevelMax 20 there are 19 levels: page 0 gives 9 bubbles, and page
		// 2 gives 19-18 = 1 bubble.
		int max = (gameLevelMax-1)/((levelPage+1)*9);
		if(max > 0) {
			bubbleCount = maxBubbles= 9;
		}
		else {
			bubbleCount = maxBubbles= gameLevelMax-1-levelPage*9;
		}

		for(i=0; i < maxBubbles; i++) {
			int lvl = i+1+levelPage*9;
			setBubble(i,lvl);
			bubble = mBubbles[i];
			// A level's third '|' field, when present, replaces the bubble text as its label.
			if(symbols[lvl].levelText.length() > 0) bubble.text = symbols[lvl].levelText;
			bubble.gameId = gameId;
			bubble.setScale(1.2f);
			bubble.speech = "Level "+Integer.toString(lvl);
			bubble.speak = bubble.speech;
			float c = 3;
			float r = 3;
			w = (canvasW-bubble.width*c)/(1+c);
			float h = (canvasH*3/4-bubble.height*r)/(1+r);
			float h2 = (bubble.halfH*0.75f)/1.2f-border;
			float dh = bubble.height;
			bubble.setXY(bubble.halfW+w+(i%3)*(bubble.width+w), dh+h+bubble.halfH+(i/3)*(bubble.height+h)-h2);
			bw = bubble.width;
			bubble.ay = 0;
			bubble.dx = 0;
			bubble.dy = 0;
			bubble.visible = true;
			bubble.inflate = false;
			bubble.boundW  = canvasW;
			bubble.boundH  = canvasH;
			bubble.scaleMax = 1;
			bubble.stars = starHistory[lvl];
			// Levels up to the first unplayed one are open; for example, with levels 1 and 2
			// played, historyLevelMax is 3, so level 3 is open and level 4 is locked.
			if(scoreHistory[lvl] == -1 && lvl > historyLevelMax) {
				bubble.icon = 0;
			}
			else {
				bubble.icon = -1;
			}
			if(((BubblePopABCActivity)context).application_free_item) { 
				// The free build also locks every level above 6.
				if (lvl > Global.FREE_MAX_LEVELS) bubble.icon = 0;
			}
		} // maxBubbles

		// The left button goes back to the games screen on the first page and to the previous page
		// otherwise.
		bubble = mBubbles[maxBubbles];
		maxBubbles++;
		bubbleCount++;
		bubble.text = "";
		bubble.setScale(0.75f);
		bubble.setXY(1.5f*w+bw,canvasH-bubble.halfH-border);
		bubble.imageId = 0;
		bubble.shape = false;
		bubble.photo = false;
		if(levelPage > 0) {
			bubble.icon    = 5;
			bubble.speech  = "Previous";
		}
		else {
			bubble.icon    = 1;
			bubble.speech  = "Games";
		}
		bubble.visible = true;
		bubble.inflate = false;
		bubble.id     = 0;
		bubble.ax     = 0;
		bubble.ay     = 0;
		bubble.dx     = 0;
		bubble.dy     = 0;
		bubble.boundW  = canvasW;
		bubble.boundH  = canvasH;
		bubble.scaleMax = 1;
		bubble.stars  = 0;

		if((gameLevelMax-1)/((levelPage+2)*9) > 0) {
			max = 9;
		}
		else {
			max = gameLevelMax-1-(levelPage+1)*9;
		}

		if(max > 0) {
			bubble = mBubbles[maxBubbles];
			maxBubbles++;
			bubbleCount++;
			bubble.text = "";
			bubble.setScale(0.75f);
			bubble.setXY(2.5f*w+2*bw,canvasH-bubble.halfH-border);
			bubble.imageId = 0;
			bubble.shape = false;
			bubble.photo = false;
			bubble.icon    = 6;
			bubble.speech  = "Next";
			bubble.visible = true;
			bubble.inflate = false;
			bubble.id     = 0;
			bubble.ax     = 0;
			bubble.ay     = 0;
			bubble.dx     = 0;
			bubble.dy     = 0;
			bubble.boundW  = canvasW;
			bubble.boundH  = canvasH;
			bubble.scaleMax = 1;
			bubble.stars  = 0;
		}

		// Each game may replace the spoken prompt with the third field of its name.
		touchMsg = touchMsgDefault;
		String[] temp = gameNames[gameId].split("[|]");
		if(temp.length > 2) {
			touchMsg = temp[2]+" ";
		}

		iconSelected   = false;
		wandBlown      = true;
		levelSelected  = false;
		showingLevels  = true;
	}

	/**
	 * Paints the background, then each visible bubble with its content under the bubble image,
	 * then the soap, then the overlay for the current mode. A dropping bubble is drawn green
	 * without the bubble image, since it has been popped.
	 */
	public void Draw(Canvas canvas) {

		canvas.drawBitmap(mBackgroundImage, 0, 0, null);

		for(i=0; i < maxBubbles; i++) {
			if(mBubbles[i].visible) {
				bubble = mBubbles[i];
				if(bubble.drop) {
					if(bubble.shape) {
						// Bubbles may share one shape drawable, so its colour is set again just
						// before each draw.
						mShapeImages[bubble.imageId].getPaint().setColor(0xFF00FF00);
						mShapeImages[bubble.imageId].setBounds(bubble.left,bubble.top,bubble.right,bubble.bottom);
						mShapeImages[bubble.imageId].draw(canvas);
					}
					else if(bubble.photo) {
						photo = mPhotos[bubble.imageId];
						photo.photo.setBounds((int)(bubble.x-photo.halfW), (int)(bubble.y-photo.halfH),
								(int)(bubble.x+photo.halfW), (int)(bubble.y+photo.halfH));
						photo.photo.draw(canvas);
					}
					else {
						canvas.drawText(bubble.text, bubble.x,bubble.y+fontHalfAscent[bubble.gameId],greenPaint[bubble.gameId]);
					}
				}
				else {
					// Content stays hidden while a bubble inflates on the wand, so only the empty
					// bubble shows.
					if(!bubble.inflating && !bubble.inflate) {
						if(bubble.shape) {
							if(bubble.red)
								mShapeImages[bubble.imageId].getPaint().setColor(0xFFFF0000);
							else
								mShapeImages[bubble.imageId].getPaint().setColor(0xFFFFFF00);
							mShapeImages[bubble.imageId].setBounds(bubble.left,bubble.top,bubble.right,bubble.bottom);
							mShapeImages[bubble.imageId].draw(canvas);
						}
						else if(bubble.photo) {
							photo = mPhotos[bubble.imageId];
							photo.photo.setBounds((int)(bubble.x-photo.halfW), (int)(bubble.y-photo.halfH),
									(int)(bubble.x+photo.halfW), (int)(bubble.y+photo.halfH));
							photo.photo.draw(canvas);
						}
						else {
							if(bubble.red)
								canvas.drawText(bubble.text, bubble.x,bubble.y+fontHalfAscent[bubble.gameId],redPaint[bubble.gameId]);
							else
								canvas.drawText(bubble.text, bubble.x,bubble.y+fontHalfAscent[bubble.gameId],yellowPaint[bubble.gameId]);
						}
					}
					mBubbleImage.setBounds(bubble.left,bubble.top,bubble.right,bubble.bottom);
					mBubbleImage.draw(canvas);
					// Games screen: every bubble shows its name, and any with icon 0 or above also
					// shows that icon, such as the lock.
					if(showingGames) {
						canvas.drawText(bubble.speech,bubble.x,bubble.bottom,bonusPaint);
						if(bubble.icon >= 0) {
							icons[bubble.icon].setBounds((int)bubble.x-imgWH2, (int)bubble.y-imgWH2, (int)bubble.x+imgWH2, (int)bubble.y+imgWH2);
							icons[bubble.icon].draw(canvas);
						}
					}
					else if(showingScore) {
						// Score screen: only button bubbles with a positive icon get an icon and a
						// caption.
						if (bubble.icon > 0) {
							icons[bubble.icon].setBounds((int)bubble.x-imgWH2, (int)bubble.y-imgWH2, (int)bubble.x+imgWH2, (int)bubble.y+imgWH2);
							icons[bubble.icon].draw(canvas);
							canvas.drawText(bubble.speech,bubble.x,bubble.bottom,bonusPaint);
						}
					}
					else if(showingLevels) {
						if(bubble.icon == 0) {
							icons[0].setBounds((int)bubble.x-imgWH2, (int)bubble.y-imgWH2, (int)bubble.x+imgWH2, (int)bubble.y+imgWH2);
							icons[0].draw(canvas);
						}
						else if(bubble.icon > 0) {
							icons[bubble.icon].setBounds((int)bubble.x-imgWH2, (int)bubble.y-imgWH2, (int)bubble.x+imgWH2, (int)bubble.y+imgWH2);
							icons[bubble.icon].draw(canvas);
						}
						canvas.drawText(bubble.speech,bubble.x,bubble.bottom,bonusPaint);
						// Draws up to three stars below a level bubble, one star width apart,
						// using the counted-down starCnt.
						starCnt = bubble.stars;
						if(starCnt-- > 0) {
							starL = (int)bubble.x+starDX;
							starR = starL+starWH;
							starT = bubble.bottom;
							starB = starT+starWH;
							mStarImage.setBounds(starL,starT,starR,starB);
							mStarImage.draw(canvas);
							if(starCnt-- > 0) {
								starL += starWH;
								starR += starWH;
								mStarImage.setBounds(starL,starT,starR,starB);
								mStarImage.draw(canvas);
								if(starCnt-- > 0) {
									starL += starWH;
									starR += starWH;
									mStarImage.setBounds(starL,starT,starR,starB);
									mStarImage.draw(canvas);
								}
							}
						}
					}
				}
			}
		}
		// Soap bounds are set in Update as the wand moves.
		if(showSoap) {
			mSoapImage.draw(canvas);
		}

		if(showingScore) {
			canvas.drawText("Level Score:",bigScoreX,levelY,bonusPaint);
			canvas.drawText(bonusScore,bigScoreX,bigScoreYBonus,bonusPaint);
			canvas.drawText(Integer.toString(score),bigScoreX,bigScoreY,scorePaint);
			canvas.drawText(highScoreText,bigScoreX,highY,bonusPaint);
		}

		if(showingGames) {
			canvas.drawText(chooseGame,gameTitleX,gameChooseY,bonusPaint);
			canvas.drawTextOnPath(appName,mPath,0,0,titlePaint);
			canvas.drawText(copyright,gameTitleX,copyY,copyPaint);
		}
		else if(showingLevels) {
			canvas.drawText(chooseLevel,gameTitleX,gameChooseY,bonusPaint);
			canvas.drawTextOnPath(appName,mPath,0,0,titlePaint);
		}
		else {
			// Play HUD: level on the left, time in the middle, score on the right, all on one
			// baseline.
			mWandImage.draw(canvas);
			canvas.drawText("Level:",xLevel,yLevel,leftPaint);
			canvas.drawText(Integer.toString(gameLevelCurrent),xLevelN,yLevel,rightPaint);
			canvas.drawText("Time:", xTime,yLevel, leftPaint);
			canvas.drawText(timeTotal, xTimeText,yLevel, rightPaint);
			canvas.drawText("Score:",xScoreText,yLevel, leftPaint);
			canvas.drawText(Integer.toString(score),xScore,yLevel, rightPaint);
		}
	}

	/**
	 * Blocks the calling thread, the speech callback in this engine or, without speech, a thread of
	 * its own, until a blow is heard or a touch clears waitingForBlow. The recorder buffer is 16
	 * times the minimum size.
	 */
	public void waitForBlow() {

		boolean audioInitialized;
		int i;

		bufferSize = AudioRecord.getMinBufferSize( sampleRate,
				channelConfiguration,
				audioEncoding )
				*16;

		try {
			audioRecord = new AudioRecord( MediaRecorder.AudioSource.DEFAULT,
					sampleRate,
					channelConfiguration,
					audioEncoding,
					bufferSize );
			audioInitialized = true;
		} catch (Exception e) {
			Log.e(Global.LOG_TAG, "Error: "+e.toString());
			audioInitialized = false;
		}

		waitingForBlow = false;

		// If no recorder could be created or started, waitingForBlow stays false here and is set
		// true below, so the next touch stands in for a blow.
		if(audioInitialized == true && audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
			try {
				audioRecord.startRecording();
				waitingForBlow = true;
				Log.v(Global.LOG_TAG, "Audio recording started");
			} catch(IllegalStateException e) {
				Log.e(Global.LOG_TAG, "Error: "+e.toString());
			}
		}

		if(waitingForBlow) {
			// listen until the spectrum level shows a blow or a touch ends the wait
			while (waitingForBlow) {
				// Each pass reads up to 256 samples, scales them to -1..1, transforms them in
				// place, and compares 10 times the mean magnitude of the first 128 outputs with
				// the threshold; for example, a mean of 6 gives 60, which is above 55 and counts
				// as a blow.
				bufferReadResult = audioRecord.read(buffer, 0, blockSize);
				// When fewer samples are read, the rest of toTransform keeps values from the
				// earlier pass.
				for (i = 0; i < blockSize && i < bufferReadResult; i++)
					toTransform[i] = buffer[i] / 32768.0;
				transformer.ft(toTransform);
				average = 0;
				for(i=0; i < blockSizeHalf; i++)
					average += Math.abs(toTransform[i]);
				average *= 10;
				average /= blockSizeHalf;
				if(average > threshold) {
					waitingForBlow = false;
					wandBlow = true;
				}
			}
		}
		else {
			// no microphone: wait for a touch instead
			waitingForBlow = true;
		}

		// The recorder is stopped and released after every wait; the next wait creates a new one.
		if(audioInitialized) {
			Log.v(Global.LOG_TAG, "Stopping and releasing audio");
			if(audioRecord.getState() == AudioRecord.STATE_INITIALIZED) audioRecord.stop();
			audioRecord.release();
		}
	}

	/**
	 * Holds a photo drawable and its size, at first intrinsic; initCanvas replaces the size with
	 * the scaled one that Draw centres on.
	 */
	private class PhotoInfo {

		public float w,h,halfW,halfH;
		public Drawable photo;

		public PhotoInfo(Drawable photo) {

			this.photo = photo;
			w = photo.getIntrinsicWidth();
			h = photo.getIntrinsicHeight();
			halfW = w/2;
			halfH = h/2;
		}
	}

	/**
	 * One list entry prepared by addGame and copied onto a bubble by setBubble; imageId is the
	 * game's offset plus the entry index.
	 */
	private class SymbolInfo {

		public String speech;
		public String text;
		public int    id;
		public boolean shape;
		public boolean photo;
		public int    imageId;
		public String speak;
		public String levelText;

		public SymbolInfo(String speech, String word, int id, boolean shape, boolean photo, int imageId, String speak, String levelText) {

			this.speech  = speech;
			this.text    = word;
			this.id      = id;
			this.shape   = shape;
			this.photo   = photo;
			this.imageId = imageId;
			this.speak   = speak;
			this.levelText = levelText;
		}
	}

	/**
	 * Bounding box of one outline; starting at 1000 and 0 lets the first point set both ends, so
	 * coordinates must lie within 0 to 1000.
	 */
	private class StateShapeInfo {

		public int w,h,xMin,yMin,xMax,yMax;

		public StateShapeInfo() {
			xMin = yMin = 1000;
			xMax = yMax = 0;
		}

		/**
		 * Inclusive sizes; for example, x from 10 to 40 gives a width of 31.
		 */
		public void RefreshWH () {
			w = xMax-xMin+1;
			h = yMax-yMin+1;
		}
	}

}
