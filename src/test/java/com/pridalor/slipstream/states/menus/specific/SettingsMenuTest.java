/*
 * Drives the settings menu through the test harness. Before each test the game boots, a fresh
 * profile opens the main menu, and Settings is chosen. Rows are then changed with key presses, and
 * the tests check both the menu state and the map read back from the settings file. One test
 * checks that basic options reach disk only on leaving and that restoring defaults rewrites them.
 * The other checks that applied display settings wait in a confirm mode and revert on timeout
 * unless kept.
 */
package com.pridalor.slipstream.states.menus.specific;

import static com.pridalor.slipstream.TestGame.choose;
import static com.pridalor.slipstream.TestGame.get;
import static com.pridalor.slipstream.TestGame.menu;
import static com.pridalor.slipstream.TestGame.press;
import static com.pridalor.slipstream.TestGame.step;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.Mockito.clearInvocations;
import static org.mockito.Mockito.verify;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.pridalor.slipstream.TestGame;
import com.pridalor.slipstream.core.Globals;
import com.pridalor.slipstream.core.Settings.Key;
import com.pridalor.slipstream.states.menus.GS_MainMenu;
import com.pridalor.slipstream.utils.MemoryUtils;
import com.pridalor.slipstream.utils.menu.MenuModel;

import java.util.HashMap;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SettingsMenuTest {
	/**
	 * Reloads the settings file on each call, so every assertion sees what is on disk rather than
	 * what the menu holds.
	 */
	static HashMap<?, ?> saved() {
		return MemoryUtils.load(HashMap.class, Globals.SETTINGS_FILENAME, true);
	}

	static void pick(String label, int key) {
		MenuModel m = menu().getModel(menu().getCurrentNode());
		// Selects the row by its label, not its position; a label absent from the current node
		// yields index -1.
		m.setIndex(m.getEntries().stream().map(e -> e.label).toList().indexOf(label));
		// Two frames pass between moving the cursor and pressing, so the key lands on the newly
		// selected row.
		step(2);
		press(key);
	}

	static Object mode() {
		// Reads the private currentMode of the SettingsMenu held in the main-menu state's
		// settingsMenu field.
		return get(SettingsMenu.class, get(GS_MainMenu.class, TestGame.state(), "settingsMenu"), "currentMode");
	}

	@BeforeEach
	void openSettings() {
		TestGame.boot();
		TestGame.mainMenu(TestGame.profile("settings.sav", "S"));
		step(60);
		choose("Settings");
		// The settings menu is node 8; later checks rely on that number.
		assertEquals(8, menu().getCurrentNode());
	}

	@Test
	void basicOptionsAreSavedOnLeavingAndDefaultsRestored() {
		for (String row : List.of("Music Volume", "Sound Volume", "Vibration", "Rival Messages")) pick(row, Input.Keys.LEFT);
		for (String row : List.of("Analog Deadzone", "Units")) pick(row, Input.Keys.RIGHT);
		// Music volume is still 10 on disk while the menu is open, so changes are not written yet.
		assertEquals(10, saved().get(Key.MUSICVOLUME));
		press(Input.Keys.C);
		step(2);
		assertEquals(1, menu().getCurrentNode());
		// After leaving to node 1 the edits are on disk, e.g. music volume went from 10 to 9 with
		// one LEFT press.
		assertEquals(List.of(9, 9, 6, 0, 0, 1), Stream.of(Key.MUSICVOLUME, Key.SOUNDVOLUME, Key.DEADZONE,
				Key.VIBRATION, Key.RIVALMESSAGES, Key.UNITS).map(saved()::get).toList());

		choose("Settings");
		choose("Restore Default Settings");
		// Restoring defaults writes at once, putting music back to 10 and vibration back to 1.
		assertEquals(List.of(10, 1), Stream.of(Key.MUSICVOLUME, Key.VIBRATION).map(saved()::get).toList());
	}

	@Test
	void appliedDisplaySettingsRevertAfterFifteenSecondsUnlessKept() {
		// Drops earlier calls on the graphics mock so the verifications count only this test's
		// calls.
		clearInvocations(Gdx.graphics);
		pick("Window Size", Input.Keys.LEFT);
		choose("Apply Graphics Settings");
		verify(Gdx.graphics).setWindowedMode(480, 270);
		assertEquals(SettingsMenu.Mode.CONFIRM, mode());
		// At 60 frames a second, fifteen seconds is 900 frames: 860 is still inside the window and
		// 920 is past it.
		step(860);
		assertEquals(SettingsMenu.Mode.CONFIRM, mode());
		step(60);
		assertEquals(SettingsMenu.Mode.BASIC, mode());
		verify(Gdx.graphics).setWindowedMode(960, 540);
		// The revert also puts the menu row back to value 1, not just the window.
		assertEquals(1, menu().getModel(8).getValue(SettingsMenu.SETTINGS_WINDOWSIZE));

		pick("Window Size", Input.Keys.LEFT);
		choose("Apply Graphics Settings");
		choose("Keep the current settings.");
		assertEquals(SettingsMenu.Mode.BASIC, mode());
		// Only keeping the settings saves the new window size value 0.
		assertEquals(0, saved().get(Key.WINDOWSIZE));
	}
}
