/*
 * Runs the whole game on one full-screen canvas. The constructor starts a thread whose run loop,
 * about every 50 ms, turns the last key into an action code, advances state and repaints. Two
 * fields steer everything: screen picks the top-level page (splash, title, text pages, loading,
 * play and several prompts) and gameState picks the in-game sub-state. updateInput, updateState
 * and paint each switch on that same pair, so their cases must agree. A stage is built through
 * startStage, which shows the loading page until updateLoading calls onGameEvent(2); initStage
 * then fills the actor, object and entity arrays from GameLoader tables, which updateGame advances
 * in a fixed order and drawGameWorld paints back to front over a scrolled tile buffer.
 */
package act_02;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements Runnable so the constructor can start run() as the game loop on its own thread, and
 * paint is driven from that loop through repaint and serviceRepaints.
 */
public class GameCanvas extends Canvas implements Runnable {
   static final byte unusedMenu19 = 0;
   static final byte unusedMenu20 = 1;
   static final byte unusedMenu18 = 2;
   static final byte unusedMenu24 = 3;
   static final byte unusedMenu21 = 4;
   static final byte unusedMenu22 = 5;
   static final byte unusedMenu23 = 6;
   static final byte unusedMenu17 = 7;
   static final byte MODE_EIGHT_SLOT = 8;
   static final byte effectFlag = 9;
   static final byte MODE_TEN_SLOT = 10;
   static final byte MODE_ELEVEN_SLOT = 11;
   static final byte MODE_TWELVE_SLOT = 12;
   static final byte GS_STORY = 0;
   static final byte sceneKind = 1;
   static final byte saveCount = 2;
   static final byte stageLinks = 3;
   static final byte GS_DIALOG = 4;
   static final byte unusedMenu7 = 5;
   static final byte coinState = 6;
   static final byte GS_PAUSE = 7;
   static final byte unusedMenu16 = 8;
   static final byte GS_CAMERA_BACK = 9;
   static final byte GS_PANEL = 10;
   static final byte unusedMenu27 = 11;
   static final byte GS_SPARE = 12;
   static final byte stageCount = 13;
   static final byte hurtState = 14;
   static final byte mapState = 15;
   static final byte unusedMenu11 = 0;
   static final byte cheatLevel = 1;
   static final byte shopState = 2;
   static final byte SCREEN_ABOUT = 3;
   static final byte tutorialState = 4;
   static final byte titleText = 5;
   static final byte winState = 6;
   static final byte ruleText = 7;
   static final byte loseState = 8;
   static final byte itemText = 9;
   static final byte helpText = 10;
   static final byte creditText = 11;
   static final byte endingText = 12;
   static final byte gameTextRow = 13;
   static final byte INDEX_ONE = 1;
   static final byte unusedMenu25 = 1;
   static final byte INDEX_TWO = 2;
   static final byte stageData = 3;
   static final byte unusedMenu13 = 4;
   static final byte INDEX_FIVE = 5;
   static final byte keyFlags = 0;
   static final byte unusedMenu9 = 1;
   static final byte KEY_DOWN = 2;
   static final byte KEY_LEFT = 3;
   static final byte KEY_RIGHT = 4;
   static final byte KEY_LEFT_SOFT = 5;
   static final byte KEY_RIGHT_SOFT = 6;
   static final byte KEY_FIRE = 7;
   static final byte KEY_NUM0 = 8;
   static final byte KEY_NUM1 = 9;
   static final byte uiStringsBase = 0;
   static final byte uiStringsAlt = 1;
   static final byte idleLimit = 16;
   static final byte maxSlots = 16;
   static final byte unusedMenu26 = 1;
   static final byte startDelay = 0;
   static final byte tickDelay = 1;
   static final byte longDelay = 2;
   static final byte musicOn = 1;
   static final byte sfxOn = 2;
   /**
    * The clips, fills and view tests below write 240 and 320 out as literals rather than reading
    * these constants, so a size change has to touch those literals as well.
    */
   static final short screenWidth = 240;
   static final short screenHeight = 320;
   static final short screenMidY = 140;
   String appUrl;
   /**
    * Map data filled in outside this class. mapCells holds one byte per cell at row * mapCols +
    * col, and a cell value c selects attribute pair |c| - 1 in cellAttrs: the first entry is a
    * tile id, negated when c is negative, and the second is the cover value read by tileAt. Tile
    * ids index tileImageIds, which gives the 1-based cell in tileset, and ids at or below
    * -tileImageIds.length pick row 127 - |id| of layeredTiles instead.
    */
   byte[] tileImageIds;
   byte[] mapCells;
   byte[][] layeredTiles;
   byte[] cellAttrs;
   /**
    * Hold what initStage and the save paths get back from the loader's save calls.
    */
   byte[] saveData;
   byte[] recordData;
   static final short[] textOffsets = new short[]{
      (short)22, (short)21, (short)18, (short)21, (short)14, (short)16, (short)53, (short)30, (short)34, (short)38, (short)124, (short)156
   };
   static final byte[] iconOffsets = new byte[]{(byte)5, (byte)96, (byte)12, (byte)70, (byte)21, (byte)75};
   static final short[] arrowLayout = new short[]{
      (short)5, (short)42, (short)185, (short)12, (short)43, (short)160, (short)21, (short)44, (short)170
   };
   /**
    * Set when the player turns down the buy offer with the right soft key, and cleared again by
    * resetGame.
    */
   boolean continueDeclined = false;
   static final byte[][] frameTable = new byte[][]{new byte[]{(byte)44, (byte)45, (byte)46, (byte)47}, new byte[8], new byte[]{(byte)1, (byte)1, (byte)1, (byte)1}};
   static final short[] cursorPoints = new short[]{
      (short)41, (short)42, (short)67, (short)42, (short)41, (short)78, (short)54, (short)78, (short)67, (short)78
   };
   /**
    * Ends the run loop, which then destroys the app; set by setScreen(4) and by the last title
    * menu entry.
    */
   boolean quit = false;
   /**
    * When set, the next drawMapBase repaints the whole view from the map instead of scrolling the
    * previous frame; resetStage and a resume into gameState 2 set it.
    */
   boolean redrawMap = true;
   /**
    * Direction of the gameState 10 panel animation in updatePanel: true grows it, false shrinks
    * it.
    */
   boolean panelOpening = true;
   boolean extraFlag = false;
   boolean needsRefresh = true;
   boolean closingBanner = false;
   boolean bannerVisible = false;
   boolean keyDown = true;
   /**
    * Flipped on every press or repeat of key 0 (key code 48).
    */
   boolean altMode = true;
   /**
    * Flags read by drawFade: fadeToHelp and fadeToStory pick the target gameState once the fade
    * ends, and fadingIn says whether it is still in its first phase.
    */
   boolean fadeToHelp = false;
   boolean fadeToStory = false;
   boolean fadingIn = true;
   byte tileCols;
   /**
    * Top-level page. paint draws 0 splash, 1 title menu, 2 and 3 scrolling text, 5 the game by
    * gameState, 6 loading, 8 the interrupt labels, 10 the no-record notice, 11 the overwrite
    * prompt and 12 the more screen, while setScreen(4) only sets quit.
    */
   byte screen;
   /**
    * Target passed to startStage; updateLoading builds a stage only when it is 2.
    */
   byte loadTarget;
   /**
    * In-game sub-state, read only while screen is 5. paint draws the world for 2, 3, 8, 9, 10, 11,
    * 13 and 14, adds a label for 4 and 5, the pause scene for 7 and the buy menu for 15, and uses
    * 0 and 1 for the story and help pages.
    */
   byte gameState;
   byte mapRows;
   byte mapCols;
   byte shakeX;
   byte shakeY;
   /**
    * Event id waiting to be handed to the player, -1 for none. onGameEvent(2) may queue a boss
    * row's value and applyStageEvent sets one per boss stage; consumeEvent passes it on at the
    * next update.
    */
   byte pendingEvent = -1;
   /**
    * Stage id that initStage last built, -1 before the first; many draw and update paths branch on
    * it.
    */
   byte lastStage = -1;
   /**
    * Row of GameLoader.spawnPoints at which resetStage places the player; checkStageLink sets it
    * together with nextStage.
    */
   byte spawnIndex = -1;
   /**
    * Stage to load next, -1 when none. Setting it during play makes checkStageEnd start loading at
    * the end of that update, and updateLoading sets it back to -1 after building.
    */
   byte nextStage = -1;
   byte lastSlot;
   /**
    * Sub-state of gameState 7: 1 pause menu, 6 start button, 7 help text, 8 continue menu and 9
    * shop, as drawn by drawScene and read by handleSubKey.
    */
   byte pauseState;
   byte nextStageId;
   byte extraByte = 0;
   /**
    * Starts at 2 and is swapped between 2 and 1 by action 12 during play.
    */
   byte soundMode;
   byte extraState;
   /**
    * Row of GameLoader.textLines that drawDialog shows; -1 hides the dialog.
    */
   short dialogId;
   short frameCounter = 0;
   /**
    * Frames of shake left on each axis, counted down by applyShake.
    */
   short shakeXTicks;
   short shakeYTicks;
   short pendingTicks = 0;
   /**
    * Geometry of the gameState 10 panel: width and height step by panelStep toward panelMaxWidth
    * and panelMaxHeight and later back to 0.
    */
   short panelLeft = 88;
   short panelTop = 104;
   short panelHeight;
   short panelWidth;
   short panelMaxHeight = 130;
   short panelMaxWidth = 61;
   short panelStep = 10;
   short panelTicks = 0;
   short panelDelay = 60;
   /**
    * Horizontal distance used to place the player in view; updateCamera raises it 10 per update up
    * to 140, and snapCamera sets 140 at once.
    */
   short cameraLead;
   short eventTicks = 0;
   /**
    * Y of the first line of scrolling text. It starts at 320, just below the screen, and moves up
    * 6 px per scrollText call.
    */
   short scrollY = 320;
   /**
    * Row of GameLoader.cameraEvents that gameState 8 plays, also used as the index into
    * GameLoader.saveFlags.
    */
   short cameraEventId;
   short tilesDrawn = 0;
   short stateTicks = 0;
   boolean bossActive = true;
   /**
    * Frames drawFade has held at fadeOffset 0 before its second phase begins.
    */
   int fadeHold = 0;
   /**
    * Number of body characters of the current dialog text that drawInfoBox shows.
    */
   int textLength = 0;
   /**
    * Side the banner box grows from: 1 anchors it to the right edge, -1 to the left.
    */
   int bannerSide;
   int cameraX;
   int cameraY;
   /**
    * Camera position that drawMapBase last drew; the difference to cameraX and cameraY is how far
    * the buffer gets scrolled.
    */
   int prevCameraX;
   int prevCameraY;
   /**
    * Tile range of the view, set by updateView. The start values are inclusive and the end values
    * exclusive, and all are clamped to the map.
    */
   int viewCol0;
   int viewCol1;
   int viewRow0;
   int viewRow1;
   /**
    * Logical action from mapKeyToAction, 0 for none: 1 to 4 are up, down, left and right, 5 and 6
    * the two soft key codes, 7 fire, 8 to 10 keys 0, 1 and 3, 11 #, 12 key 7 and 13 *.
    */
   int action;
   /**
    * Raw key code of the last press, 0 once released or consumed.
    */
   int pressedKey;
   int targetIndex = -1;
   /**
    * Selection indices reused across menus: menuIndex for the title menu (0 to 4), pauseIndex for
    * the pause menu (0 to 3) and subIndex for the continue menu, the shop and other sub-pages.
    */
   int menuIndex;
   int subIndex;
   int pauseIndex;
   int markerX;
   int markerY;
   int tempX;
   int tempY;
   int offsetX;
   int offsetY;
   int moveDistance;
   /**
    * Set by the constructor before Sprite.bindGame; getInstance returns it.
    */
   static GameCanvas instance = null;
   Font font;
   GameLoader loader;
   /**
    * Everything that updateActorArrays, drawActorList and the hit tests treat as actors, rebuilt
    * per stage by initActors.
    */
   Actor[] actors;
   /**
    * Enemies kept apart from actors on stages 3 and 25; only the paused ones are updated, drawn
    * and hit.
    */
   BossEnemy[] guardians;
   ActorPlayer player;
   /**
    * Fixed pools of ten player shots and ten enemy shots. resetGame fills them, and clearSlots
    * disables them all on each stage build.
    */
   Bullet[] bullets = new Bullet[10];
   Bullet[] enemyBullets = new Bullet[10];
   Trigger[] spareProps;
   Trigger[] props;
   Trigger[] items;
   Trigger[] decorations;
   Trigger[] switches;
   Trigger[] extraProps;
   Trigger[] monsters;
   Trap[] traps;
   Trap[] hazards;
   Trap[] spikes;
   Trap[] blocks;
   MovingSprite[] platforms;
   MovingSprite[] movingPlatforms;
   Walker[] npcs;
   /**
    * Five effects created by resetGame and disabled by resetStage, drawn near the top of
    * drawGameWorld.
    */
   KeyItem[] effects = new KeyItem[5];
   /**
    * Pool of five particles, rebuilt by initNpcs; spawnParticle takes the first disabled one.
    */
   LockTrigger[] particles = new LockTrigger[5];
   /**
    * drawMapBase draws the full view through backGraphics, scrolls and patches through
    * bufferGraphics, and copies bufferImage to the screen every frame.
    */
   Graphics bufferGraphics = null;
   Image bufferImage = null;
   Graphics backGraphics = null;
   Image backImage = null;
   Image tileset;
   Image numberImage;
   Image[] logoImages = new Image[1];
   /**
    * Image slots filled by the loader. The indices used here are fixed, for example
    * splashImages[0] on the splash page, spriteImages[9] for the menu cursor and hudImages[2] for
    * the heart and progress cells.
    */
   Image[] splashImages = new Image[12];
   Image[] spriteImages = new Image[18];
   Image[] titleImages = new Image[4];
   Image[] pauseImages = new Image[5];
   Image[] shopImages = new Image[6];
   Image[] hudImages = new Image[6];
   Image extraImage;
   Image arrowImage;
   /**
    * Body text that drawInfoBox last showed, cut to textLength characters.
    */
   String visibleText = null;
   SmsSender smsSender;
   /**
    * Cleared on stage 11 and on any stage listed in GameLoader.bossTable; reset to true by
    * resetGame.
    */
   boolean saveAllowed = true;
   /**
    * Player position that startDialog saves and that drawTransition restores when its closing pass
    * ends.
    */
   short returnX;
   short returnY;
   byte returnFacing;
   /**
    * Row of dialogLayouts for lastStage, or -1 when the stage has none; set by startDialog.
    */
   int dialogRow;
   byte hazardCount;
   /**
    * The screen and gameState that hideNotify saves before it shows page 8; the left soft key in
    * handleAltKey puts them back.
    */
   byte savedGameState = 0;
   byte savedScreen = 0;
   /**
    * When set, drawInfoBox shows the whole body at once and marks it complete; advanceDialog sets
    * it on the first press of the last page.
    */
   boolean skipText = false;
   /**
    * 1-based page counter; advanceDialog starts the next page at pageNumber * 10 + 1 characters.
    */
   byte pageNumber = 1;
   boolean saved = false;
   boolean soundPaused = false;
   /**
    * When set, resetGame loads the saved player and resetStage keeps that position instead of a
    * spawn point; resetStage clears the flag after one use.
    */
   boolean resumeGame = false;
   /**
    * Once set in gameState 8 or 9, drawCameraCurtain narrows the curtain and returns to gameState
    * 2 when it reaches 0.
    */
   boolean cameraReturning = false;
   int waitTicks;
   /**
    * Number of paused guardians updated in the last actors pass.
    */
   int activeCompanions = 0;
   /**
    * Per-stage x and y of the guide arrow drawn by drawHud. The empty rows belong to stages 3, 7,
    * 11, 17, 21 and 25, which drawHud skips.
    */
   static final short[][] arrowPositions = new short[][]{{1369, 49}, {134, 56}, {1408, 105}, new short[0], {1265, 37}, {29, 54}, {25, 187}, new short[0], {1369, 14}, {1295, 186}, {1211, 98}, new short[0], {1237, 274}, {25, 1092}, {28, 228}, {205, 898}, {1204, 104}, new short[0], {1220, 226}, {1216, 242}, {1203, 48}, new short[0], {1369, 49}, {134, 56}, {1408, 105}, new short[0]
};
   int blinkTicks = 0;
   /**
    * Frames of the rising bonus text shown so far; drawHud ends it after 16.
    */
   int bonusTextTicks = 0;
   /**
    * drawHud shows the arrow beside the player only once this reaches 100.
    */
   int arrowDelay = 0;
   /**
    * Indexed by player.bonusTextIndex, which must be 0 to 2.
    */
   static final String[] bonusTexts = new String[]{"血值+1", "血值+1", "血值+1"};
   boolean transitionClosing = false;
   /**
    * Level read when a shop entry is confirmed, so that the result page can tell a send apart from
    * a limit already reached.
    */
   int purchasedValue = 0;
   /**
    * Shop limits: magic can be bought while below 150 and defense while above 1. drawContinueMenu
    * and handleShopKey test the same bounds.
    */
   int magicLevel = 0;
   int defenseLevel = 3;
   int[] slotFlags = new int[]{0, 0, 0, 0, 1, 1, 1, 1};
   /**
    * Shared blink step for colorCycle; each blinking method advances it by one per call.
    */
   int colorTick = 0;
   /**
    * True while the shop or continue menu shows its choices, false while it shows a send result.
    */
   boolean shopReady = true;
   /**
    * Frames the send result has been shown; drawSendResult blinks on every fourth.
    */
   int resultTicks = 0;
   int limitValue = 200;
   static byte[] frameOrder = new byte[]{(byte)0, (byte)0, (byte)1, (byte)1, (byte)2, (byte)2, (byte)3, (byte)3, (byte)4, (byte)4
};
   /**
    * For each title menu entry, the frame of titleImages[1] for its selected look ([0]) and its
    * plain look ([1]), as drawn by drawTiledFrame.
    */
   static byte[][] menuFrames = new byte[][]{{(byte)0, (byte)6}, {(byte)1, (byte)7}, {(byte)3, (byte)9}, {(byte)4, (byte)10}, {(byte)5, (byte)11}
};
   /**
    * Pixel offsets of the two scrolling title layers.
    */
   int groundScroll = 0;
   int skyScroll = 0;
   /**
    * Title hero animation: heroAction picks the animation in drawPaletteC, heroFrame the frame and
    * heroOffset the vertical jump offset, and menuReady is set once the confirm animation (action
    * 12) has played.
    */
   int heroFrame = 0;
   int cursorFrame = 0;
   boolean menuReady = false;
   int heroAction = 1;
   int heroOffset = 0;
   boolean heroJumping = false;
   /**
    * Four lines drawn by drawStory, 20 px apart.
    */
   String[] endingLines = new String[]{"巫师被消灭，国家恢复", "了往日的宁静，我们的", "勇者成为了人民心中永", "远的英雄……"
};
   int autoSaveTicks = 0;
   int idleTicks = 0;
   /**
    * Shop descriptions indexed by subIndex 0 to 3.
    */
   String[] shopItems = new String[]{"获送3条生命,", "获得攻击力提升,", "获得魔法攻击力提升,", "获得防御力提升,"
};
   String[] pauseItems = new String[]{"继续游戏", "游戏帮助", "返回菜单"
};
   int shopCursor = 0;
   /**
    * Rows of {x0, y0, x1, y1, stage, side}: dialogSide 0 or 1 picks the x, y pair, column 4 is
    * matched against lastStage, and column 5 is the side passed to drawTextLines.
    */
   short[][] dialogLayouts = new short[][]{{50, 155, 20, 20, 3, 1}, {10, 162, 70, 155, 7, 0}, {49, 166, 25, 40, 17, 1}, {50, 155, 20, 10, 25, 1}
};
   /**
    * Indexed by dialogSide. When the value equals the row's side, the dialog box is drawn through
    * drawRegion with transform 1 instead of plainly.
    */
   byte[] menuFlags = new byte[]{1, 0};
   short dialogSide;
   boolean textComplete = false;
   Image loadingImage;
   int loadProgress = 0;
   int loadTicks = 0;
   /**
    * Queue of (col, row) pairs for tiles to redraw over sprites this frame. 100 shorts give room
    * for 50 pairs, and addHitCell stops at 49.
    */
   short[] dirtyCells = new short[100];
   byte dirtyCount = 0;
   /**
    * Curtain size shared by drawTransition, drawCameraCurtain and drawBannerBox; onGameEvent,
    * startDialog, beginFadeOut, setGameState and startCameraReturn set its start value.
    */
   short curtain = 0;
   /**
    * Dialog paging: drawTextLines recounts pageCount from the visible text on every paint, and
    * advanceDialog moves pageIndex through it.
    */
   byte pageIndex;
   byte pageCount;
   boolean stageChanged;
   boolean dialogActive = false;
   /**
    * Half-height of the gap in drawFade's curtain.
    */
   int fadeOffset = 0;
   boolean hitAny = false;
   boolean shieldHit = false;
   boolean purchaseDone = false;
   boolean purchaseSent = false;
   /**
    * Camera move set by startMoveTo and followed by stepMove: the start point, the target, a
    * direction index into GameLoader.cosTable and the distance added per step.
    */
   private int moveStartX;
   private int moveStartY;
   private int moveTargetX;
   private int moveTargetY;
   private int moveAngle;
   private int moveSpeed;
   boolean hintVisible = false;
   boolean hintEnabled = true;
   /**
    * Rows of {x, y, width, height, hint, stage}. checkHintArea tests the first four as a rectangle
    * for rows whose column 5 equals lastStage, and hint indexes hintTexts.
    */
   int[][] hintAreas = new int[][]{
      new int[]{80, 240, 64, 84, 0, 0}, new int[]{704, 112, 45, 80, 1, 0}, new int[]{944, 96, 80, 79, 2, 0}, new int[]{1232, 144, 64, 64, 3, 0}, new int[]{416, 64, 64, 48, 4, 0}, new int[]{320, 192, 64, 64, 5, 0}, new int[]{50, 64, 64, 64, 6, 0}, new int[]{80, 240, 64, 84, 7, 0}
   };
   /**
    * First five values of the matched hintAreas row, kept for drawHintText.
    */
   int[] currentHint = new int[6];
   int hintTicks = 0;
   int hintCycles = 0;
   String[] hintTexts = new String[]{"按3键跳跃", "按#键发魔法", "推动箱子压住开关", "连按跳跃键可二段跳跃", "按*键发回旋标", "50颗五角星可提高血值", "4颗金星可增一条生命", "连续按3键二段跳跃"
};
   /**
    * Read at colorCycle[tick], with tick running from 0 to 5 in every blinking method.
    */
   int[] colorCycle = new int[]{0, 0, 1, 1, 2, 2};
   int[] blinkColors = new int[]{3997440, 9471, 16773120};
   int spareX;
   int spareY;
   boolean dropActive = false;
   int dropOffset = 0;
   int respawnCounter;
   int cooldownTicks;
   int ropeCost = 2;
   byte respawnPoint;
   int bossX;
   int loadSlotCount;
   boolean ready;
   boolean bossFlashing;
   boolean trapActive;
   boolean stageLocked;

   /**
    * instance must be set before Sprite.bindGame, which receives it. setScreen(0) loads the splash
    * before the loop thread starts painting. loadStringData runs after the thread has started.
    */
   GameCanvas(){
      super();
      this.setFullScreenMode(true);
      this.smsSender = new SmsSender(this);
      instance = this;
      this.loader = new GameLoader();
      Sprite.bindGame(instance, this.loader);
      this.font = Font.getFont(0, 0, 8);
      this.pressedKey = 0;
      this.action = 0;
      this.setScreen((byte)0);
      this.loader.loadDrawData();
      this.soundMode = 2;
      new Thread(this).start();
      this.loader.loadStringData();
   }

   static GameCanvas getInstance() {
      return instance;
   }

   /**
    * Returns the first disabled entry so that a pool slot can be reused, or null when every slot
    * is in use. The array must hold no null entries.
    */
   Sprite findIdleActor(Sprite[] objects) {
      for(int i = 0; i < objects.length; ++i) {
         if (!objects[i].enabled) {
            return objects[i];
         }
      }

      return null;
   }

   /**
    * True when a point lies strictly inside the view widened by 120 px on the left, 100 px on the
    * right and 80 px below. For example, with cameraX 200 any x from 81 to 539 passes.
    */
   boolean inViewWide(int px, int py) {
      return px > this.cameraX - 120 && px < this.cameraX + 240 + 100 && py > this.cameraY && py < this.cameraY + 320 + 80;
   }

   /**
    * Like inViewWide but with no side margins, so x must lie strictly between cameraX and cameraX
    * + 240; the 80 px below the screen still count.
    */
   boolean inView(int px, int py) {
      return px > this.cameraX && px < this.cameraX + 240 && py > this.cameraY && py < this.cameraY + 320 + 80;
   }

   /**
    * The widest test: 120 px to the left of the view, 200 px to the right and 80 px below.
    */
   boolean inViewExt(int px, int py) {
      return px > this.cameraX - 120 && px < this.cameraX + 240 + 200 && py > this.cameraY && py < this.cameraY + 320 + 80;
   }

   /**
    * Uses a 100 px margin on each side and extends the bottom by height, so taller objects still
    * count further below the screen.
    */
   boolean inRect(int px, int py, int width, int height) {
      return px > this.cameraX - 100 && px < this.cameraX + 240 + 100 && py > this.cameraY && py < this.cameraY + 320 + height;
   }

   /**
    * Strictly the visible screen: a point lying exactly on cameraX or cameraY is outside.
    */
   boolean inViewExact(int px, int py) {
      return px > this.cameraX && px < this.cameraX + 240 && py > this.cameraY && py < this.cameraY + 320;
   }

   /**
    * Runs the entry action for a new gameState, then in every case stores state and zeroes
    * frameCounter. State 2 builds nextStage, 4 hands pendingEvent to the player, 7 loads the pause
    * art, 8 resets the curtain, 10 reopens the panel and 13 starts the closing curtain.
    */
   void onGameEvent(byte state) {
      switch(state) {
      case 2:
         this.initStage(this.nextStage);
         switch(this.nextStage) {
         case 11:
            this.saveAllowed = false;
            break;
         default:
            break;
         }

         // A stage listed in bossTable column 6 cannot be saved, and that row's column 7 becomes
         // pendingEvent; when several rows match, the last one wins.
         for(int i = 0; i < GameLoader.bossTable.length; ++i) {
            if (this.nextStage == GameLoader.bossTable[i][6]) {
               this.saveAllowed = false;
               this.pendingEvent = (byte)GameLoader.bossTable[i][7];
            }
         }
         break;
      case 4:
         // pendingEvent reaches the player as speedX before the reset; consumeEvent clears it
         // right after this call.
         this.player.speedX = this.pendingEvent;
         this.player.ai_type = -1;
         this.player.reset();
         break;
      case 7:
         this.loadBackground();
         break;
      case 8:
         this.frameCounter = 0;
         this.curtain = 0;
         break;
      case 10:
         this.panelOpening = true;
         break;
      case 13:
         this.beginFadeOut();
         break;
      default:
         break;
      }

      // Stored last, so the cases above still see the previous gameState.
      this.gameState = state;
      this.frameCounter = 0;
   }

   /**
    * Starts drawTransition's closing pass from 160, where the gap spans the whole screen.
    * onGameEvent(13) calls this, and paint runs drawTransition only in gameState 13.
    */
   void beginFadeOut() {
      this.curtain = 160;
      this.transitionClosing = true;
   }

   /**
    * Opens a dialog and records where the player stands, so drawTransition can put the player back
    * later. The id is taken only when no paged dialog is in progress (pageIndex and pageCount both
    * 0), so a repeated call mid-dialog keeps the current text.
    */
   void startDialog(int id) {
      this.dialogActive = true;
      this.curtain = 0;
      this.returnX = (short)this.player.posX;
      this.returnY = (short)this.player.posY;
      this.dialogRow = this.findStageRow();
      // On stage 40 the player is not set to resting while the dialog runs.
      if (this.lastStage != 40) {
         this.player.resting = true;
      }

      if (this.pageIndex == 0 && this.pageCount == 0) {
         this.dialogId = (short)id;
      }

   }

   /**
    * Places the player for a fresh stage entry, recentres the camera and clears per-entry flags.
    * It runs inside initActors after initTables, because snapCamera clamps against mapCols and
    * mapRows.
    */
   void resetStage() {
      // On resume, loadPersonInfo in resetGame has already set the position, so the spawn point is
      // skipped. The flag is cleared below, so the next stage uses its spawn point.
      if (!this.resumeGame) {
         // spawn point packs x in bits 21..31, y in bits 10..20 and facing in bit 0
         this.player.tick = GameLoader.spawnPoints[this.spawnIndex] >> 21 & 2047;
         this.player.scratch = GameLoader.spawnPoints[this.spawnIndex] >> 10 & 2047;
         this.player.setFlag((byte)0, (byte)(GameLoader.spawnPoints[this.spawnIndex] & 1));
         // For example, a packed value of (100 << 21) | (200 << 10) | 1 gives x 100, y 200 and
         // facing 1; tick and scratch keep the same x and y.
         this.player.posX = this.player.tick;
         this.player.posY = this.player.scratch;
      }

      this.resumeGame = false;
      this.player.setMode((byte)0);
      // The camera jumps to the player with full lead, so drawMapBase does not scroll from the
      // previous stage's view, and redrawMap forces a full map redraw.
      this.snapCamera();
      this.redrawMap = true;
      this.subIndex = 0;
      this.frameCounter = 0;
      this.loadProgress = 0;
      this.player.controllable = true;
      this.player.resting = true;
      this.player.respawnPending = false;
      // idleTimer is left non-zero here, and hitPlayer applies damage only while it is 0.
      this.player.idleTimer = 1;

      // effects are created by resetGame, so resetGame must have run first.
      for(int i = 0; i < this.effects.length; ++i) {
         this.effects[i].enabled = false;
      }

   }

   /**
    * Builds every per-stage array in a fixed order and then records save data. step is set before
    * each call, so the printed value names the part that threw. An exception stops the remaining
    * steps, and if it happens before step 6, lastStage keeps its old value.
    */
   void initStage(byte stage) {
      int step = 0;

      try {
         step = 1;
         this.initTables(stage);
         step = 2;
         this.initActors(stage);
         step = 3;
         this.initObjects(stage);
         step = 4;
         this.initEntities(stage);
         step = 5;
         this.initNpcs();
         step = 6;
         this.clearSlots();
         this.lastStage = stage;
         step = 7;
         this.recordData = this.loader.saveGameData();
         this.saveData = this.loader.saveInfoRecord(false);
      } catch (Exception e) {
         System.out.println("init game error = " + e + " bb = " + step);
      }

   }

   /**
    * Disables every player shot and enemy shot; both pools are ten long, so one loop bound covers
    * both.
    */
   void clearSlots() {
      for(int i = 0; i < this.bullets.length; ++i) {
         this.bullets[i].enabled = false;
         this.enemyBullets[i].enabled = false;
      }
      this.player.canRelease = true; // a boomerang cleared in flight re-arms * here

   }

   /**
    * Reads the map's rows and columns for the stage and counts tileset columns; for example, a 160
    * px wide tileset gives tileCols 10. tileset must already be loaded, or the catch prints step
    * 3.
    */
   void initTables(int stage) {
      int step = 0;

      try {
         step = 1;
         this.mapRows = GameLoader.stageInfo[stage][2];
         step = 2;
         this.mapCols = GameLoader.stageInfo[stage][3];
         step = 3;
         this.tileCols = (byte)(this.tileset.getWidth() / 16);
         step = 4;
      } catch (Exception e) {
         System.out.println("ex = " + e + " debug = " + step + " newSp");
      }

   }

   /**
    * The player is always actors[0]. hitEnemies and findEnemyHit start at 1 and cast the rest to
    * BossEnemy. On stages 3 and 25 the enemyData entries go into guardians instead of actors.
    */
   void initActors(int stage) {
      int step = 0;

      try {
         step = 1;
         Vector list = new Vector();
         // resetStage runs before the list is built, so the player is already placed when it
         // becomes actors[0] of the new array.
         this.resetStage();
         step = 2;
         list.addElement(this.player);
         // On all other stages the ordinary enemies go into actors. On stages 3 and 25 the same
         // table fills guardians instead, so those entries never appear in actors.
         if (stage != 3 && stage != 25 && GameLoader.enemyData != null) {
            for(int i = 0; i < GameLoader.enemyData.length; ++i) {
               list.addElement(new BossEnemy(2, i));
            }
         }

         if ((stage == 3 || stage == 25) && GameLoader.enemyData != null) {
            this.guardians = new BossEnemy[GameLoader.enemyData.length];

            for(int i = 0; i < this.guardians.length; ++i) {
               this.guardians[i] = new BossEnemy(2, i);
            }
         }

         step = 3;

         // Bosses for this stage come after the enemies and creatures come last, giving the order
         // player, enemies, bosses, creatures.
         for(int i = 0; i < GameLoader.bossTable.length; ++i) {
            if (stage == GameLoader.bossTable[i][6]) {
               list.addElement(new BossEnemy(1, i));
            }
         }

         step = 4;
         if (GameLoader.creatureData != null) {
            for(int i = 0; i < GameLoader.creatureData.length; ++i) {
               list.addElement(new BossEnemy(3, i));
            }
         }

         step = 5;
         // Copied into a plain array because the update loops and hit loops index actors directly.
         this.actors = new Actor[list.size()];

         for(int i = 0; i < this.actors.length; ++i) {
            this.actors[i] = (Actor)list.elementAt(i);
         }
      } catch (Exception e) {
         System.out.println("init actor ex   =" + e + " debug = " + step);
      }

   }

   /**
    * Writes extraBytes[index]. With a stage id as the index, any value other than -1 stops
    * initObjects from building that stage's switches.
    */
   void setFlag(int index, int value) {
      GameLoader.extraBytes[index] = (byte)value;
   }

   /**
    * Switches are built only while extraBytes for the stage is still -1. The numeric kinds passed
    * to Trigger keep each array's objects apart.
    */
   void initObjects(int stage) {
      int step = 0;

      try {
         step = 1;
         if (GameLoader.propData != null) {
            this.props = new Trigger[GameLoader.propData.length];

            for(int i = 0; i < this.props.length; ++i) {
               this.props[i] = new Trigger(stage, i, 4);
            }
         } else {
            this.props = null;
         }

         step = 2;
         if (GameLoader.itemData != null) {
            this.items = new Trigger[GameLoader.itemData.length];

            for(int i = 0; i < this.items.length; ++i) {
               this.items[i] = new Trigger(stage, i, 2);
            }
         } else {
            this.items = null;
         }

         if (GameLoader.decorData != null) {
            this.decorations = new Trigger[GameLoader.decorData.length];

            for(int i = 0; i < this.decorations.length; ++i) {
               this.decorations[i] = new Trigger(stage, i, 3);
            }
         } else {
            this.decorations = null;
         }

         step = 3;
         if (GameLoader.switchData != null && GameLoader.extraBytes[stage] == -1) {
            this.switches = new Trigger[GameLoader.switchData.length];

            for(int i = 0; i < this.switches.length; ++i) {
               this.switches[i] = new Trigger(stage, i, 5);
            }
         } else {
            this.switches = null;
         }

         if (GameLoader.mapDecor != null) {
            this.spareProps = new Trigger[GameLoader.mapDecor.length];

            for(int i = 0; i < this.spareProps.length; ++i) {
               this.spareProps[i] = new Trigger(stage, i, 1);
            }
         } else {
            this.spareProps = null;
         }

         // On stages 3, 7, 11, 17 and 21, monsters is left as it was.
         if (stage != 3 && stage != 7 && stage != 11 && stage != 17 && stage != 21) {
            if (GameLoader.stageStartPoints[stage] != null) {
               step = 5;
               this.monsters = new Trigger[GameLoader.stageStartPoints[stage].length];

               for(int i = 0; i < this.monsters.length; ++i) {
                  step = 6;
                  this.monsters[i] = new Trigger(stage, i, 7);
               }
            } else {
               this.monsters = null;
            }

         }
      } catch (Exception e) {
         System.out.println("---------->ex= " + e + " debug = " + step);
      }

   }

   /**
    * Only spikes start active. The other mechanisms and platforms are switched on by
    * activateNearby once they come near the view. stageObjects is per stage, while the other tables
    * are not indexed by stage.
    */
   void initEntities(int stage) {
      int i;
      if (GameLoader.trapData != null) {
         this.traps = new Trap[GameLoader.trapData.length];

         for(i = 0; i < this.traps.length; ++i) {
            this.traps[i] = new Trap(stage, i, 0);
         }
      } else {
         this.traps = null;
      }

      if (GameLoader.hazardData != null) {
         this.hazards = new Trap[GameLoader.hazardData.length];
         // hazardCount is a byte, so the table length must stay below 128.
         this.hazardCount = (byte)GameLoader.hazardData.length;

         for(i = 0; i < this.hazards.length; ++i) {
            this.hazards[i] = new Trap(stage, i, 1);
         }
      } else {
         this.hazards = null;
      }

      if (GameLoader.stageObjects[stage] != null) {
         this.blocks = new Trap[GameLoader.stageObjects[stage].length];

         for(i = 0; i < this.blocks.length; ++i) {
            this.blocks[i] = new Trap(stage, i, 3);
         }
      } else {
         this.blocks = null;
      }

      if (GameLoader.spikeData != null) {
         this.spikes = new Trap[GameLoader.spikeData.length];

         for(i = 0; i < this.spikes.length; ++i) {
            this.spikes[i] = new Trap(stage, i, 2);
            // Spikes are updated by updateArrayPlain, which ignores enabled, and drawn by
            // drawHazards, which needs it.
            this.spikes[i].enabled = true;
         }
      } else {
         this.spikes = null;
      }

      if (GameLoader.platformData != null) {
         this.platforms = new MovingSprite[GameLoader.platformData.length];

         for(i = 0; i < this.platforms.length; ++i) {
            this.platforms[i] = new MovingSprite(i, 0);
         }
      } else {
         this.platforms = null;
      }

      // activateNearby enables these when their bounds overlap the screen rectangle, not by a
      // point test.
      if (GameLoader.movingPlatformData != null) {
         this.movingPlatforms = new MovingSprite[GameLoader.movingPlatformData.length];

         for(i = 0; i < this.movingPlatforms.length; ++i) {
            this.movingPlatforms[i] = new MovingSprite(i, 100);
         }
      } else {
         this.movingPlatforms = null;
      }

   }

   /**
    * Builds the walkers for the stage and a fresh pool of five particles, so particles left from
    * the previous stage are dropped.
    */
   void initNpcs() {
      if (GameLoader.npcData != null) {
         this.npcs = new Walker[GameLoader.npcData.length];

         for(byte index = 0; index < this.npcs.length; ++index) {
            this.npcs[index] = new Walker(index);
         }
      } else {
         this.npcs = null;
      }

      for(int i = 0; i < this.particles.length; ++i) {
         this.particles[i] = new LockTrigger();
      }

   }

   /**
    * Loads the pause panel art and the loader's send images, then opens the pause menu (pauseState
    * 1) with every cursor at 0. onGameEvent(7) calls it before setting gameState 7.
    */
   void loadBackground() {
      this.pauseImages[0] = GameLoader.loadImageFromRes("/res/back.png");
      this.loader.loadSendImages();
      this.pauseState = 1;
      this.pauseIndex = 0;
      this.menuIndex = 0;
      this.subIndex = 0;
      this.cursorFrame = 0;
   }

   /**
    * chapterMarks holds flat (key, value) pairs matched against lastStage + 1. With {1, 5, 2, 9}
    * and lastStage 0 the result is 5. With no match the previous nextStageId is returned.
    */
   int findNextStage() {
      for(int i = 0; i < GameLoader.chapterMarks.length / 2; ++i) {
         if (this.lastStage + 1 == GameLoader.chapterMarks[i << 1]) {
            this.nextStageId = GameLoader.chapterMarks[(i << 1) + 1];
         }
      }

      return this.nextStageId;
   }

   /**
    * Switches the top-level page, first loading that page's images where needed, and resets
    * frameCounter so page timers start from 0.
    */
   void setScreen(byte target) {
      switch(target) {
      case 0:
         this.loader.loadLogoImage();
         break;
      case 1:
         // The title menu starts on its first entry, with the scrolling text rewound to below the
         // screen.
         this.scrollY = 320;
         this.menuIndex = 0;
         this.loader.loadMenuImages();
         break;
      case 4:
         // Page 4 has no drawing; it only ends the run loop.
         this.quit = true;
         break;
      case 6:
         this.loader.loadStatusImages();
         break;
      default:
         break;
      }

      this.screen = target;
      this.frameCounter = 0;
   }

   /**
    * Called when the canvas is hidden. The current page and state are saved and page 8 is shown,
    * unless page 8 is already up, in which case the saved values are left as they are.
    */
   public void hideNotify() {
      if (this.screen != 8) {
         if (this.soundPaused) {
         }

         this.savedGameState = this.gameState;
         this.savedScreen = this.screen;
         this.setScreen((byte)8);
      }

   }

   /**
    * Repeats are fed in as fresh presses, so holding a key keeps setting action and keeps toggling
    * altMode on key 0.
    */
   public void keyRepeated(int keyCode) {
      this.keyPressed(keyCode);
   }

   public void keyPressed(int keyCode) {
      if (keyCode == 48) {
         this.altMode = !this.altMode;
      }

      // The action is computed at once from the key code, and the loop thread reads it on its next
      // updateInput.
      this.keyDown = true;
      this.pressedKey = keyCode;
      this.mapKeyToAction();
   }

   /**
    * Clears both the raw key and the action. Handlers also call this with 0 to consume a key, so
    * the key acts only once.
    */
   public void keyReleased(int keyCode) {
      this.pressedKey = 0;
      this.action = 0;
   }

   /**
    * Maps pressedKey to an action, checking the number key and the getGameAction result together.
    * Key 2 or UP gives 1, 8 or DOWN gives 2, 4 or LEFT 3, 6 or RIGHT 4, and 5 or FIRE 7; keys 0, 3
    * and 1 give 8, 10 and 9. Codes -6 and -7 give 5 and 6, key 7 gives 12, * gives 13 and # gives
    * 11. Any other key leaves action unchanged.
    */
   void mapKeyToAction() {
      int gameAction = this.getGameAction(this.pressedKey);
      if (this.pressedKey != 50 && gameAction != 1) {
         if (this.pressedKey != 56 && gameAction != 6) {
            if (this.pressedKey != 52 && gameAction != 2) {
               if (this.pressedKey != 54 && gameAction != 5) {
                  if (this.pressedKey != 53 && gameAction != 8) {
                     if (this.pressedKey != 48 && gameAction != 48) {
                        if (this.pressedKey != 51 && gameAction != 51) {
                           if (this.pressedKey != 49 && gameAction != 49) {
                              if (this.pressedKey == -6) {
                                 this.action = 5;
                              } else if (this.pressedKey == -7) {
                                 this.action = 6;
                              } else if (this.pressedKey == 55) {
                                 this.action = 12;
                              } else if (this.pressedKey == 42) {
                                 this.action = 13;
                              } else if (this.pressedKey == 35 || gameAction == 35) {
                                 this.action = 11;
                              }

                           } else {
                              this.action = 9;
                           }
                        } else {
                           this.action = 10;
                        }
                     } else {
                        this.action = 8;
                     }
                  } else {
                     this.action = 7;
                  }
               } else {
                  this.action = 4;
               }
            } else {
               this.action = 3;
            }
         } else {
            this.action = 2;
         }
      } else {
         this.action = 1;
      }

   }

   /**
    * In state 5 with dialog ids 1 to 6, only the key listed in groupSizes for that id advances the
    * dialog.
    */
   void handleGameKey(int key) {
      // In gameState 5, dialogs 1 to 6 wait for one specific action stored in groupSizes, and any
      // other key is ignored for them.
      if (this.gameState == 5) {
         if (this.dialogId >= 1 && this.dialogId < 7) {
            if (key == GameLoader.groupSizes[this.dialogId]) {
               this.advanceDialog();
            }
         } else {
            this.handleMenuKey(key);
         }
      } else {
         this.handleMenuKey(key);
      }

      // Every key is consumed here, so holding a key does not advance the dialog more than once
      // per press.
      this.keyReleased(0);
   }

   /**
    * Up, down and fire all advance the dialog; other actions do nothing.
    */
   void handleMenuKey(int key) {
      switch(key) {
      case 1:
      case 2:
      case 7:
         this.advanceDialog();
         break;
      default:
         break;
      }
   }

   /**
    * With more pages left, moves to the next page and starts it at pageNumber * 10 + 1 characters,
    * for example 21 on page 2. On the last page in gameState 5, the first press sets skipText so
    * the rest appears at once. A second press, once drawInfoBox has set textComplete, closes the
    * dialog and returns to gameState 4.
    */
   void advanceDialog() {
      if (this.pageIndex + 1 < this.pageCount) {
         ++this.pageIndex;
         ++this.pageNumber;
         this.skipText = false;
         this.textLength = this.pageNumber * 10 + 1;
      } else {
         // pageIndex and pageCount go back to 0 before that check, and drawTextLines recounts
         // pageCount on the next paint.
         this.pageIndex = 0;
         this.pageCount = 0;
         if (this.gameState == 5) {
            if (this.textComplete) {
               this.dialogActive = false;
               this.gameState = 4;
               this.textComplete = false;
               this.skipText = false;
               this.pageNumber = 1;
               this.textLength = 0;
            } else {
               this.skipText = true;
            }
         }
      }

   }

   /**
    * Acts once per loop on the current action, switching on screen and, during play, on gameState.
    * Outside play every action is consumed at the end. In gameState 2 movement keys stay set until
    * they are released, because handleOptionKey consumes only actions 5, 8, 11, 12 and 13.
    */
   void updateInput() {
      switch(this.screen) {
      case 1:
         switch(this.action) {
         // Up on the title menu wraps from 0 to 4 and restarts the hero jump; down, below, wraps
         // from 4 to 0.
         case 1:
            this.heroAction = 5;
            this.heroJumping = true;
            this.resetSelection();
            if (this.menuIndex < 1) {
               this.menuIndex = 4;
            } else {
               this.menuIndex = this.menuIndex - 1;
            }
            break;
         case 2:
            this.heroJumping = true;
            this.heroAction = 5;
            this.resetSelection();
            if (this.menuIndex >= 4) {
               this.menuIndex = 0;
            } else {
               this.menuIndex = this.menuIndex + 1;
            }
            break;
         case 5:
         case 7:
            // A confirm before menuReady only starts the action 12 animation, and drawHero
            // replays the press when it ends.
            if (this.menuReady) {
               switch(this.menuIndex) {
               case 0:
                  // With an existing save, the first entry goes to the overwrite prompt (page 11);
                  // without one it starts a fresh game on stage 0 at spawn 0.
                  if (GameLoader.loadGameData()) {
                     this.setScreen((byte)11);
                     break;
                  }

                  this.resetGame();
                  this.nextStage = 0;
                  this.spawnIndex = 0;
                  this.subIndex = 0;
                  this.startStage((byte)2);
                  break;
               case 1:
                  // The second entry resumes from the save with resumeGame set, so resetGame loads
                  // the player; with no save it shows the no-record page.
                  if (GameLoader.loadGameData()) {
                     GameLoader.loadGameData();
                     this.loadProgress = 0;
                     this.resumeGame = true;
                     this.resetGame();
                     this.spawnIndex = 0;
                     this.startStage((byte)2);
                     break;
                  }

                  this.setScreen((byte)10);
                  break;
               case 2:
                  this.setScreen((byte)2);
                  break;
               case 3:
                  this.setScreen((byte)12);
                  break;
               case 4:
                  this.quit = true;
                  break;
               default:
                  break;
               }

               // After an entry runs, the hero returns to its idle animation 1.
               this.heroAction = 1;
            } else {
               this.heroAction = 12;
            }

            this.resetSelection();
            break;
         default:
            break;
         }
         break;
      case 2:
      case 3:
         if (this.action == 6) {
            this.setScreen((byte)1);
         }
         break;
      case 4:
         // Page 4 saves again on every update it is shown. setScreen(4) has already set quit, so
         // the loop ends after this pass.
         this.saved = true;
         this.loader.saveGameData();
         this.loader.savePersonInfo(this.player);
         break;
      case 5:
         switch(this.gameState) {
         case 0:
         case 1:
            // In the story or help state, any key goes back to the title menu.
            this.handleLoadKey(this.action);
            break;
         case 2:
            // The player reads the action first, and handleOptionKey then consumes only the option
            // keys.
            this.player.processCommand(this.action);
            this.handleOptionKey(this.action);
            break;
         case 3:
         case 4:
         case 5:
            this.handleGameKey(this.action);
            break;
         case 7:
            this.handleSubKey(this.action);
            break;
         // gameState 15 is the buy offer drawn by drawBuyMenu.
         case 15:
            this.handleBuyKey(this.action);
            break;
         default:
            break;
         }
         break;
      case 7:
         switch(this.action) {
         case 5:
            this.setScreen((byte)1);
            break;
         case 6:
            this.setScreen((byte)1);
            break;
         default:
            break;
         }
         break;
      case 8:
         this.handleAltKey();
         break;
      case 9:
         switch(this.action) {
         case 6:
            this.setScreen((byte)1);
            break;
         default:
            break;
         }
         break;
      case 10:
         switch(this.action) {
         case 6:
            this.setScreen((byte)1);
            break;
         default:
            break;
         }
         break;
      case 11:
         switch(this.action) {
         // Page 11 is the overwrite prompt: the left soft key starts a fresh game and the right
         // one goes back to the title menu.
         case 5:
            this.resumeGame = false;
            this.resetGame();
            this.nextStage = 0;
            this.spawnIndex = 0;
            this.subIndex = 0;
            this.startStage((byte)2);
            break;
         case 6:
            this.setScreen((byte)1);
            break;
         default:
            break;
         }
         break;
      case 12:
         switch(this.action) {
         case 5:
            // The left soft key asks the platform to open appUrl; a failure is ignored and the
            // page stays.
            try {
               Start.instance.platformRequest(this.appUrl);
               break;
            } catch (Exception e) {
               break;
            }
         case 6:
            // shopReady is reset so the shop opens on its choices next time.
            this.shopReady = true;
            this.setScreen((byte)1);
            break;
         default:
            break;
         }
         break;
      default:
         break;
      }

      // On page 5 the game handlers consume keys instead, so a held key can keep acting during
      // play.
      if (this.screen != 5) {
         this.keyReleased(0);
      }

   }

   /**
    * Handles page 8 after an interrupt. The left soft key puts back the saved page and gameState,
    * with a full map redraw when returning to play in gameState 2. The right soft key saves the
    * game and the player and goes to page 4, which ends the loop.
    */
   void handleAltKey() {
      if (this.action == 5) {
         if (this.soundPaused) {
         }

         this.needsRefresh = true;
         this.gameState = this.savedGameState;
         // screen is set directly rather than through setScreen, so no images reload and
         // frameCounter is kept.
         this.screen = this.savedScreen;
         switch(this.screen) {
         case 5:
            switch(this.gameState) {
            case 2:
               this.redrawMap = true;
               break;
            default:
               break;
            }
            break;
         default:
            break;
         }
      } else if (this.action == 6) {
         this.saved = true;
         this.resumeGame = true;
         this.recordData = this.loader.saveGameData();
         this.saveData = this.loader.savePersonInfo(this.player);
         this.setScreen((byte)4);
      }

      this.keyReleased(0);
   }

   /**
    * Any non-zero action leaves the story or help state for the title menu and resets drawFade's
    * flags to their starting values, so the next fade starts over.
    */
   void handleLoadKey(int key) {
      if (key != 0) {
         this.setScreen((byte)1);
         this.fadeToHelp = false;
         this.fadeToStory = false;
         this.fadingIn = true;
      }

      this.keyReleased(0);
   }

   /**
    * Returns to the pause menu (pauseState 1) with subIndex set to index and pendingTicks cleared.
    */
   void setSubState(int index) {
      this.pauseState = 1;
      this.subIndex = index;
      this.pendingTicks = 0;
   }

   /**
    * -1 in extraBytes is the value initObjects needs before it builds switches. 0 in
    * saveFlags marks an event that has not played yet. selectedIndex -1 is set alongside them.
    */
   void resetFlags() {
      // The sizes allow stage ids 0 to 40 in extraBytes and event ids 0 to 35 in saveFlags.
      GameLoader.extraBytes = new byte[41];
      this.fillBytes(GameLoader.extraBytes, -1);
      GameLoader.saveFlags = new byte[36];
      this.fillBytes(GameLoader.saveFlags, 0);
      GameLoader.selectedIndex = -1;
   }

   void fillBytes(byte[] values, int value) {
      for(int i = 0; i < values.length; ++i) {
         values[i] = (byte)value;
      }

   }

   /**
    * Changes gameState only when leaving state 6, 8 or 9; from any other state the call has no
    * effect. Leaving 8 or 9 also returns the player to mode 0 and clears the curtain and the wait
    * counter.
    */
   void setGameState(byte state) {
      switch(this.gameState) {
      case 6:
         this.gameState = state;
         this.stateTicks = 0;
         break;
      case 8:
      case 9:
         this.player.setMode((byte)0);
         this.gameState = state;
         this.cameraReturning = false;
         this.curtain = 0;
         this.waitTicks = 0;
         break;
      default:
         break;
      }

   }

   /**
    * Keys for gameState 7, chosen by pauseState. In the pause menu, confirm (left soft or fire) on
    * entries 0 to 3 opens the continue menu, resumes play, shows help, or saves and goes to the
    * title menu.
    */
   void handleSubKey(int key) {
      switch(this.pauseState) {
      case 1:
         switch(key) {
         case 1:
         case 2:
            // adjustValue with direction 1 or 2 moves pauseIndex, wrapping at 0 and 3, and
            // menuIndex copies it so confirm reads the same entry.
            this.adjustValue(0, 3, key);
            this.menuIndex = this.pauseIndex;
            this.needsRefresh = true;
            break;
         case 5:
         case 7:
            switch(this.menuIndex) {
            case 0:
               this.pauseState = 8;
               this.subIndex = 0;
               break;
            case 1:
               this.gameState = 2;
               this.menuIndex = 0;
               this.pauseIndex = 0;
               break;
            case 2:
               this.pauseState = 7;
               break;
            case 3:
               this.setScreen((byte)1);
               this.subIndex = 0;
               this.saved = true;
               this.resumeGame = true;
               this.loader.saveGameData();
               this.loader.savePersonInfo(this.player);
               break;
            default:
               break;
            }
            break;
         default:
            break;
         }
         break;
      case 5:
         switch(key) {
         case 6:
            // The right soft key leaves state 5 for the pause menu.
            this.pauseState = 1;
            this.subIndex = 1;
            break;
         default:
            break;
         }
         break;
      case 6:
         if (key == 7) {
            this.pauseState = 4;
            this.subIndex = 0;
         }
         break;
      case 7:
         if (key == 6) {
            // Leaving help returns to the pause menu with subIndex 3 and rewinds the help text for
            // next time.
            this.setSubState(3);
            this.scrollY = 320;
         }
         break;
      case 8:
         // These two handlers read action instead of key; the two hold the same value when called
         // from updateInput.
         this.handleInfoKey(this.action);
         break;
      case 9:
         this.handleShopKey(this.action);
         break;
      default:
         break;
      }

      this.keyReleased(0);
   }

   /**
    * While shopReady, confirm sends a request through smsSender for the selected entry, except for
    * entries 1 to 3 once their limit is reached (rank 4 or more, magic 150 or more, defense 1 or
    * less). The level is first stored in purchasedValue so drawShop can pick its page, and
    * shopReady turns false to show the result. The right soft key always goes back to the pause
    * menu.
    */
   void handleShopKey(int key) {
      if (this.shopReady) {
         switch(key) {
         case 5:
         case 7:
            this.shopReady = false;
            switch(this.subIndex) {
            case 0:
               this.smsSender.send(1);
               break;
            case 1:
               this.purchasedValue = this.player.rank;
               if (this.player.rank < 4) {
                  this.smsSender.send(1);
               }
               break;
            case 2:
               this.purchasedValue = this.magicLevel;
               if (this.magicLevel < 150) {
                  this.smsSender.send(1);
               }
               break;
            case 3:
               this.purchasedValue = this.defenseLevel;
               if (this.defenseLevel > 1) {
                  this.smsSender.send(1);
               }
               break;
            default:
               break;
            }

            this.keyReleased(0);
            break;
         case 6:
            this.subIndex = 0;
            this.pauseState = 1;
            this.shopReady = true;
            break;
         default:
            break;
         }
      } else if (key == 6) {
         this.subIndex = 0;
         this.pauseState = 1;
         this.shopReady = true;
         this.resultTicks = 0;
      }

   }

   /**
    * Steps pauseIndex (directions 1 and 2) or subIndex (directions 3 and 4) within min to max,
    * wrapping at the ends. For example, min 0, max 3, pauseIndex 0 and direction 1 give 3. Other
    * directions change nothing.
    */
   void adjustValue(int min, int max, int direction) {
      switch(direction) {
      case 1:
         this.pauseIndex = this.pauseIndex > min ? this.pauseIndex - 1 : max;
         break;
      case 2:
         this.pauseIndex = this.pauseIndex < max ? this.pauseIndex + 1 : min;
         break;
      case 3:
         this.subIndex = this.subIndex > min ? this.subIndex - 1 : max;
         break;
      case 4:
         this.subIndex = this.subIndex < max ? this.subIndex + 1 : min;
         break;
      default:
         break;
      }

   }

   /**
    * During play, the left soft key opens the pause scene through onGameEvent(7) and key 7 swaps
    * soundMode. Those actions and keys 0, # and * are consumed, while all other actions stay for
    * the player.
    */
   void handleOptionKey(int key) {
      switch(key) {
      case 5:
         this.onGameEvent((byte)7);
         this.keyReleased(0);
         break;
      case 8:
         this.keyReleased(0);
         break;
      case 11:
         this.keyReleased(0);
         break;
      case 12:
         this.soundMode = this.soundMode == 2 ? (byte)1 : (byte)2;
         this.keyReleased(0);
         break;
      case 13:
         this.keyReleased(0);
         break;
      default:
         break;
      }

   }

   /**
    * Data tables load before the player so loadPersonInfo has them. Bullets and effects are created
    * here, and resetStage and clearSlots expect them to be non-null, so this must run before the
    * first startStage.
    */
   void resetGame() {
      this.loader.loadStringData();
      this.loader.loadMenuData();
      this.loader.loadPersonData();
      this.loader.loadOtherData();
      if (this.resumeGame) {
         this.player = new ActorPlayer();
         this.loader.loadPersonInfo(this.player);
      } else {
         this.player = new ActorPlayer();
      }

      // textLines must be loaded before drawDialog reads it by dialogId.
      GameLoader.textLines = GameLoader.readStringArray("/res/string", 0);

      int i;
      // The shot pools are filled with new objects, so shots from an earlier game are dropped.
      for(i = 0; i < this.bullets.length; ++i) {
         this.bullets[i] = new Bullet();
         this.enemyBullets[i] = new Bullet();
      }

      for(i = 0; i < this.effects.length; ++i) {
         this.effects[i] = new KeyItem();
      }

      // resetFlags gives every stage its switches back and marks every camera event as not yet
      // played.
      this.resetFlags();
      this.loader.firstLoad = true;
      this.saveAllowed = true;
      this.continueDeclined = false;
      this.stateTicks = 0;
   }

   /**
    * gameState 9 holds for about half a second. On the eleventh call it updates the entities and
    * platforms once and sets the curtain returning, which drawCameraCurtain finishes.
    */
   private void tickWait() {
      if (this.waitTicks++ >= 10) {
         this.updateEntities();
         this.updatePlatforms();
         this.cameraReturning = true;
         this.waitTicks = 0;
      }

   }

   /**
    * Advances the current page or in-game state by one tick. Pages without a case here, such as
    * the title menu, animate only in their paint methods. The two try blocks keep one failing tick
    * from stopping the loop.
    */
   void updateState() {
      int step = 0;

      try {
         switch(this.screen) {
         case 0:
            this.updateTitleTimer();
            break;
         case 2:
            this.scrollText(GameLoader.helpTexts);
            break;
         case 3:
            this.scrollText(GameLoader.aboutLines);
            break;
         case 5:
            try {
               step = 1;
               switch(this.gameState) {
               case 2:
               case 3:
                  this.updateGame();
                  break;
               case 4:
                  if (this.gameState != 1 && this.gameState != 0) {
                     // frameCounter cycles from 0 to 101 in gameState 4.
                     this.frameCounter = this.frameCounter > 100 ? 0 : (short)(this.frameCounter + 1);
                  }

                  this.updateGame();
                  break;
               case 8:
                  this.updateCameraEvent();
                  break;
               case 9:
                  this.tickWait();
                  break;
               case 10:
                  this.updatePanel();
                  break;
               case 13:
                  this.updateGame();
                  break;
               default:
                  break;
               }
            } catch (Exception e) {
               System.out.println("ex1 = " + e + " gameState = " + this.gameState);
            }
            break;
         case 6:
            this.updateLoading();
            break;
         default:
            break;
         }
      } catch (Exception e) {
         System.out.println("update error = " + e + "state " + this.screen + " debug = " + step);
      }

   }

   /**
    * Acts on the first update after drawLoading reaches 10. loaded is cleared for the next
    * load. nextStage is reset to -1 after the stage is built so checkStageEnd does not start
    * another load.
    */
   void updateLoading() {
      try {
         if (this.loadProgress == 10) {
            GameLoader.loaded = false;
            this.setScreen((byte)5);
            switch(this.loadTarget) {
            case 2:
               this.onGameEvent((byte)2);
               this.nextStage = -1;
               break;
            default:
               break;
            }
         }
      } catch (Exception e) {
         System.out.println("updateload error = " + e);
      }

   }

   /**
    * Animates the gameState 10 panel. Width changes first, and height grows only once width equals
    * panelMaxWidth; closing shrinks height first and then width. A key counts only after height
    * reaches panelMaxHeight, and when width is back at 0 play resumes in gameState 2.
    */
   void updatePanel() {
      if (this.panelOpening) {
         this.panelWidth = this.panelWidth >= this.panelMaxWidth ? this.panelMaxWidth : (short)(this.panelWidth + this.panelStep);
         if (this.panelWidth == this.panelMaxWidth) {
            this.panelHeight = this.panelHeight >= this.panelMaxHeight ? this.panelMaxHeight : (short)(this.panelHeight + this.panelStep);
         }
      } else {
         this.panelHeight = this.panelHeight <= 0 ? 0 : (short)(this.panelHeight - this.panelStep);
         if (this.panelHeight == 0) {
            this.panelWidth = this.panelWidth <= 0 ? 0 : (short)(this.panelWidth - this.panelStep);
         }
      }

      ++this.panelTicks;
      if (this.pressedKey != 0 && this.panelHeight == this.panelMaxHeight) {
         this.panelOpening = false;
      }

      // Each tick consumes the key, so a press made while the panel is still opening does not
      // close it.
      this.keyReleased(0);
      if (this.panelWidth == 0 && !this.panelOpening) {
         this.gameState = 2;
         this.panelTicks = 0;
      }

   }

   /**
    * Plays camera event cameraEventId in gameState 8. Row values are [1] the x step, [2] the y
    * step (-1 meaning x only), and [3] and [4] the first and last tick of movement. For example,
    * ticks 5 to 20 with x step 4 move the camera 64 px over 16 ticks. At the last tick the event's
    * saveFlags entry becomes -1, so it never plays again, and gameState becomes 9.
    */
   void updateCameraEvent() {
      this.applyStageEventAll();
      byte stepX = GameLoader.cameraEvents[this.cameraEventId][1];
      byte stepY = GameLoader.cameraEvents[this.cameraEventId][2];
      byte endTick = GameLoader.cameraEvents[this.cameraEventId][4];
      // Event 30 stops moving vertically once the player is at y 118 or less.
      if (this.cameraEventId == 30 && this.player.posY <= 118) {
         stepY = 0;
      }

      if (GameLoader.saveFlags[this.cameraEventId] == 0) {
         ++this.eventTicks;
         if (this.eventTicks >= GameLoader.cameraEvents[this.cameraEventId][3] && this.eventTicks <= endTick) {
            if (GameLoader.cameraEvents[this.cameraEventId][2] != -1) {
               this.cameraX += stepX;
               this.cameraY += stepY;
            } else {
               this.cameraX += stepX;
            }
         }

         if (this.eventTicks >= endTick) {
            GameLoader.saveFlags[this.cameraEventId] = -1;
            this.eventTicks = 0;
            this.gameState = 9;
         }
      }

   }

   /**
    * The splash shows for 32 updates, about 1.6 s at 50 ms per frame.
    */
   void updateTitleTimer() {
      if (this.frameCounter++ > 30) {
         this.setScreen((byte)1);
      }

   }

   /**
    * Moves the lines up 6 px per call and restarts them from 320 once the block has gone far
    * enough up. With font height 16 and 10 lines, the restart comes when scrollY drops below -195.
    */
   void scrollText(String[] lines) {
      if (this.scrollY < -((this.font.getHeight() + 5) * lines.length - 15)) {
         this.scrollY = 320;
      } else {
         this.scrollY = (short)(this.scrollY - 6);
      }

   }

   /**
    * One tick of play. Stage events come first so new events apply this tick. Shots, actors and
    * objects update before the camera, so the camera follows their new positions. checkStageEnd
    * runs last, so a stage change starts only after a complete tick, and any exception ends the
    * tick early and is printed.
    */
   void updateGame() {
      try {
         this.applyStageEventAll();
         this.updateActorArrays(this.bullets);
         this.updateActorArrays(this.enemyBullets);
         this.updateActorArrays(this.actors);
         this.updateActorArrays(this.particles);
         this.updateEntities();
         this.updateActorArrays(this.npcs);
         this.updateActorArrays(this.props);
         this.updateActorArrays(this.decorations);
         this.updateActorArrays(this.switches);
         this.updateActorArrays(this.spareProps);
         this.updateActorArrays(this.monsters);
         this.updatePlatforms();
         this.updateActorArrays(this.effects);
         this.updateCamera();
         this.checkStageEnd();
      } catch (Exception e) {
         System.out.println("updateGame error " + e);
      }

   }

   /**
    * Any nextStage value other than -1 clears dialog and shake state and starts loading, which
    * switches the top-level page to 6.
    */
   void checkStageEnd() {
      if (this.nextStage != -1) {
         this.clearDialog();
         this.startStage((byte)2);
      }

   }

   void updatePlatforms() {
      this.updateActorArrays(this.platforms);
      this.updateActorArrays(this.movingPlatforms);
   }

   /**
    * Only non-null, active entries update. The call for actors also updates the spawned guardians
    * on stages 3 and 25 and recounts activeCompanions.
    */
   void updateActorArrays(Sprite[] objects) {
      if (objects != null) {
         for(int i = 0; i < objects.length; ++i) {
            if (objects[i] != null && objects[i].enabled) {
               objects[i].update();
            }
         }

         if (objects != this.actors) {
            return;
         }

         this.activeCompanions = 0;
         if (GameLoader.enemyData != null && (this.lastStage == 3 || this.lastStage == 25)) {
            for(int i = 0; i < this.guardians.length; ++i) {
               if (this.guardians[i].paused) {
                  ++this.activeCompanions;
                  this.guardians[i].update();
               }
            }
         }

      }
   }

   /**
    * Updates every non-null entry, whether enabled or not.
    */
   void updateArrayPlain(Sprite[] objects) {
      if (objects != null) {
         for(int i = 0; i < objects.length; ++i) {
            if (objects[i] != null) {
               objects[i].update();
            }
         }

      }
   }

   void updateEntities() {
      this.updateActorArrays(this.traps);
      this.updateActorArrays(this.hazards);
      this.updateArrayPlain(this.spikes);
      this.updateActorArrays(this.blocks);
   }

   /**
    * Places the view so the player sits cameraLead px from the left edge when flag 0 is 0, and 240
    * - cameraLead px from it when the flag is 1, then clamps to the map. For example, posX 500,
    * flag 0 and lead 140 give cameraX 360, which a 30-column (480 px) map clamps to 240.
    * Vertically the player sits 120 px below the top.
    */
   void updateCamera() {
      this.cameraLead = (short)(this.cameraLead + 10);
      if (this.cameraLead >= 140) {
         this.cameraLead = 140;
      }

      if (this.player.getFlag((byte)0) == 1) {
         this.cameraX = this.player.posX + this.cameraLead - 240;
      } else {
         this.cameraX = this.player.posX - this.cameraLead;
      }

      if (this.cameraX < 0) {
         this.cameraX = 0;
      }

      if (this.cameraX + 240 > this.mapCols * 16) {
         this.cameraX = this.mapCols * 16 - 240;
      }

      this.cameraY = this.player.posY - 120;
      if (this.cameraY < 0) {
         this.cameraY = 0;
      }

      if (this.cameraY > this.mapRows * 16 - 320) {
         this.cameraY = this.mapRows * 16 - 320;
      }

      // Shake is added after clamping, so it can push the view a few pixels past the map edge.
      this.applyShake();
   }

   /**
    * Adds the shake offset and flips its sign each tick, so shakeY 3 over four ticks gives +3, -3,
    * +3, -3. The same offsets are added to the player's tick and scratch values.
    */
   void applyShake() {
      if (this.shakeYTicks > 0) {
         this.cameraY += this.shakeY;
         this.player.scratch += this.shakeY;
         this.shakeY = (byte)(this.shakeY * -1);
         --this.shakeYTicks;
      }

      if (this.shakeXTicks > 0) {
         this.cameraX += this.shakeX;
         this.player.tick += this.shakeX;
         this.shakeX = (byte)(this.shakeX * -1);
         --this.shakeXTicks;
      }

   }

   void setShake(int offsetXValue, int offsetYValue, int ticksX, int ticksY) {
      this.shakeX = (byte)offsetXValue;
      this.shakeY = (byte)offsetYValue;
      this.shakeXTicks = (short)ticksX;
      this.shakeYTicks = (short)ticksY;
   }

   /**
    * Uses the same placement as updateCamera but with full lead and no shake. It also stores the
    * result as the previous position, so drawMapBase sees no movement.
    */
   void snapCamera() {
      this.cameraLead = 140;
      if (this.player.getFlag((byte)0) == 1) {
         this.cameraX = this.player.posX + this.cameraLead - 240;
      } else {
         this.cameraX = this.player.posX - this.cameraLead;
      }

      if (this.cameraX < 0) {
         this.cameraX = 0;
      }

      if (this.cameraX + 240 > this.mapCols * 16) {
         this.cameraX = this.mapCols * 16 - 240;
      }

      this.cameraY = this.player.posY - 120;
      if (this.cameraY < 0) {
         this.cameraY = 0;
      }

      if (this.cameraY > this.mapRows * 16 - 320) {
         this.cameraY = this.mapRows * 16 - 320;
      }

      this.prevCameraX = this.cameraX;
      this.prevCameraY = this.cameraY;
   }

   /**
    * Order matters: objects near the view switch on first, used switches switch off, and then a
    * queued event is delivered.
    */
   void applyStageEventAll() {
      this.activateNearby();
      this.retireSwitches();
      this.consumeEvent();
   }

   /**
    * onGameEvent(4) also sets gameState to 4, so any queued event ends the current in-game state.
    */
   void consumeEvent() {
      if (this.pendingEvent != -1) {
         this.onGameEvent((byte)4);
         this.pendingEvent = -1;
      }

   }

   void retireSwitches() {
      int i;
      if (this.switches != null) {
         for(i = 0; i < this.switches.length; ++i) {
            // A switch whose state is -1 is taken out of updates and drawing.
            if (this.switches[i].state == -1) {
               this.switches[i].enabled = false;
            }
         }
      }

      if (this.monsters != null) {
         for(i = 0; i < this.monsters.length; ++i) {
            if (!this.monsters[i].enabled && this.inViewWide(this.monsters[i].posX, this.monsters[i].posY)) {
               this.monsters[i].enabled = false;
            }
         }
      }

   }

   /**
    * Enables objects once they come near the view. Apart from mode 5 blocks, nothing here disables
    * anything, so an enabled object stays enabled after it leaves the view.
    */
   void activateNearby() {
      int i;
      if (this.traps != null) {
         for(i = 0; i < this.traps.length; ++i) {
            if (!this.traps[i].enabled && this.inViewWide(this.traps[i].posX, this.traps[i].posY)) {
               this.traps[i].enabled = true;
            }
         }
      }

      if (this.blocks != null) {
         for(i = 0; i < this.blocks.length; ++i) {
            if (this.blocks[i].mode != 5 && !this.blocks[i].enabled && this.inViewExt(this.blocks[i].posX, this.blocks[i].posY)) {
               this.blocks[i].enabled = true;
            }
         }
      }

      // A mode 5 block is switched on while its Trap.hitFlags entry is false and switched off
      // again outside the extended view. After this method it is on only inside that view.
      if (this.blocks != null) {
         for(i = 0; i < this.blocks.length; ++i) {
            if (this.blocks[i].mode == 5 && !this.blocks[i].enabled && !Trap.hitFlags[i]) {
               this.blocks[i].enabled = true;
            }
         }
      }

      if (this.blocks != null) {
         for(i = 0; i < this.blocks.length; ++i) {
            if (!this.inViewExt(this.blocks[i].posX, this.blocks[i].posY) && this.blocks[i].mode == 5) {
               this.blocks[i].enabled = false;
            }
         }
      }

      if (this.hazards != null) {
         for(i = 0; i < this.hazards.length; ++i) {
            if (!this.hazards[i].enabled && this.inViewWide(this.hazards[i].posX, this.hazards[i].posY)) {
               this.hazards[i].enabled = true;
            }
         }
      }

      if (this.platforms != null) {
         for(i = 0; i < this.platforms.length; ++i) {
            // Platforms never switch on this way on stages 1, 18, 20 and 23.
            if (!this.platforms[i].enabled && this.inViewWide(this.platforms[i].posX, this.platforms[i].posY) && this.lastStage != 1 && this.lastStage != 18 && this.lastStage != 20 && this.lastStage != 23) {
               this.platforms[i].enabled = true;
            }
         }
      }

      // A disabled platform with animSet 21 is replaced by a new MovingSprite built for the same
      // row.
      if (this.platforms != null) {
         for(i = 0; i < this.platforms.length; ++i) {
            if (!this.platforms[i].enabled && this.platforms[i].animSet == 21) {
               this.platforms[i] = new MovingSprite(i, 0);
            }
         }
      }

      if (this.movingPlatforms != null) {
         for(i = 0; i < this.movingPlatforms.length; ++i) {
            if (!this.movingPlatforms[i].enabled) {
               int[] bounds = this.movingPlatforms[i].getBounds();
               // Moving platforms are tested by their bounds against the 240 by 320 screen, so a
               // long platform switches on as soon as any part of it is visible.
               if (Sprite.intersects(bounds[0], bounds[1], bounds[2], bounds[3], this.cameraX, this.cameraY, 240, 320)) {
                  this.movingPlatforms[i].enabled = true;
               }
            }
         }
      }

   }

   /**
    * Overwrite prompt for page 11: two centred lines, plus the two soft key labels anchored
    * bottom-left (36) and bottom-right (40) at y 317.
    */
   private void drawSaveDialog(Graphics g) {
      g.setClip(0, 0, 240, 320);
      g.setColor(0);
      g.fillRect(0, 0, 240, 320);
      g.setColor(16777215);
      g.drawString("将覆盖原有记录,", 120, 60, 17);
      g.drawString("是否确定.", 120, 100, 17);
      g.drawString("确定", 0, 317, 36);
      g.drawString("取消", 237, 317, 40);
   }

   /**
    * Draws the current page and in-game state, using the same cases as updateInput and
    * updateState. An exception is printed and ends only this frame's drawing.
    */
   public void paint(Graphics g) {
      try {
         switch(this.screen) {
         case 0:
            this.drawSplash(g);
            break;
         case 1:
            this.drawTitle(g);
            break;
         case 2:
            this.drawTextPage(g, 0);
            break;
         case 3:
            this.drawTextPage(g, 1);
            break;
         case 5:
            switch(this.gameState) {
            case 0:
               this.drawStory(g);
               break;
            case 1:
               this.drawHelp(g);
               break;
            case 2:
            case 3:
            case 8:
            case 9:
               this.drawGameWorld(g);
               break;
            case 4:
            case 5:
               this.drawGameWorld(g);
               this.drawLabel(g);
               break;
            case 7:
               this.drawScene(g);
               break;
            case 10:
               this.drawGameWorld(g);
               break;
            case 11:
               this.drawGameWorld(g);
               break;
            case 13:
               this.drawGameWorld(g);
               this.drawTransition(g);
               break;
            case 14:
               this.drawGameWorld(g);
               break;
            case 15:
               this.drawBuyMenu(g);
               break;
            default:
               break;
            }
            break;
         case 6:
            this.drawLoading(g);
            break;
         case 8:
            this.drawMenuLabels(g);
            break;
         case 10:
            this.drawNoRecord(g);
            break;
         case 11:
            this.drawSaveDialog(g);
            break;
         case 12:
            this.drawMoreScreen(g);
            break;
         default:
            break;
         }
      } catch (Exception e) {
         System.out.println("paint error = " + e);
      }

   }

   /**
    * colorCycle holds each of the three blinkColors for two ticks. colorTick is shared with
    * drawShop, drawPauseMenu, drawBuyMenu and drawHintText, so the blink speeds up when several
    * of them run in one frame.
    */
   private void drawMoreScreen(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, 240, 320);
      int tick;
      // colorTick is advanced before it is read, so successive calls read 1, 2, 3, 4, 5, 0 and
      // then repeat.
      if (this.colorTick++ < this.colorCycle.length - 1) {
         tick = this.colorTick;
      } else {
         tick = 0;
         this.colorTick = 0;
      }

      g.setColor(this.blinkColors[this.colorCycle[tick]]);
      g.drawString("更多精彩", 120, 160, 17);
      g.setColor(16777215);
      g.drawString("选择", 3, 295, 20);
      g.drawString("退出", 185, 295, 20);
   }

   /**
    * The bonus text blinks red and white for 16 frames, rising 2 px per frame, then clears
    * pendingEvent.
    */
   private void drawHud(Graphics g) {
      g.setClip(0, 0, 240, 320);
      g.setFont(this.font);
      if (this.player.pendingEvent != -1) {
         if (this.bonusTextTicks <= 15) {
            if (this.bonusTextTicks++ % 2 == 0) {
               g.setColor(16711680);
            } else {
               g.setColor(16777215);
            }

            // The text starts 20 px left of and 50 px above the player and rises 2 px for each
            // frame shown.
            g.drawString(bonusTexts[this.player.bonusTextIndex], this.player.posX - this.cameraX - 20, this.player.posY - this.cameraY - 50 - this.bonusTextTicks * 2, 20);
         } else {
            this.player.pendingEvent = -1;
            this.bonusTextTicks = 0;
         }
      }

      // No arrow is drawn on stages 3, 7, 11, 17, 21 and 25, whose arrowPositions rows are empty.
      if (this.lastStage != 3 && this.lastStage != 7 && this.lastStage != 11 && this.lastStage != 17 && this.lastStage != 21 && this.lastStage != 25) {
         // The arrow is skipped on each fifth blinkTicks value, which makes it flicker. Stages 5,
         // 6, 13 and 14 instead draw a 39 by 15 part of the image through drawRegion with
         // transform 1.
         if (this.blinkTicks++ % 5 != 0) {
            if (this.lastStage != 5 && this.lastStage != 6 && this.lastStage != 13 && this.lastStage != 14) {
               g.drawImage(this.arrowImage, arrowPositions[this.lastStage][0] - this.cameraX, arrowPositions[this.lastStage][1] - this.cameraY, 20);
            } else {
               GameLoader.drawRegion(g, 0, 0, 39, 15, arrowPositions[this.lastStage][0] - this.cameraX, arrowPositions[this.lastStage][1] - this.cameraY, 1, this.arrowImage);
            }
         }

         g.setClip(0, 0, 240, 320);
         // The second arrow follows the player, 30 px right and 30 px up (80 px left on the
         // drawRegion stages). It appears only after arrowDelay reaches 100 and not while the
         // player's animSet is 14.
         if (this.lastStage != 5 && this.player.animSet != 14 && this.arrowDelay >= 100 && this.blinkTicks++ % 5 != 0) {
            if (this.lastStage != 5 && this.lastStage != 6 && this.lastStage != 13 && this.lastStage != 14) {
               g.drawImage(this.arrowImage, this.player.posX + 30 - this.cameraX, this.player.posY - this.cameraY - 30, 20);
            } else {
               GameLoader.drawRegion(g, 0, 0, 39, 15, this.player.posX - this.cameraX - 80, this.player.posY - this.cameraY - 30, 1, this.arrowImage);
            }
         }
      }

   }

   /**
    * Page 10: the notice in the middle of the screen and a back label at the bottom right; the
    * right soft key returns to the title menu.
    */
   private void drawNoRecord(Graphics g) {
      g.setFont(this.font);
      g.fillRect(0, 0, 240, 320);
      g.setColor(0);
      g.setClip(0, 0, 240, 320);
      g.setColor(14196872);
      g.drawString("无记录", this.getWidth() / 2, this.getHeight() / 2, 17);
      g.drawString("返回", 197, 300, 20);
   }

   /**
    * Draws a horizontal curtain around the centre line. Two line pairs at 160 - curtain and 161 +
    * curtain edge a gap of about 2 * curtain px, and dark fills cover the rest. On the opening
    * pass the gap widens 20 per frame, and on the sixth frame from 0 curtain has passed 80 and
    * play returns to gameState 2.
    */
   private void drawTransition(Graphics g) {
      g.setClip(0, 0, 240, 320);
      g.setColor(10246457);
      g.drawLine(0, 160 - this.curtain, 240, 160 - this.curtain);
      g.drawLine(0, 161 + this.curtain, 240, 161 + this.curtain);
      g.setColor(4334608);
      g.drawLine(0, 159 - this.curtain, 240, 159 - this.curtain);
      g.drawLine(0, 162 + this.curtain, 240, 162 + this.curtain);
      g.setColor(527368);
      g.fillRect(0, 0, 240, 159 - this.curtain);
      g.fillRect(0, 163 + this.curtain, 240, 163 - this.curtain);
      if (!this.transitionClosing) {
         if (this.curtain > 80) {
            this.gameState = 2;
            return;
         }

         this.curtain = (short)(this.curtain + 20);
      }

      // The closing pass started by beginFadeOut runs 160 to 0 in 8 frames, then puts the player
      // back at the spot saved by startDialog. With transitionClosing cleared, the following frames
      // reopen the curtain.
      if (this.curtain <= 0) {
         this.player.posX = this.returnX;
         this.player.posY = this.returnY;
         this.player.setFlag((byte)0, this.returnFacing);
         this.transitionClosing = false;
         return;
      }

      if (this.transitionClosing) {
         this.curtain = (short)(this.curtain - 20);
      }

   }

   /**
    * Keys for the continue menu (pauseState 8), entries 0 to 4. Up jumps to entry 0, down to entry
    * 4, and left and right step subIndex with wrap. Confirm on entry 4, or the right soft key,
    * returns to the pause menu; confirm on any other entry opens the shop page (pauseState 9) for
    * that entry.
    */
   void handleInfoKey(int key) {
      switch(key) {
      case 1:
         this.subIndex = 0;
         this.keyReleased(0);
         return;
      case 2:
         this.subIndex = 4;
         this.keyReleased(0);
         return;
      // Left and right fall through to adjustValue below, where actions 3 and 4 step subIndex.
      case 3:
      case 4:
         break;
      case 5:
      case 7:
         switch(this.subIndex) {
         case 4:
            this.subIndex = 0;
            this.pauseState = 1;
            this.shopReady = true;
            this.adjustValue(0, 4, key);
            this.keyReleased(0);
            return;
         default:
            this.pauseState = 9;
            this.adjustValue(0, 4, key);
            this.keyReleased(0);
            return;
         }
      case 6:
         this.subIndex = 0;
         this.pauseState = 1;
         this.shopReady = true;
         this.keyReleased(0);
         return;
      default:
         this.keyReleased(0);
         return;
      }

      this.adjustValue(0, 4, key);
      this.keyReleased(0);
   }

   /**
    * Continue menu: four 32 px icons 36 px apart from x 56, and a cursor over the selected icon
    * or, for entry 4, over the back label. A bottom line shows the shop prompt or, for entries 1
    * to 3 at their limit, a limit message, using the same limits that handleShopKey checks.
    */
   void drawContinueMenu(Graphics g) {
      g.setClip(0, 0, 240, 320);
      g.setFont(this.font);
      g.setColor(0);
      g.fillRect(0, 0, 240, 320);
      g.drawImage(this.shopImages[2], 0, 50, 20);
      // The right half reuses the same image at x 120, drawn through drawRegion with transform 1.
      GameLoader.drawRegion(g, 0, 0, 120, 222, 120, 50, 1, this.shopImages[2]);
      g.setClip(0, 0, 240, 320);
      g.drawImage(this.shopImages[0], 120, 60, 17);

      for(int i = 0; i < 4; ++i) {
         GameLoader.drawRegion(g, i * 32, 0, 32, 32, 56 + i * 36, 97, 1, this.shopImages[1]);
      }

      g.setClip(0, 0, 240, 320);
      if (this.subIndex < 4) {
         g.drawImage(this.shopImages[3], 69 + this.subIndex * 36, 90, 20);
      } else {
         g.drawImage(this.shopImages[4], 60, 140, 20);
      }

      g.setColor(0);
      g.drawString("继续游戏", 121, 135, 17);
      g.setColor(12635336);
      g.drawString("继续游戏", 120, 134, 17);
      g.setClip(0, 0, 240, 320);
      switch(this.subIndex) {
      case 0:
         g.setColor(13150208);
         g.drawString("点击进入收费界面", 120, 218, 17);
         break;
      case 1:
         if (this.player.rank < 4) {
            g.setColor(13150208);
            g.drawString("点击进入收费界面", 120, 218, 17);
         } else {
            g.setColor(13150208);
            g.drawString("攻击力以达上限", 120, 231, 17);
         }
         break;
      case 2:
         if (this.magicLevel < 150) {
            g.setColor(13150208);
            g.drawString("点击进入收费界面", 120, 218, 17);
         } else {
            g.setColor(13150208);
            g.drawString("魔法攻击以达上限", 120, 231, 17);
         }
         break;
      case 3:
         if (this.defenseLevel > 1) {
            g.setColor(13150208);
            g.drawString("点击进入收费界面", 120, 218, 17);
         } else {
            g.setColor(13150208);
            g.drawString("防御力以达上限", 120, 231, 17);
         }
         break;
      case 4:
         g.setColor(13150208);
         g.drawString("返回菜单", 120, 228, 17);
         break;
      default:
         break;
      }

   }

   /**
    * Shows the state of the last send according to smsSender.status. Status 0 shows the completion
    * page, with a line chosen by subIndex and a blink on every fourth resultTicks value; status 1
    * and 2 show other fixed messages on black.
    */
   void drawSendResult(Graphics g) {
      switch(this.smsSender.status) {
      case 0:
         if (this.smsSender.status == 0) {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            if (this.resultTicks % 4 == 0) {
               g.setColor(255, 255, 255);
            } else {
               g.setColor(123106627);
            }

            g.drawString("发送完成", 120, 64, 17);
            g.drawString("按右软键返回", 120, 124, 17);
            switch(this.subIndex) {
            case 0:
               g.drawString("恭喜", 120, 84, 17);
               g.drawString("您的生命已得到提升!", 120, 104, 17);
               break;
            case 1:
               g.drawString("恭喜", 120, 84, 17);
               g.drawString("您的攻击已得到提升!", 120, 104, 17);
               break;
            case 2:
               g.drawString("恭喜", 120, 84, 17);
               g.drawString("您的魔法已得到提升!", 120, 104, 17);
               break;
            case 3:
               g.drawString("恭喜", 120, 84, 17);
               g.drawString("您的防御已得到提升!", 120, 104, 17);
               break;
            default:
               break;
            }
         }
         break;
      case 1:
         if (this.smsSender.status == 1) {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            g.setColor(16777215);
            g.drawString("发送失败", 120, 160, 17);
            g.drawString("按右软键返回", 120, 180, 17);
         }
         break;
      case 2:
         if (this.smsSender.status == 2) {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            g.setColor(16777215);
            g.drawString("请等待", 120, 160, 17);
            g.drawString("发送中...", 120, 180, 17);
         }
         break;
      default:
         break;
      }

   }

   /**
    * Title page: two scrolling layers, the logo, five menu entries 24 px apart from y 175, the
    * animated cursor beside the selected entry, and the hero. Every call also advances the scroll
    * offsets and the cursor frame, so the animation speed is tied to paint calls.
    */
   void drawTitle(Graphics g) {
      int i;
      for(i = 0; i < 6; ++i) {
         g.drawImage(this.titleImages[2], i * this.titleImages[2].getWidth() - this.groundScroll, 82, 20);
      }

      // The ground layer, six copies wide, moves 4 px per frame and jumps back after two image
      // widths; the sky layer moves 2 px per frame and jumps back after one width.
      if (this.groundScroll >= this.titleImages[2].getWidth() * 2) {
         this.groundScroll = 0;
      } else {
         this.groundScroll += 4;
      }

      for(i = 0; i < 3; ++i) {
         g.drawImage(this.titleImages[3], i * this.titleImages[2].getWidth() - this.skyScroll, 0, 20);
      }

      if (this.skyScroll >= this.titleImages[3].getWidth()) {
         this.skyScroll = 0;
      } else {
         this.skyScroll += 2;
      }

      g.drawImage(this.titleImages[0], 10, 5, 20);

      for(i = 0; i < 5; ++i) {
         if (i == this.menuIndex) {
            this.drawTiledFrame(g, 115, 175 + i * 24, 66, 18, menuFrames[this.menuIndex][0], this.titleImages[1]);
         } else {
            g.setClip(0, 0, 240, 320);
            this.drawTiledFrame(g, 115, 175 + i * 24, 66, 18, menuFrames[i][1], this.titleImages[1]);
         }
      }

      g.setClip(0, 0, 240, 320);
      if (this.cursorFrame < GameLoader.drawIndexA[22][0].length - 1) {
         ++this.cursorFrame;
      } else {
         this.cursorFrame = 0;
      }

      // Part i of a frame uses shorts 4i to 4i + 3. The first two give the transform through
      // quadrantOf, the second as an absolute 1-based number also picks the module, and the last
      // two are x and y offsets.
      short[] parts = GameLoader.drawLayer3[22][this.cursorFrame];

      for(i = 0; i < parts.length / 4; ++i) {
         short[] module = GameLoader.drawLayer4[22][Math.abs(parts[i * 4 + 1]) - 1];
         byte transform = Sprite.quadrantOf(parts[i * 4], parts[i * 4 + 1]);
         // The cursor sits 80 px from the left and moves 24 px per menuIndex, the same spacing as
         // the entries.
         GameLoader.drawSprite(g, module, parts[i * 4 + 2] + 80, parts[i * 4 + 3] + 97 + 75 + this.menuIndex * 24, transform, this.spriteImages[9]);
      }

      g.setClip(0, 0, 240, 320);
      this.drawHero(g);
   }

   /**
    * Restarts the hero and cursor animations and clears menuReady, so the next confirm plays the
    * action 12 animation first.
    */
   public void resetSelection() {
      this.heroFrame = 0;
      this.menuReady = false;
      this.heroOffset = 0;
      this.cursorFrame = 0;
   }

   /**
    * Draws one frame of the title hero and advances it. Actions 5, 3 and 0 also move the hero
    * vertically: a jump rises 10 px per frame until heroOffset passes -60 (at -70), switches to
    * action 3, falls back 10 px per frame to 0, and then action 1 resumes.
    */
   void drawHero(Graphics g) {
      if (this.heroAction == 5 || this.heroAction == 3 || this.heroAction == 0) {
         if (this.heroJumping) {
            if (this.heroOffset >= -60) {
               this.heroOffset -= 10;
            } else {
               this.heroAction = 3;
               this.heroFrame = 0;
               this.heroJumping = false;
            }
         } else if (this.heroOffset >= 0) {
            this.heroOffset = 0;
            this.heroAction = 1;
         } else {
            this.heroOffset += 10;
         }
      }

      int step = 0;

      try {
         step = 1;
         short[] parts = GameLoader.drawLayer1[0][GameLoader.drawPaletteC[0][this.heroAction][this.heroFrame]];
         step = 3;

         for(int i = 0; i < parts.length / 4; ++i) {
            step = 4;
            short[] module = GameLoader.drawLayer2[0][Math.abs(parts[i * 4 + 1]) - 1];
            step = 5;
            byte transform = Sprite.quadrantOf(parts[i * 4], parts[i * 4 + 1]);
            short imageIndex;
            // The image index is the absolute value of the first short, except that exactly -100
            // selects splashImages[0].
            if (parts[i * 4] == -100) {
               imageIndex = (short)(Math.abs(parts[i * 4]) - 100);
            } else {
               imageIndex = (short)Math.abs(parts[i * 4]);
            }

            GameLoader.drawSprite(g, module, parts[i * 4 + 2] + 50, parts[i * 4 + 3] + 192 + 105 + this.heroOffset, transform, this.splashImages[imageIndex]);
         }

         if (this.heroFrame < GameLoader.drawPaletteC[0][this.heroAction].length - 1) {
            ++this.heroFrame;
            // On the last frame of the confirm animation, fire (7) is written into action and
            // menuReady is set, so the next updateInput runs the chosen entry.
            if (this.heroFrame == GameLoader.drawPaletteC[0][this.heroAction].length - 1 && this.heroAction == 12) {
               this.action = 7;
               this.menuReady = true;
            }
            return;
         }

         this.heroFrame = 0;
      } catch (Exception e) {
         System.out.println("ex = " + e + " debug = " + step);
      }

   }

   /**
    * Draws cell frame of a sheet cut into width by height cells, counted left to right and then
    * down, and the clip keeps only that cell. For example, a 132 px wide sheet with width 66 has
    * two columns, so with height 18 frame 3 is column 1, row 1, and the sheet is drawn at x - 66,
    * y - 18.
    */
   void drawTiledFrame(Graphics g, int x, int y, int width, int height, int frame, Image image) {
      int columns = image.getWidth() / width;
      g.setClip(x, y, width, height);
      g.drawImage(image, x - frame % columns * width, y - frame / columns * height, 20);
   }

   /**
    * Text for gameState 0: the four endingLines centred, 20 px apart from y 127.
    */
   void drawStory(Graphics g) {
      g.setFont(this.font);
      g.setColor(15680768);
      g.drawString(this.endingLines[0], 120, 127, 17);
      g.drawString(this.endingLines[1], 120, 147, 17);
      g.drawString(this.endingLines[2], 120, 167, 17);
      g.drawString(this.endingLines[3], 120, 187, 17);
   }

   /**
    * Page for gameState 1: two uiTexts lines whose indices come from frameGroups row 4.
    */
   void drawHelp(Graphics g) {
      g.setColor(0);
      g.setClip(0, 0, 240, 320);
      g.fillRect(0, 0, 240, 320);
      g.setFont(this.font);
      g.setColor(15680768);
      g.drawString(GameLoader.uiTexts[GameLoader.frameGroups[4][0]], 120, 139, 17);
      g.drawString(GameLoader.uiTexts[GameLoader.frameGroups[4][1]], 120, 159, 17);
   }

   /**
    * Labels for page 8, taken from frameGroups row 5: a centred line and two soft key labels.
    */
   void drawMenuLabels(Graphics g) {
      g.setFont(this.font);
      g.setColor(0);
      g.fillRect(0, 0, 240, 320);
      g.setColor(16777215);
      g.drawString(GameLoader.uiTexts[GameLoader.frameGroups[5][0]], this.getWidth() / 2, 60, 17);
      g.drawString(GameLoader.uiTexts[GameLoader.frameGroups[5][1]], 10, 300, 20);
      g.drawString(GameLoader.uiTexts[GameLoader.frameGroups[5][2]], 197, 300, 20);
   }

   /**
    * Draws the play view back to front: the tile map, then objects, enemy shots, walkers, traps,
    * blocks, doors, particles and actors, then the objects meant to sit in front of the actors,
    * the player's shots, the HUD, the dialog and the curtains. drawCoveredTiles runs after all
    * sprites, so the tiles queued by markCoveredTiles cover them, and the fade and hints come
    * last.
    */
   void drawGameWorld(Graphics g) {
      try {
         this.drawMapBase(g);
         this.drawVisibleObjs(g, this.switches);
         this.drawVisibleObjs(g, this.spareProps);
         this.drawNearObjs(g, this.props);
         this.drawOnScreen(g, this.movingPlatforms);
         this.drawItems(g, this.decorations);
         this.drawPlatforms(g, this.platforms);
         this.drawOnScreen(g, this.enemyBullets);
         this.drawNpcs(g);
         this.drawOnScreen(g, this.traps);
         this.drawBlocks(g, this.blocks);
         this.drawDoors(g, this.monsters);
         this.drawOnScreen(g, this.particles);
         this.drawActorList(g);
         this.drawFlyObjs(g, this.decorations);
         this.drawActors(g, this.platforms);
         this.drawHiddenObjs(g, this.decorations);
         this.drawOnScreen(g, this.bullets);
         this.drawAllies(g, this.platforms);
         this.drawHazards(g, this.spikes);
         this.drawHudPanel(g);
         this.drawDialog(g);
         this.drawCameraCurtain(g);
         this.drawOnScreen(g, this.effects);
         this.drawHud(g);
         this.drawCoveredTiles(g);
         this.drawFade(g);
         this.drawHintText(g);
      } catch (Exception e) {
         System.out.println("drawGaming error ex = " + e);
      }

   }

   /**
    * Draws only the decorations with animSet 11; drawGameWorld calls it after the actors, so these
    * decorations appear in front of them.
    */
   private void drawHiddenObjs(Graphics g, Trigger[] objects) {
      if (objects != null) {
         for(int i = 0; i < objects.length; ++i) {
            if (objects[i].enabled && objects[i].animSet == 11) {
               objects[i].paint(g);
            }
         }

      }
   }

   /**
    * Draws animSet 21 entries in front of the actors while actors[0] is drawn, and queues the
    * tiles they cover, starting 15 px above their top.
    */
   public void drawActors(Graphics g, Sprite[] objects) {
      if (objects != null) {
         for(int i = 0; i < objects.length; ++i) {
            if (objects[i].enabled && objects[i].animSet == 21 && this.actors[0].drawEnabled && this.inViewExact(objects[i].posX, objects[i].posY)) {
               objects[i].paint(g);
               if (objects[i].animSet == 21) {
                  int[] bounds = objects[i].getBounds();
                  this.markCoveredTiles(g, bounds[0], bounds[1] - 15, bounds[0] + bounds[2], bounds[1] + bounds[3] - 1);
               }
            }
         }

      }
   }

   /**
    * Draws only the decorations with animSet 12, in front of the actors.
    */
   private void drawFlyObjs(Graphics g, Trigger[] objects) {
      if (objects != null) {
         for(int i = 0; i < objects.length; ++i) {
            if (objects[i].enabled && objects[i].animSet == 12) {
               objects[i].paint(g);
            }
         }

      }
   }

   /**
    * Draws the monsters near the view, each with its auto-save text.
    */
   private void drawDoors(Graphics g, Trigger[] objects) {
      if (objects != null) {
         for(int i = 0; i < objects.length; ++i) {
            if (objects[i].enabled && this.inViewWide(objects[i].posX, objects[i].posY)) {
               objects[i].paint(g);
               this.drawAutoSave(g, objects[i].posX, objects[i].posY);
            }
         }

      }
   }

   /**
    * The text blinks for 16 frames above the object, rising 2 px per frame, then clears hasCollided.
    * It is called once per visible monster, so several visible monsters advance it faster.
    */
   private void drawAutoSave(Graphics g, int x, int y) {
      if (this.lastStage != 3 && this.lastStage != 7 && this.lastStage != 11 && this.lastStage != 17 && this.lastStage != 21) {
         g.setClip(0, 0, 240, 320);
         g.setColor(16711680);
         g.setFont(this.font);
         if (this.player.hasCollided) {
            if (this.autoSaveTicks <= 15) {
               if (this.autoSaveTicks++ % 2 == 0) {
                  g.setColor(16711680);
               } else {
                  g.setColor(16777215);
               }

               g.drawString("自动保存", x - this.cameraX - 22, y - this.cameraY - 40 - this.autoSaveTicks * 2, 20);
            } else {
               this.autoSaveTicks = 0;
               this.player.hasCollided = false;
            }
         }

      }
   }

   /**
    * Decorations with animSet 0 or 1 are drawn only inside the wide view; other enabled
    * decorations are drawn wherever they are.
    */
   private void drawItems(Graphics g, Trigger[] objects) {
      if (objects != null) {
         for(int i = 0; i < objects.length; ++i) {
            if (objects[i].enabled && (objects[i].animSet == 0 || objects[i].animSet == 1)) {
               if (this.inViewWide(objects[i].posX, objects[i].posY)) {
                  objects[i].paint(g);
               }
            } else if (objects[i].enabled) {
               objects[i].paint(g);
            }
         }

      }
   }

   /**
    * Props are drawn only while they lie strictly inside the screen horizontally.
    */
   private void drawNearObjs(Graphics g, Trigger[] objects) {
      if (objects != null) {
         for(int i = 0; i < objects.length; ++i) {
            if (objects[i].enabled && this.inView(objects[i].posX, objects[i].posY)) {
               objects[i].paint(g);
            }
         }

      }
   }

   private void drawVisibleObjs(Graphics g, Trigger[] objects) {
      if (objects != null) {
         for(int i = 0; i < objects.length; ++i) {
            if (objects[i].enabled && this.inViewWide(objects[i].posX, objects[i].posY)) {
               objects[i].paint(g);
            }
         }

      }
   }

   /**
    * Paints enabled blocks in the extended view and queues the tiles they cover. Mode 7 extends
    * the area 30 px below, and mode 0 adds 30 px on the left, 40 px on the right and 30 px below.
    */
   private void drawBlocks(Graphics g, Trap[] objects) {
      if (objects != null) {
         for(int i = 0; i < objects.length; ++i) {
            if (objects[i].enabled && this.inViewExt(objects[i].posX, objects[i].posY)) {
               objects[i].paint(g);
               int[] bounds;
               if (objects[i].mode == 7) {
                  bounds = objects[i].getBounds();
                  this.markCoveredTiles(g, bounds[0], bounds[1], bounds[0] + bounds[2], bounds[1] + bounds[3] + 30 - 1);
               }

               if (objects[i].mode == 0) {
                  bounds = objects[i].getBounds();
                  this.markCoveredTiles(g, bounds[0] - 30, bounds[1], bounds[0] + bounds[2] + 40, bounds[1] + bounds[3] + 30);
               }
            }
         }

      }
   }

   /**
    * Platforms use inRect, which lets taller ones count further below the screen. animSet 2 and 21
    * queue their covered tiles, with 21 starting 15 px above its top.
    */
   private void drawPlatforms(Graphics g, MovingSprite[] objects) {
      if (objects != null) {
         for(int i = 0; i < objects.length; ++i) {
            if (objects[i].enabled && this.inRect(objects[i].posX, objects[i].posY, objects[i].boxWidth, objects[i].boxHeight)) {
               objects[i].paint(g);
               int[] bounds;
               if (objects[i].animSet == 2) {
                  bounds = objects[i].getBounds();
                  this.markCoveredTiles(g, bounds[0], bounds[1], bounds[0] + bounds[2], bounds[1] + bounds[3] - 1);
               }

               if (objects[i].animSet == 21) {
                  bounds = objects[i].getBounds();
                  this.markCoveredTiles(g, bounds[0], bounds[1] - 15, bounds[0] + bounds[2], bounds[1] + bounds[3] - 1);
               }
            }
         }

      }
   }

   /**
    * Draws enabled entries on screen; animSet 4 also queues the covered tiles up to 80 px past its
    * right edge.
    */
   void drawOnScreen(Graphics g, Sprite[] objects) {
      if (objects != null) {
         for(int i = 0; i < objects.length; ++i) {
            if (objects[i].enabled && this.inViewExact(objects[i].posX, objects[i].posY)) {
               objects[i].paint(g);
               if (objects[i].animSet == 4) {
                  int[] bounds = objects[i].getBounds();
                  this.markCoveredTiles(g, bounds[0], bounds[1], bounds[0] + bounds[2] + 80, bounds[1] + bounds[3] - 1);
               }
            }
         }

      }
   }

   /**
    * Spikes are drawn in the wide view while enabled.
    */
   void drawHazards(Graphics g, Sprite[] objects) {
      if (objects != null) {
         for(int i = 0; i < objects.length; ++i) {
            if (objects[i].enabled && this.inViewWide(objects[i].posX, objects[i].posY)) {
               objects[i].paint(g);
            }
         }

      }
   }

   /**
    * Platforms with animSet 6, 7 or 12 are drawn late, after the player's shots, while actors[0]
    * is drawn, and they get no position test.
    */
   void drawAllies(Graphics g, Sprite[] objects) {
      if (objects != null) {
         for(int i = 0; i < objects.length; ++i) {
            if (objects[i].enabled && (objects[i].animSet == 6 || objects[i].animSet == 7 || objects[i].animSet == 12) && this.actors[0].drawEnabled) {
               objects[i].paint(g);
            }
         }

      }
   }

   /**
    * The label from uiTexts[20] appears only on stages 0 and 40.
    */
   void drawLabel(Graphics g) {
      if (this.lastStage == 40 || this.lastStage == 0) {
         g.setFont(this.font);
         g.setColor(255, 255, 255);
         g.drawString(GameLoader.uiTexts[20], 180, 303, 20);
      }

   }

   /**
    * Draws gameState 7 according to pauseState; the help view is scrolled from here, once per
    * paint.
    */
   void drawScene(Graphics g) {
      switch(this.pauseState) {
      case 1:
         this.drawPauseMenu(g);
         break;
      case 6:
         this.drawStartButton(g);
         break;
      case 7:
         this.scrollText(GameLoader.helpTexts);
         this.drawTextPage(g, 0);
         break;
      case 8:
         this.drawContinueMenu(g);
         break;
      case 9:
         this.drawShop(g);
         break;
      default:
         break;
      }

   }

   /**
    * Shop page (pauseState 9). While shopReady it lists the selected item with a blinking copy.
    * After a send it counts resultTicks and shows either the send result or, when purchasedValue
    * was already at the limit, a fixed message.
    */
   private void drawShop(Graphics g) {
      g.setClip(0, 0, 240, 320);
      g.setColor(0);
      g.setFont(this.font);
      g.fillRect(0, 0, 240, 320);
      g.setColor(16777215);
      g.drawString("确定", 0, 295, 20);
      g.drawString("返回", 205, 295, 20);

      // smsTexts entry 2 is left out of this list.
      for(int i = 0; i < GameLoader.smsTexts.length; ++i) {
         if (i != 2) {
            g.drawString(GameLoader.smsTexts[i], 120, 70 + i * 20, 17);
         }
      }

      int tick;
      if (this.colorTick++ < this.colorCycle.length - 1) {
         tick = this.colorTick;
      } else {
         tick = 0;
         this.colorTick = 0;
      }

      int colorIndex = tick;
      if (this.shopReady) {
         switch(this.subIndex) {
         case 0:
            g.setColor(16777215);
            g.drawString(this.shopItems[0] + ":", 5, 50, 20);
            g.setColor(this.blinkColors[this.colorCycle[colorIndex]]);
            g.drawString(this.shopItems[0], 120, 110, 17);
            break;
         case 1:
            g.setColor(16777215);
            g.drawString(this.shopItems[1] + ":", 5, 50, 20);
            g.setColor(this.blinkColors[this.colorCycle[colorIndex]]);
            g.drawString(this.shopItems[1], 120, 110, 17);
            break;
         case 2:
            g.setColor(16777215);
            g.drawString(this.shopItems[2] + ":", 5, 50, 20);
            g.setColor(this.blinkColors[this.colorCycle[colorIndex]]);
            g.drawString(this.shopItems[2], 120, 110, 17);
            break;
         case 3:
            g.setColor(16777215);
            g.drawString(this.shopItems[3] + ":", 5, 50, 20);
            g.drawString(this.shopItems[3], 120, 110, 17);
            break;
         default:
            break;
         }
      } else {
         ++this.resultTicks;
         switch(this.subIndex) {
         case 0:
            this.drawSendResult(g);
            break;
         case 1:
            if (this.purchasedValue < 4) {
               this.drawSendResult(g);
            } else {
               g.setColor(0);
               g.fillRect(0, 0, 240, 320);
               g.setColor(13150208);
               g.drawString("您已经发送三次", 120, 160, 17);
            }
            break;
         case 2:
            if (this.purchasedValue < 150) {
               this.drawSendResult(g);
            } else {
               g.setColor(0);
               g.fillRect(0, 0, 240, 320);
               g.setColor(16777215);
               g.drawString("您已经发送三次", 120, 160, 17);
            }
            break;
         case 3:
            if (this.purchasedValue > 1) {
               this.drawSendResult(g);
            } else {
               g.setColor(0);
               g.fillRect(0, 0, 240, 320);
               g.setColor(16777215);
               g.drawString("您已经发送两次", 120, 160, 17);
            }
            break;
         default:
            break;
         }
      }

   }

   /**
    * Pause menu over the live game view: the panel art, four entries 19 px apart, each drawn in
    * black 1 px down and right beneath the white text, and the cursor beside pauseIndex. Every
    * call advances colorTick and cursorFrame.
    */
   void drawPauseMenu(Graphics g) {
      int tick;
      if (this.colorTick++ < this.colorCycle.length - 1) {
         tick = this.colorTick;
      } else {
         tick = 0;
         this.colorTick = 0;
      }

      this.drawGameWorld(g);
      g.setClip(0, 0, 240, 320);
      g.setColor(16777215);
      g.drawImage(this.pauseImages[0], 0, 80, 20);
      // The right half of the panel is the same image drawn at x 120 through drawRegion with
      // transform 0.
      GameLoader.drawRegion(g, 0, 0, 120, 155, 120, 80, 0, this.pauseImages[0]);
      g.setFont(this.font);
      g.setClip(0, 0, 240, 320);
      g.setColor(0);
      g.drawString(GameLoader.pauseMenuItems[1], 100, 133, 20);
      g.drawString(GameLoader.pauseMenuItems[2], 100, 152, 20);
      g.drawString(GameLoader.pauseMenuItems[3], 100, 171, 20);
      g.drawString(GameLoader.pauseMenuItems[0], 100, 114, 20);
      g.setColor(16777215);
      g.drawString(GameLoader.pauseMenuItems[1], 99, 132, 20);
      g.drawString(GameLoader.pauseMenuItems[2], 99, 151, 20);
      g.drawString(GameLoader.pauseMenuItems[3], 99, 170, 20);
      g.setColor(this.blinkColors[this.colorCycle[tick]]);
      g.drawString(GameLoader.pauseMenuItems[0], 99, 113, 20);
      g.drawString(GameLoader.pauseMenuItems[0], 99, 113, 20);
      g.setClip(0, 0, 240, 320);
      if (this.cursorFrame < GameLoader.drawIndexA[22][0].length - 1) {
         ++this.cursorFrame;
      } else {
         this.cursorFrame = 0;
      }

      short[] parts = GameLoader.drawLayer3[22][this.cursorFrame];

      for(int i = 0; i < parts.length / 4; ++i) {
         short[] module = GameLoader.drawLayer4[22][Math.abs(parts[i * 4 + 1]) - 1];
         byte transform = Sprite.quadrantOf(parts[i * 4], parts[i * 4 + 1]);
         GameLoader.drawSprite(g, module, parts[i * 4 + 2] + 40, parts[i * 4 + 3] + 116 + this.pauseIndex * 19, transform, this.spriteImages[9]);
      }

   }

   /**
    * Draws value with digits cut from a strip in which digit d starts at d * width, placing digits
    * 1 px apart. x is where the last digit goes, and the other digits extend left; align 2 moves
    * the start right by the text's width. For example, 305 with width 10 draws 5 at x, 0 at x - 11
    * and 3 at x - 22, and a value of 0 still draws one digit because of the do-while.
    */
   static void drawNumber(Graphics g, Image digits, int x, int y, int width, int height, int value, int align) {
      String text = "" + value;
      int drawX = x;
      if (align == 2) {
         drawX = x + (width + 1) * text.length() - width / 2;
      }

      // digits are drawn right to left
      do {
         g.setClip(drawX, y, width, height);
         g.drawImage(digits, drawX - value % 10 * width, y, 20);
         value /= 10;
         drawX -= width + 1;
      } while(value != 0);

   }

   /**
    * A filled box with uiTexts[31], drawn for pauseState 6.
    */
   void drawStartButton(Graphics g) {
      g.setFont(this.font);
      g.setColor(0, 59, 87);
      g.fillRect(54, 93, 67, 20);
      g.setColor(16777215);
      g.drawString(GameLoader.uiTexts[31], 65, 97, 20);
   }

   /**
    * Draws a small downward triangle in color, as rows 7, 5, 3 and 1 px wide starting at x, y.
    */
   static void drawArrow(Graphics g, int x, int y, int color) {
      g.setColor(color);
      g.drawLine(x, y, x + 6, y);
      g.drawLine(x + 1, y + 1, x + 5, y + 1);
      g.drawLine(x + 2, y + 2, x + 4, y + 2);
      g.drawLine(x + 3, y + 3, x + 3, y + 3);
   }

   /**
    * Returns the first dialogLayouts row whose stage column equals lastStage, or -1. drawDialog
    * indexes with the result directly, so any stage that opens a dialog needs a row here.
    */
   int findStageRow() {
      for(int i = 0; i < this.dialogLayouts.length; ++i) {
         if (this.lastStage == this.dialogLayouts[i][4]) {
            return i;
         }
      }

      return -1;
   }

   /**
    * Draws the current dialog while it is active. dialogSide 0 or 1 picks the x, y pair from the
    * stage's row, and the second line goes 25 px below the first.
    */
   void drawDialog(Graphics g) {
      if (this.dialogActive && this.dialogId != -1) {
         this.drawInfoBox(g, GameLoader.textLines[this.dialogId], this.dialogLayouts[this.dialogRow][this.dialogSide * 2], this.dialogLayouts[this.dialogRow][this.dialogSide * 2 + 1], this.dialogLayouts[this.dialogRow][this.dialogSide * 2 + 1] + 25, 268435455, this.dialogLayouts[this.dialogRow][5]);
      }

   }

   /**
    * Draws a text of the form name:body, with the name at a fixed spot and the body typed out one
    * character per paint. Once every body character shows, or skipText is set, textComplete
    * becomes true. The body is drawn twice, first in black 1 px down and right and then in color,
    * for a shadow. A text with no colon throws in substring, and the exception is only printed.
    */
   void drawInfoBox(Graphics g, String text, int x, int y, int secondLineY, int color, int side) {
      int step = 0;

      try {
         step = 1;
         g.setFont(this.font);
         int start = text.indexOf(":") + 1;
         int nameY = 57;
         String name = text.substring(0, text.indexOf(":"));
         int nameX;
         // A two-character name is indented to x 10, any other name to x 5.
         if (name.length() == 2) {
            nameX = 10;
         } else {
            nameX = 5;
         }

         g.setColor(0);
         step = 2;
         g.setColor(color);
         g.drawString(name, nameX, nameY, 20);
         step = 3;
         if (this.skipText) {
            this.textLength = text.length() - start;
            this.textComplete = true;
         } else {
            step = 4;
            if (this.textLength < text.length() - start) {
               ++this.textLength;
            } else {
               this.textComplete = true;
            }
         }

         step = 5;
         this.visibleText = text.substring(start, start + this.textLength);
         g.setColor(0);
         step = 6;
         this.drawTextLines(g, x + 1, y + 1, secondLineY + 1, this.visibleText, side);
         g.setColor(color);
         this.drawTextLines(g, x, y, secondLineY, this.visibleText, side);
      } catch (Exception e) {
         System.out.println("drawInfo erro =    " + e + " aa = " + step);
      }

   }

   void drawTextLines(Graphics g, int x, int y, int secondLineY, String text, int side) {
      int step = 0;

      try {
         g.setClip(0, 0, 240, 320);
         if (this.menuFlags[this.dialogSide] == side) {
            GameLoader.drawRegion(g, 0, 0, 171, 65, x, y - 1, 1, this.hudImages[4]);
         } else {
            g.drawImage(this.hudImages[4], x, y - 1, 20);
         }

         step = 1;
         // Room for 30 lines, or 270 characters; a longer text throws and is printed.
         String[] lines = new String[30];
         step = 2;
         // The caller passes only the body, so unless the body contains a colon the split starts
         // at index 0.
         int lineStart = text.indexOf(":") + 1;
         int count = 0;
         this.pageCount = 0;
         step = 3;

         // splits the text into lines of nine characters
         for(int i = text.indexOf(":") + 1; i < text.length(); ++i) {
            if (count == 9) {
               ++this.pageCount;
               lineStart = i;
               count = 0;
            }

            step = 4;
            lines[this.pageCount] = text.substring(lineStart, i + 1);
            ++count;
         }

         step = 5;
         // When pageIndex is past the last pair, only that one line is drawn; otherwise the
         // following line goes on secondLineY.
         if (this.pageIndex + 1 > this.pageCount) {
            g.drawString(lines[this.pageIndex], x, y, 20);
            return;
         }

         if (this.pageIndex + 1 == this.pageCount) {
            g.drawString(lines[this.pageIndex], x, y, 20);
            g.drawString(lines[this.pageIndex + 1], x, secondLineY, 20);
            return;
         }

         if (this.pageIndex + 1 < this.pageCount) {
            g.drawString(lines[this.pageIndex], x, y, 20);
            g.drawString(lines[this.pageIndex + 1], x, secondLineY, 20);
         }
      } catch (Exception e) {
         System.out.println("newLine ex = " + e + " debug = " + step);
      }

   }

   /**
    * Ten slots sit 9 px apart from x 75. Progress advances every second paint, so reaching 10
    * takes at least 20 paints. It stays at 8 until the loader sets loaded.
    */
   void drawLoading(Graphics g) {
      ++this.loadTicks;
      g.drawImage(this.loadingImage, 0, 0, 20);
      // One 120 by 160 image fills all four quarters of the screen, drawn with transforms 0 to 3.
      GameLoader.drawRegion(g, 0, 0, 120, 160, 120, 0, 1, this.loadingImage);
      GameLoader.drawRegion(g, 0, 0, 120, 160, 0, 160, 2, this.loadingImage);
      GameLoader.drawRegion(g, 0, 0, 120, 160, 120, 160, 3, this.loadingImage);

      int i;
      // All ten slots are drawn empty first, and the filled cells are drawn over them.
      for(i = 0; i < 10; ++i) {
         GameLoader.drawRegion(g, 22, 0, 11, 26, 75 + i * 9, 280, 0, this.hudImages[2]);
      }

      if (this.loadTicks % 2 == 0) {
         if (this.loadProgress < 10) {
            if (this.loadProgress == 8 && !GameLoader.loaded) {
               this.loadProgress = 8;
            } else if (this.loadProgress == 8 && GameLoader.loaded) {
               ++this.loadProgress;
            } else {
               ++this.loadProgress;
            }
         }

         this.loadTicks = 0;
      }

      if (this.loadProgress > 0) {
         GameLoader.drawRegion(g, 11, 0, 11, 26, 75 + (this.loadProgress - 1) * 9, 280, 0, this.hudImages[2]);

         for(i = 0; i < this.loadProgress; ++i) {
            GameLoader.drawRegion(g, 0, 0, 11, 26, 75 + i * 9, 280, 0, this.hudImages[2]);
         }
      }

      g.setClip(0, 0, 240, 320);
      g.setFont(this.font);
      g.setColor(255, 0, 0);
      int tipIndex = 0;
      // The tip text group follows nextStage: up to 3 gives 0, up to 7 gives 1, up to 11 gives 2,
      // up to 17 gives 3, up to 21 gives 4 and up to 25 gives 5, and anything higher keeps 0. For
      // example, stage 9 shows group 2.
      if (this.nextStage <= 3) {
         tipIndex = 0;
      } else if (this.nextStage <= 7) {
         tipIndex = 1;
      } else if (this.nextStage <= 11) {
         tipIndex = 2;
      } else if (this.nextStage <= 17) {
         tipIndex = 3;
      } else if (this.nextStage <= 21) {
         tipIndex = 4;
      } else if (this.nextStage <= 25) {
         tipIndex = 5;
      }

      try {
         for(int line = 0; line < GameLoader.storyTexts[tipIndex].length; ++line) {
            g.drawString(GameLoader.storyTexts[tipIndex][line], 120, 20 + line * 18, 17);
         }

         String waitText = "请稍等";
         if (this.loadTicks % 2 == 0) {
            g.setColor(15942981);
         } else {
            g.setColor(123106627);
         }

         g.drawString(waitText, 120, 255, 17);
      } catch (Exception e) {
         System.out.println("drawloading error = " + e);
      }

   }

   /**
    * Text pages on black: page 0 shows the help text and page 1 the about text at the scrolled y,
    * and page 2 shows a single line centred by its measured width at y 40.
    */
   void drawTextPage(Graphics g, int page) {
      g.setClip(0, 0, 240, 320);
      g.setFont(this.font);
      g.setColor(0);
      g.fillRect(0, 0, 240, 320);
      switch(page) {
      case 0:
         g.setColor(9219839);
         this.drawLines(g, GameLoader.helpTexts, this.getWidth() / 2, this.scrollY, 17);
         break;
      case 1:
         g.setColor(9219839);
         this.drawLines(g, GameLoader.aboutLines, this.getWidth() / 2, this.scrollY, 17);
         break;
      case 2:
         g.setColor(16776960);
         g.drawString(GameLoader.uiTexts[34], 120 - this.font.stringWidth(GameLoader.uiTexts[34]) / 2, 40, 20);
         break;
      default:
         break;
      }

   }

   /**
    * Line spacing is one and a half font heights with integer division, for example 24 px for a 16
    * px font.
    */
   void drawLines(Graphics g, String[] lines, int x, int y, int anchor) {
      for(int i = 0; i < lines.length; ++i) {
         g.drawString(lines[i], x, y + i * (this.font.getHeight() + this.font.getHeight() / 2), anchor);
      }

   }

   /**
    * A white page with the splash image centred both ways.
    */
   void drawSplash(Graphics g) {
      g.setClip(0, 0, 240, 320);
      g.setColor(16777215);
      g.fillRect(0, 0, 240, 320);
      g.drawImage(this.splashImages[0], 120, (320 - this.splashImages[0].getHeight()) / 2, 17);
   }

   /**
    * Puts the tile background onto g. With redrawMap set, it draws every visible tile through
    * backGraphics. Otherwise, when the camera has moved, it shifts bufferImage by the movement and
    * redraws the tiles along the exposed edge on each axis; for example, a 5 px move right shifts
    * by -5 and redraws columns (prevCameraX + 240) / 16 to viewCol1. It then stores the camera
    * position for the next frame.
    */
   void drawMapBase(Graphics g) {
      if (this.redrawMap) {
         int col0 = this.cameraX / 16 < 0 ? 0 : this.cameraX / 16;
         int row0 = this.cameraY / 16 < 0 ? 0 : this.cameraY / 16;
         int col1 = (this.cameraX + 240) / 16 + 1 > this.mapCols ? this.mapCols : (this.cameraX + 240) / 16 + 1;
         int row1 = (this.cameraY + 320) / 16 + 1 > this.mapRows ? this.mapRows : (this.cameraY + 320) / 16 + 1;
         this.drawMapLayer(this.backGraphics, col0, row0, col1, row1, 1);
         this.redrawMap = false;
      } else {
         this.updateView();
         if (this.prevCameraX != this.cameraX || this.prevCameraY != this.cameraY) {
            int shiftX = 0;
            int shiftY = 0;
            if (this.cameraX > this.prevCameraX) {
               shiftX = this.prevCameraX - this.cameraX;
            } else if (this.cameraX < this.prevCameraX) {
               shiftX = this.prevCameraX - this.cameraX;
            }

            if (this.cameraY > this.prevCameraY) {
               shiftY = this.prevCameraY - this.cameraY;
            } else if (this.cameraY < this.prevCameraY) {
               shiftY = this.prevCameraY - this.cameraY;
            }

            // scroll the buffer and redraw only the newly exposed strips
            this.bufferGraphics.setClip(0, 0, 240, 320);
            this.bufferGraphics.drawImage(this.bufferImage, shiftX, shiftY, 20);
            if (this.cameraX > this.prevCameraX) {
               this.drawMapLayer(this.bufferGraphics, (this.prevCameraX + 240) / 16, this.viewRow0, this.viewCol1, this.viewRow1, 1);
            } else if (this.cameraX < this.prevCameraX) {
               this.drawMapLayer(this.bufferGraphics, this.viewCol0, this.viewRow0, this.prevCameraX / 16 + 1, this.viewRow1, 2);
            }

            if (this.cameraY > this.prevCameraY) {
               this.drawMapLayer(this.bufferGraphics, this.viewCol0, (this.prevCameraY + 320) / 16, this.viewCol1, this.viewRow1, 3);
            } else if (this.cameraY < this.prevCameraY) {
               this.drawMapLayer(this.bufferGraphics, this.viewCol0, this.viewRow0, this.viewCol1, this.prevCameraY / 16 + 1, 3);
            }

            this.backGraphics.setClip(0, 0, 240, 320);
            this.backGraphics.drawImage(this.backImage, 0, 0, 20);
         }
      }

      g.drawImage(this.bufferImage, 0, 0, 20);
      this.prevCameraX = this.cameraX;
      this.prevCameraY = this.cameraY;
   }

   void drawEmpty(Graphics g) {
   }

   /**
    * Walkers are drawn whether enabled or not while inside the view horizontally, and they queue
    * the tiles they cover.
    */
   void drawNpcs(Graphics g) {
      if (this.npcs != null) {
         for(int i = 0; i < this.npcs.length; ++i) {
            if (this.inView(this.npcs[i].posX, this.npcs[i].posY)) {
               this.npcs[i].paint(g);
               int[] bounds = this.npcs[i].getBounds();
               this.markCoveredTiles(g, bounds[0], bounds[1], bounds[0] + bounds[2], bounds[1] + bounds[3]);
            }
         }

      }
   }

   void drawEmptyHook2(Graphics g) {
   }

   /**
    * Draws each actor on screen and queues the tiles its border covers, except for actors in mode
    * 3. On stages 3 and 25 the paused guardians are drawn as well, without a position test.
    */
   void drawActorList(Graphics g) {
      for(int i = 0; i < this.actors.length; ++i) {
         if (this.inViewExact(this.actors[i].posX, this.actors[i].posY)) {
            this.actors[i].paint(g);
            if (this.actors[i].mode != 3) {
               int[] box = this.actors[i].getBorder(true);
               this.markCoveredTiles(g, box[0], box[1], box[0] + box[2], box[1] + box[3] - 1);
            }
         }
      }

      if (GameLoader.enemyData != null && (this.lastStage == 3 || this.lastStage == 25)) {
         for(int i = 0; i < this.guardians.length; ++i) {
            if (this.guardians[i].paused) {
               this.guardians[i].paint(g);
            }
         }
      }

   }

   /**
    * Turns a pixel rectangle into an inclusive range of tiles and queues every tile whose cover
    * value from tileAt is not 0, so drawCoveredTiles draws it over the sprite. For example, left
    * 20 and right 50 give columns 1 to 3.
    */
   void markCoveredTiles(Graphics g, int left, int top, int right, int bottom) {
      int row0 = this.cellCoord(top);
      int row1 = this.cellCoord(bottom);
      int col0 = this.tileStart(left);
      int col1 = this.tileStart(right);

      for(int row = row0; row <= row1; ++row) {
         for(int col = col0; col <= col1; ++col) {
            if (this.tileAt(col, row) != 0) {
               this.addHitCell(col, row);
            }
         }
      }

   }

   /**
    * Redraws one queued cell. Only layered cells (tile at or below -tileImageIds.length) draw
    * anything here, using their part from layeredTiles column 2, whose sign chooses transform 0 or
    * 1; a part of 0 draws nothing.
    */
   void drawTileCell(Graphics g, int col, int row) {
      byte cell = this.mapCells[row * this.mapCols + col];
      int tile = cell >= 0 ? this.cellAttrs[(cell - 1) * 2] : -this.cellAttrs[(this.abs(cell) - 1) * 2];
      if (tile <= -this.tileImageIds.length) {
         int layered = 127 - this.abs(tile);
         byte part = this.layeredTiles[layered][2];
         byte imageId = this.tileImageIds[this.abs(part)];

         for(int i = 0; i < 2; ++i) {
            int srcX = (imageId - 1) % this.tileCols * 16;
            int srcY = (imageId - 1) / this.tileCols * 16;
            int drawX = col * 16 - this.cameraX;
            int drawY = row * 16 - this.cameraY;
            if (part > 0) {
               GameLoader.drawRegion(g, srcX, srcY, 16, 16, drawX, drawY, 0, this.tileset);
            } else if (part < 0) {
               GameLoader.drawRegion(g, srcX, srcY, 16, 16, drawX, drawY, 1, this.tileset);
            }
         }

      }
   }

   /**
    * Empties the queue every frame, so tiles must be queued again on every paint.
    */
   void drawCoveredTiles(Graphics g) {
      for(int i = 0; i < this.dirtyCount; ++i) {
         this.drawTileCell(g, this.dirtyCells[i * 2], this.dirtyCells[i * 2 + 1]);
      }

      this.dirtyCount = 0;
   }

   /**
    * Queues a tile only if its top-left corner lies strictly inside the screen, skipping
    * duplicates found by a linear search. Once 49 pairs are queued, further tiles are dropped for
    * that frame.
    */
   void addHitCell(int col, int row) {
      if (this.inViewExact(col * 16, row * 16) && this.dirtyCount < this.dirtyCells.length / 2 - 1) {
         boolean isNew = true;

         for(int i = 0; i < this.dirtyCount; ++i) {
            if (this.dirtyCells[i * 2] == col && this.dirtyCells[i * 2 + 1] == row) {
               isNew = false;
               break;
            }
         }

         if (isNew) {
            this.dirtyCells[this.dirtyCount * 2] = (short)col;
            this.dirtyCells[this.dirtyCount * 2 + 1] = (short)row;
            ++this.dirtyCount;
         }

      }
   }

   /**
    * Curtain for gameState 8 and 9, drawn the same way as drawTransition. While the camera event
    * plays, the gap widens 10 px per frame until curtain reaches 100. Once cameraReturning is set
    * it narrows 10 px per frame: from startCameraReturn's 80 it reaches 0 after eight frames, and
    * the next frame calls setGameState(2).
    */
   private void drawCameraCurtain(Graphics g) {
      g.setClip(0, 0, 240, 320);
      if (this.gameState == 8 || this.gameState == 9) {
         g.setColor(10246457);
         g.drawLine(0, 160 - this.curtain, 240, 160 - this.curtain);
         g.drawLine(0, 161 + this.curtain, 240, 161 + this.curtain);
         g.setColor(4334608);
         g.drawLine(0, 159 - this.curtain, 240, 159 - this.curtain);
         g.drawLine(0, 162 + this.curtain, 240, 162 + this.curtain);
         g.setColor(527368);
         g.fillRect(0, 0, 240, 159 - this.curtain);
         g.fillRect(0, 162 + this.curtain, 240, 162 - this.curtain);
         if (this.cameraReturning) {
            if (this.curtain == 0) {
               this.setGameState((byte)2);
               return;
            }

            this.curtain = (short)(this.curtain - 10);
         }

         if (this.curtain >= 100) {
            return;
         }

         if (!this.cameraReturning) {
            this.curtain = (short)(this.curtain + 10);
         }
      }

   }

   /**
    * Shows health (originX) as hearts worth two points each, 11 px apart from x 2: full = originX
    * / 2, half = originX % 2 and empty = maxHealth / 2 - full - half. For example, 5 of 8 gives
    * two full hearts, one half and one empty. The cells of hudImages[2] at x 0, 11 and 22 are
    * chosen by shifting the image left under the clip.
    */
   void drawHealth(Graphics g) {
      if (this.player.originX >= 0) {
         int full = this.player.originX / 2;
         int half = this.player.originX % 2;
         int empty = this.player.maxHealth / 2 - full - half;

         int i;
         for(i = 0; i < full; ++i) {
            g.setClip(2, 2, 11 + 11 * i, 26);
            g.drawImage(this.hudImages[2], 2 + 11 * i, 2, 20);
         }

         for(i = 0; i < empty; ++i) {
            g.setClip(2 + (full + half) * 11 + 11 * i, 2, 11 + 11 * i, 26);
            g.drawImage(this.hudImages[2], 2 + (full + half) * 11 - 22 + 11 * i, 2, 20);
         }

         for(i = 0; i < half; ++i) {
            g.setClip(2 + full * 11 + 11 * i, 2, 11 + 11 * i, 26);
            g.drawImage(this.hudImages[2], 2 + full * 11 + 11 * i - 11, 2, 20);
         }

      }
   }

   /**
    * Draws the HUD: the bottom-left panel with hitCounter, then the icons and counters at the top
    * right for comboCounter and for lives over lifeMax, and finally health and the magic gauge.
    * drawNumber places each number's last digit at the given x.
    */
   void drawHudPanel(Graphics g) {
      g.setClip(0, 0, 240, 320);
      g.drawImage(this.hudImages[1], 2, 290, 20);
      g.setClip(0, 0, 240, 320);
      drawNumber(g, this.hudImages[3], 38, 293, 10, 20, this.player.hitCounter, 0);
      g.setClip(0, 0, 240, 320);
      // cursorFrame is also advanced here; the title and pause cursors share it.
      if (this.cursorFrame < GameLoader.drawIndexA[22][0].length - 1) {
         ++this.cursorFrame;
      } else {
         this.cursorFrame = 0;
      }

      g.drawImage(this.spriteImages[17], 160, 31, 20);
      g.drawImage(this.hudImages[5], 207, 29, 20);
      drawNumber(g, this.hudImages[3], 196, 29, 10, 20, this.player.comboCounter, 0);
      GameLoader.drawRegion(g, 40, 0, 10, 20, 227, 29, 0, this.hudImages[3]);
      g.setClip(0, 0, 240, 320);
      g.drawImage(this.spriteImages[16], 160, 6, 20);
      drawNumber(g, this.hudImages[3], 196, 4, 10, 20, this.player.lives, 0);
      drawNumber(g, this.hudImages[3], 227, 4, 10, 20, this.player.lifeMax, 0);
      g.setClip(0, 0, 240, 320);
      g.drawImage(this.hudImages[5], 207, 4, 20);
      this.drawHealth(g);
      this.drawMagicGauge(g);
   }

   private void drawMagicGauge(Graphics g) {
      // The fill clip is 83 - missing px wide, where missing is 77 - stamina * 77 / maxStamina. Magic
      // 30 of 60 gives missing 39 and width 44, and full magic gives 83. maxStamina must not be 0.
      int missing = 77 - this.player.stamina * 77 / this.player.maxStamina;
      // The frame shows rows 0 to 22 of hudImages[0]; the fill shows rows 24 to 39, brought under
      // the clip by drawing the image at y 269.
      g.setClip(148, 290, 93, 23);
      g.drawImage(this.hudImages[0], 148, 290, 20);
      g.setClip(154, 293, 83 - missing, 16);
      g.drawImage(this.hudImages[0], 154, 269, 20);
   }

   /**
    * Grows a banner from x that is curtain wide and curtain / 3 tall, adding 10 px per frame. Once
    * curtain reaches 70 (about 23 px tall), uiTexts[38] is drawn at y 6, shifted by textOffset.
    * With closingBanner set, the banner shrinks 10 px per frame, and at 0 it hides itself and
    * resets the flags.
    */
   void drawBannerBox(Graphics g, int x, int y, int textOffset) {
      g.setClip(0, 0, 240, 320);
      g.setColor(10246457);
      if (this.bannerSide == 1) {
         g.drawRect(x - this.curtain, y, this.curtain, this.curtain / 3);
         g.setColor(0);
         g.fillRect(x - this.curtain + 1, y, this.curtain, this.curtain / 3);
      }

      if (this.bannerSide == -1) {
         g.drawRect(x, y, this.curtain, this.curtain / 3);
         g.setColor(0);
         g.fillRect(x, y, this.curtain, this.curtain / 3);
      }

      if (this.closingBanner) {
         if (this.curtain <= 0) {
            this.bannerVisible = false;
            this.closingBanner = false;
            this.curtain = 0;
            return;
         }

         this.curtain = (short)(this.curtain - 10);
      }

      if (!this.closingBanner) {
         if (this.curtain >= 70) {
            g.setColor(255, 255, 255);
            g.drawString(GameLoader.uiTexts[38], x - textOffset, 6, 20);
            return;
         }

         this.curtain = (short)(this.curtain + 10);
      }

   }

   /**
    * Draws the banner on the chosen side, except on stages 5, 12, 21, 32 and 39.
    */
   void drawSideBanner(Graphics g) {
      g.setFont(this.font);
      if (this.bannerVisible && this.lastStage != 5 && this.lastStage != 12 && this.lastStage != 21 && this.lastStage != 32 && this.lastStage != 39) {
         if (this.bannerSide == 1) {
            this.drawBannerBox(g, 240, 0, 58);
         }

         if (this.bannerSide == -1) {
            this.drawBannerBox(g, 0, 0, -8);
         }
      }

   }

   /**
    * Curtain between play and the help or story state. In the first phase fadeOffset drops 5 per
    * frame to 0 and is held there for nine frames, then fadingIn turns false. In the second phase
    * the screen is filled dark and fadeOffset rises: fadeToHelp switches to gameState 1 once
    * fadeOffset reaches 24, and fadeToStory to gameState 0 once it reaches 48.
    */
   void drawFade(Graphics g) {
      if (this.fadeToHelp || this.fadeToStory) {
         g.setClip(0, 0, 240, 320);
         if (!this.fadingIn) {
            g.setColor(527368);
            g.fillRect(0, 0, 240, 320);
         }

         g.setColor(10246457);
         g.drawLine(0, 160 - this.fadeOffset, 240, 160 - this.fadeOffset);
         g.drawLine(0, 161 + this.fadeOffset, 240, 161 + this.fadeOffset);
         g.setColor(4334608);
         g.drawLine(0, 159 - this.fadeOffset, 240, 159 - this.fadeOffset);
         g.drawLine(0, 162 + this.fadeOffset, 240, 162 + this.fadeOffset);
         g.setColor(527368);
         g.fillRect(0, 0, 240, 159 - this.fadeOffset);
         g.fillRect(0, 162 + this.fadeOffset, 240, 162 - this.fadeOffset);
         if (!this.fadingIn) {
            if (!this.fadeToStory) {
               if (this.fadeOffset >= 24) {
                  this.gameState = 1;
                  return;
               }

               this.fadeOffset += 8;
            }

            if (this.fadeOffset >= 48) {
               if (this.fadeToStory) {
                  this.gameState = 0;
               }

               return;
            }

            this.fadeOffset += 8;
         }

         if (this.fadeOffset <= 0) {
            if (this.fadeHold++ >= 8) {
               this.fadingIn = false;
            }

            return;
         }

         if (this.fadingIn) {
            this.fadeOffset -= 5;
         }
      }

   }

   /**
    * Draws tiles in columns col0 to col1 - 1 and rows row0 to row1 - 1 onto g, first filling that
    * area with a dark color, and counts them in tilesDrawn. A range that reaches outside the map
    * draws nothing. Positive tile ids draw with transform 0 and negative ones with transform 1.
    */
   void drawMapLayer(Graphics g, int col0, int row0, int col1, int row1, int direction) {
      this.tilesDrawn = 0;
      if (col0 >= 0 && col1 <= this.mapCols && row0 >= 0 && row1 <= this.mapRows) {
         int step = 0;
         g.setColor(8, 0, 41);
         g.fillRect(col0 * 16 - this.cameraX, row0 * 16 - this.cameraY, (col1 - col0) * 16, (row1 - row0) * 16);

         try {
            for(int row = row0; row < row1; ++row) {
               for(int col = col0; col < col1; ++col) {
                  int drawX = col * 16 - this.cameraX;
                  int drawY = row * 16 - this.cameraY;
                  step = 1;
                  byte cell = this.mapCells[row * this.mapCols + col];
                  step = 10;
                  // For example, cell 3 reads cellAttrs[4], and cell -3 reads the same entry
                  // negated. Tile 7 with tileImageIds[7] = 12 and tileCols 10 takes source cell
                  // 11, at x 16, y 16.
                  int tile = cell >= 0 ? this.cellAttrs[(cell - 1) * 2] : -this.cellAttrs[(this.abs(cell) - 1) * 2];
                  step = 2;
                  if (this.abs(tile) < this.tileImageIds.length & tile != 0) {
                     if (tile > 0) {
                        step = 3;
                        GameLoader.drawRegion(g, (this.tileImageIds[tile] - 1) % this.tileCols * 16, (this.tileImageIds[tile] - 1) / this.tileCols * 16, 16, 16, drawX, drawY, 0, this.tileset);
                        ++this.tilesDrawn;
                     } else {
                        step = 4;
                        GameLoader.drawRegion(g, (this.tileImageIds[this.abs(tile)] - 1) % this.tileCols * 16, (this.tileImageIds[this.abs(tile)] - 1) / this.tileCols * 16, 16, 16, drawX, drawY, 1, this.tileset);
                        ++this.tilesDrawn;
                     }
                  } else if (tile <= -this.tileImageIds.length) {
                     // layered cell: two tiles drawn on top of each other
                     step = 5;
                     // For example, tile -120 with 20 image ids selects layered row 7.
                     int layered = 127 - this.abs(tile);
                     int[] parts = new int[]{this.layeredTiles[layered][1], this.layeredTiles[layered][2]};

                     for(int i = 0; i < 2; ++i) {
                        if (parts[i] > 0) {
                           GameLoader.drawRegion(g, (this.tileImageIds[parts[i]] - 1) % this.tileCols * 16, (this.tileImageIds[parts[i]] - 1) / this.tileCols * 16, 16, 16, drawX, drawY, 0, this.tileset);
                           ++this.tilesDrawn;
                        } else if (parts[i] < 0) {
                           GameLoader.drawRegion(g, (this.tileImageIds[this.abs(parts[i])] - 1) % this.tileCols * 16, (this.tileImageIds[this.abs(parts[i])] - 1) / this.tileCols * 16, 16, 16, drawX, drawY, 1, this.tileset);
                           ++this.tilesDrawn;
                        }
                     }
                  }
               }
            }
         } catch (Exception e) {
            System.out.println("fillBuffer_A error " + e + " debug = " + step);
         }

      }
   }

   /**
    * Pixel to tile index, moving negative values one tile further left; for example, -5 gives -1
    * and 20 gives 1.
    */
   int tileStart(int value) {
      return value < 0 ? value / 16 - 1 : value / 16;
   }

   int cellCoord(int value) {
      return value < 0 ? value / 16 - 1 : value / 16;
   }

   int abs(int value) {
      return Math.abs(value);
   }

   /**
    * Visible tile range, with end values rounded up and exclusive. For example, cameraX 100 gives
    * columns 6 to 22, because 340 / 16 is 21 with a remainder.
    */
   void updateView() {
      this.viewCol0 = this.cameraX / 16;
      if (this.viewCol0 < 0) {
         this.viewCol0 = 0;
      }

      this.viewRow0 = this.cameraY / 16;
      if (this.viewRow0 < 0) {
         this.viewRow0 = 0;
      }

      this.viewCol1 = (this.cameraX + 240) / 16;
      if ((this.cameraX + 240) % 16 != 0) {
         ++this.viewCol1;
      }

      if (this.viewCol1 > this.mapCols) {
         this.viewCol1 = this.mapCols;
      }

      this.viewRow1 = (this.cameraY + 320) / 16;
      if ((this.cameraY + 320) % 16 != 0) {
         ++this.viewRow1;
      }

      if (this.viewRow1 > this.mapRows) {
         this.viewRow1 = this.mapRows;
      }

   }

   /**
    * Second attribute of the cell, which markCoveredTiles reads to decide whether a tile is drawn
    * over sprites. It is 0 for cells outside the map, and the sign of the cell is dropped here.
    */
   int tileAt(int col, int row) {
      if (col >= 0 && col < this.mapCols && row >= 0 && row < this.mapRows) {
         byte cell = this.mapCells[row * this.mapCols + col];
         return this.cellAttrs[(this.abs(cell) - 1) * 2 + 1];
      } else {
         return 0;
      }
   }

   /**
    * Applies the player's attack area to every active actor after the player and, on stages 3 and
    * 25, to the active paused guardians. Each hit calls onHit with the player's doubled rank. A
    * mode 2 enemy then switches to mode 10 unless its mode2 is 2 with a non-zero width, which sets
    * shieldHit instead, and a mode 1 enemy gets hitFlag. Returns whether anything was hit, or
    * false once an exception has been printed.
    */
   boolean hitEnemies(int[] area) {
      int step = 0;

      try {
         step = 1;
         this.hitAny = false;
         step = 2;

         for(int i = 1; i < this.actors.length; ++i) {
            if (this.actors[i].active) {
               step = 3;
               if (Sprite.intersects(this.actors[i].getBorder(true), area)) {
                  step = 30;
                  this.hitAny = true;
                  ((BossEnemy)this.actors[i]).onHit(this.player.getDoubledRank());
                  if (this.actors[i].mode == 2) {
                     step = 32;
                     if (((BossEnemy)this.actors[i]).mode2 == 2 && this.actors[i].width != 0) {
                        this.shieldHit = true;
                     } else {
                        this.actors[i].setMode((byte)10);
                     }
                  } else if (this.actors[i].mode == 1) {
                     step = 31;
                     ((BossEnemy)this.actors[i]).hitFlag = true;
                  }

                  this.hitAny = true;
               }
            }
         }

         step = 10;
         if (GameLoader.enemyData != null && (this.lastStage == 3 || this.lastStage == 25)) {
            for(int i = 0; i < this.guardians.length; ++i) {
               if (this.guardians[i].active && this.guardians[i].paused && Sprite.intersects(this.guardians[i].getBorder(true), area)) {
                  step = 11;
                  this.hitAny = true;
                  this.guardians[i].onHit(this.player.getDoubledRank());
                  if (this.guardians[i].mode == 2) {
                     step = 12;
                     this.guardians[i].setMode((byte)10);
                  }

                  this.hitAny = true;
               }
            }
         }

         return this.hitAny;
      } catch (Exception e) {
         System.out.println("attack enemy error  = " + e + " aa = " + step);
         return false;
      }
   }

   /**
    * Damages the player only when the area overlaps, idleTimer is 0 and animSet is not 14;
    * resetStage sets idleTimer to 1.
    */
   void hitPlayer(int[] area, int damage) {
      if (Sprite.intersects(this.player.getBorder(true), area) && (this.player.idleTimer == 0 && this.player.animSet != 14)) {
         this.player.applyDamage(damage);
      }

   }

   /**
    * Shows the loading page and asks the loader to start; updateLoading finishes the switch once
    * progress reaches 10. The purchase flags are cleared for the new stage.
    */
   void startStage(byte target) {
      this.setScreen((byte)6);
      this.loader.startLoading(target);
      this.loadTarget = target;
      this.purchaseDone = false;
      this.purchaseSent = false;
   }

   /**
    * Resets dialog paging, shake and the AI target before a stage change, and sets stageChanged.
    */
   void clearDialog() {
      this.player.resting = true;
      this.shakeXTicks = 0;
      this.shakeYTicks = 0;
      this.targetIndex = -1;
      this.player.ai_type = -1;
      this.dialogActive = false;
      this.pageIndex = 0;
      this.textLength = 0;
      this.pageCount = 0;
      this.stageChanged = true;
   }

   /**
    * Page for gameState 15. Before purchaseDone it shows the offer with a blinking line;
    * afterwards it shows the message for smsSender status 0, 1 or 2.
    */
   void drawBuyMenu(Graphics g) {
      if (!this.purchaseDone) {
         g.setColor(0);
         g.setFont(this.font);
         g.fillRect(0, 0, 240, 320);
         g.setColor(16777215);
         g.drawString("确定", 0, 317, 36);
         g.drawString("返回", 237, 317, 40);

         for(int i = 0; i < GameLoader.smsTexts.length; ++i) {
            if (i != 2) {
               g.drawString(GameLoader.smsTexts[i], 120, 70 + i * 20, 17);
            }
         }

         g.drawString("主角原地复活:", 5, 50, 20);
         int tick;
         if (this.colorTick++ < this.colorCycle.length - 1) {
            tick = this.colorTick;
         } else {
            tick = 0;
            this.colorTick = 0;
         }

         int colorIndex = tick;
         g.setColor(this.blinkColors[this.colorCycle[colorIndex]]);
         g.drawString("拥有3条生命,", 120, 110, 17);
      } else if (this.smsSender.status == 0) {
         g.setColor(0);
         g.fillRect(0, 0, 240, 320);
         g.setColor(16777215);
         g.drawString("发送成功", 120, 160, 17);
         g.drawString("按右软键继续", 120, 190, 17);
      } else if (this.smsSender.status == 1) {
         g.setColor(0);
         g.fillRect(0, 0, 240, 320);
         g.setColor(16777215);
         g.drawString("发送失败", 120, 160, 17);
         g.drawString("按右软键退出", 120, 190, 17);
      } else if (this.smsSender.status == 2) {
         g.setColor(0);
         g.fillRect(0, 0, 240, 320);
         g.setColor(16777215);
         g.drawString("发送中。。。", 120, 160, 17);
      }

   }

   /**
    * Before a send, the left soft key stores the player and sends a request. The right soft key
    * declines: the game is saved, gameState goes to 1 through onGameEvent, and drawFade's help
    * fade starts. After purchaseSent, the right soft key reloads the stored player and restarts
    * lastStage with resumeGame set, setting bossActive false on boss stages.
    */
   void handleBuyKey(int key) {
      if (!this.purchaseSent) {
         switch(key) {
         case 5:
            int step = 0;

            try {
               this.subIndex = 5;
               step = 1;
               this.loader.savePersonInfo(this.player);
               step = 2;
               this.smsSender.send(1);
            } catch (Exception e) {
               System.out.println("ex==========" + e + "debug ==========" + step);
            }
            break;
         case 6:
            this.continueDeclined = true;
            this.loader.saveGameData();
            this.onGameEvent((byte)1);
            this.fadeToHelp = true;
            break;
         default:
            break;
         }
      } else if (key == 6) {
         this.resumeGame = true;
         if (this.lastStage == 3 || this.lastStage == 7 || this.lastStage == 11 || this.lastStage == 17 || this.lastStage == 21 || this.lastStage == 25) {
            this.bossActive = false;
         }

         this.loader.loadPersonInfo(this.player);
         this.nextStage = this.lastStage;
         this.startStage((byte)2);
         this.frameCounter = 0;
         this.purchaseDone = false;
      }

      this.keyReleased(0);
   }

   /**
    * Returns the first actor after the player whose outer border (getBorder(false)) meets area,
    * whether active or not, or null if none does.
    */
   BossEnemy findEnemyHit(int[] area) {
      if (this.actors.length > 1) {
         for(int i = 1; i < this.actors.length; ++i) {
            if (Sprite.intersects(area, this.actors[i].getBorder(false))) {
               return (BossEnemy)this.actors[i];
            }
         }

         return null;
      } else {
         return null;
      }
   }

   /**
    * Each exit row holds a rectangle in columns 0 to 3, the target stage in column 4 and the spawn
    * row in column 5. The first exit the area meets sets nextStage and spawnIndex, which
    * checkStageEnd acts on at the end of the same tick.
    */
   void checkStageLink(int[] area) {
      for(int i = 0; i < GameLoader.exitAreas.length; ++i) {
         int[] exitRect = new int[4];

         for(int j = 0; j < 4; ++j) {
            exitRect[j] = GameLoader.exitAreas[i][j];
         }

         if (Sprite.intersects(area, exitRect)) {
            this.nextStage = (byte)GameLoader.exitAreas[i][4];
            this.spawnIndex = (byte)GameLoader.exitAreas[i][5];
            return;
         }
      }

   }

   /**
    * Only stages 18 and 20 have zones: stage 18 tests every hitAreas row except the last three,
    * and stage 20 tests the rows from 8 on. Any other stage returns false.
    */
   boolean checkSpawnZone(int[] area) {
      if (this.lastStage == 18) {
         for(int i = 0; i < this.loader.hitAreas.length - 3; ++i) {
            int[] zone = new int[4];

            for(int j = 0; j < 4; ++j) {
               zone[j] = this.loader.hitAreas[i][j];
            }

            if (Sprite.intersects(area, zone)) {
               return true;
            }
         }

         return false;
      } else if (this.lastStage == 20) {
         for(int i = 8; i < this.loader.hitAreas.length; ++i) {
            int[] zone = new int[4];

            for(int j = 0; j < 4; ++j) {
               zone[j] = this.loader.hitAreas[i][j];
            }

            if (Sprite.intersects(area, zone)) {
               return true;
            }
         }

         return false;
      } else {
         return false;
      }
   }

   /**
    * Enters state with curtain at 80 and already returning; drawCameraCurtain then narrows it, in
    * gameState 8 or 9 only.
    */
   void startCameraReturn(byte state) {
      this.gameState = state;
      this.cameraReturning = true;
      this.curtain = 80;
   }

   /**
    * Tests every trap, enabled or not, and returns true on the first overlap.
    */
   boolean hitTrap(int[] area) {
      if (this.traps != null) {
         for(int i = 0; i < this.traps.length; ++i) {
            if (Sprite.intersects(area, this.traps[i].getBounds())) {
               return true;
            }
         }

         return false;
      } else {
         return false;
      }
   }

   /**
    * Returns the first enabled entry whose bounds meet area, or null.
    */
   Sprite findHitObject(int[] area, Sprite[] objects) {
      if (objects != null) {
         for(int i = 0; i < objects.length; ++i) {
            if (objects[i].enabled && Sprite.intersects(area, objects[i].getBounds())) {
               return objects[i];
            }
         }

         return null;
      } else {
         return null;
      }
   }

   /**
    * Returns the first enabled platform that meets area while the area's top lies above the
    * platform's top, or null.
    */
   MovingSprite findHitWall(int[] area) {
      if (this.platforms != null) {
         for(int i = 0; i < this.platforms.length; ++i) {
            int[] bounds = this.platforms[i].getBounds();
            if (this.platforms[i].enabled && Sprite.intersects(bounds, area) && area[1] < bounds[1]) {
               return this.platforms[i];
            }
         }

         return null;
      } else {
         return null;
      }
   }

   /**
    * Returns the first monster that meets area but not excluded; monsters must not be null.
    */
   Trigger findHitMonster(int[] area, int[] excluded) {
      for(int i = 0; i < this.monsters.length; ++i) {
         if (Sprite.intersects(this.monsters[i].getBounds(), area) && !Sprite.intersects(this.monsters[i].getBounds(), excluded)) {
            return this.monsters[i];
         }
      }

      return null;
   }

   /**
    * Type -1 means no particle, and when all five particles are busy the request is dropped.
    */
   void spawnParticle(int x, int y, byte type) {
      if (type != -1) {
         LockTrigger particle = (LockTrigger)this.findIdleActor(this.particles);
         if (particle != null) {
            particle.activate(x, y, type);
         }
      }

   }

   /**
    * Group 0 flips a trap's toggled, group 1 a platform's finished, and group 2 a moving
    * platform's moveDirection between 0 and 1.
    */
   void toggleObject(int group, int index) {
      switch(group) {
      case 0:
         this.traps[index].toggled = !this.traps[index].toggled;
         break;
      case 1:
         this.platforms[index].finished = !this.platforms[index].finished;
         break;
      case 2:
         MovingSprite platform = this.movingPlatforms[index];
         platform.moveDirection = platform.moveDirection == 0 ? (byte)1 : (byte)0;
         break;
      default:
         break;
      }

   }

   /**
    * Sets cameraLead to 240 - cameraLead, so 140 becomes 100. Since the two facings place the
    * player at lead and at 240 - lead, this keeps the player's screen x when the facing flag
    * flips.
    */
   void mirrorSlide() {
      this.cameraLead = (short)(240 - this.cameraLead);
   }

   /**
    * Records the start point and direction for stepMove.
    */
   private void startMoveTo(int targetX, int targetY, int speed) {
      this.moveStartX = this.cameraX;
      this.moveStartY = this.cameraY;
      this.moveTargetX = targetX;
      this.moveTargetY = targetY;
      this.moveAngle = GameLoader.angleIndex(targetX - this.cameraX, targetY - this.cameraY);
      this.moveSpeed = speed;
   }

   /**
    * Moves the camera moveDistance along the stored direction from its start: x uses
    * cosTable[moveAngle] and y the entry 10 steps later in the 40-step table, both divided by 64
    * through >> 6. Returns 3 when the camera is already there, 1 when this step arrived (the
    * camera is snapped to the target), and 2 while still moving.
    */
   private int stepMove() {
      if (this.reachedTarget(this.cameraX, this.cameraY)) {
         return 3;
      } else {
         this.moveDistance += this.moveSpeed;
         int offsetXValue = this.moveDistance * GameLoader.cosTable[this.moveAngle] >> 6;
         int offsetYValue = this.moveDistance * GameLoader.cosTable[(this.moveAngle + 10) % 40] >> 6;
         this.cameraX = this.moveStartX + offsetXValue;
         this.cameraY = this.moveStartY + offsetYValue;
         if (this.reachedTarget(this.cameraX, this.cameraY)) {
            this.cameraX = this.moveTargetX;
            this.cameraY = this.moveTargetY;
            return 1;
         } else {
            return 2;
         }
      }
   }

   /**
    * Tests arrival on x, or on y for a purely vertical move, in the direction of travel, so
    * overshooting also counts as arrival.
    */
   private boolean reachedTarget(int px, int py) {
      if (this.moveStartX != this.moveTargetX) {
         return this.moveStartX > this.moveTargetX ? px <= this.moveTargetX : px >= this.moveTargetX;
      } else {
         return this.moveStartY > this.moveTargetY ? py <= this.moveTargetY : py >= this.moveTargetY;
      }
   }

   /**
    * For each row of the current stage, copies the row into currentHint and tests its rectangle
    * against area. The first overlap returns true and leaves that hint for drawHintText.
    */
   boolean checkHintArea(int[] area) {
      for(int i = 0; i < this.hintAreas.length; ++i) {
         if (this.lastStage == this.hintAreas[i][5]) {
            this.currentHint[0] = this.hintAreas[i][0];
            this.currentHint[1] = this.hintAreas[i][1];
            this.currentHint[2] = this.hintAreas[i][2];
            this.currentHint[3] = this.hintAreas[i][3];
            this.currentHint[4] = this.hintAreas[i][4];
            if (Sprite.intersects(area, this.currentHint)) {
               return true;
            }
         }
      }

      return false;
   }

   /**
    * Draws currentHint's text centred, 2 px above the hint's y, in a blinking color, but only on
    * frames where hintVisible was set and while hints are enabled. Hint 0 is drawn 20 px higher
    * and adds hintTexts[7] below it. hintVisible is cleared on every call, so a caller must set it
    * again each frame to keep the hint on screen.
    */
   public void drawHintText(Graphics g) {
      int tick;
      if (this.colorTick++ < this.colorCycle.length - 1) {
         tick = this.colorTick;
      } else {
         tick = 0;
         this.colorTick = 0;
      }

      if (this.hintVisible) {
         ++this.hintTicks;
         if (this.hintTicks == 0 && this.hintTicks % 2 == 0) {
            ++this.hintCycles;
         }

         if (this.hintEnabled) {
            if (this.hintCycles <= 10) {
               if (this.currentHint[4] != 0) {
                  g.setClip(0, 0, 240, 320);
                  g.setColor(this.blinkColors[this.colorCycle[tick]]);
                  g.drawString(this.hintTexts[this.currentHint[4]], this.getWidth() / 2, this.currentHint[1] - this.cameraY - 2, 17);
               } else {
                  g.setClip(0, 0, 240, 320);
                  g.setColor(this.blinkColors[this.colorCycle[tick]]);
                  g.drawString(this.hintTexts[this.currentHint[4]], this.getWidth() / 2, this.currentHint[1] - this.cameraY - 2 - 20, 17);
                  g.drawString(this.hintTexts[7], this.getWidth() / 2, this.currentHint[1] - this.cameraY - 2 + 20 - 20, 17);
               }
            } else {
               this.hintTicks = 0;
               this.hintEnabled = false;
            }
         }

         this.hintVisible = false;
      }

   }

   /**
    * Restarts a boss stage: health is refilled, bossActive is set, and the per-stage event is
    * queued for consumeEvent (stage 3 gives 3, 7 gives 5, 11 gives 7, 17 gives 12, 21 gives 11 and
    * 25 gives 1). On stages 3 and 25 the active paused guardians are deactivated; on the others
    * the player rebuilds its sprites.
    */
   void applyStageEvent() {
      this.bossActive = true;
      this.player.originX = this.player.maxHealth;
      switch(this.lastStage) {
      case 3:
         for(int i = 0; i < this.guardians.length; ++i) {
            if (this.guardians[i].paused && this.guardians[i].active) {
               this.guardians[i].active = false;
            }
         }

         this.pendingEvent = 3;
         break;
      case 7:
         this.player.createSprites(0, -1, -1);
         this.pendingEvent = 5;
         break;
      case 11:
         this.player.stageFlag = false;
         this.player.createSprites(0, -1, -1);
         this.pendingEvent = 7;
         break;
      case 17:
         this.player.createSprites(0, -1, -1);
         this.pendingEvent = 12;
         break;
      case 21:
         this.player.createSprites(0, -1, -1);
         this.pendingEvent = 11;
         break;
      case 25:
         for(int i = 0; i < this.guardians.length; ++i) {
            if (this.guardians[i].paused && this.guardians[i].active) {
               this.guardians[i].active = false;
            }
         }

         this.pendingEvent = 1;
         break;
      default:
         break;
      }

   }

   /**
    * While dropActive, a falling piece on stage 5 or 12 moves 2 px per frame from y 41. Once it
    * first passes 174 the offset is set back to 133, so from then on it is drawn at y 176 each
    * frame.
    */
   void drawDrop(Graphics g) {
      if (this.dropActive) {
         this.dropOffset += 2;
         switch(this.lastStage) {
         case 5:
            int dropX = 240;
            int dropY = 41 + this.dropOffset;
            g.drawRegion(this.spriteImages[6], 61, 0, 17, 15, 0, dropX - this.cameraX, dropY - this.cameraY, 20);
            if (41 + this.dropOffset > 174) {
               this.dropOffset = 133;
            }
            break;
         case 12:
            int fallX = 151;
            int fallY = 41 + this.dropOffset;
            g.drawRegion(this.spriteImages[6], 42, 0, 19, 15, 0, fallX - this.cameraX, fallY - this.cameraY, 20);
            if (41 + this.dropOffset > 174) {
               this.dropOffset = 133;
            }
            break;
         default:
            break;
         }

      }
   }

   /**
    * The game loop runs input, then update, then a repaint that serviceRepaints waits for, so each
    * frame is drawn before the next update. A frame that overruns still sleeps 2 ms. When quit is
    * set the app is destroyed; an exception ends the loop and is printed, without destroying the
    * app.
    */
   public void run() {
      try {
         while(!this.quit) {
            long startTime = System.currentTimeMillis();
            this.updateInput();
            this.updateState();
            this.repaint();
            this.serviceRepaints();
            long elapsed = System.currentTimeMillis() - startTime;
            // aim for one frame every 50 ms
            if (elapsed < 50L) {
               Thread.yield();
               Thread.sleep(50L - elapsed);
               continue;
            }

            Thread.sleep(2L);
         }

         Start.instance.destroyApp(true);
      } catch (Exception e) {
         System.err.println("run error:" + e);
      }

   }
}
