/*
 * Draws menu items around a horizontal ring seen in perspective, with labels below optional
 * animated icons. Each tick, update eases cursor_t a tenth of the way toward the model's free
 * index, so the ring turns smoothly between items. draw places item i at an angle set by its
 * distance from cursor_t. Depth mz scales size and opacity, so items in front appear largest and
 * fully opaque.
 */
package com.pridalor.slipstream.utils.menu;

import com.pridalor.slipstream.core.Canvas;
import com.pridalor.slipstream.core.Tween;
import com.pridalor.slipstream.utils.TextDraw;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureRegion;

import java.util.ArrayList;
import java.util.Collections;

public class MenuViewWheel extends MenuView {
    
    private static final float LABEL_OFFSET = 1 << 4;
    private static final float DISTANCE = 2;
    private ArrayList<ArrayList<TextureRegion>> icons;
    private Color tempColor;
    private int animation;
    private float radius;
    private float cursor_t;
    private float fontScale;

    public MenuViewWheel(MenuModel menu, float x, float y, float radius, float fontScale) {
        super(menu, x, y);
        // Makes MenuTree pass true to the control's setHorizontal when this menu is entered.
        this.horizontal = true;
        this.radius = radius;
        this.fontScale = fontScale;
        this.icons = new ArrayList<>();
        this.tempColor = new Color();
    }

    public void addIcon(TextureRegion[] frames) {
        var f = new ArrayList<TextureRegion>();
        Collections.addAll(f, frames);
        icons.add(f);
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }

    public void setFontScale(float fontScale) {
        this.fontScale = fontScale;
    }

    @Override
    public void update(float dt) {
        super.update(dt);
        animation++;
        cursor_t += (model.getFreeIndex() - cursor_t) * 0.1f;
    }

    @Override
    public void draw(float alpha, int frames) {
        if (getLerp(alpha) > 0) {
            var visualLerp = getVisualLerp(alpha);
            for (var i = 0; i < model.getSize(); i++) {
                var ratio = (i - cursor_t) / model.getSize();
                // At ratio 0 the angle is 1.5 pi: cos gives 0, which centers the item, and sin
                // gives -1, which makes depth mz 1, the nearest point; mz spans 1 to 3.
                var mx = (float)(Math.cos((0.75f + ratio) * Math.PI * 2) * this.radius) * visualLerp;
                var mz = (float)(Math.sin((0.75f + ratio) * Math.PI * 2) + DISTANCE);
                if (mz <= 0) continue;
                // Front (mz 1) gives 1, the far side (mz 3) gives 0.
                var opacity = Tween.linear(0.0, 1.0, 1 - ((mz - DISTANCE) / DISTANCE + 0.5f));
                if (icons.size() > 0) {
                    // Icons repeat in a cycle when there are fewer icon lists than items, and each
                    // icon's frame advances once every four updates.
                    var icon = i % icons.size();
                    var frame = (Math.abs(animation) / 4) % icons.get(icon).size();
                    Canvas.setColor(1, 1, 1, opacity);
                    // Dividing by mz draws front items at full size and the farthest at a third of
                    // it, each centered on its ring position.
                    Canvas.draw(icons.get(icon).get(frame), 
                                this.position.x + mx - icons.get(icon).get(frame).getRegionWidth() / (2 * mz) * visualLerp,
                                this.position.y, 
                                icons.get(icon).get(frame).getRegionWidth() / mz * visualLerp, 
                                icons.get(icon).get(frame).getRegionHeight() / mz * visualLerp);
                    Canvas.setColor(-1);
                }
                tempColor.set(PALETTE[1]);
                tempColor.a = opacity;
                TextDraw.draw(model.getLabel(i), this.position.x + mx, this.position.y - LABEL_OFFSET * visualLerp / mz, font, Color.rgba8888(tempColor), fontScale * visualLerp / mz, 1, 1, false);
                
            }
        }
    }

}
