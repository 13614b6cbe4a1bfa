/**
 * Forwards advance, update and render to an AnimationPlayer built on the given screen; start first
 * resets the screen's tutorial and then loads the animation by id.
 */
public final class ScreenController {

    private GameScreen3 screen;
    private AnimationPlayer player;

    public ScreenController(GameScreen3 screen) {
        this.screen = screen;
        player = new AnimationPlayer(screen);
    }

    public final void advance() {
        player.advance();
    }

    public final void update() {
        player.update();
    }

    public final  void render(GraphicsWrapper g) {
        player.draw(g);
    }

    public final void start(int id) {
        screen.resetTutorial();
        player.load(id);
    }
}
