/**
 * Runs a list of layer pairs loaded from a numbered resource and keeps at most one of them current
 * for the owning screen. load fetches resource 5 + scriptId and builds one LayerPair per entry
 * from its two tables. advance refreshes the pairs in order and makes the first one that then
 * reports enabled the current one, setting owner.hudActive to match, or clears both when none
 * does. update and draw forward only to the current pair, and only while it is active and loaded.
 */
public final class AnimationPlayer {
    private GameScreen3 owner;
    private LayerPair[] pairs;
    private boolean active;
    private boolean ready;
    private int current;

    public AnimationPlayer(GameScreen3 owner) {
        this.owner = owner;
        current = 0;
        active = false;
        ready = false;
    }

    public final void update() {
        if (active && ready) {
            pairs[current].update();
        }
    }

    public final void advance() {
        if (!ready) {
            return;
        }
        active = false;
        owner.hudActive = false;
        for (int index = 0; index < pairs.length; index++) {
            pairs[index].refresh();
            if (pairs[index].enabled) {
                current = index;
                active = true;
                owner.hudActive = true;
                return;
            }
        }
    }

    public final void draw(GraphicsWrapper graphics) {
        if (active && ready) {
            pairs[current].paint(graphics);
        }
    }

    public final void load(int scriptId) {
        RecordTables[] tables = ((AnimationSet) Renderer.getInstance().getResource(5 + scriptId)).entries;
        // A set with no entries leaves ready false, and update, advance and draw then do nothing.
        if (tables == null || tables.length == 0) {
            ready = false;
            return;
        }
        ready = true;
        pairs = new LayerPair[tables.length];
        for (int index = 0; index < pairs.length; index++) {
            pairs[index] = new LayerPair(owner, tables[index].primaryTable,
                    tables[index].secondaryTable);
        }
    }
}
