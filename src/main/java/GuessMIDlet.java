import javax.microedition.midlet.MIDlet;

/** The MIDlet: creates the game on the engine, shows it and starts the loop. */
public class GuessMIDlet extends MIDlet
{

    protected void startApp()
    {
        if(Engine.instance == null)
            new DCAnswer().start(this);
    }

    protected void pauseApp()
    {
        Engine.instance.systemEvent(1);
    }

    protected void destroyApp(boolean unconditional) { }
}
