/*
 * Builds and shows the end-of-run summary for an arcade run from an ArcadeClock and GameData. The
 * constructor does all the work up front. It orders the rival icons and fills dataList with
 * label/value pairs in fixed row slots. It then computes the final score. When the run reached the
 * distance limit, it also records achievements, saves, and uploads the score to a leaderboard
 * picked by difficulty. draw only replays that prepared data, while inputEvent and update close
 * the curtains and move to the main menu once they are shut.
 */
package com.pridalor.slipstream.states.results;

import com.pridalor.slipstream.core.Assets;
import com.pridalor.slipstream.core.Canvas;
import com.pridalor.slipstream.core.Game;
import com.pridalor.slipstream.core.Globals;
import com.pridalor.slipstream.core.Settings;
import com.pridalor.slipstream.gameobjects.clocks.ArcadeClock;
import com.pridalor.slipstream.gameobjects.databases.Characters;
import com.pridalor.slipstream.gameobjects.gamedata.GameData;
import com.pridalor.slipstream.states.menus.GS_MainMenu;
import com.pridalor.slipstream.utils.Curtains;
import com.pridalor.slipstream.utils.FormatUtils;
import com.pridalor.slipstream.utils.steam.Steam;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

public class GS_ArcadeResults extends GS_ResultsScreen {

	/**
	 * Set once the player confirms; it blocks further input and lets update switch state when the
	 * curtains are closed.
	 */
	private boolean nextScreen;
	private ArcadeClock clock;
	private GameData info;
	/**
	 * Flat list of alternating label and value strings; pair i is drawn as row i, and blank pairs
	 * reserve a row without drawing anything.
	 */
	private LinkedList<String> dataList;
	/**
	 * Maps a rival's character picture index to whether that rival was defeated, kept in insertion
	 * order, which is the order drawRivals draws them in.
	 */
	private LinkedHashMap<Integer, Boolean> rivals;
	
	
	public GS_ArcadeResults(ArcadeClock clock, GameData info) {
		super(info, 0f);
		this.clock = clock;
		this.info = info;
		// A run counts as completed only when its distance reached the grand tour limit; this
		// gates the route number, the record update and the leaderboard upload.
		boolean completed = clock.getStats().totalDistance >= Globals.GRANDTOUR_Z_LIMIT;
		Characters c = new Characters();
		rivals = new LinkedHashMap<>();
		// Reverses the list getRivalResults returns before the loop, so rivals are inserted, and
		// later drawn, in reversed order. Because the map is keyed by picture, two rivals sharing
		// a picture would keep one slot holding the later result.
		Collections.reverse(clock.getRivalResults());
		int rivalsDefeated = 0;
		for(ArcadeClock.RivalResult r : clock.getRivalResults()) {
			rivals.put(c.get(r.id).picture, r.result);
			rivalsDefeated += r.result ? 1 : 0;
		}
		dataList = new LinkedList<>();
		double totalTime = 0;
		for(Map.Entry<String, Double> e : clock.getStages().entrySet()) {
			addInfo(e.getKey(), FormatUtils.formatTime(e.getValue()));
			totalTime += e.getValue();
		}
		int finalScore = computeScore(clock);
		boolean metric = Settings.get(Settings.Key.UNITS) == 0;
		// Pads the stage rows to five so Total Time lands on row 5 when there are up to five
		// stages; five or more stages give a count of zero or less and add nothing. The seven
		// blanks after it put Difficulty on row 13.
		addBlanks(5 - clock.getStages().size());
		addInfo("Total Time", FormatUtils.formatTime(totalTime));
		addBlanks(7);
		addInfo("Difficulty", Globals.DIFFICULTY_NAMES[info.getGameDifficulty()]);
		// Shows the fork count plus one as the route number, so 2 fork choices give " #3";
		// unfinished runs show " #??".
		addInfo("Route", Globals.ROUTE_NAMES[info.getRoute()] + (completed ? " #" + (clock.getForkChoices() + 1) : " #??"));
		addInfo("Distance Traveled", FormatUtils.formatDistance(clock.getStats().totalDistance, metric));
		addInfo("Remaining Time", FormatUtils.formatSeconds(clock.getRemainingTime()));
		addInfo("Average Speed", FormatUtils.formatSpeed(clock.getAverageSpeed(), metric));
		addInfo("Longest Drift", FormatUtils.formatSeconds(clock.getStats().longestDrift));
		addInfo("Longest Slipstream", FormatUtils.formatSeconds(clock.getStats().longestSlipstream));
		addInfo("Rivals Defeated", rivalsDefeated);
		addInfo("Cars Passed", clock.getStats().passes);
		addInfo("Car Collisions", clock.getStats().totalCarCollisions);
		addInfo("Scenery Collisions", clock.getStats().totalSceneryCollisions);
		addInfo("Crashes", clock.getStats().totalCrashes);
		addInfo("FINAL SCORE", finalScore);
		if(completed) {
			addDataToRecord();
			Steam s = Game.getSteam();
			int leaderboardId;
			// Difficulty 0 and 1 have their own boards; every other value uploads to the hard
			// board.
			if(info.getGameDifficulty() == 0) {
				leaderboardId = s.getLeaderboardId("ArcadeEasy");
			} else if(info.getGameDifficulty() == 1) {
				leaderboardId = s.getLeaderboardId("ArcadeNormal");
			} else {
				leaderboardId = s.getLeaderboardId("ArcadeHard");
			}
			s.uploadScore(leaderboardId, finalScore);
		}
	}
	
	private void addDataToRecord() {
		// Achievements are only updated above the lowest difficulty, but the game data is saved at
		// every difficulty.
		if(info.getGameDifficulty() > 0) {
			GameData.Achievements record = info.getAchievements();
			for(int i : clock.getVisitedTracks()) {
				record.addVisitedTrack(i);
			}
			// The second argument is true only when the clock reports exactly five rivals
			// defeated.
			record.addExit(clock.getExitChosen(), clock.getRivalsDefeated() == 5);
			record.addRoute(clock.getForkChoices());
			for(ArcadeClock.RivalResult r : clock.getRivalResults()) {
				if(r.result) record.addRivalDefeated(r.id);
			}
		}
		info.save();
	}
	
	/**
	 * Sums weighted run stats minus collision penalties, clamped so the result is never negative.
	 * Example: distance 10000, remaining time 2.5 (125000), 3 rivals beaten (1500000), 20 passes
	 * (20000), longest slipstream 4 (100000), 2 car collisions (-10000) and 1 scenery collision
	 * (-10000) give 1735000.
	 */
	private int computeScore(ArcadeClock clock) {
		int r = 0;
		r += (int) clock.getStats().totalDistance;//1++
		r += (int) (clock.getRemainingTime() * 50d * 1000d);//50++
		for(ArcadeClock.RivalResult rr : clock.getRivalResults()) r += rr.result? 500000 : 0;//500k++
		r += clock.getStats().passes * 1000;//1k++
		r += (int) (clock.getStats().longestSlipstream * 25d * 1000d);//25++
		r -= clock.getStats().totalCarCollisions * 5000;//--5k
		r -= clock.getStats().totalSceneryCollisions * 10000;//--10k
		r -= clock.getStats().totalCrashes * 50000;//--50k
		return Math.max(0, r);
	}
	
	private void addInfo(Object label, Object value) {
		dataList.add(String.valueOf(label));
		dataList.add(String.valueOf(value));
	}
	
	private void addBlanks(int number) {
		for(int i = 0; i < number; i++) {
			addInfo("", "");
		}
	}
	
	@Override
	public void initialize() {
		super.initialize();
		startMusic();
		Curtains.open();
	}

	@Override
	public void handleInput(int input) {
		getInputEvents(input);
	}
	
	@Override
	protected void inputEvent(int key, boolean pressed) {
		// Ignores key releases, and any press once the exit has started, so the curtains are
		// closed only once.
		if(!pressed || nextScreen) return;
		// Key 1 only works after the base class wait has passed.
		if(key == 1 && isWaitOver()) {
			stopMusic();
			Curtains.close();
			nextScreen = true;
		}
	}

	@Override
	public void update(float dt) {
		super.update(dt);
		// The state change waits until the curtains have fully closed. GS_Trophies takes only a
		// UniversalClock, so the run's records (saved above) go straight back to the main menu.
		if(nextScreen && Curtains.isClosed()) Game.setState(new GS_MainMenu(info.getFilename()));
	}

	@Override
	public void draw(float alpha) {
		super.draw(alpha);
		drawBackground();
		drawTitle("RESULTS", 1f);
		if(isWaitOver()) GS_MainMenu.drawButtonPrompts("Continue", null, true, true);
		drawRivals();
		final int m = 4;
		// The car animation frame advances once every six frames.
		drawCar(info.getPlayerCarModel(0), info.getPlayerCarColor(0), getFrameCount() / 6, 120 - 48 - m, 57 - 24 - m, 96, 48, true, m);
		for(int i = 0; i < dataList.size()/2; i++) {
			// Rows with an empty label are the padding from addBlanks and are skipped, leaving
			// their slot empty.
			if(!dataList.get(i*2).equals("")) drawHalfPlate(dataList.get(i*2), dataList.get(i*2+1), i);
		}
	}
	
	private void drawRivals() {
		int y = 94;
		int size = 32;
		int spacing = 4;
		int index = 0;
		// Start x is 120 - 72 - 18 = 30, so five 32-pixel icons at a 36-pixel step (30, 66, 102,
		// 138, 174) are centred on x 120 when the trailing spacing is counted.
		int x = 120 - (size + spacing)*2 - (size + spacing)/2;
		for(Map.Entry<Integer, Boolean> e : rivals.entrySet()) {
			// Defeated rivals are drawn grey and desaturated, then overlaid with an x mark at
			// normal colour and shader.
			if(e.getValue()) {
				// The OR gives 0x888888FF, mid grey at full alpha.
				Canvas.setColor(0x88888800 | 0xFF);
				Canvas.setShader(Canvas.ShaderType.DESATURATE);
			} else {
				Canvas.setColor(0xFFFFFFFF);
				Canvas.setShader(Canvas.ShaderType.PASSTHROUGH);
			}
			Canvas.draw(Assets.characters[e.getKey()], x + (size + spacing)*index, y, size, size);
			if(e.getValue()) {
				Canvas.setColor(0xFFFFFFFF);
				Canvas.resetToGlobalShader();
				Canvas.draw(Assets.x_mark, x + (size + spacing)*index, y);
			}
			index++;
		}
		// Restores colour and shader so later draws are not tinted or desaturated by the last
		// icon.
		Canvas.setColor(0xFFFFFFFF);
		Canvas.resetToGlobalShader();
	}
}
