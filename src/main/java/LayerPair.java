public final class LayerPair {
  private ScriptPlayer secondLayer;
  private ConditionChecker firstLayer;
  public boolean enabled;

  /**
   * The script runs only while the checker's conditions hold, and that state is recomputed by
   * refresh.
   */
  public LayerPair(GameScreen3 screen, short[][] firstData, short[][] secondData) {
    firstLayer = new ConditionChecker(screen, firstData);
    secondLayer = new ScriptPlayer(screen, secondData);
    enabled = false;
  }

  /**
   * Despite its name, this advances the script when enabled and frees nothing.
   */
  public final void release() {
    if (enabled) {
      secondLayer.update();
    }
  }

  public final void refresh() {
    enabled = firstLayer.checkConditions();
    if (enabled) {
      secondLayer.execute();
      secondLayer.tick();
    }
  }

  public final void paint(GraphicsWrapper graphics) {
    if (enabled) {
      secondLayer.render(graphics);
    }
  }
}
