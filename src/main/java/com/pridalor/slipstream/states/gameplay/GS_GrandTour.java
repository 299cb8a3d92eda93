/*
 * Runs a single-player tour over a branching route as numbered states: 1 loads, 2 lowers the
 * camera onto the car, 4 counts down, 8 drives and 64 fades to white before the stage results.
 * setState runs the exit action of the state being left, then the entry action of the new one, and
 * update moves the states forward on the tick. At each fork the side of the road the car is on
 * picks the next track, which sets the next background, traffic fork and flags. When time runs out
 * the view turns monochrome, and once the monochrome ratio reaches 1 the run is finished.
 */
package com.pridalor.slipstream.states.gameplay;

import com.pridalor.slipstream.core.Assets;
import com.pridalor.slipstream.core.Canvas;
import com.pridalor.slipstream.core.Game;
import com.pridalor.slipstream.core.Globals;
import com.pridalor.slipstream.core.Tween;
import com.pridalor.slipstream.gameobjects.cars.PlayerCar;
import com.pridalor.slipstream.gameobjects.clocks.UniversalClock;
import com.pridalor.slipstream.gameobjects.gamedata.GameData;
import com.pridalor.slipstream.gameobjects.hud.UniversalHUD;
import com.pridalor.slipstream.states.menus.GS_MainMenu;
import com.pridalor.slipstream.states.results.GS_StageResults;
import com.pridalor.slipstream.utils.Curtains;
import com.pridalor.slipstream.utils.audio.MusicPlayer;

/**
 * Gameplay state used for "The Grand Tour" mode.
 */

public class GS_GrandTour extends GS_Gameplay implements UniversalClock.PlayerClockListener {

    private static final float DEBUG_MULTIPLIER = 1f;
    private static final float INTRO_TIME = 8f * DEBUG_MULTIPLIER;
    private static final float OUTRO_TIME = 4f * DEBUG_MULTIPLIER;
    private static final int START_HEIGHT = 300;

    /**
     * Alias of players[0], set during loading; this state only drives player 0.
     */
    private PlayerCar player;


    public GS_GrandTour(int[] tracks, GameData info) {
        super(info, tracks, true, false, info.getRoute() == 1);
    }

    @Override
    protected void setState(int state) {

        // Read before super.setState so the exit action below knows which state was left.
        int leavingState = getState();
        super.setState(state);
        switch (leavingState) {
            case 4: { // countdown over: start the clock
                clock.setRunning(true);
                MusicPlayer.play();
                break;
            }
        }

        switch (getState()) {
            case 1: { // loading
                player = players[0];
                clock.setPlayerListener(this);
                player.setStatsListener(clock.getPlayerStats(0));
                handler.initialize(true, false, true);
                handler.setRivalComms(hud[0]);
                handler.setRivalResultListener(clock);
                road.addCars(handler.getNonPlayerCars());
                hud[0].setElements(UniversalHUD.GRAND_TOUR_ELEMENTS);
                // Higher difficulty gives a shorter monochrome time: difficulty 2 gives 3,
                // difficulty 4 gives 1.
                setMonochromeTime(5 - info.getGameDifficulty());
                MusicPlayer.stop(false);
                MusicPlayer.clearPlaylist();
                MusicPlayer.addToList(MusicPlayer.SONG_STREET_SOUNDS);
                MusicPlayer.play();
                setPOV(0, player);
                // The camera starts START_HEIGHT above the car; state 2 brings it down.
                setCameraOffset(0, 0, START_HEIGHT, 0);
                break;
            }
            case 2: { // intro camera descent
                setTickTime(INTRO_TIME);
                break;
            }
            case 64: { // finishing
                setTickTime(OUTRO_TIME);
                // The car, the handler and every clock are finished before the results screen
                // reads the clock.
                player.setFinished(true);
                handler.forceFinish();
                clock.finishAll();
                break;
            }
        }
    }

    @Override
    public void update(float dt) {
        updatePause(dt);
        switch (getState()) {
            case 1: {
                if (!Curtains.isClosed()) setState(2);
                break;
            }
            case 2: {
                advanceTick(dt);
                worldUpdate(dt);
                // Height eases from START_HEIGHT to 0 over the intro, 300 at tick 0 and 0 at tick
                // 1, while following the car's X.
                setCameraOffset(0, player.getX(), (long) Tween.quadOut(START_HEIGHT, 0, getTick()), 0);
                if (getTick() >= 1) setState(4);
                break;
            }
            case 4: {
                advanceTick(dt);
                worldUpdate(dt);
                if (getTick() >= 1) setState(8);
                break;
            }
            case 8: {
                advanceTick(dt);
                worldUpdate(dt);
                // Gaining time while monochrome restores colour, so the run ends only if time
                // stays at zero until the monochrome ratio reaches 1.
                if (isInMonochromeMode(0) && clock.getRemainingTime(0) > 0)
                    toggleMonochrome(0, false);
                if (getMonochromeRatio(0) >= 1)
                    setGameplayFinished(0, true);
                if (allPlayersFinished())
                    setState(64);
                break;
            }
            case 64: {
                advanceTick(dt);
                worldUpdate(dt);
                // The getNextScreen check keeps the curtain close and the screen request from
                // repeating on later updates.
                if (getTick() >= 1 && getNextScreen() == 0) {
                    Curtains.close(4);
                    setNextScreen(16);
                }
                break;
            }
        }
        // The screen switch waits until the curtains are fully shut.
        if (Curtains.isClosed() && getNextScreen() != 0) goToNextScreen();
    }

    @Override
    public void draw(float alpha) {
        super.draw(alpha);
        int frames = Game.getFrameCount();

        if (stateIs(4)) drawCountdown(getTick());
        else if (stateIs(8)) drawGo(getTick());
        else if (stateIs(64)) {
            // fade to white while finishing
            Canvas.setColor(1, 1, 1, getTick());
            Canvas.draw(Assets.blank, 0, 0, 480, 270);
            // Restores the draw colour so the white tint does not carry into the pause overlay.
            Canvas.setColor(-1);
        }
        drawPause(alpha, frames);
    }

    @Override
    protected void goToNextScreen() {
        switch (getNextScreen()) {
            case 2: {
                Game.setState(new GS_GrandTour(trackIndices, info));
                break;
            }
            case 4: {
                Game.setState(new GS_MainMenu(info.getFilename()));
                break;
            }
            case 16: {
                Game.setState(new GS_StageResults(info, clock));
                break;
            }
        }
    }

    @Override
    public void raceFinished(int playerIndex, double raceTime, boolean completed) {
        // Only marks the player finished; state 64 is entered from update on the next state 8
        // tick.
        setGameplayFinished(playerIndex, true);
    }

    @Override
    public void stageChanged(int playerIndex, int stage) {
        // A new stage leaves the fork and takes its background and flags from the track the car is
        // now on, with no next background until a fork is chosen.
        hud[0].checkpoint();
        handler.exitFork();
        handler.updateTrafficLimit(stage);
        bg.set(playerIndex, road.getBackground(road.getCarTrack(player)));
        bg.setNext(playerIndex, null);
        setFlags(playerIndex, road.getFlags(road.getCarTrack(player)));
    }

    @Override
    public void enterPostTrack(int playerIndex) {
        // Both branches after the current track are named on the HUD signs, which show only while
        // the car's Z is below GRANDTOUR_Z_LIMIT.
        int left = road.findNextTrack(road.getCarTrack(player), false);
        int right = road.findNextTrack(road.getCarTrack(player), true);
        hud[0].setSignText(road.getName(left), road.getName(right));
        if (player.getZ() < Globals.GRANDTOUR_Z_LIMIT) hud[0].setShowSigns(true);
    }

    @Override
    public void nextTrackChosen(int playerIndex, int track) {
        bg.setNext(playerIndex, road.getBackground(track));
        // A car left of centre (X below 0) takes the left branch, stored in the clock as 0; any
        // other X takes the right, stored as 1.
        handler.enterFork(player.getX() < 0);
        clock.addForkChoice(player.getX() < 0 ? (byte) 0 : (byte) 1);
        hud[0].setShowSigns(false);
        setFlags(playerIndex, road.getFlags(track));
    }
    @Override
    public void timesUp(int playerIndex){
        // Running out of time turns monochrome on; update ends the run when its ratio reaches 1,
        // or cancels it if time comes back.
        toggleMonochrome(0, true);
    }
}
