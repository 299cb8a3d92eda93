package com.pridalor.slipstream.gameobjects;

import com.pridalor.slipstream.core.Assets;
import com.pridalor.slipstream.core.Tween;
import com.pridalor.slipstream.gameobjects.databases.Scenery;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Random;

/**
 * Contains the processed data of a track blueprint, ready to be used by the game.
 * Its contents are optimized for easy access, with data types being simplified
 * to their most primitive format whenever possible.
*/
public class TrackData {

    ///Track attributes
    private String name;
    private String background;
    private int flags;
    private long seed;

    //Resources & data
    public Segment[] segments;
    public int[] colors;
    private Texture texture;

    //CONSTANTS
    private static final int[] COLOR_REPLACEMENT_TABLE = {0x000000FF, 0xFFFFFFFF, 0xFF0000FF, 0x00FF00FF, 0xFFFF00FF, 0x0000FFFF, 0xFF00FFFF, 0x00FFFFFF};
    public static final int OBJECT_LIMIT = 4, COLOR_NUMBER = 8;
    //Segment splitting, as percentages of the maximum split distance
    private static final int[] SPLIT_VALUES = {-50, -33, -10, 0, 20, 40, 50, 60, 80, 100};
    //Pattern flags
    public static final int MIRROR_FLAG = 1, FLIP_FLAG = 2, SINE_FLAG = 4;

    /**
     * The smallest unit of a track.
     * Contains information about how the track should be drawn, as well as the objects that it holds.
     */
    public static class Segment {

        //The position deltas the track changes for each segment
        public final float dx, dy;
        //The depth splitting level
        public final float split;
        //The object slots (packed together as a int)
        public final int[] objects;

        public Segment(float deltaX, float deltaY, float split){
            dx = deltaX;
            dy = deltaY;
            this.split = split;
            objects = new int[OBJECT_LIMIT];
        }

        //Adds an object to this segment, in the first empty slot available
        public void addObject(int sprite, short x, int index){
            //Find an empty slot, up to the number limit
            int slot = 0;
            // The loop stops at OBJECT_LIMIT slots; when all four are taken the new object is
            // silently dropped. A slot holding 0 counts as empty, so an object whose packed value
            // is 0 (index 0, sprite 0, x 0) is indistinguishable from a free slot.
            while(objects[slot] != 0){
                slot++;
                if(slot >= objects.length) return;
            }
            //Pack the data in an int
            objects[slot] = ((index & 0xFF) << 24) | ((sprite & 0xFF) << 16) | (x & 0xFFFF);
        }

        //Removes an object from this segment
        public void eraseObject(int slot){
            // Out-of-range slots are ignored rather than thrown on.
            if(slot < 0 || slot >= objects.length) return;
            objects[slot] = 0;
        }
    }

    /**Generates track data from a track blueprint*/
    public TrackData(TrackLoader.Blueprint track){
        // A blueprint track always gets 5000 segments, no mirroring and no reversal.
        initialize(track, 5000, false, false);
    }

    /**Generates track data from a file*/
    public TrackData(String filename, int size, boolean mirror, boolean reverse){
        TrackLoader.Blueprint base = TrackLoader.load(filename);
        initialize(base, size, mirror, reverse);
    }

    //Initializes track data from a track blueprint
    private void initialize(TrackLoader.Blueprint track, int size, boolean mirror, boolean reverse){
        //First copy metadata from the blueprint
        name = track.getName();
        background = track.getBackground();
        flags = track.getFlags();
        seed = track.getRandomSeed();
        //Next, generate segment and object information
        generateSegments(track, size, mirror, reverse);
        //Copy color data directly
        colors = Arrays.copyOf(track.getColors(), track.getColors().length);
        //Finally, generate the texture
        generateTexture(track.getTexture());
    }

    /**Returns this track's flags*/
    public int getFlags(){ return flags; }

    /**Returns the name of this track*/
    public String getName(){ return name; }

    /**Returns the name of this track's background*/
    public String getBackground(){ return background; }

    /**Returns this track's texture*/
    public Texture getTexture(){ return texture; }

    //Generates Segment data from a track blueprint
    private void generateSegments(TrackLoader.Blueprint blueprint, int trackSegmentNumber, boolean mirror, boolean reverse){
        segments = new Segment[trackSegmentNumber];
        //Generate the main track data
        int segmentIndex = 0;
        LinkedList<TrackLoader.Section> sections = new LinkedList<>(blueprint.getSections());
        if(reverse) Collections.reverse(sections);
        //Step 1: split the track up into easily processable sections
        float prevSplit = reverse ? (SPLIT_VALUES[sections.peek().split]/100f) * 1150f : 0;
        while(sections.size() > 0 && segmentIndex < segments.length){
            TrackLoader.Section section = sections.pop();
            //Calculate initial section modifiers
            float baseCurve   = section.curve * 2f + (2f * Integer.compare(section.curve, 0));
            float baseSlope   = 2 * section.slope;
            // When reversed, each section eases toward the split of the section that follows it in
            // the reversed order, with index 0 (-50%) used after the last one. Forward order uses
            // the section's own split.
            float targetSplit = ( SPLIT_VALUES[reverse ? ((sections.size() > 0) ? sections.peek().split : 0) : section.split] / 100f ) * 1150f;
            //Longer sections slowly transition towards the next curve or slope
            int curveEasing   = (int) (section.length * 0.1f);
            int slopeEasing   = (int) (section.length * 0.25f);
            for(int i = 0; i < section.length; i++){
                //Calculate the current modifiers
                float dx; if(i < curveEasing)                          dx =    (float)(Tween.linear(0, baseCurve, (float)i / curveEasing));
                         else if(i < section.length - curveEasing)     dx =     baseCurve ;
                         else       dx = (float)(Tween.linear(baseCurve,      0, (float)(i - (section.length - curveEasing)) / curveEasing));
                float dy; if(i < slopeEasing)                          dy =    (float)(Tween.linear(0, baseSlope, (float)i / slopeEasing));
                         else if(i < section.length - slopeEasing)     dy =     baseSlope ;
                         else       dy = (float)(Tween.linear(baseSlope,      0, (float)(i - (section.length - slopeEasing)) / slopeEasing));
                        //Convert slope to floating point
                        dy /= 10f;
                // The split eases across the whole section from the previous target. The value of
                // i / length stays below 1, so the exact target is only reached at the next
                // section.
                float dsplit  = (float)(Tween.smooth(prevSplit,  targetSplit, (float)i / section.length));
                // Mirroring negates both dx and dy, not only the horizontal offset.
                segments[segmentIndex++] = new Segment(dx * (mirror ? -1 : 1), dy * (mirror ? -1 : 1), dsplit);
                // Generation stops once the fixed segment count is filled, even part-way through a
                // section.
                if(segmentIndex == segments.length) break;
            }
            // The break is repeated so the outer loop also ends, and prevSplit is not advanced
            // past the last section.
            if(segmentIndex == segments.length) break;
            prevSplit  = targetSplit;
        }
        //If long tracks run out of sections, fill the rest with empty track
        if(segmentIndex < segments.length)
            for(int i = segmentIndex; i < segments.length; i++)
                segments[i] = new Segment(0, 0, -575f);

        //Step 2: apply random objects on top
        Random random = new Random(seed);

        sections.clear();
        sections.addAll(blueprint.getSections());
        // The list is rebuilt in the same order as in step 1, so section_start lines up with the
        // segments generated there.
        if(reverse) Collections.reverse(sections);

        //Start applying the patterns from the uppermost section
        int section_start = 0;
        while(sections.size() > 0){
            TrackLoader.Section section = sections.pop();
            //Distribute the object tiles along the track
            for(int j = 0; j < section.getPatterns().size(); j++){
                TrackLoader.Pattern pattern = section.getPatterns().get(j);
                // Global mirroring inverts each pattern's flip, so sprites face the right way on
                // the mirrored side.
                boolean pflip = ((pattern.flags & FLIP_FLAG) != 0) ^ mirror;
                boolean pmirror = (pattern.flags & MIRROR_FLAG) != 0;
                boolean psine = (pattern.flags & SINE_FLAG) != 0;
                //Compute the position of each object in the pattern
                for(int i = 0; i < pattern.size; i++){
                    //Calculate the z position from the current pattern index, section start index, and spacing
                    int placeZ; if (!reverse)  placeZ = section_start + pattern.position + (i * pattern.spacing);
                    else          placeZ = section_start + (section.length - 1) - (pattern.position + (i * pattern.spacing));
                    //Semi-randomize x positions
                    int placeX;
                    // Sine placement uses no random numbers, so only random patterns consume draws
                    // from the seeded sequence.
                    if(psine) placeX = (int)(pattern.x * (mirror ? -1 : 1) + (Math.sin(Math.PI * (i) / pattern.period)) * pattern.amplitude);
                    else placeX = (int)(pattern.x * (mirror ? -1 : 1) + (random.nextFloat() * pattern.amplitude) - (pattern.amplitude / 2));
                    //Add the object to the track if it's inside the track range
                    if (placeZ >= section_start && placeZ < section_start + section.length && placeZ < segments.length){
                        // placeZ % 256 fits the 8-bit index field and acts as a phase for the
                        // rocking and hovering motion.
                        segments[placeZ].addObject(Scenery.getElementId(pattern.type, pflip), (short) placeX, placeZ % 256);
                    }
                    if(pmirror){
                        //Do the same for the mirrored objects
                        placeZ += pattern.mirror_offset; placeX *= -1;
                        if (placeZ >= section_start && placeZ < section_start + section.length && placeZ < segments.length){
                            segments[placeZ].addObject(Scenery.getElementId(pattern.type, !pflip), (short) placeX, placeZ % 256);
                        }
                    }
                }
            }
            section_start += section.length;
        }
    }

    //Creates the track texture according to the specified color palette
    private void generateTexture(String textureType){
        Pixmap source = new Pixmap(Assets.getFile("graphics/textures/" + textureType + ".png"));
        Pixmap target = new Pixmap(source.getWidth(), source.getHeight(), Pixmap.Format.RGBA8888);
        //Begins by copying over the upper half of the texture, replacing the key colors with the specified colors
        for(int y = 0; y < source.getHeight() / 2; y++){
            for(int x = 0; x < source.getWidth(); x++){
                // Exact RGBA8888 matches are recolored from the palette. Other pixels stay
                // transparent, and the top half is written vertically flipped into the bottom
                // half.
                for(int i = 0; i < COLOR_REPLACEMENT_TABLE.length; i++) {
                    if (source.getPixel(x, y) == COLOR_REPLACEMENT_TABLE[i])
                        target.drawPixel(x, target.getHeight() - y - 1, colors[i]);
                }
            }
        }
        //Then, draw the bottom half, applying the RGB values of the track field image onto it
        Color tmp = new Color(), tmp2 = new Color();
        for(int y = 0; y < target.getHeight() / 2; y++){
            for(int x = 0; x < target.getWidth(); x++){
                tmp.set(source.getPixel(x, y + source.getHeight()/2));
                // Zeroing alpha keeps the shading offset from changing the target's alpha when it
                // is added or subtracted.
                tmp.a = 0;
                tmp2.set(target.getPixel(x, target.getHeight() - y - 1));
                //If the color is brighter, add the difference, otherwise, subtract it
                if(tmp.r > 0.5 || tmp.g > 0.5 || tmp.b > 0.5){
                    tmp.sub(0.5f, 0.5f, 0.5f, 0f);
                    tmp2.add(tmp);
                } else {
                    tmp.set(Math.abs(tmp.r - 0.5f), Math.abs(tmp.g - 0.5f), Math.abs(tmp.b - 0.5f), 0);
                    tmp2.sub(tmp);
                }
                target.drawPixel(x, target.getHeight() - y - 1, Color.rgba8888(tmp2));
                //Clear the top after sampling it
                target.drawPixel(x, y, 0xFFFFFFFF);
            }
        }
        //The indices repeat themselves on the upper and lower half of the texture
        //The GL clamping mode clamps edges, so the upper half of the texture must "overlap" with the bottom half
        int pad = 2;
        for(int x = 0; x < target.getWidth(); x++){
            for(int y = 0; y < pad; y++){
                // Two rows at and above the midline copy the midline row, so filtering near the
                // seam samples matching texels.
                target.drawPixel(x, (target.getHeight() / 2) - y, target.getPixel(x, (target.getHeight() / 2)));
            }
        }
        texture = new Texture(target, true);
        texture.setWrap(Texture.TextureWrap.ClampToEdge, Texture.TextureWrap.ClampToEdge);
        texture.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
        source.dispose();
        target.dispose();
    }

    /**Returns the type of an object entity*/
    public static int getObjectType(int objData){ return (objData >> 16) & 0xFF; }

    /**Returns the index of an object entity*/
    public static int getObjectIndex(int objData){ return (objData >> 24) & 0xFF; }

    /**Returns the actual X position an object should be placed at*/
    public static int getObjectX(int objData, int frames){
        // The low 16 bits are sign-extended, which restores negative x positions.
        int pos = (int) (short) objData;
        //Correctly handles rotating and rocking objects
        if ((Scenery.getFlags(getObjectType(objData)) & 0x40) != 0)
            pos += (short)(int)(Math.cos(3.14159f * ((getObjectIndex(objData) / 8f) + (frames / 60f))) / 2f * 256);
        return pos;
    }

    /**Returns the actual Y position an object should be placed at*/
    public static int getObjectY(int objData, int frames){
        int pos = Scenery.getY(getObjectType(objData));
        //Correctly handles hovering objects
        if ((Scenery.getFlags(getObjectType(objData)) & 0x80) != 0)
            pos = (int)(pos + (Math.sin(3.14159f * ((getObjectIndex(objData) / 16f) + (frames / 120f))) / 2f) * 128);
        return pos;
    }

   /**Dispose the texture once this track is not used anymore*/
   public void dispose(){
       // The texture is not disposed on its own, so this must be called once the track is no
       // longer used.
       texture.dispose();
   }
}
