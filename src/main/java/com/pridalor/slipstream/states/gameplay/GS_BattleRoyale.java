/*
 * Runs a battle royale race in which the last-placed racer is removed as the field thins. setState
 * reacts both to the state being left and to the one entered: state 1 sets up listeners, HUD, grid
 * and cameras, state 2 plays a camera sweep with get-ready music, state 4 counts down, leaving 4
 * starts racers, clock and music, state 8 is the race, and state 64 is the outro. The clock and
 * handler call back into positionChanged, raceFinished, npcStageCompleted, npcRaceFinished and
 * stageChanged, and those callbacks decide eliminations through checkElimination. Once any racer
 * completes the race, every remaining NPC is eliminated and every non-winning player is greyed
 * out. Players whose monochrome ratio reaches 1 count as finished, and when all players are
 * finished the outro runs.
 */
package com.pridalor.slipstream.states.gameplay;

import com.pridalor.slipstream.core.Assets;
import com.pridalor.slipstream.core.Canvas;
import com.pridalor.slipstream.core.Game;
import com.pridalor.slipstream.core.Globals;
import com.pridalor.slipstream.core.Tween;
import com.pridalor.slipstream.gameobjects.cars.Car;
import com.pridalor.slipstream.gameobjects.gamedata.GameData;
import com.pridalor.slipstream.gameobjects.hud.UniversalHUD;
import com.pridalor.slipstream.states.menus.GS_MainMenu;
import com.pridalor.slipstream.states.menus.GS_Trophies;
import com.pridalor.slipstream.utils.Curtains;
import com.pridalor.slipstream.utils.TextDraw;
import com.pridalor.slipstream.utils.audio.MusicPlayer;
import com.pridalor.slipstream.utils.audio.SoundPlayer;
import com.pridalor.slipstream.utils.menu.MenuView;

public class GS_BattleRoyale extends GS_Gameplay {
    /**
     * winnerType records whether a winner exists and whether it is an NPC or a player; the
     * elimination callbacks act differently once it leaves WINNER_NONE.
     */
    private static final int
            WINNER_NONE = 0, WINNER_NPC = 1, WINNER_PLAYER = 2, START_SEGMENT = 500;

    private static final float
            INTRO_TIME = 5.5f,
            OUTRO_TIME = 2.0f;

    /**
     * Each player's intro camera depth for the current and previous update, which draw blends
     * during state 2.
     */
    private float[]
            prevIntroCamera, introCamera;

    /**
     * winnerId is the winning player's index, or -1 when no player has won. outroStep goes from 0,
     * which starts the victory song, to 1, the banner bounce-in, to 2, which closes the curtains.
     */
    private int
            outroStep, winnerId, winnerType;


    public GS_BattleRoyale(GameData gameData, int[] trackIndices) {
        super(gameData, trackIndices, false, true, false);
    }

    public void initialize() {
        super.initialize();
    }

    protected void setState(int state) {
        // The old state is read before super.setState replaces it, so the first switch can act on
        // the state being left and the second on the state entered.
        int leavingState = getState();
        super.setState(state);
        switch (leavingState) {
            case 4:
                handler.startRacers();
                clock.setRunning(true);
                MusicPlayer.play();
                break;
            default:
                break;
        }

        switch (getState()) {
            case 1: {
                for (int i = 0; i < numberOfPlayers; i++) {
                    players[i].setStatsListener(clock.getPlayerStats(i));
                }
                for (int i = 0; i < numberOfPlayers; i++) {
                    hud[i].setElements(UniversalHUD.BATTLE_ROYALE_ELEMENTS);
                }

                handler.initialize(false, true, false);
                handler.setRubberbandMode(1);
                handler.setRubberbandForAllRacers(true);
                handler.setRivalComms(hud[0]);
                road.addCars(handler.getNonPlayerCars());
                clock.setPlayerListener(this);

                for (int i = 0; i < numberOfPlayers; i++) {
                    // Grid positions are looked up with i + 1, and each player's camera starts at
                    // depth 75000, the same value the intro sweep begins from.
                    int gridPosition = info.getGridPosition(i + 1);
                    players[i].setPosition(handler.getGridX(gridPosition), handler.getGridZ(gridPosition));
                    bg.set(i, road.getBackground(0));
                    bg.setNext(i, road.getBackground(1));
                    adjustBackground(i);
                }
                for (int i = 0; i < numberOfPlayers; i++) {
                    setCameraOffset(i, players[i].getX(), 95L, 75000);
                    setPOV(i, null);
                }
                // Clears any winner left over, because the elimination callbacks test winnerType.
                winnerId = -1;
                winnerType = WINNER_NONE;
                break;
            }
            case 2:
                clock.setNpcListener(this);
                setTickTime(INTRO_TIME);
                // The arrays are allocated on entering state 2, and draw only reads them while in
                // state 2.
                introCamera = new float[numberOfPlayers];
                prevIntroCamera = new float[numberOfPlayers];

                for (int i = 0; i < numberOfPlayers; i++) {
                    introCamera[i] = prevIntroCamera[i] = 75000;
                }
                MusicPlayer.stop(false);
                MusicPlayer.clearPlaylist();
                MusicPlayer.addToList(MusicPlayer.SONG_GET_READY);
                MusicPlayer.play();
                MusicPlayer.clearPlaylist();
                break;
            case 64: {
                // A player win runs the full victory sequence from step 0. Any other outcome jumps
                // to step 2 and goes straight to the curtains.
                outroStep = winnerType == WINNER_PLAYER ? 0 : 2;
                clock.finishAll();
                clock.writeFinalTimes();
                handler.forceFinish();
                SoundPlayer.playSound(15);
                setTickTime(OUTRO_TIME);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Each player's HUD gets the racer count and the absolute z gap to the car one place ahead,
     * for example 500 for z 1000 behind 1500; the leader, or a player with no car listed ahead,
     * gets 0.
     */
    protected void worldUpdate(float delta) {
        super.worldUpdate(delta);
        for (int i = 0; i < numberOfPlayers; i++) {
            int position = clock.getPlayerPosition(i);
            long distance = 0;
            if (position > 0 && clock.getCarAtPosition(position - 1) != null) {
                distance = Math.abs(clock.getCarAtPosition(position - 1).getZ() - players[i].getZ());
            }
            hud[i].updateEliminationInfo(handler.getRacerNumber(), distance);
        }
    }

    public void update(float dt) {
        updatePause(dt);
        switch (getState()) {

            case 1:
                // State 1 waits until the curtains are no longer fully closed before starting the
                // intro.
                if (!Curtains.isClosed()) {
                    setState(2);
                }
                break;

            case 2:
                advanceTick(dt);
                worldUpdate(dt);
                for (int i = 0; i < numberOfPlayers; i++) {
                    prevIntroCamera[i] = introCamera[i];
                    // Eases each camera from depth 75000 to a point BASELINE_FOV * 240 behind its
                    // player as the tick runs from 0 to 1.
                    introCamera[i] = Tween.quadOut(75000.0, players[i].getZ() - Globals.BASELINE_FOV * 240.0f, getTick());
                }
                if (getTick() >= 1.0f) {
                    setState(4);
                }
                break;

            case 4:
                worldUpdate(dt);
                advanceTick(dt);
                if (getTick() >= 1.0f) {
                    setState(8);
                }
                break;

            case 8:
                advanceTick(dt);
                worldUpdate(dt);
                for (int i = 0; i < numberOfPlayers; i++) {
                    // A player whose monochrome ratio reaches 1 is marked finished, and once every
                    // player is finished the outro begins.
                    if (getMonochromeRatio(i) >= 1.0f) {
                        setGameplayFinished(i, true);
                    }
                }
                if (allPlayersFinished()) {
                    setState(64);
                }
                break;

            case 64:
                advanceTick(dt);
                worldUpdate(dt);
                // Each time the tick expires the next outro step runs. Step 0 switches to the
                // victory song and sets a 0.5 s tick, step 1 holds for 12 s, and step 2 fades the
                // music, closes the curtains over 4 s and requests screen 16.
                if (getTick() >= 1.0f) {
                    switch (outroStep) {
                        case 0:
                            MusicPlayer.stop(true);
                            MusicPlayer.clearPlaylist();
                            MusicPlayer.addToList(MusicPlayer.SONG_VICTORY_ROYALE);
                            MusicPlayer.play();
                            MusicPlayer.clearPlaylist();
                            setTickTime(0.5f);
                            outroStep++;
                            break;
                        case 1:
                            setTickTime(12.0f);
                            outroStep++;
                            break;
                        case 2:
                            MusicPlayer.fadeOut();
                            Curtains.close(4.0f);
                            setNextScreen(16);
                            break;
                        default:
                            break;
                    }
                }
                break;
            default:
                break;
        }
        // The screen change waits for the curtains to close. Code 2 restarts this mode with the
        // same data and tracks, 4 returns to the main menu, and 16 opens trophies.
        if (Curtains.isClosed() && getNextScreen() != 0) {
            goToNextScreen();
        }
    }

    protected void goToNextScreen() {
        switch (getNextScreen()) {
            case 2:
                Game.setState(new GS_BattleRoyale(info, trackIndices));
                break;
            case 4:
                Game.setState(new GS_MainMenu(info.getFilename()));
                break;
            case 16:
                Game.setState(new GS_Trophies(clock, info));
                break;
            default:
                break;
        }
    }

    public void draw(float alpha) {
        for (int i = 0; i < numberOfPlayers; i++) {
            // During the intro the camera offset is recomputed every frame from the blended sweep
            // depth, before the base class draws.
            if (stateIs(2)) {
                setCameraOffset(i, players[i].getX(), 95L, (long) Tween.linear(prevIntroCamera[i], introCamera[i], alpha));
            }
        }
        super.draw(alpha);
        final int frames = Game.getFrameCount();
        if (stateIs(4)) {
            drawCountdown(getTick());
        } else if (stateIs(8)) {
            drawGo(getTick());
        } else if (stateIs(64) && winnerType == WINNER_PLAYER && outroStep > 0) {
            // During step 1 the banner grows with a bounce over the 0.5 s tick; from step 2 on it
            // stays at full size.
            float lerp = outroStep == 1 ? Tween.bounceOut(0.0, 1.0, getTick()) : 1.0f;
            drawVictoryRoyale(lerp, frames);
        }
        drawPause(alpha, frames);
    }

    private void drawVictoryRoyale(float lerp, int frames) {
        float circleSize = 256.0f;
        Canvas.setColor(UniversalHUD.PALETTE[0]);
        Canvas.draw(Assets.menu_circle, 240 - (circleSize * lerp) / 2.0f, 135 - (circleSize * lerp) / 2.0f, circleSize * lerp, circleSize * lerp);
        Canvas.setColor(0xFFFFFFFF);

        //#1
        TextDraw.draw("#1", 240, 135 + 72 * lerp, 2, Canvas.lerpColor(MenuView.PALETTE[3], MenuView.PALETTE[2], (Math.sin(frames / 3.0f) / 2.0) + 0.5), lerp * 2.0f, lerp * 2.0f, 1, 4, false);

        //Victory Royale! title
        TextDraw.draw("Victory Royale!", 240, 135 - 96 * lerp, 2, Canvas.lerpColor(MenuView.PALETTE[2], MenuView.PALETTE[3], Math.sin(frames / 4.0f) / 2.0 + 0.5), lerp, 1.0f, 1, 4, false);

        //player vehicle
        final int carSpriteWidth = 256;
        final int carSpriteHeight = carSpriteWidth / 2;
        Canvas.setColor(Canvas.rgba8888(0xFFFFFFFF, Math.min(1.0f, lerp)));
        // Cycles frames 24 to 39 of the winner's car, advancing every 5 frames. In multiplayer the
        // car sits 16 higher to leave room for the portrait below it.
        Canvas.draw(Assets.playercars[winnerId][24 + (frames / 5) % 16], 240 - (carSpriteWidth * lerp) / 2.0f, 135 - (carSpriteHeight * lerp) / 2.0f + (singlePlayer ? 0 : -16), carSpriteWidth * lerp, carSpriteHeight * lerp);

        if (!singlePlayer) {
            final int portraitSize = 64;
            Canvas.draw(Assets.characters[info.getPlayerCharacter(winnerId)], 240 - (portraitSize * lerp) / 2.0f, 135 - (portraitSize * lerp) / 2.0f + 36 * lerp, portraitSize * lerp, portraitSize * lerp);
        }
        Canvas.setColor(0xFFFFFFFF);
    }

    /**
     * With no winner, only the racer in the last slot, getRacerNumber() - 1, is removed: a player
     * is greyed out and eliminated, an NPC eliminated. Once there is a winner, every NPC from the
     * last slot up to slot 1 is eliminated, and every player except winnerId is greyed out.
     */
    private void checkElimination() {
        if (winnerType == WINNER_NONE) {
            if (clock.isTheRacerAtThisPositionAPlayer(handler.getRacerNumber() - 1)) {
                toggleMonochrome(clock.getPlayerIndexAtPosition(handler.getRacerNumber() - 1), true);
                handler.eliminatePlayer(clock.getPlayerIndexAtPosition(handler.getRacerNumber() - 1));
            } else {
                handler.eliminateRacer(clock.getNpcKeyAtPosition(handler.getRacerNumber() - 1), false);
            }
        } else {
            for (int index = handler.getRacerNumber() - 1; index > 0; index--) {
                if (!clock.isTheRacerAtThisPositionAPlayer(index)) {
                    handler.eliminateRacer(clock.getNpcKeyAtPosition(index), true);
                }
            }
            for (int i = 0; i < numberOfPlayers; i++) {
                if (winnerId != i && !isInMonochromeMode(i)) {
                    toggleMonochrome(i, true);
                }
            }
        }
    }

    public void positionChanged(int playerIndex, int position) {
        // Eliminated, greyed-out players get no HUD position updates.
        if (!isInMonochromeMode(playerIndex)) {
            hud[playerIndex].positionChanged();
        }
    }

    public void raceFinished(int playerIndex, double raceTime, boolean completed) {
        // Only the first completed finish sets the winner, and only while no NPC has won. The
        // player is marked finished on every call, including runs that did not complete.
        if (completed && winnerType == WINNER_NONE) {
            SoundPlayer.playSound(16);
            winnerType = WINNER_PLAYER;
            winnerId = playerIndex;
            checkElimination();
        }
        setGameplayFinished(playerIndex, true);
        players[playerIndex].setFinished(true);
        if (allPlayersFinished()) {
            setState(64);
        }
    }

    public void npcStageCompleted(int key, int stage) {

        // An NPC finishing a stage in second-to-last place triggers an elimination; with 8 racers
        // that means position 6, which removes position 7.
        if (handler.getRacePosition(key) == handler.getRacerNumber() - 2) {
            checkElimination();
        }

        // Walks up from the last slot past players to find the lowest-placed NPC. If that NPC is
        // the caller and at least one player is behind it, every player 750000 or more behind it
        // is greyed out and eliminated.
        int lastNpcIndex = handler.getRacerNumber() - 1;
        while (clock.isTheRacerAtThisPositionAPlayer(lastNpcIndex)) {
            lastNpcIndex--;
        }
        if (lastNpcIndex < handler.getRacerNumber() - 1 && key == clock.getNpcKeyAtPosition(lastNpcIndex)) {
            Car npc = clock.getCarAtPosition(lastNpcIndex);
            for (int i = 0; i < numberOfPlayers; i++) {
                if (npc.getZ() - players[i].getZ() >= 750000L) {
                    if (!isInMonochromeMode(i)) {
                        toggleMonochrome(i, true);
                    }
                    handler.eliminatePlayer(i);
                }
            }
        }

        handler.applyStageRubberband(key, stage, handler.getRacePosition(key));
    }

    public void npcRaceFinished(int key, boolean completed) {
        // An NPC winner leaves winnerId at -1, so checkElimination greys out every player.
        if (completed && winnerType == WINNER_NONE) {
            winnerType = WINNER_NPC;
            checkElimination();
        }
    }

    public void stageChanged(int playerIndex, int stage) {
        if (!isInMonochromeMode(playerIndex)) {
            hud[playerIndex].stageCompleted(stage);
        }
        bg.set(playerIndex, road.getBackground(stage));
        bg.setNext(playerIndex, road.getBackground(stage + 1));
        // A player reaching a new stage in second-to-last place also triggers an elimination.
        if (clock.getPlayerPosition(playerIndex) == handler.getRacerNumber() - 2) {
            checkElimination();
        }
    }

    public void enterPostTrack(int playerIndex) {
        // Before the final stage and with z above 0, the player gets the flags of the stage after
        // the current one.
        if (road.getStageIndex(players[playerIndex].getZ()) < road.getNumberOfStages() - 1 && players[playerIndex].getZ() > 0) {
            setFlags(playerIndex, road.getFlags(road.getStageIndex(players[playerIndex].getZ()) + 1));
        }
    }
}
