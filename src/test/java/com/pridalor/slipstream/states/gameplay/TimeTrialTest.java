/*
 * Runs two three-lap time trials on Morning and checks what a run leaves behind. The best times go
 * to times.dat and the ghost recording to ghost/morning.boo, and the track and lap times are
 * uploaded to the test Steam in milliseconds. The second run must show the ghost driving ahead
 * from the start. Erase Records must then delete the ghost and reset the loaded bests. pick and
 * run both work through the in-race Time Trial menu, which each run starts from and returns to.
 */
package com.pridalor.slipstream.states.gameplay;

import static com.pridalor.slipstream.TestGame.choose;
import static com.pridalor.slipstream.TestGame.get;
import static com.pridalor.slipstream.TestGame.held;
import static com.pridalor.slipstream.TestGame.press;
import static com.pridalor.slipstream.TestGame.step;
import static com.pridalor.slipstream.TestGame.until;
import static com.pridalor.slipstream.TestGame.untilState;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.badlogic.gdx.Input;
import com.pridalor.slipstream.TestGame;
import com.pridalor.slipstream.gameobjects.cars.PlayerCar;
import com.pridalor.slipstream.gameobjects.clocks.UniversalClock;
import com.pridalor.slipstream.states.menus.GS_MainMenu;
import com.pridalor.slipstream.utils.MemoryUtils;
import com.pridalor.slipstream.utils.menu.MenuModel;
import com.pridalor.slipstream.utils.menu.MenuView;

import org.junit.jupiter.api.Test;

class TimeTrialTest {
	/** Waits for the in-race Time Trial menu and confirms the entry with this label. */
	private static void pick(GS_TimeTrial tt, String label) {
		until(() -> get(GS_TimeTrial.class, tt, "timeTrialView") instanceof MenuView v && v.isVisible());
		step(30);
		MenuModel m = (MenuModel) get(GS_TimeTrial.class, tt, "timeTrialMenu");
		m.setIndex(m.getEntries().stream().map(e -> e.label).toList().indexOf(label));
		press(Input.Keys.X);
	}

	/** Drives a 3-lap run from the menu's Start, teleporting the car near the end of each lap. */
	private static void run(GS_TimeTrial tt, Runnable afterStart) {
		pick(tt, "Start");
		UniversalClock clock = (UniversalClock) get(GS_Gameplay.class, tt, "clock");
		until(() -> tt.stateIs(8));
		held.add(Input.Keys.X);
		for (int lap = 1; lap <= 3; lap++) {
			final int l = lap;
			// Each lap waits until more than 2, 4 and then 6 seconds have passed, so on lap 1 the
			// car has been moving for a while before afterStart checks the ghost.
			until(() -> clock.getPlayerElapsedTime(0) > 2 * l);
			if (lap == 1) afterStart.run();
			// nearFinish puts player 0 close to the end of this lap. The loop then waits until
			// that many lap times are recorded, so the laps complete in order 1, 2, 3.
			TestGame.nearFinish(0, lap);
			until(() -> clock.getPlayerLapTimes(0).size() >= l);
		}
		held.clear();
	}

	@Test
	void runWritesTimesAndGhostUploadsReplaysAndErases() {
		TestGame.boot();
		TestGame.mainMenu(TestGame.profile("trial.sav", "TRIAL"));
		choose("Single Player");
		choose("Time Trial");
		choose("Morning");
		choose("type23");
		choose("Manual Drifting");
		GS_TimeTrial tt = untilState(GS_TimeTrial.class);
		// The first run has no recording yet, so the ghost field is null just after the start.
		run(tt, () -> assertEquals(null, get(GS_TimeTrial.class, tt, "ghost")));
		UniversalClock clock = (UniversalClock) get(GS_Gameplay.class, tt, "clock");
		assertTrue(clock.getBestTrackTime(0) < 300);
		assertTrue(MemoryUtils.getExternalPath("times.dat").exists());
		assertTrue(MemoryUtils.getExternalPath("ghost/morning.boo").exists());
		// Scores are uploaded as whole milliseconds: a best of 95.4321 s is stored as 95432.
		assertEquals((int) (clock.getBestTrackTime(0) * 1000), TestGame.steam.scores.get("MorningTimeTrial"));
		assertEquals((int) (clock.getBestLapTime(0) * 1000), TestGame.steam.scores.get("MorningBestLap"));

		// The next run replays the recorded inputs: the ghost car drives on ahead from the start.
		run(tt, () -> assertTrue(((PlayerCar) get(GS_TimeTrial.class, tt, "ghost")).getZ() > 1000));

		pick(tt, "Erase Records");
		assertFalse(MemoryUtils.getExternalPath("ghost/morning.boo").exists());
		clock.loadBestTimes();
		// With the records erased, loadBestTimes gives 300 for the track and 120 for a lap; the
		// first run had to finish under that 300.
		assertEquals(300, clock.getBestTrackTime(0));
		assertEquals(120, clock.getBestLapTime(0));
		pick(tt, "Quit");
		untilState(GS_MainMenu.class);
	}
}
