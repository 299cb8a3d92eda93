package com.pridalor.slipstream;

import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Graphics;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.backends.headless.HeadlessFiles;
import com.badlogic.gdx.backends.headless.mock.audio.MockAudio;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.utils.GdxNativesLoader;
import com.pridalor.slipstream.core.Game;
import com.pridalor.slipstream.core.GameState;
import com.pridalor.slipstream.gameobjects.Road;
import com.pridalor.slipstream.gameobjects.cars.PlayerCar;
import com.pridalor.slipstream.gameobjects.gamedata.GameData;
import com.pridalor.slipstream.states.gameplay.GS_Gameplay;
import com.pridalor.slipstream.states.menus.GS_MainMenu;
import com.pridalor.slipstream.states.menus.GS_Trophies;
import com.pridalor.slipstream.states.results.GS_ResultsScreen;
import com.pridalor.slipstream.utils.Curtains;
import com.pridalor.slipstream.utils.menu.MenuModel;
import com.pridalor.slipstream.utils.menu.MenuStack;
import com.pridalor.slipstream.utils.steam.Steam;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Boots the game's own Game.create headless for the tests: GL, graphics and input are mocked, the
 * Steam wrapper answers started, and Gdx.app is a mock, so the quit that the failing asset check
 * requests is recorded instead of ending the run. Each step is one fixed update and one draw.
 */
public final class TestGame {
	/**
	 * Keys read as held by the mocked Input. It is static, so tests must clear what they add.
	 */
	public static final Set<Integer> held = new HashSet<>();
	public static final TestSteam steam = new TestSteam();
	/**
	 * One game per test run. Every later boot() returns it, so tests share its state and files.
	 */
	private static Game game;

	/** Answers started, keeps the best (lowest) score of each board and serves it back as an entry. */
	public static class TestSteam implements Steam.SteamWrapper {
		private Steam parent;
		private final Set<String> handles = new HashSet<>();
		public final Map<String, Integer> scores = new HashMap<>();
		public final List<String> achievements = new ArrayList<>();

		public boolean initialize() { return true; }
		public void update(float dt) {}
		public void dispose() {}
		public void setParent(Steam p) { parent = p; }
		public void retrieveLeaderboard(String name, boolean friendsOnly) {
			// The first request for a board only registers its handle and moves on to the next.
			// Later requests serve the stored score.
			if (handles.add(name)) { parent.findNextHandle(); return; }
			Integer score = scores.get(name);
			// The parent is told how many entries follow (0 or 1) before any is added.
			parent.setExpectedEntries(score == null ? 0 : 1);
			if (score != null) parent.addLeaderboardEntry(1, "You", score, true);
		}
		/**
		 * Keeps the lower score, so uploading 90 and then 100 leaves 90.
		 */
		public void uploadScore(String name, int score) { scores.merge(name, score, Math::min); }
		public void setAchievement(String name) { achievements.add(name); }
		public void removeAchievement(String name) { achievements.remove(name); }
	}

	public static Game boot() {
		if (game != null) return game;
		headless();
		// Each run starts with no settings, controls, saves or times (user.home is set by the build).
		if (System.getProperty("user.home").endsWith("test-home")) Gdx.files.external("").deleteDirectory();
		game = new Game(steam);
		game.create();
		return game;
	}

	/** Sets up libGDX with no window: mocked GL, graphics, input and application. */
	public static void headless() {
		// Set up once; later calls keep the existing mocks, including stubs that tests added.
		if (Gdx.app != null) return;
		GdxNativesLoader.load();
		Gdx.app = mock(Application.class);
		when(Gdx.app.getType()).thenReturn(Application.ApplicationType.HeadlessDesktop);
		Gdx.files = new HeadlessFiles();
		Gdx.audio = new MockAudio();
		Gdx.gl = Gdx.gl20 = mock(GL20.class);
		// FrameBuffer construction throws unless the status reads complete.
		when(Gdx.gl.glCheckFramebufferStatus(anyInt())).thenReturn(GL20.GL_FRAMEBUFFER_COMPLETE);
		// Gives buffer objects handle 1 instead of the mock's default of 0.
		when(Gdx.gl.glGenBuffer()).thenReturn(1);
		Gdx.graphics = mock(Graphics.class);
		// A fixed delta makes each render exactly one fixed update.
		when(Gdx.graphics.getRawDeltaTime()).thenReturn(Game.DELTATIME);
		when(Gdx.graphics.getDeltaTime()).thenReturn(Game.DELTATIME);
		when(Gdx.graphics.getWidth()).thenReturn(960);
		when(Gdx.graphics.getHeight()).thenReturn(540);
		when(Gdx.graphics.getBackBufferWidth()).thenReturn(960);
		when(Gdx.graphics.getBackBufferHeight()).thenReturn(540);
		when(Gdx.graphics.supportsExtension(anyString())).thenReturn(true);
		Gdx.input = mock(Input.class);
		when(Gdx.input.isKeyPressed(anyInt())).thenAnswer(a -> {
			int key = a.getArgument(0);
			// ANY_KEY reads as held while any key is held, as in libGDX.
			return key == Input.Keys.ANY_KEY ? !held.isEmpty() : held.contains(key);
		});
	}

	/** Runs the given number of frames. */
	public static void step(int frames) {
		// Needs boot() first; otherwise game is null.
		for (int i = 0; i < frames; i++) game.render();
	}

	/** Holds the key for one frame, then lets it go for one. */
	public static void press(int key) {
		held.add(key);
		step(1);
		// The release frame keeps two presses of the same key in a row from merging into one hold.
		held.remove(key);
		step(1);
	}

	/** Runs frames until the condition holds, failing after a simulated minute. */
	public static void until(BooleanSupplier condition) {
		// 3600 frames make the simulated minute. The condition is checked before each frame, so
		// one that already holds costs no frames.
		for (int i = 0; i < 3600; i++) {
			if (condition.getAsBoolean()) return;
			step(1);
		}
		throw new AssertionError("condition not reached; state is " + state().getClass().getSimpleName());
	}

	/** Runs frames until the game is in a state of the given class. */
	public static <T extends GameState> T untilState(Class<T> type) {
		until(() -> type.isInstance(state()));
		return type.cast(state());
	}

	/** The menu stack of the current state, for the screens that keep theirs in a field named stack. */
	public static MenuStack menu() {
		// Throws an AssertionError when the state's own class declares no field named stack.
		return (MenuStack) get(state().getClass(), state(), "stack");
	}

	/** A new profile of the given player name in the given save file, not yet saved. */
	public static GameData profile(String file, String name) {
		GameData save = new GameData(file);
		save.setPlayerName(name);
		return save;
	}

	/** Saves the profile and opens the main menu with it, as choosing it on the save screen does. */
	public static void mainMenu(GameData save) {
		save.save();
		Game.setState(new GS_MainMenu(save.getFilename()));
		until(() -> !Curtains.isClosed());
	}

	/** Points the current menu at the entry with this label and confirms it, as X does. */
	public static void choose(String label) {
		// Menus ignore input until the curtains have opened.
		step(2);
		until(() -> !Curtains.isClosed());
		step(30);
		MenuModel m = menu().getModel(menu().getCurrentNode());
		// Takes the first entry with this label; -1 when there is none.
		int i = m.getEntries().stream().map(e -> e.label).toList().indexOf(label);
		if (i < 0) throw new AssertionError("no entry " + label + " in menu " + menu().getCurrentNode());
		m.setIndex(i);
		press(Input.Keys.X);
	}

	/** Turns the results pages with X, checking that each comes up, then leaves with C through the trophies to the main menu. */
	public static void leaveResults(GS_ResultsScreen results, int... pages) {
		for (int page : pages) {
			step(60);
			press(Input.Keys.X);
			step(60);
			if (page != (int) get(GS_ResultsScreen.class, results, "page")) throw new AssertionError("page " + page + " not shown");
		}
		step(120);
		press(Input.Keys.C);
		untilState(GS_Trophies.class);
		// Each attempt presses X (two frames) and then checks, and until() bounds the number of
		// attempts.
		until(() -> { press(Input.Keys.X); return state() instanceof GS_MainMenu; });
	}

	/** A player's car in the race being run. */
	public static PlayerCar player(int index) {
		return ((PlayerCar[]) get(GS_Gameplay.class, state(), "players"))[index];
	}

	/** Moves a player's car to just short of the finish line after the given laps, in place of driving there. */
	public static void nearFinish(int player, int laps) {
		Road road = (Road) get(GS_Gameplay.class, state(), "road");
		// Casting to long before multiplying avoids int overflow; with a limit of 100000 and 2
		// laps, z is 197000.
		player(player).setPosition(player(player).getX(), (long) road.getZLimit() * laps - 3000);
	}

	public static GameState state() {
		// The state field is static on Game, so there is no target object.
		return (GameState) get(Game.class, null, "state");
	}

	/** Reads a private field of the game's classes, for checking what a screen holds. */
	public static Object get(Class<?> type, Object target, String name) {
		try {
			// getDeclaredField only sees fields declared by this exact class, so pass the
			// declaring class rather than a subclass.
			Field f = type.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(target);
		} catch (ReflectiveOperationException e) {
			// A renamed or missing field fails the test instead of erroring out.
			throw new AssertionError(e);
		}
	}

	public static void set(Class<?> type, Object target, String name, Object value) {
		try {
			Field f = type.getDeclaredField(name);
			f.setAccessible(true);
			f.set(target, value);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
