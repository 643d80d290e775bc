import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The engine: a full-screen canvas that runs the game loop. A loop thread calls the update hook
 * a(int) with the milliseconds since the last call and repaints; painting goes through a(Graphics)
 * with the soft-key bar drawn below it. Keys reach a(int key, int type) as type 0 (pressed) and
 * type 1 (released); a soft key that has a command on the bar arrives as type 3 with the command's
 * id. Hiding the canvas raises event 0 and pausing the MIDlet event 1 through b(int).
 */
public abstract class b extends Canvas implements Runnable
{

    /** the running engine */
    public static b a_6;

    /** keep alive: the game sets it while it is busy; the loop reads and clears it each frame */
    public static boolean c_2;

    /** exit requested: the loop then ends the MIDlet */
    public boolean a_5;

    /** milliseconds a frame should take at least */
    private static final int FRAME_TIME = 40;

    public abstract void a(int delta);

    public abstract void a(Graphics graphics);

    public abstract void a(int key, int type);

    public abstract void b(int event);

    public abstract d a();

    /** shows the engine on the MIDlet's display and starts the loop */
    public final void a(MIDlet midlet)
    {
        a_6 = this;
        c.a_2 = midlet;
        setFullScreenMode(true);
        Display.getDisplay(midlet).setCurrent(this);
        new Thread(this).start();
    }

    public void run()
    {
        long last = System.currentTimeMillis();
        while(!a_5)
        {
            long now = System.currentTimeMillis();
            synchronized(this)
            {
                a((int)(now - last));
            }
            last = now;
            if(c_2)
            {
                // a busy game keeps the backlight on
                c_2 = false;
                Display.getDisplay(c.a_2).flashBacklight(1000);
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
        c.g();
        c.f();
        c.a_2.notifyDestroyed();
    }

    protected final synchronized void paint(Graphics graphics)
    {
        a(graphics);
        c.a(graphics);
    }

    protected final synchronized void keyPressed(int keyCode)
    {
        int command = c.e(keyCode);
        if(command != -1)
            a(command, 3);
        else
            a(keyCode, 0);
    }

    protected final synchronized void keyReleased(int keyCode)
    {
        a(keyCode, 1);
    }

    protected final synchronized void hideNotify()
    {
        b(0);
    }
}
