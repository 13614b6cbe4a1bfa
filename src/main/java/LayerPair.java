/**
 * Couples a ConditionChecker with a ScriptPlayer built from the same screen. refresh re-evaluates
 * the conditions and, when they hold, executes and ticks the script at once; update and paint
 * reach the script only while the last refresh enabled it.
 */
public final class LayerPair {
  private ScriptPlayer script;
  private ConditionChecker conditions;
  public boolean enabled;

  public LayerPair(GameScreen3 screen, short[][] conditionData, short[][] scriptData) {
    conditions = new ConditionChecker(screen, conditionData);
    script = new ScriptPlayer(screen, scriptData);
    enabled = false;
  }

  /**
   * Passes the frame's input to the script when enabled.
   */
  public final void update() {
    if (enabled) {
      script.update();
    }
  }

  public final void refresh() {
    enabled = conditions.checkConditions();
    if (enabled) {
      script.execute();
      script.tick();
    }
  }

  public final void paint(GraphicsWrapper graphics) {
    if (enabled) {
      script.render(graphics);
    }
  }
}
