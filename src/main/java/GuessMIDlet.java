import javax.microedition.midlet.MIDlet;

/** The MIDlet: creates the game on the engine, shows it and starts the loop. */
public class GuessMIDlet extends MIDlet
{

    protected void startApp()
    {
        if(b.a_6 == null)
            new DCAnswer().a(this);
    }

    protected void pauseApp()
    {
        b.a_6.b(1);
    }

    protected void destroyApp(boolean unconditional) { }
}
