/*
 * Holds a static catalog of scenery sprites registered in initialize and answers per-id queries
 * about their textures, collision spans, vertical offsets and flags. The element at list index i
 * has two ids: 2i+1 for its normal orientation and 2i+2 for its mirrored one. The getters turn an
 * id back into the index with (id-1)/2. Sizes and offsets are stored in sprite pixels and
 * multiplied by SCALE when read. initialize also records the base billboard's ids and loads
 * numbered billboard images, from which getBillboard picks one per object index using a per-run
 * random mask.
 */
package com.pridalor.slipstream.gameobjects.databases;

import com.pridalor.slipstream.core.Assets;
import com.pridalor.slipstream.core.Canvas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;

import java.util.ArrayList;
import java.util.Random;

public class Scenery
{
    /**
     * One catalog entry holding a normal and a mirrored texture and the collision span for each
     * orientation; set fills it.
     */
    private static class SceneryObject
    {
        public String name;
        private int flags;
        private TextureRegion normalTexture;
        private TextureRegion flippedTexture;
        public int width;
        public int height;
        public int collisionX;
        public int flippedCollisionX;
        public int collisionW;
        public int y;

        public SceneryObject()
        {
            empty();
        }

        private void empty()
        {
            name = null;
            normalTexture = null;
            flippedTexture = null;
            flags = 0;
            width = 0;
            height = 0;
            collisionX = 0;
            flippedCollisionX = 0;
            collisionW = 0;
            y = 0;
        }

        /**
         * A true argument returns the normal texture and false the mirrored one, which matches
         * getSprite passing true for odd ids.
         */
        public TextureRegion getTexture(boolean flip)
        {
            return flip ? normalTexture : flippedTexture;
        }

        /**
         * A given img_flipped is used as the mirrored variant just as it is. Otherwise the normal
         * image is copied and flipped horizontally, or left unflipped under FLAG_NOFLIP. Width and
         * height come from the normal image in both cases.
         */
        public void set(String img,
                        String img_flipped,
                        int cx,
                        int flipped_cx,
                        int cw,
                        int y,
                        int flags)
        {
            name = img;
            this.flags = flags;
            final boolean noFlip = (this.flags & FLAG_NOFLIP) != 0;

            normalTexture = new TextureRegion(Assets.scenery.get(img));

            if (img_flipped != null)
                flippedTexture = new TextureRegion(Assets.scenery.get(img_flipped));
            else
            {
                // Copying into a new region keeps the flip on this copy only, leaving
                // normalTexture and the region held in Assets unchanged.
                flippedTexture = new TextureRegion(Assets.scenery.get(img));
                flippedTexture.flip(!noFlip, false);
            }

            width = normalTexture.getRegionWidth();
            height = normalTexture.getRegionHeight();
            collisionX = cx;
            collisionW = cw;
            // A negative flipped_cx asks for the span to be mirrored. For a sprite 128 pixels wide
            // with cx 57 and cw 40, the mirrored span starts at 128 - 57 - 40 = 31. Under
            // FLAG_NOFLIP the picture is not mirrored, so the span keeps cx.
            if (flipped_cx >= 0)
                flippedCollisionX = flipped_cx;
            else
                flippedCollisionX = noFlip ? cx : width - cx - cw;
            this.y = y;
        }
    }

    /**
     * List order is the registration order in initialize and defines every id; inserting an entry
     * in the middle shifts the ids of all later entries.
     */
    private static ArrayList<SceneryObject> elements;
    private static ArrayList<TextureRegion> billboards;

    private static final String BILLBOARD_NAME = "base_billboard";

    //Scenery flags
    public static final int FLAG_NONE = 0;
    /**
     * Flags are single bits, combined with | in the registrations and tested with &. Within this
     * class only FLAG_PASSTHROUGH, FLAG_COLLECTIBLE and FLAG_NOFLIP change behaviour.
     */
    public static final int FLAG_PASSTHROUGH = 1;
    public static final int FLAG_DESTRUCTIBLE = 2;
    public static final int FLAG_COLLECTIBLE = 4;
    public static final int FLAG_NOFLIP = 8; //Don't mirror the sprite for the flipped variant
    public static final int FLAG_NOHIDE = 16;
    public static final int FLAG_SHADOW = 32;
    public static final int FLAG_OSCX = 64;
    public static final int FLAG_OSCY = 128;
    public static final int FLAG_STRETCH = 256;
    public static final int FLAG_REPEAT = 512;
    public static final int FLAG_10X = 1024;
    
    private static TextureRegion shadow_sprite;

    /**
     * Odd id of the base billboard element; its mirrored id is billboardId + 1.
     */
    private static int billboardId;
    /**
     * Random multiplier drawn once per initialize, so an object index maps to the same billboard
     * image for the rest of the run but may map to another one next run.
     */
    private static int billboardBitmask;

    private static final int SCALE = 4;

    /**
     * Every add looks up its images in Assets.scenery, so those regions must be available before
     * this runs.
     */
    public static void initialize()
    {
        elements = new ArrayList<>();

        add("base_post", 0, 9);
        add("base_sign", 6, 51);
        add("base_billboard", 82, 16, 40);
        add("base_ring", 0, 64, FLAG_COLLECTIBLE);

        add("object_skull", 0, 32);
        add("object_candles", 0, 31);
        add("object_electricpole", 16, 111);
        add("object_barrel", 0, 16);
        add("object_3xbarrel", 0, 34);
        add("object_containers", 0, 336);

        add("beachhouse01", 8, 208);
        add("beachhouse02", 8, 208);

        add("city_building01", 0, 176);
        add("city_building02", 0, 208);
        add("city_building03", 0, 176);
        add("city_building04", 0, 208);
        add("city_building05", 0, 255);
        add("city_building06", 0, 255);
        add("city_warehouse", null, 0, -1, 240, -8, FLAG_NONE);
        add("city_wall",null, 0, -1, 80, -8, FLAG_NONE);
        add("city_tunnel", 0, 184);
        add("city_tunnel_entrance", 0, 184);
        add("city_tunnelwall", 0, 640, FLAG_10X);

        add("village_post", 8, 10);
        add("villa_house01", null, 0, -1, 76, -8, FLAG_NONE);
        add("villa_house02", null, 0, -1, 76, -8, FLAG_NONE);
        add("villa_house03", null, 0, -1, 76, -8, FLAG_NONE);
        add("villa_house04", null, 0, -1, 76, -8, FLAG_NONE);
        add("villa_houseback", null, 0, -1, 96, -8, FLAG_10X);
        add("village_brickarch", 0, 131);

        add("cemetery_tombstone01", 0, 27, FLAG_SHADOW);
        add("cemetery_tombstone02", 18, 7, FLAG_SHADOW);

        add("casino_sign01", 6, 9, FLAG_NOFLIP);
        add("casino_sign02", 6, 9, FLAG_NOFLIP);
        add("casino_sign03", 8, 64, FLAG_NOFLIP);
        add("casino_building", 0, 245);

        add("woods_lodge", 1, 208);

        add("fence_metal", 0, 80);
        add("fence_wood", 0, 80);
        add("fence_darkwood", 0, 80);
        add("fence_snow", 0, 80);
        add("fence_aquarium", null, 0, -1, 80, -4, FLAG_NONE);

        add("grass1x", 0, 0, FLAG_NOHIDE);
        add("grass10x", 0, 0, FLAG_NOHIDE | FLAG_STRETCH);
        add("flowers_pink_1x", 0, 0, FLAG_NOHIDE);
        add("flowers_pink_10x", 0, 0, FLAG_NOHIDE | FLAG_REPEAT);
        add("flowers_blue_1x", 0, 0, FLAG_NOHIDE);
        add("flowers_blue_10x", 0, 0, FLAG_NOHIDE | FLAG_REPEAT);

        add("ice_crystal", 12, 39);
        add("ice_igloo", 0, 120);
        add("ice_snowman", 5, 19);

        add("egypt_pillar", 0, 54);
        add("egypt_pillar_broken", 0, 52);
        add("egypt_sphinx", 0, 197);
        add("egypt_rocks_small", 0, 73);
        add("egypt_rocks_big", 4, 44);

        add("pillar_light", 0, 80, FLAG_NOFLIP);
        add("pillar_light_broken", 0, 80, FLAG_NOFLIP);
        add("pillar_night", 0, 80, FLAG_NOFLIP);
        add("pillar_night_broken", 0, 80, FLAG_NOFLIP);

        add("pillar_square", 0, 38);
        add("pillar_skull", 0, 38);

        add("plant_bush", 0, 65);
        add("plant_cactus", 22, 22, FLAG_SHADOW);
        add("plant_desertbush", 0, 46);
        add("plant_desertbush_big", 17, 45, FLAG_SHADOW);
        add("plant_smallpalm", 41, 18, FLAG_SHADOW);

        add("rock_pile", 0, 89);

        add("cave_wall", 0, 145);
        add("cave_woodwall", 0, 135);
        add("cave_crystal_purple", 0, 73);
        add("cave_crystal_red", 0, 73);

        add("tree_basic", 57, 40, FLAG_SHADOW);
        add("tree_palm", 71, 35, FLAG_SHADOW);
        add("tree_fruits", 19, 70, FLAG_SHADOW);
        add("tree_dry", 32, 22, FLAG_SHADOW);
        add("tree_pine", 58, 23, FLAG_SHADOW);
        add("tree_pine_snow", 58, 23, FLAG_SHADOW);

        add("geo_sand", 0, 392);
        add("geo_stonearch", 0, 128);
        add("geo_cliff", 0, 172);
        add("geo_cliffwall", 0, 640, FLAG_10X);
        add("geo_stoneedge", 0, 200);
        add("geo_stonewall", 0, 640, FLAG_10X);

        add("water_body", null, 0, 0, 0, -16, FLAG_OSCX | FLAG_REPEAT);
        add("water_edge", null, 0, 0, 0, -16, FLAG_OSCX);

        add("aqua_arch", 0, 0);
        add("aqua_archtop", null, 0, -1, 0, 128, FLAG_NONE);
        add("aqua_fish", null, 0, -1, 0, 64, FLAG_OSCY);
        add("aqua_greenalgae", 0, 0);
        add("aqua_redalgae", 0, 0);

        add("virtual_pillar", 8, 58, FLAG_NOFLIP);
        add("virtual_palmtree", 30, 18);
        add("virtual_venus", 0, 70);
        add("virtual_arrow", 0, 24);
        add("virtual_gate", 0, 49);

        add("neon_palmtree01", 71, 35, FLAG_SHADOW);
        add("neon_palmtree02", 71, 35, FLAG_SHADOW);
        add("neon_rocks", 0, 92);
        add("neon_metalball", null, 0, -1, 0, 32, FLAG_NOFLIP | FLAG_OSCY);
        add("neon_emerald", null, 0, -1, 0, 32, FLAG_NOFLIP | FLAG_OSCY);
        add("neon_goldring", null, 0, -1, 60, 16, FLAG_NOFLIP | FLAG_OSCY);
        add("neon_sign", null, 0, -1, 37, 0, FLAG_NONE);
        add("neon_cube", null, 0, -1, 80, 0, FLAG_SHADOW | FLAG_OSCY);

        shadow_sprite = Assets.scenery.get("base_shadow");

        // Stores the normal (odd) id of base_billboard; for example index 2 gives 5. The loop
        // stops at the first match.
        for (int i = 0; i < elements.size(); i++)
            if (elements.get(i).name.equals(BILLBOARD_NAME))
            {
                billboardId = i * 2 + 1;
                break;
            }

        billboards = new ArrayList<>();

        // Loads billboard_01, billboard_02 and so on until the first missing number, so a gap in
        // the numbering hides every image after it. getBillboard divides by the list size, so at
        // least billboard_01 must exist.
        int bbindex = 0;
        while (true)
        {
            bbindex++;
            final String bbkey = "billboard_" + String.format("%02d", bbindex);
            if (Assets.scenery.containsKey(bbkey)) billboards.add(Assets.scenery.get(bbkey));
            else break;
        }

        billboardBitmask = new Random().nextInt();
    }

    private static void add(String img,
                            String img_flipped,
                            int collisionX,
                            int flipped_cx,
                            int collisionW,
                            int y,
                            int flags)
    {
        SceneryObject s = new SceneryObject();
        s.set(img,
                img_flipped,
                collisionX,
                flipped_cx,
                collisionW, y,
                flags);
        elements.add(s);
    }

    /**
     * Shorthand that keeps a separate flipped image but derives its collision span, with y 0 and
     * no flags.
     */
    private static void add(String img,
                            String img_flipped,
                            int collisionX,
                            int collisionW)
    {
        add(img, img_flipped, collisionX, -1, collisionW, 0, FLAG_NONE);
    }

    /**
     * Shorthand for a mirrored-copy sprite with a derived flipped span and y 0, but explicit
     * flags.
     */
    private static void add(String img,
                            int collisionX,
                            int collisionW,
                            int flags)
    {
        add(img, null, collisionX, -1, collisionW, 0, flags);
    }

    /**
     * Mirrored-copy sprite with a derived flipped span, y 0 and no flags.
     */
    private static void add(String img,
                            int collisionX,
                            int collisionW)
    {
        add(img, null, collisionX, -1, collisionW, 0, FLAG_NONE);
    }

    /**
     * Solid unless the element is passthrough or collectible; both ids of a pair give the same
     * answer.
     */
    public static boolean isSolid(int id)
    {
        return (getElement(id).flags & (FLAG_PASSTHROUGH | FLAG_COLLECTIBLE)) == 0;
    }

    public static int getFlags(int id)
    {
        return getElement(id).flags;
    }

    public static boolean checkFlag(int id, int flag)
    {
        return (getFlags(id) & flag) != 0;
    }


    /**
     * Names come in id order: entry i belongs to ids 2i+1 and 2i+2.
     */
    public static String[] getElementNames()
    {
        ArrayList<String> names = new ArrayList<>();
        for (int i = 0; i < elements.size(); i++)
            names.add(elements.get(i).name);
        return names.toArray(new String[1]);
    }

    /**
     * Matches names exactly. For example base_sign at index 1 yields 3, or 4 when flip is true. An
     * unknown name falls back to 1, the normal id of the first element, instead of failing.
     */
    public static int getElementId(String objectName, boolean flip)
    {
        for (int i = 0; i < elements.size(); i++)
            if (elements.get(i).name.equals(objectName))
                return  i * 2 + (flip ? 1 : 0) + 1;
        return 1;
    }

    /**
     * True for either orientation of base_billboard.
     */
    public static boolean isABillboard(int id)
    {
        return (id == billboardId || id == (billboardId + 1));
    }

    /**
     * Offsets and size are in sprite pixels, scaled by SCALE times the caller's scale. At scale 1
     * the image is offset by (40, 192) from (x, y) and sized 640 by 384.
     */
    public static void drawBillboard(int index, float x, float y, float scale)
    {
        scale *= SCALE;
        Canvas.draw(getBillboard(index),
                x + 10 * scale,
                y + 48 * scale,
                160 * scale,
                96 * scale);
    }

    /**
     * Multiplies the index by the mask, then applies three xorshift steps. Because >> keeps the
     * sign, the result is made non-negative with Math.abs before the modulo folds it into the
     * list. An index of 0 stays 0 through every step, so it always picks the first billboard.
     */
    public static TextureRegion getBillboard(int objectIndex)
    {
        //Xor-Shift algorithm using object's index as seed
        int r = objectIndex * billboardBitmask;
        r ^= r << 13;
        r ^= r >> 17;
        r ^= r << 5;
        r = Math.abs(r) % billboards.size();

        return billboards.get(r);
    }

    /**
     * Odd ids select the normal texture and even ids the mirrored one; for example id 4 reads
     * index 1 mirrored.
     */
    public static TextureRegion getSprite(int id)
    {
        return elements.get((id - 1)/ 2).getTexture(id % 2 != 0);
    }

    public static TextureRegion getShadow()
    {
        return shadow_sprite;
    }

    /**
     * Integer division maps both ids of a pair to one index: 1 and 2 give 0, 3 and 4 give 1.
     */
    private static SceneryObject getElement(int baseId)
    {
        return elements.get((baseId - 1) / 2);
    }

    /**
     * Width and height come from the normal texture for both orientations; scaled multiplies by
     * SCALE.
     */
    public static int getWidth(int id, boolean scaled)
    {
        return getElement(id).width * (scaled ? SCALE : 1);
    }

    public static int getHeight(int id, boolean scaled)
    {
        return getElement(id).height * (scaled ? SCALE : 1);
    }

    /**
     * Odd ids use the span for the normal picture and even ids the mirrored span computed in set,
     * both multiplied by SCALE.
     */
    public static int getCollisionX(int id)
    {
        if (id % 2 != 0) return getElement(id).collisionX * SCALE;
        return getElement(id).flippedCollisionX * SCALE;
    }

    public static int getCollisionWidth(int id)
    {
        return getElement(id).collisionW * SCALE;
    }

    /**
     * Vertical offset in world units; city_warehouse's -8 becomes -32.
     */
    public static int getY(int id)
    {
        return getElement(id).y * SCALE;
    }
}
