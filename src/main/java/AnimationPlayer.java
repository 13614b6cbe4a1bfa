/**
 * Plays the first enabled layer pair from an animation set. Nothing runs until load finds entries.
 */
public final class AnimationPlayer {
    private GameScreen3 owner;
    private LayerPair[] players;
    private boolean active;
    private boolean ready;
    private int current;

    public AnimationPlayer(GameScreen3 owner) {
        this.owner = owner;
        current = 0;
        active = false;
        ready = false;
    }

    public final void play() {
        if (active && ready) {
            players[current].release();
        }
    }

    /**
     * Selects the first pair that reports enabled after refresh. If none does, playback stops.
     */
    public final void advance() {
        if (!ready) {
            return;
        }
        active = false;
        owner.hudActive = false;
        for (int index = 0; index < players.length; index++) {
            players[index].refresh();
            if (players[index].enabled) {
                current = index;
                active = true;
                owner.hudActive = true;
                return;
            }
        }
    }

    public final void draw(GraphicsWrapper graphics) {
        if (active && ready) {
            players[current].paint(graphics);
        }
    }

    public final void load(int animationId) {
        // Animation sets are stored from resource id 5 onward.
        RecordTables[] tables = ((AnimationSet) Renderer.getInstance().getResource(5 + animationId)).entries;
        // A set with no entries leaves ready false, and play, advance and draw then do nothing.
        if (tables == null || tables.length == 0) {
            ready = false;
            return;
        }
        ready = true;
        players = new LayerPair[tables.length];
        for (int index = 0; index < players.length; index++) {
            players[index] = new LayerPair(owner, tables[index].primaryTable,
                    tables[index].secondaryTable);
        }
    }
}
