/*
 * Remaps the Up action to the Down key in Configure Controls. The swap is checked in the menu
 * rows, in controls.dat read back by reflection, and in Game.pollController. Restore Defaults must
 * then put Up back on its own key. C must return the settings menu to its basic mode.
 */
package com.pridalor.slipstream.states.menus.specific;

import static com.pridalor.slipstream.TestGame.choose;
import static com.pridalor.slipstream.TestGame.get;
import static com.pridalor.slipstream.TestGame.menu;
import static com.pridalor.slipstream.TestGame.press;
import static com.pridalor.slipstream.TestGame.step;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.badlogic.gdx.Input;
import com.pridalor.slipstream.TestGame;
import com.pridalor.slipstream.core.Game;
import com.pridalor.slipstream.states.menus.GS_MainMenu;
import com.pridalor.slipstream.utils.MemoryUtils;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ConfigureControlsTest {
	/** The keyboard bindings stored in controls.dat, key code to action flags. */
	static Map<?, ?> savedKeys() throws ClassNotFoundException {
		// ControlConfig is named by its binary name, with $ for the nested class, and is read from
		// controls.dat before its keyboard and keys fields are taken out.
		Object box = MemoryUtils.load(Class.forName("com.pridalor.slipstream.core.Controls$ControlConfig"), "controls.dat", true);
		Object keyboard = get(box.getClass(), box, "keyboard");
		return (Map<?, ?>) get(keyboard.getClass(), keyboard, "keys");
	}

	/**
	 * Options shown for a row of node 8, the controls screen: row 1 is the Up action and row 2 is
	 * Down.
	 */
	static List<String> keyShown(int row) {
		return menu().getModel(8).getOptions(row);
	}

	@Test
	void aRemappedKeySwapsWithTheKeyInUseIsSavedAtOnceAndDefaultsComeBack() throws Exception {
		TestGame.boot();
		TestGame.mainMenu(TestGame.profile("controls.sav", "K"));
		step(60);
		choose("Settings");
		choose("Configure Controls");
		choose("Up");
		assertEquals("Press a Key for \"Up\"", menu().getModel(8).getLabel(0));
		press(Input.Keys.DOWN);
		step(2);
		// Down was in use by the Down action, so Down and Up swap.
		assertEquals(List.of("Down"), keyShown(1));
		assertEquals(List.of("Up"), keyShown(2));
		// After the swap the Down key carries Up's flag 128, and the Up key carries Down's flag
		// 64.
		assertEquals(128, savedKeys().get(Input.Keys.DOWN));
		assertEquals(64, savedKeys().get(Input.Keys.UP));
		TestGame.held.add(Input.Keys.DOWN);
		// Holding the Down key now polls as 128 for controller 0, so the new binding takes effect
		// at once.
		assertEquals(128, Game.pollController(0));
		TestGame.held.clear();

		choose("Restore Defaults");
		assertEquals(List.of("Up"), keyShown(1));
		assertEquals(128, savedKeys().get(Input.Keys.UP));
		press(Input.Keys.C);
		step(2);
		assertEquals(SettingsMenu.Mode.BASIC, get(SettingsMenu.class, get(GS_MainMenu.class, TestGame.state(), "settingsMenu"), "currentMode"));
	}
}
