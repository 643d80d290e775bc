/*
 * STAND-IN, not the real thing: the optional operator service that the game uses when the MIDlet
 * setting 10 (property "Setting-10") is set. What the real service is cannot be known here; this
 * plain stand-in only lets the game's own code run through it. Its label is the setting's value,
 * its screen is the animation in field a (blank placeholder art, frame 262165). On its screen
 * (mode 4, opened by screen 34) fire confirms and any other key declines; either ends it with
 * state 4. On its other screens (32, 33) it hands back after two seconds, and a key other than
 * fire raises the engine's back event 5.
 */
public class e
{

    /** its screen, drawn by the game on screens 32-34 */
    public a a;

    /** its state 4 was reached by a confirmation */
    public boolean b_3;

    /** closed by the back event */
    public boolean c_3;

    private String label;

    private int mode;

    private int state;

    private int time;

    public e(String label)
    {
        this.label = label;
        a = new a(a.a(new int[] {262165}), true);
    }

    public String a()
    {
        return label;
    }

    /** mode 4 opens its screen; every mode answers whether the user has confirmed */
    public boolean a(int mode)
    {
        this.mode = mode;
        if(mode == 4)
        {
            state = 0;
            c_3 = false;
        }
        return b_3;
    }

    /** update: its state in mode 4, else 1 once two seconds have passed; a result other than 0 hands back */
    public int a_3(int delta)
    {
        a.a(delta);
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

    public void a(int key, int type)
    {
        if(type != 0)
            return;
        if(c.a_6(key) == 53)
        {
            b_3 = true;
            state = 4;
        } else
        if(mode == 4)
        {
            state = 4;
        } else
        {
            c_3 = true;
            b.a_6.b(5);
        }
    }
}
