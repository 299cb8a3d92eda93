/*
 * Plays a single race from the main menu: one lap, chosen through the menus, with X held to drive.
 * It waits past two seconds of race time, moves the player near the finish, and checks the results
 * screen against the race clock. Then it leaves for the main menu.
 */
package com.pridalor.slipstream.states.results;

import static com.pridalor.slipstream.TestGame.choose;
import static com.pridalor.slipstream.TestGame.held;
import static com.pridalor.slipstream.TestGame.press;
import static com.pridalor.slipstream.TestGame.step;
import static com.pridalor.slipstream.TestGame.untilState;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.badlogic.gdx.Input;
import com.pridalor.slipstream.TestGame;
import com.pridalor.slipstream.gameobjects.clocks.UniversalClock;
import com.pridalor.slipstream.gameobjects.gamedata.GameData;
import com.pridalor.slipstream.states.gameplay.GS_Racing;
import com.pridalor.slipstream.states.menus.GS_MainMenu;

import java.util.List;

import org.junit.jupiter.api.Test;

class RaceResultsTest {
	@Test
	void singleRaceEndsInItsResultsThenTheMainMenu() {
		TestGame.boot();
		TestGame.mainMenu(TestGame.profile("race.sav", "RACER"));
		choose("Single Player");
		choose("Single Race");
		choose("Morning");
		TestGame.menu().getModel(8192).setValue(1, 0); // one lap
		choose("Racers");
		choose("type23");
		choose("Manual Drifting");
		choose("Medium");
		GS_Racing race = untilState(GS_Racing.class);
		// The clock field belongs to the superclass of GS_Racing, so reflection looks it up there.
		UniversalClock clock = (UniversalClock) TestGame.get(race.getClass().getSuperclass(), race, "clock");
		held.add(Input.Keys.X);
		// Waiting until more than two seconds have passed lets the result time be checked as above
		// 2.
		TestGame.until(() -> clock.getPlayerElapsedTime(0) > 2);
		TestGame.nearFinish(0, 1);
		GS_RaceResults results = untilState(GS_RaceResults.class);
		held.clear();

		GameData info = (GameData) TestGame.get(GS_RaceResults.class, results, "info");
		List<?> plates = (List<?>) TestGame.get(GS_RaceResults.class, results, "results");
		// The results list holds one plate for each racer on the grid.
		assertEquals(info.getGridSize(), plates.size());
		// Finds the player's plate by testing each plate's key with isAPlayer.
		Object mine = plates.stream().filter(p -> info.isAPlayer((int) TestGame.get(p.getClass(), p, "key"))).findFirst().get();
		// Clock positions start at 0 while plate positions start at 1.
		assertEquals(clock.getPlayerPosition(0) + 1, TestGame.get(mine.getClass(), mine, "position"));
		assertEquals(clock.getPlayerElapsedTime(0), (double) TestGame.get(mine.getClass(), mine, "time"), 1e-9);
		assertTrue((double) TestGame.get(mine.getClass(), mine, "time") > 2);

		// Two hundred frames pass on the results screen before X leads back to the main menu.
		step(200);
		press(Input.Keys.X);
		untilState(GS_MainMenu.class);
	}
}
