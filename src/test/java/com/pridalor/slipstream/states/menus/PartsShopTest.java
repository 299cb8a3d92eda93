/*
 * Spends money in the Parts Shop of a Grand Prix prep screen until an upgrade reaches its maximum
 * and a purchase is refused. It then checks the money left and both car specs.
 */
package com.pridalor.slipstream.states.menus;

import static com.pridalor.slipstream.states.menus.GrandPrixTest.cup;
import static com.pridalor.slipstream.states.menus.GrandPrixTest.prep;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.pridalor.slipstream.TestGame;
import com.pridalor.slipstream.core.Game;
import com.pridalor.slipstream.gameobjects.gamedata.GameData;

import org.junit.jupiter.api.Test;

class PartsShopTest {
	@Test
	void thePartsShopSellsUpgradesForMoneyUpToTen() {
		TestGame.boot();
		GameData save = cup("shop.sav", 0);
		save.changeMoney(0, 22000); // 23200: the first engine (800) and ten tire levels (22000)
		save.save();
		// Starting the prep state from the saved GameData skips the menus entirely.
		Game.setState(new GS_RacePrep(save));
		TestGame.untilState(GS_RacePrep.class);
		prep(1); // Parts Shop
		prep(0); // Engine
		for (int i = 0; i < 11; i++) prep(2); // Tires, the 11th refused
		prep(0); // Engine, refused: 1600 > 400
		GameData info = (GameData) TestGame.get(GS_RacePrep.class, TestGame.state(), "info");
		// 23200 - 800 - 22000 leaves 400, since both refused purchases charge nothing.
		assertEquals(400, info.getMoney(0));
		assertEquals(1, info.getPlayerCarSpecs(0, GameData.SPEC_ENGINE));
		assertEquals(GameData.MAX_UPGRADES, info.getPlayerCarSpecs(0, GameData.SPEC_TIRES));
	}
}
