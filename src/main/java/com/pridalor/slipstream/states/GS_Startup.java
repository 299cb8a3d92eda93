/*
 * Runs the boot sequence at launch. initialize brings up the core systems, loads two logo textures
 * and starts a run of three screens: a seizure warning, then two logos. Each screen passes through
 * fade-in, hold and fade-out phases. update moves a normalized tick from 0 to 1 over the current
 * phase's duration and advances the phase once tick passes 1, while inputEvent shortens a phase or
 * ends the warning's untimed hold. After the third screen fades out, the state switches to the
 * track editor or to the title screen, depending on the constructor flag.
 */
package com.pridalor.slipstream.states;

import com.pridalor.slipstream.core.Assets;
import com.pridalor.slipstream.core.Canvas;
import com.pridalor.slipstream.core.Game;
import com.pridalor.slipstream.core.GameState;
import com.pridalor.slipstream.editor.TrackEditor;
import com.pridalor.slipstream.gameobjects.databases.Characters;
import com.pridalor.slipstream.utils.Curtains;
import com.pridalor.slipstream.utils.FormatUtils;
import com.pridalor.slipstream.utils.TextDraw;
import com.pridalor.slipstream.utils.audio.MusicPlayer;
import com.pridalor.slipstream.utils.audio.SoundPlayer;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;

public class GS_Startup extends GameState {

    /**
     * The number of screens; step reaching this value ends the sequence.
     */
    private static final int TOTAL_STEPS = 3;

    /**
     * Phase tags stored in state; only their distinctness matters to the switches.
     */
    private static final byte FADEIN = 24;
    private static final byte HOLD = 32;
    private static final byte FADEOUT = 48;

    /**
     * Phase durations in seconds; the first screen fades in over half of FADE_IN_TIME.
     */
    private static final float FADE_IN_TIME = 2f, HOLD_TIME = 3f, FADE_OUT_TIME = 0.5f;

    /**
     * Built once, at class load, by FormatUtils.splitIntoLines with 72, so draw passes a ready
     * string on each frame.
     */
    private static final String WARNING_TEXT = FormatUtils.splitIntoLines("This game contains rapidly flashing images and may induce seizures in individuals with photosensitive epilepsy.\n\n"
            + "These seizures may have a variety of symptoms, including lightheadedness, altered vision, eye or face twitching, jerking or shaking "
            + "of arms or legs, disorientation, confusion, or momentary loss of awareness. Seizures may also cause loss of consciousness or convulsions "
            + "that can lead to injury from falling down or striking nearby objects.\n\n" + "Immediately stop playing and consult a doctor if you experience "
            + "any of these symptoms. Parents should watch for or ask their children about the above symptoms - children and teenagers are more likely "
            + "than adults to experience these seizures.", 72);

    private final boolean editor;
    private Texture devLogo;
    private Texture libLogo;

    /**
     * step is the index of the current screen, 0 to 2. tick is progress through the current phase,
     * from 0 to 1, and tickTime is the phase length in seconds; a value of 0 or less stops
     * automatic progress.
     */
    private int step;
    private byte state;
    private float tick, tickTime;

    /**
     * @param editor  whether to go on to the track editor instead of the title screen.
     */
    public GS_Startup(boolean editor) {
        this.editor = editor;
    }

    @Override
    public void initialize() {
        initSystems();
        devLogo = new Texture(Assets.getFile("graphics/pridalor.png"));
        libLogo = new Texture(Assets.getFile("graphics/libgdx.png"));

        // Starting at −1 lets setState(FADEIN) increment step to screen 0, the same path used for
        // every later screen.
        step = -1;
        setState(FADEIN);
    }

    /**
     * An integrity failure is printed and Game.quit is called; the remaining systems are then
     * initialized in the listed order.
     */
    private void initSystems() {
        try {
            Assets.checkAssetsFileIntegrity();
        } catch (Exception e) {
            e.printStackTrace();
            Game.quit();
        }
        Assets.load_base();
        TextDraw.initialize();
        MusicPlayer.initialize();
        SoundPlayer.initialize();
        Characters.initialize();
        Curtains.initialize();

    }

    private void goToNextScreen() {
        Game.setState(editor ? new TrackEditor(null) : new GS_Title());
    }

    /**
     * Enters a phase: it sets the phase duration, resets tick to 0 and records the phase. FADEIN
     * also advances step, and when step reaches 3 it calls goToNextScreen instead of timing a
     * fade.
     */
    private void setState(byte next) {
        switch (next) {
            case FADEIN:
                step++;
                if (step == TOTAL_STEPS) {
                    goToNextScreen();
                } else {
                    tickTime = step == 0 ? FADE_IN_TIME / 2 : FADE_IN_TIME;
                }
                break;
            case HOLD:
                // the warning screen stays until the player confirms
                tickTime = step == 0 ? -1 : HOLD_TIME;
                break;
            case FADEOUT:
                tickTime = FADE_OUT_TIME;
                break;
        }
        tick = 0f;
        state = next;
    }

    @Override
    public void handleInput(int input) {
        getInputEvents(input);
    }

    @Override
    protected void inputEvent(int key, boolean pressed) {
        // Only presses act; releases are ignored.
        if (!pressed) {
            return;
        }
        // For key 1 or 256 during a timed phase, the duration is cut to a tenth while tick keeps
        // its value, so the rest of the phase runs ten times faster. For example, a 3-second hold
        // at tick 0.5 then needs only 0.15 more seconds. The cut lasts only for this phase,
        // because setState resets tickTime, and repeated presses compound. During the untimed
        // warning hold, a press goes straight to FADEOUT.
        if (key == 1 || key == 256) {
            if (tickTime > 0) {
                tickTime *= 0.1f;
            } else {
                setState(FADEOUT);
            }
        }
    }

    @Override
    public void update(float dt) {
        // Phases with a tickTime of 0 or less never advance here; only the warning hold uses −1.
        if (tickTime > 0) {
            tick += dt / tickTime;
            if (tick > 1) {
                // tick is clamped before setState, and setState then resets it to 0 for the next
                // phase.
                tick = 1;
                switch (state) {
                    case FADEIN:
                        setState(HOLD);
                        break;
                    case HOLD:
                        setState(FADEOUT);
                        break;
                    case FADEOUT:
                        // Fade-out leads into the next screen's fade-in, which is where step is
                        // incremented.
                        setState(FADEIN);
                        break;
                }
            }
        }
    }

    /**
     * Returns visibility for draw, from 0 to 1: it rises with tick during fade-in, stays full
     * during hold and falls during fade-out. Any other state value gives 0.
     */
    private float getVisualLerp() {
        switch (state) {
            case FADEIN:
                return tick;
            case HOLD:
                return 1;
            case FADEOUT:
                return 1 - tick;
        }
        return 0;
    }

    @Override
    public void draw(float alpha) {
        // Screen 0 draws the warning texts with the visibility as their alpha.
        if (step == 0) {
            TextDraw.draw("WARNING", 0.5f, 0.9f, 2, Color.rgba8888(1, 0, 0.15f, getVisualLerp()), 1, 1, 4, true);
            TextDraw.draw(WARNING_TEXT, 0.5f, 0.875f, 1, Color.rgba8888(1, 1, 1, getVisualLerp()), 1, 1, 2, true);
            TextDraw.drawWithKeys("Press <O> to continue.", 240, 16, 1, Color.rgba8888(1, 1, 1, getVisualLerp()), 1, 1, 1, 1);
        } else {
            // Screen 1 shows devLogo and screen 2 shows libLogo; any other step falls back to
            // devLogo.
            Texture icon;
            if (step == 1) {
                icon = devLogo;
            } else if (step == 2) {
                icon = libLogo;
            } else {
                icon = devLogo;
            }

            // The transition shader receives the visibility as u_transition. The logo is centered
            // on (240, 135) by subtracting half its size, using integer division.
            Canvas.setShader(Canvas.ShaderType.TRANSITION);
            Canvas.getShader(Canvas.ShaderType.TRANSITION).setUniformf("u_transition", getVisualLerp());

            Canvas.draw(icon, 240 - icon.getWidth() / 2, 135 - icon.getHeight() / 2);

            Canvas.resetToGlobalShader();
        }
    }

    @Override
    public void dispose() {
    }
}
