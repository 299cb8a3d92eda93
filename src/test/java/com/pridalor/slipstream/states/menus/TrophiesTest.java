/*
 * Plays a five-track Cannonball on Easy with a profile that already owns one trophy and one cup. A
 * win on Easy must earn no achievements and must skip the reward screen. Entering the Achievements
 * room then resends the owned ones to Steam. Arrow taps move the selection around the grid before
 * C leaves. tap stands in for a short key press by holding a key for three frames and then
 * releasing it for three.
 */
package com.pridalor.slipstream.states.menus;

import static com.pridalor.slipstream.TestGame.choose;
import static com.pridalor.slipstream.TestGame.held;
import static com.pridalor.slipstream.TestGame.menu;
import static com.pridalor.slipstream.TestGame.player;
import static com.pridalor.slipstream.TestGame.press;
import static com.pridalor.slipstream.TestGame.step;
import static com.pridalor.slipstream.TestGame.until;
import static com.pridalor.slipstream.TestGame.untilState;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.badlogic.gdx.Input;
import com.pridalor.slipstream.TestGame;
import com.pridalor.slipstream.gameobjects.clocks.UniversalClock;
import com.pridalor.slipstream.gameobjects.gamedata.GameData;
import com.pridalor.slipstream.states.gameplay.GS_Cannonball;
import com.pridalor.slipstream.states.gameplay.GS_Gameplay;
import com.pridalor.slipstream.states.results.GS_StageResults;
import com.pridalor.slipstream.utils.Curtains;

import java.util.List;

import org.junit.jupiter.api.Test;

class TrophiesTest {
	/** Holds a key for a few frames, as a short press does. */
	private static void tap(int key) {
		held.add(key);
		step(3);
		held.remove(key);
		step(3);
	}

	@Test
	void noRewardsOnEasyAndTheRoomResendsOwnedTrophies() {
		TestGame.boot();
		GameData save = TestGame.profile("trophy.sav", "TROPHY");
		save.getAchievements().addTrophy(GS_Trophies.Achievement.BR_WIN.ordinal());
		save.getAchievements().addCup(1, false);
		TestGame.mainMenu(save);
		// a five-track Cannonball won on Easy: on Medium this win earns "Trophy Dash"
		for (String label : new String[] {"Single Player", "Cannonball", "Tracks", "1.", "type23", "Manual Drifting", "Easy"}) choose(label);
		GS_Cannonball run = untilState(GS_Cannonball.class);
		UniversalClock clock = (UniversalClock) TestGame.get(GS_Gameplay.class, run, "clock");
		held.add(Input.Keys.X);
		until(() -> clock.getPlayerElapsedTime(0) > 1);
		for (int s = 1; s <= 5; s++) {
			// The car goes 1500 before each stage end, and the fifth end comes 400 * 150 sooner.
			// For s 2 that is 2 * 5400 * 150 - 1500 = 1,618,500; for s 5 it is 3,988,500.
			player(0).setPosition(0, s * 5400 * 150L - (s == 5 ? 400 * 150L : 0) - 1500);
			int stage = s;
			// Waits until the clock has moved on to that stage, or, after the last one, until the
			// clock is finished.
			until(() -> clock.getPlayerClock(0).getCurrentStage() == stage || clock.getPlayerClock(0).isFinished());
		}
		untilState(GS_StageResults.class);
		held.clear();
		assertEquals(0, clock.getPlayerPosition(0));
		// Cleared so that only achievements sent after the results screen are counted.
		TestGame.steam.achievements.clear();
		step(240);
		press(Input.Keys.C);
		untilState(GS_MainMenu.class); // the reward screen is skipped
		assertEquals(List.of(), TestGame.steam.achievements);
		// The save still holds only the BR_WIN bit set before the run.
		assertEquals(1 << GS_Trophies.Achievement.BR_WIN.ordinal(), GameData.load("trophy.sav").getAchievements().getTrophies());

		until(() -> !Curtains.isClosed());
		choose("Achievements");
		GS_Trophies room = untilState(GS_Trophies.class);
		assertEquals(List.of("GRANDPRIX_CUP2", "ROYALE_WIN"), TestGame.steam.achievements); // the cup won counts as owned
		step(60);
		for (int key : new int[] {Input.Keys.RIGHT, Input.Keys.DOWN, Input.Keys.LEFT, Input.Keys.UP, Input.Keys.UP}) tap(key);
		assertEquals(18, TestGame.get(GS_Trophies.class, room, "selected")); // 1, 7, 6, 0, then up wraps to the last row
		tap(Input.Keys.C);
		untilState(GS_MainMenu.class);
		assertEquals(1, menu().getCurrentNode()); // the main menu
	}
}
