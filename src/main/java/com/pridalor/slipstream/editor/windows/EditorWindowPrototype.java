/*
 * Common base for the editor's panels: a non-movable Window built with the editor's skin. It keeps
 * the editor, skin and shared blueprint in protected fields for subclasses and pads every table
 * cell by 2.
 */
package com.pridalor.slipstream.editor.windows;

import com.pridalor.slipstream.editor.TrackEditor;
import com.pridalor.slipstream.gameobjects.TrackLoader;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Window;

public class EditorWindowPrototype extends Window {
    protected TrackLoader.Blueprint workbench;
    protected TrackEditor editor;
    protected Skin skin;

    public EditorWindowPrototype(String title, TrackEditor editor, TrackLoader.Blueprint workbench){
        super(title, editor.skin);
        this.editor = editor;
        this.skin = editor.skin;
        this.workbench = workbench;
        setMovable(false);
        defaults().pad(2);
    }
}
