/*
 * Runs one level of a lane shooter: a plane walks between evenly spaced stops along the bottom and
 * lobs arcing shots upward at enemies that walk onto horizontal lanes, while a bonus carrier, a
 * timed pickup, a raider and an airstrike add extra targets and effects. Each tick countUpdate
 * dispatches on GameScene.phase (7 intro, 8 play, 9 exit), and during play updatePlay runs input,
 * plane, every enemy, the extra actors, shot movement and collision, then the message queue in
 * that fixed order; onUpdate draws the result through drawLevel. Per-enemy data lives in parallel
 * arrays of length 4 and shots in 16 parallel slots, and columnOwner reserves each lane for at
 * most one occupant so spawners never share a lane. startLevel, reached through reset, must run
 * before any update because it resolves sprites and lays out the lane and stop coordinates that
 * everything else indexes.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameLevel extends GameScene {
    /**
     * Timestamp in GameLoop.totalTimeMs taken when the intro or play phase began; updateIntro
     * passes it to canExit to decide when the intro is over.
     */
    private int stateStart;
    /**
     * Maps an enemy type (0 to 5) to the sprite id that initEnemy loads and wraps; types 2, 3 and
     * 4 share one id and are told apart by the variant set in drawLevel, and releaseSprites
     * unloads exactly these ids.
     */
    private static final byte[] SPRITE_IDS = new byte[]{18, 22, 23, 23, 23, 28};
    /**
     * Per enemy type, the frame of the attack animation on which updateEnemy spawns that enemy's
     * shot.
     */
    private final byte[] FIRE_FRAMES = new byte[]{7, 10, 10, 10, 10, 12};
    /**
     * Plane position in pixels; planeY stays at screenHeight - 12 and planeX moves in steps of 8
     * toward rowX[targetIndex].
     */
    private short planeX;
    private short planeY;
    /**
     * True from fire until the firing animation finishes; while set, handleInput ignores moves and
     * further fire presses.
     */
    private boolean firing;
    /**
     * Raised when a move starts from rest; updatePlane consumes it on the next tick to switch to
     * the walking animation once per move.
     */
    private boolean turnPending;
    /**
     * Set when the plane snaps onto its target stop; the following tick returns it to the idle
     * animation unless it is firing.
     */
    private boolean reachedRow;
    private Sprite plane;
    /**
     * Number of enemies from GameScene.mobSize; must not exceed 4, the length of every enemy array
     * below.
     */
    private byte enemyCount;
    private byte[] enemyType = new byte[4];
    private byte[] enemyHealth = new byte[4];
    /**
     * Waiting time at a stop before deciding to attack or move on, in milliseconds (table value
     * times 100, so 15 becomes 1500).
     */
    private int[] enemyWait = new int[4];
    /**
     * Cooldown after an attack before the enemy walks to another stop, in milliseconds.
     */
    private int[] enemyRespawn = new int[4];
    /**
     * Percent chance, rolled once per stop, that the enemy attacks instead of moving on.
     */
    private byte[] enemyFireChance = new byte[4];
    /**
     * Pixels per tick moved while walking or leaving.
     */
    private byte[] enemySpeed = new byte[4];
    /**
     * Power taken from the plane by each shot this enemy lands.
     */
    private byte[] enemyShotPower = new byte[4];
    private byte[] enemyStartHealth = new byte[4];
    /**
     * Enemy state machine value: 0 off screen and ready to spawn, 1 walking to a stop, 2 waiting,
     * 3 and 4 attacking, 5 cooldown, 6 hit animation, 7 leaving, 10 choosing a new stop, 11 return
     * fire after a hit (type 5 only).
     */
    private byte[] enemyState = new byte[4];
    private Sprite[] enemySprites = new Sprite[4];
    private short[] enemyX = new short[4];
    /**
     * Screen y of the lane the enemy occupies, copied from columnY at spawn.
     */
    private short[] enemyLaneY = new short[4];
    /**
     * Index into rowX of the stop the enemy is walking to or standing at.
     */
    private byte[] enemyRow = new byte[4];
    private int[] enemyStateTime = new int[4];
    /**
     * Index into columnY and columnOwner of the enemy's lane, used to release the lane when it
     * leaves.
     */
    private byte[] enemyLane = new byte[4];
    /**
     * Set on a hit so the same enemy cannot be hit again or aimed at until it respawns or, for
     * type 5, finishes its return fire.
     */
    private boolean[] enemyHit = new boolean[4];
    private byte decorCount;
    /**
     * Frame of decorSprite drawn for each decor item, with decorX and decorY already scaled to the
     * screen.
     */
    private byte[] decorSeq = new byte[4];
    private short[] decorX = new short[4];
    private short[] decorY = new short[4];
    private Sprite decorSprite;
    private Sprite bonusSprite;
    /**
     * True while the bonus carrier crosses its lane; it holds lane bonusLane with owner code 7 in
     * columnOwner.
     */
    private boolean bonusActive;
    private short bonusX;
    private short bonusY;
    /**
     * Horizontal step per tick, +4 when entering from the left and -4 from the right.
     */
    private byte bonusStep;
    /**
     * Per-mille chance per free lane per tick that the bonus carrier spawns.
     */
    private byte spawnChance;
    private byte bonusLane;
    private byte bonusRow;
    /**
     * Deadline of the carrier's 5000 ms pause at its stop.
     */
    private int bonusTimer;
    /**
     * While true the carrier does not move, either paused at its stop or playing its hit
     * animation.
     */
    private boolean bonusWaiting;
    /**
     * Ensures the carrier pauses at its stop only once per crossing.
     */
    private boolean bonusToggled;
    /**
     * Left x of each of the four effect icons, laid out once in startLevel.
     */
    private int[] iconX;
    private Sprite specialSprite;
    private byte specialChance;
    /**
     * Kind of the pickup currently shown, 0 or 1, or -1 when none; on hit it is passed to
     * enableBonus.
     */
    private byte specialType;
    private short specialX;
    private short specialY;
    /**
     * Time after which the pickup disappears unhit.
     */
    private int specialUntil;
    private Sprite leftRaiderSprite;
    private Sprite rightRaiderSprite;
    /**
     * Points at whichever of the two raider sprites the current raider uses; raiderKind records
     * the choice as 8 or 9.
     */
    private Sprite raiderSprite;
    private byte raiderChance;
    private byte raiderKind;
    private short raiderX;
    private short raiderY;
    private byte raiderStep;
    private boolean raiderActive;
    private byte raiderLane;
    private byte raiderRow;
    /**
     * Set once the raider has paused at its stop; also set when the plane is destroyed so the
     * raider walks on without pausing.
     */
    private boolean raiderArrived;
    /**
     * Time at which the raider leaves its stop, 3000 ms after arriving.
     */
    private int raiderTimer;
    /**
     * Plane health; reaching 0 puts the plane into state 9 and sends every enemy off screen.
     */
    private byte power;
    private byte maxPower;
    /**
     * Stop index the plane is heading for; currentRow is the stop it last arrived at, updated only
     * on arrival.
     */
    private byte targetIndex;
    private byte currentRow;
    /**
     * Plane state: 0 playing, 6 hit animation, 7 flying off screen, 8 level cleared, 9 destroyed.
     */
    private byte planeState;
    private boolean gameOver;
    private boolean planeMoving;
    /**
     * Screen y that the next player shot is aimed at, chosen in fire; 0 when nothing is lined up,
     * which sends the shot off the top.
     */
    private short shotLandY;
    /**
     * Plane state and animation saved when a hit starts, restored when the hit animation ends.
     */
    private byte savedState;
    private byte savedSpecial;
    /**
     * Player shots counted from the fire press until they hit or miss; fire refuses new shots once
     * this reaches shotLimit.
     */
    private byte shotsInFlight;
    /**
     * Ticks spent in state 8 or 9; after 32 the plane flies off.
     */
    private byte stateTimer;
    private boolean godMode;
    /**
     * Maximum simultaneous player shots, 2 normally and 4 while pierceActive lasts.
     */
    private byte shotLimit;
    private int score;
    private int crashCount;
    /**
     * The "CHEATER!" text blinks until this time.
     */
    private int cheatUntil;
    private byte cheaterBlink;
    /**
     * The combo counter is drawn until this time, 2000 ms after the latest hit.
     */
    private int comboUntil;
    /**
     * Cursor target y and whether any target lines up, recomputed by updateAim on every drawn
     * frame.
     */
    private short aimY;
    private boolean aimed;
    private boolean freezeActive;
    private boolean doubleActive;
    private boolean fastActive;
    private boolean pierceActive;
    /**
     * Expiry times of the four timed effects, checked each tick in updateSpecial.
     */
    private int freezeUntil;
    private int doubleUntil;
    private int fastUntil;
    private int pierceUntil;
    /**
     * Shot slot state: -1 free, 0 player bullet, 1 enemy shot, 2 double-damage player bullet, 3
     * bomb from a type 5 enemy, 4 airstrike bomb; 50 to 57 and 80 to 85 count explosion frames of
     * bullets and bombs.
     */
    private byte[] shotState = new byte[16];
    /**
     * Per-tick velocity in fixed point with 10 fractional bits, the same format as shotX and
     * shotY.
     */
    private int[] shotVelX = new int[16];
    private int[] shotVelY = new int[16];
    /**
     * Signed change of shotZ per tick, +4 while rising and -4 after the shot passes shotGroundY.
     */
    private int[] shotSpeed = new int[16];
    private int[] shotX = new int[16];
    private int[] shotY = new int[16];
    /**
     * Height of the shot above its ground point in pixels; the body is drawn this far above the
     * shadow and collisions also test at that height.
     */
    private int[] shotZ = new int[16];
    /**
     * Fixed-point y of the arc's midpoint, where the shot turns from rising to falling.
     */
    private int[] shotGroundY = new int[16];
    /**
     * Landing point in whole pixels, not fixed point.
     */
    private int[] shotTargetX = new int[16];
    private int[] shotTargetY = new int[16];
    private byte[] shotPower = new byte[16];
    /**
     * Number of lanes (columnY) and stops (rowX), both at most 5 to fit the arrays.
     */
    private byte columnCount;
    private byte rowCount;
    private short[] columnY = new short[5];
    private short[] rowX = new short[5];
    /**
     * Lane occupant: -1 free, an enemy type, 7 for the bonus carrier or 8 for the raider.
     */
    private byte[] columnOwner = new byte[5];
    private Sprite bulletSprite;
    private Sprite bombSprite;
    /**
     * Width of every HUD bar in pixels, taken from the HUD sprite.
     */
    private int barWidth;
    private int barY;
    private Sprite hudSprite;
    private Sprite cursorSprite;
    private Sprite airstrikeSprite;
    private short airstrikeX;
    private short airstrikeY;
    /**
     * Lane index whose y the airstrike bombs aim at.
     */
    private byte airstrikeTarget;
    private byte airstrikeStep;
    private boolean airstrikeActive;
    /**
     * Number of times startLevel has run; 0 marks the first call, which loads shared sprites and
     * resets score and power.
     */
    public int levelStarted = 0;
    private Sprite backdropSprite;
    private Sprite iconSprite;
    /**
     * Hits in the current streak, starting at -1 so the first hit makes it 0 and only a second
     * consecutive hit shows the combo.
     */
    private int comboCount;
    private int bestCombo;
    private int missCount;
    private int hitCount;
    /**
     * Once raised, queueUnlocks queues the matching message on every play tick.
     */
    private boolean unlockSpecialOne;
    private boolean unlockSpecialZero;
    private boolean unlockRaiderHit;
    private boolean unlockAirstrike;
    private boolean unlockPlaneHit;
    private boolean unlockEnemyKill;

    /**
     * Plays sound 3 after the base class resumes.
     */
    public final void resume() {
        super.resume();
        SoundPlayer.playSound(3);
    }

    public final void reset() {
        // Scroll bases are set before super.reset so they are in place when the base reset runs.
        GameScene.scrollBaseY = 4 + GameScene.titleHeight;
        GameScene.screenTop = MainCanvas.screenHeight;
        super.reset();
        this.startLevel();
    }

    public final void onUpdate() {
        this.drawLevel();
    }

    public final void countUpdate() {
        // super.countUpdate runs after the phase step in every phase, including unhandled ones.
        switch (GameScene.phase) {
            case 7:
                this.updateIntro();
                break;
            case 8:
                this.updatePlay();
                break;
            case 9:
                // Phase 9: only the plane keeps animating until canExit, measured from phaseStart,
                // allows leaving with GameScene.result.
                this.plane.update();
                if (this.canExit(GameScene.phaseStart)) {
                    this.setStopRequested(GameScene.result);
                }
                break;
            default:
                break;
        }
        super.countUpdate();
    }

    private void startLevel() {
        // Item info is shown only before the first level of a run.
        if (this.levelStarted == 0) {
            GameScene.showItemInfo(2);
        }

        if (UpgradeScreen.gameMode == 1) {
            GameScene.shownFlags = 0;
        }

        GameScene.phase = 7;
        this.stateStart = GameLoop.totalTimeMs;
        GameScene.loadBackground(GameScene.mobIds[GameScene.itemIndex]);
        // Clearing the key state keeps a press from the previous screen from acting in the new
        // level.
        GameLoop.activeKeyVk = 0;
        GameLoop.pressedKeyFlags = 0;
        GameLoop.mappedActionIndex = 0;
        // One-time setup: shared sprites are loaded and resolved, and score and statistics start
        // from zero; later calls, which happen when gameMode 4 chains levels, keep them.
        if (this.levelStarted == 0) {
            this.loadSprites(-1);
            this.plane = GameScene.getPanel(19);
            this.plane.setAnimation(0, false);
            this.bulletSprite = GameScene.getPanel(21);
            this.bulletSprite.setFrame(0, 0);
            this.bombSprite = GameScene.getPanel(13);
            this.bonusSprite = GameScene.getPanel(24);
            this.specialSprite = GameScene.getPanel(26);
            this.leftRaiderSprite = GameScene.getPanel(20);
            this.rightRaiderSprite = GameScene.getPanel(25);
            this.cursorSprite = GameScene.getPanel(27);
            this.cursorSprite.setAnimation(0, false);
            this.airstrikeSprite = GameScene.getPanel(36);
            this.airstrikeActive = false;
            this.hudSprite = GameScene.getPanel(29);
            this.iconSprite = GameScene.getPanel(30);
            this.backdropSprite = GameScene.getPanel(31);
            this.decorSprite = GameScene.getPanel(32);
            this.score = 0;
            this.comboCount = -1;
            this.bestCombo = 0;
            this.missCount = 0;
            this.hitCount = 0;
            this.crashCount = 0;
            this.iconX = new int[4];
            this.iconSprite.setFrame(0, 0);
            // Icons sit in cells as wide as frame 0, each frame centered in its cell. Example with
            // a 16-pixel cell, a 12-pixel frame for icon 2 and a 240-pixel screen: right-to-left
            // layout gives 240 - 32 - 16 + 2 = 194, left-to-right gives 32 + 2 = 34.
            int iconWidth = this.iconSprite.getWidth();
            int icon = 4;

            while (--icon >= 0) {
                this.iconSprite.setFrame(0, icon);
                int frameWidth = this.iconSprite.getWidth();
                // When the two key codes differ the icons are laid out from the right edge
                // leftwards, otherwise from the left edge.
                if (GMIDlet.keyCodes[12] != GMIDlet.keyCodes[0]) {
                    this.iconX[icon] = MainCanvas.screenWidth - icon * iconWidth - iconWidth + (iconWidth - frameWidth >> 1);
                    continue;
                }
                this.iconX[icon] = icon * iconWidth + (iconWidth - frameWidth >> 1);
            }

            this.unlockSpecialOne = false;
            this.unlockSpecialZero = false;
            this.unlockRaiderHit = false;
            this.unlockAirstrike = false;
            this.unlockPlaneHit = false;
            this.unlockEnemyKill = false;
        }

        this.enemyCount = GameScene.mobSize[GameScene.itemIndex];
        this.decorCount = GameScene.mobCount[GameScene.itemIndex];

        // initEnemy also requests each enemy's sprite, so enemies are set up before
        // Sprite.loadImages at the end.
        for (int enemy = 0; enemy < this.enemyCount; enemy++) {
            this.initEnemy(enemy);
        }

        for (int decor = 0; decor < this.decorCount; decor++) {
            this.initDecor(decor);
        }

        this.planeState = 0;
        // Power is reset only on the first level; chained levels carry over the remaining power.
        if (this.levelStarted == 0) {
            this.maxPower = GameScene.mobGold[GameScene.itemIndex];
            this.power = this.maxPower;
        }

        this.shotLimit = 2;
        this.shotsInFlight = 0;
        this.columnCount = GameScene.mobHp[GameScene.itemIndex];
        this.rowCount = GameScene.mobAtk[GameScene.itemIndex];
        // barY is the bottom of the HUD bars; lanes start below it.
        this.barY = this.hudSprite.getHeight() + 3;
        // Lanes split the band between barY + planeHeight + 20 and screenHeight - planeHeight - 30
        // evenly, each lane in the middle of its share. Example: height 320, plane 30, barY 20 and
        // 5 lanes give a span of (260 - 70) / 5 = 38, so lanes at 89, 127, 165, 203 and 241.
        // columnCount must be 1 to 5.
        int columnSpan = (MainCanvas.screenHeight - this.plane.getHeight() - 30 - (0 + this.barY + this.plane.getHeight() + 20)) / this.columnCount;
        this.columnY[this.columnCount - 1] = (short) (MainCanvas.screenHeight - this.plane.getHeight() - 30 - (columnSpan >> 1));

        for (int column = this.columnCount - 2; column >= 0; column--) {
            this.columnY[column] = (short) (this.columnY[column + 1] - columnSpan);
        }

        // Stops are centered in equal slices of the width; 240 pixels and 4 stops give 30, 90, 150
        // and 210.
        int rowSpan = MainCanvas.screenWidth / this.rowCount;
        this.rowX[0] = (short) (rowSpan >> 1);

        for (int row = 1; row < this.rowCount; row++) {
            this.rowX[row] = (short) (this.rowX[row - 1] + rowSpan);
        }

        // All five owners are cleared, not only the used lanes, so owners left by a previous level
        // cannot linger.
        for (int column = 0; column < 5; column++) {
            this.columnOwner[column] = -1;
        }

        // The plane starts off the left edge; startPlay then sends it to the middle stop.
        this.planeX = (short) (-this.plane.getWidth() - 20);
        this.planeY = (short) (MainCanvas.screenHeight - 12);
        this.currentRow = 1;
        this.targetIndex = this.currentRow;
        this.planeMoving = false;
        this.firing = false;
        this.gameOver = false;
        this.barWidth = this.hudSprite.getWidth();

        // Frees every shot slot, including explosions left from the previous level.
        for (int slot = 0; slot < 16; slot++) {
            this.shotState[slot] = -1;
        }

        // Spawn chances for the carrier, the pickup and the raider are per mille per tick.
        this.spawnChance = GameScene.mobDef[GameScene.itemIndex];
        this.bonusActive = false;
        this.specialChance = GameScene.mobRange[GameScene.itemIndex];
        this.specialSprite.active = false;
        this.raiderChance = GameScene.mobSpeed[GameScene.itemIndex];
        this.raiderActive = false;
        this.specialType = -1;
        this.freezeActive = false;
        this.doubleActive = false;
        this.fastActive = false;
        ++this.levelStarted;
        // Setting the display deadlines to now hides the cheater and combo texts at level start.
        this.cheatUntil = GameLoop.totalTimeMs;
        this.comboUntil = GameLoop.totalTimeMs;
        GameScene.difficulty = 0;
        // Loads the images of every sprite requested through Sprite.load above.
        Sprite.loadImages();
    }

    private void updateIntro() {
        // Waits for canExit from the intro's start, then enters play.
        if (this.canExit(this.stateStart)) {
            this.stateStart = GameLoop.totalTimeMs;
            this.startPlay();
        }
    }

    /**
     * Ends the level: in gameMode 4 with power left it moves on to the next entry of mobIds,
     * wrapping around, and restarts in place without a result dialog unless in demo mode;
     * otherwise it builds the result table and shows the dialog.
     */
    private void endLevel(int phase, int result, String message) {
        GameScene.resetScroll();
        if (UpgradeScreen.gameMode == 4 && this.power > 0) {
            GameScene.itemIndex = (GameScene.itemIndex + 1) % GameScene.mobIds.length;
            // Only the enemy sprites are released; the shared sprites stay loaded because
            // startLevel will not request them again.
            this.releaseSprites(false);
            Sprite.loadImages();
            if (MainCanvas.demoMode) {
                super.showDialog(phase, result, message);
                return;
            }
            this.startLevel();
            return;
        }

        // The running combo is folded into bestCombo before the combo bonus is counted.
        if (this.comboCount > this.bestCombo) {
            this.bestCombo = this.comboCount;
        }

        // The best streak adds 10 points per hit; a best of 6 adds 60.
        this.score += this.bestCombo * 10;
        GameScene.levelScore = this.score;
        GameScene.resultCount = 4;
        GameScene.resultLabels[0] = UpgradeScreen.strings[14];
        GameScene.resultLabels[1] = UpgradeScreen.strings[40];
        GameScene.resultLabels[2] = UpgradeScreen.strings[12];
        GameScene.resultLabels[3] = UpgradeScreen.strings[39];
        GameScene.resultValues[0] = this.bestCombo;
        GameScene.resultValues[1] = this.hitCount;
        GameScene.resultValues[2] = this.missCount;
        GameScene.resultValues[3] = this.crashCount;
        // Rank from remaining power: 3 at a quarter or less, 2 above a quarter, 1 above half and 0
        // above half with no plane hits. With maxPower 40, power 25 and one crash gives rank 1.
        GameScene.rank = 3;
        if (this.power > this.maxPower >> 2) {
            GameScene.rank = 2;
            if (this.power > this.maxPower >> 1) {
                GameScene.rank = 1;
                if (this.crashCount == 0) {
                    GameScene.rank = 0;
                }
            }
        }

        super.showDialog(phase, result, message);
    }

    public final void onPause() {
        // Releases all level sprites, shared ones included, while paused.
        this.releaseSprites(true);
        Sprite.loadImages();
    }

    private void startPlay() {
        // Starts play: the plane walks toward the middle stop, rowCount / 2 (stop 2 of 4), and
        // turnPending makes it switch to its walking animation.
        GameLoop.mappedActionIndex = 0;
        GameScene.phase = 8;
        this.stateStart = GameLoop.totalTimeMs;
        this.plane.active = true;
        this.plane.direction = 1;
        this.plane.setAnimation(1, false);
        this.targetIndex = (byte) (this.rowCount / 2);
        this.turnPending = true;
        this.reachedRow = false;
    }

    private void initEnemy(int index) {
        // Copies one enemy's parameters from the level tables for the current item.
        this.enemyType[index] = GameScene.mobTrackA[GameScene.itemIndex][index];
        this.enemyHealth[index] = GameScene.mobTrackB[GameScene.itemIndex][index];
        this.enemyWait[index] = GameScene.mobTrackC[GameScene.itemIndex][index] * 100;
        this.enemyRespawn[index] = GameScene.mobTrackD[GameScene.itemIndex][index] * 100;
        this.enemyFireChance[index] = GameScene.mobTrackE[GameScene.itemIndex][index];
        this.enemySpeed[index] = GameScene.mobTrackF[GameScene.itemIndex][index];
        this.enemyShotPower[index] = GameScene.mobTrackG[GameScene.itemIndex][index];
        // Starting health is kept for the ratio of the HUD health bar.
        this.enemyStartHealth[index] = this.enemyHealth[index];
        this.enemySpeed[index] = GameScene.mobTrackF[GameScene.itemIndex][index];
        this.enemyState[index] = 0;
        this.loadSprites(SPRITE_IDS[this.enemyType[index]]);
        // A separate Sprite object per enemy, so direction, active and animation set here and
        // later belong to this enemy alone; it starts inactive in state 0.
        Sprite sprite = new Sprite(GameScene.getPanel(SPRITE_IDS[this.enemyType[index]]));
        sprite.setAnimation(0, false);
        sprite.direction = -1;
        sprite.init();
        sprite.active = false;
        this.enemySprites[index] = sprite;
    }

    /**
     * Decor positions are authored for a 240 by 320 screen and scaled to the real size; x 120 on a
     * 176-pixel screen becomes 88.
     */
    private void initDecor(int index) {
        this.decorSeq[index] = GameScene.mobKeyTimes[GameScene.itemIndex][index];
        this.decorX[index] = GameScene.mobKeyX[GameScene.itemIndex][index];
        this.decorY[index] = GameScene.mobKeyY[GameScene.itemIndex][index];
        this.decorX[index] = (short) (this.decorX[index] * MainCanvas.screenWidth / 240);
        this.decorY[index] = (short) (this.decorY[index] * MainCanvas.screenHeight / 320 + 0);
    }

    private void updatePlay() {
        // Input runs first so a move or fire press takes effect in the same tick; shots are moved
        // after all spawners so a shot spawned this tick already moves.
        this.handleInput();
        this.updatePlane();
        int enemy = this.enemyCount;

        while (--enemy >= 0) {
            this.updateEnemy(enemy);
        }

        this.updateBonus();
        this.updateSpecial();
        this.updateRaider();
        this.updateShots();
        this.updateAirstrike();
        this.queueUnlocks();
    }

    private void updatePlane() {
        // Several paths decrement the counter, so it is floored at 0 before use.
        if (this.shotsInFlight < 0) {
            this.shotsInFlight = 0;
        }

        // state 6: plane is playing its hit animation
        if (this.planeState == 6) {
            // Holds in the hit state until the hit animation finishes, then restores the state and
            // animation saved when the hit began.
            if (!this.plane.finished) {
                return;
            }

            this.planeState = this.savedState;
            this.plane.setAnimation(this.savedSpecial, false);
            // If the hit interrupted the firing animation, the shot counted by fire is released
            // and the plane returns to idle.
            if (this.savedSpecial == 2) {
                --this.shotsInFlight;
                this.plane.setAnimation(0, false);
                this.firing = false;
            }
        }

        // state 7: plane flies off screen at level end
        if (this.planeState == 7) {
            // Flies off at 8 pixels per tick, leftwards for direction 3; the level ends once the
            // plane is past either edge and no raider is on screen, with result 1 after clearing
            // (gameOver set) and 2 after destruction.
            int step = 8;
            if (this.plane.direction == 3) {
                step = -8;
            }

            this.planeX += step;
            if ((this.planeX < -this.plane.getWidth() || this.planeX > MainCanvas.screenWidth + this.plane.getWidth()) && !this.raiderActive) {
                if (!this.gameOver) {
                    this.endLevel(9, 2, MainCanvas.texts[35]);
                    return;
                }
                this.endLevel(9, 1, MainCanvas.texts[34]);
            }
            return;
        }

        // Normal play; states 8 and 9 skip to the countdown at the end of the method.
        if (this.planeState != 9 && this.planeState != 8) {
            // Out of power: the plane enters state 9 and every enemy switches to leaving toward
            // the nearer edge; type 5 uses the opposite direction value because its movement in
            // state 7 is mirrored.
            if (this.power <= 0 && this.planeState != 9 && this.planeState != 7) {
                this.planeState = 9;
                this.plane.setAnimation(5, false);
                this.stateTimer = 0;
                this.fastActive = false;
                // Lets an active raider walk on instead of pausing at its stop.
                this.raiderArrived = true;
                int enemy = this.enemyCount;

                while (--enemy >= 0) {
                    this.enemyState[enemy] = 7;
                    this.enemySprites[enemy].direction = this.enemyX[enemy] < MainCanvas.screenWidth >> 1 ? 3 : 1;
                    if (this.enemyType[enemy] == 5) {
                        this.enemySprites[enemy].direction = this.enemyX[enemy] < MainCanvas.screenWidth >> 1 ? 1 : 3;
                    }
                    this.enemySprites[enemy].setAnimation(1, false);
                }
                return;
            }

            // The level is cleared only when every enemy's health is at or below 0 and all 16
            // slots are free, so enemy shots and explosions must finish first.
            byte defeated = 0;
            int enemy = this.enemyCount;

            while (--enemy >= 0) {
                if (this.enemyHealth[enemy] <= 0) {
                    defeated++;
                }
            }

            if (defeated == this.enemyCount) {
                boolean noShots = true;
                int slot = 16;

                while (--slot >= 0) {
                    if (this.shotState[slot] != -1) {
                        noShots = false;
                    }
                }

                if (noShots) {
                    this.planeState = 8;
                    this.plane.setAnimation(4, false);
                    this.stateTimer = 0;
                    this.gameOver = true;
                    this.fastActive = false;
                    return;
                }
            }

            // After arriving, and when not firing, the plane goes back to idle.
            if (this.reachedRow && !this.firing && this.planeState != 8) {
                this.plane.setAnimation(0, false);
                this.currentRow = this.targetIndex;
                this.reachedRow = false;
            }

            // The walking animation starts only when a move was just requested and the plane is
            // not already on its stop.
            if (this.planeX != this.rowX[this.targetIndex] && this.turnPending) {
                this.planeMoving = true;
                this.plane.setAnimation(1, false);
            }

            this.turnPending = false;
            // Moves 8 pixels toward the stop and snaps on passing it; from 34 to 90 it goes 42, 50
            // ... 82, 90. When already on the stop both branches run and each snaps back, so the
            // plane stays put while currentRow and reachedRow are refreshed.
            if (this.planeX <= this.rowX[this.targetIndex]) {
                this.planeX += 8;
                if (this.planeX >= this.rowX[this.targetIndex]) {
                    this.planeX = this.rowX[this.targetIndex];
                    this.currentRow = this.targetIndex;
                    this.planeMoving = false;
                    this.reachedRow = true;
                }
            }

            if (this.planeX >= this.rowX[this.targetIndex]) {
                this.planeX -= 8;
                if (this.planeX <= this.rowX[this.targetIndex]) {
                    this.planeX = this.rowX[this.targetIndex];
                    this.currentRow = this.targetIndex;
                    this.planeMoving = false;
                    this.reachedRow = true;
                }
            }

            // The shot leaves on frame 2 of the firing animation and flies straight up toward
            // shotLandY - 20; a double-damage bullet (kind 2) is used while doubleActive lasts.
            if (this.firing) {
                if (this.plane.animation != 2) {
                    this.plane.setAnimation(2, false);
                }

                if (this.plane.animFrame == 2) {
                    int kind = 0;
                    if (this.doubleActive) {
                        kind = 2;
                    }

                    this.spawnShot((byte) kind, this.planeX, this.planeY, this.planeX, this.shotLandY - 20, (byte) 1);
                }

                if (this.plane.finished) {
                    this.firing = false;
                    this.plane.setAnimation(0, false);
                }
            }
            return;
        }

        // States 8 and 9 wait 32 ticks, then fly off toward the nearer edge: a plane right of
        // center uses direction 1 and moves right.
        ++this.stateTimer;
        if (this.stateTimer >= 32) {
            this.planeState = 7;
            this.plane.direction = this.planeX > MainCanvas.halfWidth ? 1 : 3;
            this.plane.setAnimation(1, false);
        }
    }

    /**
     * Advances one enemy's state machine by one tick.
     */
    private void updateEnemy(int index) {
        // While fastActive lasts every enemy stands still; the effect is dropped as soon as the
        // plane is cleared or destroyed.
        if (this.fastActive) {
            if (this.planeState != 9 && this.planeState != 8) {
                return;
            }
            this.fastActive = false;
        }

        int now = GameLoop.totalTimeMs;
        Sprite sprite = this.enemySprites[index];
        int row = -1;
        switch (this.enemyState[index]) {
            case 0: {
                // Spawning stops once the plane has no power.
                if (this.power <= 0) {
                    return;
                }

                int roll;
                if (this.enemyHealth[index] > 0 && (roll = MathUtil.randomInt(0, 100)) < 100) {
                    this.enemyState[index] = 1;
                    this.enemyX[index] = (short) (MainCanvas.screenWidth + this.enemySprites[index].getWidth() + 10);
                    this.enemyHit[index] = false;
                    boolean searching = false;

                    // Spawning needs a free lane; type 5 enemies may not take lane 0. With none
                    // free the enemy stays in state 0 and tries again next tick.
                    for (int column = 0; column < this.columnCount; column++) {
                        if (this.columnOwner[column] == -1 && (column != 0 || this.enemyType[index] != 5)) {
                            searching = true;
                        }
                    }

                    if (!searching) {
                        this.enemyState[index] = 0;
                        return;
                    }

                    // Random retry until an allowed free lane comes up; the check above guarantees
                    // one exists.
                    while (searching) {
                        roll = MathUtil.randomInt(0, this.columnCount - 1);
                        if ((this.enemyType[index] == 5 && roll != 0 || this.enemyType[index] != 5) && this.columnOwner[roll] == -1) {
                            searching = false;
                        }
                    }

                    // The lane is reserved with the enemy's type until the enemy leaves the
                    // screen.
                    this.columnOwner[roll] = this.enemyType[index];
                    this.enemyLane[index] = (byte) roll;
                    this.enemyLaneY[index] = this.columnY[roll];
                    // Facing only; movement in state 1 compares enemyX with the target stop. Type
                    // 5 faces the opposite direction value.
                    sprite.direction = 3;
                    if (this.enemyType[index] == 5) {
                        sprite.direction = 1;
                    }

                    // Half the time the enemy enters from the left edge instead of the right.
                    if (MathUtil.randomInt(0, 100) < 50) {
                        this.enemyX[index] = (short) (-sprite.getWidth() - 10);
                        sprite.direction = 1;
                        if (this.enemyType[index] == 5) {
                            sprite.direction = 3;
                        }
                    }

                    int targetRow = MathUtil.randomInt(0, this.rowCount - 1);
                    this.enemyRow[index] = (byte) targetRow;
                    sprite.active = true;
                    sprite.setAnimation(1, false);
                    return;
                }
                break;
            }
            case 1:
                // Walks enemySpeed pixels per tick toward its stop and snaps on reaching or
                // passing it, then waits; speed 3 from 222 to 210 goes 219, 216, 213, 210.
                if (this.enemyX[index] != this.rowX[this.enemyRow[index]]) {
                    if (this.enemyX[index] < this.rowX[this.enemyRow[index]]) {
                        this.enemyX[index] += this.enemySpeed[index];
                        if (this.enemyX[index] >= this.rowX[this.enemyRow[index]]) {
                            this.enemyX[index] = this.rowX[this.enemyRow[index]];
                            this.enemyStateTime[index] = GameLoop.totalTimeMs;
                            sprite.setAnimation(0, false);
                            this.enemyState[index] = 2;
                        }
                    }

                    if (this.enemyX[index] > this.rowX[this.enemyRow[index]]) {
                        this.enemyX[index] -= this.enemySpeed[index];
                        if (this.enemyX[index] <= this.rowX[this.enemyRow[index]]) {
                            this.enemyX[index] = this.rowX[this.enemyRow[index]];
                            this.enemyStateTime[index] = GameLoop.totalTimeMs;
                            sprite.setAnimation(0, false);
                            this.enemyState[index] = 2;
                            return;
                        }
                    }
                }
                break;
            case 2:
                // After enemyWait the enemy either attacks (enemyFireChance percent) or moves to
                // another stop through state 10.
                if (this.enemyStateTime[index] + this.enemyWait[index] <= now) {
                    if (MathUtil.randomInt(0, 100) < this.enemyFireChance[index]) {
                        this.enemyState[index] = 3;
                        return;
                    }
                    this.enemyState[index] = 10;
                    return;
                }
                break;
            case 3:
                // An inactive sprite never starts its attack.
                if (!sprite.active) {
                    return;
                }

                // Type 5 turns toward the plane before attacking.
                if (this.enemyType[index] == 5) {
                    sprite.direction = this.planeX < this.enemyX[index] ? 1 : 3;
                }

                sprite.setAnimation(2, false);
                this.enemyState[index] = 4;
                return;
            case 4:
                // On the attack's fire frame a shot aimed at the plane's current position is
                // launched: kind 1 for other enemies, bomb kind 3 for type 5, with enemyShotPower
                // as damage. When the animation ends the enemy cools down in state 5.
                if (this.enemyType[index] != 5) {
                    if (sprite.animFrame == FIRE_FRAMES[this.enemyType[index]]) {
                        this.spawnShot((byte) 1, this.enemyX[index], this.enemyLaneY[index], this.planeX, this.planeY, this.enemyShotPower[index]);
                    }

                    if (sprite.finished) {
                        this.enemyState[index] = 5;
                        sprite.setAnimation(0, false);
                        this.enemyStateTime[index] = GameLoop.totalTimeMs;
                    }
                }

                if (this.enemyType[index] == 5) {
                    if (sprite.animFrame == FIRE_FRAMES[this.enemyType[index]]) {
                        this.spawnShot((byte) 3, this.enemyX[index], this.enemyLaneY[index], this.planeX, this.planeY, this.enemyShotPower[index]);
                    }

                    if (sprite.finished) {
                        this.enemyState[index] = 5;
                        sprite.setAnimation(0, false);
                        this.enemyStateTime[index] = GameLoop.totalTimeMs;
                        return;
                    }
                }
                break;
            case 5:
                // After the cooldown the enemy walks to a different stop; the retry loop needs
                // rowCount of at least 2 to find one.
                if (this.enemyStateTime[index] + this.enemyRespawn[index] <= now) {
                    this.enemyState[index] = 1;
                    boolean searching = true;

                    while (searching) {
                        if ((row = MathUtil.randomInt(0, this.rowCount - 1)) != this.enemyRow[index]) {
                            searching = false;
                        }
                    }

                    this.enemyRow[index] = (byte) row;
                    sprite.direction = 3;
                    if (this.enemyType[index] == 5) {
                        sprite.direction = 1;
                    }

                    // Faces the target stop, with type 5 again using the mirrored value.
                    if (this.rowX[this.enemyRow[index]] > this.enemyX[index]) {
                        sprite.direction = 1;
                        if (this.enemyType[index] == 5) {
                            sprite.direction = 3;
                        }
                    }

                    sprite.setAnimation(1, false);
                    return;
                }
                break;
            case 6:
                // After the hit animation a type 5 enemy with health left fires back (state 11); a
                // type 5 without health leaves the screen.
                if (this.enemyType[index] == 5 && sprite.finished) {
                    if (this.enemyHealth[index] > 0) {
                        sprite.direction = this.planeX < this.enemyX[index] ? 1 : 3;
                        sprite.setAnimation(2, false);
                        this.enemyState[index] = 11;
                    } else {
                        this.enemyState[index] = 7;
                        sprite.direction = this.enemyX[index] < MainCanvas.screenWidth >> 1 ? 1 : 3;
                        sprite.setAnimation(1, false);
                    }
                }

                // Any other enemy leaves even with health left; after going off screen it returns
                // to state 0 and respawns later if its health is above 0.
                if (this.enemyType[index] != 5 && sprite.finished) {
                    this.enemyState[index] = 7;
                    sprite.direction = this.enemyX[index] < MainCanvas.screenWidth >> 1 ? 3 : 1;
                    sprite.setAnimation(1, false);
                    return;
                }
                break;
            case 7:
                // Leaving: moves by enemySpeed in the facing direction, mirrored for type 5;
                // whichever edge test passes resets the enemy to state 0, frees its lane and hides
                // its sprite.
                if (this.enemyType[index] == 5) {
                    if (sprite.direction == 3) {
                        this.enemyX[index] += this.enemySpeed[index];
                        if (this.enemyX[index] < -sprite.getWidth()) {
                            this.enemyState[index] = 0;
                            this.columnOwner[this.enemyLane[index]] = -1;
                            sprite.active = false;
                        }
                    }

                    if (sprite.direction == 1) {
                        this.enemyX[index] -= this.enemySpeed[index];
                        if (this.enemyX[index] > MainCanvas.screenWidth + sprite.getWidth()) {
                            this.enemyState[index] = 0;
                            this.columnOwner[this.enemyLane[index]] = -1;
                            sprite.active = false;
                            return;
                        }
                    }
                    break;
                }

                if (sprite.direction == 3) {
                    this.enemyX[index] -= this.enemySpeed[index];
                    if (this.enemyX[index] < -sprite.getWidth()) {
                        this.enemyState[index] = 0;
                        this.columnOwner[this.enemyLane[index]] = -1;
                        sprite.active = false;
                    }
                }

                if (sprite.direction == 1) {
                    this.enemyX[index] += this.enemySpeed[index];
                    if (this.enemyX[index] > MainCanvas.screenWidth + sprite.getWidth()) {
                        this.enemyState[index] = 0;
                        this.columnOwner[this.enemyLane[index]] = -1;
                        sprite.active = false;
                    }
                }
                break;
            case 10: {
                // Picks a new stop other than the current one and walks there, like the end of
                // cooldown but without waiting.
                this.enemyState[index] = 1;
                boolean searching = true;

                while (searching) {
                    if ((row = MathUtil.randomInt(0, this.rowCount - 1)) != this.enemyRow[index]) {
                        searching = false;
                    }
                }

                this.enemyRow[index] = (byte) row;
                sprite.direction = 3;
                if (this.enemyType[index] == 5) {
                    sprite.direction = 1;
                }

                if (this.rowX[this.enemyRow[index]] > this.enemyX[index]) {
                    sprite.direction = 1;
                    if (this.enemyType[index] == 5) {
                        sprite.direction = 3;
                    }
                }

                sprite.setAnimation(1, false);
                return;
            }
            case 11:
                // Return fire of a type 5 enemy; when done with health left it picks a new stop
                // and becomes hittable again.
                if (sprite.animFrame == FIRE_FRAMES[this.enemyType[index]]) {
                    this.spawnShot((byte) 3, this.enemyX[index], this.enemyLaneY[index], this.planeX, this.planeY, this.enemyShotPower[index]);
                }

                if (sprite.finished && this.enemyHealth[index] > 0) {
                    this.enemyState[index] = 10;
                    this.enemyHit[index] = false;
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Maps the current action to plane commands: 1 fires, 2 moves one stop left, 3 one stop right.
     */
    private void handleInput() {
        if (GameScene.phase == 9) {
            return;
        }

        // No control while the plane flies off.
        if (this.planeState == 7) {
            return;
        }

        if (GameLoop.pressedKeyFlags != 0) {
            switch (GameLoop.mappedActionIndex) {
                case 1:
                    // Fire is refused while firing or walking; the action is cleared so one press
                    // fires once.
                    if (!this.firing && !this.planeMoving) {
                        this.fire();
                    }

                    GameLoop.mappedActionIndex = 0;
                    break;
                case 2:
                    // The new target is one stop left of currentRow; if the plane is already right
                    // of currentRow's stop, heading away, the target becomes currentRow itself.
                    // Example: at x 170 walking from stop 2 (150) toward stop 3 (210), a left
                    // press targets stop 2 instead of 1.
                    if (!this.firing && this.targetIndex > 0) {
                        this.targetIndex = (byte) (this.currentRow - 1);
                        if (this.targetIndex < 0) {
                            this.targetIndex = 0;
                        }

                        if (this.planeX > this.rowX[this.currentRow]) {
                            this.targetIndex++;
                        }

                        this.plane.direction = 3;
                        if (!this.planeMoving) {
                            this.turnPending = true;
                        }

                        this.reachedRow = false;
                    }
                    break;
                case 3:
                    // Mirror of the left move: if the plane is left of currentRow's stop, the
                    // target stays currentRow.
                    if (!this.firing && this.targetIndex < this.rowCount - 1) {
                        this.targetIndex = (byte) (this.currentRow + 1);
                        if (this.targetIndex > this.rowCount - 1) {
                            this.targetIndex = (byte) (this.rowCount - 1);
                        }

                        if (this.planeX < this.rowX[this.currentRow]) {
                            this.targetIndex--;
                        }

                        this.plane.direction = 1;
                        if (!this.planeMoving) {
                            this.turnPending = true;
                        }

                        this.reachedRow = false;
                    }
                    break;
                default:
                    break;
            }
        }

        // The raw key is cleared every tick whatever was pressed.
        GameLoop.activeKeyVk = 0;
    }

    /**
     * Runs the bonus carrier, which crosses its lane, pauses 5000 ms at one stop, and carries a
     * bonus kind that a hit on it collects.
     */
    private void updateBonus() {
        if (this.bonusActive) {
            // After its hit animation the carrier resumes moving.
            if (this.bonusSprite.animation == 2 && this.bonusSprite.finished) {
                this.bonusSprite.setAnimation(0, false);
                this.bonusWaiting = false;
            }

            // When the pause runs out the carrier moves on, though a running hit animation is
            // allowed to finish first.
            if (this.bonusWaiting && GameLoop.totalTimeMs > this.bonusTimer) {
                if (this.bonusSprite.animation == 2) {
                    if (this.bonusSprite.finished) {
                        this.bonusWaiting = false;
                        this.bonusSprite.setAnimation(0, false);
                    }
                } else {
                    this.bonusWaiting = false;
                    this.bonusSprite.setAnimation(0, false);
                }
            }

            if (!this.bonusWaiting) {
                this.bonusX += this.bonusStep;
            }

            // Entering from the left (direction 3, step +4) the carrier stops on passing its stop,
            // and from the right (direction 1) likewise; bonusToggled limits this to one pause per
            // crossing.
            if (this.bonusSprite.direction == 3 && this.bonusX > this.rowX[this.bonusRow] && !this.bonusToggled) {
                this.bonusX = this.rowX[this.bonusRow];
                this.bonusTimer = GameLoop.totalTimeMs + 5000;
                this.bonusSprite.setAnimation(1, false);
                this.bonusToggled = true;
                this.bonusWaiting = true;
            }

            if (this.bonusSprite.direction == 1 && this.bonusX < this.rowX[this.bonusRow] && !this.bonusToggled) {
                this.bonusX = this.rowX[this.bonusRow];
                this.bonusTimer = GameLoop.totalTimeMs + 5000;
                this.bonusSprite.setAnimation(1, false);
                this.bonusToggled = true;
                this.bonusWaiting = true;
            }

            // Gone once two widths beyond either edge; its lane is freed.
            if (this.bonusX < -(this.bonusSprite.getWidth() << 1) || this.bonusX > MainCanvas.screenWidth + (this.bonusSprite.getWidth() << 1)) {
                this.bonusActive = false;
                this.columnOwner[this.bonusLane] = -1;
                return;
            }
        } else {
            // No new carrier after destruction or clearing.
            if (this.power <= 0 || this.gameOver) {
                return;
            }

            for (int column = 0; column < this.columnCount; column++) {
                // Each free lane rolls spawnChance per mille; a kind from 1 to 4 is then accepted
                // with its own level percentage (mobX, mobFlags, mobY, mobSide for kinds 1 to 4).
                // A rejected roll ends the spawning attempt for this tick.
                if (this.columnOwner[column] == -1 && MathUtil.randomInt(0, 1000) < this.spawnChance && !this.bonusActive) {
                    int kind = MathUtil.randomInt(1, 4);
                    int chance = MathUtil.randomInt(0, 100);
                    if (kind == 1 && chance >= GameScene.mobX[GameScene.itemIndex]) {
                        return;
                    }

                    if (kind == 4 && chance >= GameScene.mobSide[GameScene.itemIndex]) {
                        return;
                    }

                    if (kind == 3 && chance >= GameScene.mobY[GameScene.itemIndex]) {
                        return;
                    }

                    if (kind == 2 && chance >= GameScene.mobFlags[GameScene.itemIndex]) {
                        return;
                    }

                    // The carrier holds the lane with owner code 7.
                    this.unlockAirstrike = true;
                    this.bonusLane = (byte) column;
                    this.bonusActive = true;
                    this.columnOwner[column] = 7;
                    this.bonusY = this.columnY[column];
                    this.bonusSprite.direction = 3;
                    this.bonusX = (short) (-this.bonusSprite.getWidth());
                    this.bonusStep = 4;
                    if (MathUtil.randomInt(0, 100) < 50) {
                        this.bonusSprite.direction = 1;
                        this.bonusX = (short) (MainCanvas.screenWidth + this.bonusSprite.getWidth());
                        this.bonusStep = -4;
                    }

                    // The pause stop is drawn from 1 to rowCount - 2 by MathUtil.randomInt,
                    // keeping it off stop 0.
                    this.bonusRow = (byte) MathUtil.randomInt(1, this.rowCount - 2);
                    // The kind is collected as enableBonus(kind + 1): 1 airstrike, 2 fast, 3
                    // pierce, 4 double.
                    this.bonusSprite.kind = kind;
                    this.bonusTimer = GameLoop.totalTimeMs;
                    this.bonusWaiting = false;
                    this.bonusToggled = false;
                    this.bonusSprite.setAnimation(0, false);
                }
            }
        }
    }

    /**
     * Expires the current pickup after 7000 ms or rolls a new one, then expires the timed effects.
     */
    private void updateSpecial() {
        if (this.specialType != -1) {
            if (GameLoop.totalTimeMs > this.specialUntil) {
                this.specialType = -1;
                this.specialSprite.active = false;
            }
        } else if (this.planeState != 9 && this.planeState != 8 && MathUtil.randomInt(0, 1000) < this.specialChance) {
            int kind = MathUtil.randomInt(0, 1);
            int chance = MathUtil.randomInt(0, 100);
            int limit = GameScene.mobLevel[GameScene.itemIndex];
            if (UpgradeScreen.gameMode != 4) {
                limit >>= 1;
            }

            if (kind == 0 && chance >= limit) {
                return;
            }

            if (kind == 1 && chance >= GameScene.mobKind[GameScene.itemIndex]) {
                return;
            }

            this.specialType = (byte) kind;
            if (this.specialType == 1) {
                this.unlockSpecialOne = true;
            }

            if (this.specialType == 0) {
                this.unlockSpecialZero = true;
            }

            // The lane index is drawn up to columnCount - 2, kept at least 0 by Math.max when
            // there is a single lane; the stop is any of them.
            int column = MathUtil.randomInt(0, Math.max(0, this.columnCount - 2));
            this.specialSprite.active = true;
            this.specialY = this.columnY[column];
            int row = MathUtil.randomInt(0, this.rowCount - 1);
            this.specialX = this.rowX[row];
            this.specialUntil = GameLoop.totalTimeMs + 7000;
            this.specialSprite.setAnimation(this.specialType, false);
        }

        // Effect expiry runs every tick, pickup or not.
        int now = GameLoop.totalTimeMs;
        if (now > this.freezeUntil) {
            this.freezeActive = false;
        }

        if (now > this.fastUntil) {
            this.fastActive = false;
        }

        if (now > this.doubleUntil) {
            this.doubleActive = false;
        }

        // Ending the pierce effect restores the shot limit of 2.
        if (now > this.pierceUntil) {
            this.shotLimit = 2;
            this.pierceActive = false;
        }
    }

    /**
     * Applies a collected effect: 0 restores 10 power up to maxPower, 1 shields the plane from
     * enemy damage for 10000 ms (freezeActive), 2 launches an airstrike, 3 halts all enemies for
     * 5000 ms (fastActive), 4 raises the shot limit to 4 for 5000 ms (pierceActive), 5 doubles
     * bullet damage for 10000 ms.
     */
    private void enableBonus(int bonus) {
        System.out.println("Enable bonus " + bonus);
        switch (bonus) {
            case 0:
                // Example: power 35 with maxPower 40 becomes 45 and is capped at 40.
                this.power += 10;
                if (this.power > this.maxPower) {
                    this.power = this.maxPower;
                    return;
                }
                break;
            case 1:
                this.freezeUntil = GameLoop.totalTimeMs + 10000;
                this.freezeActive = true;
                return;
            case 2: {
                this.airstrikeActive = true;
                // The airstrike enters from a random side at 8 pixels per tick just below the top
                // and aims its bombs at a random lane.
                int roll = MathUtil.randomInt(0, 100);
                this.airstrikeSprite.direction = roll < 50 ? 1 : 3;
                this.airstrikeStep = roll < 50 ? (byte) 8 : (byte) -8;
                this.airstrikeX = (short) (roll < 50 ? -this.airstrikeSprite.getWidth() : MainCanvas.screenWidth + this.airstrikeSprite.getWidth());
                this.airstrikeY = (short) (this.airstrikeSprite.getHeight() + 4);
                this.airstrikeTarget = (byte) MathUtil.randomInt(0, this.columnCount - 1);
                System.out.println("airstrike target = " + this.airstrikeTarget);
                this.airstrikeSprite.setAnimation(3, false);
                break;
            }
            case 3:
                // Not applied once the level is ending.
                if (this.planeState != 8 && this.planeState != 9) {
                    this.fastActive = true;
                    this.fastUntil = GameLoop.totalTimeMs + 5000;
                    return;
                }
                break;
            case 4:
                this.pierceActive = true;
                this.shotLimit = 4;
                this.pierceUntil = GameLoop.totalTimeMs + 5000;
                return;
            case 5:
                this.doubleActive = true;
                this.doubleUntil = GameLoop.totalTimeMs + 10000;
                return;
            default:
                break;
        }
    }

    /**
     * Runs the raider, which crosses a lane, pauses 3000 ms at a random stop, and when hit costs
     * score and power.
     */
    private void updateRaider() {
        if (this.raiderActive) {
            // Moves only while its walking animation (1) plays.
            if (this.raiderSprite.animation == 1) {
                this.raiderX += this.raiderStep;
            }

            // Leaving either edge deactivates it and frees its lane.
            if (this.raiderX < -this.raiderSprite.getWidth() || this.raiderX > MainCanvas.screenWidth + this.raiderSprite.getWidth()) {
                this.raiderActive = false;
                this.columnOwner[this.raiderLane] = -1;
            }

            // While the hit animation plays nothing else happens; afterwards it walks again.
            if (this.raiderSprite.animation == 2 && !this.raiderSprite.finished) {
                return;
            }

            if (this.raiderSprite.animation == 2 && this.raiderSprite.finished) {
                this.raiderSprite.setAnimation(1, false);
            }

            if (!this.raiderArrived) {
                // Arrival is when it reaches or passes its stop in its direction of travel.
                if (this.raiderSprite.direction == 1 && this.raiderX >= this.rowX[this.raiderRow] || this.raiderSprite.direction == 3 && this.raiderX <= this.rowX[this.raiderRow]) {
                    this.raiderTimer = GameLoop.totalTimeMs + 3000;
                    this.raiderSprite.setAnimation(0, false);
                    this.raiderArrived = true;
                    return;
                }
            } else if (GameLoop.totalTimeMs >= this.raiderTimer && this.raiderSprite.animation != 1) {
                this.raiderSprite.setAnimation(1, false);
                return;
            }
        } else {
            if (this.power <= 0 || this.gameOver) {
                return;
            }

            // Lanes are tried from the last index down; each free lane rolls raiderChance per
            // mille, and only the first success spawns because raiderActive is then set.
            int column = this.columnCount;

            while (--column >= 0) {
                if (this.columnOwner[column] == -1 && MathUtil.randomInt(0, 1000) < this.raiderChance && !this.raiderActive) {
                    this.raiderLane = (byte) column;
                    this.raiderActive = true;
                    this.columnOwner[column] = 8;
                    this.raiderY = this.columnY[column];
                    int roll = MathUtil.randomInt(0, 100);
                    // Picks one of the two raider sprites at random and records which in
                    // raiderKind for updateAim.
                    this.raiderSprite = roll < 50 ? this.leftRaiderSprite : this.rightRaiderSprite;
                    this.raiderKind = roll < 50 ? (byte) 8 : (byte) 9;
                    this.raiderSprite.direction = 1;
                    this.raiderX = (short) (-this.raiderSprite.getWidth());
                    this.raiderStep = 4;
                    if (MathUtil.randomInt(0, 100) < 50) {
                        this.raiderSprite.direction = 3;
                        this.raiderX = (short) (MainCanvas.screenWidth + this.raiderSprite.getWidth());
                        this.raiderStep = -4;
                    }

                    int row = MathUtil.randomInt(0, this.rowCount - 1);
                    System.out.println("move to row = " + row);
                    this.raiderRow = (byte) row;
                    this.raiderArrived = false;
                    this.raiderSprite.setAnimation(1, false);
                }
            }
        }
    }

    /**
     * Moves every used shot slot, ends arcs at their targets, and resolves collisions.
     */
    private void updateShots() {
        int slot = 16;

        while (--slot >= 0) {
            if (this.shotState[slot] == -1) {
                continue;
            }

            // states from 50 (bullet) and 80 (bomb) count explosion frames
            if (this.shotState[slot] >= 50) {
                // Explosion frames advance once per tick: a bullet explosion runs 50 to 57 and is
                // freed on 58 (8 ticks), a bomb runs 80 to 85 and is freed on 86 (6 ticks).
                ++this.shotState[slot];
                if (this.shotState[slot] == 58) {
                    this.shotState[slot] = -1;
                }

                if (this.shotState[slot] == 86) {
                    this.shotState[slot] = -1;
                }
                continue;
            }

            if (this.shotState[slot] < 50) {
                // Fixed-point movement; the height rises by 4 until the shot passes its midpoint,
                // then falls by 4, never below 0. A shot from y 300 straight up to 100 moves 10
                // pixels per tick, peaks at 44 on tick 11 just past y 200 and is down to 4 when it
                // lands on tick 21.
                this.shotX[slot] += this.shotVelX[slot];
                this.shotY[slot] += this.shotVelY[slot];
                this.shotZ[slot] += this.shotSpeed[slot];
                if (this.shotZ[slot] < 0) {
                    this.shotZ[slot] = 0;
                }

                if (this.shotVelY[slot] < 0 && this.shotY[slot] < this.shotGroundY[slot] && this.shotSpeed[slot] > 0) {
                    this.shotSpeed[slot] = -this.shotSpeed[slot];
                }

                if (this.shotVelY[slot] > 0 && this.shotY[slot] > this.shotGroundY[slot] && this.shotSpeed[slot] > 0) {
                    this.shotSpeed[slot] = -this.shotSpeed[slot];
                }

                int x = this.shotX[slot] >> 10;
                int y = this.shotY[slot] >> 10;
                int top = (this.shotY[slot] >> 10) - this.shotZ[slot];
                // Only a plain player bullet leaving the screen is discarded as a miss, which also
                // ends the combo.
                if ((x < 0 || y < 0 || x > MainCanvas.screenWidth || y > MainCanvas.screenHeight) && this.shotState[slot] == 0) {
                    this.shotState[slot] = -1;
                    --this.shotsInFlight;
                    ++this.missCount;
                    if (this.comboCount > this.bestCombo) {
                        this.bestCombo = this.comboCount;
                    }

                    this.comboCount = -1;
                }

                // The kind is kept before the landing checks overwrite the state with an explosion
                // value.
                byte kind = this.shotState[slot];
                if (this.shotState[slot] != -1) {
                    // Landing: once the shot has passed its target on both axes, in whichever
                    // direction it travels, it is snapped to the target and explodes as a bomb (3,
                    // 4) or bullet. Player bullets (0, 2) landing without a hit count as misses
                    // and end the combo.
                    if (this.shotVelY[slot] < 0 && y < this.shotTargetY[slot]) {
                        if (this.shotVelX[slot] <= 0 && x <= this.shotTargetX[slot]) {
                            if (this.shotState[slot] != 3 && this.shotState[slot] != 4) {
                                this.shotState[slot] = 50;
                            } else {
                                this.shotState[slot] = 80;
                            }

                            if (kind == 0 || kind == 2) {
                                --this.shotsInFlight;
                                ++this.missCount;
                                if (this.comboCount > this.bestCombo) {
                                    this.bestCombo = this.comboCount;
                                }

                                this.comboCount = -1;
                            }

                            this.shotX[slot] = this.shotTargetX[slot] << 10;
                            this.shotY[slot] = this.shotTargetY[slot] << 10;
                        }

                        if (this.shotVelX[slot] >= 0 && x >= this.shotTargetX[slot] && this.shotState[slot] < 50) {
                            if (this.shotState[slot] != 3 && this.shotState[slot] != 4) {
                                this.shotState[slot] = 50;
                            } else {
                                this.shotState[slot] = 80;
                            }

                            if (kind == 0 || kind == 2) {
                                --this.shotsInFlight;
                                ++this.missCount;
                                if (this.comboCount > this.bestCombo) {
                                    this.bestCombo = this.comboCount;
                                }

                                this.comboCount = -1;
                            }

                            this.shotX[slot] = this.shotTargetX[slot] << 10;
                            this.shotY[slot] = this.shotTargetY[slot] << 10;
                        }
                    }

                    if (this.shotVelY[slot] > 0 && y > this.shotTargetY[slot]) {
                        if (this.shotVelX[slot] <= 0 && x <= this.shotTargetX[slot]) {
                            if (this.shotState[slot] != 3 && this.shotState[slot] != 4) {
                                this.shotState[slot] = 50;
                            } else {
                                this.shotState[slot] = 80;
                            }

                            if (kind == 0 || kind == 2) {
                                --this.shotsInFlight;
                                ++this.missCount;
                                if (this.comboCount > this.bestCombo) {
                                    this.bestCombo = this.comboCount;
                                }

                                this.comboCount = -1;
                            }

                            this.shotX[slot] = this.shotTargetX[slot] << 10;
                            this.shotY[slot] = this.shotTargetY[slot] << 10;
                        }

                        if (this.shotVelX[slot] >= 0 && x >= this.shotTargetX[slot] && this.shotState[slot] < 50) {
                            if (this.shotState[slot] != 3 && this.shotState[slot] != 4) {
                                this.shotState[slot] = 50;
                            } else {
                                this.shotState[slot] = 80;
                            }

                            if (kind == 0 || kind == 2) {
                                --this.shotsInFlight;
                                ++this.missCount;
                                if (this.comboCount > this.bestCombo) {
                                    this.bestCombo = this.comboCount;
                                }

                                this.comboCount = -1;
                            }

                            this.shotX[slot] = this.shotTargetX[slot] << 10;
                            this.shotY[slot] = this.shotTargetY[slot] << 10;
                        }
                    }

                    // Every shot except an enemy shot that just landed goes to the player-side
                    // tests and then on to the next slot; an enemy shot landing falls through to
                    // the plane test, so enemy fire can hurt the plane only where it lands.
                    if (this.shotState[slot] != 50 && this.shotState[slot] != 80 || kind != 1 && kind != 3) {
                        // Player bullets and airstrike bombs in flight test every enemy, needing
                        // overlap both at the ground point and at the drawn height, so a shot high
                        // in its arc passes over.
                        if (this.shotState[slot] < 50 && (kind == 0 || kind == 2 || kind == 4)) {
                            int enemy = this.enemyCount;

                            while (--enemy >= 0) {
                                boolean atBase = Sprite.collides(this.bulletSprite, x, y, this.enemySprites[enemy], this.enemyX[enemy], this.enemyLaneY[enemy]);
                                boolean atTop = Sprite.collides(this.bulletSprite, x, top, this.enemySprites[enemy], this.enemyX[enemy], this.enemyLaneY[enemy]);
                                // A hit costs 1 health (2 for kind 2), starts the hit animation
                                // and state 6, and marks the enemy hit. Airstrike bombs score
                                // nothing; player bullets score 10 and extend the combo.
                                if (atBase && atTop && !this.enemyHit[enemy]) {
                                    this.enemySprites[enemy].setAnimation(3, false);
                                    this.enemyState[enemy] = 6;
                                    --this.enemyHealth[enemy];
                                    if (kind == 2) {
                                        --this.enemyHealth[enemy];
                                    }

                                    this.enemyHit[enemy] = true;
                                    if (kind == 4) {
                                        this.shotState[slot] = 80;
                                    } else {
                                        this.shotState[slot] = 50;
                                    }

                                    if (kind != 0 && kind != 2) {
                                        continue;
                                    }

                                    --this.shotsInFlight;
                                    this.addScore(x, y, 10);
                                    ++this.hitCount;
                                    ++this.comboCount;
                                    this.unlockEnemyKill = true;
                                    this.comboUntil = GameLoop.totalTimeMs + 2000;
                                    if (this.comboCount > 0) {
                                        GameScene.queueOnce(UpgradeScreen.strings[42], 1073741824);
                                    }
                                }
                            }

                            // Airstrike bombs ignore the pickup, the raider and the bonus carrier.
                            if (kind != 4) {
                                // Hitting the pickup applies its effect through enableBonus and
                                // scores 25.
                                if (this.specialSprite.active && Sprite.collides(this.bulletSprite, x, y, this.specialSprite, this.specialX, this.specialY)) {
                                    this.specialSprite.active = false;
                                    this.specialX = -100;
                                    this.specialY = -100;
                                    this.shotState[slot] = 50;
                                    this.enableBonus(this.specialType);
                                    this.specialType = -1;
                                    --this.shotsInFlight;
                                    this.addScore(x, y, 25);
                                    ++this.hitCount;
                                    ++this.comboCount;
                                    this.comboUntil = GameLoop.totalTimeMs + 2000;
                                    if (this.comboCount > 0) {
                                        GameScene.queueOnce(UpgradeScreen.strings[42], 1073741824);
                                    }
                                    continue;
                                }

                                // Hitting the raider scores -40, costs 4 power and ends the combo
                                // after folding it into bestCombo.
                                if (this.raiderActive) {
                                    boolean atBase = Sprite.collides(this.bulletSprite, x, y, this.raiderSprite, this.raiderX, this.raiderY);
                                    boolean atTop = Sprite.collides(this.bulletSprite, x, top, this.raiderSprite, this.raiderX, this.raiderY);
                                    if (atBase && atTop) {
                                        --this.shotsInFlight;
                                        this.raiderSprite.setAnimation(2, false);
                                        this.shotState[slot] = 50;
                                        this.addScore(x, y, -40);
                                        ++this.hitCount;
                                        ++this.comboCount;
                                        this.comboUntil = GameLoop.totalTimeMs + 2000;
                                        this.unlockRaiderHit = true;
                                        this.power -= 4;
                                        if (this.comboCount > this.bestCombo) {
                                            this.bestCombo = this.comboCount;
                                        }

                                        this.comboCount = -1;
                                        if (this.comboCount > 0) {
                                            GameScene.queueOnce(UpgradeScreen.strings[42], 1073741824);
                                        }
                                        continue;
                                    }
                                }

                                // Hitting the carried bonus at both points collects kind + 1 and
                                // scores 50; kind is cleared to 0 so it is collected once. With
                                // kind 0 the shot flies on untouched.
                                boolean atBase = Sprite.collides(this.bulletSprite, x, y, this.bonusSprite, this.bonusX, this.bonusY);
                                boolean atTop = Sprite.collides(this.bulletSprite, x, top, this.bonusSprite, this.bonusX, this.bonusY);
                                if (atBase && atTop) {
                                    int bonus;
                                    if ((bonus = this.bonusSprite.kind + 2 - 1) >= 2) {
                                        this.bonusSprite.kind = 0;
                                        this.enableBonus(bonus);
                                        this.shotState[slot] = 50;
                                        --this.shotsInFlight;
                                        this.addScore(x, y, 50);
                                        ++this.hitCount;
                                        ++this.comboCount;
                                        this.comboUntil = GameLoop.totalTimeMs + 2000;
                                        if (this.comboCount > 0) {
                                            GameScene.queueOnce(UpgradeScreen.strings[42], 1073741824);
                                        }
                                    }
                                    continue;
                                }

                                // A ground-point hit on the carrier's hit box, when not already in
                                // its hit animation, pauses the carrier and scores 30.
                                this.bonusSprite.computeHitBox();
                                if (x >= this.bonusX + this.bonusSprite.hitLeft && x <= this.bonusX + this.bonusSprite.hitRight && y >= this.bonusY + this.bonusSprite.hitTop
                                        && y <= this.bonusY + this.bonusSprite.hitBottom && this.bonusSprite.animation != 2) {
                                    this.bonusSprite.setAnimation(2, false);
                                    this.bonusWaiting = true;
                                    this.shotState[slot] = 50;
                                    System.out.println("pluto je zasazen ale bonus ne");
                                    --this.shotsInFlight;
                                    this.addScore(x, y, 30);
                                    ++this.hitCount;
                                    ++this.comboCount;
                                    this.comboUntil = GameLoop.totalTimeMs + 2000;
                                    if (this.comboCount > 0) {
                                        GameScene.queueOnce(UpgradeScreen.strings[42], 1073741824);
                                    }
                                }
                            }
                        }
                        continue;
                    }

                    // The landing enemy shot hits the plane with a 10-pixel upward offset; damage
                    // is shotPower, skipped in gameMode 1, in godMode or while freezeActive lasts.
                    // A hit still costs 10 points and counts as a crash.
                    if (Sprite.collides(this.bulletSprite, x, y - 10, this.plane, this.planeX, this.planeY)) {
                        // The state is saved only when a hit starts, so a second hit during the
                        // animation keeps the original state to restore.
                        if (this.planeState != 6) {
                            this.savedState = this.planeState;
                            this.savedSpecial = (byte) this.plane.animation;
                        }

                        this.planeState = 6;
                        this.shotState[slot] = 50;
                        if (UpgradeScreen.gameMode != 1 && !this.godMode && !this.freezeActive) {
                            this.power -= this.shotPower[slot];
                        }

                        this.plane.setAnimation(3, false);
                        this.addScore(x, y, -10);
                        ++this.crashCount;
                        this.unlockPlaneHit = true;
                    }
                }
            }
        }
    }

    /**
     * Launches a shot from one point toward another in the first free slot; with no free slot the
     * shot is dropped.
     */
    private void spawnShot(byte kind, int fromX, int fromY, int toX, int toY, byte damage) {
        byte slot = this.findFreeSlot();
        if (slot == -1) {
            return;
        }

        this.shotState[slot] = kind;
        this.shotX[slot] = fromX << 10;
        this.shotY[slot] = fromY << 10;
        this.shotTargetX[slot] = toX;
        this.shotTargetY[slot] = toY;
        this.shotPower[slot] = damage;
        this.shotZ[slot] = 0;
        // The longer axis moves 10 pixels per tick and the other keeps proportion: each velocity
        // is 10 * distance / longer distance, in fixed point. Start and target must differ on some
        // axis because span is the divisor.
        int spanX = ((this.shotTargetX[slot] << 10) - this.shotX[slot]) / 10;
        int spanY = ((this.shotTargetY[slot] << 10) - this.shotY[slot]) / 10;
        if (spanX < 0) {
            spanX = -spanX;
        }

        if (spanY < 0) {
            spanY = -spanY;
        }

        int span = spanX < spanY ? spanY : spanX;
        this.shotVelX[slot] = ((this.shotTargetX[slot] << 10) - this.shotX[slot] << 10) / span;
        this.shotVelY[slot] = ((this.shotTargetY[slot] << 10) - this.shotY[slot] << 10) / span;
        // the shot rises until it passes the midpoint, then falls
        this.shotGroundY[slot] = this.shotVelY[slot] < 0 ? this.shotY[slot] - (this.shotY[slot] - (this.shotTargetY[slot] << 10) >> 1)
                : this.shotY[slot] + ((this.shotTargetY[slot] << 10) - this.shotY[slot] >> 1);
        // Airstrike bombs get a ground y of 0, so they turn to falling on their first tick at
        // height 4 and travel almost flat.
        if (kind == 4) {
            this.shotGroundY[slot] = 0;
            this.shotZ[slot] = 0;
        }

        // Initial rise of 4 pixels per tick.
        this.shotSpeed[slot] = 4;
    }

    /**
     * Starts the firing animation and picks where the shot will land; the shot itself spawns later
     * in updatePlane on frame 2.
     */
    private void fire() {
        // shotsInFlight is counted here, before the shot exists, so repeated presses cannot exceed
        // shotLimit.
        if (this.shotsInFlight >= this.shotLimit) {
            return;
        }

        this.firing = true;
        this.plane.direction = -1;
        this.plane.setAnimation(2, false);
        int nearest = -1;
        short nearestY = 0;
        int enemy = this.enemyCount;

        // Among unhit enemies within one sprite width horizontally, the one lowest on screen
        // (largest lane y) is chosen.
        while (--enemy >= 0) {
            if (this.enemyX[enemy] >= this.planeX - this.enemySprites[enemy].getWidth() && this.enemyX[enemy] <= this.planeX + this.enemySprites[enemy].getWidth() && this.enemyLaneY[enemy] > nearestY && !this.enemyHit[enemy]) {
                nearest = enemy;
                nearestY = this.enemyLaneY[enemy];
            }
        }

        if (nearest >= 0) {
            this.shotLandY = this.enemyLaneY[nearest];
        } else {
            this.shotLandY = 0;
        }

        // Later checks override earlier ones: a pickup at or below the chosen lane, then a bonus
        // carrier under the plane still carrying a bonus, then a raider in reach.
        if (this.specialSprite.active && this.specialX >= this.planeX - this.specialSprite.getWidth() && this.specialX <= this.planeX + this.specialSprite.getWidth() && this.specialY >= nearestY) {
            // The +20 offsets the -20 applied when the shot spawns, so the shot lands exactly on
            // the pickup's y.
            this.shotLandY = (short) (this.specialY + 20);
        }

        this.bonusSprite.computeHitBox();
        if (this.planeX >= this.bonusX + this.bonusSprite.hitLeft && this.planeX <= this.bonusX + this.bonusSprite.hitRight && this.bonusY > 0 && this.bonusSprite.kind > 0) {
            this.shotLandY = this.bonusY;
        }

        if (this.raiderActive && this.raiderX >= this.planeX - this.raiderSprite.getWidth() && this.raiderX <= this.planeX + this.raiderSprite.getWidth()) {
            this.shotLandY = this.raiderY;
        }

        ++this.shotsInFlight;
    }

    /**
     * Repeats fire's target choice without firing, to place the aiming cursor; shows none when the
     * shot limit is reached.
     */
    private void updateAim() {
        if (this.shotsInFlight >= this.shotLimit) {
            this.aimed = false;
            return;
        }

        int nearest = -1;
        short nearestY = 0;
        int enemy = this.enemyCount;

        while (--enemy >= 0) {
            if (this.enemyX[enemy] >= this.planeX - this.enemySprites[enemy].getWidth() && this.enemyX[enemy] <= this.planeX + this.enemySprites[enemy].getWidth() && this.enemyLaneY[enemy] > nearestY && !this.enemyHit[enemy]) {
                nearest = enemy;
                nearestY = this.enemyLaneY[enemy];
            }
        }

        if (nearest >= 0) {
            this.aimY = this.enemyLaneY[nearest];
            this.aimed = true;
        } else {
            this.aimed = false;
        }

        if (this.specialSprite.active && this.specialX >= this.planeX - this.specialSprite.getWidth() && this.specialX <= this.planeX + this.specialSprite.getWidth() && this.specialY >= nearestY) {
            this.aimY = (short) (this.specialY + 20);
            this.aimed = true;
        }

        this.bonusSprite.computeHitBox();
        if (this.planeX >= this.bonusX + this.bonusSprite.hitLeft && this.planeX <= this.bonusX + this.bonusSprite.hitRight && this.bonusY > 0 && this.bonusSprite.kind > 0) {
            this.aimY = this.bonusY;
            this.aimed = true;
        }

        if (this.raiderActive) {
            // Uses raiderKind to pick the raider sprite whose width sets the reach.
            Sprite raider = this.raiderKind == 8 ? this.leftRaiderSprite : this.rightRaiderSprite;
            if (this.raiderX >= this.planeX - raider.getWidth() && this.raiderX <= this.planeX + raider.getWidth()) {
                this.aimY = this.raiderY;
                this.aimed = true;
            }
        }
    }

    /**
     * Moves the airstrike across the top and drops a bomb toward the target lane whenever it is
     * within 5 pixels of a stop.
     */
    private void updateAirstrike() {
        if (!this.airstrikeActive) {
            return;
        }

        this.airstrikeX += this.airstrikeStep;
        if (this.airstrikeX < -this.airstrikeSprite.getWidth() || this.airstrikeX > MainCanvas.screenWidth + this.airstrikeSprite.getWidth()) {
            this.airstrikeActive = false;
        }

        int row = this.rowCount;

        while (--row >= 0) {
            // The window rowX - 6 < x < rowX + 6 against an 8-pixel step gives one or two bombs
            // per stop; from -20 past stop 30 the positions are 20, 28, 36, and only 28 falls
            // inside.
            if (this.airstrikeX > this.rowX[row] - 8 + 2 && this.airstrikeX < this.rowX[row] + 8 - 2) {
                this.spawnShot((byte) 4, this.airstrikeX, this.airstrikeY, this.rowX[row], this.columnY[this.airstrikeTarget], (byte) 4);
            }
        }
    }

    /**
     * Draws a frame: background layers, backdrop and HUD, then level objects from top to bottom,
     * shots, airstrike, cursor, plane, effects and the overlay texts.
     */
    private void drawLevel() {
        GameScene.drawBackgroundLayers();
        this.drawBackdrop();
        this.drawHud();
        Graphics graphics = GMIDlet.graphics;
        int width = MainCanvas.screenWidth;
        int height = MainCanvas.screenHeight;
        graphics.setClip(0, 0, width, height);
        // Slots in drawn: enemies first, then the carrier, the pickup and the raider, then decor
        // items.
        byte bonusSlot = this.enemyCount;
        int specialSlot = this.enemyCount + 1;
        int raiderSlot = this.enemyCount + 2;
        int decorBase = this.enemyCount + 3;
        boolean[] drawn = new boolean[this.enemyCount + 3 + this.decorCount];
        int remaining = this.enemyCount + 3 + this.decorCount;

        // draw objects from the top of the screen down
        while (--remaining >= 0) {
            // Each pass picks the undrawn object with the smallest y so lower objects overlap
            // higher ones; objects at y 1000 or more are never chosen.
            short topY = 1000;
            int next = -1;
            int enemy = this.enemyCount;

            while (--enemy >= 0) {
                if (this.enemyLaneY[enemy] < topY && !drawn[enemy]) {
                    next = enemy;
                    topY = this.enemyLaneY[enemy];
                }
            }

            if (this.bonusActive && this.bonusY < topY && !drawn[bonusSlot]) {
                topY = this.bonusY;
                next = bonusSlot;
            }

            if (this.specialType > -1 && this.specialY < topY && !drawn[specialSlot]) {
                topY = this.specialY;
                next = specialSlot;
            }

            if (this.raiderActive && this.raiderY < topY && !drawn[raiderSlot]) {
                topY = this.raiderY;
                next = raiderSlot;
            }

            int decor = this.decorCount;

            while (--decor >= 0) {
                if (this.decorY[decor] < topY && !drawn[decorBase + decor]) {
                    next = decorBase + decor;
                    topY = this.decorY[decor];
                }
            }

            if (next == -1) {
                break;
            }

            drawn[next] = true;
            if (next < this.enemyCount) {
                Sprite sprite = this.enemySprites[next];
                // Types 2 to 4 share one sprite id and type 5 has its own, told apart by variant:
                // type 2 is variant 0, type 5 variant 3.
                if (this.enemyType[next] >= 2) {
                    sprite.variant = this.enemyType[next] - 2;
                }

                // Halted enemies are drawn without advancing their animation.
                if (!this.fastActive) {
                    sprite.update();
                }

                sprite.draw(this.enemyX[next], this.enemyLaneY[next]);
                continue;
            }

            if (next == bonusSlot) {
                this.bonusSprite.update();
                this.bonusSprite.draw(this.bonusX, this.bonusY);
                continue;
            }

            if (next == specialSlot) {
                this.specialSprite.update();
                this.specialSprite.draw(this.specialX, this.specialY);
                continue;
            }

            if (next == raiderSlot) {
                this.raiderSprite.update();
                this.raiderSprite.draw(this.raiderX, this.raiderY);
                continue;
            }

            if (next >= decorBase) {
                int decorIndex = next - decorBase;
                this.decorSprite.setFrame(0, this.decorSeq[decorIndex]);
                this.decorSprite.draw(this.decorX[decorIndex], this.decorY[decorIndex]);
            }
        }

        int slot = 16;

        while (--slot >= 0) {
            if (this.shotState[slot] != -1) {
                Sprite sprite = null;
                int animation = 0;
                int shadowAnimation = 1;
                // In flight a shot draws its shadow at the ground point (airstrike bombs have
                // none) and its body raised by shotZ; bullets use animation 0, double bullets 3,
                // bombs the bomb sprite.
                if (this.shotState[slot] < 50) {
                    if (this.shotState[slot] == 0 || this.shotState[slot] == 1) {
                        sprite = this.bulletSprite;
                    }

                    if (this.shotState[slot] == 2) {
                        sprite = this.bulletSprite;
                        animation = 3;
                    }

                    if (this.shotState[slot] == 3 || this.shotState[slot] == 4) {
                        sprite = this.bombSprite;
                        shadowAnimation = 4;
                    }

                    if (this.shotState[slot] != 4) {
                        sprite.setFrame(shadowAnimation, 0);
                        sprite.draw(this.shotX[slot] >> 10, this.shotY[slot] >> 10);
                    }

                    sprite.setFrame(animation, 0);
                    sprite.draw(this.shotX[slot] >> 10, (this.shotY[slot] >> 10) - this.shotZ[slot]);
                    continue;
                }

                // An explosion draws frame state - 50 or state - 80; bomb explosions are lifted 15
                // pixels.
                int frame = 0;
                int drawY = this.shotY[slot] >> 10;
                if (this.shotState[slot] < 80) {
                    sprite = this.bulletSprite;
                    animation = 2;
                    frame = this.shotState[slot] - 50;
                }

                if (this.shotState[slot] >= 80) {
                    sprite = this.bombSprite;
                    animation = 2;
                    frame = this.shotState[slot] - 80;
                    drawY = (this.shotY[slot] >> 10) - 15;
                }

                sprite.setFrame(animation, frame);
                sprite.draw(this.shotX[slot] >> 10, drawY);
            }
        }

        if (this.airstrikeActive) {
            this.airstrikeSprite.update();
            this.airstrikeSprite.draw(this.airstrikeX, this.airstrikeY);
        }

        // The cursor is recomputed here every drawn frame and drawn 12 pixels above the aimed y.
        this.updateAim();
        if (this.aimed) {
            this.cursorSprite.update();
            this.cursorSprite.draw(this.planeX, this.aimY - 12);
        }

        this.plane.update();
        this.plane.draw(this.planeX, this.planeY);
        graphics.setClip(0, 0, width, height);
        GameScene.drawEffects();
        // The combo label and count are centered as a unit, leaving room for two digits.
        if (this.comboCount > 0 && GameLoop.totalTimeMs < this.comboUntil) {
            int digitWidth = Font.getCharWidth(11, '0');
            int labelWidth = Font.getStringWidth(11, UpgradeScreen.strings[13]);
            int left = (width - labelWidth - 2 * digitWidth) / 2;
            Font.drawString(11, UpgradeScreen.strings[13], left, MainCanvas.halfWidth + 20, 0);
            Font.drawInt(11, this.comboCount, left + (labelWidth + digitWidth), MainCanvas.halfWidth + 20, 0);
        }

        if (GameLoop.totalTimeMs < this.cheatUntil) {
            // The blink counter cycles 0 to 3 and the text shows on 0 and 1, two frames on and two
            // off.
            if (++this.cheaterBlink > 3) {
                this.cheaterBlink = 0;
            }

            if (this.cheaterBlink < 2) {
                Font.drawString(0, "CHEATER!", width >> 1, height >> 1, 3);
            }
        }

        graphics.setClip(0, 0, width, height);
        this.drawBonusIcons();
    }

    /**
     * Tiles the backdrop along the bottom from the right edge leftwards until past the left edge;
     * width 240 and tile 64 draw at 240, 176, 112, 48 and -16.
     */
    private void drawBackdrop() {
        int width = MainCanvas.screenWidth;
        int height = MainCanvas.screenHeight;
        int tileWidth = this.backdropSprite.getWidth();
        int tileHeight = this.backdropSprite.getHeight();

        for (int x = width; x > -tileWidth; x -= tileWidth) {
            this.backdropSprite.draw(x, height - tileHeight);
        }
    }

    /**
     * Draws the icon of each active timed effect at its fixed x just above the bottom edge: freeze
     * 0, double 1, fast 2, pierce 3.
     */
    private void drawBonusIcons() {
        int height = MainCanvas.screenHeight;

        for (int index = 0; index < 4; ++index) {
            boolean shown = false;
            int icon = -1;
            switch (index) {
                case 0:
                    shown = this.freezeActive;
                    icon = 0;
                    break;
                case 1:
                    shown = this.doubleActive;
                    icon = 1;
                    break;
                case 2:
                    shown = this.fastActive;
                    icon = 2;
                    break;
                case 3:
                    shown = this.pierceActive;
                    icon = 3;
                    break;
                default:
                    break;
            }

            if (shown) {
                int x = this.iconX[icon];
                this.iconSprite.setFrame(0, icon);
                this.iconSprite.draw(x, height - 3 - this.iconSprite.getHeight());
            }
        }
    }

    /**
     * Left empty; drawHud calls the base drawStatus itself after the level HUD.
     */
    public final void drawStatus() {
    }

    /**
     * Draws the level HUD: power bar, enemy portraits with health bars, and the score, only when
     * GameScene.state is 0.
     */
    private void drawHud() {
        if (GameScene.state != 0) {
            return;
        }

        this.drawPanel(0);
        Graphics graphics = GMIDlet.graphics;
        int width = MainCanvas.screenWidth;
        int height = MainCanvas.screenHeight;
        graphics.setClip(0, 0, width, height);
        this.hudSprite.setFrame(0, 0);
        this.hudSprite.draw(5, 0);
        graphics.setColor(251634177);
        // Fixed-point fill: barWidth 30 and maxPower 40 give scale 768, so power 20 fills 15
        // pixels.
        int scale = (this.barWidth << 10) / this.maxPower;
        int fill = this.power * scale >> 10;
        graphics.fillRect(6, 0 + this.barY - 4, fill, 4);
        graphics.setColor(1052688);
        graphics.drawRect(5, 0 + this.barY - 4, this.barWidth, 4);
        int iconLeft = 5 + (this.barWidth + 2);
        this.hudSprite.setFrame(0, 13);
        this.hudSprite.draw(iconLeft, 0);
        int x = iconLeft + (this.barWidth + 2);

        for (int enemy = 0; enemy < this.enemyCount; ++enemy) {
            // Each enemy type has two portrait frames, alive and defeated; type 2 uses 5 and 6.
            int frame = (this.enemyType[enemy] << 1) + 1;
            if (this.enemyHealth[enemy] <= 0) {
                ++frame;
            }

            this.hudSprite.setFrame(0, frame);
            this.hudSprite.draw(x, 0);
            if (this.enemyHealth[enemy] > 0) {
                graphics.setColor(251634177);
                // Same fixed-point fill using the enemy's starting health.
                int healthScale = (this.barWidth << 10) / this.enemyStartHealth[enemy];
                int healthFill = this.enemyHealth[enemy] * healthScale >> 10;
                graphics.fillRect(x + 1, 0 + this.barY - 4, healthFill, 4);
            }

            graphics.setColor(1052688);
            if (this.enemyHealth[enemy] <= 0) {
                graphics.setColor(8421504);
            }

            graphics.drawRect(x, 0 + this.barY - 4, this.barWidth, 4);
            x += this.barWidth + 2;
        }

        // A negative score is clamped to 0 in place, so later additions start from 0.
        if (this.score < 0) {
            this.score = 0;
        }

        // The score is formatted into charBuffer and drawn right-aligned with the digit image.
        int digits = MathUtil.formatInt(this.score, 10, GameScene.charBuffer, 0);
        Image image = GMIDlet.images[6];
        GameScene.drawText(image, "0123456789/%:+", GameScene.charBuffer, digits, width - 2, GameScene.titleImage.getHeight() - image.getHeight() >> 1, Graphics.RIGHT);
        graphics.setClip(0, 0, width, height);
        super.drawStatus();
    }

    /**
     * Scans the slots from 15 down and returns the first free one, or -1 when all 16 are busy.
     */
    private byte findFreeSlot() {
        byte free = -1;
        int slot = 16;

        while (--slot >= 0) {
            if (this.shotState[slot] == -1) {
                free = (byte) slot;
                break;
            }
        }

        return free;
    }

    /**
     * Adds points, which may be negative, and shows them as a floating effect at the hit point.
     */
    private void addScore(int x, int y, int points) {
        this.score += points;
        GameScene.spawnEffect(x, y, points);
    }

    /**
     * Queues a message for each raised unlock flag; flags stay raised, so the requests repeat
     * every play tick.
     */
    private void queueUnlocks() {
        if (this.unlockSpecialZero) {
            GameScene.queueIndexed(33, 33);
        }

        if (this.unlockSpecialOne) {
            GameScene.queueIndexed(33, 36);
        }

        if (this.unlockAirstrike) {
            GameScene.queueIndexed(33, 38);
        }

        if (this.unlockRaiderHit) {
            GameScene.queueIndexed(33, 37);
        }

        if (this.unlockPlaneHit) {
            GameScene.queueIndexed(33, 34);
        }

        if (this.unlockEnemyKill) {
            GameScene.queueIndexed(33, 35);
        }
    }

    /**
     * Special key codes: each toggles or forces an effect, and most also show the cheater text for
     * 3000 ms.
     */
    public final void onKey(int code) {
        switch (code) {
            case 265:
                // Adds 10000 points.
                this.score += 10000;
                this.cheatUntil = GameLoop.totalTimeMs + 3000;
                return;
            case 513:
                // Toggles an effect; switching it on lasts 240000 ms.
                if (!this.freezeActive) {
                    this.freezeActive = true;
                    this.freezeUntil = GameLoop.totalTimeMs + 240000;
                } else {
                    this.freezeActive = false;
                }

                this.cheatUntil = GameLoop.totalTimeMs + 3000;
                return;
            case 514:
                if (!this.doubleActive) {
                    this.doubleActive = true;
                    this.doubleUntil = GameLoop.totalTimeMs + 240000;
                } else {
                    this.doubleActive = false;
                }

                this.cheatUntil = GameLoop.totalTimeMs + 3000;
                return;
            case 515:
                if (!this.fastActive) {
                    this.fastActive = true;
                    this.fastUntil = GameLoop.totalTimeMs + 240000;
                } else {
                    this.fastActive = false;
                }

                this.cheatUntil = GameLoop.totalTimeMs + 3000;
                return;
            case 516:
                if (!this.pierceActive) {
                    this.pierceActive = true;
                    this.pierceUntil = GameLoop.totalTimeMs + 240000;
                } else {
                    this.pierceActive = false;
                }

                this.cheatUntil = GameLoop.totalTimeMs + 3000;
                return;
            case 519:
                // Launches an airstrike unless one is already flying.
                if (!this.airstrikeActive) {
                    this.enableBonus(2);
                }

                this.cheatUntil = GameLoop.totalTimeMs + 3000;
                return;
            case 1030:
                // Toggles the plane's immunity to enemy shots.
                if (!this.godMode) {
                    this.godMode = true;
                } else {
                    this.godMode = false;
                }

                System.out.println("God Mode = " + this.godMode);
                this.cheatUntil = GameLoop.totalTimeMs + 3000;
                return;
            case 1286: {
                // Defeats every enemy and sends it off screen; once the slots are free,
                // updatePlane clears the level.
                int enemy = this.enemyCount;

                while (--enemy >= 0) {
                    this.enemyHealth[enemy] = 0;
                    this.enemyState[enemy] = 7;
                    this.enemySprites[enemy].direction = this.enemyX[enemy] < MainCanvas.screenWidth >> 1 ? 3 : 1;
                    if (this.enemyType[enemy] == 5) {
                        this.enemySprites[enemy].direction = this.enemyX[enemy] < MainCanvas.screenWidth >> 1 ? 1 : 3;
                    }

                    this.enemySprites[enemy].setAnimation(1, false);
                    this.cheatUntil = GameLoop.totalTimeMs + 3000;
                }
                return;
            }
            case 1800:
                // Turns every enemy into type 5 with its sprite, keeping the animation it was
                // playing.
                for (int enemy = 0; enemy < this.enemyCount; ++enemy) {
                    int animation = this.enemySprites[enemy].animation;
                    this.enemySprites[enemy] = new Sprite(GameScene.getPanel(28));
                    this.enemyType[enemy] = 5;
                    this.enemySprites[enemy].setAnimation(animation, false);
                    this.cheatUntil = GameLoop.totalTimeMs + 3000;
                }
                break;
            case 2056:
                // Resets the message display and queues every unlock message and the combo
                // message.
                GameScene.resetScroll();
                GameScene.shownFlags = 0;
                GameScene.queueIndexed(33, 33);
                GameScene.queueIndexed(33, 34);
                GameScene.queueIndexed(33, 35);
                GameScene.queueIndexed(33, 36);
                GameScene.queueIndexed(33, 37);
                GameScene.queueIndexed(33, 38);
                GameScene.queueOnce(UpgradeScreen.strings[42], 1073741824);
                break;
            default:
                break;
        }
    }

    /**
     * Unloads the enemy sprite ids; with all set, the shared level sprites too.
     */
    private void releaseSprites(boolean all) {
        Sprite.unload(18);
        Sprite.unload(22);
        Sprite.unload(23);
        Sprite.unload(28);
        if (all) {
            Sprite.unload(19);
            Sprite.unload(20);
            Sprite.unload(21);
            Sprite.unload(24);
            Sprite.unload(25);
            Sprite.unload(26);
            Sprite.unload(27);
            Sprite.unload(29);
            Sprite.unload(36);
            Sprite.unload(30);
            Sprite.unload(31);
            Sprite.unload(32);
            Sprite.unload(13);
        }
    }

    /**
     * -1 loads the shared set that releaseSprites(true) unloads; any other id loads just that
     * sprite.
     */
    private void loadSprites(int spriteId) {
        if (spriteId == -1) {
            Sprite.load(19);
            Sprite.load(20);
            Sprite.load(21);
            Sprite.load(24);
            Sprite.load(25);
            Sprite.load(26);
            Sprite.load(27);
            Sprite.load(29);
            Sprite.load(36);
            Sprite.load(30);
            Sprite.load(31);
            Sprite.load(32);
            Sprite.load(13);
            return;
        }
        Sprite.load(spriteId);
    }
}
