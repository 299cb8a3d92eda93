/*
 * Runs a race session for the local players: setState(STATE_NONE), called from initialize, builds
 * the road, cars, weather, particles, background, HUD, clock and pause menu. Each frame, update
 * moves from STATE_NONE into gameplay, starts any turned-off cars and advances the pause menu.
 * Unless the game is paused or frozen, it also calls worldUpdate, which steps every player and
 * then the shared road, car supervisor, background and clock. With one player, draw renders
 * straight to the canvas; in split screen it renders each player into a framebuffer and composites
 * those onto the 480 by 270 layout with per-screen shake and monochrome. Restart and quit only
 * close the curtains and record nextScreen, and update makes the switch once the curtains report
 * closed; every per-player array shares the same player index.
 */
package com.pridalor.slipstream.states.gameplay;

import com.pridalor.slipstream.core.Assets;
import com.pridalor.slipstream.core.Canvas;
import com.pridalor.slipstream.core.Game;
import com.pridalor.slipstream.core.GameState;
import com.pridalor.slipstream.core.Globals;
import com.pridalor.slipstream.core.Tween;
import com.pridalor.slipstream.gameobjects.Background;
import com.pridalor.slipstream.gameobjects.CarSupervisor;
import com.pridalor.slipstream.gameobjects.Road;
import com.pridalor.slipstream.gameobjects.Weather;
import com.pridalor.slipstream.gameobjects.cars.Car;
import com.pridalor.slipstream.gameobjects.cars.PlayerCar;
import com.pridalor.slipstream.gameobjects.clocks.UniversalClock;
import com.pridalor.slipstream.gameobjects.databases.Scenery;
import com.pridalor.slipstream.gameobjects.gamedata.GameData;
import com.pridalor.slipstream.gameobjects.hud.UniversalHUD;
import com.pridalor.slipstream.editor.TrackEditor;
import com.pridalor.slipstream.states.menus.GS_MainMenu;
import com.pridalor.slipstream.states.menus.specific.PauseMenu;
import com.pridalor.slipstream.utils.Curtains;
import com.pridalor.slipstream.utils.ParticleSystem;
import com.pridalor.slipstream.utils.TextDraw;
import com.pridalor.slipstream.utils.audio.MusicPlayer;
import com.pridalor.slipstream.utils.audio.SoundPlayer;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.GL30;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.graphics.glutils.GLFrameBuffer;
import com.badlogic.gdx.graphics.glutils.HdpiUtils;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.utils.viewport.Viewport;

import java.util.Arrays;

public class GS_Gameplay extends GameState implements PlayerCar.ScreenShaker, UniversalClock.PlayerClockListener, UniversalClock.NonPlayerClockListener{
    /**
     * State values are distinct powers of two, so stateIs can test several at once with a mask, as
     * in stateIs(STATE_PAUSE | STATE_FROZEN).
     */
    protected static final int STATE_NONE = 1;
    protected static final int STATE_INTRO = 2;
    protected static final int STATE_COUNTDOWN = 4;
    protected static final int STATE_GAMEPLAY = 8;
    protected static final int STATE_PAUSE = 16;
    protected static final int STATE_FROZEN = 32;
    protected static final int STATE_OUTRO = 64;
    
    /**
     * Targets for the curtain-close transition; SCREEN_NONE means no switch is pending, and update
     * acts only on SCREEN_RESTART and SCREEN_QUIT.
     */
    protected static final int SCREEN_NONE = 0;
    protected static final int SCREEN_RESTART = 2;
    protected static final int SCREEN_QUIT = 4;
    protected static final int SCREEN_END = 16;
    
    /**
     * Durations in seconds handed to setTickTime: COUNTDOWN_TIME when the countdown is entered,
     * GO_TIME when it is left.
     */
    private static final float COUNTDOWN_TIME = 3.0f;
    private static final float GO_TIME = 2.0f;
    
    private static final int FONT = 2;
    
    
    /**
     * RGBA8888 colours for the countdown bars and pieces, always indexed modulo its length so any
     * rotation offset stays in range.
     */
    private static final int[] PALETTE = {0x0CD453FF, 0x1866DBFF, 0xFFDA0FFF, 0xE70E2CFF};
    
    /**
     * Normalized progress of the current timed phase, from 0 up to a clamp of 1, advanced by
     * advanceTick as dt / tickTime.
     */
    private float tick;
    private float tickTime;
    
    /**
     * Fixed at construction from GameData; singlePlayer chooses between drawing straight to the
     * canvas and the framebuffer split-screen path throughout the class.
     */
    protected final boolean singlePlayer;
    protected final boolean useForks;
    protected final boolean useBridges;
    protected final boolean inEditor;
    protected final boolean reverse;
    protected final int numberOfPlayers;
    
    /**
     * Only one of trackIndices and filename is set, depending on the constructor; both road
     * creation and restart check filename first.
     */
    protected int[] trackIndices;
    private String filename;
    
    /**
     * Starts at the default 0, which matches no case in the exit switch of setState, so the first
     * transition runs no cleanup.
     */
    private int state;
    
    protected GameData info;
    protected Road road;
    protected Background bg;
    protected CarSupervisor handler;
    protected UniversalClock clock;

    private PauseMenu pause;
    
    protected PlayerCar[] players;
    protected Weather[] weather;
    protected ParticleSystem[] particles;
    protected Rectangle[] screenPositions;
    protected UniversalHUD[] hud;
    /**
     * Car each view's camera follows; set to null when a player finishes, so worldUpdate uses zero
     * motion and the road is drawn from the outro camera offset.
     */
    private Car[] pointOfView;
    /**
     * Per-view camera offsets passed to road.draw; reset to zero at the countdown and driven by
     * the outro once a player finishes.
     */
    private CameraOffset[] offsets;
    
    /**
     * disabledKeys holds bit masks cleared from each player's input in handleInput;
     * controllerState is the resulting per-frame input fed to PlayerCar.update.
     */
    private int[] inputDevices, controllerState, disabledKeys;
    private boolean[] gameplayFinished, monochrome;
    /**
     * monochrome_t is each player's blend factor in [0, 1] for the monochrome blur; the outro
     * arrays hold a finished player's camera x, camera z and decaying forward speed.
     */
    private float[] monochrome_t, outroSpeed;
    private long[] outroX, outroZ;
    
    /**
     * Created only in split screen by setupFrameBuffers; screens wrap each framebuffer's colour
     * texture for compositing, and shakeCounter counts the jitter frames each view has left.
     */
    private FrameBuffer[] fbos;
    private TextureRegion[] screens;
    private int[] shakeCounter;
    
    /**
     * Set true once update has run with at least one player; draw shows the pause overlay only
     * after that.
     */
    private boolean pureGameplayMode;
    private int nextScreen;
    
    /**
     * Plain holder for one view's camera offset in road units.
     */
    private static class CameraOffset{
        long x, y, z;
    }
    
    /**
     * Copies the track list, so later changes to the caller's array do not alter this race or a
     * restart built from it.
     */
    public GS_Gameplay(GameData info, int[] tracks, boolean useForks, boolean useBridges, boolean reverse){
        super();
        this.info = info;
        this.trackIndices = Arrays.copyOf(tracks, tracks.length);
        this.useForks = useForks;
        this.useBridges = useBridges;
        this.numberOfPlayers = info.getNumberOfPlayers();
        this.singlePlayer = numberOfPlayers == 1;
        this.reverse = reverse;
        this.inEditor = false;
    }
    
    /**
     * Builds a race from a track file; editor set to true makes quitting return to the track
     * editor with this filename instead of the main menu.
     */
    public GS_Gameplay(GameData info, String filename, boolean useForks, boolean useBridges, boolean reverse, boolean editor){
        super();
        this.info = info;
        this.filename = filename;
        this.useForks = useForks;
        this.useBridges = useBridges;
        this.numberOfPlayers = info.getNumberOfPlayers();
        this.singlePlayer = numberOfPlayers == 1;
        this.reverse = reverse;
        this.inEditor = editor;
    }
    
    @Override
    public void initialize() {
        // Assets and scenery must be ready before setState(STATE_NONE) constructs the road and
        // loads the player cars.
        Assets.load(Assets.Pack.GAMEPLAY);
        Scenery.initialize();
        setState(STATE_NONE);
        Curtains.open(4.0f);
    }
    
    /**
     * Runs the exit step for the current state, then the entry step for st, and only then stores
     * st, so the exit switch still sees the old state. tick resets to 0 first, and leaving pause
     * or frozen puts it back to 1.
     */
    protected void setState(int st){
        this.tick = 0.0f;
        //EXIT - clean up objects & stuff
        switch(state){
            // Leaving the countdown releases the cars, swaps to the race playlist and starts the
            // GO_TIME timer.
            case STATE_COUNTDOWN:
                for(PlayerCar p : players)
                    p.setLocked(false);
                //set up game playlist.
                MusicPlayer.clearPlaylist();
                MusicPlayer.buildGamePlaylist();
                refreshPlaylist();
                setTickTime(GO_TIME);
            break;
            // Restoring tick to 1 after pause or freeze marks the timed phase as complete rather
            // than restarting it.
            case STATE_PAUSE:
                Canvas.resetShaderStack();
                pause.setVisible(false);
                pausePlayers(false);
                this.tick = 1.0f;
            break;
            case STATE_FROZEN:
                pausePlayers(false);
                tick = 1.0f;
            break;
        }
        
        //INITIALIZE - set up objects & stuff
        switch(st){
            // Order matters here: the road must exist before cars are added to it, particle
            // systems before players take them, and screenPositions before the HUDs placed with
            // them.
            case STATE_NONE:
                //create road
                if(filename != null)
                    this.road = new Road(filename, info.getTrackLength(), useForks, reverse);
                else
                    this.road = new Road(trackIndices, info.getTrackLength(), useForks, useBridges, reverse);
                //initialize player cars
                particles = new ParticleSystem[numberOfPlayers];
                weather = new Weather[numberOfPlayers];
                for(int i = 0; i < numberOfPlayers; i++){
                    // Split screen halves each view's particle capacity, 250 instead of 500.
                    particles[i] = new ParticleSystem(singlePlayer ? 500 : 250);
                    weather[i] = new Weather(particles[i]);
                }
                players = new PlayerCar[numberOfPlayers];
                pointOfView = new Car[numberOfPlayers];
                inputDevices = new int[numberOfPlayers];
                controllerState = new int[numberOfPlayers];
                gameplayFinished = new boolean[numberOfPlayers];
                disabledKeys = new int[numberOfPlayers];
                monochrome_t = new float[numberOfPlayers];
                monochrome = new boolean[numberOfPlayers];
                offsets = new CameraOffset[numberOfPlayers];
                for(int i = 0; i < players.length; i++){
                    Assets.loadPlayerCar(i, info.getPlayerCarModel(i), info.getPlayerCarColor(i));
                    players[i] = new PlayerCar(this.road, i, info.getPlayerCharacter(i), 
                                    info.getPlayerCarSpecs(i, 0), info.getPlayerCarSpecs(i, 1), info.getPlayerCarSpecs(i, 2));
                    players[i].setParticleSystem(particles[i]);
                    players[i].setShakeListener(this);
                    players[i].setAutoDrifting(info.doesPlayerUseSimpleControls(i));
                    road.addCar(players[i]);
                    inputDevices[i] = info.getPlayerInputDevice(i);
                    offsets[i] = new CameraOffset();
                    gameplayFinished[i] = false;
                }
                //Split screen uses a fixed draw distance for every player car.
                if(!singlePlayer){
                    for(PlayerCar p : players)
                        p.setDrawDistance(200);
                }
                // CarSupervisor and UniversalClock receive the finished player array and road, so
                // they are created only after every player has been added.
                this.handler = new CarSupervisor(info, road, players);
                this.bg = new Background(this.road.getScreenWidth(), this.road.getScreenHeight());
                bg.addView(numberOfPlayers);
                for(int i = 0; i < numberOfPlayers; i++){
                    bg.set(i, this.road.getBackground(0));
                    bg.setNext(i, null);
                }
                this.pause = new PauseMenu(true, true);
                clock = new UniversalClock(road, info.getGameDifficulty(), info.getLaps(), handler);
                
                // Split screen gets its framebuffers and layout here; a single player covers the
                // whole 480 by 270 canvas.
                if(!singlePlayer) setupFrameBuffers();
                else {
                    this.screenPositions = new Rectangle[1];
                    screenPositions[0] = new Rectangle(0, 0, 480, 270);
                }
                //HUD
                hud = new UniversalHUD[numberOfPlayers];
                for(int i = 0; i < numberOfPlayers; i++){
                    // Every view starts with the flags of stage 0, applied to both its weather and
                    // its car.
                    setFlags(i, road.getFlags(0));
                    hud[i] = new UniversalHUD(players[i], road, clock, screenPositions[i], numberOfPlayers);
                }
                outroX = new long[numberOfPlayers];
                outroZ = new long[numberOfPlayers];
                outroSpeed = new float[numberOfPlayers];
                // Default monochrome fade-in length in seconds, which setMonochromeTime can
                // change.
                monochromeTime = 3.0f;
                nextScreen = SCREEN_NONE;
            break;
            case STATE_INTRO:
                clock.updateCarList();
            break;
            case STATE_COUNTDOWN:
                // Sound 12 is queued three times and sound 13 once, with the second argument
                // stepping from 0 to 3 in line with the three-second countdown.
                setTickTime(COUNTDOWN_TIME);
                //play the 3,2,1 and Go sounds.
                SoundPlayer.queueSound(12, 0.0f, false);
                SoundPlayer.queueSound(12, 1.0f, false);
                SoundPlayer.queueSound(12, 2.0f, false);
                SoundPlayer.queueSound(13, 3.0f, false);
                // Each camera follows its own car with no offset, and engines start here before
                // the cars are unlocked on leaving the countdown.
                for(int i = 0; i < numberOfPlayers; i++){
                    setPOV(i, players[i]);
                    setCameraOffset(i, 0, 0, 0);
                    players[i].setEngine(true);
                }
            break;
            case STATE_FROZEN:
                pausePlayers(true);
            break;
            case STATE_PAUSE:
                // The VHS shader pushed here is removed by Canvas.resetShaderStack when pause is
                // left.
                Canvas.addShaderToStack(Canvas.ShaderType.VHS);
                pause.setVisible(true);
                pausePlayers(true);
            break;
            case STATE_OUTRO:
                MusicPlayer.fadeOut();
                SoundPlayer.stopSound();
            break;
        }
        state = st;
    }
    
    protected void setCameraOffset(int id, long x, long y, long z){
        this.offsets[id].x = x;
        this.offsets[id].y = y;
        this.offsets[id].z = z;
    }
    
    private void pausePlayers(boolean state){
        for(PlayerCar p : players) p.pause(state);
    }
    
    /**
     * Disposes any earlier framebuffers so a second call does not leak GPU memory. Each view gets
     * half the window width, and half the height when more than two players share the screen: a
     * 1920 by 1080 window gives 960 by 540 per view for four players and 960 by 1080 for two.
     */
    private void setupFrameBuffers(){
        if(fbos == null) fbos = new FrameBuffer[numberOfPlayers];
        for(FrameBuffer fb : fbos) if(fb != null) fb.dispose();

        int fboWidth = Canvas.getWindowWidth() / 2;
        int fboHeight = Canvas.getWindowHeight() / (numberOfPlayers > 2 ? 2 : 1);

        for(int i = 0; i < fbos.length; i++){
            GLFrameBuffer.FrameBufferBuilder fbb = new GLFrameBuffer.FrameBufferBuilder(fboWidth, fboHeight);
            // A colour-only RGB8 target with no depth attachment; nearest filtering keeps pixels
            // sharp when the texture is scaled onto the canvas.
            fbb.addColorTextureAttachment(GL30.GL_RGB8, GL20.GL_RGB, GL20.GL_UNSIGNED_BYTE);
            fbos[i] = fbb.build(); 
            fbos[i].getColorBufferTexture().setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
            fbos[i].getColorBufferTexture().setWrap(Texture.TextureWrap.ClampToEdge, Texture.TextureWrap.ClampToEdge);
        }

        screens = new TextureRegion[numberOfPlayers];
        for(int i = 0; i < screens.length; i++){
            screens[i] = new TextureRegion(fbos[i].getColorBufferTexture());
            // OpenGL stores framebuffer textures bottom-up, so each region is flipped vertically
            // to draw upright.
            screens[i].flip(false, true);
        }
        this.screenPositions = new Rectangle[numberOfPlayers];
        // Layouts are in 480 by 270 canvas space: two players sit side by side at full height,
        // three put two views on top and the third centred below, and four use a 2 by 2 grid.
        if(numberOfPlayers == 2){
            screenPositions[0] = new Rectangle(0, 0, 240, 270);
            screenPositions[1] = new Rectangle(240, 0, 240, 270);
        } else if(numberOfPlayers == 3){
            screenPositions[0] = new Rectangle(0, 135, 240, 135);
            screenPositions[1] = new Rectangle(240, 135, 240, 135);
            screenPositions[2] = new Rectangle(120, 0, 240, 135);
        } else if(numberOfPlayers == 4){
            screenPositions[0] = new Rectangle(0, 135, 240, 135);
            screenPositions[1] = new Rectangle(240, 135, 240, 135);
            screenPositions[2] = new Rectangle(0, 0, 240, 135);
            screenPositions[3] = new Rectangle(240, 0, 240, 135);
        }
        shakeCounter = new int[numberOfPlayers];
    }
    
    protected boolean stateIs(int st){
        // True when any bit of st matches the current state; for example, STATE_PAUSE |
        // STATE_FROZEN is 48, and 48 & 16 is non-zero while paused.
        return (st & state) != 0;
    }
    
    protected void refreshPlaylist(){
        pause.refreshPlaylist();
    }
    
    /**
     * With tickTime 3 and dt 1/60, tick rises by 1/180 per call and reaches 1 after 180 calls; a
     * tickTime of 0 completes the phase at once instead of dividing by zero.
     */
    protected void advanceTick(float dt){
        if(tickTime != 0){
            tick += dt / tickTime;
            if(tick >= 1.0f) tick = 1.0f;
        } else tick = 1.0f;
    }
    
    protected void setTickTime(float nt){
        tick = 0.0f;
        tickTime = nt;
    }
    
    protected float getTick(){
        return tick;
    }
    
    /**
     * Switches only between gameplay and pause; in any other state the call does nothing.
     */
    private void togglePause(){
        if(stateIs(STATE_GAMEPLAY))
            setState(STATE_PAUSE);
        else if(stateIs(STATE_PAUSE))
            setState(STATE_GAMEPLAY);
    }
    
    /**
     * Switches only between gameplay and frozen; in any other state the call does nothing.
     */
    private void toggleFreeze(){
        if(stateIs(STATE_GAMEPLAY))
            setState(STATE_FROZEN);
        else if(stateIs(STATE_FROZEN))
            setState(STATE_GAMEPLAY);
    }
    
    @Override
    public void handleInput(int input) {
        // Single player uses the input passed in, while split screen polls each player's own
        // device and passes the given value only to getInputEvents.
        if(singlePlayer){
            // Disabled bits are cleared: with input 0b1111 and disabled 12 (0b1100), the car
            // receives 0b0011.
            controllerState[0] = input & ~disabledKeys[0];
            // Once a player has finished, the input is replaced by a fixed value: 4 in grand tour
            // mode past Globals.GRANDTOUR_Z_LIMIT, and 8 otherwise.
            if(getGameplayFinished(0)) 
                controllerState[0] = info.gameModeIs(GameData.MODE_GRANDTOUR) && 
                players[0].getZ() >= Globals.GRANDTOUR_Z_LIMIT ? 4 : 8;
        } else {
            for(int i = 0; i < numberOfPlayers; i++){
                controllerState[i] = Game.getControls().poll(inputDevices[i]) & ~disabledKeys[i];
                if(getGameplayFinished(i))
                    controllerState[i] = 8; 
            }
        }
        getInputEvents(input);
    }
    
    protected int getControllerState(int index){
        return controllerState[index];
    }
    
    protected void setDisableKeys(int playerIndex, int keys){
        disabledKeys[playerIndex] = keys;
    }
    
    @Override
    protected void inputEvent(int key, boolean pressed) {
        // Only presses are handled; releases return at once.
        if(!pressed) return;
        if(key == 256)
            togglePause();
        else if(stateIs(STATE_PAUSE)){
            // The menu's return code picks the action; restart and quit only close the curtains
            // and set nextScreen, and update makes the switch once the curtains are closed.
            switch(pause.keyPress(key)){
                case 1: //keep running
                    togglePause();
                break;
                case 2: //restart from first stage
                    MusicPlayer.fadeOut();
                    Curtains.close();
                    nextScreen = SCREEN_RESTART;
                break;
                case 3: //quit to menu
                    MusicPlayer.fadeOut();
                    Curtains.close();
                    nextScreen = SCREEN_QUIT;
                break;
            }
        }
        // Checked apart from the pause branch, so key 512 still reaches toggleFreeze while paused,
        // where it does nothing because the state is neither gameplay nor frozen.
        if(key == 512)
            toggleFreeze();
    }
    
    protected void worldUpdate(float dt){
        
        for(int i = 0; i < numberOfPlayers; i++){
            players[i].update(dt, controllerState[i]);
            float dx = 0, dy = 0, dz = 0;
            // Background and particle motion follow the viewed car's curve and slope scaled by its
            // speed ratio, plus its speed; with no point of view, such as after finishing, all
            // three stay zero.
            if(pointOfView[i] != null){
                dx = road.getCurve(pointOfView[i].getZ(1.0f)) * pointOfView[i].getSpeedRatio();
                dy = road.getSlope(pointOfView[i].getZ(1.0f)) * pointOfView[i].getSpeedRatio();
                dz = pointOfView[i].getSpeed();
            }
            // The background is stepped only while the player is within the road's stages.
            if(road.getStageIndex(players[i].getZ()) < road.getNumberOfStages())
                bg.updateView(i, dt, dx, dy, road.getTransitionRatio(players[i].getZ()));
            
            particles[i].update(dt, 0, dy, dz);
            weather[i].update();
            hud[i].update(dt);
            
            // Fading in takes monochromeTime seconds, 3 by default, while fading out subtracts dt,
            // so it takes one second from full; in single player the shader stack is reset once
            // the fade reaches zero.
            if(monochrome[i]){
                monochrome_t[i] += dt / monochromeTime;
                if(monochrome_t[i] > 1.0f) monochrome_t[i] = 1.0f;
            } else if(monochrome_t[i] > 0){
                monochrome_t[i] -= dt;
                if(monochrome_t[i] < 0.0f){
                    monochrome_t[i] = 0.0f;
                    if(singlePlayer)
                        Canvas.resetShaderStack();
                }
            }
            if(getGameplayFinished(i)){
                // For the outro camera, speed loses a quarter of itself per second of dt and snaps
                // to 0 below 0.01, z advances by the rounded speed each frame, and x closes toward
                // 0 by the fraction dt: at dt 1/60, an outroX of 1000 moves by -17.
                outroSpeed[i] += (-outroSpeed[i] * 0.25f) * dt;
                if(Math.abs(outroSpeed[i]) < 0.01) outroSpeed[i] = 0;
                outroZ[i] += Math.round(outroSpeed[i]);
                outroX[i] += Math.round(-outroX[i] * dt);
                setCameraOffset(i, outroX[i], 95, outroZ[i]);
            }
        }
        // Shared systems update after all cars have moved; the road gets the single player's car,
        // and null in split screen.
        road.update(dt, singlePlayer ? players[0] : null);
        handler.update(dt);
        bg.globalUpdate(dt);
        clock.update(dt);
    }
    
    /**
     * Replays background motion for every segment before the player's, sampling curve and slope at
     * i * 150 with a fixed 1/60 step, so a car placed mid-road gets a matching background; at
     * segment 10 this runs 10 steps at z 0 to 1350.
     */
    protected void adjustBackground(int index){
        int playerSegment = road.getAbsoluteSegmentIndex(players[index].getZ(1.0f));
        for(int i = 0; i < playerSegment; i++){
            bg.updateView(index, 1/60f, road.getCurve(i * 150), road.getSlope(i * 150), 0);
        }
    }
    
    protected void goToNextScreen(){
    }
    
    protected int getNextScreen(){
        return nextScreen;
    }
    
    protected void setNextScreen(int nextScreen){
        this.nextScreen = nextScreen;
    }
    
    @Override
    public void update(float dt) {
        // From the first update the game goes straight into gameplay, so the entry code for intro
        // and countdown is not run from here.
        if(stateIs(STATE_NONE))
            setState(STATE_GAMEPLAY);
        boolean init = false;
        // A turned-off car is started, unlocked, given the basic HUD and made its view's camera
        // target; if any car was, the race playlist is rebuilt once after the loop.
        for(int i = 0; i < numberOfPlayers; i++){
            if(players[i].isTurnedOff()) {
                init = true;
                players[i].setEngine(true);
                players[i].setLocked(false);
                hud[i].setElements(UniversalHUD.BASIC_HUD_ELEMENTS);
                setPOV(i, players[i]);
            }
            pureGameplayMode = true;
        }
        if(init){
            MusicPlayer.clearPlaylist();
            MusicPlayer.buildGamePlaylist();
            pause.refreshPlaylist();
        }
        // The pause menu updates every frame, even while paused, but the world stands still during
        // pause and freeze.
        updatePause(dt); 
        if(!stateIs(STATE_PAUSE | STATE_FROZEN)) worldUpdate(dt);
        
        // Waits for the curtains closed by inputEvent before switching state.
        if(nextScreen != SCREEN_NONE && Curtains.isClosed()){
            switch(nextScreen){
                // Restart builds a fresh GS_Gameplay from the same GameData and the same
                // constructor arguments.
                case SCREEN_RESTART:
                    if(filename != null)
                        Game.setState(new GS_Gameplay(info, filename, useForks, useBridges, reverse, inEditor));
                    else
                        Game.setState(new GS_Gameplay(info, trackIndices, useForks, useBridges, reverse));
                break;
                case SCREEN_QUIT:
                    // A test drive from the track editor goes back to it with the same track.
                    Game.setState(inEditor ? new TrackEditor(filename) : new GS_MainMenu());
                break;
            }
        }
    }
    
    protected void graphicsDebug(){
        TextDraw.debug("FPS", Gdx.graphics.getFramesPerSecond());
        TextDraw.debug("Delta Time", Gdx.graphics.getRawDeltaTime());
        TextDraw.debug("Frame Time", Game.getFrameTime());
        TextDraw.debug("Draw Calls", Canvas.getSpriteBatch().renderCalls);
    }
    
    /**
     * Acts only on a real change. Turning the effect on sets the blur uniform to 0, restarts the
     * fade at 0, masks input bits 12 and, in single player, pushes the blur onto the shader stack.
     * Turning it off only clears the mask and lets worldUpdate fade monochrome_t down.
     */
    protected void toggleMonochrome(int playerIndex, boolean state){
        if(state != monochrome[playerIndex]){
            monochrome[playerIndex] = state;
            if(monochrome[playerIndex]){
                Canvas.setShader(Canvas.ShaderType.MONOCHROME_BLUR);
                Canvas.getShader(Canvas.ShaderType.MONOCHROME_BLUR).setUniformf("u_transition", 0.0f);
                Canvas.resetToGlobalShader();
                if(singlePlayer)
                    Canvas.addShaderToStack(Canvas.ShaderType.MONOCHROME_BLUR);
                monochrome_t[playerIndex] = 0.0f;
                setDisableKeys(playerIndex, 12);
            } else {
                setDisableKeys(playerIndex, 0);
            }
        }
    }
    
    protected boolean isInMonochromeMode(int playerIndex){
        return monochrome[playerIndex];
    }
    
    private float monochromeTime;
    protected void setMonochromeTime(float time){
        this.monochromeTime = time;
    }
    
    /**
     * Reports 0 while the effect is off, even if monochrome_t is still fading out.
     */
    protected float getMonochromeRatio(int playerIndex){
        return monochrome[playerIndex] ? monochrome_t[playerIndex] : 0.0f;
    }
    
    /**
     * Writes value into the blur shader's u_transition uniform and returns to the global shader; a
     * value of 0 or less leaves the uniform untouched.
     */
    private void setMonochromeRatio(float value){
        if(value > 0.0f){
            Canvas.setShader(Canvas.ShaderType.MONOCHROME_BLUR);
            Canvas.getShader(Canvas.ShaderType.MONOCHROME_BLUR).setUniformf("u_transition", value);
            Canvas.resetToGlobalShader();
        }
    }
    
    @Override
    public void draw(float alpha){
        // While the world is not updated, a fixed alpha of 1 keeps every drawn frame the same.
        if(stateIs(STATE_PAUSE | STATE_FROZEN)) alpha = 1.0f; //set alpha to 1 if game is paused or frozen
        
        if(singlePlayer){
            setMonochromeRatio(monochrome_t[0]);
            // Past the road's Z limit, the background transition ratio is forced to 0.
            bg.draw(alpha, 0, players[0].getZ() > road.getZLimit() ? 0.0f : road.getTransitionRatio(players[0].getZ()));
            road.draw(pointOfView[0], offsets[0].x, offsets[0].y, offsets[0].z, alpha);
            particles[0].draw(alpha, players[0].getX(alpha) + players[0].getCameraWobble());
        } else {
            // The canvas framebuffer is unbound so each player view can render into its own fbo.
            Canvas.unbindFbo(); 
            Viewport vp = Canvas.getViewport();
            for(int i = 0; i < numberOfPlayers; i++){
                fbos[i].bind();
                // With a 1920-pixel viewport, the view is drawn from x -480 across 1920 pixels, so
                // the 960-wide fbo keeps the band from 480 to 1440.
                if(numberOfPlayers == 2)
                    //Full-size viewport shifted left so the centre of the view lands in the half-width fbo.
                    HdpiUtils.glViewport(-vp.getScreenWidth() / 4, 0, vp.getScreenWidth(), vp.getScreenHeight());
                else 
                    HdpiUtils.glViewport(0, 0, fbos[i].getWidth(), fbos[i].getHeight());
                
                Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

                bg.draw(alpha, i, players[i].getZ() > road.getZLimit() ? 0.0f : road.getTransitionRatio(players[i].getZ()));
                road.draw(pointOfView[i], offsets[i].x, offsets[i].y, offsets[i].z, alpha);
                particles[i].draw(alpha, players[i].getX() + players[i].getCameraWobble());

                // Pending sprites are flushed while this fbo is still bound; otherwise they would
                // land in whichever target is bound next.
                Canvas.getSpriteBatch().flush();
                FrameBuffer.unbind();
            }
            
            // Compositing happens in canvas space again, with passthrough as the global shader.
            Canvas.setGlobalShader(Canvas.ShaderType.PASSTHROUGH);
            Canvas.rebindFbo();
            Canvas.resetViewport();

            for(int i = 0; i < numberOfPlayers; i++){
                float shakeX = 0, shakeY = 0;
                // Each pending shake frame offsets the view by a random amount in [-2, 2) on both
                // axes and uses up one count, so a shake lasts as many drawn frames as were added.
                if(shakeCounter[i] > 0){
                    shakeX = (float) (Math.random() * 4 - 2);
                    shakeY = (float) (Math.random() * 4 - 2);
                    shakeCounter[i]--;
                }
                // Screens that are fading or fully monochrome get the blur with their own
                // transition value; the others use passthrough.
                if(monochrome_t[i] > 0){
                    setMonochromeRatio(monochrome_t[i]);
                    Canvas.setShader(Canvas.ShaderType.MONOCHROME_BLUR);
                } else Canvas.setShader(Canvas.ShaderType.PASSTHROUGH);
                
                Canvas.draw(screens[i], screenPositions[i].x + shakeX, screenPositions[i].y + shakeY, 
                        screenPositions[i].width, screenPositions[i].height);
            }
            Canvas.resetToGlobalShader();
        }
        // Each HUD receives 1 - monochrome_t, which is 0 when its view is fully monochrome.
        for(int i = 0; i < numberOfPlayers; i++) 
                hud[i].draw(alpha, 1- monochrome_t[i]);
        TextDraw.drawDebug(8, 206);
        if(pureGameplayMode) 
            drawPause(alpha, Game.getFrameCount());
    }
    
    protected void setFlags(int playerIndex, int flags){
        weather[playerIndex].setMode(flags);
        players[playerIndex].setFlags(flags, numberOfPlayers);
    }
    
    protected void setPOV(int viewIndex, Car pov){
        this.pointOfView[viewIndex] = pov;
    }
    
    protected void updatePause(float dt){
        pause.update(dt);
    }
    
    protected void setPauseOptions(boolean music, boolean restart){
        pause.setOptions(music, restart);
    }
    
    protected void drawPause(float alpha, int frames){
        pause.draw(frames, alpha);
    }
    
    protected void drawCountdown(float time){
        // easing is the fraction within the current countdown second, and screenNumber counts 3,
        // 2, 1: at time 0.5, 3 * 0.5 is 1.5, so easing is 0.5 and screenNumber is 2, while time 1
        // gives screenNumber 0.
        float easing =  3 * time % 1;
        int amplitude = 200;
        int[] diffX = {0, 24, -32, -60}; 
        int[] diffY = {0, -8, 16, -16}; 
        int screenNumber = 3 - (int)(3 * time);
        // Bar and piece colours rotate through PALETTE with screenNumber, each shifted by its own
        // step.
        Canvas.setColor(PALETTE[screenNumber % PALETTE.length]);
        Canvas.draw(Assets.hudblank, 0, (int)(135 + (Tween.smooth(-32, 32, easing))), 480, (int)Tween.jump(0, 16, easing));
        Canvas.setColor(PALETTE[(screenNumber + 3) % PALETTE.length]);
        Canvas.draw(Assets.hudblank, 0, (int)(135 + (Tween.smoothHigh(-48, 48, easing))), 480, (int)Tween.jump(0, 8, easing));
        Canvas.setColor(PALETTE[(screenNumber + 2) % PALETTE.length]);
        Canvas.draw(Assets.hudblank, 0, (int)(135 + (Tween.smoothLow(-48, 48, easing))), 480, (int)Tween.jump(0, 12, easing));
        // Pieces alternate direction by the parity of i + screenNumber, and higher i runs slightly
        // faster through the wave; diffX and diffY have four entries, so Assets.countdown must
        // hold no more than four pieces.
        for(int i = 0; i < Assets.countdown.length; i++){
            Canvas.setColor(PALETTE[(screenNumber + i) % PALETTE.length]);
            Canvas.draw(Assets.countdown[i],
                    (int)((240 + Tween.smoothWave(amplitude * ((i + screenNumber) % 2 == 0 ? 1 : -1), amplitude * ((i + screenNumber) % 2 != 0 ? 1 : -1), easing * (1 + (i/10f)), 2)) - 
                            Assets.countdown[i].getRegionWidth() / 2 + diffX[i]), 
                            (int)((135 + Tween.smoothWave(amplitude * ((i + screenNumber) % 2 == 0 ? 1 : -1), amplitude * ((i + screenNumber) % 2 != 0 ? 1 : -1), easing * (1 + (i/10f)), 2)) - 
                            Assets.countdown[i].getRegionHeight() / 2 + diffY[i]));
            Canvas.setColor(-1);
        }
        TextDraw.draw(screenNumber, 240, 135, FONT, -1, Tween.bounceIn(2, 0, easing), 1, 1, false);
    }
    
    protected void drawGo(float time){
        TextDraw.draw("Go!", 240, 135, FONT, Color.rgba8888(1, 1, 1, Tween.quadIn(1, 0, time)), Tween.bounceIn(2, 0, time), 1, 1, false);
    }
    
    @Override
    public void rumble(PlayerCar car, int frames){
        if(singlePlayer)
            Game.getControls().rumble(Game.getControls().getDeviceBeingUsed(), frames);
        else {
            for(int i = 0; i < players.length; i++)
                if(car == players[i])
                    Game.getControls().rumble(inputDevices[i], frames);
        }
    }
    
    @Override
    public void shake(PlayerCar car, int frames){
        if(singlePlayer) Canvas.shake(frames);
        else {
            for(int i = 0; i < players.length; i++)
                if(car == players[i]) shakeCounter[i] += frames;
        }
    }
    
    @Override
    public void setVibration(PlayerCar car, float value){
        if(singlePlayer)
            Game.getControls().setVibration(Game.getControls().getDeviceBeingUsed(), value);
        else {
            for(int i = 0; i < players.length; i++)
                if(car == players[i])
                    Game.getControls().setVibration(inputDevices[i], value);
        }
    }
    
    /**
     * Acts only on a change. Finishing drops the camera target and places the outro camera at the
     * car's x, a fixed 95 up and BASELINE_FOV * 240 behind its z, moving at the car's speed, which
     * worldUpdate then decays; clearing the flag leaves the camera as it is.
     */
    protected void setGameplayFinished(int id, boolean finished){
        if(gameplayFinished[id] != finished){
            gameplayFinished[id] = finished;
            players[id].setFinished(finished);
            if(finished){
                setPOV(id, null);
                outroX[id] = players[id].getX();
                outroZ[id] = players[id].getZ() - (long)(Globals.BASELINE_FOV * 240.0f);
                outroSpeed[id] = players[id].getSpeed();
                setCameraOffset(id, outroX[id], 95, outroZ[id]);
                SoundPlayer.playSound(16);
            }
        }
    }
    
    /**
     * True when every player has finished, and also when there are no players.
     */
    protected boolean allPlayersFinished(){
        boolean allPlayersFinished = true;
        for(int i = 0; i < numberOfPlayers; i++)
            allPlayersFinished = allPlayersFinished && getGameplayFinished(i);
        return allPlayersFinished;
    }
    
    protected boolean getGameplayFinished(int id){
        return gameplayFinished[id];
    }
    
    protected int getState(){
        return state;
    }

    /**
     * The clock callbacks in this class have empty bodies, so clock events trigger nothing here.
     */
    @Override
    public void lapCompleted(int playerIndex, int lapNumber, double lapTime) {
    }

    @Override
    public void positionChanged(int playerIndex, int position) {
    }

    @Override
    public void raceFinished(int playerIndex, double raceTime, boolean completed) {
    }

    @Override
    public void stageChanged(int playerIndex, int stage) {
    }

    @Override
    public void timesUp(int playerIndex) {
    }

    @Override
    public void nextTrackChosen(int playerIndex, int track) {
    }

    @Override
    public void enterPostTrack(int playerIndex) {
    }

    @Override
    public void npcStageCompleted(int key, int stage) {
    }

    @Override
    public void npcRaceFinished(int key, boolean completed) {
    }
    
    @Override
    public void dispose() {
        // Framebuffers exist only in split screen, so they are disposed only when created.
        SoundPlayer.stopSound();
        MusicPlayer.stop(true);
        if(fbos != null) for(FrameBuffer fb : fbos) if(fb != null) fb.dispose();
    }
}
