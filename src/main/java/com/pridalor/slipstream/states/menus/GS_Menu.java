/*
 * Runs the front-end menu: picking or creating a save file, entering a player name, the main menu,
 * and the setup menus for each mode, ending in a switch to a race or other screen. Every menu is
 * registered in a MenuStack under a SCREEN_ id, and this class is the stack's listener.
 * confirmKey, cancelKey and stateChange react to navigation and record each confirmed choice in
 * the setup map, keyed by screen id. checkGameStart compares how many choices are recorded with
 * the count the chosen mode needs, then closes the curtains. update waits until the curtains are
 * closed before doStartGame or another state switch runs, while draw layers each menu by its
 * view's transition lerp.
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
import com.pridalor.slipstream.states.gameplay.GS_Arcade;
import com.pridalor.slipstream.states.gameplay.GS_Tutorial;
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

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Random;

public class GS_Menu extends GameState implements MenuStack.MenuStackListener {
	
	/**
	 * Summary of one save file, filled by rebuildSaveList and shown by drawSaveSlotMenu. The int
	 * counters are drawn as bit rows by drawLabeledBits, so each bit is one item. completion is a
	 * fraction that the slot list prints as a percentage.
	 */
	private static class SaveSlot {
		public String name;
		public String filename;
		public boolean secretCup;
		public int carsUsed;
		public int cupsWon;
		public int rivalsDefeated;
		public int exitsFound;
		public int routesTaken;
		public int tracksVisited;
		public double completion;
	}
	
	//Constants
	private static final String NAME_CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.?!@*_- ";
	/**
	 * Fill colour for every panel drawn through drawRectangle, in the same packed int form
	 * Canvas.setColor takes elsewhere in this class.
	 */
	private static final int BACKGROUND_COLOR = 0x111218DD;
	
	private static final int MENU_SPRITE_SIZE = 8;
	/**
	 * Sixteen pixels. It is the line pitch of the race-options tab and the vertical step between
	 * the car-spec labels and bars.
	 */
	private static final int MENU_LINE_SIZE = MENU_SPRITE_SIZE * 2;
	
	private static final int FONT = 0;
	/**
	 * Longest allowed player name. Once a name is this long, further letter confirms add nothing
	 * and play a different sound.
	 */
	private static final int CHARACTER_LIMIT = 32;
		
	/**
	 * These must match the order of the entries added to the main menu model in initialize,
	 * because confirmKey switches on the raw cursor index.
	 */
	private static final int OPTION_ARCADE = 	0;
	private static final int OPTION_SINGLERACE = 	1;
	private static final int OPTION_GRANDPRIX = 	2;
	private static final int OPTION_LEADERBOARDS = 	3;
	private static final int OPTION_ACHIEVEMENTS =	4;
	private static final int OPTION_SETTINGS = 	5;
	private static final int OPTION_TUTORIAL =	6;
	private static final int OPTION_QUIT = 		7;
		
	/**
	 * Values stored in setup under the SCREEN_MAIN key. GAME_NONE is never stored, and
	 * checkGameStart returns early on any value not listed.
	 */
	private static final int GAME_NONE =	0;
	private static final int GAME_ARCADE =	1;
	private static final int GAME_SINGLE_RACE = 2;
	private static final int GAME_GRAND_PRIX = 3;
	
	/**
	 * Cursor indices of the two entries in the continue menu.
	 */
	private static final int OPTION_CONTINUE =	0;
	private static final int OPTION_STARTNEW =	1;
	
	/**
	 * Screen ids serve as keys both for the stack's menus and for the setup map. Because
	 * checkGameStart counts setup keys, SCREEN_MAIN itself counts as one of the required choices.
	 */
	private static final int SCREEN_MAIN = 		1;
	private static final int SCREEN_SETTINGS = 	2;
	private static final int SCREEN_CARSELECT = 	3;
	private static final int SCREEN_DIFFICULTY =	4;
	private static final int SCREEN_ROUTESELECT = 	5;
	private static final int SCREEN_CUPSELECT = 	6;
	private static final int SCREEN_TRACKSELECT =	7;
	private static final int SCREEN_PLAYERNAME = 	8;
	private static final int SCREEN_SAVESLOT = 	9;
	private static final int SCREEN_CONTINUE =	10;
	private static final int SCREEN_RACEOPTIONS	= 11;
	
	/**
	 * Pending transition. Any value other than NEXT_NONE blocks input in handleInput and makes
	 * update switch state once the curtains are closed.
	 */
	private static final int NEXT_NONE = 0;
	private static final int NEXT_GAME = 1;
	private static final int NEXT_TUTORIAL = 2;
	private static final int NEXT_ACHIEVEMENTS = 3;
	private static final int NEXT_LEADERBOARDS = 4;
	
	/**
	 * Seconds for the tint over a newly selected track background to clear. update adds dt divided
	 * by this, so at 60 updates a second the fade takes about 15 updates.
	 */
	private static final float BACKGROUND_TRANSITION_TIME = 0.25f;

	/**
	 * Indexed by car position in drawCarWheel, whose loop runs to the car model's size, so there
	 * must be a name for every entry of Assets.CARS.
	 */
	private static final String[] CAR_NAMES = {
		"Type23",
		"Epsilon",
		"Arashi",
		"Lynx",
		"Aurora"
	};
	/**
	 * Colour counters in carColors are folded into 0..COLOR_NUMBER-1 with a double modulo so
	 * negative counts work. For example, -1 gives ((-1 % 3) + 3) % 3 = 2.
	 */
	private static final int COLOR_NUMBER = 3;
		
    private static final float TITLE_HEIGHT = 262f;    
    
	//Resources
	private Background trackView;
	/**
	 * Parallel to the entries of the track-select menu, rebuilt in the same order by
	 * buildTrackList and indexed by currentScene in draw.
	 */
	private LinkedList<String> trackBackgrounds;
	
	//State
	private int currentScene;
	/**
	 * Progress from 0 to 1 of the fade after the track cursor moves. update resets it to 0 and
	 * clamps it at 1.
	 */
	private float backgroundTransition;
	
	private MenuStack stack;
	private SettingsMenu settingsMenu;
	
	private LinkedList<SaveSlot> savedGames;
	/**
	 * Maps a screen id to the cursor index confirmed on that screen; the SCREEN_MAIN key holds a
	 * GAME_ value instead. It is cleared every time the main menu is re-entered.
	 */
	private HashMap<Integer, Integer> setup;
	private String displayName;
	
	/**
	 * When this is non-null, initialize loads this save and moves straight to the main menu, past
	 * the save-slot list.
	 */
	private String autoLoadFile;
	/**
	 * Placeholder shown when the save cursor is on New Game or Delete. Only its name is set, so
	 * every counter reads as zero.
	 */
	private SaveSlot emptySave;
	/**
	 * Game data of the loaded save. It stays null until loadGame runs, and the main-menu, track,
	 * cup and start paths all read it.
	 */
	private GameData info;
	
	//Animation
	private float carSpinTimer;
	/**
	 * Grows by 32 per second of dt and drives the scrolling offsets of the menu background and the
	 * zigzag.
	 */
	private float timeline;
	/**
	 * Eased each update toward the car model's free index, giving a fractional wheel position so
	 * the car wheel rotates smoothly between cars.
	 */
	private float car_cursor_t;
	
	/**
	 * Displayed lengths of the spec bars, eased toward the selected car's values by updateBars.
	 */
	private float accelerationBar;
	private float topSpeedBar;
	private float handlingBar;
	
	private int nextScreen;
	/**
	 * One unbounded counter per car, changed by vertical input on the car screen and folded modulo
	 * COLOR_NUMBER wherever it is read. The counters are zeroed whenever the main menu is entered.
	 */
	private int[] carColors;
	/**
	 * Stays false until the curtains are first seen not fully closed, so input is ignored while
	 * the screen is still opening.
	 */
	private boolean allowDecisions;
	/**
	 * Set by choosing Continue. It lets checkGameStart start without the usual choice count and
	 * makes doStartGame resume the stored grand prix instead of reading setup.
	 */
	private boolean continueGrandPrix;
	/**
	 * Toggled by the Delete entry. While it is set, confirming a save deletes that file instead of
	 * loading it.
	 */
	private boolean deleteMode;
	
	//Lifecycle
	public GS_Menu(String autoLoadFile) {
		this.autoLoadFile = autoLoadFile;
	}
	
	public GS_Menu() {
		this.autoLoadFile = null;
	}
	
	/**
	 * Registers every menu with the stack, makes the save-slot list the root, and starts the menu
	 * music. rebuildSaveList must run after SCREEN_SAVESLOT is registered, because it fills that
	 * screen's model.
	 */
	@Override
	public void initialize() {
		int slider_x = 0;
		int slider_y = 240;
		int slider_width = 128;
		int slider_height = 24;
		int slider_spacing = 2;
		int slider_padx = 16;
		int slider_pady = 4;
		
		// Loads the menu asset pack before any view or draw call reads Assets.
		Assets.load(Assets.Pack.MENU);
		
		savedGames = new LinkedList<>();
		displayName = "";
		setup = new HashMap<>();
		
		stack = new MenuStack();
		stack.setListener(this);
		
		MenuModel m = new MenuModel()
				.addEntry("Arcade Mode")
				.addEntry("Quick Race")
				.addEntry("Grand Prix")
				.addEntry("Leaderboards")
				.addEntry("Achievements")
				.addEntry("Settings")
				.addEntry("Tutorial")
				.addEntry("Quit Game");
		
		m.setWrap(true, false);
		
		MenuView v = new MenuViewSlider(m, slider_x, slider_y, FONT, slider_width, slider_height,
				slider_spacing, slider_padx, slider_pady, false);
		this.addMenu(SCREEN_MAIN, m, v);
				
		m = new MenuModel();		
		v = new MenuViewTab(m, 144, 102, FONT, 18, 192, 3);
		this.addMenu(SCREEN_SAVESLOT, m, v);
		this.rebuildSaveList();
		
		m = new MenuModel()
				.addEntry("Continue")
				.addEntry("Start New");
		v = new MenuViewTab(m, 144, 119, FONT, 22, 192, 0);
		this.addMenu(SCREEN_CONTINUE, m, v);
		
		// Adds one entry per allowed character, then OK at index NAME_CHARACTERS.length(), which
		// is size-1. confirmKey and cancelKey both test for that last index.
		m = new MenuModel();
		for (int i = 0; i < NAME_CHARACTERS.length(); i++) {
			m.addEntry(String.valueOf(NAME_CHARACTERS.charAt(i)));
		}
		m.addEntry("OK");
		m.setWrap(true, false);
		m.setRepeatInterval(8);
		
		v = new MenuViewWheel(m, 240, 119, 220, 2);
		v.setFont(FONT);
		this.addMenu(SCREEN_PLAYERNAME, m, v);
				
		// The labels run from "1" to "30" while the stored value is the zero-based index, which is
		// why doStartGame adds 1 when it reads these options.
		String[] racers = new String[30];
		for (int i = 0; i < racers.length; i++) {
			racers[i] = String.valueOf(i + 1);
		}
		String[] laps = new String[20];
		for (int i = 0; i < laps.length; i++) {
			laps[i] = String.valueOf(i + 1);
		}
		
		m = new MenuModel()
				.addEntry("Racers", racers)
				.addEntry("Laps", laps)
				.addEntry("Position", new String[] {"Random"});
		
		int lineHeight = MENU_LINE_SIZE;
		int tabWidth = 128;
		// Centres the three-line tab vertically: 135 + 3 * 16 / 2 puts its top at y 159.
		v = new MenuViewTab(m, 240 - tabWidth / 2, 135f + m.getSize() * lineHeight / 2f,
				FONT, lineHeight, tabWidth, -1);
		// Index 19 selects the "20" racers label and index 4 the "5" laps label. drawRaceOptions
		// warns when either value is below these.
		m.setValue(0, 19);
		m.setValue(1, 4);
		m.setRepeatInterval(8);
		this.addMenu(SCREEN_RACEOPTIONS, m, v);
		
		m = new MenuModel();
		for (int i = 0; i < Assets.CARS.length; i++) {
			m.addEntry(Assets.CARS[i]);
		}
		m.setWrap(true, false);
		
		v = new MenuView(m, 0, 0);
		v.setHorizontal(true);
		this.addMenu(SCREEN_CARSELECT, m, v);
		
		// Needs one colour counter per car, so it is sized from the same Assets.CARS array as the
		// car menu.
		this.carColors = new int[Assets.CARS.length];
		
		m = new MenuModel();
		for (String s : Globals.DIFFICULTY_NAMES) {
			m.addEntry(s);
		}
		v = new MenuView(m, 240, 159);
		v.setFont(FONT);
		this.addMenu(SCREEN_DIFFICULTY, m, v);
		
		m = new MenuModel()
				.addEntry(Globals.ROUTE_NAMES[0])
				.addEntry(Globals.ROUTE_NAMES[1]);
		m.setWrap(false, false);
		
		v = new MenuView(m, 0, 0);
		v.setHorizontal(true);
		this.addMenu(SCREEN_ROUTESELECT, m, v);
		
		m = new MenuModel();
		m.setWrap(true, false);
		v = new MenuViewTab(m, 240, 135, 2, 32, 0, -1);
		this.addMenu(SCREEN_CUPSELECT, m, v);
				
		m = new MenuModel();
		m.setWrap(true, false);
		
		int lineHeight1 = 22;
		int displayLines = 8;
		// Places the top of the eight visible track lines at 135 + 22 * 8 / 2 = 223, centring the
		// list on y 135.
		v = new MenuViewTab(m, 176, 135 + lineHeight1 * displayLines / 2, 2, lineHeight1, 128, displayLines);
		this.addMenu(SCREEN_TRACKSELECT, m, v);
		
		settingsMenu = new SettingsMenu();
		this.addMenu(SCREEN_SETTINGS, settingsMenu.getModel(), settingsMenu.getView());

		stack.setRoot(SCREEN_SAVESLOT);
		trackView = new Background(480, 270);
		// Starts the fade finished, so no tint covers the first track background shown.
		backgroundTransition = 1f;
		
		MusicPlayer.stop(false);
		MusicPlayer.clearPlaylist();
		MusicPlayer.addToList(MusicPlayer.SONG_MAIN_MENU);
		MusicPlayer.play();
		
		nextScreen = NEXT_NONE; 
		allowDecisions = false;
		stack.setState();
		
		// The auto-load path loads the save, pushes the main menu and advances the stack in one
		// step, so the save-slot list is skipped.
		if (autoLoadFile != null) {
			loadGame(autoLoadFile);
			stack.pushMenu(SCREEN_MAIN);
			stack.nextNode(true);
		}
		
		// Only the name is set; the int counters default to 0, so the stats panel shows empty bit
		// rows for non-save entries.
		emptySave = new SaveSlot();
		emptySave.name = "";
		Curtains.open();
	}
	
	private void addMenu(int st, MenuModel m, MenuView v) {
		stack.addMenu(st, m, v);
	}
	
	//Save file management
	private void newGame(String name) {
		// Probes saves/game00001.sav, game00002.sav and so on, and uses the first name that does
		// not exist. If files 1 and 2 exist, the new save is game00003.sav; a gap left by a
		// deleted file is reused first.
		int nextFilename = 1;
		FileHandle f;
		do {
			f = MemoryUtils.getExternalPath("saves/game" + String.format("%05d", nextFilename++) + ".sav");
		} while(f.exists());
		
		GameData g = new GameData(f.name());
		g.setPlayerName(name);
		g.save();
	}
	
	private void loadGame(String name) {
		info = GameData.load(name);
	}
	
	/**
	 * The index refers to savedGames, whose order matches the first entries of the save-slot menu
	 * because rebuildSaveList adds both in the same loop order.
	 */
	private void deleteSave(int index) {
		FileHandle f = MemoryUtils.getExternalPath("saves/" + savedGames.get(index).filename);
		f.delete();
		SoundPlayer.playSound(10);
		rebuildSaveList();
	}
	
	//Factories
	private void rebuildSaveList() {
		// Reads every .sav file under saves/. A file whose load throws SerializationException is
		// deleted from disk and left out of the list. The menu then gets one entry per readable
		// save, followed by New Game and Delete as the last two entries, which confirmKey relies
		// on.
		savedGames.clear();
				
		FileHandle g = MemoryUtils.getExternalPath("saves/");
		for (FileHandle f : g.list("sav")) {
			
			GameData d;
			
			try {
				d = GameData.load(f.name());
			} catch (SerializationException e) {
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
		
		MenuModel m = stack.getModel(SCREEN_SAVESLOT);
		m.clear();
				
		// Names longer than 16 characters are cut. A 20-character name shows its first 16
		// characters followed by "...".
		int charLimit = 16;
		for (SaveSlot s : savedGames) {
			// The value is the completion fraction shown as a percentage with two decimals. For
			// example, 0.12345 becomes (int) 1234.5 = 1234, then 12.34 and "12.34%".
			m.addEntry(
					s.name.length() > charLimit ? s.name.substring(0, charLimit) + "..." : s.name,
					new String[]{
							(int)(s.completion * 10000) / 100d + "%"
					});
		}
		m.addEntry("New Game");
		m.addEntry("Delete");
	}
	
	private void buildTrackList() {
		// A track is listed unless its index appears in SECRET_TRACKS while secret tracks are
		// still locked for this save. Each listed track also adds its background to
		// trackBackgrounds at the same position.
		GameData.Achievements gd = info.getAchievements();
		MenuModel m = stack.getModel(SCREEN_TRACKSELECT);
		m.clear();
		
		trackBackgrounds = new LinkedList<>();
		boolean secretTracksAvailable = gd.areSecretTracksAvailable();
		for (int i = 0; i < Globals.TRACK_FILES.length; i++) {
			boolean secret = false;
			for (int s = 0; s < Globals.SECRET_TRACKS.length; s++) {
				if (i == Globals.SECRET_TRACKS[s]) secret = true;
			}
			if (!secret || secretTracksAvailable) {
				m.addEntry(TrackLoader.getTrackName(Globals.TRACK_FILES[i]));
				trackBackgrounds.add(TrackLoader.getBackground(Globals.TRACK_FILES[i]));
			}
		}
	}
	
	/**
	 * Every cup but the last is always listed; the last one is listed only once this save has
	 * unlocked the secret cup.
	 */
	private void buildCupList() {
		GameData.Achievements gd = info.getAchievements();
		MenuModel m = stack.getModel(SCREEN_CUPSELECT);
		MenuView v = stack.getView(SCREEN_CUPSELECT);
		
		m.clear();
		for (int i = 0; i < Globals.CUP_NAMES.length - 1; i++) {
			m.addEntry(Globals.CUP_NAMES[i]);
		}
		if (gd.isSecretCupAvailable()) {
			m.addEntry(Globals.CUP_NAMES[Globals.CUP_NAMES.length - 1]);
		}
		
		// Re-centres the list for its new length. With four cups and a 32-pixel line height, the
		// top line sits at 135 + 4 * 32 / 2 = 199.
		v.setPosition(240, 135 + m.getSize() * v.getLineHeight() / 2);
	}
	
	//Input
	@Override
	public boolean confirmKey(int state, int cursorIndex) {
		
		// The save-slot list is laid out as [saves..., New Game, Delete], so size-2 is New Game
		// and size-1 is Delete. Branches that act within this screen end up returning false, while
		// loading a save or opening name entry return true after pushing the next menu.
		if (state == SCREEN_SAVESLOT) {
			if (cursorIndex == stack.getModel(SCREEN_SAVESLOT).getSize() - 2) {
				if (!deleteMode) {
					displayName = "";
					stack.pushMenu(SCREEN_PLAYERNAME);
					return true;
				} else {
					// Confirming New Game while in delete mode only leaves delete mode and creates
					// nothing.
					deleteMode = false;
				}
			} else if (cursorIndex == stack.getModel(SCREEN_SAVESLOT).getSize() - 1) {
				deleteMode = !deleteMode;
			} else {
				if (!deleteMode) {
					loadGame(savedGames.get(cursorIndex).filename);
					stack.pushMenu(SCREEN_MAIN);
					return true;
				} else {
					// deleteSave rebuilds the list, so the entries after the deleted one move up
					// by one index.
					deleteSave(cursorIndex);
					deleteMode = false;
				}
			}
			return false;
		} else if (state == SCREEN_PLAYERNAME) {
			// OK creates a save only when the name is non-empty. It then rebuilds the list so the
			// new file appears and steps the stack back with prevNode.
			if (cursorIndex == stack.getModel(SCREEN_PLAYERNAME).getSize() - 1) {
				if (displayName.length() > 0) {
					newGame(displayName);
					rebuildSaveList();
					stack.prevNode();
					SoundPlayer.playSound(0);
				}
			} else {
				if (displayName.length() < CHARACTER_LIMIT) {
					// The cursor index is also the character's position in NAME_CHARACTERS, so
					// entry 0 appends 'A'.
					displayName += NAME_CHARACTERS.charAt(cursorIndex);
					SoundPlayer.playSound(2);
				} else {
					SoundPlayer.playSound(3);
				}
			}
			return false;
		} else if (state == SCREEN_MAIN) {
			switch(cursorIndex) {
			case OPTION_ARCADE:
				// The stack presents the menus in the order they are pushed: route, car, then
				// difficulty.
				setup.put(SCREEN_MAIN, GAME_ARCADE);
				stack.pushMenu(SCREEN_ROUTESELECT);
				stack.pushMenu(SCREEN_CARSELECT);				
				stack.pushMenu(SCREEN_DIFFICULTY);
				break;
			case OPTION_SINGLERACE:
				// Together with SCREEN_MAIN, the four pushed screens give the five setup keys that
				// checkGameStart requires for a quick race.
				setup.put(SCREEN_MAIN, GAME_SINGLE_RACE);
				stack.pushMenu(SCREEN_TRACKSELECT);
				stack.pushMenu(SCREEN_RACEOPTIONS);
				stack.pushMenu(SCREEN_CARSELECT);				
				stack.pushMenu(SCREEN_DIFFICULTY);
				break;
			case OPTION_GRANDPRIX:
				setup.put(SCREEN_MAIN, GAME_GRAND_PRIX);
				// A save whose race number is above zero is offered the choice to continue before
				// any cup, car or difficulty menu is shown.
				if (info.getRaceNumber() > 0) {
					stack.pushMenu(SCREEN_CONTINUE);
				} else {
					stack.pushMenu(SCREEN_CUPSELECT);
					stack.pushMenu(SCREEN_CARSELECT);				
					stack.pushMenu(SCREEN_DIFFICULTY);				
				}
				break;
			case OPTION_LEADERBOARDS:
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
			default: 
				break;
			}		
		} else if (state == SCREEN_SETTINGS) {
			settingsMenu.confirmKey();
		} else if (state == SCREEN_CONTINUE) {
			// Continue only sets the flag; the checkGameStart call below then starts at once,
			// because the flag bypasses the choice count. Start New pushes the same three menus as
			// a fresh grand prix.
			if (cursorIndex == OPTION_CONTINUE) {
				continueGrandPrix = true;
			} else {
				stack.pushMenu(SCREEN_CUPSELECT);
				stack.pushMenu(SCREEN_CARSELECT);				
				stack.pushMenu(SCREEN_DIFFICULTY);	
			}
		} else {
			// Every other screen records its confirmed cursor index under the current node's id.
			// Confirming the same screen twice overwrites the value without adding a key.
			setup.put(stack.getCurrentNode(), cursorIndex);
		}
		// Runs after every confirm that reaches this point, so the last required choice starts the
		// game without any separate start action.
		checkGameStart();
		return true;
	}

	@Override
	public boolean cancelKey(int state, int cursorIndex) {
		if (state == SCREEN_SAVESLOT) {
			// Leaving delete mode on cancel still returns true below, as every non-name screen
			// except settings does.
			if (deleteMode) deleteMode = false;
		} else if (state == SCREEN_PLAYERNAME) {
			// Cancel acts as backspace on the name screen. If the cursor is not on OK it first
			// jumps to OK. After that, each cancel removes the last character, and only with an
			// empty name does it return true. For "AB" with the cursor on a letter, four cancels
			// are needed before it returns true.
			int index = stack.getModel(SCREEN_PLAYERNAME).getIndex();
			if (index == stack.getModel(SCREEN_PLAYERNAME).getSize() - 1) {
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
		}
		return true;
	}
	
	@Override
	public boolean valueChange(int state, int cursorIndex, int prevValue, int newValue) {
		// Single player only, so no choice can clash with another player's.
		return true;
	}

	@Override
	public void stateChange(int prevState, int nextState) {
		// Entering the main menu, the save list or the continue prompt calls stack.removeTail(),
		// and settings get their exit hook whenever they are left.
		if (nextState == SCREEN_MAIN || nextState == SCREEN_SAVESLOT || nextState == SCREEN_CONTINUE) {
			stack.removeTail();
		}
		if (prevState == SCREEN_SETTINGS) {
			settingsMenu.exit();
		}
		if (nextState == SCREEN_MAIN) {
			// Entering the main menu drops all earlier choices and colour changes, so a new setup
			// counts only choices made from here on.
			setup.clear();			
			for(int i = 0; i < carColors.length; i++) {
				carColors[i] = 0;
			}
		} else if (nextState == SCREEN_TRACKSELECT) {
			// The track and cup lists are rebuilt on every entry because they depend on the
			// unlocks of the currently loaded save.
			buildTrackList();
		} else if (nextState == SCREEN_CUPSELECT) {
			buildCupList();
		} else if (nextState == SCREEN_DIFFICULTY) {
			// The difficulty cursor is reset to index 1 on each entry. Index 0 is the choice that
			// makes drawDifficultyMenu show the easy-mode warning.
			stack.getControl().getTarget().setIndex(1);
		} else if (nextState == SCREEN_SETTINGS) {
			settingsMenu.enter();
		}
	}

	@Override
	public void handleInput(int input) {
		// Input is dropped while a transition is pending, and before the curtains have first
		// opened.
		if (nextScreen == NEXT_NONE && allowDecisions) {
			stack.handleInput(input);
			getInputEvents(input);
		}
	}
	
	//Game data
	private void setNextScreen(int next) {
		// Only schedules the switch. update performs it once Curtains.isClosed() reports true.
		nextScreen = next;
		Curtains.close();
		SoundPlayer.playSound(0);
		MusicPlayer.fadeOut();
	}
	
	private void checkGameStart() {
		// The nextScreen check keeps a start from being scheduled twice. The counts come from the
		// pushed menus plus SCREEN_MAIN: arcade has main, route, car and difficulty (4); quick
		// race has main, track, race options, car and difficulty (5); grand prix has main, cup,
		// car and difficulty (4).
		if (nextScreen == NEXT_NONE) {
			if (setup.get(SCREEN_MAIN) == null) return;
			
			int requiredOptions;
			switch(setup.get(SCREEN_MAIN)) {
			case GAME_ARCADE:
				requiredOptions = 4;
				break;
			case GAME_SINGLE_RACE:
				requiredOptions = 5;
				break;
			case GAME_GRAND_PRIX:
				requiredOptions = 4;
				break;
			default:
				return;
			}
			
			if (setup.keySet().size() == requiredOptions || continueGrandPrix) {
				setNextScreen(NEXT_GAME);
			}
		}
	}
	
    private void doStartGame() {
    	// The continue path reuses the stored progress and reads nothing from setup.
    	if (continueGrandPrix) {
    		info.setGameMode(128);
			Game.setState(new GS_RacePrep(info));
			return;
    	}
    	
		int gameType = setup.get(SCREEN_MAIN);
		// Folds the car's colour counter into 0..2. A counter of 4 gives colour 1, and -2 gives 1.
		int carColor = ((carColors[setup.get(SCREEN_CARSELECT)] % COLOR_NUMBER) + COLOR_NUMBER) % COLOR_NUMBER;
		int carType = setup.get(SCREEN_CARSELECT);
		int difficulty = setup.get(SCREEN_DIFFICULTY);
		
		if (gameType == GAME_ARCADE) {
			info.setGameMode(32);
		} else if (gameType == GAME_SINGLE_RACE) {
			info.setGameMode(64);
		} else {
			info.setGameMode(128);
		}
		info.clearCurrentMode(1);
		info.setGameDifficulty(difficulty);
		info.setPlayerInfo(0, -1, carType, carColor, false);
		// Passes the three SPECS columns in the order updateBars reads them: column 0 as top
		// speed, 1 as acceleration and 2 as handling.
		info.setPlayerCarSpecs(0, PlayerCar.SPECS[carType][0], PlayerCar.SPECS[carType][1], PlayerCar.SPECS[carType][2]);
		
		if (gameType == GAME_ARCADE) {
			
			int route = setup.get(SCREEN_ROUTESELECT);
			info.setRoute(route);
			Game.setState(new GS_Arcade(Globals.ARCADE_ROUTE, info));
			
		} else if (gameType == GAME_SINGLE_RACE) {
			
			// Adds 1 to turn the zero-based option index into the value shown on its label.
			int racers = stack.getModel(SCREEN_RACEOPTIONS).getValue(0) + 1;
			int laps = stack.getModel(SCREEN_RACEOPTIONS).getValue(1) + 1;
			info.setRaceInfo(racers, 5000, laps);
			info.addTrackToQueue(setup.get(SCREEN_TRACKSELECT), false);
			info.setSeed(new Random().nextLong());
			info.generateRacers(false);
			// Position option 0 is "Random", so pos is -1 and no grid position is set. Option 3,
			// labelled "3", passes 2.
			int pos = stack.getModel(SCREEN_RACEOPTIONS).getValue(2) - 1;
			if (pos >= 0) info.setGridPosition(1, pos);
			Game.setState(new GS_RacePrep(info));
			
		} else if (gameType == GAME_GRAND_PRIX) {
			
			// A grand prix always uses 20 racers and 5 laps, whatever the race-options menu holds.
			info.setRaceInfo(20, 5000, 5);
			info.startGrandPrix(setup.get(SCREEN_CUPSELECT));
			info.changeMoney(0, Globals.START_MONEY[difficulty]);
			
			int[] chosenCup = Globals.CUPS[setup.get(SCREEN_CUPSELECT)];
			// Queues the cup's tracks from last to first, in reverse of their order in
			// Globals.CUPS.
			for (int i = chosenCup.length - 1; i >= 0; i--) {
				info.addTrackToQueue(chosenCup[i], false);
			}
			info.save();
			Game.setState(new GS_RacePrep(info));
			
		}
	}
	
	@Override
	protected void inputEvent(int key, boolean pressed) {
		// Only presses matter here; releases return at once.
		if (!pressed) return;
		
		int state = stack.getCurrentNode();
		
		if (state == SCREEN_CARSELECT) {
			// Horizontal input changes the selected car, so the spin animation restarts for the new
			// one.
			if (key == 32 || key == 16) {
				carSpinTimer = 0f;
			}
			// vertical input cycles the selected car's color
			if (key == 128 || key == 64) {
				SoundPlayer.playSound(1);
				// Changes the counter of the car under the cursor. The counter is left unbounded
				// here and is folded modulo COLOR_NUMBER when it is read.
				carColors[stack.getControl().getTarget().getIndex()] += key == 128 ? 1 : -1;
			}
		}
	}
	
	//Frame Loop
	@Override
	public void update(float dt) {
		timeline += dt * 32f;
		carSpinTimer += dt;
		// Moves 7.5% of the remaining distance on each update call, independent of dt. Going from
		// 0 toward index 2 gives 0.15 after one call.
		car_cursor_t += (stack.getModel(SCREEN_CARSELECT).getFreeIndex() - car_cursor_t) * 0.075f;
		
		// A change of the track cursor restarts the fade and makes the new track's background
		// current.
		if (stack.getCurrentNode() == SCREEN_TRACKSELECT && stack.getModel(SCREEN_TRACKSELECT).getIndex() != currentScene) {
			backgroundTransition = 0f;
			currentScene = stack.getModel(SCREEN_TRACKSELECT).getIndex();
		}
		
		// Rebuilds the position options whenever the racer count changes. A racers value of 9
		// means 10 racers, giving "Random" plus "1".."10" (11 entries); a selected position beyond
		// that list is clamped to the last entry.
		if (stack.getCurrentNode() == SCREEN_RACEOPTIONS) {
			MenuModel m = stack.getModel(SCREEN_RACEOPTIONS);
			int currentRacers = m.getValue(0) + 1;
			if (m.getEntrySize(2) != currentRacers + 1) {
				String[] opts = new String[currentRacers + 1];
				opts[0] = "Random";
				for (int i = 1; i < opts.length; i++) {
					opts[i] = String.valueOf(i);
				}
				m.replaceOptions(2, opts);
				if (m.getValue(2) >= m.getEntrySize(2)) {
					m.setValue(2, m.getEntrySize(2) - 1);
				}
			}			
		}
		
		backgroundTransition += dt / BACKGROUND_TRANSITION_TIME;
		if (backgroundTransition > 1f) backgroundTransition = 1f;
		stack.update(dt);
		settingsMenu.update(dt);
		// The first frame the curtains are not fully closed enables input, and it stays enabled
		// afterwards.
		if (!allowDecisions && !Curtains.isClosed()) {
			allowDecisions = true;
		}
		
		// Switching waits until the curtains are fully closed, so the closing animation started by
		// setNextScreen always finishes first.
		if (Curtains.isClosed() && nextScreen != NEXT_NONE) {
			switch(nextScreen) {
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
			default:
				break;
			}
		}
	}
	
	@Override
	public void draw(float alpha) {
		int frames = Game.getFrameCount();
		// The track view is drawn only while the track-select view is at least partly visible. Its
		// purple overlay fades out through Tween.quadOut(1, 0, backgroundTransition), from fully
		// opaque to clear.
		if (stack.getView(SCREEN_TRACKSELECT).getVisualLerp(alpha) > 0) {
			Canvas.setColor(trackView.getSkyColor(trackBackgrounds.get(currentScene)));
			Canvas.draw(Assets.blank, 0, 0, 480, 270);
			Canvas.setColor(-1);
			trackView.draw(trackBackgrounds.get(currentScene), 1f);
			Canvas.setColor(Canvas.rgba8888(0x2F007CFF, Tween.quadOut(1, 0, backgroundTransition)));		
			Canvas.draw(Assets.blank, 0, 0, 480, 270);
			Canvas.setColor(-1);
			
			Canvas.setShader(Canvas.ShaderType.VHS);
			Canvas.draw(Assets.dashboard, 0, 0);
			Canvas.resetToGlobalShader();
		} 
		
		if (stack.getView(SCREEN_TRACKSELECT).getVisualLerp(alpha) < 1) {
			// The animated menu background is drawn at 1 minus the track view's lerp, so the two
			// cross-fade as track selection opens and closes.
			drawScreenBackground(timeline, Math.max(0f, 1f - stack.getView(SCREEN_TRACKSELECT).getVisualLerp(alpha)));
		}
		
		// Later calls draw over earlier ones, so the main menu, continue prompt, save list, name
		// entry and button prompts end up on top.
		drawSettingsMenu(alpha);
		drawCarWheel(alpha);
		drawRouteMenu(alpha);
		drawDifficultyMenu(alpha);
		drawRaceOptions(alpha, frames);
		drawTrackSelectMenu(alpha, frames);
		drawCupSelect(alpha, frames);
		
		drawSliderMenu(SCREEN_MAIN, "", alpha, timeline, frames);
		drawContinueMenu(alpha, frames);
		drawSaveSlotMenu(alpha, frames);
		drawEnterName(alpha, frames);
		
		drawButtonPrompts("Confirm", "Back", false, false);			
	}
	
	private void drawCupSelect(float alpha, int frames) {
		float lerp = stack.getView(SCREEN_CUPSELECT).getLerp(alpha);
		if (lerp <= 0) return;
		MenuModel m = stack.getModel(SCREEN_CUPSELECT);
		MenuView v = stack.getView(SCREEN_CUPSELECT);
		float rectWidth = 256f * lerp;
		float rectHeight = 192f;
		drawRectangle(BACKGROUND_COLOR, 240f - rectWidth / 2, 135f - rectHeight / 2, rectWidth, rectHeight);
		
		for (int i = 0; i < m.getSize(); i++) {
			int gemSize = 32;
			// Matches the placement set in buildCupList: entry i sits i line heights below the top
			// line, shifted down by half a gem so the gem is centred on its text line.
			float gemY = 135 + m.getSize() * v.getLineHeight() / 2 - i * v.getLineHeight() - gemSize / 2;
			Canvas.setColor(1f, 1f, 1f, Math.min(lerp, 1f));
			// Cups this save has won are drawn in full colour; the others are desaturated.
			if (info.getAchievements().hasWonCup(i, false)) {
				Canvas.setShader(Canvas.ShaderType.PASSTHROUGH);
			} else {
				Canvas.setShader(Canvas.ShaderType.DESATURATE);
			}
			// The gem animation advances one frame every 8 frames and cycles through 4 frames.
			Canvas.draw(Assets.gems[i][(frames / 8) % 4], 240f - rectWidth / 2f + 8f, gemY, gemSize , gemSize);
			Canvas.draw(Assets.gems[i][(frames / 8) % 4], 240f + rectWidth / 2f - 8f - gemSize, gemY, gemSize , gemSize);
		}
		Canvas.setColor(0x0FFFFFFF);
		Canvas.resetToGlobalShader();
		stack.draw(SCREEN_CUPSELECT, alpha, frames);
		drawTitle("SELECT CUP", lerp);
	}
	
	private void drawEnterName(float alpha, int frames) {
		float lerp = stack.getView(SCREEN_PLAYERNAME).getLerp(alpha);
		if (lerp <= 0) return;
		int rectHeight = 40;
		int baseY = 103;
		int rectWidth = (int)(480 * lerp);
		int cursorWidth = 32;
		int cursorHeight = (int)(rectHeight * lerp);
		
		drawTitle("ENTER NAME", lerp);
		
		drawRectangle(BACKGROUND_COLOR, 240 - rectWidth / 2, baseY - rectHeight / 2, rectWidth, rectHeight);
		
		// The cursor block blinks: it is drawn for 4 frames, then hidden for 4.
		if (frames / 4 % 2 == 0) {
			drawRectangle(0xFF000055, 240 - cursorWidth / 2, baseY - cursorHeight / 2, cursorWidth, cursorHeight);
		}
		stack.draw(SCREEN_PLAYERNAME, alpha, frames);
		TextDraw.draw(displayName, 0.5f, 0.55f, FONT, -1, 2f * lerp, 2f, 1, 1, true);
	}
	
	private void drawContinueMenu(float alpha, int frames) {
		float lerp = stack.getView(SCREEN_CONTINUE).getLerp(alpha);
		if (lerp <= 0) return;
		int rectWidth = (int)(192 * lerp);
		int rectHeight = 160;
		drawTitle("CONTINUE?", lerp);
		drawRectangle(BACKGROUND_COLOR, 240 - rectWidth / 2, 135 - rectHeight / 2, rectWidth, rectHeight);
		TextDraw.draw(FormatUtils.splitIntoLines("There is saved data from a previous session. Continue or start a new grand prix?", 24),
				240f, 199f, FONT, -1, lerp, 1f, 1, 2, false);
		stack.draw(SCREEN_CONTINUE, alpha, frames);
	}
	
	/**
	 * Draws the lowest limit bits of value, least significant first, as tick sprites in rows of
	 * 16. Each new row is spriteSize + 2 lower than the last. For value 5 and limit 3 the ticks
	 * read set, clear, set. limit is capped at 32 because value is an int. The sprite size bounces
	 * from 0 to 8 and stays centred in its cell.
	 */
	private void drawBits(int value, int limit, float x, float y, float lerp) {
		int spriteSize = 8;
		float spriteLerp = Tween.bounceOut(0, spriteSize, lerp);
		float currentX = x;
		float currentY = y;
		limit = Math.min(limit, 32);
		for (int i = 0; i < limit; i++) {
			int bit = (value >> i) & 1;
			Canvas.setColor(bit == 0 ? 0x333333FF : 0xFF0078FF);
			Canvas.draw(Assets.ticks[(bit + 1) % 2], currentX + (float)(spriteSize - spriteLerp) / 2, currentY + (float)(spriteSize - spriteLerp) / 2f, spriteLerp, spriteLerp);
			if (((i + 1) % 16) == 0) {
				currentX = x;
				currentY -= spriteSize + 2;
			} else {
				currentX += spriteSize;			
			}
		}
		Canvas.resetToGlobalShader();
	}
	
	private void drawLabeledBits(Object label, int value, int limit, float x, float y, float spacing, float lerp) {
		limit = Math.min(32, limit);
		// Row count for the grid: limit 16 gives (15 / 16) + 1 = 1 row, and limit 17 gives 2. The
		// grid's right edge sits at x + spacing, so labels on the left and bits on the right line
		// up across rows.
		int lines = (Math.max(limit - 1, 1) / 16) + 1;
		int columns = Math.min(limit, 16);
		int spriteSize = 8;
		TextDraw.draw(label, x, y, 1, -1, lerp, 1f, 8, 1, false);
		drawBits(value, limit, x + spacing - columns * spriteSize, y - spriteSize + (lines * spriteSize) / 2f, lerp);
	}
	
	private void drawSaveSlotMenu(float alpha, int frames) {
		float lerp = stack.getView(SCREEN_SAVESLOT).getLerp(alpha);
		if (lerp <= 0) return;
		int maxDisplay = 3;
		int cursorWidth = 200;
		int cursorHeight = (int)(22 * lerp);
		// The panel grows from the top edge downward. At lerp 0.5 it starts at y 135 and is 135
		// high.
		drawRectangle(BACKGROUND_COLOR, 80, (float) (270f * (1 - lerp)), 320, (float) (270 * lerp));
		
		if (deleteMode) {
			if (frames / 4 % 2 == 0) {
				MenuView v = stack.getView(SCREEN_SAVESLOT);
				MenuModel m = stack.getModel(SCREEN_SAVESLOT);
				float p;
				// p is the cursor's row within the three visible lines, used to place the blinking
				// delete highlight. Near the end of the list it becomes index - (size - 3); with 5
				// entries and index 4, p is 2.
				if (m.getIndex() < maxDisplay / 2 - maxDisplay % 2) {
					p = m.getIndex();
				} else if (m.getIndex() < m.getSize() - maxDisplay / 2 - maxDisplay % 2) { 
					p = maxDisplay / 2 - maxDisplay % 2;
				} else {
					p = m.getIndex() - Math.max(0, m.getSize() - maxDisplay);
				}
				drawRectangle(0xFF113388, 
							240 - cursorWidth / 2, 
							v.getY() - p * v.getLineHeight() - cursorHeight + 8, 
							cursorWidth, 
							cursorHeight);
			}
		}
		
		int saveIndex = stack.getModel(SCREEN_SAVESLOT).getIndex();
		SaveSlot c = emptySave;
		int currentLine = 0;
		float baseY = 206;
		float lineHeight = 16;
		float spacing = 240f;
		float baseX = 240f - spacing / 2f;
		
		if (saveIndex < savedGames.size()) {
			c = savedGames.get(saveIndex);
		}
		
		TextDraw.draw(c.name, 240, 230, 0, 0xFF0078FF, lerp, 1f, 1, 4, false);
		// The cups row shows 4 bits once the secret cup is available, otherwise 3. Its offset term
		// is zero because currentLine starts at 0.
		drawLabeledBits("Cups Won", c.cupsWon, c.secretCup ? 4 : 3, baseX, baseY + (currentLine++) * lineHeight, spacing, lerp);
		drawLabeledBits("Tracks Visited", c.tracksVisited, 15, baseX, baseY - (currentLine++) * lineHeight, spacing, lerp);
		drawLabeledBits("Exits Found", c.exitsFound, 5, baseX, baseY - (currentLine++) * lineHeight, spacing, lerp);
		drawLabeledBits("Rivals Defeated", c.rivalsDefeated, 16, baseX, baseY - (currentLine++) * lineHeight, spacing, lerp);
		drawLabeledBits("Routes Taken", c.routesTaken, 16, baseX, baseY - (currentLine++) * lineHeight, spacing, lerp);
		drawLabeledBits("Cars Used", c.carsUsed, 5, baseX, baseY - currentLine * lineHeight, spacing, lerp);
		
		drawTitle("SELECT SAVE FILE", lerp);
		stack.draw(SCREEN_SAVESLOT, alpha, frames);
	}
	
	private void drawScreenBackground(float t, float opacity) {
		// Each layer is drawn twice, one screen height or width apart, so the copies tile
		// seamlessly as the modulo offsets wrap. For -t the Java remainder is at most zero, so the
		// +270 or +480 copy fills the gap.
		Canvas.setColor(Canvas.rgba8888(-1, opacity));
		Canvas.draw(Assets.menu_background, 0, (t / 2f) % 270);
		Canvas.draw(Assets.menu_background, 0, (t / 2f) % 270 - 270);
		Canvas.setColor(Canvas.rgba8888(0x2F007CFF, opacity));
		Canvas.draw(Assets.menu_waves, 0, -t % 270);
		Canvas.draw(Assets.menu_waves, 0, -t % 270 + 270);
		
		Canvas.setColor(Canvas.rgba8888(0x111218FF, opacity));
		Canvas.draw(Assets.menu_rects, -t % 480, t % 270);
		Canvas.draw(Assets.menu_rects, -t % 480 + 480, t % 270);
		Canvas.draw(Assets.menu_rects, -t % 480, t % 270 - 270);
		Canvas.draw(Assets.menu_rects, -t % 480 + 480, t % 270 - 270);
		
		Canvas.setColor(-1);
	}
	
    public static void drawZigZag(int color, float t, float scale) {
        Canvas.setColor(color);
        // As scale goes from 0 to 1, the zigzag slides in horizontally from 160 pixels off its
        // final place with a bounce, while t % 16 - 16 scrolls it vertically in a 16-pixel loop.
        Canvas.draw(Assets.zigzag, -128 + Tween.bounceOut(-160, 0, scale), t % 16 - 16);
        Canvas.setColor(-1);
    }
    
    private void drawRectangle(int color, float x, float y, float width, float height) {
    	Canvas.setColor(color);
    	Canvas.draw(Assets.blank, x, y, width, height);
    	Canvas.setColor(-1);
    }
    
    private void drawTitle(String text, float scale) {
        // Both the alpha and the horizontal text scale follow scale, so titles fade and widen in
        // together.
        int color = Color.rgba8888(1, 1, 1, scale);
        TextDraw.draw(text, 240, TITLE_HEIGHT, FONT, color, 1f * scale, 1, 1, 2, false);
    }
    
    private void drawTrackSelectMenu(float alpha, int frames) {
        float lerp = stack.getView(SCREEN_TRACKSELECT).getLerp(alpha);
    	if (lerp <= 0) return;
    	drawTitle("SELECT TRACK", lerp);
    	stack.draw(SCREEN_TRACKSELECT, alpha, frames);
    }
    
    private void drawSliderMenu(int screen, String title, float alpha, float time, int frames) {
    	float lerp = stack.getView(screen).getLerp(alpha);
    	if (lerp <= 0) return;
    	drawZigZag(0x991313EE, time, lerp);
    	drawTitle(title, lerp);
    	stack.draw(screen, alpha, frames);
    }
    
	private void drawSettingsMenu(float alpha) {
		float lerp = stack.getView(SCREEN_SETTINGS).getLerp(alpha);
		if (lerp <= 0) return;
        float width = 360f;
        // The panel height bounces from 0 up to 320 as the settings view opens.
        float height = (float) (320 * Tween.bounceOut(0, 1, lerp));
        drawRectangle(BACKGROUND_COLOR, 240f - width / 2f, 135f - height / 2f, width, height);
        stack.draw(SCREEN_SETTINGS, alpha, Game.getFrameCount());
	}
	
    private void drawRouteMenu(float alpha) {
    	float lerp = stack.getView(SCREEN_ROUTESELECT).getLerp(alpha);
    	if (lerp <= 0) return;
        float scale = Tween.quadOut(0, 1, lerp);

        drawRectangle(BACKGROUND_COLOR, 0, 64, 480 * scale, 142);
                
        int spacing = 160;
        int cIndex = stack.getModel(SCREEN_ROUTESELECT).getIndex();
        int color = Color.rgba8888(1, 1, 1, scale);
        Canvas.setColor(color);
        // The compass scales up with scale while its rotation argument goes from -720 to 0.
        Canvas.draw(Assets.compass, 240 - (int)Assets.compass.getWidth() / 2 * scale, 135 - (int)Assets.compass.getHeight() / 2 * scale, 
        		Assets.compass.getWidth(), Assets.compass.getHeight(), scale, -720f + 720f * scale);
        
        // The route highlight blinks every 2 frames, and its colour depends on which of the two
        // routes is selected.
        if (Game.getFrameCount() / 2 % 2 == 0) {
        	Canvas.setColor(cIndex == 0 ? 0x1122FF99 : 0xFF221199);
        	float cursorWidth = 140 * scale; 
        	float cursorHeight = 64 * scale;
        	// The highlight is centred on the left label (x 240 - 160) for index 0 and on the
        	// right label otherwise, shrinking toward the centre as scale falls.
        	float cursorX = 240 + spacing * scale * (cIndex == 0 ? -1 : 1) - cursorWidth / 2;
        	Canvas.draw(Assets.blank, cursorX, 135 - cursorHeight / 2, cursorWidth, cursorHeight);
        	Canvas.setColor(-1);
        }
        
        drawTitle("SELECT ROUTE", scale);
                
        TextDraw.draw(stack.getModel(SCREEN_ROUTESELECT).getLabel(0), 240 - spacing * scale, 135, FONT, color, 2f * scale, 2f, 1, 1, false);
        TextDraw.draw(stack.getModel(SCREEN_ROUTESELECT).getLabel(1), 240 + spacing * scale, 135, FONT, color, 2f * scale, 2f, 1, 1, false);
        Canvas.setColor(-1);
    }
    
    private void drawRaceOptions(float alpha, int frames) {
		float lerp = stack.getView(SCREEN_RACEOPTIONS).getLerp(alpha);
		if (lerp <= 0) return;
        int rectWidth = 160;
        int rectHeight = 96;
        drawRectangle(BACKGROUND_COLOR, 240 - rectWidth / 2, 135 - rectHeight / 2, lerp * rectWidth, rectHeight);
        stack.draw(SCREEN_RACEOPTIONS, alpha, frames);
        // Value 19 means 20 racers and value 4 means 5 laps, the defaults set in initialize. The
        // warning text depends on which of the two is below its default.
        boolean lessRacers = stack.getModel(SCREEN_RACEOPTIONS).getValue(0) < 19;
        boolean lessLaps = stack.getModel(SCREEN_RACEOPTIONS).getValue(1) < 4;
        
        if (lessRacers  && lessLaps) {
        	drawWarning("Achievements and Leaderboards disabled for these settings.", lerp);
        } else if (lessRacers) {
        	drawWarning("Achievements disabled for these settings.", lerp);
        } else if (lessLaps) {
        	drawWarning("Leaderboards disabled for these settings.", lerp);
        }
        
        drawTitle("RACE OPTIONS", lerp);
    }
    
	private void drawCarWheel(float alpha) {
		float lerp = stack.getView(SCREEN_CARSELECT).getLerp(alpha);
		if (lerp <= 0) return;
		int size = stack.getModel(SCREEN_CARSELECT).getSize();
		int spinFrames = 16;
		float quadScale = Tween.quadOut(0, 1, lerp);
		float radius = 160f;
		float distance = 2f;
		float posY = -96f;

        drawRectangle(0xFFFFFF66, 
        		480 * (1f - quadScale), 24, 480 * quadScale, 135f);
		
        Canvas.setColor(1f, 1f, 1f, lerp);
        for (int i = 0; i < size; i++) {
			// ratio is the car's place on the wheel relative to the eased cursor, as a fraction of
			// a full turn.
			float ratio = (i - car_cursor_t) / size;
			int color = ((carColors[i] % COLOR_NUMBER) + COLOR_NUMBER) % COLOR_NUMBER;
			// The angle is (0.75 + ratio) turns. At ratio 0, cos is 0 and sin is -1, so at full
			// lerp mx is 0 and mz is 1: the car is centred at full size. A car half a turn away
			// has sin +1, giving mz 3 and one third of the size.
			float mx = (float)(Math.cos((0.75 + ratio) * Math.PI * 2) * radius * lerp);
			float mz = (float)(Math.sin((0.75 + ratio) * Math.PI * 2) * lerp + distance);
    		int spin;
    		if (i != stack.getModel(SCREEN_CARSELECT).getIndex()) {
    			// Unselected cars face a frame derived from their angle on the wheel; ratio can be
    			// negative, so the result is folded into 0..spinFrames-1 the same way as the colours.
    			spin = ((Math.round(ratio * spinFrames) % spinFrames) + spinFrames) % spinFrames;
    		} else {
    			// The selected car spins at ten frames per second from carSpinTimer, which
    			// inputEvent resets on horizontal input so the spin restarts from frame 0.
    			spin = (int) (carSpinTimer * 10f % spinFrames);
    		}
    		// Width, height and the vertical offset are all divided by mz, so cars further round
    		// the wheel are drawn smaller and closer to the horizon line.
    		Canvas.draw(Assets.turntables[i][color][spin], 
    				(int)(240f + mx - Assets.turntables[i][0][0].getRegionWidth() / (2f * mz)), 
    				(int)(202 + posY / mz - Assets.turntables[i][0][0].getRegionHeight() / (2f * mz)), 
    				(int)(1f / mz * Assets.turntables[i][color][spin].getRegionWidth()), 
    				(int)(1f / mz * Assets.turntables[i][0][spin].getRegionHeight()));
    		
    		// The name's alpha and scale are also divided by mz, so far cars have fainter, smaller
    		// labels.
    		TextDraw.draw(CAR_NAMES[i], 240f + mx, 202f + (posY - 64f)  / mz,
    				2, Color.rgba8888(1f, 1f, 1f, lerp / mz), 1f / (float) mz, 1, 1, false);
		}
		
        drawCarSpecs(stack.getModel(SCREEN_CARSELECT).getIndex(), lerp);
        drawTitle("SELECT CAR", Tween.quadOut(0, 1, lerp));

		Canvas.setColor(-1);
	}
	
	private void drawCarSpecs(int carType, float scale) {
		int rectWidth = 96;
		int rectHeight = 96;
		int rectX = 240 - rectWidth / 2;
		int rectY = 135;
		int horizontalPadding = 4;
		int verticalPadding = 4;
		int barWidth = rectWidth - horizontalPadding * 2;
		int barHeight = 8;
		int barPadding = 8;
		int lineHeight = MENU_LINE_SIZE;
		int baseX = rectX + horizontalPadding;
		int baseY = rectY + rectHeight - verticalPadding;
		
		// Each bar's length and colour are its value divided by 10: a value of 10 fills the full
		// bar width and reaches the second colour of the blend.
		drawRectangle(BACKGROUND_COLOR, rectX, rectY, rectWidth * scale, rectHeight);
		updateBars(carType);				
		drawRectangle(Canvas.lerpColor(0x4300B1FF, 0xD60A66FF, accelerationBar / 10f), 
				baseX, baseY - lineHeight - barPadding, (int)(scale * barWidth * (accelerationBar / 10f)), barHeight);
		drawRectangle(Canvas.lerpColor(0x4300B1FF, 0xD60A66FF, topSpeedBar / 10f),
				baseX, baseY - lineHeight * 3 - barPadding, (int)(scale * barWidth * (topSpeedBar / 10f)), barHeight);
		drawRectangle(Canvas.lerpColor(0x4300B1FF, 0xD60A66FF, handlingBar / 10f),
				baseX, baseY - lineHeight * 5 - barPadding, (int)(scale * barWidth * (handlingBar / 10f)), barHeight);
		TextDraw.draw("Acceleration", baseX, baseY, FONT, -1, 1f, scale, 8, 2, false);
		TextDraw.draw("Top Speed", baseX, baseY - lineHeight * 2, FONT, -1, 1f, scale, 8, 2, false);
		TextDraw.draw("Handling", baseX, baseY - lineHeight * 4, FONT, -1, 1f, scale, 8, 2, false);
	}
	
	/**
	 * Each bar moves 15% of the way to its target per call and snaps to it once within 0.05.
	 * Targets are floored at 0.5 so no bar is ever empty. In a grand prix setup all three bars are
	 * reset to 1 on every call.
	 */
	private void updateBars(int carType) {
		float speed = 0.15f;
		float targetTopSpeed = Math.max(0.5f, PlayerCar.SPECS[carType][0]);
		float targetAcceleration = Math.max(0.5f, PlayerCar.SPECS[carType][1]);
		float targetHandling = Math.max(0.5f, PlayerCar.SPECS[carType][2]);
		topSpeedBar += (targetTopSpeed - topSpeedBar) * speed;
		if (Math.abs(topSpeedBar - targetTopSpeed) < 0.05) topSpeedBar = targetTopSpeed;
		accelerationBar += (targetAcceleration - accelerationBar) * speed;
		if (Math.abs(accelerationBar - targetAcceleration) < 0.05) accelerationBar = targetAcceleration;
		handlingBar += (targetHandling - handlingBar) * speed;
		if (Math.abs(handlingBar - targetHandling) < 0.05) handlingBar = targetHandling;
		
		if (setup.keySet().contains(SCREEN_MAIN) && setup.get(SCREEN_MAIN) == GAME_GRAND_PRIX) {
			accelerationBar = 1f; 
			topSpeedBar = 1f;
			handlingBar = 1f;
		}
	}
	
    private void drawDifficultyMenu(float alpha) {
		MenuView view = stack.getView(SCREEN_DIFFICULTY);
		if (view.getLerp(alpha) <= 0) return;
		float scale = Tween.quadOut(0, 1, view.getLerp(alpha));
        int quadSize = 96;
        drawRectangle(BACKGROUND_COLOR, 240f - quadSize/2 * scale, 135 - quadSize / 2, quadSize * scale, quadSize);
		drawTitle("SELECT DIFFICULTY", Tween.quadOut(0, 1, view.getLerp(alpha)));        
        view.draw(alpha, Game.getFrameCount());
        
        if (stack.getModel(SCREEN_DIFFICULTY).getIndex() == 0) {
        	drawWarning("Achievements are disabled in easy mode.", scale);
        }
    }
    
    private void drawWarning(String text, float scale) {
        int warnWidth = 288;
        int warnHeight = 48;
        drawRectangle(BACKGROUND_COLOR, 240f - warnWidth / 2 * scale, 216 - warnHeight / 2, warnWidth * scale, warnHeight);
        // The text is wrapped at 56 characters, and the bracket markup colours the word WARNING.
        TextDraw.draw(FormatUtils.splitIntoLines("[#ff0078]WARNING[] - " + text, 56), 240, 216, FONT, -1, scale, 1, 1, 1, false);
    }
    
    /**
     * Prompts dock at the right edge, x = 480 minus their total width, or are centred on x 240.
     * With osc set, the alpha follows cos² of frameCount/30, which pulses about every 94 frames.
     */
    public static void drawButtonPrompts(String btnA, String btnB, boolean center, boolean osc) {
    	int hzPadding = 4;
    	int vtPadding = 2;
    	int font = 1;

    	int buttonSize = 16;
        int totalWidth = 0;
        if (btnA != null) {
        	totalWidth += (int) (buttonSize + TextDraw.getWidth(btnA, font) + hzPadding * 2);
        }
        if (btnB != null) {
        	totalWidth += (int) (buttonSize + TextDraw.getWidth(btnB, font) + hzPadding * 2);
        }
        int dock = center ? 240 - totalWidth / 2 : 480 - totalWidth;
        
        int color = Color.rgba8888(1, 1, 1, osc ? (float) Math.pow(Math.cos(Game.getFrameCount() / 30f), 2) : 1);
        Canvas.setColor(color);
        if (btnA != null) {
            Canvas.draw(Assets.getKeyIcon(1), dock, vtPadding, buttonSize, buttonSize);
            dock += buttonSize + hzPadding;
            TextDraw.draw(btnA, dock, vtPadding + buttonSize / 2, font, color, 1f, 8, 1, false);
            dock += TextDraw.getWidth(btnA, font) + hzPadding;				
        }
        if (btnB != null) {
            Canvas.draw(Assets.getKeyIcon(2), dock, vtPadding);
            dock += buttonSize + hzPadding;
            TextDraw.draw(btnB, dock, vtPadding + buttonSize / 2, font, color, 1f, 8, 1, false);
        }
        Canvas.setColor(-1);
	}
	
	@Override
	public void dispose() {
		
	}

}
