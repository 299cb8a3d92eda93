package com.pridalor.slipstream.core;

import com.pridalor.slipstream.utils.MemoryUtils;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.studiohartman.jamepad.ControllerAxis;
import com.studiohartman.jamepad.ControllerButton;
import com.studiohartman.jamepad.ControllerIndex;
import com.studiohartman.jamepad.Configuration;
import com.studiohartman.jamepad.ControllerManager;
import com.studiohartman.jamepad.ControllerUnpluggedException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Handles keyboard and gamepad input in one class.
 */
public class Controls {
    /*==== CONSTANTS ====*/
    //Action flags
    public static final int CONFIRM_FLAG = 0b1;
    /**
     * Each action owns one bit, so several actions held in the same frame combine into one int
     * with OR.
     */
    public static final int CANCEL_FLAG = 0b10;
    public static final int ACCELERATE_FLAG = 0b100;
    public static final int BRAKE_FLAG = 0b1000;
    public static final int RIGHT_FLAG = 0b10000;
    public static final int LEFT_FLAG = 0b100000;
    public static final int DOWN_FLAG = 0b1000000;
    public static final int UP_FLAG = 0b10000000;
    public static final int PAUSE_FLAG = 0b100000000;
    public static final int FREEZE_FLAG = 0b1000000000;
    /**
     * Mask for testing whether any of the four directions is held.
     */
    public static final int ANY_DIRECTION = RIGHT_FLAG | LEFT_FLAG | DOWN_FLAG | UP_FLAG;

    //The following constants correspond to physical inputs.

    public static final int BUTTON_A = 0b1;
    public static final int BUTTON_B = 0b10;
    public static final int BUTTON_X = 0b100;
    public static final int BUTTON_Y = 0b1000;

    public static final int BUTTON_RB = 0b10000;
    public static final int BUTTON_LB = 0b100000;
    public static final int BUTTON_RT = 0b1000000;
    public static final int BUTTON_LT = 0b10000000;

    public static final int BUTTON_DPAD_UP = 0b100000000;
    public static final int BUTTON_DPAD_DOWN = 0b1000000000;
    public static final int BUTTON_DPAD_LEFT = 0b10000000000;
    public static final int BUTTON_DPAD_RIGHT = 0b100000000000;

    public static final int BUTTON_LS_UP = 0b1000000000000;
    public static final int BUTTON_LS_DOWN = 0b10000000000000;
    public static final int BUTTON_LS_LEFT = 0b100000000000000;
    public static final int BUTTON_LS_RIGHT = 0b1000000000000000;

    public static final int BUTTON_RS_UP = 0b10000000000000000;
    public static final int BUTTON_RS_DOWN = 0b100000000000000000;
    public static final int BUTTON_RS_LEFT = 0b1000000000000000000;
    public static final int BUTTON_RS_RIGHT = 0b10000000000000000000;

    public static final int BUTTON_START = 0b100000000000000000000;
    public static final int BUTTON_BACK = 0b1000000000000000000000;

    public static final int BUTTON_LS = 0b10000000000000000000000;
    public static final int BUTTON_RS = 0b100000000000000000000000;

    /**
     * Directions are fixed to the d-pad and left stick, so the mapping sequence ignores these
     * inputs.
     */
    public static final int BUTTON_UNMAPPABLE = BUTTON_DPAD_UP | BUTTON_DPAD_DOWN | BUTTON_DPAD_LEFT | BUTTON_DPAD_RIGHT |
            BUTTON_LS_UP | BUTTON_LS_DOWN | BUTTON_LS_LEFT | BUTTON_LS_RIGHT;

    /**
     * Index i names the input whose bit is 1 << i, so this order has to follow the BUTTON_
     * constants.
     */
    private static final String[] buttonNames = {"A", "B", "X", "Y", "RB", "LB", "RT", "LT",
            "D-Pad Up", "D-Pad Down", "D-Pad Left", "D-Pad Right", "Left Stick Up", "Left Stick Down", "Left Stick Left", "Left Stick Right",
            "Right Stick Up", "Right Stick Down", "Right Stick Left", "Right Stick Right", "Start", "Back", "Left Stick Button", "Right Stick Button"};

    /*==== CONTROL CONFIGURATION ====*/

    private static class KeyboardConfig {
        /**
         * Maps a key code to the action flags it triggers; one key can carry several flags.
         */
        public HashMap<Integer, Integer> keys = new HashMap<>();

        public KeyboardConfig() {
            keys.put(Input.Keys.UP, UP_FLAG);
            keys.put(Input.Keys.DOWN, DOWN_FLAG);
            keys.put(Input.Keys.RIGHT, RIGHT_FLAG);
            keys.put(Input.Keys.LEFT, LEFT_FLAG);
            // One key serves both the gameplay action and the menu action.
            keys.put(Input.Keys.X, ACCELERATE_FLAG | CONFIRM_FLAG);
            keys.put(Input.Keys.C, BRAKE_FLAG | CANCEL_FLAG);
            keys.put(Input.Keys.ESCAPE, PAUSE_FLAG);
            keys.put(Input.Keys.F2, FREEZE_FLAG);
        }

        public KeyboardConfig(KeyboardConfig kc) {
            copy(kc);
        }

        /**
         * Replaces every entry with the ones from c; the maps stay separate, so later edits to one
         * leave the other alone.
         */
        public void copy(KeyboardConfig c) {
            keys.clear();
            for (Map.Entry<Integer, Integer> e : c.keys.entrySet()) {
                keys.put(e.getKey(), e.getValue());
            }
        }
    }

    private static class GamepadConfig {
        /**
         * Maps one physical input bit to the action flags it triggers.
         */
        public HashMap<Integer, Integer> buttons = new HashMap<>();

        public GamepadConfig() {
            buttons.put(BUTTON_DPAD_UP, UP_FLAG);
            buttons.put(BUTTON_DPAD_DOWN, DOWN_FLAG);
            buttons.put(BUTTON_DPAD_LEFT, LEFT_FLAG);
            buttons.put(BUTTON_DPAD_RIGHT, RIGHT_FLAG);
            buttons.put(BUTTON_LS_UP, UP_FLAG);
            buttons.put(BUTTON_LS_DOWN, DOWN_FLAG);
            buttons.put(BUTTON_LS_LEFT, LEFT_FLAG);
            buttons.put(BUTTON_LS_RIGHT, RIGHT_FLAG);
            buttons.put(BUTTON_A, CONFIRM_FLAG);
            buttons.put(BUTTON_B, CANCEL_FLAG);
            buttons.put(BUTTON_RT, ACCELERATE_FLAG);
            buttons.put(BUTTON_LT, BRAKE_FLAG);
            buttons.put(BUTTON_START, PAUSE_FLAG);
            buttons.put(BUTTON_BACK, FREEZE_FLAG);
        }

        public GamepadConfig(GamepadConfig gc) {
            copy(gc);
        }

        public void copy(GamepadConfig c) {
            this.buttons.clear();
            for (Map.Entry<Integer, Integer> e : c.buttons.entrySet()) {
                buttons.put(e.getKey(), e.getValue());
            }
        }
    }

    /**
     * One keyboard setup plus per-gamepad setups, keyed by the hash of the controller name, so
     * identical models share a layout.
     */
    private static class ControlConfig {
        public KeyboardConfig keyboard;
        public HashMap<Integer, GamepadConfig> gamepads;

        public ControlConfig() {
            this.keyboard = new KeyboardConfig();
            this.gamepads = new HashMap<>();
        }
    }

    /*==== FIELDS ====*/

    private ControllerManager controllers;
    private ArrayList<ControllerIndex> gamepads;
    private HashMap<Integer, Integer> rumble;
    private HashMap<Integer, Float> vibration;
    private HashMap<ControllerButton, Integer> rosetta;

    /**
     * masterBox mirrors the file; currentBox holds the layout in use and is copied into masterBox
     * by save().
     */
    private ControlConfig masterBox;
    private ControlConfig currentBox;

    private int deviceBeingUsed;
    private int deviceToListen;
    private int actionToMap;

    private boolean vibrationEnabled;
    private boolean actuallyListen;
    private float deadzone;

    /*==== CONSTRUCTOR ====*/
    public Controls() {
        // Supports at most four controllers at once.
        Configuration config = new Configuration();
        config.maxNumControllers = 4;
        controllers = new ControllerManager(config);
        controllers.initSDLGamepad();
        buildRosetta();
        //This will run the first time you initialize the game, creating the configuration file.
        if (!MemoryUtils.getExternalPath("controls.dat").exists()) {
            masterBox = new ControlConfig();
            currentBox = new ControlConfig();
            save();
        }
        // Controllers must be scanned before load(), since load() builds a gamepad config for each
        // connected pad.
        gamepads = new ArrayList<>();
        rumble = new HashMap<>();
        vibration = new HashMap<>();
        scanForControllers();
        load();
    }

    //Simple method that just connects the library's constants to our own, internal ones.
    private void buildRosetta() {
        if (rosetta == null) {
            rosetta = new HashMap<>();
        }
        rosetta.clear();
        rosetta.put(ControllerButton.A, BUTTON_A);
        rosetta.put(ControllerButton.B, BUTTON_B);
        rosetta.put(ControllerButton.X, BUTTON_X);
        rosetta.put(ControllerButton.Y, BUTTON_Y);
        rosetta.put(ControllerButton.DPAD_DOWN, BUTTON_DPAD_DOWN);
        rosetta.put(ControllerButton.DPAD_UP, BUTTON_DPAD_UP);
        rosetta.put(ControllerButton.DPAD_LEFT, BUTTON_DPAD_LEFT);
        rosetta.put(ControllerButton.DPAD_RIGHT, BUTTON_DPAD_RIGHT);
        rosetta.put(ControllerButton.START, BUTTON_START);
        rosetta.put(ControllerButton.BACK, BUTTON_BACK);
        rosetta.put(ControllerButton.LEFTBUMPER, BUTTON_LB);
        rosetta.put(ControllerButton.RIGHTBUMPER, BUTTON_RB);
        rosetta.put(ControllerButton.LEFTSTICK, BUTTON_LS);
        rosetta.put(ControllerButton.RIGHTSTICK, BUTTON_RS);
    }

    /*==== USEFUL METHODS ====*/

    //Saves the current configuration to memory. This should only be called once you're done changing
    //individual key values, since it writes to a file.
    public void save() {
        // Gamepad entries are replaced one by one, so layouts of pads not connected now stay in
        // the file.
        masterBox.keyboard.copy(currentBox.keyboard);
        for (Map.Entry<Integer, GamepadConfig> e : currentBox.gamepads.entrySet()) {
            // Clear, then load:
            masterBox.gamepads.remove(e.getKey());
            masterBox.gamepads.put(e.getKey(), new GamepadConfig(e.getValue()));
        }
        MemoryUtils.save(masterBox, "controls.dat", true);
    }

    //Loads the control configuration from file.
    public void load() {
        // Every connected pad gets a config, falling back to the defaults when the file has none
        // for its name.
        masterBox = MemoryUtils.load(ControlConfig.class, "controls.dat", true);
        currentBox = new ControlConfig();
        currentBox.keyboard.copy(masterBox.keyboard);
        try {
            for (ControllerIndex c : gamepads) {
                addConfig(c.getName().hashCode());
            }
        } catch (ControllerUnpluggedException e) {
            scanForControllers();
            e.printStackTrace();
        }
    }

    //Gives the pad with this name hash a config copied from the saved one, or the defaults.
    private GamepadConfig addConfig(int id) {
        GamepadConfig gc = new GamepadConfig();
        if (masterBox.gamepads.containsKey(id)) {
            gc.copy(masterBox.gamepads.get(id));
        }
        currentBox.gamepads.put(id, gc);
        return gc;
    }

    //When called, the next input registered by the specified device becomes mapped to the
    //specified action.
    //Device 0 counts as the keyboard. To specify a gamepad, the index has to be the controller number + 1.
    public void mapAction(int device, int action) {
        this.deviceToListen = device;
        this.actionToMap = action;
        // Listening starts only once every input is released, so the press that opened the mapping
        // is not taken as the new binding.
        this.actuallyListen = false; //This prevents the current key from getting mapped in the same frame.
    }

    //Returns true while waiting for an input to map an action to
    public boolean isMapping() {
        // actionToMap is cleared back to 0 once an input is bound, which ends the mapping.
        return actionToMap != 0;
    }

    //Finds out if any controllers were connected since the last frame, and add them.
    private void scanForControllers() {
        controllers.update();
        // New pads are appended by position; the list is pruned only after the new entries get
        // their rumble and vibration slots.
        while (controllers.getNumControllers() > gamepads.size()) {
            ControllerIndex c = controllers.getControllerIndex(gamepads.size());
            gamepads.add(c);
        }
        //Create their rumble and vibration entries
        for (int i = 0; i < gamepads.size(); i++) {
            if (!rumble.containsKey(i)) {
                rumble.put(i, 0);
            }
            if (!vibration.containsKey(i)) {
                vibration.put(i, 0f);
            }
        }
        //Remove the controllers that are no longer connected:
        gamepads.removeIf(p -> !p.isConnected());
    }

    //Returns true if a gamepad was detected, or false if there are none.
    public boolean isUsingGamepad() {
        return gamepads.size() > 0;
    }

    public List<ControllerIndex> getGamepads() {
        return gamepads;
    }

    //Returns the config for the gamepad specified by the index
    private GamepadConfig getConfig(int index) {
        // index counts from 1; index 0 would reach gamepads.get(-1). Returns null when the pad has
        // no config.
        GamepadConfig c = null;
        index--;
        if (gamepads.size() > index) {
            try {
                c = currentBox.gamepads.get(gamepads.get(index).getName().hashCode());
            } catch (ControllerUnpluggedException e) {
                e.printStackTrace();
                scanForControllers();
            }
        }
        return c;
    }

    //Returns the name of the gamepad specified by this index, or [NONE] if an error occurs.
    public String getGamepadName(int index) {
        String r = "[NONE]";
        if (index >= 0 && index < gamepads.size()) {
            try {
                r = gamepads.get(index).getName();
            } catch (ControllerUnpluggedException e) {
                e.printStackTrace();
            }
        }
        return r;
    }

    //Returns the name of the key mapped to the specified action.
    public String getKeyName(int action) {
        // Matches only a key whose flags equal action exactly; a key sharing flags is not
        // reported.
        String v = "[NONE]";
        for (Map.Entry<Integer, Integer> e : currentBox.keyboard.keys.entrySet()) {
            if (e.getValue() == action) {
                v = Input.Keys.toString(e.getKey());
                break;
            }
        }
        return v;
    }

    //Returns the name of the button or axis mapped to the specified action.
    public String getButtonName(int gamepad, int action) {
        String v = "[NONE]";
        GamepadConfig c = getConfig(gamepad);
        int key = 0;
        // A button carrying action among other flags also matches; with several matches the last
        // one iterated wins.
        for (Map.Entry<Integer, Integer> e : c.buttons.entrySet()) {
            if ((e.getValue() & action) != 0) {
                key = e.getKey();
            }
        }
        // Picks the name of the lowest set bit; key 0 leaves "[NONE]".
        for (int i = 0; i < buttonNames.length; i++) {
            if ((key & (1 << i)) != 0) {
                v = buttonNames[i];
                break;
            }
        }
        return v;
    }

    /*==== INPUT HANDLING ====*/

    public void update(float dt) {
        //Periodic events
        if (Game.getFrameCount() % 30 == 0) {
            scanForControllers();
            // Each setting step adds 0.05 of dead zone, so a setting of 4 gives 0.2.
            deadzone = Settings.get(Settings.Key.DEADZONE) * .05f;
            vibrationEnabled = Settings.get(Settings.Key.VIBRATION) == 1;
        }

        //Vibration
        if (vibrationEnabled && deviceBeingUsed != 0) {
            for (int i = 0; i < gamepads.size(); i++) {
                float leftValue = 0;
                // A rumble of n frames gives full left motor for n - 1 updates, since the count
                // drops before the test.
                int rumbleFrames = rumble.get(i) - 1;
                if (rumbleFrames > 0) {
                    leftValue = 1;
                    rumble.put(i, rumbleFrames);
                }
                float rightValue = vibration.get(i);
                // The left motor follows at half the continuous strength: vibration 0.8 drives it
                // at 0.4 unless a rumble is running.
                leftValue = Math.max(leftValue, rightValue * .5f);
                try {
                    // The duration is one step in milliseconds, so motors stop unless refreshed
                    // each frame.
                    gamepads.get(i).doVibration(leftValue, rightValue, (int) (dt * 1000));
                } catch (ControllerUnpluggedException e) {
                    e.printStackTrace();
                }
            }
        }
        else {
            for (int i = 0; i < gamepads.size(); i++) {
                rumble.put(i, 0);
                vibration.put(i, 0f);
            }
        }

        //Manage the control mapping sequence:
        if (isMapping()) {
            if (deviceToListen == 0) { //Keyboard
                if (!actuallyListen) {
                    if (!Gdx.input.isKeyPressed(Input.Keys.ANY_KEY)) {
                        actuallyListen = true; //Now it's actually listening
                    }
                }
                else if (Gdx.input.isKeyPressed(Input.Keys.ANY_KEY)) {
                    // Find the first key that is pressed
                    int k = 0;
                    // Ends because at least one key is pressed.
                    while (!Gdx.input.isKeyPressed(k)) {
                        k++;
                    }
                    // Clear previous mapping
                    int previousMapping = 0;
                    for (Map.Entry<Integer, Integer> e : currentBox.keyboard.keys.entrySet()) {
                        if (e.getValue() == actionToMap) {
                            previousMapping = e.getKey();
                        }
                    }
                    // If the action had no key, previousMapping stays 0 and that key code is
                    // removed.
                    currentBox.keyboard.keys.remove(previousMapping);
                    // A key already holding an action hands it to the old key, so the two swap.
                    // With no old key, the key keeps its action alongside the new one.
                    if (currentBox.keyboard.keys.containsKey(k)) {
                        int actionToSwitch = currentBox.keyboard.keys.get(k);
                        if (previousMapping != 0) {
                            currentBox.keyboard.keys.put(previousMapping, actionToSwitch);
                        }
                        else {
                            actionToMap |= actionToSwitch;
                        }
                    }
                    currentBox.keyboard.keys.put(k, actionToMap);
                    actionToMap = 0;
                    save();
                }
            }
            else {
                if (!actuallyListen) {
                    if (standardizeController(gamepads.get(deviceToListen - 1)) == 0) {
                        actuallyListen = true;
                    }
                }
                else {
                    int input = standardizeController(gamepads.get(deviceToListen - 1));
                    // Ensures a single button press
                    if (Integer.bitCount(input) == 1 && (input & BUTTON_UNMAPPABLE) == 0) {
                        GamepadConfig gc = getConfig(deviceToListen);
                        // Clear previous mapping
                        int previousMapping = 0;
                        for (Map.Entry<Integer, Integer> e : gc.buttons.entrySet()) {
                            if (e.getValue() == actionToMap) {
                                previousMapping = e.getKey();
                            }
                            // Buttons that carry this action along with others just lose this action
                            else if ((e.getValue() & actionToMap) != 0) {
                                gc.buttons.put(e.getKey(), e.getValue() & ~actionToMap);
                            }
                        }
                        if (previousMapping != 0) {
                            gc.buttons.remove(previousMapping);
                        }

                        if (gc.buttons.containsKey(input)) {
                            int actionToReplace = gc.buttons.get(input);
                            // Confirm/cancel and accelerate/brake may share a button, so they are merged
                            if ((((actionToMap == CONFIRM_FLAG || actionToMap == CANCEL_FLAG) &&
                                    (actionToReplace == ACCELERATE_FLAG || actionToReplace == BRAKE_FLAG))) ||
                                    (((actionToMap == ACCELERATE_FLAG || actionToMap == BRAKE_FLAG) &&
                                            (actionToReplace == CONFIRM_FLAG || actionToReplace == CANCEL_FLAG)))) {
                                actionToMap = actionToMap | actionToReplace;
                            }
                            // Swaps the displaced action onto the old input unless it was merged
                            // in.
                            if (previousMapping != 0 && (actionToMap & actionToReplace) == 0) {
                                gc.buttons.put(previousMapping, actionToReplace);
                            }
                        }
                        // This clobbers any previous mapping
                        gc.buttons.put(input, actionToMap);
                        actionToMap = 0;
                        save();
                    }
                }
            }
        }
    }

    //Restores the default control configuration for the selected controller,
    //or the keyboard, if you are referencing device 0.
    public void restoreDefaults(int gamepadIndex) {
        // 0 is the keyboard; gamepads count from 1.
        if (gamepadIndex > 0) {
            gamepadIndex--;
            try {
                currentBox.gamepads.remove(gamepads.get(gamepadIndex).getName().hashCode());
                currentBox.gamepads.put(gamepads.get(gamepadIndex).getName().hashCode(), new GamepadConfig());
            } catch (ControllerUnpluggedException e) {
                e.printStackTrace();
                scanForControllers();
            }
        }
        else {
            currentBox.keyboard = new KeyboardConfig();
        }
        save();
    }

    //Returns the current input from all connected devices.
    public int pollAll() {
        //Poll for each controller
        int state = 0;
        for (int i = 0; i < gamepads.size(); i++) {
            int gamepad = pollGamepad(i);
            state |= gamepad;
            if (gamepad != 0) {
                // The last pad with input wins; pads are checked in order, so the highest index is
                // kept.
                deviceBeingUsed = i + 1;
            }
        }
        int keyboard = pollKeyboard();
        state |= keyboard;
        // Keyboard counts as the device in use only when it alone produced input, and then pad
        // vibration stops.
        if (state != 0 && state == keyboard) {
            deviceBeingUsed = 0;
            this.stopAllVibration();
        }
        return state;
    }

    //Returns the current input of a single device; 0 is the keyboard, gamepads start at 1.
    public int poll(int index) {
        if (index == 0) {
            return pollKeyboard();
        }
        else if ((index - 1) < gamepads.size()) {
            return pollGamepad(index - 1);
        }
        else {
            return 0;
        }
    }

    //Rescales the input so that the dead zone maps to zero and the rest still reaches the full range.
    private float applyDeadZone(float rawInput, float deadzone) {
        // With dead zone 0.2, a raw 0.6 gives (0.6 - 0.2) / 0.8 = 0.5 and raw -1 gives -1. A dead
        // zone of 1 divides by zero.
        float x = Math.abs(rawInput);
        float r = Math.max(0, (x - deadzone) / (1 - deadzone));
        r *= (rawInput < 0) ? -1 : 1;
        return r;
    }

    //Returns a value that corresponds to this frame's gamepad inputs.
    private int standardizeController(ControllerIndex c) {
        int s = 0;
        try {
            //Buttons
            for (ControllerButton b : rosetta.keySet()) {
                if (c.isButtonPressed(b)) {
                    s = s | rosetta.get(b);
                }
            }

            //Axes
            float lsx = applyDeadZone(c.getAxisState(ControllerAxis.LEFTX), deadzone);
            float lsy = applyDeadZone(c.getAxisState(ControllerAxis.LEFTY), deadzone);
            float rsx = applyDeadZone(c.getAxisState(ControllerAxis.RIGHTX), deadzone);
            float rsy = applyDeadZone(c.getAxisState(ControllerAxis.RIGHTY), deadzone);
            float rt = c.getAxisState(ControllerAxis.TRIGGERRIGHT);
            float lt = c.getAxisState(ControllerAxis.TRIGGERLEFT);

            // A stick counts as a direction only past half its travel after the dead zone.
            if (Math.abs(lsx) > .5) {
                s = s | (lsx > 0 ? BUTTON_LS_RIGHT : BUTTON_LS_LEFT);
            }
            if (Math.abs(lsy) > .5) {
                // Positive Y here is taken as up.
                s = s | (lsy > 0 ? BUTTON_LS_UP : BUTTON_LS_DOWN);
            }

            if (Math.abs(rsx) > .5) {
                s = s | (rsx > 0 ? BUTTON_RS_RIGHT : BUTTON_RS_LEFT);
            }
            if (Math.abs(rsy) > .5) {
                s = s | (rsy > 0 ? BUTTON_RS_UP : BUTTON_RS_DOWN);
            }

            if (rt > .5) {
                s = s | BUTTON_RT;
            }
            if (lt > .5) {
                s = s | BUTTON_LT;
            }
        } catch (ControllerUnpluggedException e) {
            e.printStackTrace();
            scanForControllers();
            s = 0;
        }
        return s;
    }

    //Returns the control state based on the current standardized input for a gamepad control configuration,
    //for the specified controller index.
    private int pollGamepad(int index) {
        int state = 0;
        try {
            // The pad is fetched again from the manager by index, which may differ from the
            // gamepads list after removals.
            ControllerIndex c = controllers.getControllerIndex(index);
            int input = standardizeController(c);
            int id = c.getName().hashCode();
            GamepadConfig gc = currentBox.gamepads.get(id);
            if (gc == null) {
                gc = addConfig(id);
            }
            for (Integer s : gc.buttons.keySet()) {
                if ((input & s) != 0)
                    state |= gc.buttons.get(s);
            }
        } catch (ControllerUnpluggedException e) {
            e.printStackTrace();
            scanForControllers();
            state = 0;
        }
        return state;
    }

    //Returns the control state based on the keyboard control configuration.
    private int pollKeyboard() {
        int state = 0;
        for (int k : currentBox.keyboard.keys.keySet()) {
            if (Gdx.input.isKeyPressed(k)) {
                state |= currentBox.keyboard.keys.get(k);
            }
        }
        return state;
    }

    //Returns the device that last produced input: 0 for the keyboard, or the gamepad index + 1.
    public int getDeviceBeingUsed() {
        return deviceBeingUsed;
    }

    //Stops the vibration of all controllers. Call this when exiting any state.
    public void stopAllVibration() {
        for (int i = 0; i < gamepads.size(); i++) {
            rumble.put(i, 0);
            vibration.put(i, 0f);
        }
    }

    //Makes the specified controller vibrate instantly at its highest intensity until the frames
    //run out.
    public void rumble(int id, int frames) {
        // id counts from 1. A count of 0 gains one extra frame, since update() subtracts before
        // using it; frames add up on top of a running rumble.
        if (--id >= 0 && id < gamepads.size()) {
            int v = rumble.get(id);
            rumble.put(id, v + frames + (v == 0 ? 1 : 0));
        }
    }

    //Make a gamepad vibrate at the specified intensity.
    //Value is a proportion, with 1 being maximum rumble and 0 being inert.
    public void setVibration(int id, float value) {
        if (--id >= 0 && id < gamepads.size()) {
            // Clamped to 0..1.
            vibration.put(id, Math.max(0, Math.min(1, value)));
        }
    }

    public void dispose() {
        controllers.quitSDLGamepad();
    }

    //Returns true if the control signal specified by mask is active in the given input state.
    public static boolean isPressed(int input, int mask) {
        return (input & mask) != 0;
    }

    //Returns true if the control signal specified by mask changed from its corresponding value
    //in the previous frame.
    //(i.e. if the control signal was either just pressed or just released)
    public static boolean isChanged(int previous, int current, int mask) {
        // XOR leaves the bits in mask that differ between the two frames.
        return ((previous & mask) ^ (current & mask)) != 0;
    }
}
