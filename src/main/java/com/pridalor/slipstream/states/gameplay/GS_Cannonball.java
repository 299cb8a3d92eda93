/*
 * Runs one multi-stage race for one or more local players as a series of numbered states: 1 puts
 * the cars on the grid, 2 sweeps the camera in, 4 counts down, 8 races and 64 shows the finish
 * before the stage results screen. update advances the active state and decides when to move on.
 * setState runs the exit action of the state being left, then the entry action of the new one. The
 * clock reports positions, stage changes and finishes back through the listener methods, which
 * drive the HUD, backgrounds and traffic; the last player's finish starts state 64.
 */
package com.pridalor.slipstream.states.gameplay;

import com.pridalor.slipstream.core.Game;
import com.pridalor.slipstream.core.Globals;
import com.pridalor.slipstream.core.Tween;
import com.pridalor.slipstream.gameobjects.gamedata.GameData;
import com.pridalor.slipstream.gameobjects.hud.UniversalHUD;
import com.pridalor.slipstream.states.menus.GS_MainMenu;
import com.pridalor.slipstream.states.results.GS_StageResults;
import com.pridalor.slipstream.utils.Curtains;
import com.pridalor.slipstream.utils.FormatUtils;
import com.pridalor.slipstream.utils.TextDraw;
import com.pridalor.slipstream.utils.audio.MusicPlayer;
import com.pridalor.slipstream.utils.audio.SoundPlayer;

/**
 * Gameplay state for the Cannonball mode: a stage-based run with traffic and optional rivals.
 */

public class GS_Cannonball extends GS_Gameplay {

    private static final int START_SEGMENT = 250;
    private static final float DEBUG_MULTIPLIER = 1f;
    /**
     * Given to setTickTime when the intro starts; the intro ends once getTick reaches 1.
     */
    private static final float INTRO_TIME = 5.5f * DEBUG_MULTIPLIER;
    private static final float OUTRO_TIME = 3f * DEBUG_MULTIPLIER;

    /**
     * Camera Z from the previous update, kept so draw can blend toward introCamera.
     */
    private float[] prevIntroCamera;
    private float[] introCamera;
    private final int trafficDensity;
    private final boolean useRivals;


    public GS_Cannonball(GameData info, int[] tracks, int traffic, boolean rivals) {
        super(info, tracks, false, true, false);
        trafficDensity = traffic;
        useRivals = rivals;
    }

    @Override
    protected void setState(int state) {
        // Read before super.setState so the exit actions below still know which state was left.
        int leavingState = getState();
        super.setState(state);
        switch (leavingState) {
            case 4: { // countdown over: start the race
                // Racers and the clock start only on leaving state 4, so the countdown itself runs
                // with them held.
                handler.startRacers();
                clock.setRunning(true);
                MusicPlayer.play();
                break;
            }

        }

        switch (getState()) {
            case 1: { // loading
                clock.setPlayerListener(this);
                // Each player's car reports its stats into the clock slot with the same index.
                for (int i = 0; i < numberOfPlayers; i++) {
                    players[i].setStatsListener(clock.getPlayerStats(i));
                }
                for (int i = 0; i < numberOfPlayers; i++) {
                    hud[i].setElements(UniversalHUD.CANNONBALL_ELEMENTS);
                }
                // Traffic is enabled only for a positive density; rivals follow the constructor
                // flag.
                handler.initialize(trafficDensity > 0, true, useRivals);
                // Rival messages always go to the last HUD in the array.
                handler.setRivalComms(hud[hud.length - 1]);
                handler.setRivalResultListener(clock);
                road.addCars(handler.getNonPlayerCars());
                for (int i = 0; i < numberOfPlayers; i++) {
                    // Grid positions are looked up by one-based player number, so player index 0
                    // takes the grid slot of player 1.
                    int pp = info.getGridPosition(i + 1);
                    players[i].setPosition(handler.getGridX(pp), handler.getGridZ((pp)));
                    // Each view starts with the stage 0 background and has stage 1 queued as next.
                    bg.set(i, road.getBackground(0));
                    bg.setNext(i, road.getBackground(1));
                    adjustBackground(i);
                }
                for (int i = 0; i < numberOfPlayers; i++) {
                    // Every camera starts at Z 37500 and height 95 over its player's X; state 2
                    // eases it toward the car.
                    setCameraOffset(i, players[i].getX(), 95L, 37500L);
                    setPOV(i, null);
                }
                break;
            }
            case 2: { // intro camera sweep
                clock.setNpcListener(this);
                setTickTime(INTRO_TIME);
                introCamera = new float[numberOfPlayers];
                prevIntroCamera = new float[numberOfPlayers];
                for (int i = 0; i < numberOfPlayers; i++) {
                    // Both values start equal so the first interpolated draw does not jump.
                    prevIntroCamera[i] = introCamera[i] = 37500f;
                }
                MusicPlayer.stop(false);
                MusicPlayer.clearPlaylist();
                MusicPlayer.addToList(MusicPlayer.SONG_STREET_SOUNDS);
                MusicPlayer.play();
                break;
            }
            case 64: { // finishing
                // The clocks are stopped and the final times written before the results screen
                // reads this clock.
                clock.finishAll();
                clock.writeFinalTimes();
                handler.forceFinish();
                SoundPlayer.playSound(15);
                setTickTime(OUTRO_TIME);
                break;
            }
        }
    }

    @Override
    public void update(float dt) {
        updatePause(dt);
        switch (getState()) {
            case 1: {
                // Loading ends as soon as the curtains are no longer fully closed.
                if (!Curtains.isClosed()) setState(2);
                break;
            }
            case 2: {
                advanceTick(dt);
                worldUpdate(dt);
                for (int i = 0; i < numberOfPlayers; i++) {
                    // The last value is kept before recomputing so draw can interpolate between
                    // consecutive updates.
                    prevIntroCamera[i] = introCamera[i];
                    // Eases from 37500 toward the car's Z less BASELINE_FOV * 240 as the tick goes
                    // from 0 to 1, slowing near the end.
                    introCamera[i] = Tween.quadOut(37500.0, players[i].getZ() - (Globals.BASELINE_FOV * 240f), getTick());
                }

                if (getTick() >= 1) setState(4);
                break;
            }
            case 4: {
                worldUpdate(dt);
                advanceTick(dt);
                if (getTick() >= 1) setState(8);
                break;
            }
            case 8: {
                advanceTick(dt);
                worldUpdate(dt);
                break;
            }
            case 64: {
                advanceTick(dt);
                worldUpdate(dt);
                // The getNextScreen check stops the curtain close and the screen request from
                // repeating on later updates after the tick passes 1.
                if (getTick() >= 1 && getNextScreen() == 0) {
                    Curtains.close(4);
                    setNextScreen(16);
                }
                break;
            }
        }
        // The screen switch waits until the curtains are fully shut, whichever state asked for it.
        if (Curtains.isClosed() && getNextScreen() != 0) goToNextScreen();
    }


    @Override
    protected void goToNextScreen() {
        // Code 2 restarts this mode with the same tracks, traffic and rival settings, 4 returns to
        // the main menu and 16 opens the stage results with this clock.
        switch (getNextScreen()) {
            case 2: {
                Game.setState(new GS_Cannonball(info, trackIndices, trafficDensity, useRivals));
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
    public void draw(float alpha) {
        // During the intro the camera Z is blended by alpha between the last two update values, so
        // the sweep moves smoothly between updates.
        for (int i = 0; i < numberOfPlayers; i++) {
            if (stateIs(2))
                setCameraOffset(i, players[i].getX(), 95L, (long) Tween.linear(prevIntroCamera[i], introCamera[i], alpha));
        }
        super.draw(alpha);
        int frames = Game.getFrameCount();
        if (stateIs(4)) drawCountdown(getTick());
        else if (stateIs(8)) drawGo(getTick());

        for (int i = 0; i < numberOfPlayers; i++) {
            if (stateIs(64) || getGameplayFinished(i)) {
                // Blinks the place text: (frames / 5) % 2 is odd for frames 5 to 9, 15 to 19 and
                // so on, so it shows for five frames and hides for five.
                if ((frames / 5) % 2 != 0) {
                    // The clock's position is zero-based, so the leader's 0 becomes 1; it is drawn
                    // with its ordinal suffix at the centre of that player's view.
                    int pp = clock.getPlayerPosition(i) + 1;
                    TextDraw.draw(pp + FormatUtils.getOrdinal(pp), screenPositions[i].x + screenPositions[i].width / 2f, screenPositions[i].y + screenPositions[i].height / 2f,
                            2, -1, 2f, 1, 1, false);
                }
            }
        }
        drawPause(alpha, frames);
    }

    @Override
    public void positionChanged(int playerIndex, int position) {
        hud[playerIndex].positionChanged();
    }

    @Override
    public void raceFinished(int playerIndex, double raceTime, boolean completed) {
        SoundPlayer.playSound(16);
        // The player is marked finished both in this state and on the car; state 64 starts only
        // once every player is finished.
        setGameplayFinished(playerIndex, true);
        players[playerIndex].setFinished(true);
        if (allPlayersFinished())
            setState(64);
    }

    @Override
    public void stageChanged(int playerIndex, int stage) {
        hud[playerIndex].stageCompleted(stage);
        // The background of the stage just entered becomes current and the following stage's
        // background is queued.
        bg.set(playerIndex, road.getBackground(stage));
        bg.setNext(playerIndex, road.getBackground(stage + 1));
        handler.updateTrafficLimit(stage, trafficDensity);
    }

    @Override
    public void npcStageCompleted(int key, int stage){
        // The rubberband for a non-player car uses the stage it just completed and its current
        // race position.
        handler.applyStageRubberband(key, stage, handler.getRacePosition(key));
    }

    @Override
    public void enterPostTrack(int playerIndex) {
        // The next stage's flags are set only before the final stage and for a Z above 0.
        if (road.getStageIndex(players[playerIndex].getZ()) < road.getNumberOfStages() - 1
            && players[playerIndex].getZ() > 0) {
            setFlags(playerIndex, road.getFlags(road.getStageIndex(players[playerIndex].getZ()) + 1));
        }
    }
}
