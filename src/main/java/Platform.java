import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Platform services, all static: resources by id, texts, the record store, sound, keys, the
 * soft-key bar, the image slot table and the MIDlet's settings.
 *
 * A resource with id n is the jar entry "/r/n"; sounds are MIDI files. Texts are the lines "id=text" of "/texts.txt"
 * (UTF-8, "\n" stands for a line break).
 */
public class Platform
{

    /** the running MIDlet, set when the engine starts */
    public static MIDlet midlet;

    /** the image slot table that load step 1 fills, indexed by slot: entry id, image, flags */
    public static int slotIds[] = new int[256];

    public static Image slotImages[] = new Image[256];

    public static byte slotFlags[] = new byte[256];

    /** key codes of the left and right soft keys (MicroEmulator's default device) */
    private static final int SOFT_KEYS[] = {-6, -7};

    /** the command on the left and on the right soft key, -1 for none */
    private static int barCommands[] = {-1, -1};

    private static Hashtable texts;

    private static Hashtable players = new Hashtable();

    private static int musicId = -1;

    private static int musicLevel = 3;

    public static byte[] loadData(int id)
    {
        InputStream in = Platform.class.getResourceAsStream("/r/" + id);
        if(in == null)
            return null;
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte buffer[] = new byte[1024];
            for(int count; (count = in.read(buffer)) > 0;)
                out.write(buffer, 0, count);
            in.close();
            return out.toByteArray();
        }
        catch(IOException ex)
        {
            return null;
        }
    }

    public static DataInputStream openStream(int id)
    {
        byte data[] = loadData(id);
        return data == null ? null : new DataInputStream(new ByteArrayInputStream(data));
    }

    public static Image loadImage(int id)
    {
        byte data[] = loadData(id);
        return data == null ? null : Image.createImage(data, 0, data.length);
    }

    /** the text with this id, or null when there is none */
    public static String getText(int id)
    {
        if(texts == null)
        {
            texts = new Hashtable();
            try
            {
                InputStreamReader in = new InputStreamReader(Platform.class.getResourceAsStream("/texts.txt"), "UTF-8");
                StringBuffer line = new StringBuffer();
                for(int ch = in.read(); ch != -1; ch = in.read())
                {
                    if(ch != '\n')
                    {
                        line.append((char)ch);
                        continue;
                    }
                    addText(line.toString());
                    line.setLength(0);
                }
                addText(line.toString());
                in.close();
            }
            catch(IOException ex) { }
        }
        return (String)texts.get(new Integer(id));
    }

    private static void addText(String line)
    {
        int equals = line.indexOf('=');
        if(equals <= 0 || line.charAt(0) == '#')
            return;
        StringBuffer text = new StringBuffer(line.substring(equals + 1));
        for(int idx = text.length() - 2; idx >= 0; idx--)
            if(text.charAt(idx) == '\\' && text.charAt(idx + 1) == 'n')
            {
                text.deleteCharAt(idx + 1);
                text.setCharAt(idx, '\n');
            }
        texts.put(new Integer(Integer.parseInt(line.substring(0, equals).trim())), text.toString());
    }

    /** puts args[n] in place of each "{n}" of the format */
    public static String format(String format, String args[])
    {
        StringBuffer text = new StringBuffer(format);
        for(int idx = 0; idx < args.length; idx++)
        {
            String mark = "{" + idx + "}";
            for(int at = text.toString().indexOf(mark); at != -1; at = text.toString().indexOf(mark, at + args[idx].length()))
            {
                text.delete(at, at + mark.length());
                text.insert(at, args[idx]);
            }
        }
        return text.toString();
    }

    /** the first record of the store, or null when there is none */
    public static byte[] loadRecord(String store)
    {
        try
        {
            RecordStore records = RecordStore.openRecordStore(store, false);
            byte data[] = records.getNumRecords() > 0 ? records.getRecord(1) : null;
            records.closeRecordStore();
            return data;
        }
        catch(Exception ex)
        {
            return null;
        }
    }

    /** writes data as record number index + 1 of the store; errors are dropped */
    public static void saveRecord(String store, byte data[], int index)
    {
        try
        {
            RecordStore records = RecordStore.openRecordStore(store, true);
            while(records.getNumRecords() <= index)
                records.addRecord(new byte[0], 0, 0);
            records.setRecord(index + 1, data, 0, data.length);
            records.closeRecordStore();
        }
        catch(Exception ex) { }
    }

    /** an entry of the image slot table */
    public static void setSlot(byte slot, int id, Image image, byte flags)
    {
        slotIds[slot & 0xff] = id;
        slotImages[slot & 0xff] = image;
        slotFlags[slot & 0xff] = flags;
    }

    /** loads the sound with this id; -1, a missing sound or a device that cannot play does nothing */
    public static void loadSound(int id)
    {
        if(id == -1 || players.get(new Integer(id)) != null)
            return;
        byte data[] = loadData(id);
        if(data == null)
            return;
        try
        {
            Player player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/midi");
            player.realize();
            players.put(new Integer(id), player);
        }
        catch(Throwable ex) { }
    }

    /** releases the sound with this id */
    public static void releaseSound(int id)
    {
        Player player = (Player)players.remove(new Integer(id));
        if(player != null)
            player.close();
        if(id == musicId)
            musicId = -1;
    }

    /** plays the sound id as music, looping when loop is 1; music level 0 keeps it silent */
    public static void playMusic(int id, int loop)
    {
        if(id == -1)
            return;
        stopMusic();
        loadSound(id);
        Player player = (Player)players.get(new Integer(id));
        if(player == null || musicLevel == 0)
            return;
        musicId = id;
        try
        {
            player.setLoopCount(loop == 1 ? -1 : 1);
            setLevel(player, musicLevel);
            player.start();
        }
        catch(Throwable ex) { }
    }

    /** stops the music */
    public static void stopMusic()
    {
        Player player = (Player)players.get(new Integer(musicId));
        musicId = -1;
        if(player != null)
            stop(player);
    }

    /** stops the sounds other than the music */
    public static void stopSounds()
    {
        for(Enumeration keys = players.keys(); keys.hasMoreElements();)
        {
            Integer id = (Integer)keys.nextElement();
            if(id.intValue() != musicId)
                stop((Player)players.get(id));
        }
    }

    private static void stop(Player player)
    {
        try
        {
            player.stop();
            player.setMediaTime(0);
        }
        catch(Throwable ex) { }
    }

    /** the music level, 0 (silent) to 3 */
    public static void setMusicVolume(int level)
    {
        musicLevel = level;
        if(level == 0)
            stopMusic();
        else
        if(musicId != -1)
            setLevel((Player)players.get(new Integer(musicId)), level);
    }

    /** the level of the other sounds, 0 (silent) to 3 */
    public static void setSoundVolume(int level)
    {
        if(level == 0)
            stopSounds();
    }

    private static void setLevel(Player player, int level)
    {
        VolumeControl volume = (VolumeControl)player.getControl("VolumeControl");
        if(volume != null)
            volume.setLevel(level * 100 / 3);
    }

    /**
     * The canonical key: digits stay, and the game actions up, down, left, right and fire become
     * the digits 2, 8, 4, 6 and 5 (50, 56, 52, 54 and 53). Other keys stay as they are.
     */
    public static int translateKey(int key)
    {
        if(key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9)
            return key;
        int action;
        try
        {
            action = Engine.instance.getGameAction(key);
        }
        catch(IllegalArgumentException ex)
        {
            return key;
        }
        switch(action)
        {
        case Canvas.UP:
            return Canvas.KEY_NUM2;

        case Canvas.DOWN:
            return Canvas.KEY_NUM8;

        case Canvas.LEFT:
            return Canvas.KEY_NUM4;

        case Canvas.RIGHT:
            return Canvas.KEY_NUM6;

        case Canvas.FIRE:
            return Canvas.KEY_NUM5;
        }
        return key;
    }

    /** the side (0 left, 1 right) of the soft key that shows command id, -1 when it is not on the bar */
    public static int getSoftKeySide(int id)
    {
        for(int side = 0; side < 2; side++)
            if(barCommands[side] == id)
                return side;
        return -1;
    }

    /** the command on the soft key with this key code, -1 for none */
    public static int getSoftKeyCommand(int keyCode)
    {
        for(int side = 0; side < 2; side++)
            if(SOFT_KEYS[side] == keyCode)
                return barCommands[side];
        return -1;
    }

    /** clears the soft-key bar */
    public static void clearSoftKeys()
    {
        barCommands[0] = -1;
        barCommands[1] = -1;
    }

    /** puts command id on the soft key of this side, or on the other one when that is taken */
    public static void setSoftKey(int id, int side)
    {
        if(barCommands[side] != -1)
            side = 1 - side;
        barCommands[side] = id;
    }

    /** height of the soft-key bar */
    public static int getSoftKeyHeight()
    {
        return barFont().getHeight() + 2;
    }

    private static Font barFont()
    {
        return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    }

    /** draws the soft-key bar at the bottom of the screen, each command with its label text */
    public static void drawSoftKeys(Graphics graphics)
    {
        if(barCommands[0] == -1 && barCommands[1] == -1)
            return;
        int height = getSoftKeyHeight();
        int top = 128 - height;
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(0);
        graphics.fillRect(0, top, 128, height);
        graphics.setColor(16777215);
        graphics.setFont(barFont());
        if(barCommands[0] != -1)
            graphics.drawString(getText(barCommands[0]), 2, top + 1, Graphics.TOP | Graphics.LEFT);
        if(barCommands[1] != -1)
            graphics.drawString(getText(barCommands[1]), 126, top + 1, Graphics.TOP | Graphics.RIGHT);
    }

    /** a setting of the MIDlet: its property "Setting-n", or null */
    public static Object getSetting(int n)
    {
        return midlet == null ? null : midlet.getAppProperty("Setting-" + n);
    }

    /** the optional service; its label is the value of setting 10 */
    public static OperatorService getService()
    {
        return new OperatorService((String)getSetting(10));
    }
}
