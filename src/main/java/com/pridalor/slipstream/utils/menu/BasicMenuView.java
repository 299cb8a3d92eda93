package com.pridalor.slipstream.utils.menu;

import com.pridalor.slipstream.core.Tween;
import com.pridalor.slipstream.utils.GameText;

//basic menu class that draws all it's options in a vertical list.
public class BasicMenuView extends MenuView {

    //---------CONFIG. VARIABLES---------//
    protected float lineHeight;
    protected float t;
    protected float prevSize;
    protected float size;

    //---------METHODS---------//
    public BasicMenuView(MenuModel menu, float x, float y, float line_height) {
        super(menu, x, y);
        this.lineHeight = line_height;
        show = false;
        this.size = 0f;
        t = 1f;
    }

    //call to make the menu visible or hidden
    public void setVisible(boolean show) {
        if(this.show == show) return;
        this.show = show;
        // Restarting t at 0 means a toggle in mid-animation jumps to the start of the opposite
        // animation rather than reversing smoothly.
        t = 0f;
    }

    //get menu size
    public float getSize() 
    {return size;}
    //interpolated get
    public float getSize(float alpha)
    {return Tween.linear(prevSize, size, alpha);}

    public void update(float dt) {
        //animation timing
        t += dt / ANIMATION_TIME;
        // t is clamped to 0..1; with ANIMATION_TIME 0.5 a full open or close takes half a second.
        t = Math.max(0f, Math.min(1f, t));
        //size
        prevSize = size;
        if(show) 
            size = Math.max(0f, t);
        else 
            size = Math.max(0f, 1f - t);
    }
    
    //draw menu entries
    public void draw(int frames, float alpha) {
        // A fully collapsed menu draws nothing.
        if(size == 0) return;
        for(int i = 0; i < menu.getSize(); i++) {
            int c = colors[1];
            // The cursor entry alternates between colors 2 and 3 every 3 frames.
            if(i == menu.getCursor()) 
                c = frames/3 % 2 == 0? colors[2]: colors[3];
            GameText.draw(menu.getLabel(i), position.x, position.y - lineHeight*i, 
                    font, fontScale*size, c, GameText.TextAlign.CENTER, GameText.TextAlign.CENTER, false);
        }    
    }
}
