/*
 * Checks the leaderboard screen in two setups. With the test Steam, a score uploaded to the last
 * of its 67 boards is listed as the player's entry once LEFT moves the selection to that board,
 * and C returns to the main menu's node 1. With a Steam whose mocked wrapper does not start, the
 * screen instead draws a not-available message. That message is verified through a static spy on
 * TextDraw.
 */
package com.pridalor.slipstream.states.menus;

import static com.pridalor.slipstream.TestGame.choose;
import static com.pridalor.slipstream.TestGame.get;
import static com.pridalor.slipstream.TestGame.press;
import static com.pridalor.slipstream.TestGame.step;
import static com.pridalor.slipstream.TestGame.untilState;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.mockito.Mockito.CALLS_REAL_METHODS;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;

import com.badlogic.gdx.Input;
import com.pridalor.slipstream.TestGame;
import com.pridalor.slipstream.core.Game;
import com.pridalor.slipstream.utils.FormatUtils;
import com.pridalor.slipstream.utils.TextDraw;
import com.pridalor.slipstream.utils.steam.Steam;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.mockito.MockedStatic;

class LeaderboardsTest {
	/**
	 * Expects board.sav to exist already; the test saves that profile before calling this.
	 */
	static GS_Leaderboards open() {
		Game.setState(new GS_MainMenu("board.sav"));
		step(60);
		choose("Leaderboards");
		return untilState(GS_Leaderboards.class);
	}

	@Test
	void showsAnUploadedScoreOrSaysBoardsAreNotAvailable() {
		TestGame.boot();
		TestGame.profile("board.sav", "B").save();
		Steam steam = Game.getSteam();
		int last = steam.getNumberOfLeaderboards() - 1;
		assertEquals(67, last + 1);
		// The upload is 83250 and the board shows formatTime(83.25), so the value is read back as
		// milliseconds.
		steam.uploadScore(last, 83250);

		GS_Leaderboards screen = open();
		step(30);
		press(Input.Keys.LEFT);
		step(2);
		assertEquals(last, get(GS_Leaderboards.class, screen, "currentLeaderboard"));
		assertEquals(List.of("#1. You", FormatUtils.formatTime(83.25)), get(GS_Leaderboards.class, screen, "entries"));
		press(Input.Keys.X);
		assertFalse((boolean) get(GS_Leaderboards.class, screen, "friendsOnly"));
		press(Input.Keys.C);
		untilState(GS_MainMenu.class);
		assertEquals(1, TestGame.menu().getCurrentNode());

		// A Steam whose wrapper refuses to start.
		Steam off = new Steam(mock(Steam.SteamWrapper.class));
		off.initialize();
		assertFalse(off.isSteamEnabled());
		// Game.steam is a static field, so it is swapped by reflection and restored in finally for
		// later tests.
		TestGame.set(Game.class, null, "steam", off);
		// CALLS_REAL_METHODS keeps text drawing as usual while the calls are recorded for verify.
		try (MockedStatic<TextDraw> text = mockStatic(TextDraw.class, CALLS_REAL_METHODS)) {
			open();
			step(2);
			text.verify(() -> TextDraw.draw("Leaderboards are not available in this version.", 0.5f, 0.5f, 1, -1, 1f, 1, 1, true), atLeastOnce());
		} finally {
			TestGame.set(Game.class, null, "steam", steam);
		}
	}
}
