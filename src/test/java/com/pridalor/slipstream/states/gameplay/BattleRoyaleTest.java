/*
 * Plays a battle royale from the main menu with 16 racers, placing cars by hand instead of racing
 * them. The last car drops out at the first checkpoint, then the player is carried to the finish
 * with the field spread behind. Checks that the dropped car leaves the racer list, that one racer
 * is counted at the victory step, and that both the Steam achievement and the saved trophy are
 * recorded.
 */
package com.pridalor.slipstream.states.gameplay;

import static com.pridalor.slipstream.TestGame.choose;
import static com.pridalor.slipstream.TestGame.held;
import static com.pridalor.slipstream.TestGame.player;
import static com.pridalor.slipstream.TestGame.press;
import static com.pridalor.slipstream.TestGame.state;
import static com.pridalor.slipstream.TestGame.step;
import static com.pridalor.slipstream.TestGame.until;
import static com.pridalor.slipstream.TestGame.untilState;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.badlogic.gdx.Input;
import com.pridalor.slipstream.TestGame;
import com.pridalor.slipstream.gameobjects.CarSupervisor;
import com.pridalor.slipstream.gameobjects.Road;
import com.pridalor.slipstream.gameobjects.cars.NonPlayerCar;
import com.pridalor.slipstream.gameobjects.clocks.UniversalClock;
import com.pridalor.slipstream.gameobjects.gamedata.GameData;
import com.pridalor.slipstream.states.menus.GS_MainMenu;
import com.pridalor.slipstream.states.menus.GS_Trophies;

import java.util.List;

import org.junit.jupiter.api.Test;

class BattleRoyaleTest {
	@Test
	@SuppressWarnings("unchecked")
	void lastCarDropsOutAtACheckpointAndTheWinnerGetsTheBannerAndTrophy() {
		TestGame.boot();
		TestGame.mainMenu(TestGame.profile("royale.sav", "ROYALE"));
		// Each label is chosen in turn from the menu that the previous choice opened.
		for (String label : new String[] {"Single Player", "Battle Royale", "type23", "Manual Drifting", "Medium"}) choose(label);
		GS_BattleRoyale royale = untilState(GS_BattleRoyale.class);
		UniversalClock clock = (UniversalClock) TestGame.get(GS_Gameplay.class, royale, "clock");
		Road road = (Road) TestGame.get(GS_Gameplay.class, royale, "road");
		CarSupervisor cars = (CarSupervisor) TestGame.get(GS_Gameplay.class, royale, "handler");
		List<NonPlayerCar> racers = (List<NonPlayerCar>) TestGame.get(CarSupervisor.class, cars, "racers");
		assertEquals(16, cars.getRacerNumber());
		held.add(Input.Keys.X);
		// Waits for more than 3 seconds of race time, so the race is under way before any car is
		// moved.
		until(() -> clock.getPlayerElapsedTime(0) > 3);
		long line = road.getStageSize() * 150L; // the first checkpoint
		// the player leads, the pack follows, then the last two cars far apart, so none of them meet at the line
		player(0).setPosition(-300, line - 600);
		for (int i = 0, n = racers.size(); i < n; i++)
			racers.get(i).setPosition(racers.get(i).getX(), i == n - 1 ? line - 90000 : i == n - 2 ? line - 30000 : line - 1200 - 150L * i);
		NonPlayerCar last = racers.get(racers.size() - 1);
		until(() -> cars.getRacerNumber() < 16);
		assertEquals(15, cars.getRacerNumber());
		// The dropped car is both deactivated and removed from racers, so later loops over racers
		// no longer include it.
		assertFalse(last.isActive() || racers.contains(last));
		step(60);
		// the field spreads out past the line, so no one changes places as the player wins
		for (int i = 0; i < racers.size(); i++) racers.get(i).setPosition(racers.get(i).getX(), line + 3000 + 3000L * i);
		// 3000 short of the road's Z limit, the same gap nearFinish uses.
		player(0).setPosition(-300, road.getZLimit() - 3000);
		until(() -> (int) TestGame.get(GS_BattleRoyale.class, royale, "outroStep") == 1); // "Victory Royale!"
		assertEquals(1, cars.getRacerNumber());
		held.clear();
		untilState(GS_Trophies.class);
		// One press of X per check, repeated until the trophies screen gives way to the main menu.
		until(() -> { press(Input.Keys.X); return state() instanceof GS_MainMenu; });
		assertTrue(TestGame.steam.achievements.contains("ROYALE_WIN"));
		assertTrue(GameData.load("royale.sav").getAchievements().hasTrophy(GS_Trophies.Achievement.BR_WIN.ordinal()));
	}
}
