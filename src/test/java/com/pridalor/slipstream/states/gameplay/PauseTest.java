/*
 * Starts a single race from the main menu and exercises the pause menu. Lowering the music volume
 * must be written to settings.dat on resume. The freeze key must stop the player car while the
 * throttle is held. The Restart and Quit entries are also checked. race and pauseMenu are shared
 * with OwnMusicTest.
 */
package com.pridalor.slipstream.states.gameplay;

import static com.pridalor.slipstream.TestGame.choose;
import static com.pridalor.slipstream.TestGame.get;
import static com.pridalor.slipstream.TestGame.held;
import static com.pridalor.slipstream.TestGame.press;
import static com.pridalor.slipstream.TestGame.step;
import static com.pridalor.slipstream.TestGame.until;
import static com.pridalor.slipstream.TestGame.untilState;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.badlogic.gdx.Input;
import com.pridalor.slipstream.TestGame;
import com.pridalor.slipstream.core.Settings;
import com.pridalor.slipstream.states.menus.GS_MainMenu;
import com.pridalor.slipstream.states.menus.specific.PauseMenu;
import com.pridalor.slipstream.utils.menu.MenuModel;

import org.junit.jupiter.api.Test;

class PauseTest {
	/**
	 * Raw key codes passed to press: PAUSE opens and closes the pause menu, and FREEZE toggles the
	 * frozen world on and off.
	 */
	static final int PAUSE = 131, FREEZE = 245;

	/** Starts a one-lap single race on Morning through the menus and waits for the racing state. */
	static GS_Racing race() {
		TestGame.mainMenu(TestGame.profile("pause.sav", "PAUSE"));
		choose("Single Player");
		choose("Single Race");
		choose("Morning");
		choose("Racers");
		choose("type23");
		choose("Manual Drifting");
		choose("Medium");
		GS_Racing race = untilState(GS_Racing.class);
		until(() -> race.stateIs(8));
		return race;
	}

	/**
	 * Takes the pause menu object from GS_Gameplay's pause field of the current state and returns
	 * its named MenuModel field, so a test can set an index directly.
	 */
	static MenuModel pauseMenu(String model) {
		return (MenuModel) get(PauseMenu.class, get(GS_Gameplay.class, TestGame.state(), "pause"), model);
	}

	@Test
	void volumeIsSavedOnResumeFreezeStopsTheWorldRestartAndQuit() {
		TestGame.boot();
		GS_Racing race = race();
		int volume = Settings.get(Settings.Key.MUSICVOLUME);
		press(PAUSE);
		assertTrue(race.stateIs(16));
		press(Input.Keys.DOWN);
		press(Input.Keys.DOWN);
		// Two DOWN presses reach the volume row, LEFT lowers it by one step, and C resumes back
		// into state 8.
		press(Input.Keys.LEFT);
		press(Input.Keys.C);
		assertTrue(race.stateIs(8));
		Settings.initialize(); // reads settings.dat back
		assertEquals(volume - 1, Settings.get(Settings.Key.MUSICVOLUME));

		held.add(Input.Keys.X);
		press(FREEZE);
		long z = TestGame.player(0).getZ();
		// With X held, 60 frames must leave z unchanged while frozen; after the second FREEZE, the
		// next 60 frames must move the car.
		step(60);
		assertEquals(z, TestGame.player(0).getZ());
		press(FREEZE);
		step(60);
		assertTrue(TestGame.player(0).getZ() > z);
		held.clear();

		press(PAUSE);
		pauseMenu("optionsMenu").setIndex(4);
		press(Input.Keys.X); // Restart
		// The old instance stays referenced by race, so this waits for a different GS_Racing to
		// become the state.
		until(() -> TestGame.state() != race && TestGame.state() instanceof GS_Racing);
		GS_Racing again = (GS_Racing) TestGame.state(); // through the race prep, which starts it at once
		assertEquals(race.trackIndices[0], again.trackIndices[0]);
		until(() -> again.stateIs(8));
		press(PAUSE);
		pauseMenu("optionsMenu").setIndex(5);
		press(Input.Keys.X); // Quit
		untilState(GS_MainMenu.class);
	}
}
