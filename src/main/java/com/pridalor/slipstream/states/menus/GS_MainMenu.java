/*
 * Runs the front-end menus, from save-file choice and name entry through mode choice and every
 * setup screen, and then hands a filled GameData to the chosen gameplay state. Each screen is a
 * menu registered on a MenuStack under a power-of-two screen flag, and the stack calls back into
 * confirmKey, cancelKey, stateChange and valueChange as the player moves through them. Confirmed
 * choices land in the setup map, keyed by those flags. checkGameStart ORs the keys together, and
 * once they equal the set the chosen mode needs, setNextScreen closes the curtains. update waits
 * for the curtains to shut before doStartGame or another state switch runs, and draw layers every
 * screen whose view is still visible.
 */
package com.pridalor.slipstream.states.menus;

import com.pridalor.slipstream.core.Assets;
import com.pridalor.slipstream.core.Canvas;
import com.pridalor.slipstream.core.Game;
import com.pridalor.slipstream.core.GameState;
import com.pridalor.slipstream.core.Globals;
import com.pridalor.slipstream.core.Tween;
import com.pridalor.slipstream.gameobjects.Background;
import com.pridalor.slipstream.gameobjects.TrackLoader;
import com.pridalor.slipstream.gameobjects.cars.PlayerCar;
import com.pridalor.slipstream.gameobjects.gamedata.GameData;
import com.pridalor.slipstream.states.gameplay.GS_BattleRoyale;
import com.pridalor.slipstream.states.gameplay.GS_Cannonball;
import com.pridalor.slipstream.states.gameplay.GS_GrandTour;
import com.pridalor.slipstream.states.gameplay.GS_TimeTrial;
import com.pridalor.slipstream.states.gameplay.GS_Tutorial;
import com.pridalor.slipstream.states.menus.specific.MultiplayerMenu;
import com.pridalor.slipstream.states.menus.specific.SettingsMenu;
import com.pridalor.slipstream.utils.Curtains;
import com.pridalor.slipstream.utils.FormatUtils;
import com.pridalor.slipstream.utils.MemoryUtils;
import com.pridalor.slipstream.utils.TextDraw;
import com.pridalor.slipstream.utils.audio.MusicPlayer;
import com.pridalor.slipstream.utils.audio.SoundPlayer;
import com.pridalor.slipstream.utils.menu.MenuModel;
import com.pridalor.slipstream.utils.menu.MenuStack;
import com.pridalor.slipstream.utils.menu.MenuView;
import com.pridalor.slipstream.utils.menu.MenuViewSlider;
import com.pridalor.slipstream.utils.menu.MenuViewTab;
import com.pridalor.slipstream.utils.menu.MenuViewWheel;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.utils.SerializationException;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Random;

/**
 * Registered as the stack's listener in initialize, so confirms, cancels, value changes and screen
 * changes on every registered menu arrive at the callbacks below.
 */
public class GS_MainMenu extends GameState implements MenuStack.MenuStackListener {
	// Menu assembly
	/////////////////////////////////////////////////////////
	private static class SaveSlot {
		//info to display:
		public String name;

		/**
		 * drawLabeledBits draws one tick per bit, starting from bit 0, and only the lowest 5 are
		 * shown for this field.
		 */
		public int carsUsed;		//bit map for 5 cars
		/**
		 * The cups row shows bits 0 to 2, plus bit 3 only when secretCup is set.
		 */
		public int cupsWon;			//bit map for 3 cups, plus the secret cup
		public int rivalsDefeated; 	//bit map for 16 rivals
		public int exitsFound;		//bit map for 5 exits
		public int routesTaken;		//bit map for 16 routes
		/**
		 * Only the lowest 15 bits are drawn.
		 */
		public int tracksVisited;	//bit map for 15 tracks
		
		/**
		 * Shown in the slot list as a percentage cut to two decimals; see rebuildSaveList.
		 */
		public double completion;
		
		//used internally:
		public String filename;
		/**
		 * When true, the cups row in drawSaveSlotMenu shows a fourth tick.
		 */
		public boolean secretCup;	//shows the secret cup slot
	}
	/**
	 * Entry i of the name wheel is charAt(i), and "OK" is appended after the last character. This
	 * lets confirmKey map a cursor index straight back to a character and treat index length() as
	 * OK. The trailing space is a selectable character.
	 */
	private static final String NAME_CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.?!@*_- ";
	/**
	 * Wrapped once when the class loads, with the width limit as the second argument of
	 * splitIntoLines.
	 */
	private static final String CONTINUE_PROMPT = FormatUtils.splitIntoLines("There is saved data from a previous session. Continue or start a new grand prix?", 24);
	private static final String ERASE_PROMPT = FormatUtils.splitIntoLines(
			"There is saved data from a single player session. Starting a new Grand Prix in multiplayer mode will ERASE all progress. Continue?", 56);
	/**
	 * Indexed by the drift menu's cursor, so the order must match the "Manual Drifting" and
	 * "Automatic Drifting" entries; doStartGame also treats index 1 as automatic.
	 */
	private static final String[] DRIFT_DESCRIPTIONS = {FormatUtils.splitIntoLines(
		"Manual Drifting requires more skill, but allows you to go faster.", 50),
		FormatUtils.splitIntoLines(
		"Automatic Drifting is easier, but you lose more speed when drifting.", 50)
	};
	
	//layout
	private static final int BACKGROUND_COLOR = 0x111218DD;
	/**
	 * Base layout unit: most widths, heights and paddings in the draw code are multiples of it.
	 */
	private static final int MENU_SPRITE_SIZE = 8;
	private static final int MENU_LINE_SIZE = 16;
	private static final int FONT = 0;
	/**
	 * Upper bound on displayName length; confirmKey refuses further letters with a sound.
	 */
	private static final int CHARACTER_LIMIT = 32;
	
	//menu options
	private static final int SCREEN_MAIN = 1,
							SCREEN_SINGLE_MODE = 2,
							SCREEN_MULTI_MODE = 4,
							SCREEN_SETTINGS = 8,
							SCREEN_CARSELECT = 16,
							SCREEN_DIFFICULTY = 32,
							SCREEN_ROUTESELECT = 64,
							SCREEN_CUPSELECT = 128,
							SCREEN_TRACKSELECT = 256,
							SCREEN_PLAYERNAME = 512,
							SCREEN_SAVESLOT = 1024,
							SCREEN_CONTINUE = 2048,
							SCREEN_ERASE = 4096,
							SCREEN_RACEOPTIONS = 8192,
							SCREEN_MULTIPLAYER_SETUP = 16384,
							SCREEN_CANNONBALL_SETUP = 32768,
							SCREEN_CANNONBALL_TRACKS = 65536,
							SCREEN_DRIFT_CONTROLS = 131072;
	//main
	private static final int OPTION_SINGLEPLAYER = 0,
							OPTION_MULTIPLAYER = 1,
							OPTION_LEADERBOARDS = 2,
							OPTION_ACHIEVEMENTS = 3,
							OPTION_SETTINGS = 4,
							OPTION_TUTORIAL = 5,
							OPTION_QUIT = 6;
	//single player
	private static final int OPTION_1P_ARCADE = 0,
							OPTION_1P_CANNONBALL = 1,
							OPTION_1P_SINGLERACE = 2,
							OPTION_1P_GRANDPRIX = 3,
							OPTION_1P_TIMETRIAL = 4,
							OPTION_1P_BATTLEROYALE = 5;
	//multiplayer
	private static final int OPTION_MP_CANNONBALL = 0,
							OPTION_MP_SINGLERACE = 1,
							OPTION_MP_GRANDPRIX = 2,
							OPTION_MP_BATTLEROYALE = 3;
	//race options
	private static final int OPTION_RACERS = 0,
							OPTION_LAPS = 1,
							OPTION_VERSION = 2,
							OPTION_POSITION = 3;
	
	//cannonball
	private static final int CB_OPT_TRAFFIC = 0,
							CB_OPT_RACERS = 1,
							CB_OPT_RIVALS = 2,
							CB_OPT_TRACKS = 3;							
	
	//game
	private static final int GAME_SINGLE_PLAYER = 1,
							 GAME_MULTIPLAYER = 2;
	//continue grand prix
	private static final int OPTION_CONTINUE = 0;
	
	//erase dialogue
	private static final int OPTION_ERASE = 0;
	
	//next options
	private static final int NEXT_NONE 			 = 0,
							 NEXT_GAME 			 = 1,
							 NEXT_TUTORIAL 		 = 2,
							 NEXT_ACHIEVEMENTS 	 = 3,
							 NEXT_LEADERBOARDS 	 = 4;		
	
	//car select
	private static final float BACKGROUND_TRANSITION_TIME = 0.25f;
	/**
	 * Drawn under the car with the same index, so it needs at least as many names as Assets.CARS
	 * has cars.
	 */
	private static final String[] CAR_NAMES = {"Type23", "Epsilon", "Arashi", "Lynx", "Aurora"};
	/**
	 * Colours per car. carColors holds unbounded counters, and every reader folds them with ((c %
	 * 3) + 3) % 3, so -1 maps to 2 and 4 maps to 1.
	 */
	private static final int COLOR_NUMBER = 3;
	private static final float TITLE_HEIGHT = 262f;
	
	//parts
	private LinkedList<SaveSlot> savedGames;
	/**
	 * Keys are screen flags. Values are either the confirmed cursor index, a mode code (1, 2, 4,
	 * 8, 16, 32) for the mode menus, or 1 as a plain confirmed marker. checkGameStart only looks
	 * at which keys are present, while doStartGame reads the values.
	 */
	private HashMap<Integer, Integer> setup;	//hash map with menu values
	private String displayName;

	/**
	 * Save file name to open directly. When non-null, initialize loads it and moves past the save
	 * list to the main menu.
	 */
	private String autoLoadFile;
	
	/**
	 * Data of the save loaded by loadGame; the grand prix checks, track lists, tutorial, trophies
	 * and doStartGame all read or write it.
	 */
	private GameData info;
	
	private Background trackView;
	/**
	 * Track indices this save can use, in track order, with secret tracks left out until unlocked.
	 * trackBackgrounds holds the background for the same position, so both lists are filled
	 * together.
	 */
	private LinkedList<Integer> availableTracks;
	private LinkedList<String> trackBackgrounds;
	/**
	 * Fade progress from 0 to 1 after the highlighted track changes; update advances it and draw
	 * uses it to fade the tint overlay out.
	 */
	private float backgroundTransition;
	
	//menu stack:
	private MenuStack stack;
	private SettingsMenu settingsMenu;
	private MultiplayerMenu multiplayerMenu;
	
	//aux
	private SaveSlot emptySave;
	/**
	 * Seconds since the selected car started spinning; drawCarWheel turns it into a frame at 10
	 * frames per second.
	 */
	private float carSpinTimer;	//state specific
	/**
	 * Eased, fractional copy of the car cursor, so the wheel slides between cars instead of
	 * jumping.
	 */
	private float car_cursor_t;
	/**
	 * Displayed stat bar values on a 0 to 10 scale, eased toward the selected car's specs by
	 * updateBars.
	 */
	private float accelerationBar;
	private float topSpeedBar;
	private float handlingBar;
	/**
	 * Pending NEXT_* target. Any value other than NEXT_NONE blocks input and checkGameStart, and
	 * makes update switch state once the curtains are closed.
	 */
	private int nextScreen;
	/**
	 * Index into trackBackgrounds for the backdrop now drawn; changing it restarts the fade.
	 */
	private int currentBackground;
	
	/**
	 * Per-car colour counters, one per entry in Assets.CARS. inputEvent steps them on the car
	 * screen, and they are zeroed whenever setup is cleared.
	 */
	private int[] carColors;
	
	/**
	 * Stays false until the opening curtains are no longer closed, so input pressed during the
	 * opening is ignored.
	 */
	private boolean allowDecisions;
	/**
	 * Set when the player resumes a saved grand prix; doStartGame then reuses the saved data
	 * instead of rebuilding it.
	 */
	private boolean continueGrandPrix;
	/**
	 * While true, confirming a save deletes it instead of loading it. Confirming New Game, a save,
	 * or Delete again clears it, and so does a cancel on the save list.
	 */
	private boolean deleteMode;
	
	// Core state management 
	/////////////////////////////////////////////////////////
	public GS_MainMenu(String autoLoadFile) {
		this.autoLoadFile = autoLoadFile;
	}

	public GS_MainMenu() {
		this.autoLoadFile = null;
	}

	@Override
	public void initialize() {
		// Loads the menu asset pack before the views and draw code that read from Assets are
		// built.
		Assets.load(Assets.Pack.MENU);
		
		//create save data list
		savedGames = new LinkedList<>();
		
		//name entry
		displayName = "";
		
		//prepare setup data structure
		setup = new HashMap<>();
		
		//define menu stack
		stack = new MenuStack();
		// Set before any menu is added, so every screen's events reach this class's callbacks.
		stack.setListener(this);
		
		//sliders
		int slider_x = 0,
			slider_y = 240,
			slider_width = 2*64,
			slider_height = 24,
			slider_spacing = 2,
			slider_padx = 16,
			slider_pady = 4;
		
		//PREPARING MENUS/////////////////////////////////////////////////////////	
		//main menu
		MenuModel m = new MenuModel().addEntry("Single Player") .addEntry("Multiplayer") .addEntry("Leaderboards") 
				.addEntry("Achievements") .addEntry("Settings") .addEntry("Tutorial") .addEntry("Quit Game");
		m.setWrap(true, false); //left-right, up-down
		// The three slider menus share one geometry, so main, single-player and multiplayer lists
		// appear in the same place.
		MenuView v = new MenuViewSlider(m, slider_x, slider_y, FONT, slider_width, slider_height, slider_spacing, slider_padx, slider_pady, false);
		addMenu(SCREEN_MAIN, m, v);
		//single player mode
		m = new MenuModel().addEntry("Grand Tour") .addEntry("Cannonball").addEntry("Single Race") .addEntry("Grand Prix") .addEntry("Time Trial") .addEntry("Battle Royale");
		m.setWrap(true, false);
		v = new MenuViewSlider(m, slider_x, slider_y, FONT, slider_width, slider_height, slider_spacing, slider_padx, slider_pady, false);
		addMenu(SCREEN_SINGLE_MODE, m, v);
		//multiplayer mode
		m = new MenuModel().addEntry("Cannonball") .addEntry("Single Race") .addEntry("Grand Prix") .addEntry("Battle Royale");
		m.setWrap(true, false);
		v = new MenuViewSlider(m, slider_x, slider_y, FONT, slider_width, slider_height, slider_spacing, slider_padx, slider_pady, false);
		addMenu(SCREEN_MULTI_MODE, m, v);
		//save slot select
		m = new MenuModel();
		// Entries are filled from disk by rebuildSaveList right after registration.
		v = new MenuViewTab(m, 144f, 102f, FONT, 18, 192, 3);
		addMenu(SCREEN_SAVESLOT, m, v);
		// Needs SCREEN_SAVESLOT registered first, since it fetches that model from the stack.
		rebuildSaveList();
		
		//continue grand prix
		m = new MenuModel().addEntry("Continue") .addEntry("Start New");
		v = new MenuView(m, 240f, 119f, FONT, 22, 1);
		addMenu(SCREEN_CONTINUE, m, v);		

		//erase progress
		m = new MenuModel().addEntry("Yes, ERASE current grand prix data.") .addEntry("No, back to the previous menu.");
		v = new MenuView(m, 240f, 119f, FONT, 22, 1);
		addMenu(SCREEN_ERASE, m, v);
		
		//enter name
		m = new MenuModel();
		for (int i = 0; i < NAME_CHARACTERS.length(); i++) {
			m.addEntry(String.valueOf(NAME_CHARACTERS.charAt(i)));
		}
		// Appended last, so OK sits at index NAME_CHARACTERS.length(), the size-1 index that
		// confirmKey and cancelKey test.
		m.addEntry("OK");
		m.setWrap(true, false);
		m.setRepeatInterval(8);
		v = new MenuViewWheel(m, 240f, 119f, 220, 2f);
		v.setFont(FONT);
		addMenu(SCREEN_PLAYERNAME, m, v);
		
		//race options
		m = new MenuModel().addEntry("Racers") .addEntry("Laps") .addEntry("Version") .addEntry("Position");
		int lineHeight = 16, tabWidth = 128;
		// The y value centres the four rows on the screen middle: 135 + 16 * 4 / 2 = 167.
		// buildRaceOptions recomputes it once player rows are added.
		v = new MenuViewTab(m, 240 - tabWidth/2, 135f + (lineHeight * m.getSize()/2f), FONT, lineHeight, tabWidth, -1);
		m.setRepeatInterval(8);
		addMenu(SCREEN_RACEOPTIONS, m, v);
		
		//cannonball options
		m = new MenuModel();
		// Entries are built by buildCannonballSetup each time the screen is entered.
		v = new MenuViewTab(m, 240f, 135f, FONT, MENU_LINE_SIZE, 192, 0);
		addMenu(SCREEN_CANNONBALL_SETUP, m, v);
		
		//cannonball tracks
		m = new MenuModel();
		// Width is 8 * 3 * 10 = 240; the rows come from updateCannonballTracks.
		v = new MenuViewTab(m, 240f, 135f, 2, 18, MENU_SPRITE_SIZE*3*10, 10);
		addMenu(SCREEN_CANNONBALL_TRACKS, m, v);

		//car select
		m = new MenuModel();
		for (int i = 0; i < Assets.CARS.length; i++) {
			m.addEntry(Assets.CARS[i]);
		}
		m.setWrap(true, false);
		v = new MenuView(m, 0, 0); //carselect uses absolute coords
		v.setHorizontal(true);
		addMenu(SCREEN_CARSELECT, m, v);
		// Sized from the car list, so every car index has a colour counter.
		carColors = new int[Assets.CARS.length];		
		
		//difficulty
		m = new MenuModel();
		for (String s : Globals.DIFFICULTY_NAMES) {
			m.addEntry(s);
		}
		v = new MenuView(m, 240f, 159f);
		v.setFont(FONT);
		addMenu(SCREEN_DIFFICULTY, m, v);
		
		//side:
		m = new MenuModel().addEntry(Globals.ROUTE_NAMES[0]) .addEntry(Globals.ROUTE_NAMES[1]);
		m.setWrap(false, false);
		v = new MenuView(m, 0, 0); //uses absolute coords
		v.setHorizontal(true);
		addMenu(SCREEN_ROUTESELECT, m, v);
		
		//cup select
		m = new MenuModel();
		m.setWrap(true, false);
		// Filled by buildCupList, which also recentres the view for three or four cups.
		v = new MenuViewTab(m, 240f, 135f, 2, 4*MENU_SPRITE_SIZE, 0, -1);
		addMenu(SCREEN_CUPSELECT, m, v);
		
		//track select
		m = new MenuModel();
		m.setWrap(true, false);
		lineHeight = 22;
		int displayLines = 8;
		// The list is centred on an 8-line window: y = 135 + 22 * 8 / 2 = 223, and width = 2 * 8 *
		// 8 = 128.
		v = new MenuViewTab(m, 176f, 135 + (lineHeight * displayLines/2), 2, lineHeight, 2*displayLines*MENU_SPRITE_SIZE, displayLines);
		addMenu(SCREEN_TRACKSELECT, m, v);
		
		//drift type
		m = new MenuModel().addEntry("Manual Drifting") .addEntry("Automatic Drifting");
		v = new MenuViewTab(m, 240f, 135f, 2, 4*MENU_SPRITE_SIZE, 0, -1);
		addMenu(SCREEN_DRIFT_CONTROLS, m, v);
		
		//settings menu
		settingsMenu = new SettingsMenu();
		// SettingsMenu and MultiplayerMenu own their model and view; this class registers them and
		// forwards key, enter, exit and update calls.
		addMenu(SCREEN_SETTINGS, settingsMenu.getModel(), settingsMenu.getView());
		
		//multiplayer menu
		multiplayerMenu = new MultiplayerMenu();
		addMenu(SCREEN_MULTIPLAYER_SETUP, multiplayerMenu.getModel(), multiplayerMenu.getView());
		
		// Sessions start on the save list unless autoLoadFile moves past it below.
		stack.setRoot(SCREEN_SAVESLOT);		//start at the save slot menu
		
		availableTracks = new LinkedList<>();
		trackBackgrounds = new LinkedList<>();
		// 480 by 270 is the full screen size that every draw routine here assumes.
		trackView = new Background(480, 270);
		// A value of 1 means no fade is in progress, so the first backdrop shown appears without
		// the tint.
		backgroundTransition = 1;
		
		MusicPlayer.stop(false);
		MusicPlayer.clearPlaylist();
		MusicPlayer.addToList(MusicPlayer.SONG_MAIN_MENU);
		// Restarts the playlist with only the main menu song.
		MusicPlayer.play();
		
		nextScreen = 0;
		allowDecisions = false;
	
		stack.setState();
		
		// Loading first fills info and the track lists, which the main menu's options depend on.
		if (autoLoadFile != null) {
			loadGame(autoLoadFile);
			stack.pushMenu(SCREEN_MAIN);
			stack.nextNode(true);
		}
		
		//save slot reference
		emptySave = new SaveSlot();
		emptySave.name = "";
		
		// update enables input once these curtains stop being closed.
		Curtains.open();
	}
	
	private void addMenu(int st, MenuModel m, MenuView v) {
		stack.addMenu(st, m, v);
	}
	
	/**
	 * Probes game00001.sav, game00002.sav and so on under saves/ and takes the first name that
	 * doesn't exist yet, so freed numbers get reused. Only the bare file name goes into GameData,
	 * matching what loadGame and rebuildSaveList pass around. The save is written but not loaded;
	 * the caller rebuilds the list.
	 */
	private void newGame(String name) {
		FileHandle f;
		
		//find an available file name
		int nextFilename = 1;
		do {
			f = MemoryUtils.getExternalPath("saves/game" + String.format("%05d", nextFilename++) + ".sav");
		} while (f.exists());
		
		//create file
		GameData g = new GameData(f.name()); 
		
		g.setPlayerName(name);
		g.save();
	}
	/**
	 * Track lists depend on this save's unlocks, so they are rebuilt on every load.
	 */
	private void loadGame(String name) {
		info = GameData.load(name);
		buildTrackList();
	}
	
	/**
	 * index is a menu position; it matches savedGames because rebuildSaveList adds entries in list
	 * order. The list is rebuilt right away, so both stay aligned after the file is gone.
	 */
	private void deleteSave(int index) {
		FileHandle f = MemoryUtils.getExternalPath("saves/" + savedGames.get(index).filename);
		f.delete();
		SoundPlayer.playSound(10);
		
		rebuildSaveList();
	}
	
	/**
	 * Reads every .sav file under saves/ into SaveSlot summaries, then refills the save menu from
	 * them.
	 */
	private void rebuildSaveList() {
		savedGames.clear();
		
		FileHandle g = MemoryUtils.getExternalPath("saves/");
		for (FileHandle f : g.list("sav")) {
			GameData d; 
			
			//to solve corrupted input files
			try {
				d = GameData.load(f.name());
			} catch (SerializationException e) {
				// A file that fails to parse is deleted from disk and skipped, so it never shows
				// up as a slot.
				f.delete();
				d = null;
			}
			if (d != null) {
				SaveSlot s = new SaveSlot();
				GameData.Achievements a = d.getAchievements();
				
				s.name = d.getPlayerName();
				s.carsUsed = a.getCarsUsed();
				s.cupsWon = a.getCupsWon();
				s.rivalsDefeated = a.getRivalsDefeated();
				s.tracksVisited = a.getTracksVisited();
				s.routesTaken = a.getRoutesTaken();
				s.exitsFound = a.getExitsFound();
				
				s.filename = f.name();
				s.secretCup = a.isSecretCupAvailable();
				
				s.completion = d.getAchievements().getCompletionRate();
				savedGames.add(s);
			}
		}
		
		// Entries are rebuilt from scratch in savedGames order, followed by New Game and Delete,
		// which therefore always sit at size-2 and size-1.
		MenuModel m = stack.getModel(SCREEN_SAVESLOT);
		m.clear();
		
		//display it
		int charLimit = 16;
		for (SaveSlot s : savedGames) {
			// Names over 16 characters show their first 16 characters plus "...". Completion is
			// cut, not rounded, to two decimals: 0.87659 gives (int)8765.9 = 8765, shown as
			// 87.65%.
			m.addEntry(s.name.length() > charLimit ? s.name.substring(0, charLimit) + "..." : s.name,
					new String[]{(int)(s.completion * 10000)/100d + "%"});
		}
		m.addEntry("New Game");
		m.addEntry("Delete");
	}
	/**
	 * Walks every track index and checks it against SECRET_TRACKS by a linear scan. Secret tracks
	 * are kept only once this save has unlocked them, and the two lists are appended in lockstep.
	 */
	private void buildTrackList() {
		boolean secretTracksAvailable = info.getAchievements().areSecretTracksAvailable();
		availableTracks.clear();
		trackBackgrounds.clear();
		
		for (int i = 0; i < Globals.TRACK_FILES.length; i++) {
			boolean secret = false;
			for (int s = 0; s < Globals.SECRET_TRACKS.length; s++) {
				if (i == Globals.SECRET_TRACKS[s]) {
					secret = true;
				}
			}
			if (!secret || secretTracksAvailable) {
				availableTracks.add(i);
				trackBackgrounds.add(TrackLoader.getBackground(i));
			}
		}	
	}
	/**
	 * Lists every cup name except the last, and adds the last one only once the secret cup is
	 * unlocked. Menu index therefore equals cup index, which lets the confirmed choice index
	 * Globals.CUPS and the gem art.
	 */
	private void buildCupList() {
		GameData.Achievements gd = info.getAchievements();
		MenuModel m = stack.getModel(SCREEN_CUPSELECT);
		MenuView v = stack.getView(SCREEN_CUPSELECT);
		
		m.clear();
		for (int i = 0; i < Globals.CUP_NAMES.length - 1; i++) {
			m.addEntry(Globals.CUP_NAMES[i]);
		}
		if (gd.isSecretCupAvailable())
			m.addEntry(Globals.CUP_NAMES[Globals.CUP_NAMES.length - 1]);
		
		// Recentres the list for its size; for example, 3 cups at a line height of 32 give y = 135
		// + 3 * 32 / 2 = 183.
		v.setPosition(240f, 135 + (m.getSize() * v.getLineHeight()/2));
	}
	/**
	 * Names follow availableTracks order, which is also trackBackgrounds order, so update can use
	 * the cursor index as the backdrop index.
	 */
	private void buildTrackMenu(MenuModel m) {
		m.clear();
		for (int i : availableTracks) {
			m.addEntry(TrackLoader.getTrackName(i));
		}
	}
	/**
	 * Rebuilds the four cannonball rows. Previous values are saved before clear, so coming back
	 * from a later screen keeps the player's choices. setDefaults is true when stateChange arrives
	 * from the mode menu or the multiplayer setup.
	 */
	private void buildCannonballSetup(boolean setDefaults) {
		boolean singlePlayer = setup.get(SCREEN_SINGLE_MODE) != null;
		int players = singlePlayer ? 1 : multiplayerMenu.getNumberOfPlayers();
		
		MenuModel m = stack.getModel(SCREEN_CANNONBALL_SETUP);
		
		int[] prevValues = new int[m.getSize()];
		for (int i = 0; i < prevValues.length; i++) {
			prevValues[i] = m.getValue(i);
		}
		
		m.clear();
		
		m.addEntry("Traffic Density", new String[]{"NONE", "LOW", "MEDIUM", "HIGH"});
		m.addEntry("Racers");
		m.addEntry("Rivals", new String[]{"OFF", "ON"});
		m.addEntry("Tracks");
		
		// Racer labels run from the player count up to 15, so option index + players is the racer
		// total doStartGame uses; 2 players give labels 2 to 15.
		for (int i = players - 1; i < 15; i++) {
			m.addOptionToEntry(CB_OPT_RACERS, i + 1);
		}
		// Track counts run from 1 to 15, plus one more per secret track once those are unlocked.
		// The chosen index + 1 is how many rows updateCannonballTracks builds.
		for (int i = 0; i < 15 + (info.getAchievements().areSecretTracksAvailable() ? Globals.SECRET_TRACKS.length : 0); i++) {
			m.addOptionToEntry(CB_OPT_TRACKS, i + 1);
		}
		
		if (setDefaults) {
			m.setValue(CB_OPT_TRAFFIC, 2);
			// Index 10 - players always lands on a total of 10 racers: one player gets index 9,
			// labelled 10.
			m.setValue(CB_OPT_RACERS, 10 - players);
			m.setValue(CB_OPT_RIVALS, 1);
			// Index 4 means 5 tracks.
			m.setValue(CB_OPT_TRACKS, 4);
		} else {
			for (int i = 0; i < prevValues.length; i++) {
				m.setValue(i, prevValues[i]); 
			}			
		}
		
		m.setRepeatInterval(10);
		stack.getView(SCREEN_CANNONBALL_SETUP).setPosition(144f, 167f);
	}
	
	/**
	 * Builds one row per track in the run, each offering every available track name, plus a final
	 * Shuffle Tracks row.
	 */
	private void updateCannonballTracks(MenuModel m, MenuView v, boolean setDefaults) {
		int[] prevValues = new int[m.getSize()];
		for (int i = 0; i < prevValues.length; i++) {
			prevValues[i] = m.getValue(i);
		}
		//get track names, excluding the ones that have not been unlocked yet
		String[] trackList = new String[availableTracks.size()];
		for (int i = 0; i < availableTracks.size(); i++) {
			trackList[i] = TrackLoader.getTrackName(availableTracks.get(i));
		}
		
		//build entries
		m.clear();
		// The row count comes from the setup screen's Tracks value, which is stored as an index,
		// hence the + 1.
		int numberOfTracks = stack.getModel(SCREEN_CANNONBALL_SETUP).getValue(CB_OPT_TRACKS) + 1;
		
		for (int i = 0; i < numberOfTracks; i++) {
			m.addEntry(i + 1 + ".", trackList);
		}

		if (setDefaults) {
			for (int i = 0; i < numberOfTracks; i++) {
				// Defaults give row i option i, so the run starts with the first tracks in
				// availableTracks order.
				m.setValue(i, i); 
			}
		} else {
			for (int i = 0; i < prevValues.length; i++) {
				m.setValue(i, prevValues[i]); 
			}			
		}
		
		// Kept last so that confirmKey and shuffleCannonballTracks can find it at size-1.
		m.addEntry("Shuffle Tracks");
		
		m.setWrap(true, false);
		m.setRepeatInterval(10);
		// Centres up to ten visible rows. For example, 5 tracks plus Shuffle make 6 rows, giving y
		// = 135 + 18 * 6 / 2 = 189; any list of ten or more rows stays at 225.
		v.setPosition(120f, 135 + (18 * Math.min(10, m.getSize())/2f));
	}
	/**
	 * Fills every row except the last Shuffle row from a shuffled pool of availableTracks,
	 * refilling and reshuffling when the pool runs out, so no track repeats until all have been
	 * used. With 12 tracks and 15 rows, rows 1 to 12 are all different and rows 13 to 15 come from
	 * a fresh shuffle. The cursor then returns to the first row.
	 */
	private void shuffleCannonballTracks(MenuModel m) {
		//create a pool of tracks without repetition
		LinkedList<Integer> trackStack = new LinkedList<>();
		
		for (int i = 0; i < m.getSize() - 1; i++) {
			if (trackStack.size() == 0) {
				trackStack.addAll(availableTracks);
				Collections.shuffle(trackStack);
			}
			m.setValue(i, trackStack.pop());
		}
		
		trackStack.clear();
		m.setIndex(0);
	}	
	/**
	 * Rebuilt on every entry to the screen, so the values go back to their defaults each time it
	 * opens.
	 */
	private void buildRaceOptions() {
		boolean singlePlayer = setup.get(SCREEN_SINGLE_MODE) != null;
		int players = singlePlayer ? 1 : multiplayerMenu.getNumberOfPlayers();
		MenuModel m = stack.getModel(SCREEN_RACEOPTIONS);
		
		m.clear();
		m.addEntry("Racers");
		m.addEntry("Laps");
		m.addEntry("Version", new String[]{"Regular", "Reverse"});
		
		// Racer labels start at players + 1 and run to 30, so every player has at least one
		// opponent.
		for (int i = players; i < 30; i++) {
			m.addOptionToEntry(0, i + 1);
		}
		for (int i = 0; i < 20; i++) {
			m.addOptionToEntry(1, i + 1);
		}
				
		// Index 20 - players - 1 gives a total of 20 racers under doStartGame's value + players +
		// 1: one player gets index 18, labelled 20.
		m.setValue(0, 20 - players - 1); //racer number
		// Index 4 is 5 laps.
		m.setValue(1, 4);	//lap number
		
		// One grid position row per player, starting at OPTION_POSITION. Each starts with only
		// Random, and update adds numbered positions to match the racer count.
		for (int i = 0; i < players; i++) {
			m.addEntry(i + 1 + "P Position");
			m.addOptionToEntry(OPTION_POSITION + i, "Random");
		}
		// Centres all rows: one player gives 4 rows and y = 135 + 16 * 4 / 2 = 167.
		stack.getView(SCREEN_RACEOPTIONS).setPosition(176f, 135f + ((MENU_LINE_SIZE * m.getSize())/2.0f));
	}
	
	// Menu callbacks 
	/////////////////////////////////////////////////////////
	@Override 
	public boolean confirmKey(int state, int cursorIndex) {
		if (state == SCREEN_SAVESLOT) {
			//game select menu
			if (cursorIndex == stack.getModel(SCREEN_SAVESLOT).getSize() - 2) {	//new game
				if (!deleteMode) {
					displayName = "";
					stack.pushMenu(SCREEN_PLAYERNAME);
					return true;	//request input stop
				} else {
					deleteMode = false;
				}
			} else if (cursorIndex == stack.getModel(SCREEN_SAVESLOT).getSize() - 1) {
				// drawSaveSlotMenu blinks a marker while delete mode is on.
				deleteMode = !deleteMode;
			} else {
				if (!deleteMode) { 
					loadGame(savedGames.get(cursorIndex).filename);
					stack.pushMenu(SCREEN_MAIN);
					return true;	//request input stop
				} else {
					deleteSave(cursorIndex);
					deleteMode = false;
				}
			}
			return false;
		} else if (state == SCREEN_PLAYERNAME) {
			// The last entry is OK. An empty name is ignored; a valid one writes a new save,
			// refreshes the list and steps back to it.
			if (cursorIndex == stack.getModel(SCREEN_PLAYERNAME).getSize() - 1) {
				//check if name is valid, go back to the save list if it is
				if (displayName.length() > 0) {
					newGame(displayName);
					rebuildSaveList();
					stack.prevNode();
					SoundPlayer.playSound(0);
				}
			} else {
				//append to the name, if there's space
				if (displayName.length() < CHARACTER_LIMIT) {
					// The cursor index maps straight to a character because the wheel entries were
					// added in NAME_CHARACTERS order.
					displayName += NAME_CHARACTERS.charAt(cursorIndex);
					SoundPlayer.playSound(2);
				} else {
					//you've reached the limit
					SoundPlayer.playSound(3);
				}
			}
			return false;
		} else if (state == SCREEN_SINGLE_MODE) {
			// Each case records its mode code and pushes exactly the screens that checkGameStart
			// then requires for that code.
			switch (cursorIndex) {
			case OPTION_1P_ARCADE:
				//Mode: Single player, Arcade
				setup.put(SCREEN_SINGLE_MODE, 1);
				
				//- Routes
				stack.pushMenu(SCREEN_ROUTESELECT);
				
				//- Car
				stack.pushMenu(SCREEN_CARSELECT);
				
				//- Sub-menu: Drift Control Type
				stack.pushMenu(SCREEN_DRIFT_CONTROLS);
				
				//- Difficulty
				stack.pushMenu(SCREEN_DIFFICULTY);
				
				break;
			case OPTION_1P_CANNONBALL:
				//Mode: Single player, Cannonball
				setup.put(SCREEN_SINGLE_MODE, 8);

				//- Options: Traffic, Rivals, Tracks, etc
				stack.pushMenu(SCREEN_CANNONBALL_SETUP);

				//- Track sequence
				stack.pushMenu(SCREEN_CANNONBALL_TRACKS);
				
				//- Car
				stack.pushMenu(SCREEN_CARSELECT);
				
				//- Sub-menu: Drift Control Type
				stack.pushMenu(SCREEN_DRIFT_CONTROLS);
				
				//- Difficulty
				stack.pushMenu(SCREEN_DIFFICULTY);
				
				break;
			case OPTION_1P_SINGLERACE:
				//Mode: Single player, Single Race
				setup.put(SCREEN_SINGLE_MODE, 2);
				
				//- Track
				stack.pushMenu(SCREEN_TRACKSELECT);
				
				//- Race Options (Racers, Laps, Reverse)
				stack.pushMenu(SCREEN_RACEOPTIONS);
				
				//- Car
				stack.pushMenu(SCREEN_CARSELECT);
				
				//- Sub-menu: Drift Control Type
				stack.pushMenu(SCREEN_DRIFT_CONTROLS);

				//- Difficulty
				stack.pushMenu(SCREEN_DIFFICULTY);
				
				break;
			case OPTION_1P_GRANDPRIX:
				//Mode: Single player, Cup mode
				setup.put(SCREEN_SINGLE_MODE, 4);

				// A save with races already run in a one-player grand prix gets the Continue
				// prompt first; choosing Start New there pushes the remaining screens.
				if (info.getRaceNumber() > 0 && info.getNumberOfPlayers() == 1) {
					stack.pushMenu(SCREEN_CONTINUE);
					break;
				}
					
				//- Cup
				stack.pushMenu(SCREEN_CUPSELECT);
				
				//- Car
				stack.pushMenu(SCREEN_CARSELECT);
				
				//- Sub-menu: Drift Control Type
				stack.pushMenu(SCREEN_DRIFT_CONTROLS);
				
				//- Difficulty
				stack.pushMenu(SCREEN_DIFFICULTY);
				
				break;
			case OPTION_1P_TIMETRIAL:
				//Mode: Single player, Time Trial
				setup.put(SCREEN_SINGLE_MODE, 16);
				
				//- Track
				stack.pushMenu(SCREEN_TRACKSELECT);
				
				//- Car
				stack.pushMenu(SCREEN_CARSELECT);
				
				//- Sub-menu: Drift Control Type
				stack.pushMenu(SCREEN_DRIFT_CONTROLS);
			
				break;
			case OPTION_1P_BATTLEROYALE:
				//Mode: Single player, Battle Royale 
				setup.put(SCREEN_SINGLE_MODE, 32);
				
				//- Car
				stack.pushMenu(SCREEN_CARSELECT);
			
				//- Sub-menu: Drift Control Type
				stack.pushMenu(SCREEN_DRIFT_CONTROLS);
				
				//- Difficulty
				stack.pushMenu(SCREEN_DIFFICULTY);
				
				break;
			}	
		}  else if (state == SCREEN_MULTI_MODE) {
			switch (cursorIndex) {
			case OPTION_MP_GRANDPRIX:
				//Mode: Multiplayer, Cup mode
				setup.put(SCREEN_MULTI_MODE, 4);
				
				//single player grand prix data would be erased
				if (info.getRaceNumber() > 0 && info.getNumberOfPlayers() == 1) {
					// The Yes branch of SCREEN_ERASE pushes the same three screens as the path
					// below.
					stack.pushMenu(SCREEN_ERASE);
					break;
				}
				
				//- Multiplayer setup (players, sides, etc)
				stack.pushMenu(SCREEN_MULTIPLAYER_SETUP);
				
				//- Cup
				stack.pushMenu(SCREEN_CUPSELECT);

				//- Preset difficulty
				stack.pushMenu(SCREEN_DIFFICULTY);
				
				break;
			case OPTION_MP_SINGLERACE:
				//Mode: Multiplayer, Single Race
				setup.put(SCREEN_MULTI_MODE, 2);
			
				//- Multiplayer setup (players, sides, etc)
				stack.pushMenu(SCREEN_MULTIPLAYER_SETUP);
				
				//- Track
				stack.pushMenu(SCREEN_TRACKSELECT);
				
				//- Race Options (Racers, Laps, Reverse)
				stack.pushMenu(SCREEN_RACEOPTIONS);

				//- Preset difficulty
				stack.pushMenu(SCREEN_DIFFICULTY);
				break;
			
			case OPTION_MP_CANNONBALL:
				//Mode: Multiplayer, Cannonball 
				setup.put(SCREEN_MULTI_MODE, 8);
				
				//- Multiplayer setup (players, sides, etc)
				stack.pushMenu(SCREEN_MULTIPLAYER_SETUP);
				
				//- Options: Traffic, Rivals, Tracks, etc
				stack.pushMenu(SCREEN_CANNONBALL_SETUP);
				
				//- Track sequence
				stack.pushMenu(SCREEN_CANNONBALL_TRACKS);
				
				//- Preset difficulty
				stack.pushMenu(SCREEN_DIFFICULTY);
				
				break;
				
			case OPTION_MP_BATTLEROYALE:
				//Mode: Multiplayer, Battle Royale
				setup.put(SCREEN_MULTI_MODE, 32);
				
				//- Multiplayer setup (players, sides, etc)
				stack.pushMenu(SCREEN_MULTIPLAYER_SETUP);
				
				//- Preset difficulty
				stack.pushMenu(SCREEN_DIFFICULTY);
				break;
			}
		} else if (state == SCREEN_MAIN) {
			switch (cursorIndex) {
			case OPTION_SINGLEPLAYER:
				setup.put(SCREEN_MAIN, GAME_SINGLE_PLAYER);
				stack.pushMenu(SCREEN_SINGLE_MODE);
				
				break;
			case OPTION_MULTIPLAYER:
				setup.put(SCREEN_MAIN, GAME_MULTIPLAYER);
				stack.pushMenu(SCREEN_MULTI_MODE);

				break;
			case OPTION_LEADERBOARDS:
				// Leaderboards, achievements and tutorial leave the menu: the curtains close, and
				// update switches state once they are shut.
				setNextScreen(NEXT_LEADERBOARDS);
				break;
			case OPTION_ACHIEVEMENTS:
				setNextScreen(NEXT_ACHIEVEMENTS);
				break;
			case OPTION_SETTINGS:
				stack.pushMenu(SCREEN_SETTINGS);
				
				break;
			case OPTION_TUTORIAL:
				setNextScreen(NEXT_TUTORIAL);
				break;
			case OPTION_QUIT:
				Game.quit();
				break;
			}
		} else if	(state == SCREEN_SETTINGS) {
			//forward the call
			settingsMenu.confirmKey();
		} else if (state == SCREEN_MULTIPLAYER_SETUP) {
			//Not a key event for now
			return false;
			
		} else if (state == SCREEN_CANNONBALL_SETUP) {
			// A value of 1 only marks the screen as confirmed; doStartGame reads the actual
			// options from the model.
			setup.put(SCREEN_CANNONBALL_SETUP, 1);			
		} else if (state == SCREEN_CANNONBALL_TRACKS) {
			//Shuffle tracks is pressed
			MenuModel m = stack.getModel(SCREEN_CANNONBALL_TRACKS);
			// Confirming the last row reshuffles the run and returns without marking the screen
			// confirmed.
			if (m.getIndex() == m.getSize() - 1) {
				SoundPlayer.playSound(2);
				shuffleCannonballTracks(m);
				
				return false;
			} else {
				setup.put(SCREEN_CANNONBALL_TRACKS, 1);
			}
		} else if (state == SCREEN_CONTINUE) {
			if (cursorIndex == OPTION_CONTINUE) {
				//continue previous Grand Prix
				continueGrandPrix = true;
				// Goes straight to the curtain close. checkGameStart does nothing afterwards,
				// because nextScreen is no longer NEXT_NONE.
				setNextScreen(NEXT_GAME);
				
			} else {
				stack.pushMenu(SCREEN_CUPSELECT);
				
				//- Car
				stack.pushMenu(SCREEN_CARSELECT);
				
				//- Sub-menu: Drift Control Type
				stack.pushMenu(SCREEN_DRIFT_CONTROLS);
			
				//- Difficulty
				stack.pushMenu(SCREEN_DIFFICULTY);
			}
		} else if (state == SCREEN_ERASE) {
			// Nothing is erased here; the save is rewritten only when doStartGame starts the grand
			// prix.
			if (cursorIndex == OPTION_ERASE) {
				stack.pushMenu(SCREEN_MULTIPLAYER_SETUP);
				
				//- Cup
				stack.pushMenu(SCREEN_CUPSELECT);
				
				//- Preset difficulty
				stack.pushMenu(SCREEN_DIFFICULTY);				
				
			} else {
				// Declining walks back to the mode menu without starting anything.
				stack.prevNode();
				return false;
			}
		} else {
			//set the entry value
			setup.put(stack.getCurrentNode(), cursorIndex);	
		}
		
		checkGameStart();
		
		return true;
	}
	@Override
	public boolean cancelKey(int state, int cursorIndex) {
		if (state == SCREEN_SAVESLOT) {
			if (deleteMode) {
				deleteMode = false;
			}
		} else if (state == SCREEN_PLAYERNAME) {
			// On the name wheel, the first cancel jumps the cursor to OK and later cancels on OK
			// delete the last letter. Only a cancel on OK with an empty name lets the screen
			// close.
			int index = stack.getModel(SCREEN_PLAYERNAME).getIndex();
			if(index == stack.getModel(SCREEN_PLAYERNAME).getSize() - 1) {
				if (displayName.length() > 0) {
					displayName = displayName.substring(0, displayName.length() - 1);
					return false;
				} else {
					return true;
				}
			} else {
				stack.getModel(SCREEN_PLAYERNAME).setIndex(stack.getModel(SCREEN_PLAYERNAME).getSize() - 1);
				return false;
			}
		} else if (state == SCREEN_SETTINGS) {
			return settingsMenu.cancelKey();
		} else if (state == SCREEN_MULTIPLAYER_SETUP) {
			return multiplayerMenu.isReadyToExit();
		}
		return true;
	}
	
	@Override
	public void stateChange(int prevState, int nextState) {
		if (nextState ==  SCREEN_MAIN || nextState == SCREEN_SAVESLOT || 
			nextState ==  SCREEN_CONTINUE || 
			nextState == SCREEN_SINGLE_MODE ||
			nextState == SCREEN_MULTI_MODE) {
			//don't remove ERASE menu, it should walk back to the previous menu
			stack.removeTail();
		}
		
		if (prevState ==  SCREEN_SETTINGS) {
			settingsMenu.exit();
		} else if (prevState == SCREEN_MULTIPLAYER_SETUP) {
			multiplayerMenu.exit();
		}
		
		//reset the setup when returning to the main or mode menus
		if (nextState == SCREEN_MAIN || nextState == SCREEN_SINGLE_MODE || nextState == SCREEN_MULTI_MODE) {
			setup.clear();	//no more settings!
			
			//reset car colors:
			for (int i = 0; i < carColors.length; i++) {
				carColors[i] = 0;
			}
			
		} else if (nextState == SCREEN_RACEOPTIONS) {
			// Rebuilding also resets the values, since buildRaceOptions sets the defaults every
			// time.
			buildRaceOptions();
		} else if (nextState == SCREEN_CANNONBALL_SETUP) {
			// Dropping the flag forces the screen to be confirmed again. Defaults apply only when
			// arriving from the mode menu or multiplayer setup, so backing in from the track
			// screen keeps the values.
			setup.remove(SCREEN_CANNONBALL_SETUP);
			buildCannonballSetup(prevState == SCREEN_SINGLE_MODE || prevState == SCREEN_MULTIPLAYER_SETUP);
		} else if (nextState == SCREEN_CANNONBALL_TRACKS) {
			setup.remove(SCREEN_CANNONBALL_TRACKS);
			// Arriving from the setup screen resets the rows to defaults, since the track count
			// may have changed; arriving any other way restores the previous rows.
			updateCannonballTracks(stack.getModel(SCREEN_CANNONBALL_TRACKS), stack.getView(SCREEN_CANNONBALL_TRACKS), prevState == SCREEN_CANNONBALL_SETUP);
		} else if (nextState == SCREEN_TRACKSELECT) {
			buildTrackMenu(stack.getModel(SCREEN_TRACKSELECT));
		} else if (nextState == SCREEN_CUPSELECT) {
			buildCupList();
		//default instructions for difficulty
		} else if (nextState == SCREEN_DIFFICULTY) {
			// Difficulty opens on index 1, the same value doStartGame uses when no difficulty was
			// chosen.
			stack.getControl().getTarget().setIndex(1);
		} else if (nextState == SCREEN_SETTINGS) {
			settingsMenu.enter();
		} else if (nextState == SCREEN_MULTIPLAYER_SETUP) {
			// Cleared so that update marks it again only when this pass through the setup
			// completes.
			setup.remove(SCREEN_MULTIPLAYER_SETUP);
			
			//tell the setup whether this is a grand prix
			multiplayerMenu.enter(setup.get(SCREEN_MULTI_MODE) == 4);
		} 
		
	}
	
	@Override
	public void handleInput(int input) {
		if (nextScreen == NEXT_NONE && allowDecisions) {
			//the multiplayer setup gets the raw input too
			if (stack.getCurrentNode() == SCREEN_MULTIPLAYER_SETUP) {
				multiplayerMenu.handleInput(input);
			}
		
			stack.handleInput(input);
			getInputEvents(input);
		}
	}
	
	/**
	 * Closing the curtains is the trigger: update performs the switch only once
	 * Curtains.isClosed(), and handleInput stops accepting input from now on.
	 */
	private void setNextScreen(int next) {
		nextScreen = next;
		Curtains.close();
		SoundPlayer.playSound(0);
		MusicPlayer.fadeOut();
	}
	
	/**
	 * Compares the set of confirmed screens with the set the chosen mode needs. Screen ids are
	 * distinct powers of two, so OR-ing setup's keys gives exactly the confirmed set, and it must
	 * equal the required set, not just contain it. Single-player arcade, for example, needs 64 |
	 * 16 | 131072 | 32 | 2 = 131186.
	 */
	private void checkGameStart() {
		if (nextScreen == NEXT_NONE) {
			// -1 has every bit set, which no OR of the positive flags can reach, so nothing starts
			// when no mode has been chosen.
			int requiredKeys = -1; 
			if (setup.get(SCREEN_SINGLE_MODE) != null) {
				switch (setup.get(SCREEN_SINGLE_MODE)) {
				//screens that must be confirmed, as key flags
				case 1:
					//Arcade: route, car, drift control, difficulty
					requiredKeys = 
							SCREEN_ROUTESELECT | 
							SCREEN_CARSELECT |
							SCREEN_DRIFT_CONTROLS |
							SCREEN_DIFFICULTY;
					break;
				case 8:
					//Cannonball: setup, tracks, car, drift control, difficulty
					requiredKeys = 
							SCREEN_CANNONBALL_SETUP |
							SCREEN_CANNONBALL_TRACKS |
							SCREEN_CARSELECT |
							SCREEN_DRIFT_CONTROLS | 
							SCREEN_DIFFICULTY;		
					break;
				case 2:
					//Single race: track, race options, car, drift control, difficulty
					requiredKeys = 
							SCREEN_TRACKSELECT | 
							SCREEN_RACEOPTIONS |
							SCREEN_CARSELECT |
							SCREEN_DRIFT_CONTROLS |
							SCREEN_DIFFICULTY;
					break;
				case 4:
					//Grand prix: cup, car, drift control, difficulty
					if (continueGrandPrix) {
						requiredKeys = 
								SCREEN_CONTINUE;
					} else {
						requiredKeys = 
								SCREEN_CUPSELECT | 
								SCREEN_CARSELECT |
								SCREEN_DRIFT_CONTROLS |
								SCREEN_DIFFICULTY;
					}
					break;
				case 32:
					//Battle royale: car, drift control, difficulty
					requiredKeys =
							SCREEN_CARSELECT |
							SCREEN_DRIFT_CONTROLS |
							SCREEN_DIFFICULTY;
					break;
				case 16:
					//Time trial: track, car, drift control
					requiredKeys = 
							SCREEN_TRACKSELECT | 
							SCREEN_CARSELECT |
							SCREEN_DRIFT_CONTROLS;
					break;
				}
				// The mode menu's own key is in setup whenever this branch runs, so it has to be
				// matched too.
				requiredKeys |= SCREEN_SINGLE_MODE;
			} else if (setup.get(SCREEN_MULTI_MODE) != null) {
				switch (setup.get(SCREEN_MULTI_MODE)) {
				//screens that must be confirmed, as key flags
				case 8:
					//Cannonball: multiplayer, setup, tracks, difficulty
					requiredKeys =
							SCREEN_MULTIPLAYER_SETUP |
							SCREEN_CANNONBALL_SETUP |
							SCREEN_CANNONBALL_TRACKS |
							SCREEN_DIFFICULTY;
					break;
				case 2:
					//Single race: multiplayer, track, race options, difficulty
					requiredKeys = 
							SCREEN_MULTIPLAYER_SETUP | 
							SCREEN_TRACKSELECT | 
							SCREEN_RACEOPTIONS |
							SCREEN_DIFFICULTY;
					break;
				case 4:
					//Grand prix: multiplayer, cup, difficulty
					requiredKeys = 
							SCREEN_MULTIPLAYER_SETUP | 
							SCREEN_CUPSELECT |
							SCREEN_DIFFICULTY;
					break;
				case 32:
					//Battle royale: multiplayer, difficulty
					requiredKeys = 
							SCREEN_MULTIPLAYER_SETUP |
							SCREEN_DIFFICULTY;
				}
				requiredKeys |= SCREEN_MULTI_MODE;
			}
			int availableKeys = 0;
			for (Integer key : setup.keySet()) {
				availableKeys |= key;
			}
			
			if (requiredKeys == availableKeys) {
				setNextScreen(NEXT_GAME);
			} 
		}
	}
	
	/**
	 * Turns the menu choices into GameData and switches to the gameplay state. update calls it
	 * once the curtains have closed on NEXT_GAME.
	 */
	private void doStartGame() {
		if (setup.get(SCREEN_SINGLE_MODE) == null && setup.get(SCREEN_MULTI_MODE) == null) {
			//don't start the game
			return;
		}
		
		if (continueGrandPrix) {	//don't lose grand prix data!
			info.setGameMode(4);
			
			// The saved grand prix goes to race prep untouched apart from the mode.
			Game.setState(new GS_RacePrep(info));
			return;
			
		} else {
			boolean singlePlayer = setup.get(SCREEN_SINGLE_MODE) != null;
		
			//retrieve from the hash map
			int difficulty = 1;
			if (setup.containsKey(SCREEN_DIFFICULTY)) {
				difficulty = setup.get(SCREEN_DIFFICULTY);
			}
			int gameMode = singlePlayer ? setup.get(SCREEN_SINGLE_MODE) : setup.get(SCREEN_MULTI_MODE);
			int players = singlePlayer ? 1 : multiplayerMenu.getNumberOfPlayers();
			
			info.setGameMode((short)gameMode);  	
			// Cleared before the per-player data below is written.
			info.clearCurrentMode(players);
			info.setGameDifficulty(difficulty);
	
			//player records
			for (int i = 0; i < players; i++) {
				// Multiplayer car info packs model and colour as model * 100 + colour, so 203 is
				// model 2, colour 3. In single player the model is the confirmed car index, and
				// the colour is that car's counter folded into 0 to 2.
				int carModel = singlePlayer ? setup.get(SCREEN_CARSELECT) : multiplayerMenu.getCarInfo(i) / 100;
				int carColor = singlePlayer ? ((carColors[setup.get(SCREEN_CARSELECT)] % COLOR_NUMBER) + COLOR_NUMBER) % COLOR_NUMBER : multiplayerMenu.getCarInfo(i) % 100;
				info.setPlayerInfo(i, 
						singlePlayer ? -1 : multiplayerMenu.getCharacter(i), 
						carModel, 
						carColor,
						singlePlayer ? setup.get(SCREEN_DRIFT_CONTROLS) == 1 : multiplayerMenu.getAutoDrifting(i));
				// Single player passes -1 both as the character and as the input device.
				info.setPlayerInputDevice(i, singlePlayer ? -1 : multiplayerMenu.getInputDevice(i));
				
				//apply car specs
				info.setPlayerCarSpecs(i, 
						PlayerCar.SPECS[carModel][0], 
						PlayerCar.SPECS[carModel][1],
						PlayerCar.SPECS[carModel][2]);
			}
			if (gameMode == 1) {
				//arcade
				int route = setup.get(SCREEN_ROUTESELECT);

				info.setRoute(route);
				
				// Arcade runs the fixed ARCADE_ROUTE with the confirmed route index stored on
				// info.
				Game.setState(new GS_GrandTour(Globals.ARCADE_ROUTE, info));
				
			} else if (gameMode == 8) {
				//cannonball
				MenuModel cbSetup = stack.getModel(SCREEN_CANNONBALL_SETUP);
				// Index + players is the total the setup labels show: index 9 with one player is
				// 10 racers.
				int racers = cbSetup.getValue(CB_OPT_RACERS) + players;
				int traffic = cbSetup.getValue(CB_OPT_TRAFFIC);
				boolean rivals = cbSetup.getValue(CB_OPT_RIVALS) == 1;
				
				info.setRaceInfo(racers, 5000, 1);
				// A fresh random seed for each start, set before generateRacers runs.
				info.setSeed(new Random().nextLong());
				info.generateRacers(false);
				
				// The setup's Tracks value is an index, so value + 1 rows are read, and each row's
				// value is passed as a track.
				int[] tracks = new int[cbSetup.getValue(CB_OPT_TRACKS) + 1];
				for (int i = 0; i < tracks.length; i++) {
					tracks[i] = stack.getModel(SCREEN_CANNONBALL_TRACKS).getValue(i);
				} 
				
				Game.setState(new GS_Cannonball(info, tracks, traffic, rivals));
			} else if (gameMode == 16) {
				//time trial
				info.setRaceInfo(1, 5000, 3);
				// setRaceInfo takes racers first and laps last, as in the single race branch, so
				// time trial runs 1 racer for 3 laps on the confirmed track index.
				int track = setup.get(SCREEN_TRACKSELECT);

				Game.setState(new GS_TimeTrial(info, track));
			} else if (gameMode == 32) {
				//battle royale
				info.setRaceInfo(16, 5000, 1);
				// By the same argument order, battle royale has 16 racers and a single lap.
				info.setSeed(new Random().nextLong());
				info.generateRacers(true);
				
				//pick 15 random tracks
				LinkedList<Integer> trackStack = new LinkedList<>(availableTracks);
				Collections.shuffle(trackStack);
				
				int[] tracks = new int[15];
				for (int i = 0; i < tracks.length; i++) {
					tracks[i] = trackStack.pop();
				}
				
				Game.setState(new GS_BattleRoyale(info, tracks));
			} else if (gameMode == 2) {
				//single race
				int racers = stack.getModel(SCREEN_RACEOPTIONS).getValue(OPTION_RACERS) + players + 1;
				int laps = stack.getModel(SCREEN_RACEOPTIONS).getValue(OPTION_LAPS) + 1;
				//reverse version is flagged on the track number
				int track = setup.get(SCREEN_TRACKSELECT) | 
						(stack.getModel(SCREEN_RACEOPTIONS).getValue(OPTION_VERSION) == 1 ? Globals.REVERSE_FLAG : 0);
				
				info.setRaceInfo(racers, 5000, laps);
				info.addTrackToQueue(track, false);
				
				info.setSeed(new Random().nextLong());
				info.generateRacers(false);
				
				//players set positions
				for (int i = 0; i < players; i++) {
					// Option 0 is Random and gives -1, which skips setGridPosition; option k
					// places the player at position index k - 1.
					int pos = stack.getModel(SCREEN_RACEOPTIONS).getValue(OPTION_POSITION + i) - 1;
					
					if (pos >= 0) {
						info.setGridPosition(i + 1, pos);
					}
				}
				
				Game.setState(new GS_RacePrep(info));
				
			} else if (gameMode == 4) {
				//grand prix
				info.setRaceInfo(20, 5000, 5);
				info.startGrandPrix(setup.get(SCREEN_CUPSELECT));
				
				//Money based on difficulty
				for (int i = 0; i < players; i++) {
					// Starting money is looked up by difficulty for each player.
					info.changeMoney(i, Globals.START_MONEY[difficulty]);
				}
				
				//track list
				int[] chosenCup = Globals.CUPS[setup.get(SCREEN_CUPSELECT)];
				//tracks are pushed in reverse!
				for (int i = chosenCup.length -1; i >= 0; i--) {
					info.addTrackToQueue(chosenCup[i], false);
				}
				
				//save game!
				info.save();
		
				Game.setState(new GS_RacePrep(info));
			}
		}
	}	
	// Frame logic / UI flow methods
	/////////////////////////////////////////////////////////
	@Override
	protected void inputEvent(int key, boolean pressed) {
		if (!pressed) {
			return;
		}
		
		int state = stack.getCurrentNode();
		if (state == SCREEN_CARSELECT) {
			//reset spin timer!
			if (key == 32 || key == 16) {
				carSpinTimer = 0;
			}
			//change car color
			if (key == 128 || key == 64) {
				SoundPlayer.playSound(1);
				// Up and down keys change the color index, which is unbounded and wrapped with
				// a modulo when used.
				carColors[stack.getControl().getTarget().getIndex()] += (key == 128 ? 1 : -1);
			}
		}
	}

	@Override
	public boolean valueChange(int state, int cursorIndex, int prevValue, int newValue) {
		if (state == SCREEN_RACEOPTIONS && cursorIndex >= OPTION_POSITION) {
			MenuModel m = stack.getModel(SCREEN_RACEOPTIONS);
			int nextFreeValue = newValue, delta = newValue - prevValue;
			
			boolean conflict = true;
			while (conflict) {	//look for values in other sliders
				conflict = false;
				for (int i = OPTION_POSITION; i < m.getSize(); i++) {
					//allow entries set to "Random"
					if (nextFreeValue != 0 && i != cursorIndex && m.getValue(i) == nextFreeValue) {
						conflict = true;
					}
				}
				if (conflict) {
					nextFreeValue += delta;
					if (nextFreeValue >= m.getEntrySize(cursorIndex) || nextFreeValue < 0) {
						//nothing can be done, do not allow the change
						return false;
					}
					//keep checking
				} else {
					m.setValue(cursorIndex, nextFreeValue);
				}
			}
		}
		return true;
	}

	@Override
	public void update(float dt) {
		carSpinTimer += dt;
		
		// Moves 7.5% of the remaining distance each update, so the wheel eases in without
		// overshooting.
		car_cursor_t += (stack.getModel(SCREEN_CARSELECT).getFreeIndex() - car_cursor_t) * 0.075f;
		
		if (stack.getCurrentNode() == SCREEN_TRACKSELECT) {
			// A new highlighted track restarts the backdrop fade; the menu index is also the
			// position in trackBackgrounds.
			if (stack.getModel(SCREEN_TRACKSELECT).getIndex() != currentBackground) {
				backgroundTransition = 0;
				currentBackground = stack.getModel(SCREEN_TRACKSELECT).getIndex();
			}
		} else if (stack.getCurrentNode() == SCREEN_CANNONBALL_TRACKS) {
			// On this screen the backdrop follows the highlighted row's chosen option rather than
			// the cursor position.
			if (stack.getModel(SCREEN_CANNONBALL_TRACKS).getValue() != currentBackground) {
				backgroundTransition = 0;
				currentBackground = stack.getModel(SCREEN_CANNONBALL_TRACKS).getValue();
			}
		}
		
		// Keeps every position row sized to Random plus one option per racer, so changing the
		// racer count reshapes them: 20 racers means 21 options. A value past the new end is
		// clamped to the last position.
		if (stack.getCurrentNode() == SCREEN_RACEOPTIONS) {
			MenuModel m = stack.getModel(SCREEN_RACEOPTIONS);
			int currentPlayers = setup.get(SCREEN_SINGLE_MODE) != null ? 1 : multiplayerMenu.getNumberOfPlayers();
			int currentRacers = m.getValue(OPTION_RACERS) + currentPlayers + 1;
			
			for (int i = 0; i < currentPlayers; i++) {
				int entry = OPTION_POSITION + i;
				if (m.getEntrySize(entry) != currentRacers + 1) {
					m.clearOptions(entry);
					
					m.addOptionToEntry(entry, "Random");
					for (int j = 0; j < currentRacers; j++) {
						m.addOptionToEntry(entry, j + 1);
					}
					if (m.getValue(entry) >= m.getEntrySize(entry)) {
						m.setValue(entry, m.getEntrySize(entry) - 1);
					}
				}
			}
		}
		
		// The fade reaches 1 after BACKGROUND_TRANSITION_TIME (0.25 s) and then holds.
		backgroundTransition += dt / BACKGROUND_TRANSITION_TIME;
		if (backgroundTransition > 1) {
			backgroundTransition = 1;
		}
		
		stack.update(dt);
		settingsMenu.update(dt);
		multiplayerMenu.update(dt);
		
		// The multiplayer setup has no confirm of its own (confirmKey returns false for it), so
		// its completion is polled here, marked in setup, and the stack is advanced.
		if (stack.getCurrentNode() == SCREEN_MULTIPLAYER_SETUP && multiplayerMenu.isSetupComplete()) {
			setup.put(SCREEN_MULTIPLAYER_SETUP, 1);
			stack.nextNode(true);
		}
		
		if (!allowDecisions && !Curtains.isClosed()) {
			allowDecisions = true;
		}
	
		if(Curtains.isClosed() && nextScreen != NEXT_NONE) {	//change state once the curtains are closed
			switch (nextScreen) {
			case NEXT_GAME:
				doStartGame();
				break;
			case NEXT_TUTORIAL:
				Game.setState(new GS_Tutorial(info.getFilename()));
				break;
			case NEXT_ACHIEVEMENTS:
				Game.setState(new GS_Trophies(info, false, false));
				break;
			case NEXT_LEADERBOARDS:
				Game.setState(new GS_Leaderboards(info));
				break;
			}
		}
	 }

	/**
	 * Draws back to front: an optional track backdrop, the animated menu background, then every
	 * screen whose view still has a positive lerp, so screens sliding out stay visible during
	 * transitions. Later calls draw on top.
	 */
	@Override
	public void draw(float alpha) {
		int frames = Game.getFrameCount();
		
		// Backdrop visibility follows whichever track screen is showing, and the track select
		// takes precedence if both are.
		float bgLerp = 0;
		if (stack.getView(SCREEN_TRACKSELECT).getVisualLerp(alpha) > 0) {
			bgLerp = stack.getView(SCREEN_TRACKSELECT).getVisualLerp(alpha);
		} else if (stack.getView(SCREEN_CANNONBALL_TRACKS).getVisualLerp(alpha) > 0) {
			bgLerp = stack.getView(SCREEN_CANNONBALL_TRACKS).getVisualLerp(alpha);
		}
		
		//track selector background	
		if (bgLerp > 0) {
			Canvas.setColor(trackView.getSkyColor(trackBackgrounds.get(currentBackground)));
			Canvas.draw(Assets.blank, 0, 0, 480f, 270f);
			Canvas.setColor(-1);
			
			trackView.draw(trackBackgrounds.get(currentBackground), 1.0f);
			
			// A tint that starts fully over a new backdrop and fades out as backgroundTransition
			// rises.
			Canvas.setColor(Canvas.rgba8888(0x2F007CFF, Tween.quadOut(1, 0, backgroundTransition)));
			Canvas.draw(Assets.blank, 0, 0, 480f, 270f);
			Canvas.setColor(-1);
			
			Canvas.setShader(Canvas.ShaderType.VHS);
			Canvas.draw(Assets.dashboard, 0, 0);
			Canvas.resetToGlobalShader();
		}
		
		//screen background
		if (bgLerp < 1) {
			drawScreenBackground(Math.max(0, 1 - bgLerp));
		}
		drawSettingsMenu(alpha);
		drawMultiplayerMenu(alpha);
		drawDriftControlsMenu(alpha, frames);
		drawCarWheel(alpha);
		drawRouteMenu(alpha);
		drawDifficultyMenu(alpha);
		drawRaceOptions(alpha, frames);
		drawCannonballSetup(alpha, frames);
		drawCannonballTrackSelect(alpha, frames);
		drawTrackSelectMenu(alpha, frames);
		drawCupSelect(alpha, frames);
		
		//slider menus
		drawSliderMenu(SCREEN_SINGLE_MODE, "SELECT MODE", alpha, frames);
		drawSliderMenu(SCREEN_MULTI_MODE, "SELECT MODE", alpha, frames);
		drawSliderMenu(SCREEN_MAIN, "", alpha, frames);
		
		drawContinueMenu(alpha, frames);
		drawEraseMenu(alpha, frames);
		
		drawSaveSlotMenu(alpha, frames);
		drawEnterName(alpha, frames);
		drawButtonPrompts("Confirm", "Back", false, false);
	}
	
	/**
	 * Draws the cup panel with an animated gem at both ends of each row: full colour for cups this
	 * save has won, desaturated otherwise.
	 */
	private void drawCupSelect(float alpha, int frames) {
		float lerp = stack.getView(SCREEN_CUPSELECT).getLerp(alpha);
		if (lerp <= 0) {
			return;
		}
		MenuModel m = stack.getModel(SCREEN_CUPSELECT);
		MenuView v = stack.getView(SCREEN_CUPSELECT);
		float rectWidth = 256f * lerp;
		float rectHeight = 192f;
		
		drawRectangle(BACKGROUND_COLOR, 240f - rectWidth/2f, 135f - rectHeight/2f, rectWidth, rectHeight);
		
		//draw the gems:
		for (int i = 0; i < m.getSize(); i++) {
				int gemSize = 4 * MENU_SPRITE_SIZE;
				// Uses the same y rule as buildCupList's view position, stepping down one line per
				// row and centring the gem on it.
				float gemY = 135 + (m.getSize() * v.getLineHeight()/2) - (i * v.getLineHeight()) - gemSize/2;
				Canvas.setColor(1, 1, 1, Math.min(lerp, 1));
				
				if (info.getAchievements().hasWonCup(i, false)) {
					Canvas.setShader(Canvas.ShaderType.PASSTHROUGH);
				} else {
					Canvas.setShader(Canvas.ShaderType.DESATURATE);
					Canvas.getShader(Canvas.ShaderType.DESATURATE).setUniformf("u_transition", 1);
				}
				// Gem art cycles through 4 frames, changing every 8 frames.
				Canvas.draw(Assets.gems[i][(frames/8)%4], 240f - rectWidth/2f + MENU_SPRITE_SIZE, gemY, gemSize, gemSize);
				Canvas.draw(Assets.gems[i][(frames/8)%4], 240f + rectWidth/2f - MENU_SPRITE_SIZE - gemSize, gemY, gemSize, gemSize);
		}
		Canvas.setColor(0x0FFFFFFF);
		Canvas.resetToGlobalShader();
		
		stack.draw(SCREEN_CUPSELECT, alpha, frames);
		drawTitle("SELECT CUP", lerp);
	}
	private void drawEnterName(float alpha, int frames) {
		float lerp = stack.getView(SCREEN_PLAYERNAME).getLerp(alpha);
		if (lerp <= 0) {
			return;
		}
		// Panel width and cursor height grow with lerp; the cursor box is shown for 4 frames and
		// hidden for 4.
		int rectHeight = 40, baseY = 103, rectWidth = (int)(480 * lerp), cursorWidth = 32, cursorHeight = (int)(rectHeight * lerp);
		drawTitle("ENTER NAME", lerp);
		drawRectangle(BACKGROUND_COLOR, 240 - rectWidth/2, baseY - rectHeight/2, rectWidth, rectHeight);
		if (frames/4%2 == 0) {
			drawRectangle(0xFF000055, 240 - cursorWidth/2, baseY - cursorHeight/2, cursorWidth, cursorHeight);
		}
		stack.draw(SCREEN_PLAYERNAME, alpha, frames);
		TextDraw.draw(displayName, 0.5f, 0.55f, FONT, -1, 2 * lerp , 2f, 1, 1, true);
	}
	
	private void drawContinueMenu(float alpha, int frames) {
		float lerp = stack.getView(SCREEN_CONTINUE).getLerp(alpha);
		if (lerp <= 0) {
			return;
		}
		int rectWidth = (int)(192 * lerp);
		int rectHeight = MENU_SPRITE_SIZE * 20;
		drawTitle("CONTINUE?", lerp);
		drawRectangle(BACKGROUND_COLOR, 240 - rectWidth/2, 135 - rectHeight/2, rectWidth, rectHeight);
		TextDraw.draw(CONTINUE_PROMPT, 240f, 199f, FONT, -1, lerp, 1, 1, 2, false);
		stack.draw(SCREEN_CONTINUE, alpha, frames);
	}

	private void drawEraseMenu(float alpha, int frames) {
		float lerp = stack.getView(SCREEN_ERASE).getLerp(alpha);
		if (lerp <= 0) {
			return;
		}
		
		int rectWidth = (int)(320 * lerp);
		int rectHeight = MENU_SPRITE_SIZE * 20;
		drawTitle("ERASE PROGRESS?", lerp);
		drawRectangle(BACKGROUND_COLOR, 240 - rectWidth/2, 135 - rectHeight/2, rectWidth, rectHeight);
		TextDraw.draw(ERASE_PROMPT, 240f, 199f, FONT, -1, lerp, 1, 1, 2, false);
		stack.draw(SCREEN_ERASE, alpha, frames);
	}
	
	/**
	 * Draws the lowest limit bits of value as ticks, left to right from bit 0, capped at 32
	 * because an int has 32 bits. Rows wrap every 16 bits, with each new row 10 pixels lower.
	 * Ticks grow from 0 to 8 pixels with a bounce and stay centred in their cell.
	 */
	private void drawBits(int value, int limit, float x, float y, float lerp) {
		float currentX = x, currentY = y;
		int spriteSize = MENU_SPRITE_SIZE;
		float spriteLerp = Tween.bounceOut(0, spriteSize, lerp);
		limit = Math.min(limit, 32);
		for (int i = 0; i < limit; i++) {
			int bit = (value >> i) & 1;
			Canvas.setColor(bit == 0 ? 0x333333FF : 0xFF0078FF); 
			// Set bits use ticks[0] and clear bits use ticks[1].
			Canvas.draw(Assets.ticks[(bit + 1) % 2], currentX + (spriteSize - spriteLerp)/2f, currentY + (spriteSize - spriteLerp)/2f, spriteLerp, spriteLerp);
			if ((i + 1) % 16 == 0) {
				currentX = x;
				currentY -= spriteSize + 2;
			} else {
				currentX += spriteSize;
			}
		}
		Canvas.resetToGlobalShader();
	}
	/**
	 * Draws a label with its bit block right-aligned at x + spacing, shifted up half a sprite per
	 * row so larger blocks stay around the label. Rows: limit 16 gives 15 / 16 + 1 = 1 and limit
	 * 17 gives 2. Five bits with spacing 240 start at x + 240 - 40.
	 */
	private void drawLabeledBits(Object label, int value, int limit, float x, float y, float spacing, float lerp) {
		limit = Math.min(32, limit);
		int lines = Math.max(limit - 1, 1) / 16 + 1;
		int columns = Math.min(limit, 16);
		int spriteSize = MENU_SPRITE_SIZE;
		//text
		TextDraw.draw(label, x, y, 1, -1, lerp, 1f, MENU_SPRITE_SIZE, 1, false);	
		drawBits(value, limit, x + spacing - columns*spriteSize, y - spriteSize + lines*spriteSize/2f , lerp);
		
	}
	private void drawSaveSlotMenu(float alpha, int frames) {
		float lerp = stack.getView(SCREEN_SAVESLOT).getLerp(alpha);
		if (lerp <= 0) {
			return;
		}
		
		int maxDisplay = 3,
			cursorWidth = 200,
			cursorHeight = (int)(22f * lerp);

		// The panel stays anchored at y 270 and grows toward 0, covering the full height at lerp
		// 1.
		drawRectangle(BACKGROUND_COLOR, 80f, 270f * (1 - lerp), 320f, 270f * lerp);
		
		if (deleteMode && frames/4%2 == 0) {
			MenuView v = stack.getView(SCREEN_SAVESLOT);
			MenuModel m = stack.getModel(SCREEN_SAVESLOT);
			
			float p;
			
			// With maxDisplay 3 this gives 0: the cursor stays on the top row until the end of the
			// list is in view, then follows the index.
			if (m.getIndex() < maxDisplay/2 - maxDisplay%2) {
				p = m.getIndex();
			} else if (m.getIndex() < m.getSize() - maxDisplay/2 - maxDisplay%2) {
				p = maxDisplay/2 - maxDisplay%2;
			} else {
				p = m.getIndex() - Math.max(0, m.getSize() - maxDisplay);
			}
			
			drawRectangle(0xFF113388, 240 - cursorWidth/2, v.getY() - p*v.getLineHeight() - cursorHeight + MENU_SPRITE_SIZE, cursorWidth, cursorHeight);
		
		}
		
		int saveIndex = stack.getModel(SCREEN_SAVESLOT).getIndex();
		// With the cursor on New Game or Delete there is no save behind it, so the empty
		// placeholder is shown.
		SaveSlot c = emptySave;
		int currentLine = 0;
		float baseY = 206f;
		float lineHeight = MENU_LINE_SIZE;
		float spacing = 240;
		float baseX = 240f - spacing/2f;
		
		if(saveIndex < savedGames.size()) {
			c = savedGames.get(saveIndex);
		} 
		
		TextDraw.draw(c.name, 240f, 230f, FONT, 0xFF0078FF, lerp, 1f, 1, 4, false);
		// Four cup ticks appear only once the secret cup is unlocked.
		drawLabeledBits("Cups Won", c.cupsWon, c.secretCup ? 4 : 3, baseX, baseY + currentLine++ * lineHeight, spacing, lerp);
		drawLabeledBits("Tracks Visited", c.tracksVisited, 15, baseX, baseY - currentLine++ * lineHeight, spacing, lerp);
		drawLabeledBits("Exits Found", c.exitsFound, 5, baseX, baseY - currentLine++ * lineHeight, spacing, lerp);
		drawLabeledBits("Rivals Defeated", c.rivalsDefeated, 16, baseX, baseY - currentLine++ * lineHeight, spacing, lerp);
		drawLabeledBits("Routes Taken", c.routesTaken, 16,baseX, baseY - currentLine++ * lineHeight, spacing, lerp);
		drawLabeledBits("Cars Used", c.carsUsed, 5, baseX, baseY - currentLine * lineHeight, spacing, lerp);

		drawTitle("SELECT SAVE FILE", lerp);
		stack.draw(SCREEN_SAVESLOT, alpha, frames);
	}
	
	//Transition effect -//
	public static void drawZigZag(int color, float scale) {
		Canvas.setColor(color);
		// x slides from -288 at scale 0 to -128 at scale 1 with a bounce; y loops over 16 pixels,
		// moving one pixel every second frame.
		Canvas.draw(Assets.zigzag, -128 + Tween.bounceOut(-128 - 32, 0, scale), (Game.getFrameCount()/2)%16 - 16);
		Canvas.setColor(-1);
	}
	//////////////////
	
	private void drawRectangle(int color, float x, float y, float width, float height) {
		Canvas.setColor(color);
		Canvas.draw(Assets.blank, x, y, width, height);
		Canvas.setColor(-1);
	}
	public static void drawTitle(String text, float scale) {
		// Both the alpha and the text size follow scale, so titles fade and grow together.
		int color = Color.rgba8888(1, 1, 1, scale);	
		TextDraw.draw(text, 240f, TITLE_HEIGHT, FONT, color, 1f * scale, 1f, 1, 2, false);		
	}
	
	private void drawTrackSelectMenu(float alpha, int frames) {
		float lerp = stack.getView(SCREEN_TRACKSELECT).getLerp(alpha);
		if (lerp <= 0) {
			return;
		}
		drawTitle("SELECT TRACK", lerp);
		stack.draw(SCREEN_TRACKSELECT, alpha, frames);
	}
	private void drawSliderMenu(int screen, String title, float alpha, int frames) {
		float lerp = stack.getView(screen).getLerp(alpha);
		if (lerp <= 0) {
			return;
		}
		
		//VFX
		drawZigZag(0x991313EE, lerp);
		
		//titles
		drawTitle(title, lerp);
		
		//stack
		stack.draw(screen, alpha, frames);
		
	}
	private void drawSettingsMenu(float alpha) {
		float lerp = stack.getView(SCREEN_SETTINGS).getLerp(alpha);
		if (lerp <= 0) {
			return;
		}
		float width = MENU_SPRITE_SIZE * 45;
		// Height bounces open while width stays fixed.
		float height = MENU_SPRITE_SIZE * 40 * Tween.bounceOut(0, 1, lerp);
		drawRectangle(BACKGROUND_COLOR, 240f - width/2, 135f - height/2, width, height);
		
		stack.draw(SCREEN_SETTINGS, alpha, Game.getFrameCount());
	}
	private void drawMultiplayerMenu(float alpha) {
		float lerp = stack.getView(SCREEN_MULTIPLAYER_SETUP).getLerp(alpha);
		if (lerp <= 0) {
			return;
		}
		float width = MENU_SPRITE_SIZE * 45;
		float height = MENU_SPRITE_SIZE * 40 * Tween.bounceOut(0, 1, lerp);
		drawRectangle(BACKGROUND_COLOR, 240f - width/2, 135f - height/2, width, height);
		
		// The multiplayer setup draws its own contents rather than going through stack.draw.
		multiplayerMenu.draw(alpha);
	}
	private void drawRouteMenu(float alpha) {
		float lerp = stack.getView(SCREEN_ROUTESELECT).getLerp(alpha);
		if (lerp <= 0) {
			return;
		}
		float scale = Tween.quadOut(0, 1, lerp);

		drawRectangle(BACKGROUND_COLOR, 0, 64f, 480f * scale, 142);
		
		int spacing = 160;
		int cIndex = stack.getModel(SCREEN_ROUTESELECT).getIndex();
		int color = Color.rgba8888(1, 1, 1, scale);
		Canvas.setColor(color);		
		
		//icon:
		Canvas.draw(Assets.compass, 240f - Assets.compass.getWidth()/2 * scale, 135f - Assets.compass.getHeight()/2 * scale,   
				Assets.compass.getWidth(), Assets.compass.getHeight(), scale , -720f + 720f * scale);
		
		// The cursor blinks every 2 frames, over the left label for index 0 and the right one for
		// index 1, each 160 pixels from centre at full scale.
		if (Game.getFrameCount()/2%2 == 0) {
			Canvas.setColor(cIndex == 0 ? 0x1122FF99 : 0xFF221199);
			float cursorWidth = 70 * 2f * scale, cursorHeight = MENU_SPRITE_SIZE * 8f * scale;
			float cursorX = 240f + spacing * scale * (cIndex == 0 ? -1 : 1) - cursorWidth/2;
			Canvas.draw(Assets.blank, cursorX, 135f - cursorHeight/2, cursorWidth, cursorHeight);
			Canvas.setColor(-1);
		 }
		drawTitle("SELECT ROUTE", scale);
		TextDraw.draw(stack.getModel(SCREEN_ROUTESELECT).getLabel(0), 240f - spacing * scale, 135f, FONT, color, 2f * scale, 2f, 1, 1, false);
		TextDraw.draw(stack.getModel(SCREEN_ROUTESELECT).getLabel(1), 240f + spacing * scale, 135f, FONT, color, 2f * scale, 2f, 1, 1, false);
		Canvas.setColor(-1);
	}
	private void drawCannonballSetup(float alpha, int frames) {
		float lerp = stack.getView(SCREEN_CANNONBALL_SETUP).getLerp(alpha);
		if (lerp <= 0) {
			return;
		}

		int rectWidth = 220;
		int rectHeight = MENU_SPRITE_SIZE * 16;
		drawRectangle(BACKGROUND_COLOR, 240f - rectWidth * Tween.bounceOut(0, 1, lerp)/2f, 
				135 - rectHeight/2, rectWidth * Tween.bounceOut(0, 1, lerp), rectHeight);
		stack.draw(SCREEN_CANNONBALL_SETUP, alpha, frames);
		drawTitle("CANNONBALL SETUP", lerp);
	}
	private void drawDriftControlsMenu(float alpha, int frames) {
		float lerp = stack.getView(SCREEN_DRIFT_CONTROLS).getLerp(alpha);
		if(lerp <= 0) {
			return;
		}
		
		int boxWidth = 40 * MENU_SPRITE_SIZE;
		int boxHeight = MENU_SPRITE_SIZE * 6;
		drawRectangle(BACKGROUND_COLOR, 240f - boxWidth * Tween.bounceOut(0, 1, lerp)/2f, 175f,
				boxWidth * Tween.bounceOut(0, 1, lerp), boxHeight);
		
		// The description follows the highlighted entry before it is confirmed.
		TextDraw.draw(DRIFT_DESCRIPTIONS[stack.getModel(SCREEN_DRIFT_CONTROLS).getIndex()], 240f, 199f,
				0, -1, 1f, lerp, 1, 1, false);
		
		int rectWidth = 100 * 2;
		int rectHeight = MENU_SPRITE_SIZE * 9;
		drawRectangle(BACKGROUND_COLOR, 240f - rectWidth * Tween.bounceOut(0, 1, lerp)/2f, 
				111 - rectHeight/2, rectWidth * Tween.bounceOut(0, 1, lerp), rectHeight);
		
		stack.draw(SCREEN_DRIFT_CONTROLS, alpha, frames);
		drawTitle("SELECT CONTROL STYLE", lerp);
	}
	private void drawCannonballTrackSelect(float alpha, int frames) {
		float lerp = stack.getView(SCREEN_CANNONBALL_TRACKS).getLerp(alpha);
		if (lerp <= 0) {
			return;
		}
		stack.draw(SCREEN_CANNONBALL_TRACKS, alpha, frames);
		drawTitle("SELECT TRACKS", lerp);
	}
	private void drawRaceOptions(float alpha, int frames) {
		float lerp = stack.getView(SCREEN_RACEOPTIONS).getLerp(alpha);
		if (lerp <= 0) {
			return;
		}
		int rectWidth = 160;
		int rectHeight = 192;
		drawRectangle(BACKGROUND_COLOR, 240 - rectWidth/2, 135 - rectHeight/2, lerp * rectWidth, rectHeight);
		boolean singlePlayer = setup.get(SCREEN_SINGLE_MODE) != null;
		stack.draw(SCREEN_RACEOPTIONS, alpha, frames);
		
		// Thresholds sit at the single-player defaults: racers index 18 is 20 racers and laps
		// index 4 is 5 laps. Fewer racers, fewer laps, or the reverse version show a warning.
		boolean lessRacers = stack.getModel(SCREEN_RACEOPTIONS).getValue(OPTION_RACERS) < 18;
		boolean lessLaps = stack.getModel(SCREEN_RACEOPTIONS).getValue(OPTION_LAPS) < 4;
		boolean reverse = stack.getModel(SCREEN_RACEOPTIONS).getValue(OPTION_VERSION) != 0;
		
		//show explanation!
		if (singlePlayer) {
			if ((lessLaps || reverse) && lessRacers) {
				drawWarning("Achievements and Leaderboards disabled for these settings.", lerp);
			} else if (lessRacers) {
				drawWarning("Achievements disabled for these settings.", lerp);
			} else if (lessLaps || reverse) {
				drawWarning("Leaderboards disabled for these settings.", lerp);
			}
		}
		drawTitle("RACE OPTIONS", lerp);
	}
	/**
	 * Places the cars on an ellipse seen from the front; ratio is a car's offset from the eased
	 * cursor as a fraction of a full turn. At ratio 0 the angle is 0.75 of a turn, so cos is 0 and
	 * sin is -1, putting the selected car at the centre with depth mz = 2 - 1 = 1 at full size. A
	 * car half a turn away gets mz = 3 and is drawn at one third size.
	 */
	private void drawCarWheel(float alpha) {
		//get interpolation to know when to draw/not draw
		float lerp = stack.getView(SCREEN_CARSELECT).getLerp(alpha);
		if (lerp <= 0) {
			return;
		}
	
		int size = stack.getModel(SCREEN_CARSELECT).getSize(), spinFrames = 16;
		
		float quadScale = Tween.quadOut(0, 1, lerp),
			  radius = 160,
			  distance = 2,
			  posY = -96;
			
		drawRectangle(0xFFFFFF66, 480f * (1 - quadScale), MENU_SPRITE_SIZE * 3, 480f * quadScale, 135f);
		Canvas.setColor(1,1,1,lerp);
		
		for (int i = 0; i < size; i++) {
			float ratio = (i - car_cursor_t)/size;
			int color = ((carColors[i] % COLOR_NUMBER) + COLOR_NUMBER) % COLOR_NUMBER;
			float mx = (float)(Math.cos((0.75 + ratio) * Math.PI * 2) * radius * lerp);
			float mz = (float)(Math.sin((0.75 + ratio) * Math.PI * 2) * lerp + distance);
			
			// The selected car spins from carSpinTimer at 10 frames per second, while the others
			// show the frame matching their angle on the wheel. The extra modulo folds negative
			// values into 0 to 15.
			int spin = i != stack.getModel(SCREEN_CARSELECT).getIndex() ? Math.round(ratio * spinFrames) % spinFrames : (int)(carSpinTimer * 10) % spinFrames;
			spin = ((spin % spinFrames) + spinFrames) % spinFrames;
			
			Canvas.draw(Assets.turntables[i][color][spin], 
					(int)(240f + mx - (Assets.turntables[i][0][0].getRegionWidth()/(2*mz))), 
					(int)(202f + (posY/mz) - (Assets.turntables[i][0][0].getRegionHeight()/(2*mz))),
					(int)((1/mz) * (Assets.turntables[i][color][spin].getRegionWidth())), 
					(int)((1/mz) * (Assets.turntables[i][0][spin].getRegionHeight()))
					);
			// Names fade and shrink with depth, using alpha lerp / mz.
			TextDraw.draw(CAR_NAMES[i], 240f + mx, 202f + ((posY - 64)/mz),
					2, Color.rgba8888(1, 1, 1, lerp/mz), 1/mz, 1, 1, false);
		}
		drawCarSpecs(stack.getModel(SCREEN_CARSELECT).getIndex(), lerp);
		drawTitle("SELECT CAR", Tween.quadOut(0, 1, lerp));
		Canvas.setColor(-1);
	}
	
	private void drawCarSpecs(int carType, float scale) {
		int rectWidth = MENU_SPRITE_SIZE*12, 
			rectHeight = MENU_SPRITE_SIZE*12,
			rectX = 240 - rectWidth/2,
			rectY = 135,
			horizontalPadding = MENU_SPRITE_SIZE/2,
			verticalPadding = MENU_SPRITE_SIZE/2,
			barWidth = rectWidth - horizontalPadding * 2,
			barHeight = MENU_SPRITE_SIZE, 
			barPadding = MENU_SPRITE_SIZE,
			lineHeight = MENU_LINE_SIZE,
			baseX = rectX + horizontalPadding,
			baseY = rectY + rectHeight - verticalPadding;
	
		drawRectangle(BACKGROUND_COLOR, rectX, rectY, rectWidth * scale, rectHeight);
	
		updateBars(carType);
		
		// Bar width is value / 10 of the full bar, and the colour blends between its two ends by
		// the same fraction.
		drawRectangle(Canvas.lerpColor(0x4300B1FF, 0xD60A66FF, accelerationBar/10), baseX, baseY - lineHeight - barPadding, (int)(scale * barWidth * (accelerationBar/10)), barHeight);
		drawRectangle(Canvas.lerpColor(0x4300B1FF, 0xD60A66FF, topSpeedBar/10), baseX, baseY - lineHeight * 3 - barPadding, (int)(scale * barWidth * (topSpeedBar/10)), barHeight);
		drawRectangle(Canvas.lerpColor(0x4300B1FF, 0xD60A66FF, handlingBar/10), baseX, baseY - lineHeight * 5 - barPadding, (int)(scale * barWidth * (handlingBar/10)), barHeight);
		
		
		TextDraw.draw("Acceleration", baseX, baseY, FONT, -1, 1, scale, MENU_SPRITE_SIZE, 2, false);
		TextDraw.draw("Top Speed", baseX, baseY - lineHeight * 2, FONT, -1, 1, scale, MENU_SPRITE_SIZE, 2, false);
		TextDraw.draw("Handling",  baseX, baseY - lineHeight * 4, FONT, -1, 1,  scale, MENU_SPRITE_SIZE, 2, false);
	}
	
	/**
	 * Eases each bar 15% of the way toward the car's spec on each call and snaps once it is within
	 * 0.05. Targets are floored at 0.5, so no bar is drawn empty. In single-player grand prix all
	 * three bars are pinned at 1.
	 */
	private void updateBars(int carType) {
		float speed = 0.15f;
		float targetTopSpeed = Math.max(0.5f, PlayerCar.SPECS[carType][0]);
		float targetAcceleration = Math.max(0.5f, PlayerCar.SPECS[carType][1]);
		float targetHandling = Math.max(0.5f, PlayerCar.SPECS[carType][2]);
		
		topSpeedBar += (targetTopSpeed - topSpeedBar) * speed;
		//snap when close enough
		if (Math.abs(topSpeedBar - targetTopSpeed) < 0.05) {
			topSpeedBar = targetTopSpeed;
		}
		accelerationBar += (targetAcceleration - accelerationBar) * speed;
		//snap when close enough
		if (Math.abs(accelerationBar - targetAcceleration) < 0.05) {
			accelerationBar = targetAcceleration;
		}
		handlingBar += (targetHandling - handlingBar) * speed;
		//snap when close enough
		if (Math.abs(handlingBar - targetHandling) < 0.05) {
			handlingBar = targetHandling;
		}
		
		//flat bars in single player grand prix
		if (setup.keySet().contains(SCREEN_SINGLE_MODE) && setup.get(SCREEN_SINGLE_MODE) == 4) {
			accelerationBar = 1;
			topSpeedBar = 1;
			handlingBar = 1;
		}
	}
	private void drawDifficultyMenu(float alpha) { 
		//get interpolation to know when to draw/not draw 
		MenuView view = stack.getView(SCREEN_DIFFICULTY);
		
		float lerp = view.getLerp(alpha);
		if (lerp <= 0) {
			return;
		}
		
		float scale = Tween.quadOut(0, 1, lerp);
		int quadSize = MENU_SPRITE_SIZE * 12;
		
		//background:
		drawRectangle(BACKGROUND_COLOR, 240f - quadSize/2 * scale, 135 - quadSize/2, 
				quadSize * scale, quadSize);
		
		//title and menu
		drawTitle("SELECT DIFFICULTY", Tween.quadOut(0, 1, view.getLerp(alpha)));
		view.draw(alpha, Game.getFrameCount());
		
		//warning?
		if (stack.getModel(SCREEN_DIFFICULTY).getIndex() == 0) {
			drawWarning("Achievements are disabled in easy mode.", scale);
		}
	}
	private void drawWarning(String text, float scale) {
		int warnWidth = MENU_SPRITE_SIZE * 36, warnHeight = MENU_SPRITE_SIZE*6;
		drawRectangle(BACKGROUND_COLOR, 240f - warnWidth/2 * scale, 216 - warnHeight/2, 
				warnWidth * scale, warnHeight);
		// The tag is included in the text wrapped at 56.
		TextDraw.draw(FormatUtils.splitIntoLines("[#ff0078]WARNING[] - " + text, 56), 240f, 216f, 0, -1, scale, 1, 1, 1, false);
	}
	// Screen-independent stuff /////////////////////////////////////////////////////  
	public static void drawScreenBackground (float opacity) {
		int t = Game.getFrameCount();
		float speed = 0.5f;
		
		//starscape
		Canvas.setColor(Canvas.rgba8888(-1, opacity));
		// Each layer is drawn twice, one screen height or width apart, so the second copy covers
		// the gap the scrolling first one leaves. Stars move at half speed, and the waves scroll
		// the other way at full speed.
		Canvas.draw(Assets.menu_background, 0, t * speed/2 % 270f);
		Canvas.draw(Assets.menu_background, 0, t * speed/2 % 270f - 270f);
		
		//waves
		Canvas.setColor(Canvas.rgba8888(0x2F007CFF, opacity));
		Canvas.draw(Assets.menu_waves, 0, -t * speed % 270f);
		Canvas.draw(Assets.menu_waves, 0, -t * speed % 270f + 270f);
		
		Canvas.setColor(Canvas.rgba8888(0x111218FF, opacity));
		// This layer scrolls diagonally, so it takes four copies in a 2 by 2 tiling of the 480 by
		// 270 screen.
		Canvas.draw(Assets.menu_rects, -t * speed % 480f, t * speed % 270f);
		Canvas.draw(Assets.menu_rects, -t * speed % 480f + 480f, t * speed % 270f);
		Canvas.draw(Assets.menu_rects, -t * speed % 480f, t * speed % 270f - 270f);
		Canvas.draw(Assets.menu_rects, -t * speed % 480f + 480f, t * speed % 270f - 270f);
		
 		Canvas.setColor(-1);
	}

	public static void drawButtonPrompts(String btnA, String btnB, boolean center, boolean osc) {
		int hzPadding = 4, vtPadding = 2;
		int font = 1;
		int buttonSize = 16;
		
		int totalWidth = 0;
		// Total width is measured first so the prompts can be right-aligned or centred.
		if (btnA != null) totalWidth += buttonSize + TextDraw.getWidth(btnA, font) + hzPadding * 2;
		if (btnB != null) totalWidth += buttonSize + TextDraw.getWidth(btnB, font) + hzPadding * 2;
		int drawPos = center ? 240 - totalWidth/2 : 480 - totalWidth;
		
		// With osc, the alpha pulses as the square of cos(frame / 30), for example 1 at frame 0
		// and near 0 around frame 47; without it, the prompts are fully opaque.
		int color = Color.rgba8888(1, 1, 1, osc ? (float)Math.pow(Math.cos(Game.getFrameCount()/30f), 2) : 1);
		
		Canvas.setColor(color);
		if (btnA != null) { 	//A button
			Canvas.draw(Assets.getKeyIcon(1), drawPos, buttonSize/8, 16, 16);
			drawPos += buttonSize + 4;
			TextDraw.draw(btnA, drawPos, MENU_SPRITE_SIZE + vtPadding, font, color, 1, MENU_SPRITE_SIZE, 1, false);
			drawPos += TextDraw.getWidth(btnA, font) + hzPadding;
		}
		
		if (btnB != null) { 	//B button
			Canvas.draw(Assets.getKeyIcon(2), drawPos, buttonSize/8);
			drawPos += buttonSize + 4;
			TextDraw.draw(btnB, drawPos, MENU_SPRITE_SIZE + vtPadding, font, color, 1, MENU_SPRITE_SIZE, 1, false);
		} 
		Canvas.setColor(-1);
	}

	@Override
	public void dispose() {
		
	}

}
