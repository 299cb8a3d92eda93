package com.pridalor.slipstream.gameobjects;

import com.pridalor.slipstream.core.Tween;
import com.pridalor.slipstream.utils.ParticleSystem;
import com.pridalor.slipstream.utils.ParticleSystem.ParticleModel;

import java.util.Random;

/**
 * Holds and manages the current weather effects.
 */
public class Weather {
    //Weather modes
    public static final int NONE = 0x0, RAIN = 0x1, SNOW = 0x2, STARDUST = 0x4, BUBBLES = 0x8;
    /**
     * NONE is first in the list, but the flags != NONE guard keeps it from ever matching, since 0
     * & f is always 0.
     */
    public static final int[] FLAG_LIST = {NONE, RAIN, SNOW, STARDUST, BUBBLES};

    private static final float
            MAX_SPAWN_X = 2300,
            MAX_SPAWN_Y = 800,
            MAX_SPAWN_Z = 3750;
    //Weather properties and resources
    private ParticleSystem ps;
    private ParticleModel type, next;
    private Random random;
    //Properties of the weather effects
    private int frameCount, minSpawnX, minSpawnY, ratio, frequency;

    //Constructor
    public Weather(ParticleSystem ps){
        this.ps = ps;
        random = new Random(System.currentTimeMillis());
        setMode(NONE);
    }

    /**
     * Sets a weather mode, by selecting the first flag included in the received parameter.
     * @param flags the flags for the desired weather mode (only uses the first one found)
     */
    public void setMode(int flags){
        int mode = NONE;
        //Find the first mode
        if(flags != NONE) for(int f : FLAG_LIST) if((flags & f) != 0) { mode = f; break; }
        //Setup the weather effect properties (type, next, minSpawnX, minSpawnY, ratio, frequency)
        switch(mode){
            case NONE:
                set(null, null, 0, 0, 0, 0);
                break;
            case RAIN:
                set(ParticleModel.RAIN, ParticleModel.DROPLET, 0, 100, 10, 1);
                break;
            case SNOW:
                set(ParticleModel.SNOW, null, 0, 100, 12, 1);
                break;
            case STARDUST:
                set(ParticleModel.STARDUST, null, 0, 100, 4, 1);
                break;
            case BUBBLES:
                set(ParticleModel.BUBBLE, null, 718, 10, 10, 1);
                break;
        }
    }

    //Updates all the important properties of this instance
    private void set(ParticleModel type, ParticleModel next, int msx, int msy, int ratio, int freq){
        this.type = type;
        this.next = next;
        this.ratio = ratio;
        this.frequency = freq;
        this.minSpawnX = msx;
        this.minSpawnY = msy;
    }

    /**
     * Call this in the update method for the weather effects to show up*/
    public void update(){
        // Mode NONE uses a null type, and that null is what turns updates off.
        if(type == null) return;
        //Spawn *ratio* particles every *freq* frames
        if(frameCount++ % frequency == 0){
            for(int i = 0; i < ratio; i++){
                // The x position is chosen within the magnitude range and then given a random
                // side, leaving a gap of width 2 * minSpawnX around the center.
                float sx = Tween.linear(minSpawnX, MAX_SPAWN_X, random.nextFloat()) * (random.nextBoolean() ? 1 : -1);
                float sy = Tween.linear(minSpawnY, MAX_SPAWN_Y, random.nextFloat());
                float sz = Tween.linear(0, MAX_SPAWN_Z, random.nextFloat());
                ps.emit(type, next, sx, sy, sz);
            }
        }
    }
}
