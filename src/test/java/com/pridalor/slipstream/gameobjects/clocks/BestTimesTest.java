/*
 * Starts a time trial on track 2 of the tutorial data to get at its clock. Checks that best track
 * and lap times change only for a strictly lower time, survive a save and load, and fall back to
 * 300 and 120 once erased and saved.
 */
package com.pridalor.slipstream.gameobjects.clocks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pridalor.slipstream.TestGame;
import com.pridalor.slipstream.core.Game;
import com.pridalor.slipstream.gameobjects.gamedata.GameData;
import com.pridalor.slipstream.states.gameplay.GS_Gameplay;
import com.pridalor.slipstream.states.gameplay.GS_TimeTrial;

import org.junit.jupiter.api.Test;

class BestTimesTest {
	@Test
	void onlyBetterTimesReplaceAndRecordsRoundTripThroughTimesDat() {
		TestGame.boot();
		Game.setState(new GS_TimeTrial(GameData.tutorial(), 2));
		TestGame.step(2);
		UniversalClock clock = (UniversalClock) TestGame.get(GS_Gameplay.class, TestGame.state(), "clock");
		// Erased first, so times left by earlier runs can't decide which adds count as better.
		clock.eraseBestTimes(2);

		assertTrue(clock.addTrackTime(2, 100));
		assertFalse(clock.addTrackTime(2, 150));
		assertTrue(clock.addLapTime(2, 40));
		// An equal lap time is no improvement, so it returns false.
		assertFalse(clock.addLapTime(2, 40));
		assertFalse(clock.addTrackTime(25, 1)); // no such track in the file
		assertEquals(100, clock.getBestTrackTime(2));
		assertEquals(40, clock.getBestLapTime(2));

		clock.saveBestTimes();
		clock.eraseBestTimes(2);
		clock.loadBestTimes();
		assertEquals(100, clock.getBestTrackTime(2));
		assertEquals(40, clock.getBestLapTime(2));

		// Erasing and then saving writes the defaults, and loading brings them back.
		clock.eraseBestTimes(2);
		clock.saveBestTimes();
		clock.loadBestTimes();
		assertEquals(300, clock.getBestTrackTime(2));
		assertEquals(120, clock.getBestLapTime(2));
	}
}
