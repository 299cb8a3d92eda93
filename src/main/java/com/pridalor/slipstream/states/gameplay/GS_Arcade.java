/*
 * Runs single-player arcade gameplay as a state machine driven by update. State 1 waits for the
 * curtains to open, 2 plays an intro that lowers the camera, 4 counts down, 8 is the timed race
 * and 64 is the outro before the results screen. setState builds the clock, HUD and traffic on
 * entering state 1, and worldUpdate, draw and the clock callbacks rely on them existing. Each
 * world tick advances the base gameplay first, then traffic, clock and HUD. The clock reports
 * stage changes, fork entry and track choices back through the listener methods, which swap
 * backgrounds, flags, signs and traffic density.
 */
package com.pridalor.slipstream.states.gameplay;

import com.pridalor.slipstream.core.Assets;
import com.pridalor.slipstream.core.Canvas;
import com.pridalor.slipstream.core.Game;
import com.pridalor.slipstream.core.Globals;
import com.pridalor.slipstream.core.Tween;
import com.pridalor.slipstream.gameobjects.Traffic;
import com.pridalor.slipstream.gameobjects.cars.PlayerCar;
import com.pridalor.slipstream.gameobjects.clocks.ArcadeClock;
import com.pridalor.slipstream.gameobjects.gamedata.GameData;
import com.pridalor.slipstream.gameobjects.hud.ArcadeHUD;
import com.pridalor.slipstream.states.menus.GS_Menu;
import com.pridalor.slipstream.states.results.GS_ArcadeResults;
import com.pridalor.slipstream.utils.Curtains;
import com.pridalor.slipstream.utils.audio.MusicPlayer;
import com.pridalor.slipstream.utils.audio.SoundPlayer;

// single player arcade mode
public class GS_Arcade extends GS_Gameplay implements ArcadeClock.ArcadeListener {

	//for debugging purposes
	private static final float DEBUG_MULTIPLIER = 1;
	
	//timing for each state
	private static final float INTRO_TIME = 8 * DEBUG_MULTIPLIER;
	/**
	 * Phase lengths passed to setTickTime; update treats getTick() reaching 1 as the end of a
	 * phase.
	 */
	private static final float COUNTDOWN_TIME = 3 * DEBUG_MULTIPLIER;
	private static final float GO_TIME = 2 * DEBUG_MULTIPLIER;
	private static final float OUTRO_TIME = 4 * DEBUG_MULTIPLIER;
	
	//camera starting height and fov
	private static final int START_HEIGHT = 300;
	private static final int START_FOV = 30;
	
	private Traffic traffic;
	private ArcadeClock clock;
	private ArcadeHUD hud;
	private PlayerCar player;
	
	public GS_Arcade(int[] tracks, GameData info) {
		// The last argument is true only when the route is 1.
		super(info, tracks, true, false, info.getRoute() == 1);
	}
	
	// set state and do transitions
	@Override
	protected void setState(int newState) {
		// The old state is captured before super.setState so the first switch reacts to the state
		// being left. Leaving 4 starts the clock, unlocks the player and sets GO_TIME, which state
		// 8 uses to time the go graphic.
		int leavingState = getState();
		super.setState(newState);
		switch(leavingState) {
			case 4: {
				clock.setRunning(true);
				player.setLocked(false);
				MusicPlayer.play();
				setTickTime(GO_TIME);
			} break;
			default: break;
		}
		switch(getState()) {
			case 1: {
				// Construction order matters: the clock needs the player, the HUD needs the clock,
				// and traffic needs both before its cars are added to the road.
				player = players[0];
				clock = new ArcadeClock(player, road, info);
				clock.setListener(this);
				player.setStatsListener(clock.getStats());
				hud = new ArcadeHUD(player, road, clock);
				// The starting traffic limit is the first column of the difficulty's row.
				traffic = new Traffic(Globals.TRAFFIC_LIMITS[info.getGameDifficulty()][0], info, player, road, clock, hud);
				road.addCars(traffic.getCars());
				MusicPlayer.stop(false);
				MusicPlayer.clearPlaylist();
				MusicPlayer.addToList(MusicPlayer.SONG_STREET_SOUNDS);
				MusicPlayer.play();
				setPOV(0, player);
				// Road.draw adds DEFAULT_CAM_HEIGHT to the offset.
				setCameraOffset(0, 0, START_HEIGHT - Globals.DEFAULT_CAM_HEIGHT, 0);
			} break;
			case 2: {
				setTickTime(INTRO_TIME);
				MusicPlayer.clearPlaylist();
				MusicPlayer.buildGamePlaylist();
				refreshPlaylist();
			} break;
			case 4: {
				// GS_Gameplay already queues the beeps at 0, 1 and 2 seconds and the final sound at
				// 3.
				setTickTime(COUNTDOWN_TIME);
				player.setEngine(true);
			} break;
			case 64: {
				setTickTime(OUTRO_TIME);
				player.setFinished(true);
				clock.finish();
				MusicPlayer.fadeOut();
				SoundPlayer.stopSound();
				SoundPlayer.playSound(16);
			} break;
			default: break;
		}
	}
	
	//extended update for traffic and other arcade elements
	@Override
	protected void worldUpdate(float dt) {
		super.worldUpdate(dt);
		traffic.update(dt);
		clock.update(dt);
		hud.update(dt);
	}
	
	//state update
	@Override
	public void update(float dt) {
		updatePause(dt);
		switch (getState()) {
			case 1: {
				if(!Curtains.isClosed()) setState(2);
			} break; 
			
			case 2: {
				advanceTick(dt);
				worldUpdate(dt);
				//lower the camera; the road keeps the player's fov
				setCameraOffset(0, 0, (long) Tween.quadOut(START_HEIGHT, 100, getTick()) - Globals.DEFAULT_CAM_HEIGHT, 0);
				if(getTick() >= 1) setState(4);
			} break; 
			
			case 4: {
				advanceTick(dt);
				worldUpdate(dt);
				if(getTick() >= 1) setState(8);
			} break; 
			
			case 8: {
				advanceTick(dt);
				worldUpdate(dt);
				// The race ends when the clock runs out or the player passes the Z limit.
				if(clock.getRemainingTime() < 0 || player.getZ() >= Globals.GRANDTOUR_Z_LIMIT) {
					setState(64);
				}
			} break; 
			
			case 64: {
				advanceTick(dt);
				worldUpdate(dt);
				//ending animation
				setCameraOffset(0, 0, (long) Tween.quadIn(100, START_HEIGHT, getTick()) - Globals.DEFAULT_CAM_HEIGHT, 0);
				// The next-screen check stops the curtains being closed again on later frames.
				if(getTick() >= 1 && getNextScreen() == 0) {
					Curtains.close(OUTRO_TIME);
					setNextScreen(16);
				}
			} break; 
		}
		// Screen changes are deferred until the curtains have fully closed.
		if(Curtains.isClosed() && getNextScreen() != 0) goToNextScreen();
	}
	
	//drawing
	@Override
	public void draw(float alpha) {
		super.draw(alpha);
		int f = Game.getFrameCount();
		//HUD
		hud.draw(alpha);
		//pause menu
		drawPause(alpha, f);
		//countdown
		if(stateIs(4)) {
			//3 2 1 go
			drawCountdown(getTick());
		} else if(stateIs(8)) {
			drawGo(getTick());
		} else if(stateIs(64)) {
			//white flash
			Canvas.setColor(1, 1, 1, getTick());
			// The white overlay's alpha follows the outro tick, so it fades in over OUTRO_TIME.
			Canvas.draw(Assets.blank, 0, 0, 480, 270);
			Canvas.setColor(-1);
		}
	}
	
	//new stage: sound, checkpoint, traffic and background
	@Override
	public void stageChanged(int stage) {
		SoundPlayer.playSound(11);
		hud.checkpoint();
		traffic.exitFork();
		// The limit moves from the difficulty's minimum towards its maximum at each stage's
		// midpoint. With 4 stages, stage 0 uses 0.125 of the way and stage 3 uses 0.875.
		traffic.setLimit(Math.round(Tween.linear(Globals.TRAFFIC_LIMITS[info.getGameDifficulty()][0], Globals.TRAFFIC_LIMITS[info.getGameDifficulty()][1], (stage + 0.5f) / road.getNumberOfStages())));
		bg.set(0, road.getBackground(road.getCarTrack(player)));
		// The pending background was just applied, so it is cleared.
		bg.setNext(0, null);
		setFlags(0, road.getFlags(road.getCarTrack(player)));
	}
	
	//set track and extra elements
	@Override
	public void nextTrackChosen(int nextTrack) {
		bg.setNext(0, road.getBackground(nextTrack));
		traffic.enterFork(player.getX() < 0);
		// The choice is recorded as 0 when the player is left of centre (x < 0) and 1 otherwise.
		clock.addForkChoice(player.getX() < 0? (byte) 0 : (byte) 1);
		hud.setShowSigns(false);
		setFlags(0, road.getFlags(nextTrack));
	}
	
	//fork signs; setNext loads the chosen background on demand
	@Override
	public void enterFork() {
		int left = road.findNextTrack(road.getCarTrack(player), false);
		int right = road.findNextTrack(road.getCarTrack(player), true);
		hud.setSignText(road.getName(left), road.getName(right));
		// Past the Z limit the sign text is still set but the signs stay hidden.
		if(player.getZ() < Globals.GRANDTOUR_Z_LIMIT) {
			hud.setShowSigns(true);
		}
	}
	
	//next screen
	@Override
	protected void goToNextScreen() {
		switch(getNextScreen()) {
			// Code 2 restarts with the same tracks, 16 shows results from this clock and 4 returns
			// to the menu. Any other code does nothing.
			case 2: Game.setState(new GS_Arcade(trackIndices, info)); break;
			case 16: Game.setState(new GS_ArcadeResults(clock, info)); break;
			case 4: Game.setState(new GS_Menu(info.getFilename())); break;
			default: break;
		}
	}
	
}
