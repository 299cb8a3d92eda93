package com.pridalor.slipstream.states.menus;

import static com.pridalor.slipstream.TestGame.choose;
import static com.pridalor.slipstream.TestGame.held;
import static com.pridalor.slipstream.TestGame.press;
import static com.pridalor.slipstream.TestGame.step;
import static com.pridalor.slipstream.TestGame.untilState;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.badlogic.gdx.Input;
import com.pridalor.slipstream.TestGame;
import com.pridalor.slipstream.core.Globals;
import com.pridalor.slipstream.gameobjects.clocks.UniversalClock;
import com.pridalor.slipstream.gameobjects.gamedata.GameData;
import com.pridalor.slipstream.states.gameplay.GS_Gameplay;
import com.pridalor.slipstream.states.gameplay.GS_Racing;
import com.pridalor.slipstream.states.results.GS_RaceResults;
import com.pridalor.slipstream.utils.menu.MenuStack;

import org.junit.jupiter.api.Test;

public class GrandPrixTest {
	/** A Medium one-player cup set up as GS_MainMenu.doStartGame does, with its five tracks queued. */
	public static GameData cup(String file, int cup) {
		GameData info = new GameData(file);
		info.setPlayerName("CHAMP");
		info.setGameMode(GameData.MODE_GRANDPRIX);
		info.clearCurrentMode(1);
		info.setGameDifficulty(1);
		info.setPlayerInfo(0, -1, 0, 0, false);
		info.setRaceInfo(20, 5000, 5);
		info.startGrandPrix(cup);
		// Index 1 of START_MONEY matches the difficulty 1 set above.
		info.changeMoney(0, Globals.START_MONEY[1]);
		// The cup's tracks are queued from the fifth down to the first.
		for (int i = 4; i >= 0; i--) info.addTrackToQueue(Globals.CUPS[cup][i], false);
		return info;
	}

	/** Points player 0's prep menu at an entry and confirms it, as X does. */
	static void prep(int entry) {
		step(30);
		// Only player 0's prep menu is driven.
		Object menu = ((Object[]) TestGame.get(GS_RacePrep.class, TestGame.state(), "menus"))[0];
		MenuStack stack = (MenuStack) TestGame.get(menu.getClass(), menu, "stack");
		stack.getModel(stack.getCurrentNode()).setIndex(entry);
		press(Input.Keys.X);
	}

	/** Presses the key every few frames for as long as the game stays in a state of the type. */
	public static void pressWhile(int key, Class<?> type) {
		// The predicate presses the key on every poll while the state lasts and stops once the
		// state has another type.
		TestGame.until(() -> { if (!type.isInstance(TestGame.state())) return true; press(key); return false; });
	}

	/** From the prep screen: Next Race, start, player 0 put near the finish of the 5th lap, then its results. */
	public static UniversalClock race() {
		untilState(GS_RacePrep.class);
		prep(0);
		// After Next Race, one more X starts the race.
		step(30);
		press(Input.Keys.X);
		GS_Racing race = untilState(GS_Racing.class);
		UniversalClock clock = (UniversalClock) TestGame.get(GS_Gameplay.class, race, "clock");
		held.add(Input.Keys.X);
		TestGame.until(() -> clock.getPlayerElapsedTime(0) > 2);
		TestGame.nearFinish(0, 5);
		untilState(GS_RaceResults.class);
		held.clear();
		return clock;
	}

	@Test
	void aRaceAddsPointsAndMoneyAndReturnsToThePrepScreen() {
		TestGame.boot();
		TestGame.mainMenu(TestGame.profile("gp.sav", "CHAMP"));
		choose("Single Player");
		choose("Grand Prix");
		choose(Globals.CUP_NAMES[0]);
		choose("type23");
		choose("Manual Drifting");
		choose("Medium");
		int place = race().getPlayerPosition(0);
		// C goes through the results pages, then X goes through the trophy screen.
		pressWhile(Input.Keys.C, GS_RaceResults.class);
		pressWhile(Input.Keys.X, GS_Trophies.class);
		assertTrue(TestGame.state() instanceof GS_RacePrep);

		GameData info = GameData.load("gp.sav");
		// The loaded data is put in Grand Prix mode before its queue and scores are read.
		info.setGameMode(GameData.MODE_GRANDPRIX);
		// One of the five queued tracks has been raced.
		assertEquals(4, info.getTrackQueueSize());
		// The place is 0-based and indexes RACE_SCORES directly.
		assertEquals(Globals.RACE_SCORES[place], info.getRacerScore(1));
		assertEquals(Globals.START_MONEY[1] + info.getRacePrize(1, place), info.getMoney(0));
	}
}
