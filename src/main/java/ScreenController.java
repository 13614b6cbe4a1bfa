public final class ScreenController {

    private GameScreen3 screen;
    private AnimationPlayer player;

    /**
     * The player is tied to the same screen that start resets.
     */
    public ScreenController(GameScreen3 scene3) {
        screen = scene3;
        player = new AnimationPlayer(screen);
    }

    public final void pause() {
        player.advance();
    }

    public final void resume() {
        player.play();
    }

    public final  void render(GraphicsWrapper g) {
        player.draw(g);
    }

    /**
     * The screen state is reset before the player loads the new id.
     */
    public final void start(int id) {
        screen.resetTutorial();
        player.load(id);
    }
}
