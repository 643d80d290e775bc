/*
 * Builds a menu before each test with position 0 a text, 1 and 3 entries with actions 11 and 12, 2
 * never added, 4 a two-option choice with action 25, and command 5 on side 1. Tests drive it with
 * keyEvent, using 0 for keys and 3 for commands, and read results from update, which returns each
 * choice once and then null.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** The rules of the menu widget Menu: focus, choices, soft keys, scrolling, sizing and word wrap. */
public class MenuWidgetTest
{
    private static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    private Menu menu;

    @Before
    public void build()
    {
        GameDriver.start(null).until(7);
        menu = new Menu();
        menu.setup(0, 5, 1);
        menu.addItem(0, 1, "A text", -1);
        menu.addItem(1, 0, "First", 11);
        menu.addItem(3, 0, "Second", 12);
        menu.addChoice(4, "Sound", new String[] {"Off", "On"}, 25);
        menu.setSoftKey(5, 1);
        menu.setBounds(0, 0, 128, 100);
        menu.setFocus(0);
        menu.activate();
    }

    @Test
    public void focusSkipsTextsAndHiddenItemsAndStopsAtTheEnds()
    {
        // setFocus(0) lands on 1 because 0 is a text. DOWN skips the absent 2 to reach 3, extra
        // DOWNs stop at 4, and three UPs stop at 1; moving alone gives no action.
        assertEquals(1, menu.getFocus());
        menu.keyEvent(DOWN, 0);
        assertEquals(3, menu.getFocus());
        menu.keyEvent(DOWN, 0);
        menu.keyEvent(DOWN, 0);
        assertEquals(4, menu.getFocus());
        menu.keyEvent(UP, 0);
        menu.keyEvent(UP, 0);
        menu.keyEvent(UP, 0);
        assertEquals(1, menu.getFocus());
        assertNull(menu.update(40));
    }

    @Test
    public void fireOrTheLeftSoftKeyChoosesAndOtherSoftKeysReport()
    {
        // FIRE gives {1, 11}. With command 0 on the left soft key, command 0 chooses the focused
        // item 3 as {1, 12}, while command 5 comes back as {0, 5}.
        menu.keyEvent(FIRE, 0);
        assertArrayEquals(new int[] {1, 11}, menu.update(40));
        assertNull(menu.update(40));
        menu.keyEvent(DOWN, 0);
        Platform.setSoftKey(0, 0);
        menu.keyEvent(0, 3);
        assertArrayEquals(new int[] {1, 12}, menu.update(40));
        menu.keyEvent(5, 3);
        assertArrayEquals(new int[] {0, 5}, menu.update(40));
        assertEquals("the menu's soft key stands on the right", 1, Platform.getSoftKeySide(5));
    }

    @Test
    public void choiceOptionsWrapAroundAndGiveTheirAction()
    {
        // From option 1, RIGHT wraps to 0 and reports action 25, LEFT wraps back to 1, and FIRE
        // steps forward to 0.
        menu.setValue(4, 1);
        menu.setFocus(4);
        menu.keyEvent(RIGHT, 0);
        assertEquals(0, menu.getValue(4));
        assertArrayEquals(new int[] {1, 25}, menu.update(40));
        menu.keyEvent(LEFT, 0);
        assertEquals(1, menu.getValue(4));
        menu.keyEvent(FIRE, 0);
        assertEquals(0, menu.getValue(4));
        menu.update(40);
        menu.setFocus(1);
        menu.keyEvent(RIGHT, 0);
        assertNull("left and right do nothing on an entry", menu.update(40));
    }

    @Test
    public void longTextScrollsLineByLineUpToItsEnd()
    {
        // Each DOWN scrolls one font line, and scrolling stops at lines times line minus 30, the
        // wrapped height less the 30-pixel view; the text wraps at 36, the 40-pixel bounds less 4.
        Menu text = new Menu();
        text.setup(1, 1, 0);
        text.addItem(0, 1, "one two three four five six seven eight nine ten eleven twelve thirteen fourteen", -1);
        text.setBounds(0, 0, 40, 30);
        text.setFocus(0);
        int line = DCAnswer.fontHeight(DCAnswer.textFont);
        text.keyEvent(DOWN, 0);
        assertEquals(line, GameDriver.field(text, "scroll"));
        for(int idx = 0; idx < 40; idx++)
            text.keyEvent(DOWN, 0);
        int lines = Menu.wrap("one two three four five six seven eight nine ten eleven twelve thirteen fourteen", DCAnswer.textFont, 40 - 4).length;
        assertEquals(lines * line - 30, GameDriver.field(text, "scroll"));
        text.keyEvent(UP, 0);
        assertEquals(lines * line - 30 - line, GameDriver.field(text, "scroll"));
    }

    @Test
    public void dialogsAreSizedToTheirContent()
    {
        // The preferred width must be under 128 but wider than the title, and the height more than
        // two text lines but under 113; limits of 20 and 30 below the content come back unchanged.
        Menu dialog = new Menu();
        dialog.setup(0, 2, 1);
        dialog.setType(4);
        dialog.setTitle("Exit?", (javax.microedition.lcdui.Image)null, 1);
        dialog.addItem(0, 0, "Yes", 4);
        dialog.addItem(1, 0, "No", 11);
        int width = dialog.getPreferredWidth(128);
        assertTrue(width < 128 && width > DCAnswer.textWidth(DCAnswer.highlightFont, "Exit?"));
        int height = dialog.getPreferredHeight(width, 113);
        assertTrue(height > 2 * DCAnswer.fontHeight(DCAnswer.textFont) && height < 113);
        assertEquals(20, dialog.getPreferredHeight(width, 20));
        assertEquals(30, dialog.getPreferredWidth(30));
    }

    @Test
    public void wordWrapKeepsLinesInsideTheWidthAndBreaksAtNewlines()
    {
        Object font[] = DCAnswer.textFont;
        // Lines stay within 50 pixels, words keep their order across the newline, and the empty
        // line between two newlines is kept, so "a\n\nb" gives three lines.
        String lines[] = Menu.wrap("Think of a famous person\nI will guess who it is, extraordinarily", font, 50);
        assertEquals("Think", lines[0].substring(0, 5));
        StringBuffer joined = new StringBuffer();
        for(int idx = 0; idx < lines.length; idx++)
        {
            assertTrue(lines[idx], DCAnswer.textWidth(font, lines[idx]) <= 50);
            joined.append(lines[idx]).append(idx + 1 < lines.length ? " " : "");
        }
        assertTrue(joined.toString(), joined.toString().startsWith("Think of a famous person I will"));
        assertEquals(3, Menu.wrap("a\n\nb", font, 50).length);
    }
}
