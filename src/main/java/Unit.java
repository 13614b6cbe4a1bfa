/**
 * Drives one board station placed on a 24-pixel cell grid, linking a CellBoard, a Player2, the
 * GameScreen3 context and, for some kinds, a Unit2 overlay, a private store board or a sub-board.
 * attach or attachWithOverlay must run before update, tick or render, because they supply the
 * board, player and context. Kinds 1 and 4 tick the overlay, so they need attachWithOverlay.
 * update turns touches and action presses into piece moves according to kind, either through the
 * player's meter or directly into spawnUnits. tick advances movement, the board and the overlay
 * each frame and settles finished transfers, while render draws the station, its boards and
 * markers 6 pixels higher.
 */
public final class Unit implements Placeable {

  public CellBoard board;

  /**
   * Stays null after attach; only attachWithOverlay sets it.
   */
  private Unit2 overlay;
  private CellBoard subBoard;
  /**
   * Created only by attachWithOverlay for kind 1; indexed by the same slot numbers as board, and
   * filled by finished overlay transfers.
   */
  private CellBoard store;

  private int posX;
  private int posY;
  private int[] sizes;

  private Player2 player;
  private int kind;

  private GameScreen3 context;

  private int[][] hitBox;
  private boolean showCounts;
  /**
   * Store slot that a running transfer is locked to, or -1 when free.
   */
  private int lockedSlot;
  /**
   * Per effect cell, [0] is passed to drawFrame as the animation and [1] as its frame counter,
   * which render advances.
   */
  private int[][][] effectFrames;
  private boolean showValues;
  public boolean animating = false;

  /**
   * The only property exposed through getProperty and setValue, as slot 0.
   */
  private int value ;

  public int mode;

  private boolean charged;

  private Placeable[] displayCards;

  /**
   * Counts ticks; render passes it as the frame of looping markers.
   */
  private int frame;
  /**
   * Number of pieces the player holds that match the selected display card; drawn only when above
   * 0.
   */
  private int labelValue;
  /**
   * Board cell whose display card is shown, or -1 for none.
   */
  private int selectedIndex;

  public final int getTypeCode() {
    return 1;
  }

  public final int getValueCount() {
    return 1;
  }

  public final boolean accepts( Placeable prod ) {
    return false;
  }

  public final void setPosition( int colIdx , int rowIdx ) {
    // Cell centres: column 2, row 1 gives posX 12 + 48 = 60 and posY 12 + 24 = 36.
    posX = 0x0c + colIdx * 0x18;
    posY = 0x0c + rowIdx * 0x18;
  }

  public final int getProperty( int slotId ) {
    int amt = 0;
    // Only slot 0 is mapped; any other slotId yields 0.
    switch (slotId) {
      case 0: {
        amt = value;
      }
      break;
    }
    return amt;
  }

  public final void setValue( int slotId, int amt ) {
    // Writes to any slotId other than 0 are ignored.
    switch (slotId) {
      case 0: {
        value = amt;
      }
      break;
    }
  }

  public final Placeable newInstance() {
    return new Unit( );
  }

  public final Placeable copy() {
    return null;
  }

  public final void update() {
    // Without a touch nothing is selected, which also hides the count label in render.
    if (!board.touched) {
      selectedIndex = -1;
      return;
    }
    // Refreshes the shown card and its count from the board's current selection; displayCards
    // comes from setEnabled.
    if (showCounts && showValues) {
      selectedIndex = board.selectedIndex;
      labelValue = player.countMatching(displayCards[selectedIndex]);
    }
    // While the meter is shown, input goes through its states; advanceMeter returning false ends
    // this update.
    if (player.showMeter) {
      if (!player.advanceMeter()) {
        return;
      } else if (player.isMeterIdle()) {
        // When idle, a flashing meter hands the selected piece to the player, and the action
        // button resets the meter.
        if (player.meterFlash) {
          player.addPiece(board.getSelected());
        }
        if (context.canvas.isActionPressed()) {
          player.resetMeter();
        }
      } else if (player.isChargeReady()) {
        spawnUnits();
      }
    } else {
      Placeable tile = null;
      // Without the meter, only an action press commits a choice, and a still active meter blocks
      // it.
      if (!context.canvas.isActionPressed()) {
        return;
      }
      if (player.meterActive) {
        return;
      }
      board.triggerSelected();
      // Kind 4 plays from the player's slots: straight onto a board with room, else into the first
      // partly filled cell that accepts a slot, else dialog 2 is shown.
      if (kind == 4) {
        if (context.tutorialMode) {
          context.markItem(28);
        }
        if (player.hasSlots()) {
          if (!board.isFull()) {
            tryPlay();
          } else if (tryAutoPlace()) {
            spawnUnits();
          } else {
            context.panel.showDialog(2);
          }
        }
      } else if (kind == 2 || kind == 3) {
        // Kinds 2 and 3 take the selected tile: with zero prep ticks it goes to the player at
        // once, otherwise the meter runs for prepTicks with as many pieces as countFit allows.
        if ((tile = board.getSelected()) != null) {
          int durValue = ((TileUnit) tile).prepTicks();
          if (durValue == 0) {
            player.addPiece(tile);
            if (context.tutorialMode) {
              if (kind == 2) {
                context.markItem(26);
              } else if (kind == 3) {
                context.markItem(27);
              }
            }
          } else {
            int spawnCount = player.countFit(tile);
            player.startMeter(0, durValue, spawnCount);
          }
        }
      } else if (kind == 1) {
        // Kind 1 moves pieces between the selected board cell and the store slot with the same
        // index.
        int slot = board.selectedIndex;
        Placeable stored = store.occupants[ slot ];
        // An empty store slot starts a transfer. lockedSlot locks the transfer to the first slot
        // picked until the overlay finishes its combo and resets it to -1.
        if (stored == null) {
          if (lockedSlot == -1) {
            lockedSlot = slot;
          }
          if (lockedSlot != slot) {
            context.panel.showDialog(13);
            return;
          }
          context.panel.slotZeroStep = 1;
          overlay.addLinkedUnit(board.getSelected());
          // Fast scroll is set only when the panel animation begins, not on each further transfer.
          if (!context.panel.animating) {
            context.setFastScroll();
          }
          context.panel.animating = true;
          if (context.tutorialMode) {
            context.markItem(25);
            return;
          }
        } else {
          // An occupied store slot gives its piece to the player, and the slot is emptied only if
          // pieceAdded confirms the hand-off.
          player.addPiece( stored );
          if (player.pieceAdded) {
            store.removeActiveUnit( slot );
          }
        }
      }
    }
  }

  private void tryPlay() {
    // Picks the first charged slot; a selected type of -1 means nothing is playable, 0 places now,
    // and any other value goes to startMeter, so placement waits for the charge branch in update.
    player.select( player.firstCharged() , player.firstCount() );
    int targetType = player.getSelectedType( );
    if (targetType != -1) {
      if (targetType == 0) {
        spawnUnits();
      } else {
        player.startMeter(1, targetType, player.countAt(player.selected));
      }
    } else {
      context.panel.showDialog( 2 );
    }
  }

  private void tryUse() {
    // Same as tryPlay but over usable slots, with dialog 1 on failure; spawnUnits calls it when
    // the overlay already holds items.
    player.select( player.firstUsable( ) , player.firstUsableCount() );
    int targetType = player.getSelectedType( );
    if (targetType != -1) {
      if (targetType == 0) {
        spawnUnits();
      } else {
        player.startMeter(1, targetType, player.countAt(player.selected));
      }
    } else {
      context.panel.showDialog( 1 );
    }
  }

  /**
   * Places selectedCount copies of the selected piece with displayState 2. Type 2 pieces go in as
   * passive units and also feed the overlay combo; other types go in as active units.
   */
  private void spawnUnits() {
    Placeable prod = null;
    int amt = player.selectedCount;
    prod = player.getSelected();
    // A type 2 piece is placed only while the overlay is empty; otherwise tryUse picks another
    // piece.
    if ( ( (TileUnit) prod ).type == 2 ) {
      if (overlay.itemCount == 0) {
        if (!board.isFull()) {
          Placeable[] cellRefs = board.occupants;
          int targetCell = 0;
          // Finds the first occupied, unsaturated cell that accepts the piece; targetCell stays 0
          // if there is none, and all copies then go through addPassiveUnit.
          for (int i = 0; i < cellRefs.length; i++) {
            if (cellRefs[i] == null || board.isSaturated(i) || !cellRefs[i].accepts(prod)) {
              continue;
            }
            targetCell = i;
            break;
          }
          if (targetCell == 0) {
            for (int i = 0; i < amt; i++) {
              ( (TileUnit) prod ).displayState = 2;
              board.addPassiveUnit(prod);
            }
          } else {
            // Fills the cell up to threshold and spills the rest: threshold 5, count 3 and amt 4
            // give room 2, so two copies go to the cell and two through addPassiveUnit.
            int room = board.threshold - board.primaryCounts[targetCell];
            if (room >= amt) {
              for (int i = 0; i < amt; i++) {
                ( (TileUnit) prod ).displayState = 2;
                board.addPassiveUnitAt(prod, targetCell);
              }
            } else {
              for (int i = 0; i < room; i++) {
                ( (TileUnit) prod ).displayState = 2;
                board.addPassiveUnitAt(prod, targetCell);
              }
              int extra = amt - room;
              for (int i = 0; i < extra; i++) {
                ( (TileUnit) prod ).displayState = 2;
                board.addPassiveUnit(prod);
              }
            }
          }
        } else {
          for (int i = 0; i < amt; i++) {
            ( (TileUnit) prod ).displayState = 2;
            board.addPassiveUnit(prod);
          }
        }
        player.commitSelection( );
        overlay.addLinkedUnit(prod);
        overlay.itemCount = amt;
        // The overlay runs for price times amt; price 3 and amt 4 give a duration of 12.
        overlay.duration = ( (TileUnit) prod ).price() * amt;
      } else {
        tryUse();
      }
    } else {
      if (!board.isFull()) {
        Placeable[] cellRefs = board.occupants;
        // Other piece types use the same fill-then-spill rule, through active-unit adds instead of
        // passive ones.
        int targetCell = 0;
        for (int i = 0; i < cellRefs.length; i++) {
          if (cellRefs[i] == null || board.isSaturated(i) || !cellRefs[i].accepts(prod)) {
            continue;
          }
          targetCell = i;
          break;
        }
        if (targetCell == 0) {
          for (int i = 0; i < amt; i++) {
            ( (TileUnit) prod ).displayState = 2;
            board.add(prod);
          }
        } else {
          int room = board.threshold - board.primaryCounts[targetCell];
          if (room >= amt) {
            for (int i = 0; i < amt; i++) {
              ( (TileUnit) prod ).displayState = 2;
              board.addActiveUnitAt(prod, targetCell);
            }
          } else {
            for (int i = 0; i < room; i++) {
              ( (TileUnit) prod ).displayState = 2;
              board.addActiveUnitAt(prod, targetCell);
            }
            int extra = amt - room;
            for (int i = 0; i < extra; i++) {
              ( (TileUnit) prod ).displayState = 2;
              board.add(prod);
            }
          }
        }
      } else {
        for (int i = 0; i < amt; i++) {
          ( (TileUnit) prod ).displayState = 2;
          board.add(prod);
        }
      }
      player.commitSelection();
    }
    // When updateMatchFlags reports true, the panel's hover tile and matched slots are dropped.
    if (context.panel.updateMatchFlags(false)) {
      context.panel.hoverTile = null;
      context.panel.matchedSlots = null;
    }
    if (context.tutorialMode) {
      // Tutorial step 8 is marked once the first tile of the first table matches.
      if (context.panel.tableManager.occupiedCount != 0) {
        if (context.panel.checkTileMatch(context.panel.tableManager.tables[0][0], true)) {
          context.markItem(8);
        }
      }
    }
  }

  private boolean tryAutoPlace() {
    Placeable[] cellRefs = board.occupants;
    Placeable[] itemSet = player.slots;
    // Picks the first occupied, unsaturated cell and the first player slot it accepts, selecting
    // exactly enough to fill it: threshold 5 with 2 present selects 3.
    for (int i = 0; i < cellRefs.length; i++) {
      if (cellRefs[i] == null || board.isSaturated(i)) {
        continue;
      }
      for (int j = 0; j < player.slotCount; j++) {
        if (cellRefs[i].accepts(itemSet[j])) {
          int amtNeed = board.threshold - board.primaryCounts[i];
          player.select(j, amtNeed);
          return true;
        }
      }
    }
    if (board.isFull()) {
      return false;
    }
    return false;
  }

  public Unit( ) {}

  /**
   * lockedSlot starts at -1 so the first store transfer can claim a slot.
   */
  public Unit( int kind , int cellCol , int cellRow , int value ) {
    this.kind = kind;
    this.value = value;
    setPosition(cellCol, cellRow);
    lockedSlot = -1;
  }

  public final void attach( GameScreen3 context , CellBoard board , Player2 player ) {
    this.context = context;
    this.board = board;
    this.overlay = null;
    this.store = null;
    this.player = player;
    // getBottom, tick and render read sizes and hitBox, which are cached here from GameCanvas.
    this.sizes = GameCanvas.readRect(this);
    this.hitBox = GameCanvas.getBounds(this);
  }

  public final void attachWithOverlay( GameScreen3 context , CellBoard board , Unit2 overlay , Player2 player ) {
    this.context = context;
    this.board = board;
    this.overlay = overlay;
    if (kind == 1) {
      // Kind 1 gets its own store board laid over copied board cell positions and the board's
      // spawn areas.
      store = new CellBoard( copyGrid( board.cellPositions ) , board.spawnAreas , 5 );
      store.attach(player , true );
      store.setSprite( 0x36 , 0 , 0 , false );
      store.reveal();
    }
    this.player = player;
    sizes = GameCanvas.readRect(this);
    hitBox = GameCanvas.getBounds(this);
  }

  private int[][] copyGrid( int[][] source )	{
    // Copies each row and adds 2 to its first entry, which render multiplies by 24 as x: a cell at
    // column 3 lands at column 5, 48 pixels to the right.
    int[][] duplicate = new int[ source.length ][ source[0].length ];
    for (int i = 0; i < source.length; i++) {
      System.arraycopy( source[ i ] , 0 , duplicate[ i ] , 0 , source[ i ].length );
      duplicate[ i ][ 0 ] += 2;
    }
    return duplicate;
  }

  public final void tick( ) {
    // Movement comes first, then the board update, then the frame counter that render animates
    // with.
    player.tryMove( posX , posY , sizes );
    board.update();
    frame++;
    if (kind == 1) {
      overlay.tick();
      // The tutorial mark depends on the panel state when a transfer completes: 30 for state 2, 29
      // for state 4 or 7.
      if (overlay.finished) {
        if (context.panel.state == 2) {
          if (context.tutorialMode) {
            context.markItem(30);
          }
        } else if (context.panel.state == 4 || context.panel.state == 7) {
          if (context.tutorialMode) {
            context.markItem(29);
          }
        }
        // A finished transfer drops a fresh copy of the linked piece into the locked store slot.
        // The slot is released only after the item count reaches 0.
        Placeable storedCopy = overlay.getLinked().copy();
        ( (TileUnit) storedCopy ).displayState = 2;
        store.addActiveUnitAt( storedCopy , lockedSlot );
        context.panel.slotZeroStep = 2;
        if (overlay.itemCount == 0) {
          overlay.reset();
          lockedSlot = -1;
        }
      }
    } else if (kind == 4) {
      // checkSpecial may add the tutorial follower before the overlay is ticked.
      checkSpecial();
      if (subBoard != null) {
        subBoard = null;
        context.panel.actor.setSideMenu( subBoard );
      }
      overlay.tick();
      if (overlay.finished) {
        // A finished overlay settles passive units on the sub-board when charged, otherwise on the
        // main board, and then resets and refreshes the match flags.
        if (charged) {
          subBoard.settlePassive();
          charged = false;
        } else {
          this.board.settlePassive();
        }
        overlay.reset();
        context.panel.updateMatchFlags(false);
        if (context.tutorialMode) {
          if (context.panel.tableManager.occupiedCount != 0) {
            if (context.panel.checkTileMatch(context.panel.tableManager.tables[0][0], true)) {
              context.markItem(8);
            }
          }
        }
        if (player.currentTurn == 2) {
          if (context.panel.state == 7) {
            context.canvas.setPair(1, 2);
          }
        }
      }
    }
  }

  public final void render( GraphicsWrapper g , int[] dimensions ) {
    // The station sprite is skipped when its hitBox lies outside the view, but boards and markers
    // still draw.
    if (!GameCanvas.isOutside(posX, posY, hitBox, dimensions)) {
      Renderer.getInstance().draw( g , 0 , posX - dimensions[6] , posY - dimensions[7] , this );
    }
    // Everything up to the closing translate draws 6 pixels higher; the two translates must stay
    // paired or all later drawing shifts.
    g.translate( 0 , -6 );
    board.draw( g , dimensions );
    if (overlay != null) {
      overlay.render( g , dimensions );
    }
    if (store != null) {
      store.draw( g , dimensions );
    }
    {
      int drawX = 0;
      int drawY = 0;
      // Kinds 1, 2 and 3 draw a marker by the board's first cell for the mode's locked slot; mode
      // 0 follows slotZeroStep, which update sets to 1 when a transfer starts and tick sets to 2
      // when it lands: step 0 draws at the cell, step 2 draws 12 pixels right and up, and steps 1
      // and 3 draw nothing.
      if (kind == 2 || kind == 1 || kind == 3) {
        switch (mode) {
          case 0: {
            if (context.panel.slotZeroLocked) {
              // Cell column 3 gives (3 + 1) * 24 = 96 before the view shift.
              drawX = ( board.cellPositions[ 0 ][ 0 ] + 1 ) * 0x18 - dimensions[6];
              drawY = board.cellPositions[ 0 ][ 1 ] * 24 + 12 - dimensions[7];
              switch (context.panel.slotZeroStep) {
                case 0:
                  Renderer.getInstance().drawFrame(g, 0x55, 0x0a, frame, drawX, drawY);
                  break;
                case 1:
                  break;
                case 2:
                  Renderer.getInstance().drawFrame(g, 0x55, 0x0a, frame, drawX + 12, drawY - 12);
                  break;
                case 3:
                  break;
              }
            }
          }
          break;
          case 1: {
            if (context.panel.slotOneLocked) {
              drawX = board.cellPositions[ 0 ][ 0 ] * 24 + 24 - dimensions[6];
              drawY = board.cellPositions[ 0 ][ 1 ] * 24 + 12 - dimensions[7];
              Renderer.getInstance().drawFrame(g, 0x55, 0x0a, frame, drawX, drawY);
            }
          }
          break;
          case 2: {
            if (context.panel.slotTwoLocked) {
              drawX = board.cellPositions[ 0 ][ 0 ] * 24 + 24 - dimensions[6];
              drawY = board.cellPositions[ 0 ][ 1 ] * 24 + 12 - dimensions[7];
              Renderer.getInstance().drawFrame(g, 0x55, 0x0a, frame, drawX, drawY);
            }
          }
          break;
        }
      } else if (kind == 4 && context.panel.pendingRedraw) {
        drawX = posX + 0x48 - dimensions[6];
        drawY = posY + 0x18 - dimensions[7];
        Renderer.getInstance().drawFrame( g , 0x55 , 10 , frame , drawX , drawY );
      }
    }
    // Two rows of seven effect cells, 24 pixels apart, start 24 left of and 12 above the station;
    // each counter advances once per render and draws only from 0, so negative starting values
    // delay a cell.
    if (animating) {
      int screenX = posX - dimensions[6];
      int screenY = posY - dimensions[7];
      for (int row = 0; row < 2; row++) {
        for (int c = 0; c < 7; c++) {
          effectFrames[row][c][1]++;
          if (effectFrames[row][c][1] >= 0) {
            Renderer.getInstance().drawFrame(g, 0x4B, effectFrames[row][c][0], effectFrames[row][c][1],
                screenX + c * 0x18 + -0x18,
                screenY + row * 0x18 + -0xc);
          }
        }
      }
    }
    if (showCounts) {
      if (showValues) {
        if (selectedIndex != -1) {
          // The card sits one cell right of the selected board cell, with the red count offset 13
          // right and 8 up.
          int rawX = ( board.cellPositions[ selectedIndex ][ 0 ] + 1 ) * 0x18;
          int rawY = board.cellPositions[ selectedIndex ][ 1 ] * 0x18;
          int tX = rawX - dimensions[6];
          int tY = rawY - dimensions[7];
          context.resources.drawFrame( g , 0x3a , 4 , 1 , tX , tY );
          ( (TileUnit) (displayCards[selectedIndex]) ).draw( g , tX , tY );
          if (labelValue > 0) {
            String str = "" + labelValue;
            g.setColor( 0xff0000 );
            ByteUtils.drawLabel( 0 , str , tX + 13 , tY - 8 , 17 );
          }
        }
      }
      // Kind 4 adds markers for an active actor and a touched trigger and, if a sub-board is
      // present, one effect per sub-board cell raised by its bob offset.
      if (kind == 4) {
        if (context.panel.actor.active) {
          int drawX = posX + 0x48;
          int drawY = posY + 0x18;
          drawX -= dimensions[6];
          drawY -= dimensions[7];
          context.resources.drawFrame( g , 0x55 , 10 , 0 , drawX , drawY );
        }
        if (context.panel.trigger.touched) {
          int drawX = posX + 0x78;
          int drawY = posY;
          drawX -= dimensions[6];
          drawY -= dimensions[7];
          context.resources.drawFrame( g , 0x3a , 6 , frame , drawX , drawY );
        }
        if (subBoard != null) {
          subBoard.draw( g , dimensions );
          for (int i = 0; i < subBoard.cellPositions.length; i++) {
            int dX = subBoard.cellPositions[ i ][ 0 ] * 0x18 - dimensions[6];
            dX += 0x0c;
            int dY = subBoard.cellPositions[ i ][ 1 ] * 0x18 - dimensions[7];
            dY -= subBoard.bobOffsets[ i ][ 0 ];
            Renderer.getInstance().drawFrame( g , 0x4b , 4 , effectFrames[ 0 ][ i ][ 1 ] , dX , dY );
          }
        }
      }
    }
    g.translate( 0 , 6 );
  }

  public final int getTop() {
    return posY;
  }

  public final int getBottom() {
    // The bottom edge adds sizes[3] from readRect, so attach must have run.
    return posY + sizes[3];
  }

  /**
   * Builds display copies of each occupant's child with displayState 1. This needs every occupant to be
   * non-null when showValues is set.
   */
  public final void setEnabled( boolean showCounts , boolean showValues ) {
    this.showCounts = showCounts;
    this.showValues = showValues;
    // Resetting selectedIndex hides any card until the next touched update.
    selectedIndex = -1;
    if (this.showValues) {
      displayCards = new Placeable[ board.occupants.length ];
      for (int i = 0; i < board.occupants.length; i++) {
        displayCards[i] = board.occupants[ i ].copy();
        ( (TileUnit) (displayCards[i]) ).displayState = 1;
      }
    }
  }

  /**
   * Under tutorialMode, a followerPending panel adds one follower tile at the panel's given cell
   * and then clears the flag, so it fires only once.
   */
  public final void checkSpecial() {
    if (context.tutorialMode) {
      if (context.panel.followerPending) {
        if (kind == 4) {
          TileUnit follower = new TileUnit(  context.panel.followerType , context.panel.followerColumn );
          follower.displayState = 2;
          board.addActiveUnitAt(follower, context.panel.followerSlot);
          context.panel.followerPending = false;
        }
      }
    }
  }
}
