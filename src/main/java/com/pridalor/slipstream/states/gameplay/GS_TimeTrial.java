/*
 * Runs a single-track time trial as a state machine in setState and update: setup, an intro camera
 * sweep with a start menu, a countdown, the timed run, and an outro that loops back to the menu.
 * While ghostActive is set, worldUpdate records the player's controller input into ghostRecorder
 * each step and drives a saved ghost car frame by frame. The clock calls back through lapCompleted
 * and raceFinished, which store times, save a new ghost and upload scores. Screen changes wait
 * until the curtains are closed.
 */
package com.pridalor.slipstream.states.gameplay;

import com.pridalor.slipstream.core.Assets;
import com.pridalor.slipstream.core.Canvas;
import com.pridalor.slipstream.core.Game;
import com.pridalor.slipstream.core.Globals;
import com.pridalor.slipstream.core.Tween;
import com.pridalor.slipstream.gameobjects.TrackLoader;
import com.pridalor.slipstream.gameobjects.cars.PlayerCar;
import com.pridalor.slipstream.gameobjects.clocks.ReplayGhost;
import com.pridalor.slipstream.gameobjects.clocks.UniversalClock;
import com.pridalor.slipstream.gameobjects.gamedata.GameData;
import com.pridalor.slipstream.gameobjects.hud.UniversalHUD;
import com.pridalor.slipstream.states.menus.GS_MainMenu;
import com.pridalor.slipstream.utils.Curtains;
import com.pridalor.slipstream.utils.FormatUtils;
import com.pridalor.slipstream.utils.TextDraw;
import com.pridalor.slipstream.utils.audio.MusicPlayer;
import com.pridalor.slipstream.utils.audio.SoundPlayer;
import com.pridalor.slipstream.utils.menu.MenuControl;
import com.pridalor.slipstream.utils.menu.MenuModel;
import com.pridalor.slipstream.utils.menu.MenuView;
import com.pridalor.slipstream.utils.steam.Steam;

import java.util.LinkedList;

public class GS_TimeTrial extends GS_Gameplay implements UniversalClock.PlayerClockListener {

	private static final int START_SEGMENT = -500;
	private static final int OPTION_START = 0;
	private static final int OPTION_ERASE_RECORDS = 1;
	private static final int OPTION_QUIT = 2;
	private static final float INTRO_TIME = 5.5f;
	private static final float OUTRO_TIME = 3.0f;
	
	private PlayerCar player, ghost;
	/**
	 * ghostRecorder captures the current attempt and is saved by raceFinished; ghostControl and
	 * ghost are only set while a saved ghost exists for the track.
	 */
	private ReplayGhost ghostRecorder, ghostControl;
	private LinkedList<String> trackInfo;
	private MenuModel timeTrialMenu;
	private MenuView timeTrialView;
	private MenuControl timeTrialControl;
	/**
	 * Camera Z from the previous and current update; draw interpolates between them with alpha so
	 * the intro sweep moves smoothly between updates.
	 */
	private float prevIntroCamera, introCamera;
	/**
	 * ghostActive gates recording and ghost playback in worldUpdate; startRun is set by the Start
	 * option and lets the intro state advance once the menu has closed.
	 */
	private boolean ghostActive, startRun;
	
	public GS_TimeTrial(GameData profile, int track) {
		super(profile, new int[] {track}, false, false, false);
	}
	
	@Override
	protected void setState(int st) {
		//Exit current state
		int leavingState = getState();
		super.setState(st);
		switch (leavingState) {
		case 2:
			clock.fullReset();
			break;
		// Leaving the countdown starts the clock and music and unlocks the ghost, so timing and
		// ghost playback begin together.
		case 4:
			clock.setRunning(true);
			if (ghost != null) ghost.setLocked(false);
			MusicPlayer.play();
			break;
		// Leaving 16 or 32 resumes the recording and playback that entering them paused.
		case 16:
		case 32:
			ghostActive = true;
			break;
		// Leaving the outro removes the ghost car and parks the player at the start, engine off
		// and locked, so entering state 2 can load the ghost just saved without a second ghost on
		// the road.
		case 64:
			unloadGhost();
			player.setPosition(0, 0);
			player.setEngine(false);
			player.setLocked(true);
			setGameplayFinished(0, false);
			break;
		}
		// Enter new state
		switch (getState()) {
		// Setup runs once: it binds the first player, registers for clock callbacks, creates the
		// recorder with the player's car model and color, and places the camera at -75000 for the
		// intro sweep.
		case 1:
			handler.initialize(false, false, false);
			player = players[0];
			clock.setPlayerListener(this);
			ghostRecorder = new ReplayGhost(info.getPlayerCarModel(0), info.getPlayerCarColor(0));
			setCameraOffset(0, 0, 95, -75000);
			setPOV(0, null);
			hud[0].setElements(UniversalHUD.TIME_TRIAL_ELEMENTS);
			trackInfo = new LinkedList<>();
			break;
		case 2:
			buildTimeTrialMenu(false);
			// Coming back from the outro passes tick time 0 instead of the 5.5-second intro, and
			// the music restart below is skipped on that path too.
			setTickTime(leavingState == 64 ? 0 : INTRO_TIME);
			startRun = false;
			ghostActive = false;
			loadGhost();
			// The recorder is cleared so each attempt records from an empty buffer.
			ghostRecorder.clear();
			introCamera = -75000f;
			prevIntroCamera = -75000f;
			if (leavingState != 64) {
				MusicPlayer.stop(true);
				MusicPlayer.clearPlaylist();
				MusicPlayer.addToList(MusicPlayer.SONG_GET_READY);
				MusicPlayer.play();
			}
			MusicPlayer.clearPlaylist();
			break;
		case 4:
			ghostActive = true;
			if (ghost != null) ghost.setEngine(true);
			hud[0].refreshBestTimes();
			break;
		case 16:
		case 32:
			ghostActive = false;
			break;
		case 64:
			clock.saveBestTimes();
			setTickTime(OUTRO_TIME);
			break;
		}
	}
	
	//Initializes the Time Trial menu and loads track information.
	private void buildTimeTrialMenu(boolean trackInfoOnly) {
		// With trackInfoOnly true, as after erasing records, the existing menu objects are kept
		// and only the four info strings are rebuilt.
		if (!trackInfoOnly) {
			timeTrialMenu = new MenuModel()
					.addEntry("Start")
					.addEntry("Erase Records")
					.addEntry("Quit");
			timeTrialView = new MenuView(timeTrialMenu, 240.0f, 103, 1, 12, 1);
			timeTrialControl = new MenuControl(timeTrialMenu);
			timeTrialControl.setActive(false);
		}
		// Track information
		trackInfo.clear();
		trackInfo.add(TrackLoader.getTrackName(trackIndices[0]));
		trackInfo.add(FormatUtils.formatTime(clock.getBestTrackTime(trackIndices[0])));
		trackInfo.add(FormatUtils.formatTime(clock.getBestLapTime(trackIndices[0])));
		trackInfo.add(ReplayGhost.ghostExists(trackIndices[0]) ? "Replay Ghost available."
				: "Replay Ghost not available.");
	}
	
	//Drawing routine for the track information panel.
	private void drawTrackInfo(float x, float y, float lerp) {
		final int font = 2;
		final int lineHeight = TextDraw.getLineHeight(font);
		// Best Time sits 40 px left and Best Lap 40 px right, each label one line below the
		// previous item with its value 10 px under it.
		TextDraw.draw(trackInfo.get(0), x, y, font, MenuView.PALETTE[3], lerp, 1.0f, 1, 2, false);
		TextDraw.draw("Best Time", x - 40.0f, y - lineHeight, 1, MenuView.PALETTE[3], 1.0f, lerp, 1, 2, false);
		TextDraw.draw(trackInfo.get(1), x - 40.0f, y - lineHeight - 10.0f, font, -1, 1.0f, lerp, 1, 2, false);
		TextDraw.draw("Best Lap", x + 40.0f, y - lineHeight * 2, 1, MenuView.PALETTE[3], 1.0f, lerp, 1, 2, false);
		TextDraw.draw(trackInfo.get(2), x + 40.0f, y - lineHeight * 2 - 10.0f, font, -1, 1.0f, lerp, 1, 2, false);
		TextDraw.draw(trackInfo.get(3), x, y - lineHeight * 3 - 10.0f, 1, MenuView.PALETTE[3], 1.0f, lerp, 1, 2, false);
	}
	
	//Loads the track's replay ghost car, if one exists.
	private void loadGhost() {
		// The saved recording's model and color choose the assets loaded into car slot 1 and the
		// three spec values for the ghost car.
		if (ReplayGhost.ghostExists(trackIndices[0])) {
			ghostControl = new ReplayGhost(0, 0);
			ghostControl.load(trackIndices[0]);
			Assets.loadPlayerCar(1, ghostControl.getModel(), ghostControl.getColor());
			ghost = new PlayerCar(road, 1, -1, PlayerCar.SPECS[ghostControl.getModel()][0], PlayerCar.SPECS[ghostControl.getModel()][1], PlayerCar.SPECS[ghostControl.getModel()][2]);
			ghost.setGhost(true);
			road.addCar(ghost);
		}
	}
	
	//Removes the ghost car from the simulation, so it can be reloaded
	private void unloadGhost() {
		// Without a loaded ghost this does nothing; otherwise both references are dropped so
		// loadGhost can add a fresh car.
		if (ghost != null) {
			ghostControl = null;
			road.removeCar(ghost);
			ghost = null;
		}
	}
	
	@Override
	public void handleInput(int input) {
		super.handleInput(input);
		// The control is created inactive and is switched on here by input 0 once the menu is
		// visible.
		if (timeTrialView != null && timeTrialView.isVisible()) {
			if (input == 0 && !timeTrialControl.isActive()) timeTrialControl.setActive(true);
			switch (timeTrialControl.handleInput(input)) {
			case 1:
				switch (timeTrialMenu.getIndex()) {
				case OPTION_START:
					// Start only hides the menu; update waits for its closing lerp to reach 0
					// before starting the countdown.
					startRun = true;
					timeTrialView.setVisible(false);
					timeTrialControl.setActive(false);
					break;
				case OPTION_ERASE_RECORDS:
					SoundPlayer.playSound(10);
					ReplayGhost.eraseGhost(trackIndices[0]);
					// The loaded ghost car is removed at once so the current intro stops showing
					// it.
					unloadGhost();
					// Erasing saves the reset times and refreshes the HUD and the info panel so
					// neither keeps showing the deleted records.
					clock.eraseBestTimes(trackIndices[0]);
					clock.saveBestTimes();
					hud[0].refreshBestTimes();
					buildTimeTrialMenu(true);
					break;
				case OPTION_QUIT:
					// Quit deactivates the menu so no further choice is taken while the curtains
					// close.
					timeTrialControl.setActive(false);
					setNextScreen(4);
					Curtains.close();
					break;
				}
				break;
			}
		}
	}

	@Override
	protected void worldUpdate(float dt) {
		super.worldUpdate(dt);
		timeTrialView.update(dt);
		// Each world step appends one controller state and advances the ghost one frame, keeping
		// recording and playback at the same step rate.
		if (ghostActive) {
			ghostRecorder.addToRecord(getControllerState(0));
			if (ghost != null) ghost.update(dt, ghostControl.getFrame());
		}
	}
	
	@Override
	public void update(float dt) {
		updatePause(dt); //Pause functionality
		switch (getState()) {
		case 1:
			if (!Curtains.isClosed()) setState(2);
			break;
		case 2:
			advanceTick(dt);
			worldUpdate(dt);
			prevIntroCamera = introCamera;
			// Eases from -75000 to a point BASELINE_FOV * 240 behind the player as the tick goes
			// from 0 to 1.
			introCamera = Tween.quadOut(-75000.0f, player.getZ() - ((Globals.BASELINE_FOV * 240.0f)), getTick());
			// The menu appears only when the intro tick is exactly 1.0 and no run has been
			// requested.
			if (getTick() == 1.0f && !timeTrialView.isVisible() && !startRun) timeTrialView.setVisible(true);
			if (timeTrialView.getLerp(1.0f) == 0.0f && startRun) {
				setState(4);
			}
			break;
		case 4:
			worldUpdate(dt);
			advanceTick(dt);
			// When the countdown tick reaches 1, the run state begins.
			if (getTick() >= 1.0f) setState(8);
			break;
		case 8:
			advanceTick(dt);
			worldUpdate(dt);
			break;
		case 64:
			advanceTick(dt);
			worldUpdate(dt);
			// If no screen change was requested, the outro ends by saving times and returning to
			// the menu for another attempt.
			if (getTick() >= 1.0f && getNextScreen() == 0) {
				MusicPlayer.stop(true);
				clock.saveBestTimes();
				setState(2);
			}
			break;
		}
		// Screen changes are deferred until the curtains report closed, so Quit's close animation
		// finishes first.
		if (Curtains.isClosed() && getNextScreen() != 0) goToNextScreen();
	}

	@Override
	public void draw(float alpha) {
		if (stateIs(2)) setCameraOffset(0, player.getX(), 95, (long) Tween.linear(prevIntroCamera, introCamera, alpha));
		super.draw(alpha);
		int frames = Game.getFrameCount();
		if (stateIs(2)) {
			final int smallCircle = 192;
			// The bounced menu lerp scales the circle and info panel; for example, lerp 0.5 gives
			// a 96 px circle with its corner at (192, 87), centered on (240, 135).
			float lerp = Tween.bounceOut(0.0f, 1.0f, timeTrialView.getLerp(alpha));
			// small interface circle
	    	Canvas.setColor(0x111218DD);
	    	Canvas.draw(Assets.menu_circle, 240.0f - (smallCircle / 2) * lerp, 135 - (smallCircle / 2) * lerp, smallCircle * lerp, smallCircle * lerp);
	    	Canvas.setColor(0xFFFFFFFF);
    		// track info
    		drawTrackInfo(240.0f, 191.0f, lerp);
			// main box
			timeTrialView.draw(alpha, frames);
		}
		if (stateIs(4)) drawCountdown(getTick());
		else if (stateIs(8)) drawGo(getTick());
		drawPause(alpha, frames);
	}

	@Override
	protected void goToNextScreen() {
		// Screen 2 restarts the trial with the same profile and track; 4 and 16 both return to the
		// main menu.
		switch (getNextScreen()) {
		case 2:
			Game.setState(new GS_TimeTrial(info, trackIndices[0]));
			break;
		case 4:
			Game.setState(new GS_MainMenu(info.getFilename()));
			break;
		case 16:
			Game.setState(new GS_MainMenu(info.getFilename()));
			break;
		}
	}
	
	@Override
	public void lapCompleted(int playerNumber, int lap, double lapTime) {
		hud[0].lapCompleted(lap);
		clock.addLapTime(trackIndices[0], lapTime);
	}

	@Override
	public void raceFinished(int playerNumber, double totalTime, boolean completed) {
		SoundPlayer.playSound(16);
		setGameplayFinished(playerNumber, true);
		// The last entry of the player's lap times is also offered as a lap record when the race
		// ends.
		clock.addLapTime(trackIndices[0], clock.getPlayerLapTimes(0).getLast());
		// The run becomes the new ghost when addTrackTime returns true or no ghost file exists
		// yet; the recorder is cleared either way.
		if (clock.addTrackTime(trackIndices[0], totalTime) || !ReplayGhost.ghostExists(trackIndices[0])) {
			ghostRecorder.save(trackIndices[0]);
		}
		ghostRecorder.clear();
		Steam s = Game.getSteam();
		// Scores are the stored best times in whole milliseconds, truncated: 83.4567 s uploads
		// 83456.
		s.uploadScore(s.getLeaderboardId(Steam.formatName(Globals.TRACK_FILES[trackIndices[0]]) + "TimeTrial"), (int) (clock.getBestTrackTime(trackIndices[0]) * 1000.0));
		s.uploadScore(s.getLeaderboardId(Steam.formatName(Globals.TRACK_FILES[trackIndices[0]]) + "BestLap"), (int) (clock.getBestLapTime(trackIndices[0]) * 1000.0));
		// The outro starts and the clock stops only once allPlayersFinished is true.
		if (allPlayersFinished()) {
			setState(64);
			clock.setRunning(false);
		}
	}

}
