import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Runs the game as the engine does, without a window: MicroEmulator's device with no display,
 * the game's frames at 40 ms, paints into a 128x128 image, keys through the canvas's own key
 * handlers (so soft keys go through the bar), and the game's private state read back.
 */
public class GameDriver
{
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    private static Emulator emulator;

    private static MemoryRecordStoreManager records;

    public final DCAnswer game;

    public final Image screen = Image.createImage(128, 128);

    /** the device set up once; each call starts a fresh game, with the service when a label is given */
    public static GameDriver start(String serviceLabel)
    {
        if(emulator == null)
        {
            emulator = new Emulator();
            records = new MemoryRecordStoreManager();
            emulator.setRecordStoreManager(records);
            emulator.initParams(new ArrayList(Arrays.asList(new String[] {"--resizableDevice", "128", "128"})),
                new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
            Platform.midlet = new MIDlet()
            {
                protected void startApp() { }

                protected void pauseApp() { }

                protected void destroyApp(boolean unconditional) { }
            };
            MIDletBridge.setCurrentMIDlet(Platform.midlet);
        }
        emulator.setting("Setting-10", serviceLabel);
        return new GameDriver();
    }

    /** forgets every saved record */
    public static void clearRecords()
    {
        if(records != null)
            records.deleteStores();
    }

    private GameDriver()
    {
        game = new DCAnswer();
        Engine.instance = game;
        Platform.clearSoftKeys();
    }

    /** runs frames until the screen is shown and no load is under way, at most ten seconds of game time */
    public GameDriver until(int screen)
    {
        for(int frame = 0; frame < 250 && (screen() != screen || (Boolean)field("loading") || field("nextScreen").equals(-1) == false); frame++)
            frame(40);
        if(screen() != screen)
            throw new AssertionError("screen " + screen() + " instead of " + screen);
        return this;
    }

    public void frame(int delta)
    {
        game.update(delta);
        paint();
    }

    public void frames(int count)
    {
        for(int idx = 0; idx < count; idx++)
            frame(40);
    }

    public Graphics paint()
    {
        Graphics graphics = screen.getGraphics();
        game.paint(graphics);
        return graphics;
    }

    /** presses and releases a key, then runs one frame */
    public GameDriver press(int keyCode)
    {
        game.keyPressed(keyCode);
        game.keyReleased(keyCode);
        frame(40);
        return this;
    }

    /** the game's mode: 0 asking, 2 intro, 3 and 7 ended, 6 thinking */
    public int mode()
    {
        return ((int[])state()[3])[3];
    }

    /** runs frames until the game screen takes keys again */
    public GameDriver ready()
    {
        int counters[] = (int[])state()[3];
        for(int frame = 0; frame < 250 && (counters[3] == 6 || counters[4] != -1 || counters[10] > 0 || ((boolean[])state()[1])[7]); frame++)
            frame(40);
        return this;
    }

    public int screen()
    {
        return ((Integer)field("currentScreen")).intValue();
    }

    public Object[] state()
    {
        return (Object[])field("state");
    }

    public Object[] board()
    {
        return (Object[])state()[2];
    }

    /** the header text of the game, or its text box */
    public String gameText()
    {
        return (String)state()[10];
    }

    public Menu menu()
    {
        return (Menu)field("currentMenu");
    }

    public int pixel(int x, int y)
    {
        int rgb[] = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    public Object field(String name)
    {
        return field(game, name);
    }

    /** a private field of the game or of a menu */
    public static Object field(Object owner, String name)
    {
        try
        {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        }
        catch(Exception ex)
        {
            throw new RuntimeException(ex);
        }
    }

    /** MicroEmulator's launcher core with a way to set the MIDlet's properties */
    private static class Emulator extends Common
    {
        Emulator()
        {
            super(new EmulatorContext()
            {
                private final DisplayComponent displayComponent = new NoUiDisplayComponent();

                private final InputMethod inputMethod = new J2SEInputMethod();

                private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);

                private final FontManager fontManager = new J2SEFontManager();

                public DisplayComponent getDisplayComponent() { return displayComponent; }

                public InputMethod getDeviceInputMethod() { return inputMethod; }

                public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }

                public FontManager getDeviceFontManager() { return fontManager; }

                public InputStream getResourceAsStream(String name) { return GameDriver.class.getResourceAsStream(name); }

                public boolean platformRequest(String url) { return false; }
            });
        }

        void setting(String name, String value)
        {
            if(value == null)
                jad.getMainAttributes().remove(new java.util.jar.Attributes.Name(name));
            else
                jad.getMainAttributes().putValue(name, value);
        }
    }
}
