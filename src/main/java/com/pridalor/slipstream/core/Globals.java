package com.pridalor.slipstream.core;

/**Global constants that might be used by different modules with the game*/
public class Globals
{
	//Menu preferences
	public static final String [] CUP_NAMES = 
		{"Ruby Cup", "Sapphire Cup", "Emerald Cup", "Diamond Cup"};
	public static final String [] ROUTE_NAMES = {"Regular", "Reverse"}; 
	public static final String [] TRACK_FILES = {"morning.trk", "garden.trk", "islands.trk", "icecap.trk", "villa.trk",
		"plant.trk", "kings.trk", "hills.trk", "monument.trk", "ocean.trk", "akagi.trk", "cemetery.trk",
		"metropolis.trk", "neon.trk", "parthenon.trk", "ruins.trk", "plaza.trk", "cave.trk", "peaks.trk",
		"speedway.trk"};
	public static final String [] DIFFICULTY_NAMES = {"Easy", "Medium", "Hard"};
	/**
	 * Indexed by difficulty, in the same order as DIFFICULTY_NAMES, so Easy starts with 1600 and
	 * Hard with 800.
	 */
	public static final int [] START_MONEY = {1600, 1200, 800};
	/**
	 * One entry per cup in CUP_NAMES order plus a trailing zero, so indexing one past the last cup
	 * yields no prize.
	 */
	public static final int [] RACE_PRIZES = {9, 10, 12, 14, 0};
	/**
	 * These indices are the same five tracks that make up the last row of CUPS.
	 */
	public static final int[] SECRET_TRACKS = {15, 16, 17, 18, 19};
	/**
	 * Points awarded by finishing position; only the first eight places score, so finishers beyond
	 * index 7 need a zero fallback.
	 */
	public static final int[] RACE_SCORES = {10, 8, 6, 5, 4, 3, 2, 1};
	
	//Rendering related
	public static final float DEFAULT_FOV = 60;
	/**
	 * Focal length for a 60 degree field of view: 1 / tan(30 degrees), about 1.732.
	 */
	public static final float BASELINE_FOV = 1.0f / (float)Math.tan(Math.toRadians(DEFAULT_FOV) / 2);
	
	//Track generation factors
	public static final float CURVE_FORCE = 1.0f; //how much the car will skid in turns
	public static final float CURVE_EASING = 0.1f; //how easy are curves to navigate with the car
	public static final float CURVE_CONSTANT = 2.0f; 
	public static final float CURVE_SCALAR = 2.0f; //how strong a curve will be;
	public static final float SLOPE_SMOOTHING = 10.0f; //how much the track is able to roll
	public static final float SLOPE_EASING = 0.25f; //how easy is it for the car to climb slopes
	public static final float SLOPE_SCALAR = 2.0f; //how high a slope will be;
	
	//Files and directories
	public static final String VERSION_STRING = "v1.1.10";
	public static final String TRACK_FOLDER = "tracks";
	public static final String SAVES_FOLDER = "saves";
	public static final String GHOST_FOLDER = "ghost";
	public static final String MUSIC_FOLDER = "music";
	public static final String SAVE_PREFIX = "game";
	public static final String SAVE_SUFFIX = "sav";
	public static final String GHOST_SUFFIX = "boo";
	public static final String FORK_FILENAME = "fork.trk";
	public static final String SETTINGS_FILENAME = "settings.dat";
	public static final String CONTROLS_FILENAME = "controls.dat";
	public static final String TIMES_FILENAME = "times.dat";
	public static final String RACERS_FILENAME = "string/racers.dat";
	
	//General purpose
	public static final int CAR_NORMAL_FRAMES = 7;
	public static final int CAR_ANIMATION_FRAMES = 2;
	public static final int CAR_CRASH_FRAMES = 10;
	public static final int CAR_TURNTABLE_FRAMES = 16;
	/**
	 * Normal frames times animation frames, plus crash and turntable frames: 7 * 2 + 10 + 16 = 40.
	 */
	public static final int CAR_TOTAL_FRAMES = 40;
	public static final int GP_RACERS = 20;
	public static final int GP_LAPS = 5;
	/**
	 * The game renders at 480x270, a 16:9 virtual screen, and scales it to the window.
	 */
	public static final int VIRTUAL_WIDTH = 480;
	public static final int VIRTUAL_HEIGHT = 270;
	public static final int MAX_RACERS = 30;
	public static final int MAX_LAPS = 20;
	public static final int MAX_CB_TRACKS = 15;
	public static final int TIME_TRIAL_LAPS = 3;
	public static final int GRAND_TOUR_STAGES = 5;
	public static final int BATTLE_ROYALE_RACERS = 16;
	public static final int TRACK_SIZE = 5000;
	public static final int DEFAULT_CAM_HEIGHT = 95;
	/**
	 * One {min, max} pair per difficulty, in DIFFICULTY_NAMES order.
	 */
	public static final int[][] TRAFFIC_LIMITS = {{2, 6}, {3, 7}, {4, 8}};
	/**
	 * One row per difficulty, with one time per stage; each row has GRAND_TOUR_STAGES entries.
	 */
	public static final int[][] CHECKPOINT_TIMES = 
		{{90, 85, 75, 65, 50}, {90, 80, 75, 60, 50}, {90, 80, 70, 60, 50}};
	/**
	 * Each row lists the TRACK_FILES indices of one cup, in CUP_NAMES order; every track appears
	 * exactly once across the rows.
	 */
	public static final int[][] CUPS = {{0, 3, 7, 8, 12}, {1, 4, 9, 11, 10}, {2, 5, 6, 13, 14}, {15, 16, 17, 18, 19}};
	/**
	 * Covers tracks 0 to 14 only, leaving out the SECRET_TRACKS; its length equals MAX_CB_TRACKS.
	 */
	public static final int[] ARCADE_ROUTE = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14};
	public static final int GRANDTOUR_Z_LIMIT = 4500000;
	/**
	 * Index of the final row of CUPS; it must follow the length of CUPS and CUP_NAMES.
	 */
	public static final int LAST_CUP = 3;
	/**
	 * 65536 is 2^16, so a track index below that can be OR'ed with this bit and recovered with a
	 * mask.
	 */
	public static final int REVERSE_FLAG = 65536; //used to store reverse tracks in a format that can be saved as a single int
	public static final int CRYPTO_KEY = 1246514503;
	
	public static final boolean DEBUG = false;
	public static final boolean REQUIRE_STEAM = true;
}
