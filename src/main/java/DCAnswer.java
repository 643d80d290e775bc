/*
 * Runs a menu-driven question-and-answer round on a 128 by 128 screen. A host engine calls update,
 * draw, keyEvent and systemEvent, and this class turns those calls into a screen state machine,
 * game rounds and text drawing. Startup work and later screen changes are split into numbered load
 * steps, one per update call, so draw can paint a progress bar between steps. Screens come from a
 * binary table, indexed as menus first, then redirects, then branches, and actions reach their
 * target screens through actionTargets and a back history. Shared data lives in the Object array
 * state; its board slot holds rows of packed two-bit answers that rankCandidates and pickQuestion
 * score in time-sliced scans.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Subclass of Engine. The public update, draw, keyEvent and systemEvent methods are the per-frame
 * entry points, and the font, board and progress helpers are static and take the state array as
 * st.
 */
public class DCAnswer extends Engine
{

    /**
     * Set once the six startup steps finish. Until then update runs only the startup loader.
     */
    private boolean loaded;

    /**
     * Shared state passed to the static helpers as st. Slot 0 holds saved counters, 1 a boolean
     * flag array, 2 the board, 3 an int array of timers and modes, 4 to 8 menus, 9 wrapped lines,
     * 10 and 11 mode text, 12 answer menus, 13 saved flags, 14 a system font, 15 an image and 16
     * the operator service.
     */
    private Object state[];

    /**
     * Resource id of the screen table. The table is fetched again each time a menu, redirect or
     * branch record is decoded from it.
     */
    private int screenDataId;

    /**
     * Maps an action number to the screen it opens, or to -1 when the action moves to no screen.
     */
    private int actionTargets[];

    /**
     * Byte offset of each screen's record inside the screen table, indexed by screen number.
     */
    private int screenOffsets[];

    /**
     * Resource group of each screen, or -1. Screens in one group share loaded data and are
     * released together when the player leaves the group.
     */
    private int screenGroups[];

    /**
     * Holds -1 until the first screen is entered. While it is -1, draw paints only the loading
     * bar.
     */
    private int currentScreen = -1;

    /**
     * Screen waiting to be entered. Update keeps driving the transition for as long as this is not
     * -1.
     */
    private int nextScreen = -1;

    private Menu currentMenu;

    /**
     * Targets of the current redirect screen. Action -2 follows only its first entry.
     */
    private int currentRedirects[];

    /**
     * Two action numbers of the current branch screen: the first runs when the screen's condition
     * holds, the second otherwise.
     */
    private int currentBranch[];

    /**
     * Built menus by screen index. Entries are dropped when their group is released and are
     * rebuilt by the loader on demand.
     */
    private Menu menus[];

    /**
     * Flat key and action pairs for each menu, or null when the menu's soft keys carry no actions.
     */
    private int menuKeyActions[][];

    private int redirects[][];

    private int branches[][];

    /**
     * Screen indexes 0 to menuCount - 1 are menus. The count also serves as the first redirect
     * index.
     */
    private int menuCount;

    private int redirectBase;

    private int redirectCount;

    /**
     * First branch screen index, placed after all menus and redirects.
     */
    private int branchBase;

    private int branchCount;

    /**
     * True when the next menu should open on its first item. False restores the remembered focus,
     * which is what back moves use.
     */
    private boolean resetSelection;

    /**
     * Whether an action taken on the current screen pushes that screen onto the history.
     */
    private boolean pushHistory;

    /**
     * Back stack of screen indexes, sized to the total screen count.
     */
    private int history[];

    private int historySize;

    /**
     * True while load steps remain, both during startup and during screen transitions. keyEvent
     * drops all input while it is set.
     */
    private boolean loading;

    /**
     * Font arrays built by loadFont. Slots 0 to 5 hold the glyph hash table and per-glyph metrics,
     * 6 and 7 hold spacing, colours and line metrics, 8 holds a system Font and 9 holds the glyph
     * image.
     */
    public static Object textFont[];

    public static Object titleFont[];

    public static Object highlightFont[];

    /**
     * Total steps of the current load. Draw divides by it only while loading is true, and loading
     * is set only when this is positive.
     */
    private int loadSteps;

    private int loadStep;

    /**
     * Load steps run first for the new screen's group. The extraSteps for the target screen come
     * next, then one step per pending menu.
     */
    private int groupSteps;

    private int extraSteps;

    /**
     * Menu screens to build during the current transition, in index order.
     */
    private int pendingMenus[];

    /**
     * Last focused item of each menu. It is stored as a byte and read back with & 0xff, so focus
     * values 0 to 255 round-trip.
     */
    private byte menuSelections[];

    /**
     * Set by draw after it shows the full bar at the end of startup. After that, any load that
     * runs before the first screen shows a full bar.
     */
    private boolean startupDone;

    /**
     * Once set, every later loading bar is drawn over the background.
     */
    private boolean loadingBackground;

    /**
     * Record store name under which saveProgress writes the progress and initState reads it back.
     */
    public static final String RECORD_NAME = "people20data";

    /**
     * Music id now playing, or -1 for none. Screen entry compares against it so an unchanged track
     * is not restarted.
     */
    public static int currentMusic = -1;

    /**
     * Sound resource ids by slot, filled by initState. Group loads and releases in update go
     * through these slots.
     */
    public static int soundIds[] = null;

    /**
     * Changed only through setSoundEnabled, which also sets both volumes.
     */
    public static boolean soundEnabled;

    /**
     * Raised by action 11 and cleared by the next update, whatever the screen.
     */
    public static boolean backRequested = false;

    /**
     * Text id lists by mode, filled by newRound and read by updateModeText.
     */
    public static int repeatTextIds[][] = null;

    /**
     * Seed of the generator in random, started from the clock.
     */
    public static int randomSeed = (int)System.currentTimeMillis();

    /**
     * Time accumulated on screen 36 and reset to 0 by updateModeText. It drives the scrolling of
     * the mode text in draw.
     */
    public static int scrollTime = 0;

    /**
     * Replacement strings that mapCodePage uses for chars from 128 upward, one entry per char
     * value in order.
     */
    public static final String CODE_PAGE[] = {
        "\u20ac", "", "\u201a", "\u0192", "\u201e", "\u2026", "\u2020", "\u2021", "",
        "\u2030", "", "\u2039", "", "", "", "", "", "\u2018", "\u2019", "\u201c", "\u201d", "\u2022", "\u2013",
        "\u2014", "", "\u2122", "", "\u203a", "", "", "", "", "\u00a0", "\u0385", "\u0386", "\u00a3", "\u00a4",
        "\u00a5", "\u00a6", "\u00a7", "\u00a8", "\u00a9", "", "\u00ab", "\u00ac", "\u00ad", "\u00ae", "\u2015",
        "\u00b0", "\u00b1", "\u00b2", "\u00b3", "\u0384", "\u00b5", "\u00b6", "\u00b7", "\u0388", "\u0389",
        "\u038a", "\u00bb", "\u038c", "\u00bd", "\u038e", "\u038f", "\u0390", "\u0391", "\u0392", "\u0393",
        "\u0394", "\u0395", "\u0396", "\u0397", "\u0398", "\u0399", "\u039a", "\u039b", "\u039c", "\u039d",
        "\u039e", "\u039f", "\u03a0", "\u03a1", "", "\u03a3", "\u03a4", "\u03a5", "\u03a6", "\u03a7", "\u03a8",
        "\u03a9", "\u03aa", "\u03ab", "\u03ac", "\u03ad", "\u03ae", "\u03af", "\u03b0", "\u03b1", "\u03b2",
        "\u03b3", "\u03b4", "\u03b5", "\u03b6", "\u03b7", "\u03b8", "\u03b9", "\u03ba", "\u03bb", "\u03bc",
        "\u03bd", "\u03be", "\u03bf", "\u03c0", "\u03c1", "\u03c2", "\u03c3", "\u03c4", "\u03c5", "\u03c6",
        "\u03c7", "\u03c8", "\u03c9", "\u03ca", "\u03cb", "\u03cc", "\u03cd", "\u03ce", ""
    };

    /**
     * Only the draw flags are set here. The state array, fonts and screen table are created later
     * by the startup steps in update.
     */
    public DCAnswer()
    {
        startupDone = false;
        loadingBackground = false;
    }

    /**
     * Runs once per frame in four stages: startup loading, any pending screen transition,
     * per-screen logic that yields an action, and input from the current menu. Each call performs
     * at most one load step and returns, so draw sees progress between steps.
     */
    public final void update(int delta)
    {
        // Startup phase. The first call only arms six steps, each later call runs one step and
        // returns, and the call after the last step sets loaded.
        if(!loaded)
        {
            if(!loading)
            {
                // Six steps are armed while only cases 0 to 4 do work. Step 5 matches no case and
                // only advances the counter.
                loadSteps = 6;
                loadStep = 0;
                loading = true;
                return;
            }
            if(loadStep < loadSteps)
            {
                switch(loadStep)
                {
                case 0:
                    Animation.loadFrames();
                    break;

                case 1:
                {
                    byte data[];
                    // Slot table layout: a count byte, then per entry a slot byte, a 4-byte id, a
                    // 4-byte image id and a flag byte, so each entry takes 10 bytes.
                    int count = (data = Platform.loadData(327686))[0];
                    int pos = 1;
                    for(; count > 0; count--)
                    {
                        byte slot = data[pos++];
                        int id = data[pos++] << 24 | data[pos++] << 16 | (data[pos++] << 8) + (data[pos++] & 0xff);
                        int imageId = data[pos++] << 24 | data[pos++] << 16 | (data[pos++] << 8) + (data[pos++] & 0xff);
                        byte flags = data[pos++];
                        // An id of -1 skips the entry entirely. An image id of -1 still sets the
                        // slot, with a null image.
                        if(id != -1)
                        {
                            Image image = null;
                            // The image is first looked up among the animation frames and is
                            // loaded as a separate resource only when that lookup returns null.
                            if(imageId != -1 && (image = Animation.getImage(imageId, 0, 1)) == null)
                                image = Platform.loadImage(imageId);
                            Platform.setSlot(slot, id, image, flags);
                        }
                    }
                    break;
                }

                case 2:
                {
                    // Three fonts are built from two images and two glyph streams, with the title
                    // stream opened twice.
                    Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                    Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
                    Font mediumBoldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
                    Image fontImage = Platform.loadImage(65539);
                    Image titleImage = Platform.loadImage(65537);
                    try
                    {
                        // the font loader rethrows IOException without declaring it
                        if(false)
                            throw (IOException)null;
                        // Each font fills a fresh array and is published to its static field only
                        // after loadFont returns. A load that throws therefore leaves the previous
                        // field value in place.
                        Object newTextFont[] = new Object[10];
                        loadFont(newTextFont, fontImage, Platform.openStream(65540), smallFont, 0, -1);
                        textFont = newTextFont;
                        Object newTitleFont[] = new Object[10];
                        // When the image is present, loadFont ignores the system font and colours
                        // passed here. They take effect only if the image is null.
                        loadFont(newTitleFont, titleImage, Platform.openStream(65538), boldFont, 16777215, 0);
                        titleFont = newTitleFont;
                        Object newHighlightFont[] = new Object[10];
                        loadFont(newHighlightFont, titleImage, Platform.openStream(65538), mediumBoldFont, 16040222, 0);
                        highlightFont = newHighlightFont;
                        Menu.setDefaultFonts(newHighlightFont, textFont, titleFont);
                    }
                    catch(IOException ex) { }
                    break;
                }

                case 3:
                {
                    // Two looping animations are built from frame lists and passed to
                    // Menu.setDefaultCursors.
                    short framesA[][] = Animation.getFrames(new int[] {262156, 262152, 262154});
                    short framesB[][] = Animation.getFrames(new int[] {262151, 262147, 262149});
                    Menu.setDefaultCursors(new Animation(framesA, true), new Animation(framesB, true));
                    short framesC[][] = Animation.getFrames(new int[] {262164, 262162});
                    short framesD[][] = Animation.getFrames(new int[] {262160, 262158});
                    new Animation(framesC, true);
                    new Animation(framesD, true);
                    break;
                }

                case 4:
                {
                    // initState creates the state array, the service and the saved progress before
                    // the screen table is decoded.
                    Object newState[] = new Object[17];
                    initState(newState, this);
                    screenDataId = 131072;
                    state = newState;
                    // screen table: action targets, then group, data offset and initial screen
                    byte data[];
                    // Byte layout: the action count, one skipped byte, two bytes per action
                    // target, one skipped byte, the three screen counts, one group byte per
                    // screen, two bytes per screen offset, and finally the first screen.
                    int actionCount = (data = Platform.loadData(screenDataId))[0] & 0xff;
                    int pos = 2;
                    actionTargets = new int[actionCount];
                    // The high byte is sign-extended and the low byte masked, so FF FF reads as
                    // -1. That is the no-screen marker doAction tests.
                    for(int idx = 0; idx < actionCount; idx++)
                        actionTargets[idx] = data[pos++] << 8 | data[pos++] & 0xff;

                    pos++;
                    menuCount = data[pos++] & 0xff;
                    redirectBase = menuCount;
                    redirectCount = data[pos++] & 0xff;
                    // Example: 20 menus, 4 redirects and 3 branches put redirects at screens 20 to
                    // 23 and branches at 24 to 26.
                    branchBase = redirectBase + redirectCount;
                    branchCount = data[pos++] & 0xff;
                    int screenCount = menuCount + redirectCount + branchCount;
                    screenGroups = new int[screenCount];
                    // Group bytes are signed, so 0xFF stores -1, which marks a screen with no
                    // group.
                    for(int idx = 0; idx < screenCount; idx++)
                        screenGroups[idx] = data[pos++];

                    screenOffsets = new int[screenCount];
                    for(int idx = 0; idx < screenCount; idx++)
                        screenOffsets[idx] = data[pos++] << 8 | data[pos++] & 0xff;

                    // The last byte names the first screen to enter, which starts the first
                    // transition on the next update.
                    nextScreen = data[pos] & 0xff;
                    menus = new Menu[menuCount];
                    menuKeyActions = new int[menuCount][];
                    redirects = new int[redirectCount][];
                    branches = new int[branchCount][];
                    menuSelections = new byte[menuCount];
                    // Redirect and branch records are decoded now. Menus are built later, and only
                    // when a transition needs them.
                    int screen = menuCount;
                    for(int idx = 0; idx < redirectCount; idx++)
                    {
                        loadRedirect(screen);
                        screen++;
                    }

                    for(int idx = 0; idx < branchCount; idx++)
                    {
                        loadBranch(screen);
                        screen++;
                    }

                    history = new int[menuCount + branchCount + redirectCount];
                    historySize = 0;
                    pushHistory = false;
                    break;
                }
                }
                loadStep++;
                return;
            }
            // loaded is set one call after the last step, so draw first sees loadStep equal to
            // loadSteps and paints a full bar.
            loaded = true;
            loading = false;
            return;
        }
        // Transition loop. A transition without load steps finishes in this same call, and one
        // with steps resumes here on each call while loading is true. A branch screen's doAction
        // can set nextScreen again, so a chain of branches resolves within one call.
        while(nextScreen != -1) 
        {
            if(!loading)
            {
                // Leaving the current screen releases its group's resources, unless the new screen
                // is in the same group or sharesResources keeps them.
                int oldGroup = currentScreen != -1 ? screenGroups[currentScreen] : -1;
                int newGroup = screenGroups[nextScreen];
                if(currentScreen != -1)
                {
                    if(oldGroup != -1)
                    {
                        // sharesResources(0, 1) is the only pair that returns true, so moving from
                        // group 0 into group 1 keeps group 0 loaded.
                        if(oldGroup != newGroup && !sharesResources(oldGroup, newGroup))
                        {
                            Object st[] = state;
                            switch(oldGroup)
                            {
                            case 0:
                                st[5] = null;
                                Platform.releaseSound(soundIds[0]);
                                break;

                            case 2:
                                st[2] = null;
                                st[12] = null;
                                st[6] = null;
                                st[8] = null;
                                st[7] = null;
                                Platform.releaseSound(soundIds[2]);
                                Platform.releaseSound(soundIds[3]);
                                Platform.releaseSound(soundIds[4]);
                                Platform.releaseSound(soundIds[1]);
                                Platform.releaseSound(soundIds[5]);
                                Platform.releaseSound(soundIds[8]);
                                Platform.releaseSound(soundIds[7]);
                                break;

                            case 3:
                                st[15] = null;
                                st[9] = null;
                                break;
                            }
                            // Built menus of the released group are dropped too, so coming back
                            // rebuilds them from the table.
                            for(int idx = 0; idx < screenGroups.length; idx++)
                                if(screenGroups[idx] == oldGroup && isMenu(idx) && menus[idx] != null)
                                    menus[idx] = null;

                        }
                    } else
                    if(isMenu(currentScreen) && menus[currentScreen] != null)
                        menus[currentScreen] = null;
                    // Leaving screen 29 frees st[15] and st[9], the image and wrapped lines that
                    // screen 28's extra steps load, whatever group 29 is in.
                    switch(currentScreen)
                    {
                    case 29:
                        state[15] = null;
                        state[9] = null;
                        break;
                    }
                    // The old screen's menu, redirect and branch references are cleared before the
                    // next screen is set up.
                    currentMenu = null;
                    currentRedirects = null;
                    currentBranch = null;
                    Platform.clearSoftKeys();
                }
                // The load plan is group steps, then extra steps for the target screen, then one
                // step per menu to build.
                loadSteps = 0;
                groupSteps = 0;
                if(newGroup != -1 && newGroup != oldGroup)
                {
                    // The reverse check skips the group load when moving from group 1 back into
                    // group 0, because group 0's data was kept.
                    if(!sharesResources(newGroup, oldGroup))
                    {
                        int steps;
                        // Group 0 takes 3 steps and group 2 takes 10. Other groups load nothing
                        // beyond their menus.
                        switch(newGroup)
                        {
                        case 0:
                            steps = 3;
                            break;

                        case 2:
                            steps = 10;
                            break;

                        default:
                            steps = 0;
                            break;
                        }
                        groupSteps = steps;
                    }
                    // On entering a group, its unbuilt menus are built up front: the target plus
                    // every menu isHistoryScreen allows. They are counted in a first pass and
                    // collected in a second. Within the same group, or with no group, only the
                    // target menu is built, and only if it is missing.
                    int pendingCount = 0;
                    for(int idx = 0; idx < screenGroups.length; idx++)
                        if(screenGroups[idx] == newGroup && isMenu(idx) && menus[idx] == null && (idx == nextScreen || isHistoryScreen(idx)))
                            pendingCount++;

                    pendingMenus = new int[pendingCount];
                    int fill = 0;
                    for(int idx = 0; idx < screenGroups.length; idx++)
                        if(screenGroups[idx] == newGroup && isMenu(idx) && menus[idx] == null && (idx == nextScreen || isHistoryScreen(idx)))
                            pendingMenus[fill++] = idx;

                } else
                if(isMenu(nextScreen) && menus[nextScreen] == null)
                    pendingMenus = (new int[] {
                        nextScreen
                    });
                else
                    pendingMenus = new int[0];
                // Screen 28 gets two extra steps, which load st[15] and st[9] further down.
                int extra;
                switch(nextScreen)
                {
                case 28:
                    extra = 2;
                    break;

                case 31:
                    extra = 1;
                    break;

                default:
                    extra = 0;
                    break;
                }
                extraSteps = extra;
                // Example: entering group 2 from another group with two unbuilt menus and no extra
                // steps gives 10 + 0 + 2 = 12 steps.
                loadSteps = groupSteps + extraSteps + pendingMenus.length;
                // With no steps the screen is entered in this same call. Otherwise the loading
                // flags are set, audio and soft keys are cleared, and the call returns so draw can
                // show the bar.
                if(loadSteps > 0)
                {
                    loadStep = 0;
                    loading = true;
                    ((boolean[])state[1])[5] = true;
                    Platform.stopMusic();
                    Platform.stopSounds();
                    currentMusic = -1;
                    Platform.clearSoftKeys();
                    return;
                }
            } else
            {
                // Steps run in order, one per call: group steps first, then extra steps, then menu
                // builds.
                if(loadStep < loadSteps)
                {
                    if(loadStep < groupSteps)
                    {
                        int step = loadStep;
                        int group = screenGroups[nextScreen];
                        Object st[] = state;
                        // While the operator service is present, each load step sets
                        // Engine.keepAlive.
                        if(((boolean[])st[1])[1])
                            Engine.keepAlive = true;
                        switch(group)
                        {
                        case 0:
                            switch(step)
                            {
                            case 0:
                                Platform.loadSound(soundIds[0]);
                                Platform.loadSound(soundIds[6]);
                                break;
                            }
                            break;

                        case 2:
                            switch(step)
                            {
                            case 0:
                            {
                                // Board slot layout: 0 to 2 hold up to 100 history entries as
                                // target, kind and reply; 3 and 4 hold up to 16 candidate rows and
                                // their scores; 5 holds the packed answers; 6 holds row length and
                                // row count; 7 holds flags; 8 holds round counters and scan
                                // cursors; 9 holds the open stream.
                                Object board[] = new Object[10];
                                DataInputStream stream = Platform.openStream(196608);
                                Platform.openStream(262144);
                                board[6] = new short[2];
                                board[7] = new boolean[5];
                                board[8] = new int[19];
                                board[0] = new int[100];
                                board[1] = new int[100];
                                board[2] = new int[100];
                                board[3] = new int[16];
                                board[4] = new int[16];
                                ((boolean[])board[7])[1] = true;
                                ((int[])board[8])[1] = 0;
                                ((int[])board[8])[2] = 1;
                                ((int[])board[8])[3] = 0;
                                ((int[])board[8])[4] = 0;
                                ((int[])board[8])[5] = 0;
                                ((int[])board[8])[6] = -1;
                                ((boolean[])board[7])[2] = false;
                                ((boolean[])board[7])[3] = false;
                                // The stream stays open in board[9] across the next steps, which
                                // read it piece by piece.
                                board[9] = new DataInputStream(stream);
                                st[2] = board;
                                break;
                            }

                            case 1:
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                            {
                                Object board[] = (Object[])st[2];
                                try
                                {
                                    // Of local steps 0 to 4, only 0, 1 and 4 do work; steps 2 and
                                    // 3 only advance the counter.
                                    switch(step - 1)
                                    {
                                    // Header: one byte is ignored, then come the row length
                                    // board[6][0] used by getAnswer and the row count board[6][1]
                                    // scanned by rankCandidates.
                                    case 0:
                                        ((DataInputStream)board[9]).readByte();
                                        ((short[])board[6])[0] = ((DataInputStream)board[9]).readShort();
                                        ((short[])board[6])[1] = ((DataInputStream)board[9]).readShort();
                                        break;

                                    case 1:
                                        // Four two-bit cells fit in each byte, plus one spare
                                        // byte. Example: row length 40 and 100 rows give 1 + 4000
                                        // / 4 = 1001 bytes.
                                        board[5] = new byte[1 + ((short[])board[6])[0] * ((short[])board[6])[1] / 4];
                                        for(int idx = 0; idx < ((byte[])board[5]).length; idx++)
                                            ((byte[])board[5])[idx] = ((DataInputStream)board[9]).readByte();

                                        ((DataInputStream)board[9]).close();
                                        // The stream is closed and dropped once the answers are
                                        // held in memory.
                                        board[9] = null;
                                        break;

                                    case 4:
                                        // Resets the round and calls rankCandidates once. The
                                        // count it returns is not used here.
                                        resetBoard(board);
                                        rankCandidates(board);
                                        break;
                                    }
                                }
                                catch(IOException ex) { }
                                break;
                            }

                            case 6:
                                // Steps 6 to 9 call initLayout with layouts 0 to 3, and initLayout
                                // sets values only for layout 0.
                                initLayout(st, 0);
                                break;

                            case 7:
                                initLayout(st, 1);
                                break;

                            case 8:
                                initLayout(st, 2);
                                break;

                            case 9:
                                initLayout(st, 3);
                                break;

                            case 10:
                                Platform.loadSound(soundIds[2]);
                                Platform.loadSound(soundIds[3]);
                                Platform.loadSound(soundIds[4]);
                                Platform.loadSound(soundIds[1]);
                                Platform.loadSound(soundIds[5]);
                                Platform.loadSound(soundIds[8]);
                                Platform.loadSound(soundIds[7]);
                                break;
                            }
                            break;
                        }
                    } else
                    if(loadStep < groupSteps + extraSteps)
                    {
                        int step = loadStep - groupSteps;
                        Object st[] = state;
                        if(((boolean[])st[1])[1])
                            Engine.keepAlive = true;
                        switch(nextScreen)
                        {
                        case 28:
                            switch(step)
                            {
                            case 0:
                                // The image is loaded only if no earlier screen left it in st[15].
                                if(st[15] == null)
                                    st[15] = Animation.getImage(327681, 0, 1);
                                break;

                            case 1:
                                // The wrapped lines of text 19 go to st[9], which draw paints on
                                // screen 29.
                                st[9] = Menu.wrap(Platform.getText(19), textFont, 115);
                                break;
                            }
                            break;
                        }
                    } else
                    {
                        // Builds one menu by parsing its record from screenOffsets[menuId] field
                        // by field. The position must advance exactly as written, skipped bytes
                        // included, or every later field is misread.
                        int menuId = pendingMenus[loadStep - groupSteps - extraSteps];
                        byte data[] = Platform.loadData(screenDataId);
                        int pos = screenOffsets[menuId];
                        Menu menu = new Menu();
                        onMenuEvent(state, menuId, menu, 0);
                        Vector keyActions = new Vector();
                        // Header layout: item count, layout, alignment and type bytes, a 4-byte
                        // title text id, one 5-byte image reference and a title alignment byte.
                        byte itemCount = data[pos++];
                        Image images[][] = new Image[1][];
                        Animation anims[] = new Animation[1];
                        boolean animated[] = new boolean[1];
                        byte layout = data[pos++];
                        byte align = data[pos++];
                        menu.setup(layout, itemCount, align);
                        byte menuType = data[pos++];
                        menu.setType(menuType);
                        int titleId = data[pos++] << 24 | data[pos++] << 16 | (data[pos++] << 8) + (data[pos++] & 0xff);
                        // adjustText may replace the text with a service-dependent one before it
                        // reaches the menu.
                        String title = adjustText(state, menuId, titleId, Platform.getText(titleId));
                        animated[0] = false;
                        // Only one image reference follows the title id.
                        pos = readImageRefs(data, pos, 1, images, anims, animated);
                        Image titleImage = images[0] == null ? null : images[0][0];
                        Animation titleAnim = anims[0];
                        boolean titleAnimated = animated[0];
                        byte titleAlign = data[pos++];
                        // For an animated reference the animation becomes the title, and the text
                        // is used only when no animation was built.
                        if(titleAnimated)
                        {
                            if(title != null || titleAnim != null)
                                menu.setTitle(titleAnim == null ? title : null, titleAnim, titleAlign);
                        } else
                        if(title != null || titleImage != null)
                            menu.setTitle(titleImage == null ? title : null, titleImage, titleAlign);
                        // Each soft key is a key byte and an action byte. Action 255 means no
                        // action; any other value stores the key and action pair for
                        // menuKeyActions.
                        byte leftKey = data[pos++];
                        int leftAction;
                        if((leftAction = data[pos++] & 0xff) != 255)
                            keyActions.addElement(new int[] {leftKey, leftAction});
                        menu.setSoftKey(leftKey, 0);
                        byte rightKey = data[pos++];
                        int rightAction;
                        if((rightAction = data[pos++] & 0xff) != 255)
                            keyActions.addElement(new int[] {rightKey, rightAction});
                        menu.setSoftKey(rightKey, 1);
                        // The type byte selects the record layout. Types 2 and 3 are read only to
                        // move past them and add nothing to the menu.
                        for(int item = 0; item < itemCount; item++)
                        {
                            byte type;
                            switch(type = data[pos++])
                            {
                            // Plain item layout: text id, three image references and an action
                            // byte, with 255 turned into -1.
                            case 0:
                            {
                                int textId = data[pos++] << 24 | data[pos++] << 16 | (data[pos++] << 8) + (data[pos++] & 0xff);
                                String text = adjustText(state, menuId, textId, Platform.getText(textId));
                                animated[0] = false;
                                pos = readImageRefs(data, pos, 3, images, anims, animated);
                                Animation anim = anims[0];
                                boolean isAnimated = animated[0];
                                int action;
                                if((action = data[pos++] & 0xff) == 255)
                                    action = -1;
                                if(isAnimated)
                                {
                                    addAnimatedItem(state, menuId, menu, item, type, text, anim, action);
                                    break;
                                }
                                addItem(state, menuId, menu, item, type, text, action);
                                break;
                            }

                            // Choice item layout: text id, four image references, an option count,
                            // one text id per option, one image reference per option, then an
                            // action byte.
                            case 1:
                            {
                                int textId = data[pos++] << 24 | data[pos++] << 16 | (data[pos++] << 8) + (data[pos++] & 0xff);
                                String text = adjustText(state, menuId, textId, Platform.getText(textId));
                                animated[0] = false;
                                pos = readImageRefs(data, pos, 4, images, anims, animated);
                                Animation anim = anims[0];
                                boolean isAnimated = animated[0];
                                int optionCount;
                                String options[] = new String[optionCount = data[pos++] & 0xff];
                                for(int option = 0; option < optionCount; option++)
                                {
                                    int optionId = data[pos++] << 24 | data[pos++] << 16 | (data[pos++] << 8) + (data[pos++] & 0xff);
                                    options[option] = adjustText(state, menuId, optionId, Platform.getText(optionId));
                                }

                                // The options' flag starts from the item's own flag, because
                                // readImageRefs leaves the flag unchanged when the option count is
                                // 0.
                                animated[0] = isAnimated;
                                pos = readImageRefs(data, pos, optionCount, images, anims, animated);
                                Animation optionAnim = anims[0];
                                boolean optionsAnimated = animated[0];
                                int action;
                                if((action = data[pos++] & 0xff) == 255)
                                    action = -1;
                                if(optionsAnimated)
                                {
                                    if(isItemShown(state, menuId, item))
                                        menu.addChoice(item, text, anim, options, optionAnim, action);
                                    break;
                                }
                                if(isItemShown(state, menuId, item))
                                    menu.addChoice(item, text, options, action);
                                break;
                            }

                            // Skipped layout: text id, four image references and three bytes.
                            case 2:
                            {
                                int textId = data[pos++] << 24 | data[pos++] << 16 | (data[pos++] << 8) + (data[pos++] & 0xff);
                                adjustText(state, menuId, textId, Platform.getText(textId));
                                animated[0] = false;
                                pos = readImageRefs(data, pos, 4, images, anims, animated);
                                pos++;
                                pos++;
                                pos++;
                                break;
                            }

                            // Skipped layout: one byte, two text ids, three image references and
                            // two bytes.
                            case 3:
                            {
                                pos++;
                                int textId = data[pos++] << 24 | data[pos++] << 16 | (data[pos++] << 8) + (data[pos++] & 0xff);
                                adjustText(state, menuId, textId, Platform.getText(textId));
                                int secondTextId = data[pos++] << 24 | data[pos++] << 16 | (data[pos++] << 8) + (data[pos++] & 0xff);
                                adjustText(state, menuId, secondTextId, Platform.getText(secondTextId));
                                animated[0] = false;
                                pos = readImageRefs(data, pos, 3, images, anims, animated);
                                pos++;
                                pos++;
                                break;
                            }

                            // Label item layout: text id and one image reference. It is added as
                            // type 1 with no action.
                            case 4:
                            {
                                int textId = data[pos++] << 24 | data[pos++] << 16 | (data[pos++] << 8) + (data[pos++] & 0xff);
                                String text = adjustText(state, menuId, textId, Platform.getText(textId));
                                animated[0] = false;
                                pos = readImageRefs(data, pos, 1, images, anims, animated);
                                Animation anim = anims[0];
                                if(animated[0])
                                {
                                    addAnimatedItem(state, menuId, menu, item, 1, text, anim, -1);
                                    break;
                                }
                                addItem(state, menuId, menu, item, 1, text, -1);
                                break;
                            }
                            }
                        }

                        // Event 1 lets onMenuEvent adjust the finished menu before layout. Menu 7
                        // gets st[14] as its fonts here.
                        onMenuEvent(state, menuId, menu, 1);
                        layoutMenu(state, menu);
                        menu.setFocus(0);
                        menus[menuId] = menu;
                        // Key actions are flattened to key, action, key, action. Update walks
                        // these pairs when a menu reports a key.
                        int keyTable[] = null;
                        if(keyActions.size() > 0)
                        {
                            keyTable = new int[keyActions.size() << 1];
                            for(int idx = 0; idx < keyActions.size(); idx++)
                            {
                                int pair[] = (int[])keyActions.elementAt(idx);
                                keyTable[idx << 1] = pair[0];
                                keyTable[(idx << 1) + 1] = pair[1];
                            }

                        }
                        menuKeyActions[menuId] = keyTable;
                    }
                    loadStep++;
                    return;
                }
                // All steps are done, so the transition falls through to entering the screen.
                loading = false;
            }
            // Entering the screen. If the history holds this screen, the stack is cut there,
            // dropping that entry and any above it. Example: history 0, 3, 5 and entering 3 leaves
            // just 0.
            int previousScreen = currentScreen;
            currentScreen = nextScreen;
            nextScreen = -1;
            int idx = historySize;
            while(--idx >= 0)
                if(history[idx] == currentScreen)
                {
                    historySize = idx;
                    break;
                }
            int screen = currentScreen;
            if(screen >= 0 && screen < menuCount + branchCount + redirectCount)
            {
                if(screen < menuCount)
                {
                    // Focus is reset for forward moves and restored from menuSelections for back
                    // moves. Event 2 then sets sound values before activate.
                    currentMenu = menus[screen];
                    if(resetSelection)
                        currentMenu.setFocus(0);
                    else
                        currentMenu.setFocus(menuSelections[currentScreen] & 0xff);
                    onMenuEvent(state, screen, currentMenu, 2);
                    currentMenu.activate();
                    onMenuEvent(state, screen, currentMenu, 3);
                    pushHistory = isHistoryScreen(screen);
                } else
                if(screen < menuCount + redirectCount)
                {
                    // A redirect or branch record is reloaded from the table if it is missing.
                    if(redirects[screen - redirectBase] == null)
                        loadRedirect(screen);
                    currentRedirects = redirects[screen - redirectBase];
                    pushHistory = isHistoryScreen(screen);
                } else
                if(screen < menuCount + redirectCount + branchCount)
                {
                    if(branches[screen - branchBase] == null)
                        loadBranch(screen);
                    currentBranch = branches[screen - branchBase];
                    // Branch screens are never pushed onto the history, so back skips them.
                    pushHistory = false;
                }
            }
            Object st[] = state;
            // Clears the loading flag that pauseGame checks.
            if(((boolean[])st[1])[5])
                ((boolean[])st[1])[5] = false;
            // Screen 42 skips the per-screen setup and music below.
            if(screen != 42)
            {
                // Leaving screen 10, 12, 24 or 26 clears the pause flag st[1][0].
                switch(previousScreen)
                {
                case 10:
                case 12:
                case 24:
                case 26:
                    ((boolean[])st[1])[0] = false;
                    break;
                }
                // pauseGame reads the screen number stored in st[3][2].
                st[4] = currentMenu;
                ((int[])st[3])[2] = screen;
                switch(screen)
                {
                case 10:
                case 12:
                case 24:
                case 38:
                    st[6] = null;
                    break;

                // The timers for screens 28 and 29 live in st[3]. Update counts them down by delta
                // until they drop below zero.
                case 28:
                    ((int[])st[3])[0] = 3000;
                    break;

                case 29:
                    ((int[])st[3])[1] = 5000;
                    break;

                case 34:
                    ((OperatorService)st[16]).request(4);
                    break;

                // Arriving from screen 24 keeps the round and only refreshes its text. Any other
                // way in starts a new round.
                case 36:
                    if(previousScreen == 24)
                        updateModeText(st);
                    else
                        newRound(st);
                    updateSoftKeys(st);
                    break;

                // Summary menu, rebuilt on each entry. It shows st[0][2], st[0][0], and st[0][1]
                // divided by st[0][0] with a divisor of at least 1. Example: 10 in st[0][0] and 85
                // in st[0][1] show 8.
                case 37:
                {
                    st[5] = new Menu();
                    ((Menu)st[5]).setup(1, 1, 0);
                    ((Menu)st[5]).setType(13);
                    ((Menu)st[5]).setTitle(Platform.getText(49), (Image)null, 1);
                    String values[] = {
                        Integer.toString(((int[])st[0])[2]), Integer.toString(((int[])st[0])[0]),
                        Integer.toString(((int[])st[0])[1] / Math.max(((int[])st[0])[0], 1)), "", ""
                    };
                    String text = Platform.format(Platform.getText(80), values);
                    ((Menu)st[5]).addItem(0, 1, text, 0);
                    ((Menu)st[5]).setSoftKey(5, 1);
                    layoutMenu(st, (Menu)st[5]);
                    ((Menu)st[5]).activate();
                    break;
                }

                // The request result is stored in st[1][4], which branch screen 41 tests.
                case 41:
                    if(((boolean[])st[1])[1])
                        ((boolean[])st[1])[4] = ((OperatorService)st[16]).request(2);
                    break;
                }
                // Music is chosen only while sound is enabled. Otherwise music stays -1 and any
                // playing track is stopped.
                int music = -1;
                int loop = 0;
                if(soundEnabled)
                    switch(screen)
                    {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 5:
                    case 15:
                    case 19:
                    case 37:
                        music = soundIds[0];
                        break;

                    case 29:
                        music = soundIds[9];
                        loop = 1;
                        break;

                    case 36:
                        music = soundIds[1];
                        break;
                    }
                // Music changes only when the track differs from currentMusic, and -1 means silence.
                if(music != currentMusic)
                {
                    if(music == -1)
                        Platform.stopMusic();
                    else
                        Platform.playMusic(music, loop);
                    currentMusic = music;
                }
            }
            // Branch screens decide at once. Screen 41 needs the service and a true request
            // result, 42 needs only the service, and 40 and any other branch take the second
            // action.
            if(currentBranch != null)
            {
                boolean condition;
                switch(currentScreen)
                {
                case 40:
                    condition = false;
                    break;

                case 41:
                    condition = ((boolean[])state[1])[1] && ((boolean[])state[1])[4];
                    break;

                case 42:
                    condition = ((boolean[])state[1])[1];
                    break;

                default:
                    condition = false;
                    break;
                }
                if(condition)
                    doAction(currentBranch[0]);
                else
                    doAction(currentBranch[1]);
            }
        }
        Object st[] = state;
        int screen = currentScreen;
        // While the service is present, every screen except 36 sets Engine.keepAlive each frame.
        // Screen 36 sets it only while working in mode 6.
        if(((boolean[])st[1])[1] && screen != 36)
            Engine.keepAlive = true;
        // Per-screen logic picks one action: -1 for none, -2 to follow the redirect, -3 to go
        // back, or an action number from 0 up.
        int action;
decide:
        {
            // backRequested is raised by action 11 and consumed once here. Only screen 11 turns it
            // into a back move.
            if(backRequested)
            {
                backRequested = false;
                if(screen == 11)
                {
                    action = -3;
                    break decide;
                }
            }
            // Queued by event 5 in systemEvent(int), and only when st[1][1] holds.
            if(((boolean[])st[1])[1] && ((boolean[])st[1])[3])
            {
                ((boolean[])st[1])[3] = false;
                // A queued service event runs action 0 and then clears itself.
                action = 0;
            } else
            {
                switch(screen)
                {
                // Timer screens yield -2 once below zero, which follows the screen's first
                // redirect. Example: 3000 with delta 50 goes negative on the 61st frame.
                case 28:
                    ((int[])st[3])[0] = ((int[])st[3])[0] - delta;
                    if(((int[])st[3])[0] < 0)
                        action = -2;
                    else
                        action = -1;
                    break;

                case 29:
                    ((int[])st[3])[1] = ((int[])st[3])[1] - delta;
                    if(((int[])st[3])[1] < 0)
                        action = -2;
                    else
                        action = -1;
                    break;

                // While the service is present, any non-zero result from its update leaves the
                // screen. Without the service the screen stays.
                case 32:
                case 33:
                    if(((boolean[])st[1])[1] && ((OperatorService)st[16]).update(delta) != 0)
                        action = -2;
                    else
                        action = -1;
                    break;

                // Only service result 4 leaves screen 34.
                case 34:
                    if(((OperatorService)st[16]).update(delta) == 4)
                        action = -2;
                    else
                        action = -1;
                    break;

                // Game screen. A pause sends action 5. Otherwise one frame of the round runs, and
                // its outcome picks the action.
                case 36:
                {
                    if(((boolean[])st[1])[0])
                    {
                        action = 5;
                        break;
                    }
                    int result = 0;
                    scrollTime += delta;
                    ((int[])st[3])[10] = ((int[])st[3])[10] - 1;
                    // st[3][10] drops by one each frame as a key delay. keyEvent ignores game keys
                    // until it reaches 0 or below.
                    int outcome;
                    // A result stored on a save frame is delivered here on the next frame.
                    if(((int[])st[3])[5] != 0)
                    {
                        result = ((int[])st[3])[5];
                        ((int[])st[3])[5] = 0;
                        outcome = result;
                    } else
                    {
                        int menuEvent[] = null;
                        int boardEvent[] = null;
                        // Both menus update first, so their events feed the checks below in the
                        // same frame.
                        if(st[8] != null)
                            menuEvent = ((Menu)st[8]).update(delta);
                        if(st[6] != null)
                            boardEvent = ((Menu)st[6]).update(delta);
                        // A key queued by keyEvent is handled here. Key 9 raises the exit flag
                        // st[1][8]; any other key becomes a key event, as if the text box had sent
                        // it.
                        if(((boolean[])st[1])[7])
                        {
                            ((boolean[])st[1])[7] = false;
                            if(((int[])st[3])[6] == 9)
                            {
                                ((boolean[])st[1])[8] = true;
                            } else
                            {
                                int key = ((int[])st[3])[6];
                                // The fire key is translated by mode: to 1 in mode 2, and to 36 in
                                // modes 3 and 7. The result is then handled like a menu key event.
                                if(((int[])st[3])[6] == Canvas.KEY_NUM5)
                                    if(((int[])st[3])[3] == 2)
                                        key = 1;
                                    else
                                    if(((int[])st[3])[3] == 3 || ((int[])st[3])[3] == 7)
                                        key = 36;
                                menuEvent = new int[] {0, key};
                            }
                        }
                        // In mode 6 with no pending mode, the board is either worked on or its
                        // finished result is read.
                        if(((int[])st[3])[3] == 6 && ((int[])st[3])[4] == -1)
                        {
                            int gameState;
                            if((gameState = getBoardState((Object[])st[2])) == 6)
                            {
                                if(((boolean[])st[1])[1])
                                    Engine.keepAlive = true;
                                // A dot is added each working frame. At seven dots the text
                                // restarts empty, so it cycles from none to six dots.
                                st[11] = (String)st[11] + ".";
                                if(((String)st[11]).length() > 6)
                                    st[11] = "";
                                Object board[];
                                // board[8][6] stays negative while the next step is being worked
                                // out. board[8][7] selects the work: 0 checks the counters, 1
                                // ranks rows with rankCandidates, and 2 picks a cell with
                                // pickQuestion. Both return Integer.MIN_VALUE until their
                                // time-sliced scans end.
                                if(((int[])(board = (Object[])st[2])[8])[6] < 0)
                                    switch(((int[])board[8])[7])
                                    {
                                    case 0:
                                        // board[8][3] counts replies of 0 to ordinary entries. At
                                        // 10 the round ends with board[8][5] = 2, which getBoardState
                                        // reports as 5.
                                        if(!((boolean[])board[7])[1])
                                        {
                                            ((int[])board[8])[5] = 0;
                                            ((int[])board[8])[6] = 0;
                                            ((boolean[])board[7])[4] = false;
                                        } else
                                        if(((int[])board[8])[3] >= 10)
                                        {
                                            ((int[])board[8])[5] = 2;
                                            ((int[])board[8])[6] = -1;
                                            ((boolean[])board[7])[4] = false;
                                        } else
                                        {
                                            ((int[])board[8])[9] = -1;
                                            ((int[])board[8])[7] = 1;
                                        }
                                        break;

                                    // Once ranking ends, the count of kept rows decides the next
                                    // step. The best row is offered when one row is left, on turns
                                    // 20, 24 and 30, or from turn 18 with at most two rows;
                                    // otherwise another cell is picked to ask.
                                    case 1:
                                    {
                                        int targets;
                                        if((targets = rankCandidates(board)) != Integer.MIN_VALUE)
                                        {
                                            ((int[])board[8])[4] = targets;
                                            if(((int[])board[8])[4] != 1 && ((int[])board[8])[2] != 20 && ((int[])board[8])[2] != 24 && ((int[])board[8])[2] != 30 && (((int[])board[8])[2] < 18 || ((int[])board[8])[4] > 2))
                                            {
                                                ((int[])board[8])[7] = 2;
                                            } else
                                            {
                                                ((int[])board[8])[5] = 1;
                                                ((int[])board[8])[6] = ((int[])board[8])[0];
                                                ((boolean[])board[7])[4] = false;
                                            }
                                        }
                                        break;
                                    }

                                    // pickQuestion returns -1 on its setup call and
                                    // Integer.MIN_VALUE while scanning, so only its final choice
                                    // passes the >= 0 test.
                                    case 2:
                                    {
                                        int question;
                                        if((question = pickQuestion(board)) >= 0)
                                        {
                                            ((int[])board[8])[6] = question;
                                            ((boolean[])board[7])[4] = false;
                                        }
                                        break;
                                    }
                                    }
                            } else
                            if(gameState != 1 && gameState != 0)
                            {
                                // State 5 moves to mode 7. States 2 and 4 move to mode 0 with a
                                // key delay of 4 frames.
                                if(gameState == 5)
                                {
                                    ((int[])st[3])[4] = 7;
                                } else
                                {
                                    ((int[])st[3])[4] = 0;
                                    ((int[])st[3])[10] = 4;
                                }
                            } else
                            {
                                // Round over. The first reply, st[3][7], picks which of st[0][3]
                                // to st[0][7] to count. The round count and turn total grow, state
                                // 1 also counts in st[0][2], and a save is flagged for this frame.
                                // Example: ending on turn 12 adds 11 to st[0][1], since turns
                                // start at 1.
                                switch(((int[])st[3])[7])
                                {
                                case 0:
                                    ((int[])st[0])[7]++;
                                    break;

                                case 1:
                                    ((int[])st[0])[3]++;
                                    break;

                                case 2:
                                    ((int[])st[0])[4]++;
                                    break;

                                case 3:
                                    ((int[])st[0])[5]++;
                                    break;

                                case 4:
                                    ((int[])st[0])[6]++;
                                    break;
                                }
                                ((int[])st[0])[0]++;
                                ((int[])st[0])[1] += ((int[])((Object[])st[2])[8])[2] - 1;
                                if(gameState == 1)
                                    ((int[])st[0])[2]++;
                                ((int[])st[3])[4] = 3;
                                ((boolean[])st[1])[6] = true;
                            }
                        } else
                        {
                            // Text box keys 13 and 36 come from the soft keys of modes 3 and 7 and
                            // set pending modes 4 and 5. Key 1 or 15 in mode 2 starts questioning
                            // by setting mode 0.
                            if(menuEvent != null && menuEvent[0] == 0)
                                if(menuEvent[1] != 1 && menuEvent[1] != 15)
                                {
                                    if(menuEvent[1] == 13)
                                    {
                                        ((boolean[])st[13])[1] = true;
                                        ((int[])st[3])[4] = 4;
                                    } else
                                    if(menuEvent[1] == 36)
                                    {
                                        ((boolean[])st[13])[1] = true;
                                        ((int[])st[3])[4] = 5;
                                    }
                                } else
                                if(((int[])st[3])[3] == 2)
                                {
                                    ((boolean[])st[13])[0] = true;
                                    ((int[])st[3])[4] = 0;
                                }
                            // Answer menu choice. boardEvent[1] is the chosen item's action value
                            // from buildAnswerMenu and serves as the reply.
                            if(boardEvent != null && boardEvent[0] == 1)
                            {
                                // The reply on turn 1 is kept in st[3][7] for the counters at
                                // round end.
                                if(((int[])((Object[])st[2])[8])[2] == 1)
                                    ((int[])st[3])[7] = boardEvent[1];
                                Object board[] = (Object[])st[2];
                                int reply = boardEvent[1];
                                // After the round has ended, a reply of 0 starts the board over
                                // instead of being recorded.
                                if(((boolean[])board[7])[2] && reply == 0)
                                {
                                    resetBoard(board);
                                } else
                                {
                                    ((int[])board[0])[((int[])board[8])[1]] = ((int[])board[8])[6];
                                    ((int[])board[1])[((int[])board[8])[1]] = ((int[])board[8])[5];
                                    ((int[])board[2])[((int[])board[8])[1]] = reply;
                                    ((int[])board[8])[1] = ((int[])board[8])[1] + 1;
                                    // After turn 1, a reply of 0 does not use up a turn. Example:
                                    // on turn 3, a reply of 0 stays on turn 3, and a reply of 2
                                    // moves to turn 4.
                                    if(reply != 0 || ((int[])board[8])[2] == 1)
                                        ((int[])board[8])[2] = ((int[])board[8])[2] + 1;
                                    // An ordinary entry with target 0 sets board[7][1].
                                    if(((int[])board[8])[5] == 0 && ((int[])board[8])[6] == 0)
                                        ((boolean[])board[7])[1] = true;
                                    if(((int[])board[8])[5] == 0 && reply == 0)
                                        ((int[])board[8])[3] = ((int[])board[8])[3] + 1;
                                    // A reply of 2 to an offered row ends the round, and
                                    // getBoardState then returns 1. Any other reply clears the
                                    // offer and continues.
                                    if(((int[])board[8])[5] == 1 && reply == 2)
                                    {
                                        ((boolean[])board[7])[2] = true;
                                        ((boolean[])board[7])[3] = false;
                                    } else
                                    {
                                        ((int[])board[8])[5] = 0;
                                        ((int[])board[8])[6] = -1;
                                        // Past turn 30, or once all 100 entries are used, the
                                        // round ends and getBoardState returns 0.
                                        if(((int[])board[8])[2] <= 30 && ((int[])board[8])[1] < 100)
                                        {
                                            // Work restarts only while the round is still open.
                                            if(!((boolean[])board[7])[2])
                                            {
                                                ((int[])board[8])[7] = 0;
                                                ((boolean[])board[7])[4] = true;
                                            }
                                        } else
                                        {
                                            ((boolean[])board[7])[2] = true;
                                            ((boolean[])board[7])[3] = true;
                                        }
                                    }
                                }
                                ((int[])st[3])[4] = 6;
                            }
                        }
                        // A mode change runs when a pending mode differs from the mode or the exit
                        // flag is set. It yields 3 for exit, 1 for pending mode 4, and otherwise 0
                        // after rebuilding the text, text box and soft keys.
                        if(((int[])st[3])[4] != -1 && ((int[])st[3])[4] != ((int[])st[3])[3] || ((boolean[])st[1])[8])
                        {
                            int next = 0;
                            if(((boolean[])st[1])[8])
                            {
                                ((boolean[])st[1])[8] = false;
                                next = 3;
                            } else
                            if(((int[])st[3])[4] == 4)
                            {
                                next = 1;
                            } else
                            {
                                // Pending mode 5 restarts through newRound(st), which sets mode 2
                                // itself.
                                // Other modes are copied in before the rebuild.
                                if(((int[])st[3])[4] == 5)
                                    newRound(st);
                                else
                                    ((int[])st[3])[3] = ((int[])st[3])[4];
                                ((int[])st[3])[4] = -1;
                                updateModeText(st);
                                buildTextBox(st);
                                updateSoftKeys(st);
                            }
                            st[11] = "";
                            result = next;
                        }
                        // On a save frame, the result is stored in st[3][5] and outcome 2 saves
                        // now. The stored result takes effect on the next frame.
                        if(((boolean[])st[1])[6])
                        {
                            ((boolean[])st[1])[6] = false;
                            ((int[])st[3])[5] = result;
                            outcome = 2;
                        } else
                        {
                            outcome = result;
                        }
                    }
                    // Outcome 3 maps to action 5, 1 to action 10, and 2 only saves. Any other
                    // outcome does nothing.
                    if(outcome == 3)
                    {
                        action = 5;
                        break;
                    }
                    if(outcome == 2)
                    {
                        saveProgress(st);
                        action = -1;
                        break;
                    }
                    if(outcome == 1)
                    {
                        action = 10;
                        break;
                    }
                    action = -1;
                    break;
                }

                case 37:
                {
                    int event[];
                    // The summary menu goes back on its key 5 event, the right soft key set when
                    // the menu was built.
                    action = (event = ((Menu)st[5]).update(delta)) != null && event[0] == 0 && event[1] == 5 ? -3 : -1;
                    break;
                }

                default:
                    action = -1;
                    break;
                }
            }
        }
        // The chosen action runs before the menu update, so even after a screen change the old
        // menu still updates this frame.
        doAction(action);
        if(currentMenu != null)
        {
            int event[] = currentMenu.update(delta);
            // Focus is stored every frame so back moves can restore it.
            menuSelections[currentScreen] = (byte)currentMenu.getFocus();
            if(event != null)
            {
                if(event[0] == 1)
                {
                    doAction(event[1]);
                    return;
                }
                if(event[0] == 0)
                {
                    // Every pair whose key matches runs its action. Key 5 then also goes back.
                    int keyTable[];
                    if((keyTable = menuKeyActions[currentScreen]) != null)
                    {
                        // The idx++ inside the test steps to the pair's action, and the loop's own
                        // idx++ then moves on to the next key.
                        for(int idx = 0; idx < keyTable.length; idx++)
                            if(keyTable[idx++] == event[1])
                                doAction(keyTable[idx]);

                    }
                    if(event[1] == 5)
                        doAction(-3);
                }
            }
        }
    }

    /**
     * Paints one frame. Before any screen exists it paints only the loading bar, and during
     * transitions it paints the bar too. Otherwise it paints the background, then screen content,
     * then the current menu on top. Screens 40 and 41 are painted plain white.
     */
    public final void draw(Graphics graphics)
    {
        // Startup bar: it shows progress while the first load runs, 0 before that load starts, and
        // full once it ends. startupDone keeps it full afterwards.
        if(currentScreen == -1)
        {
            if(loading && !startupDone)
            {
                drawLoadingBar(graphics, (loadStep * 100) / loadSteps);
                return;
            }
            if(!startupDone && loadStep <= 0)
            {
                drawLoadingBar(graphics, 0);
                return;
            }
            drawLoadingBar(graphics, 100);
            startupDone = true;
            return;
        }
        if(currentScreen != 41 && currentScreen != 40)
        {
            // Divides safely here because loading is set only when loadSteps is positive.
            if(loading)
            {
                drawLoadingBar(graphics, (loadStep * 100) / loadSteps);
                return;
            }
            if(state != null)
            {
                Object st[] = state;
                drawBackground(graphics);
                switch(currentScreen)
                {
                case 7:
                case 8:
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, 128, 128);
                    break;

                case 28:
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, 128, 128);
                    graphics.drawImage((Image)st[15], 64, 64, Graphics.HCENTER | Graphics.VCENTER);
                    break;

                case 29:
                    graphics.setColor(0);
                    // Lines of st[9] stack downward from y 64 by the text font height, each
                    // anchored at its bottom.
                    for(int line = 0; line < ((String[])st[9]).length; line++)
                        drawText(textFont, graphics, ((String[])st[9])[line], 64, 64 + line * fontHeight(textFont), Graphics.HCENTER | Graphics.BOTTOM);

                    break;

                case 32:
                case 33:
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, 128, 128);
                    // fall through

                case 34:
                {
                    // The service animation is painted only while the service is confirmed, not
                    // closed, and has an animation.
                    OperatorService player = (OperatorService)st[16];
                    if(player.confirmed && !player.closed && player.animation != null)
                        player.animation.paint(graphics, 0, 0);
                    break;
                }

                case 36:
                {
                    // Outside text box modes, the mode text plus the dots from st[11] is drawn in
                    // one clipped line at the st[3][8] margin.
                    if(((int[])st[3])[3] != 2 && ((int[])st[3])[3] != 3 && ((int[])st[3])[3] != 7)
                    {
                        Object font[] = titleFont;
                        String text = (String)st[10] + (String)st[11];
                        int x = ((int[])st[3])[8];
                        int y = ((int[])st[3])[8];
                        int width = 128 - (((int[])st[3])[8] << 1);
                        int clipX = graphics.getClipX();
                        int clipY = graphics.getClipY();
                        int clipWidth = graphics.getClipWidth();
                        int clipHeight = graphics.getClipHeight();
                        // text wider than the line scrolls back and forth
                        int overflow = textWidth(font, text) - width;
                        int scroll = 0;
                        if(overflow > 0)
                        {
                            // Ticks run at 30 per 1000 units of scrollTime. Each phase lasts overflow +
                            // 30 ticks: the text holds for 30 ticks, then slides. Even phases
                            // slide forward and odd phases slide back. Example: with overflow 50,
                            // tick 100 falls 20 ticks into odd phase 1, so scroll holds at 50.
                            int period = overflow + 30;
                            int ticks;
                            if((ticks = (scrollTime * 30) / 1000) / period % 2 == 0)
                                scroll = Math.max(0, ticks % period - 30);
                            else
                                scroll = overflow - Math.max(0, ticks % period - 30);
                        }
                        // The clip limits drawing to one line at the margin row, and the old clip
                        // is restored after.
                        graphics.setClip(0, y, 128, fontHeight(font));
                        drawText(font, graphics, text, x - scroll, y, Graphics.TOP | Graphics.LEFT);
                        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                    } else
                    {
                        ((Menu)st[8]).paint(graphics);
                    }
                    // The answer menu, when present, is painted over the mode text.
                    if(st[6] != null)
                        ((Menu)st[6]).paint(graphics);
                    break;
                }

                case 37:
                    ((Menu)st[5]).paint(graphics);
                    break;
                }
                if(currentMenu != null)
                    currentMenu.paint(graphics);
            }
            return;
        }
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 128, 128);
    }

    /**
     * Sends a key to the current menu first, then to screen-specific handlers. All input is
     * dropped while a load is running.
     */
    public final void keyEvent(int key, int type)
    {
        if(loading)
            return;
        if(currentMenu != null)
            currentMenu.keyEvent(key, type);
        if(state != null)
        {
            Object st[] = state;
            int gameKey = Platform.translateKey(key);
            // confirm is true for a fire key event of type 0, or a type 3 event from the soft key
            // on side 0.
            boolean confirm = type == 0 && gameKey == Canvas.KEY_NUM5 || type == 3 && Platform.getSoftKeySide(key) == 0;
            switch(currentScreen)
            {
            case 8:
                return;

            // Confirm zeroes the screen's timer, so with a positive delta the next update drives
            // it negative and leaves via -2.
            case 28:
                if(confirm)
                {
                    ((int[])st[3])[0] = 0;
                    return;
                }
                break;

            case 29:
                if(confirm)
                    ((int[])st[3])[1] = 0;
                break;

            case 30:
                return;

            case 31:
                return;

            case 32:
            case 33:
                ((OperatorService)st[16]).keyEvent(key, type);
                return;

            case 34:
                ((OperatorService)st[16]).keyEvent(key, type);
                return;

            case 35:
            case 38:
                return;

            // Screen 36 takes keys only with no key already queued, outside mode 6, and once the
            // key delay st[3][10] has run out. A type 3 key 9 is queued for update instead of
            // being handled here.
            case 36:
                if(!((boolean[])st[1])[7] && ((int[])st[3])[3] != 6)
                {
                    if(((int[])st[3])[10] <= 0)
                    {
                        if(type == 3 && key == 9)
                        {
                            ((boolean[])st[1])[7] = true;
                            ((int[])st[3])[6] = key;
                            return;
                        }
                        if(((int[])st[3])[3] == 2 || ((int[])st[3])[3] == 3 || ((int[])st[3])[3] == 7)
                        {
                            ((Menu)st[8]).keyEvent(key, type);
                            return;
                        }
                        // In mode 0, keys go to the answer menu.
                        if(((int[])st[3])[3] == 0 && st[6] != null)
                            ((Menu)st[6]).keyEvent(key, type);
                    }
                    return;
                }
                return;

            case 37:
                ((Menu)st[5]).keyEvent(key, type);
                return;
            }
        }
    }

    /**
     * Events 0 and 1 both pause. Event 5 is queued for update only while the service is present.
     * Other events, and any event before state exists, are ignored.
     */
    public final void systemEvent(int event)
    {
        if(state == null)
            return;
        if(event == 0)
        {
            pauseGame(state);
            return;
        }
        if(event == 1)
        {
            pauseGame(state);
            return;
        }
        if(event == 5 && ((boolean[])state[1])[1])
            ((boolean[])state[1])[3] = true;
    }

    private boolean isMenu(int screen)
    {
        if(screen >= 0 && screen < menuCount)
            return true;
        return false;
    }

    // reads image references; returns the position after them
    private static int readImageRefs(byte data[], int pos, int count, Image images[][], Animation anims[], boolean animated[])
    {
        // Each reference is a 4-byte id, read unsigned byte by byte so that FF FF FF FF gives -1,
        // plus a kind byte. That is 5 bytes per reference, so count 3 moves pos ahead by 15.
        images[0] = null;
        anims[0] = null;
        int ids[] = new int[count];
        byte kinds[] = new byte[count];
        boolean hasAnim = false;
        boolean hasImage = false;
        for(int idx = 0; idx < count; idx++)
        {
            ids[idx] = (data[pos++] & 0xff) << 24 | (data[pos++] & 0xff) << 16 | (data[pos++] & 0xff) << 8 | data[pos++] & 0xff;
            hasImage |= ids[idx] != -1;
            kinds[idx] = data[pos++];
            hasAnim |= kinds[idx] == 2 || kinds[idx] == 3;
            // animated[0] is written only inside the loop, so with count 0 it keeps the caller's
            // value.
            animated[0] = hasAnim;
        }

        // An animation over all the ids is built only when some id is set and some kind is 2 or 3.
        // Otherwise anims[0] stays null.
        if(hasImage && hasAnim)
            anims[0] = new Animation(Animation.getFrames(ids), true);
        return pos;
    }

    /**
     * Redirect record layout: a count byte, then one action byte per entry, with 255 read as -1.
     */
    private void loadRedirect(int screen)
    {
        byte data[] = Platform.loadData(screenDataId);
        // menuCount + (screen - redirectBase) equals screen, since redirectBase equals menuCount.
        int pos = screenOffsets[menuCount + (screen - redirectBase)];
        int count;
        int targets[] = new int[count = data[pos++] & 0xff];
        for(int idx = 0; idx < count; idx++)
        {
            targets[idx] = data[pos++] & 0xff;
            if(targets[idx] == 255)
                targets[idx] = -1;
        }

        redirects[screen - redirectBase] = targets;
    }

    /**
     * Branch record layout: two action bytes, the first for a true condition and the second for
     * false, with 255 read as -1.
     */
    private void loadBranch(int screen)
    {
        byte data[] = Platform.loadData(screenDataId);
        // As with redirects, the offset index works out to screen itself.
        int pos = screenOffsets[menuCount + redirectCount + (screen - branchBase)];
        int targets[];
        (targets = new int[2])[0] = data[pos++] & 0xff;
        targets[1] = data[pos] & 0xff;
        if(targets[0] == 255)
            targets[0] = -1;
        if(targets[1] == 255)
            targets[1] = -1;
        branches[screen - branchBase] = targets;
    }

    /**
     * Applies an action. -1 does nothing, -2 runs the first redirect entry, -3 goes back, and
     * numbers from 0 look up a target in actionTargets, then run side effects for some numbers. It
     * only sets nextScreen; update performs the actual move.
     */
    private void doAction(int action)
    {
        int previous = -1;
        if(historySize > 0)
            previous = history[historySize - 1];
        if(action != -1)
        {
            if(action == -2)
            {
                // On a screen that is not a redirect, or a redirect with no entries, -2 does
                // nothing.
                if(currentRedirects != null && currentRedirects.length > 0)
                {
                    doAction(currentRedirects[0]);
                    return;
                }
            } else
            {
                if(action == -3)
                {
                    // Back restores the remembered focus. With an empty history, previous is -1,
                    // so nextScreen stays -1 and nothing moves.
                    resetSelection = false;
                    nextScreen = previous;
                    if(historySize > 0)
                        historySize--;
                    return;
                }
                if(action >= 0)
                {
                    int target;
                    if((target = actionTargets[action]) != -1)
                    {
                        resetSelection = true;
                        nextScreen = target;
                        if(isMenu(currentScreen))
                            menuSelections[currentScreen] = (byte)currentMenu.getFocus();
                        // Moving to the screen on top of the history counts as going back. It is
                        // popped rather than pushed, and focus is restored.
                        if(previous == target)
                        {
                            resetSelection = false;
                            historySize--;
                        } else
                        if(pushHistory)
                            history[historySize++] = currentScreen;
                    }
                    // Side effects run whether or not the action had a target screen.
                    Object st[] = state;
                    switch(action)
                    {
                    case 1:
                        setSoundEnabled(true);
                        st[14] = null;
                        return;

                    case 2:
                        setSoundEnabled(false);
                        st[14] = null;
                        return;

                    case 4:
                        Engine.instance.exitRequested = true;
                        return;

                    // Sound toggles read the current menu's value at option 0, 1 or 2. These are
                    // the same indexes onMenuEvent writes the sound state to.
                    case 7:
                    case 15:
                    case 20:
                    case 25:
                    {
                        int option = -1;
                        if(action == 25)
                            option = 0;
                        else
                        if(action == 7)
                            option = 1;
                        else
                        if(action == 15)
                            option = 2;
                        else
                        if(action == 20)
                            option = 1;
                        setSoundEnabled(((Menu)st[4]).getValue(option) != 0);
                        if(soundEnabled)
                        {
                            Platform.playMusic(-1, 1);
                            return;
                        }
                        break;
                    }

                    case 10:
                        resetBoard((Object[])st[2]);
                        return;

                    case 11:
                        backRequested = true;
                        break;

                    case 12:
                        newRound(st);
                        return;

                    // Replaces the counters and saved flags with fresh zeroed arrays and saves at
                    // once, so the summary starts from zero.
                    case 29:
                        st[0] = new int[8];
                        st[13] = new boolean[2];
                        saveProgress(st);
                        return;
                    }
                }
            }
        }
    }

    public final Menu createMenu()
    {
        return new Menu();
    }

    /**
     * Draws a 64-pixel outline at x 32, centred vertically, filled up to 63 pixels. Example: 50
     * percent fills 31. Having screen 29 as the current screen turns on the background for this
     * bar and every later one.
     */
    private void drawLoadingBar(Graphics graphics, int percent)
    {
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 128, 128);
        if(currentScreen == 29 || loadingBackground)
        {
            loadingBackground = true;
            drawBackground(graphics);
        }
        int height = 2;
        // Subtraction binds before the shift, so (128 - 2) >> 1 gives 63.
        int y = 128 - height >> 1;
        int fill = (percent * 63) / 100;
        graphics.setColor(0);
        graphics.drawRect(32, y, 64, height);
        graphics.setColor(0);
        graphics.fillRect(33, y + 1, fill, height - 1);
    }

    /**
     * Builds a font array. With an image, the stream supplies a glyph count, spacing, two line
     * metrics and runs of glyph records, stored in a hash table from char to glyph index. Without
     * an image, the system font, colour and optional outline colour are stored and the stream is
     * not read.
     */
    public static void loadFont(Object font[], Image image, DataInputStream stream, Font systemFont, int color, int outlineColor)
    {
        try
        {
            font[6] = new int[3];
            font[7] = new byte[3];
            if(image != null)
            {
                font[9] = image;
                // Header layout: glyph count as a short, a spacing byte, then the two vertical
                // metrics that fontHeight adds up.
                int glyphCount = stream.readShort();
                ((int[])font[6])[2] = stream.readByte();
                ((byte[])font[7])[0] = stream.readByte();
                ((byte[])font[7])[1] = stream.readByte();
                int tableSize;
                // The table size is the smallest power of two not below four thirds of the glyph
                // count, so the length - 1 mask works in findGlyph. Example: 100 glyphs need 133,
                // giving 256 slots.
                for(tableSize = 1; tableSize < (glyphCount << 2) / 3; tableSize <<= 1) { }
                font[0] = new int[tableSize];
                font[2] = new byte[glyphCount];
                font[1] = new short[glyphCount];
                font[3] = new byte[glyphCount];
                font[4] = new byte[glyphCount];
                font[5] = new byte[glyphCount];
                // glyphs come in runs of consecutive characters
                while(glyphCount > 0)
                {
                    // Each run is a count byte and a starting char, and its glyphs map to
                    // consecutive chars.
                    int run = stream.read();
                    char ch = stream.readChar();
                    while(run-- > 0)
                    {
                        // Glyph indexes are filled from the last down, so the first record read
                        // gets index glyphCount - 1.
                        glyphCount--;
                        ((byte[])font[2])[glyphCount] = stream.readByte();
                        ((short[])font[1])[glyphCount] = stream.readShort();
                        ((byte[])font[3])[glyphCount] = stream.readByte();
                        ((byte[])font[4])[glyphCount] = stream.readByte();
                        ((byte[])font[5])[glyphCount] = stream.readByte();
                        short glyph = (short)glyphCount;
                        // Linear probing: the first empty slot from the hash onward, wrapping
                        // through the mask, gets the char in its upper 16 bits and the glyph index
                        // in its lower 16.
                        int hash = glyphHash(ch);
                        for(int probe = 0; probe < ((int[])font[0]).length; probe++)
                        {
                            if(((int[])font[0])[hash & ((int[])font[0]).length - 1] == 0)
                            {
                                ((int[])font[0])[hash & ((int[])font[0]).length - 1] = ch << 16 | glyph & 0xffff;
                                break;
                            }
                            hash++;
                        }

                        ch++;
                    }
                }
            } else
            {
                font[8] = systemFont;
                ((int[])font[6])[0] = color;
                ((int[])font[6])[1] = outlineColor;
                ((byte[])font[7])[2] = outlineColor != -1 ? (byte)1 : (byte)0;
            }
        }
        catch(Throwable ex)
        {
            // Any failure is rethrown unchanged as an unchecked throw, so a stream error reaches
            // the caller as an IOException without a throws clause.
            throw sneakyThrow(ex);
        }
    }

    /**
     * Unknown chars fall back to the space glyph.
     */
    public static final int getGlyph(Object font[], char ch)
    {
        int glyph;
        if((glyph = findGlyph(font, ch)) == -1)
            glyph = findGlyph(font, ' ');
        return glyph;
    }

    /**
     * Image fonts add advance plus spacing for each char, then give back a negative spacing once.
     * Example: advances 5 and 6 with spacing -1 give 4 + 5 + 1 = 10. System fonts add 2 pixels
     * when outlined.
     */
    public static final int textWidth(Object font[], String text)
    {
        if(font[9] != null)
        {
            int width = 0;
            for(int idx = 0; idx < text.length(); idx++)
            {
                int glyph = getGlyph(font, text.charAt(idx));
                width += ((byte[])font[3])[glyph] + ((int[])font[6])[2];
            }

            if(((int[])font[6])[2] < 0)
                width -= ((int[])font[6])[2];
            return width;
        }
        return ((Font)font[8]).stringWidth(text) + (((byte[])font[7])[2] != 0 ? 2 : 0);
    }

    /**
     * Image fonts add the two stored metrics. Outlined system fonts gain 2 pixels for the outline.
     */
    public static final int fontHeight(Object font[])
    {
        if(font[9] != null)
            return ((byte[])font[7])[0] + ((byte[])font[7])[1];
        return ((Font)font[8]).getHeight() + (((byte[])font[7])[2] != 0 ? 2 : 0);
    }

    /**
     * Image fonts resolve the anchor here and draw glyph by glyph. System fonts leave the anchor
     * to drawString.
     */
    public static final void drawText(Object font[], Graphics graphics, String text, int x, int y, int anchor)
    {
        if(font[9] != null)
        {
            // TOP moves y down by font[7][0] and BOTTOM moves it up by font[7][1], so y ends on
            // the baseline.
            if((anchor & Graphics.HCENTER) != 0)
                x -= textWidth(font, text) >> 1;
            else
            if((anchor & Graphics.RIGHT) != 0)
                x -= textWidth(font, text);
            if((anchor & Graphics.TOP) != 0)
                y += ((byte[])font[7])[0];
            else
            if((anchor & Graphics.BOTTOM) != 0)
                y -= ((byte[])font[7])[1];
            // VCENTER draws nothing with an image font.
            if((anchor & Graphics.VCENTER) != 0)
                return;
            // Each glyph is drawn by clipping to its box, intersected with the caller's clip, then
            // drawing the whole font image shifted so the glyph's source spot lands in that box.
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipWidth = graphics.getClipWidth();
            int clipHeight = graphics.getClipHeight();
            for(int idx = 0; idx < text.length(); idx++)
            {
                char ch = text.charAt(idx);
                int glyph = getGlyph(font, ch);
                byte advance = ((byte[])font[3])[glyph];
                if(ch != ' ')
                {
                    byte ascent = ((byte[])font[5])[glyph];
                    byte height = ((byte[])font[4])[glyph];
                    int clipRight = clipX + clipWidth;
                    int clipBottom = clipY + clipHeight;
                    int left = Math.max(clipX, x);
                    int top = Math.max(clipY, y - ascent);
                    // Width and height are clamped at zero, so a glyph lying wholly outside the
                    // clip draws nothing.
                    graphics.setClip(left, top, Math.max(left, Math.min(clipRight, x + advance)) - left, Math.max(top, Math.min(clipBottom, (y - ascent) + height)) - top);
                    // Source x is an unsigned byte and source y a short, so glyphs sit within 255
                    // pixels across but can lie further down the image.
                    graphics.drawImage((Image)font[9], x - (((byte[])font[2])[glyph] & 0xff), y - ((short[])font[1])[glyph] - ascent, Graphics.TOP | Graphics.LEFT);
                }
                x += advance + ((int[])font[6])[2];
            }

            // The caller's clip is restored after the string.
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            return;
        }
        graphics.setFont((Font)font[8]);
        int color = graphics.getColor();
        if(((byte[])font[7])[2] != 0)
        {
            // The text moves one pixel inward for LEFT, RIGHT, TOP and BOTTOM, so the one-pixel
            // outline stays inside the anchored box.
            if((anchor & Graphics.LEFT) != 0)
                x++;
            else
            if((anchor & Graphics.RIGHT) != 0)
                x--;
            if((anchor & Graphics.TOP) != 0)
                y++;
            else
            if((anchor & Graphics.BOTTOM) != 0)
                y--;
            // The outline is four copies shifted one pixel up, left, right and down in the outline
            // colour, with the text colour drawn on top. The caller's colour is restored after.
            graphics.setColor(((int[])font[6])[1]);
            graphics.drawString(text, x, y - 1, anchor);
            graphics.drawString(text, x - 1, y, anchor);
            graphics.drawString(text, x + 1, y, anchor);
            graphics.drawString(text, x, y + 1, anchor);
        }
        graphics.setColor(((int[])font[6])[0]);
        graphics.drawString(text, x, y, anchor);
        graphics.setColor(color);
    }

    /**
     * Probes from the hash until a match, an empty slot, or every slot has been tried, and returns
     * -1 when the char is not found.
     */
    public static int findGlyph(Object font[], char ch)
    {
        int hash = glyphHash(ch);
        int probe = 0;
        int entry;
        for(; probe < ((int[])font[0]).length && (entry = ((int[])font[0])[hash & ((int[])font[0]).length - 1]) != 0; probe++)
        {
            // The upper 16 bits hold the char and the lower 16 the glyph index.
            if(entry >>> 16 == ch)
                return entry & 0xffff;
            hash++;
        }

        return -1;
    }

    // hash for the glyph table
    public static int glyphHash(char ch)
    {
        // Only the low bits are used, and insert and lookup compute the same product, so int
        // overflow for high chars does not matter. Example: 'A' (65) gives 4725 times 17250, which
        // is 81506250, and a 64-slot table masks that to slot 10.
        return (ch + 4660) * (ch + 17185);
    }

    /**
     * Creates the flag and counter arrays, the optional operator service, the sound ids and a
     * system font, then loads saved progress if a record exists. A failed read keeps whatever
     * values were read before the error.
     */
    private static void initState(Object st[], DCAnswer answer)
    {
        st[1] = new boolean[9];
        st[3] = new int[11];
        ((boolean[])st[1])[5] = false;
        ((int[])st[3])[3] = -1;
        st[11] = "";
        st[13] = new boolean[2];
        ((boolean[])st[1])[6] = false;
        ((int[])st[3])[5] = 0;
        ((boolean[])st[1])[7] = false;
        ((boolean[])st[1])[8] = false;
        st[0] = new int[8];
        ((boolean[])st[1])[1] = Platform.getSetting(10) != null;
        // st[1][1] records whether setting 10 exists. Only then are st[16] fetched and st[1][2]
        // set from the service's label.
        if(((boolean[])st[1])[1])
        {
            st[16] = Platform.getService();
            ((boolean[])st[1])[2] = ((OperatorService)st[16]).getLabel() != null;
        }
        // Only slot 0 has an id; the other slots hold -1.
        soundIds = (new int[] {
            65541, -1, -1, -1, -1, -1, -1, -1, -1, -1
        });
        Object font[] = new Object[10];
        // With a null image, loadFont stores the small plain system font and never touches the
        // null stream.
        loadFont(font, null, null, Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0, -1);
        st[14] = font;
        byte saved[] = Platform.loadRecord(RECORD_NAME);
        if(saved != null)
            try
            {
                ByteArrayInputStream bytes = new ByteArrayInputStream(saved);
                DataInputStream in = new DataInputStream(bytes);
                // The record holds what writeProgress wrote: 8 ints, then 2 booleans.
                readProgress(st, in);
                in.close();
            }
            catch(IOException ex) { }
        currentMusic = -1;
    }

    /**
     * Sets the pause flag st[1][0] when no load is running and the saved screen is 36 (not already
     * paused), 35, 38 or 39. Resetting currentMusic makes the next screen entry that has music
     * start it again.
     */
    private static void pauseGame(Object st[])
    {
        if(!((boolean[])st[1])[5] && (!((boolean[])st[1])[0] && ((int[])st[3])[2] == 36 || ((int[])st[3])[2] == 35 || ((int[])st[3])[2] == 38 || ((int[])st[3])[2] == 39))
            ((boolean[])st[1])[0] = true;
        currentMusic = -1;
    }

    public static void drawBackground(Graphics g)
    {
        Menu.fillBackground(g, 0, 0, 128, 128, 12617925);
    }

    private static String adjustText(Object st[], int menuId, int textId, String text)
    {
        // Text 41 on menu 3 is replaced by text 42 when the service is confirmed.
        if(menuId == 3 && textId == 41 && ((boolean[])st[1])[1] && ((OperatorService)st[16]).confirmed)
            text = Platform.getText(42);
        return text;
    }

    /**
     * Called at build time, with 0 before items and 1 after, and on entry, with 2 before activate
     * and 3 after. Only events 1 and 2 have cases. Event 2 writes the sound state into menus 4,
     * 10, 12 and 24 at value indexes 0, 1, 2 and 1.
     */
    private static void onMenuEvent(Object st[], int menuId, Menu menu, int event)
    {
        if(event == 1)
            switch(menuId)
            {
            case 7:
                menu.setFonts(null, (Object[])st[14], (Object[])st[14]);
                break;
            }
        if(event == 2)
            switch(menuId)
            {
            case 4:
                menu.setValue(0, soundEnabled ? 1 : 0);
                break;

            case 10:
                menu.setValue(1, soundEnabled ? 1 : 0);
                return;

            case 12:
                menu.setValue(2, soundEnabled ? 1 : 0);
                return;

            case 24:
                menu.setValue(1, soundEnabled ? 1 : 0);
                return;
            }
    }

    /**
     * Only the pair (0, 1) returns true. The check is one-way, and update calls it in both orders.
     */
    private static boolean sharesResources(int group, int otherGroup)
    {
        if(group == 0 && otherGroup == 1)
            return true;
        return false;
    }

    public static void setSoundEnabled(boolean enabled)
    {
        soundEnabled = enabled;
        if(enabled)
        {
            Platform.setMusicVolume(3);
            Platform.setSoundVolume(3);
        } else
        {
            Platform.setMusicVolume(0);
            Platform.setSoundVolume(0);
        }
    }

    /**
     * Serializes through writeProgress into memory and stores the bytes under RECORD_NAME. An
     * IOException skips the save without notice.
     */
    public static void saveProgress(Object st[])
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try
        {
            writeProgress(st, out);
            out.close();
            Platform.saveRecord(RECORD_NAME, bytes.toByteArray(), 0);
        }
        catch(IOException ex) { }
    }

    /**
     * Hides a fixed list of items. Menu 0 item 0 is also hidden unless the service exists and has
     * a label, and menu 15 shows only items 8 and above.
     */
    public static boolean isItemShown(Object st[], int menuId, int item)
    {
        if(menuId == 4 && item == 2 || menuId == 10 && item == 3 || menuId == 4 && item == 3 || menuId == 0 && item == 6 || menuId == 0 && item == 5 || menuId == 4 && item == 1 || menuId == 24 && item == 2 || menuId == 12 && item == 3 || menuId == 10 && item == 2 || menuId == 0 && item == 2 || menuId == 15 && item == 0 || menuId == 15 && item == 1 || (!((boolean[])st[1])[1] || !((boolean[])st[1])[2]) && menuId == 0 && item == 0 || menuId == 15 && (item == 2 || item == 4 || item == 6 || item == 3 || item == 5 || item == 7))
            return false;
        return true;
    }

    private static void addAnimatedItem(Object st[], int menuId, Menu menu, int item, int type, String text, Animation anim, int action)
    {
        if(isItemShown(st, menuId, item))
        {
            // That item takes its label from ((OperatorService)st[16]).getLabel(), the same call
            // whose non-null result set st[1][2].
            if(menuId == 0 && item == 0 && ((boolean[])st[1])[1] && ((boolean[])st[1])[2])
                text = ((OperatorService)st[16]).getLabel();
            menu.addItem(item, type, text, anim, action);
        }
    }

    private static void addItem(Object st[], int menuId, Menu menu, int item, int type, String text, int action)
    {
        if(isItemShown(st, menuId, item))
            menu.addItem(item, type, text, action);
    }

    /**
     * Menus of type 4 or 5 get their preferred width, centred; all others span the full 128. Every
     * menu starts at the top and stops above the soft key bar. Example: a preferred width of 100
     * gives x 14.
     */
    public static final void layoutMenu(Object st[], Menu menu)
    {
        int height = 128 - Platform.getSoftKeyHeight();
        int type;
        int width;
        int x;
        if((type = menu.getType()) == 4 || type == 5)
        {
            int menuWidth = menu.getPreferredWidth(128);
            menu.getPreferredHeight(menuWidth, height);
            width = menuWidth;
            x = 128 - width >> 1;
        } else
        {
            width = 128;
            x = 0;
        }
        menu.setBounds(x, 0, width, height);
    }

    /**
     * Screens 7, 28 and 29 are never pushed onto the history and are not built ahead when their
     * group loads.
     */
    private static boolean isHistoryScreen(int screen)
    {
        if(screen == 7 || screen == 28 || screen == 29)
            return false;
        return true;
    }

    /**
     * Layout 0 sets the margin st[3][8] to 1 and the answer menu top st[3][9] to the text font
     * height plus 2, and clears the key delay.
     */
    public static void initLayout(Object st[], int layout)
    {
        switch(layout)
        {
        case 0:
            ((int[])st[3])[8] = 1;
            ((int[])st[3])[9] = fontHeight(textFont) + 2;
            ((int[])st[3])[10] = 0;
            break;
        }
    }

    public static void buildAnswerMenu(Object st[], int kind)
    {
        // A fresh array is made on each call, so only the menu for kind stays in st[12].
        st[12] = new Menu[3];
        Menu menu = new Menu();
        // Items carry reply values as their actions. Kind 0 gives 1, 2, 3 and 0, kind 1 gives 2,
        // 1, 4, 3, 5 and 0, and kind 2 gives 2, 1 and 3.
        switch(kind)
        {
        case 0:
            menu.setup(0, 4, 1);
            menu.addItem(0, 0, Platform.getText(67), 1);
            menu.addItem(1, 0, Platform.getText(68), 2);
            menu.addItem(2, 0, Platform.getText(69), 3);
            menu.addItem(3, 0, Platform.getText(71), 0);
            break;

        case 1:
            menu.setup(0, 6, 1);
            menu.addItem(0, 0, Platform.getText(64), 2);
            menu.addItem(1, 0, Platform.getText(65), 1);
            menu.addItem(2, 0, Platform.getText(72), 4);
            menu.addItem(3, 0, Platform.getText(73), 3);
            menu.addItem(4, 0, Platform.getText(74), 5);
            menu.addItem(5, 0, Platform.getText(71), 0);
            break;

        case 2:
            menu.setup(0, 5, 1);
            menu.addItem(0, 0, Platform.getText(64), 2);
            menu.addItem(1, 0, Platform.getText(65), 1);
            menu.addItem(2, 0, Platform.getText(66), 3);
            break;
        }
        menu.setFonts(highlightFont, textFont, textFont);
        // The menu fills the area below the mode text line, down to the soft keys.
        int top = ((int[])st[3])[9];
        int height = 128 - ((int[])st[3])[9] - Platform.getSoftKeyHeight();
        menu.setType(11);
        menu.setBounds(0, top, 128, height);
        menu.setSoftKey(0, 0);
        menu.setSoftKey(9, 1);
        ((Menu[])st[12])[kind] = menu;
    }

    /**
     * Starts a round: no first reply yet, mode 2 with nothing pending, fresh text id lists, a
     * reset board and no answer menu. It then rebuilds the mode text and the text box.
     */
    public static void newRound(Object st[])
    {
        ((int[])st[3])[7] = -1;
        if(((boolean[])st[13])[0] && st[6] != null)
            ((Menu)st[6]).setFocus(0);
        ((int[])st[3])[3] = 2;
        ((int[])st[3])[4] = -1;
        repeatTextIds = new int[][] {
            new int[0], new int[0], new int[0], {-2}, {79}, {76}
        };
        resetBoard((Object[])st[2]);
        st[6] = null;
        updateModeText(st);
        buildTextBox(st);
    }

    /**
     * Writes all of st[0] as ints, then st[13] as booleans. With the 8 and 2 element arrays
     * created elsewhere in the class, that is 34 bytes, matching readProgress.
     */
    public static void writeProgress(Object st[], DataOutputStream out)
    {
        try
        {
            for(int idx = 0; idx < ((int[])st[0]).length; idx++)
                out.writeInt(((int[])st[0])[idx]);

            for(int idx = 0; idx < ((boolean[])st[13]).length; idx++)
                out.writeBoolean(((boolean[])st[13])[idx]);

        }
        catch(Throwable ex)
        {
            throw sneakyThrow(ex);
        }
    }

    /**
     * The fixed counts of 8 and 2 must match the array sizes writeProgress wrote.
     */
    public static void readProgress(Object st[], DataInputStream in)
    {
        try
        {
            for(int idx = 0; idx < 8; idx++)
                ((int[])st[0])[idx] = in.readInt();

            for(int idx = 0; idx < 2; idx++)
                ((boolean[])st[13])[idx] = in.readBoolean();

        }
        catch(Throwable ex)
        {
            throw sneakyThrow(ex);
        }
    }

    /**
     * Sets the mode text st[10] and the answer menu st[7] from the mode and the board state, then
     * brings st[6] in line with st[7].
     */
    public static void updateModeText(Object st[])
    {
        switch(((int[])st[3])[3])
        {
        // In mode 0, board states 2, 3 and 4 build answer menu kinds 2, 0 and 1. The texts for
        // states 2 and 4 include the turn number plus the name or question text for board[8][6].
        case 0:
            switch(getBoardState((Object[])st[2]))
            {
            case 2:
            {
                String format = Platform.getText(60);
                String args[] = new String[2];
                args[0] = Integer.toString(((int[])((Object[])st[2])[8])[2]);
                Object board[] = (Object[])st[2];
                args[1] = getPersonName(board, ((int[])board[8])[6]);
                st[10] = Platform.format(format, args);
                buildAnswerMenu(st, 2);
                st[7] = ((Menu[])st[12])[2];
                break;
            }

            case 3:
                st[10] = Platform.format(Platform.getText(61), new String[] {Integer.toString(((int[])((Object[])st[2])[8])[2])});
                buildAnswerMenu(st, 0);
                st[7] = ((Menu[])st[12])[0];
                break;

            case 4:
            {
                String format = Platform.getText(63);
                String args[] = new String[2];
                args[0] = Integer.toString(((int[])((Object[])st[2])[8])[2]);
                Object board[] = (Object[])st[2];
                args[1] = getQuestionText(board, ((int[])board[8])[6]);
                st[10] = Platform.format(format, args);
                buildAnswerMenu(st, 1);
                st[7] = ((Menu[])st[12])[1];
                break;
            }
            }
            break;

        case 2:
        case 3:
        case 7:
        {
            int gameState = getBoardState((Object[])st[2]);
            String text = null;
            // Mode 2 shows its opening text, while modes 3 and 7 choose by round state. The chosen
            // text is formatted with text 75 as its argument.
            if(((int[])st[3])[3] == 2)
            {
                if(((boolean[])st[13])[0])
                    text = Platform.getText(repeatTextIds[5][0]);
                else
                    text = Platform.getText(76);
            } else
            if(gameState == 1)
            {
                if(((boolean[])st[13])[1])
                    text = Platform.getText(repeatTextIds[4][random(repeatTextIds[4].length)]);
                else
                    text = Platform.getText(77);
            } else
            if(gameState == 0)
                text = Platform.getText(78);
            else
            if(gameState == 5)
                text = Platform.getText(62);
            String arg = Platform.getText(75);
            st[10] = Platform.format(text, new String[] {arg});
            st[7] = null;
            break;
        }

        // While the round is running, mode 6 shows text 51 and no answer menu. After the round
        // ends, the old text stays.
        case 6:
            if(getBoardState((Object[])st[2]) != 1 && getBoardState((Object[])st[2]) != 0)
            {
                st[10] = Platform.getText(51);
                st[7] = null;
            }
            break;
        }
        // Restarting the scroll clock shows new text from its beginning.
        scrollTime = 0;
        // st[6] follows st[7]. It is cleared when there is no option menu, and replaced, with activate()
        // called on it, when the menu changes.
        if(st[7] == null)
            st[6] = null;
        if(st[7] != st[6])
        {
            if(st[7] != null)
            {
                st[6] = st[7];
                ((Menu)st[6]).activate();
                return;
            }
            st[6] = null;
        }
    }

    /**
     * For modes 2, 3 and 7, builds the text box st[8] holding the mode text, inset by the margin
     * on all sides and above the soft keys. Its soft keys are the ones update's key checks expect:
     * 1 and 9 in mode 2, and 36 and 13 in modes 3 and 7.
     */
    public static void buildTextBox(Object st[])
    {
        boolean textScreen = ((int[])st[3])[3] == 3 || ((int[])st[3])[3] == 2 || ((int[])st[3])[3] == 7;
        if(textScreen)
        {
            st[8] = new Menu();
            ((Menu)st[8]).setup(1, 1, 0);
            ((Menu)st[8]).setType(9);
            ((Menu)st[8]).addItem(0, 1, (String)st[10], -1);
            // Example: margin 1 gives a box 126 pixels wide.
            int width = 128 - (((int[])st[3])[8] << 1);
            int height = 128 - Platform.getSoftKeyHeight() - (((int[])st[3])[8] << 1);
            ((Menu)st[8]).setBounds(((int[])st[3])[8], ((int[])st[3])[8], width, height);
            if(((int[])st[3])[3] == 6)
                ((Menu)st[8]).setItemText((String)st[10]);
            if(((int[])st[3])[3] == 2)
            {
                ((Menu)st[8]).setSoftKey(1, 0);
                ((Menu)st[8]).setSoftKey(9, 1);
            } else
            if(((int[])st[3])[3] == 3 || ((int[])st[3])[3] == 7)
            {
                ((Menu)st[8]).setSoftKey(36, 0);
                ((Menu)st[8]).setSoftKey(13, 1);
            }
            ((Menu)st[8]).activate();
        }
    }

    /**
     * Sets the platform soft keys for the mode. Mode 6 clears them, and modes without a case leave
     * them as they are.
     */
    public static void updateSoftKeys(Object st[])
    {
        switch(((int[])st[3])[3])
        {
        case 1:
            Platform.clearSoftKeys();
            Platform.setSoftKey(15, 0);
            return;

        case 2:
            Platform.clearSoftKeys();
            Platform.setSoftKey(1, 0);
            Platform.setSoftKey(9, 0);
            return;

        case 3:
        case 7:
            Platform.clearSoftKeys();
            Platform.setSoftKey(36, 0);
            Platform.setSoftKey(13, 0);
            return;

        case 6:
            Platform.clearSoftKeys();
            break;
        }
    }

    public static final void resetBoard(Object board[])
    {
        // Counters restart: no entries, turn 1, no zero replies, no candidates and an open round.
        for(int idx = 0; idx < 100; idx++)
        {
            ((int[])board[0])[idx] = -1000;
            ((int[])board[1])[idx] = -1000;
            ((int[])board[2])[idx] = -1000;
        }

        ((boolean[])board[7])[1] = true;
        ((int[])board[8])[1] = 0;
        ((int[])board[8])[2] = 1;
        ((int[])board[8])[3] = 0;
        ((int[])board[8])[4] = 0;
        ((boolean[])board[7])[2] = false;
        ((boolean[])board[7])[3] = false;
        ((int[])board[8])[5] = 0;
        ((int[])board[8])[6] = 0;
        ((int[])board[8])[6] = random(((short[])board[6])[0] - 4) + 4;
        // The first cell shown is random between 4 and board[6][0] - 1, the same range pickQuestion
        // searches. The -1000 values above mark unused history entries.
        if(getBoardState(board) == 6)
            ((boolean[])board[7])[4] = false;
    }

    /**
     * Maps flags to a state. Once the round has ended it gives 0 or 1, chosen by board[7][3].
     * Otherwise it gives 6 while work is pending, 5 for entry kind 2, 2 for an offered row (kind
     * 1), and 4 for an ordinary entry.
     */
    public static final int getBoardState(Object board[])
    {
        int result;
        if(((boolean[])board[7])[2])
        {
            if(((boolean[])board[7])[3])
                result = 0;
            else
                result = 1;
        } else
        if(((boolean[])board[7])[4])
            result = 6;
        else
        if(((int[])board[8])[5] == 2)
            result = 5;
        else
        if(((int[])board[8])[5] == 1)
            result = 2;
        else
            result = 4;
        return result;
    }

    /**
     * Time-sliced scan that scores every row against the recorded replies and keeps the best rows
     * in a small table, rows in board[3] and scores in board[4]. The first call sets up, later
     * calls scan for up to a second and return Integer.MIN_VALUE, and the call after the last row
     * filters the table and returns how many rows remain.
     */
    public static final int rankCandidates(Object board[])
    {
        if(((int[])board[8])[9] == -1)
        {
            ((int[])board[8])[10] = 0;
            ((int[])board[8])[12] = 0;
            ((int[])board[8])[14] = 0;
            ((int[])board[8])[15] = 0;
            ((int[])board[8])[13] = 16;
            // Capacity shrinks as entries accumulate: 16 up to 10 entries, 8 for 11 or 12, and 5
            // above 12.
            if(((int[])board[8])[1] > 12)
                ((int[])board[8])[13] = ((int[])board[8])[13] / 3;
            else
            if(((int[])board[8])[1] > 10)
                ((int[])board[8])[13] = ((int[])board[8])[13] / 2;
            ((int[])board[8])[9] = 0;
        } else
        {
            if(((int[])board[8])[9] >= ((short[])board[6])[1])
            {
                // The threshold is the best score minus a quarter of it, with that quarter clamped
                // to 5..20. Example: best 60 gives threshold 45, so a 50 stays and a 45 goes. Best
                // 12 gives margin 5 and threshold 7.
                int margin = ((int[])board[8])[15] / 4;
                ((int[])board[8])[10] = margin;
                if(margin < 5)
                    ((int[])board[8])[10] = 5;
                if(((int[])board[8])[10] > 20)
                    ((int[])board[8])[10] = 20;
                ((int[])board[8])[14] = ((int[])board[8])[15] - ((int[])board[8])[10];
                ((int[])board[8])[10] = 0;
                ((int[])board[8])[11] = 0;
                // Compaction moves surviving entries to the front in their original order. The row
                // with the best score survives, since the margin is at least 5.
                while(((int[])board[8])[11] < ((int[])board[8])[12]) 
                {
                    if(((int[])board[4])[((int[])board[8])[11]] > ((int[])board[8])[14])
                    {
                        if(((int[])board[8])[10] != ((int[])board[8])[11])
                        {
                            ((int[])board[4])[((int[])board[8])[10]] = ((int[])board[4])[((int[])board[8])[11]];
                            ((int[])board[3])[((int[])board[8])[10]] = ((int[])board[3])[((int[])board[8])[11]];
                        }
                        ((int[])board[8])[10] = ((int[])board[8])[10] + 1;
                    }
                    ((int[])board[8])[11] = ((int[])board[8])[11] + 1;
                }
                return ((int[])board[8])[10];
            }
            // works for at most one second per call
            ((int[])board[8])[8] = (int)System.currentTimeMillis() + 1000;
            while((int)System.currentTimeMillis() <= ((int[])board[8])[8] && ((int[])board[8])[9] < ((short[])board[6])[1]) 
            {
                // Ordinary entries with a non-zero reply add scoreReply points. An entry of kind 1
                // naming this row excludes it, and target 0 reads the reply as picking one of
                // cells 0 to 3.
                int score = 0;
                boolean excluded = false;
                for(int q = 0; q < ((int[])board[8])[1]; q++)
                {
                    int target = ((int[])board[0])[q];
                    int reply = ((int[])board[2])[q];
                    if(((int[])board[1])[q] == 1)
                    {
                        if(target == ((int[])board[8])[9])
                        {
                            excluded = true;
                            break;
                        }
                    } else
                    if(reply != 0)
                    {
                        if(target != 0)
                        {
                            if(reply > 5)
                            {
                                // A reply above 5 to any target other than 0 ends the whole call
                                // with -1.
                                return -1;
                            }
                            score += scoreReply(board, reply, ((int[])board[8])[9], target);
                        } else
                        {
                            ((int[])board[8])[10] = 0;
                            while(((int[])board[8])[10] < 4) 
                            {
                                // Example: reply 2 scores cell 1 as kind 4 and cells 0, 2 and 3 as
                                // kind 3.
                                if(((int[])board[8])[10] + 1 == reply)
                                    score += scoreReply(board, 4, ((int[])board[8])[9], ((int[])board[8])[10]);
                                else
                                    score += scoreReply(board, 3, ((int[])board[8])[9], ((int[])board[8])[10]);
                                ((int[])board[8])[10] = ((int[])board[8])[10] + 1;
                            }
                        }
                        // From the eighth entry on, a negative running score stops scoring early,
                        // and such a row is not inserted.
                        if(q > 6 && score < 0)
                            break;
                    }
                }

insert:
                {
                    if(!excluded && score >= 0)
                    {
                        // A random 0 to 7 is added, so rows with equal scores end up in random
                        // order.
                        int value = score + random(8);
                        if(((int[])board[8])[12] < ((int[])board[8])[13])
                        {
                            int slot = ((int[])board[8])[12];
                            ((int[])board[8])[12] = slot + 1;
                            ((int[])board[8])[10] = slot;
                        } else
                        {
                            ((int[])board[8])[11] = 0;
                            ((int[])board[8])[14] = 1000000;
                            ((int[])board[8])[10] = -1;
                            // When the table is full, the lowest slot, the last one among ties, is
                            // replaced only if the new value is higher.
                            while(((int[])board[8])[11] < ((int[])board[8])[13]) 
                            {
                                if(((int[])board[4])[((int[])board[8])[11]] <= ((int[])board[8])[14])
                                {
                                    ((int[])board[8])[14] = ((int[])board[4])[((int[])board[8])[11]];
                                    ((int[])board[8])[10] = ((int[])board[8])[11];
                                }
                                ((int[])board[8])[11] = ((int[])board[8])[11] + 1;
                            }
                            if(((int[])board[8])[10] < 0 || ((int[])board[8])[14] >= value)
                                break insert;
                        }
                        ((int[])board[4])[((int[])board[8])[10]] = value;
                        ((int[])board[3])[((int[])board[8])[10]] = ((int[])board[8])[9];
                        // board[8][0] tracks the row with the highest value so far, which is
                        // offered when questioning stops.
                        if(value > ((int[])board[8])[15])
                        {
                            ((int[])board[8])[0] = ((int[])board[8])[9];
                            ((int[])board[8])[15] = value;
                        }
                    }
                }
                ((int[])board[8])[9] = ((int[])board[8])[9] + 1;
            }
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Scores one reply against one cell. Bit 0 of the cell is compared with expected[kind]: a
     * match earns reward[kind], a mismatch costs penalty[kind], and bit 1 doubles either result.
     * Example: kind 2 against cell 3 gives 8, kind 1 against cell 3 gives -8, and kind 3 against
     * cell 1 gives -1.
     */
    public static int scoreReply(Object board[], int kind, int person, int question)
    {
        int expected[] = {0, 0, 1, 0, 1, 0, 0};
        int reward[] = {0, 4, 4, 3, 3, 1, 0};
        int penalty[] = {0, 4, 4, 1, 1, 0, 0};
        int answer = getAnswer(board, question, person);
        int score;
        if(((expected[kind] ^ answer) & 1) != 0)
            score = -penalty[kind];
        else
            score = reward[kind];
        if((answer & 2) != 0)
            score <<= 1;
        return score;
    }

    /**
     * Time-sliced scan over cells 4 to row length - 1 for the one whose answers best split the
     * kept rows. The setup call marks board[8][6] with Integer.MIN_VALUE and returns -1, scanning
     * calls return Integer.MIN_VALUE, and the call after the last cell returns the best cell, or
     * -1 if no cell was scored.
     */
    public static final int pickQuestion(Object board[])
    {
        if(((int[])board[8])[6] == -1)
        {
            ((int[])board[8])[6] = Integer.MIN_VALUE;
            ((int[])board[8])[16] = -1000;
            ((int[])board[8])[17] = -1;
            ((int[])board[8])[18] = 4;
        } else
        if(((int[])board[8])[18] < ((short[])board[6])[0])
        {
            // works for at most one second per call
            ((int[])board[8])[8] = (int)System.currentTimeMillis() + 1000;
            while((int)System.currentTimeMillis() <= ((int[])board[8])[8] && ((int[])board[8])[18] < ((short[])board[6])[0]) 
            {
                // Cells already asked as ordinary entries are skipped.
                boolean asked = false;
                for(int q = 0; q < ((int[])board[8])[1]; q++)
                {
                    if(((int[])board[0])[q] == ((int[])board[8])[18] && ((int[])board[1])[q] == 0)
                    {
                        asked = true;
                        break;
                    }
                }

                if(!asked)
                {
                    int yes = 0;
                    int no = 0;
                    for(int idx = 0; idx < ((int[])board[8])[4]; idx++)
                    {
                        int answer;
                        // A row whose cell has bit 1 set weighs 3, otherwise 1, and bit 0 sorts it
                        // into the yes or no side.
                        int weight = ((answer = getAnswer(board, ((int[])board[8])[18], ((int[])board[3])[idx])) & 2) != 0 ? 3 : 1;
                        if((answer & 1) == 0)
                            no += weight;
                        else
                            yes += weight;
                    }

                    // balance is twice the smaller side minus the larger side, which is highest
                    // for an even split. Example: 4 and 4 give 4, while 1 and 7 give -5.
                    int balance;
                    if(yes <= no)
                        balance = (yes << 1) - no;
                    else
                        balance = (no << 1) - yes;
                    int value;
                    // A random 0 to 7 is added before comparing, and only a strictly higher value
                    // replaces the best.
                    if((value = balance + random(8)) > ((int[])board[8])[16])
                    {
                        ((int[])board[8])[16] = value;
                        ((int[])board[8])[17] = ((int[])board[8])[18];
                    }
                }
                ((int[])board[8])[18] = ((int[])board[8])[18] + 1;
            }
            return Integer.MIN_VALUE;
        }
        return ((int[])board[8])[17];
    }

    /**
     * Reopens stream 262144 on each call. It reads a code page flag, skips one string per
     * question, then skips person strings, so the name is the person-th string after the
     * questions. Returns null on a read error.
     */
    public static final String getPersonName(Object board[], int person)
    {
        try
        {
            DataInputStream in = new DataInputStream(Platform.openStream(262144));
            ((boolean[])board[7])[0] = in.readBoolean();
            for(int idx = 0; idx < ((short[])board[6])[0]; idx++)
                in.readUTF();

            for(int idx = 0; idx < person; idx++)
                in.readUTF();

            String text = in.readUTF();
            in.close();
            if(((boolean[])board[7])[0])
                text = mapCodePage(text);
            return text;
        }
        catch(IOException ex)
        {
            return null;
        }
    }

    /**
     * Reads the same stream without skipping names, so the question text is the question-th string
     * after the flag.
     */
    public static final String getQuestionText(Object board[], int question)
    {
        try
        {
            DataInputStream in = new DataInputStream(Platform.openStream(262144));
            ((boolean[])board[7])[0] = in.readBoolean();
            for(int idx = 0; idx < question; idx++)
                in.readUTF();

            String text = in.readUTF();
            in.close();
            if(((boolean[])board[7])[0])
                text = mapCodePage(text);
            return text;
        }
        catch(IOException ex)
        {
            return null;
        }
    }

    // two-bit answer for a question and a person
    public static int getAnswer(Object board[], int question, int person)
    {
        int cell;
        // Four cells are packed per byte, the first in the high bits. Example: row length 40,
        // person 2 and question 5 give cell 85, byte 21 and a shift of (3 - 1) * 2 = 4.
        int index = (cell = person * ((short[])board[6])[0] + question) >> 2;
        return ((byte[])board[5])[index] >>> (3 - (cell & 3) << 1) & 3;
    }

    public static final int random(int range)
    {
        // A linear congruential step with wrapping int math. The low 16 bits scaled by range give
        // a value from 0 to range - 1. Example: low bits 0x8000 with range 8 give 4.
        randomSeed = -1644122275 * randomSeed - 1644122275;
        return range * (randomSeed & 0xffff) >>> 16;
    }

    // maps the upper half of a single-byte code page to Unicode
    public static String mapCodePage(String s)
    {
        if(s == null)
            return null;
        StringBuffer buffer = new StringBuffer();
        for(int idx = 0; idx < s.length(); idx++)
        {
            char ch;
            // Chars below 0x80 pass through. Others index CODE_PAGE at ch - 128, and an empty entry
            // drops the char.
            if((ch = s.charAt(idx)) < '\u0080')
                buffer.append(ch);
            else
                buffer.append(CODE_PAGE[ch - 128]);
        }

        return buffer.toString();
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // The unchecked cast to T lets a checked exception leave without a throws clause. The
        // declared RuntimeException return lets callers write throw sneakyThrow(ex), although the
        // method never returns.
        throw (T)thrown;
    }

}
