/*
 * Shared static constants for the library: the log tag used by the view and paint thread, prompt
 * thresholds, bubble and level limits, menu item ids and a blow threshold.
 */
package com.GarvaVex.BubblePopLibrary;

public class Global
{
    public static final String LOG_TAG = "BUBBLEPOP";

	public static final int DAYS_UNTIL_PROMPT = 3;
	public static final int LAUNCHES_UNTIL_PROMPT = 7;

	public static final int MAX_BUBBLES = 11;
	public static final int TOUCH_BOUNCE = 3;
	public static final int FREE_MAX_LEVELS = 6;
	public static final int MAX_GAME_BUBBLES = 10;
	public static final int MAX_LIST_LENGTH = 110;
	/**
	 * Menu ids 1 to 4 are distinct so each item can be told apart.
	 */
	public static final int MENU_TIPS = 1;
	public static final int MENU_UPGRADE = 2;
	public static final int MENU_EXIT = 3;
	public static final int MENU_SHARE = 4;
	public static final int BLOW_THRESHOLD = 55;

}
