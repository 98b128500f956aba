package app.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Gameplay scene for a single level.
 *
 * <p>The jumper runs down the level's slope (interpolated from the map's
 * polyline collision curve), takes off and flies, while the player enters
 * the level's key sequence. Each accepted key plays a combo animation; the
 * landing and the matched keys decide the run's score.
 */
public final class LevelScene extends GameLoop {
    // Draws the collision path and the jumper's anchor for debugging.
    private static boolean showPath = false;

    // Combo transitions, indexed by (comboState * 4 + key) * 2; each entry is
    // [next combo state, animation to play].
    private static final int[] stateTable = {1, 4, 1, 4, 3, 5, 2, 6, 0, 7, 0, 7, 2, 8, 3, 9, 3, 10, 3, 10, 1, 11, 0, 12, 2, 13,
            2, 13, 0, 14, 1, 15};

    // Lean poses by slope step: [animation, frame] pairs.
    private static final int[] leanFrames =
        {1, 1, 1, 1, 1, 1, 1, 2, 1, 3, 1, 3, 1, 3};

    // Three values per competitor: name label, ranking icon and base result.
    public static final int[] competitorTable = {12, 2, 160, 13, 3, 140, 11, 4, 120, 10, 0, 100, 16, 7, 80, 17, 5, 60};

    // Label ids of the three result rows.
    public static int[] judgeLabels = new int[3];
    public static int[] scores = new int[3];
    public static String[] scoreTexts = new String[3];
    public static int totalScore;

    // Tutorial step (0 = no tutorial).
    private int tutorialStep;

    // Keys the current tutorial step still lets through.
    private int tutorialKeys;

    // Path speeds saved while a tutorial step holds the jumper, plus the
    // distance where the next step is due.
    private int savedDx, savedDy, triggerX;

    // Overlay state: 0 play, 1 hint, 2 results, 3 ranking, 4 level ranking,
    // 5 player banner.
    private int mode;

    // Sound to start on the next tick, -1 for none.
    private int pendingSound;

    // World position of the hero sprite at the start.
    private int heroX, heroY;

    // Time the current run started.
    private int runStart;

    private Sprite heroSprite;

    // Parallax tile map scrolled along the camera at paralaxRate.
    private TileMap backLayer;
    private int scrollOffsetX, scrollOffsetY;
    private int paralaxRate;

    // The level's main tile map rendered with the camera.
    private TileMap frontLayer;

    // Current camera position.
    private int cameraX, cameraY;

    // Width of the slope path in pixels.
    private int mapWidth;

    // Jumper state: 0 waiting, 1 running, 2 flying, 3 flying while held,
    // 4 sliding, 5 crashed, 6 finishing, 7 done.
    private int subState;

    // Jumper position in 16.16 fixed point.
    private int jumperXFixed, jumperYFixed;
    private int velocity;
    private int groundY;

    // Current segment of the slope polyline.
    private int slopeIndex;

    // Flight velocity in 16.16 fixed point.
    private int pathDx, pathDy;

    // Set when the landing went wrong.
    private boolean badLanding;

    private Sprite player;

    // The player's row in the ranking, -1 for none.
    private int playerRow;
    private int playerIndex;
    private String banner;

    private Sprite titleSprite, effectSprite, markerSprite;
    private int titleAnimation, nextRandomAt;

    // Camera look-ahead distances from the jumper.
    private int lookAheadX, lookAheadY;

    // Slope polyline points and the signed angle of each segment.
    private int[] pathX, pathY, pathSlope;

    // Height change per repetition of the slope path.
    private int loopDrop;

    // Launch dynamics in 16.16 fixed point, jump power in percent.
    private int gravity, brakeForce, fallAccel, jumpPower;

    // The level's key sequence and its length.
    private char[] targetKeys = new char[16];
    private int targetLength;

    // Keys the player has entered and whether each matched so far.
    private static char[] inputKeys = new char[16];
    private static boolean[] inputCorrect = new boolean[16];
    private int inputCount, playedCount, comboState;

    // Frame offsets of the glyph strips: correct, wrong and hint keys.
    private static int[] correctGlyphs, wrongGlyphs, hintGlyphs;

    public static final int[] wobbleOffsets = {0, 2, 0, -2};

    // Scrolling of the entered keys strip.
    private int reviewState, reviewIndex, reviewX, reviewLimit;

    private static final int[] spriteIds = {29, 6, 3, 4, 5, 7, 9, 12, 31, 30};

    public final void onCheat(final int code) {
        switch (code) {
            case 84:
                return;
            case 85:
                GameLoop.scoreBonus += 1000;
                break;
            case 86:
                return;
            default:
                break;
        }
    }

    public final void setKey(final int key) {
        switch (mode) {
            case 1:
                if (!GameLoop.handleInput(key))
                    mode = 0;
                return;
            case 2:
                if (GameLoop.isConfirmKey(key)) {
                    if (MenuScreen.playMode == 5) {
                        // One level per press, up the ladder.
                        ++playerIndex;
                        if (playerIndex < MenuScreen.teamSize) {
                            setupRound();
                            return;
                        }
                    }
                    mode = 3;
                }
                return;
            case 3:
                if (key == GMIDlet.keyCodes[12]) {
                    playerIndex = 0;
                    setupRound();
                    return;
                }
                if (MenuScreen.playMode == 3 && GameLoop.scoreRank >= 5)
                    return;
                if (GameLoop.isConfirmKey(key) && MenuScreen.playMode == 3) {
                    mode = 4;
                    return;
                }
                break;
            case 4:
                break;
            case 5:
                if (GameLoop.isConfirmKey(key)) {
                    mode = 0;
                    runStart = GameLoop.gameTime;
                    subState = 0;
                }
                return;
            default:
                super.setKey(key);
                return;
        }
        if (GameLoop.isConfirmKey(key)) {
            mode = 0;
            setExitCode(1);
        }
    }

    public final void start() {
        super.start();
        SoundManager.play(1);
    }

    public final void init() {
        super.init();
        pendingSound = -1;
        SoundManager.stopCurrent();
        tutorialStep = 0;
        if (GMIDlet.hasFlag(64) == 1 && MenuScreen.playMode == 3 && GameLoop.stage == 0) {
            tutorialStep = 1;
            tutorialKeys = 0;
        }
        setupRound();
    }

    public final void onHide() {
        setLevelActive(false);
    }

    public final void tick() {
        if (pendingSound != -1) {
            SoundManager.play(pendingSound);
            pendingSound = -1;
        }
        updateRound();
        super.tick();
    }

    private void setupRound() {
        searchStart = 0;
        searchCount = 0;
        GameLoop.clearMessages();
        if (MenuScreen.playMode == 5)
            GameLoop.character = MenuScreen.teamCharacters[playerIndex];
        player = GameLoop.getItem(GameLoop.jumperSprites[GameLoop.character]);
        player.forcedOrientation = 1;
        player.setAnimation(1, false);
        titleSprite = GameLoop.getItem(12);
        effectSprite = GameLoop.getItem(6);
        effectSprite.reset();
        markerSprite = GameLoop.getItem(29);
        markerSprite.reset();
        if (correctGlyphs == null) {
            correctGlyphs = GameLoop.buildFrameOffsets(GMIDlet.images[2], 21);
            wrongGlyphs = GameLoop.buildFrameOffsets(GMIDlet.images[3], 28);
            hintGlyphs = GameLoop.buildFrameOffsets(GMIDlet.images[4], 12);
        }
        buildLevelMap(GameLoop.stage);
        resetInput(GameLoop.character);
        updateTitle();
        updateCamera();
        subState = 0;
        player.setAnimation(0, false);
        resetReview();
        heroSprite = GameLoop.getItem(30);
        heroSprite.setAnimation(0, false);
        heroSprite.update();
        runStart = GameLoop.gameTime;
        GameLoop.drawStageLabel();
        GameLoop.keyBit = GameLoop.lastKeyCode = 0;
        mode = 0;
        GameLoop.scoreBonus = 0;
        if (MenuScreen.playMode == 5) {
            mode = 5;
            banner = AppCanvas.messages[47] + ' ' + (playerIndex + 1);
        }
    }

    /**
     * Instance the level's tile maps and collision polyline, the launch
     * dynamics and the key sequence the player must match.
     */
    private void buildLevelMap(final int level) {
        setLevelActive(true);
        GameLoop.clearMessages();
        final int W = AppCanvas.screenWidth, H = AppCanvas.screenHeight;
        frontLayer = GameLoop.loadMap(GameLoop.hillFrontMaps[level], W, H, 0);
        frontLayer.setBounds(0, 0, 1, 1);
        mapWidth = frontLayer.mapPixelWidth;
        frontLayer.initSprites();

        // Slope polyline from the map's points, with the signed angle of each
        // segment.
        short[] points;
        int i, count = (points = frontLayer.polylines[0]).length / 2;
        this.pathX = new int[count];
        this.pathY = new int[count];
        for (i = 0; i < count; ++i) {
            final int offset = i * 2;
            final int px = points[offset + 0] & 0xFFFF;
            final int py = points[offset + 1] & 0xFFFF;
            (this.pathX)[i] = px;
            (this.pathY)[i] = py;
        }
        this.pathSlope = new int[count];
        for (i = 0; i < count - 1; ++i) {
            final int dx = this.pathX[i + 1] - this.pathX[i];
            final int dy = -(this.pathY[i + 1] - this.pathY[i]);
            int angle;
            (this.pathSlope)[i] = (angle = MathUtil.angleOf(dy, dx)) > 127 ? angle - 255 : angle;
        }
        (this.pathSlope)[count - 1] = (this.pathSlope)[count - 2];

        // Background map, tiled horizontally to cover the front layer.
        backLayer = GameLoop.loadMap(GameLoop.hillBackMaps[level], W, H,
                GameLoop.hillBackSets[level]);
        final int tileW = backLayer.mapCols * backLayer.tileSize;
        final int repeat = (frontLayer.mapPixelWidth + tileW - 1) / tileW;
        backLayer.setBounds(0, 0, repeat, 1);
        backLayer.initSprites();
        scrollOffsetX = 0;
        paralaxRate = 100;

        // Launch dynamics (per mille -> 16.16 fractions).
        gravity = toFixed(GameLoop.hillGravity[level]);
        brakeForce = toFixed(GameLoop.hillBrake[level]);
        jumpPower = GameLoop.hillJumpPower[level];
        fallAccel = toFixed(GameLoop.hillFall[level]);

        // Park the jumper near the left edge, settled on the slope.
        jumperXFixed = ((10 * W / 100) << 16);
        jumperYFixed = yAtX(jumperXFixed >> 16) << 16;
        velocity = 0;
        slopeIndex = 0;
        lookAheadX = 50 * W / 100;
        lookAheadY = 60 * H / 100;
        heroX = (jumperXFixed >> 16) + 60;
        heroY = (jumperYFixed >> 16) - 20;

        // Map the level's key codes to the four directions.
        targetLength = 0;
        if (MenuScreen.playMode != 4 && MenuScreen.playMode != 5) {
            final byte[] keys = GameLoop.hillSequences[level];
            targetLength = keys.length;
            for (i = 0; i < keys.length; i++) {
                int direction = 0;
                switch (keys[i] & 0xFF) {
                    case 2:
                        direction = 2;
                        break;
                    case 4:
                        direction = 0;
                        break;
                    case 6:
                        direction = 1;
                        break;
                    case 8:
                        direction = 3;
                        break;
                    default:
                        break;
                }
                targetKeys[i] = (char) direction;
            }
        }
    }

    private void resetInput(final int character) {
        inputCount = 0;
        playedCount = 0;
    }

    // Per mille of 20 pixels to 16.16 fixed point.
    private int toFixed(final int value) {
        return (20 * value << 16) / 1000;
    }

    private void applySpriteFrame(final Sprite sprite, final int[] table, final int index) {
        final int animation = table[2 * index + 0];
        sprite.frameIndex = table[2 * index + 1];
        if (sprite.finished || sprite.currentAnimIndex != animation)
            sprite.setAnimation(animation, false);
    }

    private void setSpriteFrame(final Sprite sprite, final int animation) {
        if (sprite.finished || sprite.currentAnimIndex != animation)
            sprite.setAnimation(animation, false);
    }

    private void updateRound() {
        final int key = GameLoop.keyBit;

        GameLoop.keyBit = GameLoop.lastKeyCode = 0;

        if (GameLoop.currentScene != -1)
            return;

        updateTip();
        updateTitle();
        updateState(key);
        updateCamera();
    }

    /**
     * Pass the last key to the shown hint.
     */
    private void updateTip() {
        switch (mode) {
            case 1:
                if (GameLoop.handleInput(GameLoop.lastKeyCode))
                    return;
                break;
            default:
                break;
        }
    }

    private void updateTitle() {
        // Pick a new random title animation every 20 seconds.
        if (GameLoop.gameTime < nextRandomAt)
            return;
        nextRandomAt = GameLoop.gameTime + 20000;
        titleAnimation = MathUtil.randomRange(0, 2);
        titleSprite.setAnimation(titleAnimation, false);
    }

    /**
     * Derive the camera offset from the jumper's fixed-point position and
     * apply it (with parallax) to the two tile maps.
     */
    private void updateCamera() {
        final int H = AppCanvas.screenHeight;

        cameraX = Math.max(0, (jumperXFixed >> 16) - lookAheadX);
        cameraY = (jumperYFixed >> 16) - lookAheadY;
        frontLayer.scrollTo(cameraX, cameraY);

        // The background follows Y proportionally and X at its reduced rate.
        final int range = Math.max(1, frontLayer.mapPixelHeight - H);
        final int backRange = Math.max(0, backLayer.mapPixelHeight - H);
        scrollOffsetY = MathUtil.clamp(backRange * cameraY / range, 0, backRange);
        scrollOffsetX = cameraX * paralaxRate / 100;
        backLayer.scrollTo(scrollOffsetX, scrollOffsetY);
    }

    /**
     * Advance the per-frame gameplay simulation.
     */
    private void updateState(int key) {
        final int slope = (this.pathSlope)[slopeIndex];
        final int rawWorld = jumperXFixed >> 16;

        // Tutorial steps: each shows a hint and waits for the expected action;
        // keys outside the step's mask are ignored.
        if (tutorialStep != 0) {
            final int bit = 1 << key;
            if ((bit & tutorialKeys) == 0)
                key = 0;
            tutorialKeys &= ~(1 << key);
        }
        switch (tutorialStep) {
            case 1:
                if (GameLoop.msgCount == 0) {
                    tutorialStep = 2;
                    tutorialKeys = 8;
                    showTip(0);
                    runStart = GameLoop.gameTime - 2500;
                }
                break;
            case 2:
                if (key == 3)
                    tutorialKeys = 0;
                if (subState == 2) {
                    tutorialStep = 3;
                    triggerX = rawWorld + 200;
                }
                break;
            case 3:
                if (rawWorld > this.triggerX) {
                    // Hold the jumper in the air while the key hints run.
                    savedDx = pathDx;
                    savedDy = pathDy;
                    tutorialStep = 4;
                    tutorialKeys = 4;
                    triggerX = rawWorld;
                    pathDx = 0;
                    pathDy = 0;
                    fallAccel = 0;
                    showTip(1);
                }
                break;
            case 4:
                if (playedCount > 0 && inputKeys[playedCount - 1] == '\u0000' && player.finished) {
                    tutorialStep = 5;
                    tutorialKeys = 16;
                    showTip(2);
                }
                break;
            case 5:
                if (player.finished && inputKeys[playedCount - 1] == '\u0002') {
                    tutorialStep = 6;
                    tutorialKeys = 32;
                    showTip(3);
                }
                break;
            case 6:
                if (player.finished && inputKeys[playedCount - 1] == '\u0003') {
                    tutorialStep = 7;
                    tutorialKeys = 32;
                    showTip(4);
                }
                break;
            case 7:
                if (player.finished && inputKeys[playedCount - 1] == '\u0003' && inputKeys[playedCount - 2] == '\u0003') {
                    tutorialStep = 9;
                    tutorialKeys = 12;
                    showTip(6);
                }
                break;
            case 8:
                if (player.finished && inputKeys[playedCount - 1] == '\u0002') {
                    tutorialStep = 9;
                    tutorialKeys = 12;
                    showTip(6);
                }
                break;
            case 9:
                if (key == 2 || key == 3)
                    tutorialKeys = 0;
                if (player.finished && (inputKeys[playedCount - 1] == '\u0000' || inputKeys[playedCount - 1] == '\u0001')) {
                    // Release the jumper again.
                    tutorialKeys = 0;
                    tutorialStep = 10;
                    pathDx = savedDx;
                    pathDy = savedDy;
                    fallAccel = toFixed(GameLoop.hillFall[GameLoop.stage]);
                }
                break;
            case 10: {
                GameLoop.keyState = 0;
                if ((jumperXFixed >> 16) / 20 > GameLoop.hillSlowdown[GameLoop.stage] + 5) {
                    tutorialKeys = 2;
                    tutorialStep = 11;
                    savedDx = pathDx;
                    savedDy = pathDy;
                    pathDx = 0;
                    pathDy = 0;
                    fallAccel = 0;
                    showTip(7);
                }
                break;
            }
            case 11:
                if (key == 1) {
                    tutorialKeys = 0;
                    tutorialStep = 12;
                    pathDx = savedDx;
                    pathDy = savedDy;
                    fallAccel = toFixed(GameLoop.hillFall[GameLoop.stage]);
                }
                break;
            case 12:
                GameLoop.keyState |= 2;
                if (subState == 6) {
                    tutorialStep = 13;
                    showTip(8);
                }
                break;
            case 13:
                if (GameLoop.currentScene == -1)
                    tutorialStep = 0;
                break;
            default:
                break;
        }
        switch (subState) {
            case 0: {
                // Wait on the slope until the start key.
                if (mode == 5)
                    break;
                setSpriteFrame(player, 0);
                jumperYFixed = yAtX(jumperXFixed >> 16) << 16;
                if (GameLoop.gameTime - runStart < 2500)
                    break;
                heroSprite.setAnimation(1);
                if (key == 3)
                    subState = 1;
                break;
            }
            case 1: {
                // Run down the slope until the take-off point.
                comboState = 3;
                velocity -= gravity * Math.min(-20, slope) / 8;
                final int pathPos = ((jumperXFixed + velocity) >> 16) % mapWidth;
                if (slope > 0 && (this.pathSlope)[slopeIndex + 1] < 0 && pathPos >= this.pathX[slopeIndex + 1]) {
                    // Take off along the segment's direction.
                    subState = 2;
                    final int dx = (this.pathX)[slopeIndex + 1] - (this.pathX)[slopeIndex];
                    final int dy = (this.pathY)[slopeIndex + 1] - (this.pathY)[slopeIndex];
                    final int length = MathUtil.sqrt(1024 * (dx * dx + dy * dy));
                    final int launch = 32 * (jumpPower * velocity / 100) / length;
                    pathDx = launch * dx;
                    pathDy = launch * dy;
                    pathDx /= 3;
                    pathDy /= 3;
                    player.setAnimation(2, false);
                } else {
                    // Lean with the slope.
                    final int frameIndex = MathUtil.clamp(scaleIndex(slope), -3, 3) + 3;
                    applySpriteFrame(player, leanFrames, frameIndex);
                }
                jumperXFixed += velocity;
                groundY = yAtX(jumperXFixed >> 16);
                jumperYFixed = groundY << 16;
                break;
            }
            case 2:
            case 3: {
                // Flight; past the level's slowdown point everything runs at half speed.
                int stepX = pathDx, stepY = pathDy, fall = fallAccel;
                if ((jumperXFixed >> 16) / 20 > GameLoop.hillSlowdown[GameLoop.stage]) {
                    stepX /= 2;
                    stepY /= 2;
                    fall /= 2;
                }
                jumperXFixed += stepX;
                groundY = yAtX(jumperXFixed >> 16);
                jumperYFixed += stepY;
                pathDy += fall;
                final int ground = groundY << 16;

                if (jumperYFixed > ground) {
                    // Landed: a clean landing needs a finished combo while held.
                    jumperYFixed = ground;
                    badLanding = false;
                    badLanding |= comboState != 0;
                    badLanding |= subState != 3;
                    if (badLanding) {
                        subState = 5;
                        velocity = 0;
                        player.setAnimation(3, false);
                        effectSprite.setAnimation(0, false);
                        pendingSound = 5;
                        break;
                    }
                    subState = 4;
                    pendingSound = 4;
                    break;
                }
                if (subState == 3) {
                    if ((GameLoop.keyState & 2) == 0) {
                        subState = 2;
                        player.frameIndex = -1;
                        player.setAnimation(20, false);
                        break;
                    }
                } else if (inputCount < 16 && playedCount == inputCount) {
                    int pressed = -1;
                    if ((GameLoop.keyState & 2) != 0 && comboState == 0) {
                        subState = 3;
                        player.frameIndex = 1;
                        player.setAnimation(19, false);
                        break;
                    }
                    switch (key) {
                        case 2:
                            pressed = 0;
                            break;
                        case 3:
                            pressed = 1;
                            break;
                        case 4:
                            pressed = 2;
                            break;
                        case 5:
                            pressed = 3;
                            break;
                        default:
                            break;
                    }
                    if (pressed != -1) {
                        inputKeys[inputCount] = (char) pressed;
                        boolean success = inputCount < targetLength && targetKeys[inputCount] == pressed;
                        if (inputCount > 0)
                            success &= inputCorrect[inputCount - 1];
                        inputCorrect[inputCount] = success;
                        inputCount++;
                        if (success && inputCount == targetLength)
                            GameLoop.addMessage(AppCanvas.screenWidth / 2, AppCanvas.screenHeight / 3, 20, MenuScreen.labels[21]);
                        // Report only the first wrong key.
                        if (!success && inputCount <= targetLength && (inputCount == 1 || inputCorrect[inputCount - 2]))
                            GameLoop.addMessage(AppCanvas.screenWidth / 2, AppCanvas.screenHeight / 3, 20, MenuScreen.labels[41]);
                    }
                    if (subState == 3)
                        break;
                }

                // Play the next entered key once the previous animation ended.
                if (playedCount < inputCount && !player.isAnimating()) {
                    final char next = inputKeys[playedCount++];
                    final int index = comboState * 2 * 4 + 2 * next;
                    final int nextState = stateTable[index + 0];
                    final int animation = stateTable[index + 1];
                    comboState = nextState;
                    player.setAnimation(animation, false);
                }
                break;
            }
            case 4: {
                // Slide to a stop.
                velocity = Math.max(0, velocity - brakeForce);
                jumperXFixed += velocity;
                jumperYFixed = yAtX(jumperXFixed >> 16) << 16;
                final int lean = scaleIndex(slope);
                player.frameIndex = 1;
                if (lean == 0)
                    player.frameIndex = 2;
                player.setAnimation(19);
                if (velocity == 0) {
                    subState = 6;
                    player.setAnimation(16, false);
                }
                break;
            }
            case 5:
                // Crash animation, then slide.
                effectSprite.update();
                if (player.finished) {
                    subState = 4;
                    player.setAnimation(0, false);
                }
                break;
            case 6:
                if (player.finished) {
                    subState = 7;
                    mode = 2;
                    computeResults();
                }
                break;
            default:
                break;
        }

        player.update();
    }

    /** Show the tutorial hint for a step at the jumper's screen position. */
    private void showTip(final int step) {
        final int hint = GameLoop.findScene(4, step, 0);
        final int x = (jumperXFixed >> 16) - cameraX;
        final int y = (jumperYFixed >> 16) - cameraY;
        GameLoop.startSingle(hint, player, x, y, false);
        mode = 1;
    }

    /**
     * Turn the run's rating into three randomized scores and a total, then
     * fill and sort the ranking rows.
     */
    private void computeResults() {
        judgeLabels[0] = 18;
        judgeLabels[1] = 19;
        judgeLabels[2] = 20;
        int rating;
        if (MenuScreen.playMode != 4 && MenuScreen.playMode != 5) {
            rating = runScore();
        } else {
            rating = Math.min(99, scoreInput(0));
            if (badLanding)
                rating /= 3;
        }
        totalScore = 0;
        for (int i = 0; i < 3; i++) {
            final int factor = MathUtil.randomRange(90, 110);
            scores[i] = Math.min(99, factor * rating / 100);
            scoreTexts[i] = MathUtil.formatNumber(scores[i]);
            totalScore += scores[i];
        }
        if (MenuScreen.playMode == 5) {
            MenuScreen.teamScores[playerIndex] = totalScore;
            if (playerIndex + 1 < MenuScreen.teamSize)
                return;
            final int count = MenuScreen.teamSize;
            for (int i = 0; i < count; i++) {
                final int characterIndex = MenuScreen.teamCharacters[i];
                GameLoop.choiceIcons[i] = competitorTable[3 * characterIndex + 1];
                GameLoop.choiceNames[i] = AppCanvas.messages[47] + ' ' + (i + 1);
                GameLoop.choiceResults[i] = MenuScreen.teamScores[i];
                GameLoop.choiceRank[i] = i;
                GameLoop.choiceOrder[i] = i;
            }
            GameLoop.choiceCount = count;
            playerRow = -1;
        } else {
            playerRow = GameLoop.fillRanking(competitorTable, GameLoop.jumperLabels[GameLoop.character]);
            GameLoop.choiceResults[playerRow] = totalScore;
        }
        for (int i = 0; i < GameLoop.choiceResults.length; i++) {
            if (playerRow != -1 && i != playerRow)
                GameLoop.choiceResults[i] = GameLoop.scale(GameLoop.choiceResults[i], 20);
            GameLoop.resultTexts[i] = MathUtil.formatNumber(GameLoop.choiceResults[i]);
        }
        MathUtil.sortByKeys(GameLoop.choiceOrder, GameLoop.choiceResults, GameLoop.choiceCount);
        MathUtil.reverse(GameLoop.choiceOrder, GameLoop.choiceCount);
        GameLoop.refreshScores(playerRow);
    }

    /**
     * Bucket a slope angle into steps of ten, rounded.
     */
    private int scaleIndex(final int slopeValue) {
        return (slopeValue + 5 + 2560) / 10 - 256;
    }

    @Override
    public final void drawHud() {
        final int W = AppCanvas.screenWidth, H = AppCanvas.screenHeight;
        final Graphics g = GMIDlet.graphics;
        g.setClip(0, 0, W, H);
        titleSprite.update();
        titleSprite.draw(W - 40, 20);

        // The level's key sequence, then the speed readout.
        if (MenuScreen.playMode != 4 && MenuScreen.playMode != 5)
            MathUtil.drawGlyphString(GMIDlet.images[4], hintGlyphs, 0, targetKeys, targetLength, 70, 20, 6, 3);
        final int speed = Math.max(0, (512 * velocity / 20 >> 16) / 10);
        final int len = MathUtil.writeDigits(speed, 10, GameLoop.charBuffer, 0);
        GameLoop.charBuffer[len] = ':';
        MathUtil.drawGlyphString(GMIDlet.images[6], GameLoop.bigDigitOffsets, 48, GameLoop.charBuffer, len + 1, 60, 20, 10, 0);

        paintInput();
    }

    private void resetReview() {
        reviewState = 0;
        reviewIndex = 0;
        reviewLimit = 0;
    }

    /**
     * Draw the entered keys: a new key slides in from the right, then the
     * strip scrolls left from the centre.
     */
    private void paintInput() {
        final Graphics g = GMIDlet.graphics;
        final int W = AppCanvas.screenWidth, H = AppCanvas.screenHeight;
        g.setClip(0, 0, W, H);

        final int y = 55;
        int x = W / 2;
        boolean again;
        do {
            again = false;
            switch (reviewState) {
                case 0:
                    if (inputCount > reviewIndex) {
                        again = true;
                        reviewState = 1;
                        reviewX = W;
                    }
                    break;
                case 1: {
                    final char key = inputKeys[reviewIndex];
                    reviewX -= 11;
                    if (reviewX <= W / 2 + 28) {
                        if (inputCorrect[reviewIndex])
                            markerSprite.setAnimation(0, false);
                        reviewState = 3;
                        reviewIndex++;
                        x = reviewX;
                        if (reviewIndex > 1)
                            reviewLimit = GameLoop.tickCount + 15;
                        break;
                    }
                    MathUtil.drawGlyph(GMIDlet.images[3], wrongGlyphs, key, reviewX, y, 3);
                    break;
                }
                case 2:
                    again = true;
                    reviewState = 3;
                    reviewIndex++;
                    x = reviewX;
                    break;
                case 3:
                    reviewX -= 11;
                    x = reviewX;
                    if (reviewX <= W / 2) {
                        x = W / 2;
                        again = true;
                        reviewState = 0;
                    }
                    break;
                default:
                    break;
            }
        } while (again);

        final int markerX = x;
        int shake = 0;
        for (int i = reviewIndex - 1; i >= 0; --i) {
            if (GameLoop.tickCount < reviewLimit)
                shake = wobbleOffsets[(GameLoop.tickCount + i) % wobbleOffsets.length];
            final char key = inputKeys[i];
            final boolean correct = inputCorrect[i];
            if (correct)
                MathUtil.drawGlyph(GMIDlet.images[2], correctGlyphs, key, x, y + shake, 3);
            else
                MathUtil.drawGlyph(GMIDlet.images[3], wrongGlyphs, key, x, y + shake, 3);

            x -= 28;
            if (x < -28)
                break;
        }

        if (markerSprite.isAnimating()) {
            g.setClip(0, 0, W, H);
            markerSprite.draw(markerX, y);
            markerSprite.update();
        }
    }

    public final void onUpdate() {
        final Graphics g = GMIDlet.graphics;
        final int W = AppCanvas.screenWidth, H = AppCanvas.screenHeight;
        g.setClip(0, 0, W, H);
        backLayer.paintView(scrollOffsetX, scrollOffsetY);
        backLayer.paint(scrollOffsetX, scrollOffsetY, 0);
        frontLayer.paint(cameraX, cameraY, 0);
        frontLayer.paintView(cameraX, cameraY);
        frontLayer.paint(cameraX, cameraY, 0);
        if (showPath)
            paintDebugPath();
        final int heroScreenX = heroX - cameraX;
        final int heroScreenY = heroY - cameraY;
        if (heroScreenX > -heroSprite.getWidth()) {
            g.setClip(0, 0, W, H);
            heroSprite.draw(heroScreenX, heroScreenY);
            heroSprite.update();
        }
        paintPlayer();
        if (tutorialStep != 0)
            paintHints();
        frontLayer.paint(cameraX, cameraY, 1);
    }

    /** Blink the tutorial's key hint under the jumper. */
    private void paintHints() {
        if ((GameLoop.tickCount & 4) != 0 && GameLoop.currentScene == -1) {
            final int W = AppCanvas.screenWidth, H = AppCanvas.screenHeight;
            GMIDlet.graphics.setClip(0, 0, W, H);
            final int x = (jumperXFixed >> 16) - cameraX;
            final int y = (jumperYFixed >> 16) - cameraY + 4;
            switch (tutorialStep) {
                case 2:
                    if (tutorialKeys != 0) {
                        GameLoop.drawIcon(x, y, 0, 17);
                        return;
                    }
                    break;
                case 4:
                    GameLoop.drawIcon(x, y, 1, 17);
                    return;
                case 5:
                case 8:
                    GameLoop.drawIcon(x, y, 2, 17);
                    return;
                case 6:
                case 7:
                    GameLoop.drawIcon(x, y, 3, 17);
                    return;
                case 9:
                    GameLoop.drawIcon(x - 2, y, 1, 24);
                    GameLoop.drawIcon(x + 2, y, 0, 20);
                    return;
                case 11:
                    GameLoop.drawIcon(x, y, 4, 17);
                    break;
                default:
                    break;
            }
        }
    }

    public final void drawAll() {
        drawHud();
        GameLoop.drawMessages();
        final int W = AppCanvas.screenWidth, H = AppCanvas.screenHeight;
        final Graphics g = GMIDlet.graphics;
        g.setClip(0, 0, W, H);
        switch (mode) {
            case 1:
                GameLoop.drawDialog();
                break;

            case 2:
                paintResults();
                MathUtil.drawSoftKeys(AppCanvas.messages[32], null);
                return;

            case 3: {
                GameLoop.drawChoices(playerRow, GameLoop.choiceOrder, GameLoop.resultTexts, MenuScreen.labels[31]);
                final String ok = MenuScreen.playMode == 3 && GameLoop.scoreRank >= 5 ? null : AppCanvas.messages[32];
                MathUtil.drawSoftKeys(ok, AppCanvas.messages[36]);
                return;
            }
            case 4:
                GameLoop.drawChoices(playerRow, GameLoop.choiceRank, GameLoop.rankText, AppCanvas.messages[40]);
                MathUtil.drawSoftKeys(AppCanvas.messages[32], null);
                return;

            case 5:
                BitmapFont.drawString(1, banner, W / 2, H / 2, 3);
                MathUtil.drawSoftKeys(AppCanvas.messages[32], null);
                return;
            default:
                break;
        }

        drawSoftKeys();
    }

    /**
     * Render the result panel: one framed row per score with its bar, label
     * and value.
     */
    private void paintResults() {
        final Graphics g = GMIDlet.graphics;
        final int W = AppCanvas.screenWidth, H = AppCanvas.screenHeight;
        g.setClip(0, 0, W, H);
        final int padX = 25, padY = 45;
        final int panelW = W - padX * 2;
        final int panelH = H - padY - 60;
        GameLoop.drawFrame(padX, padY, panelW, panelH);
        g.setClip(0, 0, W, H);
        final Image bar = GMIDlet.images[12];
        final int iW = bar.getWidth();
        final int h = bar.getHeight();
        final Image frame = GMIDlet.images[9];
        final int frameH = frame.getHeight();
        final int frameW = frame.getWidth() / 3;
        final int rowH = panelH / 3;
        int barY = padY + rowH / 3;
        BitmapFont.drawString(1, MenuScreen.labels[33], padX + panelW / 2, padY + rowH / 4 + 0, 33);
        for (int i = 0; i < 3; i++, barY += rowH) {
            final String label = MenuScreen.labels[judgeLabels[i]];
            final int w = scores[i] * 6 / 100;
            final int y = barY - 2;
            final int letterY = y + frameH / 2 + 2;
            // Frame middle, then its two ends.
            MathUtil.drawTile(padX, y, panelW, frameH, frame, frameW, 0, frameW, frameH);
            MathUtil.drawRegion(g, frame, 0, 0, frameW, frameH, padX - frameW, y, 0);
            MathUtil.drawRegion(g, frame, 2 * frameW, 0, frameW, frameH, padX + panelW, y, 0);
            g.setClip(0, 0, W, H);
            MathUtil.drawTile(padX, letterY, w * iW, h, bar, 0, 0, iW, h);
            g.setClip(0, 0, W, H);
            // Label left, value right.
            BitmapFont.drawString(1, label, padX, letterY, 36);
            BitmapFont.drawString(1, scoreTexts[i], padX + panelW, letterY, 10);
        }
    }

    /**
     * Paint the jumper sprite, and the crash effect over it, at the current
     * camera-relative position.
     */
    private void paintPlayer() {
        GMIDlet.graphics.setClip(0, 0, AppCanvas.screenWidth, AppCanvas.screenHeight);
        final int x = (jumperXFixed >> 16) - cameraX;
        final int y = (jumperYFixed >> 16) - cameraY;
        player.draw(x, y);
        if (effectSprite.isAnimating())
            effectSprite.draw(x, y);
    }

    /**
     * Debug overlay for {@link #showPath}: the jumper's anchor and the slope
     * path across the screen.
     */
    private void paintDebugPath() {
        final Graphics g = GMIDlet.graphics;
        final int W = AppCanvas.screenWidth;
        g.setClip(0, 0, W, AppCanvas.screenHeight);

        g.setColor(0xFF0000);
        g.fillRect((jumperXFixed >> 16) - cameraX - 2, (jumperYFixed >> 16) - cameraY - 2, 5, 5);

        // Sampling the path moves the segment index, so restore it afterwards.
        final int originalIndex = slopeIndex;
        final int viewEndWorld = cameraX + W;
        int curWX = cameraX;
        int curWY = yAtX(curWX);
        while (curWX < viewEndWorld) {
            final int nextWX = curWX + 10;
            final int nextWY = yAtX(nextWX);
            g.drawLine(curWX - cameraX, curWY - cameraY, nextWX - cameraX, nextWY - cameraY);
            curWX = nextWX;
            curWY = nextWY;
        }

        slopeIndex = originalIndex;
    }

    /**
     * Ground height at a world X, interpolated along the repeating slope
     * path; the segment index is searched from the current one.
     */
    private int yAtX(int worldX) {
        final int base = loopDrop * (worldX / mapWidth);
        worldX %= mapWidth;
        slopeIndex = MathUtil.findSegment(this.pathX, worldX, slopeIndex);
        final int startY = (this.pathY)[slopeIndex + 0];
        final int endY = (this.pathY)[slopeIndex + 1];
        return MathUtil.lerp(base + startY, base + endY, MathUtil.interpolate(this.pathX, slopeIndex, worldX));
    }

    /**
     * Score the played keys from an index on; three equal keys in a row cost
     * points, with keys 0 and 1 counting as equal.
     */
    private int scoreInput(final int from) {
        int score = 0;
        for (int i = from; i < playedCount; ++i) {
            char c;
            switch (c = inputKeys[i]) {
                case '\u0000':
                    score += 10;
                    break;
                case '\u0001':
                    score += 10;
                    c = '\u0000';
                    break;
                case '\u0002':
                    score += 10;
                    break;
                case '\u0003':
                    score += 18;
                    break;
                default:
                    break;
            }
            if (i > 1) {
                char prev = inputKeys[i - 1];
                char prev2 = inputKeys[i - 2];
                if (prev == '\u0001')
                    prev = '\u0000';
                if (prev2 == '\u0001')
                    prev2 = '\u0000';
                if (c == prev && c == prev2)
                    score -= 15;
            }
        }
        return Math.max(0, score);
    }

    /**
     * Rate the run: a bad landing gives 15, a missed sequence 30, and a
     * matched sequence 30 plus the score of the extra keys, capped at 99.
     */
    private int runScore() {
        final boolean allMatch = MathUtil.sameChars(inputKeys, 0, targetKeys, 0, targetLength);
        if (!badLanding) {
            if (allMatch)
                return Math.min(99, 30 + scoreInput(targetLength));
            return 30;
        }
        return 15;
    }

    /**
     * Load or release the level's resources.
     */
    private void setLevelActive(final boolean ready) {
        if (!ready) {
            frontLayer.background = null;
            frontLayer.release();
            backLayer.background = null;
            backLayer.release();
        }
        GameLoop.releaseCast();
        GameLoop.setSpriteReference(GameLoop.jumperSprites[GameLoop.character], ready);
        GameLoop.setSpriteReferences(spriteIds, ready);

        if (ready)
            Sprite.loadPendingImages();
    }

}
