package com.pridalor.slipstream.core;

import com.pridalor.slipstream.states.GS_Startup;
import com.pridalor.slipstream.utils.Curtains;
import com.pridalor.slipstream.utils.audio.MusicPlayer;
import com.pridalor.slipstream.utils.audio.SoundPlayer;
import com.pridalor.slipstream.utils.steam.Steam;
import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.TimeUtils;

public class Game implements ApplicationListener {
    /*==== FIELDS ====*/
    //The frame rate and delta time always remain the same.
    public static final float FPS = 60f;
    /**
     * One step at 60 FPS, in seconds.
     */
    public static final float DELTATIME = .01666666667f;

    private static long frameTime;
    private static int frames;
    private static float accumulator;
    private static float alpha;
    private static float globalTime;

    private static Controls controls;
    private static GameState state;
    private static Steam steam;
    private static boolean editor;

    /*==== CONSTRUCTOR ====*/

    public Game(Steam.SteamWrapper servicesWrapper) {
        this(servicesWrapper, false);
    }

    // With editor set, the start-up goes on to the track editor instead of the title screen.
    public Game(Steam.SteamWrapper servicesWrapper, boolean editor) {
        steam = new Steam(servicesWrapper);
        Game.editor = editor;
    }

    // Switches between fullscreen on the current monitor and a window of the given size.
    public static void setDisplay(boolean fullScreen, int width, int height) {
        if (fullScreen) {
            Gdx.graphics.setFullscreenMode(Gdx.graphics.getDisplayMode(Gdx.graphics.getMonitor()));
            Gdx.input.setCursorCatched(true);
        }
        else {
            Gdx.graphics.setWindowedMode(width, height);
            Gdx.input.setCursorCatched(false);
        }
    }

    /*==== ApplicationListener METHODS ====*/
    @Override
    public void create() {
        //Initialize the basic elements that should exist throughout the lifetime of the game
        Settings.initialize();
        Canvas.initialize();
        steam.initialize();
        controls = new Controls();
        //Start with the startup state:
        setState(new GS_Startup(editor));
    }

    @Override
    public void render() {
        //State must be not be null, or nothing will happen.
        if (state != null) {
            //Fixed time step: run as many updates as the elapsed time allows.
            long frameLap = TimeUtils.nanoTime();
            // Leftover time carries over, so a slow frame runs several updates and a fast one may
            // run none.
            accumulator += Gdx.graphics.getRawDeltaTime();

            while (accumulator >= DELTATIME) {
                updateFrame(DELTATIME);
                accumulator -= DELTATIME;
                globalTime += DELTATIME;
                frames++;
            }
            //Fraction of a step left over, used to interpolate the drawing.
            alpha = accumulator / DELTATIME;

            drawFrame(alpha);

            frameTime = TimeUtils.nanoTime() - frameLap;
            // In thirty-frame mode each render is padded with sleep to about 33 ms.
            if (Settings.get(Settings.Key.THIRTYFPS) == 1) {
                try {
                    // If rendering took longer than 33 ms, no sleep happens.
                    Thread.sleep(Math.max(0, 33 - (long) (frameTime / 1e6)));
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    //The update code goes here
    private void updateFrame(float dt) {
        //Process input before the update
        state.handleInput(controls.pollAll());
        state.update(dt);

        //Update core components
        controls.update(dt);
        Canvas.update(dt);
        steam.update(dt);
        Curtains.update(dt);
        SoundPlayer.update(dt);
        MusicPlayer.update(dt);
    }

    //The drawing code goes here
    private void drawFrame(float alpha) {
        //Everything drawn between begin and end goes to the canvas
        Canvas.begin();
        state.draw(alpha);
        Curtains.draw();
        Canvas.end();
    }

    @Override
    public void resize(int width, int height) {
        Canvas.resize(width, height);
        if (state != null) {
            state.resize(width, height);
        }
    }

    @Override
    public void dispose() {
        steam.dispose();
        // Fails if no state was ever set.
        state.dispose();
        controls.dispose();
        Canvas.dispose();
        Assets.dispose();
    }

    @Override
    public void pause() {
        MusicPlayer.pause(true);
    }

    @Override
    public void resume() {
        MusicPlayer.pause(false);
    }

    /*==== OTHER METHODS====*/

    public static void setState(GameState newState) {
        //Anything that should happen each time the state changes goes here.
        Canvas.setGlobalShader(Canvas.ShaderType.PASSTHROUGH);
        Canvas.resetShaderStack();
        // Run before disposing the old state so no vibration carries over.
        controls.stopAllVibration();
        if (state != null) {
            MusicPlayer.stop(true);
            MusicPlayer.clearPlaylist();
            state.dispose();
        }
        state = newState;
        state.initialize();
        // Time spent loading the new state does not count, so it will not run a burst of catch-up
        // updates.
        Game.resetAccumulator();
    }

    public static int pollController(int index) {
        return controls.poll(index);
    }

    public static boolean isUsingGamepad() {
        return controls.isUsingGamepad();
    }

    public static void resetAccumulator() {
        Game.accumulator = 0;
    }
    
    public static Steam getSteam() {
    	return steam;
    }

    public static Controls getControls() {
        return controls;
    }

    //This retrieves the state inter-frame position that allows one to correctly interpolate an
    //entity's position.
    public static float getAlpha() {
        return alpha;
    }

    //Returns the entire count of time that has elapsed since the game was started.
    public static float getGlobalTime() {
        return globalTime;
    }

    //Gets the global frame count; useful for some purposes and for measuring time.
    public static int getFrameCount() {
        return frames;
    }

    //Returns the frame time in seconds.
    public static double getFrameTime() {
        return (double) frameTime / 1e9;
    }

    //Exits the application.
    public static void quit() {
        Gdx.app.exit();
    }

    //Stops everything; resets all the systems. Essentially starts from scratch.
    public static void reset() {
        SoundPlayer.stopSound();
        MusicPlayer.stop(true);
        state.dispose();
        state = null;
        MusicPlayer.clearPlaylist();
        // Controls is disposed here and recreated.
        controls.dispose();
        controls = new Controls();
        Assets.dispose();
        setState(new GS_Startup(editor));
    }

    //Display a log message with a tag!
    public static void log(Object tag, Object logArg) {
        Gdx.app.log(String.valueOf(tag), String.valueOf(logArg));
    }

    /**
     * Uses "Game Log" as the tag.
     */
    public static void log(Object logArg) {
        Game.log("Game Log", logArg);
    }
}
