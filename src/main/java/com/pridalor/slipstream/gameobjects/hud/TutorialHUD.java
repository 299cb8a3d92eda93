/*
 * Draws the tutorial overlay from shared BaseHUD helpers: an input display built from the inputs
 * value, the slipstream message, then action lines.
 */
package com.pridalor.slipstream.gameobjects.hud;

import com.pridalor.slipstream.gameobjects.Road;
import com.pridalor.slipstream.gameobjects.cars.PlayerCar;

public class TutorialHUD extends BaseHUD {


    public TutorialHUD(final PlayerCar player, final Road track) {
        super(player,track);
    }

    public void draw(float alpha, int inputs) {
        drawInputs(inputs,192f, 238f, 96f,24f);
        drawSlipstreamMessage(210f, 140f);
        drawActionLines();
    }

}
