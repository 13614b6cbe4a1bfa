/**
 * Objects that can join a shared list, walked newest first by updateAll.
 */
public abstract class Updatable {

    /**
        Head of the registered list.
    **/
    public static Updatable head;

    /**
        The object registered before this one.
    **/
    private Updatable next;


    public Updatable()
    {
    }


    public void onReset()
    {
    }

    public void play()
    {
    }

    public void setLoopCount(int loopCount)
    {
    }

    /**
        Calls onReset by default.
    **/
    public void update()
    {
        onReset();
    }


    public static final void register(Updatable newest)
    {
        // New entries go at the head, so the last one added is updated first.
        newest.next = head;
        head = newest;
    }


    public static final void updateAll()
    {
        Updatable temp = head;
        while (temp != null)
        {
            temp.update();
            temp = temp.next;
        }
    }
}
