import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** The rules of the menu widget d: focus, choices, soft keys, scrolling, sizing and word wrap. */
public class MenuWidgetTest
{
    private static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    private d menu;

    @Before
    public void build()
    {
        GameDriver.start(null).until(7);
        menu = new d();
        menu.a(0, 5, 1);
        menu.a(0, 1, "A text", -1);
        menu.a(1, 0, "First", 11);
        menu.a(3, 0, "Second", 12);
        menu.a(4, "Sound", new String[] {"Off", "On"}, 25);
        menu.a(5, 1);
        menu.a(0, 0, 128, 100);
        menu.b(0);
        menu.b();
    }

    @Test
    public void focusSkipsTextsAndHiddenItemsAndStopsAtTheEnds()
    {
        assertEquals(1, menu.b_3());
        menu.b(DOWN, 0);
        assertEquals(3, menu.b_3());
        menu.b(DOWN, 0);
        menu.b(DOWN, 0);
        assertEquals(4, menu.b_3());
        menu.b(UP, 0);
        menu.b(UP, 0);
        menu.b(UP, 0);
        assertEquals(1, menu.b_3());
        assertNull(menu.a_6(40));
    }

    @Test
    public void fireOrTheLeftSoftKeyChoosesAndOtherSoftKeysReport()
    {
        menu.b(FIRE, 0);
        assertArrayEquals(new int[] {1, 11}, menu.a_6(40));
        assertNull(menu.a_6(40));
        menu.b(DOWN, 0);
        c.b(0, 0);
        menu.b(0, 3);
        assertArrayEquals(new int[] {1, 12}, menu.a_6(40));
        menu.b(5, 3);
        assertArrayEquals(new int[] {0, 5}, menu.a_6(40));
        assertEquals("the menu's soft key stands on the right", 1, c.b_4(5));
    }

    @Test
    public void choiceOptionsWrapAroundAndGiveTheirAction()
    {
        menu.c(4, 1);
        menu.b(4);
        menu.b(RIGHT, 0);
        assertEquals(0, menu.b_4(4));
        assertArrayEquals(new int[] {1, 25}, menu.a_6(40));
        menu.b(LEFT, 0);
        assertEquals(1, menu.b_4(4));
        menu.b(FIRE, 0);
        assertEquals(0, menu.b_4(4));
        menu.a_6(40);
        menu.b(1);
        menu.b(RIGHT, 0);
        assertNull("left and right do nothing on an entry", menu.a_6(40));
    }

    @Test
    public void longTextScrollsLineByLineUpToItsEnd()
    {
        d text = new d();
        text.a(1, 1, 0);
        text.a(0, 1, "one two three four five six seven eight nine ten eleven twelve thirteen fourteen", -1);
        text.a(0, 0, 40, 30);
        text.b(0);
        int line = DCAnswer.a(DCAnswer.a_9);
        text.b(DOWN, 0);
        assertEquals(line, GameDriver.field(text, "scroll"));
        for(int idx = 0; idx < 40; idx++)
            text.b(DOWN, 0);
        int lines = d.a("one two three four five six seven eight nine ten eleven twelve thirteen fourteen", DCAnswer.a_9, 40 - 4).length;
        assertEquals(lines * line - 30, GameDriver.field(text, "scroll"));
        text.b(UP, 0);
        assertEquals(lines * line - 30 - line, GameDriver.field(text, "scroll"));
    }

    @Test
    public void dialogsAreSizedToTheirContent()
    {
        d dialog = new d();
        dialog.a(0, 2, 1);
        dialog.a(4);
        dialog.a("Exit?", (javax.microedition.lcdui.Image)null, 1);
        dialog.a(0, 0, "Yes", 4);
        dialog.a(1, 0, "No", 11);
        int width = dialog.a_3(128);
        assertTrue(width < 128 && width > DCAnswer.a(DCAnswer.c_5, "Exit?"));
        int height = dialog.a_4(width, 113);
        assertTrue(height > 2 * DCAnswer.a(DCAnswer.a_9) && height < 113);
        assertEquals(20, dialog.a_4(width, 20));
        assertEquals(30, dialog.a_3(30));
    }

    @Test
    public void wordWrapKeepsLinesInsideTheWidthAndBreaksAtNewlines()
    {
        Object font[] = DCAnswer.a_9;
        String lines[] = d.a("Think of a famous person\nI will guess who it is, extraordinarily", font, 50);
        assertEquals("Think", lines[0].substring(0, 5));
        StringBuffer joined = new StringBuffer();
        for(int idx = 0; idx < lines.length; idx++)
        {
            assertTrue(lines[idx], DCAnswer.a(font, lines[idx]) <= 50);
            joined.append(lines[idx]).append(idx + 1 < lines.length ? " " : "");
        }
        assertTrue(joined.toString(), joined.toString().startsWith("Think of a famous person I will"));
        assertEquals(3, d.a("a\n\nb", font, 50).length);
    }
}
