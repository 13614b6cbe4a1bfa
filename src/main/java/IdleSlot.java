/**
 * A placeholder Placeable with no behaviour: positioning, rendering, update and tick do nothing,
 * copy returns null, accepts rejects every other Placeable, and the type code, top and bottom are
 * all 0. Its one integer is read and written as property index 0 through getProperty and setValue.
 * Any other index reads 0 and ignores writes, which matches getValueCount reporting one value.
 */
public final class IdleSlot implements Placeable
{
    public int value;

    public final Placeable newInstance() {
        return new IdleSlot();
    }

    public final int getValueCount() {
        return 1;
    }

    public final Placeable copy() {
        return null;
    }

    public final int getTypeCode() {
        return 0;
    }

    public final boolean accepts(Placeable other) {
        return false;
    }

    public final void setPosition(int x, int y) {}

    public final void render(GraphicsWrapper g, int[] camera) {}

    public final int getTop() {
        return 0;
    }

    public final void update() {}

    public final void tick() {}

    public final int getBottom() {
        return 0;
    }

    public final int getProperty(int index) {
        int result = 0;
        switch(index) {
            case 0: {
                result = this.value;
                break;
            }
            default: {
                break;
            }
        }
        return result;
    }

    public final void setValue(int index, int newValue) {
        switch(index) {
            case 0: {
                this.value = newValue;
                break;
            }
            default: {
                break;
            }
        }
    }
}
