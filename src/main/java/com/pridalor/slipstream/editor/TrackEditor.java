/*
 * Game state that edits one track blueprint. It loads the gameplay assets, builds the scene2d
 * stage around MainTable, and renders two images the editor windows fetch through getPreview and
 * getGraph: a road view drawn into a frame buffer, and a curve graph painted into a Pixmap-backed
 * texture. Two hash fields follow the blueprint: prevHash holds its state at the last load or save
 * for checkForChanges, and reloadHash holds its state when the Road was last rebuilt. draw checks
 * every tenth frame and redraws both images when the blueprint hash no longer matches reloadHash.
 */
package com.pridalor.slipstream.editor;

import com.pridalor.slipstream.core.Assets;
import com.pridalor.slipstream.core.Canvas;
import com.pridalor.slipstream.core.Game;
import com.pridalor.slipstream.core.GameState;
import com.pridalor.slipstream.core.Globals;
import com.pridalor.slipstream.core.Tween;
import com.pridalor.slipstream.gameobjects.Background;
import com.pridalor.slipstream.gameobjects.Road;
import com.pridalor.slipstream.gameobjects.TrackLoader;
import com.pridalor.slipstream.gameobjects.databases.Scenery;
import com.pridalor.slipstream.gameobjects.gamedata.GameData;
import com.pridalor.slipstream.states.gameplay.GS_Gameplay;
import com.pridalor.slipstream.utils.Curtains;
import com.pridalor.slipstream.utils.audio.MusicPlayer;
import com.pridalor.slipstream.utils.audio.SoundPlayer;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.GL30;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.graphics.glutils.GLFrameBuffer;
import com.badlogic.gdx.graphics.glutils.HdpiUtils;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.utils.viewport.FitViewport;

public class TrackEditor extends GameState {
    public static final int PADDING = 2;
    /**
     * Multiplies before dividing so integer truncation happens once; a width of 320 would give
     * 1280 / 3 = 426.
     */
    public static final int FBO_WIDTH = Globals.VIRTUAL_WIDTH * 4 / 3;
    public static final int FBO_HEIGHT = Globals.VIRTUAL_HEIGHT * 4 / 3;
    public Stage stage;
    public Skin skin;

    private String filename;

    private TrackLoader.Blueprint workbench;
    private int prevHash;
    private int reloadHash;
    /**
     * Track z divided by 150, set in setCamera and used as the graph's cursor position.
     */
    private int graphCursor;
    private long camX, camZ;
    private Road roadview;
    private Background bg;

    private FrameBuffer fbo;
    private Pixmap graphCanvas;
    private Texture graphTexture;
    private TextureRegion screen;
    private TextureRegion graph;

    private MainTable table;

    public TrackEditor(String file) {
        filename = file;
    }

    @Override
    public void initialize() {
        Assets.load(Assets.Pack.GAMEPLAY);
        Scenery.initialize();
        MusicPlayer.stop(true);
        SoundPlayer.stopSound();
        Curtains.open();
        graphCanvas = new Pixmap(FBO_WIDTH, FBO_HEIGHT, Pixmap.Format.RGB888);
        // Same size and format as the Pixmap, so a single draw at 0,0 uploads the whole graph.
        graphTexture = new Texture(graphCanvas.getWidth(), graphCanvas.getHeight(), graphCanvas.getFormat());
        graph = new TextureRegion(graphTexture);
        GLFrameBuffer.FrameBufferBuilder fbb = new GLFrameBuffer.FrameBufferBuilder(FBO_WIDTH, FBO_HEIGHT);
        fbb.addColorTextureAttachment(GL30.GL_RGB8, GL30.GL_RGB, GL30.GL_UNSIGNED_BYTE);
        fbo = fbb.build();
        screen = new TextureRegion(fbo.getColorBufferTexture(), FBO_WIDTH, FBO_HEIGHT);
        // Frame buffer textures are stored bottom-up in OpenGL, so the region is flipped to appear
        // upright.
        screen.flip(false, true);
        stage = new Stage(new FitViewport(1280.0f, 720.0f));
        skin = new Skin(Assets.getFile("ui/uiskin.json"));
        // Starts with no blueprint; the file window is shown until a track is opened.
        table = new MainTable(this, null);
        stage.addActor(table);
        table.openFileWindow();
        bg = new Background(Globals.VIRTUAL_WIDTH, Globals.VIRTUAL_HEIGHT);
        Gdx.input.setInputProcessor(stage);
        // A file given to the constructor skips the file window and goes straight into the main
        // editor.
        if(filename != null) {
            open(filename);
        }
    }

    public void open(String file) {
        filename = file;
        workbench = TrackLoader.load(file);
        // reloadHash is not set here, so the first updatePreview usually runs reloadTrack.
        prevHash = workbench.hashCode();
        roadview = new Road(workbench);
        updatePreview();
        updateGraph();
        table.openMainEditor(workbench);
    }

    public void save() {
        TrackLoader.save(workbench, filename);
        prevHash = workbench.hashCode();
        // Drops keyboard focus, for example from a text field that was being edited.
        stage.unfocusAll();
    }

    public void close() {
        filename = null;
        workbench = null;
        prevHash = 0;
        roadview = null;
        table.openFileWindow();
    }

    public void testPlay() {
        // Saves first because the gameplay state is given the filename, not the in-memory
        // blueprint.
        save();
        Canvas.resetViewport();
        Game.setState(new GS_Gameplay(GameData.temp(), filename, false, false, false, true));
    }

    @SuppressWarnings("Duplicates")
    public void updateGraph() {
        // Rebuilds the Road only when the blueprint hash changed since the last rebuild.
        if(workbench.hashCode() != reloadHash) reloadTrack();

        final int blockWidth = 3;
        final int blockHeight = 24;
        // A section of length L becomes L / sectionResolution columns, each blockWidth pixels
        // wide.
        final int sectionResolution = Globals.TRACK_SIZE / 200;
        final int curveResolution = Globals.TRACK_SIZE / 125;

        graphCanvas.setColor(0x111218ff);
        graphCanvas.fill();
        graphCanvas.setColor(0xff330055);
        graphCanvas.fillRectangle(0, graphCanvas.getHeight() / 2 - blockHeight / 2, graphCanvas.getWidth(), blockHeight);
        // placeX counts columns across all sections; prevY is the vertical offset where the
        // previous section ended.
        int placeX = 0;
        int prevY = 0;

        for (TrackLoader.Section s : workbench.getSections()) {
            // Pushes a non-zero curve away from zero by CURVE_CONSTANT in its own sign; compare
            // returns -1, 0 or 1, so a straight section stays 0.
            float curveValue = s.curve + Globals.CURVE_CONSTANT * Integer.compare(s.curve, 0);
            curveValue *= s.length - (s.length * Globals.CURVE_EASING);

            graphCanvas.setColor(0x33ff0077);
            // A thin vertical line marks where each section starts.
            graphCanvas.fillRectangle(placeX * blockWidth, 0, 1, graphCanvas.getHeight());
            graphCanvas.setColor(s.slope == 0 ? -69 : (s.slope > 0) ? 0xff3333bb : 0x3333ffbb);
            // The integer cast happens before the division, and the result accumulates from
            // section to section.
            int nextY = prevY + (int) (curveValue) / curveResolution;

            for (int i = 0; i < (s.length / sectionResolution); i++) {
                // Each column's offset eases from prevY to nextY with quadInOut, using i over the
                // section's column count as the progress.
                graphCanvas.fillRectangle(placeX++ * blockWidth, graphCanvas.getHeight() / 2 - blockHeight / 2 + (int) Tween.quadInOut(prevY, nextY, (float) i / (s.length / sectionResolution)), blockWidth, blockHeight);
            }
            prevY = nextY;
        }
        graphCanvas.setColor(0xff330077);
        // Marks the camera position at its column on the graph.
        graphCanvas.fillRectangle((graphCursor / sectionResolution) * blockWidth - 1, 0, 2, graphCanvas.getHeight());
        graphTexture.draw(graphCanvas, 0, 0);
    }

    public void updatePreview() {
        if(workbench.hashCode() != reloadHash) reloadTrack();
        // This may run inside or outside an active batch, so the batch state is recorded and
        // restored at the end.
        boolean batchStatus = Canvas.getSpriteBatch().isDrawing();
        if (!batchStatus) Canvas.getSpriteBatch().begin();
        fbo.bind();
        HdpiUtils.glViewport(0, 0, FBO_WIDTH, FBO_HEIGHT);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        bg.draw(workbench.getBackground(), 1.0f);
        roadview.draw(null, camX, 100, camZ, 1.0f);
        // Flushes before unbinding so the queued sprites land in the frame buffer and not on
        // screen.
        Canvas.getSpriteBatch().flush();
        FrameBuffer.unbind();
        // Restores the normal viewport that HdpiUtils.glViewport replaced for the frame buffer.
        Canvas.resetViewport();
        if (!batchStatus) Canvas.getSpriteBatch().end();
    }

    private void reloadTrack() {
        roadview.reload(workbench);
        reloadHash = workbench.hashCode();
    }

    public TextureRegion getPreview() {
        return screen;
    }

    public TextureRegion getGraph() {
        return graph;
    }

    public Stage getStage() {
        return stage;
    }

    public boolean checkForChanges() {
        // Any difference in hash counts as an unsaved change; an edit that leaves the hash equal
        // goes unreported.
        return (workbench.hashCode() != prevHash);
    }

    @Override
    public void handleInput(int input) {
    }

    @Override
    public void update(float dt) {
        stage.act(dt);
    }

    @Override
    public void draw(float alpha) {
        // The roadview check comes first and is null whenever workbench is, so a closed track is
        // never dereferenced; the modulo limits redraws to one frame in ten.
        if(roadview != null && reloadHash != workbench.hashCode() && Game.getFrameCount() % 10 == 0) {
            updatePreview();
            updateGraph();
        }
        stage.draw();
    }

    public void updatePatternsWindow(int section) {
        table.updatePatternsWindow(section);
    }

    public void setCamera(long x, long z) {
        camX = x;
        camZ = z;
        graphCursor = (int) (z / 150);
        // Moving the camera redraws both images at once instead of waiting for the polling in
        // draw.
        updatePreview();
        updateGraph();
    }

    @Override
    public void dispose() {
        stage.dispose();
        skin.dispose();
        fbo.dispose();
        graphTexture.dispose();
        graphCanvas.dispose();
    }
}
