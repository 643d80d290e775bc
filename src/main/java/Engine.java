import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The engine: a full-screen canvas that runs the game loop. A loop thread calls the update hook
 * update(int) with the milliseconds since the last call and repaints; painting goes through
 * draw(Graphics) with the soft-key bar drawn below it. Keys reach keyEvent(int key, int type) as
 * type 0 (pressed) and type 1 (released); a soft key that has a command on the bar arrives as
 * type 3 with the command's id. Hiding the canvas raises event 0 and pausing the MIDlet event 1
 * through systemEvent(int).
 */
public abstract class Engine extends Canvas implements Runnable
{

    /** the running engine */
    public static Engine instance;

    /** keep alive: the game sets it while it is busy; the loop reads and clears it each frame */
    public static boolean keepAlive;

    /** exit requested: the loop then ends the MIDlet */
    public boolean exitRequested;

    /** milliseconds a frame should take at least */
    private static final int FRAME_TIME = 40;

    public abstract void update(int delta);

    public abstract void draw(Graphics graphics);

    public abstract void keyEvent(int key, int type);

    public abstract void systemEvent(int event);

    public abstract Menu createMenu();

    /** shows the engine on the MIDlet's display and starts the loop */
    public final void start(MIDlet midlet)
    {
        instance = this;
        Platform.midlet = midlet;
        setFullScreenMode(true);
        Display.getDisplay(midlet).setCurrent(this);
        new Thread(this).start();
    }

    public void run()
    {
        long last = System.currentTimeMillis();
        while(!exitRequested)
        {
            long now = System.currentTimeMillis();
            synchronized(this)
            {
                update((int)(now - last));
            }
            last = now;
            if(keepAlive)
            {
                // a busy game keeps the backlight on
                keepAlive = false;
                Display.getDisplay(Platform.midlet).flashBacklight(1000);
            }
            repaint();
            serviceRepaints();
            long wait = FRAME_TIME - (System.currentTimeMillis() - now);
            try
            {
                Thread.sleep(wait > 0 ? wait : 1);
            }
            catch(InterruptedException ex) { }
        }
        Platform.stopMusic();
        Platform.stopSounds();
        Platform.midlet.notifyDestroyed();
    }

    protected final synchronized void paint(Graphics graphics)
    {
        draw(graphics);
        Platform.drawSoftKeys(graphics);
    }

    protected final synchronized void keyPressed(int keyCode)
    {
        int command = Platform.getSoftKeyCommand(keyCode);
        if(command != -1)
            keyEvent(command, 3);
        else
            keyEvent(keyCode, 0);
    }

    protected final synchronized void keyReleased(int keyCode)
    {
        keyEvent(keyCode, 1);
    }

    protected final synchronized void hideNotify()
    {
        systemEvent(0);
    }
}
