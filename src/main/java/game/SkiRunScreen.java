/*
 * Runs one timed stacking round: a carrier moves across the top of the screen in interpolated
 * legs, and the action key drops an object that falls under gravity onto a growing column of round
 * markers. countUpdate dispatches on the inherited phase: 4 waits out a countdown, 5 runs
 * updatePlaying, and 6 keeps the world moving until the carrier has left, then continues or stops.
 * updateBallPhysics grades each landing by its sideways angle through findSegment, places a new
 * marker with updateTrail, and may mark markers as removed (kind 100), which collapseStack and the
 * inline cases share. Slider, wind and aero events are timed side objects that the falling object
 * can hit. Static hit tallies feed updateScore and saveStats, which fill the result table and
 * rank.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SkiRunScreen extends GameScene {
    /**
     * Hit tallies are static so the static updateScore and saveStats can read them. initGame
     * zeroes them, and nothing else in this class resets them between levels.
     */
    private static int perfectHits;
    private static int goodHits;
    private static int okHits;
    private static int missHits;
    private static int fallCount;
    private static int attemptCount;
    private static int crashCount;
    /**
     * Falling distance uses gravity*t*t/1000000 with t in milliseconds, which is gravity times
     * seconds squared. After 1000 ms the object has dropped 80 px beyond its linear motion, and
     * after 2000 ms it has dropped 320 px.
     */
    private static int gravity = 80;
    /**
     * This field and the level tuning values down to dropChance are filled by loadLevelParams from
     * the per-item tables at GameScene.itemIndex. Chances are compared against a roll of 0..99.
     */
    private int bounceChance;
    private int runSpeed;
    private int jumpSpeed;
    private int boostSpeed;
    private int edgePercent;
    private int spinMinDist;
    private int throwSpeed;
    private int swingFrames;
    private int spinMaxDist;
    private int dropSpeed;
    private int timeLimit;
    private int targetCount;
    /**
     * Ascending horizontal-share thresholds on a 0..256 scale, which findSegment scans to grade a
     * landing.
     */
    private short[] bounceTable;
    private int lookAhead;
    private int leftSpan;
    private int rightSpan;
    private int aeroChance;
    private int aeroSpeed;
    private int jumpChance;
    private int windChance;
    private int splitChance;
    private int mergeChance;
    private int dropChance;
    /**
     * Counts only in phase 5, in stepTimeMs steps. A wind hit takes 20000 off it, and a grade-0
     * hit in mode 4 takes 10000 off, both floored at 0.
     */
    private int elapsedTime;
    /**
     * Start of the countdown; tickCountdown passes it to canExit and moves it forward when play
     * starts.
     */
    private int timerMark;
    private int hudX;
    private int hudY;
    private Sprite timerIcon;
    private Sprite backdrop;
    private int bgOffsetX;
    private int bgOffsetY;
    private int treeStartY;
    private Sprite treeSprite;
    /**
     * Tree positions are allocated once for 40 entries on first spawnTrees and reused on later
     * resets.
     */
    private int[] treeX;
    private int[] treeY;
    private byte[] treeType;
    private Sprite windSprite;
    /**
     * Time of the last wind start or end, or slider spawn; wind may only start 10000 ms after it.
     */
    private int lastTimestamp;
    /**
     * 0 means no wind, 1 means crossing, 2 means the hit animation is playing, and 3 means
     * drifting up and out.
     */
    private int windPhase;
    private int windX;
    private int windY;
    private int windDir;
    private Sprite playerSprite;
    private Sprite ballSprite;
    private Sprite riderSprite;
    private Sprite shadowSprite;
    private Sprite impactSprite;
    private int ballDrawX;
    private int ballDrawY;
    private int ballVX;
    /**
     * Overwritten with dropSpeed whenever a second object is released.
     */
    private int ballVY = 5;
    private int dropX;
    private int dropY;
    private boolean spinRight;
    private boolean spinLeft;
    private Sprite aeroSprite;
    private int aeroX;
    private int aeroY;
    private int aeroVX;
    private int aeroMargin;
    private int aeroSpeedBase;
    private boolean aeroActive;
    private Sprite sliderSprite;
    private int sliderX;
    private int sliderY;
    private int sliderStep = 4;
    /**
     * 0 means no slider, 1 means entering from the right, 4 means parked, 2 means leaving up and
     * right, and 3 means falling after being hit.
     */
    private int sliderState;
    private int sliderEndTime;
    private int sliderHalfW;
    private int sliderHalfH;
    private int playerX;
    private int playerY;
    private int slideSpeed;
    private int playerHeight;
    private int groundTop;
    private int bottomY;
    private int bodyHeight;
    private int leftBound;
    private int rightBound;
    /**
     * Progress along the current carrier leg, from 0 to 256. It is fed to MainCanvas.lerp, and the
     * value 256 marks that the leg has ended.
     */
    private int jumpCount;
    private int startX;
    private int startY;
    private int targetX;
    private int targetY;
    /**
     * Either -1 or +1; it chooses whether the next leg targets rightBound or leftBound.
     */
    private int direction;
    private boolean showPlayer;
    private int ballX;
    private int ballY;
    /**
     * Shared start time for the object in flight and the second released object, so both fall on
     * the same clock.
     */
    private int launchTime;
    /**
     * Horizontal speed of the object in flight, in pixels per 3000 ms, because the position uses
     * t/3000.
     */
    private int spinVelocity;
    private int ballVYStart;
    private int launchX;
    private int launchY;
    /**
     * Advanced once per physics step, or twice while spinRight is set. It drives the swing frame
     * and the sign of spinVelocity.
     */
    private int spinTicks;
    private int frameCount;
    /**
     * True while the carrier is on its normal back-and-forth path and a drop may be made. It is
     * false from a drop until the return leg to the top has ended.
     */
    private boolean onGround;
    /**
     * True while the dropped object falls or its impact animation plays; input stays blocked until
     * it clears.
     */
    private boolean inAir;
    /**
     * True while the second object from a spin drop is falling; it clears once that object passes
     * the screen bottom.
     */
    private boolean ballLaunched;
    private int collapseTime;
    private int removedCount;
    private boolean collapsed;
    private Sprite markerSprite;
    /**
     * Marker arrays hold up to 100 entries, with index 0 as the base. stackKind holds the signed
     * grade of the hit that placed the marker, or 100 once the marker is removed. stackY is
     * measured upward from the bottom of the world.
     */
    private int[] stackKind = new int[100];
    private int[] stackX = new int[100];
    private int[] stackY = new int[100];
    private int stackX0;
    private int stackY0;
    private int stackX1;
    private int stackY1;
    /**
     * Marker radius; stacked markers touch at a centre distance of 2*stackRadius.
     */
    private int stackRadius;
    private int dropTarget;
    /**
     * Camera offset that eases toward lookX and lookY by at most 1 px horizontally and 4 px
     * vertically per step.
     */
    private int scrollX;
    private int scrollY;
    private int lookX;
    private int lookY;
    private int scrollBias;
    private int heightScore;
    private int lastHitTime;
    private int stackSize;
    private boolean bounced;
    private static int textY;
    /**
     * comboStreak starts at -1, so the first hit in a row makes it 0 and the combo text first
     * shows on the second consecutive hit. maxCombo keeps the best streak.
     */
    private static short maxCombo;
    private static short comboStreak;
    /**
     * addBonus sets these; drawStatus shows "+N" while bonusTimer counts down once per call.
     */
    private int bonusValue;
    private int bonusTimer;

    public final void resume() {
        // The base class resumes first, then sound 2 starts again.
        super.resume();
        SoundPlayer.playSound(2);
    }

    public final void reset() {
        // The inherited layout values are set before super.reset() so the base class sees them.
        scrollBaseY = 4;
        screenTop = MainCanvas.screenHeight;
        bannerBaseY = MainCanvas.screenHeight / 2;
        // Places the combo text one font-11 line plus 6 px above the banner baseline.
        textY = bannerBaseY - 6 - Font.getLineHeight(11);
        GameScene.difficulty = 1;
        super.reset();
        // initGame must run before spawnTrees because it sets treeSprite and treeStartY, which
        // spawnTrees reads.
        this.initGame();
        this.spawnTrees();
    }

    public final void onUpdate() {
        this.drawScene();
    }

    public final void countUpdate() {
        // Case 6 also moves the world, because updateEnding calls updatePlaying first.
        switch (phase) {
            case 4: {
                this.tickCountdown();
                break;
            }
            case 5: {
                this.updatePlaying();
                break;
            }
            case 6: {
                this.updateEnding();
            }
        }
        super.countUpdate();
    }

    private void initGame() {
        GameScene.showItemInfo(1);
        phase = 4;
        this.elapsedTime = 0;
        this.timerMark = GameLoop.totalTimeMs;
        maxCombo = 0;
        // Starting at -1 means a first successful hit sets the streak to 0, not 1.
        comboStreak = -1;
        attemptCount = 0;
        perfectHits = 0;
        goodHits = 0;
        okHits = 0;
        missHits = 0;
        crashCount = 0;
        fallCount = 0;
        this.playerSprite = GameScene.getPanel(12);
        this.riderSprite = GameScene.getPanel(11);
        this.shadowSprite = GameScene.getPanel(16);
        this.impactSprite = GameScene.getPanel(13);
        this.ballSprite = GameScene.getPanel(14);
        this.timerIcon = GameScene.getPanel(2);
        this.sliderSprite = GameScene.getPanel(15);
        this.sliderSprite.setFrame(0, 0);
        this.sliderHalfW = this.sliderSprite.getWidth();
        this.sliderHalfH = this.sliderSprite.getHeight();
        this.backdrop = GameScene.getPanel(17);
        // The backdrop is offset by its own extents, and the trees start just above its top edge.
        this.bgOffsetX = 0 - this.backdrop.getWidth();
        this.bgOffsetY = 0 + this.backdrop.getBottom();
        this.treeStartY = this.bgOffsetY - this.backdrop.getHeight();
        this.windSprite = GameScene.getPanel(35);
        this.treeSprite = GameScene.getPanel(34);
        this.markerSprite = GameScene.getPanel(41);
        this.markerSprite.visible = true;
        this.markerSprite.mirrored = true;
        this.markerSprite.setFrame(0, 0);
        this.timerIcon.setFrame(0, 0);
        // Anchors the timer icon to the bottom-right corner using the icon's right and bottom
        // extents.
        this.hudX = MainCanvas.screenWidth - this.timerIcon.getRight();
        this.hudY = MainCanvas.screenHeight - this.timerIcon.getBottom();
        this.timerIcon.setAnimation(0, false);
        this.spinTicks = 0;
        // Frame count of the playerSprite's first animation; its midpoint is the resting frame for
        // the swing in updateBallPhysics.
        this.frameCount = this.playerSprite.getFrameCount(0);
        this.riderSprite.setFrame(0, 0);
        // Rider extents become the edge margins that loadLevelParams uses for leftBound and
        // rightBound.
        this.groundTop = -this.riderSprite.getWidth();
        this.bottomY = this.riderSprite.getRight();
        this.riderSprite.getHeight();
        this.bodyHeight = this.riderSprite.getBottom();
        // Height of the whole carrier. Legs that start or end at -playerHeight put the carrier
        // fully above the screen.
        this.playerHeight = this.bodyHeight + 2 * this.playerSprite.getBottom();
        this.aeroSprite = GameScene.getPanel(36);
        this.aeroSprite.setFrame(0, 0);
        // A negative width is the off-screen margin the aero must pass before it counts as gone.
        this.aeroMargin = -this.aeroSprite.getWidth();
        this.aeroSpeedBase = this.aeroSprite.getRight();
        this.aeroY = -this.aeroSprite.getHeight();
        this.aeroSprite.setAnimation(0, false);
        // Runs last because the bounds and stack layout depend on the rider and marker sprites set
        // above.
        this.loadLevelParams();
    }

    private void spawnTrees() {
        if (this.treeX == null) {
            this.treeX = new int[40];
            this.treeY = new int[40];
            this.treeType = new byte[40];
        }
        // Trees alternate halves: even indices use the left half and odd indices are shifted into
        // the right half. Each tree sits directly above the previous one by its own frame height.
        int half = MainCanvas.screenWidth / 2;
        int y = this.treeStartY;
        int frameCount = this.treeSprite.getFrameCount(0);
        int i = 0;
        while (i < 40) {
            int frame = MathUtil.randomInt(0, frameCount - 1);
            this.treeSprite.setFrame(0, frame);
            int width = this.treeSprite.getWidth();
            int height = this.treeSprite.getHeight();
            // The upper bound is never below 10, so a tree wider than half a screen still gets a
            // range. With half 120 and width 40, x falls in 0..80, or in 120..200 for odd trees.
            int x = MathUtil.randomInt(0, Math.max(10, half - width));
            // odd trees go on the right half of the slope
            if ((i & 1) != 0) {
                x += half;
            }
            this.treeX[i] = x;
            this.treeY[i] = y;
            this.treeType[i] = (byte)frame;
            y += height;
            ++i;
        }
    }

    private void loadLevelParams() {
        GameScene.loadBackground(GameScene.animIds[GameScene.itemIndex]);
        // The +1 counts the base marker at index 0, since stackSize starts at 1.
        this.targetCount = GameScene.animY[GameScene.itemIndex] + 1;
        // The table holds seconds, which are converted to milliseconds here.
        this.timeLimit = GameScene.animDelay[GameScene.itemIndex] * 1000;
        this.jumpSpeed = GameScene.animMask[GameScene.itemIndex];
        this.runSpeed = GameScene.animLoop[GameScene.itemIndex];
        // A boosted leg is 1.5 times the normal leg speed; for example, 20 becomes 30.
        this.boostSpeed = 3 * GameScene.animMask[GameScene.itemIndex] / 2;
        this.edgePercent = GameScene.animWidth[GameScene.itemIndex];
        this.bounceChance = GameScene.animGroup[GameScene.itemIndex];
        this.aeroChance = GameScene.animPriority[GameScene.itemIndex];
        this.spinMinDist = GameScene.animStart[GameScene.itemIndex];
        this.throwSpeed = GameScene.animEnd[GameScene.itemIndex];
        this.spinMaxDist = GameScene.animSpeedB[GameScene.itemIndex];
        this.dropSpeed = this.throwSpeed * 3 / 2;
        this.bounceTable = GameScene.animEvents[GameScene.itemIndex];
        this.lookAhead = GameScene.animRange[GameScene.itemIndex];
        this.leftSpan = GameScene.animX[GameScene.itemIndex];
        this.rightSpan = GameScene.animHeight[GameScene.itemIndex];
        this.aeroSpeed = GameScene.animDirX[GameScene.itemIndex];
        this.jumpChance = GameScene.animDirY[GameScene.itemIndex];
        this.windChance = GameScene.animRot[GameScene.itemIndex];
        this.splitChance = GameScene.animTint[GameScene.itemIndex];
        this.mergeChance = GameScene.animSlot[GameScene.itemIndex];
        this.dropChance = GameScene.animCount[GameScene.itemIndex];
        // Always odd, 1+2n. The value 1 turns swinging off, which disables spinRight and the
        // swing-based sign of spinVelocity.
        this.swingFrames = 1 + 2 * GameScene.animSpeedA[GameScene.itemIndex];
        if (UpgradeScreen.gameMode == 1) {
            // Mode 1 is effectively untimed, and updatePlaying also skips the timeout check in
            // this mode.
            this.timeLimit = 0x3FFFFFFF;
        }
        if (UpgradeScreen.gameMode == 4) {
            // Mode 4 uses twice the first item's time, whichever item is current.
            this.timeLimit = 2 * GameScene.animDelay[0] * 1000;
        }
        short[] keys = GameScene.animKeys[GameScene.itemIndex];
        this.showPlayer = false;
        this.inAir = false;
        this.ballLaunched = false;
        this.stackX0 = MainCanvas.screenWidth / 2;
        this.stackY0 = 0;
        this.stackX1 = this.stackX0;
        // The base marker sits above stackY0 by the negated second key value plus the marker's
        // bottom extent.
        this.stackY1 = this.stackY0 + -keys[1] + this.markerSprite.getBottom();
        this.stackRadius = this.markerSprite.getBottom();
        this.dropTarget = this.markerSprite.getHeight() - 1;
        // The stack resets to just the base marker, so a level loaded from updateEnding starts a
        // fresh column.
        this.stackKind[0] = 0;
        this.stackX[0] = this.stackX1;
        this.stackY[0] = this.stackY1;
        this.stackSize = 1;
        this.removedCount = 0;
        this.collapsed = false;
        this.scrollX = 0;
        this.scrollY = 0;
        this.sliderState = 0;
        this.lastTimestamp = GameLoop.totalTimeMs;
        int half = MainCanvas.screenWidth / 2;
        // Each bound lies edgePercent of the way from the centre to a margin. With half 120,
        // groundTop -20 and edgePercent 50, leftBound is 120 - 50*140/100 = 50.
        this.leftBound = half - this.edgePercent * (half - this.groundTop) / 100;
        this.rightBound = half + this.edgePercent * (half - this.bottomY) / 100;
        if (UpgradeScreen.gameMode == 1) {
            GameScene.shownFlags = 0;
        }
    }

    private void tickCountdown() {
        // Play begins once canExit reports that the countdown from timerMark has run.
        if (canExit(this.timerMark)) {
            this.timerMark = GameLoop.totalTimeMs;
            this.startRun();
        }
    }

    private void startRun() {
        // Discards any key press queued during the countdown, so the first leg cannot drop at
        // once.
        GameLoop.mappedActionIndex = 0;
        phase = 5;
        this.onGround = true;
        this.showPlayer = true;
        this.ballLaunched = false;
        this.inAir = false;
        this.riderSprite.setAnimation(0, false);
        this.impactSprite.setAnimation(0, false);
        this.jumpCount = 0;
        this.slideSpeed = this.runSpeed;
        this.startX = MainCanvas.screenWidth / 2;
        // The first leg starts above the screen at the centre and heads to a random side.
        this.startY = -this.playerHeight;
        // Maps a roll of 0 or 1 to -1 or +1.
        this.direction = MathUtil.randomInt(0, 1) * 2 - 1;
        this.targetY = this.computeTargetY();
        this.targetX = this.direction > 0 ? this.rightBound : this.leftBound;
        this.playerX = this.startX;
        this.playerY = this.startY;
        this.spinRight = false;
        this.spinLeft = false;
        this.playerSprite.frame = 0;
        this.riderSprite.frame = 0;
        this.stackSize = 1;
    }

    private int computeTargetY() {
        // The target height is converted from stack coordinates to screen y. It is then placed
        // between leftSpan and rightSpan marker diameters above the top marker, less a clearance.
        // With stackTop 300, radius 8 and bodyHeight 20, the clearance is 52; leftSpan 6 gives 152
        // and rightSpan 3 gives 200, so the result is random in 152..200.
        int clearance = 4 * this.stackRadius + this.bodyHeight;
        int stackTop = MainCanvas.screenHeight - (this.stackY[this.stackSize - 1] - this.scrollY);
        return MathUtil.randomInt(stackTop - this.leftSpan * 2 * this.stackRadius - clearance, stackTop - this.rightSpan * 2 * this.stackRadius - clearance);
    }

    private void updatePlaying() {
        int width = MainCanvas.screenWidth;
        int height = MainCanvas.screenHeight;
        // This is 1 only in phase 5. When updateEnding calls in phase 6, motion continues but
        // timers, win checks, new legs and events are skipped.
        int playing = phase == 5 ? 1 : 0;
        if (playing != 0) {
            this.elapsedTime += GameLoop.stepTimeMs;
        }
        // Live markers are stackSize minus removedCount, and reaching targetCount wins the round.
        if (playing != 0 && this.stackSize - this.removedCount >= this.targetCount) {
            this.endRound(6, 1, MainCanvas.texts[34]);
            return;
        }
        if (playing != 0 && this.elapsedTime > this.timeLimit && UpgradeScreen.gameMode != 1) {
            this.endRound(6, 2, MainCanvas.texts[35]);
            return;
        }
        // While the aero is active, the carrier rides it horizontally and jumpCount does not
        // advance.
        if (this.aeroActive) {
            this.aeroX += this.aeroVX;
            // The aero is gone only once it is a full sprite width past the edge it was heading
            // toward.
            boolean passed = this.aeroVX > 0 && this.aeroX > width + this.aeroMargin || this.aeroVX < 0 && this.aeroX < -this.aeroMargin;
            if (passed) {
                System.out.println("Game2.evolveGame2Play: AERO FINISHED");
                this.aeroActive = false;
                if (playing != 0) {
                    // If no drop has been made during the ride, the aero turns around and crosses
                    // again from the other side. Otherwise a new leg starts from above the screen
                    // at the centre.
                    if (this.onGround) {
                        this.aeroActive = true;
                        GameScene.queueIndexed(25, 28);
                        if (this.aeroVX < 0) {
                            this.aeroVX = -this.aeroVX;
                            this.aeroX = -2 * this.aeroSpeedBase;
                            this.aeroSprite.layer = 1;
                        } else {
                            this.aeroVX = -this.aeroVX;
                            this.aeroX = width + 2 * this.aeroSpeedBase;
                            this.aeroSprite.layer = 3;
                        }
                    } else {
                        this.onGround = true;
                        this.jumpCount = 0;
                        this.slideSpeed = this.runSpeed;
                        this.direction = MathUtil.randomInt(0, 1) * 2 - 1;
                        this.startX = width / 2;
                        this.startY = -this.playerHeight;
                        this.targetX = this.direction > 0 ? this.rightBound : this.leftBound;
                        this.targetY = this.computeTargetY();
                    }
                }
            }
        } else {
            // Capped at 256 so the lerp ends exactly on the target. With slideSpeed 16, a leg
            // takes 16 steps.
            this.jumpCount = Math.min(256, this.jumpCount + this.slideSpeed);
            this.playerX = MainCanvas.lerp(this.startX, this.targetX, this.jumpCount);
            this.playerY = MainCanvas.lerp(this.startY, this.targetY, this.jumpCount);
        }
        // 256 marks the end of the current move
        if (playing != 0 && this.jumpCount == 256) {
            GameScene.queueIndexed(25, 25);
            // At the end of a normal leg the carrier bounces toward the opposite bound. The new
            // leg is faster when spinLeft is set.
            if (this.onGround) {
                this.jumpCount = 0;
                this.slideSpeed = this.spinLeft ? this.boostSpeed : this.jumpSpeed;
                this.direction = -this.direction;
                this.startX = this.targetX;
                this.startY = this.targetY;
                this.targetX = this.direction > 0 ? this.rightBound : this.leftBound;
                this.targetY = this.computeTargetY();
            } else {
                // The return leg after a drop has ended. The carrier re-enters from the top, and
                // new events may be rolled.
                this.onGround = true;
                GameLoop.mappedActionIndex = 0;
                this.jumpCount = 0;
                this.slideSpeed = this.runSpeed;
                this.direction = MathUtil.randomInt(0, 1) * 2 - 1;
                this.startX = width / 2;
                this.startY = -this.playerHeight;
                this.targetX = this.direction > 0 ? this.rightBound : this.leftBound;
                this.targetY = this.computeTargetY();
                // A slider needs no active slider or wind, at least 5 markers, 10000 ms since the
                // last slider ended, and a roll under aeroChance.
                if (this.sliderState == 0 && this.windPhase == 0 && this.stackSize >= 5) {
                    int sliderRoll = MathUtil.randomInt(0, 99);
                    if (GameLoop.totalTimeMs - this.sliderEndTime > 10000 && sliderRoll < this.aeroChance) {
                        GameScene.queueIndexed(25, 32);
                        this.sliderState = 1;
                        this.sliderSprite.setFrame(0, 0);
                        this.sliderX = width - this.sliderSprite.getWidth();
                        this.sliderY = height - 3 * this.stackRadius - this.sliderHalfH;
                        this.sliderSprite.layer = 1;
                        this.sliderSprite.setAnimation(0, false);
                        this.lastTimestamp = GameLoop.totalTimeMs;
                    }
                }
                // Wind uses the same gate, plus 10000 ms since lastTimestamp. An odd roll sends it
                // from the right, moving left.
                if (this.sliderState == 0 && this.windPhase == 0 && this.stackSize >= 5) {
                    if (GameLoop.totalTimeMs - this.lastTimestamp > 10000) {
                        int windRoll = MathUtil.randomInt(0, 99);
                        if (windRoll < this.windChance) {
                            GameScene.queueIndexed(25, 31);
                            this.windPhase = 1;
                            this.windSprite.layer = 3;
                            this.windSprite.setFrame(0, 0);
                            this.windX = this.windSprite.getWidth();
                            this.windY = height / 2 - this.windSprite.getHeight();
                            this.lastTimestamp = GameLoop.totalTimeMs;
                            this.windSprite.setAnimation(0, false);
                            this.windDir = 6;
                            if ((windRoll & 1) != 0) {
                                this.windX = width - this.windSprite.getWidth();
                                this.windDir = -6;
                                this.windSprite.layer = 1;
                            }
                        }
                    }
                }
                int aeroRoll = MathUtil.randomInt(0, 99);
                // A new slider or wind always forces an aero ride; otherwise the ride happens on a
                // roll under jumpChance.
                this.aeroActive = this.sliderState == 1 || this.windPhase == 1 || aeroRoll < this.jumpChance;
                if (this.aeroActive) {
                    GameScene.queueIndexed(25, 28);
                    this.aeroVX = this.aeroSpeed;
                    // Wind rides always enter from the left; other rides enter from the right on
                    // an odd roll.
                    if (this.windPhase != 1 && (aeroRoll & 1) != 0) {
                        this.aeroVX = -this.aeroVX;
                        this.aeroX = width + 2 * this.aeroSpeedBase;
                        this.aeroSprite.layer = 3;
                    } else {
                        this.aeroX = -2 * this.aeroSpeedBase;
                        this.aeroSprite.layer = 1;
                    }
                } else {
                    // The rider's animation shows whether the previous drop ended in a bounce.
                    this.riderSprite.setAnimation(this.bounced ? 2 : 1, false);
                }
                this.spinRight = false;
                this.spinLeft = false;
                // With no second object falling, a roll under bounceChance sets a spin flag. An
                // even roll without an aero sets spinLeft and a faster leg; otherwise spinRight is
                // set only when swinging is on.
                int bounceRoll = MathUtil.randomInt(0, 99);
                if (!this.ballLaunched && bounceRoll < this.bounceChance) {
                    if (!this.aeroActive && (bounceRoll & 1) == 0) {
                        this.spinLeft = true;
                        this.slideSpeed = this.boostSpeed;
                        GameScene.queueIndexed(25, 30);
                    } else if (this.swingFrames != 1) {
                        this.spinRight = true;
                        GameScene.queueIndexed(25, 30);
                    }
                }
                this.playerSprite.frame = this.spinRight ? 1 : 0;
                this.riderSprite.frame = this.spinLeft ? 1 : 0;
            }
        }
        // A second after a collapse, removed markers are trimmed from the top of the arrays and
        // the removed count restarts.
        if (this.collapsed && GameLoop.totalTimeMs - this.collapseTime > 1000) {
            this.collapsed = false;
            for (int i = this.stackSize - 1; i >= 0 && this.stackKind[i] == 100; --i) {
                --this.stackSize;
            }
            this.removedCount = 0;
        }
        // Input is read only when the carrier is ready and nothing is falling or collapsing.
        // Otherwise a press stays queued until then.
        boolean busy = this.inAir | this.ballLaunched | this.collapsed;
        if (this.onGround && !busy) {
            int action = GameLoop.mappedActionIndex;
            // Any read press is consumed here, even when it is not action 1 or the drop point is
            // off-screen.
            GameLoop.mappedActionIndex = 0;
            if (action == 1) {
                int fromX = this.playerX;
                int fromY = this.playerY + this.bodyHeight;
                // During an aero ride the drop starts from the aero's position, not the rider's.
                if (this.aeroActive) {
                    fromX = this.aeroX;
                    fromY = this.aeroY;
                }
                int dropStartX = fromX + this.playerSprite.getWidth() + this.stackRadius;
                int dropStartY = fromY + this.playerSprite.getHeight() + this.stackRadius;
                // A drop whose start point would be off-screen is ignored.
                if (dropStartX >= 0 && dropStartX <= width && dropStartY >= 0 && dropStartY <= height) {
                    ++attemptCount;
                    this.onGround = false;
                    this.ballLaunched = false;
                    this.inAir = true;
                    this.bounced = false;
                    this.impactSprite.setAnimation(0, false);
                    this.launchTime = GameLoop.totalTimeMs;
                    this.ballVYStart = this.throwSpeed;
                    this.launchX = dropStartX;
                    this.launchY = dropStartY;
                    this.spinVelocity = 0;
                    // The sign of the drift follows the same swing cycle parity that
                    // updateBallPhysics uses to pick the lean frame.
                    if (this.swingFrames != 1) {
                        this.spinVelocity = this.spinMinDist;
                        int swing = this.spinMaxDist * this.spinTicks / 100;
                        if ((swing / this.swingFrames & 1) != 0) {
                            this.spinVelocity = -this.spinVelocity;
                        }
                    }
                    // After a drop the carrier heads back above the screen at the centre.
                    this.jumpCount = 0;
                    this.slideSpeed = this.runSpeed;
                    this.startX = this.playerX;
                    this.startY = this.playerY;
                    this.targetX = width / 2;
                    this.targetY = -this.playerHeight;
                    // A spin flag also releases a second object. It drifts at half the horizontal
                    // speed in the opposite direction and starts at the faster dropSpeed.
                    if (this.spinRight || this.spinLeft) {
                        this.ballLaunched = true;
                        if (this.spinRight) {
                            this.spinRight = false;
                            this.playerSprite.frame = 0;
                            this.dropX = fromX;
                            this.dropY = fromY;
                        } else {
                            this.spinLeft = false;
                            this.riderSprite.frame = 0;
                            this.dropX = this.playerX + 38;
                            this.dropY = this.playerY + 38;
                        }
                        this.ballSprite.setAnimation(0, false);
                        this.ballVX = -this.spinVelocity / 2;
                        this.ballVY = this.dropSpeed;
                    }
                }
            }
        }
        // The camera centres the top live marker horizontally and follows the marker lookAhead
        // below it vertically. With 10 live markers and lookAhead 3, it follows index 6, or y 0
        // while the stack is shorter.
        int top = this.stackSize - this.removedCount - 1;
        int lookIndex = this.stackSize - this.removedCount - 1 - this.lookAhead;
        if (lookIndex < 0) {
            this.lookX = this.stackX[top] - width / 2;
            this.lookY = 0;
        } else {
            this.lookX = this.stackX[top] - width / 2;
            this.lookY = this.stackY[lookIndex];
        }
        int stepX = MathUtil.clamp(this.lookX - this.scrollX, -1, 1);
        int stepY = MathUtil.clamp(this.lookY - this.scrollY, -4, 4);
        this.scrollX += stepX;
        this.scrollY += stepY;
        // Physics runs after the camera step, so collisions use this step's scroll.
        this.updateBallPhysics();
        // The object in flight can hit a slider that is entering, parked or leaving. The slider
        // then falls, and banner 0 shows only when it was not already leaving.
        if (this.inAir && this.sliderState != 0 && this.sliderState != 3 && Sprite.collides(this.sliderSprite, this.sliderX, this.sliderY, this.impactSprite, this.ballX, this.ballY)) {
            this.sliderSprite.layer = 1;
            this.sliderSprite.setAnimation(2, false);
            if (this.sliderState != 2) {
                GameScene.startBanner(0, 1000);
            }
            this.sliderState = 3;
            this.impactSprite.setAnimation(2, false);
        }
        switch (this.sliderState) {
            case 1: {
                int stopX = width / 2 + this.stackRadius - this.sliderHalfW;
                // The slider slides left by sliderStep until it reaches stopX, then parks and
                // stamps the time.
                this.sliderX = Math.max(this.sliderX - this.sliderStep, stopX);
                if (this.sliderX != stopX) break;
                this.sliderState = 4;
                this.sliderSprite.layer = 1;
                this.sliderSprite.setAnimation(1, false);
                this.sliderEndTime = GameLoop.totalTimeMs;
                break;
            }
            case 2: {
                this.sliderY -= this.sliderStep;
                this.sliderX += this.sliderStep;
                if (this.sliderX <= width) break;
                this.sliderState = 0;
                this.sliderEndTime = GameLoop.totalTimeMs;
                break;
            }
            case 3: {
                this.sliderY += this.sliderStep;
                if (this.sliderY <= height) break;
                this.sliderState = 0;
                this.sliderEndTime = GameLoop.totalTimeMs;
                break;
            }
            case 4: {
                int idleTime;
                // A parked slider stays up to 10000 ms while at least 5 markers stand. If it
                // leaves because the time ran out, the top three markers above the base collapse;
                // with stackSize 8 these are 5..7.
                if ((idleTime = GameLoop.totalTimeMs - this.sliderEndTime) <= 10000 && this.stackSize >= 5) break;
                this.sliderState = 2;
                this.sliderSprite.layer = 1;
                this.sliderSprite.setAnimation(0, false);
                if (idleTime <= 10000) break;
                this.collapseStack(Math.max(this.stackSize - 3, 1), this.stackSize - 1);
                break;
            }
            default: {
                break;
            }
        }
        switch (this.windPhase) {
            case 1: {
                // A wind hit takes 20 s off the clock, shows +20, and returns early for this step.
                boolean hit = this.inAir && Sprite.collides(this.windSprite, this.windX, this.windY, this.impactSprite, this.ballX, this.ballY);
                if (hit) {
                    this.lastTimestamp = GameLoop.totalTimeMs;
                    this.windPhase = 2;
                    this.windSprite.setAnimation(1, false);
                    this.impactSprite.setAnimation(2, false);
                    this.elapsedTime = Math.max(0, this.elapsedTime - 20000);
                    this.addBonus(20000);
                    return;
                }
                int margin = -this.windSprite.getWidth();
                this.windX += this.windDir;
                // The wind is gone once it is a full width past the edge it moves toward.
                boolean gone = this.windDir > 0 && this.windX > width + margin || this.windDir < 0 && this.windX < -margin;
                if (!gone) break;
                this.windPhase = 0;
                this.lastTimestamp = GameLoop.totalTimeMs;
                return;
            }
            case 2: {
                // Waits for the hit animation to finish before drifting away.
                if (!this.windSprite.finished) break;
                this.windPhase = 3;
                this.windSprite.setAnimation(2, false);
                return;
            }
            case 3: {
                int margin = -this.windSprite.getWidth();
                this.windX += this.windDir;
                // Rises as fast as it moves sideways, giving a 45-degree exit.
                this.windY -= Math.abs(this.windDir);
                boolean gone = this.windDir > 0 && this.windX > width + margin || this.windDir < 0 && this.windX < -margin;
                if (!gone) break;
                this.windPhase = 0;
                this.lastTimestamp = GameLoop.totalTimeMs;
                break;
            }
            default: {
                break;
            }
        }
    }

    private void updateBallPhysics() {
        ++this.spinTicks;
        if (this.spinRight) {
            ++this.spinTicks;
        }
        // Without swinging, the middle frame is used.
        int frame = this.frameCount / 2;
        if (this.swingFrames != 1) {
            // swing is folded into a back-and-forth wave over swingFrames frames, centred on the
            // middle frame. With spinMaxDist 100, swingFrames 5 and frameCount 7, spinTicks 6
            // gives cycle 1 and step 1, which reverses to 3, so the frame is 3-2+3 = 4.
            int swing = this.spinMaxDist * this.spinTicks / 100;
            int cycle = swing / this.swingFrames;
            int step = swing % this.swingFrames;
            // swing back and forth across the frames
            if ((cycle & 1) != 0) {
                step = this.swingFrames - step - 1;
            }
            frame = step - this.swingFrames / 2 + this.frameCount / 2;
        }
        // Animation 0 is used while the carrier is ready and animation 1 after a drop.
        this.playerSprite.setFrame(this.onGround ? 0 : 1, frame);
        if (this.ballLaunched) {
            int dropTime = GameLoop.totalTimeMs - this.launchTime;
            if (this.ballSprite.animation == 0 && this.ballSprite.finished) {
                this.ballSprite.setAnimation(1, false);
            }
            // The second object moves linearly on x and falls under gravity on y. At t = 500 ms
            // with ballVY 30, it has dropped 15 + 20 = 35 px.
            this.ballDrawX = this.dropX + this.ballVX * dropTime / 3000;
            this.ballDrawY = this.dropY + this.ballVY * dropTime / 1000 + gravity * dropTime * dropTime / 1000000;
            if (this.ballDrawY > MainCanvas.screenHeight) {
                this.ballLaunched = false;
            }
        }
        if (this.inAir) {
            int flightTime = GameLoop.totalTimeMs - this.launchTime;
            // Once an impact animation has started, the object stays in place until it finishes,
            // which ends the flight.
            if (this.impactSprite.animation != 0) {
                if (this.impactSprite.finished) {
                    this.inAir = false;
                }
                return;
            }
            this.ballX = this.launchX + this.spinVelocity * flightTime / 3000;
            this.ballY = this.launchY + this.ballVYStart * flightTime / 1000 + gravity * flightTime * flightTime / 1000000;
            // Passing the screen bottom counts as a fall: the impact is pinned at the bottom,
            // fallCount rises and the combo ends.
            if (this.ballY > MainCanvas.screenHeight) {
                GameScene.queueIndexed(25, 27);
                this.impactSprite.setAnimation(1, false);
                this.ballY = MainCanvas.screenHeight - this.impactSprite.getBottom();
                ++fallCount;
                GameScene.startBanner(4, 1000);
                maxCombo = (short)Math.max(maxCombo, comboStreak);
                comboStreak = -1;
                return;
            }
            int height = MainCanvas.screenHeight;
            // Markers are tested from the top down. Stack y rises with the index, so the first
            // marker below the screen means all lower ones are too.
            for (int i = this.stackSize - 1; i >= 0; --i) {
                int x = this.stackX[i] - (this.scrollX + this.scrollBias);
                int y = height - (this.stackY[i] - this.scrollY);
                if (y - this.stackRadius >= MainCanvas.screenHeight) {
                    return;
                }
                // Contact means the centres are within one marker diameter. Only the first marker
                // touched is handled, because every path below returns.
                if (!this.isWithinRadius(x, y, this.ballX, this.ballY, this.stackRadius)) {
                    continue;
                }
                this.lastHitTime = GameLoop.totalTimeMs;
                // The absolute value of the signed grade is the quality, and the new marker
                // records the signed grade.
                int grade = this.findSegment(x, y, this.ballX, this.ballY, this.stackRadius);
                int quality = Math.abs(grade);
                this.heightScore += grade;
                this.updateTrail(this.stackSize, grade, x, y, this.ballX, this.ballY, this.stackRadius);
                ++this.stackSize;
                this.impactSprite.setAnimation(2, false);
                // Landing on a removed marker always counts as quality 3.
                if (this.stackKind[i] == 100) {
                    quality = 3;
                }
                if (quality <= 2) {
                    GameScene.queueIndexed(25, 26);
                }
                // Quality 0 scores best, and in mode 4 it also takes 10 s off the clock. Quality 3
                // or worse counts as a miss.
                switch (quality) {
                    case 0: {
                        if (UpgradeScreen.gameMode == 4) {
                            this.elapsedTime = Math.max(0, this.elapsedTime - 10000);
                            this.addBonus(10000);
                        }
                        ++perfectHits;
                        GameScene.startBanner(0, 1000);
                        GameScene.spawnEffect(this.ballX, this.ballY, 20);
                        break;
                    }
                    case 1: {
                        ++goodHits;
                        GameScene.startBanner(1, 1000);
                        GameScene.spawnEffect(this.ballX, this.ballY, 10);
                        break;
                    }
                    case 2: {
                        ++okHits;
                        GameScene.startBanner(2, 1000);
                        GameScene.spawnEffect(this.ballX, this.ballY, 5);
                        break;
                    }
                    default: {
                        ++missHits;
                        GameScene.startBanner(3, 1000);
                    }
                }
                int roll = MathUtil.randomInt(0, 99);
                // After the increment, the new marker is at stackSize-1. An index below
                // stackSize-2 means a lower marker was hit, not the previous top. A roll under
                // splitChance collapses everything from that marker up, keeping the base;
                // otherwise only the new marker goes.
                if (i < this.stackSize - 2) {
                    this.bounced = true;
                    if (roll < this.splitChance) {
                        GameScene.queueIndexed(25, 29);
                        this.collapseStack(Math.max(i, 1), this.stackSize - 1);
                    } else {
                        this.collapseStack(this.stackSize - 1, this.stackSize - 1);
                    }
                } else if (quality == 3) {
                    this.bounced = true;
                    this.collapseTime = GameLoop.totalTimeMs;
                    this.collapsed = true;
                    ++crashCount;
                    if (roll < this.dropChance && i != 0) {
                        GameScene.queueIndexed(25, 29);
                        this.heightScore -= this.stackKind[i];
                        this.stackKind[i] = 100;
                        ++this.removedCount;
                    }
                    this.heightScore -= this.stackKind[i + 1];
                    this.stackKind[i + 1] = 100;
                    ++this.removedCount;
                } else if (roll < this.mergeChance && quality == 2) {
                    this.bounced = true;
                    for (int j = Math.max(1, i - 3); j <= i; ++j) {
                        if (Math.abs(this.stackKind[j]) == 2) {
                            GameScene.queueIndexed(25, 29);
                            this.collapseTime = GameLoop.totalTimeMs;
                            this.collapsed = true;
                            ++crashCount;
                            this.heightScore -= this.stackKind[i + 1];
                            this.stackKind[i + 1] = 100;
                            ++this.removedCount;
                            while (j <= i) {
                                this.heightScore -= this.stackKind[j];
                                this.stackKind[j] = 100;
                                ++j;
                                ++this.removedCount;
                            }
                            break;
                        }
                    }
                }
                // Any collapse ends the combo.
                if (this.collapsed) {
                    maxCombo = (short)Math.max(maxCombo, comboStreak);
                    comboStreak = -1;
                    return;
                }
                ++comboStreak;
                maxCombo = (short)Math.max(maxCombo, comboStreak);
                // The combo message is queued only from the second consecutive hit.
                if (comboStreak > 0) {
                    GameScene.queueOnce(UpgradeScreen.strings[42], 1073741824);
                    return;
                }
                return;
            }
        }
    }

    private void collapseStack(int first, int last) {
        // Marks last-first+1 markers as removed and starts the one-second collapse timer. The
        // markers stay in the arrays until that timer trims them.
        this.collapseTime = GameLoop.totalTimeMs;
        this.collapsed = true;
        ++crashCount;
        int i = first;
        while (i <= last) {
            this.stackKind[i] = 100;
            ++this.removedCount;
            ++i;
        }
    }

    public final void endRound(int phase, int result, String text) {
        // Stats are saved before the phase changes, so the result dialog sees the final tallies.
        GameScene.resetScroll();
        SkiRunScreen.saveStats(result);
        // During an aero ride the leg is marked as finished above the screen, and the aero carries
        // the carrier out. Otherwise a leg from the current position up to the top begins.
        if (this.aeroActive) {
            this.jumpCount = 256;
            this.playerX = MainCanvas.screenWidth / 2;
            this.playerY = -this.playerHeight;
        } else {
            this.jumpCount = 0;
        }
        this.slideSpeed = this.runSpeed;
        this.startX = this.playerX;
        this.startY = this.playerY;
        this.targetX = MainCanvas.screenWidth / 2;
        this.targetY = -this.playerHeight;
        if ((UpgradeScreen.gameMode == 4 || UpgradeScreen.gameMode == 1) && result == 1) {
            if (UpgradeScreen.gameMode == 4) {
                // In mode 4, a win cycles to the next item, which updateEnding then loads.
                GameScene.itemIndex = (GameScene.itemIndex + 1) % GameScene.animIds.length;
                text = null;
            }
        }
        // A slider still on screen is sent away, because updateEnding waits for sliderState 0.
        if (this.sliderState != 0) {
            this.sliderState = 2;
            this.sliderSprite.layer = 1;
            this.sliderSprite.setAnimation(0, false);
        }
        GameScene.panel.visible = false;
        super.showDialog(phase, result, text);
    }

    private static void updateScore() {
        // Points are 20, 10 and 5 for quality 0, 1 and 2 hits, plus 10 per step of the best combo.
        // For example, 3, 2 and 1 such hits with a best combo of 4 give 60+20+5+40 = 125.
        GameScene.levelScore = 20 * perfectHits + 10 * goodHits + 5 * okHits + 10 * maxCombo;
    }

    private static void saveStats(int result) {
        SkiRunScreen.updateScore();
        GameScene.resultCount = 6;
        GameScene.resultLabels[0] = UpgradeScreen.strings[8];
        GameScene.resultValues[0] = perfectHits;
        GameScene.resultLabels[1] = UpgradeScreen.strings[9];
        GameScene.resultValues[1] = goodHits;
        GameScene.resultLabels[2] = UpgradeScreen.strings[10];
        GameScene.resultValues[2] = okHits;
        GameScene.resultLabels[3] = UpgradeScreen.strings[11];
        GameScene.resultValues[3] = missHits;
        GameScene.resultLabels[4] = UpgradeScreen.strings[12];
        GameScene.resultValues[4] = fallCount;
        GameScene.resultLabels[5] = UpgradeScreen.strings[14];
        GameScene.resultValues[5] = maxCombo;
        // Rank 3 is the default. A win with no falls gives 2, adding no collapses gives 1, and
        // adding no quality 2 or worse hits gives 0.
        GameScene.rank = 3;
        if (result == 1) {
            if (fallCount == 0) {
                GameScene.rank = 2;
                if (crashCount == 0) {
                    GameScene.rank = 1;
                    if (okHits == 0 && missHits == 0) {
                        GameScene.rank = 0;
                    }
                }
            }
        }
    }

    private void updateEnding() {
        this.updatePlaying();
        // Waits until the carrier has left the screen and no aero or slider is still showing.
        if (this.aeroActive || this.jumpCount != 256 || this.sliderState != 0) {
            return;
        }
        GameScene.panel.visible = true;
        if (!canExit(GameScene.phaseStart)) {
            return;
        }
        // Modes 4 and 1 continue after a win with a fresh stack. Hit tallies are not reset, so
        // they accumulate across the levels.
        boolean nextLevel = UpgradeScreen.gameMode == 4 || UpgradeScreen.gameMode == 1 ? GameScene.result == 1 : false;
        if (!MainCanvas.demoMode && nextLevel) {
            this.loadLevelParams();
            this.startRun();
        } else {
            this.setStopRequested(GameScene.result);
            SkiRunScreen.saveStats(GameScene.result);
        }
    }

    private boolean isWithinRadius(int x1, int y1, int x2, int y2, int radius) {
        int dx = Math.abs(x2 - x1);
        int dy = Math.abs(y2 - y1);
        // Compares squared distances against (2*radius)^2 to avoid a square root. With radius 8,
        // dx 10 and dy 12 give 244 <= 256, which counts as contact.
        if (dx * dx + dy * dy <= 4 * radius * radius) {
            return true;
        }
        return false;
    }

    // Grades a hit by how far sideways it lands from the marker; the sign gives the side.
    private int findSegment(int x1, int y1, int x2, int y2, int radius) {
        int dx = x2 - x1;
        int dy = y2 - y1;
        // This is the horizontal share of the squared distance on a 0..256 scale. dx 3 and dy 4
        // give 256*9/25 = 92; with thresholds {40,100,180} the result is 1, or -1 if the hit is on
        // the left. A share past every threshold returns the table length, unsigned.
        int share = 256 * dx * dx / (dx * dx + dy * dy);
        int i = 0;
        while (i < this.bounceTable.length) {
            if (share < this.bounceTable[i]) {
                return dx >= 0 ? i : -i;
            }
            ++i;
        }
        return this.bounceTable.length;
    }

    private void updateTrail(int index, int kind, int x, int y, int hitX, int hitY, int radius) {
        int dx = hitX - x;
        int dy = hitY - y;
        int diameter = 2 * radius;
        int distance = MathUtil.sqrt(dx * dx + dy * dy);
        // Pushes the hit point outward along the line from the marker centre, so the new marker
        // sits exactly one diameter away. With radius 8, dx 6 and dy -8, the distance is 10 and
        // the overlap is 6, which moves the point by 3 and -4.
        int overlap = diameter - distance;
        hitX += dx * overlap / distance;
        hitY += dy * overlap / distance;
        // Converts from screen to stack coordinates: scroll is added back, and y is measured
        // upward from the bottom.
        int newX = hitX + (this.scrollX + this.scrollBias);
        int newY = MainCanvas.screenHeight + this.scrollY - hitY;
        this.stackKind[index] = kind;
        this.stackX[index] = newX;
        this.stackY[index] = newY;
    }

    public final void onKey(int code) {
        int i;
        switch (code) {
            case 1284: {
                // Ends the round with the same result and text as a timeout.
                this.endRound(6, 2, MainCanvas.texts[35]);
                return;
            }
            case 1286: {
                // Fills the stack straight up to targetCount. Each new marker overlaps the one
                // below by 2 px and has grade 0.
                i = this.stackSize;
                while (i < this.targetCount) {
                    this.stackKind[this.stackSize] = 0;
                    this.stackX[this.stackSize] = this.stackX[this.stackSize - 1];
                    this.stackY[this.stackSize] = this.stackY[this.stackSize - 1] + 2 * this.stackRadius - 2;
                    ++this.stackSize;
                    ++i;
                }
                break;
            }
            case 2056: {
                // Clears the shown flags and queues every event message in turn.
                GameScene.resetScroll();
                GameScene.shownFlags = 0;
                GameScene.queueIndexed(25, 25);
                GameScene.queueIndexed(25, 26);
                GameScene.queueIndexed(25, 27);
                GameScene.queueIndexed(25, 28);
                GameScene.queueIndexed(25, 29);
                GameScene.queueIndexed(25, 30);
                GameScene.queueIndexed(25, 31);
                GameScene.queueIndexed(25, 32);
                GameScene.queueOnce(UpgradeScreen.strings[42], 1073741824);
                break;
            }
            case 265: {
                perfectHits += 4;
            }
        }
    }

    private void drawScene() {
        int digitWidth;
        Graphics graphics = GMIDlet.graphics;
        int width = MainCanvas.screenWidth;
        int height = MainCanvas.screenHeight;
        // Layers are drawn from back to front: background, backdrop, trees, markers, wind, slider,
        // both falling objects, carrier, combo text and effects.
        graphics.setClip(0, 0, width, height);
        GameScene.drawBackgroundLayers();
        int x = this.bgOffsetX - (this.scrollX + this.scrollBias);
        this.backdrop.draw(x, height - (this.bgOffsetY - this.scrollY));
        this.drawTrees();
        this.drawMarkers();
        if (this.windPhase != 0) {
            // Sprite animations advance here, once per drawn frame, not in the update step.
            this.windSprite.update();
            this.windSprite.draw(this.windX, this.windY);
        }
        if (this.sliderState != 0) {
            this.sliderSprite.update();
            this.sliderSprite.draw(this.sliderX, this.sliderY);
        }
        if (this.ballLaunched) {
            this.ballSprite.update();
            this.ballSprite.draw(this.ballDrawX, this.ballDrawY);
        }
        if (this.inAir) {
            this.impactSprite.update();
            this.impactSprite.draw(this.ballX, this.ballY);
        }
        if (this.showPlayer) {
            this.playerSprite.frame = this.spinRight ? 1 : 0;
            if (this.aeroActive) {
                this.aeroSprite.update();
                this.aeroSprite.draw(this.aeroX, this.aeroY);
                // When riding the aero, the playerSprite is drawn at the aero's position.
                // Otherwise it is drawn under the rider, offset by bodyHeight.
                this.playerSprite.draw(this.aeroX, this.aeroY);
            } else {
                this.riderSprite.frame = this.spinLeft ? 1 : 0;
                this.riderSprite.update();
                this.riderSprite.draw(this.playerX, this.playerY);
                this.playerSprite.draw(this.playerX, this.playerY + this.bodyHeight);
            }
        }
        if (bannerActive && comboStreak > 0) {
            graphics.setClip(0, 0, width, height);
            digitWidth = Font.getCharWidth(11, '0');
            int labelWidth = Font.getStringWidth(11, UpgradeScreen.strings[13]);
            // Centres the label plus two digit widths, with the number placed one digit width
            // after the label.
            int labelX = (width - labelWidth - 2 * digitWidth) / 2;
            Font.drawString(11, UpgradeScreen.strings[13], labelX, textY, 0);
            Font.drawInt(11, comboStreak, labelX + (labelWidth + digitWidth), textY, 0);
        }
        graphics.setClip(0, 0, width, height);
        GameScene.drawEffects();
    }

    private void drawTrees() {
        if (this.treeX == null) {
            return;
        }
        Graphics graphics = GMIDlet.graphics;
        int width = MainCanvas.screenWidth;
        int height = MainCanvas.screenHeight;
        graphics.setClip(0, 0, width, height);
        int i = 0;
        while (i < 40) {
            byte frame = this.treeType[i];
            int x = this.treeX[i] - this.scrollX;
            int y = this.treeY[i] - this.scrollY;
            // Converts to screen y. Trees below the bottom are skipped, and the first tree above
            // the top ends the loop because later trees lie higher.
            if ((y = height - y) <= height) {
                if (y < 0) {
                    return;
                }
                this.treeSprite.setFrame(0, frame);
                this.treeSprite.draw(x, y);
            }
            ++i;
        }
    }

    private void drawMarkers() {
        Graphics graphics = GMIDlet.graphics;
        int width = MainCanvas.screenWidth;
        int height = MainCanvas.screenHeight;
        graphics.setClip(0, 0, width, height);
        // The shadow is drawn at the stack anchor before the markers are drawn.
        int x = this.stackX0 - (this.scrollX + this.scrollBias);
        int baseY = this.stackY0 - this.scrollY;
        this.shadowSprite.setFrame(0, 0);
        this.shadowSprite.draw(x, height - baseY);
        int sinceCollapse = GameLoop.totalTimeMs - this.collapseTime;
        int i = this.stackSize - 1;
        while (i >= 0) {
            x = this.stackX[i] - (this.scrollX + this.scrollBias);
            int y = this.stackY[i] - this.scrollY;
            // Markers are drawn from the top down, stopping at the first one below the screen.
            if ((y = height - y) - this.stackRadius >= MainCanvas.screenHeight) {
                return;
            }
            int kind = this.stackKind[i];
            if (kind == 100) {
                int frameCount = this.markerSprite.getFrameCount(3);
                // Removed markers play animation 3 at one frame per 100 ms since the collapse,
                // then stop being drawn.
                int frame = sinceCollapse / 100;
                if (frame < frameCount) {
                    this.markerSprite.setFrame(3, frame);
                    this.markerSprite.draw(x, y);
                }
            } else {
                // The top marker uses animation 6 only when stackSize equals targetCount exactly.
                if (this.targetCount - this.stackSize == 0 && i == this.stackSize - 1) {
                    this.markerSprite.setFrame(6, 0);
                } else {
                    this.markerSprite.setFrame(5, 0);
                }
                this.markerSprite.draw(x, y);
            }
            --i;
        }
    }

    public final void drawStatus() {
        if (state != 0) {
            return;
        }
        int width = MainCanvas.screenWidth;
        int height = MainCanvas.screenHeight;
        int barY = height - GameScene.titleHeight;
        this.drawPanel(barY);
        Graphics graphics = GMIDlet.graphics;
        graphics.setClip(0, 0, width, height);
        Image timeFont = GMIDlet.images[8];
        int textY = barY + GameScene.titleHeight - GameScene.digitHeight - 4;
        if (UpgradeScreen.gameMode != 1) {
            // Remaining time is shown as m:ss with a single minute digit. 75500 ms left shows
            // "1:15".
            int seconds = Math.max(0, (this.timeLimit - this.elapsedTime) / 1000);
            if (phase == 5) {
                // During play, the timer icon switches to animation 1 under 10 seconds, and back
                // to 0 otherwise.
                if (seconds < 10) {
                    if (this.timerIcon.animation != 1) {
                        this.timerIcon.setAnimation(1, false);
                    }
                } else if (this.timerIcon.animation != 0) {
                    this.timerIcon.setAnimation(0, false);
                }
                this.timerIcon.update();
            }
            int minutes = seconds / 60 % 10;
            GameScene.charBuffer[0] = (char)(minutes + 48);
            GameScene.charBuffer[1] = ':';
            int secs = seconds % 60;
            GameScene.charBuffer[2] = (char)(secs / 10 + 48);
            GameScene.charBuffer[3] = (char)(secs % 10 + 48);
            int textX = this.hudX - 4;
            GameScene.drawText(timeFont, "0123456789/%:+", GameScene.charBuffer, 4, textX, textY, Graphics.RIGHT);
        }
        graphics.setClip(0, 0, width, height);
        this.timerIcon.draw(this.hudX, this.hudY);
        // Shows "placed/target", right-aligned at the centre plus one digit width per target
        // digit; the count includes removed markers.
        int length = MathUtil.formatInt(this.stackSize, 10, GameScene.charBuffer, 0);
        GameScene.charBuffer[length++] = '/';
        int targetLength = MathUtil.formatInt(this.targetCount, 10, GameScene.charBuffer, length);
        int total = length + targetLength;
        Image countFont = GMIDlet.images[7];
        int countX = width / 2 + GameScene.digitWidth * targetLength;
        GameScene.drawText(countFont, "0123456789/%:+", GameScene.charBuffer, total, countX, textY, Graphics.RIGHT);
        SkiRunScreen.updateScore();
        int scoreLength = MathUtil.formatInt(GameScene.levelScore, 10, GameScene.charBuffer, 0);
        Image scoreFont = GMIDlet.images[6];
        int scoreX = 2;
        // The score moves right past image 2 when the two key codes match.
        if (GMIDlet.keyCodes[11] == GMIDlet.keyCodes[0]) {
            scoreX = 2 + GMIDlet.images[2].getWidth();
        }
        GameScene.drawText(scoreFont, "0123456789/%:+", GameScene.charBuffer, scoreLength, scoreX, textY, Graphics.LEFT);
        // The bonus shows for 10 calls of this method, right-aligned above the status bar, with up
        // to two digits.
        if (this.bonusTimer > 0) {
            --this.bonusTimer;
            Image bonusFont = GMIDlet.images[6];
            int bonusY = height - GameScene.titleHeight - bonusFont.getHeight();
            GameScene.charBuffer[0] = '+';
            int bonusLength = 1;
            if (this.bonusValue >= 10) {
                ++bonusLength;
                GameScene.charBuffer[1] = (char)(this.bonusValue / 10 + 48);
            }
            GameScene.charBuffer[bonusLength++] = (char)(this.bonusValue % 10 + 48);
            GameScene.drawText(bonusFont, "0123456789/%:+", GameScene.charBuffer, bonusLength, width, bonusY, Graphics.RIGHT);
        }
        super.drawStatus();
    }

    private void addBonus(int ms) {
        // Converts milliseconds to whole seconds for display, so 20000 shows as +20.
        this.bonusValue = ms / 1000;
        this.bonusTimer = 10;
    }
}
