/*
 * Checks Platform's text formatting, records, key and soft-key tables and music players, along
 * with Animation's image slots and frame timing. Each check runs after a fresh game with cleared
 * records has reached its first screen.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

/** The rules of the platform services Platform and the animations Animation. */
public class PlatformTest
{
    @Before
    public void start()
    {
        GameDriver.clearRecords();
        GameDriver.start(null).until(7);
    }

    @Test
    public void formatPutsEveryArgumentInPlaceOfItsMark()
    {
        // Each {n} is replaced by argument n, as often as it appears; marks inside arguments are
        // not expanded again. Text 80 is the statistics template, and an id with no text gives
        // null.
        assertEquals("Q3: Is it Cleopatra? 3", Platform.format("Q{0}: Is it {1}? {0}", new String[] {"3", "Cleopatra"}));
        assertEquals("{0} stays", Platform.format("{0} stays", new String[] {"{0}"}));
        assertEquals("Rounds won: 0\nRounds played: 2\nAverage questions: 9", Platform.format(Platform.getText(80), new String[] {"0", "2", "9", "", ""}));
        assertNull("an id with no text", Platform.getText(12345));
    }

    @Test
    public void recordIsNullUntilSavedAndASaveReplacesIt()
    {
        // A record reads null until saved, and a second save replaces the whole record.
        assertNull(Platform.loadRecord("people20data"));
        Platform.saveRecord("people20data", new byte[] {1, 2, 3}, 0);
        Platform.saveRecord("people20data", new byte[] {4, 5}, 0);
        assertArrayEquals(new byte[] {4, 5}, Platform.loadRecord("people20data"));
    }

    @Test
    public void gameActionsBecomeDigitsAndSoftKeysReachTheirCommands()
    {
        // Game actions map to digit codes: FIRE 53 ('5'), UP 50, DOWN 56, LEFT 52, RIGHT 54; other
        // values pass through. The first command set on side 0 takes the left soft key -6 and the
        // second goes to the right key -7; other keys, and commands after clearSoftKeys, give -1.
        assertEquals(53, Platform.translateKey(-5));
        assertEquals(50, Platform.translateKey(-1));
        assertEquals(56, Platform.translateKey(-2));
        assertEquals(52, Platform.translateKey(-3));
        assertEquals(54, Platform.translateKey(-4));
        assertEquals(51, Platform.translateKey(51));
        assertEquals("a command id is no key", 9, Platform.translateKey(9));
        Platform.clearSoftKeys();
        Platform.setSoftKey(36, 0);
        Platform.setSoftKey(13, 0);
        assertEquals(36, Platform.getSoftKeyCommand(-6));
        assertEquals(13, Platform.getSoftKeyCommand(-7));
        assertEquals(1, Platform.getSoftKeySide(13));
        assertEquals(-1, Platform.getSoftKeyCommand(53));
        Platform.clearSoftKeys();
        assertEquals(-1, Platform.getSoftKeyCommand(-6));
        assertEquals(-1, Platform.getSoftKeySide(36));
    }

    @Test
    public void musicLoopsStopsAndStaysSilentAtLevelZero() throws Exception
    {
        // The players table is keyed by sound id. Music starts at volume 3 and stops on stopMusic,
        // and at volume 0 playMusic leaves it stopped. The calls with id -1 change nothing this
        // test checks, and releaseSound closes the player.
        Platform.setMusicVolume(3);
        Platform.playMusic(65541, 1);
        Player music = (Player)((java.util.Hashtable)GameDriver.field(new Platform(), "players")).get(new Integer(65541));
        assertEquals(Player.STARTED, music.getState());
        Platform.stopMusic();
        assertNotEquals(Player.STARTED, music.getState());
        Platform.setMusicVolume(0);
        Platform.playMusic(65541, 1);
        assertNotEquals(Player.STARTED, music.getState());
        Platform.playMusic(-1, 1);
        Platform.loadSound(-1);
        Platform.releaseSound(65541);
        assertEquals(Player.CLOSED, music.getState());
    }

    @Test
    public void slotTableGivesImagesByIdAndFramesAdvanceAndLoop()
    {
        // Each frame row starts with its time in ms. After 120 ms both animations are on frame 1,
        // past the first 100. At 160 ms, beyond the 150 total, the looping one wraps to 0, while
        // the other stays on its last frame even at 520. getFrames gives one entry per id, and
        // null for id 1.
        Image splash = Animation.getImage(327681, 0, 1);
        assertNotNull(splash);
        assertNull(Animation.getImage(999, 0, 1));
        short frames[][] = {{100, 1, 0, 0}, {50, 1, 2, 0}};
        Animation looping = new Animation(frames, true);
        Animation once = new Animation(frames, false);
        looping.update(120);
        once.update(120);
        assertEquals(1, GameDriver.field(looping, "frame"));
        looping.update(40);
        once.update(400);
        assertEquals(0, GameDriver.field(looping, "frame"));
        assertEquals(1, GameDriver.field(once, "frame"));
        assertEquals(3, Animation.getFrames(new int[] {262147, 262152, 1}).length);
        assertNull(Animation.getFrames(new int[] {1})[0]);
        assertEquals(150, Animation.getFrames(new int[] {262152})[0][0]);
    }
}
