package com.pridalor.slipstream.editor.windows;

import com.pridalor.slipstream.editor.PrecisionSlider;
import com.pridalor.slipstream.editor.TrackEditor;
import com.pridalor.slipstream.gameobjects.TrackLoader;
import com.pridalor.slipstream.gameobjects.databases.Scenery;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.CheckBox;
import com.badlogic.gdx.scenes.scene2d.ui.HorizontalGroup;
import com.badlogic.gdx.scenes.scene2d.ui.SelectBox;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.VerticalGroup;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Contains all relevant frontend code for a window that edits the Patterns for a section.
 */
public class PatternsWindow extends EditorWindowPrototype {

    /**
     * The current section's Patterns list.
     */
    private List<TrackLoader.Pattern> masterList;
    /**
     * Slider values for the currently selected Pattern, copied into it by updateFile(). Not always updated.
     */
    private TrackLoader.Pattern editedPattern = new TrackLoader.Pattern(null, 0, 0, 0, 0, 0, 0, 0, 0);
    /**
     * Holds clipboard data for copy/paste
     */
    private TrackLoader.Pattern clipboard;

    private TextButton bNew, bDelete, bSort, bDuplicate, bCopy, bPaste, bFill, bFillAll, bCopyPrev, bCopyNext;

    private CheckBox flip, mirror, sine;

    private PrecisionSlider sPosition, sSize, sSpacing, sX, sAmplitude, sPeriod, sMirrorOffset;

    /**
     * Its selected index is the single source of truth for which Pattern is edited; patternFocus
     * trails it by one frame to detect selection changes.
     */
    private SelectBox<String> patternBox = new SelectBox<>(skin);
    private SelectBox<String> typeBox = new SelectBox<>(skin);

    /**
     * Index of the currently edited section
     */
    private int currentSectionIndex;

    /**
     * The Pattern UI's focus, for list updates
     */
    private int patternFocus;

    public PatternsWindow(TrackEditor e, TrackLoader.Blueprint workbench) {
        super("Patterns", e, workbench);
        typeBox.setItems(Scenery.getElementNames());
        //Buttons
        bNew = new TextButton("New", skin);
        bDelete = new TextButton("Delete", skin);
        bSort = new TextButton("Sort", skin);
        bDuplicate = new TextButton("Duplicate", skin);
        bCopy = new TextButton("Copy", skin);
        bPaste = new TextButton("Paste", skin);
        bFill = new TextButton("Fill", skin);
        bFillAll = new TextButton("Fill All", skin);
        bCopyPrev = new TextButton("Copy Prev", skin);
        bCopyNext = new TextButton("Copy Next", skin);
        ChangeListener buttonListener = new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                patternOperations(actor);
            }
        };
        bNew.addListener(buttonListener);
        bDelete.addListener(buttonListener);
        bSort.addListener(buttonListener);
        bDuplicate.addListener(buttonListener);
        bCopy.addListener(buttonListener);
        bPaste.addListener(buttonListener);
        bFill.addListener(buttonListener);
        bFillAll.addListener(buttonListener);
        bCopyPrev.addListener(buttonListener);
        bCopyNext.addListener(buttonListener);
        //Flags
        flip = new CheckBox("Flip", skin);
        mirror = new CheckBox("Mirror", skin);
        sine = new CheckBox("Sine", skin);
        //Button Group
        HorizontalGroup buttons = new HorizontalGroup();
        buttons.space(2);
        buttons.center();
        buttons.addActor(bNew);
        buttons.addActor(bDuplicate);
        buttons.addActor(bCopy);
        buttons.addActor(bPaste);
        buttons.addActor(bDelete);
        buttons.addActor(bSort);
        buttons.addActor(bFill);
        buttons.addActor(bFillAll);
        buttons.addActor(bCopyPrev);
        buttons.addActor(bCopyNext);
        //Checkbox Group
        HorizontalGroup checkBoxes = new HorizontalGroup();
        checkBoxes.space(10);
        checkBoxes.center();
        checkBoxes.addActor(flip);
        checkBoxes.addActor(mirror);
        checkBoxes.addActor(sine);
        //Sliders
        sPosition = new PrecisionSlider("Position", 0, 1, 1f, false, skin);
        sSize = new PrecisionSlider("Size", 1, 1000, 1, false, skin);
        sSpacing = new PrecisionSlider("Spacing", 1, 50, 1, false, skin);
        sX = new PrecisionSlider("X", -15000, 15000, 50, false, skin);
        sPeriod = new PrecisionSlider("Period", 1, 100, 1, false, skin);
        sAmplitude = new PrecisionSlider("Amplitude", 0, 10000, 50, false, skin);
        sMirrorOffset = new PrecisionSlider("M. Offset", -50, 50, 1, false, skin);
        //Slider Group
        VerticalGroup sliders = new VerticalGroup();
        sliders.grow();
        sliders.addActor(sPosition);
        sliders.addActor(sSize);
        sliders.addActor(sSpacing);
        sliders.addActor(sX);
        sliders.addActor(sPeriod);
        sliders.addActor(sAmplitude);
        sliders.addActor(sMirrorOffset);
        //Master Layout
        add(buttons).colspan(2).fill().expand().row();
        add(checkBoxes).colspan(2).fill().expand().row();
        add(patternBox).expandX().fillX();
        add(typeBox).row();
        add(sliders).colspan(2).fillX().expandX().row();
    }

    @Override
    public void act(float delta) {
        super.act(delta);
        updateBox(); //Update the UI box list
        // A changed selection only loads the chosen Pattern into the sliders; the model is not
        // written back on that frame, so the old slider values never overwrite the newly selected
        // Pattern.
        if (patternFocus != patternBox.getSelectedIndex()) {
            patternFocus = patternBox.getSelectedIndex();
            //Set the sliders
            if (masterList != null && patternBox.getSelectedIndex() >= 0) {
                updateSliders(masterList.get(patternFocus));
            }
        } else {
            // Runs every frame while the selection is stable: the slider state is copied into
            // editedPattern and then into the selected Pattern, so edits apply live.
            updateModel();
            updateFile();
        }
    }

    private void updateModel() {
        editedPattern.type = typeBox.getSelected();
        editedPattern.position = (int) sPosition.getValue();
        editedPattern.size = (int) sSize.getValue();
        editedPattern.spacing = (int) sSpacing.getValue();
        editedPattern.x = (int) sX.getValue();
        editedPattern.period = (int) sPeriod.getValue();
        editedPattern.amplitude = (int) sAmplitude.getValue();
        editedPattern.mirror_offset = (int) sMirrorOffset.getValue();
        editedPattern.flags = getFlags(mirror.isChecked(), flip.isChecked(), sine.isChecked());
    }

    private void updateSliders(TrackLoader.Pattern p) {
        typeBox.setSelected(p.type);
        sPosition.setValue(p.position);
        sSize.setValue(p.size);
        sSpacing.setValue(p.spacing);
        sX.setValue(p.x);
        sPeriod.setValue(p.period);
        sAmplitude.setValue(p.amplitude);
        sMirrorOffset.setValue(p.mirror_offset);
        // Flag bits: 1 is mirror, 2 is flip, 4 is sine. These must match getFlags.
        flip.setChecked(checkFlag(p.flags, 0b00000010));
        mirror.setChecked(checkFlag(p.flags, 0b00000001));
        sine.setChecked(checkFlag(p.flags, 0b00000100));
    }

    /**
     * Changes the master pattern list by section index.
     *
     * @param index Index of the section
     */
    public void setMasterList(int index) {
        // An out-of-range index, such as the -1 passed when no section is selected, clears the
        // list and collapses the Position range to 0..0.
        if (index >= 0 && index < workbench.getSections().size()) {
            masterList = workbench.getSections().get(index).patterns;
            sPosition.setRange(0, workbench.getSections().get(index).length);
        } else {
            masterList = null;
            sPosition.setRange(0, 0);
        }
        if (masterList != null && masterList.size() > 0) {
            updateSliders(masterList.get(0));
        }
        currentSectionIndex = index;
        // Forces the next act() to treat the selection as new and load sliders instead of writing
        // stale slider values into this section's Patterns.
        patternFocus = -1;
    }

    /**
     * Updates the entry in the current Pattern list
     */
    private void updateFile() {
        int index = patternBox.getSelectedIndex();
        if (masterList == null || index < 0 || index >= masterList.size()) {
            return;
        }
        masterList.get(index).set(editedPattern);
    }

    /**
     * Updates the UI's SelectBox based on the contents of the list. Also, selects the correct element.
     */
    private void updateBox() {
        if (masterList == null) {
            patternBox.setItems(new String[0]);
            return;
        }
        int index = patternBox.getSelectedIndex();
        LinkedList<String> s = new LinkedList<>();
        for (int i = 0; i < masterList.size(); i++) {
            TrackLoader.Pattern p = masterList.get(i);
            // The element id is halved to index the names array; the list label depends on that
            // id-to-name mapping.
            s.add("#" + i + " - " + Scenery.getElementNames()[Scenery.getElementId(p.type, false) / 2] +
                    ", Position: " + p.position + ", Size: " + p.size);
        }
        String[] items = new String[s.size()];
        for (int i = 0; i < items.length; i++) {
            items[i] = s.get(i);
        }
        patternBox.setItems(items);
        // Restores the previous selection after setItems, which may reset it; an index past the
        // new end is left to the box.
        if (index >= 0 && index < masterList.size()) {
            patternBox.setSelectedIndex(index);
        }
    }

    /**
     * Does the thing to the thing that was pressed. Literal functionality for the buttons.
     *
     * @param actor The button that was clicked.
     */
    private void patternOperations(Actor actor) {
        if (masterList == null) {
            return;
        }
        if (actor == bNew) {
            addPattern();
        } else if (actor == bDelete) {
            deletePattern();
        } else if (actor == bSort) {
            sortPatterns();
        } else if (actor == bFill) {
            fillSection();
        } else if (actor == bFillAll) {
            trimPatterns();
        } else if (actor == bCopyPrev) {
            copyAllPatterns(true);
        } else if (actor == bCopyNext) {
            copyAllPatterns(false);
        } else if (actor == bDuplicate) {
            duplicatePattern();
        } else if (actor == bCopy) {
            copyPattern();
        } else if (actor == bPaste) {
            pastePattern();
        }
    }

    /**
     * Adds a Pattern to the Pattern list, with default values. Selects it.
     */
    private void addPattern() {
        // The new Pattern takes the first scenery type, size 1 and spacing 1; spacing must stay
        // nonzero because fill code divides by it.
        masterList.add(new TrackLoader.Pattern(typeBox.getItems().get(0), 0, 1, 1, 0, 0, 0, 0, 0));
        updateBox();
        patternBox.setSelectedIndex(masterList.size() - 1);
        updateSliders(masterList.get(masterList.size() - 1));
    }

    /**
     * Copies the current pattern into the internal clipboard.
     */
    private void copyPattern() {
        int index = patternBox.getSelectedIndex();
        if (index >= 0 && index < masterList.size()) {
            clipboard = new TrackLoader.Pattern(masterList.get(index));
        }
    }

    /**
     * Pastes the clipboard pattern to the current pattern list
     */
    private void pastePattern() {
        if (clipboard == null) {
            return;
        }
        masterList.add(new TrackLoader.Pattern(clipboard));
        updateBox();
        patternBox.setSelectedIndex(masterList.size() - 1);
        updateSliders(masterList.get(masterList.size() - 1));
    }

    /**
     * Deletes the Pattern that is currently focused in the SelectionBox
     */
    private void deletePattern() {
        int index = patternBox.getSelectedIndex();
        if (index >= 0 && index < masterList.size()) {
            masterList.remove(index);
            updateBox();
            // Selects the preceding entry; deleting index 0 leaves the box's own selection.
            if (index > 0) {
                patternBox.setSelectedIndex(index - 1);
            }
            // Makes act() reload sliders so the deleted Pattern's values are not written onto its
            // neighbour.
            patternFocus = -1;
        }
    }

    /**
     * Sorts the current section's entire Pattern list.
     */
    private void sortPatterns() {
        // Uses Pattern's natural ordering; the selection is reset to the first entry because old
        // indices no longer match.
        Collections.sort(masterList);
        if (masterList.size() > 0) {
            patternBox.setSelectedIndex(0);
            updateSliders(masterList.get(0));
        }
        updateBox();
    }

    /**
     * Creates a duplicate of the current Pattern, and appends it to the end of the list.
     */
    private void duplicatePattern() {
        int index = patternBox.getSelectedIndex();
        if (index >= 0 && index < masterList.size()) {
            masterList.add(new TrackLoader.Pattern(masterList.get(index)));
            updateBox();
            patternBox.setSelectedIndex(masterList.size() - 1);
        }
    }

    /**
     * Sets the Size slider so the current Pattern reaches the end of the section. Will use the current Position and Spacing sliders.
     */
    private void fillSection() {
        // Counts how many spaced elements fit from Position to the section end, rounding up. For
        // example length 100, position 10, spacing 30 gives 3 remainder 0, so size 3; spacing 40
        // gives 2 remainder 10, so size 3.
        int fillNumber = (workbench.getSections().get(currentSectionIndex).length - (int)sPosition.getValue()) / (int) sSpacing.getValue();
        int remainder = (workbench.getSections().get(currentSectionIndex).length - (int)sPosition.getValue()) % (int) sSpacing.getValue();
        sSize.setValue(fillNumber + (remainder == 0 ? 0 : 1));
    }

    /**
     * Resizes every Pattern with more than one element so that it reaches the end of the current section.
     */
    private void trimPatterns() {
        int sectionSize = workbench.getSections().get(currentSectionIndex).length;
        for (TrackLoader.Pattern p : masterList) {
            if (p.size > 1) {
                // Unlike fillSection this always adds one, so length 100, position 10, spacing 30
                // gives 4. Single-element Patterns are left alone.
                p.size = ((sectionSize - p.position)/p.spacing) + 1;
            }
        }
        // These sizes were changed behind the sliders, so the sliders are reloaded instead of
        // overwriting the new sizes.
        patternFocus = -1;
    }

    /**
     * Copy all patterns from the previous or next section to the current one.
     * @param prev true will use the previous section (if it exists), false will use the next one (if it exists)
     */
    private void copyAllPatterns(boolean prev) {
        if ((prev && currentSectionIndex > 0) || (!prev && currentSectionIndex < workbench.getSections().size() - 1)) {
            // Replaces, not merges: the current section's Patterns are discarded before the copy.
            masterList.clear();
            updateBox();
            int copyFrom = (currentSectionIndex + (prev ? -1 : 1));
            for (TrackLoader.Pattern p : workbench.getSections().get(copyFrom).patterns) {
                // Each Pattern is copied so the two sections never share instances.
                masterList.add(new TrackLoader.Pattern(p));
            }
            if (masterList.size() > 0) {
                updateSliders(masterList.get(0));
            }
            // Copied Patterns are refitted to this section's length, which may differ from the
            // source section's.
            trimPatterns();
        }
    }

    private boolean checkFlag(int value, int flag) {
        return (value & flag) != 0;
    }

    /**
     * Bit layout mirrors checkFlag in updateSliders: mirror 1, flip 2, sine 4.
     */
    private int getFlags(boolean mir, boolean fli, boolean sin) {
        int f = 0;
        f |= mir ? 0b00000001 : 0;
        f |= fli ? 0b00000010 : 0;
        f |= sin ? 0b00000100 : 0;
        return f;
    }
}
