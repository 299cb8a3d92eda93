/*
 * Shows achievements in one of two modes chosen by the constructor. After a run, reward mode
 * checks the run's results against the saved record, saves it, queues the achievements gained in
 * this run and plays each through a fade-in, hold and fade-out sequence that the player steps
 * through. Trophy room mode instead shows every achievement in a 6-column grid that the player
 * moves through, with a description of the selected cell. Both modes leave by closing the curtains
 * and then switching to the credits, race preparation or main menu screen once they are fully
 * closed.
 */
package com.pridalor.slipstream.states.menus;

import com.pridalor.slipstream.core.Assets;
import com.pridalor.slipstream.core.Canvas;
import com.pridalor.slipstream.core.Controls;
import com.pridalor.slipstream.core.Game;
import com.pridalor.slipstream.core.GameState;
import com.pridalor.slipstream.core.Globals;
import com.pridalor.slipstream.core.Tween;
import com.pridalor.slipstream.gameobjects.clocks.UniversalClock;
import com.pridalor.slipstream.gameobjects.gamedata.GameData;
import com.pridalor.slipstream.states.GS_Credits;
import com.pridalor.slipstream.states.results.GS_ResultsScreen;
import com.pridalor.slipstream.utils.Curtains;
import com.pridalor.slipstream.utils.FormatUtils;
import com.pridalor.slipstream.utils.TextDraw;
import com.pridalor.slipstream.utils.audio.MusicPlayer;
import com.pridalor.slipstream.utils.audio.SoundPlayer;

import java.util.Collections;
import java.util.LinkedList;

public class GS_Trophies extends GameState{

    /**
     * Distinct byte codes for the reward animation phases; a state of 0 means the sequence has not
     * started yet, and update turns that into FADEIN.
     */
    private static final byte FADEIN = 64;
    private static final byte HOLD = 32;
    private static final byte FADEOUT = 16;
    
    /**
     * Record bits are indexed by ordinal() in addTrophy and hasTrophy, so moving or inserting
     * constants changes which stored bit stands for which achievement.
     */
    public enum Achievement{
        ARCADE_FINISH("Day Tripper",    "Get to the finish line in grand tour mode.",                                  "ARCADE_FINISH",    false),
        ARCADE_ALLEXITS ("Five Nights",     "Get to all the exits in grand tour mode.",                                    "ARCADE_EXITS",     false),
        ARCADE_ALLRIVALS("Highway Star",    "Defeat all the rivals in a single grand tour run.",                           "ARCADE_PERFECT",   false),
        ARCADE_ALLTRACKS("Grand Touring",   "Complete each track in grand tour mode at least once.",                       "ARCADE_TRACKS",    true),
        ARCADE_ALLROUTES("No Road Not Taken","Complete all possible routes in grand tour mode.",                          "ARCADE_ROUTES",    true),
        ARCADE_PLATINUM ("Perfectionist I", "Reach every exit defeating all the rivals along the way.",                 "ARCADE_PLATINUM",  true),

        GPRIX_CUP0  (Globals.CUP_NAMES[0],  "Win " + Globals.CUP_NAMES[0]  + ".",                                         "GRANDPRIX_CUP1",    false),
        GPRIX_CUP1  (Globals.CUP_NAMES[1],  "Win " + Globals.CUP_NAMES[1]  + ".",                                         "GRANDPRIX_CUP2",    false),
        GPRIX_CUP2  (Globals.CUP_NAMES[2],  "Win " + Globals.CUP_NAMES[2]  + ".",                                         "GRANDPRIX_CUP3",    false),
        GPRIX_CUP3  (Globals.CUP_NAMES[3],  "Win " + Globals.CUP_NAMES[3]  + ".",                                         "GRANDPRIX_CUP4",    true),
        GPRIX_WINALL("Invincible",      "Win all the races in a single cup.",                           "GRANDPRIX_PERFECT",   true),
        GPRIX_PLATINUM("Perfectionist II", "Win all the races in every cup.",                           "GRANDPRIX_PLATINUM",   true),

        MISC_UNRIVALED  ("Unrivaled",       "Defeat every rival character in arcade mode at least once.",                  "MISC_RIVALS",      true),
        MISC_VERSATILE  ("Versatile",       "Win a race with each car model in quick race mode.",                          "MISC_ALLCARS",     true),
        MISC_SUPERSONIC ("Supersonic",      "Stay on the slipstream for more than 15 seconds in any mode.",                "MISC_SLIPSTREAM",  true),
        MISC_MINIMALIST ("Minimalist",      "Win a race in grand prix mode without any car upgrades.",                     "MISC_NOUPGRADES",  true),
        MISC_INTANGIBLE ("Intangible",          "Complete a grand tour stage without touching anything.",                      "MISC_NOTOUCHING",  true),
        MISC_PLATINUM   ("Perfectionist III",   "Complete everything.",                                                        "MISC_PLATINUM",    true),

        CB_WIN  ("Trophy Dash", "Win a cannonball race of 5 or more tracks.",                                                   "CANNONBALL_WIN",       false),
        CB_RIVALS  ("Unchallenged",     "Defeat all the rivals in a cannonball race of 5 or more tracks.",                  "CANNONBALL_RIVALS",    false),
        CB_ENDURANCE    ("Endurance Rally",     "Win a cannonball race of 15 tracks or more.",                                   "CANNONBALL_ENDURANCE",   true),
        CB_NIGHTS   ("All Night Long",      "Win a cannonball race of all 5 nighttime tracks, in any order.",                "CANNONBALL_NIGHTS", true),
        CB_SECRETS  ("Full of Secrets",   "Win a cannonball race of all 5 secret tracks, in any order",                    "CANNONBALL_SECRET", true),

        BR_WIN      ("Chicken Dinner",      "Win a battle royale match.",                               "ROYALE_WIN",       false),


        ;
        /**
         * Display title; steamName is the identifier passed to setAchievement, and hidden makes
         * the trophy room show "???" until the trophy is owned.
         */
        public String name;
        public String steamName;
        public String desc;
        public boolean hidden;

        private Achievement(String name, String desc, String steamName, boolean hidden){
            this.name = name;
            this.desc = desc;
            this.steamName = steamName;
            this.hidden = hidden;
        }
    }
    

    public static final int TOTAL_ACHIEVEMENTS = Achievement.values().length;
    public static final int COLUMNS = 6;
    /**
     * Integer division: with 24 achievements and 6 columns this gives 4 full rows.
     */
    public static final int TOTAL_LINES = TOTAL_ACHIEVEMENTS / COLUMNS;

    /**
     * Bit flags tested with & in modeIs, so each mode needs its own bit.
     */
    public static final int MODE_REWARD         = 1;
    public static final int MODE_TROPHYROOM     = 1 << 1;           //2
    
    /**
     * Durations for the fade phases, in the same units as dt, because update advances tick by dt /
     * tickTime.
     */
    public static final float ENTER_ANIMATION = 1f;
    public static final float EXIT_ANIMATION = 1.5f;
    
    private GameData info;
    private GameData.Achievements record;

    /**
     * Queue of achievements still to be shown; the head is the one on screen, and it is popped
     * when its fade-out ends.
     */
    private LinkedList<Achievement> rewardStack;

    private UniversalClock clock;
    
    private byte state;
    private final int mode;
    private final boolean goToCreditsScreen;
    private final boolean backToRacePrep;
    private boolean nextScreen;
    /**
     * Counts update calls and drives the trophy sprite frame cycling.
     */
    private int animation;
    private int selected;
    /**
     * Number of input calls to wait before the next grid move while a direction is held.
     */
    private int inputDelay;
    /**
     * Progress of the current phase, from 0 to 1; tickTime is how long that phase lasts.
     */
    private float tick;
    private float tickTime;
    
    /**
     * With grandPrixRewards set, starts reward mode with an empty queue and no clock. Otherwise it
     * opens the trophy room: it re-derives the four cup trophies from the cup record, then reports
     * every owned trophy to the achievement service so that it matches the save.
     */
    public GS_Trophies(GameData info, boolean grandPrixRewards, boolean jumpToCredits){
        this.info = info;
        this.goToCreditsScreen = jumpToCredits;
        this.backToRacePrep = false;

        this.record = info.getAchievements();

        if(grandPrixRewards){
            this.mode = MODE_REWARD;
            rewardStack = new LinkedList<>();
        }
        else{
            this.mode = MODE_TROPHYROOM; 
            cupCheck();
            for(int i = 0; i < Achievement.values().length; i++){
                if(info.getAchievements().hasTrophy(i)){
                    giveAchievement(Achievement.values()[i]);
                }
            }
        }
    }

    /**
     * Reward mode after a race, with the clock that holds that race's stats; backToRacePrep is
     * true only in grand prix mode, so leaving returns to race preparation.
     */
    public GS_Trophies(UniversalClock clock, GameData info){
        this.info = info;
        this.record = info.getAchievements();

        this.mode = MODE_REWARD;

        this.clock = clock;
        this.goToCreditsScreen = false;
        this.backToRacePrep = info.gameModeIs(GameData.MODE_GRANDPRIX);
    }

    @Override
    public void initialize() {
        if(rewardStack == null){    //this constructor path leaves the reward stack unset
            rewardStack = new LinkedList<>();
        }
        // Awards are evaluated and saved before the check below, so the queue size there already
        // reflects this run.
        if(modeIs(MODE_REWARD)){
            checkAllAchievements();
            info.save();
        }
        // && binds tighter than ||, so this reads as a reward mode with something to show, or the
        // trophy room. A reward run with no new trophies skips loading, music and curtains and
        // switches screens at once.
        if(modeIs(MODE_REWARD) && rewardStack.size() > 0 || modeIs(MODE_TROPHYROOM)){
            Assets.load(Assets.Pack.MENU);
            MusicPlayer.stop(false);
            MusicPlayer.clearPlaylist();
            MusicPlayer.addToList(MusicPlayer.SONG_SECRET_ELEMENT);
            MusicPlayer.play();
            Curtains.open();
        }
        else Game.setState(getNextScreen());
    }

    /**
     * Sets the duration for the phase being entered and restarts tick. HOLD reports the head
     * achievement to the service at the moment it becomes fully visible, and its 0.5 duration is
     * the wait before Continue is accepted.
     */
    private void setState(byte next){
        switch(next){
            case FADEIN:
                SoundPlayer.playSound(19, false, true);
                tickTime = ENTER_ANIMATION; break;
            case HOLD: 
                if(rewardStack.peek() != null) giveAchievement(rewardStack.peek()); 
                tickTime = 0.5f; break;
            case FADEOUT: 
                tickTime = EXIT_ANIMATION; break;
            
        }
        tick = 0;
        state = next;
    }

    /**
     * Turns the phase into a 0..1 visibility for drawing: FADEOUT mirrors tick, so tick 0.25 gives
     * 0.75, shrinking the reward back toward nothing.
     */
    private float getVisualTick(){
        switch(state){
            case FADEIN: return tick;
            case HOLD:   return 1 ;                 
            case FADEOUT: return 1 - tick;
            default: return 0;
        }
    }

    private boolean modeIs(int st){
        return (mode & st) != 0;
    }

    @Override
    public void update(float dt) {
        // The reward sequence advances only while the curtains are open and no exit has started.
        if(!Curtains.isClosed() && !nextScreen && modeIs(MODE_REWARD)){
            if(state == 0)setState(FADEIN);
            else{
                tick += dt / tickTime;
                if(tick >= 1){
                    // tick is clamped at 1. In HOLD nothing moves on from here; inputEvent starts
                    // FADEOUT once tick has reached 1.
                    tick = 1;
                    if (state == FADEIN) setState(HOLD);
                    else if(state == FADEOUT){
                        SoundPlayer.playSound(2);
                        // The finished achievement is removed only after its fade-out, so drawing
                        // keeps peeking at it until then.
                        rewardStack.pop();
                        if(rewardStack.size() > 0) setState(FADEIN);
                        else{
                            nextScreen = true;
                            goToNextScreen();
                        }
                    }
                }
            }
        }
        animation++;
        
        // The screen is replaced only once the curtain close started by goToNextScreen has
        // finished.
        if(Curtains.isClosed() && nextScreen){
            Game.setState(getNextScreen());
        }
    }


    /**
     * Unlocks the achievement on the external service by its steamName identifier.
     */
    private void giveAchievement(Achievement id){
        Game.getSteam().setAchievement(id.steamName);
    }

    @Override
    public void handleInput(int input) {
        if(!nextScreen && !Curtains.isClosed()){
            if(modeIs(MODE_TROPHYROOM) && inputDelay == 0){
                // Moves once, then sets a 15-call delay. Holding a direction counts that delay
                // down before the next move, and releasing all directions clears it at once.
                if(Controls.isPressed(input, 240)){
                    final int prevValue = selected;
                    // Bits 128/64/32/16 are up/down/left/right and 240 is their union. Each move
                    // wraps within the grid: for example, up from row 0 adds 6*(4-1)=18, jumping
                    // to row 3.
                    if(Controls.isPressed(input, 128))      selected += (selected / COLUMNS == 0)                    ? COLUMNS * (TOTAL_LINES - 1) : -COLUMNS;    //both positive and negative values wrap like this
                    // Down from the last row jumps back to row 0: index 20 plus 6*-(3) gives 2.
                    if(Controls.isPressed(input, 64))       selected += (selected / COLUMNS == (TOTAL_LINES - 1))    ? COLUMNS * -(TOTAL_LINES - 1) : COLUMNS;
                    // Left from column 0 wraps to column 5 of the same row: index 6 becomes 11;
                    // right does the reverse, 11 becomes 6.
                    if(Controls.isPressed(input, 32))       selected += (selected % COLUMNS == 0)                    ? COLUMNS - 1 : -1;
                    if(Controls.isPressed(input, 16))       selected += (selected % COLUMNS == (COLUMNS - 1))        ? -(COLUMNS - 1): 1;
                    // Restores the previous cell if a wrap lands outside the list of achievements.
                    if(selected < 0 || selected >= TOTAL_ACHIEVEMENTS)  selected = prevValue;;
                    SoundPlayer.playSound(1);
                    inputDelay = 15;
                }
            }
            else{
                inputDelay--;
                if(!Controls.isPressed(input, 240)) inputDelay = 0;
            }
            // Passes the input on to the inherited getInputEvents, still inside the guard against
            // a closed curtain or a pending exit.
            getInputEvents(input);
        }        
    }

    @Override
    protected void inputEvent(int key, boolean pressed) {
        // Only presses act; releases are ignored.
        if(!pressed)return;
        if(!Curtains.isClosed() && modeIs(MODE_REWARD)){
            // Key 1 dismisses the current achievement only when it is fully shown and the HOLD
            // wait has run out.
            if(key == 1 && state == HOLD && tick >= 1){
                setState(FADEOUT);                       //starts to fade out.
            }
        }
        else if(modeIs(MODE_TROPHYROOM)){
            // Key 2 leaves the trophy room; the actual screen switch happens in update once the
            // curtains have closed.
            if(key == 2){
                nextScreen = true;
                goToNextScreen();
            }
        }
    }

    /**
     * The credits take priority, then race preparation, then the main menu for the current save
     * file.
     */
    private GameState getNextScreen() {
        if(goToCreditsScreen) return new GS_Credits();
        if(backToRacePrep)    return new GS_RacePrep(info);
        return new GS_MainMenu(info.getFilename());
    }

    /**
     * Starts the exit by fading the music, stopping sounds, playing a cue and closing the
     * curtains.
     */
    private void goToNextScreen() {
        MusicPlayer.fadeOut();
        SoundPlayer.stopSound();
        SoundPlayer.playSound(0);
        Curtains.close();
    }

    /**
     * Awards every trophy that this run's results or the cumulative record now qualify for, then
     * queues only the ones newly gained. At difficulty 0 it returns before filling the queue, so
     * initialize finds it empty and moves straight on.
     */
    private void checkAllAchievements() {
        if(info.getGameDifficulty() == 0) return;

        // Snapshot of the trophy bits before this run, used for the XOR below.
        final int prevTrophies = record.getTrophies();
        for(int i = 0; i < info.getNumberOfPlayers(); i++){
            // Any player's longest slipstream strictly above 15 counts.
            if(clock != null && clock.getPlayerStats(i).longestSlipstream > 15){
                record.addTrophy(Achievement.MISC_SUPERSONIC.ordinal());
            }
        }

        //arcade mode exclusive
        if(info.gameModeIs(GameData.MODE_GRANDTOUR)){
            // The grand tour checks use player 0's results from the clock, together with the
            // cumulative record.
            if(clock.grandTourModeCompleted(0))        {
                record.addTrophy(Achievement.ARCADE_FINISH.ordinal());;
            }
            if(record.hasSeenAllExits(false))   record.addTrophy(Achievement.ARCADE_ALLEXITS.ordinal());
            if(clock.getRivalsDefeated(0) == 5) record.addTrophy(Achievement.ARCADE_ALLRIVALS.ordinal());
            if(record.hasVisitedAllTracks())    record.addTrophy(Achievement.ARCADE_ALLTRACKS.ordinal());
            if(record.hasTakenAllRoutes())      record.addTrophy(Achievement.ARCADE_ALLROUTES.ordinal());
            if(record.hasSeenAllExits(true))    record.addTrophy(Achievement.ARCADE_PLATINUM.ordinal());
            
            if(clock.getPlayerStats(0).hasPassedAStageWithoutCollisions()) record.addTrophy(Achievement.MISC_INTANGIBLE.ordinal());
            if(record.hasDefeatedAllRivals()) record.addTrophy(Achievement.MISC_UNRIVALED.ordinal());
        }

        if(info.gameModeIs(GameData.MODE_SINGLERACE | GameData.MODE_GRANDPRIX)){
            if(record.hasWonWithAllCars()) record.addTrophy(Achievement.MISC_VERSATILE.ordinal());
            if(record.underdog) record.addTrophy(Achievement.MISC_MINIMALIST.ordinal());
        }

        //grand prix mode exclusive
        if(info.gameModeIs(GameData.MODE_GRANDPRIX)){
            if(record.hasWonCup(0, false))           record.addTrophy(Achievement.GPRIX_CUP0.ordinal());
            if(record.hasWonCup(1, false))           record.addTrophy(Achievement.GPRIX_CUP1.ordinal());
            if(record.hasWonCup(2, false))           record.addTrophy(Achievement.GPRIX_CUP2.ordinal());
            if(record.hasWonCup(3, false))           record.addTrophy(Achievement.GPRIX_CUP3.ordinal());
            // Invincible needs a perfect result in any one cup; Perfectionist II below needs
            // perfect results in all four.
            if(record.hasWonCup(0, true) || record.hasWonCup(1, true) || record.hasWonCup(2, true) || record.hasWonCup(3, true)) 
                record.addTrophy(Achievement.GPRIX_WINALL.ordinal());
            if(record.hasWonCup(0, true) && record.hasWonCup(1, true) && record.hasWonCup(2, true) && record.hasWonCup(3, true)) 
                record.addTrophy(Achievement.GPRIX_PLATINUM.ordinal());
        }

        if(info.gameModeIs(GameData.MODE_CANNONBALL)){
            for(int i = 0; i < info.getNumberOfPlayers(); i++){
                if(clock.getStagesVisited(i).size() >= 5 && info.getGridSize() >= 10){                            //for trophies to count, the race must be of at least 5 stages and 10 players
                    
                    // Position 0 is first place.
                    final boolean victory = clock.getPlayerPosition(i) == 0;
    
                    if(victory) record.addTrophy(Achievement.CB_WIN.ordinal());
                    if(victory && clock.getStagesVisited(i).size() >= 15) record.addTrophy(Achievement.CB_ENDURANCE.ordinal());
                    // All rivals count as beaten when the number defeated equals the number of
                    // stages visited, and at least one was beaten.
                    if(victory && clock.getRivalsDefeated(i) > 0 && clock.getRivalsDefeated(i) == clock.getStagesVisited(i).size())  
                        record.addTrophy(Achievement.CB_RIVALS.ordinal());
    
                    int[] night_levels = {10, 11, 12, 13, 14};
                    int nights = 0;
                    int secrets = 0;
                    // Counts how many visited stages fall in the night list and in
                    // Globals.SECRET_TRACKS; for example, visiting 10, 11, 12, 13 and 14 gives
                    // nights = 5.
                    for(int visited : clock.getStagesVisited(i)){
                        for(int night : night_levels){
                            if(visited == night) nights++;
                        }
                        for(int secret : Globals.SECRET_TRACKS){
                            if(visited == secret) secrets++;
                        }
                    }
    
                    // Requires that the race was exactly the night tracks, so five stages, all of
                    // them night stages, plus the win.
                    if(victory && nights == night_levels.length && clock.getStagesVisited(i).size() == night_levels.length)  
                        record.addTrophy(Achievement.CB_NIGHTS.ordinal());
                    if(victory && secrets == Globals.SECRET_TRACKS.length && clock.getStagesVisited(i).size() == Globals.SECRET_TRACKS.length) 
                        record.addTrophy(Achievement.CB_SECRETS.ordinal());
                }
            }
        
        }

        //battle royale mode exclusive
        if(info.gameModeIs(GameData.MODE_BATTLEROYALE)){
            for(int i = 0; i < info.getNumberOfPlayers(); i++){
                // Any player finishing first earns it.
                if(clock.getPlayerPosition(i) == 0)     record.addTrophy(Achievement.BR_WIN.ordinal());
            }
        }
        
        // Checked after every other award, so a trophy gained in this same run can complete the
        // set.
        if(record.hasAllTrophies()) record.addTrophy(Achievement.MISC_PLATINUM.ordinal());

        //the XOR keeps only the trophies unlocked during this run
        fillRewardStack(prevTrophies ^ record.getTrophies());
    }

    /**
     * Re-derives only the four cup trophies from the cup record; every other trophy is evaluated
     * only after a run.
     */
    private void cupCheck(){
        if(record.hasWonCup(0, false))           record.addTrophy(Achievement.GPRIX_CUP0.ordinal());
        if(record.hasWonCup(1, false))           record.addTrophy(Achievement.GPRIX_CUP1.ordinal());
        if(record.hasWonCup(2, false))           record.addTrophy(Achievement.GPRIX_CUP2.ordinal());
        if(record.hasWonCup(3, false))           record.addTrophy(Achievement.GPRIX_CUP3.ordinal());
    }

    /**
     * push adds at the head, so bits 0 and 3 give [3, 0], which the reverse turns into [0, 3]. The
     * queue therefore shows achievements in enum order.
     */
    private void fillRewardStack(int trophies) {
        for(int i = 0; i < Achievement.values().length; i++){
            if((trophies >> i & 1)!= 0)rewardStack.push(Achievement.values()[i]);
        }
        Collections.reverse(rewardStack);

    }

    @Override
    public void draw(float alpha) {
        if(modeIs(MODE_TROPHYROOM))       drawTrophyRoomMode(alpha);
        else if(modeIs(MODE_REWARD))      drawRewardMode(alpha);
    }

    /**
     * Every element scales or fades with the same visual tick, so they all grow in together and
     * shrink out together.
     */
    private void drawRewardMode(float alpha) {
        GS_ResultsScreen.drawBackground();
        if(rewardStack.peek() != null){
            drawCircle(Tween.bounceOut(0, 1, getVisualTick()));
            drawBigTrophy(Tween.quadOut(0, 1, getVisualTick()));
            // FormatUtils.splitIntoLines is given a width of 32 for the description below.
            TextDraw.draw("Achievement Unlocked", 240, 207, 1, Canvas.rgba8888(-1, getVisualTick()), Tween.bounceOut(0, 1, getVisualTick()), 1, 1, 2, false);
            TextDraw.draw(rewardStack.peek().name, 240, 183, 2, Canvas.rgba8888(-16746241, getVisualTick()), 1,Tween.bounceOut(0, 1, getVisualTick()), 1, 4, false);
            TextDraw.draw(FormatUtils.splitIntoLines(rewardStack.peek().desc, 32), 240, 71, 1, Canvas.rgba8888(-1, getVisualTick()), Tween.bounceOut(0, 1, getVisualTick()), 1, 1, 2, false);    
            if(state == HOLD && tick >= 1) GS_MainMenu.drawButtonPrompts("Continue", null, true, true);
        }
    }

    private void drawTrophyRoomMode(float alpha) {
        GS_ResultsScreen.drawBackground();
        TextDraw.draw("ACHIEVEMENTS", 0.5f, 0.98f, 2, -1, 1f, 1, 2, true);
        drawDescription();
        drawTrophies(Game.getFrameCount());
        GS_MainMenu.drawButtonPrompts(null, "Exit", true, false);
    }

    /**
     * The circle is centred on (240, 135) and grows with lerp: at 0.5 it is 128 wide, spanning x
     * 176 to 304.
     */
    private void drawCircle(float lerp){
        final int size = 256;
        Canvas.setColor(0x111218DD);
        Canvas.draw(Assets.menu_circle, 240 - (size * lerp )/2f, 135 - (size * lerp )/2f, size * lerp, size * lerp);
        Canvas.setColor(-1);
    }

    private void drawBigTrophy(float lerp){
        // The trophy starts at 512 and eases down to 128 as lerp goes from 0 to 1.
        float size = Tween.quadOut(512, 128, lerp);
        Canvas.setColor(1f, 1f, 1f, lerp);
        // The frame divisor grows from 0.1 to 4 with lerp, so the sprite cycles quickly while it
        // appears and slows once it is fully shown.
        Canvas.draw(Assets.bigtrophy[(int) (animation / Tween.linear(0.1f, 4f, lerp)) % Assets.trophy.length], 240 - size /2f , 135 - size /2f, size, size);
        Canvas.setColor(-1);
    }


    private void drawTrophies(int frames){
        final int size = Assets.trophy[0].getRegionWidth();
        final int columns = COLUMNS;
        final int spacing = 1;
        // Centres the grid on x = 240; for a 32-wide sprite the grid is 6*32 + 5 = 197 wide, so
        // baseX = 240 - 98 = 142.
        final int baseX = 240 - ((columns * size + (columns - 1) * spacing) / 2);
        final int baseY = 250;
        
        for(int i = 0; i < TOTAL_ACHIEVEMENTS; i++){
            final int x = baseX + (i % columns) * (size + spacing);
            // Rows go down from baseY, and subtracting size makes y the lower edge of each cell.
            final int y = baseY - (i / columns) * (size + spacing) - size;
            
            Canvas.setColor(0x111218DD);
            Canvas.draw(Assets.blank, x, y, size, size);
            if(i == selected){
                // The selection strip switches colour every 4 frames.
                Canvas.setColor((frames / 4 % 2 == 0 ) ? 1124119039 : -16746241);
                Canvas.draw(Assets.blank, x, y, size, 3f);
            }

            Canvas.setColor(-1);
            if(info.getAchievements().hasTrophy(i)){
                // The i * 2 offset keeps neighbouring trophies from animating in step.
                Canvas.draw(Assets.trophy[(animation / 4 + i * 2) % Assets.trophy.length], x, y, size, size); 
            }
            else{
                // Trophies not yet owned are drawn as a dark silhouette of the first frame.
                Canvas.setShader(Canvas.ShaderType.SILHOUETTE);
                Canvas.setColor(0x111218FF);
                Canvas.draw(Assets.trophy[0], x, y, size, size);
                Canvas.resetToGlobalShader();
                Canvas.setColor(-1);   
            }
        }
        Canvas.setColor(-1);
    }

    private void drawDescription(){
        final int width = 394;
        String name, desc;
        // Hidden achievements keep their title and description masked until they are owned.
        if(Achievement.values()[selected].hidden && !info.getAchievements().hasTrophy(selected)){
            name = "???";
            desc = "???";
        }
        
        else{
            name = Achievement.values()[selected].name;
            desc = Achievement.values()[selected].desc;
        }
        Canvas.setColor(0x111218AA);
        // A 394-wide panel centred on x = 240 sits behind the title and description lines.
        Canvas.draw(Assets.blank, 240 - width / 2, 20f, width, 32);
        Canvas.setColor(-1);
        TextDraw.draw(name, 240, 36, 2, -16746241, 1, 1, 4, false);
        TextDraw.draw(desc, 240, 24, 1, -1, 1, 1, 4, false);
    }

    @Override
    public void dispose() {}
    
}
