public class Animation implements Loadable
{

    public SpriteGroup[] frames;


    public Animation()
    {
    }


    public Loadable load(DataReader stream, int size, Loadable file)
    {
        Animation animation = new Animation();
        animation.read(stream);
        return animation;
    }


    public void read(DataReader stream)
    {
        int len;
        // The frame count is read as an unsigned byte, 0 to 255; 0 leaves frames null.
        if ((len = stream.readByte() & 255) > 0)
        {
            // Read all the SpriteGroup objects
            frames = new SpriteGroup[len];
            for (int i = 0; i < len; i++)
            {
                SpriteGroup frame = new SpriteGroup();
                frame.load(stream);
                frames[i] = frame;
            }
        }
    }


    public void release()
    {
        // Always check for null references
        if (frames == null)
        {
            return;
        }
        // Then go at the releasing duty
        for (int i = 0; i < frames.length; i++) 
        {
            frames[i].release();
        }
        frames = null;
    }


    public final int getDuration(int index)
    {
        if (frames == null || index < 0 || frames.length == 0)
        {
            return 0;
        }

        // Index wraps round the frames, so 7 with 3 frames picks frame 1.
        int frameIndex = index % frames.length;
        return frames[frameIndex].size();
    }


    public final int getValue(int index, int valueIndex, int valueType)
    {
        if (frames == null || index < 0 || frames.length == 0)
        {
            return 0;
        }

        int frameIndex = index % frames.length;
        return frames[frameIndex].frameOf(valueIndex, valueType);
    }


    public final void draw(GraphicsWrapper gfx, int aniIndex, int x, int y, int animFlags)
    {
        if (frames == null || aniIndex < 0 || frames.length == 0)
        {
            return;
        }
        // First wrap the index into the frame range
        int animIndex = aniIndex % frames.length;
        // Call the draw method on the target animation at the pixel position
        frames[animIndex].draw(gfx, animFlags, x, y);
    }
}
