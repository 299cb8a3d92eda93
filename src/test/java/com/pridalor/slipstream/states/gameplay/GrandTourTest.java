package com.pridalor.slipstream.states.gameplay;

import static com.pridalor.slipstream.TestGame.choose;
import static com.pridalor.slipstream.TestGame.held;
import static com.pridalor.slipstream.TestGame.player;
import static com.pridalor.slipstream.TestGame.state;
import static com.pridalor.slipstream.TestGame.until;
import static com.pridalor.slipstream.TestGame.untilState;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.badlogic.gdx.Input;
import com.pridalor.slipstream.TestGame;
import com.pridalor.slipstream.gameobjects.Road;
import com.pridalor.slipstream.gameobjects.clocks.UniversalClock;
import com.pridalor.slipstream.gameobjects.gamedata.GameData;
import com.pridalor.slipstream.states.menus.GS_Trophies;
import com.pridalor.slipstream.states.results.GS_StageResults;

import java.util.List;

import org.junit.jupiter.api.Test;

class GrandTourTest {
	// puts the player at z on side x and lets it drive on past the given z, in place of the whole stretch
	private static void drive(long x, long z, long past) {
		player(0).setPosition(x, z);
		// Also stops once the state is no longer GS_GrandTour, so the drive that ends the tour
		// cannot wait forever.
		until(() -> player(0).getZ() > past || !(state() instanceof GS_GrandTour));
	}

	/**
	 * Reads the first element of GS_Gameplay's private boolean array "monochrome".
	 */
	private static boolean monochrome(GS_GrandTour tour) { return ((boolean[]) TestGame.get(GS_Gameplay.class, tour, "monochrome"))[0]; }

	@Test
	void tourThroughTheForksIsScoredUploadedAndSaved() {
		TestGame.boot();
		TestGame.mainMenu(TestGame.profile("tour.sav", "TOURER"));
		for (String label : new String[] {"Single Player", "Grand Tour", "Regular", "type23", "Manual Drifting", "Medium"}) choose(label);
		GS_GrandTour tour = untilState(GS_GrandTour.class);
		UniversalClock clock = (UniversalClock) TestGame.get(GS_Gameplay.class, tour, "clock");
		// One stage's length in z, as road segments times 150; the z values below are segment
		// counts times 150 as well.
		long stage = ((Road) TestGame.get(GS_Gameplay.class, tour, "road")).getStageSize() * 150L;
		held.add(Input.Keys.X);
		// Teleports start only once the player's clock is running.
		until(() -> clock.getPlayerElapsedTime(0) > 1);
		for (int s = 0; s < 5; s++) {
			// Even stages drive on the left (x -300), odd ones on the right (x 300); the fork
			// takes the side from x.
			long base = s * stage, x = s % 2 == 0 ? -300 : 300; // left, right, left, right
			drive(x, base + 4990 * 150L, base + 5005 * 150L); // the rival's line, then into the fork
			if (s == 4) break; // the last track ends the tour at z 4,500,000
			drive(x, base + 5540 * 150L, base + 5560 * 150L); // the fork picks a side
			if (s == 2) { // the time runs out just before a checkpoint, which brings the colour back
				// Making the available time equal to the elapsed time leaves no time remaining,
				// which must turn the screen monochrome.
				TestGame.set(UniversalClock.UnitClock.class, clock.getPlayerClock(0), "availableTime", clock.getPlayerElapsedTime(0));
				until(() -> monochrome(tour));
			}
			drive(x, base + stage - 1500, base + stage + 1000);
			// Crossing the checkpoint must bring the colour back and add time.
			assertTrue(!monochrome(tour) && clock.getRemainingTime(0) > 0);
		}
		GS_StageResults results = untilState(GS_StageResults.class);
		held.clear();
		// The branches reached by the alternating sides, in the order driven.
		assertEquals(List.of(0, 1, 4, 7, 12), clock.getStagesVisited(0));
		assertEquals(5, clock.getRivalsDefeated(0));
		assertTrue(TestGame.steam.scores.get("ArcadeNormal") > 0);
		TestGame.leaveResults(results, 1, 0); // two pages, X turns them
		assertTrue(TestGame.steam.achievements.containsAll(List.of("ARCADE_FINISH", "ARCADE_PERFECT")));
		GameData.Achievements saved = GameData.load("tour.sav").getAchievements();
		// Routes taken is a bit set; only bit 10 (1 << 10 = 1024) may be set.
		assertEquals(1 << 0b1010, saved.getRoutesTaken());
		// One bit per visited track: 1 + 2 + 16 + 128 + 4096 = 4243, the same indices as the
		// stages visited.
		assertEquals(1 | 1 << 1 | 1 << 4 | 1 << 7 | 1 << 12, saved.getTracksVisited());
		assertTrue(saved.hasTrophy(GS_Trophies.Achievement.ARCADE_FINISH.ordinal()));
	}
}
