/**
 * An inert Placeable whose only state is one integer.
 */
public final class IdleSlot implements Placeable
{
    public int value;

    public final Placeable createSelf() {
        return new IdleSlot();
    }

    public final int descriptor() {
        return 1;
    }

    public final Placeable release() {
        return null;
    }

    public final int reset() {
        return 0;
    }

    public final boolean hasState(Placeable other) {
        return false;
    }

    public final void advance(int n, int n2) {}

    public final void render(GraphicsWrapper g, int[] array) {}

    public final int tier() {
        return 0;
    }

    public final void seedDefaults() {}

    public final void tick() {}

    public final int count() {
        return 0;
    }

    /**
     * Only index 0 maps to value; any other index reads as 0.
     */
    public final int fetch(int index) {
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

    /**
     * Writes to any index other than 0 are ignored.
     */
    public final void store(int index, int newValue) {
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
