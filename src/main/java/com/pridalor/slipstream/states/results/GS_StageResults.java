/*
 * Builds and shows the end-of-run results screen from a finished UniversalClock. The constructor
 * condenses each player's run into a PlayerResults record and picks the player with the most
 * stages as the reference for shared rows such as track names. In grand tour mode it also uploads
 * a score to a Steam leaderboard chosen by difficulty, once the tour is completed. The
 * availablePages map turns the base class's page number into the page kind that update and draw
 * switch on. update sets the scroll limit for the current page and moves to the trophies state
 * once the next screen is requested and the curtains are closed.
 */
package com.pridalor.slipstream.states.results;

import com.pridalor.slipstream.core.Assets;
import com.pridalor.slipstream.core.Canvas;
import com.pridalor.slipstream.core.Game;
import com.pridalor.slipstream.core.Globals;
import com.pridalor.slipstream.core.Settings;
import com.pridalor.slipstream.core.Tween;
import com.pridalor.slipstream.gameobjects.TrackLoader;
import com.pridalor.slipstream.gameobjects.clocks.UniversalClock;
import com.pridalor.slipstream.gameobjects.databases.Characters;
import com.pridalor.slipstream.gameobjects.gamedata.GameData;
import com.pridalor.slipstream.states.menus.GS_MainMenu;
import com.pridalor.slipstream.states.menus.GS_Trophies;
import com.pridalor.slipstream.utils.Curtains;
import com.pridalor.slipstream.utils.FormatUtils;
import com.pridalor.slipstream.utils.TextDraw;
import com.pridalor.slipstream.utils.audio.MusicPlayer;
import com.pridalor.slipstream.utils.steam.Steam;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;

public class GS_StageResults extends GS_ResultsScreen{

    //FIELDS
    private GameData info;
    /**
     * Source of every per-player stat, lap time, stage list and rival result read here; kept so
     * the trophies state can be built from it.
     */
    private UniversalClock clock;
    /**
     * Indexed by player number, one entry per player, all filled in the constructor.
     */
    private PlayerResults[] results;
    /**
     * Player with the most recorded stages (earliest on ties); their stages, rivals and detail
     * labels drive the rows on the times and details pages.
     */
    private int referencePlayer;
    /**
     * Track ids of the reference player's stages, in visiting order; trackNames holds the matching
     * display names at the same indexes.
     */
    private LinkedList<Integer> tracksVisited;
    private LinkedList<String> trackNames;
    /**
     * Rival character ids per stage for the reference player, with the win bit cleared so they can
     * be passed to Characters.get.
     */
    private LinkedList<Integer> rivals;
    /**
     * Maps the page number from the base class (0 upward) to one of the PAGE_ kinds, so pages
     * missing in a mode leave no gaps.
     */
    private HashMap<Integer, Integer> availablePages;
    /**
     * Final race time per racer key, and keys sorted by finishing time; both exist only outside
     * grand tour mode.
     */
    private HashMap<Integer, Double> raceTimes;
    private LinkedList<Integer> orderedKeys;
    /**
     * Progress from 0 to 1 over NUMBERS_TIME seconds, advanced in update.
     */
    private float numbers_t;
    private final boolean grandTourMode, metric;

    /**
     * Per-player record filled once in the constructor. Each addInfo call inserts a new key into
     * dataList and appends one type to dataTypes, so the n-th key in insertion order has type
     * dataTypes.get(n).
     */
    private static class PlayerResults {
        private int numberOfStages;
        private LinkedList<Double> stageTimes;
        private LinkedList<Boolean> rivalResults = new LinkedList<>();
        private LinkedHashMap<String, Integer> dataList;
        private LinkedList<Byte> dataTypes;
        /**
         * Zero-based finishing position per stage; the display adds one.
         */
        private LinkedList<Integer> stagePositions = new LinkedList<>();

        public PlayerResults() {
            this.stageTimes = new LinkedList<>();
            this.dataList = new LinkedHashMap<>();
            this.dataTypes = new LinkedList<>();
        }

        public void setNumberOfStages(int numberOfStages) {
            this.numberOfStages = numberOfStages;
        }

        public void addRival(boolean playerWins) {
            this.rivalResults.add(playerWins);
        }

        public void addStageTime(double time) {
            this.stageTimes.add(time);
        }

        public void addStagePosition(int position) {
            this.stagePositions.add(position);
        }

        /**
         * Makes each label unique before storing it. For a track visited three times the keys
         * become "Name", then "Name (2)", then "Name (3)", because each clash rebuilds the label
         * with the next number until it is free.
         */
        private void addInfo(Object label, int value, byte type) {
            StringBuilder sb = new StringBuilder();
            sb.append(label);
            int repeats = 0;
            while(dataList.containsKey(sb.toString())) {
                if(repeats == 0) {
                    sb.setLength(0);
                    sb.append(label).append(" (2)");
                    repeats = 2;
                }else {
                    sb.setLength(0);
                    sb.append(label).append(" (").append(repeats++).append(")");
                }
            }
            dataList.put(sb.toString(), value);
            this.dataTypes.add(type);
        }

        public LinkedList<Boolean> getRivalResults() {
            return rivalResults;
        }

        /**
         * Counts the true entries, one per rival beaten.
         */
        public int getRivalsDefeated() {
            int r = 0;
            for(boolean b: rivalResults) r += b ? 1 : 0;
            return r;
        }

        /**
         * Index is a position in dataList's insertion order.
         */
        public byte getDataType(int index) {
            return dataTypes.get(index);
        }
    }

    //CONSTANTS
    private static final int PAGE_PODIUM = 0, PAGE_TIMES = 1, PAGE_DETAILS = 2, PAGE_RACERESULTS = 3,
            NO_ROUTE = 256, SCREEN_TIMES = 5, SCREEN_DATALIST = 10;
    /**
     * Seconds for the wait before exit is allowed and for numbers_t to reach 1.
     */
    private static final float NUMBERS_TIME = 3f;
    /**
     * Tags that tell formatValue how to turn a stored integer back into text.
     */
    private static final byte TYPE_INTEGER = 1, TYPE_SECONDS = 2, TYPE_MILLIS = 3, TYPE_DISTANCE = 4,
            TYPE_SPEED = 5, TYPE_DIFFICULTY = 6, TYPE_ROUTE = 7;

    public GS_StageResults(GameData info, UniversalClock clock) {
        super(info, 1f);
        this.info = info;
        this.clock = clock;
        this.metric = Settings.get(Settings.Key.UNITS) == 0;
        this.grandTourMode = info.gameModeIs(GameData.MODE_GRANDTOUR);
        this.tracksVisited = new LinkedList<>();
        this.trackNames = new LinkedList<>();
        this.rivals = new LinkedList<>();
        // Every slot is created before any compiling, because compilePlayerResults reads
        // results[referencePlayer], which may belong to a later player.
        results = new PlayerResults[numberOfPlayers];
        for(int i = 0; i < results.length; i ++) {
            results[i] = new PlayerResults();
        }
        for(int i = 0; i < numberOfPlayers; i ++) {
            compilePlayerResults(i);
            // Podium place is the player's last stage position plus one, so each player needs at
            // least one recorded stage or getLast throws NoSuchElementException.
            addToPodium(singlePlayer ? info.getPlayerName() : Characters.get(info.getPlayerCharacter(i)).name,
                    singlePlayer ? -1 : info.getPlayerCharacter(i), info.getPlayerCarModel(i),
                    info.getPlayerCarColor(i), results[i].stagePositions.getLast() + 1,
                    "Rivals Defeated", results[i].getRivalsDefeated());
        }
        // Runs after the loop, when referencePlayer has settled on the player with the most
        // stages.
        tracksVisited.addAll(clock.getStagesVisited(referencePlayer));
        for(int track: tracksVisited) trackNames.add(TrackLoader.getTrackName(track));
        // Clears the win bit so only the rival's character id remains.
        for(short rival: clock.getRivalResults(referencePlayer)) rivals.add(rival & ~UniversalClock.RIVAL_WIN_BIT);
        if(!grandTourMode) {
            this.info.computeRaceResults(clock);
            raceTimes = new HashMap<>();
            orderedKeys = new LinkedList<>();
            // getKeyByTime(i) gives the racer who finished i-th, so orderedKeys runs fastest
            // first.
            for(int i = 0; i < info.getGridSize(); i ++) {
                int k = info.getKeyByTime(i);
                orderedKeys.add(k);
                raceTimes.put(k, clock.getFinalRaceTimes().get(k));
            }
        }
        if(grandTourMode) {
            info.computeArcadeResults(clock, 0);
            // Only a completed tour uploads; the leaderboard is picked by difficulty 0, 1 or
            // anything higher.
            if(clock.grandTourModeCompleted(0)) {
                Steam s = Game.getSteam();
                int leaderboardId;
                if(info.getGameDifficulty() == 0)
                    leaderboardId = s.getLeaderboardId("ArcadeEasy");
                else if(info.getGameDifficulty() == 1) leaderboardId = s.getLeaderboardId("ArcadeNormal");
                else leaderboardId = s.getLeaderboardId("ArcadeHard");
                s.uploadScore(leaderboardId, computeScore(clock, 0));
            }
        }
        // Grand tour gives page 0 times and 1 details; other modes give 0 podium, 1 times, 2
        // details and 3 race results.
        int pageIndex = 0;
        availablePages = new HashMap<>();
        if(!grandTourMode) availablePages.put(pageIndex ++, PAGE_PODIUM);
        availablePages.put(pageIndex ++, PAGE_TIMES);
        availablePages.put(pageIndex ++, PAGE_DETAILS);
        if(!grandTourMode) availablePages.put(pageIndex, PAGE_RACERESULTS);
        setAllowPageChanges(true);
        setAllowScrolling(true);
        setResetScroll(true);
        // Two pages in grand tour mode, four otherwise.
        setPageLimit(availablePages.size());
        setWaitTime(NUMBERS_TIME);
    }

    /**
     * Fills one player's PlayerResults and may move referencePlayer to this player. Rows are added
     * in display order: one per stage, then totals and stats, with route, remaining time and final
     * score only in grand tour mode.
     */
    private void compilePlayerResults(int playerIndex) {
        int rivalsDefeated = 0;
        for(Short s: clock.getRivalResults(playerIndex)) {
            short r = s;
            boolean result = (r & UniversalClock.RIVAL_WIN_BIT) != 0;
            results[playerIndex].addRival(result);
            rivalsDefeated += result ? 1 : 0;
        }
        int score = computeScore(clock, playerIndex);
        int numberOfStages = 0;
        double totalTime = 0.0;
        // Lap times, visited stages and stage positions are read at the same index, so the other
        // two lists must be at least as long as the lap-time list.
        for(int j = 0; j < clock.getPlayerLapTimes(playerIndex).size(); j ++) {
            int track = clock.getStagesVisited(playerIndex).get(j);
            double time = clock.getPlayerLapTimes(playerIndex).get(j);
            int position = clock.getStagePositions(playerIndex).get(j);
            results[playerIndex].addStageTime(time);
            results[playerIndex].addStagePosition(position);
            results[playerIndex].addInfo(TrackLoader.getTrackName(track),
                    (int)(time * 1000.0), TYPE_MILLIS);
            numberOfStages ++;
            totalTime += time;
        }
        // Strictly greater, so on a tie the earlier player stays the reference; the first player
        // compiled always becomes it once they have a stage, since the record it is compared with
        // still has zero stages.
        if(numberOfStages > results[referencePlayer].numberOfStages) {
            referencePlayer = playerIndex;
        }
        results[playerIndex].setNumberOfStages(numberOfStages);
        results[playerIndex].addInfo("Total Time", (int)(totalTime * 1000.0), TYPE_MILLIS);
        results[playerIndex].addInfo("Difficulty", info.getGameDifficulty(), TYPE_DIFFICULTY);
        if(grandTourMode) {
            // Packs the route into the high 16 bits and the fork into the low 16 bits, or NO_ROUTE
            // if the tour was not completed. Route 2 with fork 1 gives (2 << 16) | 1 = 131073,
            // which formatValue splits back into 2 and 1.
            results[playerIndex].addInfo("Route", (info.getRoute() << 16) |
                            (clock.grandTourModeCompleted(playerIndex) ? clock.getForkRoute() : NO_ROUTE), TYPE_ROUTE);
            // Clamped at zero so a run that overran its time shows 0 rather than a negative value.
            results[playerIndex].addInfo("Remaining Time",
                    (int)(Math.max(0.0, clock.getRemainingTime(playerIndex)) * 1000.0), TYPE_SECONDS);
        }
        results[playerIndex].addInfo("Distance Traveled",
                (int)(clock.getPlayerStats(playerIndex).totalDistance), TYPE_DISTANCE);
        results[playerIndex].addInfo("Average Speed",
                (int)(clock.getPlayerMeanSpeed(playerIndex) * 1000.0), TYPE_SPEED);
        results[playerIndex].addInfo("Longest Drift",
                (int)(clock.getPlayerStats(playerIndex).longestDrift * 1000.0), TYPE_SECONDS);
        results[playerIndex].addInfo("Longest Slipstream",
                (int)(clock.getPlayerStats(playerIndex).longestSlipstream * 1000.0), TYPE_SECONDS);
        results[playerIndex].addInfo("Rivals Defeated", rivalsDefeated, TYPE_INTEGER);
        results[playerIndex].addInfo("Cars Passed", clock.getPlayerStats(playerIndex).passes, TYPE_INTEGER);
        results[playerIndex].addInfo("Car Collisions", clock.getPlayerStats(playerIndex).totalCarCollisions, TYPE_INTEGER);
        results[playerIndex].addInfo("Scenery Collisions", clock.getPlayerStats(playerIndex).totalSceneryCollisions, TYPE_INTEGER);
        results[playerIndex].addInfo("Crashes", clock.getPlayerStats(playerIndex).totalCrashes, TYPE_INTEGER);
        if(grandTourMode) results[playerIndex].addInfo("FINAL SCORE", score, TYPE_INTEGER);
    }

    /**
     * Sums weighted stats and clamps the total at zero. Distance 12000, 10.5 s remaining (525000),
     * two rival wins (1000000), 30 passes (30000), a 4.2 s slipstream (105000), three car
     * collisions (-15000) and one scenery collision (-10000) give 1647000.
     */
    private int computeScore(UniversalClock clock, int playerIndex) {
        int r = 0;
        r += (int) clock.getPlayerStats(playerIndex).totalDistance;
        // Remaining time is not clamped here, so time overrun lowers the score.
        r += (int)(clock.getRemainingTime(playerIndex) * 50 * 1000.0);
        for(short rr: clock.getRivalResults(playerIndex)) r += ((rr & UniversalClock.RIVAL_WIN_BIT) != 0) ? 500000 : 0;
        r += clock.getPlayerStats(playerIndex).passes * 1000;
        r += (int)(clock.getPlayerStats(playerIndex).longestSlipstream * 25 * 1000.0);
        r -= clock.getPlayerStats(playerIndex).totalCarCollisions * 5000;
        r -= clock.getPlayerStats(playerIndex).totalSceneryCollisions * 10000;
        r -= clock.getPlayerStats(playerIndex).totalCrashes * 50000;
        return Math.max(0, r);
    }

    @Override
    public void initialize() {
        super.initialize();
        // Stops whatever was playing and replaces the playlist with the score-screen song.
        MusicPlayer.stop(true);
        MusicPlayer.clearPlaylist();
        MusicPlayer.addToList(MusicPlayer.SONG_SCORE_SCREEN);
        MusicPlayer.play();
        Curtains.open();
    }

    @Override
    public void update(float dt) {
        super.update(dt);
        // Reaches 1 after three seconds of updates and stays there.
        numbers_t += dt / NUMBERS_TIME;
        if(numbers_t > 1f) numbers_t = 1f;
        // Switches to trophies only when both a move on is requested and the closing curtain has
        // finished.
        if(goToNextScreen() && Curtains.isClosed()) Game.setState(new GS_Trophies(clock, info));
        setAllowExit(isWaitOver());
        switch(availablePages.get(getPage())) {
            case PAGE_PODIUM:
                setAllowScrolling(false);
                break;

            case PAGE_TIMES:
                setAllowScrolling(true);
                // Scroll limit is rows beyond those that fit; 8 stages with 5 visible rows allows
                // a scroll of 3.
                setScrollLimit(results[referencePlayer].numberOfStages - SCREEN_TIMES);
                break;

            case PAGE_DETAILS:
                setAllowScrolling(true);
                setScrollLimit(results[referencePlayer].dataList.size() - SCREEN_DATALIST);
                break;

            case PAGE_RACERESULTS:
                setAllowScrolling(true);
                setScrollLimit(orderedKeys.size() - SCREEN_DATALIST);
                break;
        }
    }

    /**
     * Draws up to SCREEN_DATALIST racers from the scroll offset, ranked by finishing time, with
     * player rows passed a flag so they can be marked.
     */
    private void drawRaceResults(float lerp) {
        int index = 0;
        for(int i = getScroll(); i < getScroll() + SCREEN_DATALIST; i ++) {
            if(i < orderedKeys.size()) {
                int key = orderedKeys.get(i);
                drawFullLine(index ++, info.getCarModel(key), info.getCarColor(key),
                        (i + 1) + ". " + info.getRacerName(key),
                        FormatUtils.formatTime(raceTimes.get(key)), info.isAPlayer(key), lerp);
            }
        }
        drawTitle("FINAL TIMES", lerp);
    }

    /**
     * Draws a grid with one row per stage and one column per player. With fewer than three
     * players, cells are wider and the rival portrait sits in each cell with a win or lose mark.
     * With three or more, cells are narrower and the portrait goes in the left track-name column
     * instead.
     */
    private void drawTimes(float lerp) {
        int slices = numberOfPlayers;
        boolean fullVersion = numberOfPlayers < 3;
        int portrait = 32, topMargin = 32, bottomMargin = 20, leftMargin = fullVersion ? 72 : 104, rightMargin = 8;
        // On a 480 by 270 canvas, one player gives (480 - 80) / 1 = 400 px per column, and rows
        // are (270 - 52) / 5 = 43 px tall.
        int sliceHz = (480 - (leftMargin + rightMargin)) / slices;
        int sliceVt = (270 - (topMargin + bottomMargin)) / SCREEN_TIMES;
        int cellWidth = fullVersion ? 96 : 64, cellHeight = 40;
        int row = 0;
        for(int entry = getScroll(); entry < getScroll() + SCREEN_TIMES && entry < tracksVisited.size(); entry ++) {
            // Staggers rows in: at lerp 0.5 rows 0 and 1 are opaque, row 2 is half visible and
            // rows 3 and 4 are hidden.
            float opacity = Math.min(1f, Math.max(0f, lerp * SCREEN_TIMES - row));
            boolean hasRival = entry < rivals.size();
            Canvas.setColor(Canvas.rgba8888(PALETTE[0], 0.75f * opacity));
            Canvas.draw(Assets.blank, 4, 270 - topMargin - sliceVt * (row + 0.5f) - cellHeight / 2,
                    leftMargin - 8, cellHeight);
            TextDraw.draw(FormatUtils.splitIntoLines(trackNames.get(entry), 10), (leftMargin - (fullVersion ? 0 : portrait)) / 2,
                    270f - sliceVt * (row + 0.5f) - topMargin, 1, Canvas.rgba8888(PALETTE[3], opacity),
                    Tween.bounceOut(0, 1, lerp), 1f, 1, 1, false);
            if(hasRival && !fullVersion) {
                Canvas.setColor(1, 1, 1, opacity);
                Canvas.draw(Assets.characters[Characters.get(rivals.get(entry)).picture], leftMargin - portrait - 6,
                        270 - sliceVt * (row + 1) - topMargin + 6, portrait,
                        portrait * Tween.quadOut(0, 1, lerp));
                Canvas.setColor(-1);
            }
            row ++;
        }
        row = 0;
        // Each column stops at that player's own stage count, so a player with fewer stages leaves
        // lower cells empty.
        for(int entry = getScroll(); entry < getScroll() + SCREEN_TIMES; entry ++) {
            for(int col = 0; col < numberOfPlayers; col ++) {
                if(entry < results[col].numberOfStages) {
                    float opacity = Math.min(1f, Math.max(0f, lerp * SCREEN_TIMES - row));
                    float localCellHeight = cellHeight * Tween.smooth(0, 1, lerp);
                    float localScale = Tween.bounceOut(0, 1, lerp);
                    // Shifts each row further right, making a stair. With one player the step is
                    // (400 - 96) / 5 = 60.8, so row 0 sits 30.4 px in and row 4 sits 273.6 px in.
                    float cellX = Math.round(sliceHz * col + leftMargin + ((sliceHz - cellWidth) / 5f) * (row + 0.5f));
                    float cellY = Math.round(270f - sliceVt * (row + 0.5f) - topMargin - localCellHeight / 2);
                    boolean hasRival = entry < results[col].getRivalResults().size();
                    // Win or loss comes from the column's own rival results, while the portrait
                    // below uses the reference player's rival for that stage.
                    boolean playerWins = hasRival && results[col].getRivalResults().get(entry);
                    Canvas.setColor(Canvas.rgba8888(PALETTE[0], 0.75f * opacity));
                    Canvas.draw(Assets.blank, cellX, cellY, cellWidth, localCellHeight);
                    if(hasRival && fullVersion) {
                        if(playerWins) {
                            // A beaten rival is drawn desaturated and tinted, then crossed out
                            // with the X mark; a rival who won is drawn normally.
                            Canvas.setColor(Canvas.rgba8888(-2004317953, Tween.smoothLow(0, 1, opacity)));
                            Canvas.setShader(Canvas.ShaderType.DESATURATE);
                            Canvas.getShader(Canvas.ShaderType.DESATURATE).setUniformf("u_transition", 1f);
                        }else {
                            Canvas.setColor(Canvas.rgba8888(-1, Tween.smoothLow(0, 1, opacity)));
                            Canvas.setShader(Canvas.ShaderType.PASSTHROUGH);
                        }
                        Canvas.draw(Assets.characters[Characters.get(rivals.get(entry)).picture],
                                cellX + 2 + (portrait / 2) - (portrait * localScale / 2), cellY + localCellHeight / 2 - portrait / 2,
                                portrait * localScale, portrait);
                        // Restores the shader before the X mark and text, so they are not
                        // desaturated.
                        Canvas.resetToGlobalShader();
                        if(playerWins) {
                            Canvas.setColor(Canvas.rgba8888(-1, Tween.smoothLow(0, 1, opacity)));
                            Canvas.draw(Assets.x_mark, cellX + 2 + (portrait / 2) - (portrait * localScale / 2),
                                    cellY + localCellHeight / 2 - portrait * localScale / 2, portrait * localScale,
                                    portrait * localScale);
                        }
                        Canvas.setColor(-1);
                    }
                    // With a rival, text is centred in the space right of the portrait; otherwise
                    // it is centred in the whole cell.
                    TextDraw.draw(FormatUtils.formatTime(results[col].stageTimes.get(entry)),
                            hasRival ? cellX + portrait + (cellWidth - portrait * (fullVersion ? 1 : 2)) / 2 : cellX + cellWidth / 2,
                            cellY + localCellHeight / 2, 0, Canvas.rgba8888(PALETTE[1], opacity),
                            1f, localScale, 1, hasRival ? 1 : 2, false);
                    if(hasRival) TextDraw.draw(playerWins ? "Win" : "Lose",
                            cellX + portrait + (cellWidth - portrait * (fullVersion ? 1 : 2)) / 2,
                            cellY + localCellHeight / 2 - 8, 1,
                            Canvas.rgba8888(playerWins ? PALETTE[3] : -2004317953, opacity),
                            1f, localScale, 1, 2, false);
                    // Stage positions are shown only outside grand tour mode, as ordinals from the
                    // zero-based value.
                    if(!grandTourMode) {
                        int pp = results[col].stagePositions.get(entry);
                        TextDraw.draw((pp + 1) + FormatUtils.getOrdinal(pp + 1),
                                hasRival ? cellX + portrait + (cellWidth - portrait * (fullVersion ? 1 : 2)) / 2 : cellX + cellWidth / 2,
                                cellY + localCellHeight / 2 + 8, 1,
                                Canvas.rgba8888(PALETTE[3], opacity), 1f, localScale, 1,
                                hasRival ? 4 : 1, false);
                    }
                }
            }
            row ++;
        }
        // Column headers: the player's name, cut to 14 characters, in single player, or else the
        // character names.
        for(int i = 0; i < slices; i ++) {
            TextDraw.draw(singlePlayer ? FormatUtils.limitCharsTo(info.getPlayerName(), 14) :
                            Characters.get(info.getPlayerCharacter(i)).name,
                    leftMargin + sliceHz * (i + 0.5f), 270 - topMargin + 1, 0,
                    PALETTE[3], Tween.bounceOut(0, 1, lerp), 1f,
                    1, 4, false);
        }
        Canvas.setColor(-1);
        drawTitle("STAGE RESULTS", lerp);
    }

    @Override
    public void draw(float alpha) {
        // Background and prompts are drawn before the page, so page content appears above them;
        // the prompts appear only once the wait is over.
        super.draw(alpha);
        drawBackground();
        if(isWaitOver()) GS_MainMenu.drawButtonPrompts("Change Pages", "Exit", true, true);
        switch(availablePages.get(getPage())) {
            case PAGE_PODIUM:
                drawPodium(getTransitionLerp());
                break;

            case PAGE_TIMES:
                drawTimes(getTransitionLerp());
                break;

            case PAGE_DETAILS:
                drawDetails(getTransitionLerp());
                break;

            case PAGE_RACERESULTS:
                drawRaceResults(getTransitionLerp());
                break;
        }
    }

    /**
     * Reverses the scaling used when storing. Times and speed are divided by 1000, and numeric
     * values count up from zero as lerp goes to 1. Difficulty and route are shown at once.
     */
    private String formatValue(int value, byte type, float lerp) {
        String r;
        switch(type) {
            case TYPE_MILLIS:
                r = FormatUtils.formatTime(Tween.quadOut(0, value / 1000.0, lerp));
                break;

            case TYPE_SECONDS:
                r = FormatUtils.formatSeconds(Tween.quadOut(0, value / 1000.0, lerp));
                break;

            case TYPE_DISTANCE:
                r = FormatUtils.formatDistance(Tween.quadOut(0, value, lerp), metric);
                break;

            case TYPE_SPEED:
                r = FormatUtils.formatSpeed(Tween.quadOut(0, value / 1000.0, lerp), metric);
                break;

            case TYPE_DIFFICULTY:
                r = Globals.DIFFICULTY_NAMES[value];
                break;

            case TYPE_ROUTE:
                // Splits the packed value from compilePlayerResults: the high bits index
                // ROUTE_NAMES and the low bits give the fork. NO_ROUTE shows as "??", and any
                // other fork shows one-based.
                int route = value & 0xFFFF;
                r = Globals.ROUTE_NAMES[value >> 16] + " No." + (route == NO_ROUTE ? "??" : route + 1);
                break;

            // Unknown tags fall through to plain integer text.
            case TYPE_INTEGER: default:
                r = String.valueOf((int) Tween.quadOut(0, value, lerp));
                break;
        }
        return r;
    }

    /**
     * Uses the reference player's labels as rows and shows each player's value in its own column,
     * skipping as many labels as the scroll offset and drawing at most SCREEN_DATALIST rows.
     */
    private void drawDetails(float lerp) {
        int maxRows = SCREEN_DATALIST;
        Iterator<String> it = results[referencePlayer].dataList.keySet().iterator();
        for(int scrollSkip = getScroll(); it.hasNext() && scrollSkip > 0; scrollSkip --) it.next();
        for(int i = 0; i < maxRows; i ++) {
            if(it.hasNext()) {
                String key = it.next();
                drawTableCell(key, 0, i, PALETTE[3], lerp);
                for(int j = 0; j < numberOfPlayers; j ++) {
                    // the type is looked up at the key's position in this player's own list
                    String value = results[j].dataList.containsKey(key) ?
                            formatValue(results[j].dataList.get(key),
                                    results[j].getDataType(new LinkedList<>(results[j].dataList.keySet()).indexOf(key)), lerp) : "";
                    // A player without this label, such as one who did not reach a stage, gets an
                    // empty cell.
                    drawTableCell(value, 1 + j, i, PALETTE[1], lerp);
                }
            }
        }
        for(int i = 0; i < numberOfPlayers; i ++) {
            TextDraw.draw(singlePlayer ? FormatUtils.limitCharsTo(info.getPlayerName(), 12) :
                    Characters.get(info.getPlayerCharacter(i)).name,
                    getCellX(i + 1) + getCellWidth(i + 1) / 2f, 239f, 0,
                    PALETTE[3], 1f, Tween.bounceOut(0, 1, lerp), 1,
                    4, false);
            // Each player's car sits under their column, and its animation frame advances once
            // every six frames.
            int carSize = 96;
            Canvas.setColor(1, 1, 1, Tween.smooth(0, 1, lerp));
            drawCar(info.getPlayerCarModel(i), info.getPlayerCarColor(i),
                    getFrameCount() / 6,
                    getCellX(i + 1) + getCellWidth(i + 1) / 2f - carSize / 2f, 24,
                    carSize, carSize / 2, false, 0);
            Canvas.setColor(-1);
        }
        drawTitle("DETAILS", lerp);
    }

}
