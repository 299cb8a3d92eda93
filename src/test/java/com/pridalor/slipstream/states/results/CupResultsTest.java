/*
 * Follows the end of a Grand Prix cup through its screens with the GrandPrixTest helpers, pressing
 * a key while each state stays current and then checking what comes next. One test races the last
 * track of cup 0 and checks the saved cup win and achievement. The other builds final standings
 * for cup 3 by hand, opens the cup results directly, and goes on through trophies to the credits
 * and the title.
 */
package com.pridalor.slipstream.states.results;

import static com.pridalor.slipstream.TestGame.held;
import static com.pridalor.slipstream.TestGame.untilState;
import static com.pridalor.slipstream.states.menus.GrandPrixTest.cup;
import static com.pridalor.slipstream.states.menus.GrandPrixTest.pressWhile;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.badlogic.gdx.Input;
import com.pridalor.slipstream.TestGame;
import com.pridalor.slipstream.core.Game;
import com.pridalor.slipstream.gameobjects.gamedata.GameData;
import com.pridalor.slipstream.states.GS_Credits;
import com.pridalor.slipstream.states.GS_Title;
import com.pridalor.slipstream.states.menus.GS_MainMenu;
import com.pridalor.slipstream.states.menus.GS_RacePrep;
import com.pridalor.slipstream.states.menus.GS_Trophies;
import com.pridalor.slipstream.states.menus.GrandPrixTest;

import org.junit.jupiter.api.Test;

class CupResultsTest {
	@Test
	void theLastRaceOfACupLeadsToTheCupResultsTheTrophiesAndTheMainMenu() {
		TestGame.boot();
		GameData save = cup("last.sav", 0);
		// Dropping four tracks makes the next race the cup's last, and saving keeps the file in
		// step with that.
		for (int i = 0; i < 4; i++) save.popTrack();
		save.save();
		Game.setState(new GS_RacePrep(save));
		GrandPrixTest.race();
		pressWhile(Input.Keys.C, GS_RaceResults.class);
		pressWhile(Input.Keys.X, GS_Trophies.class);
		// Cup results may not follow the trophies screen at once, so the test waits for that state
		// rather than asserting it.
		untilState(GS_CupResults.class);
		pressWhile(Input.Keys.X, GS_CupResults.class);
		assertTrue(TestGame.state() instanceof GS_Trophies);
		pressWhile(Input.Keys.X, GS_Trophies.class);
		untilState(GS_MainMenu.class);
		// The win is read back from the file, so it must have been saved, not just held in memory.
		assertTrue(GameData.load("last.sav").getAchievements().hasWonCup(0, false));
		assertTrue(TestGame.steam.achievements.contains("GRANDPRIX_CUP1"));
	}

	@Test
	void winningTheDiamondCupLeadsThroughTheTrophiesToTheCreditsAndTheTitle() {
		TestGame.boot();
		GameData info = cup("diamond.sav", 3);
		info.popTrack();
		// Standings are set by hand instead of racing, then the cup results state is entered
		// directly.
		info.addPoints(1, 10);
		info.sortLists();
		info.addRaceResult(0, 15, 0, 100);
		Game.setState(new GS_CupResults(info));
		pressWhile(Input.Keys.X, GS_CupResults.class);
		pressWhile(Input.Keys.X, GS_Trophies.class);
		assertTrue(TestGame.state() instanceof GS_Credits);
		assertTrue(TestGame.steam.achievements.contains("GRANDPRIX_CUP4"));
		// X is held rather than pressed to get through the credits, and is cleared afterwards
		// because held is shared with later tests.
		held.add(Input.Keys.X);
		TestGame.until(() -> TestGame.state() instanceof GS_Title);
		held.clear();
	}
}
