/**
 * Tracks a fixed set of board cells, each holding at most one Placeable occupant with stacked
 * counts of primary and passive units, and lets an attached Player2 select a cell by standing on
 * or beside it. Placement fills the first cell whose occupant accepts the unit and whose count is
 * below threshold; settlePassive later merges passive counts into primary ones. On the player's
 * active turn update scans spawnAreas around the player's cell to set touched and selectedIndex,
 * then ticks occupants. attach must run before update, draw or removeAllActive, which read the
 * player.
 */
public final class CellBoard {
  /**
   * Set when the player's cell or a scanned neighbour lies in any spawn area, even one whose cell
   * is empty.
   */
  public boolean touched;
  private boolean playerSide;
  /**
   * Per-cell x,y passed to setPosition for new occupants; draw multiplies them by 24 for
   * placeholder sprites.
   */
  public int[][] cellPositions;
  /**
   * One flat list of x,y cell pairs per cell; a match in area i selects occupants[i], so the two
   * arrays are parallel when cells exist.
   */
  public int[][] spawnAreas;
  /**
   * Per-cell counts, parallel to occupants; passiveCounts is left null by the empty constructor.
   */
  public int[] primaryCounts;
  public int[] passiveCounts;
  private int totalCount;
  /**
   * Largest stacked count a cell takes; the two-argument constructor defaults it to 1, the empty
   * one to 0.
   */
  public int threshold;
  /**
   * Cell chosen by the last scan, or -1; getSelected and triggerSelected read it.
   */
  public int selectedIndex = -1;
  public Placeable[] occupants;
  /**
   * Number of non-empty cells, compared by isFull with the cell count.
   */
  private int occupiedSlots;
  private Player2 player;
  /**
   * Step of checkDirections that made the selection: 0 for the player's own cell, 1 to 5 for
   * neighbours in facing order, -1 when nothing was selected.
   */
  public int scanState;
  /**
   * Placeholder sprite for empty cells, drawn only after setSprite has run and reveal has been
   * called.
   */
  private int spriteId;
  private int spriteSet;
  private int spriteFrame;
  private boolean drawReady;
  /**
   * When true, draw shows one placeholder at the first pair of the first spawn area and skips
   * per-cell overlays.
   */
  private boolean singleView;
  private boolean revealed;
  private boolean animated;
  /**
   * Per cell an offset and a step, read only while animated is set; update bounces the offset
   * around 0 to BOB_LIMIT.
   */
  public int[][] bobOffsets;
  private static int BOB_LIMIT = 4;

  public CellBoard(int[][] cellPositions, int[][] spawnAreas, int threshold) {
    this(cellPositions, spawnAreas);
    this.threshold = threshold;
    selectedIndex = -1;
    touched = false;
    drawReady = false;
  }

  public CellBoard(int[][] cellPositions, int[][] spawnAreas) {
    this.cellPositions = cellPositions;
    this.spawnAreas = spawnAreas;
    // occupants and both count arrays are sized to the cell count, so every cell index must be
    // below cellPositions.length.
    occupants = new Placeable[cellPositions.length];
    primaryCounts = new int[occupants.length];
    passiveCounts = new int[occupants.length];
    for (int index = 0; index < primaryCounts.length; index++) {
      primaryCounts[index] = 0;
      passiveCounts[index] = 0;
    }
    totalCount = 0;
    occupiedSlots = 0;
    threshold = 1;
    drawReady = false;
  }

  /**
   * Spawn areas but no cells: scans can set touched but never select, because occupants is empty.
   */
  public CellBoard(int[][] spawnAreas) {
    this();
    this.spawnAreas = spawnAreas;
    drawReady = false;
  }

  /**
   * A board with no cells; passiveCounts stays null here, which removeActiveUnit and
   * removeAllActive check before reading it.
   */
  public CellBoard() {
    cellPositions = new int[0][0];
    occupants = new Placeable[0];
    primaryCounts = new int[0];
    totalCount = 0;
    occupiedSlots = 0;
    threshold = 0;
    spawnAreas = new int[0][0];
    drawReady = false;
  }

  public final void attach(Player2 player, boolean playerSide) {
    this.player = player;
    this.playerSide = playerSide;
    // Attaching also stops the bob animation.
    animated = false;
  }

  /**
   * Cells are tried in index order; false means every cell refused the unit or is saturated.
   */
  public final boolean add(Placeable unit) {
    for (int index = 0; index < cellPositions.length; index++) {
      if (addActiveUnitAt(unit, index)) {
        return true;
      }
    }
    return false;
  }

  public final boolean addPassiveUnit(Placeable unit) {
    for (int index = 0; index < cellPositions.length; index++) {
      if (addPassiveUnitAt(unit, index)) {
        return true;
      }
    }
    return false;
  }

  /**
   * An empty cell always takes the unit and moves it to the cell's position. An occupied cell only
   * counts the unit, without storing it, when its occupant accepts it and the primary count is
   * below threshold. Example with threshold 3: adds raise a cell's count to 1, 2 and 3, and the
   * fourth is refused.
   */
  public final boolean addActiveUnitAt(Placeable unit, int index) {
    if (occupants[index] != null && (!occupants[index].accepts(unit) || isSaturated(index))) {
      return false;
    }
    if (occupants[index] == null) {
      occupants[index] = unit;
      occupants[index].setPosition(cellPositions[index][0], cellPositions[index][1]);
      occupiedSlots++;
    }
    primaryCounts[index]++;
    totalCount++;
    return true;
  }

  /**
   * Like addActiveUnitAt, but the unit counts as passive and saturation includes units already
   * there: with threshold 2 and one primary unit, one passive unit fits.
   */
  public final boolean addPassiveUnitAt(Placeable unit, int index) {
    if (occupants[index] != null && (!occupants[index].accepts(unit) || isSaturatedWithPassive(index))) {
      return false;
    }
    if (occupants[index] == null) {
      occupants[index] = unit;
      occupants[index].setPosition(cellPositions[index][0], cellPositions[index][1]);
      occupiedSlots++;
    }
    passiveCounts[index]++;
    totalCount++;
    return true;
  }

  /**
   * Example: a cell with 2 primary and 1 passive units ends with 3 and 0.
   */
  public final void settlePassive() {
    for (int index = 0; index < cellPositions.length; index++) {
      if (passiveCounts[index] != 0) {
        primaryCounts[index] += passiveCounts[index];
        passiveCounts[index] = 0;
      }
    }
  }

  public final boolean isSaturated(int index) {
    if (primaryCounts[index] >= threshold) {
      return true;
    }
    return false;
  }

  public final boolean isSaturatedWithPassive(int index) {
    if (primaryCounts[index] + passiveCounts[index] >= threshold) {
      return true;
    }
    return false;
  }

  private boolean hasNoPrimary(int index) {
    if (primaryCounts[index] <= 0) {
      return true;
    }
    return false;
  }

  public final boolean isBoardEmpty() {
    for (int index = 0; index < occupants.length; index++) {
      if (occupants[index] != null) {
        return false;
      }
    }
    return true;
  }

  public final boolean isFull() {
    if (occupiedSlots == cellPositions.length) {
      return true;
    }
    return false;
  }

  /**
   * Removes one primary unit; when the last one goes the cell empties, unless passive units
   * remain, which keep the occupant in place.
   */
  public final void removeActiveUnit(int index) {
    if (hasNoPrimary(index)) {
      return;
    }
    primaryCounts[index]--;
    totalCount--;
    if (primaryCounts[index] <= 0) {
      if (passiveCounts != null && passiveCounts[index] != 0) {
        return;
      }
      occupants[index] = null;
      occupiedSlots--;
    }
  }

  public final Placeable getSelected() {
    if (selectedIndex >= 0) {
      return occupants[selectedIndex];
    }
    return null;
  }

  public final void clear() {
    touched = false;
  }

  /**
   * Decrements only the primary count and empties the cell at zero, without consulting passive
   * counts or totalCount.
   */
  public final void removeOneActive(int index) {
    if (!hasNoPrimary(index)) {
      primaryCounts[index]--;
      if (primaryCounts[index] == 0) {
        occupants[index] = null;
        occupiedSlots--;
      }
    }
  }

  /**
   * Charges the player the occupant's price() times the primary count before zeroing the count,
   * so the count must not be cleared first. The occupant has to be a TileUnit.
   */
  public final void removeAllActive(int index) {
    if (!hasNoPrimary(index)) {
      player.subtractPoints(((TileUnit) occupants[index]).price() * primaryCounts[index]);
      primaryCounts[index] = 0;
      // The occupant is kept while passive units remain in the cell.
      if (passiveCounts != null && passiveCounts[index] != 0) {
        return;
      }
      occupants[index] = null;
      occupiedSlots--;
    }
  }

  /**
   * Acts only after a scan touched a spawn area, and only on an occupied selected cell.
   */
  public final void triggerSelected() {
    if (!touched) {
      return;
    }
    if (selectedIndex >= 0 && occupants[selectedIndex] != null) {
      occupants[selectedIndex].update();
    }
  }

  // Scans the player's own cell first, then the neighbouring cells in an order that depends on the facing direction.
  private void checkDirections(Player2 player) {
    touched = false;
    selectedIndex = -1;
    scanState = -1;
    if (touched && selectedIndex != -1) {
      return;
    }
    scanState = 0;
    // A null spawnAreas ends the scan with touched false and scanState 0.
    if (spawnAreas == null) {
      return;
    }
    scanHere();
    // Direction 0 tries up, right, left, up-right, up-left; 1 tries down, left, right, down-left,
    // down-right; 2 tries left, up, down, up-left, down-left; 3 tries right, down, up, down-right,
    // up-right. Scanning stops at the first step that selects a cell, so facing 0 with a match
    // only to the right leaves scanState 2; touching an empty area alone does not stop it. Any
    // other direction value scans only the player's own cell.
    if (player.direction == 0) {
      if (touched && selectedIndex != -1) {
        return;
      }
      scanState = 1;
      scanUp();
      if (touched && selectedIndex != -1) {
        return;
      }
      scanState = 2;
      scanRight();
      if (touched && selectedIndex != -1) {
        return;
      }
      scanState = 3;
      scanLeft();
      if (touched && selectedIndex != -1) {
        return;
      }
      scanState = 4;
      scanUpRight();
      if (touched && selectedIndex != -1) {
        return;
      }
      scanState = 5;
      scanUpLeft();
    } else if (player.direction == 1) {
      if (touched && selectedIndex != -1) {
        return;
      }
      scanState = 1;
      scanDown();
      if (touched && selectedIndex != -1) {
        return;
      }
      scanState = 2;
      scanLeft();
      if (touched && selectedIndex != -1) {
        return;
      }
      scanState = 3;
      scanRight();
      if (touched && selectedIndex != -1) {
        return;
      }
      scanState = 4;
      scanDownLeft();
      if (touched && selectedIndex != -1) {
        return;
      }
      scanState = 5;
      scanDownRight();
    } else if (player.direction == 2) {
      if (touched && selectedIndex != -1) {
        return;
      }
      scanState = 1;
      scanLeft();
      if (touched && selectedIndex != -1) {
        return;
      }
      scanState = 2;
      scanUp();
      if (touched && selectedIndex != -1) {
        return;
      }
      scanState = 3;
      scanDown();
      if (touched && selectedIndex != -1) {
        return;
      }
      scanState = 4;
      scanUpLeft();
      if (touched && selectedIndex != -1) {
        return;
      }
      scanState = 5;
      scanDownLeft();
    } else if (player.direction == 3) {
      if (touched && selectedIndex != -1) {
        return;
      }
      scanState = 1;
      scanRight();
      if (touched && selectedIndex != -1) {
        return;
      }
      scanState = 2;
      scanDown();
      if (touched && selectedIndex != -1) {
        return;
      }
      scanState = 3;
      scanUp();
      if (touched && selectedIndex != -1) {
        return;
      }
      scanState = 4;
      scanDownRight();
      if (touched && selectedIndex != -1) {
        return;
      }
      scanState = 5;
      scanUpRight();
    }
    if (touched && selectedIndex != -1) {
      return;
    }
    // Nothing was selected after every step, though touched may still be true.
    scanState = -1;
  }

  /**
   * spawnAreas[index] holds flat x,y pairs and must have an even length, because pos + 1 is read
   * unchecked. Each scan variant tests the player cell plus a fixed offset.
   */
  private void scanHere() {
    for (int index = 0; index < spawnAreas.length; index++) {
      int pos = 0;
      while (pos < spawnAreas[index].length) {
        // The first matching pair ends this area's search; since every area is checked, the last
        // matching area with an occupant wins selectedIndex.
        if (player.cellX != spawnAreas[index][pos] || player.cellY != spawnAreas[index][pos + 1]) {
          pos += 2;
          continue;
        }
        touched = true;
        // The length check keeps boards without cells from indexing an empty occupants array.
        if (occupants.length > 0 && occupants[index] != null) {
          selectedIndex = index;
        }
        break;
      }
    }
  }

  private void scanUpLeft() {
    for (int index = 0; index < spawnAreas.length; index++) {
      int pos = 0;
      while (pos < spawnAreas[index].length) {
        if (player.cellX - 1 != spawnAreas[index][pos] || player.cellY - 1 != spawnAreas[index][pos + 1]) {
          pos += 2;
          continue;
        }
        touched = true;
        if (occupants.length > 0 && occupants[index] != null) {
          selectedIndex = index;
        }
        break;
      }
    }
  }

  private void scanUpRight() {
    for (int index = 0; index < spawnAreas.length; index++) {
      int pos = 0;
      while (pos < spawnAreas[index].length) {
        if (player.cellX + 1 != spawnAreas[index][pos] || player.cellY - 1 != spawnAreas[index][pos + 1]) {
          pos += 2;
          continue;
        }
        touched = true;
        if (occupants.length > 0 && occupants[index] != null) {
          selectedIndex = index;
        }
        break;
      }
    }
  }

  private void scanDownLeft() {
    for (int index = 0; index < spawnAreas.length; index++) {
      int pos = 0;
      while (pos < spawnAreas[index].length) {
        if (player.cellX - 1 != spawnAreas[index][pos] || player.cellY + 1 != spawnAreas[index][pos + 1]) {
          pos += 2;
          continue;
        }
        touched = true;
        if (occupants.length > 0 && occupants[index] != null) {
          selectedIndex = index;
        }
        break;
      }
    }
  }

  private void scanDownRight() {
    for (int index = 0; index < spawnAreas.length; index++) {
      int pos = 0;
      while (pos < spawnAreas[index].length) {
        if (player.cellX + 1 != spawnAreas[index][pos] || player.cellY + 1 != spawnAreas[index][pos + 1]) {
          pos += 2;
          continue;
        }
        touched = true;
        if (occupants.length > 0 && occupants[index] != null) {
          selectedIndex = index;
        }
        break;
      }
    }
  }

  private void scanUp() {
    for (int index = 0; index < spawnAreas.length; index++) {
      int pos = 0;
      while (pos < spawnAreas[index].length) {
        if (player.cellX != spawnAreas[index][pos] || player.cellY - 1 != spawnAreas[index][pos + 1]) {
          pos += 2;
          continue;
        }
        touched = true;
        if (occupants.length > 0 && occupants[index] != null) {
          selectedIndex = index;
        }
        break;
      }
    }
  }

  private void scanDown() {
    for (int index = 0; index < spawnAreas.length; index++) {
      int pos = 0;
      while (pos < spawnAreas[index].length) {
        if (player.cellX != spawnAreas[index][pos] || player.cellY + 1 != spawnAreas[index][pos + 1]) {
          pos += 2;
          continue;
        }
        touched = true;
        if (occupants.length > 0 && occupants[index] != null) {
          selectedIndex = index;
        }
        break;
      }
    }
  }

  private void scanLeft() {
    for (int index = 0; index < spawnAreas.length; index++) {
      int pos = 0;
      while (pos < spawnAreas[index].length) {
        if (player.cellX - 1 != spawnAreas[index][pos] || player.cellY != spawnAreas[index][pos + 1]) {
          pos += 2;
          continue;
        }
        touched = true;
        if (occupants.length > 0 && occupants[index] != null) {
          selectedIndex = index;
        }
        break;
      }
    }
  }

  private void scanRight() {
    for (int index = 0; index < spawnAreas.length; index++) {
      int pos = 0;
      while (pos < spawnAreas[index].length) {
        if (player.cellX + 1 != spawnAreas[index][pos] || player.cellY != spawnAreas[index][pos + 1]) {
          pos += 2;
          continue;
        }
        touched = true;
        if (occupants.length > 0 && occupants[index] != null) {
          selectedIndex = index;
        }
        break;
      }
    }
  }

  /**
   * Scanning happens only on the player's active turn. The other steps run every frame.
   */
  public final void update() {
    if (player.currentTurn == player.activeTurn) {
      checkDirections(player);
    }
    for (int index = 0; index < occupants.length; index++) {
      if (occupants[index] != null) {
        occupants[index].tick();
      }
    }
    if (animated) {
      for (int index = 0; index < bobOffsets.length; index++) {
        // Example with BOB_LIMIT 4 and step 1: offsets go 3, 4, 5, then the step flips to -1 and
        // the next is 4, so the offset briefly reaches -1 or BOB_LIMIT + 1.
        bobOffsets[index][0] += bobOffsets[index][1];
        if (bobOffsets[index][0] < 0) {
          bobOffsets[index][1] *= -1;
        } else if (bobOffsets[index][0] > BOB_LIMIT) {
          bobOffsets[index][1] *= -1;
        }
      }
    }
  }

  public final void draw(GraphicsWrapper graphics, int[] camera) {
    for (int index = 0; index < occupants.length; index++) {
      if (animated) {
        // The shift is undone after each cell, so every cell bobs by its own offset.
        graphics.translate(0, bobOffsets[index][0]);
      }
      if (occupants[index] != null) {
        occupants[index].render(graphics, camera);
      }
      if (animated) {
        graphics.translate(0, -bobOffsets[index][0]);
      }
    }
    // The overlays below are drawn only for a board attached with playerSide true.
    if (playerSide) {
      if (singleView) {
        if (drawReady && revealed) {
          // Coordinates are in cells: times 24, minus the camera values at indices 6 and 7, gives
          // screen pixels.
          int x = spawnAreas[0][0] * 24 - camera[6];
          int y = spawnAreas[0][1] * 24 - camera[7];
          Renderer.getInstance().drawFrame(graphics, spriteId, spriteSet, spriteFrame, x, y);
        }
        return;
      }
      for (int cell = 0; cell < occupants.length; cell++) {
        if (animated) {
          graphics.translate(0, bobOffsets[cell][0]);
        }
        if (occupants[cell] != null) {
          // Occupants here must be TileUnit, whose pixel position anchors the overlay.
          int screenX = ((TileUnit) occupants[cell]).pixelX - camera[6];
          int screenY = ((TileUnit) occupants[cell]).pixelY - camera[7];
          // A cell holding passive units shows a 20x20 outline centred on the unit, over the
          // placeholder sprite when it holds only passive units. Otherwise it shows an xN label.
          if (passiveCounts[cell] != 0) {
            if (primaryCounts[cell] == 0) {
              int px = cellPositions[cell][0] * 24 - camera[6];
              int py = cellPositions[cell][1] * 24 - camera[7];
              Renderer.getInstance().drawFrame(graphics, spriteId, spriteSet, spriteFrame, px, py);
            }
            graphics.setColor(16711680);
            graphics.drawRect(screenX - 10, screenY - 10, 20, 20);
          } else {
            // Example: a primary count of 3 draws "x3" 5 pixels right of and 8 below the unit.
            String label = new StringBuffer().append("x").append(primaryCounts[cell]).toString();
            graphics.setColor(16711680);
            ByteUtils.drawLabel(0, label, screenX + 5, screenY + 8, 3);
          }
        } else if (drawReady && revealed) {
          int screenX = cellPositions[cell][0] * 24 - camera[6];
          int screenY = cellPositions[cell][1] * 24 - camera[7];
          Renderer.getInstance().drawFrame(graphics, spriteId, spriteSet, spriteFrame, screenX, screenY);
        }
        if (animated) {
          graphics.translate(0, -bobOffsets[cell][0]);
        }
      }
    }
  }

  /**
   * Enables placeholder drawing; reveal must also be called before it shows.
   */
  public final void setSprite(int spriteId, int spriteSet, int spriteFrame, boolean singleView) {
    this.spriteId = spriteId;
    this.spriteSet = spriteSet;
    this.spriteFrame = spriteFrame;
    this.singleView = singleView;
    drawReady = true;
  }

  public final void reveal() {
    revealed = true;
  }

  /**
   * Negative frames clamp to 0; no upper bound is applied.
   */
  public final void setFrame(int spriteFrame) {
    this.spriteFrame = spriteFrame;
    if (this.spriteFrame < 0) {
      this.spriteFrame = 0;
    }
  }
}
