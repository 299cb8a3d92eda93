/*
 * Stores and serializes the raw track blueprint data that TrackData turns into playable segments.
 * A Blueprint holds the track metadata and an ordered list of Sections, and each Section owns an
 * ordered list of Patterns. Blueprints go to Json text and back, and that text passes through
 * FormatUtils.encode with a fixed key in both directions when tracks are saved and loaded. The
 * static lookups for track name and background lazily cache one value per filename, so each file
 * is parsed once per lookup type.
 */
package com.pridalor.slipstream.gameobjects;

import com.pridalor.slipstream.core.Assets;
import com.pridalor.slipstream.core.Globals;
import com.pridalor.slipstream.utils.FormatUtils;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.Json;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Random;

/**
 * Contains the raw data of a track, without any special processing done.
 * Used during the track creation process, and stored as a file for loading and saving tracks.
 * It is meant to be easily serializable by the Json class.
 * Turning Blueprints into track data is done by the TrackData class.
 */
public class TrackLoader {

    /**
     * Defaults are the first entries of the asset lists, so both lists must be non-empty when this
     * class is first used.
     */
    private static final String DEFAULT_BACKGROUND = Assets.BACKGROUNDS[0];
    private static final String DEFAULT_TEXTURE = Assets.TRACK_TEXTURES[0];

    /**
     * A row of identical scenery objects within a section: TrackData places size objects starting
     * position segments into the section, spacing segments apart, around x, spread by amplitude
     * (sine when flagged, with period).
     */
    public static class Pattern implements Comparable<Pattern> {
        public String type;
        public int position, size, spacing, x, period, amplitude, mirror_offset, flags;

        public Pattern(String type, int position, int size, int spacing, int x, int period, int amplitude, int mirror_offset, int flags) {
            set(type, position, size, spacing, x, period, amplitude, mirror_offset, flags);
        }

        public Pattern(Pattern p){
            set(p);
        }

        /**
         * Needed by Json, which builds instances through the no-arg constructor; type stays null
         * until it is filled.
         */
        public Pattern(){
            set(null, 0, 0, 0, 0, 0, 0, 0, 0);
        }

        public void set(Pattern p){
            set(p.type, p.position, p.size, p.spacing, p.x, p.period, p.amplitude, p.mirror_offset, p.flags);
        }

        public void set(String type, int position, int size, int spacing, int x, int period, int amplitude, int mirror_offset, int flags) {
            this.type = type;
            this.position = position;
            this.size = size;
            this.spacing = spacing;
            this.x = x;
            this.period = period;
            this.amplitude = amplitude;
            this.mirror_offset = mirror_offset;
            this.flags = flags;
        }

        /**
         * Orders patterns by position alone, ascending: positions 10 and 4 give 6, so the pattern
         * at 10 sorts after the one at 4.
         */
        @Override public int compareTo(Pattern pattern) { return this.position - pattern.position; }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Pattern pattern = (Pattern) o;

            if (position != pattern.position) return false;
            if (size != pattern.size) return false;
            if (spacing != pattern.spacing) return false;
            if (x != pattern.x) return false;
            if (period != pattern.period) return false;
            if (amplitude != pattern.amplitude) return false;
            if (mirror_offset != pattern.mirror_offset) return false;
            if (flags != pattern.flags) return false;
            // Type is compared last and null-safely: two null types count as equal.
            return type != null ? type.equals(pattern.type) : pattern.type == null;
        }

        @Override
        public int hashCode() {
            int result = type != null ? type.hashCode() : 0;
            result = 31 * result + position;
            result = 31 * result + size;
            result = 31 * result + spacing;
            result = 31 * result + x;
            result = 31 * result + period;
            result = 31 * result + amplitude;
            result = 31 * result + mirror_offset;
            result = 31 * result + flags;
            return result;
        }
    }

    /**
     * One stretch of track: length in segments, curve and slope in the units TrackData scales, and
     * split as an index into TrackData's split table.
     */
    public static class Section {
        public int length, curve, slope, split, flags;
        public LinkedList<Pattern> patterns;

        public Section(int length, int curve, int slope, int split, int flags){
            set(length, curve, slope, split, flags);
            //Initializes the pattern list
            patterns = new LinkedList<>();
        }

        public Section(Section s){
            set(s);
            // Deep copy: every pattern is copied too, so editing the copy leaves the source
            // section untouched.
            patterns = new LinkedList<>();
            for(Pattern p : s.patterns) patterns.add(new Pattern(p));
        }

        public Section(){
            set(0,0,0,0,0);
            patterns = new LinkedList<>();
        }

        /**
         * Copies only the scalar fields; this section's pattern list is kept as it is.
         */
        public void set(Section s){
            set(s.length, s.curve, s.slope, s.split, s.flags);
        }

        public void set(int length, int curve, int slope, int split, int flags) {
            this.length = length;
            this.curve = curve;
            this.slope = slope;
            this.split = split;
            this.flags = flags;
        }

        public LinkedList<Pattern> getPatterns(){ return patterns; }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Section section = (Section) o;

            if (length != section.length) return false;
            if (curve != section.curve) return false;
            if (slope != section.slope) return false;
            if (split != section.split) return false;
            if (flags != section.flags) return false;
            // LinkedList equality compares patterns in order, so the same patterns in a different
            // order make sections unequal.
            return patterns != null ? patterns.equals(section.patterns) : section.patterns == null;
        }

        @Override
        public int hashCode() {
            int result = length;
            result = 31 * result + curve;
            result = 31 * result + slope;
            result = 31 * result + split;
            result = 31 * result + flags;
            result = 31 * result + (patterns != null ? patterns.hashCode() : 0);
            return result;
        }
    }

    public static class Blueprint {

        //Attributes of the track
        private String name;
        private String background;
        private String texture;
        private byte flags;
        private long randomSeed;
        private int[] colors;

        //Track section collection
        private LinkedList<Section> sections;

        /**
         * Each new blueprint gets a fresh random seed and palette, so two default blueprints
         * almost never compare equal.
         */
        public Blueprint(){
            Random random = new Random();
            name = "New Track";
            background = DEFAULT_BACKGROUND;
            texture = DEFAULT_TEXTURE;
            flags = 0;
            randomSeed = random.nextLong();
            colors = new int[TrackData.COLOR_NUMBER];
            for(int i = 0; i < colors.length; i++) {
                colors[i] = random.nextInt();
                // Forces the low byte, the alpha channel in RGBA8888, to full opacity: 0x12345600
                // becomes 0x123456FF.
                colors[i] |= 0x000000FF;
            }
            sections = new LinkedList<>();
        }

        public String toJson(){
            //Load the serializer and use prototypes
            Json json = new Json();
            // With prototypes, fields whose values match a freshly built Blueprint are left out of
            // the output.
            json.setUsePrototypes(true);
            return json.prettyPrint(this);
        }

  //Information
        public int getFilledSegments(){
            // Total length of all sections in segments; this can be smaller or larger than the
            // segment count TrackData is asked to build.
            int result = 0;
            for(Section s : sections) result += s.length;
            return result;
        }

  //Attribute access methods
        public String getName() { return name; }

        public void setName(String name) { this.name = name; }

        public String getBackground() { return background; }

        public void setBackground(String background) { this.background = background; }

        public String getTexture() { return texture; }

        public void setTexture(String texture) { this.texture = texture; }

        public byte getFlags() { return flags; }

        public void setFlags(int flags) {
            this.flags = 0;
            // The compound assignment narrows the int to a byte, keeping only the low 8 bits:
            // 0x1FF is stored as 0xFF, read back as -1.
            this.flags |= flags;
        }

        public long getRandomSeed() { return randomSeed; }

        public void setRandomSeed(long randomSeed) { this.randomSeed = randomSeed; }

        public int[] getColors() { return colors; }

        /**
         * The copy always has exactly COLOR_NUMBER entries: a shorter array is padded with zeros
         * (fully transparent black), and a longer one is cut off.
         */
        public void setColors(int[] colors) { this.colors = Arrays.copyOf(colors, TrackData.COLOR_NUMBER); }

        public LinkedList<Section> getSections(){ return sections; }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Blueprint blueprint = (Blueprint) o;

            // Compares the scalar fields first, then the strings null-safely, then the colors
            // element by element, and the sections in order.
            if (flags != blueprint.flags) return false;
            if (randomSeed != blueprint.randomSeed) return false;
            if (name != null ? !name.equals(blueprint.name) : blueprint.name != null) return false;
            if (background != null ? !background.equals(blueprint.background) : blueprint.background != null)
                return false;
            if (texture != null ? !texture.equals(blueprint.texture) : blueprint.texture != null) return false;
            if (!Arrays.equals(colors, blueprint.colors)) return false;
            return sections != null ? sections.equals(blueprint.sections) : blueprint.sections == null;
        }

        @Override
        public int hashCode() {
            int result = name != null ? name.hashCode() : 0;
            result = 31 * result + (background != null ? background.hashCode() : 0);
            result = 31 * result + (texture != null ? texture.hashCode() : 0);
            // The byte is sign-extended, so a flags value of 0xFF contributes -1.
            result = 31 * result + (int) flags;
            // Folds the upper 32 bits of the seed into the lower ones, as Long.hashCode does.
            result = 31 * result + (int) (randomSeed ^ (randomSeed >>> 32));
            result = 31 * result + Arrays.hashCode(colors);
            result = 31 * result + (sections != null ? sections.hashCode() : 0);
            return result;
        }
    }

    //Track data files management
    private static HashMap<String, String> trackNames, trackBackgrounds;

    public static String getTrackName(String filename){
        // The cache map is created on first use; this class adds no locking around it.
        if(trackNames == null) trackNames = new HashMap<>();
        if(!trackNames.containsKey(filename)){
            // A cache miss loads and parses the whole blueprint just for its name; getBackground
            // keeps its own cache and parses the file again.
            Blueprint blueprint = load(filename);
            trackNames.put(filename, blueprint.name);
        }
        return trackNames.get(filename);
    }

    public static String getTrackName(int trackId){
        // trackId indexes Globals.TRACK_FILES directly; a value outside its range throws.
        return getTrackName(Globals.TRACK_FILES[trackId]);
    }

    public static String getBackground(String filename){
        // Same lazy pattern as getTrackName, keyed by filename.
        if(trackBackgrounds == null) trackBackgrounds = new HashMap<>();
        if(!trackBackgrounds.containsKey(filename)){
            Blueprint blueprint = load(filename);
            trackBackgrounds.put(filename, blueprint.background);
        }
        return trackBackgrounds.get(filename);
    }

    public static String getBackground(int trackIndex){
        return getBackground(Globals.TRACK_FILES[trackIndex]);
    }

    public static void save(Blueprint track, String filename){
        // Writes to local storage under tracks/, replacing any existing file because append is
        // false.
        FileHandle file = Gdx.files.local("tracks/" + filename);
        // The Json text is encoded with the same key that load uses to turn the bytes back into
        // text.
        byte[] bytes = FormatUtils.encode(track.toJson(), 0x4A4C4D47L);
        file.writeBytes(bytes, false);
    }

    public static Blueprint load(String filename){
        // Reads from internal storage under tracks/, which is a different file root from the local
        // storage that save writes to.
        FileHandle file = Gdx.files.internal("tracks/" + filename);
        Json json = new Json();
        // The bytes become a String in the platform's default charset.
        String s = new String(FormatUtils.encode(file.readBytes(), 0x4A4C4D47L));
        // Json builds the Blueprint through its no-arg constructor and then overwrites the fields
        // present in the text.
        Blueprint bp = json.fromJson(Blueprint.class,  s);
        return bp;
    }

}
