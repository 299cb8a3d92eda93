/*
 * Shows the end of a grand prix cup: a victory animation if a player leads the season scores, then
 * a table of per-race finishes, season stats and the top five racers. Screen flow is a small state
 * machine over State, with t as the 0 to 1 progress of the current state, advanced in update by
 * that state's TIMERS entry. VICTORY moves to TRANSITION on key 1. TRANSITION cross-fades and then
 * moves to CUPDATA on its own. Key 1 in CUPDATA closes the curtains, after which update hands over
 * to GS_Trophies.
 */
package com.pridalor.slipstream.states.results;

import com.pridalor.slipstream.core.Assets;
import com.pridalor.slipstream.core.Canvas;
import com.pridalor.slipstream.core.Game;
import com.pridalor.slipstream.core.Globals;
import com.pridalor.slipstream.core.Tween;
import com.pridalor.slipstream.gameobjects.gamedata.GameData;
import com.pridalor.slipstream.states.menus.GS_MainMenu;
import com.pridalor.slipstream.states.menus.GS_Trophies;
import com.pridalor.slipstream.utils.Curtains;
import com.pridalor.slipstream.utils.FormatUtils;
import com.pridalor.slipstream.utils.TextDraw;
import com.pridalor.slipstream.utils.audio.MusicPlayer;
import com.pridalor.slipstream.utils.audio.SoundPlayer;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.TextureRegion;

import java.util.LinkedList;

public class GS_CupResults extends GS_ResultsScreen {
	
	/**
	 * Indexed by State ordinal, so the entries must stay in enum order: VICTORY 5, TRANSITION 2,
	 * CUPDATA 3.
	 */
	public static final float[] TIMERS = {5, 2, 3}; //Timers for each stage
	/**
	 * Indexed by grand prix id. toHexString drops leading zeros, so the second and third entries
	 * give seven digits for the colour tag.
	 */
	public static final int[] CUP_COLORS = {0xDD0F38FF, 0x065FDBFF, 0x0FDDB0FF, 0xD9FCF1FF};
	
	/**
	 * Declaration order matters because update indexes TIMERS with ordinal().
	 */
	private enum State {
		VICTORY, TRANSITION, CUPDATA
	}
	
	/**
	 * Progress through the current state, 0 on entry and clamped to 1; key 1 does nothing until it
	 * reaches 1.
	 */
	private float t;
	private GameData info;
	private LinkedList<String> cupData;
	private boolean nextScreen;
	/**
	 * Passed to GS_Trophies so it knows whether the whole game was just won.
	 */
	private boolean gameFinished;
	private State state;
	
	public GS_CupResults(GameData info) {
		super(info, 0f);
		this.info = info;
	}
	
	/**
	 * Builds a results screen on a fresh GameData that is set up here, with grand prix 2 started
	 * and the first player's starting money, rather than on data carried over from races.
	 */
	public GS_CupResults() {
		this(new GameData());
		info.setGameMode(128);
		info.clearCurrentMode(1);
		info.setRaceInfo(20, 5000, 5);
		info.startGrandPrix(2);
		info.changeMoney(0, Globals.START_MONEY[0]);
	}
	
	@Override
	public void initialize() {
		super.initialize();
		cupData = new LinkedList<>();
		// Victory means the racer first in season score order is a player.
		boolean victory = info.isAPlayer(info.getKeyByScore(0));
		int racesWon = 0;
		double totalTime = 0d;
		for(GameData.PlayerResult r : info.getPlayerResults(0)) {
			// Positions are zero-based, so position 0 shows as "1st - " followed by the formatted
			// time.
			addInfo(r.trackName, (r.position + 1) + FormatUtils.getOrdinal(r.position + 1) + " - " + FormatUtils.formatTime(r.time));
			totalTime += r.time;
			if(r.position == 0) racesWon++;
		}
		addInfo("TOTAL TIME", FormatUtils.formatTime(totalTime));
		// Pads the race rows against the first cup's race count minus one; a zero or negative
		// count adds nothing, and the fixed eight blanks then push the stats further down.
		addBlanks(Globals.CUPS[0].length - info.getPlayerResults(0).size() - 1);
		addBlanks(8);
		addInfo("Difficulty", Globals.DIFFICULTY_NAMES[info.getGameDifficulty()]);
		addInfo("Final Score", info.getRacerScore(1));
		addInfo("Races Won", racesWon);
		addInfo("Money Earned", "$" + info.getTotalEarnings(0));
		// Spending is derived rather than stored: earnings of 12000 with 3000 still held give
		// $9000.
		addInfo("Money Spent", "$" + (info.getTotalEarnings(0) - info.getMoney(0)));
		addBlanks(1);
		addInfo("TOP 5 RACERS", "");
		for(int i = 0; i < 5; i++) {
			// Index i is the rank in season score order, giving the top five.
			int k = info.getKeyByScore(i);
			addInfo((i + 1) + FormatUtils.getOrdinal(i + 1) + " - " + info.getRacerName(k), info.getRacerScore(k));
		}
		// Cup achievements are recorded and saved only on a win above the lowest difficulty.
		if(victory && info.getGameDifficulty() > 0) {
			// Counts as winning every race when the number of first places equals the race count
			// of the first cup entry.
			boolean wonAllRaces = racesWon == Globals.CUPS[0].length;
			info.getAchievements().addCup(info.getGrandPrixId(), wonAllRaces);
			info.save();
		}
		if(victory) setState(State.VICTORY);
		else setState(State.CUPDATA);
		// Only winning the last grand prix marks the game as finished.
		gameFinished = info.getGrandPrixId() == Globals.LAST_CUP && victory;
		startMusic(MusicPlayer.SONG_ROMANCE);
		Curtains.open();
	}
	
	/**
	 * Every state change resets t so the new state's timer starts from zero; the switch only has a
	 * default branch.
	 */
	private void setState(State st) {
		t = 0;
		switch(st) {
			default:
				state = st;
		}
	}
	
	private void addInfo(Object label, Object value) {
		cupData.add(String.valueOf(label));
		cupData.add(String.valueOf(value));
	}
	
	private void addBlanks(int number) {
		for(int i = 0; i < number; i++) {
			addInfo("", "");
		}
	}
	
	@Override
	public void handleInput(int input) {
		getInputEvents(input);
	}
	
	@Override
	protected void inputEvent(int key, boolean pressed) {
		if(!pressed) return;
		// Key 1 acts only after the current state's timer has run out.
		if(key == 1 && t >= 1) {
			switch(state) {
				case CUPDATA:
					SoundPlayer.playSound(0);
					Curtains.close();
					MusicPlayer.fadeOut();
					nextScreen = true;
					break;
				case VICTORY:
					// From the victory screen key 1 starts the cross-fade rather than leaving.
					SoundPlayer.playSound(19);
					setState(State.TRANSITION);
					break;
				default:
					break;
			}
		}
	}
	
	@Override
	public void update(float dt) {
		super.update(dt);
		// Normalises time by the state's duration: with a TIMERS value of 5, a dt of 0.1 adds
		// 0.02, so t reaches 1 after 50 such updates.
		t += dt/TIMERS[state.ordinal()];
		if(t >= 1) {
			t = 1;
			// TRANSITION is the only state that ends on its own; the others wait at t = 1 for
			// input.
			if(state == State.TRANSITION) setState(State.CUPDATA);
		}
		if(nextScreen && Curtains.isClosed()) Game.setState(new GS_Trophies(info, true, gameFinished));
	}
	
	@Override
	public void draw(float alpha) {
		drawBackground();
		drawGrid(0.25f);
		switch(state) {
			case VICTORY:
				drawVictoryScreen(alpha, t);
				break;
			case CUPDATA:
				drawCupData(alpha, 1f);
				break;
			case TRANSITION:
				// The victory scene is drawn over the cup data with tick 1 - t, so its tweens run
				// backward as t rises.
				drawCupData(alpha, t);
				drawVictoryScreen(alpha, 1f - t);
				break;
			default:
				break;
		}
	}
	
	/**
	 * Draws elements spaced evenly in phase around a ring, with a depth pz between 1 and 3
	 * dividing position and size, so nearer elements look bigger. Only elements whose depth
	 * matches front are drawn (pz below 1.5 counts as front). Calling it with false and then true
	 * lets other drawing sit between the back and front halves. Example: element 0 at t 0 has px =
	 * radius, py 0 and pz 2, so it is a back element drawn at half size, centred radius/2 right of
	 * x.
	 */
	public static void drawVortex(TextureRegion img, int color, float x, float y, float t, int elements, float radius, float amplitude, boolean front) {
		int imgWidth = img.getRegionWidth();
		int imgHeight = img.getRegionHeight();
		Canvas.setColor(color);
		for(int i = 0; i < elements; i++) {
			float px = (float) (Math.cos(2*Math.PI*(t + i/(float) elements))*radius);
			// The vertical bob runs at twice the ring's rate in element phase and four times in t,
			// so gems wobble as they circle.
			float py = (float) (Math.sin(4*Math.PI*(2*t + i/(float) elements))*amplitude);
			float pz = (float) (Math.sin(2*Math.PI*(t + i/(float) elements)) + 2);
			if((pz < 1.5) == front) {
				Canvas.draw(img, x + (px - imgWidth/2)/pz, y + (py - imgHeight/2)/pz, imgWidth/pz, imgHeight/pz);
			}
		}
		Canvas.setColor(0xFFFFFFFF);
	}
	
	private void drawVictoryScreen(float alpha, float tick) {
		float circleSize = 270;
		int gemNumber = 7;
		int gemAmplitude = 32;
		int gemRadius = 192;
		float gemTime = Game.getGlobalTime()/8;
		// Additive blending makes the glow circle and back gems brighten whatever is behind them.
		Canvas.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE);
		Canvas.setColor(Canvas.rgba8888(0xF73F02FF, 
				Tween.linear(0, 0.25, tick)));
		Canvas.draw(Assets.menu_circle, 240 - circleSize/2, 135 - circleSize/2 + Tween.quadOut(64, 0, tick), 
				circleSize, circleSize);
		// Back half of the vortex. The gem image cycles through four frames, changing every eight
		// frames. Radius and amplitude shrink from 640 and 256 to their final values as tick goes
		// from 0 to 1.
		drawVortex(Assets.gems[info.getGrandPrixId()][(getFrameCount() / 8) % 4], Color.rgba8888(1, 1, 1, 
				Tween.quadOut(0, 1, tick)), 240, 135, gemTime, gemNumber, Tween.quadOut(640, gemRadius, tick), 
				Tween.quadOut(256, gemAmplitude, tick), false);
		Canvas.resetBlending();
		Canvas.setColor(1, 1, 1, Tween.quadOut(0, 1, tick));
		Canvas.draw(Assets.victory, 240 - Assets.victory.getWidth()/2, 0 + Tween.quadOut(-64, 0, tick));
		Canvas.setColor(0x11121899);
		// The banner width reaches 256 when tick is 0.5, twice as fast as the other tweens.
		float quadWidth = Tween.quadOut(0, 256, Math.min(tick*2, 1));
		Canvas.draw(Assets.blank, 240 - quadWidth/2, 16, quadWidth, 32);
		// The cup name is wrapped in a colour tag built from CUP_COLORS, and the empty tag after
		// it ends the colour.
		TextDraw.draw("You won the [#" + Integer.toHexString(CUP_COLORS[info.getGrandPrixId()]) + "]" + 
				Globals.CUP_NAMES[info.getGrandPrixId()] + "[]", 240f, 32f, 2, 0xFFFFFFFF, 
				Tween.quadOut(0, 1, Math.min(tick*2, 1)), 1f, 1, 1, false);
		// The front half is drawn last, again additively, so it passes over the banner and text.
		Canvas.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE);
		drawVortex(Assets.gems[info.getGrandPrixId()][(getFrameCount() / 8) % 4], Color.rgba8888(1, 1, 1, 
				Tween.quadOut(0, 1, tick)), 240, 135, gemTime, gemNumber, Tween.quadOut(640, gemRadius, tick), 
				Tween.quadOut(256, gemAmplitude, tick), true);
		Canvas.resetBlending();
		Canvas.setColor(0xFFFFFFFF);
	}
	
	private void drawCupData(float alpha, float tick) {
		for(int i = 0; i < cupData.size()/2; i++) {
			// Unlike the arcade screen, a row is drawn when either its label or its value is
			// non-empty, so a row with only a value still shows.
			if(!cupData.get(i*2).equals("") || !cupData.get(i*2+1).equals("")) {
				drawHalfPlate(cupData.get(i*2), cupData.get(i*2+1), i);
			}
		}
		// The zero-based season position becomes a 1-based rank, shown in a 64x32 box whose x 88
		// to 152 is centred on 120 and y 19 to 51 on dp 35.
		int sp = info.getSeasonPosition(1) + 1;
		int dp = 35;
		Canvas.setColor(0x11121899);
		Canvas.draw(Assets.blank, 88, dp - 16, 64, 32);
		Canvas.setColor(0xFFFFFFFF);
		TextDraw.draw(sp + FormatUtils.getOrdinal(sp), 120, dp, 2, 0xFFFFFFFF, 1f, 1, 1, false);
		final int m = 4;
		drawCar(info.getPlayerCarModel(0), info.getPlayerCarColor(0), getFrameCount() / 6, 120 - 48 - m, 99 - 24 - m, 96, 48, true, m);
		drawTitle(Globals.CUP_NAMES[info.getGrandPrixId()].toUpperCase() + " - RESULTS", 1f);
		// The Continue prompt appears only once the t field has reached 1.
		if(t >= 1) GS_MainMenu.drawButtonPrompts("Continue", null, true, true);
	}

}
