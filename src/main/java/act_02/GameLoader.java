/*
 * Loads game resources into fields shared with GameCanvas, parses packed binary tables, and keeps
 * save data in record stores. Images come from /res files whose PNG signature is missing and whose
 * header bytes are masked; loadImageFromRes restores both before decoding. The table loaders read
 * a whole file into the shared dataBuffer and then walk it with readOffset through the readX
 * helpers, so one load must finish before the next one starts. A stage load runs on its own
 * thread: startLoading sets loadMode and starts run, which calls clearCache, loadLevelImages,
 * loadMapData and loadObjectData for canvas.nextStage and then sets loaded. Angle, distance,
 * random and sprite-drawing helpers sit alongside.
 */
package act_02;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * run executes on a background thread started by startLoading, so code that reads the loaded
 * tables should wait for loaded to become true.
 */
public class GameLoader implements Runnable {
   static Player musicPlayer;
   static int selectedIndex = -1;
   /**
    * Set by the constructor; static members such as loadGameData and loadImageFromRes's callers
    * dereference canvas, so a GameLoader must be built before they run.
    */
   static GameCanvas canvas = null;
   static GameLoader instance = null;
   /**
    * run clears this before it starts work and sets it only after the switch completes, so it
    * stays false if any step throws.
    */
   static boolean loaded = false;
   /**
    * Only mode 2 does any work in run; every other value sets loaded straight away.
    */
   static int loadMode = -1;
   static String[] textLines;
   /**
    * This field through mapDecor holds per-stage tables that loadObjectData replaces for each
    * stage; a table is null when the stage has no entry in that section.
    */
   static short[][] enemyData;
   static int[] spawnPoints;
   static short[][] creatureData;
   static short[][][] suitPatterns;
   static short[][] propData;
   static short[][] itemData;
   static short[][] decorData;
   static short[][] switchData;
   static short[][] trapData;
   static short[][] hazardData;
   static short[][] spikeData;
   static short[][] platformData;
   static short[][] movingPlatformData;
   static short[][] mapItem;
   static short[][] npcData;
   static short[][] exitAreas;
   static int[] mapFlags;
   static short[][] mapDecor;
   /**
    * Filled from the one section of /res/SpData that all stages share, read without a stage index.
    */
   short[][][] finalBossDemo;
   /**
    * This field through drawPaletteC is filled by loadDrawData from /res/DrawData in the same
    * order as the file's offset table.
    */
   static short[][][] drawLayer1;
   static short[][][] drawLayer2;
   static short[][][] drawLayer3;
   static short[][][] drawLayer4;
   static byte[][][] drawIndexA;
   static short[][] spriteBoxSizes;
   static byte[][] spriteBoxOffsets;
   static byte[][] drawMaskB;
   static byte[][][] drawMaskC;
   static byte[][][] drawMaskD;
   static byte[][] actorBoxOffsets;
   static byte[][] actorBoxSizes;
   static byte[][][] drawPaletteC;
   /**
    * This field through actionMap is filled by loadOtherData.
    */
   static byte[][] cameraEvents;
   static short[][] otherShortsA;
   static short[][] bossTable;
   static byte[][] actionMap;
   /**
    * This field through stringSection3 is filled by loadStringData from the blocks at
    * stringOffsets.
    */
   static String[] uiTexts;
   static String[] aboutLines;
   static String[] stringSection2;
   static String[] stringSection3;
   static String[] spareStrings;
   /**
    * This field through menuSection3 is filled by loadMenuData.
    */
   static short[][] menuSection0;
   static short[][] menuSection1;
   static short[][] menuSection2;
   static short[][] menuSection3;
   /**
    * This field through personSection10 is filled by loadPersonData from the 11 sections of
    * /res/PersonData.
    */
   static short[][][] bossDemo;
   static int[][] personSection1;
   static short[][][] personSprites;
   static short[][][][] enemyDemo;
   static short[][][][] personSection4;
   static short[][] dropTable;
   static short[][] personStatsC;
   static byte[][] personSection7;
   static short[][] personSection8;
   static byte[][] personSection9;
   static short[][] personSection10;
   static byte[] spareBytes;
   static byte[] extraBytes;
   static byte[] reserveBytes;
   static byte[] backupBytes;
   /**
    * saveGameData writes these 36 bytes first and the stage byte after them, so the "data" record
    * is 37 bytes long and loadGameData reads it back in the same order.
    */
   static byte[] saveFlags = new byte[36];
   /**
    * Per instance, so only the first loadLevelImages call on this loader creates the offscreen
    * buffers and the HUD images.
    */
   boolean firstLoad = true;
   static Random random = new Random();
   /**
    * Parallel to targetPalette: convertImageColors swaps palette entry colour sourcePalette[i] for
    * targetPalette[i], each value packed as red, green and blue bytes. Used only for the tileset
    * of stages 22 and up.
    */
   static final int[] sourcePalette = new int[]{8077890, 9720402, 10246746, 8669770, 11365219, 7551289, 6500657, 13012100, 7555666, 7029322, 7553593, 7026993, 7557755, 6659286, 9202580, 6505059, 5912922, 5386578, 3744057, 4335938, 1579041, 2695465, 5388634, 8084108, 5915235, 4862290, 4337994, 3217457, 3746114, 1576993, 2693161, 14604015, 10253196, 13018574, 12424373, 8673899, 7555674, 6505042, 4335921, 5386553, 3219753, 10242659, 8071490, 8669720, 10840889, 8678284, 4860234, 7033459, 3217449, 9200474, 15711669, 11371643, 7029305, 4331528, 5384481};
   static final int[] targetPalette = new int[]{4356987, 5411988, 5938332, 4883588, 6530477, 3765107, 3236707, 8699590, 4879211, 4352867, 3762803, 3236715, 5929810, 12441244, 7574635, 4350786, 3758649, 3232305, 2177313, 2703913, 2171160, 2173217, 4282937, 7048282, 4940610, 3756593, 3754545, 1585432, 3293737, 1646864, 1583384, 15200214, 7576707, 11390629, 9747868, 5932147, 4879203, 4350803, 2703930, 3232330, 2175273, 4889731, 2718562, 1593988, 3765157, 7572587, 2705961, 5927762, 1585440, 5931916, 11921391, 8103085, 3760747, 537154, 2181714};
   static byte[] slotMarks = new byte[]{-1, -1, -1, -1, -1, -1, -1, -1, -1};
   static byte[] slotCounts = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0};
   /**
    * Cosine in 40 steps over a full turn, scaled by 64: index 0 is 64, index 10 is 0, index 20 is
    * -64 and index 30 is 0. Since 64 squared is 4096, angleIndex compares squared entries with a
    * ratio scaled by 4096.
    */
   static final byte[] cosTable = new byte[]{64, 63, 61, 57, 52, 45, 37, 29, 20, 10, 0, -10, -20, -29, -37, -45, -52, -57, -61, -63, -64, -63, -61, -57, -52, -45, -37, -29, -20, -10, 0, 10, 20, 29, 37, 45, 52, 57, 61, 63};
   static final String[] bonusTexts = new String[]{"血值+1", "血值+1", "血值+1"};
   static String[] smsTexts = new String[]{"点击“确定”，短信", "点播看游戏秘籍，", "", "信息费1元/条,", "(共1条,合计1元)", "不含通讯费。", "客服:010-00000000"};
   static String[][] storyTexts = new String[][]{{"邪恶的巫师抢走了宫", "殿中的上古水晶，企", "图利用水晶的力量统", "治世界，年轻的骑士", "闻讯飞快赶到宫殿……"}, {"巫师用时空传送术将", "骑士传送到了现代的", "一个化学工厂，那里", "的一切对于骑士来说", "都是那么的陌生……"}, {"打败了霜巨人，骑士", "进入了出现的传送阵，", "这次他的冒险舞台被", "安排到一个火箭发射", "基地，可怜的家伙……"}, {"可怜的骑士又转战到", "了阴森的鬼屋，但是", "他认为总有一天他会", "回到城堡，真是个执", "着的家伙。"}, {"在这个错乱的时空中", "能够拯救他的只有他", "自己既然不想留在这", "里，就得一次次的进", "入那未知的传送阵……"}, {"终于回到了怀念的城", "堡，但是这里的一切", "都预示着一场可怕的", "灾难即将降临，可恶", "的巫师一定还在这里！"}};
   static final String[] pauseMenuItems = new String[]{"游戏秘籍", "继续游戏", "游戏帮助", "返回菜单"};
   static final byte STATE_0 = 0;
   static final byte STATE_1 = 1;
   static final byte STATE_2 = 2;
   static final byte STATE_3 = 3;
   static final byte STATE_4 = 4;
   static final byte STATE_5 = 5;
   static final byte STATE_6 = 6;
   static final byte STATE_7 = 7;
   static final byte STATE_8 = 8;
   static final byte STATE_9 = 9;
   static final byte STATE_10 = 10;
   /**
    * One entry per stage, 26 in all, matching the rows of stageInfo; null where a stage has none,
    * and rows differ in length.
    */
   static final short[][][] stageObjects = new short[][][]{{{800, 160, 3, 0}, {848, 160, 4, 0}, {896, 160, 5, 0}}, {{143, 189, 10, 5}, {110, 189, 10, 5}}, {{830, 257, 3, 0}, {896, 257, 4, 0}, {864, 149, 0, 1}}, null, {{320, 175, 6, 3}, {1200, 80, 18, 10, 48}}, {{545, 91, 7, 3}}, {{529, 96, 7, 3}, {999, 304, 8, 3}}, null, {{902, 153, 9, 4, 16, 16, 1, 2, 833, 974}, {950, 253, 9, 4, 16, 16, 0, 3, 833, 974}, {852, 206, 9, 4, 16, 16, 1, 4, 833, 974}, {272, 192, 11, 6, 18, 110}, {398, 225, 14, 6, 18, 96}, {526, 256, 15, 6, 18, 78}}, {{650, 61, 9, 4, 16, 16, 1, 5, 608, 704}, {707, 270, 9, 4, 16, 16, 0, 6, 608, 848}, {334, 272, 12, 6, 18, 225}, {416, 272, 12, 6, 18, 225}, {495, 272, 12, 6, 18, 225}, {992, 352, 16, 7, 7}, {1104, 352, 16, 7, 6}, {1216, 352, 16, 7, 8}}, {{852, 222, 21, 10, 128}, {946, 222, 21, 10, 128}, {1040, 222, 21, 10, 128}, {1135, 222, 21, 10, 128}}, null, {{840, 192, 3, 0}, {950, 160, 4, 0}, {376, 299, 1, 1}, {444, 299, 1, 1}}, {{278, 304, 3, 0}, {191, 688, 3, 0}, {224, 688, 4, 0}, {285, 688, 4, 0}, {103, 304, 0, 1}, {196, 928, 0, 1}}, {{248, 122, 2, 1}, {433, 140, 2, 1}, {1086, 272, 4, 0}, {1152, 272, 4, 0}, {1216, 272, 3, 0}}, {{112, 112, 4, 0}, {112, 752, 4, 0}, {176, 752, 3, 0}, {43, 368, 20, 9}, {33, 512, 20, 9}, {217, 320, 19, 9}, {219, 465, 19, 9}}, {{986, 113, 0, 1}, {1060, 259, 0, 1}, {1142, 308, 2, 1}, {770, 304, 4, 0}, {832, 304, 3, 0}, {896, 304, 3, 0}}, null, null, {{648, 114, 0, 1}}, {{400, 227, 0, 1}, {481, 227, 0, 1}, {570, 227, 0, 1}}, null, {{800, 160, 3, 0}, {848, 160, 4, 0}, {896, 160, 5, 0}}, {{143, 189, 10, 5}, {110, 189, 10, 5}}, {{830, 257, 3, 0}, {896, 257, 4, 0}, {864, 149, 0, 1}}, null};
   static final byte BLOCK_SIZE = 16;
   static final byte BLOCK_OFFSET = 15;
   /**
    * Only stages 0, 4, 8, 12, 18 and 22 have a start point; these are the stages that saveGameData
    * rounds lastStage down to. The entry for stage 25 is null, not empty.
    */
   static final short[][][] stageStartPoints = new short[][][]{{{96, 304, 15}}, new short[0][], new short[0][], new short[0][], {{80, 272, 15}}, new short[0][], new short[0][], new short[0][], {{96, 208, 15}}, new short[0][], new short[0][], new short[0][], {{96, 304, 15}}, new short[0][], new short[0][], new short[0][], new short[0][], new short[0][], {{80, 304, 15}}, new short[0][], new short[0][], new short[0][], {{96, 304, 15}}, new short[0][], new short[0][], null};
   static final byte[] groupSizes = new byte[]{7, 7, 1, 2, 2, 8, 5};
   static final byte[] chapterMarks = new byte[]{4, 0, 11, 1, 20, 2, 27, 3, 37, 4};
   static final byte[][] stageGroups = new byte[][]{{1, 2, 3, 5, 6, 8, 9, 11, 14, 15, 19, 21}, {6, 13, 21}, {18, 21}};
   /**
    * Each row begins with its own stage index. loadMapData reads column 0 as the map file number,
    * and loadLevelImages reads column 1 as the tileset image number for stages below 22.
    */
   static final byte[][] stageInfo = new byte[][]{{0, 0, 22, 90}, {1, 0, 60, 15}, {2, 0, 20, 92}, {3, 0, 20, 15}, {4, 1, 21, 84}, {5, 1, 21, 80}, {6, 1, 21, 88}, {7, 1, 20, 18}, {8, 2, 21, 90}, {9, 2, 20, 85}, {10, 2, 20, 80}, {11, 2, 20, 16}, {12, 3, 21, 80}, {13, 3, 76, 22}, {14, 3, 21, 80}, {15, 3, 62, 16}, {16, 3, 21, 80}, {17, 3, 20, 21}, {18, 4, 21, 80}, {19, 4, 21, 80}, {20, 4, 21, 80}, {21, 4, 20, 21}, {22, 0, 22, 90}, {23, 0, 60, 15}, {24, 0, 20, 92}, {25, 0, 20, 15}};
   static final byte[][] specialStages = new byte[][]{{15, 0, 8, 4}, {5, 1, 9, 5}, {20, 2, 10, 6}, {4, 3, 11, 7}};
   static final byte[][] chapterStages = new byte[][]{{0, 3, 12, 17, 9}, {1, 4, 6, 13, 18, 10}, {1, 4, 7, 14, 19, 11}, {2, 5, 8, 15, 20}, {2, 5, 8, 16, 21}};
   static final byte[][] frameGroups = new byte[][]{{0, 1, 2, 3}, {4, 5, 6, 7}, {8, 9, 10, 11, 12, 13}, {14, 15}, {16, 15}, {17, 18, 19}, {39, 40, 41, 42, 43}};
   static final short[][][] stageItems = new short[][][]{null, {{1, 80, 175, 1, 0, 1}, {1, 200, 175, 25, 0, 1}, {1, 150, 175, 30, 0, 1}}, {{2, 350, 175, 5, 0, 1}, {2, 400, 175, 1, 0, 1}}, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null};
   short[][] hitAreas = new short[][]{{325, 243, 23, 14, 19}, {388, 242, 23, 14, 19}, {452, 242, 9, 14, 19}, {419, 272, 23, 14, 19}, {356, 271, 23, 14, 19}, {1031, 99, 23, 12, 19}, {1094, 99, 23, 14, 19}, {1061, 127, 23, 15, 19}, {852, 146, 24, 14, 21}, {916, 146, 24, 14, 21}, {884, 176, 24, 13, 21}};
   /**
    * The first value of each row is an act image index; the first values are 1, 2, 5, 6, 7 and 8,
    * so only those images are loaded through this table.
    */
   static byte[][] actImageStages = new byte[][]{{1, 1, 2, 3, 4, 5, 6, 9, 11, 14, 15, 19, 24}, {2, 6, 7, 9, 10, 11, 13, 17, 20, 21, 24, 25, 26}, {5, 1, 2, 10, 13, 15, 17, 20, 24, 26}, {6, 3, 5, 7, 9, 11, 14, 15, 19, 20, 21, 23, 25}, {7, 3, 10, 13, 15, 17, 19, 21, 23, 24, 25}, {8, 6, 13, 14, 15, 23, 24, 25}};
   /**
    * Number of records found in the "data" store by the last loadGameData call.
    */
   static int recordCount;
   /**
    * Number of records the "data" store held before the last saveGameData call wrote to it.
    */
   static int savedRecordCount;
   /**
    * Advanced by loadGameData as it works and printed when it fails, to show how far the read got.
    */
   static int loadDebugStep = 0;
   static int spareCounter = 0;
   /**
    * loadImageFromRes writes these 8 bytes over the front of each image buffer, because the
    * resource files leave them out.
    */
   static byte[] pngSignature = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10};
   /**
    * Shared by loadImageFromRes and by every table reader. After an image load it still holds that
    * image's bytes, which loadColoredImage depends on. The table loaders fill it and set it back
    * to null when they finish.
    */
   static byte[] dataBuffer = null;
   /**
    * Cursor into dataBuffer; each readX helper reads from here and moves it past the bytes it
    * consumed.
    */
   int readOffset;
   static String[] helpTexts = new String[]{"帮助信息", "", "游戏心得：", "1、尽量收集场景中漂", "浮的红色五角星，每当", "收集50个红色五角星", "会提高一格生命上限。", "2、金黄色五角星会增", "加一次游戏机会，但是", "一般都隐藏在不显眼", "的地方，需要玩家仔", "细寻找。", "", "操作说明：", "向左跑：", "方向键左/数字键4", "向右跑：", "方向键右/数字键6", "跳  跃：", "方向键上/数字键2", "下  蹲：", "方向键下/数字键8", "攻  击：数字键5", "回旋镖：*键", "陨石术：#键", "(使用魔法会消耗", "一定魔法值，魔", "法值会自动恢复)", "", "关于信息", "", "星辰工作室 绝对精品", "www.game.example", "手机访问:", "http://game.example", "将有更多精彩！", "全国客服热线:", "010-00000000/", "00000001", "客户支持邮箱:", "support@game.example", "内容提供：月光工作室"};
   /**
    * Byte offsets into /res/StringData where each of the four string blocks begins;
    * readStringArray skips to them.
    */
   static final int[] stringOffsets = new int[]{0, 746, 1536, 2060};

   /**
    * Registers this object as the shared instance that startLoading hands to the new thread.
    */
   GameLoader() {
      canvas = GameCanvas.getInstance();
      instance = this;
   }

   static GameLoader getInstance() {
      return instance;
   }

   /**
    * Returns at once. The work happens in run on a new thread, and completion shows only through
    * loaded.
    */
   void startLoading(int mode) {
      loadMode = mode;
      new Thread(instance).start();
   }

   public void run() {
      // Records the last step reached so the error message shows where a load failed.
      int debugStep = 0;

      try {
         loaded = false;
         switch(loadMode) {
         case 1:
         case 3:
         case 4:
         case 5:
         case 6:
         default:
            break;
         case 2:
            debugStep = 1;
            // Images from the previous stage are dropped before the new ones load, so both sets
            // are never held at the same time.
            this.clearCache();
            debugStep = 2;
            this.loadLevelImages(canvas.nextStage);
            // Map files are selected through stageInfo, so nextStage must be a valid stageInfo
            // row.
            this.loadMapData(canvas.nextStage);
            debugStep = 4;
            // Passes the stage as the section index, so each table holds that stage's entry of its
            // section.
            this.loadObjectData(canvas.nextStage);
         }

         loaded = true;
      } catch (Exception ex) {
         System.out.println("loading error ex = " + ex + " debug = " + debugStep);
      }

   }

   /**
    * Keeps splash slots 0, 4 and 8 and sprite slot 5, nulls all other slots and the tileset, and
    * then asks for a garbage collection so the next stage's images have memory.
    */
   void clearCache() {
      int index;
      for(index = 0; index < canvas.splashImages.length; ++index) {
         if (index != 0 && index != 4 && index != 8) {
            canvas.splashImages[index] = null;
         }
      }

      for(index = 0; index < canvas.spriteImages.length; ++index) {
         if (index != 5) {
            canvas.spriteImages[index] = null;
         }
      }

      canvas.tileset = null;
      System.gc();
   }

   /**
    * Reloads HUD image 2 and the loading screen image; loadLevelImages also reads the same sta2
    * file on its first call.
    */
   void loadStatusImages() {
      canvas.hudImages[2] = loadImageFromRes("/res/sta2.png");
      canvas.loadingImage = loadImageFromRes("/res/Loading.png");
   }

   /**
    * File names are the slot numbers, 0 up to shopImages.length minus 1, so the array's length
    * sets how many files are read.
    */
   void loadSendImages() {
      for(int index = 0; index < canvas.shopImages.length; ++index) {
         canvas.shopImages[index] = loadImageFromRes("/res/send/" + index + ".png");
      }

   }

   void loadLevelImages(int stage) {
      int index;
      // First call only: creates two 240 by 320 offscreen images. backGraphics draws into
      // bufferImage and bufferGraphics draws into backImage.
      if (this.firstLoad) {
         canvas.bufferImage = Image.createImage(240, 320);
         canvas.backGraphics = canvas.bufferImage.getGraphics();
         canvas.backImage = Image.createImage(240, 320);
         canvas.bufferGraphics = canvas.backImage.getGraphics();
         canvas.splashImages[0] = loadImageFromRes("/res/act/0.png");
         canvas.splashImages[4] = loadImageFromRes("/res/act/4.png");
         canvas.splashImages[10] = loadImageFromRes("/res/act/10.png");
         this.firstLoad = false;

         for(index = 0; index < canvas.hudImages.length; ++index) {
            canvas.hudImages[index] = loadImageFromRes("/res/sta" + index + ".png");
         }

         canvas.extraImage = loadImageFromRes("/res/goods.png");
      }

      // Stages 3 and 25 add act image 9 and the key image; stages 7 and 21 reload act image 10;
      // stage 11 loads act image 3 and stage 17 loads act image 11. Other stages load nothing
      // here.
      if (stage != 3 && stage != 25) {
         if (stage != 7 && stage != 21) {
            if (stage == 11) {
               canvas.splashImages[3] = loadImageFromRes("/res/act/3.png");
            } else if (stage == 17) {
               canvas.splashImages[11] = loadImageFromRes("/res/act/11.png");
            }
         } else {
            canvas.splashImages[10] = loadImageFromRes("/res/act/10.png");
         }
      } else {
         canvas.splashImages[9] = loadImageFromRes("/res/act/9.png");
         canvas.numberImage = loadImageFromRes("/res/key.png");
      }

      // each row lists an act image index followed by the stages (1-based) that need it
      imageLoop:
      for(index = 1; index < canvas.splashImages.length - 3; ++index) {
         // Images 3 and 4 are loaded elsewhere in this method, and the last three slots of
         // splashImages are never reached by this loop. Example: stage 0, listed as 1, loads act
         // images 1 and 5.
         if (index != 3 && index != 4) {
            int row = 0;

            while(true) {
               if (row >= actImageStages.length) {
                  // When every row has been checked, the outer loop moves on to the next image
                  // index.
                  continue imageLoop;
               }

               if (actImageStages[row][0] == index) {
                  for(int col = 1; col < actImageStages[row].length; ++col) {
                     if (stage + 1 == actImageStages[row][col]) {
                        // The scan does not stop at a match and goes on through the rest of the
                        // rows; a slot whose image is not listed for this stage keeps whatever it
                        // already held.
                        canvas.splashImages[index] = loadImageFromRes("/res/act/" + index + ".png");
                     }
                  }
               }

               ++row;
            }
         }
      }

      // Stages 22 to 25 reuse tileset 0 with its palette remapped. Other stages take the number
      // from stageInfo: stage 13 has 3 in column 1 and so loads /res/3.png.
      if (stage >= 22) {
         canvas.tileset = loadColoredImage("/res/0.png", sourcePalette, targetPalette, false);
      } else {
         canvas.tileset = loadImageFromRes("/res/" + stageInfo[stage][1] + ".png");
      }

      // Every sprite slot is reloaded for each stage, including slot 5, which clearCache kept.
      for(index = 0; index < canvas.spriteImages.length; ++index) {
         canvas.spriteImages[index] = loadImageFromRes("/res/t" + index + ".png");
      }

      canvas.arrowImage = loadImageFromRes("/res/tip.png");
   }

   /**
    * Reads four blocks from the stage's map file, each one an int length followed by that many
    * bytes: cells, tile triples, tile image ids and cell attributes. An IOException is printed,
    * and the blocks read before it keep their new values.
    */
   void loadMapData(int stage) {
      try {
         int counter = 0;
         // Column 0 of stageInfo picks the file: stage 23 reads /res/data/newbig23.bin.
         byte mapId = stageInfo[stage][0];
         DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream("/res/data/newbig" + mapId + ".bin"));
         int length = in.readInt();
         canvas.mapCells = new byte[length];
         in.readFully(canvas.mapCells);
         length = in.readInt();
         // This length counts bytes, not rows: 30 bytes give 10 rows of 3. It has to be a multiple
         // of 3, or the next readInt would start inside this block.
         canvas.layeredTiles = new byte[length / 3][3];

         for(int row = 0; row < length / 3; ++row) {
            in.readFully(canvas.layeredTiles[row]);
         }

         length = in.readInt();
         canvas.tileImageIds = new byte[length];
         in.readFully(canvas.tileImageIds);
         length = in.readInt();
         canvas.cellAttrs = new byte[length];
         in.readFully(canvas.cellAttrs);
         in.close();
      } catch (IOException ex) {
         System.out.println("readMapData error ex = " + ex);
      }

   }

   // returns the direction index (0..39) of the vector (dx, dy) in the cosine table
   static int angleIndex(int dx, int dy) {
      // The zero vector has no direction and is reported as 0.
      if (dx == 0 && dy == 0) {
         return 0;
      } else if (dx == 0) {
         // With y growing downward, a vector pointing up (dy below 0) maps to index 10, where the
         // cosine is 0 on the upper side of the turn.
         return dy < 0 ? 10 : 30;
      } else if (dy == 0) {
         return dx < 0 ? 20 : 0;
      } else {
         int absX = Math.abs(dx);
         int absY = Math.abs(dy);
         // Exact diagonals fall halfway between the axis indices: 5, 15, 25 and 35.
         if (absX == absY) {
            if (dx > 0) {
               return dy > 0 ? 35 : 5;
            } else {
               return dy > 0 ? 25 : 15;
            }
         } else {
            // Picks the five-step stretch of the table, one eighth of the turn, that holds the
            // answer, from the signs of dx and dy and from which of the two is larger. For
            // example, dx of 3 and dy of -1 give the stretch 0 to 5.
            int offset = 0;
            int start;
            int end;
            if (dx > 0) {
               if (dy > 0) {
                  if (absX > absY) {
                     start = 35;
                     end = 40;
                  } else {
                     start = 30;
                     end = 35;
                  }
               } else if (absX > absY) {
                  start = 0;
                  end = 5;
               } else {
                  start = 5;
                  end = 10;
               }
            } else if (dy > 0) {
               if (absX > absY) {
                  start = 20;
                  end = 25;
               } else {
                  start = 25;
                  end = 30;
               }
            } else if (absX > absY) {
               start = 15;
               end = 20;
            } else {
               start = 10;
               end = 15;
            }

            int square = dx * dx;
            // cos squared times 4096 equals dx squared times 4096 divided by dx squared plus dy
            // squared. The shift is done in int, so it holds only while dx squared times 4096
            // fits, that is, for an absolute dx up to 724.
            long ratio = (square << 12) / (square + dy * dy);
            // Squares are compared, so the sign of each cosine entry does not matter; the chosen
            // stretch supplies the direction.
            long previous = cosTable[start] * cosTable[start];
            int index = start + 1;
            int noWrap = 1;

            long current;
            do {
               // Only the stretch 35 to 40 reaches 40. It wraps to index 0, and clearing noWrap
               // ends the loop after that entry has been checked.
               if (index >= 40) {
                  index -= 40;
                  noWrap = 0;
               }

               current = cosTable[index] * cosTable[index];
               // Stops at an exact match, or at the first entry where the ratio lies strictly
               // between the previous square and this one.
               if (ratio == current || (current - ratio) * (ratio - previous) > 0L) {
                  break;
               }

               ++index;
               previous = current;
            } while(index <= end && noWrap != 0);

            // Steps back when the previous entry is nearer. For dx 3 and dy -1 the ratio is 3686,
            // the bracket is 3721 at index 2 and 3249 at index 3, and the result is 2, about 18
            // degrees.
            if (Math.abs(current - ratio) > Math.abs(previous - ratio)) {
               --index;
            }

            // Steping back from a wrapped 0 gives -1, which becomes 39.
            if (index < 0) {
               index += 40;
            }

            return index;
         }
      }
   }

   /**
    * Rounds the length of (dx, dy) to the nearest integer by counting root upward until root
    * squared passes the sum of squares, then picking the nearer of root and root - 1. For dx 5 and
    * dy 5, the sum 50 stops the loop at 8, and 7 is returned because 49 is nearer than 64. The
    * count is linear in the result.
    */
   int distance(int dx, int dy) {
      int squared = dx * dx + dy * dy;

      int root;
      for(root = 0; root < squared && root * root <= squared; ++root) {
         ;
      }

      return Math.abs(root * root - squared) > Math.abs((root - 1) * (root - 1) - squared) ? root : root - 1;
   }

   static int randomInt(int bound) {
      // The unsigned shift clears the sign bit, so the result is from 0 to bound - 1. bound must
      // be positive; zero throws ArithmeticException.
      return (random.nextInt() >>> 1) % bound;
   }

   /**
    * Writes saveFlags and the current stage into record 1 of the "data" store, creating the store
    * and the record when needed. Returns the bytes written, or null after printing the error.
    */
   byte[] saveGameData() {
      Object unused = null;

      try {
         ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(byteOut);

         int index;
         for(index = 0; index < saveFlags.length; ++index) {
            out.writeByte(saveFlags[index]);
         }

         // Rounds canvas.lastStage itself, not just the written byte, down to the first stage of
         // its chapter (0, 4, 8, 12, 18 or 22), which are the stages with start points. Example:
         // 14 becomes 12.
         if (canvas.continueDeclined) {
            if (canvas.lastStage >= 0 && canvas.lastStage <= 3) {
               canvas.lastStage = 0;
            } else if (canvas.lastStage >= 4 && canvas.lastStage <= 7) {
               canvas.lastStage = 4;
            } else if (canvas.lastStage >= 8 && canvas.lastStage <= 11) {
               canvas.lastStage = 8;
            } else if (canvas.lastStage >= 12 && canvas.lastStage <= 17) {
               canvas.lastStage = 12;
            } else if (canvas.lastStage >= 18 && canvas.lastStage <= 21) {
               canvas.lastStage = 18;
            } else if (canvas.lastStage >= 22 && canvas.lastStage <= 25) {
               canvas.lastStage = 22;
            }
         }

         // Only the low 8 bits of lastStage are stored; loadGameData reads them back as a signed
         // byte into both lastStage and nextStage.
         out.writeByte(canvas.lastStage);
         byte[] bytes = byteOut.toByteArray();
         byteOut.close();
         out.close();
         RecordStore store = RecordStore.openRecordStore("data", true);
         savedRecordCount = store.getNumRecords();
         // Record ids in a new store start at 1, so the first addRecord creates the record that
         // setRecord overwrites later.
         if (savedRecordCount == 0) {
            store.addRecord(bytes, 0, bytes.length);
         } else {
            store.setRecord(1, bytes, 0, bytes.length);
         }

         store.closeRecordStore();
         return bytes;
      } catch (Exception ex) {
         System.out.println("save info error = " + ex);
         return null;
      }
   }

   /**
    * The order written here is the order loadPersonInfo reads. The "info1" record is also written
    * by saveInfoRecord and saveSlotInfo with other layouts, so only the last writer's matching
    * reader can parse it.
    */
   byte[] savePersonInfo(ActorPlayer actor) {
      Object unused = null;

      try {
         ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(byteOut);
         out.writeByte(actor.rank);
         out.writeShort(actor.posX);
         out.writeShort(actor.posY);
         out.writeShort(actor.maxHealth);
         out.writeByte(actor.flags);
         out.writeShort(actor.hitCounter);
         out.writeByte(actor.comboCounter);
         out.writeByte(actor.restCounter);
         out.writeShort(actor.stamina);
         out.writeShort(actor.originY);
         // The lives byte is present only when extraFlag is set, so extraFlag must have the same
         // value when the record is read back.
         if (canvas.extraFlag) {
            out.writeByte(actor.lives);
         }

         out.writeByte(canvas.magicLevel);
         out.writeByte(canvas.defenseLevel);

         // Writes one short for each active actor after index 0. The length of the record
         // therefore depends on which actors are active, and the loader must see the same active
         // flags.
         for(int index = 1; index < canvas.actors.length; ++index) {
            if (canvas.actors[index].active) {
               out.writeShort(canvas.actors[index].originX);
            }
         }

         byte[] bytes = byteOut.toByteArray();
         RecordStore store = RecordStore.openRecordStore("info1", true);
         if (store.getNumRecords() == 0) {
            store.addRecord(bytes, 0, bytes.length);
         } else {
            store.setRecord(1, bytes, 0, bytes.length);
         }

         store.closeRecordStore();
         byteOut.close();
         out.close();
         return bytes;
      } catch (Exception ex) {
         System.out.println("savePersonInfo error " + ex);
         return null;
      }
   }

   /**
    * Returns false when the "data" store is empty or cannot be opened; opening without create
    * fails for a missing store and ends in the catch. On success it sets saveFlags, lastStage and
    * nextStage.
    */
   static boolean loadGameData() {
      try {
         RecordStore store = RecordStore.openRecordStore("data", false);
         recordCount = store.getNumRecords();
         loadDebugStep = 1;
         if (recordCount == 0) {
            store.closeRecordStore();
            return false;
         } else {
            ByteArrayInputStream byteIn = new ByteArrayInputStream(store.getRecord(1));
            DataInputStream in = new DataInputStream(byteIn);
            loadDebugStep = 2;

            int index;
            for(index = 0; index < saveFlags.length; ++index) {
               saveFlags[index] = in.readByte();
            }

            loadDebugStep = 3;
            canvas.lastStage = canvas.nextStage = in.readByte();
            loadDebugStep = 4;
            loadDebugStep = 5;
            byteIn.close();
            in.close();
            loadDebugStep = 6;
            store.closeRecordStore();
            loadDebugStep = 7;
            return true;
         }
      } catch (Exception ex) {
         System.out.println("loadMapInfo error " + ex + " debug  = " + loadDebugStep);
         return false;
      }
   }

   /**
    * Reads the layout written by savePersonInfo into the actor and the canvas. An empty store
    * leaves everything unchanged. A record that is too short stops at the first missing field, and
    * the fields before it keep their new values.
    */
   void loadPersonInfo(ActorPlayer actor) {
      try {
         // Opening with create set means a missing store is created empty and the method returns
         // at the size check.
         RecordStore store = RecordStore.openRecordStore("info1", true);
         if (store.getNumRecords() == 0) {
            store.closeRecordStore();
            return;
         }

         byte[] record = store.getRecord(1);
         store.closeRecordStore();
         ByteArrayInputStream byteIn = new ByteArrayInputStream(record);
         DataInputStream in = new DataInputStream(byteIn);
         actor.rank = in.readByte();
         actor.posX = in.readShort();
         actor.posY = in.readShort();
         actor.maxHealth = in.readShort();
         actor.flags = in.readByte();
         actor.hitCounter = in.readShort();
         actor.comboCounter = in.readByte();
         actor.restCounter = in.readByte();
         actor.stamina = in.readShort();
         actor.originY = in.readShort();
         if (canvas.extraFlag) {
            actor.lives = in.readByte();
         }

         canvas.magicLevel = in.readByte();
         canvas.defenseLevel = in.readByte();

         for(int index = 1; index < canvas.actors.length; ++index) {
            if (canvas.actors[index].active) {
               canvas.actors[index].originX = in.readShort();
            }
         }

         return;
      } catch (Exception ex) {
         System.out.println("getPersonInfo error " + ex);
      }
   }

   // rewrites the PNG palette (PLTE chunk) colours and recomputes the chunk CRC
   void convertImageColors(byte[] data, int[] fromColors, int[] toColors, boolean fillAll) {
      try {
         int chunkStart = 0;
         int crc = -1;

         int chunkLength;
         // Looks for the four-byte PLTE chunk type. If it is absent, chunkStart stays 0, the
         // length read below indexes before the array, and the error is printed with nothing
         // changed.
         for(chunkLength = 0; chunkLength < data.length; ++chunkLength) {
            if (data[chunkLength] == 80 && data[chunkLength + 1] == 76 && data[chunkLength + 2] == 84 && data[chunkLength + 3] == 69) {
               chunkStart = chunkLength;
               break;
            }
         }

         // A PNG chunk length is a big-endian int held in the four bytes just before the chunk
         // type.
         chunkLength = (data[chunkStart - 4] & 255) << 24 | (data[chunkStart - 3] & 255) << 16 | (data[chunkStart - 2] & 255) << 8 | data[chunkStart - 1] & 255;
         int outer;
         int inner;
         if (!fillAll) {
            // Every palette entry is checked against each colour pair in order. An entry already
            // changed by an earlier pair can be changed again if its new colour equals a later
            // source colour.
            for(outer = 0; outer < fromColors.length; ++outer) {
               for(inner = 0; inner < chunkLength / 3; ++inner) {
                  int pos = chunkStart + 4 + inner * 3;
                  int red = data[pos] & 255;
                  int green = data[pos + 1] & 255;
                  int blue = data[pos + 2] & 255;
                  if (red == (fromColors[outer] >> 16 & 255) && green == (fromColors[outer] >> 8 & 255) && blue == (fromColors[outer] & 255)) {
                     data[pos] = (byte)(toColors[outer] >> 16 & 255);
                     data[pos + 1] = (byte)(toColors[outer] >> 8 & 255);
                     data[pos + 2] = (byte)(toColors[outer] & 255);
                  }
               }
            }
         } else {
            // fillAll paints every palette entry with toColors[0] and ignores fromColors.
            for(outer = 0; outer < chunkLength / 3; ++outer) {
               inner = chunkStart + 4 + outer * 3;
               data[inner] = (byte)(toColors[0] >> 16 & 255);
               data[inner + 1] = (byte)(toColors[0] >> 8 & 255);
               data[inner + 2] = (byte)(toColors[0] & 255);
            }
         }

         // The PNG chunk CRC covers the chunk type and data, chunkLength + 4 bytes starting at the
         // type. It starts at all ones, is inverted at the end and is stored big-endian just after
         // the data.
         for(outer = chunkStart; outer < chunkStart + chunkLength + 4; ++outer) {
            crc = this.crcUpdate(data[outer], crc);
         }

         crc = ~crc;
         data[chunkStart + 4 + chunkLength] = (byte)(crc >> 24);
         data[chunkStart + 4 + chunkLength + 1] = (byte)(crc >> 16);
         data[chunkStart + 4 + chunkLength + 2] = (byte)(crc >> 8);
         data[chunkStart + 4 + chunkLength + 3] = (byte)crc;
      } catch (Exception ex) {
         System.out.println("imgConvert error " + ex);
      }

   }

   /**
    * Feeds one byte into a running CRC-32, one bit at a time, using the reflected polynomial that
    * PNG uses. The caller starts with -1 and inverts the final value.
    */
   public int crcUpdate(byte value, int crc) {
      int result = crc ^ value & 255;

      for(int bit = 0; bit < 8; ++bit) {
         if ((result & 1) != 0) {
            result = result >>> 1 ^ -306674912;
         } else {
            result >>>= 1;
         }
      }

      return result;
   }

   /**
    * When skip is true nothing is written and null is returned. Otherwise it writes
    * canvas.player's fields in the same order as the first part of savePersonInfo's layout, and
    * stops after restCounter.
    */
   byte[] saveInfoRecord(boolean skip) {
      byte[] bytes = null;

      try {
         if (!skip) {
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(byteOut);
            out.writeByte(canvas.player.rank);
            out.writeShort(canvas.player.posX);
            out.writeShort(canvas.player.posY);
            out.writeShort(canvas.player.maxHealth);
            out.writeByte(canvas.player.flags);
            out.writeShort(canvas.player.hitCounter);
            out.writeByte(canvas.player.comboCounter);
            out.writeByte(canvas.player.restCounter);
            bytes = byteOut.toByteArray();
            RecordStore store = RecordStore.openRecordStore("info1", true);
            if (store.getNumRecords() == 0) {
               store.addRecord(bytes, 0, bytes.length);
            } else {
               store.setRecord(1, bytes, 0, bytes.length);
            }

            store.closeRecordStore();
            byteOut.close();
            out.close();
         }

         return bytes;
      } catch (Exception ex) {
         System.out.println("savePersonInfo error " + ex);
         return null;
      }
   }

   /**
    * frame holds source x, y, width and height within image.
    */
   static void drawSprite(Graphics g, short[] frame, int x, int y, int transform, Image image) {
      drawRegion(g, frame[0], frame[1], frame[2], frame[3], x, y, transform, image);
   }

   static void drawSpriteClipped(Graphics g, short[] frame, int x, int y, int transform, Image image, short[] clip) {
      drawRegionClipped(g, frame[0], frame[1], frame[2], frame[3], x, y, transform, image, clip);
   }

   static void drawRegionClipped(Graphics g, int srcX, int srcY, int width, int height, int x, int y, int transform, Image image, short[] clip) {
      // The clip is narrowed to the area Trap.intersect returns, read as x, y, width and height,
      // so the sprite is also cut to the given clip rectangle.
      short[] area = Trap.intersect(clip, new short[]{(short)x, (short)y, (short)width, (short)height});
      g.setClip(area[0], area[1], area[2], area[3]);
      switch(transform) {
      case 0:
         g.drawImage(image, x - srcX, y - srcY, 20);
         break;
      case 1:
         g.drawRegion(image, srcX, srcY, width, height, 2, x, y, 20);
         break;
      case 2:
         g.drawRegion(image, srcX, srcY, width, height, 1, x, y, 20);
         break;
      case 3:
         g.drawRegion(image, srcX, srcY, width, height, 3, x, y, 20);
      }

   }

   static void drawSpriteFlipped(Graphics g, short[] frame, int x, int y, int transform, Image image) {
      // Swaps transforms 0 and 1 and transforms 2 and 3, which adds a horizontal mirror. transform
      // must be 0 to 3, or the lookup throws.
      byte[] mapping = new byte[]{1, 0, 3, 2};
      drawRegion(g, frame[0], frame[1], frame[2], frame[3], x, y, mapping[transform], image);
   }

   static void drawSpriteInverted(Graphics g, short[] frame, int x, int y, int transform, Image image) {
      // Swaps transforms 0 and 2 and transforms 1 and 3, which adds a vertical flip to whatever
      // transform is given.
      byte[] mapping = new byte[]{2, 3, 0, 1};
      drawRegion(g, frame[0], frame[1], frame[2], frame[3], x, y, mapping[transform], image);
   }

   /**
    * Clips to the destination rectangle and draws the source region there with the top-left
    * anchor. The clip is left set afterwards, so callers have to reset it themselves.
    */
   static void drawRegion(Graphics g, int srcX, int srcY, int width, int height, int x, int y, int transform, Image image) {
      g.setClip(x, y, width, height);
      switch(transform) {
      case 0:
         // With no transform the whole image is drawn shifted so that the source region lands at
         // (x, y), and the clip hides everything else.
         g.drawImage(image, x - srcX, y - srcY, 20);
         break;
      case 1:
         // The Sprite transforms used are 2, a horizontal mirror, for case 1; 1, a vertical flip,
         // for case 2; and 3, a half turn, for case 3. Any other value sets the clip but draws
         // nothing.
         g.drawRegion(image, srcX, srcY, width, height, 2, x, y, 20);
         break;
      case 2:
         g.drawRegion(image, srcX, srcY, width, height, 1, x, y, 20);
         break;
      case 3:
         g.drawRegion(image, srcX, srcY, width, height, 3, x, y, 20);
      }

   }

   void loadLogoImage() {
      // Splash slot 0 is shared: loadMenuImages later puts the act 0 image back into it.
      canvas.splashImages[0] = loadImageFromRes("/res/logo.png");
   }

   void loadMenuImages() {
      canvas.splashImages[0] = loadImageFromRes("/res/act/0.png");
      canvas.splashImages[4] = loadImageFromRes("/res/act/4.png");
      canvas.spriteImages[9] = loadImageFromRes("/res/t9.png");

      for(int index = 0; index < canvas.titleImages.length; ++index) {
         canvas.titleImages[index] = loadImageFromRes("/res/menu/BG" + index + ".png");
      }

   }

   // resource images are stored without the PNG signature and with a length-masked header
   static Image loadImageFromRes(String path) {
      try {
         DataInputStream in = new DataInputStream(Runtime.getRuntime().getClass().getResourceAsStream(path));
         int size = in.readInt();
         dataBuffer = new byte[size];
         // The file starts with an int giving the full PNG size including the 8 signature bytes,
         // followed by size - 8 bytes. These are read in after the space the signature will take.
         in.readFully(dataBuffer, 8, dataBuffer.length - 8);
         in.close();
         System.gc();
         int length = dataBuffer.length;
         byte[] bytes = dataBuffer;
         // Undoes the masking by XOR-ing the four bytes at length / 4 with the big-endian bytes of
         // the length. For a length of 1000, bytes 250 to 253 are XOR-ed with 0, 0, 3 and 232.
         bytes[length >> 2] = (byte)(bytes[length >> 2] ^ length >>> 24);
         bytes = dataBuffer;
         bytes[(length >> 2) + 1] = (byte)(bytes[(length >> 2) + 1] ^ length >>> 16);
         bytes = dataBuffer;
         bytes[(length >> 2) + 2] = (byte)(bytes[(length >> 2) + 2] ^ length >>> 8);
         bytes = dataBuffer;
         bytes[(length >> 2) + 3] = (byte)(bytes[(length >> 2) + 3] ^ length);
         System.arraycopy(pngSignature, 0, dataBuffer, 0, 8);
         // dataBuffer is left holding these bytes after the image is built.
         return Image.createImage(dataBuffer, 0, dataBuffer.length);
      } catch (IOException ex) {
         System.out.println("create image error ex = " + ex);
         return null;
      }
   }

   Image loadColoredImage(String path, int[] fromColors, int[] toColors, boolean fillAll) {
      try {
         // The first decode only leaves the image's bytes in dataBuffer; the palette is changed in
         // place there and the bytes are decoded a second time.
         Image image = loadImageFromRes(path);
         byte[] data = dataBuffer;
         this.convertImageColors(data, fromColors, toColors, fillAll);
         image = Image.createImage(data, 0, data.length);
         return image;
      } catch (Exception ex) {
         System.out.println("getColoredImage error " + ex);
         return null;
      }
   }

   /**
    * Skips offset bytes, reads a short count, then that many strings in DataInput UTF form.
    * Returns null after printing the error if anything fails.
    */
   static String[] readStringArray(String path, int offset) {
      try {
         DataInputStream in = new DataInputStream(Runtime.getRuntime().getClass().getResourceAsStream(path));
         in.skip(offset);
         String[] result = new String[in.readShort()];

         for(int index = 0; index < result.length; ++index) {
            result[index] = in.readUTF();
         }

         in.close();
         return result;
      } catch (Exception ex) {
         System.out.println("Read Dialog Error: " + ex + " path = " + path);
         return null;
      }
   }

   int[] readIntArray(int sectionIndex, int offset) {
      if (!this.beginSection(sectionIndex, offset)) {
         return null;
      } else {
         // Each level of these tables starts with an unsigned byte count, so no level has more
         // than 255 elements.
         int[] result = new int[this.readUByte()];

         for(int index = 0; index < result.length; ++index) {
            result[index] = this.readInt();
         }

         return result;
      }
   }

   int[][] readIntMatrix(int sectionIndex, int offset) {
      if (!this.beginSection(sectionIndex, offset)) {
         return null;
      } else {
         int[][] result = new int[this.readUByte()][];

         for(int row = 0; row < result.length; ++row) {
            result[row] = new int[this.readUByte()];

            for(int col = 0; col < result[row].length; ++col) {
               result[row][col] = this.readInt();
            }
         }

         return result;
      }
   }

   short[][][][] readShortQuad(int sectionIndex, int offset) {
      if (!this.beginSection(sectionIndex, offset)) {
         return null;
      } else {
         short[][][][] result = new short[this.readUByte()][][][];

         for(int i = 0; i < result.length; ++i) {
            result[i] = new short[this.readUByte()][][];

            for(int j = 0; j < result[i].length; ++j) {
               result[i][j] = new short[this.readUByte()][];

               for(int k = 0; k < result[i][j].length; ++k) {
                  result[i][j][k] = new short[this.readUByte()];

                  for(int m = 0; m < result[i][j][k].length; ++m) {
                     result[i][j][k][m] = this.readShort();
                  }
               }
            }
         }

         return result;
      }
   }

   short[] readShortArray(int sectionIndex, int offset) {
      if (!this.beginSection(sectionIndex, offset)) {
         return null;
      } else {
         short[] result = new short[this.readUByte()];

         for(int index = 0; index < result.length; ++index) {
            result[index] = this.readShort();
         }

         return result;
      }
   }

   short[][] readShortMatrix(int sectionIndex, int offset) {
      if (!this.beginSection(sectionIndex, offset)) {
         return null;
      } else {
         short[][] result = new short[this.readUByte()][];

         for(int row = 0; row < result.length; ++row) {
            result[row] = new short[this.readUByte()];

            for(int col = 0; col < result[row].length; ++col) {
               result[row][col] = this.readShort();
            }
         }

         return result;
      }
   }

   byte[][] readByteMatrix(int sectionIndex, int offset) {
      if (!this.beginSection(sectionIndex, offset)) {
         return null;
      } else {
         byte[][] result = new byte[this.readUByte()][];

         for(int row = 0; row < result.length; ++row) {
            result[row] = new byte[this.readUByte()];

            for(int col = 0; col < result[row].length; ++col) {
               result[row][col] = this.readByte();
            }
         }

         return result;
      }
   }

   short[][][] readShortCube(int sectionIndex, int offset) {
      if (!this.beginSection(sectionIndex, offset)) {
         return null;
      } else {
         short[][][] result = new short[this.readUByte()][][];

         for(int i = 0; i < result.length; ++i) {
            result[i] = new short[this.readUByte()][];

            for(int j = 0; j < result[i].length; ++j) {
               result[i][j] = new short[this.readUByte()];

               for(int k = 0; k < result[i][j].length; ++k) {
                  result[i][j][k] = this.readShort();
               }
            }
         }

         return result;
      }
   }

   byte[][][] readByteCube(int sectionIndex, int offset) {
      if (!this.beginSection(sectionIndex, offset)) {
         return null;
      } else {
         byte[][][] result = new byte[this.readUByte()][][];

         for(int i = 0; i < result.length; ++i) {
            result[i] = new byte[this.readUByte()][];

            for(int j = 0; j < result[i].length; ++j) {
               result[i][j] = new byte[this.readUByte()];

               for(int k = 0; k < result[i][j].length; ++k) {
                  result[i][j][k] = this.readByte();
               }
            }
         }

         return result;
      }
   }

   // positions the read offset; with a section index, skips to that entry or reports it absent
   boolean beginSection(int sectionIndex, int offset) {
      try {
         this.readOffset = offset;
         if (sectionIndex == -1) {
            return true;
         } else {
            // Header layout: a count byte, one presence byte per section, then one int offset per
            // section. The offsets follow only when the requested section is present.
            int count = this.readUByte();
            byte[] present = new byte[count];

            for(int index = 0; index < present.length; ++index) {
               present[index] = this.readByte();
            }

            // An absent section returns false, and the calling reader returns null for that table.
            if (present[sectionIndex] == 0) {
               return false;
            } else {
               int[] offsets = new int[count];

               for(int index = 0; index < offsets.length; ++index) {
                  offsets[index] = this.readInt();
               }

               // Offsets count from the end of the header. With offset 100, count 26 and
               // offsets[5] equal to 300, section 5 is read from 100 + 1 + 26 + 104 + 300 = 531.
               // An index at or beyond count throws and ends in the catch as false.
               this.readOffset += offsets[sectionIndex];
               return true;
            }
         }
      } catch (Exception ex) {
         System.out.println("Error in beforeReadProcess");
         return false;
      }
   }

   /**
    * sectionIndex is a stage index; run passes canvas.nextStage. The file starts with 20 absolute
    * int offsets, one per section. Section 19 is shared by all stages and is read without an
    * index.
    */
   void loadObjectData(int sectionIndex) {
      try {
         this.readOffset = 0;
         DataInputStream in = new DataInputStream(Runtime.getRuntime().getClass().getResourceAsStream("/res/SpData"));
         // The whole file is read into dataBuffer in one step, using available() as its length.
         dataBuffer = new byte[in.available()];
         in.readFully(dataBuffer);
         int[] offsets = new int[20];

         for(int index = 0; index < offsets.length; ++index) {
            offsets[index] = this.readInt();
         }

         // Each table is looked up by the stage inside its own section. An error stops the
         // remaining assignments, and those tables keep the previous stage's values.
         enemyData = this.readShortMatrix(sectionIndex, offsets[0]);
         spawnPoints = this.readIntArray(sectionIndex, offsets[1]);
         creatureData = this.readShortMatrix(sectionIndex, offsets[2]);
         suitPatterns = this.readShortCube(sectionIndex, offsets[3]);
         propData = this.readShortMatrix(sectionIndex, offsets[4]);
         itemData = this.readShortMatrix(sectionIndex, offsets[5]);
         decorData = this.readShortMatrix(sectionIndex, offsets[6]);
         switchData = this.readShortMatrix(sectionIndex, offsets[7]);
         trapData = this.readShortMatrix(sectionIndex, offsets[9]);
         hazardData = this.readShortMatrix(sectionIndex, offsets[10]);
         spikeData = this.readShortMatrix(sectionIndex, offsets[11]);
         platformData = this.readShortMatrix(sectionIndex, offsets[12]);
         movingPlatformData = this.readShortMatrix(sectionIndex, offsets[13]);
         mapItem = this.readShortMatrix(sectionIndex, offsets[14]);
         npcData = this.readShortMatrix(sectionIndex, offsets[15]);
         exitAreas = this.readShortMatrix(sectionIndex, offsets[16]);
         mapFlags = this.readIntArray(sectionIndex, offsets[17]);
         mapDecor = this.readShortMatrix(sectionIndex, offsets[18]);
         this.finalBossDemo = this.readShortCube(-1, offsets[19]);
         // Dropping the buffer frees the file's bytes once every table has been copied out.
         dataBuffer = null;
         in.close();
      } catch (Exception ex) {
         System.out.println("loadObjectData error ex = " + ex);
      }

   }

   /**
    * The file starts with 13 absolute int offsets; each one points directly at a table that is
    * read without a section index.
    */
   void loadDrawData() {
      try {
         this.readOffset = 0;
         DataInputStream in = new DataInputStream(Runtime.getRuntime().getClass().getResourceAsStream("/res/DrawData"));
         dataBuffer = new byte[in.available()];
         in.readFully(dataBuffer);
         int[] offsets = new int[13];

         for(int index = 0; index < offsets.length; ++index) {
            offsets[index] = this.readInt();
         }

         drawLayer1 = this.readShortCube(-1, offsets[0]);
         drawLayer2 = this.readShortCube(-1, offsets[1]);
         drawLayer3 = this.readShortCube(-1, offsets[2]);
         drawLayer4 = this.readShortCube(-1, offsets[3]);
         drawIndexA = this.readByteCube(-1, offsets[4]);
         spriteBoxSizes = this.readShortMatrix(-1, offsets[5]);
         spriteBoxOffsets = this.readByteMatrix(-1, offsets[6]);
         drawMaskB = this.readByteMatrix(-1, offsets[7]);
         drawMaskC = this.readByteCube(-1, offsets[8]);
         drawMaskD = this.readByteCube(-1, offsets[9]);
         actorBoxOffsets = this.readByteMatrix(-1, offsets[10]);
         actorBoxSizes = this.readByteMatrix(-1, offsets[11]);
         drawPaletteC = this.readByteCube(-1, offsets[12]);
         dataBuffer = null;
         in.close();
      } catch (Exception ex) {
         System.out.println("loadDrawData error ex = " + ex);
      }

   }

   /**
    * Reads four tables with the same layout as loadDrawData: an offset header, then each table at
    * its absolute offset.
    */
   void loadOtherData() {
      try {
         this.readOffset = 0;
         DataInputStream in = new DataInputStream(Runtime.getRuntime().getClass().getResourceAsStream("/res/OtherData"));
         dataBuffer = new byte[in.available()];
         in.readFully(dataBuffer);
         int[] offsets = new int[4];

         for(int index = 0; index < offsets.length; ++index) {
            offsets[index] = this.readInt();
         }

         cameraEvents = this.readByteMatrix(-1, offsets[0]);
         otherShortsA = this.readShortMatrix(-1, offsets[1]);
         bossTable = this.readShortMatrix(-1, offsets[2]);
         actionMap = this.readByteMatrix(-1, offsets[3]);
         dataBuffer = null;
         in.close();
      } catch (Exception ex) {
         System.out.println("loadOtherData error ex = " + ex);
      }

   }

   /**
    * Each block is read by a new open of the file. A block that fails becomes null on its own,
    * because readStringArray catches its errors.
    */
   void loadStringData() {
      try {
         String path = "/res/StringData";
         uiTexts = readStringArray(path, stringOffsets[0]);
         aboutLines = readStringArray(path, stringOffsets[1]);
         stringSection2 = readStringArray(path, stringOffsets[2]);
         stringSection3 = readStringArray(path, stringOffsets[3]);
      } catch (Exception ex) {
         System.out.println("loadStringData error ex = " + ex);
      }

   }

   /**
    * 11 absolute offsets lead the file. Two of the sections are four levels deep and are read with
    * readShortQuad.
    */
   void loadPersonData() {
      try {
         this.readOffset = 0;
         DataInputStream in = new DataInputStream(Runtime.getRuntime().getClass().getResourceAsStream("/res/PersonData"));
         dataBuffer = new byte[in.available()];
         in.readFully(dataBuffer);
         int[] offsets = new int[11];

         for(int index = 0; index < offsets.length; ++index) {
            offsets[index] = this.readInt();
         }

         bossDemo = this.readShortCube(-1, offsets[0]);
         personSection1 = this.readIntMatrix(-1, offsets[1]);
         personSprites = this.readShortCube(-1, offsets[2]);
         enemyDemo = this.readShortQuad(-1, offsets[3]);
         personSection4 = this.readShortQuad(-1, offsets[4]);
         dropTable = this.readShortMatrix(-1, offsets[5]);
         personStatsC = this.readShortMatrix(-1, offsets[6]);
         personSection7 = this.readByteMatrix(-1, offsets[7]);
         personSection8 = this.readShortMatrix(-1, offsets[8]);
         personSection9 = this.readByteMatrix(-1, offsets[9]);
         personSection10 = this.readShortMatrix(-1, offsets[10]);
         dataBuffer = null;
         in.close();
      } catch (Exception ex) {
         System.out.println("loadPersonData error ex = " + ex);
      }

   }

   /**
    * Four short tables at absolute offsets, read in the same way as the other data files.
    */
   void loadMenuData() {
      try {
         this.readOffset = 0;
         DataInputStream in = new DataInputStream(Runtime.getRuntime().getClass().getResourceAsStream("/res/MenuData"));
         dataBuffer = new byte[in.available()];
         in.readFully(dataBuffer);
         int[] offsets = new int[4];

         for(int index = 0; index < offsets.length; ++index) {
            offsets[index] = this.readInt();
         }

         menuSection0 = this.readShortMatrix(-1, offsets[0]);
         menuSection1 = this.readShortMatrix(-1, offsets[1]);
         menuSection2 = this.readShortMatrix(-1, offsets[2]);
         menuSection3 = this.readShortMatrix(-1, offsets[3]);
         dataBuffer = null;
         in.close();
      } catch (Exception ex) {
         System.out.println("loadGameMenuData error ex = " + ex);
      }

   }

   long readLong() {
      // Big-endian, eight bytes. Adding the shifted bytes gives the same value as OR-ing them,
      // because none of them overlap.
      return ((long)(dataBuffer[this.readOffset++] & 255) << 56) + ((long)(dataBuffer[this.readOffset++] & 255) << 48) + ((long)(dataBuffer[this.readOffset++] & 255) << 40) + ((long)(dataBuffer[this.readOffset++] & 255) << 32) + ((long)(dataBuffer[this.readOffset++] & 255) << 24) + ((long)(dataBuffer[this.readOffset++] & 255) << 16) + ((long)(dataBuffer[this.readOffset++] & 255) << 8) + (long)(dataBuffer[this.readOffset++] & 255);
   }

   int readInt() {
      // Big-endian, four bytes. Like every reader here, it does no bounds check, so reading past
      // the end throws ArrayIndexOutOfBoundsException.
      return (dataBuffer[this.readOffset++] & 255) << 24 | (dataBuffer[this.readOffset++] & 255) << 16 | (dataBuffer[this.readOffset++] & 255) << 8 | dataBuffer[this.readOffset++] & 255;
   }

   short readShort() {
      // Big-endian, two bytes; the cast makes values from 32768 up negative.
      return (short)(((dataBuffer[this.readOffset++] & 255) << 8) + (dataBuffer[this.readOffset++] & 255));
   }

   byte readByte() {
      return dataBuffer[this.readOffset++];
   }

   int readUByte() {
      // Unsigned, 0 to 255; used for every count in the table formats.
      return dataBuffer[this.readOffset++] & 255;
   }

   /**
    * Called at game over; point becomes the spawn index that resetStage uses at the next start.
    */
   void setRespawnPoint(byte point) {
      canvas.spawnIndex = point;
   }

   /**
    * Writes the origin X of each active actor after index 0, then lastStage, into the "info1"
    * record. The layout matches loadSlotInfo, not loadPersonInfo.
    */
   byte[] saveSlotInfo(ActorPlayer actor) {
      Object unused = null;

      try {
         ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(byteOut);

         for(int index = 1; index < canvas.actors.length; ++index) {
            if (canvas.actors[index].active) {
               out.writeShort(canvas.actors[index].originX);
            }
         }

         System.out.println("game=========" + canvas.lastStage);
         out.writeByte(canvas.lastStage);
         byte[] bytes = byteOut.toByteArray();
         RecordStore store = RecordStore.openRecordStore("info1", true);
         if (store.getNumRecords() == 0) {
            store.addRecord(bytes, 0, bytes.length);
         } else {
            store.setRecord(1, bytes, 0, bytes.length);
         }

         store.closeRecordStore();
         byteOut.close();
         out.close();
         return bytes;
      } catch (Exception ex) {
         System.out.println("savePersonInfo error " + ex);
         return null;
      }
   }

   /**
    * Reads the layout from saveSlotInfo back. The set of active actors must match the save, or the
    * stage byte is read from the wrong place.
    */
   void loadSlotInfo(ActorPlayer actor) {
      try {
         RecordStore store = RecordStore.openRecordStore("info1", true);
         if (store.getNumRecords() == 0) {
            store.closeRecordStore();
            return;
         }

         byte[] record = store.getRecord(1);
         store.closeRecordStore();
         ByteArrayInputStream byteIn = new ByteArrayInputStream(record);
         DataInputStream in = new DataInputStream(byteIn);

         for(int index = 1; index < canvas.actors.length; ++index) {
            if (canvas.actors[index].active) {
               canvas.actors[index].originX = in.readShort();
            }
         }

         canvas.lastStage = in.readByte();
      } catch (Exception ex) {
         System.out.println("   error " + ex);
      }

   }
}
