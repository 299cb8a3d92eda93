/*
 * Root layout for the editor. It fills the stage and switches between two screens: a centered file
 * window, and the main editor with an info, sections and patterns column on the left and a preview
 * and colour column on the right. Each open method clears the previous children first. Only
 * openMainEditor creates the patterns window, so updatePatternsWindow must come after it.
 */
package com.pridalor.slipstream.editor;

import com.pridalor.slipstream.editor.windows.ColorWindow;
import com.pridalor.slipstream.editor.windows.FileWindow;
import com.pridalor.slipstream.editor.windows.InfoWindow;
import com.pridalor.slipstream.editor.windows.PatternsWindow;
import com.pridalor.slipstream.editor.windows.PreviewWindow;
import com.pridalor.slipstream.editor.windows.SectionsWindow;
import com.pridalor.slipstream.gameobjects.TrackLoader;
import com.badlogic.gdx.scenes.scene2d.ui.Table;

public class MainTable extends Table {
    private TrackEditor editor;
    private TrackLoader.Blueprint workbench;

    private PatternsWindow patternsWindow;

    public MainTable(TrackEditor editor, TrackLoader.Blueprint workbench) {
        this.editor = editor;
        this.workbench = workbench;
        setFillParent(true);
    }

    public void openFileWindow() {
        clear();
        center();
        // The file window shows no track, so the current blueprint is dropped.
        workbench = null;
        add(new FileWindow(editor, null));
    }

    public void openMainEditor(TrackLoader.Blueprint desc) {
        clear();
        top();
        workbench = desc;
        // Kept in a field so that updatePatternsWindow can reach it later.
        patternsWindow = new PatternsWindow(editor, workbench);
        Table l = new Table();
        l.top();
        l.add(new InfoWindow(editor, workbench)).fillX().row();
        l.add(new SectionsWindow(editor, workbench)).fillX().expandX().row();
        l.add(patternsWindow).fill().row();
        Table r = new Table();
        r.add(new PreviewWindow(editor, workbench)).row();
        r.add(new ColorWindow(editor, workbench)).fillX();
        // The left column expands to take the remaining space, while the right column keeps its
        // preferred width.
        add(l).fill().expand();
        add(r).fill();
    }

    public void updatePatternsWindow(int section) {
        patternsWindow.setMasterList(section);
    }
}
