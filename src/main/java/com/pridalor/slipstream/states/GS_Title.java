/*
 * Runs the title screen: it loads the title assets, plays a single jingle, opens the curtains,
 * then steps through timed phases. Phase 0 fades the logo in, phase 1 sweeps a shine across it,
 * phase 2 eases the camera down over a scrolling sea while a white flash fades, and phase 3 holds
 * with a pulsing start prompt. update advances the phase and its 0..1 progress t and keeps the
 * previous camera values, which draw blends with alpha. A key press from phase 2 on starts the
 * curtains closing, and update swaps to the main menu once they report closed.
 */
package com.pridalor.slipstream.states;

import com.pridalor.slipstream.core.Assets;
import com.pridalor.slipstream.core.Canvas;
import com.pridalor.slipstream.core.Game;
import com.pridalor.slipstream.core.GameState;
import com.pridalor.slipstream.core.Tween;
import com.pridalor.slipstream.states.menus.GS_MainMenu;
import com.pridalor.slipstream.utils.Curtains;
import com.pridalor.slipstream.utils.TextDraw;
import com.pridalor.slipstream.utils.audio.MusicPlayer;
import com.pridalor.slipstream.utils.audio.SoundPlayer;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.TextureRegion;

public class GS_Title extends GameState {

    /**
     * Index 0 scales the foreground's vertical offset and index 1 scales the sea and cloud layers,
     * so those move at a quarter of the camera's rate.
     */
    private static final float[] PARALLAX = new float[]{
            1.0f, 0.25f,
    };

    /**
     * Seconds per phase, since update adds dt divided by the current entry to t; with dt of 0.1 in
     * phase 2, t gains 0.02 per update and needs 50 updates.
     */
    private static final float[] ANIMATION = new float[]{
            2.0f, 1.0f, 5.0f, 1.0f
    };

    private static final float CAM_START = 256.0f, CAM_END = 0.0f;

    private TextureRegion[] seaParallax;
    /**
     * t is progress through the current phase from 0 to 1; the prev fields hold the previous
     * update's camera so draw can blend between them.
     */
    private float camX, camY, prevCamX, prevCamY, t;
    private int step;
    private boolean nextScreen;

    @Override
    public void initialize() {
        Assets.load(Assets.Pack.TITLE);
        camY = CAM_START;
        // One strip one pixel high per texture row, cut at row height - i, so higher indices come
        // from rows nearer the top of the texture.
        seaParallax = new TextureRegion[Assets.title_sea.getHeight()];
        for (int i = 0; i < seaParallax.length; i++) {
            seaParallax[i] = new TextureRegion(Assets.title_sea, 0, Assets.title_sea.getHeight() - i, Assets.title_sea.getWidth(), 1);
        }
        MusicPlayer.stop(false);
        MusicPlayer.clearPlaylist();
        MusicPlayer.addToList(MusicPlayer.SONG_LOGO_JINGLE);
        MusicPlayer.play();
        MusicPlayer.clearPlaylist();
        Curtains.open();
    }

    @Override
    protected void inputEvent(int key, boolean pressed) {
        // nextScreen makes the transition fire at most once, and step > 1 ignores input until the
        // intro animation has finished.
        if(pressed && !nextScreen){
            if(key == 256 || key == 1){
                if(step > 1){
                    SoundPlayer.playSound(0);
                    MusicPlayer.fadeOut();
                    Curtains.close();
                    nextScreen = true;
                }
            }
        }
    }

    @Override
    public void handleInput(int input) {
        getInputEvents(input);
    }

    @Override
    public void update(float dt) {
        t += dt / ANIMATION[step];
        // On the last phase t is pinned at 1 instead of wrapping, so the prompt phase lasts until
        // the player leaves.
        if (t >= 1.0f) {
            if (step < ANIMATION.length - 1) {
                step++;
                t = 0.0f;
            } else {
                t = 1.0f;
            }
        }
        if (nextScreen && Curtains.isClosed()) {
            Game.setState(new GS_MainMenu());
        }
        prevCamX = camX;
        // camX grows without bound at 300 units per second; the draw helpers wrap it with % 480.
        camX += 300.0f * dt;
        prevCamY = camY;
        // camY only moves during phase 2 and keeps its last value afterwards.
        if (step == 2) {
            camY = Tween.smooth(CAM_START, CAM_END, t);
        }
    }

    @Override
    public void draw(float alpha) {
        // Centres the logo on y = 135, half of the 270-high screen that the full-screen blank
        // fills.
        final float logoY = 135 - Assets.title_logo.getHeight() / 2;
        if (step == 0) {
            Canvas.setColor(1.0f, 1.0f, 1.0f, Tween.smooth(0.0, 1.0, t));
            Canvas.draw(Assets.title_logo, 240 - Assets.title_logo.getWidth() / 2, logoY + Tween.quadOut(-16.0, 0.0, t));
            Canvas.setColor(0xFFFFFFFF);
        } else if (step == 1) {
            drawLogo(logoY);
            // DST_COLOR/ONE blending gives shine*dest + dest, so the shine only brightens pixels
            // that are already coloured. It starts one shine width left of the logo and travels
            // logo width plus shine width, ending just past the right edge.
            Canvas.setBlendFunction(GL20.GL_DST_COLOR, GL20.GL_ONE);
            Canvas.draw(Assets.title_shine, 240 - Assets.title_logo.getWidth() / 2 - Assets.title_shine.getWidth() + Tween.smooth(0.0, Assets.title_logo.getWidth() + Assets.title_shine.getWidth(), t), logoY + (Assets.title_logo.getHeight() / 2 - Assets.title_shine.getHeight() / 2));
            Canvas.resetBlending();
            Canvas.draw(Assets.title_logo_mask, 240 - Assets.title_logo_mask.getWidth() / 2, logoY + (Assets.title_logo.getHeight() / 2 - Assets.title_logo_mask.getHeight() / 2));
        } else {
            float x = Tween.linear(prevCamX, camX, alpha);
            float y = Tween.linear(prevCamY, camY, alpha);
            drawBackground(x, y);
            drawForeground(x, y);
            if (step == 2) {
                // A full-screen white layer whose alpha eases from 1 to 0 across phase 2.
                Canvas.setColor(1.0f, 1.0f, 1.0f, Tween.quadOut(1.0, 0.0, t));
                Canvas.draw(Assets.blank, 0, 0, 480.0f, 270.0f);
                Canvas.setColor(0xFFFFFFFF);
            }
            drawLogo(logoY);
            if (step > 2) {
                drawPrompt();
            }
        }


    }

    private void drawLogo(float y) {
        Canvas.draw(Assets.title_logo, 240 - Assets.title_logo.getWidth() / 2, y);
    }

    private void drawPrompt() {
        final int font = 1, textY = 96;
        // sin² spans 0..1, so alpha pulses between 0.25 and 1, repeating about every 63 frames.
        int color = Canvas.rgba8888(0xFFFFFFFF, 0.25f + 0.75f * (float) Math.pow(Math.sin(Game.getFrameCount() / 20.0f), 2));
        TextDraw.drawWithKeys("PRESS <O> TO START", 240, textY, font, color, 1, 1, 1, 1);
        TextDraw.draw("v1.1.10", 476, 3, font, 0xFFFFFFFF, 1.0f, 16, 4, false);
    }


    private void drawBackground(float x, float y) {
        int seaHeight = 0;
        Canvas.setColor(0x4848E8FF);
        Canvas.draw(Assets.blank, 0, 0, 480.0f, 270.0f);

        Canvas.setColor(0xFFFFFFFF);
        for (int i = 0; i < seaParallax.length; i++) {
            // Strip i scrolls at x * 50 / i * 0.25, so higher rows drift more slowly; with i = 10
            // and x = 480 that gives 600 % 480 = 120. The copy 480 to the left fills the gap that
            // the wrap opens.
            Canvas.draw(seaParallax[i], (x * (50 / (float) i) * PARALLAX[1]) % 480.0f, (i - y * PARALLAX[1]) + seaHeight);
            Canvas.draw(seaParallax[i], (x * (50 / (float) i) * PARALLAX[1]) % 480.0f - 480.0f, (i - y * PARALLAX[1]) + seaHeight);
        }
        // Clouds scroll at the rate of a strip one row beyond the last and sit directly after the
        // sea strips.
        Canvas.draw(Assets.title_clouds, (x * (50 / (float) seaParallax.length) * PARALLAX[1]) % 480.0f, seaParallax.length - y * PARALLAX[1] + seaHeight);
        Canvas.draw(Assets.title_clouds, (x * (50 / (float) seaParallax.length) * PARALLAX[1]) % 480.0f - 480.0f, seaParallax.length - y * PARALLAX[1] + seaHeight);

    }

    private void drawForeground(float x, float y) {
        Canvas.draw(Assets.title_foreground, x % 480.0f, -y * PARALLAX[0]);
        Canvas.draw(Assets.title_foreground, x % 480.0f - 480.0f, -y * PARALLAX[0]);
        final float oscX = (float) Math.sin(Game.getFrameCount() / 30.0f);
        final float oscY = (float) Math.sin(Game.getFrameCount() / 40.0f);
        // The animation frame advances every two frames, while the sprite wobbles up to 8 units
        // sideways and about 2.7 vertically around 8 - y.
        Canvas.draw(Assets.title_sideview[(int) (Game.getFrameCount() / 2.0f) % Assets.title_sideview.length], 240 - Assets.title_sideview[0].getRegionWidth() / 2 + 16.0f * (oscX / 2.0f), 8.0f - y + 8.0f * (oscY / 3.0f));
    }

    @Override
    public void dispose() {

    }
}
