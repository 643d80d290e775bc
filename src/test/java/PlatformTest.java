import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

/** The rules of the platform services c and the animations a. */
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
        assertEquals("Q3: Is it Cleopatra? 3", c.a("Q{0}: Is it {1}? {0}", new String[] {"3", "Cleopatra"}));
        assertEquals("{0} stays", c.a("{0} stays", new String[] {"{0}"}));
        assertEquals("Rounds won: 0\nRounds played: 2\nAverage questions: 9", c.a(c.a_8(80), new String[] {"0", "2", "9", "", ""}));
        assertNull("an id with no text", c.a_8(12345));
    }

    @Test
    public void recordIsNullUntilSavedAndASaveReplacesIt()
    {
        assertNull(c.a("people20data"));
        c.a("people20data", new byte[] {1, 2, 3}, 0);
        c.a("people20data", new byte[] {4, 5}, 0);
        assertArrayEquals(new byte[] {4, 5}, c.a("people20data"));
    }

    @Test
    public void gameActionsBecomeDigitsAndSoftKeysReachTheirCommands()
    {
        assertEquals(53, c.a_6(-5));
        assertEquals(50, c.a_6(-1));
        assertEquals(56, c.a_6(-2));
        assertEquals(52, c.a_6(-3));
        assertEquals(54, c.a_6(-4));
        assertEquals(51, c.a_6(51));
        assertEquals("a command id is no key", 9, c.a_6(9));
        c.c();
        c.b(36, 0);
        c.b(13, 0);
        assertEquals(36, c.e(-6));
        assertEquals(13, c.e(-7));
        assertEquals(1, c.b_4(13));
        assertEquals(-1, c.e(53));
        c.c();
        assertEquals(-1, c.e(-6));
        assertEquals(-1, c.b_4(36));
    }

    @Test
    public void musicLoopsStopsAndStaysSilentAtLevelZero() throws Exception
    {
        c.a_3(3);
        c.a(65541, 1);
        Player music = (Player)((java.util.Hashtable)GameDriver.field(new c(), "players")).get(new Integer(65541));
        assertEquals(Player.STARTED, music.getState());
        c.g();
        assertNotEquals(Player.STARTED, music.getState());
        c.a_3(0);
        c.a(65541, 1);
        assertNotEquals(Player.STARTED, music.getState());
        c.a(-1, 1);
        c.c(-1);
        c.b(65541);
        assertEquals(Player.CLOSED, music.getState());
    }

    @Test
    public void slotTableGivesImagesByIdAndFramesAdvanceAndLoop()
    {
        Image splash = a.a(327681, 0, 1);
        assertNotNull(splash);
        assertNull(a.a(999, 0, 1));
        short frames[][] = {{100, 1, 0, 0}, {50, 1, 2, 0}};
        a looping = new a(frames, true);
        a once = new a(frames, false);
        looping.a(120);
        once.a(120);
        assertEquals(1, GameDriver.field(looping, "frame"));
        looping.a(40);
        once.a(400);
        assertEquals(0, GameDriver.field(looping, "frame"));
        assertEquals(1, GameDriver.field(once, "frame"));
        assertEquals(3, a.a(new int[] {262147, 262152, 1}).length);
        assertNull(a.a(new int[] {1})[0]);
        assertEquals(150, a.a(new int[] {262152})[0][0]);
    }
}
