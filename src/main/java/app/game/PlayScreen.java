/*
 * Runs the play screen one round at a time. setupRound loads the stage's tile map, sprites and
 * per-rider physics. Each tick then consumes keys, advances the rider state machine, scrolls the
 * track and tests stage items in the rows just crossed. Distance and tilt are kept in 16.16 fixed
 * point: distance becomes a row index by dividing its integer part by 16, and tilt (clamped to ±50
 * units) picks a point on the arc tables that places the rider sprite. Once distance passes the
 * finish row the rider brakes and computeScore fills the result and ranking tables. setKey then
 * moves state through the result, ranking and exit screens, while drawing reads the fields the
 * tick path writes.
 */
package app.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PlayScreen extends GameLoop {
   /**
    * 0 means no tutorial; 1 to 4 walk through tips. While it is nonzero the round timer does not
    * advance and updateHits skips every item.
    */
   private int tutorialStep;
   /**
    * Bit value 2 is set once tilt reaches full left and 1 once it reaches full right; tutorial
    * step 3 ends when the value is 3.
    */
   private int pressFlags;
   private int tutorialRow;
   private int hitCount;
   private int coinCount;
   private int penalty;
   private int finalScore;
   /**
    * Overlay mode read by setKey and drawAll: 0 play, 1 tip dialog, 2 results, 3 ranking, 4 rank
    * table, 5 team-round title.
    */
   private int state;
   /**
    * Sum of frameDelta over the ticks in which the rider state lets time run; drawHud and
    * computeScore divide it by 1000 to get seconds.
    */
   private int elapsedTicks;
   /**
    * Holds tickCount at launch, then is replaced by the tick span of the run when the finish is
    * passed; computeScore divides simulated results by it.
    */
   private int runTicks;
   /**
    * -1 means nothing queued; the hit path sets it and tick plays it at the start of the next
    * tick.
    */
   private int pendingSound;
   private int playerRow;
   private int roundIndex;
   private String title;
   private TileMap trackMap;
   private int trackScrollX;
   private int trackScrollY;
   private int trackViewHeight;
   /**
    * 0 intro, 1 run-up, 2 launch animation, 3 riding, 4 hovering, 5 stumble, 6 fall, 7 blinking
    * recovery, 8 braking after finish, 9 switch to results, 10 idle.
    */
   private int riderState;
   private int screenX;
   private int screenY;
   /**
    * speed and distance are 16.16; distance gains speed every tick, so 65536 is one unit per tick
    * and one row is 16 units.
    */
   private int speed;
   private int distance;
   /**
    * Row reached on the previous updateHits call, so items in every row crossed since then get
    * tested, even at high speed.
    */
   private int lastRow;
   /**
    * Index into the stage's item arrays of the item hit this tick, or -1.
    */
   private int hitIndex;
   private int blinkUntil;
   private int pushes;
   private Sprite player;
   /**
    * 32 or 64 waiting to be spent with the boost key: 32 sets a speed boost, 64 a shield.
    */
   private int pendingPowerUp;
   /**
    * boostUntil and shieldUntil are row numbers; each effect lasts while the current row is below
    * its value.
    */
   private int boostUntil;
   private int shieldUntil;
   private int lift;
   private int hoverTicks;
   private int dx;
   private int dy;
   private int segment;
   /**
    * tilt and tiltVel are 16.16; tilt stays within ±3276800 (±50 units), and its integer magnitude
    * indexes heightSteps.
    */
   private int tilt;
   private int tiltVel;
   private int anchorX;
   private int anchorY;
   private int centerX;
   private int baseY;
   private Sprite intro;
   private Sprite channelSprite;
   /**
    * Indicator cycle: 0 idle, 1 opening, 3 held open, 2 closing. cycleTarget is the row at which
    * the next change happens.
    */
   private int cycleState;
   private int cycleTarget;
   private int cycleStep;
   private int cycleProgress;
   private Sprite indicator;
   /**
    * 16.16 distance of the stage's first zero-kind row; passing it ends the run.
    */
   private int finishDistance;
   private int trackPace;
   /**
    * Limits set by setupPhysics from per-rider percentage tables, all in 16.16.
    */
   private int maxSpeed;
   private int maxTilt;
   private int tiltAccel;
   private int tiltCap;
   private int damping;
   private int speedAccel;
   // six ints per entry: sprite id, animation, orientation, lateral position, half-width, flags
   private static final int[] trackData = new int[]{
         32, 0, 3, -99, 99, 128, 21, 0, 3, -30, 30, 1, 21, 0, 1, 30, 30, 1, 21, 1, 3, -36, 12, 1, 21, 1, 1, 36, 12, 1, 22, 0,
         3, 0, 8, 2, 22, 1, 3, -10, 8, 2, 22, 2, 3, -20, 8, 2, 22, 3, 3, -30, 8, 2, 22, 4, 3, -40, 8, 2, 22, 5, 3, -50, 8, 2,
         22, 1, 1, 10, 8, 2, 22, 2, 1, 20, 8, 2, 22, 3, 1, 30, 8, 2, 22, 4, 1, 40, 8, 2, 22, 5, 1, 50, 8, 2, 26, 0, 1, 0, 7, 8,
         26, 0, 1, -10, 7, 8, 26, 0, 1, -20, 7, 8, 26, 0, 1, -30, 7, 8, 26, 0, 1, -35, 7, 8, 26, 0, 1, 10, 7, 8, 26, 0, 1, 20, 7, 8,
         26, 0, 1, 30, 7, 8, 26, 0, 1, 35, 7, 8, 36, 0, 1, 0, 10, 16, 36, 0, 1, -10, 10, 16, 36, 0, 1, -20, 10, 16, 36, 0, 1, -30, 10, 16,
         36, 0, 1, -35, 10, 16, 36, 0, 1, 10, 10, 16, 36, 0, 1, 20, 10, 16, 36, 0, 1, 30, 10, 16, 36, 0, 1, 35, 10, 16, 37, 0, 1, 0, 10, 32,
         37, 0, 1, -10, 10, 32, 37, 0, 1, -20, 10, 32, 37, 0, 1, -30, 10, 32, 37, 0, 1, -35, 10, 32, 37, 0, 1, 10, 10, 32, 37, 0, 1, 20, 10, 32,
         37, 0, 1, 30, 10, 32, 37, 0, 1, 35, 10, 32, 38, 0, 1, 0, 10, 64, 38, 0, 1, -10, 10, 64, 38, 0, 1, -20, 10, 64, 38, 0, 1, -30, 10, 64,
         38, 0, 1, -35, 10, 64, 38, 0, 1, 10, 10, 64, 38, 0, 1, 20, 10, 64, 38, 0, 1, 30, 10, 64, 38, 0, 1, 35, 10, 64, 43, 0, 3, 100, 0, 0,
         43, 0, 1, 100, 0, 0
   };
   /**
    * (x, y) scroll step pairs indexed by cycleStep, applied each tick while the indicator is held
    * open: step 1 moves left one pixel, step 2 right, steps 0 and 3 not at all.
    */
   private static final int[] nudgeData = new int[]{0, 0, -1, 0, 1, 0, 0, 0};
   /**
    * Breakpoints of |tilt| from 0 to 50. arcX and arcY give the rider offset at each breakpoint,
    * and tiltAnimations gives the animation for each segment.
    */
   private static int[] heightSteps = new int[]{0, 10, 20, 30, 40, 50};
   private static int[] tiltAnimations = new int[]{0, 1, 2, 3, 3, 3};
   private static int[] arcX = new int[]{0, 21, 44, 60, 75, 84};
   private static int[] arcY = new int[]{102, 100, 90, 81, 63, 45};
   /**
    * Triples per rider; the second value serves as the result icon and the third as a pace
    * percentage for simulated results.
    */
   public static final int[] competitorTable = new int[]{14, 1, 100, 15, 6, 100, 11, 4, 120, 12, 2, 130, 10, 0, 135, 13, 3, 140};
   /**
    * Three rows use palette 0, then three use palette 1, giving stripes that shift as the row
    * advances.
    */
   private static final int[] rowPalettes = new int[]{0, 0, 0, 1, 1, 1};
   /**
    * Shared slot positions and sprites for the nine coin kinds (trackData entries 16 to 24, all
    * with flag 8), filled by initCoins.
    */
   private static int[] coinX = new int[9];
   private static int[] coinY = new int[9];
   private static Sprite[] coins = new Sprite[9];
   /**
    * Sprite ids whose references stay held while a round is active, alongside the player sprite.
    */
   private static final int[] spriteIds = new int[]{18, 19, 21, 22, 25, 26};

   /**
    * Resets everything for a new round; it runs from init, after each team round and on retry.
    * Clearing searchStart and searchCount and calling initCoins come first, so the collision
    * window and coin slots start fresh. In team mode (playMode 5) the character for this round
    * comes from teamCharacters, and the round opens in state 5 with a numbered title until
    * confirm.
    */
   private void setupRound() {
      searchStart = 0;
      searchCount = 0;
      this.initCoins();
      this.clearMessages();
      if (MenuScreen.playMode == 5) {
         character = MenuScreen.teamCharacters[this.roundIndex];
      }

      // Variant (0,12) is selected before reading its bottom offset, so baseY is measured on that
      // frame.
      this.channelSprite = getItem(18);
      this.channelSprite.selectVariant(0, 12);
      this.centerX = AppCanvas.screenWidth / 2;
      this.baseY = AppCanvas.screenHeight - this.channelSprite.getBottomOffset();
      this.anchorX = this.centerX;
      this.anchorY = this.baseY;
      this.segment = 0;
      this.tilt = 0;
      this.dx = arcX[0];
      this.dy = arcY[0];
      this.screenX = this.anchorX + this.dx;
      this.screenY = this.anchorY + this.dy;
      this.distance = 0;
      this.indicator = getItem(19);
      // character must already be set here, since it chooses the player sprite and, through
      // setupPhysics, the physics row.
      int playerId = riderSprites[character];
      this.player = getItem(playerId);
      this.player.forcedOrientation = 1;
      // Only sprite 20 gets a random palette offset.
      if (playerId == 20) {
         this.player.paletteOffset = MathUtil.randomRange(0, 2);
      }

      // setupTrack reads anchorY and channelSprite, so both must be set before this call.
      this.setupTrack(stage);
      this.setupPhysics(character);
      this.player.setAnimation(6, false);
      this.intro = getItem(25);
      this.intro.setAnimation(0, false);
      this.intro.update();
      this.boostUntil = -1;
      this.shieldUntil = -1;
      this.channelSprite.selectVariant(0, 0);
      this.channelSprite.forcedOrientation = 1;
      drawStageLabel();
      // Clearing keyBit and lastKeyCode drops any press made before the round began.
      keyBit = 0;
      lastKeyCode = 0;
      this.elapsedTicks = 0;
      scoreBonus = 0;
      this.hitCount = 0;
      this.coinCount = 0;
      this.penalty = 0;
      this.finalScore = 0;
      this.state = 0;
      this.riderState = 0;
      this.distance = 0;
      this.hitIndex = 0;
      this.speed = 0;
      this.blinkUntil = 0;
      this.pushes = 0;
      this.pendingPowerUp = 0;
      this.boostUntil = 0;
      this.shieldUntil = 0;
      if (MenuScreen.playMode == 5) {
         this.state = 5;
         this.title = AppCanvas.messages[47] + " " + (this.roundIndex + 1);
      }
   }

   /**
    * Scales a percentage to parts per thousand: 120 gives 1000*120/100 = 1200.
    */
   public static final int scaleSpeed(int percent) {
      return 1000 * percent / 100;
   }

   /**
    * Clears bit 128 (the consumed mark set by updateHits) on item kinds from index 2 up to the
    * first zero kind, whose row sets finishDistance. It then loads the stage map, sized to the
    * area above the channel, and activates the round's sprites. For example, a finish row of 300
    * gives 16*300 << 16 = 4800 units.
    */
   private void setupTrack(int track) {
      int[] kinds = channelKinds[track];

      for (int row = 2; row < kinds.length; row++) {
         kinds[row] &= -129;
         if (kinds[row] == 0) {
            this.finishDistance = 16 * channelRows[track][row] << 16;
            break;
         }
      }

      // trackPace later scales every competitor pace in computeScore.
      this.trackPace = scaleSpeed(channelPaces[track]);
      this.clearMessages();
      this.channelSprite.selectVariant(0, 0);
      this.trackViewHeight = this.anchorY + this.channelSprite.getBottomOffset();
      int mapId = channelMaps[track];
      this.trackMap = TileMap.load(AppCanvas.screenWidth, this.trackViewHeight, mapId, -1);
      // Background and sheet columns are copied from the menu map instead of kept from the loaded
      // map.
      this.trackMap.background = MenuScreen.backgroundMap.background;
      this.trackMap.sheetColumns = MenuScreen.backgroundMap.sheetColumns;
      this.trackMap.setBounds(0, 0, 8, 1);
      // The view starts at the horizontal middle of the map, 30 pixels down.
      this.trackScrollX = this.trackMap.mapPixelWidth / 2;
      this.trackScrollY = 30;
      this.trackMap.scrollTo(this.trackScrollX, this.trackScrollY);
      this.setRoundActive(true);
   }

   /**
    * Converts each percentage to 16.16, so 50 becomes (50<<16)/100 = 32768, one half. Also resets
    * the rider state, hit index, indicator cycle (first opening after row 20) and lift.
    */
   private void setupPhysics(int index) {
      // percentages converted to 16.16 fixed point
      this.tiltAccel = (riderTiltAccel[index] << 16) / 100;
      this.tiltCap = (riderTiltCap[index] << 16) / 100;
      this.damping = (riderDamping[index] << 16) / 100;
      this.speedAccel = (riderSpeedAccel[index] << 16) / 100;
      this.maxTilt = (riderMaxTilt[index] << 16) / 100;
      this.maxSpeed = (riderMaxSpeed[index] << 16) / 100;
      // tiltAccel is doubled after conversion, so a table value of 50 gives one full unit per
      // tick.
      this.tiltAccel <<= 1;
      this.riderState = 0;
      this.hitIndex = -1;
      this.cycleState = 0;
      this.cycleTarget = 20;
      this.cycleStep = 0;
      this.cycleProgress = 0;
      this.lift = 0;
   }

   /**
    * Routes a key by overlay state; play state falls through to the base class.
    */
   public final void setKey(int key) {
      switch (this.state) {
         case 1:
            if (!GameLoop.handleInput(key)) {
               this.state = 0;
            }

            return;
         case 2:
            if (!GameLoop.isConfirmKey(key)) {
               return;
            } else if (MenuScreen.playMode == 5 && ++this.roundIndex < MenuScreen.teamSize) {
               this.setupRound();
               return;
            } else {
               this.state = 3;
               return;
            }
         // Key 12 restarts from the first team round. In playMode 3 with scoreRank of 5 or more,
         // keys are ignored here. Otherwise, outside playMode 3, control falls into case 4, where
         // confirm sets exit code 1.
         case 3:
            if (key == GMIDlet.keyCodes[12]) {
               this.roundIndex = 0;
               this.setupRound();
               return;
            }

            if (MenuScreen.playMode == 3 && scoreRank >= 5) {
               return;
            }

            if (GameLoop.isConfirmKey(key) && MenuScreen.playMode == 3) {
               this.state = 4;
               return;
            }
         case 4:
            if (GameLoop.isConfirmKey(key)) {
               this.state = 0;
               this.setExitCode(1);
            }

            return;
         // Confirm closes the team title and returns the rider to the intro state.
         case 5:
            if (GameLoop.isConfirmKey(key)) {
               this.state = 0;
               this.riderState = 0;
            }

            return;
         default:
            super.setKey(key);
      }
   }

   public final void start() {
      super.start();
      SoundManager.play(1);
   }

   /**
    * The tutorial runs only when hasFlag(64) returns 1, playMode is 3 and stage is 0.
    */
   public final void init() {
      super.init();
      this.pendingSound = -1;
      SoundManager.stopCurrent();
      this.tutorialStep = 0;
      if (GMIDlet.hasFlag(64) == 1 && MenuScreen.playMode == 3 && stage == 0) {
         this.tutorialStep = 1;
      }

      this.setupRound();
   }

   /**
    * Releases the map and sprite references held for the round.
    */
   public final void onHide() {
      this.setRoundActive(false);
   }

   /**
    * 85 queues the shield power-up. 86 puts distance past the finish, so the next riding tick
    * enters braking. 84 and any other code do nothing.
    */
   public final void onCheat(int code) {
      switch (code) {
         case 84:
         default:
            break;
         case 85:
            this.pendingPowerUp = 64;
            break;
         case 86:
            this.distance = this.finishDistance + 1;
      }
   }

   /**
    * A sound queued during the previous update plays first, so a hit is heard one tick after it
    * happens.
    */
   public final void tick() {
      if (this.pendingSound != -1) {
         SoundManager.play(this.pendingSound);
         this.pendingSound = -1;
      }

      this.updateRound();
      super.tick();
   }

   /**
    * keyBit is read and cleared once per tick, so a press counts for a single tick; game logic
    * runs only while no scene plays (currentScene == -1).
    */
   private void updateRound() {
      int pressed = keyBit;
      keyBit = 0;
      lastKeyCode = 0;
      if (currentScene == -1) {
         this.updateTrack();
         this.updatePlayer(pressed);
         this.updateHits();
      }
   }

   private void updateTrack() {
      int wrapX = this.trackMap.mapPixelWidth / 8;
      int wrapY = this.trackMap.mapPixelHeight / 1;
      // the view shifts sideways with the tilt
      int shift = MathUtil.lerp(16, -16, 256 * (this.tilt + 3276800) / 6553600);
      // shift comes from a weight running from 0 at tilt -50 to 256 at +50; tilt 0 gives 128,
      // halfway between 16 and -16.
      int newAnchorX = this.centerX + shift;
      // The scroll moves by the anchor change so the map follows the shifted view; adding wrapX
      // before the modulo keeps the result non-negative for steps up to one wrap.
      this.trackScrollX = this.trackScrollX + (this.anchorX - newAnchorX);
      this.trackScrollX = (this.trackScrollX + wrapX) % wrapX;
      this.anchorX = newAnchorX;
      int row = (this.distance >> 16) / 16;
      switch (this.cycleState) {
         // Idle until the row passes cycleTarget, then picks a step of at least 1 and starts
         // opening.
         case 0:
            if (row > this.cycleTarget) {
               this.cycleState = 1;
               this.cycleTarget = row;
               this.cycleStep = 1 + MathUtil.randomRange(0, 2);
               this.cycleProgress = 0;
            }
            break;
         case 1:
            // Opening: progress equals the rows passed since the target, up to the last variant;
            // the indicator then holds for 20 to 30 rows.
            int openFrames = this.indicator.countVariants(this.cycleStep);
            this.cycleProgress = Math.max(0, row - this.cycleTarget);
            if (this.cycleProgress >= openFrames - 1) {
               this.cycleState = 3;
               this.cycleTarget = row + MathUtil.randomRange(20, 30);
               this.cycleProgress = openFrames - 1;
            }
            break;
         // Closing: progress counts down one variant per row; once it reaches 0 or leaves the
         // range, the cycle idles for 10 to 20 rows.
         case 2:
            int closeFrames = this.indicator.countVariants(this.cycleStep);
            this.cycleProgress = closeFrames - 1 - (row - this.cycleTarget);
            if (this.cycleProgress <= 0 || this.cycleProgress > closeFrames - 1) {
               this.cycleState = 0;
               this.cycleStep = 0;
               this.cycleProgress = 0;
               this.cycleTarget = row + MathUtil.randomRange(10, 20);
            }
            break;
         case 3:
            // While held open and faster than one unit per tick, the scroll is nudged by the
            // step's pair each tick, wrapping on both axes.
            if (this.speed > 65536) {
               int stepX = nudgeData[2 * this.cycleStep + 0];
               int stepY = nudgeData[2 * this.cycleStep + 1];
               this.trackScrollX += stepX;
               this.trackScrollY += stepY;
               this.trackScrollX = (this.trackScrollX + wrapX) % wrapX;
               this.trackScrollY = (this.trackScrollY + wrapY) % wrapY;
            }

            if (row > this.cycleTarget) {
               this.cycleState = 2;
               this.cycleTarget = row;
            }
      }
   }

   /**
    * Runs the tutorial gate, then the rider state machine, then places the rider on the arc and
    * advances distance. delta starts as frameDelta and any state that zeroes it stops the clock
    * for that tick.
    */
   private void updatePlayer(int pressed) {
      int delta = frameDelta;
      // Each flag reads a held bit of keyState, unlike pressed, which is the one-tick keyBit.
      int boostKey = (keyState & 16) != 0 ? 1 : 0;
      int brakeKey = (keyState & 32) != 0 ? 1 : 0;
      int leftKey = (keyState & 4) != 0 ? 1 : 0;
      int rightKey = (keyState & 8) != 0 ? 1 : 0;
      int row = (this.distance >> 16) / 16;
      // Every tutorial step freezes the timer. Step 1 waits for messages to clear and shows tip 0;
      // step 2 waits for riding, shows tip 1 and sets a row 16 ahead.
      switch (this.tutorialStep) {
         case 1:
            delta = 0;
            if (msgCount == 0) {
               this.tutorialStep = 2;
               this.pressFlags = 0;
               this.showTip(0);
            }
            break;
         case 2:
            delta = 0;
            if (this.riderState == 3) {
               this.tutorialStep = 3;
               this.tutorialRow = row + 16;
               this.pressFlags = 0;
               this.showTip(1);
            }
            break;
         // Until both full tilts are done, the rider is sent back 16 rows (256<<16) whenever it
         // passes tutorialRow. On success, distance resets to the row where step 3 began.
         case 3:
            delta = 0;
            if (this.tilt == -3276800) {
               this.pressFlags |= 2;
            }

            if (this.tilt == 3276800) {
               this.pressFlags |= 1;
            }

            if (this.pressFlags == 3) {
               this.tutorialStep = 4;
               this.distance = (this.tutorialRow - 16) * 16 << 16;
               this.showTip(2);
            } else if (row > this.tutorialRow) {
               this.distance -= 16777216;
            }
            break;
         case 4:
            delta = 0;
            if (currentScene == -1) {
               this.tutorialStep = 0;
            }
      }

      switch (this.riderState) {
         // Waits for the intro animation, except while the title (state 5) shows, then launches at
         // 2.5 units per tick (163840).
         case 0:
            delta = 0;
            if (this.state == 5) {
               break;
            }

            this.intro.update();
            this.player.frameIndex = -1;
            if (!this.intro.isAnimating()) {
               this.riderState = 1;
               this.runTicks = tickCount;
               this.player.setAnimation(7, false);
               this.speed = 163840;
            }
            break;
         // Each pressed tick adds 20% of current speed, capped at maxSpeed, and counts a push:
         // 163840 becomes 196608. After row 20 the launch animation starts.
         case 1:
            if (pressed == 1) {
               int gain = this.speed * 20 / 100;
               this.speed = Math.min(this.maxSpeed, this.speed + gain);
               ++this.pushes;
            }

            this.player.setAnimation(7);
            if (row > 20) {
               this.riderState = 2;
               this.player.setAnimation(8, false);
            }
            break;
         // When the launch animation ends, riding begins with a label chosen by pushes: under 9
         // gives label 0, 9 to 13 label 1, 14 or more label 21.
         case 2:
            if (!this.player.isAnimating()) {
               this.riderState = 3;
               this.player.setAnimation(0, false);
               int labelIndex;
               if (this.pushes < 9) {
                  labelIndex = 0;
               } else if (this.pushes < 14) {
                  labelIndex = 1;
               } else {
                  labelIndex = 21;
               }

               this.showToast(MenuScreen.labels[labelIndex]);
            }
            break;
         case 3:
            // Frame 1 is forced unless speed exceeds half of maxSpeed.
            this.player.frameIndex = 1;
            if (this.speed > this.maxSpeed / 2) {
               this.player.frameIndex = -1;
            }

            // Spending the power-up makes it last 150 rows from the current one.
            if (boostKey != 0 && this.pendingPowerUp != 0) {
               if (this.pendingPowerUp == 32) {
                  this.boostUntil = row + 150;
               } else if (this.pendingPowerUp == 64) {
                  this.shieldUntil = row + 150;
               }

               this.pendingPowerUp = 0;
            }

            // The finish is checked before any physics; runTicks turns from the start tick into
            // the run's duration.
            if (this.distance > this.finishDistance) {
               this.riderState = 8;
               this.runTicks = tickCount - this.runTicks;
               break;
            }

            int accel = this.speedAccel;
            if (brakeKey != 0) {
               accel = -this.speedAccel;
            }

            // Held keys push tiltVel by tiltAccel, bounded by ±maxTilt.
            if (leftKey != 0) {
               this.tiltVel = Math.max(this.tiltVel - this.tiltAccel, -this.maxTilt);
            }

            if (rightKey != 0) {
               this.tiltVel = Math.min(this.tiltVel + this.tiltAccel, this.maxTilt);
            }

            // Beyond 20 units of tilt (1310720), velocity is pulled back toward centre by up to
            // tiltCap per tick.
            if (Math.abs(this.tilt) > 1310720) {
               this.tiltVel -= MathUtil.clamp(this.tilt, -this.tiltCap, this.tiltCap);
            }

            // Damping moves tiltVel toward zero by at most damping, so small values stop exactly
            // at zero.
            this.tiltVel -= MathUtil.clamp(this.tiltVel, -this.damping, this.damping);
            this.tilt = MathUtil.clamp(this.tilt + this.tiltVel, -3276800, 3276800);
            int absTilt = Math.abs(this.tilt);
            // At a wall the velocity is zeroed, so it does not keep pressing into the clamp.
            if (absTilt == 3276800) {
               this.tiltVel = 0;
            }

            int speedCap = this.maxSpeed;
            boolean boosted = this.boostUntil > row;
            // Boost raises the cap by 64/256, or 25%: a cap of 4<<16 becomes 5<<16.
            if (boosted) {
               speedCap += speedCap * 64 / 256;
            }

            this.speed = MathUtil.clamp(this.speed + accel, 0, speedCap);
            // an active shield ignores the collision
            if (this.hitIndex != -1 && this.shieldUntil <= row) {
               ++this.hitCount;
               // The kind's low 7 bits index trackData. Flag 2 gives a stumble (state 5) and
               // clears boost and shield. Otherwise a fall (state 6) stops the rider, moves it one
               // row forward (16<<16) and clears the shield. Both zero tiltVel, start animation 5
               // and queue sound 3.
               int kind = channelKinds[stage][this.hitIndex] & 127;
               int flags = trackData[6 * kind + 5];
               if ((flags & 2) != 0) {
                  this.riderState = 5;
                  this.boostUntil = this.shieldUntil = 0;
               } else {
                  this.riderState = 6;
                  this.speed = 0;
                  this.distance += 1048576;
                  this.shieldUntil = 0;
               }

               this.tiltVel = 0;
               this.player.setAnimation(5, false);
               this.pendingSound = 3;
            }
            break;
         case 4:
            // For 14 ticks lift eases toward dy while tilt eases to 0 and speed grows. After that
            // lift eases down, returning to riding once it is 0 or below, or after tick 30.
            ++this.hoverTicks;
            if (this.hoverTicks < 15) {
               this.lift = MathUtil.lerp(this.lift << 16, this.dy << 16, 10) >> 16;
               this.tilt = MathUtil.lerp(this.tilt << 16, 0, 30) >> 16;
               this.speed = MathUtil.clamp(this.speed + this.speedAccel, 0, this.maxSpeed);
            } else {
               this.lift = MathUtil.lerp(this.lift << 16, 0, 30) >> 16;
               if (this.lift <= 0 || this.hoverTicks > 30) {
                  this.riderState = 3;
                  this.lift = 0;
                  this.tiltVel = 0;
                  this.player.frameIndex = -1;
               }
            }
            break;
         case 5:
         // Speed drops by up to speedAccel and tilt by up to 2 units per tick, with facing flipped
         // for animation ticks above 4. A stumble returns to riding; a fall enters blinking for
         // 2000 units of gameTime.
         case 6:
            this.player.frameIndex = -1;
            this.speed -= MathUtil.clamp(this.speed, -this.speedAccel, this.speedAccel);
            this.tilt -= MathUtil.clamp(this.tilt, -131072, 131072);
            int animTick = this.player.ticks % this.player.countVariants(5);
            this.player.forcedOrientation = 1;
            if (animTick > 4) {
               this.player.forcedOrientation = 3;
            }

            if (this.player.finished) {
               if (this.riderState == 5) {
                  this.riderState = 3;
               } else {
                  this.riderState = 7;
                  this.blinkUntil = gameTime + 2000;
                  this.player.setAnimation(4, false);
               }
            }
            break;
         case 7:
            // Visibility toggles with bit 4 of tickCount, switching every 4 ticks.
            boolean blinkOn = (tickCount & 4) != 0;
            this.player.alive = blinkOn;
            if (gameTime > this.blinkUntil) {
               this.riderState = 3;
               this.player.alive = true;
            }
            break;
         case 8:
            // Brakes at twice speedAccel; computeScore runs once, on the tick speed reaches zero.
            delta = 0;
            this.player.frameIndex = -1;
            this.speed -= MathUtil.clamp(this.speed, -2 * this.speedAccel, 2 * this.speedAccel);
            if (this.speed == 0) {
               this.riderState = 9;
               this.player.setAnimation(6, false);
               this.computeScore();
            }
            break;
         case 9:
            // Switches the overlay to results, then falls into the idle state.
            delta = 0;
            this.riderState = 10;
            this.state = 2;
         case 10:
            delta = 0;
      }

      this.elapsedTicks += delta;
      // The segment search starts from the previous segment. For example, tilt -25<<16 gives
      // height 25 in segment 2 (20 to 30), so dx lies between 44 and 60, then is negated.
      int height = Math.abs(this.tilt >> 16);
      int newSegment = MathUtil.findSegment(heightSteps, height, this.segment);
      int fraction = MathUtil.interpolate(heightSteps, newSegment, height);
      this.segment = newSegment;
      this.dx = MathUtil.lerp(arcX[this.segment + 0], arcX[this.segment + 1], fraction);
      this.dy = MathUtil.lerp(arcY[this.segment + 0], arcY[this.segment + 1], fraction);
      if (this.tilt < 0) {
         this.dx = -this.dx;
      }

      this.screenX = this.anchorX + this.dx;
      // lift raises the sprite above its arc point.
      this.screenY = this.anchorY + this.dy - this.lift;
      this.distance += this.speed;
      // While riding or hovering, the animation comes from the segment and facing from the sign of
      // tilt.
      if (this.riderState == 4 || this.riderState == 3) {
         int frame = tiltAnimations[this.segment];
         if (this.tilt > 0) {
            this.player.forcedOrientation = 1;
         } else {
            this.player.forcedOrientation = 3;
         }

         this.player.setAnimation(frame);
      }

      this.player.update();
   }

   /**
    * Starts the tutorial scene at the rider position and sets state 1, so setKey routes keys to
    * the dialog.
    */
   private void showTip(int step) {
      int hint = findScene(5, step, 0);
      startSingle(hint, this.player, this.screenX, this.screenY, true);
      this.state = 1;
   }

   /**
    * Narrows the stage item window to rows from two behind to 28 ahead, then tests only items in
    * rows from lastRow through the current row. A touching item is marked with bit 128 and marked
    * entries are skipped, so each is handled once. Flag 1 or 2 records hitIndex and stops; flag 8
    * counts a coin and plays its collect animation.
    */
   private void updateHits() {
      int row = (this.distance >> 16) / 16;
      int firstRow = row - 2;
      int rowSpan = 28;
      int[] rows = channelRows[stage];
      this.narrowRange(rows, firstRow, rowSpan);
      this.hitIndex = -1;
      int fromRow = this.lastRow;
      int toRow = row;
      int[] kinds = channelKinds[stage];

      for (int i = 0; i < searchCount; i++) {
         int itemRow;
         if ((itemRow = rows[searchStart + i]) < fromRow || itemRow > toRow) {
            continue;
         }

         int entry;
         int kind = (entry = kinds[searchStart + i]) & 127;
         boolean fresh = (entry & 128) == 0;
         if (!fresh || this.tutorialStep != 0) {
            continue;
         }

         int flags = trackData[6 * kind + 5];
         int center = trackData[6 * kind + 3];
         int halfWidth = trackData[6 * kind + 4];
         int left = center - halfWidth;
         int right = center + halfWidth;
         // The rider spans 8 units around tilt, with edges inclusive. For example, kind 1 spans
         // -60 to 0, and tilt -2 covers -6 to 2, so they overlap.
         int ballX = this.tilt >> 16;
         boolean touching = this.overlaps(left, right, ballX - 4, ballX + 4);
         // Only riding and stumbling collide; during fall, blink and hover, items pass by
         // unmarked.
         if (touching && (this.riderState == 3 || this.riderState == 5)) {
            kinds[searchStart + i] = entry | 128;
            if ((flags & 3) != 0 && this.riderState != 4) {
               this.hitIndex = i + searchStart;
               break;
            }

            if ((flags & 8) != 0) {
               ++this.coinCount;
               coins[kind - 16].setAnimation(1, false);
            }
         }
      }

      this.lastRow = toRow;
   }

   /**
    * Base score is elapsed seconds. No hits subtract 5 and one or two hits subtract 3; each 50
    * coins subtract 1 more, then penalty; the total never drops below 0. Example: 73500 ticks, 1
    * hit, 120 coins gives 73-3-2 = 68.
    */
   private void computeScore() {
      int score = this.elapsedTicks / 1000;
      labelCount = 0;
      labelIds[labelCount] = 23;
      labelValues[labelCount] = MathUtil.formatNumber(score);
      ++labelCount;
      byte penaltyLabel = 0;
      String penaltyText = null;
      if (this.hitCount == 0) {
         penaltyLabel = 25;
         penaltyText = "-5";
         score -= 5;
      } else if (this.hitCount <= 2) {
         penaltyLabel = 26;
         penaltyText = "-3";
         score -= 3;
      }

      if (penaltyLabel != 0) {
         labelIds[labelCount] = penaltyLabel;
         labelValues[labelCount] = penaltyText;
         ++labelCount;
      }

      int coinBonus;
      if ((coinBonus = this.coinCount / 50) > 0) {
         labelIds[labelCount] = 34;
         labelValues[labelCount] = String.valueOf(-coinBonus);
         ++labelCount;
         score -= coinBonus;
      }

      if (this.penalty > 0) {
         labelIds[labelCount] = 28;
         labelValues[labelCount] = String.valueOf(-this.penalty);
         ++labelCount;
         score -= this.penalty;
      }

      score = Math.max(0, score);
      labelIds[labelCount] = 29;
      labelValues[labelCount] = MathUtil.formatNumber(score);
      ++labelCount;
      this.finalScore = score;
      // Team mode stores each round's score; after the last round, the ranking lists every member
      // with their score.
      if (MenuScreen.playMode == 5) {
         MenuScreen.teamScores[this.roundIndex] = this.finalScore;
         if (this.roundIndex + 1 < MenuScreen.teamSize) {
            return;
         }

         int count = MenuScreen.teamSize;

         for (int i = 0; i < count; i++) {
            int characterIndex = MenuScreen.teamCharacters[i];
            choiceIcons[i] = competitorTable[3 * characterIndex + 1];
            choiceNames[i] = AppCanvas.messages[47] + " " + (i + 1);
            choiceResults[i] = MenuScreen.teamScores[i];
            choiceRank[i] = i;
            choiceOrder[i] = i;
         }

         choiceCount = count;
         this.playerRow = -1;
      } else {
         // fillRanking returns the player's row. Every other row gets a simulated result from
         // seconds times pace (scaled by trackPace/100) divided by runTicks, passed through scale
         // with 20.
         this.playerRow = fillRanking(competitorTable, riderLabels[character]);
         choiceResults[this.playerRow] = this.finalScore;
         score = this.elapsedTicks / 1000;

         for (int i = 0; i < choiceResults.length; i++) {
            if (i != this.playerRow) {
               int pace = competitorTable[3 * i + 2];
               pace = pace * this.trackPace / 100;
               choiceResults[i] = scale(score * pace / this.runTicks, 20);
            }
         }
      }

      for (int i = 0; i < choiceCount; i++) {
         resultTexts[i] = MathUtil.formatNumber(choiceResults[i]);
      }

      // choiceOrder is sorted by choiceResults before refreshScores marks the player row.
      MathUtil.sortByKeys(choiceOrder, choiceResults, choiceCount);
      refreshScores(this.playerRow);
   }

   /**
    * Inclusive interval overlap: touching edges count.
    */
   private boolean overlaps(int left, int right, int otherLeft, int otherRight) {
      if (right >= otherLeft && left <= otherRight) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Shown only after the intro finishes. Speed appears as 4 times its integer part (163840 gives
    * 8) followed by a ':' glyph. Time is written as glyph indices, and the coin count sits
    * right-aligned beside its icon. One extra coin per 50 coins is drawn leftward below it.
    */
   public final void drawHud() {
      if (!this.intro.finished) {
         return;
      } else {
         int width = AppCanvas.screenWidth;
         int height = AppCanvas.screenHeight;
         Graphics g;
         (g = GMIDlet.graphics).setClip(0, 0, width, height);
         int third = width / 3;
         int speedX = third / 2;
         int shownSpeed = 4 * (this.speed >> 16);
         int length = MathUtil.writeDigits(shownSpeed, 10, charBuffer, 0);
         charBuffer[length] = ':';
         MathUtil.drawGlyphString(GMIDlet.images[6], bigDigitOffsets, 48, charBuffer, length + 1, speedX, 20, 3, 0);
         int seconds = this.elapsedTicks / 1000;
         int minutes = seconds / 60 % 10;
         int secs = seconds % 60;
         charBuffer[0] = (char)(minutes / 10);
         charBuffer[1] = (char)(minutes % 10);
         charBuffer[2] = '\n';
         charBuffer[3] = (char)(secs / 10);
         charBuffer[4] = (char)(secs % 10);
         charBuffer[5] = '\n';
         charBuffer[6] = (char)(this.elapsedTicks & 7);
         charBuffer[7] = (char)(this.elapsedTicks >> 8 & 7);
         MathUtil.drawGlyphString(GMIDlet.images[11], digitOffsets, 0, charBuffer, 8, width / 2, 20, 3, 0);
         Image coin = GMIDlet.images[12];
         int coinWidth = coin.getWidth();
         int countX = width - coinWidth - 2;
         int digits = MathUtil.writeDigits(this.coinCount, 10, charBuffer, 0);
         MathUtil.drawGlyphString(GMIDlet.images[11], digitOffsets, 48, charBuffer, digits, countX, 20, 10, 0);
         g.setClip(0, 0, width, height);
         g.drawImage(coin, width, 20, 10);
         int stacks = this.coinCount / 50;
         int x = width;
         int y = 20 + GMIDlet.images[11].getHeight();

         for (int i = 0; i < stacks; i++) {
            g.drawImage(coin, x, y, 24);
            x -= coinWidth + 1;
         }
      }
   }

   /**
    * Draw order: map, track, obstacles (hidden during tutorial step 3), rider, tutorial hints,
    * then the intro over a filled box one pixel taller than its sprite.
    */
   public final void onUpdate() {
      Graphics g;
      (g = GMIDlet.graphics).setClip(0, 0, AppCanvas.screenWidth, AppCanvas.screenHeight);
      this.trackMap.scrollTo(this.trackScrollX, this.trackScrollY);
      this.trackMap.paintView(this.trackScrollX, this.trackScrollY);
      this.drawTrack();
      if (this.tutorialStep != 3) {
         this.drawObstacles();
      }

      this.drawRider();
      if (this.tutorialStep != 0) {
         this.drawAimHints();
      }

      if (this.intro.isAnimating()) {
         int introX = AppCanvas.screenWidth / 2;
         int introY = this.anchorY / 2;
         g.setClip(0, 0, AppCanvas.screenWidth, AppCanvas.screenHeight);
         g.setColor(2174285);
         g.fillRect(introX + this.intro.getLeftOffset(), introY + this.intro.getTopOffset(), this.intro.getWidth(), 1 + this.intro.getHeight());
         this.intro.draw(introX, introY);
      }
   }

   /**
    * During tutorial step 3, arrows blink every 4 ticks; each disappears once its side's full tilt
    * has been reached.
    */
   private void drawAimHints() {
      if ((tickCount & 4) != 0 && currentScene == -1) {
         GMIDlet.graphics.setClip(0, 0, AppCanvas.screenWidth, AppCanvas.screenHeight);
         int x = this.anchorX;
         int y = this.anchorY;
         switch (this.tutorialStep) {
            case 2:
            default:
               break;
            case 3:
               if ((this.pressFlags & 2) == 0) {
                  drawIcon(x - 2, y, 1, 24);
               }

               if ((this.pressFlags & 1) == 0) {
                  drawIcon(x + 2, y, 0, 20);
               }
         }

      }
   }

   /**
    * Draws the indicator at the anchor and fills the strips left and right of it at its height.
    * Then 13 channel bands from step 12 to 0, each drawn twice mirrored, take palettes by row so
    * stripes move with distance, and variant (1,0) is drawn over them.
    */
   private void drawTrack() {
      Graphics g;
      (g = GMIDlet.graphics).setClip(0, 0, AppCanvas.screenWidth, AppCanvas.screenHeight);
      this.indicator.selectVariant(this.cycleStep, this.cycleProgress);
      this.indicator.draw(this.anchorX, this.anchorY);
      g.setClip(0, 0, AppCanvas.screenWidth, AppCanvas.screenHeight);
      g.setColor(14281719);
      int edgeHeight = -this.indicator.getTopOffset();
      int leftWidth = this.anchorX + this.indicator.getLeftOffset();
      int edgeY = this.anchorY - edgeHeight;
      g.fillRect(0, edgeY, leftWidth, edgeHeight);
      int rightWidth = AppCanvas.screenWidth - (this.anchorX + this.indicator.getRightOffset());
      g.fillRect(AppCanvas.screenWidth - rightWidth, edgeY, rightWidth, edgeHeight);
      int row = (this.distance >> 16) / 16;

      for (int step = 12; step >= 0; step--) {
         int palette = rowPalettes[row % rowPalettes.length];
         this.channelSprite.selectVariant(0, step);
         this.channelSprite.paletteOffset = palette;
         this.channelSprite.forcedOrientation = 1;
         this.channelSprite.draw(this.anchorX, this.anchorY);
         this.channelSprite.forcedOrientation = 3;
         this.channelSprite.draw(this.anchorX, this.anchorY);
         ++row;
      }

      this.channelSprite.selectVariant(1, 0);
      this.channelSprite.paletteOffset = 0;
      this.channelSprite.forcedOrientation = 1;
      this.channelSprite.draw(this.anchorX, this.anchorY);
      this.channelSprite.forcedOrientation = 3;
      this.channelSprite.draw(this.anchorX, this.anchorY);
   }

   /**
    * States 2 to 5 draw their own soft keys and return; play and dialog fall through to
    * drawSoftKeys.
    */
   public final void drawAll() {
      this.drawHud();
      this.drawMessages();
      int width = AppCanvas.screenWidth;
      int height = AppCanvas.screenHeight;
      GMIDlet.graphics.setClip(0, 0, width, height);
      String softKey;
      switch (this.state) {
         case 1:
            this.drawDialog();
            break;
         case 2:
            this.drawResults();
            MathUtil.drawSoftKeys(AppCanvas.messages[32], null);
            return;
         case 3:
            this.drawChoices(this.playerRow, choiceOrder, resultTexts, MenuScreen.labels[31]);
            softKey = MenuScreen.playMode == 3 && scoreRank >= 5 ? null : AppCanvas.messages[32];
            MathUtil.drawSoftKeys(softKey, AppCanvas.messages[36]);
            return;
         case 4:
            this.drawChoices(this.playerRow, choiceRank, rankText, AppCanvas.messages[40]);
            MathUtil.drawSoftKeys(AppCanvas.messages[32], null);
            return;
         case 5:
            BitmapFont.drawString(1, this.title, width / 2, height / 2, 3);
            MathUtil.drawSoftKeys(AppCanvas.messages[32], null);
            return;
         default:
            break;
      }

      this.drawSoftKeys();
   }

   /**
    * During the run-up a power bar shows pushes out of 14.
    */
   private void drawRider() {
      Graphics g;
      (g = GMIDlet.graphics).setClip(0, 0, AppCanvas.screenWidth, AppCanvas.screenHeight);
      this.player.draw(this.screenX, this.screenY);
      if (this.riderState == 1) {
         int barX = this.screenX + this.player.getRightOffset() + 4;
         int barY = this.screenY - this.player.getHeight() / 2;
         drawPowerBar(g, barX, barY, this.pushes, 14);
      }

   }

   /**
    * The fill is clipped to the bottom part of the inner area, 2 pixels inside the frame: 7 of 14
    * with inner height 20 shows the bottom 10 pixels.
    */
   private static void drawPowerBar(Graphics g, int x, int y, int value, int max) {
      g.setClip(0, 0, AppCanvas.screenWidth, AppCanvas.screenHeight);
      Image frame = GMIDlet.images[16];
      int innerWidth = frame.getWidth() - 4;
      int innerHeight = frame.getHeight() - 4;
      Image fill = GMIDlet.images[17];
      int filled = Math.min(innerHeight, value * innerHeight / max);
      y -= innerHeight / 2;
      g.drawImage(frame, x - 2, y - 2, 0);
      g.setClip(x, y + innerHeight - filled, innerWidth, filled);
      g.drawImage(fill, x, y, 0);
   }

   /**
    * Walks the window from last to first and draws items at or ahead of the current row, skipping
    * kinds 0, 52 and 53. Coin kinds go through drawCoinAt. Others use variant frames-1-ahead, so
    * the current row shows the last variant, and items beyond the variant count are not drawn.
    * Collect animations follow.
    */
   private void drawObstacles() {
      GMIDlet.graphics.setClip(0, 0, AppCanvas.screenWidth, AppCanvas.screenHeight);
      int row = (this.distance >> 16) / 16;
      int[] kinds = channelKinds[stage];
      int[] rows = channelRows[stage];
      Sprite coinSprite = getItem(26);

      for (int i = this.searchCount - 1; i >= 0; --i) {
         int kind = kinds[this.searchStart + i] & 127;
         int ahead;
         if ((ahead = rows[this.searchStart + i] - row) < 0 || kind == 0 || kind == 52 || kind == 53) {
            continue;
         }

         int flags = trackData[6 * kind + 5];
         int spriteId = trackData[6 * kind + 0];
         int animation = trackData[6 * kind + 1];
         int orientation = trackData[6 * kind + 2];
         if ((flags & 8) != 0) {
            this.drawCoinAt(coinSprite, kind - 16, ahead);
            continue;
         }

         Sprite sprite;
         if ((sprite = getItem(spriteId)).animations != null && sprite.animations.length != 0) {
            int frames = sprite.countVariants(animation);
            if (ahead < frames) {
               sprite.selectVariant(animation, frames - 1 - ahead);
               sprite.forcedOrientation = orientation;
               if (kind == 0) {
                  sprite.draw(this.anchorX, this.anchorY);
                  sprite.forcedOrientation = 1;
                  sprite.draw(this.anchorX, this.anchorY);
               } else {
                  sprite.draw(this.anchorX, this.anchorY);
               }
            }
         }
      }

      this.drawCoins();
   }

   /**
    * Precomputes the nine coin slots from their lateral offsets with the same arc mapping as the
    * rider; offset -35 falls in segment 3, between arcX 60 and 75, negated. Each coin sprite is
    * built from the template.
    */
   private void initCoins() {
      Sprite template = getItem(26);
      int seg = 0;

      for (int i = 0; i < 9; ++i) {
         int offset = trackData[6 * (16 + i) + 3];
         int height = Math.abs(offset);
         seg = MathUtil.findSegment(heightSteps, height, seg);
         int fraction = MathUtil.interpolate(heightSteps, seg, height);
         int x = MathUtil.lerp(arcX[seg + 0], arcX[seg + 1], fraction);
         int y = MathUtil.lerp(arcY[seg + 0], arcY[seg + 1], fraction);
         if (offset < 0) {
            x = -x;
         }

         coinX[i] = x;
         coinY[i] = y;
         coins[i] = new Sprite(template);
      }

   }

   private void drawCoins() {
      for (int i = 0; i < 9; ++i) {
         this.drawCoin(coins[i], i);
      }

   }

   /**
    * Draws only while the collect animation runs, advancing it one step per call.
    */
   public final void drawCoin(Sprite coin, int index) {
      if (coin.isAnimating()) {
         int x = coinX[index];
         int y = coinY[index];
         coin.update();
         coin.draw(this.anchorX + x, this.anchorY + y);
      }

   }

   /**
    * progress runs from 0 to 256 over 13 rows, moving the coin from its slot toward (index/4, 0)
    * and its variant from 0 toward 7. Example: ahead 6 gives 256*6/13 = 118.
    */
   private void drawCoinAt(Sprite coin, int index, int ahead) {
      if (ahead >= 13) {
         return;
      } else {
         int progress = 256 * ahead / 13;
         int x = MathUtil.lerp(coinX[index], index / 4, progress);
         int y = MathUtil.lerp(coinY[index], 0, progress);
         coin.selectVariant(0, MathUtil.lerp(0, 7, progress));
         coin.draw(this.anchorX + x, this.anchorY + y);
      }
   }

   /**
    * When deactivating, the map is released before references are dropped; pending images load
    * only when activating.
    */
   private void setRoundActive(boolean active) {
      if (!active) {
         this.trackMap.background = null;
         this.trackMap.release();
      }

      releaseCast();
      int playerId = riderSprites[character];
      setSpriteReference(playerId, active);
      setSpriteReferences(spriteIds, active);
      if (active) {
         Sprite.loadPendingImages();
      }

   }
}
