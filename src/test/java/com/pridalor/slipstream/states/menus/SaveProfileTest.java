/*
 * Creates a profile named ZED through the New Game name screen and finds its new file by comparing
 * the saves folder before and after. It then loads that profile from the save list and deletes it
 * again. The node constants are the menu nodes the main menu is expected to be on at each step.
 */
package com.pridalor.slipstream.states.menus;

import static com.pridalor.slipstream.TestGame.choose;
import static com.pridalor.slipstream.TestGame.menu;
import static com.pridalor.slipstream.TestGame.press;
import static com.pridalor.slipstream.TestGame.step;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.files.FileHandle;
import com.pridalor.slipstream.TestGame;
import com.pridalor.slipstream.core.Game;
import com.pridalor.slipstream.gameobjects.gamedata.GameData;
import com.pridalor.slipstream.utils.MemoryUtils;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

class SaveProfileTest {
	static final int SAVE_SCREEN = 1024, NAME_SCREEN = 512, MAIN_SCREEN = 1;

	/**
	 * Names of the .sav files in the external saves folder, taken as a snapshot so a later call
	 * can be compared with an earlier one.
	 */
	static Set<String> saves() {
		Set<String> names = new HashSet<>();
		for (FileHandle f : MemoryUtils.getExternalPath("saves/").list("sav")) names.add(f.name());
		return names;
	}

	@Test
	void createsLoadsAndDeletesAProfile() {
		TestGame.boot();
		Set<String> before = saves();
		Game.setState(new GS_MainMenu());
		choose("New Game");
		assertEquals(NAME_SCREEN, menu().getCurrentNode());
		// split("") yields one string per letter, and each is chosen as a key on the name screen.
		for (String c : "ZED".split("")) choose(c);
		choose("OK");
		assertEquals(SAVE_SCREEN, menu().getCurrentNode());
		Set<String> created = saves();
		created.removeAll(before);
		assertEquals(1, created.size());
		String file = created.iterator().next();
		// A new file is named game plus five digits, such as game04217.sav.
		assertTrue(file.matches("game\\d{5}\\.sav"));
		assertEquals("ZED", GameData.load(file).getPlayerName());

		choose("ZED");
		assertEquals(MAIN_SCREEN, menu().getCurrentNode());
		GameData loaded = (GameData) TestGame.get(GS_MainMenu.class, TestGame.state(), "info");
		assertEquals(file, loaded.getFilename());

		step(30);
		// C backs out of the main node to the save screen, where Delete is offered.
		press(Input.Keys.C);
		step(30);
		assertEquals(SAVE_SCREEN, menu().getCurrentNode());
		choose("Delete");
		choose("ZED");
		assertFalse(saves().contains(file));
		assertFalse(menu().getModel(SAVE_SCREEN).getEntries().stream().anyMatch(e -> e.label.equals("ZED")));
	}
}
