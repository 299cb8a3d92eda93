/*
 * Manages track files in the local tracks directory through a sorted list of .trk names, with
 * buttons to create, open, rename and delete them. Each file operation builds its path from
 * "tracks/" and the selected or typed name, then refreshes the list through getFiles so the
 * display matches the directory. Opening hands the selected name to the editor. Deleting first
 * passes through a modal Yes/No dialog, whose Yes result calls deleteFile.
 */
package com.pridalor.slipstream.editor.windows;

import com.pridalor.slipstream.editor.TrackEditor;
import com.pridalor.slipstream.gameobjects.TrackLoader;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Dialog;
import com.badlogic.gdx.scenes.scene2d.ui.List;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;

import java.util.Collections;
import java.util.LinkedList;

public class FileWindow extends EditorWindowPrototype {

    private List<String> list;
    private TextField rename;
    /**
     * Built once and reused; show() attaches it to the editor's stage each time Delete is pressed.
     */
    private YesNoDialog confirmDelete;

    private class YesNoDialog extends Dialog {

        public YesNoDialog(Skin skin) {
            super("Delete File", skin);
            this.text("Are you sure?");
            this.button("Yes", 1);
            this.button("No", 2);
            setModal(true);
        }

        @Override
        protected void result(Object object) {
            // Button values are autoboxed Integers, so 1 means Yes; No returns 2 and deletes
            // nothing.
            if (object.equals(1)){
                deleteFile();
            }
        }
    }

    public FileWindow(TrackEditor editor, TrackLoader.Blueprint workbench){
        super("File", editor, workbench);


        TextButton bNew = new TextButton("New File", skin);
        TextButton bOpen = new TextButton("Open File", skin);
        TextButton bDelete = new TextButton("Delete File", skin);

        rename = new TextField("", skin);
        TextButton bRename = new TextButton("Rename Selected", skin);

        bNew.addListener(new ChangeListener() {
            @Override public void changed(ChangeEvent event, Actor actor) {
                newTrack();
            }
        });

        bOpen.addListener(new ChangeListener() {
            @Override public void changed(ChangeEvent event, Actor actor) {
                openTrack();
            }
        });

        bRename.addListener(new ChangeListener() {
            @Override public void changed(ChangeEvent event, Actor actor) {
                renameFile();
            }
        });

        bDelete.addListener(new ChangeListener() {
            @Override public void changed(ChangeEvent event, Actor actor) {
                showDeletePrompt();
            }
        });

        list = new List<>(skin);
        list.setItems(getFiles());
        ScrollPane scroll = new ScrollPane(list, skin);

        confirmDelete = new YesNoDialog(skin);

        add(bNew).fillX();
        add(rename).fillX();
        row();
        add(bOpen).fillX();
        add(bRename).fillX();
        row();
        // The scroll pane spans both columns at a fixed 400 by 300 size.
        add(scroll).width(400).height(300).colspan(2).row();
        add(bDelete).colspan(2);
    }

    private void newTrack(){
        // Finds the lowest unused zero-padded number; with track_00000.trk and track_00001.trk
        // present it stops at 2, giving track_00002.trk.
        int nameIndex = 0;
        while (Gdx.files.local("tracks/track_" + String.format("%05d", nameIndex) + ".trk").exists()) nameIndex++;
        String filename;
        // A typed name overrides the generated one and gets ".trk" appended, so "oval" becomes
        // oval.trk.
        if (rename.getText().equals("")) filename = "track_" + String.format("%05d", nameIndex) + ".trk";
        else filename = rename.getText() + ".trk";
        // Never overwrites: if that name is already taken, nothing is created.
        if (Gdx.files.local("tracks/" + filename).exists()) return;
        // The new file holds a freshly constructed Blueprint, not the blueprint being edited.
        TrackLoader.Blueprint workbench = new TrackLoader.Blueprint();
        TrackLoader.save(workbench, filename);
        list.setItems(getFiles());
    }

    private void openTrack(){
        if (list.getSelected() != null) editor.open(list.getSelected());
    }

    private void renameFile(){
        FileHandle from = Gdx.files.local("tracks/" + list.getSelected());
        String baseName = rename.getText();
        // An empty field leaves the file untouched.
        if (baseName.length()<1) return;
        String destName;
        // Names of four characters or fewer always get the suffix, so ".trk" becomes ".trk.trk".
        // Longer names keep an existing ".trk" ending: "oval.trk" stays as is, while "oval"
        // becomes "oval.trk".
        if (baseName.length() <= ".trk".length()) destName = baseName + ".trk";
        else if (baseName.substring(baseName.length() - 4).equals(".trk")) destName = baseName;
        else destName = baseName + ".trk";
        FileHandle to = Gdx.files.local("tracks/" + destName);
        // Moves by copying and then deleting, only when the source exists and the target does not,
        // so an existing file is never replaced.
        if (!to.exists() && from.exists()){
            from.copyTo(to);
            from.delete();
            list.setItems(getFiles());
        }
    }

    private void showDeletePrompt(){
        confirmDelete.show(editor.getStage());
    }

    private void deleteFile(){
        FileHandle f = Gdx.files.local("tracks/" + list.getSelected());
        if (f.exists()){
            f.delete();
            list.setItems(getFiles());
        }
    }

    private String[] getFiles(){
        // Creates the directory on first use so that list() has a directory to read.
        if (!Gdx.files.local("tracks").isDirectory()){
            Gdx.files.local("tracks/").mkdirs();
        }
        LinkedList<String> files = new LinkedList<>();

        for (int i = 0; i < Gdx.files.local("tracks/").list("trk").length; i++){
            // list("trk") keeps names ending in trk; only the file name, not the path, goes into
            // the list.
            files.add(Gdx.files.local("tracks/").list("trk")[i].name());
        }
        // Plain string order; the five-digit padding keeps generated names in numeric order, e.g.
        // track_00002 before track_00010.
        Collections.sort(files);
        String[] names = new String[files.size()];
        for (int i = 0; i < files.size(); i++){
            names[i] = files.get(i);
        }
        return names;
    }
}
