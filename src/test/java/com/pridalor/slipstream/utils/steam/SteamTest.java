/*
 * Tests Steam with a Recorder wrapper that logs leaderboard requests and answers nothing. This
 * lets the tests check the one-at-a-time handle queue, the collection and sorting of leaderboard
 * entries, and the exit on a failed start, all without any callbacks arriving.
 */
package com.pridalor.slipstream.utils.steam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.clearInvocations;
import static org.mockito.Mockito.verify;

import com.badlogic.gdx.Gdx;
import com.pridalor.slipstream.TestGame;
import com.pridalor.slipstream.core.Globals;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SteamTest {
	/** Records each request and answers nothing by itself. */
	static class Recorder implements Steam.SteamWrapper {
		/**
		 * Sets what initialize reports; false makes the API appear not to start.
		 */
		boolean starts = true;
		/**
		 * Only leaderboard requests are recorded, by name and in order.
		 */
		final List<String> requests = new ArrayList<>();
		public boolean initialize() { return starts; }
		public void update(float dt) {}
		public void dispose() {}
		public void setParent(Steam p) {}
		public void retrieveLeaderboard(String name, boolean friendsOnly) { requests.add(name); }
		public void uploadScore(String name, int score) {}
		public void setAchievement(String name) {}
		public void removeAchievement(String name) {}
	}

	@BeforeAll
	static void boot() {
		TestGame.boot();
	}

	@Test
	void requestsLeaderboardHandlesOneAtATimeUntilTheQueueIsEmpty() {
		Recorder wrapper = new Recorder();
		Steam steam = new Steam(wrapper);
		steam.initialize();
		assertTrue(steam.isSteamEnabled());
		// Initializing requests the first board at once, before any findNextHandle call.
		assertEquals(List.of(Steam.ARCADE_EASY), wrapper.requests);
		int boards = steam.getNumberOfLeaderboards();
		// That is 3 + 4 + 60 = 67 boards.
		assertEquals(3 + 4 + 20 * 3, boards);
		// The loop starts at 1 because the first request came from initialize, so each call adds
		// exactly one.
		for (int i = 1; i < boards; i++) {
			steam.findNextHandle();
			assertEquals(i + 1, wrapper.requests.size());
		}
		// Once every board was requested, one more call adds nothing.
		steam.findNextHandle();
		assertEquals(boards, wrapper.requests.size());
		// No board name is requested twice.
		assertEquals(boards, new HashSet<>(wrapper.requests).size());
		assertEquals(Steam.formatName(Globals.TRACK_FILES[0]) + Steam.BEST_LAP, wrapper.requests.get(9));
	}

	@Test
	void entriesAreSortedAndReadableOnlyOnceTheExpectedCountArrives() {
		Steam steam = new Steam(new Recorder());
		steam.initialize();
		steam.downloadLeaderboard(0, false);
		assertFalse(steam.isReadyToRead());
		steam.setExpectedEntries(3);
		steam.addLeaderboardEntry(7, "c", 300, false);
		steam.addLeaderboardEntry(2, "me", 200, true);
		// With two of the three expected entries in, nothing is readable yet.
		assertNull(steam.getEntries());
		steam.addLeaderboardEntry(1, "a", 100, false);
		// Arrival order c, me, a comes back as a, me, c; rank and score agree here, so either sort
		// key gives this order.
		assertEquals(List.of("a", "me", "c"), steam.getEntries().stream().map(e -> e.name).toList());
		// The player's position is the 1-based place of the entry flagged true.
		assertEquals(2, steam.getPlayerPosition());

		// A new download clears the entries and resets the player position to -1.
		steam.downloadLeaderboard(0, true);
		assertNull(steam.getEntries());
		assertEquals(-1, steam.getPlayerPosition());
		// Expecting zero entries makes an empty list readable at once.
		steam.setExpectedEntries(0);
		assertTrue(steam.getEntries().isEmpty());
	}

	@Test
	void quitsWhenTheSteamApiDoesNotStart() {
		Recorder wrapper = new Recorder();
		wrapper.starts = false;
		// Clears earlier calls so the verification counts only the exit from this initialize.
		clearInvocations(Gdx.app);
		Steam steam = new Steam(wrapper);
		steam.initialize();
		verify(Gdx.app).exit();
		assertFalse(steam.isSteamEnabled());
		// A failed start sends no leaderboard request.
		assertTrue(wrapper.requests.isEmpty());
	}
}
