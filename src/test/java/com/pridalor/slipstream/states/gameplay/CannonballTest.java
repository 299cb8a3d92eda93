/*
 * Runs a five-track cannonball with racers, traffic and rivals at their setup defaults. The player
 * is jumped to fixed points on each track instead of driving the whole way. Checks the final place
 * and rivals beaten, pages through the results to the main menu, and checks the win and rival
 * achievements and the saved trophy.
 */
package com.pridalor.slipstream.states.gameplay;

import static com.pridalor.slipstream.TestGame.choose;
import static com.pridalor.slipstream.TestGame.held;
import static com.pridalor.slipstream.TestGame.player;
import static com.pridalor.slipstream.TestGame.until;
import static com.pridalor.slipstream.TestGame.untilState;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.badlogic.gdx.Input;
import com.pridalor.slipstream.TestGame;
import com.pridalor.slipstream.gameobjects.CarSupervisor;
import com.pridalor.slipstream.gameobjects.clocks.UniversalClock;
import com.pridalor.slipstream.gameobjects.gamedata.GameData;
import com.pridalor.slipstream.states.menus.GS_Trophies;
import com.pridalor.slipstream.states.results.GS_StageResults;

import java.util.List;

import org.junit.jupiter.api.Test;

class CannonballTest {
	@Test
	void fiveTrackRunAgainstRacersTrafficAndRivalsEndsInResultsTrophiesAndTheMainMenu() {
		TestGame.boot();
		TestGame.mainMenu(TestGame.profile("cannon.sav", "CANNON"));
		// setup keeps its defaults: medium traffic, 10 racers, rivals on, 5 tracks
		for (String label : new String[] {"Single Player", "Cannonball", "Tracks", "1.", "type23", "Manual Drifting", "Medium"}) choose(label);
		GS_Cannonball run = untilState(GS_Cannonball.class);
		UniversalClock clock = (UniversalClock) TestGame.get(GS_Gameplay.class, run, "clock");
		CarSupervisor cars = (CarSupervisor) TestGame.get(GS_Gameplay.class, run, "handler");
		assertTrue(cars.hasTraffic() && cars.hasRacers() && cars.hasRivals());
		assertEquals(10, cars.getRacerNumber());
		held.add(Input.Keys.X);
		until(() -> clock.getPlayerElapsedTime(0) > 1);
		for (int s = 0; s < 5; s++) { // each track: past the rival's line at its end, then over the bridge
			// Tracks lie end to end, 5400 steps of 150 each. For s = 1 the base is 810000, the
			// player starts at 1558500 and must pass 1560150, then jumps to 1618500 to cross into
			// track 2.
			long base = s * 5400 * 150L;
			player(0).setPosition(0, base + 4990 * 150L);
			until(() -> player(0).getZ() > base + 5001 * 150L);
			// No bridge after the fifth track, so no jump to the next one.
			if (s == 4) break; // the fifth track ends the run
			player(0).setPosition(0, base + 5390 * 150L);
			int next = s + 1;
			until(() -> clock.getPlayerClock(0).getCurrentStage() == next);
		}
		GS_StageResults results = untilState(GS_StageResults.class);
		held.clear();
		// Position 0 is first place.
		assertEquals(0, clock.getPlayerPosition(0));
		assertEquals(5, clock.getRivalsDefeated(0));
		// After each X, leaveResults checks that the page shown is the next of 1, 2, 3, then 0.
		TestGame.leaveResults(results, 1, 2, 3, 0); // podium, times, details, final times
		assertTrue(TestGame.steam.achievements.containsAll(List.of("CANNONBALL_WIN", "CANNONBALL_RIVALS")));
		assertTrue(GameData.load("cannon.sav").getAchievements().hasTrophy(GS_Trophies.Achievement.CB_WIN.ordinal()));
	}
}
