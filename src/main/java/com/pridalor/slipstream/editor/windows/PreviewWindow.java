/*
 * Shows either a map preview or a section graph image from the editor, stacked in one cell so that
 * only one is visible at a time, with X and Z sliders that move the editor's camera. Each slider
 * change calls updateCamera, which passes X unchanged and Z multiplied by 150. On each frame where
 * the integer Z value has changed, the label is refreshed with the section that Z falls in, found
 * by summing section lengths.
 */
package com.pridalor.slipstream.editor.windows;

import com.pridalor.slipstream.editor.PrecisionSlider;
import com.pridalor.slipstream.editor.TrackEditor;
import com.pridalor.slipstream.gameobjects.TrackLoader;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.HorizontalGroup;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;

/**
 * This window contains two image views (for Section Graph, and Map Preview) and several controls to move around these.
 */
public class PreviewWindow extends EditorWindowPrototype {

    //View Constants
    private static final int VIEW_PREVIEW = 1;
    private static final int VIEW_GRAPH = 2;
    private PrecisionSlider z, x;
    private Image preview, graph;
    private int currentView;
    private Label text;

    /**
     * Last integer Z that the section label was computed for. Starting at -1 forces the first act
     * to compute it, because the Z slider never goes below 0.
     */
    private int prevZValue;

    public PreviewWindow(TrackEditor e, TrackLoader.Blueprint workbench) {
        super("Preview & Graph", e, workbench);
        //Initialize UI objects
        TextButton bPreview = new TextButton("Preview", skin);
        TextButton bGraph = new TextButton("Graph", skin);
        HorizontalGroup gButtons = new HorizontalGroup();
        gButtons.addActor(bPreview);
        gButtons.addActor(bGraph);
        //Listeners
        bPreview.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeListener.ChangeEvent event, Actor actor) {
                setView(VIEW_PREVIEW);
            }
        });
        bGraph.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeListener.ChangeEvent event, Actor actor) {
                setView(VIEW_GRAPH);
            }
        });
        //The image views
        preview = new Image(e.getPreview());
        graph = new Image(e.getGraph());
        //Layout controls
        z = new PrecisionSlider("Z", 0, 5000, 4, false, skin);
        x = new PrecisionSlider("X", -11500, 11500, 10, false, skin);
        x.setValue(0);
        text = new Label("", skin);
        //Listeners
        ChangeListener camChange = new ChangeListener() {
            @Override
            public void changed(ChangeListener.ChangeEvent event, Actor actor) {
                updateCamera();
            }
        };
        z.addListener(camChange);
        x.addListener(camChange);
        // Both images share one Stack cell, and setView hides one of them so that only the other
        // is drawn.
        Stack views = new Stack();
        views.add(preview);
        views.add(graph);
        //Master layout
        add(gButtons).expandX().row();
        add(views).row();
        add(z).fillX().row();
        add(x).fillX().row();
        add(text).fillX().expandX().row();
        //Default View
        prevZValue = -1;
        setView(VIEW_PREVIEW);
    }

    /**
     * Act method updates current text
     */
    @Override
    public void act(float delta) {
        super.act(delta);
        if (prevZValue != (int) z.getValue()) {
            // Walks the sections, adding up their lengths, until Z falls before the end of one.
            // With lengths 100 and 200 and Z=150, the first check fails (150 is not below 100), so
            // the count becomes 1, and 150 < 300 stops the walk at #1. A Z past the last section
            // yields the section count.
            int currentSection = 0;
            int lengthAccumulator = 0;
            for (TrackLoader.Section s : workbench.getSections()) {
                if (z.getValue() < lengthAccumulator + s.length) {
                    break;
                }
                currentSection++;
                lengthAccumulator += s.length;
            }
            text.setText("Current Section: #" + currentSection);
            prevZValue = (int) z.getValue();
        }
    }

    /**
     * Sets the current view displayed by the map window. Right now we have 2 different views for it.
     *
     * @param newView Pick an integer (VIEW_PREVIEW or VIEW_GRAPH)
     */
    public void setView(int newView) {
        switch (newView) {
            case VIEW_PREVIEW:
                preview.setVisible(true);
                graph.setVisible(false);
                currentView = VIEW_PREVIEW;
                break;
            case VIEW_GRAPH:
                preview.setVisible(false);
                graph.setVisible(true);
                currentView = VIEW_GRAPH;
                break;
            // Unknown values leave the current view unchanged.
            default:
                break;
        }
    }

    public void updateCamera() {
        // Z is scaled by 150 for the camera, so Z=10 places it at 1500, while X is passed
        // unscaled.
        editor.setCamera((long) x.getValue(), (long) (z.getValue() * 150));
    }
}
