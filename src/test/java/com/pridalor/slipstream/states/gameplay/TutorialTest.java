/*
 * Plays the tutorial. Lesson 1 is passed by placing the car past its end. Lesson 2 is failed by
 * skipping its drift, and the test checks that the failure page and the lesson again are queued
 * and that the car is put back. It then opens the pause menu, which shows four entries here, and
 * quits to the main menu with the same profile file still loaded.
 */
package com.pridalor.slipstream.states.gameplay;

import static com.pridalor.slipstream.TestGame.choose;
import static com.pridalor.slipstream.TestGame.get;
import static com.pridalor.slipstream.TestGame.press;
import static com.pridalor.slipstream.TestGame.step;
import static com.pridalor.slipstream.TestGame.until;
import static com.pridalor.slipstream.TestGame.untilState;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.badlogic.gdx.Input;
import com.pridalor.slipstream.TestGame;
import com.pridalor.slipstream.gameobjects.gamedata.GameData;
import com.pridalor.slipstream.states.menus.GS_MainMenu;
import com.pridalor.slipstream.states.menus.specific.PauseMenu;
import com.pridalor.slipstream.utils.menu.MenuModel;

import java.util.LinkedList;
import java.util.List;

import org.junit.jupiter.api.Test;

class TutorialTest {
	/** Presses X through the shown pages until the lesson is being driven. */
	private static void readPages(GS_Tutorial t) {
		// The tutorial stays in state 4 while pages are shown. Each X, after 31 frames, turns one
		// page, and the loop ends as soon as the state changes to driving.
		until(() -> t.stateIs(4));
		while (t.stateIs(4)) {
			step(31);
			press(Input.Keys.X);
		}
	}

	@Test
	void failedLessonIsRetriedAndQuitReturnsToTheMainMenu() {
		TestGame.boot();
		TestGame.mainMenu(TestGame.profile("lesson.sav", "PUPIL"));
		choose("Tutorial");
		GS_Tutorial t = untilState(GS_Tutorial.class);
		LinkedList<?> pages = (LinkedList<?>) get(GS_Tutorial.class, t, "pageStack");
		readPages(t);

		TestGame.player(0).setPosition(0, 901 * 150); // lesson 1 passed: past its end with no bumps
		until(() -> t.stateIs(4));
		assertEquals(List.of(3), pages); // lesson 2, drifting
		readPages(t);
		TestGame.player(0).setPosition(0, 1901 * 150); // past its end without a drift
		until(() -> t.stateIs(4));
		assertEquals(List.of(0, 3), pages); // LESSON FAILED, then the lesson again
		assertEquals(900 * 150, TestGame.player(0).getZ());
		readPages(t);
		assertEquals(1, get(GS_Tutorial.class, t, "instructionStep"));

		press(131);
		MenuModel options = (MenuModel) get(PauseMenu.class, get(GS_Gameplay.class, t, "pause"), "optionsMenu");
		// Unlike a race, the tutorial's pause menu is expected to list only these four entries, so
		// Quit is at index 3.
		assertEquals(List.of("Resume", "Sound Volume", "Restart", "Quit"), options.getEntries().stream().map(e -> e.label).toList());
		options.setIndex(3);
		press(Input.Keys.X);
		GS_MainMenu menu = untilState(GS_MainMenu.class);
		assertEquals("lesson.sav", ((GameData) get(GS_MainMenu.class, menu, "info")).getFilename());
	}
}
