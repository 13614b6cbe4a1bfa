/**
 * What the menus keep about the game being played: the player's slot, and the phase and stage of
 * the closing results.
 */
public final class GameSession {
    public int level;
    public int phase;
    public int stage;

    public final void setStage(int stage) {
        this.stage = stage;
    }
}
