/*
 * Draws menu entries as a ring seen edge-on, placing each label, and the icon the entry cycles to,
 * by its angle around the circle. setVisible restarts the timer t, update advances it and
 * bounce-tweens size from it, and eases cursor_t toward the model's free cursor. draw then spaces
 * the entries by their offset from cursor_t and shrinks and fades them with depth. Nothing is
 * drawn while size is 0.
 */
package com.pridalor.slipstream.utils.menu;

import com.pridalor.slipstream.core.Tween;
import com.pridalor.slipstream.utils.GameText;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureRegion;

import java.util.ArrayList;

//circular menu with transparency on the back
public class IconMenuView extends MenuView {

    //---------CONFIG. VARIABLES---------//
    private static final float ICON_SCALE = 1f;
    private static final float LABEL_OFFSET = 32f;
    private static final float DISTANCE = 2;
    private static final float RADIUS = 240f;

    //---------VARIABLES---------//
    private ArrayList<TextureRegion> icons;
    /**
     * One Color reused for every label, set from colors[1] each time, so draw creates no objects.
     */
    private Color tempColor; 
    private float t;
    private float size;
    private float iconScale;
    private float radius;
    /**
     * Fractional cursor that trails the model's free cursor and sets how far the ring is turned.
     */
    private float cursor_t;

    //---------METHODS---------//
    public IconMenuView(MenuModel menu, float x, float y) {
        super(menu, x, y);
        this.icons = new ArrayList<TextureRegion>();
        this.tempColor = new Color();
        show = false;
        this.size = 0f;
        this.iconScale = ICON_SCALE;
        this.radius = RADIUS;
        // t starts at 1 so no show or hide animation runs until setVisible is called.
        t = 1f;
    }

    public IconMenuView addIcon(TextureRegion icon) {
        icons.add(icon);
        return this;
    }

    public void setIconScale(float iconScale) {
        this.iconScale = iconScale;
    }

    public void setRadius(float radius) {
        this.radius = radius;
    } 
    //call to make the menu visible or hidden
    public void setVisible(boolean show) {
        // Asking for the current state again returns early, so a running animation is not
        // restarted.
        if(this.show == show) return;
        this.show = show;
        t = 0f;
    }

    public void update(float dt) {
        t += dt / ANIMATION_TIME;
        // Clamped so the tweens stop at their end value once ANIMATION_TIME has passed.
        if(t > 1f) t = 1f;

        if(show) 
            size = Tween.bounceOut(0,1,t);
        else 
            size = Tween.bounceIn(1,0,t);

        // Moves 8.5% of the remaining gap per update, e.g. a gap of 1 shrinks to 0.915.
        cursor_t += (menu.getFreeCursor() - cursor_t)*0.085f;
    }
    
    public void draw(int frames, float alpha) {
        if(size == 0) return;
        for(int i = 0; i < menu.getSize(); i++) {
            //position on the circle (x and depth)
            float ratio = (i - cursor_t)/menu.getSize();
            float mx = (float)(Math.cos((0.75f+ratio)*Math.PI*2)*radius)*size;
            float mz = (float)(Math.sin((0.75f + ratio)*Math.PI*2) + DISTANCE);
            if(mz <= 0) continue;
            float opacity = (float)Tween.linear(0,1,1 - ((mz - DISTANCE)/2f + 0.5f));
            //positioning
            if(icons.size() > 0) {
                // Cycles through the icons when there are more entries than icons, e.g. entry 5
                // with 3 icons uses icon 2.
                int icon = (i % icons.size() + icons.size()) % icons.size();
                canvas.setColor(1f,1f,1f, opacity);
                canvas.draw(icons.get(icon), position.x + mx - icons.get(icon).getRegionWidth()/(2*mz)*iconScale*size, 
                        position.y,
                        (icons.get(icon).getRegionWidth()/mz)*iconScale*size,
                        (icons.get(icon).getRegionHeight()/mz)*iconScale*size);
                canvas.setColor(-1);
            }
            //get colour
            tempColor.set(colors[1]); 
            tempColor.a = opacity; 

            //drawing the labels
            GameText.draw(menu.getLabel(i), position.x + mx, position.y - LABEL_OFFSET*size/mz, 
                    font, fontScale*size/mz, Color.rgba8888(tempColor), GameText.TextAlign.CENTER, GameText.TextAlign.CENTER, false);
        }    
    }
}
