/**
 * Contract for grid-placed objects: indexed values with a count and type code, position, tick and
 * update, rendering against bounds, and copying.
 */
public interface Placeable {
    int getProperty(int which);

    void setValue(int which, int value);

    int getTypeCode();

    Placeable newInstance();

    int getValueCount();

    boolean accepts(Placeable other);

    void setPosition(int x, int y);

    void tick();

    void update();

    void render(GraphicsWrapper graphics, int[] camera);

    Placeable copy();

    int getTop();

    int getBottom();
}
