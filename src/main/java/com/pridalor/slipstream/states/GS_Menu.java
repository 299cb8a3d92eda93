/*
 * Runs the title menu screen: a main menu, a settings panel, and a car and difficulty picker that
 * starts an arcade race. Each menu has a MenuModel for its entries and cursor and a view that
 * animates in and out, and setState decides which view is shown and which model the shared
 * MenuControl drives. Key presses go through inputEvent to confirmKey or cancelKey, which change
 * the sub-state or write Settings. Choosing a difficulty closes the curtains, and update switches
 * to GS_ArcadeMode only once they are fully closed. draw interpolates a scrolling timeline and
 * layers each view's panel, title and contents by its animated size.
 */
package com.pridalor.slipstream.states;

import com.pridalor.slipstream.core.Assets;
import com.pridalor.slipstream.core.Canvas;
import com.pridalor.slipstream.core.GameState;
import com.pridalor.slipstream.core.Settings;
import com.pridalor.slipstream.core.Tween;
import com.pridalor.slipstream.utils.Curtains;
import com.pridalor.slipstream.utils.GameText;
import com.pridalor.slipstream.utils.audio.MusicPlayer;
import com.pridalor.slipstream.utils.audio.SoundPlayer;
import com.pridalor.slipstream.utils.menu.BasicMenuView;
import com.pridalor.slipstream.utils.menu.MenuControl;
import com.pridalor.slipstream.utils.menu.MenuModel;
import com.pridalor.slipstream.utils.menu.OptionsMenuView;
import com.pridalor.slipstream.utils.menu.SlideMenuView;
import com.badlogic.gdx.graphics.Color;

public class GS_Menu extends GameState {

    /**
     * Cursor positions of the main menu entries, in the order they are added in initialize (ARCADE
     * MODE 0, SETTINGS 1, QUIT 2).
     */
    private static final int MENU_ARCADE = 0, MENU_RACE = -1, MENU_STORY = -1, MENU_CUSTOM = -1, MENU_SETTINGS = 1, MENU_QUIT = 2;
    /**
     * Each index is both the row of an entry in settingsMenu and the key used with Settings.get
     * and Settings.set, so the entry order in initialize must stay in step with these numbers.
     */
    private static final int SETTINGS_FULLSCREEN = 0, SETTINGS_WINDOW = 1, SETTINGS_VHS = 2, SETTINGS_MUSIC = 3, SETTINGS_SOUND = 4, SETTINGS_UNITS = 5, SETTINGS_INSTRUCTIONS = 6, SETTINGS_APPLY = 7, SETTINGS_BACK = 8;
    /**
     * Y position of every screen title, which is drawn top-aligned at this height.
     */
    private static final float TITLE_HEIGHT = 352;

    /**
     * Which menu is active; only setState changes it, so visibility and the MenuControl target
     * stay in step.
     */
    private enum SubState { MAIN, SETTINGS, ROUTE_SELECT, CAR_SELECT, DIFFICULTY }

    private SubState state;
    private MenuModel mainMenu, settingsMenu, routeMenu, carMenu, difficultyMenu;
    private MenuControl menuControl;
    private SlideMenuView mainView;
    private OptionsMenuView settingsView;
    private BasicMenuView routeView, carView, difficultyView;

    /**
     * timeline advances 32 units per second and prevTimeline keeps the previous step so draw can
     * interpolate; car_cursor_t is an eased copy of the car menu cursor that drives the wheel's
     * rotation.
     */
    private float timeline, prevTimeline, car_cursor_t;
    /**
     * allowDecisions blocks confirms until the curtains have begun opening; startGame, once set,
     * ignores all further input and triggers the switch to the race when the curtains close.
     */
    private boolean allowDecisions, startGame;
    /**
     * Choices handed to GS_ArcadeMode; -1 until the matching confirm sets them.
     */
    private int route = -1, car = -1, difficulty = -1;

    @Override
    public void initialize() {

        Assets.load_MenuScreen();

        mainMenu = new MenuModel()
                .addEntry("ARCADE MODE")
                .addEntry("SETTINGS")
                .addEntry("QUIT");
        mainMenu.setWrap(true, false);
        mainView = new SlideMenuView(mainMenu, 0, 256, 32);
        mainView.setFont(1);
        mainView.setFontScale(2);

        // Entries take a label, a start value from Settings, a count of values and optional value
        // names; the volume rows have 11 steps (0 to 10), and the Apply and Back rows with count 0
        // act as buttons.
        settingsMenu = new MenuModel()
                .addEntry("Fullscreen", Settings.get(SETTINGS_FULLSCREEN), 2, new String[] {"OFF", "ON"})
                .addEntry("Window Size", Settings.get(SETTINGS_WINDOW), 3, new String[] {"640x360", "1280x720", "1920x1080"})
                .addEntry("VHS Mode", Settings.get(SETTINGS_VHS), 3, new String[] {"OFF", "TYPE 1", "TYPE 2"})
                .addEntry("Music Volume", Settings.get(SETTINGS_MUSIC), 11)
                .addEntry("Sound Volume", Settings.get(SETTINGS_SOUND), 11)
                .addEntry("Units", Settings.get(SETTINGS_UNITS),2 , new String[] {"Metric (Km/h)", "Imperial (MPH)"})
                .addEntry("Show Instructions", Settings.get(SETTINGS_INSTRUCTIONS),2 , new String[] {"OFF", "ON"})
                .addEntry("Apply Graphics Settings", 0, 0)
                .addEntry("Back", 0, 0);

        settingsView = new OptionsMenuView(settingsMenu, 320, 296, 32, 160);
        settingsView.setFont(1);
        settingsView.setFontScale(2);

        routeMenu = new MenuModel()
                .addEntry("Westbound")
                .addEntry("Eastbound");
        routeMenu.setWrap(false, false);
        routeView = new BasicMenuView(routeMenu, 0, 0, 16);

        carMenu = new MenuModel();
        // One entry per car in Assets.CARS, so the cursor index also picks the car's turntable
        // frames in drawCarWheel.
        for(int i = 0; i < Assets.CARS.length; i++)
            carMenu.addEntry(Assets.CARS[i]);
        carMenu.setWrap(true, false);
        carView = new BasicMenuView(carMenu, 0, 0, 16);

        difficultyMenu = new MenuModel()
                .addEntry("Easy")
                .addEntry("Normal")
                .addEntry("Hard");
        difficultyView = new BasicMenuView(difficultyMenu, 320, 220, 32);
        difficultyView.setFont(1);
        difficultyView.setFontScale(2);

        // No target yet; setState below points it at the main menu.
        menuControl = new MenuControl(null);

        // Clears whatever was queued before and starts the menu song.
        MusicPlayer.stop();
        MusicPlayer.clearPlaylist();
        MusicPlayer.addToList(MusicPlayer.Songs.MENU);
        MusicPlayer.play();

        startGame = false;
        allowDecisions = false;
        // state is still null here, so setState hides nothing and only activates the main menu.
        setState(SubState.MAIN);
        Curtains.open();

    }

    private void setState(SubState ns) {

        // Re-entering the current state would reset its cursor and values, so it is skipped.
        if(state == ns) return;

        //Deactivate state
        if(state == SubState.MAIN) mainView.setVisible(false);
        else if(state == SubState.SETTINGS) settingsView.setVisible(false);
        else if (state == SubState.ROUTE_SELECT) routeView.setVisible(false);
        else if (state == SubState.CAR_SELECT) carView.setVisible(false);
        else if (state == SubState.DIFFICULTY) difficultyView.setVisible(false);

        //Activate new state
        if(ns == SubState.MAIN) {
            mainView.setVisible(true);
            menuControl.setTarget(mainMenu);
            menuControl.setHorizontal(false);
        }
        else if(ns == SubState.SETTINGS) {
            // Reloads values from Settings first, so graphics edits left without Apply are dropped
            // on the next visit.
            loadSettings();
            settingsView.setVisible(true);
            menuControl.setTarget(settingsMenu);
            menuControl.setHorizontal(false);
        }
        else if(ns == SubState.ROUTE_SELECT){
            routeView.setVisible(true);
            menuControl.setTarget(routeMenu);
            menuControl.setHorizontal(true);
        }
        else if(ns == SubState.CAR_SELECT){
            carView.setVisible(true);
            menuControl.setTarget(carMenu);
            menuControl.setHorizontal(true);
        }
        else if(ns == SubState.DIFFICULTY){
            difficultyView.setVisible(true);
            menuControl.setTarget(difficultyMenu);
            menuControl.setHorizontal(false);
            // Starts on "Normal" each time the difficulty menu opens.
            difficultyMenu.setCursor(1);
        }

        state = ns;

    }

    @Override
    public void handleInput(int input) {
        getInputEvents(input);
    }

    @Override
    protected void inputEvent(int key, boolean pressed) {
        // Key releases are ignored, and so is every key after the race has been chosen.
        if(!pressed || startGame) return;
        int p = menuControl.keyPress(key);
        // Audio, units and instructions are copied to Settings after every key in the settings
        // menu, so they take effect at once; graphics values wait for Apply.
        if(state == SubState.SETTINGS)
            setSettings();
        // 1 = confirm, 2 = cancel
        if(p == 1)
            confirmKey(state, this.menuControl.getTarget().getCursor());
        else if(p == 2)
            cancelKey(state, this.menuControl.getTarget().getCursor());
    }


    @Override
    public void update(float dt) {

        // Keeps the previous timeline for interpolation in draw before advancing it.
        prevTimeline = timeline;
        timeline += dt * 32;
        // Moves 7.5% of the remaining gap per update, so a jump of one car covers 0.075 on the
        // first frame and eases in after that; the rate is per call, not per second.
        car_cursor_t += (carMenu.getFreeCursor() - car_cursor_t) * 0.075f;

        // Every view is updated, hidden or not, so closing views can finish shrinking while the
        // next opens.
        mainView.update(dt);
        settingsView.update(dt);
        routeView.update(dt);
        carView.update(dt);
        difficultyView.update(dt);

        if(!allowDecisions && !Curtains.isClosed()) allowDecisions = true;

        // Waiting for the curtains to close hides the state change behind them.
        if (startGame && Curtains.isClosed())
            game.setState(new GS_ArcadeMode(route, car, difficulty));

    }

    @Override
    public void draw(float alpha) {

        // Blends the last two timeline values by alpha so scrolling is smooth between fixed
        // updates.
        float t = Tween.linear(prevTimeline, timeline, alpha);

        //Draw background
        drawBackground(t, alpha);

        //Route select
        if(routeView.getSize(alpha) > 0) {

            int offset = 192;
            // f eases from 0 to 1 as the view opens and scales the compass, text, offsets and fade
            // together.
            float f = (float) Tween.quadOut(0, 1, routeView.getSize(alpha));
            int c = Color.rgba8888(1, 1, 1, f);
            canvas.setColor(c);
            canvas.drawRotScaled(Assets.compass,
                    320 - (Assets.compass.getWidth() / 2 * f),
                    180 - (Assets.compass.getHeight() / 2 * f),
                    f, (-360 + (360 * f)));
            // Toggles every 3 frames, so the highlight blinks on for 3 frames and off for 3.
            if(game.getFrameCount() / 3 % 2 == 0){
                canvas.setColor(routeMenu.getCursor() == 0 ? 0xFF99 : 0xFF000099);
                float cw =  128 * f;
                float ch = 64 * f;
                // Centres the box on the chosen label: with cursor 0 and f = 1, xx = 320 - 192 -
                // 64 = 64.
                float xx = 320 + (offset * f * (routeMenu.getCursor() == 0 ? -1 : 1)) - cw / 2;
                float yy = 180 - ch / 2;
                canvas.draw(Assets.blank, xx, yy, cw, ch);
                canvas.setColor(-1);
            }
            GameText.draw("SELECT ROUTE", 320, TITLE_HEIGHT, 1, 2 * f, 2, c, GameText.TextAlign.CENTER, GameText.TextAlign.TOP, false);
            GameText.draw(routeMenu.getLabel(0), 320 - offset * f, 180, 1, 2 * f, 3, c, GameText.TextAlign.CENTER, GameText.TextAlign.CENTER, false);
            GameText.draw(routeMenu.getLabel(1), 320 + offset * f, 180, 1, 2 * f, 3, c, GameText.TextAlign.CENTER, GameText.TextAlign.CENTER, false);
            canvas.setColor(-1);

        }

        //Car select
        if(carView.getSize(alpha) > 0){

            float f = (float) Tween.quadOut(0, 1, carView.getSize(alpha));
            int c = Color.rgba8888(1, 1, 1, f);
            GameText.draw("SELECT CAR", 320, TITLE_HEIGHT, 1, 2 * f, 2, c, GameText.TextAlign.CENTER, GameText.TextAlign.TOP, false);
            drawCarWheel(alpha);

        }

        //Difficulty
        if(difficultyView.getSize(alpha) > 0){

            float f = (float) Tween.quadOut(0, 1, difficultyView.getSize(alpha));
            int c = Color.rgba8888(1, 1, 1, f);
            GameText.draw("SELECT DIFFICULTY", 320, TITLE_HEIGHT, 1, 2 * f, 2, c, GameText.TextAlign.CENTER, GameText.TextAlign.TOP, false);

        }

        // Settings and main menu are drawn after this view so they appear on top of it.
        difficultyView.draw(game.getFrameCount(), alpha);

        //Draw menus
        settingsView.draw(game.getFrameCount(), alpha);
        mainView.draw(game.getFrameCount(), alpha);

    }

    private void drawBackground(float t, float alpha) {

        // Each layer is drawn twice, one period apart, so the wrap from the modulo leaves no gap:
        // at t = 400 the background sits at y = 200 and y = -160.
        canvas.draw(Assets.menu_background, 0, t / 2 % 360);
        canvas.draw(Assets.menu_background, 0, t / 2 % 360 - 360);
        canvas.setColor(0x27226aff);
        canvas.draw(Assets.menu_waves, 0, -t % 360);
        canvas.draw(Assets.menu_waves, 0, -t % 360 + 360);
        canvas.setColor(0x111218ff);
        canvas.draw(Assets.menu_rects, -t % 640, 0);
        canvas.draw(Assets.menu_rects, -t % 640 + 640, 0);
        // The foreground is drawn as a flat silhouette in the set colour and scrolls at half the
        // speed of the rectangles.
        canvas.setShader(Canvas.ShaderType.SILHOUETTE);
        canvas.setColor(0x111218ff);
        canvas.draw(Assets.title_foreground, -t / 2 % 640, -64);
        canvas.draw(Assets.title_foreground, -t / 2 % 640 + 640, -64);
        canvas.resetShader();
        canvas.setColor(-1);

        if(settingsView.getSize(alpha) > 0) {
            float width = 360;
            // The panel grows vertically with a bounce as the settings view opens.
            float height = 320 * (float) Tween.bounceOut(0, 1, settingsView.getSize(alpha));
            canvas.setColor(0x111218cc);
            canvas.draw(Assets.blank, 320 - width / 2, 180 - height / 2, width, height);
        }

        if(difficultyView.getSize(alpha) > 0){

            float f = (float) Tween.quadOut(0, 1, difficultyView.getSize(alpha));
            canvas.setColor(0x111218ee);
            canvas.draw(Assets.blank, 320 - 64 * f, 116, 128 * f, 128);

        }

        if(carView.getSize(alpha) > 0){

            float f = (float) Tween.quadOut(0, 1, carView.getSize(alpha));
            canvas.setColor(0xbbbbbb99);
            canvas.draw(Assets.blank, 0, 8, 640, 196 * f);

        }

        if(routeView.getSize(alpha) > 0){

            float f = (float) Tween.quadOut(0, 1, routeView.getSize(alpha));
            canvas.setColor(0x111218dd);
            canvas.draw(Assets.blank, 0, 64, 640 * f, 232);

        }

        if(mainView.getSize(alpha) > 0){
            canvas.setColor(0x791313ee);
            // Slides the zigzag from x = -336 when the main view is closed to x = -176 when fully
            // open.
            canvas.draw(Assets.zigzag_left, -176 + (float) Tween.bounceOut(-160, 0, mainView.getSize(alpha)), 0);
        }

        GameText.draw("[X] Confirm    [C] Cancel", 628, 12, 1, 1, -1, GameText.TextAlign.RIGHT, GameText.TextAlign.BOTTOM, false);

        // Resets the colour so later draws don't inherit the last panel tint.
        canvas.setColor(-1);

    }

    private void confirmKey(SubState st, int cur) {
        // Ignores confirms while the curtains are still closed at startup.
        if(!allowDecisions) return;
        if(st == SubState.MAIN){
            if(cur == MENU_ARCADE) {
                // Arcade mode fixes the route to 0 and goes straight to car selection.
                route = 0;
                setState(SubState.CAR_SELECT);
            }
            else if(cur == MENU_SETTINGS) setState(SubState.SETTINGS);
            else if(cur == MENU_QUIT) game.quit();
        }
        else if (st == SubState.ROUTE_SELECT) {
            route = routeMenu.getCursor();
            setState(SubState.CAR_SELECT);
        }
        else if(st == SubState.CAR_SELECT){
            car = carMenu.getCursor();
            setState(SubState.DIFFICULTY);
        }
        else if(st == SubState.DIFFICULTY){

            difficulty = difficultyMenu.getCursor();
            // Only records the choices and starts the curtain close; update performs the state
            // change when it finishes.
            MusicPlayer.fadeOut();
            SoundPlayer.playSound(1);
            startGame = true;
            Curtains.close();
        }

        else if (st == SubState.SETTINGS) {
            // Graphics settings are written, saved and applied to the display and VHS shader only
            // here.
            if (cur == SETTINGS_APPLY) {
                Settings.set(SETTINGS_FULLSCREEN, settingsMenu.getValue(SETTINGS_FULLSCREEN));
                Settings.set(SETTINGS_WINDOW, settingsMenu.getValue(SETTINGS_WINDOW));
                Settings.set(SETTINGS_VHS, settingsMenu.getValue(SETTINGS_VHS));
                Settings.save();
                game.setDisplay();
                canvas.checkVhsMode();
            } else if (cur == SETTINGS_BACK) {
                // The other settings were already copied to Settings during input, so saving is
                // enough.
                Settings.save();
                setState(SubState.MAIN);
            }
        }
    }

    private void cancelKey(SubState st, int cur){

        // Cancelling settings saves the values already copied to Settings and leaves graphics
        // edits unapplied.
        if(st == SubState.SETTINGS) {
            Settings.save();
            setState(SubState.MAIN);
        }
        else if(st == SubState.ROUTE_SELECT)
            setState(SubState.MAIN);
        else if(st == SubState.CAR_SELECT)
            setState(SubState.MAIN);
        else if (st == SubState.DIFFICULTY) 
            setState(SubState.CAR_SELECT);
        
    }

    private void drawCarWheel(float alpha){

        // The wheel assumes 16 rotation frames per car, and each car index needs a row in
        // Assets.turntables.
        int size = carMenu.getSize();
        int cars = 16;
        float scale = carView.getSize(alpha);

        float rad = 192;
        float dist = 2;
        float camH = -192;

        canvas.setColor(1f, 1f, 1f, scale);
        for(int i = 0; i < size; i ++) {

            // t is the car's fraction of a turn from the eased cursor; the angle 2π(0.75 + t) puts
            // the selected car (t = 0) at cos 0, sin -1, so mx = 0 and mz = 1 when fully open:
            // centred and at full scale.
            float t = (i - car_cursor_t) / size;
            float mx = (float) ((Math.cos((Math.PI * 2) * (.75 + t)) * rad) * scale);
            // dist keeps mz positive; a car half a turn away gets mz = 3, drawn at one third size
            // with y = 270 - 192/3 = 206, while the selected car's y is 270 - 192 = 78.
            float mz = (float) (Math.sin((Math.PI * 2) * (.75 + t)) * scale + dist);
            // Picks the frame from the angle; the double modulo keeps negative t in range, e.g. t
            // = -0.1 gives round(-1.6) = -2 and frame 14.
            int iter = ((Math.round(t * cars)) % cars + cars) % cars;
            // Subtracting half the frame-0 size divided by mz centres the scaled sprite, and the
            // shadow uses the same frame so it turns with the car.
            canvas.drawScaled(Assets.turntable_shadow[iter], 320 + mx - (Assets.turntables[i][0].getRegionWidth() / (2 * mz)), 270 + (camH / mz) - (Assets.turntables[i][0].getRegionHeight() / (2 * mz)), 1f / mz);
            canvas.drawScaled(Assets.turntables[i][iter], 320 + mx - (Assets.turntables[i][0].getRegionWidth() / (2 * mz)), 270 + (camH / mz) - (Assets.turntables[i][0].getRegionHeight() / (2 * mz)), 1f / mz);

        }

        canvas.setColor(-1);

    }

    private void loadSettings(){

        // Puts the cursor back on the first row each time the settings panel opens.
        settingsMenu.setCursor(0);
        settingsMenu.setValue(SETTINGS_FULLSCREEN, Settings.get(SETTINGS_FULLSCREEN));
        settingsMenu.setValue(SETTINGS_WINDOW, Settings.get(SETTINGS_WINDOW));
        settingsMenu.setValue(SETTINGS_VHS, Settings.get(SETTINGS_VHS));
        settingsMenu.setValue(SETTINGS_MUSIC, Settings.get(SETTINGS_MUSIC));
        settingsMenu.setValue(SETTINGS_SOUND, Settings.get(SETTINGS_SOUND));
        settingsMenu.setValue(SETTINGS_UNITS, Settings.get(SETTINGS_UNITS));
        settingsMenu.setValue(SETTINGS_INSTRUCTIONS, Settings.get(SETTINGS_INSTRUCTIONS));

    }

    /**
     * Only these four are applied while editing; the three graphics values are written in
     * confirmKey on Apply.
     */
    private void setSettings(){
        Settings.set(SETTINGS_MUSIC, settingsMenu.getValue(SETTINGS_MUSIC));
        Settings.set(SETTINGS_SOUND, settingsMenu.getValue(SETTINGS_SOUND));
        Settings.set(SETTINGS_UNITS, settingsMenu.getValue(SETTINGS_UNITS));
        Settings.set(SETTINGS_INSTRUCTIONS, settingsMenu.getValue(SETTINGS_INSTRUCTIONS));
    }

    /**
     * Releases the assets loaded by Assets.load_MenuScreen in initialize.
     */
    @Override
    public void dispose() {
        Assets.dispose_MenuScreen();
    }

}
