/*
 * Loads level tables from a binary stream into parallel static arrays, then runs the scene's
 * screen overlays: a fading banner, a right-to-left text ticker, floating number effects, tiled
 * backgrounds and a sliding message panel. readData must run before loadBackground or showItemInfo
 * index those tables, and init must run after the sprites and images it reads are loaded. Each
 * frame onRender draws the banner, the ticker, the status icon, and the panel while state is
 * nonzero. The panel is a state machine: showResult, showDialog or showItemInfo enters it,
 * updateDialog (through canExit) advances it, and drawResult paints it.
 */
package game;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class GameScene extends GameLoop {

	public static final char[] charBuffer = new char[32];
	/**
	 * Row used by showItemInfo to pick an entry from frameSound, animFlag or mobZ, and shown
	 * one-based in the panel title.
	 */
	public static int itemIndex;

	/**
	 * One entry per background record; bgLeftIds and bgRightIds are appended to "/bg" by
	 * loadBackground to name the two layer images.
	 */
	public static int[] bgIds;
	public static int[] bgLeftIds;
	public static int[] bgRightIds;
	public static short[][] tileShapes;
	public static short[][] tileCoords;

	/**
	 * Parallel tables filled slot by slot by readFrame; showItemInfo also reads frameSound as the
	 * row-to-string mapping for type 0.
	 */
	public static int[] frameIds;
	public static byte[] frameOffsetX;
	public static byte[] frameOffsetY;
	public static byte[] frameOffsetW;
	public static byte[] frameOffsetZ;
	public static byte[] frameAnchorX;
	public static byte[] frameAnchorY;
	public static byte[] frameLayer;
	public static short[] frameDuration;
	public static short[][] frameParts;
	public static byte[] frameFlags;
	public static short[] frameTimer;
	public static byte[] frameMode;
	public static byte[] frameSpeed;
	public static byte[] frameAlpha;
	public static byte[] frameScale;
	public static byte[] frameSound;

	/**
	 * Parallel tables filled by readSprite; animFlag is the showItemInfo mapping for type 1.
	 */
	public static int[] animIds;
	public static short[][] animKeys;
	public static short[][] animHitboxes;
	public static short[] animX;
	public static short[] animY;
	public static int[] animDelay;
	public static int[] animLoop;
	public static int[] animStart;
	public static int[] animEnd;
	public static int[] animSpeedA;
	public static int[] animSpeedB;
	public static int[] animGroup;
	public static int[] animPriority;
	public static short[][] animEvents;
	public static int[] animRange;
	public static int[] animWidth;
	public static int[] animHeight;
	public static int[] animDirX;
	public static int[] animDirY;
	public static int[] animRot;
	public static int[] animTint;
	public static int[] animSlot;
	public static int[] animCount;
	public static int[] animMask;
	public static byte[] animFlag;

	/**
	 * Parallel tables filled by readMob; each record's seven track arrays share one length, and
	 * mobZ is the showItemInfo mapping for type 2.
	 */
	public static int[] mobIds;
	public static byte[] mobHp;
	public static byte[] mobAtk;
	public static byte[] mobDef;
	public static byte[] mobSpeed;
	public static byte[] mobRange;
	public static byte[] mobGold;
	public static byte[] mobLevel;
	public static byte[] mobKind;
	public static byte[] mobSide;
	public static byte[] mobFlags;
	public static byte[] mobX;
	public static byte[] mobY;
	public static byte[] mobZ;
	public static byte[] mobSize;
	public static byte[][] mobTrackA;
	public static byte[][] mobTrackB;
	public static byte[][] mobTrackC;
	public static byte[][] mobTrackD;
	public static byte[][] mobTrackE;
	public static byte[][] mobTrackF;
	public static byte[][] mobTrackG;
	public static byte[] mobCount;
	public static byte[][] mobKeyTimes;
	public static short[][] mobKeyX;
	public static short[][] mobKeyY;

	public static int rank;
	public static int resultCount;
	public static int sceneParam;
	public static int[] resultValues = new int[10];
	public static int[] resultFormats = new int[10];
	public static String[] resultLabels = new String[10];

	public static int phase;
	public static int phaseStart;
	public static int result;
	public static int levelScore;
	/**
	 * resume sets every bit, and onRender clears bit 0 after each frame.
	 */
	public static int stateFlags;

	public static boolean bannerActive;
	public static String bannerText;
	public static int bannerStartTime;
	public static int bannerDuration;
	public static byte bannerAlpha;

	public GameScene() {
	}

	/**
	 * Clears the ticker and effects, then reopens panel sprite 40, which also sets dialogState
	 * back to 0.
	 */
	public void reset() {
		super.reset();
		resetScroll();
		openPanel(40);
	}

	public void pressKey(int keyCode) {
		super.pressKey(keyCode);
	}

	/**
	 * Reads Sprite.sprites[38] and GMIDlet.images[6], so both must already be loaded.
	 */
	public static final void init() {
		loadAssets();
	}

	/**
	 * Reads four sections in fixed order: backgrounds, glyphs, frames, sprites, mobs each preceded
	 * by a signed short count. A count of zero leaves empty arrays, and a negative count throws
	 * NegativeArraySizeException.
	 */
	public static final void readData(DataInputStream stream) throws Exception {
		short count = stream.readShort();
		bgIds = new int[count];
		bgLeftIds = new int[count];
		bgRightIds = new int[count];
		// Each background record is six bytes: an int id followed by two unsigned bytes.
		for (int i = 0; i < count; i++) {
			bgIds[i] = stream.readInt();
			bgLeftIds[i] = stream.readUnsignedByte();
			bgRightIds[i] = stream.readUnsignedByte();
		}
		short glyphCnt = stream.readShort();
		tileShapes = new short[glyphCnt][];
		tileCoords = new short[glyphCnt][];
		for (int i = 0; i < glyphCnt; i++) {
			short[] tileShape = MathUtil.readShortArray(stream);
			short[] tilePos = MathUtil.readShortArray(stream);
			// Indexes 0 to 17, so each coordinate array must hold at least nine x,y pairs or an
			// ArrayIndexOutOfBoundsException stops the load. The factors cancel, so a short value
			// comes back unchanged.
			for (int j = 0; j < 9; j++) {
				tilePos[j * 2 + 0] = (short) (tilePos[j * 2 + 0] * 240 / 240);
				tilePos[j * 2 + 1] = (short) (tilePos[j * 2 + 1] * 320 / 320);
			}
			tileShapes[i] = tileShape;
			tileCoords[i] = tilePos;
		}
		// The short count variable is reused for each later section.
		count = stream.readShort();
		frameIds = new int[count];
		frameOffsetX = new byte[count];
		frameOffsetY = new byte[count];
		frameOffsetW = new byte[count];
		frameOffsetZ = new byte[count];
		frameAnchorX = new byte[count];
		frameAnchorY = new byte[count];
		frameLayer = new byte[count];
		frameDuration = new short[count];
		frameParts = new short[count][];
		frameFlags = new byte[count];
		frameTimer = new short[count];
		frameMode = new byte[count];
		frameSpeed = new byte[count];
		frameAlpha = new byte[count];
		frameScale = new byte[count];
		frameSound = new byte[count];
		for (int i = 0; i < count; i++) {
			readFrame(stream, i);
		}
		count = stream.readShort();
		animIds = new int[count];
		animKeys = new short[count][];
		animHitboxes = new short[count][];
		animEvents = new short[count][];
		animX = new short[count];
		animY = new short[count];
		animDelay = new int[count];
		animLoop = new int[count];
		animStart = new int[count];
		animEnd = new int[count];
		animSpeedA = new int[count];
		animSpeedB = new int[count];
		animGroup = new int[count];
		animPriority = new int[count];
		animRange = new int[count];
		animWidth = new int[count];
		animHeight = new int[count];
		animDirX = new int[count];
		animDirY = new int[count];
		animRot = new int[count];
		animTint = new int[count];
		animSlot = new int[count];
		animCount = new int[count];
		animMask = new int[count];
		animFlag = new byte[count];
		for (int i = 0; i < count; i++) {
			readSprite(stream, i);
		}
		count = stream.readShort();
		mobIds = new int[count];
		mobHp = new byte[count];
		mobAtk = new byte[count];
		mobDef = new byte[count];
		mobSpeed = new byte[count];
		mobRange = new byte[count];
		mobGold = new byte[count];
		mobLevel = new byte[count];
		mobKind = new byte[count];
		mobSide = new byte[count];
		mobFlags = new byte[count];
		mobX = new byte[count];
		mobY = new byte[count];
		mobZ = new byte[count];
		mobSize = new byte[count];
		mobTrackA = new byte[count][];
		mobTrackB = new byte[count][];
		mobTrackC = new byte[count][];
		mobTrackD = new byte[count][];
		mobTrackE = new byte[count][];
		mobTrackF = new byte[count][];
		mobTrackG = new byte[count][];
		mobCount = new byte[count];
		mobKeyTimes = new byte[count][];
		mobKeyX = new short[count][];
		mobKeyY = new short[count][];
		for (int i = 0; i < count; i++) {
			readMob(stream, i);
		}
	}

	/**
	 * Reads the whole record into locals before storing it. Layout: unsigned id, two skipped
	 * bytes, seven signed bytes, a short, a short array, a flag byte, an unsigned short, four
	 * unsigned bytes and a sound byte.
	 */
	private static void readFrame(DataInputStream stream, int slot) throws Exception {
		int frameId = stream.readUnsignedByte();
		stream.readByte();
		stream.readByte();
		byte offsetX = stream.readByte();
		byte offsetY = stream.readByte();
		byte offsetW = stream.readByte();
		byte offsetZ = stream.readByte();
		byte anchorX = stream.readByte();
		byte anchorY = stream.readByte();
		byte layer = stream.readByte();
		short duration = stream.readShort();
		short[] parts = MathUtil.readShortArray(stream);
		byte flags = stream.readByte();
		int timer = stream.readUnsignedShort();
		int mode = stream.readUnsignedByte();
		int speed = stream.readUnsignedByte();
		int alpha = stream.readUnsignedByte();
		int scale = stream.readUnsignedByte();
		byte sound = stream.readByte();
		frameIds[slot] = frameId;
		frameOffsetX[slot] = offsetX;
		frameOffsetY[slot] = offsetY;
		frameOffsetW[slot] = offsetW;
		frameOffsetZ[slot] = offsetZ;
		frameAnchorX[slot] = anchorX;
		frameAnchorY[slot] = anchorY;
		frameLayer[slot] = layer;
		frameDuration[slot] = duration;
		frameParts[slot] = parts;
		frameFlags[slot] = flags;
		// Unsigned values wrap when narrowed: a timer of 40000 is stored as -25536, and an alpha
		// of 200 as -56.
		frameTimer[slot] = (short) timer;
		frameMode[slot] = (byte) mode;
		frameSpeed[slot] = (byte) speed;
		frameAlpha[slot] = (byte) alpha;
		frameScale[slot] = (byte) scale;
		frameSound[slot] = sound;
	}

	/**
	 * Reads fields in stream order, which differs from the assignment order below. speedA and
	 * speedB come near the end of the record, after count.
	 */
	private static void readSprite(DataInputStream stream, int slot) throws Exception {
		int spriteId = stream.readUnsignedByte();
		short[] keys = MathUtil.readShortArray(stream);
		short[] hitboxes = MathUtil.readShortArray(stream);
		int x = stream.readUnsignedShort();
		int y = stream.readUnsignedShort();
		int delay = stream.readUnsignedByte();
		int loop = stream.readUnsignedByte();
		int start = stream.readUnsignedByte();
		int end = stream.readUnsignedByte();
		int group = stream.readUnsignedByte();
		int priority = stream.readUnsignedByte();
		short[] events = MathUtil.readShortArray(stream);
		int range = stream.readUnsignedByte();
		int width = stream.readUnsignedShort();
		int height = stream.readUnsignedShort();
		int dirX = stream.readUnsignedByte();
		int dirY = stream.readUnsignedByte();
		int rot = stream.readUnsignedByte();
		int tint = stream.readUnsignedByte();
		int slotV = stream.readUnsignedByte();
		int count = stream.readUnsignedByte();
		int speedA = stream.readUnsignedByte();
		int speedB = stream.readUnsignedByte();
		int mask = stream.readUnsignedByte();
		byte flag = stream.readByte();
		animIds[slot] = spriteId;
		animKeys[slot] = keys;
		animHitboxes[slot] = hitboxes;
		animEvents[slot] = events;
		// Unsigned shorts above 32767 turn negative here, for example 40000 becomes -25536.
		animX[slot] = (short) x;
		animY[slot] = (short) y;
		animDelay[slot] = delay;
		animLoop[slot] = loop;
		animStart[slot] = start;
		animEnd[slot] = end;
		animSpeedA[slot] = speedA;
		animSpeedB[slot] = speedB;
		animGroup[slot] = group;
		animPriority[slot] = priority;
		animRange[slot] = range;
		animWidth[slot] = width;
		animHeight[slot] = height;
		animDirX[slot] = dirX;
		animDirY[slot] = dirY;
		animRot[slot] = rot;
		animTint[slot] = tint;
		animSlot[slot] = slotV;
		animCount[slot] = count;
		animMask[slot] = mask;
		animFlag[slot] = flag;
	}

	/**
	 * Fixed fields are stored as they are read. Then come two counted sections: track entries of
	 * seven interleaved bytes, and key entries of one byte plus two shorts.
	 */
	private static void readMob(DataInputStream stream, int slot) throws Exception {
		int mobId = stream.readUnsignedByte();
		mobIds[slot] = mobId;
		mobHp[slot] = stream.readByte();
		mobAtk[slot] = stream.readByte();
		mobDef[slot] = stream.readByte();
		mobSpeed[slot] = stream.readByte();
		mobRange[slot] = stream.readByte();
		mobGold[slot] = stream.readByte();
		mobLevel[slot] = stream.readByte();
		mobKind[slot] = stream.readByte();
		mobSide[slot] = stream.readByte();
		mobFlags[slot] = stream.readByte();
		mobX[slot] = stream.readByte();
		mobY[slot] = stream.readByte();
		mobZ[slot] = stream.readByte();
		short cnt = stream.readShort();
		// Only the low byte of the count is kept, so 200 entries record as -56, while the arrays
		// keep their full length.
		mobSize[slot] = (byte) cnt;
		mobTrackA[slot] = new byte[cnt];
		mobTrackB[slot] = new byte[cnt];
		mobTrackC[slot] = new byte[cnt];
		mobTrackD[slot] = new byte[cnt];
		mobTrackE[slot] = new byte[cnt];
		mobTrackF[slot] = new byte[cnt];
		mobTrackG[slot] = new byte[cnt];
		for (int i = 0; i < cnt; i++) {
			mobTrackA[slot][i] = stream.readByte();
			mobTrackB[slot][i] = stream.readByte();
			mobTrackC[slot][i] = stream.readByte();
			mobTrackD[slot][i] = stream.readByte();
			mobTrackE[slot][i] = stream.readByte();
			mobTrackF[slot][i] = stream.readByte();
			mobTrackG[slot][i] = stream.readByte();
		}
		cnt = stream.readShort();
		mobCount[slot] = (byte) cnt;
		mobKeyTimes[slot] = new byte[cnt];
		mobKeyX[slot] = new short[cnt];
		mobKeyY[slot] = new short[cnt];
		for (int i = 0; i < cnt; i++) {
			mobKeyTimes[slot][i] = stream.readByte();
			mobKeyX[slot][i] = stream.readShort();
			mobKeyY[slot][i] = stream.readShort();
		}
	}

	/**
	 * Sets every bit of stateFlags.
	 */
	public void resume() {
		super.resume();
		stateFlags = -1;
	}

	/**
	 * Always records the new phase, result and start time. Only a non-null text opens the panel,
	 * in text-only mode (dialogState 1) with the sprite hidden and no title line.
	 */
	public final void showDialog(int newPhase, int newResult, String text) {
		phaseStart = GameLoop.totalTimeMs;
		phase = newPhase;
		result = newResult;
		if (text != null) {
			dialogState = 1;
			panel.visible = false;
			showResult(null, text);
		}
	}

	public void onKey(int keyCode) {
	}

	public final void onRender() {
		if (bannerActive) {
			// The comparison is strict, so the banner still draws on the frame where elapsed time
			// equals bannerDuration.
			if (totalTimeMs - bannerStartTime > bannerDuration) {
				bannerActive = false;
			} else {
				drawBanner();
			}
		}
		if (scrollEnabled) {
			drawScroll();
		}
		drawStatus();
		stateFlags &= ~0x01;
		if (state != 0) {
			drawResult();
		}
	}

	/**
	 * Draws status image 2 at the bottom-left, or flush with the bottom-right when key mapping 11
	 * matches mapping 1.
	 */
	public void drawStatus() {
		Graphics g = GMIDlet.graphics;
		int cw = MainCanvas.screenWidth;
		int ch = MainCanvas.screenHeight;
		g.setClip(0, 0, cw, ch);
		int x = 0;
		if (GMIDlet.keyCodes[11] == GMIDlet.keyCodes[1]) {
			x = cw - GMIDlet.getImageWidth(2);
		}
		int y = ch;
		GMIDlet.drawImageIndex(2, x, y, Graphics.BOTTOM | Graphics.LEFT);
	}

	/**
	 * Five-slot pool in which a life of -1 marks a free slot. Arrays start at 0, so every slot
	 * counts as live until clearEffects runs, which resetScroll does.
	 */
	private static byte[] effectLife = new byte[5];
	private static short[] effectX = new short[5];
	private static short[] effectY = new short[5];
	private static int[] effectType = new int[5];
	public static byte difficulty = 0;

	/**
	 * When all five slots are busy, the effect is dropped without notice.
	 */
	public static final void spawnEffect(int x, int y, int type) {
		byte slot;
		if ((slot = findFreeEffectSlot()) > -1) {
			effectX[slot] = (short) x;
			effectY[slot] = (short) y;
			effectType[slot] = type;
			effectLife[slot] = 0;
		}
	}

	/**
	 * Scans from slot 4 down to 0 and returns the highest free index, or -1.
	 */
	private static byte findFreeEffectSlot() {
		byte slot = -1;
		int i = 5;
		while (--i >= 0) {
			if (effectLife[i] == -1) {
				slot = (byte) i;
				break;
			}
		}
		return slot;
	}

	private static void updateEffects() {
		// With the default difficulty, a number rises 2 px on each of lives 1 to 19 (38 px in
		// all), holds on lives 20 to 39, and frees at 40. With difficulty 1 it frees at life 10,
		// after rising 18 px.
		for (int i = 5; --i >= 0;) {
			// 如果该效果有效
			if (effectLife[i] >= 0) {
				// 效果生命+1
				if (++effectLife[i] < 20) {
					// 如果效果生命小于20，效果的y坐标向上移动2
					effectY[i] -= 2;
				} else if (effectLife[i] >= 40) {
					// 如果效果生命大于等于40，该效果无效
					effectLife[i] = -1;
				}
				// 如果游戏难度为1，且效果生命大于等于10，该效果无效
				if (difficulty == 1 && effectLife[i] >= 10) {
					effectLife[i] = -1;
				}
			}
		}
	}

	public static final void drawEffects() {
		// 更新效果的状态和位置
		updateEffects();
		for (int i = 5; --i >= 0;) {
			// 如果该效果有效
			if (effectLife[i] >= 0) {
				// Font 11 with anchor 17, which is HCENTER|TOP, centres the number on its x.
				Font.drawInt(11, effectType[i], effectX[i], effectY[i], 17);
			}
		}
	}

	private static void clearEffects() {
		for (int i = 5; --i >= 0;) {
			effectLife[i] = -1;
		}
	}

	/**
	 * The ticker is a ring of 16 lines starting at lineHead with lineCount entries. scrollX is the
	 * screen x of the head line's left edge, and each width already includes trailing padding.
	 */
	public static int bannerBaseY = 250;
	public static int bannerSlot;
	public static int shownFlags;
	public static boolean scrollEnabled = true;
	private static int scrollSpeed;
	private static int[] lineWidths = new int[16];
	private static String[] lineTexts = new String[16];
	private static int lineHead;
	private static int lineCount;
	private static int scrollX;
	public static int lineHeight;
	public static int scrollBaseY;

	/**
	 * Moves the ticker start to the right screen edge at 12 px per frame, and also frees every
	 * effect slot.
	 */
	public static final void resetScroll() {
		lineHead = 0;
		lineCount = 0;
		scrollX = MainCanvas.screenWidth;
		scrollSpeed = 12;
		lineHeight = GMIDlet.getImageHeight(5);
		clearEffects();
	}

	/**
	 * Each index from base to base+31 gets its own bit, so for base 10, index 13 uses bit 8. A
	 * text is queued once until that bit is cleared from shownFlags.
	 */
	public static final void queueIndexed(int base, int index) {
		int bit = 1 << (index - base);
		if (scrollEnabled && (shownFlags & bit) == 0) {
			shownFlags |= bit;
			queueText(UpgradeScreen.strings[index]);
		}
	}

	/**
	 * flag may carry several bits; if any of them is already set, nothing is queued.
	 */
	public static final void queueOnce(String text, int flag) {
		if (scrollEnabled && (shownFlags & flag) == 0) {
			shownFlags |= flag;
			queueText(text);
		}
	}

	public static final void queueText(String text) {
		if (!scrollEnabled) {
			return;
		}
		int size = lineWidths.length;
		// A full ring drops the new text.
		if (lineCount == size) {
			return;
		}
		// Widens the last line by the space left before the right edge, so the new text enters
		// from off screen. Example: screen 240, scrollX 100, one width 60 gives end 160, so the
		// tail grows by 80 and the new line starts at 240.
		if (lineCount > 0) {
			int end = scrollX;
			for (int i = 0; i < lineCount; i++) {
				end += lineWidths[(lineHead + i) % size];
			}
			int gap = MainCanvas.screenWidth - end;
			if (gap < 0) {
				gap = 0;
			}
			int tail = (lineHead + lineCount - 1) % size;
			lineWidths[tail] += gap;
		}
		int slot = (lineHead + lineCount) % size;
		// 每条文字后留出四个 'A' 宽的间距
		int paddingW = 4 * Font.getCharWidth(6, 'A');
		lineWidths[slot] = Font.getStringWidth(6, text) + paddingW;
		lineTexts[slot] = text;
		lineCount++;
	}

	/**
	 * Retires lines that have scrolled fully off the left edge, draws the strip and the lines that
	 * overlap the screen, then shifts everything left by scrollSpeed.
	 */
	public static final void drawScroll() {
		if (lineCount == 0) {
			return;
		}

		Graphics g = GMIDlet.graphics;
		g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
		int curX = scrollX;
		// Centres the font line inside the strip image, then drops it 4 px.
		int curY = scrollBaseY + ((lineHeight - Font.getLineHeight(6)) / 2) + 4;
		int count = lineCount;
		int head = lineHead;
		int size = lineTexts.length;
		int startIndex = 0;
		int endIndex;
		// A line retires once its right edge is at or left of x 0. Example: scrollX -50 with width
		// 40 gives -10, so it retires and scrollX becomes -10. count and head keep their old
		// values, so later indices stay consistent.
		while (startIndex < count) {
			int i = (head + startIndex) % size;
			int w = lineWidths[i];
			if ((curX + w) > 0) {
				break;
			}
			curX += w;
			lineHead = (lineHead + 1) % size;
			lineCount--;
			scrollX = curX;
			if (lineCount == 0) {
				scrollX = MainCanvas.screenWidth;
				return;
			}
			startIndex++;
		}
		int visibleWidth = curX;
		endIndex = startIndex;
		// Stops after the first line whose right edge reaches the screen width; lines past it are
		// not drawn.
		while (endIndex < count) {
			int i = (head + endIndex) % size;
			visibleWidth += lineWidths[i];
			if (visibleWidth >= MainCanvas.screenWidth) {
				endIndex++;
				break;
			}
			endIndex++;
		}
		MainCanvas.tileImage(0, scrollBaseY, MainCanvas.screenWidth, lineHeight, GMIDlet.images[5]);
		for (int i = startIndex; i < endIndex; i++) {
			int k = (head + i) % size;
			String s = lineTexts[k];
			int w = lineWidths[k];
			Font.drawString(6, s, curX, curY, 20);
			curX += w;
		}
		scrollX -= scrollSpeed;
	}

	/**
	 * Font slot is 7 plus index, capped at 10; the text is strings[8 + index].
	 */
	public static final void startBanner(int index, int duration) {
		bannerSlot = Math.min(7 + index, 10);
		bannerText = UpgradeScreen.strings[8 + index];
		bannerActive = true;
		bannerStartTime = GameLoop.totalTimeMs;
		bannerDuration = duration;
		bannerAlpha = 0x32;
	}

	/**
	 * Overwrites the font slot's glyph spacing just for this draw and then restores it. The value
	 * drops 10 per frame and is clamped at 1: 40, 30, 20, 10, 1, so the letters close up over five
	 * frames.
	 */
	private void drawBanner() {
		Graphics g = GMIDlet.graphics;
		g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
		byte old = Font.glyphSpacing[bannerSlot];
		bannerAlpha -= 10;
		if (bannerAlpha < 1) {
			bannerAlpha = 1;
		}
		Font.glyphSpacing[bannerSlot] = bannerAlpha;
		Font.drawString(bannerSlot, bannerText, MainCanvas.screenWidth >> 1, bannerBaseY, Graphics.HCENTER | Graphics.TOP);
		Font.glyphSpacing[bannerSlot] = old;
	}

	/**
	 * Starts at -1 so the first loadBackground call always loads.
	 */
	private static int bgIndex = -1;
	private static Image bgImage;
	private static Image bgImage2;

	/**
	 * Reloads both layer images only when the index changes, clearing the old references first.
	 */
	public static final void loadBackground(int index) {
		if (bgIndex != index) {
			bgIndex = index;
			bgImage = null;
			bgImage2 = null;
			bgImage = MainCanvas.loadImage("/bg" + bgLeftIds[index]);
			bgImage2 = MainCanvas.loadImage("/bg" + bgRightIds[index]);
		}
	}

	/**
	 * Tiles the first layer across one row from the top-left. If its height already covers the
	 * screen it stops there; otherwise the second row of tiles starts 10 px above the first
	 * layer's bottom, overlapping it.
	 */
	public static final void drawBackgroundLayers() {
		Graphics g = GMIDlet.graphics;
		int w = MainCanvas.screenWidth;
		int h = MainCanvas.screenHeight;
		g.setClip(0, 0, w, h);
		if (bgImage != null) {
			int bgW = bgImage.getWidth();
			int bgH = bgImage.getHeight();
			int startX = 0;
			int startY = 0;
			do {
				g.drawImage(bgImage, startX, startY, 0);
				startX += bgW;
			} while (startX < w);
			startY += bgH;
			if (startY >= h) {
				return;
			}
		}
		if (bgImage2 != null) {
			int bgW = bgImage2.getWidth();
			bgImage2.getHeight();
			int startX = 0;
			int startY = bgImage.getHeight() - 10;
			do {
				g.drawImage(bgImage2, startX, startY, 0);
				startX += bgW;
			} while (startX < w);
		}
	}

	public static Sprite titlePanel;

	/**
	 * Returns the shared sprite from Sprite.sprites after marking it visible and active.
	 */
	public static final Sprite getPanel(int id) {
		Sprite spr = Sprite.sprites[id];
		spr.visible = true;
		spr.active = true;
		return spr;
	}

	private static void loadAssets() {
		titlePanel = getPanel(38);
		titlePanel.setFrame(0, 0);
		titleImage = titlePanel.getImage(0);
		titleHeight = titleImage.getHeight();
		Image img = GMIDlet.images[6];
		// The digit strip holds one glyph per character of the 14-character key, so each glyph
		// width is the image width divided by 14.
		digitWidth = img.getWidth() / "0123456789/%:+".length();
		digitHeight = img.getHeight();
	}

	public static Image titleImage;
	public static int titleHeight;

	/**
	 * Three-slice draw: the left cap at x 0, the right cap flush with the right screen edge, and
	 * the middle band between the sprite's left and right bounds tiled over the gap. Example:
	 * image 100 wide with edges 20 and 80 gives 20 px caps and a 60 px band tiled over screenWidth
	 * minus 40.
	 */
	public final void drawPanel(int y) {
		int spriteWidth = titleImage.getWidth();
		int spriteHeight = titleImage.getHeight();
		int leftEdge = titlePanel.getLeft();
		int rightEdge = titlePanel.getRight();
		Graphics g = GMIDlet.graphics;
		g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
		int dx = 0;
		int dy = 0;
		int leftWidth = leftEdge - 0;
		int rightWidth = spriteWidth - rightEdge;
		MainCanvas.drawImageRegion(g, titleImage, 0, 0, leftWidth, spriteHeight, dx, y + dy);
		MainCanvas.drawImageRegion(g, titleImage, rightEdge, 0, rightWidth, spriteHeight, MainCanvas.screenWidth - rightWidth, y + dy);
		dx += leftWidth;
		leftWidth += rightWidth;
		MainCanvas.tileImageRegion(dx, y + dy, dx, y + dy, MainCanvas.screenWidth - leftWidth, spriteHeight, titleImage, leftEdge, 0, rightEdge - leftEdge, spriteHeight);
	}

	public static int digitWidth;
	public static int digitHeight;

	/**
	 * Draws the first length characters as fixed-width cells of a glyph strip whose order follows
	 * key, and returns the x just past the last glyph. Anchor must equal RIGHT or HCENTER exactly;
	 * combined flags such as RIGHT|TOP fall to left alignment.
	 */
	public static final int drawText(Image image, String key, char[] text, int length, int x, int y, int anchor) {
		int keyLen = key.length();
		int glyphW = image.getWidth() / keyLen;
		int glyphH = image.getHeight();
		int totalW = length * glyphW;
		int tx = x;
		switch (anchor) {
			case Graphics.RIGHT:
				tx -= totalW;
				break;
			case Graphics.HCENTER:
				tx -= totalW / 2;
				break;
			default:
				break;
		}
		Graphics g = GMIDlet.graphics;
		for (int i = 0; i < length; i++) {
			char ch = text[i];
			int idx = key.indexOf(ch);
			int sx = idx * glyphW;
			MainCanvas.drawImageRegion(g, image, sx, 0, glyphW, glyphH, tx, y);
			tx += glyphW;
		}
		return tx;
	}

	public static Sprite panel;
	public static int screenTop;
	public static int state = -1;

	/**
	 * Slide positions come from frame 0's bounds and the bottom edge from frame 3's. On a 240 px
	 * screen panelWidth is 204 and panelMinX is 18.
	 */
	public static final void openPanel(int index) {
		panel = getPanel(index);
		panel.setFrame(0, 0);
		panelY = screenTop - panel.getBottom();
		panelStartX = MainCanvas.screenWidth - panel.getLeft();
		panelEndX = 0 - panel.getRight();
		panelMidX = MainCanvas.screenWidth / 2 - panel.getLeft();
		panel.setFrame(3, 0);
		panelWidth = 85 * MainCanvas.screenWidth / 100;
		panelMinX = (MainCanvas.screenWidth - panelWidth) / 2;
		panelBottom = panelY + panel.getBottom();
		dialogState = 0;
	}

	private static String[] lines;
	private static int panelX;
	private static int panelY;
	private static int panelStartX;
	private static int panelEndX;
	private static int panelMidX;
	private static int panelStartTime;
	private static int panelMinX;
	private static int panelBottom;
	private static int panelWidth;
	private static int panelHeight;

	/**
	 * Swallows any pending key so that the press which opened the panel cannot close it, and
	 * starts the slide-in from panelStartX. With no message the title is the only line; otherwise
	 * the title (if any) leads the wrapped message lines.
	 */
	public static final void showResult(String title, String message) {
		GameLoop.activeKeyVk = 0;
		MainCanvas.pendingKey = 0;
		state = 1;
		panel.setAnimation(1, false);
		panel.phase = 1;
		panelX = panelStartX;
		panelStartTime = (int) System.currentTimeMillis();
		if (message == null) {
			lines = new String[1];
			lines[0] = title;
		} else {
			Vector vector = new Vector();
			if (title != null) {
				vector.addElement(title);
			}
			lines = Menu.wrapTextInto(vector, message, panelWidth, 6);
		}
		// Shows for at least 5 s, or 2 s per line: 2 lines give 5000 ms and 3 lines give 6000 ms.
		displayTime = Math.max(5000, 2000 * lines.length);
		panelHeight = Font.getLineHeight(6) * lines.length + 20;
	}

	private static int displayTime;

	/**
	 * Returns true when no panel is active. Otherwise it advances one step and returns whether the
	 * panel has just closed.
	 */
	public static final boolean updateDialog() {
		if (state == 0) {
			return true;
		}
		int keyA = MainCanvas.pendingKey;
		int keyB = GameLoop.activeKeyVk;
		// A confirm key (mapping 12, mapping 3 or numeric 5), whether pending or active, closes
		// the panel at once from any state.
		boolean isKeyA = keyA == GMIDlet.keyCodes[12] || keyA == GMIDlet.keyCodes[3] || keyA == Canvas.KEY_NUM5;
		boolean isKeyB = keyB == GMIDlet.keyCodes[12] || keyB == GMIDlet.keyCodes[3] || keyB == Canvas.KEY_NUM5;
		if (isKeyA || isKeyB) {
			GameLoop.activeKeyVk = 0;
			MainCanvas.pendingKey = 0;
			state = 0;
			return true;
		}
		// Normal flow is 1 slide in by 6 px per call, 3 wait for the open animation, 5 hold, 4
		// wait for the close animation, 2 slide out, 0 done. Text-only mode waits 1000 ms hidden
		// in state 1, then goes from 5 straight to 0.
		switch (state) {
			case 1:
				if (dialogState == 1) {
					panel.visible = false;
					// Times are truncated to int, but the difference stays correct for intervals
					// under about 24 days.
					if ((int) System.currentTimeMillis() - panelStartTime > 1000) {
						panel.visible = true;
						state = 5;
						panelStartTime = (int) System.currentTimeMillis();
					}
					return false;
				}
				panelX = Math.max(panelMidX, panelX - 6);
				if (panelX == panelMidX) {
					state = 3;
					panel.setAnimation(2, false);
				}
				break;
			case 2:
				panelX -= 6;
				if (panelX < panelEndX) {
					state = 0;
				}
				break;
			case 3:
				if (panel.finished) {
					state = 5;
					panel.setAnimation(3, false);
					panelStartTime = (int) System.currentTimeMillis();
				}
				break;
			case 4:
				if (panel.finished) {
					state = 2;
					panel.setAnimation(1, false);
				}
				break;
			case 5:
				if ((int) System.currentTimeMillis() - panelStartTime > displayTime) {
					state = 4;
					if (dialogState == 1) {
						state = 0;
					}
					panel.setAnimation(4, false);
				}
				break;
		}
		if (state != 0) {
			panel.update();
		}
		if (state == 0) {
			return true;
		}
		return false;
	}

	/**
	 * Ignores since and reports only whether the panel has closed.
	 */
	public final boolean canExit(int since) {
		return updateDialog();
	}

	/**
	 * 0 shows the sliding sprite panel; 1 shows only the rounded text box, with no sprite.
	 */
	static byte dialogState = 0;

	public static final void drawResult() {
		if (panel == null || !panel.visible) {
			return;
		}
		if (dialogState == 0) {
			panel.draw(panelX, panelY);
		}
		// Example: panelWidth 204 and panelHeight 60 give pad 15 and extendY 19, so the box is 234
		// by 79 px, starting 15 px left of panelMinX and 9 px above the text block.
		if (panel.animation == 3 || dialogState == 1) {
			int x = panelMinX;
			int y = panelBottom - panelHeight;
			int panelWidth = GameScene.panelWidth;
			int panelHeight = GameScene.panelHeight;
			Graphics g = GMIDlet.graphics;
			g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
			int radius = Math.min(panelWidth, panelHeight);
			int pad = radius / 4;
			int extendY = pad + 4;
			g.setColor(0xFFFFFF);
			g.fillRoundRect((x - pad), (y - (extendY >> 1)), (panelWidth + pad * 2), (panelHeight + extendY), panelWidth, panelHeight);
			g.setColor(0x000000);
			g.drawRoundRect((x - pad), (y - (extendY >> 1)), (panelWidth + pad * 2), (panelHeight + extendY), panelWidth, panelHeight);
			x += panelWidth / 2;
			y += 10;
			int n = lines.length;
			int lineH = Font.getLineHeight(6);
			for (int i = 0; i < n; i++) {
				Font.drawString(6, lines[i], x, y, Graphics.HCENTER | Graphics.TOP);
				y += lineH;
			}
		}
		if (MainCanvas.scene != null) {
			int x = 0;
			int y = MainCanvas.screenHeight;
			int anchor = Graphics.BOTTOM | Graphics.LEFT;
			if (GMIDlet.keyCodes[11] == GMIDlet.keyCodes[1]) {
				x = MainCanvas.screenWidth - GMIDlet.getImageWidth(2);
			}
			GMIDlet.drawImageIndex(2, x, y, anchor);
		}
		int bottomY = MainCanvas.screenHeight - 1;
		// The label from texts[40] sits bottom-left when mapping 12 matches mapping 0, otherwise
		// bottom-right.
		if (GMIDlet.keyCodes[12] == GMIDlet.keyCodes[0]) {
			Font.drawString(0, MainCanvas.texts[40], 0, bottomY, Graphics.LEFT | Graphics.BOTTOM);
			return;
		}
		int rightX = MainCanvas.screenWidth;
		Font.drawString(0, MainCanvas.texts[40], rightX, bottomY, Graphics.RIGHT | Graphics.BOTTOM);
	}

	/**
	 * Builds a title from texts[39] and itemIndex+1 (index 0 shows 1), and a body from one of
	 * three string lists, using the byte that the type's table holds for itemIndex. Any other type
	 * throws IllegalStateException.
	 */
	public static final void showItemInfo(int type) {
		GameLoop.mappedActionIndex = 0;
		bannerActive = false;
		String[] list = null;
		byte[] mapping = null;
		switch (type) {
			case 0:
				list = UpgradeScreen.hintStrings;
				mapping = frameSound;
				break;
			case 1:
				list = UpgradeScreen.tipStrings;
				mapping = animFlag;
				break;
			case 2:
				list = UpgradeScreen.messageStrings;
				mapping = mobZ;
				break;
			default:
				throw new IllegalStateException();
		}
		dialogState = 0;
		byte v = mapping[itemIndex];
		// A mapping of -1 switches to text-only mode with no body, so the panel shows only the
		// title.
		if (v == -1) {
			dialogState = 1;
			list = UpgradeScreen.levelNames;
		}
		// Mode 4 always shows levelNames[12] with an empty title, overriding the lookup above.
		if (UpgradeScreen.gameMode == 4) {
			list = UpgradeScreen.levelNames;
			v = 12;
		}
		StringBuffer sb = new StringBuffer(MainCanvas.texts[39]);
		sb.append(' ');
		sb.append(itemIndex + 1);
		String title = sb.toString();
		if (UpgradeScreen.gameMode == 4) {
			title = "";
		}
		String text = null;
		if (v != -1) {
			sb.setLength(0);
			sb.append(' ');
			sb.append(list[v]);
			text = sb.toString();
		}
		showResult(title, text);
	}

}
