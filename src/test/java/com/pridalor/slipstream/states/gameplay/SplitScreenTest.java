/*
 * Builds a two-player single race straight from a GameData, without the menus, and checks that
 * each player has its own input and view. Player 0 on the keyboard moves while X is held. Player
 * 1, on device 1 with no pad attached, stays put. It then checks the two half-width screen
 * rectangles and counts glViewport calls on the mocked GL to show that one frame draws two views,
 * each following its own player's car.
 */
package com.pridalor.slipstream.states.gameplay;

import static com.pridalor.slipstream.TestGame.get;
import static com.pridalor.slipstream.TestGame.held;
import static com.pridalor.slipstream.TestGame.player;
import static com.pridalor.slipstream.TestGame.step;
import static com.pridalor.slipstream.TestGame.until;
import static com.pridalor.slipstream.TestGame.untilState;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.clearInvocations;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.math.Rectangle;
import com.pridalor.slipstream.TestGame;
import com.pridalor.slipstream.core.Canvas;
import com.pridalor.slipstream.core.Game;
import com.pridalor.slipstream.gameobjects.cars.PlayerCar;
import com.pridalor.slipstream.gameobjects.gamedata.GameData;
import com.pridalor.slipstream.states.menus.GS_RacePrep;


import org.junit.jupiter.api.Test;

class SplitScreenTest {
	@Test
	void eachPlayerIsDrivenByItsOwnDeviceInItsOwnView() {
		TestGame.boot();
		// What GS_MainMenu.doStartGame sets up for a 2-player single race: keyboard and first pad.
		GameData info = new GameData("split.sav");
		info.setGameMode((short) GameData.MODE_SINGLERACE);
		info.clearCurrentMode(2);
		info.setGameDifficulty(1);
		for (int i = 0; i < 2; i++) {
			info.setPlayerInfo(i, i, 1, 0, false);
			info.setPlayerInputDevice(i, i);
			info.setPlayerCarSpecs(i, PlayerCar.SPECS[1][0], PlayerCar.SPECS[1][1], PlayerCar.SPECS[1][2]);
		}
		info.setRaceInfo(2, 5000, 1);
		info.addTrackToQueue(0, false);
		info.setSeed(1);
		info.generateRacers(false);
		Game.setState(new GS_RacePrep(info));
		GS_Racing race = untilState(GS_Racing.class);
		until(() -> race.stateIs(8));

		long[] start = {player(0).getZ(), player(1).getZ()};
		held.add(Input.Keys.X); // the keyboard is player 1's device
		step(120);
		held.clear();
		// 120 frames with X held must carry player 0 more than 1000 units along z.
		assertTrue(player(0).getZ() > start[0] + 1000);
		assertEquals(start[1], player(1).getZ()); // no pad connected: player 2 gets no input

		Rectangle[] views = (Rectangle[]) get(GS_Gameplay.class, race, "screenPositions");
		// Two 240 by 270 halves side by side: the left one at x 0 and the right one at x 240.
		assertArrayEquals(new Rectangle[] {new Rectangle(0, 0, 240, 270), new Rectangle(240, 0, 240, 270)}, views);
		int w = Canvas.getViewport().getScreenWidth(), h = Canvas.getViewport().getScreenHeight();
		// Clearing earlier calls makes times(2) count only the single frame stepped next.
		clearInvocations(Gdx.gl);
		step(1);
		// Each view is drawn into its own buffer, from its own player's camera.
		verify(Gdx.gl, times(2)).glViewport(-w / 4, 0, w, h);
		// pointOfView holds the car that each view follows, in view order.
		Object[] pov = (Object[]) get(GS_Gameplay.class, race, "pointOfView");
		assertArrayEquals(new Object[] {player(0), player(1)}, pov);
	}
}
