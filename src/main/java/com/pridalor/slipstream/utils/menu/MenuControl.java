/*
 * Turns a per-frame button bitmask into moves on a MenuModel and reports confirm or cancel to the
 * caller. Bits 1 and 2 are confirm and cancel and 16 to 128 are directions; the horizontal flag
 * decides which directions move the cursor and which change the current entry's value. A held
 * direction repeats after the model's repeat interval, and cursor sounds play only while sound is
 * on.
 */
package com.pridalor.slipstream.utils.menu;

import com.pridalor.slipstream.core.Controls;
import com.pridalor.slipstream.utils.audio.SoundPlayer;

public class MenuControl {

    public final static int NONE = 0;
    public final static int CONFIRM = 1;
    public final static int CANCEL = 2;

    private MenuModel target;

    private int prevInput;
    private int repeatCount;
    private boolean active;
    private boolean horizontal;
    private boolean sound;

    public MenuControl(MenuModel target) {
        this(target, false, true);
    }

    public MenuControl(MenuModel target, boolean horizontal, boolean sound) {
        this.target = target;
        this.horizontal = horizontal;
        this.sound = sound;
        active = true;
    }

    public void setSound(boolean sound) {
        this.sound = sound;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }

    public void setTarget(MenuModel target) {
        this.target = target;
    }

    public MenuModel getTarget() {
        return target;
    }

    public void setHorizontal(boolean horizontal) {
        this.horizontal = horizontal;
    }

    /**
     * Returns NONE when inactive or without a target.
     */
    public int handleInput(int input) {
        if(target != null && active) {
            int r = NONE;

            //button bits 1 and 2 confirm and cancel
            if(Controls.isChanged(prevInput, input, 3)) {
                // Mask 3 covers both action bits, and this runs only when Controls.isChanged
                // reports a change from the previous input. If both bits are pressed together the
                // result is CANCEL, since it is checked last.
                if (Controls.isPressed(input, 1)) {
                    playSound(1);
                    r = CONFIRM;
                }
                if (Controls.isPressed(input, 2)) {
                    playSound(2);
                    r = CANCEL;
                }
            }

            if(input != prevInput) prevInput = input;

            int index = target.getIndex();
            int value = target.getValue(index);

            //direction bits 16, 32, 64 and 128
            if(repeatCount == 0) {
                // Runs only once the repeat delay has run out.
                if (horizontal) {
                    if (Controls.isPressed(input, 128)) target.setValue(index, value + 1);
                    else if (Controls.isPressed(input, 64)) target.setValue(index, value - 1);
                    else if (Controls.isPressed(input, 32)) target.changeIndex(-1);
                    else if (Controls.isPressed(input, 16)) target.changeIndex(1);
                } else {
                    if (Controls.isPressed(input, 128)) target.changeIndex(-1);
                    else if (Controls.isPressed(input, 64)) target.changeIndex(1);
                    else if (Controls.isPressed(input, 32)) target.setValue(index, value - 1);
                    else if (Controls.isPressed(input, 16)) target.setValue(index, value + 1);
                }
                // A blocked move, such as at an end of a non-wrapping menu, changes nothing, so it
                // sets no delay and plays no sound.
                if(target.getIndex() != index || target.getValue(index) != value) {
                    // Example: with an interval of 20, holding a direction acts once, counts down
                    // over the next 20 calls, and acts again on the 21st.
                    repeatCount = target.getRepeatInterval();
                    if(target.getValue(index) != value || target.getIndex() != index) playSound(128);
                }
            } else repeatCount--;

            // Releasing every direction clears the delay so the next press acts at once.
            if(!Controls.isPressed(input, 16 | 32 | 64 | 128)) repeatCount = 0;
            return r;

        } else
            return NONE;
    }

    /**
     * id is a button bit; 16 to 128 share the move sound, and unique stops any overlapping copy.
     */
    private void playSound(int id) {
        if(sound) {
            switch(id) {
                case 1:
                    SoundPlayer.playSound(SoundPlayer.CURSOR_CONFIRM, false, true);
                    break;
                case 2:
                    SoundPlayer.playSound(SoundPlayer.CURSOR_CANCEL, false, true);
                    break;
                case 16:
                case 32:
                case 64:
                case 128:
                    SoundPlayer.playSound(SoundPlayer.CURSOR_MOVE, false, true);
                    break;
            }
        }
    }
}
