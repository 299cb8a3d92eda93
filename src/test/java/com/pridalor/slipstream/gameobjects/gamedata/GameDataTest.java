/*
 * Saves a grand-prix profile, loads it back and compares the player name, money and achievement
 * bitmasks. It then rewrites the file as if the previous version had written it. Finally it checks
 * that listing saves in the main menu deletes that file and leaves its name out of menu node 1024.
 */
package com.pridalor.slipstream.gameobjects.gamedata;

import static com.pridalor.slipstream.TestGame.step;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pridalor.slipstream.TestGame;
import com.pridalor.slipstream.core.Game;
import com.pridalor.slipstream.states.menus.GS_MainMenu;
import com.pridalor.slipstream.utils.MemoryUtils;

import org.junit.jupiter.api.Test;

class GameDataTest {
	@Test
	void aSaveRoundTripsAndASaveOfAnotherVersionIsDeletedWhenListed() {
		TestGame.boot();
		GameData g = new GameData("game00042.sav");
		g.setPlayerName("ROUND");
		g.setGameMode(GameData.MODE_GRANDPRIX);
		g.clearCurrentMode(1);
		g.changeMoney(0, 1200);
		g.getAchievements().addCup(1, true);
		g.getAchievements().addVisitedTrack(5);
		g.getAchievements().addCarUsed(2);
		g.save();

		GameData back = GameData.load("game00042.sav");
		back.setGameMode(GameData.MODE_GRANDPRIX);
		assertEquals("ROUND", back.getPlayerName());
		assertEquals(1200, back.getMoney(0));
		assertEquals(0b100010, back.getAchievements().getCupsWon());
		// Tracks and cars are kept one bit per index, so track 5 reads back as 32 and car 2 as 4.
		assertEquals(1 << 5, back.getAchievements().getTracksVisited());
		assertEquals(1 << 2, back.getAchievements().getCarsUsed());

		// The same save, marked as written by another version.
		String text = new String(MemoryUtils.loadBytes("saves/game00042.sav", true), MemoryUtils.CHARSET);
		assertTrue(text.contains("version: " + GameData.VERSION_ID));
		MemoryUtils.saveBytes("saves/game00042.sav", text.replace("version: " + GameData.VERSION_ID, "version: " + (GameData.VERSION_ID - 1)).getBytes(MemoryUtils.CHARSET), true);
		Game.setState(new GS_MainMenu());
		// Two frames let the main menu list the save folder, where the outdated save is removed.
		step(2);
		assertFalse(MemoryUtils.getExternalPath("saves/game00042.sav").exists());
		assertTrue(TestGame.menu().getModel(1024).getEntries().stream().noneMatch(e -> e.label.equals("ROUND")));
	}
}
