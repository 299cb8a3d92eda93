/*
 * Shows the standings after a single race as a scrollable list of up to ten rows. In grand prix
 * mode it pages between finishing times, race points, season points and prizes; other modes show
 * times only. initialize turns the clock into GameData results and builds one ScorePlate per grid
 * slot in finishing order. It then records a car achievement, uploads the player's time, starts
 * music and opens the curtains. Leaving closes the curtains, and update then hands the clock and
 * data to GS_Trophies.
 */
package com.pridalor.slipstream.states.results;

import com.pridalor.slipstream.core.Controls;
import com.pridalor.slipstream.core.Game;
import com.pridalor.slipstream.core.Globals;
import com.pridalor.slipstream.gameobjects.TrackLoader;
import com.pridalor.slipstream.gameobjects.clocks.UniversalClock;
import com.pridalor.slipstream.gameobjects.gamedata.GameData;
import com.pridalor.slipstream.states.menus.GS_MainMenu;
import com.pridalor.slipstream.states.menus.GS_Trophies;
import com.pridalor.slipstream.utils.Curtains;
import com.pridalor.slipstream.utils.FormatUtils;
import com.pridalor.slipstream.utils.audio.SoundPlayer;
import com.pridalor.slipstream.utils.steam.Steam;

import java.util.ArrayList;

public class GS_RaceResults extends GS_ResultsScreen {
	
	protected static final int SCREEN_SIZE = 10;
	protected static final int PAGE_TIMES = 0;
	protected static final int PAGE_RACESCORE = 1;
	protected static final int PAGE_SEASONSCORE = 2;
	protected static final int PAGE_PRIZES = 3;
	private static final String[] PAGE_NAMES = {
			"Race Results",
			"Race Score",
			"Season Score",
			"Race Prizes"
	};
	
	private ArrayList<ScorePlate> results;
	private UniversalClock clock;
	private GameData info;
	private boolean nextScreen;
	private int page;
	private int numberOfPages;
	
	/**
	 * One row of the list in finishing order; position is 1-based.
	 */
	private static class ScorePlate {
		int position;
		int key;
		int raceScore;
		int seasonScore;
		double time;
	}
	
	public GS_RaceResults(GameData ginfo, UniversalClock clock) {
		super(ginfo, 0f);
		this.clock = clock;
		info = ginfo;
	}
	
	@Override
	public void initialize() {
		super.initialize();
		// Computes the race results from the clock before the loop below reads racers by time and
		// score.
		info.computeRaceResults(clock);
		results = new ArrayList<>();
		for(int i = 0; i < info.getGridSize(); i++) {
			ScorePlate p = new ScorePlate();
			int k = info.getKeyByTime(i);
			p.key = k;
			p.position = i + 1;
			// Points come from RACE_SCORES by finishing index; places past the end of the table
			// score 0.
			p.raceScore = i < Globals.RACE_SCORES.length? Globals.RACE_SCORES[i] : 0;
			p.seasonScore = info.getRacerScore(k);
			p.time = clock.getFinalRaceTimes().get(k);
			results.add(p);
		}
		// Only grand prix shows all four pages; other modes stay on PAGE_TIMES.
		numberOfPages = info.gameModeIs(GameData.MODE_GRANDPRIX)? 4 : 1;
		setAllowScrolling(true);
		// Lets the top row move far enough for the last row to show, so 20 racers give a limit of
		// 10.
		setScrollLimit(results.size() - SCREEN_SIZE);
		boolean victory = clock.getPlayerPosition(0) == 0;
		// The car-used achievement needs a grid of at least 20, a race outside grand prix mode, a
		// difficulty above the lowest and first place for player 0.
		if(info.getGridSize() >= 20 && !info.gameModeIs(GameData.MODE_GRANDPRIX) 
				&& info.getGameDifficulty() > 0 && victory) info.getAchievements().addCarUsed(
						info.getCarModel(1));
		if(info.getLaps() >= 5) {
			Steam s = Game.getSteam();
			// Leaderboards are named by track name with whitespace removed. The score is the
			// player's elapsed time in thousandths, so 83.4567 becomes 83456.
			s.uploadScore(s.getLeaderboardId(TrackLoader
					.getTrackName(info.getCurrentTrack()).replaceAll("\\s+", "")), 
					(int)(clock.getPlayerElapsedTime(0)*1000d));
		}
		startMusic();
		Curtains.open();
	}
	
	@Override
	protected void inputEvent(int key, boolean pressed) {
		if(!pressed) return;
		boolean exitScreen = false;
		// With several pages key 1 cycles 0, 1, 2, 3, 0; with one page it leaves at once, without
		// the wait check that key 2 has.
		if(key == 1) {
			if(numberOfPages > 1) {
				SoundPlayer.playSound(2);
				page = (page + 1)%numberOfPages;
			} else {
				exitScreen = true;
			}
		} else if(key == 2 && isWaitOver()) {
			exitScreen = true;
		}
		if(exitScreen) {
			SoundPlayer.playSound(0);
			nextScreen = true;
			stopMusic();
			Curtains.close();
		}
	}
	
	@Override
	public void handleInput(int input) {
		getInputEvents(input);
		// Input events are handled first; flag 128 then scrolls by -1 and flag 64 by +1.
		if(Controls.isPressed(input, 128)) scroll(-1);
		else if(Controls.isPressed(input, 64)) scroll(1);
	}
	
	@Override
	public void update(float dt) {
		super.update(dt);
		if(nextScreen && Curtains.isClosed()) Game.setState(new GS_Trophies(clock, info));
	}

	@Override
	public void draw(float alpha) {
		drawBackground();
		drawTitle(PAGE_NAMES[page], 1f);
		if(isWaitOver()) {
			if(info.gameModeIs(GameData.MODE_GRANDPRIX)) GS_MainMenu.drawButtonPrompts("Change View", 
					"Continue", true, true);
			else GS_MainMenu.drawButtonPrompts("Continue", null, true, true);
		}
		int key, index = 0;
		String rightSide;
		// Draws at most SCREEN_SIZE rows from the scroll offset; index counts on-screen rows from
		// 0 while i is the list index.
		for(int i = getScroll(); i < getScroll() + SCREEN_SIZE && i < results.size(); i++) {
			switch(page) {
				case PAGE_TIMES:
					key = results.get(i).key;
					rightSide = FormatUtils.formatTime(results.get(i).time);
					break;
				case PAGE_RACESCORE:
					key = results.get(i).key;
					rightSide = "+" + (i < Globals.RACE_SCORES.length? Globals.RACE_SCORES[i] : 0) 
							+ " pts";
					break;
				case PAGE_SEASONSCORE:
					// The season page reorders rows by season score instead of finishing order, so
					// row i shows the i-th best season total.
					key = info.getKeyByScore(i);
					rightSide = info.getRacerScore(key) + " pts";
					break;
				case PAGE_PRIZES:
					key = results.get(i).key;
					rightSide = "$" + info.getRacePrize(info.getRaceNumber(), i);
					break;
				default:
					key = 0;
					rightSide = "";
			}
			drawFullLine(index++, info.getCarModel(key), info.getCarColor(key), 
					(i + 1) + ". " + info.getRacerName(key), rightSide, info.isAPlayer(key), 1f);
		}
	}
}
