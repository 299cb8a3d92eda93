/*
 * Edits an eight-entry colour palette held in the blueprint as packed RGBA8888 ints. A row of
 * swatch buttons picks the current entry. loadColor copies that entry into the four 0–255 sliders
 * and the hex label. Any slider change runs colorChange, which packs the slider values back into
 * the same entry and repaints its swatch. Copy and Paste move one packed value, alpha included,
 * between entries through a private clipboard. currentColor starts at 0, so the first entry is
 * shown when the window opens.
 */
package com.pridalor.slipstream.editor.windows;

import com.pridalor.slipstream.core.Assets;
import com.pridalor.slipstream.editor.PrecisionSlider;
import com.pridalor.slipstream.editor.TrackEditor;
import com.pridalor.slipstream.gameobjects.TrackLoader;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.HorizontalGroup;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.VerticalGroup;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;

public class ColorWindow extends EditorWindowPrototype {

    /**
     * Palette buttons, matched by index to workbench.getColors(); each shows its entry with alpha
     * forced to 1, so transparent colours stay visible.
     */
    private ImageButton[] swatches;

    private TextButton copy, paste;

    private PrecisionSlider r, g, b, a;

    private Label hexColor;

    /**
     * Scratch colours; loadColor works in tmp2, so its values stay apart from tmp, which
     * colorChange overwrites.
     */
    private Color tmp = new Color();
    private Color tmp2 = new Color();

    private int currentColor;

    /**
     * Packed copied colour; it only counts once clipboardSet is true, so Paste before any Copy
     * does nothing.
     */
    private int clipboardColor;
    private boolean clipboardSet;

    public ColorWindow(TrackEditor editor, TrackLoader.Blueprint workbench){
        super("Colors", editor, workbench);

        r = new PrecisionSlider("R", 0, 255, 1, false, skin);
        g = new PrecisionSlider("G", 0, 255, 1, false, skin);
        b = new PrecisionSlider("B", 0, 255, 1, false, skin);
        a = new PrecisionSlider("A", 0, 255, 1, false, skin);

        // All four sliders share one listener, so moving any channel rewrites the whole packed
        // entry.
        ChangeListener colorChangeListener = new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                colorChange();
            }
        };
        r.addListener(colorChangeListener);
        g.addListener(colorChangeListener);
        b.addListener(colorChangeListener);
        a.addListener(colorChangeListener);

        hexColor = new Label("#00000000", skin);

        HorizontalGroup palette = new HorizontalGroup();
        palette.align(Align.center);
        palette.space(8);
        swatches = new ImageButton[8];
        ChangeListener colorClick = new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                changeIndex(actor);
            }
        };
        // Reads entries 0 to 7, so getColors() must hold at least eight values.
        for (int i = 0; i < swatches.length; i++){
            swatches[i] = new ImageButton(new TextureRegionDrawable(new TextureRegion(Assets.blank, 0, 0, 32, 32)));
            swatches[i].addListener(colorClick);
            tmp.set(workbench.getColors()[i]);
            swatches[i].getImage().setColor(tmp.r, tmp.g, tmp.b, 1);
            palette.addActor(swatches[i]);
        }

        copy = new TextButton("Copy", skin);
        paste = new TextButton("Paste", skin);
        ChangeListener cl = new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                copyAndPaste(actor);
            }
        };
        copy.addListener(cl);
        paste.addListener(cl);

        VerticalGroup sliders = new VerticalGroup();
        sliders.grow();
        sliders.addActor(r);
        sliders.addActor(g);
        sliders.addActor(b);
        sliders.addActor(a);

        add(palette).grow();
        add(copy);
        add(paste);
        // Row one holds the palette, the two buttons and the hex label; the sliders then span all
        // four columns below.
        add(hexColor).align(Align.center).grow().row();
        add(sliders).colspan(4).fillX();

        loadColor();
    }

    /**
     * Finds the clicked swatch by identity; an actor that is not a swatch leaves the selection
     * unchanged.
     */
    private void changeIndex(Actor origin){
        for (int i = 0; i < swatches.length; i++){
            if (origin == swatches[i]){
                currentColor = i;
                loadColor();
                break;
            }
        }
    }

    private void copyAndPaste(Actor button){
        if (button.equals(copy)){
            copyColor();
        }
        else if (button.equals(paste)){
            pasteColor();
        }
    }

    private void copyColor(){
        clipboardColor = workbench.getColors()[currentColor];
        clipboardSet = true;
    }

    private void pasteColor(){
        if (clipboardSet){
            workbench.getColors()[currentColor] = clipboardColor;
            loadColor();
        }
    }

    private void colorChange(){
        // Slider values 0–255 scale to 0–1, e.g. R 255, G 128, B 0, A 255 gives about (1, 0.502,
        // 0, 1).
        tmp.set(r.getValue() / 255f, g.getValue() / 255f, b.getValue() / 255f, a.getValue() / 255f);
        workbench.getColors()[currentColor] = Color.rgba8888(tmp);
        // Color.toString gives eight hex digits, RRGGBBAA, so that example reads #ff8000ff.
        hexColor.setText("#" + tmp.toString());
        // Sets tmp's alpha to 1 only after the entry has been stored, so the stored colour keeps
        // its alpha and only the swatch is opaque.
        swatches[currentColor].getImage().setColor(tmp.set(tmp.r, tmp.g, tmp.b, 1));
    }

    private void loadColor(){
        tmp2.set(workbench.getColors()[currentColor]);
        // Casting truncates the scaled channel rather than rounding it.
        r.setValue((int) (tmp2.r * 255));
        g.setValue((int) (tmp2.g * 255));
        b.setValue((int) (tmp2.b * 255));
        a.setValue((int) (tmp2.a * 255));
        hexColor.setText("#" + tmp2.toString());
        swatches[currentColor].setColor(tmp2.r, tmp2.g, tmp2.b, 1);
    }
}
