/*
 * Draws a list of label rows, each optionally followed by its selected option, showing at most
 * maxDisplay rows around the cursor. draw picks a window of rows that follows the index. When the
 * window moves by one row, draw sets scrollDelta and resets extraLerp, fades the leaving and
 * entering rows, and slides the rows from the old position. update advances extraLerp and turns
 * the animation off when the whole list fits.
 */
package com.pridalor.slipstream.utils.menu;

import com.pridalor.slipstream.core.Canvas;
import com.pridalor.slipstream.core.Tween;
import com.pridalor.slipstream.utils.TextDraw;

public class MenuViewTab extends MenuView {
    
    public static float ANIMATION_LENGTH = 0.25f;

    private int maxDisplay;
    private float extraLerp;
    private int prevEntryStart;
    /**
     * Set to +1 when the window moved down a row, -1 when it moved up, and 0 when there is no
     * animated scroll.
     */
    private int scrollDelta;
    private int tabWidth;
    private int currentIndex;
    private int prevIndex;

    public MenuViewTab(MenuModel model, float x, float y, int font, int lineHeight, int tabWidth, int maxDisplay) {
        super(model, x, y, font, lineHeight, 1);
        this.tabWidth = tabWidth;
        this.maxDisplay = maxDisplay;
    }

    @Override
    public void update(float dt) {
        super.update(dt);
        extraLerp += dt / ANIMATION_LENGTH;
        if (extraLerp > 1) extraLerp = 1;
        if (currentIndex != model.getIndex()) {
            prevIndex = currentIndex;
            currentIndex = model.getIndex();
        }
        if (model.getSize() <= maxDisplay) {
            scrollDelta = 0;
            extraLerp = 1;
        }
    }

    @Override
    public void setPosition(float x, float y) {
        super.setPosition(x, y);
        scrollDelta = 0;
        extraLerp = 1;
    }

    public int getTabWidth() {
        return tabWidth;
    }

    @Override
    public void draw(float alpha, int frames) {
        if (getLerp(alpha) > 0) {
            int entryStart;
            int entryEnd;
            float visualLerp = getVisualLerp(alpha);
            if (maxDisplay > 0) {
                // Keeps the cursor near the middle while staying inside the list: size 10,
                // maxDisplay 5 and index 3 give rows 2 to 6, and index 6 gives rows 5 to 9.
                entryStart = Math.max(0, Math.min(model.getSize() - maxDisplay, model.getIndex() - (maxDisplay / 2) + 1));
                entryEnd = Math.min(entryStart + maxDisplay, model.getSize());
            } else {
                entryStart = 0;
                entryEnd = model.getSize();
            }
            if (prevEntryStart != entryStart) {
                scrollDelta = entryStart - prevEntryStart;
                // Jumps of more than one row, such as a wrap from last to first, and lists that
                // fit entirely are shown without animation.
                if (Math.abs(scrollDelta) > 1 || entryEnd - entryStart == model.getSize()) scrollDelta = 0;
                prevEntryStart = entryStart;
                extraLerp = 0;
            }
            if (maxDisplay > 0) {
                // Extends the window by one row on the side being scrolled away from, so the
                // outgoing row can fade out.
                entryStart = Math.max(0, entryStart - Math.max(0, scrollDelta));
                entryEnd = Math.min(model.getSize(), entryEnd - Math.min(0, scrollDelta));
            }
            float currentY = this.position.y + (Math.max(0, scrollDelta)) * lineHeight;
            if (maxDisplay > 0) {
                // Slides the rows only when at least one index is past the first maxDisplay / 2
                // rows and both lie before the last rows, where the window follows the cursor;
                // with size 10 and maxDisplay 5 the upper bound is 7.
                if ((currentIndex >= maxDisplay / 2 || prevIndex >= maxDisplay / 2)) {
                    if (currentIndex < model.getSize() - (maxDisplay / 2) - (maxDisplay % 2) && prevIndex < model.getSize() - (maxDisplay / 2) - (maxDisplay % 2)) {
                        currentY += (Tween.smooth(prevIndex - currentIndex, 0.0, extraLerp)) * lineHeight;
                    }
                }
            }
            for (var i = entryStart; i < entryEnd; i++) {
                int c;
                if (i == model.getIndex()) {
                    c = Canvas.lerpColor(PALETTE[2], PALETTE[3], (float)Math.pow(Math.sin(frames / BLINKSPEED), 2));
                } else {
                    c = PALETTE[1];
                }
                if ((i == entryStart && scrollDelta == 1) || (i == entryEnd - 1 && scrollDelta == -1)) {
                    c = Canvas.rgba8888(c, 1 - extraLerp);
                }
                if ((i == entryStart && scrollDelta == -1) || (i == entryEnd - 1 && scrollDelta == 1)) {
                    c = Canvas.rgba8888(c, extraLerp);
                }
                // Rows with options show the label at x and the current option at x + tabWidth,
                // while other rows are drawn at the tab's midpoint.
                if (model.getOptions(i).size() > 0) {
                    TextDraw.draw(model.getLabel(i), position.x, currentY, font, c, visualLerp, 1, 8, 2, false);
                    TextDraw.draw(model.getOptions(i).get(model.getValue(i)), position.x + tabWidth, currentY, font, c, visualLerp, 1, 16, 2, false);
                } else {
                    TextDraw.draw(model.getLabel(i), position.x + tabWidth / 2, currentY, font, c, visualLerp, 1, 1, 2, false);
                }
                currentY -= lineHeight;
            }
        }
    }
    
}
