/*
 * Runs a frame-paced game loop whose state is almost all static, so every instance shares it. Key
 * presses become bits in keyState. update advances a millisecond clock capped per frame, then
 * calls tick, onUpdate and drawAll, and waitFrame paces frames at about 100 ms. loadData reads
 * tables for jumpers, hills, riders, channels, cues and scenes from one stream in a fixed order.
 * The scene and cue tables drive the dialog: findScene maps a cue to a scene, startScene or
 * startSingle lays out speakers and a text box, handleInput steps through lines and drawDialog
 * paints them. Floating messages, framed panels and rankings for up to six entrants draw through
 * the shared GMIDlet.graphics, and loadData must run before any scene call.
 */
package app.game;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Keeps only savedTime, lastTick and the search window per instance; everything else is static and
 * outlives any single instance.
 */
public class GameLoop {
   public static int stage;
   public static int character;
   /**
    * Milliseconds of play, summed from capped frame deltas; pause stores it in savedTime and start
    * restores it, so paused time is not counted.
    */
   public static int gameTime;
   public static int tickCount;
   /**
    * Milliseconds since the previous update, kept between 0 and 125 so a long stall cannot move
    * the game more than 125 ms in one frame.
    */
   public static int frameDelta;
   private int savedTime;
   private int lastTick;
   public static int lastKeyCode;
   public static int keyBit;
   /**
    * Bit set of held keys, one bit per keyToBit result; bit 0 is shared by every key that keyToBit
    * does not map.
    */
   public static int keyState;
   public static int exitCode;
   public static boolean paused;
   public static int backgroundMapId;
   public static int[] jumperLabels;
   public static int[] jumperSprites;
   public static int[] hillBackMaps;
   public static int[] hillBackSets;
   public static int[] hillFrontMaps;
   public static int[] hillGravity;
   public static int[] hillBrake;
   public static int[] hillJumpPower;
   public static int[] hillFall;
   public static int[] hillSlowdown;
   public static byte[][] hillSequences;
   public static int[] riderLabels;
   public static int[] riderSprites;
   public static int[] riderTiltAccel;
   public static int[] riderTiltCap;
   public static int[] riderDamping;
   public static int[] riderSpeedAccel;
   public static int[] tileSrc;
   public static int[] riderMaxTilt;
   public static int[] riderMaxSpeed;
   public static int[] channelMaps;
   public static int[] channelPaces;
   public static int[] pathCounts;
   public static int[][] channelKinds;
   public static int[][] channelRows;
   public static int[] cueIds;
   public static int[] cueKeys;
   public static int[] cueScenes;
   public static int[] sceneKinds;
   public static int[] sceneTextBases;
   public static byte[][] sceneCasts;
   public static int[][] sceneSpeakers;
   public static int[][] sceneTextOffsets;
   public static int scoreRank;
   public static int scoreBonus;
   public static char[] charBuffer = new char[32];
   public static int[] digitOffsets;
   public static int[] bigDigitOffsets;
   // triples of sprite id, animation and orientation
   private static final int[] castTable = new int[]{10, 12, 3, 11, 12, 3, 27, 4, 3, 27, 5, 3, 16, 2, 1, 17, 2, 1, 39, 1, 1, 40, 0, 1, 10, 12, 1, 11, 12, 1, 40, 0, 3};
   /**
    * -1 means no dialog is open; any other value indexes the scene tables.
    */
   public static int currentScene = -1;
   private static int step;
   public static boolean tailShown;
   /**
    * When true, drawDialog also draws the cast sprites; startSingle clears it so only the panel
    * and text are drawn.
    */
   public static boolean sceneActive;
   public static boolean skippable;
   private static int itemCount;
   /**
    * posX, posY and items hold at most two speakers, so a scene cast or startSingle call must use
    * no more than two entries.
    */
   private static int[] posX = new int[2];
   private static int[] posY = new int[2];
   private static Sprite[] items = new Sprite[2];
   private static int boxX;
   private static int boxY;
   private static int boxW;
   private static int boxH;
   private static int boxTailX;
   private static String[] lines;
   public static int msgCount;
   private static short[] msgX = new short[8];
   private static short[] msgY = new short[8];
   /**
    * Frame counter per message slot; -1 marks a free slot. The array starts as zeros, so
    * clearMessages must run before addMessage can find a free slot.
    */
   private static int[] msgTimer = new int[8];
   private static int[] msgLifetime = new int[8];
   private static Object[] msgText = new Object[8];
   /**
    * Scratch rectangle (x, y, width, height) that drawFrame refills before each fragment, so its
    * values are only valid right after a getFragmentRect call.
    */
   private static final int[] tmpRect = new int[4];
   /**
    * searchStart and searchCount describe a window into a sorted array that narrowRange moves
    * forward.
    */
   public int searchStart;
   public int searchCount;
   public static int labelCount;
   public static int[] labelIds = new int[8];
   public static String[] labelValues = new String[8];
   public static int choiceCount;
   public static String[] choiceNames = new String[6];
   public static int[] choiceIcons = new int[6];
   public static int[] choiceScores = new int[6];
   public static int[] choiceResults = new int[6];
   public static int[] choiceOrder = new int[6];
   public static int[] choiceRank = new int[6];
   public static String[] resultTexts = new String[6];
   public static String[] rankText = new String[6];

   /**
    * The key stored in keyCodes[11] pauses the loop instead of setting a bit; every other key
    * records its bit in keyBit and sets it in keyState.
    */
   public void setKey(int keyCode) {
      lastKeyCode = keyCode;
      if (keyCode == GMIDlet.keyCodes[11]) {
         paused = true;
      } else {
         keyBit = this.keyToBit(keyCode);
         keyState |= 1 << keyBit;
      }
   }

   /**
    * Clears only the bit for this key, so other held keys keep their bits.
    */
   public final void clearKey(int keyCode) {
      keyState &= ~(1 << this.keyToBit(keyCode));
   }

   /**
    * Digit keys are tried first: 50, 52, 53, 54 and 56 are the MIDP codes of the 2, 4, 5, 6 and 8
    * keys, mapped to bits 4, 2, 1, 3 and 5. Other keys go through AppCanvas.keyToAction and share
    * the same bits, and anything unmatched yields 0.
    */
   private int keyToBit(int keyCode) {
      switch(keyCode) {
      case 50:
         return 4;
      case 52:
         return 2;
      case 53:
         return 1;
      case 54:
         return 3;
      case 56:
         return 5;
      default:
         switch(AppCanvas.keyToAction(keyCode)) {
         case 3:
            return 1;
         case 7:
            return 4;
         case 8:
            return 5;
         case 9:
            return 2;
         case 10:
            return 3;
         default:
            return 0;
         }
      }
   }

   /**
    * The millisecond clock is truncated to int; int subtraction wraps, so differences between two
    * calls stay correct for intervals under about 24 days.
    */
   private static int now() {
      return (int)System.currentTimeMillis();
   }

   /**
    * Clearing keyState means keys held at pause time are not still active after start.
    */
   public final void pause() {
      paused = true;
      keyState = 0;
      this.savedTime = gameTime;
   }

   /**
    * lastTick is reset to now so the time spent paused is not counted as the next frame's delta.
    */
   public void start() {
      keyState = 0;
      gameTime = this.savedTime;
      this.lastTick = now();
      paused = false;
   }

   public void onCheat(int code) {
   }

   /**
    * Repaints, then sleeps for what is left of a 100 ms frame: if the repaint took 30 ms it sleeps
    * 70 ms, and if it took 100 ms or more it only yields. Returns true once setExitCode has stored
    * a non-zero code.
    */
   public final boolean waitFrame() {
      try {
         int start = now();
         AppCanvas.forceRepaint();
         int remaining;
         if ((remaining = 100 - (now() - start)) > 0) {
            Thread.sleep((long)Math.min(100, remaining));
         } else {
            Thread.yield();
         }
      } catch (Exception e) {
      }

      return exitCode != 0;
   }

   /**
    * Example: a 400 ms stall gives elapsed 400, which is capped to a frameDelta of 125, and
    * gameTime grows by 125.
    */
   private void updateDelta() {
      int time;
      int elapsed = (time = now()) - this.lastTick;
      this.lastTick = time;
      frameDelta = MathUtil.clamp(elapsed, 0, 125);
      gameTime += frameDelta;
   }

   /**
    * paused is checked again after tick, so a tick that pauses the loop skips onUpdate and draw
    * for that frame. Being synchronized, calls on one instance never overlap.
    */
   public final synchronized void update() {
      if (!paused) {
         this.updateDelta();
         this.tick();
         if (!paused) {
            this.onUpdate();
            this.draw();
         }
      }
   }

   public void onUpdate() {
   }

   public final void setExitCode(int code) {
      exitCode = code;
   }

   public void onHide() {
   }

   /**
    * The offset tables are static and built only while digitOffsets is still null, so they are
    * computed once per run and are not rebuilt.
    */
   public void init() {
      exitCode = 0;
      this.lastTick = now();
      gameTime = this.savedTime = 0;
      tickCount = 0;
      MathUtil.randomRange(0, 100);
      if (digitOffsets == null) {
         digitOffsets = buildFrameOffsets(GMIDlet.images[11], 11);
         buildFrameOffsets(GMIDlet.images[5], 7);
         bigDigitOffsets = buildFrameOffsets(GMIDlet.images[6], 15);
      }

   }

   /**
    * Builds offsets for ten equal frames followed by a remainder frame. Example: width 130 and
    * frameWidth 11 give offsets 0, 11, ..., 99, then offsets[10] = 110 and offsets[11] = 130, so
    * offsets[11] is always the image width.
    */
   public static final int[] buildFrameOffsets(Image image, int frameWidth) {
      int rest = image.getWidth() - 10 * frameWidth;
      int[] offsets = new int[12];
      int offset = 0;

      for(int i = 0; i < 10; ++i) {
         offsets[i] = offset;
         offset += frameWidth;
      }

      offsets[10] = offset;
      offsets[11] = offset + rest;
      return offsets;
   }

   public void drawAll() {
   }

   public void tick() {
      ++tickCount;
   }

   /**
    * Reads sections in a fixed order, each starting with a short count: background map, jumpers,
    * hills, riders, channels, cues, then scenes. Any change in field order or width shifts every
    * later read.
    */
   public static final void loadData(DataInputStream in) throws Exception {
      backgroundMapId = in.readByte();
      short count = in.readShort();
      jumperLabels = new int[count];
      jumperSprites = new int[count];

      int i;
      for(i = 0; i < count; ++i) {
         jumperLabels[i] = in.readByte();
         jumperSprites[i] = in.readByte();
      }

      count = in.readShort();
      hillBackMaps = new int[count];
      hillBackSets = new int[count];
      hillFrontMaps = new int[count];
      hillGravity = new int[count];
      hillBrake = new int[count];
      hillJumpPower = new int[count];
      hillFall = new int[count];
      hillSlowdown = new int[count];
      hillSequences = new byte[count][];

      // hillBackSets is read after the byte sequence, not beside the other map bytes, so this read
      // order must match the stream layout.
      for(i = 0; i < count; ++i) {
         hillBackMaps[i] = in.readUnsignedByte();
         hillFrontMaps[i] = in.readUnsignedByte();
         hillGravity[i] = in.readUnsignedShort();
         hillBrake[i] = in.readUnsignedShort();
         hillJumpPower[i] = in.readUnsignedShort();
         hillFall[i] = in.readUnsignedShort();
         hillSlowdown[i] = in.readUnsignedShort();
         hillSequences[i] = MathUtil.readBytes(in);
         hillBackSets[i] = in.readUnsignedByte();
      }

      count = in.readShort();
      riderLabels = new int[count];
      riderSprites = new int[count];
      riderTiltAccel = new int[count];
      riderTiltCap = new int[count];
      riderDamping = new int[count];
      riderSpeedAccel = new int[count];
      tileSrc = new int[count];
      riderMaxTilt = new int[count];
      riderMaxSpeed = new int[count];

      for(i = 0; i < count; ++i) {
         riderLabels[i] = in.readByte();
         riderSprites[i] = in.readByte();
         riderTiltAccel[i] = in.readShort();
         riderTiltCap[i] = in.readShort();
         riderDamping[i] = in.readShort();
         riderSpeedAccel[i] = in.readShort();
         tileSrc[i] = in.readShort();
         riderMaxTilt[i] = in.readShort();
         riderMaxSpeed[i] = in.readShort();
      }

      count = in.readShort();
      channelMaps = new int[count];
      pathCounts = new int[count];
      channelPaces = new int[count];
      channelKinds = new int[count][];
      channelRows = new int[count][];

      for(i = 0; i < count; ++i) {
         channelMaps[i] = in.readUnsignedByte();
         // The pace is raised by 20 percent with integer arithmetic: a stored 250 becomes 300, and
         // 7 becomes 8.
         channelPaces[i] = in.readUnsignedShort() * 120 / 100;
         pathCounts[i] = in.readUnsignedByte();
         int total = 0;
         short points = in.readShort();
         // Two fixed entries come before the stream points: (0, 1) and (0, 20). Stream point p
         // goes to index p + 2.
         channelKinds[i] = new int[points + 2];
         channelRows[i] = new int[points + 2];
         int[] xs = channelKinds[i];
         int[] ys = channelRows[i];

         for(int p = 0; p < points; ++p) {
            xs[p + 2] = in.readUnsignedByte();
            // Rows hold running totals of the stored deltas: deltas 5 and 10 give rows 5 and 15 at
            // indices 2 and 3.
            total += in.readUnsignedShort();
            ys[p + 2] = total;
         }

         xs[0] = 0;
         ys[0] = 1;
         xs[1] = 0;
         ys[1] = 20;
      }

      count = in.readShort();
      cueIds = new int[count];
      cueKeys = new int[count];
      cueScenes = new int[count];

      for(i = 0; i < count; ++i) {
         cueIds[i] = in.readUnsignedByte();
         cueKeys[i] = in.readUnsignedByte();
         cueScenes[i] = in.readUnsignedByte();
      }

      count = in.readShort();
      sceneKinds = new int[count];
      sceneTextBases = new int[count];
      sceneCasts = new byte[count][];
      sceneSpeakers = new int[count][];
      sceneTextOffsets = new int[count][];

      // Each scene holds a kind, a text base, a cast byte list and a step count, followed by one
      // speaker and one text offset per step.
      for(i = 0; i < count; ++i) {
         sceneKinds[i] = in.readUnsignedByte();
         sceneTextBases[i] = in.readUnsignedByte();
         sceneCasts[i] = MathUtil.readBytes(in);
         short steps = in.readShort();
         sceneSpeakers[i] = new int[steps];
         sceneTextOffsets[i] = new int[steps];

         for(int h = 0; h < steps; ++h) {
            sceneSpeakers[i][h] = in.readUnsignedByte();
            sceneTextOffsets[i][h] = in.readUnsignedByte();
         }
      }

   }

   public final void draw() {
      if (!paused) {
         this.drawAll();
      }

   }

   /**
    * Draws in layer order, so messages cover the background, the dialog covers messages and the
    * soft keys are drawn on top.
    */
   public void drawHud() {
      this.drawBackgroundLayer();
      drawMessages();
      drawDialog();
      this.drawSoftKeys();
   }

   public void drawBackgroundLayer() {
   }

   /**
    * With a dialog open, the left soft key shows messages[32], and the right one shows
    * messages[55] only when the scene can be skipped; otherwise only the pause key is drawn.
    */
   public final void drawSoftKeys() {
      GMIDlet.graphics.setClip(0, 0, AppCanvas.screenWidth, AppCanvas.screenHeight);
      if (currentScene != -1) {
         String right = null;
         if (skippable) {
            right = AppCanvas.messages[55];
         }

         MathUtil.drawSoftKeys(AppCanvas.messages[32], right);
      } else {
         this.drawPauseKey(null);
      }

   }

   public final void drawPauseKey(String text) {
      MathUtil.drawSoftKeyIcon(GMIDlet.images[21], null);
      MathUtil.drawSoftKeyIcon(null, text);
   }

   /**
    * Returns the shared template object from Sprite.templates rather than a new sprite, so
    * repeated calls with one id return the same object.
    */
   public static final Sprite getItem(int id) {
      Sprite sprite;
      (sprite = Sprite.templates[id]).alive = true;
      sprite.running = true;
      sprite.instanceCount = 1;
      return sprite;
   }

   /**
    * Adds one sprite reference per cast entry, only for a scene started with sceneActive set.
    */
   public static final void referenceCast(int scene) {
      if (scene != -1 && sceneActive) {
         byte[] cast = sceneCasts[scene];

         for(int i = 0; i < cast.length; ++i) {
            byte entry = cast[i];
            Sprite.addReference(castTable[entry * 3 + 0]);
         }

      }
   }

   /**
    * Releases the sprite id of each of the 11 castTable triples, whatever scene was referenced.
    */
   public static final void releaseCast() {
      int count = castTable.length / 3;

      for(int i = 0; i < count; ++i) {
         Sprite.releaseReference(castTable[i * 3 + 0]);
      }

   }

   /**
    * Returns the scene of the index-th cue (counting from 0) that matches both id and key. found
    * only increases on a match because && short-circuits. Example: matches at positions 3 and 7
    * with index 1 return cueScenes[7]. Returns -1 when there are not enough matches.
    */
   public static final int findScene(int id, int key, int index) {
      int count = cueIds.length;
      int found = 0;
      int[] ids = cueIds;
      int[] keys = cueKeys;

      for(int i = 0; i < count; ++i) {
         if (ids[i] == id && keys[i] == key && found++ == index) {
            return cueScenes[i];
         }
      }

      return -1;
   }

   public static final void startScene(int scene) {
      if (scene == -1) {
         currentScene = -1;
      } else {
         // Clearing the pending and last key stops the key that opened the scene from also
         // advancing it.
         AppCanvas.pendingKey = lastKeyCode = 0;
         int width = AppCanvas.screenWidth;
         int height = AppCanvas.screenHeight;
         currentScene = scene;
         tailShown = true;
         sceneActive = true;
         // A scene is skippable only when it has more than one step.
         skippable = sceneSpeakers[currentScene].length - 1 != 0;
         switch(sceneKinds[currentScene]) {
         case 0:
            byte[] cast = sceneCasts[currentScene];
            // Kind 0 spaces the cast evenly across the width. For width 240 and two entries,
            // spacing is 120 and x is 60 then 180. y is height minus an eighth, so a height of 320
            // gives 280.
            int spacing = width / cast.length;
            int x = spacing / 2;
            int y = height - height / 8;

            for(int i = 0; i < cast.length; ++i) {
               byte entry = cast[i];
               int spriteId = castTable[entry * 3 + 0];
               int anim = castTable[entry * 3 + 1];
               int orientation = castTable[entry * 3 + 2];
               Sprite sprite;
               (sprite = getItem(spriteId)).forcedOrientation = orientation;
               sprite.setAnimation(anim);
               sprite.update();
               posX[i] = x;
               posY[i] = y;
               items[i] = sprite;
               x += spacing;
            }

            itemCount = cast.length;
         // Case 0 has no break and falls through here, so every kind resets step to 0 and loads
         // the first line.
         default:
            step = 0;
            loadCurrent();
         }
      }
   }

   /**
    * Shows a dialog beside one caller-supplied sprite at (x, y). sceneActive is false, so
    * drawDialog does not draw the sprite, and showPointer decides whether the panel gets a tail.
    */
   public static final void startSingle(int scene, Sprite sprite, int x, int y, boolean showPointer) {
      AppCanvas.pendingKey = lastKeyCode = 0;
      tailShown = showPointer;
      sceneActive = false;
      currentScene = scene;
      skippable = sceneSpeakers[scene].length - 1 != 0;
      posX[0] = x;
      posY[0] = y;
      items[0] = sprite;
      itemCount = 1;
      step = 0;
      loadCurrent();
   }

   /**
    * The text index is sceneTextBases plus the step's offset into MenuScreen.extraLabels, so a
    * scene's lines are addressed relative to its base.
    */
   private static void loadCurrent() {
      int base = sceneTextBases[currentScene];
      int speaker = sceneSpeakers[currentScene][step];
      int textIndex = sceneTextOffsets[currentScene][step];
      layoutText(speaker, MenuScreen.extraLabels[base + textIndex]);
   }

   /**
    * The box is 80 percent of the width and centred: width 240 gives boxW 192 and boxX 24. The
    * speaker index only picks the tail x and the first y guess, because the loop then raises the
    * box above every item.
    */
   private static void layoutText(int speaker, String text) {
      int width = AppCanvas.screenWidth;
      boxW = 80 * width / 100;
      lines = ItemList.wrapText(text, boxW, 2);
      boxH = lines.length * BitmapFont.getAdvance(2);
      Sprite speakerSprite = items[speaker];
      if (speaker == 0) {
         boxTailX = posX[0];
         boxX = (width - boxW) / 2;
         // Example: y 280, a top offset of -40 and two lines of advance 12 (boxH 24) give boxY 280
         // - 40 - 24 - 30 = 186.
         boxY = posY[0] + speakerSprite.getTopOffset() - boxH - 30;
      } else {
         boxTailX = posX[1];
         boxX = (width - boxW) / 2;
         boxY = posY[1] + speakerSprite.getTopOffset() - boxH - 30;
      }

      for(int i = 0; i < itemCount; ++i) {
         Sprite sprite = items[i];
         boxY = Math.min(boxY, posY[i] + sprite.getTopOffset() - boxH - 30);
      }

      // The box never goes above y = 10, even if that means it overlaps a tall sprite.
      boxY = Math.max(10, boxY);
   }

   public static final void drawDialog() {
      if (currentScene != -1) {
         Graphics g = GMIDlet.graphics;
         int width = AppCanvas.screenWidth;
         int height = AppCanvas.screenHeight;
         if (sceneActive) {
            g.setClip(0, 0, width, height);

            for(int i = 0; i < itemCount; ++i) {
               int x = posX[i];
               int y = posY[i];
               Sprite sprite;
               (sprite = items[i]).setAnimation(sprite.currentAnimIndex);
               sprite.draw(x, y);
               sprite.update();
            }
         }

         if (tailShown) {
            drawPanel(boxX, boxY, boxW, boxH, boxTailX);
         } else {
            drawPanel(boxX, boxY, boxW, boxH, -1);
         }

         g.setClip(0, 0, width, height);
         int centerX = boxX + boxW / 2;
         int y = boxY;
         int lineCount = lines.length;
         int advance = BitmapFont.getAdvance(2);

         for(int i = 0; i < lineCount; ++i) {
            // Each wrapped line is drawn with its x at the box centre, one font advance below the
            // previous line.
            BitmapFont.drawString(2, lines[i], centerX, y, 17);
            y += advance;
         }

      }
   }

   /**
    * Returns true while the dialog stays open, so the caller can treat the key as used. With no
    * scene open, it returns false and the key passes on.
    */
   public static final boolean handleInput(int keyCode) {
      if (currentScene == -1) {
         return false;
      } else {
         // The skip key ends a skippable scene at once.
         if (skippable && keyCode == GMIDlet.keyCodes[12]) {
            keyBit = lastKeyCode = AppCanvas.pendingKey = 0;
            currentScene = -1;
         }

         if (isConfirmKey(keyCode)) {
            keyBit = lastKeyCode = AppCanvas.pendingKey = 0;
            int lastStep = sceneSpeakers[currentScene].length - 1;
            // Confirm moves to the next step and loads its text, and closes the dialog after the
            // last step.
            if (step < lastStep) {
               ++step;
               loadCurrent();
            } else {
               currentScene = -1;
            }
         }

         return currentScene != -1;
      }
   }

   public static final boolean isConfirmKey(int keyCode) {
      // Accepts keyCodes[11], keyCodes[3] or 53, the MIDP code of the 5 key.
      return keyCode == GMIDlet.keyCodes[11] || keyCode == GMIDlet.keyCodes[3] || keyCode == 53;
   }

   /**
    * Only in playMode 3, shows a title and the stage number counted from 1, so stage 0 is shown as
    * 1; level 1 uses a different title.
    */
   public static final void drawStageLabel() {
      if (MenuScreen.playMode == 3) {
         String title = AppCanvas.messages[38];
         if (MenuScreen.currentLevel == 1) {
            title = AppCanvas.messages[54];
         }

         showMessage(20, title + " " + (stage + 1));
      }

   }

   /**
    * Shows a message only when no message is alive, so a toast never stacks on other messages. It
    * is placed a third of the way down the screen.
    */
   public static final void showToast(String text) {
      if (msgCount == 0) {
         addMessage(AppCanvas.screenWidth / 2, AppCanvas.screenHeight / 3, 20, text);
      }

   }

   public static final void showMessage(int lifetime, Object text) {
      addMessage(AppCanvas.screenWidth / 2, AppCanvas.screenHeight / 2, lifetime, text);
   }

   /**
    * Takes the first free slot. When all eight slots are busy, the message is silently dropped.
    */
   public static final void addMessage(int x, int y, int lifetime, Object text) {
      int slot = -1;

      for(int i = 0; i < 8; ++i) {
         if (msgTimer[i] == -1) {
            slot = i;
            break;
         }
      }

      if (slot != -1) {
         msgX[slot] = (short)x;
         msgY[slot] = (short)y;
         msgTimer[slot] = 0;
         msgLifetime[slot] = lifetime;
         msgText[slot] = text;
         ++msgCount;
      }
   }

   public static final void drawMessages() {
      if (msgCount != 0) {
         GMIDlet.graphics.setClip(0, 0, AppCanvas.screenWidth, AppCanvas.screenHeight);
         updateMessages();

         for(int i = 0; i < 8; ++i) {
            if (msgTimer[i] != -1) {
               short x = msgX[i];
               short y = msgY[i];
               Object text;
               if ((text = msgText[i]) instanceof String) {
                  // The scale goes from 4 toward 256 over the message's life: with lifetime 20 and
                  // timer 10 it is 4 + 128 = 132. Only String texts are drawn, and layoutMode is
                  // reset to 0 afterwards so other text is not scaled.
                  int scale = Math.min(256, 4 + 256 * msgTimer[i] / msgLifetime[i]);
                  BitmapFont.layoutMode = 2;
                  BitmapFont.scaleOrigin = x;
                  BitmapFont.scaleFactor = MathUtil.lerp(512, 256, scale);
                  BitmapFont.drawString(1, (String)text, x, y, 17);
                  BitmapFont.layoutMode = 0;
               }
            }
         }

      }
   }

   /**
    * Each frame adds one to the timer and moves the message up one pixel. A slot is freed once the
    * timer reaches its lifetime, so a lifetime of 20 is drawn for 19 frames and a lifetime of 1 is
    * never drawn.
    */
   private static void updateMessages() {
      int alive = 0;

      for(int i = 0; i < 8; ++i) {
         if (msgTimer[i] != -1) {
            int lifetime = msgLifetime[i];
            if (++msgTimer[i] < lifetime) {
               --msgY[i];
               ++alive;
            } else if (msgTimer[i] >= lifetime) {
               msgTimer[i] = -1;
            }
         }
      }

      // msgCount becomes the number of messages still alive, which lets showToast and drawMessages
      // skip work once all have expired.
      msgCount = alive;
   }

   public static final void clearMessages() {
      msgCount = 0;

      for(int i = 0; i < 8; ++i) {
         msgTimer[i] = -1;
         msgText[i] = null;
      }

   }

   public static final TileMap loadMap(int id, int width, int height, int set) {
      return TileMap.load(width, height, id, set);
   }

   /**
    * Draws a nine-slice frame from sprite 0's fragments. (x, y, w, h) is the inner area and the
    * border is drawn outside it: fragment 8 fills the centre, 1 and 6 tile the top and bottom, 3
    * and 4 the sides, and 2, 0, 7 and 5 are the corners.
    */
   public static final void drawFrame(int x, int y, int w, int h) {
      Graphics g = GMIDlet.graphics;
      g.setClip(0, 0, AppCanvas.screenWidth, AppCanvas.screenHeight);
      Sprite frame;
      (frame = getItem(0)).selectVariant(0, 0);
      Image image = frame.getFragmentImage(0);
      frame.getFragmentRect(8, tmpRect);
      MathUtil.drawTile(x, y, w, h, image, tmpRect[0], tmpRect[1], tmpRect[2], tmpRect[3]);
      frame.getFragmentRect(1, tmpRect);
      int topH = tmpRect[3];
      MathUtil.drawTile(x, y - topH, w, topH, image, tmpRect[0], tmpRect[1], tmpRect[2], tmpRect[3]);
      frame.getFragmentRect(6, tmpRect);
      MathUtil.drawTile(x, y + h, w, tmpRect[3], image, tmpRect[0], tmpRect[1], tmpRect[2], tmpRect[3]);
      frame.getFragmentRect(3, tmpRect);
      int leftW = tmpRect[2];
      MathUtil.drawTile(x - leftW, y, leftW, h, image, tmpRect[0], tmpRect[1], tmpRect[2], tmpRect[3]);
      frame.getFragmentRect(4, tmpRect);
      MathUtil.drawTile(x + w, y, tmpRect[2], h, image, tmpRect[0], tmpRect[1], tmpRect[2], tmpRect[3]);
      frame.getFragmentRect(2, tmpRect);
      // Every corner is placed using fragment 2's size, so all four corners must be the same size.
      int cornerW = tmpRect[2];
      int cornerH = tmpRect[3];
      MathUtil.drawRegion(g, image, tmpRect[0], tmpRect[1], tmpRect[2], tmpRect[3], x - cornerW, y - cornerH, 0);
      frame.getFragmentRect(0, tmpRect);
      MathUtil.drawRegion(g, image, tmpRect[0], tmpRect[1], tmpRect[2], tmpRect[3], x + w, y - cornerH, 0);
      frame.getFragmentRect(7, tmpRect);
      MathUtil.drawRegion(g, image, tmpRect[0], tmpRect[1], tmpRect[2], tmpRect[3], x - cornerW, y + h, 0);
      frame.getFragmentRect(5, tmpRect);
      MathUtil.drawRegion(g, image, tmpRect[0], tmpRect[1], tmpRect[2], tmpRect[3], x + w, y + h, 0);
   }

   /**
    * images[13] is a strip of five equal frames: four corners and a tail in the last frame. The
    * body, edges and borders are filled in white (16777215 is 0xFFFFFF), then two one-pixel lines
    * in two other colours outline each side.
    */
   public static final void drawPanel(int x, int y, int w, int h, int tailX) {
      Graphics g = GMIDlet.graphics;
      g.setClip(0, 0, AppCanvas.screenWidth, AppCanvas.screenHeight);
      Image corners;
      int cornerW = (corners = GMIDlet.images[13]).getWidth() / 5;
      int cornerH = corners.getHeight();
      g.setColor(16777215);
      g.fillRect(x, y, w, h);
      g.fillRect(x, y - cornerH, w, cornerH);
      g.fillRect(x, y + h, w, cornerH);
      g.fillRect(x - cornerW, y, cornerW, h);
      g.fillRect(x + w, y, cornerW, h);
      g.setColor(355207);
      g.drawLine(x, y - cornerH, x + w, y - cornerH);
      g.drawLine(x, y + h + cornerH - 1, x + w, y + h + cornerH - 1);
      g.drawLine(x - cornerW, y, x - cornerW, y + h);
      g.drawLine(x + w + cornerW - 1, y, x + w + cornerW - 1, y + h);
      g.setColor(11458046);
      g.drawLine(x, y - cornerH + 1, x + w, y - cornerH + 1);
      g.drawLine(x, y + h + cornerH - 2, x + w, y + h + cornerH - 2);
      g.drawLine(x - cornerW + 1, y, x - cornerW + 1, y + h);
      g.drawLine(x + w + cornerW - 2, y, x + w + cornerW - 2, y + h);
      MathUtil.drawRegion(g, corners, cornerW * 0, 0, cornerW, cornerH, x - cornerW, y - cornerH, 0);
      MathUtil.drawRegion(g, corners, cornerW * 1, 0, cornerW, cornerH, x + w, y - cornerH, 0);
      MathUtil.drawRegion(g, corners, cornerW * 3, 0, cornerW, cornerH, x - cornerW, y + h, 0);
      MathUtil.drawRegion(g, corners, cornerW * 2, 0, cornerW, cornerH, x + w, y + h, 0);
      if (tailX != -1) {
         // The tail is drawn two pixels up into the bottom border so that it joins the panel.
         MathUtil.drawRegion(g, corners, cornerW * 4, 0, cornerW, cornerH, tailX, y + h + cornerH - 2, 0);
      }

   }

   // narrows searchStart/searchCount to the sorted values inside [from, from + length - 1]
   public final void narrowRange(int[] sorted, int from, int length) {
      int start = this.searchStart;
      int count = this.searchCount;
      int skipped = 0;

      while(skipped < count && sorted[start + skipped] < from) {
         ++skipped;
      }

      start += skipped;
      count -= skipped;
      int last = from + length - 1;
      int size = sorted.length;

      for(int i = start + count; i < size && sorted[i] <= last; ++i) {
         ++count;
      }

      this.searchStart = start;
      this.searchCount = count;
   }

   /**
    * Rank 0 earns 5 points, rank 4 earns 1, and rank 5 or above earns 0.
    */
   public static final int placePoints(int rank) {
      return 1 * Math.max(0, 5 - rank);
   }

   /**
    * Multiplies by a random percentage within plus or minus percent of 100, then divides with
    * truncation. For value 200 and percent 10, the factor comes from MathUtil.randomRange(90,
    * 110), giving results around 180 to 220.
    */
   public static final int scale(int value, int percent) {
      return value * MathUtil.randomRange(100 - percent, 100 + percent) / 100;
   }

   /**
    * In playMode 3, choiceOrder holds finishing positions: each entrant's score is its stored
    * level stat plus placePoints for its position, and choiceRank is sorted by score and then
    * reversed. The selected entrant's position and bonus are computed in every mode.
    */
   public static final void refreshScores(int selected) {
      if (MenuScreen.playMode == 3) {
         for(int i = 0; i < 6; ++i) {
            int index = choiceOrder[i];
            choiceScores[index] = MenuScreen.levelStats[MenuScreen.currentLevel][index] + placePoints(i);
            rankText[index] = String.valueOf(choiceScores[index]);
         }

         MathUtil.sortByKeys(choiceRank, choiceScores, 6);
         MathUtil.reverse(choiceRank, 6);
      }

      scoreRank = MathUtil.indexOf(selected, choiceOrder, 0, 6);
      scoreBonus = placePoints(scoreRank);
   }

   /**
    * The frame starts at x 25 and y 45, with width - 50 and height - 105. It holds five row slots:
    * for height 320, frameH is 215, rowH is 43, the title is at 55 and the first row at 66.
    */
   public static final void drawResults() {
      Graphics g = GMIDlet.graphics;
      int width = AppCanvas.screenWidth;
      int height = AppCanvas.screenHeight;
      g.setClip(0, 0, width, height);
      int left = 25;
      int frameW = width - 50;
      int frameH = height - 45 - 60;
      drawFrame(left, 45, frameW, frameH);
      g.setClip(0, 0, width, height);
      Image bar;
      int barH = (bar = GMIDlet.images[10]).getHeight();
      int barW = bar.getWidth() / 3;
      int iconW = GMIDlet.images[8].getWidth() / 8;
      int rowH = frameH / 5;
      int rowY = 45 + rowH / 2;
      int titleY = 45 + rowH / 4;
      BitmapFont.drawString(1, MenuScreen.labels[30], left + frameW / 2, titleY + 0, 33);

      for(int i = 0; i < labelCount; rowY += rowH) {
         // the last row sits at the bottom of the frame
         if (i == labelCount - 1) {
            rowY = 45 + frameH - rowH / 2;
         }

         String name = MenuScreen.labels[labelIds[i]];
         String value = labelValues[i];
         int textY;
         int barY = (textY = rowY + iconW / 2) - barH;
         // The bar image has three frames: the middle one is tiled across the frame width and the
         // outer ones are drawn just outside it as end caps.
         MathUtil.drawTile(left, barY, frameW, barH, bar, barW, 0, barW, barH);
         MathUtil.drawRegion(g, bar, 0, 0, barW, barH, left - barW, barY, 0);
         MathUtil.drawRegion(g, bar, 2 * barW, 0, barW, barH, left + frameW, barY, 0);
         g.setClip(0, 0, width, height);
         BitmapFont.drawString(1, name, left + 2, textY, 36);
         BitmapFont.drawString(1, value, left + frameW, textY, 40);
         ++i;
      }

   }

   /**
    * Reads triples of label id, icon and result, resets choiceRank and choiceOrder to the order 0,
    * 1, 2 and so on, and supports at most six triples. The selected name is matched with ==, which
    * compares object references, so a match needs the same String object; it returns 0 if none
    * matches.
    */
   public static final int fillRanking(int[] table, int selectedLabel) {
      int count = table.length / 3;

      for(int i = 0; i < count; ++i) {
         choiceNames[i] = MenuScreen.labels[table[i * 3 + 0]];
         choiceIcons[i] = table[i * 3 + 1];
         choiceResults[i] = table[i * 3 + 2];
         choiceRank[i] = i;
         choiceOrder[i] = i;
      }

      choiceCount = count;
      String selectedName = MenuScreen.labels[selectedLabel];

      for(int i = 0; i < count; ++i) {
         if (selectedName == choiceNames[i]) {
            return i;
         }
      }

      return 0;
   }

   /**
    * Draws up to five rows in the given order, with each row's icon and its value from values.
    */
   public static final void drawChoices(int selected, int[] order, String[] values, String title) {
      Graphics g = GMIDlet.graphics;
      int width = AppCanvas.screenWidth;
      int height = AppCanvas.screenHeight;
      g.setClip(0, 0, width, height);
      int frameW = width - 50;
      int frameH = height - 45 - 60;
      drawFrame(25, 45, frameW, frameH);
      g.setClip(0, 0, width, height);
      Image icons;
      int iconW = (icons = GMIDlet.images[8]).getWidth() / 8;
      Image bar;
      int barH = (bar = GMIDlet.images[10]).getHeight();
      int barW = bar.getWidth() / 3;
      int rowH = frameH / 5;
      int rowY = 45 + rowH / 2;
      int titleY = 45 + rowH / 4;
      BitmapFont.drawString(1, title, 25 + frameW / 2, titleY + 0, 33);
      int rows = Math.min(choiceCount, 5);

      for(int i = 0; i < rows; rowY += rowH) {
         int index = order[i];
         // the selected row blinks
         if (!(selected == index && (tickCount & 4) == 0)) {
            String name = choiceNames[index];
            int icon = choiceIcons[index];
            int textY;
            int barY = (textY = rowY + iconW / 2) - barH;
            MathUtil.drawTile(25, barY, frameW, barH, bar, barW, 0, barW, barH);
            MathUtil.drawRegion(g, bar, 0, 0, barW, barH, 25 - barW, barY, 0);
            MathUtil.drawRegion(g, bar, 2 * barW, 0, barW, barH, 25 + frameW, barY, 0);
            g.setClip(0, 0, width, height);
            MathUtil.drawRegion(g, icons, icon * iconW, 0, iconW, icons.getHeight(), 25, rowY, 3);
            g.setClip(0, 0, width, height);
            BitmapFont.drawString(1, name, 25 + iconW / 2 + 2, textY, 36);
            BitmapFont.drawString(1, values[index], 25 + frameW, textY, 40);
         }

         ++i;
      }

   }

   /**
    * images[20] is split into five equal frames, and frame picks which one to draw.
    */
   public static final void drawIcon(int x, int y, int frame, int anchor) {
      Graphics g = GMIDlet.graphics;
      Image icons;
      int iconW = (icons = GMIDlet.images[20]).getWidth() / 5;
      MathUtil.drawRegion(g, icons, iconW * frame, 0, iconW, icons.getHeight(), x, y, anchor);
   }

   public static final void setSpriteReference(int id, boolean add) {
      if (add) {
         Sprite.addReference(id);
      } else {
         Sprite.releaseReference(id);
      }

   }

   /**
    * Adds or releases one reference for each id in order, so an id listed twice changes its count
    * twice.
    */
   public static final void setSpriteReferences(int[] ids, boolean add) {
      int i;
      if (add) {
         for(i = 0; i < ids.length; ++i) {
            Sprite.addReference(ids[i]);
         }
      } else {
         for(i = 0; i < ids.length; ++i) {
            Sprite.releaseReference(ids[i]);
         }
      }

   }
}
