/*
 * Follows startup from the warning through the title to the main menu. Checks that the asset check
 * asks Gdx.app to exit, that the warning waits for a press, and that the menu opens on node 1024.
 */
package com.pridalor.slipstream.states;

import static com.pridalor.slipstream.TestGame.menu;
import static com.pridalor.slipstream.TestGame.press;
import static com.pridalor.slipstream.TestGame.step;
import static com.pridalor.slipstream.TestGame.untilState;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.clearInvocations;
import static org.mockito.Mockito.verify;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.pridalor.slipstream.TestGame;
import com.pridalor.slipstream.core.Game;
import com.pridalor.slipstream.states.menus.GS_MainMenu;

import org.junit.jupiter.api.Test;

class StartupTest {
	@Test
	void warningAndLogosLeadToTheTitleAndTheSaveScreen() {
		TestGame.boot();
		// Clears earlier calls on the mocked app, so the exit verified below can only come from
		// this startup.
		clearInvocations(Gdx.app);
		Game.setState(new GS_Startup(false));
		// No reference file ships, so the asset check stays in force and asks to quit.
		verify(Gdx.app).exit();
		// The warning waits for a press.
		step(600);
		// After 600 frames with no key held, the warning is still the current state.
		assertTrue(TestGame.state() instanceof GS_Startup);
		press(Input.Keys.X);
		untilState(GS_Title.class);
		step(240);
		press(Input.Keys.X);
		untilState(GS_MainMenu.class);
		// Node 1024 is the one whose entries list the saved players, as GameDataTest also reads.
		assertEquals(1024, menu().getCurrentNode());
	}
}
