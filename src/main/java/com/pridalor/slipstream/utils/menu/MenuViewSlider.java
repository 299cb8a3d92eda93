/*
 * Draws the menu as a stack of colored boxes with a label in each, where the selected box widens
 * and shifts color. update tracks the model's index and restarts a 0.25 second highlight animation
 * on each change. It remembers the previous index so that box can shrink back while the new one
 * grows. With scroll on, draw also slides the whole stack as the selection moves.
 */
package com.pridalor.slipstream.utils.menu;

import com.pridalor.slipstream.core.Assets;
import com.pridalor.slipstream.core.Canvas;
import com.pridalor.slipstream.core.Tween;
import com.pridalor.slipstream.utils.TextDraw;

public class MenuViewSlider extends MenuView {

    private static final float ANIMATION_LENGTH = 0.25f;
    private static final float WIDTH_INCREASE = 1.25f;
    private boolean scroll;
    private int boxHeight;
    private int boxWidth;
    private int boxSpacing;
    private int paddingX;
    private int paddingY;
    private int currentIndex;
    private int prevIndex;
    private float extraLerp;

    public MenuViewSlider(MenuModel model, float x, float y, int font, int boxWidth, int boxHeight, int boxSpacing, int paddingX, int paddingY, boolean scroll) {
        // The row pitch is box height plus spacing, and it serves as lineHeight for scrolling and
        // text placement.
        super(model, x, y, font, boxHeight + boxSpacing, 8);
        this.boxWidth = boxWidth;
        this.boxHeight = boxHeight;
        this.boxSpacing = boxSpacing;
        this.paddingX = paddingX;
        this.paddingY = paddingY;
        this.scroll = scroll;
    }

    public void setScroll(boolean scroll) {
        this.scroll = scroll;
    }

    @Override
    public void update(float dt) {
        super.update(dt);
        extraLerp += dt / ANIMATION_LENGTH;
        if (extraLerp > 1) extraLerp = 1;
        // The clamp runs before the reset, so a fresh index change always starts the highlight
        // from 0.
        if (currentIndex != model.getIndex()) {
            extraLerp = 0;
            prevIndex = currentIndex;
            currentIndex = model.getIndex();
        }
    }

    @Override
    public void draw(float alpha, int frames) {
        if (getLerp(alpha) > 0) {
            float visualLerp = getVisualLerp(alpha);
            float yStart;
            if (scroll) {
                // Shifts the stack up by the index in rows, starting prevIndex - currentIndex rows
                // back: moving from 2 to 3 starts the offset at 2 rows and eases it to 3.
                yStart = this.position.y + (model.getIndex() + Tween.smooth(prevIndex - currentIndex, 0.0, extraLerp)) * lineHeight;
            } else {
                yStart = this.position.y;
            }
            for (int i = 0; i < model.getSize(); i++) {
                float itemLerp;
                if (i == currentIndex) {
                    itemLerp = extraLerp;
                } else if (i == prevIndex) {
                    itemLerp = 1 - extraLerp;
                } else {
                    itemLerp = 0;
                }
                // The current box grows toward WIDTH_INCREASE times its width while the previous
                // box shrinks back; every other box has itemLerp 0.
                float easing = Tween.quadOut(1.0, WIDTH_INCREASE, itemLerp);
                int textColor = Canvas.lerpColor(PALETTE[0], PALETTE[1], itemLerp);
                int boxColor = Canvas.lerpColor(PALETTE[2], PALETTE[3], itemLerp);
                
                Canvas.setColor(boxColor);
                Canvas.draw(Assets.blank, position.x, yStart - (i + 1) * boxHeight - (i * boxSpacing), visualLerp * (boxWidth * easing), boxHeight);
                TextDraw.draw(model.getLabel(i), visualLerp * (position.x + paddingX * easing), yStart - (i + 1) * lineHeight + paddingY + boxSpacing, font, textColor, visualLerp, 1, 8, 4, false);
            }
            Canvas.setColor(-1);
        }
    }
}
