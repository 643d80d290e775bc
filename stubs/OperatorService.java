/*
 * STAND-IN, not the real thing: the optional operator service that the game uses when the MIDlet
 * setting 10 (property "Setting-10") is set. What the real service is cannot be known here; this
 * plain stand-in only lets the game's own code run through it. Its label is the setting's value,
 * its screen is the animation in field animation (blank placeholder art, frame 262165). On its
 * screen (mode 4, opened by screen 34) fire confirms and any other key declines; either ends it with
 * state 4. On its other screens (32, 33) it hands back after two seconds, and a key other than
 * fire raises the engine's back event 5.
 */
import javax.microedition.lcdui.Canvas;

public class OperatorService
{

    /** its screen, drawn by the game on screens 32-34 */
    public Animation animation;

    /** its state 4 was reached by a confirmation */
    public boolean confirmed;

    /** closed by the back event */
    public boolean closed;

    private String label;

    private int mode;

    private int state;

    private int time;

    public OperatorService(String label)
    {
        this.label = label;
        animation = new Animation(Animation.getFrames(new int[] {262165}), true);
    }

    public String getLabel()
    {
        return label;
    }

    /** mode 4 opens its screen; every mode answers whether the user has confirmed */
    public boolean request(int mode)
    {
        this.mode = mode;
        if(mode == 4)
        {
            state = 0;
            closed = false;
        }
        return confirmed;
    }

    /** update: its state in mode 4, else 1 once two seconds have passed; a result other than 0 hands back */
    public int update(int delta)
    {
        animation.update(delta);
        time += delta;
        int result = mode == 4 ? state : time >= 2000 ? 1 : 0;
        if(result != 0)
        {
            mode = 0;
            state = 0;
            time = 0;
        }
        return result;
    }

    public void keyEvent(int key, int type)
    {
        if(type != 0)
            return;
        if(Platform.translateKey(key) == Canvas.KEY_NUM5)
        {
            confirmed = true;
            state = 4;
        } else
        if(mode == 4)
        {
            state = 4;
        } else
        {
            closed = true;
            Engine.instance.systemEvent(5);
        }
    }
}
