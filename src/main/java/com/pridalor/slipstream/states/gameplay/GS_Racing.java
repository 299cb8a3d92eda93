/*
 * Runs a lap race on a single track, forward or reversed, for one or more players as numbered
 * states: 1 puts the cars on the grid, 2 sweeps the camera in, 4 counts down, 8 races and 64 shows
 * the finish before the race results. setState runs the exit action of the state being left, then
 * the entry action of the new one; update advances the states on the tick. The clock reports laps,
 * positions and finishes back through the listener methods, and the last player's finish starts
 * state 64.
 */
package com.pridalor.slipstream.states.gameplay;

import com.pridalor.slipstream.core.Game;
import com.pridalor.slipstream.core.Globals;
import com.pridalor.slipstream.core.Tween;
import com.pridalor.slipstream.gameobjects.clocks.UniversalClock;
import com.pridalor.slipstream.gameobjects.gamedata.GameData;
import com.pridalor.slipstream.gameobjects.hud.UniversalHUD;
import com.pridalor.slipstream.states.menus.GS_MainMenu;
import com.pridalor.slipstream.states.menus.GS_RacePrep;
import com.pridalor.slipstream.states.results.GS_RaceResults;
import com.pridalor.slipstream.utils.Curtains;
import com.pridalor.slipstream.utils.FormatUtils;
import com.pridalor.slipstream.utils.TextDraw;
import com.pridalor.slipstream.utils.audio.MusicPlayer;
import com.pridalor.slipstream.utils.audio.SoundPlayer;

/**
 * Gameplay state used for lap races on a single track.
 */

public class GS_Racing extends GS_Gameplay implements UniversalClock.PlayerClockListener {

    private static final int START_SEGMENT = -500;
    private static final float DEBUG_MULTIPLIER = 1f;
    private static final float INTRO_TIME = 5.5f * DEBUG_MULTIPLIER;
    private static final float OUTRO_TIME = 3f * DEBUG_MULTIPLIER;

    private float[] prevIntroCamera;
    private float[] introCamera;


    public GS_Racing(int track, GameData info, boolean reverse) {
        // The single track goes into a one-element array, read back as trackIndices[0] on restart.
        super(info, new int[]{track}, false, false, reverse);
    }

    @Override
    protected void setState(int state) {

        // Read before super.setState so the exit action below knows which state was left.
        int leavingState = getState();
        super.setState(state);
        switch (leavingState) {
            case 4: { // countdown over: start the race
                // Racers and the clock start only on leaving the countdown state.
                handler.startRacers();
                clock.setRunning(true);
                MusicPlayer.play();
                break;
            }
        }

        switch (getState()) {
            case 1: {
                //Initialization
                handler.initialize(false, true, false);
                road.addCars(handler.getNonPlayerCars());
                for (int i = 0; i < numberOfPlayers; i++) {
                    // Grid positions are looked up by one-based player number, so player index 0
                    // takes the slot of player 1.
                    int pp = info.getGridPosition(i + 1);
                    players[i].setPosition(handler.getGridX(pp), handler.getGridZ((pp)));
                    adjustBackground(i);
                }
                clock.setPlayerListener(this);
                for (int i = 0; i < numberOfPlayers; i++) {
                    // Every camera starts at Z -75000 and height 95 over its player's X; state 2
                    // eases it toward the car.
                    setCameraOffset(i, players[i].getX(), 95L, -75000L);
                    setPOV(i, null);
                    hud[i].setElements(UniversalHUD.RACE_ELEMENTS);
                }
                break;
            }
            case 2: { // intro camera sweep
                setTickTime(INTRO_TIME);
                introCamera = new float[numberOfPlayers];
                prevIntroCamera = new float[numberOfPlayers];
                for (int i = 0; i < numberOfPlayers; i++) {
                    // Both values start equal so the first interpolated draw does not jump.
                    prevIntroCamera[i] = introCamera[i] = -75000f;
                }
                MusicPlayer.stop(true);
                MusicPlayer.clearPlaylist();
                MusicPlayer.addToList(MusicPlayer.SONG_GET_READY);
                MusicPlayer.play();
                // The playlist is emptied right after play, leaving nothing queued behind the
                // get-ready song.
                MusicPlayer.clearPlaylist();
                break;
            }
            case 64: { // finishing
                clock.finishAll();
                clock.writeFinalTimes();
                handler.forceFinish();
                // Music fades and running sounds stop before the finish sound plays.
                MusicPlayer.fadeOut();
                SoundPlayer.stopSound();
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
                if (!Curtains.isClosed()) setState(2);
                break;
            }
            case 2: {
                advanceTick(dt);
                worldUpdate(dt);

                for (int i = 0; i < numberOfPlayers; i++) {
                    prevIntroCamera[i] = introCamera[i];
                    // Eases from -75000 toward the car's Z less BASELINE_FOV * 240 as the tick
                    // goes from 0 to 1.
                    introCamera[i] = Tween.quadOut(-75000.0, players[i].getZ() - (Globals.BASELINE_FOV * 240f), getTick());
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
    protected void goToNextScreen() {
        switch (getNextScreen()) {
            case 2: {
                // A restart queues the same track again, with REVERSE_FLAG set by bitwise OR for a
                // reversed race, and goes back through race prep.
                info.addTrackToQueue(trackIndices[0] | ((reverse)?Globals.REVERSE_FLAG:0), true);
                Game.setState(new GS_RacePrep(info));
                break;
            }
            case 4: {
                Game.setState(new GS_MainMenu(info.getFilename()));
                break;
            }
            case 16: {
                Game.setState(new GS_RaceResults(info, clock));
                break;
            }
        }
    }

    @Override
    public void draw(float alpha) {
        for (int i = 0; i < numberOfPlayers; i++) {
            // During the intro the camera Z is blended by alpha between the last two update
            // values.
            if (stateIs(2))
                setCameraOffset(i, players[i].getX(), 95L, (long) Tween.linear(prevIntroCamera[i], introCamera[i], alpha));
        }
        super.draw(alpha);
        int frames = Game.getFrameCount();
        if (stateIs(4)) drawCountdown(getTick());
        else if (stateIs(8)) drawGo(getTick());

        for (int i = 0; i < numberOfPlayers; i++) {
            if (stateIs(64) || getGameplayFinished(i) ) {
                // (frames / 5) % 2 is odd for frames 5 to 9, 15 to 19 and so on, so the place text
                // blinks five frames on and five off.
                if ((frames / 5) % 2 != 0) {
                    // The zero-based clock position plus one gives 1 for the leader, drawn with
                    // its ordinal suffix at the centre of that player's view.
                    int pp = clock.getPlayerPosition(i) + 1;
                    TextDraw.draw(pp + FormatUtils.getOrdinal(pp), screenPositions[i].x + screenPositions[i].width / 2f, screenPositions[i].y + screenPositions[i].height / 2f,
                            2, -1, 2f, 1, 1, false);
                }
            }
        }
        drawPause(alpha, frames);
    }

    @Override
    public void lapCompleted(int playerIndex, int lapNumber, double lapTime) {
        // The HUD shows the lap number reported by the clock.
        hud[playerIndex].lapCompleted(lapNumber);
    }

    @Override
    public void positionChanged(int playerIndex, int position) {
        hud[playerIndex].positionChanged();
    }

    @Override
    public void raceFinished(int playerIndex, double raceTime, boolean completed) {
        SoundPlayer.playSound(16);
        // State 64 starts only once every player is marked finished.
        setGameplayFinished(playerIndex, true);
        players[playerIndex].setFinished(true);
        if (allPlayersFinished())
            setState(64);
    }
}
