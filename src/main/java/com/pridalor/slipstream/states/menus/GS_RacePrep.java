/*
 * Runs the screen shown between races: depending on the game mode and the track queue, initialize
 * either goes straight to the next race, saves and returns to the main menu, shows the cup
 * results, or builds the preparation screen. On that screen each player gets a PrepMenu whose
 * MenuStack holds main, shop, ready and settings screens, laid out in that player's horizontal
 * slice of the 480-wide screen. The parent state routes input to each menu, counts the displayed
 * money toward the real amount, and shows a shared confirmation view while every menu is ready. A
 * confirm press there records a pending transition and closes the curtains; update starts the race
 * once the curtains are fully closed.
 */
package com.pridalor.slipstream.states.menus;

import com.pridalor.slipstream.core.Assets;
import com.pridalor.slipstream.core.Canvas;
import com.pridalor.slipstream.core.Game;
import com.pridalor.slipstream.core.GameState;
import com.pridalor.slipstream.core.Globals;
import com.pridalor.slipstream.core.Tween;
import com.pridalor.slipstream.gameobjects.Background;
import com.pridalor.slipstream.gameobjects.TrackLoader;
import com.pridalor.slipstream.gameobjects.databases.Characters;
import com.pridalor.slipstream.gameobjects.gamedata.GameData;
import com.pridalor.slipstream.gameobjects.hud.UniversalHUD;
import com.pridalor.slipstream.states.gameplay.GS_Racing;
import com.pridalor.slipstream.states.menus.specific.SettingsMenu;
import com.pridalor.slipstream.states.results.GS_CupResults;
import com.pridalor.slipstream.utils.Curtains;
import com.pridalor.slipstream.utils.FormatUtils;
import com.pridalor.slipstream.utils.TextDraw;
import com.pridalor.slipstream.utils.audio.MusicPlayer;
import com.pridalor.slipstream.utils.audio.SoundPlayer;
import com.pridalor.slipstream.utils.menu.MenuModel;
import com.pridalor.slipstream.utils.menu.MenuStack;
import com.pridalor.slipstream.utils.menu.MenuView;
import com.pridalor.slipstream.utils.menu.MenuViewTab;

/**
 * This game state allows players to purchase car upgrades and choose settings.
 * It also displays some useful information about the race and the Cup.
 */
public class GS_RacePrep extends GameState {

    //Menu options:
    private static final int OPTION_RACE = 0;
    /**
     * Cursor indexes in the main menu model, in the entry order built in buildMenus ("Next Race",
     * "Parts Shop", "Settings", "Quit"); reordering those entries requires changing these values
     * too.
     */
    private static final int OPTION_SHOP = 1;
    private static final int OPTION_SETTINGS = 2;
    private static final int OPTION_EXIT = 3;

    /**
     * Cursor indexes in the shop model, matching the entry order in buildShopMenu. highlightBar
     * also uses the index directly as a spec row in drawCarSpecs, so the order must line up with
     * the Top Speed, Accel. and Handling bars.
     */
    private static final int OPTION_ENGINE = 0;
    private static final int OPTION_GEARBOX = 1;
    private static final int OPTION_TIRES = 2;

    private static final int OPTION_GO_RACE = 0;

    //State commands
    private static final int GO_TO_RACE = 32;
    /**
     * Values stored in nextScreen, where zero means no transition is pending, so these must stay
     * non-zero. Below them, the SCREEN_ ids are the keys of MenuStack nodes and must be distinct
     * from each other.
     */
    private static final int BACK_TO_MENU = 76;
    private static final int SCREEN_MAIN = 128;
    private static final int SCREEN_READY = 834;
    private static final int SCREEN_SETTINGS = 64;
    private static final int SCREEN_SHOP = 129;
    /**
     * Packed color given to Canvas.setColor for every backdrop circle and box on this screen.
     */
    private static final int BUBBLE_COLOR = 286398651;
    private static final int FONT = 0;

    private final int numberOfPlayers;
    private final boolean singlePlayer;
    /**
     * One device id per player, captured at construction; in multiplayer each menu polls only its
     * own device.
     */
    private final int[] inputDevices;
    /**
     * Replaced in initialize by a copy freshly loaded from file in Grand Prix mode; menuSetup runs
     * after that reload, so the PrepMenus share the reloaded object.
     */
    private GameData info;
    /**
     * Zero while idle; once set, handleInput drops all input and update waits for the curtains to
     * close.
     */
    private int nextScreen;
    /**
     * Tracks whether every menu is ready. allowConfirm stays false after entering that state until
     * a frame with input 0 arrives, so the press that readied the last player cannot also confirm
     * the race.
     */
    private boolean inConfirmScreen;
    private boolean allowConfirm;
    private String cupName, trackName;
    /**
     * Money as currently shown, starting at zero and stepped toward the real amount in update.
     */
    private int[] moneyDisplay;
    private PrepMenu[] menus;
    /**
     * Built on an empty model; it serves only as the visibility and fade driver for the
     * confirmation panels and the race info.
     */
    private MenuView confirmView;
    private Background bg;

    /**
     * Controller class for the in-game menus. Handles player input and logic
     * for each of the menus.
     */
    private static class PrepMenu implements MenuStack.MenuStackListener {

        /**
         * The owning state, used for the confirm-screen flag, the settings lock and quitting to
         * the menu.
         */
        private final GS_RacePrep parent;
        private final int playerId;
        private GameData info;
        private MenuStack stack;
        private SettingsMenu settingsMenu;
        /**
         * While false, handleInput ignores input; the parent clears it when another player enters
         * settings. ready is true only while the stack sits on the ready node.
         */
        private boolean active;
        private boolean ready;

        /**
         * The constructor does not build the stack; buildMenus must run before update, draw or
         * handleInput, which all use it.
         */
        public PrepMenu(int playerId, GS_RacePrep parent, GameData info) {
            this.playerId = playerId;
            this.parent = parent;
            this.info = info;
        }

        public void handleInput(int input) {
            if (active) {
                stack.handleInput(input);
            }
        }

        public void update(float dt) {
            // Both the stack and the settings menu update every frame, whichever node is current.
            stack.update(dt);
            settingsMenu.update(dt);

            //Don't show the Ready screen if the confirmation screen
            // is already displayed:
            if (stack.getCurrentNode() == SCREEN_READY && parent.isInConfirmScreen() == stack.getView(SCREEN_READY).isVisible()) {
                // The condition holds only when the ready view's visibility equals the confirm
                // flag, and setVisible then flips it. For example, once the confirm screen opens
                // while the view is visible, it gets hidden, and when the confirm screen closes
                // the view is shown again.
                stack.getView(SCREEN_READY).setVisible(!parent.isInConfirmScreen());
            }
        }

        public void draw(float alpha) {
            final int frames = Game.getFrameCount();
            // Each screen draws while its visual lerp is above zero, so a screen that is fading
            // out keeps drawing until its transition ends.
            if (stack.getView(SCREEN_MAIN).getVisualLerp(alpha) > 0) {
                drawMainMenu(alpha, frames);
            }

            if (stack.getView(SCREEN_SHOP).getVisualLerp(alpha) > 0) {
                drawShopMenu(alpha, frames);
            }

            if (stack.getView(SCREEN_SETTINGS).getVisualLerp(alpha) > 0) {
                drawSettingsMenu(alpha, frames);
            }

            // The ready sign is drawn only in multiplayer; a single player goes straight to the
            // confirmation panels.
            if (parent.isSinglePlayer() == false && stack.getView(SCREEN_READY).getVisualLerp(alpha) > 0) {
                drawReadySign(alpha, frames);
            }
        }

        private void drawMainMenu(float alpha, final int frames) {
            final float lerp = stack.getView(SCREEN_MAIN).getVisualLerp(alpha);
            final int size = 96;
            final MenuView v = stack.getView(SCREEN_MAIN);
            final float circleX = v.getX();
            // Vertical offset from the view's y by half the menu height, plus half a line. For
            // example, with 4 entries and a line height of 16: y - 32 + 8 = y - 24.
            final float circleY = v.getY() - (stack.getModel(SCREEN_MAIN).getSize() * v.getLineHeight() / 2.0f) + v.getLineHeight() / 2.0f;
            // Subtracting half of the scaled size keeps the circle centred on its point while it
            // grows with lerp.
            drawCircle(BUBBLE_COLOR, circleX - (size * lerp / 2.0f), circleY - (size * lerp / 2.0f), size * lerp);
            stack.draw(SCREEN_MAIN, alpha, frames);
        }

        private void drawShopMenu(float alpha, final int frames) {
            //Draws the menu:
            stack.draw(SCREEN_SHOP, alpha, frames);
        }

        private void drawReadySign(float alpha, final int frames) {
            final MenuView v = stack.getView(SCREEN_READY);
            final float lerp = v.getVisualLerp(alpha);
            final int size = 96;
            // The circle is centred on the ready view's position and grows with its lerp, as in
            // drawMainMenu.
            drawCircle(BUBBLE_COLOR, v.getX() - (size * lerp / 2.0f), v.getY() - (size * lerp / 2.0f), size * lerp);
            //Draw the player's Id:
            TextDraw.draw("Player " + (playerId + 1), v.getX(), v.getY() + 8.0f, 1, -1, lerp, 1, 4, false);
            //Draw the "Ready" sign:
            TextDraw.draw("Ready!", v.getX(), v.getY(), 2, Canvas.lerpColor(MenuView.PALETTE[2], MenuView.PALETTE[3], (float) Math.pow(Math.sin(frames / 4.0f), 2)), lerp, 1, 1, false);
        }

        private void drawSettingsMenu(float alpha, final int frames) {
            final float lerp = stack.getView(SCREEN_SETTINGS).getVisualLerp(alpha);
            final int width = 280;
            // The settings backdrop is centred on x = 240, the middle of the screen, whatever the
            // player's slice; its 280 width scales with lerp and it spans the full height of 270.
            drawRectangle(BUBBLE_COLOR, 240.0f - width * lerp / 2.0f, 0.0f, width * lerp, 270.0f);
            stack.draw(SCREEN_SETTINGS, alpha, frames);
        }

        //Inherited from MenuStackListener interface:
        @Override
        public boolean valueChange(final int state, final int cursorIndex, final int prevValue, final int newValue) {
            // Reports true only for the settings screen; value changes on every other screen get
            // false.
            if (state == SCREEN_SETTINGS) {
                return true;
            }
            return false;
        }

        @Override
        public boolean confirmKey(final int state, final int cursorIndex) {
            // Choosing the race option pushes the ready node, and stateChange then sets the ready
            // flag. Quit only asks the parent to fade out; the state change happens later, in the
            // parent's update.
            if (state == SCREEN_MAIN) {
                switch (cursorIndex) {
                    case OPTION_RACE:
                        stack.pushMenu(SCREEN_READY);
                        break;
                    case OPTION_SHOP:
                        stack.pushMenu(SCREEN_SHOP);
                        break;
                    case OPTION_SETTINGS:
                        stack.pushMenu(SCREEN_SETTINGS);
                        break;
                    case OPTION_EXIT:
                        parent.backToMenu();
                        break;
                    default:
                        break;
                }

            } else if (state == SCREEN_SHOP) {
                //Tries to purchase an upgrade with the money available:
                purchase(cursorIndex);
            } else if (state == SCREEN_SETTINGS) {
                // The result of SettingsMenu.confirmKey is not used; confirmKey returns true on
                // every screen.
                settingsMenu.confirmKey();
            }
            return true;
        }

        @Override
        public boolean cancelKey(final int state, final int cursorIndex) {
            if (state == SCREEN_SETTINGS) {
                // On the settings screen the result comes from SettingsMenu.cancelKey; every other
                // screen returns true.
                return settingsMenu.cancelKey();
            }
            return true;
        }

        @Override
        public void stateChange(int prevState, int nextState) {
            // Leaving a node is handled before entering the next one: leaving settings unlocks the
            // other players and leaving the ready node clears the ready flag, before the entry
            // actions below run.
            if (prevState == SCREEN_SETTINGS) {
                parent.exitSettings();
                settingsMenu.exit();
            } else if (prevState == SCREEN_READY) {
                setReady(false);
            }

            if (nextState == SCREEN_MAIN) {
                stack.removeTail();
            } else if (nextState == SCREEN_READY) {
                setReady(true);
            } else if (nextState == SCREEN_SETTINGS) {
                // The other players are locked before the settings menu is entered.
                parent.enterSettings(playerId);
                settingsMenu.enter();
            }
        }

        //Builds the menus:
        public void buildMenus(int playerId, int numberOfPlayers) {
            stack = new MenuStack();
            // Integer slice of the 480-wide screen. For example, with 3 players the slice is 160,
            // so player 1 is centred at 160 + 80 = 240.
            final int sliceSize = 480 / numberOfPlayers;
            final int centerX = sliceSize * playerId + sliceSize / 2;
            MenuModel m = new MenuModel().addEntry("Next Race").addEntry("Parts Shop").addEntry("Settings").addEntry("Quit");
            m.setWrap(false, false);
            MenuView v = new MenuView(m, centerX, 134, FONT, 16, 1);
            stack.addMenu(SCREEN_MAIN, m, v);

            //Shop menu:
            m = new MenuModel();
            buildShopMenu(playerId, m);
            // The shop uses a tabbed view, shifted 48 left of the slice centre.
            v = new MenuViewTab(m, centerX - 48, 99, FONT, 20, 96, 0);
            stack.addMenu(SCREEN_SHOP, m, v);

            //Ready screen:
            m = new MenuModel();
            // The ready screen has no entries; its view supplies only the position and visibility
            // used by drawReadySign.
            v = new MenuView(m, centerX, 135, FONT, 16, 1);
            stack.addMenu(SCREEN_READY, m, v);

            //Settings screen:
            settingsMenu = new SettingsMenu();
            stack.addMenu(SCREEN_SETTINGS, settingsMenu.getModel(), settingsMenu.getView());

            // The stack is rooted at the main screen and wired to this listener before setState;
            // the menu then starts active.
            stack.setRoot(SCREEN_MAIN);
            stack.setListener(this);
            stack.setState();
            active = true;
        }

        private void buildShopMenu(final int playerId, MenuModel m) {

            // Prices are read fresh on each build; a price of zero or less is shown as "-".
            final int enginePrice = info.getUpgradePrice(playerId, GameData.SPEC_ENGINE);
            final int gearboxPrice = info.getUpgradePrice(playerId, GameData.SPEC_GEARBOX);
            final int tiresPrice = info.getUpgradePrice(playerId, GameData.SPEC_TIRES);

            //Available items and their prices:
            m.clear();
            // Entry order must match OPTION_ENGINE, OPTION_GEARBOX and OPTION_TIRES.
            m.addEntry("Engine", new String[]{(enginePrice > 0 ? "$" + enginePrice : "-")});
            m.addEntry("Gearbox", new String[]{(gearboxPrice > 0 ? "$" + gearboxPrice : "-")});
            m.addEntry("Tires", new String[]{(tiresPrice > 0 ? "$" + tiresPrice : "-")});
        }

        //Player purchases an upgrade from the menu:
        private void purchase(int option) {
            int item;
            switch (option) {
                case OPTION_ENGINE:
                    item = GameData.SPEC_ENGINE;
                    break;
                case OPTION_GEARBOX:
                    item = GameData.SPEC_GEARBOX;
                    break;
                case OPTION_TIRES:
                    item = GameData.SPEC_TIRES;
                    break;
                default:
                    item = -1;
                    break;
            }
            final int price = info.getUpgradePrice(playerId, item);
            // A purchase needs a positive price and enough money; an exact amount is allowed. For
            // example, with 500 in cash and a price of 300, the player keeps 200 and the spec is
            // upgraded.
            if (price > 0 && info.getMoney(playerId) >= price) {
                info.changeMoney(playerId, -price);
                info.upgrade(playerId, item);
                SoundPlayer.playSound(0, 1.0f, true);
                // Rebuilding clears the model, so the cursor index is saved first and restored
                // afterwards, keeping the cursor on the item just bought while the new prices are
                // shown.
                final int index = stack.getModel(SCREEN_SHOP).getIndex();
                buildShopMenu(playerId, stack.getModel(SCREEN_SHOP));
                stack.getModel(SCREEN_SHOP).setIndex(index);
            } else {
                // A failed purchase only plays a different sound; money and specs are unchanged.
                SoundPlayer.playSound(3);
            }
        }

        /**
         * Returns the shop cursor index only while the shop is the current node and the selected
         * item can still be bought, and -1 otherwise; drawCarSpecs uses the result as a spec row.
         */
        public int highlightBar() {
            if (stack.getCurrentNode() == SCREEN_SHOP) {
                int item;
                switch (stack.getModel(SCREEN_SHOP).getIndex()) {
                    case OPTION_ENGINE:
                        item = GameData.SPEC_ENGINE;
                        break;
                    case OPTION_GEARBOX:
                        item = GameData.SPEC_GEARBOX;
                        break;
                    case OPTION_TIRES:
                        item = GameData.SPEC_TIRES;
                        break;
                    default:
                        item = -1;
                        break;
                }
                if (info.getUpgradePrice(playerId, item) > 0) {
                    return stack.getModel(SCREEN_SHOP).getIndex();
                }
            }
            return -1;
        }

        public void setReady(boolean ready) {
            this.ready = ready;
        }

        public void setActive(boolean active) {
            // Only the view of the current node is hidden or shown; the other nodes keep their
            // visibility.
            stack.getView(stack.getCurrentNode()).setVisible(active);
            this.active = active;
        }

        public boolean isActive() {
            return active;
        }

        public boolean isReady() {
            return ready;
        }

        public MenuStack getStack() {
            return stack;
        }
    }

    public GS_RacePrep(GameData info) {
        this.info = info;
        // The player count is fixed here. singlePlayer is true for any count below 2, and each
        // player's input device is read once.
        numberOfPlayers = info.getNumberOfPlayers();
        singlePlayer = numberOfPlayers < 2;
        inputDevices = new int[numberOfPlayers];
        for (int i = 0; i < inputDevices.length; ++i) {
            inputDevices[i] = info.getPlayerInputDevice(i);
        }
    }

    //Inherited from GameState:
    @Override
    public void initialize() {
        //Changes to the next stage if there are more races in the queue:
        boolean skipScreen = true;
        // Modes other than Grand Prix never show this screen: they run the next queued race or,
        // with an empty queue, save and return to the main menu. skipScreen stays true on those
        // paths, so music and curtains are left alone.
        if (info.gameModeIs(GameData.MODE_GRANDPRIX) == false) {
            if (info.getTrackQueueSize() > 0) {
                startRace();
            } else {
                info.save();
                Game.setState(new GS_MainMenu(info.getFilename()));
            }
        } else {
            if (info.getTrackQueueSize() > 0) {
                final String fn = info.getFilename();
                // Grand Prix data is reloaded from its file, switched to mode 4 and saved again
                // before the menus are built, so everything below uses the reloaded object.
                info = GameData.load(fn);
                info.setGameMode(4);
                info.save();
                menuSetup();
                bg = new Background(480, 270);
                bg.addView(1);
                // peekTrack reads the next track without removing it; the background and track
                // name both come from that track.
                bg.set(0, TrackLoader.getBackground(info.peekTrack()));
                bg.setNext(0, null);
                cupName = Globals.CUP_NAMES[info.getGrandPrixId()];
                trackName = TrackLoader.getTrackName(info.peekTrack());
                skipScreen = false;
            } else {
                // With no tracks left, the queue is cleared and the cup results take over.
                info.clearTrackQueue();
                Game.setState(new GS_CupResults(info));
            }
        }
        if (skipScreen == false) {
            // Music restarts and the curtains open only when this screen is actually shown.
            MusicPlayer.reset();
            MusicPlayer.addToList(MusicPlayer.SONG_VAPOR_MENU);
            MusicPlayer.play();
            Curtains.open();
        }

    }

    //Starts the next race in the queue:
    private void startRace() {
        // popTrack removes the track from the queue, so each call consumes one race.
        final int track = info.popTrack();
        //Bit 0x10000 marks a reversed track:
        final boolean reverse = (track & Globals.REVERSE_FLAG) != 0;
        // Masking out the flag leaves the plain track id; a queued value with the flag set yields
        // the same id with reverse set to true.
        final int trackId = track & ~Globals.REVERSE_FLAG;
        Game.setState(new GS_Racing(trackId, info, reverse));
    }

    //Load the assets and prepare the menus:
    private void menuSetup() {
        // The menu asset pack is loaded before any menu is built.
        Assets.load(Assets.Pack.MENU);
        // moneyDisplay starts at zero, so each player's money counts up from zero when the screen
        // opens.
        menus = new PrepMenu[numberOfPlayers];
        moneyDisplay = new int[numberOfPlayers];

        for (int i = 0; i < numberOfPlayers; ++i) {
            menus[i] = new PrepMenu(i, this, info);
            menus[i].buildMenus(i, numberOfPlayers);
        }

        //Build the confirmation screen:
        final MenuModel confirm = new MenuModel();
        // The confirmation view sits at the screen centre (240, 135) over an empty model.
        confirmView = new MenuView(confirm, 240.0f, 135.0f, FONT, 16, 1);
    }

    //Lock the other players when one player enters the settings menu:
    public void enterSettings(int playerId) {
        // Every other player's menu is hidden on its current node and stops taking input.
        for (int i = 0; i < numberOfPlayers; ++i) {
            if (i != playerId) {
                menus[i].setActive(false);
            }
        }
    }

    //Exit the lock:
    public void exitSettings() {
        for (int i = 0; i < numberOfPlayers; ++i) {
            // Every inactive menu is reactivated, which covers all the menus locked by
            // enterSettings.
            if (menus[i].isActive() == false) {
                menus[i].setActive(true);
            }
        }
    }

    /*
     * This method is called to determine which action should be taken
     * for the given input.
     */
    @Override
    public void handleInput(final int input) {
        // A pending transition blocks all input, including the menus.
        if (nextScreen != 0) {
            return;
        }
        // Input reaches getInputEvents only once confirmation is allowed; before that, a frame
        // with input 0 unlocks it. The menus below still get input in the same frame, so a player
        // can back out of the ready node.
        if (inConfirmScreen && allowConfirm) {
            getInputEvents(input);
        } else if (inConfirmScreen && input == 0) {
            allowConfirm = true;
        }
        // Single player uses the input passed in; multiplayer ignores it and polls each player's
        // own device.
        if (singlePlayer) {
            menus[0].handleInput(input);
        } else {
            for (int i = 0; i < numberOfPlayers; ++i) {
                menus[i].handleInput(Game.getControls().poll(inputDevices[i]));
            }
        }
    }

    /*
     * This method is called for each input event. The arguments tell
     * the key involved, and if it was pressed or released.
     */
    @Override
    protected void inputEvent(final int key, final boolean isActivating) {
        if (inConfirmScreen && allowConfirm && isActivating) {
            // Only an activating event for key 1 confirms, and only after the confirmation screen
            // has been unlocked.
            if (key == 1) {
                //fade out and change to racing state:
                nextScreen = GO_TO_RACE;
                MusicPlayer.fadeOut();
                SoundPlayer.playSound(0);
                Curtains.close();
            }
        }
    }

    /*
     * It updates the logic of this GameState.
     * 
     * @param dt time since the last update.
     */
    @Override
    public void update(float dt) {
        // The background view updates with zero movement on every axis.
        bg.updateView(0, dt, 0.0f, 0.0f, 0.0f);

        boolean everyoneIsReady = true;
        for (int i = 0; i < numberOfPlayers; ++i) {
            menus[i].update(dt);
            if (menus[i].isReady() == false) {
                everyoneIsReady = false;
            }

            //Update the players' cash:
            if (Curtains.isClosed() == false && info.getMoney(i) != moneyDisplay[i]) {
                int delta = 1;
                final int difference = Math.abs(info.getMoney(i) - moneyDisplay[i]);
                while (delta * 10 < difference) {
                    delta *= 10;
                }
                moneyDisplay[i] += delta * (info.getMoney(i) < moneyDisplay[i] ? -1 : 1);
            }
        }
        // The flag toggles only on a change. Entering the confirmation resets allowConfirm, and
        // the confirmation view's visibility follows the flag.
        if (everyoneIsReady != inConfirmScreen) {
            inConfirmScreen = !inConfirmScreen;
            if (inConfirmScreen) {
                allowConfirm = false;
            }
            confirmView.setVisible(inConfirmScreen);
        }

        //Update the confirmation screen:
        confirmView.update(dt);

        // A pending transition runs only once the curtains are fully closed, so the fade started
        // by inputEvent or backToMenu finishes first.
        if (Curtains.isClosed() && nextScreen != 0) {
            if (nextScreen == GO_TO_RACE) {
                startRace();
            } else if (nextScreen == BACK_TO_MENU) {
                //Returns to the main menu:
                Game.setState(new GS_MainMenu(info.getFilename()));
            }
        }
    }

    public void backToMenu() {
        // The request is only recorded here, with music fading and curtains closing; update
        // performs it later.
        nextScreen = BACK_TO_MENU;
        MusicPlayer.fadeOut();
        Curtains.close();
    }

    //Shortcut for the horizontal center of each player's viewing panel.
    private float getCenterX(int playerIndex) {
        // Same slicing as buildMenus but with a float half-slice. For example, with 2 players the
        // slice is 240, so the centres are 120 and 360.
        final int sliceSize = 480 / numberOfPlayers;
        return sliceSize * playerIndex + sliceSize / 2.0f;
    }

    //Draw this player's image and name:
    private void drawPlayerPortrait(int playerIndex, float refY, float lerp) {
        final int portraitSize = 64;
        final float refX = getCenterX(playerIndex);
        final int character = info.getPlayerCharacter(playerIndex);

        // Portraits and names are drawn only in multiplayer.
        if (singlePlayer == false) {
            TextDraw.draw("Player " + (playerIndex + 1), refX, refY + portraitSize / 2 + 4, 1, MenuView.PALETTE[3], lerp, 1, 1, 4, false);
            //Draw the character's name:
            TextDraw.draw(Characters.get(character).name, refX, refY - (portraitSize / 2 + 4), 0, -1, lerp, 1, 1, 2, false);
            //Draw the character's mugshot:
            Canvas.setColor(Canvas.rgba8888(-1, Math.max(0, Math.min(1, lerp))));
            // The portrait's height scales with lerp around refY while its width stays 64.
            Canvas.draw(Assets.characters[character], refX - portraitSize / 2.0f, refY - (portraitSize * lerp / 2.0f), portraitSize, portraitSize * lerp);
            Canvas.setColor(-1);
        }
    }

    private void drawCarBubble(int playerIndex, float refY, float lerp) {
        final float refX = getCenterX(playerIndex);
        final int circleSize = 96;
        final int carWidth = 128;
        final int carHeight = carWidth / 2;

        // Car model and colour are read at playerIndex + 1, the same offset the season queries
        // use, while portraits and specs use playerIndex directly.
        final int carModel = info.getCarModel(playerIndex + 1);
        final int carColor = info.getCarColor(playerIndex + 1);
        // Each of the 16 turntable frames shows for 8 game frames, so a full turn takes 128
        // frames.
        final int carFrame = (Game.getFrameCount() / 8) % 16;

        //Draw the bubble behind the rotating car:
        drawCircle(BUBBLE_COLOR, refX - (circleSize * lerp / 2.0f), refY - (circleSize * lerp / 2.0f), circleSize * lerp);
        // The alpha is clamped to the range 0 to 1 before tinting the car sprite.
        Canvas.setColor(Canvas.rgba8888(-1, Math.max(0, Math.min(1, lerp))));
        Canvas.draw(Assets.turntables[carModel][carColor][carFrame], refX - (carWidth * lerp / 2.0f), refY - (carHeight / 2.0f), carWidth * lerp, carHeight);
        Canvas.setColor(-1);
    }

    //Draw this player's car specifications:
    private void drawCarSpecs(int playerIndex, float refY, float lerp) {
        //Car specification bars:
        final int c1 = MenuView.PALETTE[2];
        final int c2 = MenuView.PALETTE[3];
        final int c3 = UniversalHUD.PALETTE[2];
        final float refX = getCenterX(playerIndex);
        //Width of the specs bars:
        final int barsWidth = 32;
        //Height of each spec category.
        final int lineHeight = 16;
        final int boxWidth = 96;
        final int boxHeight = 56;

        //Background box:
        drawRectangle(BUBBLE_COLOR, refX - (boxWidth / 2.0f), refY - lineHeight - (boxHeight / 2.0f) * lerp, boxWidth, boxHeight * lerp);
        // The highlight flashes on for 4 frames and off for 4. It is drawn before the normal bar,
        // in that row, at spec + 1, so the part past the current bar previews the upgrade; for
        // example, a spec of 4 shows a highlight at 0.5 behind a bar at 0.4.
        final int highlight = menus[playerIndex].highlightBar();
        if (highlight >= 0 && Game.getFrameCount() / 4 % 2 == 0) {
            drawBar("", (info.getPlayerCarSpecs(playerIndex, highlight) + 1) / 10.0, c3, c3, lerp, refX - boxWidth / 2.0f + 2.0f, refY - lineHeight * highlight, barsWidth, 8.0f);
        }
        //Car specifications:
        drawBar("Top Speed", (info.getPlayerCarSpecs(playerIndex, 0)) / 10.0, c1, c2, lerp, refX - boxWidth / 2.0f + 4.0f, refY, barsWidth, 8.0f);
        drawBar("Accel.", (info.getPlayerCarSpecs(playerIndex, 1)) / 10.0, c1, c2, lerp, refX - boxWidth / 2.0f + 4.0f, refY - lineHeight, barsWidth, 8.0f);
        drawBar("Handling", (info.getPlayerCarSpecs(playerIndex, 2)) / 10.0, c1, c2, lerp, refX - boxWidth / 2.0f + 4.0f, refY - lineHeight * 2, barsWidth, 8.0f);
    }

    private void drawCarInfo(int playerIndex, float lerp) {
        drawCarBubble(playerIndex, 217.0f, lerp);
        drawCarSpecs(playerIndex, 151.0f, lerp);
        drawMoney(playerIndex, lerp);
    }

    //Displays some informaton about the next race:
    private void drawRaceInfo(float lerp) {
        // The race info is skipped while the confirmation view is fully hidden.
        if (lerp <= 0) {
            return;
        }

        // The track name's colour pulses with the absolute value of sin(frames / 16).
        final int color = Canvas.lerpColor(MenuView.PALETTE[2], MenuView.PALETTE[3], (float) Math.abs(Math.sin(Game.getFrameCount() / 16.0f)));
        GS_MainMenu.drawZigZag(-1726802996, lerp);
        // The race number is stored from zero and shown from 1.
        TextDraw.draw(cupName + ": Act " + (info.getRaceNumber() + 1), 16, 254, 1, -1, Tween.bounceOut(0, 1, lerp), 1, 8, 2, false);
        TextDraw.draw(trackName, 16, 244, 2, color, 1, Tween.bounceOut(0, 1, lerp), 8, 2, false);
        TextDraw.draw("Difficulty: " + Globals.DIFFICULTY_NAMES[info.getGameDifficulty()], 16, 226, 1, -1, Tween.bounceOut(0, 1, lerp), 1, 8, 2, false);
    }

    //Draws the ranking information:
    private void drawSeasonInfo(int playerIndex, float refY, float lerp) {
        //The player's rank, score and grid position:
        final int sp = info.getSeasonPosition(playerIndex + 1) + 1;
        final int sc = info.getRacerScore(playerIndex + 1);
        final int gp = info.getGridPosition(playerIndex + 1) + 1;

        TextDraw.draw(sc + "pts (" + sp + FormatUtils.getOrdinal(sp) + ")"
                + "\nGrid Position: " + gp + FormatUtils.getOrdinal(gp),
                getCenterX(playerIndex), refY, 1, -1, 1, Tween.bounceOut(0, 1, lerp), 1, 1, false);
    }

    /*
     * Draws the money, displaying its numerical value and the
     * rectangle box that sits below it.
     * 
     * @param playerIndex the index of the player viewing panel to draw the money.
     * @param lerp the visibility percentage of the money sign.
     */
    private void drawMoney(int playerIndex, float lerp) {
        //Rectangle:
        final int sliceSize = 480 / numberOfPlayers;
        final float centerX = sliceSize * playerIndex + sliceSize / 2.0f;

        final int width = 96;
        final int height = 16;
        // The box is centred at y = 32 (24 + 16 / 2) and grows outward from that centre with lerp.
        drawRectangle(BUBBLE_COLOR, centerX - width / 2, 24 + height / 2 - (height * lerp / 2.0f), width, height * lerp);

        //Money:
        final String delta = String.format("%,d", moneyDisplay[playerIndex]);
        TextDraw.draw("$" + delta + ".00", centerX, 24 + height / 2, 0, -1, 1, lerp, 1, 1, false);
    }

    /*
     * Draws a filled rectangle with its dimensions informed by the arguments.
     * 
     * @param color the rectangle's fill color.
     * @param x the leftmost element's position on the X-axis.
     * @param y the bottom element's position on the Y-axis.
     * @param width the rectangle's total horizontal space occupied.
     * @param height the rectangle's total vertical space occupied.
     */
    private static void drawRectangle(int color, float x, float y, float width, float height) {
        Canvas.setColor(color);
        // The blank texture is stretched over the rectangle and tinted, then the colour is reset.
        Canvas.draw(Assets.blank, x, y, width, height);
        Canvas.setColor(-1);
    }

    //Draws a circle graphic:
    private static void drawCircle(int color, float x, float y, float size) {
        Canvas.setColor(color);
        // The circle texture is drawn at size by size from the given corner, then the tint is
        // reset.
        Canvas.draw(Assets.menu_circle, x, y, size, size);
        Canvas.setColor(-1);
    }

    /*
     * Draws a labeled bar whose length follows the given value.
     * 
     * @param label small piece of text drawn next to the bar.
     * @param value the fill percentage of the bar.
     * @param c1 the bar's color at the lowest value.
     * @param c2 the bar's color at the highest value.
     * @param lerp the visibility percentage of the bar.
     * @param x the leftmost element's position on the X-axis.
     * @param y the element's position on the Y-axis.
     * @param width the bar's maximum width.
     * @param height the bar's height.
     */
    private void drawBar(String label, double value, int c1, int c2, float lerp, float x, float y, float width, float height) {
        if (lerp <= 0) {
            return;
        }

        //Text description:
        final int f = 1;
        final int tabWidth = 90;

        //Bar:
        final float barWidth = (float) (Math.max(0.075, value) * width);
        TextDraw.draw(label, x, y, f, -1, 1, lerp, 8, 1, false);
        // The left edge is x + 90 minus the full bar width, so every bar ends at the same point
        // when fully shown; lerp shrinks only the drawn width. Positions are truncated to whole
        // pixels.
        drawRectangle(Canvas.lerpColor(c1, c2, value), (int) x + tabWidth - (int) barWidth, y - (height / 2.0f), (int) (barWidth) * lerp, height);
    }

    /*
     * Draws the graphics of this state.
     * 
     * @param alpha the interpolation factor for elements with uneven frame cycles.
     */
    @Override
    public void draw(float alpha) {
        //Draw the background:
        bg.draw(alpha, 0, 0.0f);

        //Draw the dashboard:
        Canvas.setShader(Canvas.ShaderType.VHS);
        Canvas.draw(Assets.dashboard, 0, 0);
        Canvas.resetToGlobalShader();

        // The race info fades in and out with the confirmation view.
        drawRaceInfo(confirmView.getLerp(alpha));

        //Draw the views for each player:
        for (int i = 0; i < numberOfPlayers; ++i) {
            final MenuStack s = menus[i].getStack();
            //Draw character image and name:
            if (s.getView(SCREEN_MAIN).getLerp(alpha) > 0) {
                drawPlayerPortrait(i, 209, menus[i].getStack().getView(SCREEN_MAIN).getVisualLerp(alpha));
            }
            if (s.getView(SCREEN_SHOP).getLerp(alpha) > 0) {
                drawCarInfo(i, menus[i].getStack().getView(SCREEN_SHOP).getVisualLerp(alpha));
            }

            // The single-player confirmation shows the car, specs, season standing and money;
            // multiplayer shows the car, portrait and season standing in each slice.
            if (confirmView.getLerp(alpha) > 0) {
                final float lerp = confirmView.getLerp(alpha);
                if (singlePlayer) {
                    drawCarBubble(i, 199, lerp);
                    drawCarSpecs(i, 135, lerp);
                    drawSeasonInfo(i, 67, lerp);
                    drawMoney(i, lerp);
                } else {
                    drawCarBubble(i, 95, lerp);
                    drawPlayerPortrait(i, 167, lerp);
                    drawSeasonInfo(i, 35, lerp);
                }
            }

            //The menu:
            menus[i].draw(alpha);
        }

        // The button prompts are drawn on every frame, above everything else.
        GS_MainMenu.drawButtonPrompts("Confirm", "Back", false, false);
    }

    public boolean isSinglePlayer() {
        // PrepMenu reads this to decide whether to draw the ready sign.
        return singlePlayer;
    }

    public boolean isInConfirmScreen() {
        // PrepMenu reads this to hide its ready view while the confirmation is shown.
        return inConfirmScreen;
    }

    //Inherited from GameState:
    @Override
    public void dispose() {

    }
}
