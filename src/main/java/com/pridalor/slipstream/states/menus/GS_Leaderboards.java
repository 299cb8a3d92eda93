/*
 * Shows a leaderboard screen built on the results-screen base. It asks the Steam service to
 * download one board, filtered to friends or global. Once that download is readable, update turns
 * its entries into a flat list of label/value string pairs, and draw pages through that list ten
 * rows at a time. Input cycles through boards or toggles the filter, and each of these clears the
 * list and starts a new download. After an exit press, update switches to the main menu only once
 * the curtains report closed.
 */
package com.pridalor.slipstream.states.menus;

import com.pridalor.slipstream.core.Assets;
import com.pridalor.slipstream.core.Canvas;
import com.pridalor.slipstream.core.Game;
import com.pridalor.slipstream.gameobjects.gamedata.GameData;
import com.pridalor.slipstream.states.results.GS_ResultsScreen;
import com.pridalor.slipstream.utils.Curtains;
import com.pridalor.slipstream.utils.FormatUtils;
import com.pridalor.slipstream.utils.TextDraw;
import com.pridalor.slipstream.utils.audio.MusicPlayer;
import com.pridalor.slipstream.utils.audio.SoundPlayer;
import com.pridalor.slipstream.utils.steam.Steam;
import com.badlogic.gdx.graphics.GL20;

import java.util.ArrayList;

public class GS_Leaderboards extends GS_ResultsScreen {
	/**
	 * Board indices listed here show raw integer scores. Any other index is treated as a time in
	 * milliseconds and formatted as seconds.
	 */
	private static final int[] SCORE_BOARDS = new int[] {0, 1, 2};
	private GameData info;
	private Steam services;
	private boolean friendsOnly;
	private ArrayList<String> entries;
	private int currentLeaderboard, playerIndex;

	public GS_Leaderboards(GameData info) {
		super(info, 0.5f);
		this.info = info;
		setWaitTime(0);
		setAllowPageChanges(false);
		setAllowExit(true);
		setAllowScrolling(true);
	}

	@Override
	public void initialize() {
		super.initialize();
		services = Game.getSteam();
		friendsOnly = true;
		entries = new ArrayList<>();
		currentLeaderboard = 0;

		refresh();

		MusicPlayer.stop(true);
		MusicPlayer.clearPlaylist();
		MusicPlayer.addToList(MusicPlayer.SONG_SECRET_ELEMENT);
		MusicPlayer.play();
		Curtains.open();
	}

	@Override
	protected void inputEvent(int key, boolean pressed) {
		super.inputEvent(key, pressed);
		if (!pressed)
			return;

		// toggle between friends and global
		if (key == 1) {
			SoundPlayer.playSound(2);
			friendsOnly = !friendsOnly;
			refresh();
		}

		// exit
		if (key == 2)
			goToNextScreen();

		// previous leaderboard
		if (key == 32) {
			// Wraps around, so going back from board 0 lands on the last board Steam reports.
			if (currentLeaderboard == 0)
				currentLeaderboard = Game.getSteam().getNumberOfLeaderboards() - 1;
			else
				currentLeaderboard--;

			SoundPlayer.playSound(1);
			refresh();
		}

		// next leaderboard
		if (key == 16) {
			// Mirrors the previous case by wrapping from the last board to 0.
			if (currentLeaderboard == Game.getSteam().getNumberOfLeaderboards() - 1)
				currentLeaderboard = 0;
			else
				currentLeaderboard++;

			SoundPlayer.playSound(1);
			refresh();
		}
	}

	@Override
	public void handleInput(int input) {
		super.handleInput(input);
		getInputEvents(input);
	}

	private void refresh() {
		// Clearing entries is what lets update rebuild the list, because update only fills an
		// empty list.
		entries.clear();
		setScrollLimit(0);

		services.downloadLeaderboard(currentLeaderboard, friendsOnly);
	}

	@Override
	public void update(float dt) {
		super.update(dt);
		// Fills once per download, since later frames see a non-empty list and skip this block. A
		// download with no entries leaves the list empty, so the block repeats each frame with no
		// effect.
		if (services.isReadyToRead() && entries.isEmpty()) {
			playerIndex = -1;
			int relativeIndex = 0;
			for (Steam.LeaderboardEntry e : services.getEntries()) {
				// The row number is entries.size() / 2, taken before this entry's two strings are
				// added, so the third entry gets row 2. A player position of 0 or less never
				// matches.
				if (services.getPlayerPosition() > 0 && services.getPlayerPosition() == e.absoluteIndex)
					playerIndex = entries.size() / 2;
				// The friends view numbers rows 1, 2, 3 in list order, while the global view keeps
				// each entry's absolute rank.
				entries.add("#" + (friendsOnly ? ++relativeIndex : e.absoluteIndex) + ". " + e.name);

				boolean timeBased = true;
				for(int score : SCORE_BOARDS)
					if (score == currentLeaderboard)
						timeBased = false;

				// For example, a time score of 83500 is passed as 83.5.
				entries.add(timeBased ? FormatUtils.formatTime((double)e.score / 1000) : String.valueOf(e.score));
			}

			setScrollLimit(entries.size() / 2);
			setScroll(0);
			// Places the player's row about five rows into the ten-row page. With no player found,
			// -6 is passed after the scroll is reset to 0.
			scroll(playerIndex - 5);
		}

		if (goToNextScreen() && Curtains.isClosed())
			Game.setState(new GS_MainMenu(info.getFilename()));
	}

	@Override
	public void draw(float alpha) {
		drawBackground();

		// osc is the square of sin(frame / 32), so it stays between 0 and 1. It slides the arrows
		// by up to 8 pixels and fades their colour.
		float osc = (float)Math.pow(Math.sin((double)Game.getFrameCount() / 32), 2);
		Canvas.setColor(Canvas.rgba8888(0xF73F02FF, 1 - osc));
		Canvas.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE);

		Canvas.draw(Assets.arrows[0], 16 + (8 * osc), 135 - Assets.arrows[0].getRegionHeight() / 2);
		Canvas.draw(Assets.arrows[1], 480 - Assets.arrows[1].getRegionWidth() - 16 - (8 * osc), 135 - Assets.arrows[0].getRegionHeight() / 2);

		Canvas.setColor(-1);
		Canvas.resetBlending();

		drawTitle(Game.getSteam().getLeaderboardName(currentLeaderboard) + " - " + (friendsOnly ? "Friends" : "Global"), 1);

		if (Game.getSteam().isSteamEnabled()) {
			// Keeps showing loading while entries are expected but update has not filled the list
			// yet.
			if (!services.isReadyToRead() || (entries.size() < 1 && services.getExpectedEntries() > 0))
				TextDraw.draw("Loading...", 0.5f, 0.5f, 2, -1, 1, 1, 1, true);
			else {
				if (services.getExpectedEntries() == 0) {
					TextDraw.draw("(empty)", 0.5f, 0.5f, 2, -1, 1, 1, 1, true);
				} else {
					int index = 0;
					for (int i = getScroll(); i < getScroll() + 10; i++) {
						if (i >= entries.size() / 2)
							break;

						// Row i uses strings 2i as the label and 2i + 1 as the value, and the
						// player's row is highlighted.
						drawFullLine(index++, -1, 0, entries.get(i * 2), entries.get(i * 2 + 1), i == playerIndex, 1);
					}
				}
			}
		} else {
			TextDraw.draw("Leaderboards are not available in this version.", 0.5f, 0.5f, 1, -1, 1, 1, 1, true);
		}

		GS_MainMenu.drawButtonPrompts("Toggle Friends/Global","Exit", true, false);
	}

	@Override
	public void dispose() {

	}

}
