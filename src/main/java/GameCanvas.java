/*
 * Runs the game's screen flow: one GameCanvas drives the frame loop in run, commits queued screen
 * switches and calls GameState's enter, update and exit hooks, which this class routes by screen
 * number to one method per screen. Nearly all state lives in static fields of GameState2 and
 * GameConfig, so handlers cooperate by writing those fields and by reading input events through
 * EventBus.isLocked. Modal scenes (screen 5) and the overlays 6 and 7 use two stacks: sceneStack
 * holds packed scene records, and setLoadingMode/restoreScreenState push and pop paused slot,
 * event and sound state, so every push needs a matching pop. When a scene opened from a normal
 * screen closes, onBack raises GameState2.gameOver for the next update, with elapsedTime holding
 * the scene's stage id and startTime the event, 65 or 66, that closed it; the screen underneath
 * reads these to act on the answer. The menu trees of screens 45, 44 and 49 are built as byte
 * arrays in GameState2.levelData.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends GameState
  implements Runnable
{
  /**
   * Copied from CMIDlet.canvas in the constructor; every paintFrame, flushGraphics and setSoftKeys
   * call in this class goes through it, so it stays null until getInstance has run once.
   */
  public static GameMain canvas = null;
  /**
   * The single controller handed out by getInstance.
   */
  private static GameCanvas instance = null;
  /**
   * Cleared by onBeginGameSession and set by updateLoadingBar once every item has loaded; the next
   * processed frame of screen 3 then runs the end-of-load sequence and stops the loader.
   */
  public static boolean loadDone;
  /**
   * Shared text field of the save screen 14: onOpenGame creates it off-screen at 1 x 1,
   * handleSaveInput moves it over the cursor sprite of slot 21 when an empty save is picked, and
   * onRestartGame disposes it when 14 is left. handleBankInput also reads it and drops the
   * reference when leaving screen 15.
   */
  public static TextInputField activeField = null;
  /**
   * Read by screen 16 to judge the date complete: day and month need at least one character and
   * year at least four; their int values become GameConfig.pendingDates.
   */
  public TextInputField dayInput;
  public TextInputField monthInput;
  public TextInputField yearInput;
  /**
   * Calls of handleTextEntry in state 2 since the last reveal step; a step runs on the tenth call,
   * or at once when no keyStateA resource is held, and resets it to 0.
   */
  public static int counter;
  /**
   * savedLayerMasks, savedSoundState and savedFlags are parallel three-entry stacks indexed by
   * stackDepth: setLoadingMode writes entry stackDepth and increments it, restoreScreenState
   * decrements it and reads the entry back. At most three levels can be open at once.
   */
  private static int[] savedLayerMasks;
  private static int[] savedSoundState;
  private static int[] savedFlags;
  private static int stackDepth;
  /**
   * The stackDepth at which setLoadingMode captured the grayscale backdrop, or -1 when none
   * exists; only one backdrop exists at a time, and restoreScreenState removes it when it pops
   * that same level.
   */
  private static int pendingStackLevel = -1;
  /**
   * Up to three packed scene records, one per nesting level of screen 5: [0] the stage id, [1] the
   * opening screen in the high 16 bits and the return target in the low 16, [2] the slot type in
   * bits 8 to 15, a flag in bit 7 and a 7-bit extra value.
   */
  public int[][] sceneStack;
  /**
   * Index of the open scene record, -1 when no scene is open; enterSceneWithFlags writes the entry
   * above it and onEnterNewScene then increments it.
   */
  public byte stackIndex;
  /**
   * Holds a full-screen offscreen image only while captureScreenStrips runs; it is set back to
   * null before that method returns.
   */
  public static Image snapshot = null;

  /**
   * Builds the controller on the first call; that call loads the base and extra resources and
   * queues screen 1, so it is the slow one.
   */
  public static GameCanvas getInstance()
  {
    if (instance == null) {
      instance = new GameCanvas();
    }
    return instance;
  }

  private GameCanvas()
  {
    // Three records, so scenes can nest at most three deep: a push writes sceneStack[stackIndex +
    // 1].
    this.sceneStack = new int[3][];

    this.stackIndex = -1;

    // SlotManager receives this controller before any resource loads or any slot is added.
    SlotManager.init(this);

    Resources.loadBase();
    Resources.loadExtra();

    // canvas must be set before changeScreen, because the hooks that follow paint and set soft
    // keys through it.
    canvas = CMIDlet.canvas;

    // The second argument names the loader screen (2 means none); here it is 3, whose hooks
    // onBeginGameSession and updateLoadingBar carry out the start-up load before screen 1 appears.
    changeScreen((short)1, (short)3);
  }

  /**
   * The screen hooks that GameState runs: enter from finishLoad, update every frame from
   * updateScene, exit from reloadScreen. Screen 2 means "no loader", and 46 and 56 are never
   * shown. Screen 11 shows text 0 and 12 the About text 1 with the version: main-menu item 7
   * opens 11 and item 8, the one before exit, opens 12. Only 5, 6, 7 and 14 have an exit hook.
   */
  protected final void enter(short screen)
  {
    switch (screen)
    {
    case 1: onStartSession(); break;
    case 3: onBeginGameSession(); break;
    case 4: onShow(); break;
    case 5: onEnterNewScene(); break;
    case 6: onOpenOptions(); break;
    case 7: onResume(); break;
    case 8: onOpenMainMenu(); break;
    case 9: onStart(); break;
    case 10: onOpenSettings(); break;
    case 11: onOpenAbout(); break;
    case 12: onOpenHelp(); break;
    case 13: onOpenShop(); break;
    case 14: onOpenGame(); break;
    case 15: onOpenStage(); break;
    case 16: onOpenShopItems(); break;
    case 17: onOpenSceneSwitch(); break;
    case 18: onOpenCredits(); break;
    case 19: onOpenArmy(); break;
    case 20: onOpenRoster(); break;
    case 21: onOpenArchive(); break;
    case 22: onOpenThirdMode(); break;
    case 23: onOpenFirstEpisode(); break;
    case 24: onOpenTactics(); break;
    case 25: onOpenFirstMode(); break;
    case 26: onOpenSecondMode(); break;
    case 27: onOpenFourthMode(); break;
    case 28: onOpenFifthMode(); break;
    case 29: onOpenSixthMode(); break;
    case 30: onOpenSeventhMode(); break;
    case 31: onOpenEighthMode(); break;
    case 32: onOpenNinthMode(); break;
    case 33: onOpenTenthMode(); break;
    case 34: onOpenEleventhMode(); break;
    case 35: onOpenFinalEpisode(); break;
    case 36: onOpenTestMenu(); break;
    case 37: onOpenNameEntry(); break;
    case 38: onOpenNameMeter(); break;
    case 39: onOpenVault(); break;
    case 40: onOpenDateEntry(); break;
    case 41: onOpenSupply(); break;
    case 42: onOpenForge(); break;
    case 43: onOpenFinalMeter(); break;
    case 44: onOpenMorale(); break;
    case 45: onOpenDialog(); break;
    case 47: onOpenTrade(); break;
    case 48: onOpenRepair(); break;
    case 49: onOpenSaveSlot(); break;
    case 50: onOpenScout(); break;
    case 51: onOpenSecondEpisode(); break;
    case 52: onOpenLevel(); break;
    case 53: onOpenThirdEpisode(); break;
    case 54: onOpenCamp(); break;
    case 55: onOpenTreasury(); break;
    case 57: onOpenLink(); break;
    }
  }

  /**
   * updateScene, and so this method, runs only on frames where run finds an event lock,
   * screenChanged or gameOver set; screens that must act on every frame (loading, episodes, dialog
   * modes) set screenChanged. A handler sees a frame's locks only once, because run calls
   * EventBus.unlockAll after the update.
   */
  protected final void update(short screen)
  {
    switch (screen)
    {
    case 1: handleSettingsInput(); break;
    case 3: updateLoadingBar(); break;
    case 4: onHide(); break;
    case 5: handleConfirmInput(); break;
    case 6: handleLevelSelect(); break;
    case 7: onTimerTick(); break;
    case 8: handleTitle(); break;
    case 9: handleMainMenuInput(); break;
    case 10: handleUnitMenu(); break;
    case 11: handleNewGameInput(); break;
    case 12: handleLinkInput(); break;
    case 13: handleCodeInput(); break;
    case 14: handleSaveInput(); break;
    case 15: handleBankInput(); break;
    case 16: handleChoiceInput(); break;
    case 17: handleOptionInput(); break;
    case 18: handleBuildMenu(); break;
    case 19: handleTextEntry(); break;
    case 20: handleArchiveInput(); break;
    case 21: handleRetry(); break;
    case 22: handleThirdMode(); break;
    case 23: handleFirstEpisode(); break;
    case 24: handlePartMenu(); break;
    case 25: handleFirstMode(); break;
    case 26: handleSecondMode(); break;
    case 27: handleFourthMode(); break;
    case 28: handleFifthMode(); break;
    case 29: handleSixthMode(); break;
    case 30: handleSeventhMode(); break;
    case 31: handleEighthMode(); break;
    case 32: handleNinthMode(); break;
    case 33: handleTenthMode(); break;
    case 34: handleEleventhMode(); break;
    case 35: handleFinalEpisode(); break;
    case 36: handleTestMenu(); break;
    case 37: handleNameEntry(); break;
    case 38: handleSupplyInput(); break;
    case 39: handleVaultInput(); break;
    case 40: handleForgeInput(); break;
    case 41: handleMarketInput(); break;
    case 42: handleThirdMeterInput(); break;
    case 43: handleFinalMeterInput(); break;
    case 44: handleSaveMorale(); break;
    case 45: handleAttack(); break;
    case 47: handleTrade(); break;
    case 48: handleVaultSupply(); break;
    case 49: handleSlotPick(); break;
    case 50: handleScout(); break;
    case 51: handleSecondEpisode(); break;
    case 52: handleListInput(); break;
    case 53: handleThirdEpisode(); break;
    case 54: handleCampInput(); break;
    case 55: handleTreasuryInput(); break;
    case 57: handleExternalLink(); break;
    }
  }

  /**
   * Screen 5's hook pops a scene, 6's and 7's close their overlays and restore the state saved
   * when they opened, and 14's disposes activeField.
   */
  protected final void exit(short screen)
  {
    switch (screen)
    {
    case 5: onBack(); break;
    case 6: onBeginGame(); break;
    case 7: onExit(); break;
    case 14: onRestartGame(); break;
    }
  }

  /**
   * Each pass of the game loop restarts stopped sound, ticks the pool, commits at most one screen
   * switch and one update, paints when needed and waits for the next frame.
   */
  public final void run()
  {
    // CMIDlet.state becomes 2 when scene 31, opened by main-menu item 9, is closed with event 65;
    // the loop then ends and destroyApp runs.
    while (CMIDlet.state != 2)
    {
      Thread.yield();
      // With soundStopFlag set, a sound that has stopped is replayed from currentSoundId and
      // loopCount at the top of every pass, even while suspended.
      if ((GameState2.soundStopFlag) && (!SoundPlayer.isPlaying())) {
        SoundPlayer.playSound(SoundPlayer.currentSoundId, SoundPlayer.loopCount);
      }
      // frameTime is stamped before the suspended check, so it keeps advancing while the game is
      // suspended.
      GameMain.frameTime = System.currentTimeMillis();

      // While suspended the loop only yields and starts over: no ticks, updates, paints or frame
      // waits happen.
      if (GameMain.suspended)
      {
        continue;
      }

      ResourcePool.tick();

      if (EventBus.cacheSizes[83] != 0) {
        EventBus.markUsed(83);
      }

      // Frame work happens only when input is pending, a screen change is flagged or a scene has
      // just closed; otherwise the loop goes straight to the frame wait.
      if ((EventBus.hasLocks()) || (screenChanged) || (GameState2.gameOver))
      {
        // Back from an interruption, outside screen 4 and with no switch pending, an overlay opens
        // over the current screen: resumeMenu 0 opens screen 6 and 1 screen 7; any other value
        // opens nothing.
        if ((GameState2.resumePending) && (super.currentScreen != 4) && (!EventBus.isLocked(45)))
        {
          GameState2.resumePending = false;
          switch (GameState2.resumeMenu)
          {
          case 0:
            saveAndOpenGameMenu();
            break;
          case 1:
            openPausePopup();
          }
        }
        else {
          // Queued events are dispatched before the slot update and the screen update, so this
          // frame's handlers already see them.
          if (EventBus.hasRecent()) {
            GameMain.dispatchEvents();
            EventBus.resetRecent();
          }

          if (SlotManager.handleMask != 0) {
            SlotManager.updateSlots();
          }

          updateScene();

          // gameOver is meant for one update: the handlers have read it by now, so it is cleared
          // here; the soft key bar is refreshed unless a switch is pending.
          if (GameState2.gameOver) {
            if (!EventBus.isLocked(45)) {
              GameMain.softKeyBar.invalidate((byte)50);
            }

            GameState2.gameOver = false;
          }

        }

        // Event 45 marks a pending screen switch. The old screen's exit hook runs through
        // reloadScreen only when mustReload is set; openPausePopup, openGameMenu and
        // enterSceneWithFlags clear it so the screen under an overlay is not torn down.
        if (EventBus.isLocked(45))
        {
          if (mustReload)
            reloadScreen();
          else if (GameMain.needsFlush)
          {
            canvas.paintFrame(null);

            canvas.flushGraphics();
          }

          // A loader was requested: the target parks in returnScreen and the loader becomes the
          // screen shown now. Example: with queuedScreen 10 and requestedScreen 4, returnScreen
          // becomes 10 and screen 4 is shown.
          if (requestedScreen != 2)
          {
            super.returnScreen = queuedScreen;
            queuedScreen = requestedScreen;
            screenChanged = true;
          }

          // The loader screen 4 never becomes previousScreen, so after a load previousScreen still
          // names the last real screen; openMenu compares it with currentScreen to tell a replay
          // from a fresh entry.
          if (super.currentScreen != 4) {
            super.previousScreen = super.currentScreen;
          }

          super.currentScreen = queuedScreen;

          Thread.yield();

          // Stage data comes from the real target: returnScreen when a loader was interposed,
          // otherwise the new current screen; finishLoad then runs the enter hook.
          if (reloadRequested) {
            if (requestedScreen != 2)
              applyStageData(super.returnScreen);
            else {
              applyStageData(super.currentScreen);
            }
            finishLoad();
          }

          // Clearing event 45 ends the switch; resumePending and the soft key refresh above both
          // wait for it.
          EventBus.unlock(45);
        }

        // All remaining locks are dropped on each processed frame, so an input event reaches
        // exactly one update.
        EventBus.unlockAll();

        if (GameMain.needsFlush)
        {
          canvas.paintFrame(null);
          canvas.flushGraphics();
        }
      }

      // The loop spins until GameMain.ready before the memory check and the frame wait.
      while (!GameMain.ready) {
        Thread.yield();
      }

      // Below 50000 free bytes a collection is forced, with a 30 ms pause, before the frame wait.
      if (Runtime.getRuntime().freeMemory() < 50000L) {
        System.gc();
        try {
          Thread.sleep(30L);
        } catch (InterruptedException ex) {
          ex.printStackTrace();
        }
      }

      GameMain.waitFrame(20L);
    }
    CMIDlet.instance.destroyApp(false);
  }

  /**
   * Prepares the slots a screen needs after a switch. Bit 0x8 of the first value of stage data 2
   * keeps the resource pool and bit 0x4 keeps the sprites; stage data 0 lists the slot types to
   * add, in order. Example: flags 0x4 clear the pool but keep the sprites.
   */
  private static void applyStageData(int stageId)
  {
    short[] flags;
    if (((flags = Resources.getStageData(stageId, 2))[0] & 0x8) == 0) {
      ResourcePool.clear();
    }
    if ((flags[0] & 0x4) == 0) {
      GameMain.clearSprites();
    }

    short[] ids = Resources.getStageData(stageId, 0);
    for (int idx = 0; idx < ids.length; idx++)
      SlotManager.addSlot((byte)ids[idx]);
  }

  /**
   * Returns -1 for screens 1 to 4, 27 and 57 and 0 otherwise, looking through overlays to the
   * screen underneath. Example: the popup 7 over a scene 5 opened from screen 27 has bonusX 5,
   * which maps to scrollX 27, so the result is -1.
   */
  public final int getScreenLayer()
  {
    short screen = super.currentScreen;

    // While a switch is pending the queued screen counts, except a queued scene 5, which leaves
    // the current screen in place.
    if ((EventBus.isLocked(45)) && (queuedScreen != 5)) {
      screen = queuedScreen;
    }
    if (screen == 6)
      screen = GameState2.bonusY;
    else if (screen == 7) {
      screen = GameState2.bonusX;
    }
    if (screen == 5) {
      screen = GameState2.scrollX;
    }

    switch (screen)
    {
    case 1:
    case 2:
    case 3:
    case 4:
    case 27:
    case 57:
      return -1;
    }

    return 0;
  }

  /**
   * Fills row 0 of the list tables for the main menu, screen 9: frameIndexTable holds the item ids
   * handleMainMenuInput switches on, and frameDelayTable the slot type updateSelection shows while
   * each item is selected. Item 10, which opens the link screen 57, is inserted third only when
   * OptionsMenu or HintSprite can supply a link, the same checks handleExternalLink uses.
   */
  private static void setupMainMenuItems()
  {
    if ((!OptionsMenu.isAvailable()) && (!HintSprite.isShowing()))
    {
      GameState2.frameIndexTable[0] = new int[] { 5, 6, 7, 8, 9 };

      GameState2.frameDelayTable[0] = new byte[] { 31, 29, 27, 24, 25 };
    }
    else {
      GameState2.frameIndexTable[0] = new int[] { 5, 6, 10, 7, 8, 9 };

      GameState2.frameDelayTable[0] = new byte[] { 31, 29, 28, 27, 24, 25 };
    }
  }

  /**
   * Builds row 5, the part list of screen 24, from the current save's star mask: each set bit b of
   * the low 12 bits gives item 168 + b with side slot 26. Example: mask 0x805 has bits 0, 2 and
   * 11, giving items 168, 170 and 179.
   */
  private static void setupPartMenuItems()
  {
    int mask = GameConfig.slotStars[GameConfig.currentSlot];
    int count = 0;
    // The first pass only counts set bits, so the arrays below are allocated at their exact size.
    for (int bit = 0; bit < 12; bit++) {
      if ((mask & 1 << bit) != 0) {
        count++;
      }

    }

    GameState2.frameIndexTable[5] = new int[count];

    GameState2.frameDelayTable[5] = new byte[count];

    int idx = 0;
    for (int bit = 0; bit < 12; bit++)
    {
      if ((mask & 1 << bit) != 0) {
        GameState2.frameIndexTable[5][idx] = (168 + bit);
        GameState2.frameDelayTable[5][idx] = 26;
        idx++;
      }
    }
  }

  /**
   * Builds a menu tree in GameState2.levelData. A menu node is {header, links, labels...}: header
   * {parent, selected item}, one link byte per item, labels from index 2. A leaf is {{parent},
   * null, text}. A link >= 0 is a node index, and a negative link -e - 1 ends navigation with
   * value e. Indices are stored as bytes, so a tree must stay within 128 nodes; case 0 builds 72.
   */
  private void buildScreenItems(int screen)
  {
    switch (screen)
    {
    case 0:
      // Case 0, used by screen 45 through onOpenDialog: a root of four entries (texts 16 to 19);
      // the first three lead to a submenu of texts 24, 14 and 25, the fourth to a one-entry
      // submenu of text 14.
      int root = addNodeFromIds(new int[] { 16, 17, 18, 19 });
      int[] children = new int[4];
      int[] childIds = { 24, 14, 25 };
      for (int idx = 0; idx < children.length; idx++) {
        if (idx < 3)
          children[idx] = addNodeFromIds(childIds);
        else {
          children[idx] = addNodeFromIds(new int[] { 14 });
        }
        setChildLink(root, idx, children[idx]);
      }

      // In each of the first three submenus, entry 0 is a single text leaf, entry 1 a numbered
      // list of leaves, and entry 2 a terminal with value 0, 1 or 2 respectively, which
      // handleAttack copies into extraCount.
      linkNode(children[0], 0, 95);
      // Labels "1" to "9" as decimal glyph bytes; their leaves are texts 96 to 104.
      byte[][] labelsAB = new byte[9][];
      for (int idx = 0; idx < labelsAB.length; idx++)
        labelsAB[idx] = Glyphs.intToDecimal(idx + 1);
      int nodeGroupA = addNodeWithChildren(labelsAB);
      setChildLink(children[0], 1, nodeGroupA);
      for (int idx = 0; idx < labelsAB.length; idx++) {
        linkNode(nodeGroupA, idx, 96 + idx);
      }
      // Terminal value 0 for the first submenu; the next two get 1 and 2.
      setChildEnd(children[0], 2, 0);

      linkNode(children[1], 0, 105);
      // The second group reuses `labelsAB`, so both groups point at the same label arrays.
      int nodeGroupB = addNodeWithChildren(labelsAB);
      setChildLink(children[1], 1, nodeGroupB);
      for (int idx = 0; idx < labelsAB.length; idx++) {
        linkNode(nodeGroupB, idx, 106 + idx);
      }
      setChildEnd(children[1], 2, 1);

      linkNode(children[2], 0, 115);
      // Eleven labels: "1" to "9", then "11" and "22"; their leaves are texts 116 to 126.
      byte[][] labelsC = new byte[11][];
      for (int idx = 0; idx < labelsC.length; idx++)
        if (idx < 9)
          labelsC[idx] = Glyphs.intToDecimal(idx + 1);
        else if (idx == 9)
          labelsC[idx] = Glyphs.intToDecimal(11);
        else {
          labelsC[idx] = Glyphs.intToDecimal(22);
        }
      int nodeGroupC = addNodeWithChildren(labelsC);
      setChildLink(children[2], 1, nodeGroupC);
      for (int idx = 0; idx < labelsC.length; idx++) {
        linkNode(nodeGroupC, idx, 116 + idx);
      }
      setChildEnd(children[2], 2, 2);

      // Labels "1" to "31" for the fourth submenu, whose leaves are texts 127 to 157.
      byte[][] labelsD = new byte[31][];
      for (int idx = 0; idx < labelsD.length; idx++)
        labelsD[idx] = Glyphs.intToDecimal(idx + 1);
      int nodeGroupD = addNodeWithChildren(labelsD);
      setChildLink(children[3], 0, nodeGroupD);
      for (int idx = 0; idx < labelsD.length; idx++)
        linkNode(nodeGroupD, idx, 127 + idx);
      break;
    // Cases 1 and 2 list the current save's ten entries as "N. " followed by text 57 for an empty
    // entry or by its saved title. Case 2 (screen 49) links each saved entry to a leaf holding its
    // formatted summary; in case 1 (screen 44), and for empty entries, each entry is a terminal
    // carrying its own index, which handleSaveMorale reads back from lives.
    case 1:
    case 2:
      byte[][] labels = new byte[10][];

      for (int idx = 0; idx < labels.length; idx++)
      {
        if (GameConfig.slotExtras[GameConfig.currentSlot][idx] == null)
        {
          labels[idx] = Glyphs.concat(
            Glyphs.toBytes(String.valueOf(idx + 1) + ". "), 
            Resources.getText(57));
        } else
        {
          labels[idx] = Glyphs.concat(
            Glyphs.toBytes(String.valueOf(idx + 1) + ". "), 
            GameConfig.slotPayloads[GameConfig.currentSlot][idx]);
        }
      }

      root = addNodeWithChildren(labels);

      for (int idx = 0; idx < labels.length; idx++)
        if ((screen != 1) && 
          (GameConfig.slotExtras[GameConfig.currentSlot][idx] != null))
          linkNodeData(root, idx, 
            GameConfig.formatSummary(
            GameConfig.slotExtras[GameConfig.currentSlot][idx]));
        else
          setChildEnd(root, idx, idx);
    }
  }

  /**
   * Appends a menu node and returns its index; every call copies the outer array, so the cost of
   * building grows with the tree. The header starts with parent -1 (a root until setChildLink) and
   * item 0 selected, and each link byte stays 0 until set.
   */
  private static int addNodeWithChildren(byte[][] labels)
  {
    byte[][][] newLevel;
    if (GameState2.levelData == null) {
      newLevel = new byte[1][][];
    }
    else {
      newLevel = new byte[GameState2.levelData.length + 1][][];
      System.arraycopy(GameState2.levelData, 0, newLevel, 0, 
        GameState2.levelData.length);
      GameState2.levelData = null;
    }
    int newIndex = newLevel.length - 1;
    newLevel[newIndex] = new byte[2 + labels.length][];
    newLevel[newIndex][0] = new byte[] { -1, 0 };
    newLevel[newIndex][1] = new byte[labels.length];

    // Only references are copied, so the tree shares the caller's label arrays.
    System.arraycopy(labels, 0, newLevel[newIndex], 2, labels.length);

    GameState2.levelData = newLevel;

    return newIndex;
  }

  /**
   * Menu node whose labels are the resource texts of ids, in order.
   */
  private int addNodeFromIds(int[] ids)
  {
    byte[][] labels = new byte[ids.length][];
    for (int idx = 0; idx < labels.length; idx++) {
      labels[idx] = Resources.getText(ids[idx]);
    }
    return addNodeWithChildren(labels);
  }

  private int linkNode(int parent, int slot, int childId)
  {
    return linkNodeData(parent, slot, Resources.getText(childId));
  }

  /**
   * Appends a leaf under parent and links it at item slot; levelData must already hold parent, and
   * slot must be inside its link array.
   */
  private static int linkNodeData(int parent, int slot, byte[] data)
  {
    byte[][][] newLevel = new byte[GameState2.levelData.length + 1][][];
    System.arraycopy(GameState2.levelData, 0, newLevel, 0, 
      GameState2.levelData.length);
    GameState2.levelData = null;
    int newIndex = newLevel.length - 1;
    newLevel[newIndex] = new byte[3][];
    newLevel[newIndex][0] = new byte[] { (byte)parent };
    newLevel[newIndex][1] = null;
    newLevel[newIndex][2] = data;
    // The new index is stored as a byte in the parent's link array; see the 128-node limit on
    // buildScreenItems.
    newLevel[parent][1][slot] = (byte)newIndex;
    GameState2.levelData = newLevel;
    return newIndex;
  }

  /**
   * Links an existing node in both directions: the child's header records the parent, and the
   * parent's link records the child.
   */
  private static void setChildLink(int node, int slot, int child)
  {
    GameState2.levelData[child][0][0] = (byte)node;
    GameState2.levelData[node][1][slot] = (byte)child;
  }

  /**
   * Encodes a terminal as -end - 1 so that end 0 stays distinct from node 0: end 0 is stored as -1
   * and end 2 as -3; handleNavigation decodes it.
   */
  private static void setChildEnd(int node, int slot, int end)
  {
    GameState2.levelData[node][1][slot] = (byte)(-end - 1);
  }

  /**
   * Opens list stage stage: restores its remembered item, adds slot 6, list slot 20 and cursor
   * slot 21, derives the cursor offsets and loops sound 1.
   */
  private void startStage(int stage)
  {
    GameState2.stageIndex = (byte)stage;
    // stageFlags[stage] keeps the last chosen item of each list; handlers write it on event 65 so
    // the list reopens on that item.
    GameState2.subStageIndex = GameState2.stageFlags[stage];
    // screenId -1 means no side slot is shown yet, so updateSelection adds one; tickCount is the
    // list's scroll offset.
    GameState2.screenId = -1;
    GameState2.tickCount = 0;

    SlotManager.addSlot((byte)6);
    int slotA = SlotManager.addSlot((byte)20);
    int slotB = SlotManager.addSlot((byte)21);
    ControlSprite anchor = (ButtonSprite)GameMain.findSprite(slotA, 5);
    ControlSprite cursor = (ButtonSprite)GameMain.findSprite(slotB, 5);

    // Offsets that centre the cursor sprite over the list's anchor sprite: anchor x minus half the
    // width difference minus cursor x. Example: anchor x 40 width 100 and cursor x 0 width 120
    // give 40 - 10 - 0 = 30; currentLevel does the same for y.
    GameState2.maxCount = (anchor.bounds.x - 
      (cursor.bounds.width - anchor.bounds.width >> 1) - cursor.bounds.x);
    GameState2.currentLevel = (anchor.bounds.y - 
      (cursor.bounds.height - anchor.bounds.height >> 1) - cursor.bounds.y);

    updateSelection();

    SoundPlayer.playSound(1, -1);
  }

  /**
   * Keeps the selected item visible, moves the cursor to it and swaps the side slot. If the item's
   * icon sticks out above its clip, the list moves down by the gap; if it sticks out below, the
   * list moves up until the item's bottom meets the clip bottom, with canvasWidth serving as the
   * row height.
   */
  private static void updateSelection()
  {
    int listSlot;
    ControlSprite anchor = GameMain.findIcon(listSlot = SlotManager.indexOf(20), 85, 
      GameState2.subStageIndex);
    int shift = 0;

    if (anchor.bounds.y < anchor.clip.y)
      shift = anchor.clip.y - anchor.bounds.y;
    else if (anchor.bounds.y + GameState2.canvasWidth > anchor.clip.bottom())
      shift = anchor.clip.bottom() - anchor.bounds.y - GameState2.canvasWidth;
    if (shift != 0) {
      // Shifts every list widget from the id of sprite 5 in the list slot onward, until the array
      // ends or holds a null.
      for (int index = GameMain.findSprite(listSlot, 5).id; 
        (index < Stage.widgets[listSlot].length) && 
        (Stage.widgets[listSlot][index] != null); index++) {
        Stage.widgets[listSlot][index].translate(0, shift);
      }
      // tickCount accumulates every shift so the cursor target below stays in step with the moved
      // list.
      GameState2.tickCount += shift;
    }

    // Cursor target y = base offset + scroll + row * canvasWidth. Example: currentLevel 20,
    // tickCount -30, row 3 and canvasWidth 24 give 20 - 30 + 72 = 62.
    SlotManager.setupScroll(21, GameState2.maxCount, 
      GameState2.currentLevel + GameState2.tickCount + 
      GameState2.subStageIndex * GameState2.canvasWidth, 
      true);

    SlotManager.setSlotValue(21, 0);

    // The side slot for the selected item comes from frameDelayTable; it is replaced only when it
    // changes, and a negative id means none.
    if (GameState2.screenId != GameState2.frameDelayTable[GameState2.stageIndex][GameState2.subStageIndex])
    {
      if (GameState2.screenId >= 0) {
        SlotManager.removeSlot(GameState2.screenId);
      }
      GameState2.screenId = GameState2.frameDelayTable[GameState2.stageIndex][GameState2.subStageIndex];
      if (GameState2.screenId >= 0)
        SlotManager.addSlot(GameState2.screenId);
    }
  }

  /**
   * Event 12 moves up and 13 down, both wrapping. Example with five items: up from 0 goes to 4,
   * down from 4 goes to 0.
   */
  private void moveSelection()
  {
    if ((EventBus.isLocked(12)) || (EventBus.isLocked(13)))
    {
      if (EventBus.isLocked(12)) {
        if (--GameState2.subStageIndex < 0)
          GameState2.subStageIndex = (byte)(GameState2.frameIndexTable[GameState2.stageIndex].length - 1);
      }
      else if (++GameState2.subStageIndex >= GameState2.frameIndexTable[GameState2.stageIndex].length) {
        GameState2.subStageIndex = 0;
      }
      updateSelection();
    }
  }

  /**
   * Refreshes row 2 of the save list of screen 14: an existing save gets item id -1 and its stored
   * bytes in mapData, an empty one gets item 34; each of the three gets side slot 32. Row 2 needs
   * at least three entries, which onOpenGame ensures.
   */
  private static void refreshChoices()
  {
    for (int slot = 0; slot < 3; slot++) {
      if (GameConfig.hasSlot(slot))
      {
        if (GameState2.mapData == null)
          GameState2.mapData = new byte[3][];
        else if (GameState2.mapData[slot] != null) {
          GameState2.mapData[slot] = null;

        }

        GameState2.frameIndexTable[2][slot] = -1;

        GameState2.mapData[slot] = GameConfig.slotBytes[slot];
      }
      else {
        GameState2.frameIndexTable[2][slot] = 34;
      }

      GameState2.frameDelayTable[2][slot] = 32;
    }
  }

  /**
   * onOpenAbout passes 0 and onOpenHelp 1; the mode is stored in GameState2.currentSound before
   * slot 52 is added.
   */
  private static void setMenuMode(int mode) {
    GameState2.currentSound = mode;

    SlotManager.addSlotFlagged((byte)52, true);
  }

  /**
   * Starts slot 52 running backward to value 10 and drops the menu tree; handleNewGameInput and
   * handleLinkInput finish leaving once event 64 arrives with slot 52 done.
   */
  private void exitToMenu()
  {
    int slot;
    SlotManager.setForward(slot = SlotManager.indexOf(52), false);

    SlotManager.setValueClamped(slot, 10);

    clearSceneState();
  }

  /**
   * Drops the menu tree and disposes both menu sprites; score is reset because it holds the
   * current node index.
   */
  private static void clearSceneState()
  {
    GameState2.levelData = null;
    GameState2.score = 0;
    if (GameState2.menuScene != null) {
      GameState2.menuScene.dispose();
      GameState2.menuScene = null;
    }
    if (GameState2.gameScene != null) {
      GameState2.gameScene.dispose();
      GameState2.gameScene = null;
    }
  }

  /**
   * Starts tree navigation: score 0 makes the root current, and cursorX and cursorY are the start
   * values handleNavigation gives slot keyStateC when moving forward and back.
   */
  private void enterScene(int stage, byte slotType, short cursorX, short cursorY)
  {
    GameState2.score = 0;

    buildScreenItems(stage);

    GameState2.cursorX = cursorX;
    GameState2.cursorY = cursorY;

    // The navigation slot's index is kept in keyStateC for handleNavigation and createSprite.
    GameState2.keyStateC = SlotManager.addSlotFlagged(slotType, true);
  }

  /**
   * Moves through the tree on event 65 (into the selected item) and 66 (back to the parent).
   * Returns false when nothing moved: 65 on a leaf, a terminal (its value goes to lives and event
   * 82 is marked), or 66 at the root on screen 49. At the root on other screens 66 starts
   * exitToMenu and returns true, as does a frame without either event.
   */
  private boolean handleNavigation()
  {
    if (EventBus.isLocked(65)) {
      if (GameState2.levelData[GameState2.score][1] == null) {
        return false;
      }
      AuxButtonSprite button = (AuxButtonSprite)GameState2.menuScene;
      // The chosen item is saved in the node header so coming back shows it still selected.
      GameState2.levelData[GameState2.score][0][1] = (byte)button.index;

      byte next;
      if ((next = GameState2.levelData[GameState2.score][1][button.index]) < 0)
      {
        // Example: a link of -3 decodes to lives 2.
        GameState2.lives = (-next - 1);

        EventBus.markUsed(82);

        return false;
      }

      GameState2.score = next;

      // A menu entered anew starts at its first item.
      if (GameState2.levelData[next][1] != null) {
        GameState2.levelData[next][0][1] = 0;
      }

      // The new sprite starts one width to the right of the current one, and the back branch
      // below places it one width to the left.
      Rect rect = new Rect(GameState2.menuScene.bounds);
      rect.x += rect.width;

      GameState2.gameScene = createSprite(next, rect, 
        GameState2.keyStateC);

      GameState2.gameScene.setClip(GameState2.menuScene.clip, 
        false);

      // Forward moves restart slot keyStateC from cursorX running forward; back moves restart it
      // from cursorY running backward.
      SlotManager.values[GameState2.keyStateC] = GameState2.cursorX;

      SlotManager.setForward(GameState2.keyStateC, true);

      SlotManager.setPaused(GameState2.keyStateC, false);
    }
    else if (EventBus.isLocked(66))
    {
      // Only the root has a negative parent.
      if (GameState2.levelData[GameState2.score][0][0] < 0) {
        if (super.currentScreen != 49) {
          exitToMenu();
          return true;
        }

        return false;
      }
      byte prev;
      GameState2.score = (prev = GameState2.levelData[GameState2.score][0][0]);

      // The sprite being left becomes gameScene, and the parent's sprite is created as the new
      // menuScene.
      GameState2.gameScene = GameState2.menuScene;

      Rect rect = new Rect(GameState2.gameScene.bounds);
      rect.x -= rect.width;

      GameState2.menuScene = createSprite(prev, rect, 
        GameState2.keyStateC);

      GameState2.menuScene.setClip(GameState2.gameScene.clip, 
        false);

      SlotManager.values[GameState2.keyStateC] = GameState2.cursorY;

      SlotManager.setForward(GameState2.keyStateC, false);

      SlotManager.setPaused(GameState2.keyStateC, false);
    }

    return true;
  }

  private static boolean hasNextNode()
  {
    if (GameState2.levelData[GameState2.score][1] != null) {
      return true;
    }
    return false;
  }

  /**
   * True when the current node is a menu and its item child links to a node, false for a terminal;
   * screen 49 uses this to choose its soft keys.
   */
  public final boolean isChildEnabled(int child)
  {
    if (!hasNextNode()) {
      return false;
    }
    if (GameState2.levelData[GameState2.score][1][child] >= 0) {
      return true;
    }
    return false;
  }

  /**
   * Builds the sprite for a node: a leaf becomes a ButtonSprite with its text, a menu an
   * AuxButtonSprite of its labels with the saved item selected. Arrow widgets come from slot keyId
   * when it is non-negative and both exist. The sprites are marked non-disposable; clearSceneState
   * and handleAttack dispose them explicitly.
   */
  public static ControlSprite createSprite(int node, Rect rect, int keyId)
  {
    if (GameState2.levelData[node][1] == null) {
      ButtonSprite button = new ButtonSprite(rect.x, rect.y, 
        rect.width, rect.height, GameState2.levelData[node][2], (byte)0, 
        (byte)1);
      if (keyId >= 0) {
        ImageWidget left = GameMain.getWidget(keyId, 196762);

        ImageWidget right = GameMain.getWidget(keyId, 262298);
        if ((left != null) && (right != null)) {
          button.setArrows(left, right);
        }
      }
      button.disposable = false;
      return button;
    }
    // A menu's labels start at index 2, one per link entry.
    byte[][] labels = new byte[GameState2.levelData[node][1].length][];

    System.arraycopy(GameState2.levelData[node], 2, labels, 0, labels.length);

    AuxButtonSprite aux;
    (aux = new AuxButtonSprite(rect, labels, (byte)0)).setSelected(GameState2.levelData[node][0][1]);

    aux.disposable = false;

    if (keyId >= 0) {
      ImageWidget left = GameMain.getWidget(keyId, 196762);

      ImageWidget right = GameMain.getWidget(keyId, 262298);
      if ((left != null) && (right != null)) {
        aux.setArrows(left, right);
      }
    }
    return aux;
  }

  /**
   * Difficulty 3 becomes 4 when menuOpen is false, and resetSession maps 4 back to 3 for
   * enterStage. slotLevels[..][0] >= 0 means a saved board exists; it is loaded and isReady then
   * follows event 78. The intro state 0 is used only for difficulty 0 or 4 without a saved board.
   */
  private void startEpisode(int episode)
  {
    Resources.selectStage(episode);

    // screenChanged keeps the episode updating on every frame, even without input.
    screenChanged = true;

    // Slot 15 is added at the episode's tier value, and its sprite 4 is replaced by the board,
    // which takes over its bounds.
    ControlSprite anchor = GameMain.findSprite(SlotManager.addSlotAtValue((byte)15, 
      GameConfig.tierOf(episode)), 4);

    GameConfig.board = new ActiveEvent(anchor.bounds, episode);
    Stage.replace(anchor, GameConfig.board, true);

    GameConfig.difficulty = episode;
    if ((GameConfig.difficulty == 3) && (!GameState2.menuOpen)) {
      GameConfig.difficulty = 4;
    }
    GameConfig.isReady = false;

    if (GameConfig.slotLevels[GameConfig.currentSlot][GameConfig.difficulty][0] >= 0)
    {
      GameConfig.loadBoard();
      if (EventBus.isLocked(78)) {
        GameConfig.isReady = true;
      }
    }
    // Every episode except 3 sets audio 2.
    if (episode != 3) {
      GameConfig.setAudio(2);
    }
    canvas.setSoftKeys(-1, 79);
    // Example: difficulty 1 skips the intro state; difficulty 0 skips it too once a board has been
    // saved.
    if (((GameConfig.difficulty != 0) && (GameConfig.difficulty != 4)) || 
      (GameConfig.slotLevels[GameConfig.currentSlot][GameConfig.difficulty][0] >= 0))
    {
      setScreenState((byte)1);
    } else {
      setScreenState((byte)0);
    }
  }

  /**
   * Logic shared by the four episode screens; returns true when it has consumed the frame. State 0
   * shows the intro scene, 211 for difficulty 0 and 210 otherwise, and moves to state 1 once it
   * closes; state 1 steps the board.
   */
  private boolean handleScreenInput() {
    switch (GameState2.pendingAction)
    {
    case 0:
      if (!GameState2.gameOver) {
        if (GameConfig.difficulty == 0)
          enterSceneNoArgs((byte)0, 211);
        else {
          enterSceneNoArgs((byte)0, 210);
        }
        setSceneIndex(74, -1);
      }
      else {
        setScreenState((byte)1);
      }

      return true;
    case 1:
      // Scene 84, opened by event 66 below, closed with 65 saves and leaves: to 24 from the final
      // episode outside the main flow, else to 10.
      if ((GameState2.gameOver) && (GameState2.elapsedTime == 84) && 
        (GameState2.startTime == 65))
      {
        closeScreen();

        if ((super.currentScreen == 35) && (!GameState2.menuOpen))
          changeScreen((short)24, (short)4);
        else
          changeScreen((short)10, (short)4);
        return true;
      }

      // isReady, set by startEpisode for a loaded board, raises event 78 once.
      if (GameConfig.isReady) {
        EventBus.markUsed(78);

        GameConfig.isReady = false;
      }

      GameConfig.board.step((byte)-1);

      if (EventBus.isLocked(81)) {
        GameConfig.slotLevels[GameConfig.currentSlot][GameConfig.difficulty][5] += 1;

        // The 300-point bonus is given when the count reaches required exactly, so it is paid only
        // once.
        if (GameConfig.slotLevels[GameConfig.currentSlot][GameConfig.difficulty][5] == GameConfig.board.required) {
          GameConfig.addPoints(300, true);
        }

      }

      // Event 80 counts into entry 4 of the level record, which the episodes compare with
      // board.targetCount.
      if (EventBus.isLocked(80)) {
        GameConfig.slotLevels[GameConfig.currentSlot][GameConfig.difficulty][4] += 1;
      }

      // Difficulty 3 occurs only in the main flow; there, event 66 is ignored until progress is 6.
      if ((EventBus.isLocked(66)) && 
        ((GameConfig.difficulty != 3) || 
        (GameConfig.slotProgress[GameConfig.currentSlot] == 6))) {
        enterSceneNoArgs((byte)0, 84);
        setSceneIndex(69, 70);
        GameMain.endScene();
        return true;
      }

      GameConfig.updateDisplay();
    }

    return false;
  }

  /**
   * Saves the board of the episode being left, through prepareScreenLoad, before resetSession
   * drops it.
   */
  private void closeScreen()
  {
    reopenCurrentScreen();
    resetSession();
  }

  /**
   * Drops the board and its views and stops per-frame updates; enterStage receives difficulty 4
   * mapped back to 3.
   */
  private void resetSession()
  {
    GameConfig.board = null;

    screenChanged = false;

    GameConfig.mainMeter = null;
    GameConfig.secondaryMeter = null;
    GameConfig.scoreText = null;
    GameConfig.timeText = null;
    GameConfig.toggle = null;
    Resources.enterStage(GameConfig.difficulty == 4 ? 3 : GameConfig.difficulty);
  }

  /**
   * Enter hook shared by the dialog-mode screens. Re-entering the same screen, as
   * handleDialogInput does for a replay, skips the intro state because previousScreen then equals
   * currentScreen.
   */
  private void openMenu(int menu)
  {
    SoundPlayer.stopSound();
    SoundPlayer.currentSoundId = -1;

    GameConfig.mode = menu;

    GameConfig.setMode(menu);

    if (super.previousScreen == super.currentScreen)
      setScreenState((byte)1);
    else {
      setScreenState((byte)0);
    }
    GameMain.releaseAll();

    screenChanged = true;
  }

  /**
   * Per-frame logic of the dialog modes. States: 0 intro scene, 1 the scene before play, 2 play, 3
   * result.
   */
  private void handleDialogInput()
  {
    switch (GameState2.pendingAction) {
    case 0:
      if (!GameState2.gameOver) {
        int slotId;
        // The intro comes from keyCodeFor(mode); -1 means none, and the game goes straight to
        // state 1 with scene 180, whose target is this same screen.
        if ((slotId = GameConfig.keyCodeFor(GameConfig.mode)) != -1) {
          enterSceneNoArgs((byte)0, slotId);
          setSceneIndex(75, -1);
        }
        else {
          setScreenState((byte)1);
          enterSceneWithFlag((byte)0, 180, super.currentScreen, true);
        }
      }
      else {
        setScreenState((byte)1);
      }
      break;
    // In state 1 a frame without a closed scene opens scene 180; the frame after it closes starts
    // the game in state 2.
    case 1:
      if (GameState2.gameOver)
      {
        setScreenState((byte)2);

        canvas.setSoftKeys(-1, 79);

        GameConfig.startGame();
      }
      else {
        enterSceneWithFlag((byte)0, 180, super.currentScreen, true);
      }
      break;
    case 2:
      if (GameState2.gameOver)
      {
        // Scene 197 closed with 65 leaves: in the main flow modes 3, 7 and 11 return to screen 10
        // and other modes to currentIcon; outside the main flow to 24. Closed otherwise, play goes
        // on.
        if (GameState2.startTime == 65)
        {
          screenChanged = false;

          GameConfig.releaseViews();

          if (GameState2.menuOpen)
            switch (GameConfig.mode) {
            case 3:
            case 7:
            case 11:
              changeScreen((short)10, (short)4);
              break;
            default:
              changeScreen(GameConfig.currentIcon(), (short)4);
            }
          else
            changeScreen((short)24, (short)4); 
        }
      }
      else
      {
        // Event 77 ends the round into state 3; event 66 opens scene 197.
        GameConfig.updateTick();

        if (EventBus.isLocked(77)) {
          setScreenState((byte)3);
        }
        else if (EventBus.isLocked(66)) {
          enterSceneNoArgs((byte)0, 197);
          setSceneIndex(69, 70);
        }

      }

      break;
    case 3:
      if (!GameState2.gameOver) {
        // Results wait until any fireworks are idle. tryComplete true picks scene 181 to 186 at
        // random, false picks 191 to 196.
        if ((GameConfig.fireworks == null) || (GameConfig.fireworks.idle)) {
          if (GameConfig.tryComplete()) {
            enterSceneNoArgs((byte)0, 181 + RandomSource.nextInt(6));

            // In the main flow, success in mode 3 sets progress 3 and in mode 7 progress 5; these
            // scenes get only right key 78.
            if (GameState2.menuOpen) {
              switch (GameConfig.mode) {
              case 3:
                GameConfig.slotProgress[GameConfig.currentSlot] = 3;
                break;
              case 7:
                GameConfig.slotProgress[GameConfig.currentSlot] = 5;
              }

              setSceneIndex(-1, 78);
            }
            else {
              setSceneIndex(77, 78);
            }
          }
          else {
            enterSceneNoArgs((byte)0, 191 + RandomSource.nextInt(6));
            setSceneIndex(77, 78);
          }
        }
      } else {
        // After the result scene: startTime 65 replays this screen, a main-flow success in mode 3
        // or 7 saves and moves on to 51 or 53, and other cases leave as in state 2.
        screenChanged = false;

        if (GameState2.startTime == 65) {
          changeScreen(super.currentScreen);
        }
        else if (GameState2.menuOpen) {
          // elapsedTime 181 to 186 marks a success scene.
          if ((GameState2.elapsedTime >= 181) && 
            (GameState2.elapsedTime < 187)) {
            switch (GameConfig.mode) {
            case 3:
              GameConfig.bonusDone = false;

              RecordStoreHolder.saveRecord();

              changeScreen((short)51, (short)4);
              break;
            case 7:
              GameConfig.bonusDone = false;

              RecordStoreHolder.saveRecord();

              changeScreen((short)53, (short)4);
              break;
            default:
              changeScreen(GameConfig.currentIcon(), (short)4);
            }
          }
          else
            switch (GameConfig.mode) {
            case 3:
            case 7:
              changeScreen((short)10, (short)4);
              break;
            default:
              changeScreen(GameConfig.currentIcon(), (short)4);
            }
        }
        else
          changeScreen((short)24, (short)4); 
      }
      break;
    }
  }

  /**
   * Starts slot 45 stepping back; a type-0 scene then closes once event 64 reports the slot done.
   */
  private static void consumeFire()
  {
    SlotManager.stepBack(45);
  }

  /**
   * Screen 6 keeps its state in columnCount instead of pendingAction, and each state sets its own
   * soft keys.
   */
  private static void dispatchCommand(byte command)
  {
    GameState2.columnCount = command;

    switch (command) {
    case 0:
      canvas.setSoftKeys(71, -1);
      break;
    case 1:
      canvas.setSoftKeys(81, 68);
      break;
    case 2:
      canvas.setSoftKeys(-1, 68);
      break;
    case 3:
      canvas.setSoftKeys(-1, 68);
      break;
    case 4:
      canvas.setSoftKeys(69, 70);
    }
  }

  /**
   * Records a screen's sub-state in pendingAction and sets the matching soft keys; screen 6 is
   * routed to dispatchCommand instead, and screens without a case only record the state.
   */
  public final void setScreenState(byte state)
  {
    if (super.currentScreen == 6) {
      dispatchCommand(state);
      return;
    }

    // pendingAction is written first, so the cases below that switch on it see the new state.
    GameState2.pendingAction = state;

    switch (super.currentScreen) {
    case 14:
      switch (state)
      {
      case 0:
        canvas.setSoftKeys(71, 68);
        break;
      case 1:
        canvas.setSoftKeys(-1, 72);
        break;
      case 2:
        canvas.setSoftKeys(71, 72);
        break;
      case 3:
        canvas.setSoftKeys(73, 72);
        break;
      case 4:
        canvas.setSoftKeys(-1, 72);
      }
      break;
    case 15:
    case 16:
      switch (state)
      {
      case 0:
        canvas.setSoftKeys(-1, 68);
        break;
      case 1:
        canvas.setSoftKeys(67, 68);
      }
      break;
    case 21:
      switch (state)
      {
      case 0:
        canvas.setSoftKeys(76, -1);
        break;
      case 1:
        canvas.setSoftKeys(67, -1);
      }
      break;
    case 37:
    case 39:
    case 41:
      switch (GameState2.pendingAction)
      {
      case 0:
        canvas.setSoftKeys(-1, 68);
        break;
      case 1:
        canvas.setSoftKeys(67, 68);
      }
      break;
    // In states 1 and 2 on screen 44, the selected entry is cut to "N. " and an editable field is
    // placed right after that prefix, spanning the rest of the row.
    case 44:
      switch (state)
      {
      case 1:
      case 2:
        AuxButtonSprite cycler;
        if ((cycler = (AuxButtonSprite)GameMain.getSprite(4, 0)).active) {
          int index = cycler.index;

          byte[] label = Glyphs.toBytes(String.valueOf(index + 1) + ". ");

          cycler.setLabel(index, label);

          cycler.setOpen(false);

          Rect textRect = cycler.getItemRect(index);

          textRect.x += TextPainter.stringWidth(label, cycler.fontId);

          textRect.width = (cycler.bounds.width - textRect.x);

          TextInputField entry;
          (entry = new TextInputField(textRect, 
            cycler.fontId, 10, 7, true, (byte)0)).layer = 0;

          entry.setFocused(true);

          Stage.addFitted(SlotManager.indexOf(4), entry, true);

          Stage.addFocusable(entry);
        }

        // State 2, reached while the field is empty, releases all soft keys; state 1 shows left
        // key 75.
        if (state == 2) {
          GameMain.releaseAll();
        }
        else {
          canvas.setSoftKeys(75, -1);
        }
        break;
      }
      break;
    case 47:
      switch (GameState2.pendingAction)
      {
      // In the main flow state 0 shows slot 47 at value 10, adding it with cleared pending input
      // when it is missing.
      case 0:
        if (GameState2.menuOpen) {
          if (!SlotManager.containsType(47)) {
            GameConfig.pendingDates = null;
            GameConfig.pendingBytes = null;
            SlotManager.addSlotValueFlagged((byte)47, 
              10, true);
          }
          else {
            SlotManager.setSlotValue(47, 10);
          }
          canvas.setSoftKeys(75, -1);
        }

        break;
      case 1:
        if (GameState2.menuOpen)
          canvas.setSoftKeys(71, 68);
        else {
          canvas.setSoftKeys(75, 68);
        }
        break;
      case 2:
        canvas.setSoftKeys(-1, 68);
      }
      break;
    case 49:
      switch (GameState2.pendingAction)
      {
      case 0:
        canvas.setSoftKeys(-1, 68);
        break;
      case 1:
        canvas.setSoftKeys(71, 68);
      }
      break;
    case 50:
      switch (GameState2.pendingAction)
      {
      case 0:
        canvas.setSoftKeys(75, -1);

        break;
      case 1:
        canvas.setSoftKeys(71, 78);

        break;
      case 2:
        canvas.setSoftKeys(-1, 78);
      }
      break;
    case 52:
      switch (state)
      {
      case 0:
        canvas.setSoftKeys(-1, 68);
        break;
      case 1:
        canvas.setSoftKeys(81, 68);
      }
      break;
    }
  }

  /**
   * Enter hook of loader screen 4: pauses the game and starts a load for the screen parked in
   * returnScreen; channel 2 is set only on that screen's first visit.
   */
  public final void onShow() {
    GameState2.paused = true;

    boolean firstVisit = Resources.isFirstVisit(super.returnScreen);

    Resources.resetFrame();

    GameMain.needsFlush = true;

    if (firstVisit)
      Resources.setChannel(2);
  }

  /**
   * Runs on each frame of screen 4 until Resources is no longer busy, then ends the loader; if
   * anything was loaded it collects garbage, waits 30 ms and stops channel 2.
   */
  public final void onHide()
  {
    if (!Resources.isBusy())
    {
      stopScene();

      GameState2.paused = false;

      if (Resources.totalBytes > 0) {
        System.gc();
        try {
          Thread.sleep(30L);
        } catch (InterruptedException ex) {
          ex.printStackTrace();
        }

        Resources.stopChannel(2);
      }
    }
  }

  /**
   * Enter hook of popup 7: pushes a level with a grayscale backdrop and paused slots, silences
   * sound and shows slot 45 at its last frame. The soft key bar, hidden on the link screen 57, is
   * shown for the popup.
   */
  public final void onResume()
  {
    setLoading(true);

    SoundPlayer.stopSound();

    if (GameState2.bonusX == 57) {
      GameMain.softKeyBar.setVisible(true);
    }

    SlotManager.addSlotAtValue((byte)45, Resources.getCount(45) - 1);

    canvas.setSoftKeys(26, -1);
  }

  /**
   * On event 65 the popup removes its slot, hides the bar again over screen 57 and returns to
   * bonusX.
   */
  public final void onTimerTick() {
    if (EventBus.isLocked(65))
    {
      if (GameState2.bonusX == 57) {
        GameMain.softKeyBar.setVisible(false);
      }

      SlotManager.removeLast(1);

      switchScreen(GameState2.bonusX);
    }
  }

  /**
   * Exit of 7 pops the level pushed by onResume and resumes a looping sound, except over the
   * loader 4.
   */
  public final void onExit()
  {
    restoreScreenState();

    if ((GameState2.bonusX != 4) && 
      (SoundPlayer.currentSoundId != -1) && 
      (SoundPlayer.loopCount == -1))
    {
      SoundPlayer.playSound(SoundPlayer.currentSoundId, 
        SoundPlayer.loopCount);
    }
  }

  /**
   * Enter hook of menu overlay 6: pushes a level with backdrop and paused slots, adds slot 46 and
   * fills its two text buttons, button 1 with the icon text of the screen underneath and button 2
   * with text 198 or 84.
   */
  public final void onOpenOptions()
  {
    setLoading(true);

    SoundPlayer.stopSound();

    SlotManager.addSlotAtValue((byte)46, 0);

    setScreenState((byte)0);

    ((ButtonSprite)GameMain.getSprite(46, 1)).setCurrentIndex(
      mapStageIcon(resolveScreen(GameState2.bonusY)));

    // Text 198 is shown outside the main flow unless the screen underneath is the final episode
    // 35; otherwise text 84.
    if ((!GameState2.menuOpen) && (GameState2.bonusY != 35))
      ((ButtonSprite)GameMain.getSprite(46, 2)).setCurrentIndex(198);
    else {
      ((ButtonSprite)GameMain.getSprite(46, 2)).setCurrentIndex(84);
    }
    ((ButtonSprite)GameMain.getSprite(46, 1)).setFocused(false);

    ((ButtonSprite)GameMain.getSprite(46, 2)).setFocused(false);

    ((AuxButtonSprite)GameMain.getSprite(46, 0)).refresh();
  }

  /**
   * Update of screen 6, with its state in columnCount: 0 the list, 1 and 2 the sound-mode picker
   * (1 when the pick differs from soundMode, 2 when not), 3 and 4 reading text buttons 1 and 2.
   */
  public final void handleLevelSelect()
  {
    // Event 66 returns to the list from any sub-state, closing the picker slot or unfocusing the
    // button.
    if (EventBus.isLocked(66)) {
      switch (GameState2.columnCount) {
      case 1:
      case 2:
        SlotManager.removeLast(1);

        setScreenState((byte)0);
        break;
      case 3:
        ((ButtonSprite)GameMain.getSprite(46, 1)).setFocused(false);

        setScreenState((byte)0);
        break;
      case 4:
        setScreenState((byte)0);

        ((ButtonSprite)GameMain.getSprite(46, 2)).setFocused(false);
      }

      ((AuxButtonSprite)GameMain.getSprite(46, 0)).setOpen(true);

      ((AuxButtonSprite)GameMain.getSprite(46, 0)).setFocused(true);
    } else if (EventBus.isLocked(65)) {
      switch (GameState2.columnCount) {
      case 0:
        switch (((AuxButtonSprite)GameMain.getSprite(46, 0)).index)
        {
        // Item 0 resumes the screen underneath; item 1 opens the picker, slot 44 at 4 plus the
        // current mode, paused.
        case 0:
          switchScreen(GameState2.bonusY);
          break;
        case 1:
          GameState2.menuIndex = SoundPlayer.soundMode;

          SlotManager.addSlotValueFlagged((byte)44, 4 + GameState2.menuIndex, 
            true);

          SlotManager.setPaused(SlotManager.indexOf(44), true);

          setScreenState((byte)2);
          break;
        // Items 2 and 3 focus text button 1 or 2 from its first line.
        case 2:
        {
          ((AuxButtonSprite)GameMain.getSprite(46, 0)).setFocused(false);

          ButtonSprite button;
          (button = (ButtonSprite)GameMain.getSprite(46, 1)).setFocused(true);

          button.scrollToLine(0);

          setScreenState((byte)3);
          break;
        }
        case 3:
        {
          setScreenState((byte)4);

          ((AuxButtonSprite)GameMain.getSprite(46, 0)).setFocused(false);

          ButtonSprite button;
          (button = (ButtonSprite)GameMain.getSprite(46, 2)).setFocused(true);

          button.scrollToLine(0);
        }
        }

        ((AuxButtonSprite)GameMain.getSprite(46, 0)).setOpen(false);

        break;
      // Event 65 on a changed mode applies and saves it, then returns to the list.
      case 1:
        SoundPlayer.soundMode = GameState2.menuIndex;

        SoundPlayer.applyVolume(SoundPlayer.soundMode);

        RecordStoreHolder.saveSoundMode(SoundPlayer.soundMode);

        SlotManager.removeLast(1);

        setScreenState((byte)0);

        ((AuxButtonSprite)GameMain.getSprite(46, 0)).setOpen(true);

        break;
      // Event 65 in state 4 leaves: to 24 from a dialog mode, 35 or 50 outside the main flow, else
      // to 10; the views of those screens are released.
      case 4:
        short screen;
        int target;
        if (((screen = resolveScreen(GameState2.bonusY)) == 30) || 
          (screen == 25) || 
          (screen == 33) || 
          (screen == 31) || 
          (screen == 32) || 
          (screen == 29) || 
          (screen == 26) || 
          (screen == 35) || 
          (screen == 50) || 
          (screen == 28) || 
          (screen == 22) || 
          (screen == 27) || 
          (screen == 34))
        {
          if (GameState2.menuOpen)
            target = 10;
          else {
            target = 24;
          }
          GameConfig.releaseViews();
        }
        else
        {
          target = 10;
        }if ((screen == 23) || (screen == 51) || (screen == 53) || 
          (screen == 35))
        {
          // The state owned by the screen being left is dropped: the episode session, the menu
          // tree, or the two resources of screen 19.
          resetSession();
        }
        else if ((screen == 45) || (screen == 44) || 
          (screen == 49) || (screen == 47)) {
          clearSceneState();
        }
        else if (screen == 19) {
          if (GameState2.keyStateA >= 0) {
            ResourcePool.release(GameState2.keyStateA);
            GameState2.keyStateA = -1;
          }
          if (GameState2.keyStateB >= 0) {
            ResourcePool.release(GameState2.keyStateB);
            GameState2.keyStateB = -1;
          }
        }

        // needsRedraw makes onBeginGame pop every open level, not just the overlay's.
        GameState2.needsRedraw = true;

        SoundPlayer.currentSoundId = -1;

        changeScreen((short)target, (short)4);
      }
    }
    else if (EventBus.isLocked(14)) {
      // Events 14 and 15 step the pick within 0 to 5, only in states 1 and 2.
      if (((GameState2.columnCount == 2) || 
        (GameState2.columnCount == 1)) && (GameState2.menuIndex > 0)) {
        GameState2.menuIndex -= 1;

        SlotManager.setValueRaw(44, 4 + GameState2.menuIndex);
      }
    }
    else if ((EventBus.isLocked(15)) && (
      (GameState2.columnCount == 2) || 
      (GameState2.columnCount == 1)) && (GameState2.menuIndex < 5)) {
      GameState2.menuIndex += 1;

      SlotManager.setValueRaw(44, 4 + GameState2.menuIndex);
    }

    // The picker's state follows whether the pick differs from the saved mode.
    if ((GameState2.columnCount == 2) && 
      (GameState2.menuIndex != SoundPlayer.soundMode)) {
      setScreenState((byte)1);
    }
    if ((GameState2.columnCount == 1) && 
      (GameState2.menuIndex == SoundPlayer.soundMode))
      setScreenState((byte)2);
  }

  /**
   * Exit of 6: removes slot 46 and pops its level; after leaving through state 4 (needsRedraw) it
   * pops every remaining level and empties the scene stack. A looping sound restarts unless the
   * screen below is the loader 4.
   */
  public final void onBeginGame()
  {
    SlotManager.removeLast(1);

    restoreScreenState();

    while ((GameState2.needsRedraw) && (stackDepth > 0)) {
      restoreScreenState();
      stackIndex = -1;
    }

    GameState2.needsRedraw = false;

    if ((GameState2.bonusY != 4) && 
      (SoundPlayer.currentSoundId != -1) && 
      (SoundPlayer.loopCount == -1))
    {
      SoundPlayer.playSound(SoundPlayer.currentSoundId, SoundPlayer.loopCount);
    }

    GameMain.endScene();
  }

  /**
   * Text id shown by the menu overlay for the screen under it; 0 for screens without one.
   */
  private static int mapStageIcon(int stage)
  {
    switch (stage) {
    case 25:
      return 199;
    case 26:
      return 200;
    case 27:
      return 202;
    case 28:
      return 203;
    case 29:
      return 209;
    case 30:
      return 204;
    case 31:
      return 206;
    case 32:
      return 208;
    case 33:
      return 207;
    case 34:
      return 205;
    case 22:
      return 201;
    case 23:
    case 51:
    case 53:
      return 211;
    case 35:
      return 210;
    default:
      return 0;
    }
  }

  /**
   * Enter hook of scene screen 5: opens the record pushed by enterSceneWithFlags; startTime stays
   * -1 until an event closes the scene.
   */
  public final void onEnterNewScene()
  {
    stackIndex += 1;

    GameState2.startTime = -1;

    loadSceneFromStack();

    // delayTimer 2 pushes a level with backdrop and paused slots; any other value pushes a level
    // that pauses only pool slots whose event ids lie outside 50 to 61.
    if (GameState2.delayTimer == 2) {
      setLoading(true);
    }
    else {
      setLoadingMode(false, false);
    }

    canvas.setSoftKeys(GameState2.sceneLeftKey, GameState2.sceneRightKey);

    // Slot type 0 shows slot 45: at its last frame for scenes 33 and 37, flagged from the start
    // otherwise.
    switch (GameState2.lastSoundId) {
    case 0:
      switch (GameState2.elapsedTime) {
      case 33:
      case 37:
        SlotManager.addSlotAtValue((byte)45, Resources.getCount(45) - 1);

        break;
      default:
        SlotManager.addSlotFlagged((byte)45, true);
      }
    }

    // With the flag bit set, a resource allocated with 3000 and 68 is started; handleConfirmInput
    // starts closing on event 68, or on event 42 while it is held.
    if (GameState2.soundEnabled) {
      GameState2.selectedIndex = ResourcePool.allocate(
        3000, 
        68, false);

      ResourcePool.start(GameState2.selectedIndex);
    }
  }

  /**
   * Update of screen 5. A type-0 scene closes in two steps: an event starts slot 45 stepping back,
   * and the scene ends once event 64 finds it done and not running forward. Other slot types end
   * at once.
   */
  public final void handleConfirmInput()
  {
    boolean flag = false;

    // Event 68, or 42 while the resource is held, frees the resource and starts closing without
    // writing startTime.
    if ((EventBus.isLocked(68)) || (
      (GameState2.selectedIndex >= 0) && 
      (EventBus.isLocked(42))))
    {
      if (GameState2.selectedIndex != -1) {
        ResourcePool.release(GameState2.selectedIndex);

        GameState2.selectedIndex = -1;
      }

      switch (GameState2.lastSoundId) {
      case 0:
        consumeFire();

        break;
      default:
        flag = true;
      }
    }

    switch (GameState2.lastSoundId)
    {
    case 0:
      if ((EventBus.isLocked(64)) && 
        (!SlotManager.runsForward(45)) && 
        (SlotManager.isDone((byte)45)))
      {
        SlotManager.removeLast(1);

        flag = true;
      }

      break;
    }

    if (!flag)
    {
      if (EventBus.isLocked(65)) {
        GameState2.startTime = 65;
        switch (GameState2.lastSoundId)
        {
        case 0:
          // Scenes 31, 32 and 36 close at once on event 65.
          switch (GameState2.elapsedTime) {
          case 31:
          case 32:
          case 36:
            SlotManager.removeLast(1);
            flag = true;
            break;
          default:
           consumeFire();
          }
          break;
        default:
          flag = true;
        }
      }
      else if (EventBus.isLocked(66)) {
        // Event 66 sets the return target to the opening screen, so closing with 66 always goes
        // back to where the scene came from.
        GameState2.startTime = 66;
        switch (GameState2.lastSoundId)
        {
        case 0:
          consumeFire();

          GameState2.scrollY = GameState2.scrollX;
          break;
        default:
          flag = true;

          GameState2.scrollY = GameState2.scrollX;
        }
      }
    }

    if (flag)
    {
      // Closing scene 45, 37 or 33, or closing 36, 32 or 31 with event 66, restarts the looped
      // sound.
      if (((GameState2.elapsedTime == 45) || (GameState2.elapsedTime == 37) || 
        (GameState2.elapsedTime == 33) || 
        (((GameState2.elapsedTime == 36) || (GameState2.elapsedTime == 32) || 
        (GameState2.elapsedTime == 31)) && 
        (GameState2.startTime == 66))) && 
        (SoundPlayer.loopedSoundId != -1)) {
        SoundPlayer.playSound(SoundPlayer.loopedSoundId, -1);
      }

      // A target equal to the opener returns with switchScreen; any other target is opened through
      // loader 4. Example: screen 10 opens scene 38 with target 15; event 65 goes on to 15, event
      // 66 returns to 10.
      if (GameState2.scrollY == GameState2.scrollX) {
        switchScreen(GameState2.scrollY);
      } else {
        changeScreen(GameState2.scrollY, 
          (short)4);
      }
    }
  }

  /**
   * Exit of 5: pops the scene's state level and then its record; with needsRedraw, set when
   * leaving through the menu overlay, the record stack is emptied instead.
   */
  public final void onBack() {
    restoreScreenState();

    if (GameState2.needsRedraw) {
      stackIndex = -1;
    } else {
      // Dropping one record reloads the outer one and shifts any records above it down by one.
      stackIndex -= 1;
      if (stackIndex >= 0) {
        loadSceneFromStack();
      }

      for (int k = stackIndex + 1; 
        (k < 2) && (sceneStack[k + 1] != null); k++) {
        for (int m = 0; m < 3; m++) {
          sceneStack[k][m] = sceneStack[(k + 1)][m];
        }
      }
    }

    while ((GameState2.needsRedraw) && (stackDepth > 0)) {
      restoreScreenState();
    }

    GameState2.needsRedraw = false;

    // Tells the screen below, on its next update, that its scene has closed.
    GameState2.gameOver = true;
  }

  /**
   * Enter hook of loader screen 3 for the start-up load: works through Resources channels 2, 0, 3
   * and 1 in that order, opens the record store, shows slot 18 at 0, starts a resource with event
   * 73 for the bar and keeps the screen updating on every frame.
   */
  public final void onBeginGameSession()
  {
    GameMain.softKeyBar.setVisible(false);

    Resources.setChannel(2);

    Resources.clearChannels();

    Resources.stopChannel(2);

    Resources.setChannel(0);

    Resources.setMode((byte)0);

    Resources.stopChannel(0);

    Resources.setChannel(3);

    Resources.preload(3);

    Resources.prepare((byte)3, 2);

    Resources.stopChannel(3);

    Resources.setChannel(1);

    Resources.stopAll();

    Resources.stopChannel(1);

    Resources.isFirstVisit(super.returnScreen);

    Resources.resetFrame();

    RecordStoreHolder.openStore();

    Resources.setChannel(2);

    Resources.playClip(27);
    Resources.playClip(65);
    Resources.playClip(66);
    Resources.playClip(67);
    Resources.playClip(155);

    SlotManager.addSlotValueFlagged((byte)18, 0, true);

    GameState2.keyStateA = ResourcePool.allocate(
      100, 
      73, true);

    ResourcePool.start(GameState2.keyStateA);

    loadDone = false;

    screenChanged = true;
  }

  /**
   * Loading bar of screen 3. Progress = (loaded bytes + items) * 100 / (total bytes + items), and
   * the bar frame is that share of its last frame. Example: 300 of 600 units with 21 frames gives
   * 50 % and frame 10.
   */
  public final void updateLoadingBar()
  {
    int flag = 0;

    if (EventBus.isLocked(73)) {
      flag = 1;
    }
    short barValue = SlotManager.getValue(18);

    int percent;

    int target;
    if ((target = (percent = 
      (Resources.loadedBytes + Resources.loadedItems) * 
      100 / (Resources.totalBytes + Resources.totalItems)) * (
      Resources.getCount(18) - 1) / 100) != barValue) {
      // When the bar is behind, it moves only on frames with event 73; other frames return before
      // the load is checked.
      if (flag == 0)
      {
        Thread.yield();
        return;
      }
      SlotManager.setValueRaw(18, target);
    }

    ((ButtonSprite)GameMain.getSprite(18, 0)).setText(
      (String.valueOf(percent) + " %").getBytes());

    // The main menu items are prepared while the bar is still at frame 0, so they exist before
    // screen 9 opens.
    if (barValue == 0) {
      setupMainMenuItems();
    }
    // After the last item loaded on an earlier frame, the load is ended, the bar's resource freed
    // and channel 3 prepared before the loader stops.
    if (loadDone) {
      Resources.endLoad();

      ResourcePool.release(GameState2.keyStateA);

      GameState2.keyStateA = -1;

      Resources.startLoad();

      Resources.setChannel(3);

      Resources.prepare((byte)3, -1);

      Resources.stopChannel(3);

      stopScene();
    }
    else if (!Resources.isBusy()) {
      // When a batch finishes, mode 1 requests the next one unless every item is in.
      if (Resources.loadedItems != Resources.totalItems)
        Resources.setMode((byte)1);
      else
        loadDone = true;
    }
  }

  /**
   * Screen 1 shows slot 19 at the current sound mode.
   */
  public final void onStartSession()
  {
    SlotManager.addSlot((byte)19);
    SlotManager.setValueRaw(19, SoundPlayer.soundMode);

    GameMain.softKeyBar.setVisible(true);

    canvas.setSoftKeys(67, -1);
  }

  /**
   * Events 14 and 15 move the mode within 0 to 5; event 65 applies and saves it, then opens the
   * title screen 8.
   */
  public final void handleSettingsInput() {
    if (EventBus.isLocked(65))
    {
      SoundPlayer.applyVolume(SoundPlayer.soundMode);

      RecordStoreHolder.saveSoundMode(SoundPlayer.soundMode);

      changeScreen((short)8, (short)4);
    }
    else if ((EventBus.isLocked(14)) && 
      (SoundPlayer.soundMode > 0)) {
      SoundPlayer.soundMode -= 1;
      SlotManager.setValueRaw(19, SoundPlayer.soundMode);

    }
    else if ((EventBus.isLocked(15)) && 
      (SoundPlayer.soundMode < 5)) {
      SoundPlayer.soundMode += 1;
      SlotManager.setValueRaw(19, SoundPlayer.soundMode);
    }
  }

  /**
   * Title screen 8: state 0, slot 51 and sound 0 played once.
   */
  public final void onOpenMainMenu()
  {
    setScreenState((byte)0);

    SlotManager.addSlot((byte)51);

    SoundPlayer.playSound(0, 1);

    canvas.setSoftKeys(76, -1);
  }

  /**
   * Event 65 or 64 leaves the title for the main menu, with its first item selected.
   */
  public final void handleTitle() {
    if ((EventBus.isLocked(65)) || 
      (EventBus.isLocked(64)))
    {
      GameState2.stageFlags[0] = 0;

      SoundPlayer.stopSound();

      changeScreen((short)9, (short)4);
    }
  }

  /**
   * The main menu, screen 9, is list stage 0.
   */
  public final void onStart()
  {
    startStage(0);

    canvas.setSoftKeys(71, -1);
  }

  public final void handleMainMenuInput()
  {
    // Scene 31, opened by item 9, closed with event 65 ends the game loop.
    if ((GameState2.gameOver) && (GameState2.elapsedTime == 31) && 
      (GameState2.startTime == 65))
    {
      CMIDlet.state = 2;
      return;
    }if (EventBus.isLocked(65)) {
      // The choice is remembered, and lists opened from here start at their first item.
      GameState2.stageFlags[0] = GameState2.subStageIndex;
      switch (GameState2.frameIndexTable[0][GameState2.subStageIndex]) {
      case 5:
        GameState2.stageFlags[2] = 0;

        changeScreen((short)14, (short)4);
        break;
      case 6:
        GameState2.stageFlags[4] = 0;

        changeScreen((short)13);
        break;
      case 7:
        // Items 7 and 8 push a level before switching; the handlers of 11 and 12 pop it with
        // restoreScreenState before switching back to 9.
        setLoadingMode(false, false);

        changeScreen((short)11);
        break;
      case 8:
        setLoadingMode(false, false);

        changeScreen((short)12);
        break;
      case 9:
        enterSceneNoArgs((byte)0, 31);
        setSceneIndex(69, 70);
        break;
      case 10:
        changeScreen((short)57, (short)4);
      }

    }
    else
      moveSelection();
  }

  public final void onOpenShop()
  {
    startStage(4);

    canvas.setSoftKeys(71, 68);
  }

  /**
   * Update of screen 13: item 0 pushes a level and opens screen 52, item 1 opens scene 32; scene
   * 32 closed with 65 releases the save slots and shows scene 33.
   */
  public final void handleCodeInput()
  {
    if (GameState2.gameOver)
    {
      if ((GameState2.elapsedTime == 32) && (GameState2.startTime == 65))
      {
        GameConfig.releaseSlots();

        enterSceneNoArgs((byte)0, 33);
        setSceneIndex(75, -1);
      }
    }
    else if (EventBus.isLocked(65)) {
      GameState2.stageFlags[GameState2.stageIndex] = GameState2.subStageIndex;
      switch (GameState2.subStageIndex) {
      case 0:
        setLoadingMode(false, false);

        changeScreen((short)52);
        break;
      case 1:
        enterSceneNoArgs((byte)0, 32);
        setSceneIndex(69, 70);
      }

    }
    else if (EventBus.isLocked(66)) {
      changeScreen((short)9);
    }
    else
      moveSelection();
  }

  /**
   * Screen 52 edits the sound mode with slot 44, starting from the current mode.
   */
  public final void onOpenLevel()
  {
    SlotManager.addSlotFlagged((byte)44, true);

    setScreenState((byte)0);

    GameState2.menuIndex = SoundPlayer.soundMode;
  }

  public final void handleListInput()
  {
    // Slot 44 has finished running backward: the slot goes, the level pushed by screen 13 is
    // popped and 13 is switched back in.
    if ((EventBus.isLocked(64)) && 
      (!SlotManager.runsForward(44)) && 
      (SlotManager.isDone((byte)44))) {
      SlotManager.removeLast(1);

      restoreScreenState();

      switchScreen((short)13);
    } else if ((!EventBus.isLocked(65)) && (!EventBus.isLocked(66)))
    {
      // Without 65 or 66, events 14 and 15 step menuIndex within 0 to 5; the slot frame is 4 plus
      // the index.
      if ((EventBus.isLocked(14)) && (GameState2.menuIndex > 0)) {
        GameState2.menuIndex -= 1;

        SlotManager.setValueRaw(44, 4 + GameState2.menuIndex);
      }
      else if ((EventBus.isLocked(15)) && (GameState2.menuIndex < 5)) {
        GameState2.menuIndex += 1;

        SlotManager.setValueRaw(44, 4 + GameState2.menuIndex);
      }
    }
    else {
      // Event 65 applies and saves the new mode and restarts sound 1; both 65 and 66 then run slot
      // 44 backward from 3.
      if (EventBus.isLocked(65))
      {
        SoundPlayer.soundMode = GameState2.menuIndex;

        SoundPlayer.applyVolume(SoundPlayer.soundMode);

        RecordStoreHolder.saveSoundMode(SoundPlayer.soundMode);

        SoundPlayer.stopSound();

        SoundPlayer.playSound(1, -1);
      }

      SlotManager.setSlotValue(44, 3);

      SlotManager.setForward(SlotManager.indexOf(44), false);
    }

    // State 1 means the pick differs from the saved mode.
    if ((GameState2.pendingAction == 0) && 
      (GameState2.menuIndex != SoundPlayer.soundMode)) {
      setScreenState((byte)1);
      return;
    }
    if ((GameState2.pendingAction == 1) && 
      (GameState2.menuIndex == SoundPlayer.soundMode))
      setScreenState((byte)0);
  }

  public final void onOpenHelp()
  {
    setMenuMode(1);

    canvas.setSoftKeys(-1, 68);
  }

  /**
   * Event 64 with slot 52 done ends the close started by exitToMenu: the slot and the level pushed
   * by the main menu are removed and 9 is switched back in.
   */
  public final void handleLinkInput()
  {
    if ((EventBus.isLocked(64)) && (SlotManager.isDone((byte)52))) {
      SlotManager.removeLast(1);

      restoreScreenState();

      switchScreen((short)9);
    } else if (EventBus.isLocked(66)) {
      exitToMenu();
    }
  }

  public final void onOpenAbout()
  {
    setMenuMode(0);

    canvas.setSoftKeys(-1, 68);
  }

  /**
   * Same as handleLinkInput, for screen 11.
   */
  public final void handleNewGameInput()
  {
    if ((EventBus.isLocked(64)) && (SlotManager.isDone((byte)52))) {
      SlotManager.removeLast(1);

      restoreScreenState();

      switchScreen((short)9);
    } else if (EventBus.isLocked(66)) {
      exitToMenu();
    }
  }

  /**
   * Save screen 14, list stage 2: three save entries plus item 35 at index 3.
   */
  public final void onOpenGame()
  {
    setScreenState((byte)0);

    // An empty row 2 is replaced by four entries with only the last one fixed; refreshChoices then
    // fills the first three.
    if (GameState2.frameIndexTable[2].length == 0) {
      GameState2.frameIndexTable[2] = null;
      GameState2.frameDelayTable[2] = null;

      GameState2.frameIndexTable[2] = new int[4];
      GameState2.frameDelayTable[2] = new byte[4];

      GameState2.frameIndexTable[2][3] = 35;
      GameState2.frameDelayTable[2][3] = 32;
    }

    refreshChoices();

    startStage(2);

    // One field, created off-screen, serves every text entry on this screen until onRestartGame.
    activeField = new TextInputField(new Rect(0, 0, 1, 1), (byte)1, 10, new byte[0], 1, true, (byte)1);

    activeField.disposable = false;
  }

  /**
   * Update of screen 14. States: 0 browsing, 1 entering with empty text, 2 entering with text, and
   * 3 and 4 the mode entered through item 3, in which 3 marks an existing save under the cursor
   * and 4 any other entry.
   */
  public final void handleSaveInput()
  {
    // Scene 36 closed with 65 clears the save, stores the record and shows scene 37, which returns
    // here.
    if (GameState2.gameOver) {
      switch (GameState2.elapsedTime) {
      case 36:
        if (GameState2.startTime == 65)
        {
          GameConfig.clearSlot(GameConfig.currentSlot);

          RecordStoreHolder.saveRecord();

          refreshChoices();

          setScreenState((byte)0);

          SlotManager.reloadValue(20);

          SlotManager.reloadValue(21);

          enterSceneWithFlag((byte)0, 37, 
            super.currentScreen, true);

          return;
        }
        break;
      }
    }

    if (EventBus.isLocked(42)) {
      // Emptying the text drops back to state 1 and discards this frame's event 65, so empty text
      // is never taken; typing moves to state 2.
      if ((GameState2.pendingAction == 2) && (activeField.length == 0)) {
        setScreenState((byte)1);
        EventBus.unlock(65);
      }
      else if ((GameState2.pendingAction == 1) && (activeField.length != 0)) {
        setScreenState((byte)2);
      }
    }

    if (EventBus.isLocked(65)) {
      switch (GameState2.pendingAction) {
      case 0:
        // Item 3 enters the mode of states 3 and 4.
        if (GameState2.subStageIndex == 3) {
          setScreenState((byte)4);

          SlotManager.reloadValue(21);
        }
        else if (!GameConfig.hasSlot(GameState2.subStageIndex)) {
          // An empty entry gets the text field in place of the cursor sprite.
          GameConfig.currentSlot = GameState2.subStageIndex;

          ControlSprite anchor = GameMain.findSprite(SlotManager.indexOf(21), 5);

          activeField.bounds.copyFrom(anchor.bounds);
          activeField.clear();

          activeField.setFocused(true);

          Stage.replace(anchor, activeField, true);

          setScreenState((byte)1);
        }
        else {
          // An existing save becomes current and opens screen 10 at its first item.
          GameConfig.currentSlot = GameState2.subStageIndex;
          GameState2.stageFlags[2] = GameState2.subStageIndex;
          GameState2.stageFlags[1] = 0;

          changeScreen((short)10, (short)4);
        }
        break;
      // Event 65 in state 2 starts the save with the entered text, stores the record and opens
      // screen 10.
      case 2:
        activeField.setFocused(false);

        setScreenState((byte)0);

        byte[] bytes = activeField.getText();

        GameConfig.startSlot(GameConfig.currentSlot, bytes);

        RecordStoreHolder.saveRecord();

        GameState2.stageFlags[2] = GameState2.subStageIndex;
        GameState2.stageFlags[1] = 0;

        changeScreen((short)10, (short)4);
        break;
      case 3:
        // In state 3 the save under the cursor becomes current and scene 36 is shown before it is
        // cleared.
        GameConfig.currentSlot = GameState2.subStageIndex;

        GameConfig.pendingBytes = GameConfig.slotBytes[GameConfig.currentSlot];

        enterSceneNoArgs((byte)0, 36);
        setSceneIndex(69, 70);
      }

    }
    else if (EventBus.isLocked(66)) {
      // Event 66 leaves to 9 while browsing; otherwise it returns to browsing and reloads the
      // cursor slot.
      switch (GameState2.pendingAction) {
      case 0:
        changeScreen((short)9, (short)4);
        break;
      case 3:
      case 4:
        setScreenState((byte)0);

        SlotManager.reloadValue(21);
        break;
      case 1:
      case 2:
        setScreenState((byte)0);

        activeField.setFocused(false);

        SlotManager.reloadValue(21);
      }

    }
    else if ((EventBus.isLocked(12)) || (EventBus.isLocked(13))) {
      // Moving is blocked while entering text; in the item-3 mode the state follows whether the
      // cursor is on an existing save.
      if ((GameState2.pendingAction != 2) && (GameState2.pendingAction != 1)) {
        moveSelection();
      }
      if ((GameState2.subStageIndex < 3) && 
        (GameConfig.hasSlot(GameState2.subStageIndex))) {
        if (GameState2.pendingAction == 4)
          setScreenState((byte)3);
      }
      else if (GameState2.pendingAction == 3)
        setScreenState((byte)4);
    }
  }

  /**
   * Exit of 14 disposes the shared text field.
   */
  public final void onRestartGame()
  {
    activeField.dispose();

    activeField = null;
  }

  /**
   * Screen 15: the first visit (no pendingBytes) clears the pool and sprites and builds slots 6,
   * 53 and 54; coming back from 16 only sets slot 54 to 11 and restores state 1 when the kept text
   * passes hasTwoWords.
   */
  public final void onOpenStage()
  {
    if (GameConfig.pendingBytes == null) {
      ResourcePool.clear();

      GameMain.clearSprites();

      if (activeField != null) {
        activeField.dispose();
        activeField = null;
      }

      SlotManager.addSlot((byte)6);

      SlotManager.addSlotRange((byte)53, 0, 0, false);

      SlotManager.addSlotFlagged((byte)54, true);
    }
    else {
      SlotManager.setValueRaw(54, 11);

      if (GameConfig.hasTwoWords(GameConfig.pendingBytes)) {
        setScreenState((byte)1);
        return;
      }
    }
    setScreenState((byte)0);
  }

  public final void handleBankInput()
  {
    // Event 42 sets state 1 while the text passes hasTwoWords; failing text returns to state 0 and
    // discards this frame's event 65.
    if (EventBus.isLocked(42)) {
      if (GameConfig.hasTwoWords(activeField.getText())) {
        if (GameState2.pendingAction == 0)
          setScreenState((byte)1);
      } else {
        if (GameState2.pendingAction == 1) {
          setScreenState((byte)0);
        }
        if (EventBus.isLocked(65)) {
          EventBus.unlock(65);
        }
      }
    }

    // Event 65 keeps the trimmed text for the next screens and drops the field reference.
    if (EventBus.isLocked(65)) {
      GameConfig.pendingBytes = GameConfig.trimSpaces(
        activeField.getText());

      activeField = null;

      changeScreen((short)16);
    }
    else if (EventBus.isLocked(66)) {
      activeField = null;

      changeScreen((short)10, (short)4);
    }
  }

  /**
   * Screen 16 shows slot 54 at 12; state 1 once the date is complete.
   */
  public final void onOpenShopItems()
  {
    canvas.setSoftKeys(67, 68);

    SlotManager.setValueRaw(54, 12);

    if ((dayInput.length == 0) || (monthInput.length == 0) || (yearInput.length < 4)) {
      setScreenState((byte)0);
    }
    else
      setScreenState((byte)1);
  }

  public final void handleChoiceInput()
  {
    if (EventBus.isLocked(42)) {
      if ((dayInput.length == 0) || (monthInput.length == 0) || (yearInput.length < 4)) {
        if (GameState2.pendingAction == 1)
          setScreenState((byte)0);
      } else {
        if (GameState2.pendingAction == 0) {
          setScreenState((byte)1);
        }
      }
    }
    // Both 65 and 66 keep the numbers in pendingDates; an invalid date on 65 shows scene 45.
    if ((EventBus.isLocked(65)) || (EventBus.isLocked(66))) {
      int[] choices;
      (choices = new int[3])[0] = dayInput.getIntValue();
      choices[1] = monthInput.getIntValue();
      choices[2] = yearInput.getIntValue();

      GameConfig.pendingDates = choices;

      if (EventBus.isLocked(65)) {
        if (GameConfig.isValidDate(choices)) {
          changeScreen((short)17);
        } else {
          enterSceneNoArgs((byte)0, 45);
          setSceneIndex(75, -1);
        }
      }
      else
        changeScreen((short)15);
    }
  }

  /**
   * Screen 17 shows slot 54 at 13.
   */
  public final void onOpenSceneSwitch()
  {
    canvas.setSoftKeys(67, 68);

    SlotManager.setValueRaw(54, 13);
  }

  /**
   * Event 65 saves the slot with the entered data, stores the record and opens screen 18 at its
   * first item. Events 15 and 14 switch pendingFlag off and on, swapping the text and focus of
   * sprites 0 to 2 of slot 54.
   */
  public final void handleOptionInput() {
    if (EventBus.isLocked(65))
    {
      GameConfig.saveSlot(GameConfig.currentSlot);

      RecordStoreHolder.saveRecord();

      GameConfig.resetSlotState();

      GameState2.stageFlags[3] = 0;

      changeScreen((short)18, (short)4);
    }
    else if (EventBus.isLocked(66)) {
      changeScreen((short)16);
    }
    else if ((EventBus.isLocked(15)) && (GameConfig.pendingFlag))
    {
      GameConfig.pendingFlag = false;

      ((ButtonSprite)GameMain.getSprite(54, 0)).setCurrentIndex(47);

      ((ImageWidget)GameMain.getSprite(54, 1)).setFocused(true);

      ((ImageWidget)GameMain.getSprite(54, 2)).setFocused(false);
    }
    else if ((EventBus.isLocked(14)) && (!GameConfig.pendingFlag))
    {
      GameConfig.pendingFlag = true;

      ((ButtonSprite)GameMain.getSprite(54, 0)).setCurrentIndex(46);

      ((ImageWidget)GameMain.getSprite(54, 1)).setFocused(false);

      ((ImageWidget)GameMain.getSprite(54, 2)).setFocused(true);
    }
  }

  /**
   * Screen 10 clears menuOpen before showing list stage 1; item 0 sets it again, directly or
   * through screen 54.
   */
  public final void onOpenSettings()
  {
    GameState2.menuOpen = false;

    startStage(1);

    canvas.setSoftKeys(71, 68);
  }

  /**
   * Item 0 starts the flow on a save at progress 0 (progress 1, menuOpen on, record saved) or
   * opens screen 54 otherwise. Item 1 opens 18, or first shows scene 38 targeting 15 when the save
   * has no codes. Item 2 opens 36; item 3 opens 24 once any star is set, else shows scene 85.
   */
  public final void handleUnitMenu() {
    if (EventBus.isLocked(65)) {
      GameState2.stageFlags[GameState2.stageIndex] = GameState2.subStageIndex;
      switch (GameState2.subStageIndex) {
      case 0:
        if (GameConfig.slotProgress[GameConfig.currentSlot] == 0)
        {
          GameConfig.slotProgress[GameConfig.currentSlot] = 1;

          GameState2.menuOpen = true;
          GameConfig.bonusDone = false;

          RecordStoreHolder.saveRecord();

          changeScreen(GameConfig.currentIcon(), (short)4);
        }
        else {
          GameState2.stageFlags[7] = 0;

          changeScreen((short)54, (short)4);
        }

        break;
      case 1:
        if (GameConfig.slotCodes[GameConfig.currentSlot] == null) {
          GameConfig.resetSlotState();
          GameConfig.clearPending();

          enterSceneWithFlag((byte)0, 38, 
            (short)15, false);

          setSceneIndex(67, -1);
        }
        else {
          GameState2.stageFlags[3] = 0;

          changeScreen((short)18, (short)4);
        }
        break;
      case 2:
        GameState2.stageFlags[6] = 0;

        changeScreen((short)36, (short)4);

        break;
      case 3:
        if (GameConfig.slotStars[GameConfig.currentSlot] == 0) {
          enterSceneNoArgs((byte)0, 85);
          setSceneIndex(75, -1);
        }
        else {
          GameState2.stageFlags[5] = 0;

          changeScreen((short)24, (short)4);
        }
      }

    }
    else if (EventBus.isLocked(66)) {
      changeScreen((short)14, (short)4);
    }
    else
      moveSelection();
  }

  public final void onOpenCredits()
  {
    startStage(3);

    canvas.setSoftKeys(71, 68);
  }

  /**
   * Items 0 to 3 set extraCount and open 19; item 2 needs slotChecksums[slot][2] non-zero, else
   * scene 167 is shown. Item 4 opens 45.
   */
  public final void handleBuildMenu()
  {
    if (EventBus.isLocked(65)) {
      GameState2.stageFlags[GameState2.stageIndex] = GameState2.subStageIndex;
      switch (GameState2.subStageIndex) {
      case 0:
        GameConfig.extraCount = 0;

        changeScreen((short)19, (short)4);
        break;
      case 1:
        GameConfig.extraCount = 1;

        changeScreen((short)19, (short)4);
        break;
      case 2:
        if (GameConfig.slotChecksums[GameConfig.currentSlot][2] == 0) {
          enterSceneNoArgs((byte)0, 167);
          setSceneIndex(75, -1);
        }
        else {
          GameConfig.extraCount = 2;
          changeScreen((short)19, (short)4);
        }
        break;
      case 3:
        GameConfig.extraCount = 3;

        changeScreen((short)19, (short)4);
        break;
      case 4:
        changeScreen((short)45, (short)4);
      }

    }
    else if (EventBus.isLocked(66)) {
      changeScreen((short)10, (short)4);
    }
    else
      moveSelection();
  }

  /**
   * Screen 19: slot 48 unpaused, slot 5 as the layer for rising letters (its index kept in
   * keyStateC), slots 7 and 54. Word, step and call counters start at zero.
   */
  public final void onOpenArmy()
  {
    canvas.setSoftKeys(76, -1);

    SlotManager.setPaused(SlotManager.addSlot((byte)48), 
      false);

    GameState2.keyStateC = SlotManager.addSlot((byte)5);

    SlotManager.addSlot((byte)7);

    SlotManager.addSlot((byte)54);

    setScreenState((byte)0);

    GameConfig.wordIndex = 0;

    GameConfig.pendingBytes = null;

    counter = 0;

    SoundPlayer.playSound(2, -1);
  }

  /**
   * Update of screen 19, revealing text step by step. In play mode (isPlayMode of extraCount) it
   * walks the words of the save's codes; otherwise it reveals the saved date once. State 1
   * prepares the next word, state 2 reveals it, and characters chosen by extraCount rise from the
   * bottom of clipArea.
   */
  public final void handleTextEntry() {
    // Event 65 moves on to screen 20 at any time, freeing both resources.
    if (EventBus.isLocked(65))
    {
      GameConfig.pendingBytes = null;

      if (GameState2.keyStateA >= 0) {
        ResourcePool.release(GameState2.keyStateA);

        GameState2.keyStateA = -1;
      }
      if (GameState2.keyStateB >= 0) {
        ResourcePool.release(GameState2.keyStateB);

        GameState2.keyStateB = -1;
      }

      changeScreen((short)20, (short)4);

      return;
    }

    switch (GameState2.pendingAction) {
    case 1:
      GameConfig.frameCounter = 0;

      if (GameConfig.isPlayMode(GameConfig.extraCount))
      {
        byte[] bs = GameConfig.slotCodes[GameConfig.currentSlot];

        int spaceCount = 0;

        int pos = 0;

        // end stays at the text length when the word is the last one.
        int end = bs.length;

        // locate the word with the current index between spaces
        for (int i = 0; i < bs.length; i++) {
          if (bs[i] == 32) {
            spaceCount++;
            if (spaceCount == GameConfig.wordIndex) {
              pos = i + 1;
            }
            else if (spaceCount > GameConfig.wordIndex) {
              end = i;
              break;
            }
          }
        }

        // Fewer spaces than wordIndex means every word has been shown.
        if (spaceCount < GameConfig.wordIndex) {
          GameConfig.pendingBytes = null;

          changeScreen((short)20, (short)4);

          return;
        }

        // Example: "AB CD EF" with wordIndex 1: the first space sets pos 3 and the second sets end
        // 5, giving "CD"; wordIndex 2 gives pos 6 and end 8, "EF".
        GameConfig.pendingBytes = new byte[end - pos];

        System.arraycopy(bs, pos, GameConfig.pendingBytes, 0, end - pos);

        ButtonSprite label;
        (label = (ButtonSprite)GameMain.getSprite(54, 0)).scrollOffset = 0;

        int textWidth = TextPainter.stringWidth(GameConfig.pendingBytes, 
          label.fontSize);

        if ((label.clip != null) && (textWidth > label.clip.width)) {
          textWidth = label.clip.width;
        }
        // The label is narrowed to the word's width, at most its clip width, and re-centred; a
        // left edge pushed past the clip is pinned to it.
        label.translate(label.bounds.width - textWidth >> 1, 0);

        label.resize(textWidth, -1);

        if ((label.clip != null) && (label.bounds.x < label.clip.x)) {
          label.bounds.x = label.clip.x;
        }
        label.setCurrentIndex(-1);

        setScreenState((byte)2);
      }
      else if (GameConfig.wordIndex == 1)
      {
        // The date is revealed once, as word 0; after it the screen moves on to 20.
        GameConfig.pendingBytes = null;

        changeScreen((short)20, (short)4);
      } else {
        setScreenState((byte)2);
      }
      break;
    case 2:
      // A step runs on every tenth call while keyStateA is held, or at once when it is not.
      if ((GameState2.keyStateA < 0) || 
        (++counter >= 10))
      {
        // The reveal ends one step past the word length, or after 8 steps for a date.
        if (((GameConfig.isPlayMode(GameConfig.extraCount)) && 
          (++GameConfig.frameCounter > GameConfig.pendingBytes.length)) || 
          ((!GameConfig.isPlayMode(GameConfig.extraCount)) && 
          (++GameConfig.frameCounter > 8)))
        {
          if (GameState2.keyStateA >= 0) {
            ResourcePool.release(GameState2.keyStateA);

            GameState2.keyStateA = -1;
            counter = 0;
          }

          // With no letters left rising, event 74 is marked; the rising step below ends the word
          // once it finds no letters.
          if (Stage.widgetCounts[GameState2.keyStateC] == 0)
            EventBus.markUsed(74);
        }
        else {
          char floatChar = ' ';

          if (GameConfig.isPlayMode(GameConfig.extraCount))
          {
            byte[] bs = new byte[GameConfig.frameCounter];

            System.arraycopy(GameConfig.pendingBytes, 0, bs, 0, GameConfig.frameCounter);

            ButtonSprite label = (ButtonSprite)GameMain.getSprite(54, 0);
            // Leading characters are dropped until the revealed part fits, so long text scrolls
            // left.
            while (TextPainter.stringWidth(bs, 
              label.fontSize) > label.bounds.width)
            {
              bs = Glyphs.copyRange(bs, 1, bs.length);
            }

            label.setText(bs);

            if (GameConfig.extraCount == 1) {
              floatChar = 
                TextPainter.charAt(GameConfig.pendingBytes, 
                GameConfig.frameCounter - 1);
            }
            else if ((GameConfig.extraCount == 2) && 
              (GameConfig.isBreakAt(GameConfig.pendingBytes, 
              GameConfig.frameCounter - 1)))
            {
              floatChar = 
                TextPainter.charAt(GameConfig.pendingBytes, 
                GameConfig.frameCounter - 1);
            }

          }
          else if (GameConfig.frameCounter <= 4)
          {
            int digitFlag = 0;

            int value;

            // Steps 1 and 2 reveal slotDates[slot][1] into sprite 0, steps 3 and 4
            // slotDates[slot][0] into sprite 1, both padded to two digits; odd steps show one
            // digit, even steps two. Example: 7 shows "0", then "07".
            if (GameConfig.frameCounter <= 2) {
              value = GameConfig.slotDates[GameConfig.currentSlot][1];
            } else {
              value = GameConfig.slotDates[GameConfig.currentSlot][0];
              digitFlag = 1;
            }

            byte[] bs;

            if (value < 10)
              bs = Glyphs.concat(Glyphs.charToBytes('0'), 
                Glyphs.intToDecimal(value));
            else {
              bs = Glyphs.intToDecimal(value);
            }

            byte[] shownDigits = new byte[GameConfig.frameCounter % 2 == 0 ? 2 : 1];

            System.arraycopy(bs, 0, shownDigits, 0, shownDigits.length);

            ((ButtonSprite)GameMain.getSprite(54, 
              (GameConfig.frameCounter - 1) / 2)).setText(shownDigits);

            if (GameConfig.extraCount == 0) {
              floatChar = TextPainter.charAt(shownDigits, shownDigits.length - 1);
            }
            else if ((GameConfig.extraCount == 3) && (digitFlag != 0)) {
              floatChar = TextPainter.charAt(shownDigits, shownDigits.length - 1);
            }
          }
          else
          {
            // Steps 5 to 8 reveal 1 to 4 digits of slotDates[slot][2] in sprite 2, so that value
            // needs at least four digits.
            byte[] bs = new byte[GameConfig.frameCounter - 4];

            System.arraycopy(
              Glyphs.intToDecimal(GameConfig.slotDates[GameConfig.currentSlot][2]), 0, 
              bs, 0, bs.length);

            ((ButtonSprite)GameMain.getSprite(54, 2)).setText(bs);

            if (GameConfig.extraCount == 0) {
              floatChar = TextPainter.charAt(bs, bs.length - 1);
            }
          }

          // The pacing resource is allocated again after it was freed at the end of a word.
          if (GameState2.keyStateA < 0) {
            GameState2.keyStateA = ResourcePool.allocate(
              1, 73, true);

            ResourcePool.start(GameState2.keyStateA);
          }

          counter = 0;

          // floatChar stays a space when no letter should float. In play mode, extraCount 1 floats every
          // character and 2 only characters at breaks. In date mode, 0 floats every digit and 3
          // only the digits of slotDates[..][0].
          if (floatChar != ' ') {
            int charWidth = TextPainter.charWidth(floatChar, 0) + 
              TextPainter.letterSpacing[0];

            ControlSprite letter;
            (letter = new ButtonSprite(
              GameState2.clipArea.x + (GameState2.clipArea.width - charWidth >> 1), 
              GameState2.clipArea.bottom(), charWidth, 
              TextPainter.fontHeight(0), 
              Glyphs.charToBytes(floatChar), (byte)0, (byte)0)).setClip(
              GameState2.clipArea, false);

            // Each new letter takes the next layer in the slot.
            letter.layer = (byte)Stage.widgetCounts[GameState2.keyStateC];

            Stage.add(GameState2.keyStateC, letter);

            if (GameState2.keyStateB < 0) {
              GameState2.keyStateB = ResourcePool.allocate(30, 74, true);

              ResourcePool.start(GameState2.keyStateB);
            }
          }
        }
      }if (EventBus.isLocked(74)) {
        // Event 74 moves every rising letter up 2 pixels and removes those whose bottom has
        // reached the clip top; idx and count step back after a removal, matching a list that
        // closes the gap. With none left, the next word starts in state 1.
        int count = Stage.widgetCounts[GameState2.keyStateC];

        for (int idx = 0; idx < count; idx++) {
          ControlSprite letter;
          (letter = Stage.widgets[GameState2.keyStateC][idx]).translate(0, -2);

          if (letter.bounds.bottom() <= GameState2.clipArea.y) {
            Stage.remove(letter);
            letter.dispose();
            idx--;
            count--;
          }

        }

        if (count == 0) {
          if (GameState2.keyStateB >= 0) {
            ResourcePool.release(GameState2.keyStateB);

            GameState2.keyStateB = -1;
          }

          GameConfig.wordIndex += 1;

          setScreenState((byte)1);
        }
      }

      break;
    }
  }

  /**
   * Screen 20 adds slot 50 over range 0 to 35, slot 7 and slot 49.
   */
  public final void onOpenRoster()
  {
    canvas.setSoftKeys(67, -1);

    SlotManager.addSlotRange((byte)50, 0, 35, false);

    SlotManager.addSlot((byte)7);

    SlotManager.addSlotFlagged((byte)49, true);
  }

  public final void handleArchiveInput()
  {
    if (EventBus.isLocked(65))
      changeScreen((short)21, (short)4);
  }

  public final void onOpenArchive()
  {
    setScreenState((byte)0);

    SlotManager.addSlot((byte)7);

    SlotManager.addSlot((byte)2);
  }

  /**
   * The first event 65 jumps slot 2 to its last frame; once slot 2 is paused, 65 opens 18.
   */
  public final void handleRetry() {
    if (EventBus.isLocked(65))
      if (!SlotManager.isPaused((byte)2)) {
        SlotManager.setValueRaw(2, 
          Resources.getCount(2) - 1);
      }
      else
        changeScreen((short)18, (short)4);
  }

  /**
   * Screen 45 keeps its tree between visits: it is built only when levelData is empty, otherwise
   * slot 52 is re-added at 11 and navigation resumes where it was.
   */
  public final void onOpenDialog()
  {
    SlotManager.addSlot((byte)48);

    SlotManager.addSlot((byte)7);

    if (GameState2.levelData == null) {
      enterScene(0, (byte)52, (short)11, (short)(Resources.getCount(52) - 1));
    }
    else
    {
      SlotManager.addSlotValueFlagged((byte)52, 
        11, true);
    }
    SoundPlayer.playSound(2, -1);
  }

  /**
   * Event 64 returns to 18. A chosen terminal sets extraCount, disposes both menu sprites and
   * opens 47, keeping the tree.
   */
  public final void handleAttack() {
    if (EventBus.isLocked(64)) {
      changeScreen((short)18, (short)4);
    }
    else if ((!handleNavigation()) && 
      (EventBus.isLocked(82))) {
      // lives holds the terminal value decoded by handleNavigation.
      switch (GameState2.lives)
      {
      case 0:
        GameConfig.extraCount = 0;

        break;
      case 1:
        GameConfig.extraCount = 1;

        break;
      case 2:
        GameConfig.extraCount = 2;

        break;
      case 3:
        GameConfig.extraCount = 3;
      }

      if (GameState2.menuScene != null) {
        GameState2.menuScene.dispose();
        GameState2.menuScene = null;
      }
      if (GameState2.gameScene != null) {
        GameState2.gameScene.dispose();
        GameState2.gameScene = null;
      }

      changeScreen((short)47);
    }
  }

  /**
   * Screen 47: in the main flow state 0 sets up slot 47; otherwise the pending input is cleared
   * and state 2 starts, with slot 47 added once.
   */
  public final void onOpenTrade()
  {
    SlotManager.addSlot((byte)48);

    SlotManager.addSlot((byte)7);

    if (GameState2.menuOpen) {
      setScreenState((byte)0);
    }
    else {
      GameConfig.pendingDates = null;
      GameConfig.pendingBytes = null;

      if (!SlotManager.containsType(47)) {
        SlotManager.addSlotFlagged((byte)47, true);
      }
      setScreenState((byte)2);
    }
  }

  /**
   * Update of screen 47: state 0 waits for event 65 to show page 12 of slot 47 in play mode or 13
   * for dates; states 1 and 2 take a number, 1 while the field has text.
   */
  public final void handleTrade()
  {
    switch (GameState2.pendingAction) {
    case 0:
      if (EventBus.isLocked(65)) {
        if (GameConfig.isPlayMode(GameConfig.extraCount)) {
          SlotManager.setSlotValue(47, 12);
        }
        else {
          SlotManager.setSlotValue(47, 13);
        }

        setScreenState((byte)2);
      }
      break;
    case 1:
    case 2:
      if (GameState2.gameOver)
      {
        switch (GameState2.elapsedTime) {
        // Scene 198 returns to currentIcon. After scenes 63 to 66, startTime 65 retries with slot
        // 47 reloaded; otherwise the main flow returns to currentIcon and other cases drop the
        // tree and open 18.
        case 198:
          GameConfig.pendingBytes = null;
          GameConfig.pendingDates = null;

          changeScreen(GameConfig.currentIcon(), (short)4);
          break;
        case 63:
        case 64:
        case 65:
        case 66:
          if (GameState2.startTime == 65) {
            SlotManager.reloadValue(47);

            setScreenState((byte)2);
          }
          else if (GameState2.menuOpen) {
            changeScreen(GameConfig.currentIcon(), (short)4);
          }
          else
          {
            clearSceneState();

            changeScreen((short)18, (short)4);
          }break;
        }
        return;
      }if (EventBus.isLocked(65)) {
        // The typed number is compared with a checksum of pendingBytes in play mode or of
        // pendingDates otherwise; both are cleared either way.
        int score = ((TextInputField)GameMain.getSprite(47, 0)).getIntValue();
        int computed;
        if (GameConfig.isPlayMode(GameConfig.extraCount))
        {
          computed = 
            GameConfig.computeChecksum(GameConfig.pendingBytes, GameConfig.extraCount);
        } else {
          computed = 
            GameConfig.computeDateChecksum(GameConfig.pendingDates, GameConfig.extraCount);
        }
        GameConfig.pendingBytes = null;
        GameConfig.pendingDates = null;

        if (score == computed) {
          if (GameState2.menuOpen) {
            // Points are given only while this goal's bit is still clear in
            // slotLevels[slot][difficulty][6].
            if (!GameConfig.hasBit(GameConfig.goalDone)) {
              GameConfig.addPoints(0, false);

              GameConfig.slotLevels[GameConfig.currentSlot][GameConfig.difficulty][6] |= 
                1 << GameConfig.goalDone;
            }

            // On a match the main flow shows scene 63 targeting currentIcon with the flag bit set,
            // and other cases scene 65; a mismatch shows 64 or 66.
            enterSceneWithFlag((byte)0, 63, 
              GameConfig.currentIcon(), true);
          } else {
            enterSceneNoArgs((byte)0, 65);
            setSceneIndex(77, 78);
          }
        }
        else if (GameState2.menuOpen) {
          enterSceneNoArgs((byte)0, 64);
          setSceneIndex(80, 78);
        } else {
          enterSceneNoArgs((byte)0, 66);
          setSceneIndex(80, 78);
        }
      }
      else if (EventBus.isLocked(66)) {
        // Event 66 returns to state 0 in the main flow; otherwise slot 47 runs backward to 9, and
        // event 64 once it stops reopens 45.
        if (GameState2.menuOpen) {
          setScreenState((byte)0);
        }
        else {
          GameConfig.pendingBytes = null;
          GameConfig.pendingDates = null;

          int slot;
          SlotManager.setForward(slot = SlotManager.indexOf(47), 
            false);

          SlotManager.setValueClamped(slot, 9);
        }

      }
      else if ((EventBus.isLocked(64)) && 
        (!SlotManager.runsForward(47))) {
        changeScreen((short)45);
      }
      else if (EventBus.isLocked(42)) {
        // Event 42 sets state 1 when the field has text and 2 when it is empty.
        if (((TextInputField)GameMain.getSprite(47, 0)).length == 0) {
          if (GameState2.pendingAction == 1)
            setScreenState((byte)2);
        } else {
          if (GameState2.pendingAction == 2) {
            setScreenState((byte)1);
          }
        }
      }
    }
  }

  /**
   * Screen 50 starts slot 47 at 10.
   */
  public final void onOpenScout()
  {
    setScreenState((byte)0);

    SlotManager.addSlot((byte)48);

    SlotManager.addSlot((byte)7);

    SlotManager.addSlotValueFlagged((byte)47, 10, 
      true);
  }

  /**
   * Update of screen 50: event 65 in state 0 shows page 11; in states 1 and 2 the number is
   * checked with matchesSymbol.
   */
  public final void handleScout()
  {
    switch (GameState2.pendingAction) {
    case 0:
      if (EventBus.isLocked(65)) {
        setScreenState((byte)2);

        SlotManager.setSlotValue(47, 11);
      }
      break;
    case 1:
    case 2:
      if (GameState2.gameOver)
      {
        switch (GameState2.elapsedTime) {
        // Scene 66 closed with 65 retries, otherwise returns to currentIcon; scene 198 returns
        // only when closed with 65.
        case 66:
          if (GameState2.startTime == 65) {
            SlotManager.reloadValue(47);

            setScreenState((byte)2);
          }
          else {
            changeScreen(GameConfig.currentIcon(), (short)4);
          }
          break;
        case 198:
          if (GameState2.startTime == 65) {
            changeScreen(GameConfig.currentIcon(), (short)4);
          }
          break;
        }
        return;
      }
      if (EventBus.isLocked(65)) {
        // A match marks it used, adds baseScore points, sets the goal bit and shows scene 65
        // targeting currentIcon.
        if (GameConfig.matchesSymbol(((TextInputField)GameMain.getSprite(47, 0)).getIntValue())) {
          GameConfig.markSelectedUsed();

          GameConfig.gained = GameConfig.baseScore();

          GameConfig.addPoints(GameConfig.gained, false);

          GameConfig.slotLevels[GameConfig.currentSlot][GameConfig.difficulty][6] |= 
            1 << GameConfig.goalDone;

          enterSceneWithFlag((byte)0, 65, GameConfig.currentIcon(), true);
        }
        else {
          enterSceneNoArgs((byte)0, 66);
          setSceneIndex(80, 78);
        }
      }
      else if (EventBus.isLocked(66)) {
        enterSceneNoArgs((byte)0, 198);
        setSceneIndex(69, 70);
      }
      else if (EventBus.isLocked(42)) {
        if (((TextInputField)GameMain.getSprite(47, 0)).length == 0) {
          if (GameState2.pendingAction == 1)
            setScreenState((byte)2);
        } else {
          if (GameState2.pendingAction == 2) {
            setScreenState((byte)1);
          }
        }
      }
    }
  }

  public final void onOpenTestMenu()
  {
    startStage(6);

    canvas.setSoftKeys(71, 68);
  }

  /**
   * Item 0 starts the chain 37, 38, 39, 40, 41, 42, 43, 48, 44 with three zeroed result bytes;
   * item 1 opens 49.
   */
  public final void handleTestMenu()
  {
    if (EventBus.isLocked(65)) {
      GameState2.stageFlags[GameState2.stageIndex] = GameState2.subStageIndex;
      switch (GameState2.subStageIndex) {
      case 0:
        GameConfig.scratchBytes = new byte[3];

        changeScreen((short)37, (short)4);
        break;
      case 1:
        changeScreen((short)49, (short)4);
      }
    }
    else if (EventBus.isLocked(66)) {
      changeScreen((short)10, (short)4);
    }
    else
      moveSelection();
  }

  /**
   * Screen 37: two text fields in slot 4.
   */
  public final void onOpenNameEntry()
  {
    SoundPlayer.playSound(3, -1);

    SlotManager.addSlot((byte)6);

    SlotManager.addSlotFlagged((byte)4, true);

    setScreenState((byte)0);
  }

  public final void handleNameEntry()
  {
    if (EventBus.isLocked(65)) {
      byte[] first = ((TextInputField)GameMain.getSprite(4, 0)).getText();
      byte[] second = ((TextInputField)GameMain.getSprite(4, 1)).getText();
      int total;
      // Each field's letter checksum is reduced and the two are summed; a sum other than 10 is
      // reduced again. The result times ten becomes the first percentage, so a sum of exactly 10
      // gives 100.
      if ((total = GameConfig.reduceDigits(GameConfig.letterChecksum(first), false) + 
        GameConfig.reduceDigits(GameConfig.letterChecksum(second), false)) != 10) {
        total = GameConfig.reduceDigits(total, false);
      }
      GameConfig.scratchBytes[0] = ((byte)(total * 10));

      changeScreen((short)38);
    }
    else if (EventBus.isLocked(66)) {
      GameConfig.scratchBytes = null;

      changeScreen((short)36, (short)4);
    }
    else if (EventBus.isLocked(13)) {
      TextInputField entry;
      // Event 13 moves focus from field 0 to 1, event 12 back.
      if ((entry = (TextInputField)GameMain.getSprite(4, 0)).focused)
      {
        entry.setFocused(false);

        ((TextInputField)GameMain.getSprite(4, 1)).setFocused(true);
      }
    }
    else if (EventBus.isLocked(12)) {
      TextInputField entry;
      if ((entry = (TextInputField)GameMain.getSprite(4, 1)).focused)
      {
        entry.setFocused(false);

        ((TextInputField)GameMain.getSprite(4, 0)).setFocused(true);
      }
    }
    else if (EventBus.isLocked(42)) {
      // State 1 needs non-blank text in both fields after trimming.
      if (GameState2.pendingAction == 0) {
        TextInputField first = (TextInputField)GameMain.getSprite(4, 0);
        TextInputField second = (TextInputField)GameMain.getSprite(4, 1);
        if ((GameConfig.trimSpaces(first.getText()).length > 0) && 
          (GameConfig.trimSpaces(second.getText()).length > 0)) {
          setScreenState((byte)1);
        }
      }
      else if (GameState2.pendingAction == 1) {
        TextInputField first = (TextInputField)GameMain.getSprite(4, 0);
        TextInputField second = (TextInputField)GameMain.getSprite(4, 1);
        if ((GameConfig.trimSpaces(first.getText()).length == 0) || 
          (GameConfig.trimSpaces(second.getText()).length == 0)) {
          setScreenState((byte)0);
        }
      }
    }
  }

  /**
   * Screen 38: meter for scratchBytes[0], slot 4 at 6.
   */
  public final void onOpenNameMeter()
  {
    setScreenState((byte)0);

    SlotManager.addSlot((byte)6);

    SlotManager.addSlotValueFlagged((byte)4, 6, true);

    canvas.setSoftKeys(67, 68);
  }

  /**
   * Event 63 in state 0 starts a resource allocated with 73; each event 73 grows the meter. Event
   * 65 moves on to 39 and 66 back to 37, freeing the resource first.
   */
  public final void handleSupplyInput()
  {
    if (EventBus.isLocked(63)) {
      if (GameState2.pendingAction == 0) {
        setScreenState((byte)1);

        GameState2.keyStateA = ResourcePool.allocate(
          10, 
          73, true);

        ResourcePool.start(GameState2.keyStateA);
      }
    }
    else if ((EventBus.isLocked(73)) && 
      (GameState2.pendingAction == 1)) {
      // grow the meter upwards until it reaches the computed percentage
      ControlSprite meter;
      // The top edge moves up 3 pixels a step but not above limit = bottom - height * percent /
      // 100. Example: bottom 150, height 100 and 40 % give limit 110. Raising y while adding the
      // same amount to height keeps the bottom fixed.
      int top = (meter = GameMain.getSprite(4, 0)).clip.y - 3;
      int limit = meter.bounds.bottom() - 
        meter.bounds.height * GameConfig.scratchBytes[0] / 100;
      if (top < limit)
      {
        top = limit;
      }
      meter.clip.height += meter.clip.y - top;
      meter.clip.y = top;

      meter.invalidate(meter.layer);

      // The resource is freed once the meter reaches its target.
      if (top == limit) {
        ResourcePool.release(GameState2.keyStateA);

        GameState2.keyStateA = -1;
      }
    }

    if (EventBus.isLocked(65)) {
      if (GameState2.keyStateA >= 0) {
        ResourcePool.release(GameState2.keyStateA);

        GameState2.keyStateA = -1;
      }

      changeScreen((short)39);
    }
    else if (EventBus.isLocked(66)) {
      if (GameState2.keyStateA >= 0) {
        ResourcePool.release(GameState2.keyStateA);

        GameState2.keyStateA = -1;
      }

      changeScreen((short)37);
    }
  }

  /**
   * Screen 39: six date fields, slot 4 at 15.
   */
  public final void onOpenVault()
  {
    SlotManager.addSlot((byte)6);

    SlotManager.addSlotValueFlagged((byte)4, 15, true);

    setScreenState((byte)0);
  }

  public final void handleVaultInput()
  {
    if (EventBus.isLocked(65)) {
      int[] values = new int[3];
      int[] others = new int[3];

      // Fields 0 to 2 and 3 to 5 each hold one date, read into positions [1], [0], [2] in field
      // order.
      values[1] = ((TextInputField)GameMain.getSprite(4, 0)).getIntValue();

      values[0] = ((TextInputField)GameMain.getSprite(4, 1)).getIntValue();

      others[1] = ((TextInputField)GameMain.getSprite(4, 3)).getIntValue();

      others[0] = ((TextInputField)GameMain.getSprite(4, 4)).getIntValue();

      values[2] = ((TextInputField)GameMain.getSprite(4, 2)).getIntValue();

      others[2] = ((TextInputField)GameMain.getSprite(4, 5)).getIntValue();

      if ((GameConfig.isValidDate(values)) && 
        (GameConfig.isValidDate(others)))
      {
        int total;
        // Each date's three parts are summed and reduced, then combined as on screen 37 into
        // scratchBytes[1].
        if ((total = GameConfig.reduceDigits(values[0] + 
          values[1] + values[2], false) + 
          GameConfig.reduceDigits(others[0] + others[1] + 
          others[2], false)) != 10) {
          total = GameConfig.reduceDigits(total, false);
        }
        GameConfig.scratchBytes[1] = ((byte)(total * 10));

        changeScreen((short)40);
      }
      else {
        enterSceneNoArgs((byte)0, 45);
        setSceneIndex(75, -1);
      }
    }
    else if (EventBus.isLocked(66)) {
      changeScreen((short)38);
    }
    else if (EventBus.isLocked(13)) {
      // Event 13 from a field of the first date moves to the last non-empty field of the second,
      // searching 5 down to 3, or to field 3 when all are empty; event 12 mirrors it toward fields
      // 2 to 0.
      ControlSprite lai = null;
      int index = 0;
      for (; index < 3; index++) {
        if (((TextInputField)(lai = GameMain.getSprite(4, index))).focused)
          break;
        lai = null;
      }

      if (lai != null) {
        ((TextInputField)lai).setFocused(false);
        for (int idx = 5; 
          idx >= 3; idx--)
        {
          if (((TextInputField)(lai = (TextInputField)GameMain.getSprite(4, 
            idx))).length > 0)
            break;
        }
        ((TextInputField)lai).setFocused(true);
      }
    }
    else if (EventBus.isLocked(12)) {
      ControlSprite lai = null;
      for (int index = 3; index < 6; index++) {
        if (((TextInputField)(lai = GameMain.getSprite(4, index))).focused)
          break;
        lai = null;
      }

      if (lai != null) {
        ((TextInputField)lai).setFocused(false);
        for (int idx = 2; 
          idx >= 0; idx--)
        {
          if (((TextInputField)(lai = (TextInputField)GameMain.getSprite(4, 
            idx))).length > 0)
            break;
        }
        ((TextInputField)lai).setFocused(true);
      }
    }
    else if (EventBus.isLocked(42)) {
      if (GameState2.pendingAction == 0) {
        int incomplete = 0;

        for (int idx = 0; idx < 6; idx++) {
          // Fields 2 and 5 need four characters, the rest two: (idx + 1) % 3 == 0 holds only for
          // idx 2 and 5.
          int need = (idx + 1) % 3 == 0 ? 4 : 2;

          if (((TextInputField)GameMain.getSprite(4, idx)).length < need)
          {
            incomplete = 1;
            break;
          }
        }

        if (incomplete == 0)
          setScreenState((byte)1);
      }
      else if (GameState2.pendingAction == 1) {
        for (int idx = 0; idx < 6; idx++) {
          int need = (idx + 1) % 3 == 0 ? 4 : 2;

          if (((TextInputField)GameMain.getSprite(4, idx)).length < need)
          {
            setScreenState((byte)0);
            return;
          }
        }
      }
    }
  }

  /**
   * Screen 40: meter for scratchBytes[1].
   */
  public final void onOpenDateEntry()
  {
    setScreenState((byte)0);

    SlotManager.addSlot((byte)6);

    SlotManager.addSlotValueFlagged((byte)4, 19, true);

    canvas.setSoftKeys(67, 68);
  }

  /**
   * Same meter as handleSupplyInput for scratchBytes[1]: 65 moves on to 41, 66 back to 39.
   */
  public final void handleForgeInput() {
    if (EventBus.isLocked(63)) {
      if (GameState2.pendingAction == 0) {
        setScreenState((byte)1);

        GameState2.keyStateA = ResourcePool.allocate(
          10, 
          73, true);

        ResourcePool.start(GameState2.keyStateA);
      }
    }
    else if ((EventBus.isLocked(73)) && 
      (GameState2.pendingAction == 1)) {
      ControlSprite meter;
      int top = (meter = GameMain.getSprite(4, 0)).clip.y - 3;
      int limit = meter.bounds.bottom() - 
        meter.bounds.height * GameConfig.scratchBytes[1] / 100;
      if (top < limit)
      {
        top = limit;
      }
      meter.clip.height += meter.clip.y - top;

      meter.clip.y = top;

      meter.invalidate(meter.layer);

      if (top == limit) {
        ResourcePool.release(GameState2.keyStateA);

        GameState2.keyStateA = -1;
      }
    }

    if (EventBus.isLocked(65)) {
      if (GameState2.keyStateA >= 0) {
        ResourcePool.release(GameState2.keyStateA);

        GameState2.keyStateA = -1;
      }

      changeScreen((short)41);
    }
    else if (EventBus.isLocked(66)) {
      if (GameState2.keyStateA >= 0) {
        ResourcePool.release(GameState2.keyStateA);

        GameState2.keyStateA = -1;
      }

      changeScreen((short)39);
    }
  }

  /**
   * Screen 41: two number fields.
   */
  public final void onOpenSupply()
  {
    SlotManager.addSlot((byte)6);

    SlotManager.addSlotValueFlagged((byte)4, 28, true);

    setScreenState((byte)0);
  }

  public final void handleMarketInput() {
    if (EventBus.isLocked(65)) {
      int first = ((TextInputField)GameMain.getSprite(4, 0)).getIntValue();

      int second = ((TextInputField)GameMain.getSprite(4, 1)).getIntValue();
      int total;
      // The two numbers are reduced and combined as on screen 37 into scratchBytes[2].
      if ((total = GameConfig.reduceDigits(first, false) + 
        GameConfig.reduceDigits(second, false)) != 10) {
        total = GameConfig.reduceDigits(total, false);
      }
      GameConfig.scratchBytes[2] = ((byte)(total * 10));

      changeScreen((short)42);
    }
    else if (EventBus.isLocked(66)) {
      changeScreen((short)40);
    }
    else if (EventBus.isLocked(13)) {
      TextInputField entry;
      if ((entry = (TextInputField)GameMain.getSprite(4, 0)).focused)
      {
        entry.setFocused(false);

        ((TextInputField)GameMain.getSprite(4, 1)).setFocused(true);
      }
    }
    else if (EventBus.isLocked(12)) {
      TextInputField entry;
      if ((entry = (TextInputField)GameMain.getSprite(4, 
        1)).focused)
      {
        entry.setFocused(false);

        ((TextInputField)GameMain.getSprite(4, 0)).setFocused(true);
      }
    }
    else if (EventBus.isLocked(42))
      if (GameState2.pendingAction == 0) {
        // State 1 needs both fields non-empty.
        if ((((TextInputField)GameMain.getSprite(4, 0)).length <= 0) || 
          (((TextInputField)GameMain.getSprite(4, 1)).length <= 0))
          return;
        setScreenState((byte)1);
      }
      else if ((GameState2.pendingAction == 1) && 
        ((((TextInputField)GameMain.getSprite(4, 0)).length == 0) || 
        (((TextInputField)GameMain.getSprite(4, 1)).length == 0)))
        setScreenState((byte)0);
  }

  /**
   * Screen 42: meter for scratchBytes[2].
   */
  public final void onOpenForge()
  {
    setScreenState((byte)0);

    SlotManager.addSlot((byte)6);

    SlotManager.addSlotValueFlagged((byte)4, 32, true);

    canvas.setSoftKeys(67, 68);
  }

  /**
   * Same meter for scratchBytes[2]: 65 moves on to 43, 66 back to 41.
   */
  public final void handleThirdMeterInput() {
    if (EventBus.isLocked(63)) {
      if (GameState2.pendingAction == 0) {
        setScreenState((byte)1);

        GameState2.keyStateA = ResourcePool.allocate(
          10, 
          73, true);

        ResourcePool.start(GameState2.keyStateA);
      }
    }
    else if ((EventBus.isLocked(73)) && 
      (GameState2.pendingAction == 1)) {
      ControlSprite meter;
      int top = (meter = GameMain.getSprite(4, 0)).clip.y - 3;
      int limit = meter.bounds.bottom() - 
        meter.bounds.height * GameConfig.scratchBytes[2] / 100;
      if (top < limit)
      {
        top = limit;
      }
      meter.clip.height += meter.clip.y - top;

      meter.clip.y = top;

      meter.invalidate(meter.layer);

      if (top == limit) {
        ResourcePool.release(GameState2.keyStateA);

        GameState2.keyStateA = -1;
      }
    }

    if (EventBus.isLocked(65)) {
      if (GameState2.keyStateA >= 0) {
        ResourcePool.release(GameState2.keyStateA);

        GameState2.keyStateA = -1;
      }

      changeScreen((short)43);
    }
    else if (EventBus.isLocked(66)) {
      if (GameState2.keyStateA >= 0) {
        ResourcePool.release(GameState2.keyStateA);

        GameState2.keyStateA = -1;
      }

      changeScreen((short)41);
    }
  }

  /**
   * Screen 43: meter for the average of the three results, stored in GameConfig.points.
   */
  public final void onOpenFinalMeter()
  {
    setScreenState((byte)0);

    SlotManager.addSlot((byte)6);

    SlotManager.addSlotValueFlagged((byte)4, 41, true);

    canvas.setSoftKeys(67, 68);

    GameConfig.points = GameConfig.averageOf(GameConfig.scratchBytes);
  }

  /**
   * Same meter driven by GameConfig.points: 65 moves on to 48, 66 back to 42.
   */
  public final void handleFinalMeterInput()
  {
    switch (GameState2.pendingAction) {
    case 0:
      if (EventBus.isLocked(63)) {
        setScreenState((byte)1);

        GameState2.keyStateA = ResourcePool.allocate(
          10, 
          73, true);

        ResourcePool.start(GameState2.keyStateA);
      }
      break;
    case 1:
      if (EventBus.isLocked(73))
      {
        ControlSprite meter;
        int top = (meter = GameMain.getSprite(4, 0)).clip.y - 3;
        int limit = meter.bounds.bottom() - 
          meter.bounds.height * GameConfig.points / 100;
        if (top < limit)
        {
          top = limit;
        }
        meter.clip.height += meter.clip.y - top;
        meter.clip.y = top;

        meter.invalidate(meter.layer);

        if (top == limit) {
          ResourcePool.release(GameState2.keyStateA);

          GameState2.keyStateA = -1;
        }
      }break;
    }

    if (EventBus.isLocked(65)) {
      if (GameState2.keyStateA >= 0) {
        ResourcePool.release(GameState2.keyStateA);

        GameState2.keyStateA = -1;
      }

      changeScreen((short)48);
    }
    else if (EventBus.isLocked(66)) {
      if (GameState2.keyStateA >= 0) {
        ResourcePool.release(GameState2.keyStateA);

        GameState2.keyStateA = -1;
      }

      changeScreen((short)42);
    }
  }

  /**
   * Screen 48 shows slot 4 at 47 with only left key 67.
   */
  public final void onOpenRepair()
  {
    SlotManager.addSlot((byte)6);

    SlotManager.addSlotValueFlagged((byte)4, 47, true);

    canvas.setSoftKeys(67, -1);
  }

  /**
   * Event 65 shows scene 56; closed with 65 it opens 44, closed with 66 it drops the results and
   * returns to 36. The sprite's current frame is copied to resultIndex on every processed frame.
   */
  public final void handleVaultSupply() {
    if (GameState2.gameOver) {
      if (GameState2.startTime == 65)
        changeScreen((short)44);
      else if (GameState2.startTime == 66) {
        GameConfig.scratchBytes = null;

        changeScreen((short)36, (short)4);
      }
    }
    else if (EventBus.isLocked(65)) {
      enterSceneNoArgs((byte)0, 56);
      setSceneIndex(69, 70);
    }

    GameState2.resultIndex = ((ButtonSprite)GameMain.getSprite(4, 
      0)).currentIndex;
  }

  /**
   * Screen 44: tree case 1 lists the save's ten entries, all terminals.
   */
  public final void onOpenMorale() {
    setScreenState((byte)0);

    buildScreenItems(1);

    SlotManager.addSlot((byte)6);

    SlotManager.addSlotValueFlagged((byte)4, 48, true);

    canvas.setSoftKeys(67, 68);
  }

  /**
   * Update of 44. State 0 picks an entry: an empty one becomes editable at once (state 2), a used
   * one first shows scene 58. States 1 and 2 edit the title, 1 while it has text.
   */
  public final void handleSaveMorale() {
    switch (GameState2.pendingAction) {
    case 0:
      if (GameState2.gameOver) {
        // Scene 58 closed with 65 turns the entry into a field.
        if (GameState2.startTime == 65) {
          setScreenState((byte)2);
        }

      }
      else if (EventBus.isLocked(66)) {
        clearSceneState();

        changeScreen((short)48);
      }
      else if ((!handleNavigation()) && 
        (EventBus.isLocked(82))) {
        // lives holds the picked entry's index.
        int frame = GameState2.lives;
        if (GameConfig.slotExtras[GameConfig.currentSlot][frame] == null) {
          setScreenState((byte)2);
        }
        else {
          enterSceneNoArgs((byte)0, 58);
          setSceneIndex(69, 70);
        }
      }break;
    case 1:
      // Scene 59 has closed after saving: the tree and results are dropped and screen 36 opens.
      if (GameState2.gameOver) {
        clearSceneState();

        GameConfig.scratchBytes = null;

        changeScreen((short)36, (short)4);
      }
      else if (EventBus.isLocked(65)) {
        byte[] title = ((TextInputField)GameMain.getSprite(4, 
          1)).getText();

        AuxButtonSprite entries = (AuxButtonSprite)GameMain.getSprite(4, 0);

        // The title and the three results are stored at the chosen entry before the record is
        // saved.
        GameConfig.slotPayloads[GameConfig.currentSlot][entries.index] = title;

        GameConfig.slotExtras[GameConfig.currentSlot][entries.index] = GameConfig.scratchBytes;

        RecordStoreHolder.saveRecord();

        enterSceneNoArgs((byte)0, 59);
        setSceneIndex(75, -1);
      }
      else if ((EventBus.isLocked(42)) && 
        (((TextInputField)GameMain.getSprite(4, 1)).length == 0))
        setScreenState((byte)2);
      break;
    case 2:
      if ((EventBus.isLocked(42)) && 
        (((TextInputField)GameMain.getSprite(4, 1)).length > 0))
        setScreenState((byte)1);
      break;
    }
  }

  /**
   * Screen 49 builds tree case 2; state 1 when the first entry has a saved summary.
   */
  public final void onOpenSaveSlot()
  {
    SoundPlayer.playSound(3, -1);

    SlotManager.addSlot((byte)6);

    enterScene(2, (byte)4, (short)51, (short)(Resources.getCount(4) - 1));

    if (isChildEnabled(0))
      setScreenState((byte)1);
    else {
      setScreenState((byte)0);
    }
  }

  public final void handleSlotPick() {
    // Event 66 at the root leaves to 36. Otherwise the state follows whether the selected entry
    // has a summary, checked only when menuScene has kind 8, before it is cast.
    if (!handleNavigation()) {
      if (EventBus.isLocked(66)) {
        clearSceneState();
        changeScreen((short)36, (short)4);
      }
    }
    else if ((hasNextNode()) && (GameState2.menuScene != null) && 
      (GameState2.menuScene.kind == 8)) {
      if (isChildEnabled(((AuxButtonSprite)GameState2.menuScene).index)) {
        if (GameState2.pendingAction == 0)
          setScreenState((byte)1);
      }
      else if (GameState2.pendingAction == 1)
        setScreenState((byte)0);
    }
  }

  /**
   * Screen 24 shows one item per earned star.
   */
  public final void onOpenTactics()
  {
    setupPartMenuItems();

    startStage(5);

    canvas.setSoftKeys(71, 68);
  }

  public final void handlePartMenu()
  {
    if (EventBus.isLocked(65)) {
      // The sound keeps playing only when item 179 is picked with an ending already saved.
      if ((GameState2.frameIndexTable[GameState2.stageIndex][GameState2.subStageIndex] != 179) || 
        (GameConfig.slotGrids[GameConfig.currentSlot][1] == null)) {
        SoundPlayer.stopSound();
        SoundPlayer.currentSoundId = -1;
      }
      GameState2.stageFlags[GameState2.stageIndex] = GameState2.subStageIndex;
      // Item 168 + m opens the screen of dialog mode m (25, 26, 22, then 27 to 34); item 179 opens
      // the final episode 35, or screen 55 once slotGrids[slot][1] exists.
      switch (GameState2.frameIndexTable[GameState2.stageIndex][GameState2.subStageIndex]) {
      case 168:
        changeScreen((short)25, (short)4);
        break;
      case 169:
        changeScreen((short)26, (short)4);
        break;
      case 170:
        changeScreen((short)22, (short)4);
        break;
      case 171:
        changeScreen((short)27, (short)4);
        break;
      case 172:
        changeScreen((short)28, (short)4);
        break;
      case 173:
        changeScreen((short)29, (short)4);
        break;
      case 174:
        changeScreen((short)30, (short)4);
        break;
      case 175:
        changeScreen((short)31, (short)4);
        break;
      case 176:
        changeScreen((short)32, (short)4);
        break;
      case 177:
        changeScreen((short)33, (short)4);
        break;
      case 178:
        changeScreen((short)34, (short)4);
        break;
      case 179:
        if (GameConfig.slotGrids[GameConfig.currentSlot][1] == null) {
          SoundPlayer.stopSound();
          changeScreen((short)35, (short)4);
        }
        else {
          GameState2.stageFlags[8] = 0;

          changeScreen((short)55, (short)4);
        }
      }
    }
    else if (EventBus.isLocked(66)) {
      changeScreen((short)10, (short)4);
    }
    else
      moveSelection();
  }

  /**
   * Screen 54 is list stage 7.
   */
  public final void onOpenCamp()
  {
    startStage(7);
  }

  public final void handleCampInput()
  {
    // Scene 83 closed with 65 restarts the main flow on this save at progress 1 and stores the
    // record.
    if (GameState2.gameOver) {
      if (GameState2.startTime == 65) {
        SoundPlayer.stopSound();

        GameState2.menuOpen = true;
        GameConfig.bonusDone = false;

        GameConfig.resetSlotState();

        GameConfig.slotProgress[GameConfig.currentSlot] = 1;

        RecordStoreHolder.saveRecord();

        changeScreen(GameConfig.currentIcon(), (short)4);
      }
    }
    else if (EventBus.isLocked(65)) {
      GameState2.stageFlags[GameState2.stageIndex] = GameState2.subStageIndex;
      switch (GameState2.subStageIndex) {
      case 0:
        SoundPlayer.stopSound();

        GameState2.menuOpen = true;
        GameConfig.bonusDone = false;
        // A gate (progress 2 or 4) gets the cap of the episode just finished, as played straight through.
        if (GameConfig.currentIcon() == 27 || GameConfig.currentIcon() == 31)
          GameConfig.difficulty = GameConfig.slotProgress[GameConfig.currentSlot] / 2 - 1;

        changeScreen(GameConfig.currentIcon(), (short)4);
        break;
      case 1:
        enterSceneNoArgs((byte)0, 83);
        setSceneIndex(69, 70);
      }
    }
    else if (EventBus.isLocked(66)) {
      changeScreen((short)10, (short)4);
    }
    else
      moveSelection();
  }

  /**
   * Screen 55 is list stage 8.
   */
  public final void onOpenTreasury()
  {
    startStage(8);
  }

  public final void handleTreasuryInput()
  {
    // Scene 83 closed with 65 resets the stage, stores the record and opens 35; item 0 opens 35
    // directly and event 66 returns to 24.
    if (GameState2.gameOver) {
      if (GameState2.startTime == 65) {
        SoundPlayer.stopSound();

        GameConfig.resetStage();

        RecordStoreHolder.saveRecord();

        changeScreen((short)35, (short)4);
      }
    }
    else if (EventBus.isLocked(65)) {
      GameState2.stageFlags[GameState2.stageIndex] = GameState2.subStageIndex;
      switch (GameState2.subStageIndex) {
      case 0:
        SoundPlayer.stopSound();

        changeScreen((short)35, (short)4);
        break;
      case 1:
        enterSceneNoArgs((byte)0, 83);
        setSceneIndex(69, 70);
      }
    }
    else if (EventBus.isLocked(66)) {
      changeScreen((short)24, (short)4);
    }
    else
      moveSelection();
  }

  /**
   * Screen 23 is episode 0 with sound 3.
   */
  public final void onOpenFirstEpisode()
  {
    startEpisode(0);

    SoundPlayer.playSound(3, -1);
  }

  /**
   * Per-frame logic of episode 0 after handleScreenInput. Scene 86, shown at board event 846 when
   * the save's score reaches 1500, sets progress 2 and moves on when closed with 65 and finishes
   * the board otherwise; scene 87, shown below 1500, finishes the board on 65.
   */
  public final void handleFirstEpisode()
  {
    if (handleScreenInput()) {
      return;
    }
    if (GameState2.gameOver) {
      switch (GameState2.elapsedTime) {
      case 86:
        if (GameState2.startTime == 65) {
          GameConfig.slotProgress[GameConfig.currentSlot] = 2;

          closeScreen();

          changeScreen(GameConfig.currentIcon(), (short)4);
          break;
        }
        GameConfig.board.finish();
        break;
      case 87:
        if (GameState2.startTime == 65) {
          GameConfig.board.finish();
        }
        break;
      }
    }

    // Event 78 reports a board event in eventId: goal events show left key 71 only while their
    // goal bit is clear or the count target is met; event 42 finishes the board and shows scene
    // 84.
    if (EventBus.isLocked(78)) {
      switch (GameConfig.board.eventId) {
      case 42:
        GameConfig.board.finish();

        enterSceneNoArgs((byte)0, 84);
        setSceneIndex(69, 70);
        break;
      case 102:
        if (!GameConfig.hasBit(1)) {
          canvas.setSoftKeys(71, 79);
        }
        break;
      case 567:
        if (GameConfig.slotLevels[GameConfig.currentSlot][GameConfig.difficulty][4] == GameConfig.board.targetCount) {
          canvas.setSoftKeys(71, 79);
        }
        break;
      case 720:
        if (!GameConfig.hasBit(2)) {
          canvas.setSoftKeys(71, 79);
        }
        break;
      case 846:
        if (GameConfig.slotScores[GameConfig.currentSlot] < 1500) {
          enterSceneNoArgs((byte)0, 87);
          setSceneIndex(75, -1);
          break;
        }
        enterSceneNoArgs((byte)0, 86);
        setSceneIndex(75, 68);
        break;
      default:
        canvas.setSoftKeys(71, 79);
      }
    }
    else if (EventBus.isLocked(79)) {
      canvas.setSoftKeys(-1, 79);
    }

    // Event 65 acts on the current board event: goal events set goalDone and open 50 or 47, others
    // open a dialog-mode screen; every event 65 that gets here then saves the board and closes the
    // session.
    if (EventBus.isLocked(65)) {
      switch (GameConfig.board.eventId) {
      case 102:
        GameConfig.goalDone = 1;

        changeScreen((short)50, (short)4);
        break;
      case 216:
      case 263:
        changeScreen((short)28, (short)4);
        break;
      case 567:
        GameConfig.goalDone = 0;

        GameConfig.extraCount = 0;

        changeScreen((short)47, (short)4);
        break;
      case 630:
      case 631:
        changeScreen((short)25, (short)4);
        break;
      case 720:
        GameConfig.goalDone = 2;

        changeScreen((short)50, (short)4);
        break;
      case 885:
      case 886:
        changeScreen((short)26, (short)4);
        break;
      }

      closeScreen();
    }
  }

  /**
   * Screen 51 is episode 1 with sound 4.
   */
  public final void onOpenSecondEpisode()
  {
    startEpisode(1);

    SoundPlayer.playSound(4, -1);
  }

  /**
   * Same structure as handleFirstEpisode for episode 1: scenes 88 and 89, progress 4 and a
   * 3000-point threshold at event 235.
   */
  public final void handleSecondEpisode()
  {
    if (handleScreenInput()) {
      return;
    }
    if (GameState2.gameOver) {
      switch (GameState2.elapsedTime) {
      case 88:
        if (GameState2.startTime == 65) {
          GameConfig.slotProgress[GameConfig.currentSlot] = 4;

          closeScreen();

          changeScreen(GameConfig.currentIcon(), (short)4);
          break;
        }
        GameConfig.board.finish();
        break;
      case 89:
        if (GameState2.startTime == 65) {
          GameConfig.board.finish();
        }
        break;
      }
    }

    if (EventBus.isLocked(78)) {
      switch (GameConfig.board.eventId) {
      case 40:
        GameConfig.board.finish();

        enterSceneNoArgs((byte)0, 84);
        setSceneIndex(69, 70);
        break;
      case 171:
      case 219:
      case 265:
        if (!GameConfig.hasBit(2)) {
          canvas.setSoftKeys(71, 79);
        }
        break;
      case 235:
        if (GameConfig.slotScores[GameConfig.currentSlot] < 3000) {
          enterSceneNoArgs((byte)0, 89);
          setSceneIndex(75, -1);
          break;
        }
        enterSceneNoArgs((byte)0, 88);
        setSceneIndex(75, 68);
        break;
      case 427:
      case 429:
      case 475:
        if (GameConfig.slotLevels[GameConfig.currentSlot][GameConfig.difficulty][4] == GameConfig.board.targetCount) {
          canvas.setSoftKeys(71, 79);
        }
        break;
      case 765:
      case 813:
      case 859:
        if (!GameConfig.hasBit(3)) {
          canvas.setSoftKeys(71, 79);
        }
        break;
      case 1017:
      case 1065:
        if (!GameConfig.hasBit(1)) {
          canvas.setSoftKeys(71, 79);
        }
        break;
      default:
        canvas.setSoftKeys(71, 79);
      }
    }
    else if (EventBus.isLocked(79)) {
      canvas.setSoftKeys(-1, 79);
    }

    if (EventBus.isLocked(65)) {
      switch (GameConfig.board.eventId) {
      case 101:
      case 147:
      case 150:
      case 197:
        changeScreen((short)29, (short)4);
        break;
      case 171:
      case 219:
      case 265:
        GameConfig.goalDone = 2;

        changeScreen((short)50, (short)4);
        break;
      case 427:
      case 429:
      case 475:
        GameConfig.goalDone = 0;

        GameConfig.extraCount = 1;

        changeScreen((short)47, (short)4);
        break;
      case 535:
      case 538:
      case 585:
      case 630:
      case 631:
        changeScreen((short)30, (short)4);
        break;
      case 765:
      case 813:
      case 859:
        GameConfig.goalDone = 3;

        changeScreen((short)50, (short)4);
        break;
      case 985:
      case 986:
      case 1031:
      case 1078:
        changeScreen((short)32, (short)4);
        break;
      case 1017:
      case 1065:
        GameConfig.goalDone = 1;

        changeScreen((short)50, (short)4);
        break;
      }

      closeScreen();
    }
  }

  /**
   * Screen 53 is episode 2 with sound 3.
   */
  public final void onOpenThirdEpisode()
  {
    startEpisode(2);

    SoundPlayer.playSound(3, -1);
  }

  /**
   * Same structure for episode 2: scenes 90 and 91, progress 6 and a 4500-point threshold at event
   * 423.
   */
  public final void handleThirdEpisode()
  {
    if (handleScreenInput()) {
      return;
    }
    if (GameState2.gameOver) {
      switch (GameState2.elapsedTime) {
      case 90:
        if (GameState2.startTime == 65) {
          GameConfig.slotProgress[GameConfig.currentSlot] = 6;

          closeScreen();

          changeScreen(GameConfig.currentIcon(), (short)4);
          break;
        }
        GameConfig.board.finish();
        break;
      case 91:
        if (GameState2.startTime == 65) {
          GameConfig.board.finish();
        }
        break;
      }
    }

    if (EventBus.isLocked(78)) {
      switch (GameConfig.board.eventId) {
      case 40:
        GameConfig.board.finish();

        enterSceneNoArgs((byte)0, 84);
        setSceneIndex(69, 70);
        break;
      case 212:
      case 260:
      case 306:
        if (!GameConfig.hasBit(3)) {
          canvas.setSoftKeys(71, 79);
        }
        break;
      case 242:
      case 288:
        if (!GameConfig.hasBit(4)) {
          canvas.setSoftKeys(71, 79);
        }
        break;
      case 423:
        if (GameConfig.slotScores[GameConfig.currentSlot] < 4500) {
          enterSceneNoArgs((byte)0, 91);
          setSceneIndex(75, -1);
          break;
        }
        enterSceneNoArgs((byte)0, 90);
        setSceneIndex(75, 68);
        break;
      case 458:
      case 504:
      case 552:
        if (!GameConfig.hasBit(1)) {
          canvas.setSoftKeys(71, 79);
        }
        break;
      case 706:
      case 754:
        if (GameConfig.slotLevels[GameConfig.currentSlot][GameConfig.difficulty][4] == GameConfig.board.targetCount) {
          canvas.setSoftKeys(71, 79);
        }
        break;
      case 789:
      case 883:
        if (!GameConfig.hasBit(2)) {
          canvas.setSoftKeys(71, 79);
        }
        break;
      default:
        canvas.setSoftKeys(71, 79);
      }
    }
    else if (EventBus.isLocked(79)) {
      canvas.setSoftKeys(-1, 79);
    }

    if (EventBus.isLocked(65)) {
      switch (GameConfig.board.eventId) {
      case 78:
      case 124:
      case 127:
      case 171:
      case 174:
      case 219:
      case 220:
        changeScreen((short)33, (short)4);
        break;
      case 212:
      case 260:
      case 306:
        GameConfig.goalDone = 3;

        changeScreen((short)50, (short)4);
        break;
      case 242:
      case 288:
        GameConfig.goalDone = 4;

        changeScreen((short)50, (short)4);
        break;
      case 458:
      case 504:
      case 552:
        GameConfig.goalDone = 1;

        changeScreen((short)50, (short)4);
        break;
      case 626:
      case 627:
      case 672:
      case 675:
      case 719:
      case 722:
      case 767:
      case 768:
        changeScreen((short)34, (short)4);
        break;
      case 706:
      case 754:
        GameConfig.goalDone = 0;

        GameConfig.extraCount = 2;

        changeScreen((short)47, (short)4);
        break;
      case 787:
      case 834:
        changeScreen((short)22, (short)4);
        break;
      case 789:
      case 883:
        GameConfig.goalDone = 2;

        changeScreen((short)50, (short)4);
        break;
      }

      closeScreen();
    }
  }

  /**
   * Screens 25, 26, 22 and 27 to 34 open modes 0 to 10 in that order, and all of them share
   * handleDialogInput.
   */
  public final void onOpenFirstMode()
  {
    openMenu(0);
  }

  public final void handleFirstMode()
  {
    handleDialogInput();
  }

  public final void onOpenSecondMode()
  {
    openMenu(1);
  }

  public final void handleSecondMode()
  {
    handleDialogInput();
  }

  public final void onOpenThirdMode()
  {
    openMenu(2);
  }

  public final void handleThirdMode()
  {
    handleDialogInput();
  }

  public final void onOpenFourthMode()
  {
    openMenu(3);
  }

  public final void handleFourthMode()
  {
    handleDialogInput();
  }

  public final void onOpenFifthMode()
  {
    openMenu(4);
  }

  public final void handleFifthMode()
  {
    handleDialogInput();
  }

  public final void onOpenSixthMode()
  {
    openMenu(5);
  }

  public final void handleSixthMode()
  {
    handleDialogInput();
  }

  public final void onOpenSeventhMode()
  {
    openMenu(6);
  }

  public final void handleSeventhMode()
  {
    handleDialogInput();
  }

  public final void onOpenEighthMode()
  {
    openMenu(7);
  }

  public final void handleEighthMode()
  {
    handleDialogInput();
  }

  public final void onOpenNinthMode()
  {
    openMenu(8);
  }

  public final void handleNinthMode()
  {
    handleDialogInput();
  }

  public final void onOpenTenthMode()
  {
    openMenu(9);
  }

  public final void handleTenthMode()
  {
    handleDialogInput();
  }

  public final void onOpenEleventhMode()
  {
    openMenu(10);
  }

  public final void handleEleventhMode()
  {
    handleDialogInput();
  }

  /**
   * Screen 35 is episode 3. In the main flow at progress 7 or 8 it pushes a paused level and shows
   * slot 3, at value 9 for progress 7 and at its last frame for 8.
   */
  public final void onOpenFinalEpisode()
  {
    startEpisode(3);

    SoundPlayer.playSound(4, -1);

    if ((GameState2.menuOpen) && 
      ((GameConfig.slotProgress[GameConfig.currentSlot] == 7) || 
      (GameConfig.slotProgress[GameConfig.currentSlot] == 8))) {
      setLoading(false);
      switch (GameConfig.slotProgress[GameConfig.currentSlot]) {
      case 7:
        GameMain.releaseAll();

        SlotManager.addSlotValueFlagged((byte)3, 9, true);
        return;
      case 8:
        canvas.setSoftKeys(-1, 78);

        SlotManager.addSlotValueFlagged((byte)3, Resources.getCount(3) - 1, true);
        break;
      }
    }
  }

  public final void handleFinalEpisode()
  {
    // In the main flow before progress 6 the shared episode logic is skipped: the first operand
    // short-circuits the call to handleScreenInput.
    if (((GameState2.menuOpen) && 
      (GameConfig.slotProgress[GameConfig.currentSlot] != 6)) || 
      (!handleScreenInput())) {
      if (GameState2.gameOver) {
        switch (GameState2.elapsedTime) {
        // Scene 93, however closed, resets the stage, stores the record and returns to 24.
        case 93:
          GameConfig.resetStage();

          RecordStoreHolder.saveRecord();

          resetSession();

          changeScreen((short)24, (short)4);
          break;
        }
      }

      if ((EventBus.isLocked(78)) && 
        ((!GameState2.menuOpen) || 
        (GameConfig.slotProgress[GameConfig.currentSlot] == 6))) {
        switch (GameConfig.board.eventId) {
        // Event 483 advances the board; 493, 494, 565 and 566 leave the soft keys unchanged; 575
        // ends the episode.
        case 483:
          GameConfig.board.advance();

          GameConfig.board.invalidate(GameConfig.board.layer);

          canvas.setSoftKeys(71, 79);
          break;
        case 493:
        case 494:
        case 565:
        case 566:
          break;
        case 575:
          GameConfig.board.finish();

          closeScreen();

          if (GameState2.menuOpen) {
            changeScreen((short)10, (short)4);
            break;
          }
          changeScreen((short)24, (short)4);
          break;
        default:
          canvas.setSoftKeys(71, 79);
        }
      }
      else if (EventBus.isLocked(79)) {
        canvas.setSoftKeys(-1, 79);
      }

      if (GameState2.menuOpen) {
        switch (GameConfig.slotProgress[GameConfig.currentSlot]) {
        // At progress 6, event 65 on board event 483 sets progress 7, sets star bit 11 (item 179
        // on screen 24) and shows slot 3 over a paused level.
        case 6:
          if (EventBus.isLocked(65)) {
            switch (GameConfig.board.eventId) {
            case 483:
              GameConfig.slotProgress[GameConfig.currentSlot] = 7;

              GameConfig.slotStars[GameConfig.currentSlot] |= 0x800;

              setLoading(false);

              GameMain.releaseAll();

              SlotManager.addSlotFlagged((byte)3, true);
              return;
            default:
              return;
            }
          }
          break;
        case 7:
          if (EventBus.isLocked(65)) {
            GameConfig.slotProgress[GameConfig.currentSlot] = 8;

            // The entered number n selects GameState2.currentSound 157 + n. Example: 1 gives 158.
            GameState2.currentSound = 158 + ((TextInputField)GameMain.getSprite(3, 0)).getIntValue() - 1;

            canvas.setSoftKeys(-1, 78);

            SlotManager.setPaused(SlotManager.indexOf(3), false);
            return;
          }
          // Event 42 shows left key 67 while the field has text and releases the keys otherwise.
          if (EventBus.isLocked(42)) {
            if (((TextInputField)GameMain.getSprite(3, 0)).length > 0) {
              canvas.setSoftKeys(67, -1);
              break;
            }
            GameMain.releaseAll();
            return;
          }
          break;
        case 8:
          // At progress 8, event 66 ends the flow: the slot goes, the level pushed here is popped,
          // the save state reset and stored, and screen 10 opens.
          if (EventBus.isLocked(66)) {
            SlotManager.removeLast(1);

            restoreScreenState();

            GameConfig.resetSlotState();

            RecordStoreHolder.saveRecord();

            resetSession();

            changeScreen((short)10, (short)4);
          }
          break;
        }
        return;
      }

      // Outside the main flow, event 65 on board event 483 shows scene 93.
      if (EventBus.isLocked(65)) {
        switch (GameConfig.board.eventId) {
        case 483:
          enterSceneNoArgs((byte)0, 93);
          setSceneIndex(-1, 78);
          break;
        }
      }
      return;
    }
  }

  /**
   * Screen 57 shows slot 0 and hides the soft key bar.
   */
  public final void onOpenLink()
  {
    SlotManager.addSlot((byte)0);

    canvas.setSoftKeys(0, 0);

    GameMain.softKeyBar.setVisible(false);
  }

  /**
   * Event 86 returns to 9 with the bar shown again. Event 85 passes the link from OptionsMenu or,
   * failing that, HintSprite to platformRequest when it is non-empty; any exception is printed.
   */
  public final void handleExternalLink()
  {
    if (EventBus.isLocked(86)) {
      GameMain.clearSprites();

      GameMain.softKeyBar.setVisible(true);

      changeScreen((short)9, (short)4);
      return;
    }
    if (EventBus.isLocked(85)) {
      try {
        String url = null;
        if (OptionsMenu.isAvailable()) {
          url = OptionsMenu.selectedLabel;
        }
        else if (HintSprite.isShowing()) {
          url = HintSprite.linkUrl;
        }
        if ((url != null) && (url.compareTo("") != 0)) {
          ((MIDlet)CMIDlet.instance).platformRequest(url);
        }
        return;
      } catch (Exception ex) {
        ex.printStackTrace();
        return;
      }
    }
  }

  /**
   * Pushes a level that captures the backdrop and pauses the running slots.
   */
  private static void setLoading(boolean loading) {
    setLoadingMode(loading, true);
  }

  /**
   * Pushes one level of paused state for restoreScreenState to undo. clearScene captures a
   * grayscale backdrop (only when none exists) and hides the current slots; keepSlots pauses every
   * running slot and calls ResourcePool.pause(-1000), while without it no slot is paused and only
   * pool slots with event ids outside 50 to 61 are.
   */
  private static void setLoadingMode(boolean clearScene, boolean keepSlots)
  {
    // The stacks are created on first use with room for three levels.
    if (savedLayerMasks == null)
    {
      savedLayerMasks = new int[3];

      savedSoundState = new int[3];

      savedFlags = new int[3];

      stackDepth = 0;
    }

    GameMain.softKeyBar.pushState();

    EventBus.pushState();

    // Cached events, locks and recent events are cleared so input from before the push is not seen
    // by the overlay.
    EventBus.clearCache();

    EventBus.unlockAll();

    EventBus.resetRecent();

    savedFlags[stackDepth] = SlotManager.hiddenMask;

    if (keepSlots) {
      // Bit i of the saved mask is pausedMask's bit for slot i; only slots whose bit is clear are
      // paused now, and restoreScreenState unpauses exactly those.
      savedLayerMasks[stackDepth] = SlotManager.pausedMask;

      for (int idx = 0; idx < SlotManager.count; idx++)
        if ((savedLayerMasks[stackDepth] & 1 << idx) == 0)
          SlotManager.setPaused(idx, true);
    }
    else
    {
      // Without keepSlots every bit is set, so the pop unpauses nothing. Example: 4 slots give
      // 0b1111.
      savedLayerMasks[stackDepth] = ((1 << SlotManager.count) - 1);
    }

    if ((clearScene) && (pendingStackLevel < 0)) {
      ControlSprite[] sprites = captureScreenStrips(1);

      for (int idx = 0; idx < sprites.length; idx++) {
        GameMain.addSprite(sprites[idx]);
      }
      GameMain.focusIndex = (SlotManager.count - 1);

      pendingStackLevel = stackDepth;

      // Every slot present now is hidden behind the backdrop; the saved hiddenMask brings them
      // back on the pop.
      SlotManager.hiddenMask = (short)((1 << SlotManager.count) - 1);
    }

    // stoppedMask records which pool slots were already stopped; the pop restarts only the others.
    savedSoundState[stackDepth] = ResourcePool.stoppedMask();

    if (keepSlots)
    {
      ResourcePool.pause(-1000);
    } else {
      for (int idx = 0; idx < ResourcePool.slotCount; idx++) {
        int slotId;
        if (((slotId = ResourcePool.getEventId(idx)) < 50) || (slotId >= 62))
        {
          ResourcePool.pause(idx);
        }
      }
    }

    stackDepth += 1;
  }

  /**
   * Pops one level pushed by setLoadingMode, roughly in reverse order: backdrop, slots, hidden
   * mask, softKeyBar, events, then the pool. Does nothing when no level is open. Every pop resets the
   * board's lastTime to the current time.
   */
  private static void restoreScreenState()
  {
    if (stackDepth <= 0) {
      return;
    }
    stackDepth -= 1;

    // Only the level that captured the backdrop releases it, and then it collects garbage.
    if (stackDepth == pendingStackLevel)
    {
      for (int idx = 0; idx < 1; idx++) {
        GameMain.recycleSprites();
      }
      pendingStackLevel = -1;
      System.gc();
    }

    for (int idx = 0; idx < SlotManager.count; idx++) {
      if ((savedLayerMasks[stackDepth] & 1 << idx) == 0) {
        SlotManager.setPaused(idx, false);
      }
    }

    SlotManager.hiddenMask = (short)savedFlags[stackDepth];

    GameMain.softKeyBar.popState();

    EventBus.clearCache();

    EventBus.unlockAll();

    EventBus.resetRecent();

    EventBus.popState();

    for (int idx = 0; idx < ResourcePool.slotCount; idx++) {
      if ((savedSoundState[stackDepth] & 1 << idx) == 0) {
        ResourcePool.start(idx);
      }
    }
    if (GameConfig.board != null)
      GameConfig.board.lastTime = System.currentTimeMillis();
  }

  /**
   * Opens a scene whose target is the current screen, so closing it returns here with
   * switchScreen.
   */
  private void enterSceneNoArgs(byte slotType, int stage)
  {
    enterSceneWithFlags(slotType, stage, super.currentScreen, false, 0);
  }

  /**
   * Opens a scene with an explicit target screen in cursorX; flag sets the record's flag bit, read
   * by onEnterNewScene.
   */
  private void enterSceneWithFlag(byte slotType, int stage, short cursorX, boolean flag)
  {
    enterSceneWithFlags(slotType, stage, cursorX, flag, 0);
  }

  /**
   * Pushes a scene record and switches to screen 5 without a loader. Callers set the soft keys
   * with setSceneIndex right after this call; onEnterNewScene applies them when the switch
   * commits.
   */
  private void enterSceneWithFlags(byte slotType, int stage, short cursorX, boolean flag, int extra)
  {
    // The open scene's live fields are written back to its record first, so they survive under the
    // new scene.
    saveSceneToStack();

    sceneStack[(stackIndex + 1)] = new int[3];

    sceneStack[(stackIndex + 1)][0] = stage;
    // Example: screen 14 opening with target 14 packs to 0x000E000E.
    int packedPos = (super.currentScreen & 0xFFFF) << 16 | (
      cursorX & 0xFFFF);

    sceneStack[(stackIndex + 1)][1] = packedPos;
    // Example: slot type 0 with the flag set and extra 0 packs to 0x80; extra keeps only its low 7
    // bits.
    int packedAll = 0xFF00 & slotType << 8 | (flag ? 1 : 0) << 7 | (
      0x7F & extra);

    sceneStack[(stackIndex + 1)][2] = packedAll;

    GameState2.sceneLeftKey = -1;
    GameState2.sceneRightKey = -1;

    changeScreen((short)5, (short)2);

    // From a normal screen, mustReload is cleared so that screen's exit hook does not run and it
    // stays intact under the scene; from inside a scene it is left as it is.
    if (super.currentScreen != 5)
      mustReload = false;
  }

  private static void setSceneIndex(int leftKey, int rightKey)
  {
    GameState2.sceneLeftKey = leftKey;
    GameState2.sceneRightKey = rightKey;
  }

  /**
   * Unpacks the open record: elapsedTime the stage, scrollX the opener, scrollY the target,
   * lastSoundId the slot type, soundEnabled the flag bit and delayTimer the extra value.
   */
  private void loadSceneFromStack() {
    GameState2.elapsedTime = sceneStack[stackIndex][0];
    int pos;
    GameState2.scrollX = (short)((pos = sceneStack[stackIndex][1]) >> 16 & 0xFFFF);
    GameState2.scrollY = (short)(pos & 0xFFFF);
    int packedAll;
    GameState2.lastSoundId = (byte)((packedAll = 
      sceneStack[stackIndex][2]) >> 8 & 0xFF);
    GameState2.soundEnabled = ((packedAll >> 7 & 0x1) == 1);
    GameState2.delayTimer = (packedAll & 0x7F);
  }

  private void saveSceneToStack()
  {
    // Nothing is saved when no scene is open.
    if (stackIndex < 0) {
      return;
    }
    // Each save allocates a fresh array; onBack copies values between records element by element.
    sceneStack[stackIndex] = new int[3];

    sceneStack[stackIndex][0] = GameState2.elapsedTime;
    int packedPos = (GameState2.scrollX & 0xFFFF) << 16 | (GameState2.scrollY & 0xFFFF);

    sceneStack[stackIndex][1] = packedPos;
    int packedAll = 0xFF00 & GameState2.lastSoundId << 8 | (GameState2.soundEnabled ? 1 : 0) << 7 | (
      0x7F & GameState2.delayTimer);

    sceneStack[stackIndex][2] = packedAll;
  }

  /**
   * Opens popup 7 over the current screen, kept in bonusX, without a loader; clearing mustReload
   * spares that screen its exit hook.
   */
  private void openPausePopup()
  {
    GameState2.bonusX = super.currentScreen;

    changeScreen((short)7, (short)2);

    mustReload = false;
  }

  /**
   * Same as openPausePopup, using bonusY and screen 6.
   */
  private void openGameMenu()
  {
    GameState2.bonusY = super.currentScreen;

    changeScreen((short)6, (short)2);

    mustReload = false;
  }

  /**
   * An open episode board is saved before the menu overlay opens over it.
   */
  public final void saveAndOpenGameMenu() {
    reopenCurrentScreen();
    openGameMenu();
  }

  /**
   * Maps a screen to the one the player is really on: a pending switch's target unless that is a
   * scene, the parked screen behind loader 4, or the opener behind scene 5. Example: scene 5
   * opened from 23 resolves to 23.
   */
  public final short resolveScreen(short screen) {
    if ((EventBus.isLocked(45)) && (queuedScreen != 5)) {
      screen = queuedScreen;
    }
    if (screen == 4)
      screen = super.returnScreen;
    if (screen == 5)
      screen = GameState2.scrollX;
    return screen;
  }

  /**
   * Returns -1 for the overlays 6 and 7 and the loader 3, 1 for the listed menu and list screens,
   * and 0 for the rest, which include the episodes and dialog modes.
   */
  public final int getScreenCategory()
  {
    short screen;
    if (((screen = resolveScreen(super.currentScreen)) == 6) || 
      (screen == 7) || 
      (screen == 3)) {
      return -1;
    }
    switch (screen)
    {
    case 1:
    case 8:
    case 9:
    case 10:
    case 11:
    case 12:
    case 13:
    case 14:
    case 15:
    case 16:
    case 17:
    case 18:
    case 24:
    case 36:
    case 52:
    case 54:
    case 55:
    case 57:
      return 1;
    default:
      return 0;
    }
  }

  public final boolean isCategoryZero() {
    if (getScreenCategory() == 0) {
      return true;
    }
    return false;
  }

  /**
   * Paints the current frame into a 176 x 196 image shifted up 6 pixels and returns it as count
   * grayscale strips from top to bottom; the last strip takes the rounding remainder. Example:
   * count 3 gives strips of 65, 65 and 66 rows.
   */
  private static ControlSprite[] captureScreenStrips(int count) {
    int stripY = 0;
    int stripH = 196 / count;

    ImageWidget[] strips = new ImageWidget[count];

    snapshot = Image.createImage(176, 196);

    // Waits at most 5000 yields for painting to finish before painting again.
    int waitCount = 5000;

    while ((!GameMain.ready) && (--waitCount >= 0)) {
      Thread.yield();
    }
    GameMain.resetSprites();
    Graphics graphics;
    (graphics = snapshot.getGraphics()).translate(0, -6);

    CMIDlet.canvas.paintFrame(graphics);

    for (int strip = 0; strip < count; strip++) {
      if (strip == count - 1) {
        stripH = 196 - stripY;
      }
      int[] pixels = new int[176 * stripH];

      snapshot.getRGB(pixels, 0, 176, 0, stripY, 
        176, stripH);

      // convert the strip to grayscale
      for (int px = 0; px < pixels.length; px++) {
        // Example: pure red 0xFF0000 gives 255 * 3 / 10 = 76, so every channel becomes 76.
        int gray = (((pixels[px] >> 16) & 0xFF) * 3 / 10 + 
          ((pixels[px] >> 8) & 0xFF) * 59 / 
          100 + (pixels[px] & 0xFF) * 
          11 / 100) % 256;
        pixels[px] = (0xFF000000 | gray << 16 | gray << 8 | 
          gray);
      }

      Image image = Image.createRGBImage(pixels, 176, 
        stripH, false);

      System.gc();
      try {
        Thread.sleep(15L);
      } catch (InterruptedException ex) {
        ex.printStackTrace();
      }

      strips[strip] = new ImageWidget(0, (short)stripY, 
        image, (byte)-1);

      System.gc();
      try {
        Thread.sleep(15L);
      } catch (InterruptedException ex) {
        ex.printStackTrace();
      }

      stripY += stripH;
    }

    // The full image is dropped once the strips exist.
    snapshot = null;

    System.gc();
    try {
      Thread.sleep(20L);
    } catch (InterruptedException ex) {
      ex.printStackTrace();
    }

    return strips;
  }

  private void reopenCurrentScreen()
  {
    prepareScreenLoad(super.currentScreen);
  }

  /**
   * For the episode screens 23, 35, 51 and 53, or a scene opened from one of them, the board is
   * saved and the record stored; other screens need nothing.
   */
  public static void prepareScreenLoad(short screen) {
    if (screen == 5)
      screen = GameState2.scrollX;
    switch (screen)
    {
    case 23:
    case 35:
    case 51:
    case 53:
      GameConfig.saveBoard();

      RecordStoreHolder.saveRecord();
    }
  }

  /**
   * Returns false for the final episode in the main flow at progress 7, for screens 44, 14, 47 and
   * 50 in states 1 and 2, and always for 39, 41, 37, 28, 22, 15 and 16; true otherwise.
   */
  public final boolean isBackAllowed()
  {
    switch (super.currentScreen)
    {
    case 35:
      if ((GameState2.menuOpen) && 
        (GameConfig.slotProgress[GameConfig.currentSlot] == 7)) {
        return false;
      }
      break;
    case 44:
      switch (GameState2.pendingAction)
      {
      case 1:
      case 2:
        return false;
      default:
        return true;
      }
    case 39:
    case 41:
    case 37:
    case 28:
    case 22:
    case 15:
    case 16:
      return false;
    case 14:
      switch (GameState2.pendingAction)
      {
      case 1:
      case 2:
        return false;
      default:
        return true;
      }
    case 47:
    case 50:
      switch (GameState2.pendingAction)
      {
      case 1:
      case 2:
        return false;
      default:
        return true;
      }
    }
    return true;
  }
}
