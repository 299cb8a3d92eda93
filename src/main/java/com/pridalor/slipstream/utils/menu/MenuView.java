/*
 * Base menu renderer that draws a model's labels as a vertical list and animates showing and
 * hiding. setVisible starts a fade from the matching end, and update moves lerp toward 1 or 0 once
 * per tick. draw blends the last two ticks with alpha and then eases the result. Subclasses reuse
 * this timing and replace the layout in draw.
 */
package com.pridalor.slipstream.utils.menu;

import com.pridalor.slipstream.core.Canvas;
import com.pridalor.slipstream.core.Tween;
import com.pridalor.slipstream.utils.TextDraw;
import com.badlogic.gdx.math.Vector2;

public class MenuView {
    
    public static final int PALETTE[] = {0x111218ff, 0xddddddff, 0x4300b1ff, 0xff0078ff};
    public static final int DEFAULT_FONT = 0;
    public static final float ANIMATION_TIME = 0.5f;
    public static final float BLINKSPEED = 8f;

    protected MenuModel model;
    protected Vector2 position;
    protected int font;
    protected int textAlign;
    protected int lineHeight;
    protected boolean visible;
    /**
     * Read by MenuTree.setState and passed on to the control.
     */
    protected boolean horizontal;

    /**
     * prevLerp and lerp hold the show progress, from 0 for hidden to 1 for shown, at the previous
     * and the latest update.
     */
    private float prevLerp;
    private float lerp;

    public MenuView(MenuModel model, float x, float y, int font, int lineHeight, int textAlign) {
        this.model = model;
        this.font = font;
        this.position = new Vector2(x, y);
        this.lineHeight = lineHeight;
        this.textAlign = textAlign;
        this.horizontal = false;

        setVisible(false);
    }

    public MenuView(MenuModel model, float x, float y) {
        this(model, x, y, DEFAULT_FONT, TextDraw.getLineHeight(DEFAULT_FONT), 1);
    }

    public void setVisible(boolean visible) {
        // Only a real change resets the progress, so repeated calls don't restart the animation.
        if (this.visible != visible) {
            this.visible = visible;
            lerp = visible ? 0 : 1;
            prevLerp = lerp;
        } 
    }

    public void update(float dt) {
        prevLerp = lerp;
        if (visible) {
            // The progress covers its range in ANIMATION_TIME seconds: with dt 0.1 it gains 0.2
            // per update and is complete after five updates.
            lerp += dt / ANIMATION_TIME;
            if (lerp > 1) lerp = 1;
        } else {
            lerp -= dt / ANIMATION_TIME;
            if (lerp < 0) lerp = 0;
        }
    }

    public void draw(float alpha, int frames) {
        if (lerp > 0) {
            for (var i = 0; i < model.getSize(); i++) {
                int c;
                if (i == model.getIndex()) {
                    // The selected row pulses between two palette entries by sin squared of frames
                    // / BLINKSPEED, a full cycle about every 25 frames.
                    c = Canvas.lerpColor(PALETTE[2], PALETTE[3], (float)Math.pow(Math.sin(frames / BLINKSPEED), 2));
                } else {
                    c = PALETTE[1];
                }
                // Row i sits lineHeight * i below position.y and is drawn with the eased progress.
                TextDraw.draw(model.getLabel(i), position.x, position.y - lineHeight * i, font, c, getVisualLerp(alpha), 1, textAlign, 2, false);
            }
        }
    }

    public float getLerp(float alpha) {
        return Tween.linear(prevLerp, lerp, alpha);
    }

    public float getVisualLerp(float alpha) {
        if (visible) {
            return Tween.bounceOut(0.0, 1.0, getLerp(alpha));
        } else {
            // Hiding gives bounceIn the elapsed part of the fade-out, 1 minus the progress,
            // running from 1 down to 0.
            return Tween.bounceIn(1.0, 0.0, 1 - getLerp(alpha));
        }
    }

    public void setFont(int font) {
        this.font = font;
        this.lineHeight = TextDraw.getLineHeight(font);
    }

    public int getLineHeight() {
        return lineHeight;
    }

    public void setPosition(float x, float y) {
        position.set(x, y);
    }

    public float getX() {
        return position.x;
    }

    public float getY() {
        return position.y;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setModel(MenuModel menu) {
        this.model = menu;
    }

    public void setHorizontal(boolean horizontal) {
        this.horizontal = horizontal;
    }

    public boolean isHorizontal() {
        return horizontal;
    }

}
