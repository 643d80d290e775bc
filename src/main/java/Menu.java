import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The menu widget: every screen of the game is one. A menu has a title (text, image or
 * animation), items and two soft keys. An item is an entry that can be chosen (type 0), a text
 * block that wraps to the width (type 1) or a choice whose option left and right change. Items
 * left out (hidden) leave gaps that focus skips. Up and down move the focus, or scroll when the
 * focused item is out of view or no item can be focused; fire, or a soft key on the left, chooses
 * the focused item. Drawn with DCAnswer's fonts: entries in the text font, the focused one in the
 * highlight font between the cursor animations, the title in the title font.
 */
public class Menu
{

    private static Object defaultHighlight[];

    private static Object defaultText[];

    private static Object defaultTitle[];

    private static Animation cursorLeft;

    private static Animation cursorRight;

    /** kinds of item: ENTRY and TEXT are the item types that callers give */
    private static final int NONE = -1, ENTRY = 0, TEXT = 1, CHOICE = 2;

    private static final int GAP = 2;

    private Object highlightFont[];

    private Object textFont[];

    private Object titleFont[];

    private int layout;

    private int align;

    private int type;

    private String title;

    private Image titleImage;

    private Animation titleAnim;

    private int titleAlign;

    private int softKeys[] = {-1, -1};

    private int kinds[] = new int[0];

    private String texts[];

    private Animation icons[];

    /** animations drawn after the option of a choice */
    private Animation optionIcons[];

    private int actions[];

    private String options[][];

    private int values[];

    private int x;

    private int y;

    private int width;

    private int height;

    /** height of a dialog sized to its content, 0 for other menus */
    private int dialogHeight;

    private int focus = -1;

    private int scroll;

    private int event[];

    /** the default fonts: highlight, text and title */
    public static void setDefaultFonts(Object highlight[], Object text[], Object title[])
    {
        defaultHighlight = highlight;
        defaultText = text;
        defaultTitle = title;
    }

    /** the default cursor animations, drawn left and right of the focused entry */
    public static void setDefaultCursors(Animation left, Animation right)
    {
        cursorLeft = left;
        cursorRight = right;
    }

    /** the background fill */
    public static void fillBackground(Graphics graphics, int x, int y, int width, int height, int color)
    {
        graphics.setColor(color);
        graphics.fillRect(x, y, width, height);
    }

    /** word wrap: the lines of text that fit width in font; a '\n' always breaks */
    public static String[] wrap(String text, Object font[], int width)
    {
        Vector lines = new Vector();
        int start = 0;
        while(start <= text.length())
        {
            int end = text.indexOf('\n', start);
            if(end == -1)
                end = text.length();
            String paragraph = text.substring(start, end);
            do
            {
                int cut = paragraph.length();
                while(cut > 1 && DCAnswer.textWidth(font, paragraph.substring(0, cut)) > width)
                {
                    int space = paragraph.lastIndexOf(' ', cut - 1);
                    cut = space > 0 ? space : cut - 1;
                }
                lines.addElement(paragraph.substring(0, cut));
                paragraph = paragraph.substring(cut).trim();
            }
            while(paragraph.length() > 0);
            start = end + 1;
        }
        String result[] = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /** layout 0 centres the items in the height, layout 1 starts them at the top; align 0 left, 1 centre, 2 right */
    public void setup(int layout, int count, int align)
    {
        this.layout = layout;
        this.align = align;
        kinds = new int[count];
        texts = new String[count];
        icons = new Animation[count];
        optionIcons = new Animation[count];
        actions = new int[count];
        options = new String[count][];
        values = new int[count];
        for(int idx = 0; idx < count; idx++)
            kinds[idx] = NONE;
    }

    /** the menu type: 4 and 5 are dialogs, boxed and sized to their content */
    public void setType(int type)
    {
        this.type = type;
    }

    public int getType()
    {
        return type;
    }

    public void setTitle(String text, Image image, int align)
    {
        title = text;
        titleImage = image;
        titleAnim = null;
        titleAlign = align;
    }

    public void setTitle(String text, Animation anim, int align)
    {
        title = text;
        titleImage = null;
        titleAnim = anim;
        titleAlign = align;
    }

    /** the soft key id on side 0 (left) or 1 (right); -1 for none */
    public void setSoftKey(int id, int side)
    {
        softKeys[side] = id;
    }

    /** an entry (type 0) or a text block (type 1); choosing an entry gives its action, -1 none */
    public void addItem(int item, int type, String text, int action)
    {
        addItem(item, type, text, null, action);
    }

    public void addItem(int item, int type, String text, Animation icon, int action)
    {
        kinds[item] = type;
        texts[item] = text;
        icons[item] = icon;
        actions[item] = action;
    }

    /** a choice; changing its option gives its action */
    public void addChoice(int item, String text, String choices[], int action)
    {
        addChoice(item, text, null, choices, null, action);
    }

    public void addChoice(int item, String text, Animation icon, String choices[], Animation optionIcon, int action)
    {
        addItem(item, CHOICE, text, icon, action);
        options[item] = choices;
        optionIcons[item] = optionIcon;
    }

    /** the fonts of this menu: highlight, text and title; null keeps the default */
    public void setFonts(Object highlight[], Object text[], Object titleFont[])
    {
        highlightFont = highlight;
        textFont = text;
        this.titleFont = titleFont;
    }

    public void setBounds(int x, int y, int width, int height)
    {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /** the width the content wants, at most maxWidth */
    public int getPreferredWidth(int maxWidth)
    {
        int wanted = title == null ? 0 : DCAnswer.textWidth(font(titleFont, defaultTitle), title);
        for(int item = 0; item < kinds.length; item++)
            if(kinds[item] != NONE)
                wanted = Math.max(wanted, DCAnswer.textWidth(font(highlightFont, defaultHighlight), lineOf(item)) + 2 * cursorWidth());
        return Math.min(maxWidth, wanted + 4 * GAP);
    }

    /** the height the content wants at this width, at most maxHeight; a dialog keeps it */
    public int getPreferredHeight(int width, int maxHeight)
    {
        this.width = width;
        // room for one line in the highlight font, as when an entry has focus
        int focusLine = focus != -1 ? 0 : Math.max(0, DCAnswer.fontHeight(font(highlightFont, defaultHighlight)) - DCAnswer.fontHeight(font(textFont, defaultText)));
        dialogHeight = Math.min(maxHeight, titleHeight() + contentHeight() + focusLine + GAP);
        return dialogHeight;
    }

    /** focuses the item, or the next one that can take focus */
    public void setFocus(int item)
    {
        focus = -1;
        for(int idx = 0; idx < kinds.length; idx++)
        {
            int candidate = (Math.max(item, 0) + idx) % kinds.length;
            if(focusable(candidate))
            {
                focus = candidate;
                break;
            }
        }
        scroll = 0;
        showFocus();
    }

    /** activates the menu: its soft keys go on the bar, and the first item that can takes focus */
    public void activate()
    {
        event = null;
        if(focus == -1)
            setFocus(0);
        Platform.clearSoftKeys();
        for(int side = 0; side < 2; side++)
            if(softKeys[side] != -1)
                Platform.setSoftKey(softKeys[side], side);
    }

    public void keyEvent(int key, int type)
    {
        // the same test as DCAnswer's: fire, or a soft key on the left, confirms
        boolean confirm = type == 0 && Platform.translateKey(key) == Canvas.KEY_NUM5 || type == 3 && Platform.getSoftKeySide(key) == 0;
        if(confirm && focus != -1)
        {
            if(kinds[focus] == CHOICE)
                change(1);
            else
            if(actions[focus] != -1)
                event = new int[] {1, actions[focus]};
            return;
        }
        if(type == 3)
        {
            event = new int[] {0, key};
            return;
        }
        if(type != 0)
            return;
        switch(Platform.translateKey(key))
        {
        case Canvas.KEY_NUM2:
            move(-1);
            break;

        case Canvas.KEY_NUM8:
            move(1);
            break;

        case Canvas.KEY_NUM4:
            change(-1);
            break;

        case Canvas.KEY_NUM6:
            change(1);
            break;
        }
    }

    /** update: null, {0, soft key id} or {1, action of the chosen item} */
    public int[] update(int delta)
    {
        if(titleAnim != null)
            titleAnim.update(delta);
        if(cursorLeft != null)
            cursorLeft.update(delta);
        if(cursorRight != null)
            cursorRight.update(delta);
        for(int item = 0; item < icons.length; item++)
        {
            if(icons[item] != null)
                icons[item].update(delta);
            if(optionIcons[item] != null)
                optionIcons[item].update(delta);
        }
        int result[] = event;
        event = null;
        return result;
    }

    public void paint(Graphics graphics)
    {
        int top = y;
        int boxHeight = height;
        if(type == 4 || type == 5)
        {
            boxHeight = Math.min(height, dialogHeight);
            top = y + (height - boxHeight) / 2;
            graphics.setColor(16777215);
            graphics.fillRect(x, top, width - 1, boxHeight - 1);
            graphics.setColor(0);
            graphics.drawRect(x, top, width - 1, boxHeight - 1);
        }
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int titleHeight = titleHeight();
        if(titleImage != null)
            graphics.drawImage(titleImage, alignedX(titleAlign, 0), top + GAP, anchor(titleAlign) | Graphics.TOP);
        else
        if(titleAnim != null)
            titleAnim.paint(graphics, x + GAP, top + GAP);
        else
        if(title != null)
            DCAnswer.drawText(font(titleFont, defaultTitle), graphics, title, alignedX(titleAlign, 0), top + GAP, anchor(titleAlign) | Graphics.TOP);
        int areaTop = top + titleHeight;
        int areaHeight = boxHeight - titleHeight;
        graphics.clipRect(x, areaTop, width, areaHeight);
        int lineY = areaTop - scroll;
        if(layout == 0 && contentHeight() < areaHeight)
            lineY += (areaHeight - contentHeight()) / 2;
        int cursor = cursorWidth();
        for(int item = 0; item < kinds.length; item++)
        {
            if(kinds[item] == NONE)
                continue;
            Object font[] = item == focus ? font(highlightFont, defaultHighlight) : font(textFont, defaultText);
            String lines[] = linesOf(item);
            for(int line = 0; line < lines.length; line++)
            {
                int textX = alignedX(align, kinds[item] == TEXT ? 0 : cursor);
                DCAnswer.drawText(font, graphics, lines[line], textX, lineY, anchor(align) | Graphics.TOP);
                if(item == focus && line == 0)
                {
                    int textWidth = DCAnswer.textWidth(font, lines[line]);
                    int left = align == 1 ? textX - textWidth / 2 : align == 2 ? textX - textWidth : textX;
                    if(cursorLeft != null)
                        cursorLeft.paint(graphics, left - cursor, lineY);
                    if(cursorRight != null)
                        cursorRight.paint(graphics, left + textWidth + GAP, lineY);
                }
                if(line == 0 && icons[item] != null)
                    icons[item].paint(graphics, x + GAP, lineY);
                if(line == 0 && optionIcons[item] != null)
                    optionIcons[item].paint(graphics, x + width - GAP - cursor, lineY);
                lineY += DCAnswer.fontHeight(font);
            }
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public int getFocus()
    {
        return focus;
    }

    /** the chosen option of a choice */
    public int getValue(int item)
    {
        return values[item];
    }

    public void setValue(int item, int option)
    {
        values[item] = option;
    }

    /** replaces the text of the first item */
    public void setItemText(String text)
    {
        texts[0] = text;
    }

    private static Object[] font(Object own[], Object fallback[])
    {
        return own != null ? own : fallback;
    }

    private boolean focusable(int item)
    {
        return kinds[item] == CHOICE || kinds[item] == ENTRY && actions[item] != -1;
    }

    private String lineOf(int item)
    {
        if(kinds[item] == CHOICE)
            return texts[item] + " < " + options[item][values[item]] + " >";
        return texts[item] == null ? "" : texts[item];
    }

    private String[] linesOf(int item)
    {
        if(kinds[item] == TEXT)
            return wrap(lineOf(item), font(textFont, defaultText), width - 2 * GAP);
        return new String[] {lineOf(item)};
    }

    private int lineHeight(int item)
    {
        return DCAnswer.fontHeight(item == focus ? font(highlightFont, defaultHighlight) : font(textFont, defaultText));
    }

    private int itemTop(int item)
    {
        int top = 0;
        for(int idx = 0; idx < item; idx++)
            if(kinds[idx] != NONE)
                top += linesOf(idx).length * lineHeight(idx);
        return top;
    }

    private int contentHeight()
    {
        return itemTop(kinds.length);
    }

    private int titleHeight()
    {
        if(titleImage != null)
            return titleImage.getHeight() + 2 * GAP;
        if(title == null && titleAnim == null)
            return 0;
        return DCAnswer.fontHeight(font(titleFont, defaultTitle)) + 2 * GAP;
    }

    private int areaHeight()
    {
        int boxHeight = type == 4 || type == 5 ? Math.min(height, dialogHeight) : height;
        return boxHeight - titleHeight();
    }

    private int cursorWidth()
    {
        return cursorLeft == null ? 0 : 6;
    }

    private int alignedX(int align, int inset)
    {
        if(align == 1)
            return x + width / 2;
        if(align == 2)
            return x + width - GAP - inset;
        return x + GAP + inset;
    }

    private static int anchor(int align)
    {
        return align == 1 ? Graphics.HCENTER : align == 2 ? Graphics.RIGHT : Graphics.LEFT;
    }

    /** up and down: to the next item that takes focus in view, else scroll a line */
    private void move(int step)
    {
        int line = DCAnswer.fontHeight(font(textFont, defaultText));
        for(int item = focus + step; focus != -1 && item >= 0 && item < kinds.length; item += step)
            if(focusable(item))
            {
                int itemTop = itemTop(item);
                if(itemTop - scroll > -line && itemTop + lineHeight(item) - scroll < areaHeight() + line)
                {
                    focus = item;
                    showFocus();
                    return;
                }
                break;
            }
        int maxScroll = Math.max(0, contentHeight() - areaHeight());
        scroll = Math.max(0, Math.min(maxScroll, scroll + step * line));
    }

    private void showFocus()
    {
        if(focus == -1 || height == 0)
            return;
        int top = itemTop(focus);
        int bottom = top + linesOf(focus).length * lineHeight(focus);
        if(top < scroll)
            scroll = top;
        else
        if(bottom > scroll + areaHeight())
            scroll = bottom - areaHeight();
    }

    /** left and right on a focused choice change its option and give its action */
    private void change(int step)
    {
        if(focus == -1 || kinds[focus] != CHOICE)
            return;
        int count = options[focus].length;
        values[focus] = (values[focus] + step + count) % count;
        if(actions[focus] != -1)
            event = new int[] {1, actions[focus]};
    }
}
