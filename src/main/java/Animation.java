import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Animations and images. A frame is a short[]: how long it shows in milliseconds, then one
 * (slot, x, y) triple per image, the slot naming an entry of Platform's image slot table. The
 * frames come from the frame table, resource 262146: a short count, then for each frame its int id, a
 * short length and that many shorts.
 */
public class Animation
{

    private static Hashtable frameTable = new Hashtable();

    private short frames[][];

    private boolean loop;

    private int frame;

    private int time;

    public Animation(short frames[][], boolean loop)
    {
        this.frames = frames;
        this.loop = loop;
    }

    /** reads the frame table */
    public static void loadFrames()
    {
        DataInputStream in = Platform.openStream(262146);
        if(in == null)
            return;
        try
        {
            for(int count = in.readShort(); count > 0; count--)
            {
                Integer id = new Integer(in.readInt());
                short frame[] = new short[in.readShort()];
                for(int idx = 0; idx < frame.length; idx++)
                    frame[idx] = in.readShort();
                frameTable.put(id, frame);
            }
            in.close();
        }
        catch(IOException ex) { }
    }

    /** the frame data of each id, null for an id the table lacks */
    public static short[][] getFrames(int ids[])
    {
        short frames[][] = new short[ids.length][];
        for(int idx = 0; idx < ids.length; idx++)
            frames[idx] = (short[])frameTable.get(new Integer(ids[idx]));
        return frames;
    }

    /**
     * The image of the slot-table entry with this id, null when there is none. The game asks for
     * frame 0 of 1, the whole image.
     */
    public static Image getImage(int id, int frame, int frameCount)
    {
        for(int slot = 0; slot < Platform.slotIds.length; slot++)
            if(Platform.slotImages[slot] != null && Platform.slotIds[slot] == id)
                return Platform.slotImages[slot];
        return null;
    }

    /** advances the animation by delta milliseconds; one that does not loop stops on its last frame */
    public void update(int delta)
    {
        time += delta;
        while(frames[frame] != null && frames[frame][0] > 0 && time >= frames[frame][0])
        {
            if(frame + 1 == frames.length && !loop)
            {
                time = 0;
                return;
            }
            time -= frames[frame][0];
            frame = (frame + 1) % frames.length;
        }
    }

    /** draws the current frame at x, y; each image is drawn with its slot's flags as the anchor */
    public void paint(Graphics graphics, int x, int y)
    {
        short parts[] = frames[frame];
        if(parts == null)
            return;
        for(int idx = 1; idx + 2 < parts.length; idx += 3)
        {
            Image image = Platform.slotImages[parts[idx] & 0xff];
            int anchor = Platform.slotFlags[parts[idx] & 0xff];
            if(image != null)
                graphics.drawImage(image, x + parts[idx + 1], y + parts[idx + 2], anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
        }
    }
}
