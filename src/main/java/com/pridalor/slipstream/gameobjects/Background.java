/*
 * Draws layered, parallax-scrolling scenery for one or more viewports and crossfades each viewport
 * from a current scene to a next one. The constructor builds a fixed table of BackgroundScene
 * definitions and maps each atlas name to its index; per-scene reference counts decide when Assets
 * loads or unloads a scene's textures. Each SceneView keeps its own scroll position for its
 * current and next scene, plus the previous values, so drawing can interpolate by alpha. Each
 * frame, globalUpdate advances autoscrolling once per shown scene, updateView moves the view's
 * scroll, and draw splits opacity between current and next by the transition value. A view needs a
 * scene from set before update or draw, since those calls dereference it.
 */
package com.pridalor.slipstream.gameobjects;

import com.pridalor.slipstream.core.Assets;
import com.pridalor.slipstream.core.Canvas;
import com.pridalor.slipstream.core.Tween;
import com.badlogic.gdx.graphics.g2d.TextureRegion;

import java.util.ArrayList;
import java.util.HashMap;

/**Background system, with support for multiple elements and layers, parallax scrolling
 * and scene switching with blending in and out*/
public class Background
{
    /**Views are indexed in a global collection, scenes and textures are handled locally.*/
    private static class BackgroundElement
    {
        /**Texture ID*/
        public String name;
        /**Parallax value for the horizontal motion*/
        public float parallaxX;
        /**Parallax value for the vertical motion*/
        public float parallaxY;
        /**Whether this element loops horizontally*/
        public boolean fill;
        /**Horizontal position in pixels*/
        public float x;
        /**Vertical position in pixels*/
        public float y;
        /**Horizontal autoscrolling in pixels per second*/
        public float speed;
    }
    /**
     * One scene definition holding a sky colour, an ordered element list drawn back to front, and
     * a shader. The constructor makes a single instance per scene, and every view showing that
     * scene shares it, so the autoscroll positions in its elements are shared too.
     */
    private static class BackgroundScene
    {
        private String atlasName;
        private Canvas.ShaderType shader;
        /**
         * Packed colour passed with the opacity to Canvas.rgba8888 to tint the flat sky band.
         */
        private int skyColor;
        /**
         * Sets how far the flat sky band reaches; see the margin worked out in draw.
         */
        private boolean fullSky;
        
        private int screenWidth;
        private int screenHeight;
        
        /**
         * Null until the scene is first loaded through set, setNext or draw by name. Element names
         * and FLAT_TEXTURE are keys into it, and draw does nothing while it is null or empty.
         */
        private HashMap<String, TextureRegion> textureMap;
        private ArrayList<BackgroundElement> elements;
        
        /**
         * The name is the atlas passed to Assets and the key in sceneIndexes. The shader starts as
         * PASSTHROUGH unless setShader changes it.
         */
        public BackgroundScene(String name, int skyColor, boolean fullSky) {
            atlasName = name;
            this.skyColor = skyColor;
            this.fullSky = fullSky;
            
            elements = new ArrayList<>();
            shader = Canvas.ShaderType.PASSTHROUGH;
        }
        
        public void setScreenBounds(int width, int height) {
            screenWidth = width;
            screenHeight = height;
        }
        
        public void setTextureMap(HashMap<String, TextureRegion> textureMap) {
            this.textureMap = textureMap;
        }
        
        /**
         * Returns this so the constructor's scene table can chain it after addElement calls.
         */
        public BackgroundScene setShader(Canvas.ShaderType shader) {
            this.shader = shader;
            return this;
        }
        
        /**
         * Uses the same parallax factor on both axes, so addElement("clouds", 0, 121, 4, 16, true)
         * has parallax 4 and speed 16.
         */
        public BackgroundScene addElement(String name, float x, float y, float parallax, float speed, boolean fill) {
            return addElement(name, x, y, parallax, parallax, speed, fill);
        }
        
        public BackgroundScene addElement(String name, float x, float y, float parallaxX, float parallaxY, float speed, boolean fill) {
            BackgroundElement b = new BackgroundElement();
            b.name = name;
            b.x = x;
            b.y = y;
            b.parallaxX = parallaxX;
            b.parallaxY = parallaxY;
            b.speed = speed;
            b.fill = fill;
            elements.add(b);
            
            return this;
        }
        
        /**
         * Autoscroll grows x without limit, for example speed 16 and dt 0.5 add 8 px. The modulo
         * in draw keeps the drawn position within one spacing of the origin.
         */
        public void update(float dt) {
            for (BackgroundElement e : elements)
                e.x += e.speed * dt;
        }
        
        /**
         * The view offsets are scaled per element by its parallax, and opacity fades both the sky
         * band and the elements during a crossfade.
         */
        public void draw(float alpha, float viewX, float viewY, float opacity) {
            if (textureMap == null || textureMap.size() == 0)
                return;
            
            // With SKY_PADDING -64 and a 270 px screen, the band starts at y 71 with height 199,
            // reaching the top edge. With fullSky the margin is 135, so the band starts at 270
            // with zero height.
            int skyMargin = fullSky ? screenHeight / 2 : SKY_PADDING;
            
            Canvas.setColor(Canvas.rgba8888(skyColor, opacity));
            Canvas.draw(textureMap.get(FLAT_TEXTURE), 0, screenHeight / 2 + skyMargin, screenWidth, screenHeight / 2 - skyMargin);
            // The element textures are drawn in white at the scene's opacity, so only alpha
            // changes while fading.
            Canvas.setColor(1, 1, 1, opacity);
            
            //Clamp the vertical camera offset to MAX_VERTICAL in either direction
            if (Math.abs(viewY) > MAX_VERTICAL) viewY = MAX_VERTICAL * ((viewY < 0) ? -1 : 1);
            
            // The shader is set once for all elements and put back to the global shader after the
            // loop.
            Canvas.setShader(shader);
            for (BackgroundElement b : elements) {
                TextureRegion t = textureMap.get(b.name);
                // The repeat count is rounded up so the copies cover the screen width, and at least
                // one repeat is forced.
                int repeats = (b.fill) ? Math.max((screenWidth + t.getRegionWidth() - 1) / t.getRegionWidth(), 1) : 1;
                // Elements that don't fill are still wrapped, but with the large SKY_SIZE spacing.
                // With repeats 1 they are drawn at draw_x - 1920, draw_x and draw_x + 1920.
                float spacing = (b.fill) ? t.getRegionWidth() : SKY_SIZE;
                // Example: screen height 270 makes the centring offset 0. Then viewY 8, the clamp
                // limit, with parallaxY 6 lowers the element by 8 * 6 * 3 = 144 px.
                float draw_y = b.y - (135 - screenHeight / 2) - viewY * (b.parallaxY * PARALLAX_UNIT_Y);
                //Modulo with spacing will cause some artifacts near 0, but it's fine
                float draw_x = (b.x - (240 - screenWidth / 2) - viewX * (b.parallaxX * PARALLAX_UNIT_X)) % spacing;
                // Draws one extra copy on each side (i from -1 to repeats) because the modulo can
                // leave draw_x negative or short of the screen edge. Example: screen 480, tile 256
                // gives repeats 2, so tiles are drawn at offsets -256, 0, 256 and 512 from draw_x.
                for (int i = -1; i <= repeats; i++)
                    Canvas.draw(t, (int)(draw_x + i * spacing), draw_y);
            }
            // All bits set, which drops the opacity tint before other drawing.
            Canvas.setColor(-1);
            Canvas.resetToGlobalShader();
        }
    }
    
    /**View represents a player or viewport.*/
    public static class SceneView
    {
        /**
         * The scene drawn at full opacity when no transition runs, and faded out while one does.
         */
        private BackgroundScene scene;
        /**
         * The scene faded in during a transition, with its own scroll position in nextX and nextY.
         */
        private BackgroundScene next;
        
        float x;
        float y;
        /**
         * Values from before the last update, which the alpha getters interpolate from.
         */
        float prevX;
        float prevY;
        
        float nextX;
        float nextY;
        float prevNextX;
        float prevNextY;
        
        /**
         * Y moves ten times faster per unit than X. For example dx 50, dy 2 and dt 0.1 add 5 to x
         * and 2 to y.
         */
        public void update(float dt, float dx, float dy) {
            prevX = x;
            prevY = y;
            x += dx * dt;
            y += dy * dt * 10;
        }
        
        /**
         * Same scaling as update, applied to the next scene's separate position.
         */
        public void updateNext(float dt, float dx, float dy) {
            prevNextX = nextX;
            prevNextY = nextY;
            nextX += dx * dt;
            nextY += dy * dt * 10;
        }
        
        /**
         * Carries the next scene's scroll into the current slots, so the background keeps its
         * position when set promotes the next scene.
         */
        public void nextToCurrent() {
            prevX = prevNextX;
            prevY = prevNextY;
            x = nextX;
            y = nextY;
        }
        
        /**
         * Tween.linear between the last two positions; alpha 1 gives the latest value and 0 the
         * previous one.
         */
        public float getNextX(float alpha) {
            return Tween.linear(prevNextX, nextX, alpha);
        }
        
        public float getNextY(float alpha) {
            return Tween.linear(prevNextY, nextY, alpha);
        }
        
        public float getNextX() {
            return getNextX(1);
        }
        
        public float getNextY() {
            return getNextY(1);
        }
        
        /**
         * Called by setNext, so each new next scene starts scrolling from the origin.
         */
        public void clearNext() {
            prevNextX = 0;
            nextX = 0;
            prevNextY = 0;
            nextY = 0;
        }
        
        public float getX(float alpha) {
            return Tween.linear(prevX, x, alpha);
        }
        
        public float getY(float alpha) {
            return Tween.linear(prevY, y, alpha);
        }

        public float getX() {
            return getX(1);
        }

        public float getY() {
            return getY(1);
        }
        
        public BackgroundScene getScene() {
            return scene;
        }
        
        public void setScene(BackgroundScene scene) {
            this.scene = scene;
        }
        
        public BackgroundScene getNext() {
            return next;
        }
        
        public void setNext(BackgroundScene next) {
            this.next = next;
        }
    }
    
    /**
     * Multiplies each element's parallax factor, so parallax 4 moves 12 px per unit of view
     * offset.
     */
    private static final float PARALLAX_UNIT_X = 3;
    private static final float PARALLAX_UNIT_Y = 3;
    
    /**
     * Clamp limit for the view's vertical offset in scene drawing, in either direction.
     */
    private static final float MAX_VERTICAL = 8;
    
    /**
     * Negative, so the flat sky band reaches 64 px below the screen centre.
     */
    private static final int SKY_PADDING = -64;
    /**
     * Wrap spacing for elements that don't fill horizontally.
     */
    private static final int SKY_SIZE = 1920;
    private static final String FLAT_TEXTURE = "flat";
    
    /**
     * Fixed scene table. A scene's position is its slot in sceneInstances and its bit in
     * globalUpdate.
     */
    private BackgroundScene[] scenes;
    /**
     * Counts how many views, including the dummy, currently hold each scene as current or next. It
     * is indexed by scene position, so Assets.BACKGROUNDS needs at least as many entries as
     * scenes.
     */
    private int[] sceneInstances;
    
    private ArrayList<SceneView> views;
    /**
     * A view kept out of the views list and used only by draw(String, float); its scene is counted
     * in sceneInstances like any other.
     */
    private SceneView dummy = new SceneView();
    
    /**
     * Maps atlas name to scene index. getSceneIndex unboxes the result, so an unknown name throws
     * a NullPointerException.
     */
    private HashMap<String, Integer> sceneIndexes;
    
    public Background(int screenWidth, int screenHeight) {
        views = new ArrayList<>();
        sceneInstances = new int[Assets.BACKGROUNDS.length];
        
        // Arguments to addElement are name, x, y, parallax (or parallaxX and parallaxY), speed and
        // fill. Repeated names, such as background_block in atlantis, draw the same texture at
        // several positions.
        scenes = new BackgroundScene[] {
            new BackgroundScene("empty", 0x111218FF, false),
            new BackgroundScene("morning", 0x4E7DBDFF, false)
                .addElement("pink_sunrise", 0, 135, 4, 0, true)
                .addElement("shadow_buildings", 0, 135, 5, 0, true)
                .addElement("background_buildings", 0, 144, 6, 0, true)
                .addElement("foreground_buildings", 0, 0, 8, 0, true),
            new BackgroundScene("islands", 0x4848E8FF, false)
                .addElement("clouds", 0, 121, 4, 16, true)
                .addElement("background_islands", 0, 120, 4, 6, 0, true)
                .addElement("sea", 0, 0, 6, 6, -10, true)
                .addElement("foreground_island", 128, 57, 6, 6, 0, false),
            new BackgroundScene("garden", 0x3E81FFFF, false)
                .addElement("sky_gradient", 0, 114, 0, 5, 0, false)
                .addElement("background_mountains", 0, 94, 7, 0, true)
                .addElement("foreground_mountains", 0, 94, 9, 0, true)
                .addElement("foreground_trees", 0, 0, 10, 0, true),
            new BackgroundScene("rainy", 0x7F8BA0FF, false)
                .addElement("sky_gradient", 0, 104, 0, 2, 0, true)
                .addElement("clouds_02", 0, 164, 2, 6, true)
                .addElement("clouds_01", 0, 187, 4, 10, true)
                .addElement("industry_02", 0, 128, 8, 0, true)
                .addElement("industry_01", 0, 0, 10, 0, true),
            new BackgroundScene("ice", 0x6360FFFF, false)
                .addElement("background", 0, 102, 4, 0, true)
                .addElement("foreground", 0, 0, 6, 0, true),
            new BackgroundScene("vila", 0x00A3C8FF, false)
                .addElement("clouds", 0, 233, 3, 10, true)
                .addElement("hills", 0, 103, 5, 0, true)
                .addElement("background", 0, 83, 6, 0, true)
                .addElement("church", 243, 103, 8, 6, 0, false)
                .addElement("foreground", 0, 0, 10, 8, 0, true),
            new BackgroundScene("hills", 0x14475CFF, false)
                .addElement("sky_gradient", 0, 110, 0, 2, 0, false)
                .addElement("sun", 303, 140, 4, 0, false)
                .addElement("bg_hills", 0, 110, 6, 5, 0, true)
                .addElement("fg_hills", 0, 0, 8, 6, 0, true),
            new BackgroundScene("desert", 0xB759A2FF, false)
                .addElement("sky", 0, 93, 0, 1, 0, false)
                .addElement("clouds", 0, 223, 2, -12, true)
                .addElement("background", 0, 64, 6, 0, true)
                .addElement("foreground", 0, 0, 8, 0, true),
            new BackgroundScene("egypt", 0xD43E3EFF, false)
                .addElement("cliffs", 100, 0, 8, 0, true)
                .addElement("tomb", 191, 144, 8, 0, false),
            new BackgroundScene("oilrig", 0xC31100FF, false)
                .addElement("sky_blaze", 0, 114, 2, 0, true)
                .addElement("sun_disc", 137, 124, 2, 0, false)
                .addElement("clouds", 0, 190, 2, -15, true)
                .addElement("sea05",  0, 146, 2, 2, 10, true)
                .addElement("sea04",  0, 140, 3, 2, 12, true)
                .addElement("sea03",  0, 131, 4, 2, 14, true)
                .addElement("sea02",  0, 118, 5, 2, 16, true)
                .addElement("sea01",  0, 0, 6, 2, 18, true)
                .addElement("oil_platform", 212, 93, 4, 0, false),
            new BackgroundScene("metropolis", 0x111218FF, false)
                .addElement("sky", 0, 118, 0, 6.5f, 0, false)
                .addElement("background", 0, 134, 8, 8, 0, true)
                .addElement("foreground", 0, 0, 10, 10, 0, true),
            new BackgroundScene("touge", 0x17172EFF, false)
                .addElement("sky", 0, 126, 0, 5.5f, 0, false)
                .addElement("mtfuji", 53, 121, 4, 5.5f, 0, false)
                .addElement("city", 0, 155, 8, 6, 0, true)
                .addElement("hills", 0, 0, 10, 8, 0, true),
            new BackgroundScene("cemetery", 0x0A0021FF, false)
                .addElement("stars", 0, 200, 1, 0, true)
                .addElement("moon", 296, 190, 1.5f, 0, false)
                .addElement("clouds", 0, 124, 5, 25, true),
            new BackgroundScene("casino", 0x050722FF, false)
                .addElement("stars", 0, 135, 3, 1, 0, true)
                .addElement("bluebuildings", 0, 151, 5, 4, 0, true)
                .addElement("citylights01", 0, 147, 6, 4, 6, true)
                .addElement("citylights02", 0, 142, 7, 4, 10, true)
                .addElement("citylights03", 0, 0, 8, 4, 14, true)
                .addElement("mainbuildings", 0, 135, 9, 4, 0, false),
            new BackgroundScene("greece", 0x031644FF, false)
                .addElement("sky", 0, 118, 0, 1, 0, false)
                .addElement("stars", 0, 217, 1, 0, true)
                .addElement("mountains", 0, 70, 4, 3, 0, true)
                .addElement("acropolis", 119, 88, 5, 0, false)
                .addElement("trees", 0, 0, 7.5f, 8, 0, true),
            new BackgroundScene("plaza", 0x14C4ACFF, false)
                .addElement("gradient", 0, 78, 0, 0, false)
                .addElement("memphis01", 0, 140, 10, 1, 12, true)
                .addElement("memphis02", 0, 138, 10, 1, -12, true),
            new BackgroundScene("space", 0x1A0D27FF, true)
                .addElement("purple_stars", 0, 0, 1, 0, true)
                .addElement("pink_stars", 0, 0, 1.5f, 0, true)
                .addElement("white_stars", 0, 0, 2, 0, true)
                .addElement("galaxy", 100, 100, 2.5f, 0, false)
                .addElement("comet01", 318, 233, 2, 700, false)
                .addElement("comet02", 165, 32, 2, 1200, false)
                .addElement("blue_planet", 142, 96, 3, 0, false)
                .addElement("red_planet", 250, 32, 4, 0, false),
            new BackgroundScene("atlantis", 0x132C5FFF, false)
                .addElement("gradient", 0, 180, 0, 0, false)
                .addElement("background_hills", 0, 117, 3, 3, 0, true)
                .addElement("ruins", 55, 164, 5, 4, 0, false)
                .addElement("background_block", -8, 0, 5, 4, 0, false)
                .addElement("background_block", 472, 0, 5, 4, 0, false)
                .addElement("background_block", 952, 0, 5, 4, 0, false)
                .addElement("foreground_hills", 0, 0, 5, 4, 0, true)
                .setShader(Canvas.ShaderType.UNDERWATER),
            new BackgroundScene("retrozone", 0x1737C4FF, false)
                .addElement("sky_gradient", 0, 110, 0, 0, false)
                .addElement("sun", 192, 135, 2, 4.5f, 0, false)
                .addElement("background_mountains", 0, 73, 5, 0, true)
                .addElement("foreground_mountains", 0, 54, 8, 0, true)
                .addElement("grid", 0, 0, 10, 6, 0, true)
        };
        
        // Every scene gets the same screen size, which draw uses to centre and tile elements.
        for (BackgroundScene s : scenes)
            s.setScreenBounds(screenWidth, screenHeight);
        sceneIndexes = new HashMap<>();
        // The twenty names are distinct, so each name maps to its own position.
        for (int i = 0; i < scenes.length; i++)
            sceneIndexes.put(scenes[i].atlasName, i);
    }
    
    /**
     * Appends views with no scene. Their indices are list positions, which updateView, set,
     * setNext and draw use.
     */
    public void addView(int number) {
        for (int i = 0; i < number; i++)
            views.add(new SceneView());
    }
    
    public int getViews() {
        return views.size();
    }
    
    /**Updates all elements of all scenes used by this manager.*/
    public void globalUpdate(float dt) {
        // One bit per scene index, which covers indices 0 to 31; the table uses 0 to 19.
        int updatedScenes = 0;
        for (SceneView v : views) {
            int sceneIndex = getSceneIndex(v.getScene().atlasName);
            // A scene shown by several views is advanced only once per frame, so clouds at speed
            // 16 move 16 * dt px, not double.
            if ((updatedScenes & 1 << sceneIndex) == 0) {
                v.getScene().update(dt);
                updatedScenes |= 1 << sceneIndex;
            }
            // The next scene autoscrolls too, unless its bit was already set by this or another
            // view.
            if (v.getNext() != null) {
                sceneIndex = getSceneIndex(v.getNext().atlasName);
                if ((updatedScenes & 1 << sceneIndex) == 0) {
                    v.getNext().update(dt);
                    updatedScenes |= 1 << sceneIndex;
                }
            }
        }
    }
    
    /**Advances the view's scroll position. <br>
     The X acts directly in pixels per second, while the Y movement is scaled by 10.*/
    public void updateView(int viewIndex, float dt, float dx, float dy, float transition) {
        SceneView v = views.get(viewIndex);
        if (v.getNext() != null && v.getNext() != v.getScene() 
                && transition > 0)
            v.updateNext(dt, dx, dy);
        v.update(dt, dx, dy);
    }
    
    /**Sets the current background for this view, removing the current one if required.*/
    public void set(int view, String name) {
        // Switching to the pending next scene first moves its scroll into the current slots. The
        // old scene's count is then decremented, and its atlas unloaded at zero, before the new
        // one is loaded and counted.
        SceneView v = views.get(view);
        
        if (name != null) {
            if (v.getNext() != null && name.equals(v.getNext().atlasName))
                v.nextToCurrent();
            if (v.getScene() != null) {
                sceneInstances[getSceneIndex(v.getScene().atlasName)]--;
                checkUnload(v.getScene().atlasName);
            }
            v.setScene(scenes[getSceneIndex(name)]);
            // Assets.loadBackground runs on every set, and its map replaces the shared scene's
            // textures for all views.
            v.getScene().setTextureMap(Assets.loadBackground(name));
            sceneInstances[getSceneIndex(v.getScene().atlasName)]++;
        }
        else {
            // A null name drops both the current and the next reference from the view, but
            // decrements only the current scene's count.
            if (v.getScene() != null) {
                sceneInstances[getSceneIndex(v.getScene().atlasName)]--;
                checkUnload(v.getScene().atlasName);
                v.setNext(null);
                v.setScene(null);
            }
        }
    }
    
    /**Sets the next background for this view, removing the previous next one if required.*/
    public void setNext(int view, String name) {
        // The next scroll is reset even when name is null or the same scene is chosen again.
        SceneView v = views.get(view);
        v.clearNext();
        
        if (name != null) {
            // The replaced next scene releases its count first, so its atlas unloads if no other
            // view holds it.
            if (v.getNext() != null) {
                int nextIndex = getSceneIndex(v.getNext().atlasName);
                sceneInstances[nextIndex]--;
                checkUnload(v.getNext().atlasName);
            }
            int sceneIndex = getSceneIndex(name);
            v.setNext(scenes[sceneIndex]);
            v.getNext().setTextureMap(Assets.loadBackground(name));
            sceneInstances[sceneIndex]++;
        }
        else {
            if (v.getNext() != null) {
                sceneInstances[getSceneIndex(v.getNext().atlasName)]--;
                checkUnload(v.getNext().atlasName);
                v.setNext(null);
            }
        }
    }
    
    /**
     * Unloads a scene's atlas once its count reaches zero; a null name is ignored.
     */
    private void checkUnload(String name) {
        if (name != null) {
            int index = getSceneIndex(name);
            if (sceneInstances[index] == 0)
                Assets.unloadBackground(scenes[index].atlasName);
        }
    }
    
    /**Draws the view with its current transition.*/
    public void draw(float alpha, int viewIndex, float transition) {
        SceneView view = views.get(viewIndex);
        if (view.getNext() != null && transition != 0) {
            view.getScene().draw(alpha, view.getX(alpha), view.getY(alpha), 1 - transition);
            view.getNext().draw(alpha, view.getNextX(alpha), view.getNextY(alpha), transition);
        }
        else
            view.getScene().draw(alpha, view.getX(alpha), view.getY(alpha), 1);
    }
    
    /**Draws the named scene without a view, loading it first if needed.*/
    public void draw(String name, float opacity) {
        if (dummy.getScene() == null) { 
            dummy.setScene(scenes[getSceneIndex(name)]);
            dummy.getScene().setTextureMap(Assets.loadBackground(name));
            sceneInstances[getSceneIndex(name)]++;
        }
        else if (!dummy.getScene().atlasName.equals(name)) {
            sceneInstances[getSceneIndex(dummy.getScene().atlasName)]--;
            checkUnload(dummy.getScene().atlasName);
            
            dummy.setScene(scenes[getSceneIndex(name)]);
            dummy.getScene().setTextureMap(Assets.loadBackground(name));
            sceneInstances[getSceneIndex(name)]++;
        }
        dummy.getScene().draw(0, 0, 0, opacity);
    }
    
    /**
     * Reads the constant colour from the table, without loading the scene.
     */
    public int getSkyColor(String name) {
        return scenes[getSceneIndex(name)].skyColor;
    }
    
    private int getSceneIndex(String name) {
        return sceneIndexes.get(name);
    }
}
