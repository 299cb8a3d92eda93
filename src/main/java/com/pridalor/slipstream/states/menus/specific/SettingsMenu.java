/*
 * Drives the settings screen through four modes that share one MenuModel and MenuViewTab. setMode
 * clears and refills the model for each mode and re-centres the view. In BASIC, update() watches
 * the model hash and writes audio, input and display-preference rows to Settings at once. The
 * graphics rows are written only by the Apply row: it backs up Settings, applies them, and
 * switches to CONFIRM, where a 15-second countdown reverts unless Keep is chosen. CONTROLS lists
 * the bindings for the chosen device; confirming a binding starts Controls mapping, and MAPPING
 * waits for it to finish. cancelKey returns true only in BASIC.
 */
package com.pridalor.slipstream.states.menus.specific;

import com.pridalor.slipstream.core.Canvas;
import com.pridalor.slipstream.core.Controls;
import com.pridalor.slipstream.core.Game;
import com.pridalor.slipstream.core.Settings;
import com.pridalor.slipstream.utils.audio.SoundPlayer;
import com.pridalor.slipstream.utils.menu.MenuModel;
import com.pridalor.slipstream.utils.menu.MenuViewTab;
import com.studiohartman.jamepad.ControllerUnpluggedException;

public class SettingsMenu {

    /**
     * Row indices in the order buildBasic adds its entries; reordering those entries requires
     * renumbering these.
     */
    public static final int
            SETTINGS_FULLSCREEN = 0,
            SETTINGS_WINDOWSIZE = 1,
            SETTINGS_RESOLUTION = 2,
            SETTINGS_VIDEOFX = 3,
            SETTINGS_LINEARFILTER = 4,
            SETTINGS_FPS = 5,
            SETTINGS_APPLY = 6,
            SETTINGS_MUSIC = 7,
            SETTINGS_SOUND = 8,
            SETTINGS_DEADZONE = 9,
            SETTINGS_VIBRATION = 10,
            SETTINGS_BUBBLES = 11,
            SETTINGS_UNITS = 12,
            SETTINGS_CONTROLS = 13,
            SETTINGS_RESET = 14;

    /**
     * Row indices in CONFIRM mode: row 0 is the countdown/revert line, row 1 keeps the settings.
     */
    public static final int
            OPTION_REVERT = 0,
            OPTION_CONFIRM = 1;

    public static final int FONT = 0;

    private static final float CONFIRM_TIMER = 15f;

    public enum Mode {
        BASIC, CONFIRM, CONTROLS, MAPPING
    }

    /**
     * Actions are input bit codes. ACCELERATOR 5 is 4 | 1 and BRAKE 10 is 8 | 2, so on keyboard
     * one key covers both the driving action and the menu action that gamepads map separately. The
     * declaration order sets the row order, with row i + 1 showing values()[i].
     */
    private enum KeyboardSetup {

        UP("Up", 128),
        DOWN("Down", 64),
        LEFT("Left", 32),
        RIGHT("Right", 16),
        ACCELERATOR("Accelerator/Confirm", 5),
        BRAKE("Brake/Cancel", 10),
        PAUSE("Pause", 256),
        FREEZE("Freeze Screen", 512);

        public String label;
        public int action;

        KeyboardSetup(String label, int action) {
            this.label = label;
            this.action = action;
        }

    }

    private enum GamepadSetup {

        ACCELERATOR("Accelerator", 4),
        BRAKE("Brake", 8),
        CONFIRM("Confirm", 1),
        CANCEL("Cancel", 2),
        PAUSE("Pause", 256),
        FREEZE("Freeze Screen", 512);

        public String label;
        public int action;

        GamepadSetup(String label, int action) {
            this.label = label;
            this.action = action;
        }

    }

    /**
     * menuSum is the model hash at the last sync, used to detect edits. currentDevice is the
     * device value the controls list was last built for (0 keyboard, n the n-th listed gamepad).
     */
    private Mode currentMode;
    private MenuModel model;
    private MenuViewTab view;
    private int menuSum, currentDevice;
    private float confirmTimer;
    private String actionBeingMapped;

    public SettingsMenu() {

        model = new MenuModel();
        // Position 0,0 is only a placeholder; setMode recomputes it through updateViewPosition.
        view = new MenuViewTab(model, 0, 0, FONT, 16, 256, 0);

        setMode(Mode.BASIC);

    }

    public void setMode(Mode mode) {

        if(currentMode != null) {
            switch (currentMode) {

                case BASIC:
                case CONFIRM:
            }
        }

        // Each case refills the shared model. The steps after it then apply wrapping and
        // positioning to whichever rows were built.
        switch (mode) {

            case BASIC:
                buildBasic();
                loadSettings();
                this.model.setIndex(0);
                break;

            case CONFIRM:
                buildConfirm();
                break;

            case CONTROLS:
                buildControls();
                break;

            case MAPPING:
                buildMapping();
                break;
        }

        this.model.setWrap(true, false);
        updateViewPosition();
        currentMode = mode;
        // Taken after the rebuild, so update does not mistake freshly loaded values for a user
        // edit and write them back.
        this.menuSum = model.getHash();

    }

    private void updateViewPosition(){

        // Centres the tab horizontally on 240 and shifts it down by half the list height. With 15
        // rows and a line height of 16, y = 135 + 120 = 255.
        this.view.setPosition(240 - (view.getTabWidth() / 2f), 135 + ((model.getEntries().size() * view.getLineHeight()) / 2f));

    }

    private void buildBasic(){

        final String[] volumes = {"0%", "10%", "20%", "30%", "40%", "50%", "60%", "70%", "80%", "90%", "100%"};
        final String[] deadzones = {"0%", "5%", "10%", "15%", "20%", "25%", "30%", "35%", "40%", "45%", "50%"};
        final String[] onoff = {"OFF", "ON"};

        // Value 0 is AUTO and value k is k times 480x270, e.g. value 3 is "1440x810 (3x)".
        final int resolutions = 8;
        final String[] resolutionOptions = new String[resolutions + 1];
        resolutionOptions[0] = "AUTO";

        for (int i =0 ; i < resolutions ; i++)
            resolutionOptions[i + 1] = (480 * (i+1)) + "x" + (270 * (i+1)) + " (" + (i + 1) + "x)";

        this.model.clear();
        this.model.addEntry("Fullscreen", onoff)
                .addEntry("Window Size", new String[]{"1x", "2x", "3x", "4x", "5x", "6x", "7x", "8x"})
                .addEntry("Resolution", resolutionOptions)
                .addEntry("Video Effects", new String[]{"NONE", "PIXEL", "CRT", "NTSC", "NTSC + PIXEL", "CRT + NTSC"})
                .addEntry("Linear Filter", onoff)
                .addEntry("30fps Mode", onoff)
                .addEntry("Apply Graphics Settings")
                .addEntry("Music Volume", volumes)
                .addEntry("Sound Volume", volumes)
                .addEntry("Analog Deadzone", deadzones)
                .addEntry("Vibration", onoff)
                .addEntry("Rival Messages", onoff)
                .addEntry("Units", new String[]{"Metric (kmh)", "Imperial (MPH)"})
                .addEntry("Configure Controls")
                .addEntry("Restore Default Settings");

    }

    private void buildConfirm(){

        this.model.clear();
        this.model.addEntry("-")
                .addEntry("Keep the current settings.");

        // Restarts the full countdown on every entry into CONFIRM.
        this.confirmTimer = CONFIRM_TIMER;

    }

    private void buildControls(){

        model.clear();
        updateControlsMenu();

    }

    private void updateControlsMenu(){

        // The selected device is read before clearing and restored after, so rebuilding the list
        // keeps the same device.
        int currentValue = this.model.getValue(0);

        this.model.clear();

        Controls gc = Game.getControls();

        String[] devices = new String[gc.getGamepads().size() + 1];
        devices[0] = "Keyboard";

        for(int i = 1 ; i < devices.length ; i++){

            try {

                devices[i] = gc.getGamepads().get(i - 1).getName();

            } catch (ControllerUnpluggedException e) {

                // The error is only printed, and the loop carries on with the next gamepad.
                e.printStackTrace();

            }

        }

        this.model.addEntry("Device", devices);
        this.model.setValue(0, currentValue);

        if(this.model.getValue(0) == 0) {


            for (KeyboardSetup ks : KeyboardSetup.values()) {

                this.model.addEntry(ks.label, new String[]{gc.getKeyName(ks.action)});

            }

        } else {

            // The menu value is passed as is, so 1 refers to the first gamepad in the device list.
            int gp = this.model.getValue(0);

            for(GamepadSetup gs: GamepadSetup.values()){

                this.model.addEntry(gs.label, new String[]{gc.getButtonName(gp, gs.action)});

            }

        }

        // Always the last row; confirmKey finds it through getSize() - 1.
        this.model.addEntry("Restore Defaults");
        updateViewPosition();

    }

    private void buildMapping(){

        this.model.clear();
        this.model.addEntry("Press a Key for \"" + this.actionBeingMapped + "\"");

        updateViewPosition();

    }

    public void update(float dt){

        if(currentMode == Mode.BASIC){

            // Any change in a row value changes the hash, which triggers one write of the
            // non-graphics settings.
            if(this.menuSum != model.getHash()) {

                updateSettings();
                this.menuSum = model.getHash();

            }

        } else if (currentMode == Mode.CONFIRM){

            if(this.confirmTimer > 0){

                confirmTimer -= dt;
                // The cast truncates, so 14.6 seconds shows "14"; revert fires once the timer
                // drops to 0 or below.
                this.model.setLabel(0, "Cancel changes. Reverting in " + (int) confirmTimer + "...");

                if(confirmTimer <= 0) revertChanges();

            }

        } else if (currentMode == Mode.CONTROLS){

            // Rebuilds the list when the device selector changes, so the rows show that device's
            // bindings.
            if(currentDevice != model.getValue(0)){

                updateControlsMenu();
                currentDevice = model.getValue(0);

            }

        } else if (currentMode == Mode.MAPPING){

            // Polls until Controls finishes mapping, then returns to CONTROLS on the same device
            // and rebuilds so the new binding is shown.
            if(!Game.getControls().isMapping()){

                int device = currentDevice;
                SoundPlayer.playSound(2);

                setMode(Mode.CONTROLS);
                model.setValue(0, device);
                updateControlsMenu();

            }

        }

    }

    /**
     * Returns false when the controls restore row is confirmed or while mapping; otherwise it
     * returns true, including after it has acted.
     */
    public boolean confirmKey() {

        final int cursorIndex = model.getIndex();

        if(currentMode == Mode.BASIC){

            if(cursorIndex == SETTINGS_APPLY) applyGraphicsSettings(false);
            else if (cursorIndex == SETTINGS_RESET) restoreDefaults();
            else if (cursorIndex == SETTINGS_CONTROLS) setMode(Mode.CONTROLS);

        } else if (currentMode == Mode.CONFIRM){

            if(cursorIndex == OPTION_CONFIRM) keepChanges();
            else if (cursorIndex == OPTION_REVERT) revertChanges();

        } else if (currentMode == Mode.CONTROLS){

            final Controls gc = Game.getControls();

            // Restores the bindings of the device currently selected in row 0.
            if(cursorIndex == model.getSize() - 1) {

                gc.restoreDefaults(model.getValue(0));
                updateControlsMenu();
                return false;

            }

            // Row 0 is the device selector, so only rows from 1 start mapping, using the enum
            // entry at cursor - 1.
            if(cursorIndex > 0){

                if(model.getValue(0) == 0){

                    this.actionBeingMapped = KeyboardSetup.values()[model.getIndex() - 1].label;
                    gc.mapAction(currentDevice, KeyboardSetup.values()[model.getIndex() - 1].action);

                } else {

                    this.actionBeingMapped = GamepadSetup.values()[model.getIndex() - 1].label;
                    gc.mapAction(currentDevice, GamepadSetup.values()[model.getIndex() - 1].action);

                }

                setMode(Mode.MAPPING);

            }

        } else if (currentMode == Mode.MAPPING){

            return false;

        }

        return true;

    }

    /**
     * In CONFIRM, cancel means revert; in CONTROLS it returns to the main list; in MAPPING it is
     * swallowed.
     */
    public boolean cancelKey() {

        if(currentMode == Mode.CONFIRM){

            revertChanges();
            return false;

        } else if (currentMode == Mode.CONTROLS){

            setMode(Mode.BASIC);
            return false;

        } else if (currentMode == Mode.MAPPING){

            return false;

        }

        return true;

    }

    public void enter(){

        setMode(Mode.BASIC);

    }

    public void exit(){

        Settings.save();

    }

    /**
     * Writes into BASIC's row indices, so the model must hold the BASIC rows.
     */
    public void loadSettings() {

        model.setValue(SETTINGS_FULLSCREEN, Settings.get(Settings.Key.FULLSCREEN));
        model.setValue(SETTINGS_WINDOWSIZE, Settings.get(Settings.Key.WINDOWSIZE));
        model.setValue(SETTINGS_RESOLUTION, Settings.get(Settings.Key.RESOLUTION));
        model.setValue(SETTINGS_VIDEOFX, Settings.get(Settings.Key.VIDEOFX));
        model.setValue(SETTINGS_LINEARFILTER, Settings.get(Settings.Key.LINEARFILTER));
        model.setValue(SETTINGS_FPS, Settings.get(Settings.Key.THIRTYFPS));
        model.setValue(SETTINGS_BUBBLES, Settings.get(Settings.Key.RIVALMESSAGES));
        model.setValue(SETTINGS_MUSIC, Settings.get(Settings.Key.MUSICVOLUME));
        model.setValue(SETTINGS_SOUND, Settings.get(Settings.Key.SOUNDVOLUME));
        model.setValue(SETTINGS_DEADZONE, Settings.get(Settings.Key.DEADZONE));
        model.setValue(SETTINGS_VIBRATION, Settings.get(Settings.Key.VIBRATION));
        model.setValue(SETTINGS_UNITS, Settings.get(Settings.Key.UNITS));

    }

    /**
     * Graphics rows are left out here; they change Settings only through applyGraphicsSettings.
     */
    public void updateSettings(){

        Settings.set(Settings.Key.MUSICVOLUME, model.getValue(SETTINGS_MUSIC));
        Settings.set(Settings.Key.SOUNDVOLUME, model.getValue(SETTINGS_SOUND));
        Settings.set(Settings.Key.DEADZONE, model.getValue(SETTINGS_DEADZONE));
        Settings.set(Settings.Key.VIBRATION, model.getValue(SETTINGS_VIBRATION));
        Settings.set(Settings.Key.RIVALMESSAGES, model.getValue(SETTINGS_BUBBLES));
        Settings.set(Settings.Key.UNITS, model.getValue(SETTINGS_UNITS));

    }

    /**
     * loadSettings must run before applyGraphicsSettings, which reads the graphics values from the
     * model. The rebuild then reloads everything before saving.
     */
    public void restoreDefaults() {

        Settings.setDefaults();
        loadSettings();
        applyGraphicsSettings(true);
        setMode(Mode.BASIC);
        Settings.save();

    }

    public void keepChanges(){

        Settings.save();
        setMode(Mode.BASIC);

    }

    /**
     * setMode(BASIC) reloads the restored values into the model first, so the forced re-apply
     * pushes those values rather than the rejected ones.
     */
    public void revertChanges(){

        Settings.restoreBackup();
        setMode(Mode.BASIC);
        applyGraphicsSettings(true);

    }

    /**
     * Without the revert flag it backs up first, so a later revert returns to the pre-apply state.
     * If the hash shows no graphics change, the canvas is not rebuilt and no confirmation appears.
     * A revert always rebuilds and never re-enters CONFIRM.
     */
    public void applyGraphicsSettings(boolean reverting){

        if(!reverting) Settings.backupSettings();
        int prevHash = Settings.getHashCode();
        SoundPlayer.playSound(2);

        Settings.set(Settings.Key.FULLSCREEN, model.getValue(SETTINGS_FULLSCREEN));
        Settings.set(Settings.Key.WINDOWSIZE, model.getValue(SETTINGS_WINDOWSIZE));
        Settings.set(Settings.Key.RESOLUTION, model.getValue(SETTINGS_RESOLUTION));
        Settings.set(Settings.Key.VIDEOFX, model.getValue(SETTINGS_VIDEOFX));
        Settings.set(Settings.Key.LINEARFILTER, model.getValue(SETTINGS_LINEARFILTER));
        Settings.set(Settings.Key.THIRTYFPS, model.getValue(SETTINGS_FPS));

        if(Settings.getHashCode() != prevHash || reverting) {

            Canvas.applySettings();
            Canvas.setupShaders();
            Canvas.setupFrameBuffers();

            if(!reverting) setMode(SettingsMenu.Mode.CONFIRM);

        }

    }

    public MenuModel getModel(){

        return this.model;

    }

    public MenuViewTab getView(){

        return this.view;

    }

}
