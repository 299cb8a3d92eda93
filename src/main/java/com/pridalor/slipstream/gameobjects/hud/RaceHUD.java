/*
 * Draws the in-race overlay, reading clock state for racer index 0 each frame, and runs two timed
 * effects: a fading place label started by positionChanged and a lap banner with sound from
 * lapCompleted. update must run for the fade to advance, since draw only reads position_t.
 */
package com.pridalor.slipstream.gameobjects.hud;

import com.pridalor.slipstream.core.Assets;
import com.pridalor.slipstream.core.Tween;
import com.pridalor.slipstream.gameobjects.Road;
import com.pridalor.slipstream.gameobjects.cars.PlayerCar;
import com.pridalor.slipstream.gameobjects.clocks.RaceClock;
import com.pridalor.slipstream.utils.FormatUtils;
import com.pridalor.slipstream.utils.TextDraw;
import com.pridalor.slipstream.utils.audio.SoundPlayer;
import com.badlogic.gdx.graphics.Color;

public class RaceHUD extends BaseHUD {

    /**
     * Seconds a finished lap time stays shown, and also the hudFrames period of its blink.
     */
    private static final int BLINK_TIMEOUT = 3;
    private static final int POSITION_TIMEOUT = 2;

    private RaceClock clock;

    //animations
    private float position_t;

    public RaceHUD(final PlayerCar player, final Road track, final RaceClock clock) {
        super(player,track);
        this.clock = clock;
        position_t = 1f;
        // Places both bubbles 8 units in from the right of a 480 by 270 area, one at each vertical
        // edge.
        smallbubble.set(480 - Assets.smallbubble.getRegionWidth() - 8f, 270 - Assets.smallbubble.getRegionHeight() - 8f);
        bigbubble.set(480 - Assets.bigbubble.getRegionWidth() - 8f, 8f);
    }

    @Override
    public void update(float dt) {
        super.update(dt);
        // Two seconds take it from 0 to 1; the clamp holds it at 1, which stops the label drawing.
        position_t += dt / POSITION_TIMEOUT;
        if (position_t > 1f) position_t = 1f;
    }

    public void draw(float alpha) {
        drawActionLines();
        drawBubbles();
        drawRadar(16, 16);
        drawSpeedBar(bigbubble.x + 9f, bigbubble.y + 12f);
        drawSpeedText(bigbubble.x + 39f, bigbubble.y + 22f);
        drawSlipstreamMessage(bigbubble.x + 24f, bigbubble.y + 44f);
        drawLapInfo(smallbubble.x + 13f, smallbubble.y + 9f);
        drawPositionInfo(smallbubble.x + 30f, smallbubble.y + 20f);
        drawTime("total time", clock.getTotalElapsedTime(0), 8f, 262f);
        // For the first 3 seconds of any lap after the first, the previous lap time blinks, drawn
        // only while hudFrames/3 is even.
        if (clock.getCurrentLapTime(0) < BLINK_TIMEOUT && clock.getCurrentLap(0) > 0) {
            if ((hudFrames / BLINK_TIMEOUT) % 2 == 0)
                drawTime("lap time", clock.getLastLapTime(0), 8f, 248f);
        } else drawTime("lap time", clock.getCurrentLapTime(0), 8f, 248f);
        if (position_t < 1f) drawPositionMessage(240f, 119f);
        drawMessage();
    }

    private void drawLapInfo(float x, float y) {
        TextDraw.draw("lap", x, y, 1, PALETTE[2],1f, 8, 4, false);
        // The clock lap is zero-based, so lap 0 of 3 shows 1/3.
        TextDraw.draw(clock.getCurrentLap(0) + 1 + "/" + clock.getTotalLaps(), x + 42f, y, 1, PALETTE[1],1f, 16, 4, false);
    }

    private void drawPositionInfo(float x, float y) {
        int place = clock.getPlayerPosition(0) + 1;
        TextDraw.draw(place + FormatUtils.getOrdinal(place), x, y, 0, PALETTE[1],1f, 1, 4, false);
    }

    private void drawPositionMessage(float x, float y) {
        int place = clock.getPlayerPosition(0) + 1;
        tmp.set(PALETTE[1]);
        TextDraw.draw(place + FormatUtils.getOrdinal(place), x, y, 1, Color.rgba8888(tmp.r,tmp.g,tmp.b,Tween.quadOut(1.0, 0.0, position_t)),1f, 1, 1, false);
    }

    public void lapCompleted(int lap) {
        // With 3 total laps, an argument of 2 becomes 3 and gives the final-lap banner.
        lap += 1;
        SoundPlayer.playSound(11);
        if (lap == clock.getTotalLaps()) setMessage("final lap");
        else setMessage(lap + FormatUtils.getOrdinal(lap) + " lap");
    }

    public void positionChanged() {
        position_t = 0f;
    }

}
