public class Animation implements Loadable
{

    public SpriteGroup[] groups;


    public Animation()
    {
    }


    public Loadable load(DataReader stream, int size, Loadable previous)
    {
        Animation animation = new Animation();
        animation.read(stream);
        return animation;
    }


    public void read(DataReader stream)
    {
        int len;
        // The group count is read as an unsigned byte, 0 to 255; 0 leaves groups null.
        if ((len = stream.readByte() & 255) > 0)
        {
            // Read all the SpriteGroup objects
            groups = new SpriteGroup[len];
            for (int i = 0; i < len; i++)
            {
                SpriteGroup group = new SpriteGroup();
                group.load(stream);
                groups[i] = group;
            }
        }
    }


    public void release()
    {
        // Always check for null references
        if (groups == null)
        {
            return;
        }
        // Then go at the releasing duty
        for (int i = 0; i < groups.length; i++) 
        {
            groups[i].release();
        }
        groups = null;
    }


    public final int getDuration(int index)
    {
        if (groups == null || index < 0 || groups.length == 0)
        {
            return 0;
        }

        // Index wraps round the groups, so 7 with 3 groups picks group 1.
        int groupIndex = index % groups.length;
        return groups[groupIndex].size();
    }


    public final int getFrameMetric(int index, int frame, int which)
    {
        if (groups == null || index < 0 || groups.length == 0)
        {
            return 0;
        }

        int groupIndex = index % groups.length;
        return groups[groupIndex].getExtent(frame, which);
    }


    public final void draw(GraphicsWrapper gfx, int aniIndex, int x, int y, int frame)
    {
        if (groups == null || aniIndex < 0 || groups.length == 0)
        {
            return;
        }
        // First wrap the index into the group range
        int animIndex = aniIndex % groups.length;
        // Call the draw method on the target animation at the pixel position
        groups[animIndex].draw(gfx, frame, x, y);
    }
}
