/*
 * Chooses Quit Game from the main menu and verifies that Gdx.app.exit is called; earlier calls on
 * the mocked app are cleared first, so only this choice counts.
 */
package com.pridalor.slipstream.states.menus;

import static com.pridalor.slipstream.TestGame.choose;
import static com.pridalor.slipstream.TestGame.step;
import static org.mockito.Mockito.clearInvocations;
import static org.mockito.Mockito.verify;

import com.badlogic.gdx.Gdx;
import com.pridalor.slipstream.TestGame;
import com.pridalor.slipstream.core.Game;

import org.junit.jupiter.api.Test;

class QuitGameTest {
	@Test
	void quitGameEndsTheProgram() {
		TestGame.boot();
		TestGame.mainMenu(TestGame.profile("quit.sav", "Q"));
		step(60);
		clearInvocations(Gdx.app);
		choose("Quit Game");
		verify(Gdx.app).exit();
	}
}
