package com.pridalor.slipstream.gameobjects.gamedata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.pridalor.slipstream.TestGame;
import com.pridalor.slipstream.gameobjects.clocks.UniversalClock;
import com.pridalor.slipstream.states.menus.GrandPrixTest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

class RaceScoreTest {
	/** A clock whose race ended in the given finishing order of racer keys. */
	static UniversalClock finished(List<Integer> order) {
		UniversalClock clock = mock(UniversalClock.class);
		HashMap<Integer, Double> times = new HashMap<>();
		// Times 100, 101, ... follow the order, so a racer's index is its place.
		for (int i = 0; i < order.size(); i++) times.put(order.get(i), 100.0 + i);
		when(clock.getFinalRaceTimes()).thenReturn(times);
		// The player is key 1; its place and time come from its index in the order.
		when(clock.getPlayerPosition(0)).thenReturn(order.indexOf(1));
		when(clock.getPlayerElapsedTime(0)).thenReturn(100.0 + order.indexOf(1));
		return clock;
	}

	@Test
	void racesScorePointsByPlaceAndPayPrizesByRaceAndPlace() {
		TestGame.boot();
		assertEquals(9000, new GameData().getRacePrize(1, 0));
		assertEquals(3000, new GameData().getRacePrize(1, 2)); // a third of the winner's prize
		assertEquals(14000, new GameData().getRacePrize(4, 0));
		assertEquals(0, new GameData().getRacePrize(5, 0)); // the last race of a cup pays nothing
		assertEquals(0, new GameData().getRacePrize(1, 10)); // past the tenth place

		GameData info = GrandPrixTest.cup("rules.sav", 0); // player key 1, $1200
		List<Integer> order = new ArrayList<>(info.getRacerKeySet());
		order.remove((Integer) 1);
		// Index 2, so the player is third.
		order.add(2, 1); // the player third
		info.popTrack();
		info.computeRaceResults(finished(order));
		assertEquals(1, info.getKeyByTime(2));
		// Points by place: 10 for a win, 6 for third, 1 for eighth.
		assertEquals(6, info.getRacerScore(1));
		assertEquals(10, info.getRacerScore(info.getKeyByScore(0)));
		assertEquals(1, info.getRacerScore(order.get(7)));
		assertEquals(0, info.getRacerScore(order.get(8))); // ninth and later score nothing
		// Third in race 1 pays 3000, a third of the winner's 9000.
		assertEquals(1200 + 3000, info.getMoney(0));

		order.remove((Integer) 1);
		Collections.reverse(order);
		order.add(0, 1); // the player wins, the others in reverse of the first race
		info.popTrack();
		info.computeRaceResults(finished(order));
		// 6 points from third place plus 10 for the win.
		assertEquals(1, info.getKeyByScore(0)); // 16 points lead the season
		assertEquals(16, info.getRacerScore(1));
		assertEquals(0, info.getSeasonPosition(1));
		// Winning the second race adds 10000 to the earlier 4200.
		assertEquals(1200 + 3000 + 10000, info.getMoney(0));
		assertEquals(2, info.getPlayerResults(0).size());
	}
}
