package com.pridalor.slipstream.states.menus;

import static com.pridalor.slipstream.TestGame.choose;
import static com.pridalor.slipstream.TestGame.step;
import static org.mockito.Mockito.clearInvocations;
import static org.mockito.Mockito.verify;

import com.badlogic.gdx.Gdx;
import com.pridalor.slipstream.TestGame;
import com.pridalor.slipstream.core.Game;
import com.pridalor.slipstream.gameobjects.gamedata.GameData;

import org.junit.jupiter.api.Test;

class QuitGameTest {
	@Test
	void quitGameEndsTheProgram() {
		TestGame.boot();
		GameData profile = new GameData("quit.sav");
		profile.setPlayerName("Q");
		profile.save();
		Game.setState(new GS_MainMenu(profile.getFilename()));
		step(60);
		clearInvocations(Gdx.app);
		choose("Quit Game");
		verify(Gdx.app).exit();
	}
}
