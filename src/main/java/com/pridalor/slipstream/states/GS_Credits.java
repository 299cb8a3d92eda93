/*
 * Runs the end credits as a game state: initialize builds a map of numbered pages, each a title
 * line plus a body, and starts the credits music and the curtain opening. update advances a
 * timeline in seconds, ten times faster while the control checked in handleInput is held. draw
 * interpolates between the previous and current timeline values to render a scrolling city
 * backdrop and the page for that time. Each page lasts 15 seconds; when the timeline reaches a
 * page number with no entry, drawText sets finished, and update then fades the music, closes the
 * curtains and, once they are closed, switches to GS_Title.
 */
package com.pridalor.slipstream.states;

import com.pridalor.slipstream.core.Assets;
import com.pridalor.slipstream.core.Canvas;
import com.pridalor.slipstream.core.Controls;
import com.pridalor.slipstream.core.Game;
import com.pridalor.slipstream.core.GameState;
import com.pridalor.slipstream.core.Tween;
import com.pridalor.slipstream.utils.Curtains;
import com.pridalor.slipstream.utils.FormatUtils;
import com.pridalor.slipstream.utils.TextDraw;
import com.pridalor.slipstream.utils.audio.MusicPlayer;

import java.util.HashMap;
import java.util.LinkedList;

public class GS_Credits extends GameState {

    /**
     * Maps a page number to its entries. Element 0 of each list is the title, drawn in the title
     * font and color; later elements are body text. Pages must be numbered from 0 without gaps,
     * since the first missing number ends the credits.
     */
    private HashMap<Integer, LinkedList<String>> credits;
    /**
     * finished is raised by drawText once the timeline passes the last page; nextScreen makes the
     * closing sequence in update start only once; advanceFaster holds the control state last read
     * in handleInput.
     */
    private boolean nextScreen, finished, advanceFaster;

    /**
     * Credits time in seconds; prevTimeline keeps the value from before the last update so draw
     * can blend the two with its alpha.
     */
    private float prevTimeline, timeline;

    @Override
    public void initialize() {
        Assets.load(Assets.Pack.CREDITS);

        // The map must exist before build runs, since addLine writes into it.
        credits = new HashMap<>();
        build();

        // Replaces whatever playlist was active with the single credits song before playback
        // starts.
        MusicPlayer.stop(false);
        MusicPlayer.clearPlaylist();
        MusicPlayer.addToList(MusicPlayer.SONG_WHERE_R_U);
        MusicPlayer.play();
        // Opening the curtains lets the timeline run, since update advances it only while the
        // curtains are not closed.
        Curtains.open(5);
    }

    /**
     * Fills the pages in display order: each block adds a title, then a body, to the current index
     * and then increments it. This gives 20 pages numbered 0 to 19, so the credits last 300
     * seconds at normal speed, or 30 if the speed-up is held throughout.
     */
    private void build() {
        int index = 0;
        addLine(index, "A game by");
        addLine(index, "Avery Abernook");
        index++;

        addLine(index, "Music and Sound Effects");
        addLine(index, "Blake Abernook");
        index++;

        addLine(index, "Libraries");
        addLine(index, "libGDX by Corin Abernook, Dana Abernook and the libGDX Community\nJamepad by Emery Abernook\nSteamworks4j by Finley Abernook");
        index++;

        addLine(index, "Fonts");
        addLine(index, "12x12font and VCRfont by Gale Abernook\nborn2bsportycherokee by Harper Abernook\nfrontier by Indy Abernook");
        index++;

        addLine(index, "Shaders");
        addLine(index, "CRT Shader by Jules Abernook\nNTSC Shaders by Kendall Abernook and Linden Abernook\nVHS Shader by Morgan Abernook");
        index++;

        addLine(index, "3D Models");
        addLine(index, "Venus de Milo by Noel Abernook\nMacintosh Plus by Oakley Abernook\nCassette Tape by Parker Abernook\nGreek Column by Quinn Abernook");
        // The same title is reused on every page of the supporter list, which is spread over
        // several consecutive pages.
        String ks_title = "Financial Support";
        index++;

        addLine(index, ks_title);
        addLine(index, "Avery Ardent, Blake Ardent, Corin Ardent, Dana Ardent, Emery Ardent, Finley Ardent, "
                + "Gale Ardent, Harper Ardent, Corin Abernook, Jules Ardent, Kendall Ardent, Linden Ardent, Morgan Ardent, Noel Ardent, Oakley Ardent, "
                + "Parker Ardent, Quinn Ardent, Reese Ardent, Sage Ardent, Tatum Ardent, Uriel Ardent, Vale Ardent, Wren Ardent, Xander Ardent, Yael Ardent, Zion Ardent, Avery Brisby, Blake Brisby, "
                + "Corin Brisby, Dana Brisby, Emery Brisby, Finley Brisby, Gale Brisby, Harper Brisby, Indy Brisby, Jules Brisby, Kendall Brisby, Linden Brisby, Morgan Brisby, Noel Brisby");
        index++;

        addLine(index, ks_title);
        addLine(index, "Avery Corvell, Blake Corvell, Corin Corvell, Dana Corvell, Emery Corvell, Finley Corvell, Gale Corvell, Harper Corvell, Indy Corvell, Jules Corvell, "
                + "Kendall Corvell, Linden Corvell, Morgan Corvell, Noel Corvell, Oakley Corvell, Parker Corvell, Quinn Corvell, Reese Corvell, Sage Corvell, Tatum Corvell, Uriel Corvell, "
                + "Vale Corvell, Wren Corvell, Xander Corvell, Yael Corvell, Zion Corvell, Avery Dunmore, Blake Dunmore, Corin Dunmore, Dana Dunmore, Emery Dunmore, "
                + "Finley Dunmore, Gale Dunmore, Harper Dunmore, Indy Dunmore, Jules Dunmore, Kendall Dunmore, Linden Dunmore, Morgan Dunmore, Noel Dunmore");
        index++;

        addLine(index, ks_title);
        addLine(index, "Avery Elsworth, Blake Elsworth, Corin Elsworth, Dana Elsworth, Emery Elsworth, Finley Elsworth, Gale Elsworth, Harper Elsworth, Indy Elsworth, Jules Elsworth, Kendall Elsworth, Linden Elsworth, Morgan Elsworth, "
                + "Noel Elsworth, Oakley Elsworth, Parker Elsworth, Quinn Elsworth, Reese Elsworth, Sage Elsworth, Tatum Elsworth, Uriel Elsworth, Vale Elsworth, Wren Elsworth, Xander Elsworth, "
                + "Yael Elsworth, Zion Elsworth, Avery Fairlow, Blake Fairlow, Corin Fairlow, Dana Fairlow, Emery Fairlow, Finley Fairlow, Gale Fairlow, Harper Fairlow, Indy Fairlow, Jules Fairlow, Kendall Fairlow, "
                + "Linden Fairlow, Morgan Fairlow, Noel Fairlow");
        index++;

        addLine(index, ks_title);
        addLine(index, "Avery Greyhill, Blake Greyhill, Corin Greyhill, Dana Greyhill, Emery Greyhill, Finley Greyhill, Gale Greyhill, Harper Greyhill, Indy Greyhill, Jules Greyhill, Kendall Greyhill, "
                + "Linden Greyhill, Morgan Greyhill, Noel Greyhill, Oakley Greyhill, Parker Greyhill, Quinn Greyhill, Reese Greyhill, Sage Greyhill, Tatum Greyhill, Uriel Greyhill, Vale Greyhill, Wren Greyhill, "
                + "Xander Greyhill, Yael Greyhill, Finley Abernook, Avery Holloway, Blake Holloway, Corin Holloway, Dana Holloway, Emery Holloway, Finley Holloway, Gale Holloway, Harper Holloway, "
                + "Indy Holloway, Jules Holloway, Kendall Holloway, Linden Holloway, Morgan Holloway, Noel Holloway");
        index++;

        addLine(index, ks_title);
        addLine(index, "Avery Ingram, Blake Ingram, Corin Ingram, Dana Ingram, Emery Ingram, Finley Ingram, Gale Ingram, Harper Ingram, Indy Ingram, Jules Ingram, Kendall Ingram, "
                + "Linden Ingram, Morgan Ingram, Noel Ingram, Oakley Ingram, Parker Ingram, Quinn Ingram, Reese Ingram, Sage Ingram, Tatum Ingram, Uriel Ingram, Vale Ingram, Wren Ingram, Xander Ingram, "
                + "Yael Ingram, Zion Ingram, Avery Jessop, Blake Jessop, Corin Jessop, Dana Jessop, Emery Jessop, Finley Jessop, Gale Jessop, Harper Jessop, Indy Jessop, "
                + "Jules Jessop, Kendall Jessop, Linden Jessop, Morgan Jessop, Noel Jessop");
        index++;

        addLine(index, ks_title);
        addLine(index, "Avery Kestrel, Blake Kestrel, Corin Kestrel, Dana Kestrel, supporter@mail.example, Finley Kestrel, Gale Kestrel, Harper Kestrel, Indy Kestrel, Jules Kestrel, Kendall Kestrel, "
                + "Linden Kestrel, Morgan Kestrel, Noel Kestrel, Oakley Kestrel, Parker Kestrel, Quinn Kestrel, Reese Kestrel, Sage Kestrel, Tatum Kestrel, "
                + "Uriel Kestrel, Vale Kestrel, Wren Kestrel, Xander Kestrel, Yael Kestrel, Zion Kestrel, Avery Lockwood, Blake Lockwood, Corin Lockwood, Dana Lockwood, "
                + "Emery Lockwood, Finley Lockwood, Gale Lockwood, Harper Lockwood, Indy Lockwood, Jules Lockwood, Kendall Lockwood, Linden Lockwood, Morgan Lockwood, Noel Lockwood");
        index++;

        addLine(index, ks_title);
        addLine(index, "Avery Marlow, Blake Marlow, Corin Marlow, Dana Marlow, Emery Marlow, Finley Marlow, Gale Marlow, Harper Marlow, "
                + "Indy Marlow, Jules Marlow, Kendall Marlow, Linden Marlow, Morgan Marlow, Noel Marlow, Oakley Marlow, Parker Marlow, Quinn Marlow, Reese Marlow, Sage Marlow, "
                + "Tatum Marlow, Uriel Marlow, Vale Marlow, Wren Marlow, Xander Marlow, Yael Marlow, Zion Marlow, Avery Northcott, Blake Northcott, Corin Northcott, Dana Northcott, "
                + "Emery Northcott, Finley Northcott, Gale Northcott, Harper Northcott, Indy Northcott, Jules Northcott, Kendall Northcott, Tatum Greyhill, Morgan Northcott (deleted), Noel Northcott");
        index++;

        addLine(index, ks_title);
        addLine(index, "Avery Ottley, Blake Ottley, Corin Ottley, Indy Fairlow, Emery Ottley, Finley Ottley, Gale Ottley, Harper Ottley, Indy Ottley, Jules Ottley, Kendall Ottley, "
                + "Linden Ottley, Morgan Ottley, Noel Ottley, Oakley Ottley, Parker Ottley, Quinn Ottley, Reese Ottley, Sage Ottley, Tatum Ottley, Uriel Ottley, "
                + "Vale Ottley, Wren Ottley, Xander Ottley, Yael Ottley, Zion Ottley, Avery Pennick, Blake Pennick, Corin Pennick, Dana Pennick, Emery Pennick, Finley Pennick, "
                + "Gale Pennick, Harper Pennick, Indy Pennick, Jules Pennick, Kendall Pennick, Linden Pennick, Morgan Pennick, Noel Pennick");
        index++;

        addLine(index, ks_title);
        addLine(index, "Avery Quarry, Blake Quarry, Corin Quarry, Dana Quarry, Emery Quarry, Finley Quarry, Gale Quarry, Harper Quarry, Indy Quarry, "
                + "Jules Quarry, Kendall Quarry, Linden Quarry, Morgan Quarry, Noel Quarry, Oakley Quarry, Parker Quarry, Quinn Quarry, "
                + "Reese Quarry, Sage Quarry, Tatum Quarry, Uriel Quarry, Vale Quarry, Wren Quarry, Xander Quarry, "
                + "Yael Quarry, Zion Quarry, Avery Rowntree, Blake Rowntree, Corin Rowntree, Dana Rowntree, Emery Rowntree, Finley Rowntree, Gale Rowntree, Harper Rowntree, "
                + "Indy Rowntree, Jules Rowntree, Kendall Rowntree, Linden Rowntree, Morgan Rowntree, Noel Rowntree");
        index++;

        addLine(index, ks_title);
        addLine(index, "Avery Stroud, Blake Stroud, Corin Stroud, Dana Stroud, Emery Stroud, Finley Stroud, Gale Stroud, Harper Stroud, Indy Stroud, Jules Stroud, Kendall Stroud, Linden Stroud,"
                + " Morgan Stroud, Noel Stroud, Oakley Stroud, Parker Stroud, Quinn Stroud, Reese Stroud, Sage Stroud, Tatum Stroud, Uriel Stroud, Vale Stroud, Wren Stroud, Xander Stroud, "
                + "Yael Stroud, Zion Stroud, Avery Thackery, Blake Thackery, Corin Thackery, Dana Thackery, Emery Thackery, Finley Thackery, Gale Thackery, Harper Thackery, Indy Thackery, "
                + "Jules Thackery, Kendall Thackery, Linden Thackery, Morgan Thackery, Noel Thackery");
        index++;

        addLine(index, ks_title);
        addLine(index, "Avery Upfield, Blake Upfield, Corin Upfield, Dana Upfield, Emery Upfield, Finley Upfield, Gale Upfield, Indy Kestrel, Indy Upfield, Jules Upfield, "
                + "Kendall Upfield, Linden Upfield, Morgan Upfield, Noel Upfield, Oakley Upfield, Parker Upfield, Quinn Upfield, Reese Upfield, Sage Upfield, Tatum Upfield, "
                + "Uriel Upfield, Vale Upfield, Wren Upfield, Xander Upfield, Yael Upfield, Zion Upfield, Avery Varney, Blake Varney, Corin Varney, Dana Varney, "
                + "Emery Varney, Finley Varney");
        index++;
        addLine(index, "Special Thanks");
        addLine(index, "Avery Lockwood and Reese Abernook, for the priceless documentation about pseudo3D graphics.\n\nXander Corvell, "
                + "Linden Lockwood and Corin Abernook, for helping save my Kickstarter and get the game funded.");
        index++;
        addLine(index, "Special Thanks");
        addLine(index, "Sage Abernook for all the help with PR during the Kickstarter campaign.\n\nLinden Dunmore and Oakley Ardent for all the beta "
                + "testing and suggestions.\n\nMy friends Kendall Pennick, Tatum Abernook, Morgan Holloway, Uriel Abernook, and others for helping with "
                + "the project in many different ways.\n\n(sorry if I forgot anyone)");
        index++;
        addLine(index, "Special Thanks");
        addLine(index, "You, for playing Slipstream!");
    }

    /**
     * Appends one entry to a page and creates its list on first use, so the first call for a page
     * supplies the title. The text goes through FormatUtils.splitIntoLines with 60 before it is
     * stored, so the split is computed once here rather than on every frame.
     */
    private void addLine(int page, String content) {
        if (!credits.containsKey(page)) {
            credits.put(page, new LinkedList<>());
        }
        credits.get(page).add(FormatUtils.splitIntoLines(content, 60));
    }

    /**
     * Draws the page for credits time t. The page number is t divided by 15 seconds and truncated,
     * so t = 37 gives page 2 with 7 of its 15 seconds elapsed.
     */
    private void drawText(float t) {
        int secondsPerPage = 15;
        int currentPage = (int) (t / (float) secondsPerPage);

        // Past the last page nothing is drawn and finished is raised; the state change itself
        // happens later, in update.
        if (!credits.containsKey(currentPage)) {
            finished = true;
            return;
        }

        // page_t is the elapsed fraction of the current page, from 0 up to just under 1. The
        // opacity below is 15 × page_t in the first half and 15 × (1 − page_t) in the second, each
        // capped at 1, so each fade takes the first or last second of a page. At t = 44.5, page_t
        // is about 0.967 and opacity is 0.5.
        float page_t = (t % secondsPerPage) / (float) secondsPerPage;

        // fades in at the start of each page and out at its end
        float opacity = page_t > 0.5f ? Math.min(1, -secondsPerPage * page_t + secondsPerPage) : Math.min(secondsPerPage * page_t, 1);

        // Both colors carry the page opacity as alpha; the title uses its own tint, separate from
        // the body color.
        int titleColor = Canvas.rgba8888(0xff0078ff, opacity);
        int contentColor = Canvas.rgba8888(0xffffffff, opacity);

        // Each entry is placed one fixed 16-unit step below the previous one, however many lines
        // that previous entry spans.
        int lineHeight = 16;
        // The summed measured height of all entries on the page, used to center the block
        // vertically around y = 135.
        int blockHeight = 0;

        for (int i = 0; i < credits.get(currentPage).size(); i++) {
            // Font index 1 measures the title and 0 measures the body, matching the fonts passed
            // to draw below.
            blockHeight += TextDraw.getHeight(credits.get(currentPage).get(i), i == 0 ? 1 : 0);
        }

        for (int i = 0; i < credits.get(currentPage).size(); i++) {
            // Every entry is centered at x = 240. y starts half the block height (integer
            // division) above 135 and drops by lineHeight for each later entry.
            TextDraw.draw(credits.get(currentPage).get(i), 240, 135 + blockHeight / 2 - i * lineHeight, i == 0 ? 1 : 0, i == 0 ? titleColor : contentColor, 1, 1, 2, false);
        }
    }

    @Override
    public void handleInput(int input) {
        // Input is ignored while the curtains are closed, so advanceFaster keeps its last value
        // during the final close.
        if (!Curtains.isClosed()) {
            // The flag follows the state of control 1 each time handleInput runs.
            advanceFaster = Controls.isPressed(input, 1);
        }
    }

    /**
     * Key events are unused here; the speed-up reads the held state through handleInput instead.
     */
    @Override
    protected void inputEvent(int key, boolean pressed) {
    }

    @Override
    public void update(float dt) {
        // prevTimeline is captured before the step so draw can blend the two values. The timeline
        // stands still whenever the curtains are closed.
        if (!Curtains.isClosed()) {
            prevTimeline = timeline;
            // Example: dt = 0.016 adds 0.016 seconds, or 0.16 while advanceFaster is set.
            timeline += dt * (advanceFaster ? 10 : 1);
        }

        // nextScreen guards this block, so the music fade and the curtain close start only once
        // even though finished stays true on later frames.
        if (finished && !nextScreen) {
            nextScreen = true;
            MusicPlayer.fadeOut();
            Curtains.close(5);
        }
        // The switch waits until the curtains report closed after the close started above.
        if (nextScreen && Curtains.isClosed()) {
            Game.setState(new GS_Title());
        }
    }

    @Override
    public void draw(float alpha) {
        // The background receives the interpolated time multiplied by 60 for its scroll offsets;
        // drawText receives the unscaled seconds.
        drawBackground(Tween.linear(prevTimeline, timeline, alpha) * 60);
        drawText(Tween.linear(prevTimeline, timeline, alpha));
    }

    @Override
    public void dispose() {
    }

    /**
     * Draws the backdrop for scaled time t and restores the shared Canvas shader and color at the
     * end. It is static and reads only Assets and Canvas. Two building layers scroll left: the far
     * layer, drawn with 0.5, moves 0.25 per unit of t and repeats every 240; the near layer moves
     * about 0.333 per unit and repeats every 480.
     */
    public static void drawBackground(float t) {
        float speed = 0.5f;
        int backgroundHeight = 80;

        Canvas.setShader(Canvas.ShaderType.VHS);
        Canvas.draw(Assets.credits_background, 0, 0);

        Canvas.setShader(Canvas.ShaderType.SILHOUETTE);
        // This tint applies to the strip and to the far building layer until the color changes
        // below.
        Canvas.setColor(0x21222888);
        Canvas.draw(Assets.blank, 0, 0, 480, backgroundHeight);
        // Java's % keeps the sign of the dividend, so after halving, the offset stays in (−240,
        // 0], and the three copies are spaced 240 apart. At t = 600 the offset is −(300 % 480) / 2
        // = −150.
        Canvas.draw(Assets.credits_buildings, -(t * speed) % 480 / 2, backgroundHeight, 0.5f);
        Canvas.draw(Assets.credits_buildings, -(t * speed) % 480 / 2 + 480 / 2, backgroundHeight, 0.5f);
        Canvas.draw(Assets.credits_buildings, -(t * speed) % 480 / 2 + 480, backgroundHeight, 0.5f);

        Canvas.setColor(0x212228FF);
        // The near layer wraps every 480 and is drawn twice, 480 apart; at t = 600 its offset is
        // −200.
        Canvas.draw(Assets.credits_buildings, -(t * (speed * 2 / 3)) % 480, 0);
        Canvas.draw(Assets.credits_buildings, -(t * (speed * 2 / 3)) % 480 + 480, 0);

        // Resetting the shader and the color (−1, all bits set) keeps the silhouette tint out of
        // drawText and out of later drawing.
        Canvas.resetToGlobalShader();
        Canvas.setColor(-1);
    }
}
