/*
 * Runs a four-screen multiplayer setup: players claim input devices, then each picks a drift
 * control type, a character and a car. All of these choices are read by polling devices in update,
 * not through menu cursors. A MenuStack holds the screens, and its stateChange callback resets the
 * choices of the screen being entered, so going back and forward starts that screen fresh.
 * Per-player arrays hold cursor positions, key-repeat delays and last-frame inputs, while the maps
 * hold confirmed results keyed by player ID 0 to 3, with -1 meaning unset. update only reads
 * devices while the view is visible, which enter turns on and exit turns off.
 */
package com.pridalor.slipstream.states.menus.specific;

import com.pridalor.slipstream.core.Assets;
import com.pridalor.slipstream.core.Canvas;
import com.pridalor.slipstream.core.Controls;
import com.pridalor.slipstream.core.Game;
import com.pridalor.slipstream.gameobjects.cars.PlayerCar;
import com.pridalor.slipstream.gameobjects.databases.Characters;
import com.pridalor.slipstream.states.menus.GS_MainMenu;
import com.pridalor.slipstream.utils.TextDraw;
import com.pridalor.slipstream.utils.audio.SoundPlayer;
import com.pridalor.slipstream.utils.menu.MenuModel;
import com.pridalor.slipstream.utils.menu.MenuStack;
import com.pridalor.slipstream.utils.menu.MenuView;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;

import java.util.HashMap;

/**
 * Registered as its own stack's listener in buildMenus, so screen changes made by nextNode and
 * prevNode come back through stateChange.
 */
public class MultiplayerMenu implements MenuStack.MenuStackListener {

    /**
     * Fixed slot count: the device map and every per-player array are sized or filled for this
     * many slots, while numberOfPlayers is how many were actually claimed.
     */
    private static final int MAX_PLAYERS = 4;
    private static final int MAX_NAME_CHARS = 20;
    /**
     * The character grid is CHARACTER_COLUMNS by CHARACTER_LINES with index = row *
     * CHARACTER_COLUMNS + column, so 4 x 4 covers exactly CHARACTER_NUMBER cells; index 6 is row
     * 1, column 2.
     */
    private static final int CHARACTER_NUMBER = 16;
    private static final int CHARACTER_COLUMNS = 4;
    private static final int CHARACTER_LINES = 4;
    /**
     * update wraps car cursors at the literals 4 and 2, which equal CAR_NUMBER - 1 and CAR_COLORS
     * - 1.
     */
    private static final int CAR_NUMBER = 5;
    private static final int CAR_COLORS = 3;
    /**
     * Node IDs passed to the MenuStack and received back in stateChange.
     */
    private static final int SCREEN_INPUTS = 1;
    private static final int SCREEN_CONTROLTYPE = 2;
    private static final int SCREEN_CHARACTERS = 3;
    private static final int SCREEN_CARS = 4;
    
    private MenuModel model;
    private MenuView view;
    
    private MenuStack stack;
    
    private HashMap<Integer, Integer> playersToDevices; // Player ID -> Input device
    private HashMap<Integer, Integer> playersToCharacters; // Player ID -> Selected Character
    private HashMap<Integer, Integer> playersToCars; // Player ID -> Selected Car
    private HashMap<Integer, Boolean> playersToControlTypes; // Player ID -> Control Type
    private HashMap<Integer, String> devicesToNames; // Input device -> Controller name
    
    private int numberOfPlayers;
    private int[] controlTypeIndex; // Player ID -> Placeholder for control types
    private int[] characterIndex; // Player ID -> Placeholder for Character
    private int[] carIndex; // Player ID -> Placeholder for Car (model * 100 + color)
    /**
     * Last polled input of each assigned player, refreshed at the end of each fully visible
     * update; cancel checks it so that a held button acts only on its first frame.
     */
    private int[] prevInputs;
    /**
     * Per-player key-repeat countdown, counted in update calls; 0 means the next direction press
     * moves the cursor at once.
     */
    private int[] inputDelay;
    
    /**
     * Set by enter; in grand prix mode the car stat bars are drawn at a fixed low value instead of
     * the model's specs.
     */
    private boolean grandPrixMode;
    /**
     * True when only the keyboard exists, which skips device assignment and lets isReadyToExit
     * succeed before the input screen has fully appeared.
     */
    private boolean notEnoughInputs;
    /**
     * False until every device reads idle on the input screen, so the press that opened this menu
     * is not taken as a device claim.
     */
    private boolean listeningToInputs;
    /**
     * Set once every player has confirmed a car; this class never leaves the car screen by itself,
     * so the caller polls isSetupComplete.
     */
    private boolean setupComplete;

    /**
     * Builds the device list and the screens once so the object can be drawn right away; enter
     * repeats both to pick up devices connected later.
     */
    public MultiplayerMenu() {
        model = new MenuModel();
        view = new MenuView(model, 0, 0);
        playersToDevices = new HashMap<>();
        playersToCharacters = new HashMap<>();
        playersToCars = new HashMap<>();
        playersToControlTypes = new HashMap<>();
        devicesToNames = new HashMap<>();
        characterIndex = new int[MAX_PLAYERS];
        // Player i starts on character i, so the four cursors begin on distinct cells.
        for (int i = 0; i < MAX_PLAYERS; i++) {
            characterIndex[i] = i;
        }
        // Every player starts on model 0, color 0, encoded as 0.
        carIndex = new int[MAX_PLAYERS];
        controlTypeIndex = new int[MAX_PLAYERS];
        inputDelay = new int[MAX_PLAYERS];
        prevInputs = new int[MAX_PLAYERS];
        // Stays at the maximum until the input screen is entered, where stateChange sets it to 0
        // and the device claim sets the real count.
        numberOfPlayers = MAX_PLAYERS;
        checkInputDevices();
        buildMenus();
    }
    
    /**
     * Rebuilds the device names: ID 0 is the keyboard and gamepad g gets ID g + 1. These are the
     * same IDs stored in playersToDevices and passed to Controls.poll.
     */
    private void checkInputDevices() {
        //Check if there are enough input devices, to show/not show the set up screen
        int inputDevices = Game.getControls().getGamepads().size() + 1;
        // The keyboard counts as one device, so two players need at least one gamepad.
        notEnoughInputs = inputDevices < 2;
        StringBuilder sb = new StringBuilder();
        devicesToNames.put(0, "Keyboard");
        if (!notEnoughInputs) {
            for (int i = 0; i < inputDevices - 1; i++) {
                sb.setLength(0);
                sb.append(Game.getControls().getGamepadName(i));
                // Long names are cut to MAX_NAME_CHARS and marked; a 25-character name becomes its
                // first 20 characters plus three dots, 23 in total.
                if (sb.length() > MAX_NAME_CHARS) {
                    sb.setLength(MAX_NAME_CHARS);
                    sb.append("...");
                }
                devicesToNames.put(i + 1, sb.toString());
            }
        }
        // Device IDs may have shifted, so any earlier claims are dropped.
        resetPlayersToDevices();
    }
    
    private void buildMenus() {
        // The stack is created once and cleared on every rebuild, so repeated calls from enter
        // start from an empty stack.
        if (stack == null) {
            stack = new MenuStack();
        }
        stack.clear();
        MenuModel m = new MenuModel();
        // All four screens share the centre (240, 135) and the same layout arguments; no items are
        // added to these models, and their content is drawn by this class.
        MenuView v = new MenuView(m, 240.0f, 135.0f, 0, 20, 1);
        stack.addMenu(SCREEN_INPUTS, m, v);
        
        m = new MenuModel();
        v = new MenuView(m, 240.0f, 135.0f, 0, 20, 1);
        stack.addMenu(SCREEN_CONTROLTYPE, m, v);
        
        m = new MenuModel();
        v = new MenuView(m, 240.0f, 135.0f, 0, 20, 1);
        stack.addMenu(SCREEN_CHARACTERS, m, v);
        
        m = new MenuModel();
        v = new MenuView(m, 240.0f, 135.0f, 0, 20, 1);
        stack.addMenu(SCREEN_CARS, m, v);
        stack.setRoot(SCREEN_INPUTS);
        stack.setListener(this);
        stack.setState();
        
        // The three later screens are pushed in the same order as their SCREEN_ constants, after
        // the root and the listener are in place.
        stack.pushMenu(SCREEN_CONTROLTYPE);
        stack.pushMenu(SCREEN_CHARACTERS);
        stack.pushMenu(SCREEN_CARS);
    }
    
    /**
     * Every player key from 0 to MAX_PLAYERS - 1 must exist afterward, because update and
     * drawInputsTable unbox playersToDevices.get(i) for each slot.
     */
    private void resetPlayersToDevices() {
        //Reset the map of players to devices
        playersToDevices.clear();
        for (int i = 0; i < MAX_PLAYERS; i++) {
            //Default behavior is -1 = No assigned device
            playersToDevices.put(i, -1);
        }
    }
    
    /**
     * Re-scans devices and rebuilds the screens on each entry, then stores the mode that the car
     * stat bars use.
     */
    public void enter(boolean grandPrix) {
        view.setVisible(true);
        grandPrixMode = grandPrix;
        checkInputDevices();
        buildMenus();
    }

    /**
     * Hides the input screen's view and this menu's view; once view is hidden, update stops
     * reading devices.
     */
    public void exit() {
        stack.getView(SCREEN_INPUTS).setVisible(false);
        view.setVisible(false);
    }
    
    /**
     * The three key callbacks return fixed values for every state and cursor: true for value
     * changes and false for confirm and cancel. The screens read devices directly in update.
     */
    @Override
    public boolean valueChange(int state, int cursorIndex, int prevValue, int newValue) {
        return true;
    }

    @Override
    public boolean confirmKey(int state, int cursorIndex) {
        return false;
    }

    @Override
    public boolean cancelKey(int state, int cursorIndex) {
        return false;
    }

    /**
     * Resets the state of the screen being entered, so moving back and forward starts that screen
     * over; the values of other screens are kept.
     */
    @Override
    public void stateChange(int prevState, int nextState) {
        // Returning to device select drops all claims and the player count, and waits again for
        // idle input before listening.
        if (nextState == SCREEN_INPUTS) {
            setupComplete = false;
            resetPlayersToDevices();
            listeningToInputs = false;
            numberOfPlayers = 0;
        } else if (nextState == SCREEN_CONTROLTYPE) {
            playersToControlTypes.clear();
            // Every cursor goes back to 0, which is Manual, the first line drawn by
            // drawControlTypeSelect.
            for (int i = 0; i < controlTypeIndex.length; i++) {
                controlTypeIndex[i] = 0;
                inputDelay[i] = 0;
            }
        } else if (nextState == SCREEN_CHARACTERS) {
            // Confirmed characters go back to -1 for every slot, but characterIndex is kept, so
            // each cursor reappears where it was. The -1 entries must exist because update unboxes
            // them.
            playersToCharacters.clear();
            for (int i = 0; i < characterIndex.length; i++) {
                //Reset the selected characters and input delay
                playersToCharacters.put(i, -1);
                inputDelay[i] = 0;
            }
        } else if (nextState == SCREEN_CARS) { 
            // As with characters, confirmed choices reset to -1 while the cursor codes in carIndex
            // are kept.
            playersToCars.clear();
            for (int i = 0; i < carIndex.length; i++) {
                //Reset the selected cars and input delay
                playersToCars.put(i, -1);
                inputDelay[i] = 0;
            }
        }
    }

    /**
     * True on the input screen once it has fully appeared, or at once when only the keyboard
     * exists and nothing can be assigned.
     */
    public boolean isReadyToExit() {
        //Can exit back to the main menu
        return stack.getCurrentNode() == SCREEN_INPUTS
                && (stack.isFullyVisible() || notEnoughInputs);
    }
    
    public boolean isSetupComplete() {
        //Can exit this menu
        return setupComplete;
    }
    
    /**
     * Forwards raw menu input to the stack; player choices themselves are read by polling in
     * update.
     */
    public void handleInput(int input) {
        stack.handleInput(input);
    }
    
    public void update(float dt) {
        // The stack is updated on every call, but devices are read only while this view is visible
        // and the current screen has fully appeared, so presses made during a transition are
        // ignored.
        stack.update(dt);
        if (!view.isVisible()) {
            return;
        }
        if (stack.isFullyVisible()) {
            if (stack.getCurrentNode() == SCREEN_INPUTS && !notEnoughInputs) {
                if (!listeningToInputs) {
                    // pollAll returning 0 means no device has anything held, so a button still
                    // down from the previous menu cannot claim a player.
                    if (stack.isFullyVisible() && !listeningToInputs && Game.getControls().pollAll() == 0) {
                        listeningToInputs = true;
                    }
                } else {
                    //Assign active devices to available players
                    for (int i = 0; i < devicesToNames.size(); i++) {
                        // Device IDs run from 0 to devicesToNames.size() - 1. Mask 1 of a poll is
                        // button 0, and containsValue skips devices that already own a player.
                        if (!(playersToDevices.containsValue(i)) && ((Game.getControls().poll(i) & 1) != 0)) {
                            //If a device is not assigned to a player yet, and its button 0 is pressed, assign to the first available player
                            int playerToAssign = 0;
                            // Finds the lowest free slot; with all four taken, the loop stops at
                            // MAX_PLAYERS and the claim is skipped. Claims fill the lowest free
                            // slot and none are released here, so players 0 to n-1 hold the n
                            // devices, which the later screens rely on when looping up to
                            // numberOfPlayers.
                            while (playersToDevices.get(playerToAssign) >= 0) {
                                if (++playerToAssign == MAX_PLAYERS) {
                                    break;
                                }
                            }
                            //If there are available players
                            if (playerToAssign < MAX_PLAYERS) {
                                SoundPlayer.playSound(2);
                                playersToDevices.put(playerToAssign, i);
                            }
                        }
                    }
                    // Counts the slots whose device ID is 0 or above.
                    int assignedPlayers = 0;
                    for (int i = 0; i < MAX_PLAYERS; i++) {
                        assignedPlayers += (playersToDevices.get(i) >= 0 ? 1 : 0);
                    }
                    boolean confirmKeyPressed = false;
                    // The keyboard player confirms with Enter, read straight from Gdx, and gamepad
                    // players with mask 0x100 of their poll; any one assigned player may confirm
                    // for everyone.
                    for (int i = 0; i < MAX_PLAYERS; i++) {
                        if (playersToDevices.get(i) == 0 && Gdx.input.isKeyPressed(Input.Keys.ENTER)) {
                            confirmKeyPressed = true;
                        } else if ((playersToDevices.get(i) > 0 && (Game.getControls().poll(playersToDevices.get(i)) & 0x100) != 0)) {
                            confirmKeyPressed = true;
                        }
                    }
                    // Four claims advance at once. Fewer need at least two players and a confirm:
                    // three claims plus Enter advance with numberOfPlayers 3, while one claim plus
                    // Enter does nothing.
                    if (assignedPlayers == MAX_PLAYERS || (assignedPlayers > 1 && confirmKeyPressed)) {
                        // With four claims the advance happens in the same update as the fourth
                        // claim, which has already played sound 2.
                        if (assignedPlayers < MAX_PLAYERS) {
                            SoundPlayer.playSound(2);
                        }
                        numberOfPlayers = assignedPlayers;
                        stack.nextNode(true);
                    }
                }
            } else if (stack.getCurrentNode() == SCREEN_CONTROLTYPE) {
                //Allow each player to choose their control type
                Controls gc = Game.getControls();
                for (int i = 0; i < numberOfPlayers; i++) {
                    // Player i's device comes from the contiguous claims made on the input screen;
                    // mask 1 confirms and mask 2 cancels, the same on every choice screen.
                    int input = gc.poll(playersToDevices.get(i));
                    if (Controls.isPressed(input, 1)) {
                        if (!playersToControlTypes.containsKey(i)) {
                            //Set player control type
                            SoundPlayer.playSound(2);
                            // Cursor 1 is the second line, Automatic, which is stored as true;
                            // getAutoDrifting returns this value.
                            playersToControlTypes.put(i, controlTypeIndex[i] == 1);
                        }
                    } else if (Controls.isPressed(input, 2)) {
                        // Cancel first undoes a confirmed choice. Only an unconfirmed player goes
                        // back a screen, and only on the first frame of the press, so the press
                        // that undid a choice does not also step back while it is held.
                        if (playersToControlTypes.containsKey(i)) {
                            SoundPlayer.playSound(3);
                            playersToControlTypes.remove(i);
                        } else if ((prevInputs[i] & 2) == 0) {
                            stack.prevNode();
                        }
                    }
                    // Up or down (128 or 64) flips the cursor between 0 and 1; confirmed players
                    // cannot move.
                    if (inputDelay[i] == 0 && !playersToControlTypes.containsKey(i)) {
                        if (Controls.isPressed(input, 128) || Controls.isPressed(input, 64)) {
                            controlTypeIndex[i] = (controlTypeIndex[i] + 1) % 2;
                            SoundPlayer.playSound(1);
                            // Holding a direction repeats the flip every 30 updates.
                            inputDelay[i] = 30;
                        }
                    } else {
                        // Counts down the repeat. Releasing every direction (240 is 128 + 64 + 32
                        // + 16) clears it so the next press acts at once; confirmed players also
                        // pass through here and stay at 0.
                        inputDelay[i]--;
                        if (inputDelay[i] < 0 || !Controls.isPressed(input, 240)) {
                            inputDelay[i] = 0;
                        }
                    }
                }
                int controlTypesSelected = 0;
                for (int i = 0; i < numberOfPlayers; i++) {
                    controlTypesSelected += (playersToControlTypes.containsKey(i) ? 1 : 0);
                }
                // Advances only when at least two players exist and every one of them has
                // confirmed.
                if (numberOfPlayers > 1 && controlTypesSelected == numberOfPlayers) {
                    stack.nextNode(true);
                }
            } else if (stack.getCurrentNode() == SCREEN_CHARACTERS) {
                //Allow each player to choose a character
                Controls gc = Game.getControls();
                for (int i = 0; i < numberOfPlayers; i++) {
                    int input = gc.poll(playersToDevices.get(i));
                    if (Controls.isPressed(input, 1)) {
                        //For a player to choose, the player must not be chosen yet                        
                        if (playersToCharacters.get(i) < 0) {
                            SoundPlayer.playSound(2);
                            // Stores the cursor cell; because of the overlap skip below, a move
                            // never ends on the cell of another active player.
                            playersToCharacters.put(i, characterIndex[i]);
                        }
                    } else if (Controls.isPressed(input, 2)) {
                        if (playersToCharacters.get(i) >= 0) {
                            SoundPlayer.playSound(3);
                            playersToCharacters.put(i, -1);
                        } else if ((prevInputs[i] & 2) == 0) {
                            stack.prevNode();
                        }
                    }
                    if (inputDelay[i] == 0 && playersToCharacters.get(i) < 0) {
                        // Any direction moves the cursor, and the wrap rules keep it in the grid.
                        // Up from row 0 adds 12 (2 becomes 14), down from row 3 subtracts 12, left
                        // from column 0 adds 3 (4 becomes 7), and right from column 3 subtracts 3.
                        if (Controls.isPressed(input, 240)) {
                            //Restored if the cursor ends up out of bounds
                            int prevValue = characterIndex[i];
                            boolean repeat = true;
                            // The same direction is applied again while another active player's
                            // cursor, confirmed or not, shares the cell; with player 2 on 5,
                            // player 1 moving right from 4 lands on 6.
                            while (repeat) {
                                if (Controls.isPressed(input, 128)) {
                                    characterIndex[i] += (characterIndex[i] / CHARACTER_COLUMNS == 0 ? CHARACTER_COLUMNS * (CHARACTER_LINES - 1) : -CHARACTER_COLUMNS);
                                }
                                if (Controls.isPressed(input, 64)) {
                                    characterIndex[i] += (characterIndex[i] / CHARACTER_COLUMNS == CHARACTER_LINES - 1 ? -CHARACTER_COLUMNS * (CHARACTER_LINES - 1) : CHARACTER_COLUMNS);
                                }
                                if (Controls.isPressed(input, 32)) {
                                    characterIndex[i] += (characterIndex[i] % CHARACTER_COLUMNS == 0 ? CHARACTER_COLUMNS - 1 : -1);
                                }
                                if (Controls.isPressed(input, 16)) {
                                    characterIndex[i] += (characterIndex[i] % CHARACTER_COLUMNS == CHARACTER_COLUMNS - 1 ? -(CHARACTER_COLUMNS - 1) : 1);
                                }
                                repeat = false;
                                //Keep moving while another player's cursor is on the same character
                                for (int j = 0; j < numberOfPlayers; j++) {
                                    if (j != i && characterIndex[i] == characterIndex[j]) {
                                        repeat = true;
                                    }
                                }
                            }
                            if (characterIndex[i] < 0 || characterIndex[i] >= CHARACTER_NUMBER) {
                                //Reset placeholder if out of bounds
                                characterIndex[i] = prevValue;
                            }
                            SoundPlayer.playSound(1);
                            // Character moves repeat every 15 updates, twice as fast as the
                            // control type toggle.
                            inputDelay[i] = 15;
                        }
                    } else {
                        inputDelay[i]--;
                        if (inputDelay[i] < 0 || !Controls.isPressed(input, 240)) {
                            inputDelay[i] = 0;
                        }
                    }
                }
                int charactersSelected = 0;
                for (int i = 0; i < numberOfPlayers; i++) {
                    charactersSelected += (playersToCharacters.get(i) >= 0 ? 1 : 0);
                }
                // Same exit rule as the control type screen.
                if (numberOfPlayers > 1 && charactersSelected == numberOfPlayers) {
                    stack.nextNode(true);
                }
            } else if (stack.getCurrentNode() == SCREEN_CARS) {
                // Same confirm and cancel rules as the character screen, except that there is no
                // overlap check, so two players may pick the same car.
                for (int i = 0; i < numberOfPlayers; i++) {
                    int input = Game.getControls().poll(playersToDevices.get(i));
                    if (Controls.isPressed(input, 1)) {
                        if (playersToCars.get(i) < 0) {
                            SoundPlayer.playSound(2);
                            playersToCars.put(i, carIndex[i]);
                        }
                    } else if (Controls.isPressed(input, 2)) {
                        if (playersToCars.get(i) >= 0) {
                            SoundPlayer.playSound(3);
                            playersToCars.put(i, -1);
                        } else if ((prevInputs[i] & 2) == 0) {
                            stack.prevNode();
                        }
                    }
                    // Movement is blocked by a confirmed choice, so the shown car matches the
                    // value copied at the moment of confirm.
                    if (inputDelay[i] == 0 && playersToCars.get(i) < 0 && Controls.isPressed(input, 240)) {
                        // carIndex encodes model * 100 + color; colors wrap within 0 to 2 and
                        // models within 0 to 4. For example, next color turns 302 into 300, and
                        // next model turns 402 into 2.
                        if (Controls.isPressed(input, 128)) {
                            //Next color
                            if (carIndex[i] % 100 == 2) {
                                //Wrap to the first color
                                carIndex[i] -= 2;
                            } else {
                                carIndex[i]++;
                            }
                        }
                        if (Controls.isPressed(input, 64)) {
                            //Previous color
                            if (carIndex[i] % 100 == 0) {
                                //Wrap to the last color
                                carIndex[i] += 2;
                            } else {
                                carIndex[i]--;
                            }
                        }
                        if (Controls.isPressed(input, 32)) {
                            //Previous car model
                            if (carIndex[i] / 100 == 0) {
                                //Wrap to the last model
                                carIndex[i] += 400;
                            } else {
                                carIndex[i] -= 100;
                            }
                        }
                        if (Controls.isPressed(input, 16)) {
                            //Next car model
                            if (carIndex[i] / 100 == 4) {
                                //Wrap to the first model
                                carIndex[i] -= 400;
                            } else {
                                carIndex[i] += 100;
                            }
                        }
                        // Any direction in 240 plays the move sound and starts a 15-update repeat
                        // delay.
                        SoundPlayer.playSound(1);
                        inputDelay[i] = 15;
                    } else {
                        inputDelay[i]--;
                        if (inputDelay[i] < 0 || !Controls.isPressed(input, 240)) {
                            inputDelay[i] = 0;
                        }
                    }
                }
                int carsSelected = 0;
                for (int i = 0; i < numberOfPlayers; i++) {
                    carsSelected += (playersToCars.get(i) >= 0 ? 1 : 0);
                }
                // Only raises the flag; the stack stays on the car screen and the caller checks
                // isSetupComplete.
                if (!setupComplete && numberOfPlayers > 1 && carsSelected == numberOfPlayers) {
                    setupComplete = true;
                }
            }
            // Runs after the screen logic for every assigned slot, so prevInputs holds this
            // frame's poll for the next just-pressed check. It is not refreshed during
            // transitions.
            for (int i = 0; i < MAX_PLAYERS; i++) {
                //Update previous inputs for screens that check for just-pressed situations
                if (playersToDevices.get(i) >= 0) {
                    int input = Game.getControls().poll(playersToDevices.get(i));
                    if (prevInputs[i] != input) {
                        prevInputs[i] = input;
                    }
                }
            }
        }
    }
    
    /**
     * Each screen is drawn while its own visual lerp is above 0, so during a transition the
     * leaving and the entering screens are both drawn, each scaled by its lerp.
     */
    public void draw(float alpha) {
        // With only the keyboard, just the message is drawn, faded by the input screen's view.
        if (notEnoughInputs) {
            TextDraw.draw("Not enough input devices available.", 0.5f, 0.5f, 0, -1, stack.getView(SCREEN_INPUTS).getVisualLerp(alpha), 1, 1, 1, true);
            return;
        }
        if (stack.getView(SCREEN_INPUTS).getVisualLerp(alpha) > 0) {
            GS_MainMenu.drawTitle("DEVICE SELECT", stack.getView(SCREEN_INPUTS).getLerp(alpha));
            drawInputsTable(alpha);
        }
        if (stack.getView(SCREEN_CONTROLTYPE).getVisualLerp(alpha) > 0) {
            GS_MainMenu.drawTitle("DRIFTING CONTROLS", stack.getView(SCREEN_CONTROLTYPE).getLerp(alpha));
            drawControlTypeSelect(alpha, stack.getView(SCREEN_CONTROLTYPE).getLerp(alpha));
        }
        if (stack.getView(SCREEN_CHARACTERS).getVisualLerp(alpha) > 0) {
            GS_MainMenu.drawTitle("CHARACTER SELECT", stack.getView(SCREEN_CHARACTERS).getLerp(alpha));
            drawCharacterSelect(alpha, stack.getView(SCREEN_CHARACTERS).getVisualLerp(alpha));
        }
        if (stack.getView(SCREEN_CARS).getVisualLerp(alpha) > 0) {
            GS_MainMenu.drawTitle("SELECT CAR", stack.getView(SCREEN_CARS).getLerp(alpha));
            // The car screen's lerp is also multiplied by this menu's own view lerp.
            drawCarSelect(alpha, stack.getView(SCREEN_CARS).getVisualLerp(alpha) * view.getLerp(alpha));
        }
    }
    
    /**
     * Lays out cars in a 2 x 2 grid around (240, 151): even players on the left, odd on the right,
     * players 0 and 1 on top. Sprites are 128 by 64 and scale about their centre, so at lerp 0.5 a
     * 64 by 32 sprite sits centred in the same box.
     */
    private void drawCarSelect(float alpha, float lerp) {
        int spriteWidth = 128;
        int spriteHeight = spriteWidth / 2;
        for (int i = 0; i < numberOfPlayers; i++) {
            int carModel = carIndex[i] / 100;
            int carColor = carIndex[i] % 100;
            float px = 240 + 72 * (i % 2 == 0 ? -1 : 1) - spriteWidth / 2;
            float py = 151 + 48 * (i / 2 % 2 == 0 ? 1 : -1) - spriteHeight / 2;
            boolean selected = playersToCars.get(i) >= 0;
            // Unconfirmed cars show the fixed turntable frame 12; confirmed ones spin through 16
            // frames, advancing one frame every 4 game frames.
            Canvas.draw(Assets.turntables[carModel][carColor][!selected ? 12 : Game.getFrameCount() / 4 % 16],
                    px + spriteWidth / 2 - (spriteWidth * lerp) / 2,
                    py + spriteHeight / 2 - (spriteHeight * lerp) / 2,
                    spriteWidth * lerp,
                    spriteHeight * lerp);

            int textColor = selected ? MenuView.PALETTE[2] : -1;

            TextDraw.draw("Player " + (i + 1),
                    px + spriteWidth / 2, py + spriteHeight / 4 * 3,
                    1, textColor, lerp, 1,
                    1, 4, false);
            
            TextDraw.draw("Top Speed", 
                    px, py, 
                    1, -1, lerp, 1, 
                    8, 1, false);
            
            TextDraw.draw("Acceleration", 
                    px, py - 12, 
                    1, -1, lerp, 1, 
                    8, 1, false);
            
            TextDraw.draw("Handling", 
                    px, py - 24, 
                    1, -1, lerp, 1, 
                    8, 1, false);
            
            float topSpeed;
            float acceleration;
            float handling;
            // Grand prix mode draws every bar at 0.1; otherwise a spec of 10 fills the bar and a
            // spec of 7 gives 0.7.
            if (grandPrixMode) {
                topSpeed = 0.1f;
                acceleration = 0.1f;
                handling = 0.1f;
            } else {
                topSpeed = PlayerCar.SPECS[carModel][0] / 10f;
                acceleration = PlayerCar.SPECS[carModel][1] / 10f;
                handling = PlayerCar.SPECS[carModel][2] / 10f;
            }
            drawBar(topSpeed, px + 72, py, 48, 4);
            drawBar(acceleration, px + 72, py - 12, 48, 4);
            drawBar(handling, px + 72, py - 24, 48, 4);
        }
    }
    
    /**
     * Bar colour blends from PALETTE[2] at 0 to PALETTE[3] at 1, and the width keeps at least 5%
     * so that a zero stat still shows; value 0.7 on width 48 draws 33.6 wide.
     */
    private void drawBar(float value, float x, float y, float width, float height) {
        Canvas.setColor(Canvas.lerpColor(MenuView.PALETTE[2], MenuView.PALETTE[3], value));
        Canvas.draw(Assets.blank, x, y - height / 2, width * Math.max(0.05f, value), height);
        Canvas.setColor(-1);
    }
    
    /**
     * Uses the same quadrant layout as the car screen, at offsets 96 and 48 from (240, 135),
     * raised by a third of the tab height.
     */
    private void drawControlTypeSelect(float alpha, float lerp) {
        int tabWidth = 96;
        int tabHeight = 48;
        int font = 2;
        int lineHeight = TextDraw.getLineHeight(font);
        int cursorWidth = 128;
        int cursorHeight = 16;
        for (int i = 0; i < numberOfPlayers; i++) {
            float menuX = 240 + tabWidth * (i % 2 == 0 ? -1 : 1);
            float menuY = 135 + tabHeight * (i / 2 == 0 ? 1 : -1) + tabHeight / 3;
            boolean selected = playersToControlTypes.containsKey(i);
            int cursorColor;
            // Unconfirmed cursors blink between 25% and 75% alpha every 4 frames; confirmed ones
            // pulse between the two palette colours.
            if (!selected) {
                cursorColor = Canvas.rgba8888(MenuView.PALETTE[3], Game.getFrameCount() / 4 % 2 == 0 ? 0.25f : 0.75f);
            } else {
                cursorColor = Canvas.lerpColor(MenuView.PALETTE[2], MenuView.PALETTE[3], ((float) Math.sin(Game.getGlobalTime() * 8) / 2) + 0.5f);
            }
            Canvas.setColor(cursorColor);
            // The cursor moves down one line height per index, so 0 highlights Manual and 1
            // highlights Automatic; only its width scales with lerp.
            Canvas.draw(Assets.blank, 
                    menuX - (cursorWidth / 2) * lerp, 
                    menuY - (lineHeight / 2f) - 4 - (controlTypeIndex[i] * lineHeight), 
                    cursorWidth * lerp, cursorHeight);
            Canvas.setColor(-1);
            TextDraw.draw(((i + 1) + "P"),
                    menuX,
                    menuY + 4,
                    font,
                    MenuView.PALETTE[3],
                    1,
                    lerp,
                    1,
                    4,
                    false);
            // Options are greyed out once the player has confirmed.
            TextDraw.draw("Manual\nAutomatic",
                    menuX,
                    menuY,
                    font,
                    selected ? 0x333333CC : -1,
                    lerp,
                    1,
                    1,
                    2,
                    false);
        }
    }
    
    /**
     * The grid is centred on (240, 135): anchorX 176 and anchorY 199 are its left and top edges,
     * and cell i sits in column i % 4 and row i / 4, counted downward.
     */
    private void drawCharacterSelect(float alpha, float lerp) {
        int smallPortrait = 32;
        int bigPortrait = smallPortrait * 2;
        float anchorX = 240.0f - CHARACTER_COLUMNS * smallPortrait / 2f;
        float anchorY = 135.0f + CHARACTER_LINES * smallPortrait / 2f;
        for (int i = 0; i < CHARACTER_NUMBER; i++) {
            Canvas.draw(Assets.characters[Characters.get(i).picture], anchorX + smallPortrait * (i % CHARACTER_COLUMNS) + smallPortrait / 2f - (smallPortrait * lerp) / 2,
                    anchorY - smallPortrait * (i / CHARACTER_COLUMNS) - smallPortrait + smallPortrait / 2f - (smallPortrait * lerp) / 2,
                    smallPortrait * lerp,
                    smallPortrait * lerp);
        }
        for (int i = 0; i < numberOfPlayers; i++) {
            boolean selected = playersToCharacters.get(i) >= 0;
            // A browsing cursor is an 8-pixel strip at the bottom of its cell and a confirmed one
            // fills the cell; the pulse runs ten times faster while browsing.
            int cursorSize = selected ? smallPortrait : 8;
            int cx = characterIndex[i] % CHARACTER_COLUMNS;
            int cy = characterIndex[i] / CHARACTER_COLUMNS;
            int color = Canvas.lerpColor(MenuView.PALETTE[2], MenuView.PALETTE[3], Math.sin(Game.getGlobalTime() * (selected ? 1 : 10)) / 2 + 0.5);
            Canvas.setColor(Canvas.rgba8888(color, 0.75f));
            Canvas.draw(Assets.blank,
                    anchorX + cx * smallPortrait,
                    anchorY - cy * smallPortrait - smallPortrait,
                    smallPortrait, cursorSize * lerp);
            Canvas.setColor(-1);
            TextDraw.draw(((i + 1) + "P"),
                    anchorX + (cx + 1) * smallPortrait - smallPortrait / 2f,
                    anchorY - cy * smallPortrait - smallPortrait + cursorSize / 2f,
                    1,
                    -1,
                    lerp,
                    1,
                    1,
                    false);
        }
        for (int i = 0; i < numberOfPlayers; i++) {
            // Large portraits use the same quadrant rule with offsets 128 and 64, one per active
            // player.
            float px = 240 + 128 * (i % 2 == 0 ? -1 : 1) - bigPortrait / 2f;
            float py = 135 + 64 * (i / 2 % 2 == 0 ? 1 : -1) - bigPortrait / 2f;
            
            Canvas.draw(Assets.characters[characterIndex[i]], 
                    px + bigPortrait / 2f - (bigPortrait * lerp) / 2, 
                    py, 
                    bigPortrait * lerp,
                    bigPortrait);
            TextDraw.draw("Player " + (i + 1),
                    px + bigPortrait / 2f,
                    py + bigPortrait,
                    1,
                    -1,
                    1,
                    lerp,
                    1,
                    4,
                    false);
            TextDraw.draw(Characters.get(characterIndex[i]).name, 
                    px + bigPortrait / 2f, 
                    py - 2, 
                    1, 
                    MenuView.PALETTE[3], 
                    1, 
                    lerp, 
                    1, 
                    2, 
                    false);
        }
    }
    
    /**
     * Lists all four slots from y 175 downward in steps of 20, with the player label left of
     * centre and the device name right of it; unclaimed slots are grey and show a dash.
     */
    private void drawInputsTable(float alpha) {
        float lerp = stack.getView(SCREEN_INPUTS).getVisualLerp(alpha);
        if (lerp <= 0) {
            return;
        }
        TextDraw.drawWithKeys("Press <O> to activate an input device.", 
                240.0f, 
                217.0f, 
                0, -1, lerp, 1, 
                1, 1
        );
        TextDraw.drawWithKeys("Press <P> when all the players are ready.", 
                240.0f, 
                199.0f, 
                0, -1, lerp, 1, 
                1, 1
        );
        int lineHeight = 20;
        int tabWidth = 240;
        int font = 0;
        for (int i = 0; i < MAX_PLAYERS; i++) {
            int c = playersToDevices.get(i) < 0 ? 0x444444FF : -1;

            TextDraw.draw("Player " + (i + 1), 
                240 - tabWidth / 2, 
                135 + lineHeight * MAX_PLAYERS / 2 - lineHeight * i, 
                font, c, lerp, 1, 
                8, 2, false
            );

            String d;
            if (playersToDevices.get(i) >= 0) {
                d = devicesToNames.get(playersToDevices.get(i));
            } else {
                d = "-";
            }

            TextDraw.draw(d, 
                240 + tabWidth / 2, 
                135 + lineHeight * MAX_PLAYERS / 2 - lineHeight * i, 
                font, c, lerp, 1, 
                16, 2, false
            );
        }
    }
    
    /**
     * 0 while on the input screen, then the number of claimed players once device select advances.
     */
    public int getNumberOfPlayers() {
        return numberOfPlayers;
    }
    
    /**
     * Indexes at or past numberOfPlayers give false; for lower ones the player must have confirmed
     * a control type, since the map value is unboxed.
     */
    public boolean getAutoDrifting(int index) {
        if (index < numberOfPlayers) {
            return playersToControlTypes.get(index);
        }
        return false;
    }
    
    /**
     * Returns the device ID used with Controls.poll, with 0 being the keyboard; out-of-range
     * indexes also give 0.
     */
    public int getInputDevice(int index) {
        if (index < numberOfPlayers) {
            return playersToDevices.get(index);
        }
        return 0;
    }
    
    /**
     * Returns the confirmed character, or -1 if none; out-of-range indexes give 0, the same value
     * as the first character.
     */
    public int getCharacter(int index) {
        if (index < numberOfPlayers) {
            return playersToCharacters.get(index);
        }
        return 0;
    }
    
    /**
     * Returns the code model * 100 + color (301 is model 3 in color 1), or -1 if the player has
     * not confirmed.
     */
    public int getCarInfo(int index) {
        if (index < numberOfPlayers) {
            return playersToCars.get(index);
        }
        return 0;
    }

    /**
     * The menu's own model and view, separate from the four stack screens; enter and exit toggle
     * the view's visibility, which update checks.
     */
    public MenuModel getModel() {
        return model;
    }

    public MenuView getView() {
        return view;
    }
}
