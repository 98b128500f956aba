/*
 * Runs one timed round-based level on a three-by-three grid in which every cell holds a level from
 * 0 to maxLevel, and the level is won when all levels reach zero. Each round, pickTargets lights
 * one or two cells, each naming the key to press, and spawnExtra may add decoy cells that must not
 * be pressed. pressKey records pressed cells and a timing rating. Once the window ends, updatePlay
 * grades the round, lowers hit cells and raises missed ones, then starts the next round. drawField
 * and drawStatus render that shared state, and finishLevel and updateEndCheck either load the next
 * level or stop play.
 */
package game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LevelScreen extends GameScene{
    
  
    /**
     * Fill colours for a pressed target, indexed by the rating 0 to 3 that rateHit returns.
     */
    private static final int[] COLORS={0xdeff83,0xfffe8d,0xffd58d,0xff8d8d};
  
    /**
     * Pick weight per cell level, so a cell at level 5 is 30 times as likely to be chosen as a
     * cleared cell; levels above 5 would index past the end.
     */
    private static final int[] WEIGHTS={1,5,8,12,20,30};

    
    private Sprite backgroundSprite;
    private Sprite fieldSprite;
    /**
     * One light effect per cell, played when a decoy is pressed; each starts finished and hidden,
     * so it draws nothing until it is triggered.
     */
    private Sprite[] cellSprites=new Sprite[9];
    private Sprite blockSprite;
	private Sprite titleSprite;
	private int centerX;
	private int centerY;
    private Sprite clockSprite;
    private int clockX;
    private int clockY;

  

    /**
     * Phase values dispatched by countUpdate: a start delay, then play, then an end check that
     * keeps animating while the result dialog waits.
     */
    private static final int   STATE_STARTDELAY=1;
    private static final int  STATE_PLAY=2;
    private static final int   STATE_ENDCHECK=3;

  
    private int startTick;
    private int elapsed;
    /**
     * Set per level from frameTimer, except in mode 4, where initLevel sets it once to twice the
     * first item's timer, so that budget spans every level of the run.
     */
    private int timeLimit;
    /**
     * Sum of all nine cell levels, kept in step by adjustCell; it starts at 9*maxLevel, and the
     * level is won when it reaches zero.
     */
    private int remainingWork;
    private int totalWork;
    private int lastSeconds=-1;
    private int lastScore=-1;
    private int lastPercent=-1;
    private int bonusPoints;
    private int bonusTimer;
  


    /**
     * Length in ms of each round's input window; it also places the fade-out of the target
     * animation in drawField.
     */
    private int hitWindow;
    private int doubleChance;
    private int stageTimeMs;
    /**
     * Extra ms added to elapsed the first time a decoy is pressed during a round.
     */
    private int penaltyCost;
    private int spawnChance;
    private int spawnMax;
    private int maxLevel;
    private int specialChance;
    /**
     * Percent chance, after a round with a miss, that the scoreFx sequence slides in and throws
     * pointers that raise cell levels.
     */
    private int successChance;
    private int bonusLimit;
    /**
     * Ms taken off elapsed for each perfect round in mode 4, also shown as a "+seconds" bonus.
     */
    private int penaltyMs;
    /**
     * Rating boundaries used by rateHit; only entries 1 to 3 are read.
     */
    private short[] thresholds;

  
    /**
     * Pairs of x,y offsets from the grid centre, with cell i at indices 2*i and 2*i+1.
     */
    private short[] cellOffsets;
    private int lensCount;


    private int playStartTick;
    /**
     * Wall-clock ms when the current round's targets appeared; pressKey measures reaction time
     * from it.
     */
    private int hitTimestamp;
    /**
     * Fixed-point factor with 256 meaning 1.0; double-target rounds use 200, which shrinks the
     * measured delay and so makes better ratings easier to reach.
     */
    private int powerScale;
    /**
     * Previous primary target, kept so that two rounds in a row never light the same primary cell.
     */
    private int lastCell;
    /**
     * Per cell, the key index the player must press for it, or -1 when idle. In Java, 1<<-1 shifts
     * by 31, so an idle cell tests bit 31 of the masks, which key input never sets.
     */
    private static  int[] cellTargets=new int[9];
    /**
     * Per-cell bit flags: 8 marks a target, 4 a decoy, 16 a decoy already penalised this round, 1
     * a cell just lowered and 2 a cell just raised, used by drawField for their effects.
     */
    private static int[] cellFlags=new int[9];
    private static int[] cellLevels=new int[9];
    /**
     * Rating 0 to 3 of the last number-key press for each key index; it is written only by
     * pressKey.
     */
    private static byte[] cellPower=new byte[9];
    /**
     * Cells pressed since the last update; updatePlay ORs it into hitMask, which gathers every
     * press for the whole round.
     */
    private int pressedMask;
    private int hitMask;
  
    /**
     * Window length for the current round; drawField sets it to 0 once every target key has been
     * pressed, which ends the window early.
     */
    private int flashDuration;
    private static short maxStreak;
    /**
     * Count of consecutive perfect rounds, starting at -1 so that the first perfect gives 0 and
     * the streak message appears from the second in a row.
     */
    private static short streak;
    /**
     * Counts decoy presses and presses on cells with no role; any nonzero value keeps the rank at
     * 3 in updateResultScreen.
     */
    private static  int totalMisses;
    private int hudY;
    private int pointerWidth;
  
    private Sprite scoreFx;
    /**
     * scoreFx sequence state: 0 idle, 1 sliding in, 3 throwing pointers, 2 sliding out.
     */
    private int animState;
    private int animPos;
	private int animPosY;
    private int animMin;
	private int animMax;
    private int animStartPos;
    private int animStep;
  
    private Sprite pointerSprite;
    /**
     * Progress of a pointer throw in 1/256 units; 256 means the throw has landed or no throw is in
     * progress.
     */
    private int zoomScale;
    private int zoomX;
    private int zoomY;
    private int aimX;
    private int aimY;
    private int aimCell;
  
    private int targetX;
    private int targetY;
    /**
     * Number of pointers thrown in the current scoreFx visit, limited by bonusLimit.
     */
    private int aimCount;

    

    /**
     * Places the banner, scroll and HUD lines from the screen height before starting the first
     * level, because loadLevel may raise scrollBaseY and hudY from these values.
     */
    public void reset(){
    	bannerBaseY=MainCanvas.screenHeight-GMIDlet.images[2].getHeight()-2-lineHeight;
		  screenTop=MainCanvas.screenHeight;
		  scrollBaseY=MainCanvas.screenHeight-4-Font.getLineHeight(7);
		  hudY=scrollBaseY-6-Font.getLineHeight(11);
	      dialogState=1;
          super.reset();
          initLevel();
         
    }
    
    /**
     * Frees the grid image that loadLevel loaded into slot 7 plus the grid type.
     */
    public void onPause(){
    	Sprite.unload(7+frameFlags[itemIndex]);
    }
     
    public void onUpdate(){
    	drawField();
    }
    
    /**
     * Runs the handler for the current phase before the base class update.
     */
    public void countUpdate(){
        switch(phase) {
        case STATE_PLAY:
            updatePlay();
            break;
        case STATE_STARTDELAY:
            updateStartDelay();
            break;
        case STATE_ENDCHECK:
            updateEndCheck();
            break;
       
    	}
        super.countUpdate();
    }
    
    public final void resume(){
    	super.resume();
    	SoundPlayer.playSound(1);
    }
  
    /**
     * Only reacts during play. Keys 1 to 9 map to cells 0 to 8 in keypad order, with 0 top-left
     * and 8 bottom-right, and directional actions map to the edge cells.
     */
    public void pressKey(int keyCode){
    	super.pressKey(keyCode);
    	int index;
    	if (phase==STATE_PLAY) {
        if(keyCode>=Canvas.KEY_NUM1&&keyCode<=Canvas.KEY_NUM9) {
            index=keyCode-Canvas.KEY_NUM1;
            pressedMask|=1<<index;
          
            // Both timestamps are truncated to int; two's-complement subtraction still gives the
            // right difference. For example, 500 ms after the targets appeared with powerScale
            // 200, power is 200*500>>>8 = 390.
            int now=(int)System.currentTimeMillis();
            int dt=now-hitTimestamp;
            int power=(powerScale*dt)>>>8;
            cellPower[index]=(byte)rateHit(power);
        }

   
        // Directional actions set only mask bits and leave cellPower untouched. Each action marks
        // its edge cell, and a second held direction flag adds the corner between them, so left
        // with flag bit 4 also marks top-left (0).
        switch(GameLoop.mappedActionIndex){
        case 1:
            pressedMask|=1<<4;    // 正中央键
            break;
        case 2:
            {
            pressedMask|=1<<3;    
            if ((GameLoop.pressedKeyFlags&(1<<4))!=0) {
                pressedMask|=1<<0;
            }
            if ((GameLoop.pressedKeyFlags&(1<<5))!=0) {
                pressedMask|=1<<6;
            }
            break;
            }
        case 3:
            {
            pressedMask|=1<<5;    
            if ((GameLoop.pressedKeyFlags&(1<<4))!=0) {
                pressedMask|=1<<2;
            }
            if ((GameLoop.pressedKeyFlags&(1<<5))!=0) {
                pressedMask|=1<<8;
            }
         
            break;
            }
        case 4:
            {
            pressedMask|=1<<1;    
            if ((GameLoop.pressedKeyFlags&(1<<2))!=0) {
                pressedMask|=1<<0;  // 左上
            }
            if ((GameLoop.pressedKeyFlags&(1<<3))!=0) {
                pressedMask|=1<<2;  
            }
        
            break;
            }
        case 5:
            {
            pressedMask|=1<<7;       // 正中下键
            if ((GameLoop.pressedKeyFlags&(1<<2))!=0) {
                pressedMask|=1<<6;  // 左下
            }
            if ((GameLoop.pressedKeyFlags&(1<<3))!=0) {
                pressedMask|=1<<8;  // 右下
            }
         
            break;
            }
        }
    	}


  
    }
 
    
  
    /**
     * 开始界面,指 启动第一局
     */
    private void initLevel(){
    	 // Resets the per-run state: timers, rank, miss count, streak maximum and the six result
    	 // counters. It builds the light sprites and the scoreFx layout, then calls loadLevel for
    	 // the current item.
    	 showItemInfo(0);
        phase=STATE_STARTDELAY;
        elapsed=0;
        startTick=GameLoop.totalTimeMs;

        clockSprite=getPanel(2);
        clockSprite.setFrame(0,0);
        clockX=MainCanvas.screenWidth-clockSprite.getWidth();
        // A negative top offset is undone, so the clock's top edge sits at y=0 in the top-right
        // corner.
        clockY=0-clockSprite.getTop();
     
        titleSprite=getPanel(3);
        backgroundSprite=getPanel(6);
        blockSprite=getPanel(4);
      
        Sprite rawLight=getPanel(10);
        for(int i=0;i<9;++i) {
            Sprite light=new Sprite(rawLight);
        
            light.finished=true;
            light.hidden=true;
            light.looping=true;
            cellSprites[i]=light;
        }

        animStep=8;
        scoreFx=getPanel(33);
        pointerSprite=getPanel(13);
        pointerWidth=pointerSprite.getLeft();

    
        int w=scoreFx.getWidth();
        int h=scoreFx.getHeight();
        // scoreFx starts a full width beyond the left edge, so it slides in from off screen;
        // animMin is the point where the slide-out counts as finished.
        animStartPos=-w;
        animMin=animStartPos;
      
        animMax=1*h;

        maxStreak=0;
        rank=2;
        totalMisses=0;
        for(int i=0;i<6;i++) {
            resultValues[i]=0;
        }
   
        if(UpgradeScreen.gameMode==4) {
          
            timeLimit=2*frameTimer[0]*1000;
        }
        loadLevel();
    }
    
    /**
     * 游戏主循环的初始化
     */
    private void loadLevel(){
        // Reads the current item's tuning from the base class tables, loads its grid image and
        // resets all cells to maxLevel. It leaves elapsed and startTick alone, so a continued run
        // keeps its clock.
        loadBackground(frameIds[itemIndex]);
    
        thresholds=frameParts[itemIndex];
        hitWindow=frameDuration[itemIndex];
        doubleChance=frameAnchorY[itemIndex];
        stageTimeMs=frameOffsetY[itemIndex]*1000;
        penaltyCost=frameOffsetW[itemIndex]*1000;
        spawnChance=frameOffsetZ[itemIndex];
        spawnMax=frameAnchorX[itemIndex];
        maxLevel=frameOffsetX[itemIndex];
        specialChance=frameMode[itemIndex];
        successChance=frameSpeed[itemIndex];
        bonusLimit=frameAlpha[itemIndex];
        penaltyMs=frameScale[itemIndex]*1000;
        if(UpgradeScreen.gameMode!=4) {
            timeLimit=frameTimer[itemIndex]*1000;
            if (UpgradeScreen.gameMode==1) {
                timeLimit=1073741823;
            }
        }
        byte gridType=frameFlags[itemIndex];
        int imageSlot=7+gridType;
      
        Sprite.load(imageSlot);
        Sprite.loadImages();
        fieldSprite=getPanel(imageSlot);
     
        cellOffsets=tileCoords[gridType];
    
        centerX=MainCanvas.screenWidth/2;
        centerY=158;


        // Pulls the scroll line up to 100 px below the grid centre when that is higher, and moves
        // the streak HUD line with it.
        int fieldBottom=centerY+100;
        if (fieldBottom < scrollBaseY) {
            scrollBaseY=fieldBottom;
            hudY=scrollBaseY-6-Font.getLineHeight(11);
        }


        pressedMask=0;
        hitMask=0;
        playStartTick=GameLoop.totalTimeMs;

  
        for(int i=0;i<cellLevels.length;++i) {
            cellTargets[i]=-1;
            cellFlags[i]=0;
            cellLevels[i]=maxLevel;
        }
        // With maxLevel 3, both totals are 27; drawStatus divides by totalWork, so maxLevel must
        // be positive.
        remainingWork=9*maxLevel;
        totalWork=9*maxLevel;
        streak=-1;
        bannerActive=false;
      
        clockSprite.setAnimation(0,false);
    	animState=0;
    	zoomScale=256;
    	if(UpgradeScreen.gameMode==1) {
    		shownFlags=0;
    	}
    }
    
    /**
     * 等过渡结束
     */
    private void updateStartDelay(){
    	// startTick is set again when the delay ends, so spawnExtra's stageTimeMs is measured from
    	// the start of play.
    	if(canExit(startTick)){
    	startTick=GameLoop.totalTimeMs;
    	beginPlay();
    	}
    }

   
    /**
     * Clears any directional action left from the delay before input counts.
     */
    private void beginPlay(){
        GameLoop.mappedActionIndex=0;
        phase=STATE_PLAY;
    }
    
    /**
     * 一局游戏的循环
     */
    private void updatePlay(){
        // Checks win then timeout first. While the window is open, it only charges decoy presses.
        // Once the window closes, it grades and clears the round and starts the next one. It then
        // advances the scoreFx and pointer animations, which also run during the end check.
        boolean isPlayState=(phase==STATE_PLAY);
        int i;
     
        if (isPlayState) {
            elapsed+=GameLoop.stepTimeMs;
        }
        
        if (isPlayState&&remainingWork<=0) {
            finishLevel(STATE_ENDCHECK,1,MainCanvas.texts[34]);
            return;
        }

  

        if (isPlayState&&elapsed>timeLimit&&UpgradeScreen.gameMode!=1) {
            finishLevel(STATE_ENDCHECK,2,MainCanvas.texts[35]);  
            return;
        }
        
    

        // Presses accumulate over the whole window, so each key counts once per round however
        // often it is pressed.
        hitMask|=pressedMask;


    
        int inputWindowElapsed=GameLoop.totalTimeMs-playStartTick;
        if (inputWindowElapsed<flashDuration) {
			// 指示灯显示阶段
            for(i=0;i<9;++i) {
                int dir=cellTargets[i];
                int flag=cellFlags[i];
                boolean isPressed=(hitMask&(1<<dir))!=0;
               
                // Flag 16 limits the time penalty to once per decoy per round.
                if (isPressed&&(flag&4)!=0&&(flag&16)==0) {
                    elapsed+=penaltyCost;
                    Sprite light=cellSprites[i];
                    light.setAnimation(0,true);
                    cellFlags[i]|=16;
                }
            }
        } else if (isPlayState) {
            // 一次点击的判断
            int bestPriority=-1;
          
            boolean playOutKeySound=false;
          
            int bestCell=0;

            int mustHitMask=0;
            int badHitCount=0;
            int correctHitCount=0;
            
            for(i=0;i<9;++i) {
                int targetIdx=cellTargets[i];
                int flag=cellFlags[i];
                // Decoys add their own index too, so pressing them is handled by the decoy branch
                // and not counted again as a stray press below.
                mustHitMask|=1<<targetIdx;
                boolean wasHit=(hitMask&(1<<targetIdx))!=0;
           
                // Cells are cleared here; the 1 and 2 flags set next survive into the following
                // round, so drawField can play the lower and raise effects.
                cellTargets[i]=-1;
                cellFlags[i]=0;
                if((flag&8)!=0) {
                	// 指示灯亮着
                    if(wasHit) {
                        correctHitCount++;
                     
                        adjustCell(i,-1);
                        cellFlags[i]|=1;
                        int power=cellPower[targetIdx];
                        // Keeps the worst rating among hit targets; a missed target or pressed
                        // decoy forces 4, which outranks any rating, so one error makes the whole
                        // round a miss.
                        if (power>bestPriority) {
                            bestCell=i;
                            bestPriority=power;
                        }
                    } else {
                        playOutKeySound=true;
                        adjustCell(i,1);
                        cellFlags[i]|=2;
                        bestPriority=Math.max(bestPriority,4);
                    }
                }

              
                if((flag&4)!=0) {
                    if (wasHit) {
                        playOutKeySound=true;
                        ++totalMisses;
                        bestPriority=Math.max(bestPriority,4);
                    }
                }
            }
            
           
            // Counts the round's grade once in resultValues. Only grades 0 to 2 pop a score effect
            // at the cell with the worst hit rating.
            if (bestPriority>-1) {
                startBanner(bestPriority,1000);
                ++resultValues[bestPriority];
                int effectX=this.centerX+cellOffsets[2*bestCell+0];
                int effectY=this.centerY+cellOffsets[2*bestCell+1];
                int score=0;
                switch(bestPriority) {
                case 0: // Perfect
                    score=20;
                    break;
                case 1: // Good
                    score=10;
                    break;
                case 2: // Normal
                    score=5;
                    break;
                }
							// 弹射分数动画
                if(score>0) {
                    spawnEffect(effectX,effectY,score);
                }
            }

        
            // Keys pressed that no cell used, such as key 5 when only cell 0 wanted key 0.
            int wrongPressMask=hitMask&~mustHitMask;
            if (wrongPressMask!=0) {
                playOutKeySound=true;
                ++totalMisses;
                ++resultValues[4];
            }
            
        
            if(correctHitCount>0) {
                queueIndexed(22,23);
            }
            
        
            if(playOutKeySound) {
                queueIndexed(22,24);
            }
            
         
            // Any grade other than perfect ends the streak after saving its maximum; a round with
            // no targets and no presses leaves it as it is.
            if (bestPriority>=1) {
                maxStreak=(short)Math.max(maxStreak,streak);
                streak=-1;
            } else if (bestPriority>-1&&bestPriority<1) {
                ++streak;
                maxStreak=(short)Math.max(maxStreak,streak);
                if(streak>0){
                queueOnce(UpgradeScreen.strings[42],1073741824);
                }
            }
            
          
            if(UpgradeScreen.gameMode==4&&bestPriority==0) {
                elapsed=Math.max(0,elapsed-penaltyMs);
                setBonus(penaltyMs);
            }
            

            pressedMask=0;
            hitMask=0;
            
        
            // No new round starts once the work is done, so the win check at the top of the next
            // update ends the level.
            if(remainingWork>0) {
                playStartTick=GameLoop.totalTimeMs;
                hitTimestamp=(int)System.currentTimeMillis();
                flashDuration=hitWindow;
                int chosenMask=pickTargets();
                spawnExtra(chosenMask);
            }
            
           
            int roll=MathUtil.randomInt(0,99);
            if (playOutKeySound&&animState==0&&roll<successChance) {
                animState=1;  // fx 进入状态
                animPos=animStartPos;
                animPosY=MainCanvas.screenHeight;
                scoreFx.playMode=3;
                scoreFx.setAnimation(1,false);
            }
        }
        
        // animState==0 的分支不处理
        switch(animState) {
        // Slides right by animStep pixels per update until animMax, then switches to the throwing
        // animation.
        case 1: // fx 滑入
            animPos=Math.min(animPos+animStep,animMax);
            if (animPos==animMax) {
                animState=3;
                scoreFx.playMode=3;
                scoreFx.setAnimation(2,false);
            }
            aimCount=0;
            break;
        case 2: // fx 结束
		animPos-=animStep;
		if(animPos<animMin) {
		animState=0;
		}
		break;
        case 3:     // 瞄准循环
            int curFrame=scoreFx.animFrame;
            // At frame 6 of the throw animation, a weighted cell is picked and a pointer flight
            // starts from the hand position on scoreFx toward that cell.
            if(curFrame==6) {
                aimCell=pickWeightedIndex();
           
                zoomScale=0;
    
                aimX=animPos+scoreFx.getLeft()-pointerWidth;
                aimY=animPosY+scoreFx.getTop();
    
                {
                    targetX=centerX+cellOffsets[2*aimCell+0];
                    targetY=centerY+cellOffsets[2*aimCell+1];
                }
                pointerSprite.setAnimation(0,false);
                aimCount++;
            }
            if (scoreFx.finished) {
               
                // Repeats the throw until bonusLimit pointers have gone, or play has ended, then
                // slides out.
                if (isPlayState&&aimCount<bonusLimit) {
                    scoreFx.setAnimation(2,false);
                } else {
                    animState=2;  // 收起
                    scoreFx.playMode=1;
                    scoreFx.setAnimation(3,false);
                }
            }
            break;
        }
        
      
        if(zoomScale!=256) {
            // Steps of 32 bring a throw from 0 to 256 in 8 updates. On landing during play, the
            // target cell gains a level, adding to the remaining work.
            zoomScale=Math.min(256,zoomScale+0x20);
            zoomX=MainCanvas.lerp(aimX,targetX,zoomScale);
            zoomY=MainCanvas.lerp(aimY,targetY,zoomScale);

            if (isPlayState&&zoomScale==256) {
                pointerSprite.setAnimation(2,false);
                adjustCell(aimCell,1);
            }
        }
    }

    /**
     * Clamps to 0 through maxLevel and changes remainingWork by the amount actually applied, so
     * lowering a cell already at 0 changes nothing.
     */
    private void adjustCell(int cellIndex,int delta){
        int oldLevel=cellLevels[cellIndex];
        int newLevel=MathUtil.clamp(oldLevel+delta,0,maxLevel);
        cellLevels[cellIndex]=newLevel;
        remainingWork+=(newLevel-oldLevel);
    }

    /**
     * Lights one primary cell whose key is usually itself, but with specialChance percent odds is
     * any key from 0 to 8. With doubleChance percent odds it adds a second, self-keyed cell. It
     * returns the mask of cells and keys in use, which spawnExtra must avoid.
     */
    private int pickTargets(){
        int primary;
       				// 随机选中一个空
        do{
        primary=pickWeightedIndex();
        }while(primary==lastCell);
        lastCell=primary;
      
        powerScale=256;
        int secondary=primary;
   
        int secondaryRoll=MathUtil.randomInt(0,99);
        if (secondaryRoll<specialChance) {
            secondary=MathUtil.randomInt(0,8);
        }
        
        
        // 分配数值
        cellTargets[primary]=secondary;
        cellFlags[primary]|=8;
        int chosenMask=(1<<primary)|(1<<secondary);
        
     
        int doubleRoll=MathUtil.randomInt(0,99);
        if (doubleRoll<doubleChance) {
            int newTarget;
            // Retries until the pick misses both the primary cell and its key; at most two of nine
            // bits are taken, so the loop ends.
            do newTarget=MathUtil.randomInt(0,8); while ((1<<newTarget&chosenMask)!=0);
            
          
            cellTargets[newTarget]=newTarget;
            cellFlags[newTarget]|=8;
            chosenMask|=(1<<newTarget);
 
            powerScale=200;
        }
        
       
        queueIndexed(22,22);
        return chosenMask;
    }
    
   
    /**
     * After stageTimeMs of play, with spawnChance percent odds, marks between 1 and spawnMax
     * weighted picks as decoys outside the excluded mask. A cell picked twice still uses up a
     * count, so fewer distinct decoys can appear.
     */
    private void spawnExtra(int excludedMask){
        int elapsedTime=GameLoop.totalTimeMs-startTick;
        if(elapsedTime<stageTimeMs) {
            return;
        }
        int roll=MathUtil.randomInt(0,99);
        if(roll>=spawnChance) {
            return;
        }
        int remain=MathUtil.randomInt(1,spawnMax);
        while(remain>0){
            int idx=pickWeightedIndex();
          
            if((1<<idx&excludedMask)!=0) {
                continue;
            }
            cellTargets[idx]=idx;
            cellFlags[idx]|=4;
            --remain;
        }
    }

  
    /**
     * Draws a cell with odds proportional to WEIGHTS of its level. For example, with cell 4 at
     * level 5 and the rest at 0, the total is 38: rolls below 4 give cells 0 to 3, rolls from 4 to
     * 33 give cell 4, and anything past cell 7's range falls to cell 8.
     */
    private int pickWeightedIndex(){
        int i;
        int totalWeight=0;
        for(i=0;i<9;++i) {
            int lvl=cellLevels[i];
            totalWeight+=WEIGHTS[lvl];
        }
        int roll=MathUtil.randomInt(0,totalWeight);
        int cumulative=0;
        for(i=0;i<8;++i) {
            int lvl=cellLevels[i];
            cumulative+=WEIGHTS[lvl];
            if (roll<cumulative) {
                return i;
            }
        }
        return 8;
    }
    
  
    /**
     * Fills the result screen and frees the grid image. In mode 4 a win moves to the next item
     * cyclically and drops the message. An active scoreFx is sent out and the panel hidden, and
     * updateEndCheck shows the panel again once it is gone.
     */
    public void finishLevel(int phase,int result,String message){
    	resetScroll();
    	updateResultScreen(result);
        Sprite.unload(7+frameFlags[itemIndex]);
        if ((UpgradeScreen.gameMode==4||UpgradeScreen.gameMode==1)&&result==1&&UpgradeScreen.gameMode==4) {
            itemIndex=(itemIndex+1)%frameIds.length;
            message=null;
        }
    
        if(animState!=0) {
            animState=2;
            scoreFx.playMode=1;
            scoreFx.setAnimation(3,false);
            GameScene.panel.visible=false;
        }
        super.showDialog(phase,result,message);
    }
    
    /**
     * Example: 3 perfect, 2 good and a best streak of 2 give 60+20+20 = 100.
     */
    private static void computeScore(){
        levelScore=resultValues[0]*20+resultValues[1]*10+resultValues[2]*5+maxStreak*10;
    }
    
  
    /**
     * Rank 3 unless the level was won with no stray, decoy or missed rounds; from there, each
     * better grade class that is absent lowers the rank by one, down to 0 for all perfect rounds.
     */
    private static void updateResultScreen(int result){
        computeScore();
        int perfect=resultValues[0];
        int good=resultValues[1];
        int normal=resultValues[2];
        int bad=resultValues[3];
        int wrong=resultValues[4];
    
        resultCount=6;
        resultLabels[0]=UpgradeScreen.strings[8];
        resultValues[0]=perfect;
        resultLabels[1]=UpgradeScreen.strings[9];
        resultValues[1]=good;
        resultLabels[2]=UpgradeScreen.strings[10];
        resultValues[2]=normal;
        resultLabels[3]=UpgradeScreen.strings[11];
        resultValues[3]=bad;
        resultLabels[4]=UpgradeScreen.strings[12];
        resultValues[4]=wrong;
        resultLabels[5]=UpgradeScreen.strings[14];
        resultValues[5]=maxStreak;
        rank=3;
    
        if (result==1&&wrong==0&&totalMisses==0) {
            rank=2;
            if (bad==0&&normal==0) {
                rank=1;
                if (good==0) {
                    rank=0;
                }
            }
        }
    }

    /**
     * Keeps animating, then waits for scoreFx to leave and for the dialog delay. A win in mode 1
     * or 4 outside demo mode goes straight into the next level with no start delay; otherwise play
     * stops.
     */
    private void updateEndCheck(){
        updatePlay();
        if(animState!=0) {
            return;
        }
        GameScene.panel.visible=true;
        if(!canExit(phaseStart)) {
            return;
        }
        boolean isLevelEnd=(UpgradeScreen.gameMode==4||UpgradeScreen.gameMode==1)&&result==1;
        boolean shouldContinue=(!MainCanvas.demoMode)&&isLevelEnd;
        if(shouldContinue){
            loadLevel();
            beginPlay();
        }else{
            setStopRequested(result);
            updateResultScreen(result);
        }
    }

    
   
    /**
     * Draws the grid, cell levels, targets, decoys and effects. Timing is taken from
     * playStartTick, and its early end of the window affects updatePlay, so input resolves sooner
     * only while this method runs.
     */
    private void drawField(){
    	
        drawBackgroundLayers();
        drawTitle();
		Graphics g=GMIDlet.graphics;
        g.setClip(0,0,MainCanvas.screenWidth,MainCanvas.screenHeight);
        fieldSprite.setFrame(0,0);
        fieldSprite.draw(centerX,centerY);
		
        int i;
		for(i=0;i<9;++i) {
            int lvl=cellLevels[i];
            if(lvl>0) {
                // Each cell has five overlay frames, one per level from 1 to 5, at frame
                // i*5+level-1.
                fieldSprite.setFrame(1,i*5+(lvl-1));
                fieldSprite.draw(centerX,centerY);
            }
        }
   
        int elapsed=GameLoop.totalTimeMs-playStartTick;
        int fadeStart=hitWindow-150;
        int altMask=0;
        for(i=0;i<9;++i) {
        
            int posX=centerX+cellOffsets[2*i+0];
            int posY=centerY+cellOffsets[2*i+1];
            int targetIdx=cellTargets[i];
            int flag=cellFlags[i];
        
            int level=cellLevels[i];
            boolean isTarget=(flag&8)!=0;
            boolean wrongHit=(flag&4)!=0;
            boolean playerPressed=(hitMask&(1<<targetIdx))!=0;
        
            if(isTarget) {
                altMask|=1<<targetIdx;
                int animFrame;
                // Target and decoy animation: frames 0 to 2 over the first 150 ms, hold frame 2,
                // then frames 3 to 5 from 150 ms before the window ends. With hitWindow 1000,
                // frame 4 shows at 900 ms and frame 6 hides it at 1000 ms.
                if (elapsed<150) {
                    animFrame=elapsed/50;
                } else if (elapsed>fadeStart) {
                    animFrame=3+((elapsed-fadeStart)/50);
                } else {
                    animFrame=2;
                }
                if(animFrame<6) {
                    int spriteFrame=targetIdx;
                    if (playerPressed) {
                        spriteFrame+=18;
                  
                        int powerLv=cellPower[targetIdx];
               
                        // A pressed target is drawn with direction -1, filled with its rating
                        // colour, and drawn again with direction 1 over the fill.
                        blockSprite.setFrame(spriteFrame,0);
                  
                        g.setClip(0,0,MainCanvas.screenWidth,MainCanvas.screenHeight);
                        g.setColor(COLORS[powerLv]);
                        blockSprite.direction=-1; 
                  
                        blockSprite.draw(posX,posY);
                  
                        int ox=posX+blockSprite.getLeft();
                        int oy=posY+blockSprite.getTop();
                        g.fillRect(ox,oy,(posX+blockSprite.getWidth())-ox,(posY+blockSprite.getHeight())-oy);
                 
                        blockSprite.direction=1;
                        blockSprite.draw(posX,posY);
                    } else {
                        blockSprite.setFrame(spriteFrame,animFrame);
                        blockSprite.draw(posX,posY);
                    }
                }
            }
            
     
            if (!playerPressed&&wrongHit) {
                int animFrame;
                if (elapsed<150) {
                    animFrame=elapsed/50;
                } else if (elapsed>fadeStart) {
                    animFrame=3+((elapsed-fadeStart)/50);
                } else {
                    animFrame=2;
                }
                if (animFrame<6) {
                    blockSprite.setFrame(targetIdx+9,animFrame);
                    blockSprite.draw(posX,posY);
                }
            }
      
            Sprite light=cellSprites[i];
            if(!light.finished) {
                light.update();
                light.draw(posX,posY);
            }

      
            // Non-short-circuit & gives the same result as && here, since both sides are plain
            // booleans.
            boolean hasUpgrade=(level>0)&((flag&1)!=0);
            if (hasUpgrade) {
                lensCount=backgroundSprite.getFrameCount(0);
                int step=elapsed/50;
                if (step<lensCount) {
                    backgroundSprite.setFrame(0,step);
                    backgroundSprite.draw(posX,posY);
                }
            }
       
            boolean canDowngrade=(level<maxLevel)&((flag&2)!=0);
            if (canDowngrade) {
                lensCount=backgroundSprite.getFrameCount(1);
                int step=elapsed/50;
                if (step<lensCount) {
                    backgroundSprite.setFrame(1,step);
                    backgroundSprite.draw(posX,posY);
                }
            }
        }
       
        if ((altMask!=0)&&(altMask&hitMask)==altMask) {
            flashDuration=0;
        }
        
       
        // The streak count is shown only while the banner is up and from the second perfect in a
        // row, centred with room for two digits.
        if(phase==STATE_PLAY&&bannerActive&&streak>0) {
            int digitWidth=Font.getCharWidth(11,'0');
            int labelWidth=Font.getStringWidth(11,UpgradeScreen.strings[13]);
            int startX=(MainCanvas.screenWidth-labelWidth-2*digitWidth)/2;
            Font.drawString(11,UpgradeScreen.strings[13],startX,hudY,0);
            Font.drawInt(11,streak,startX+labelWidth+digitWidth,hudY,0);
        }
       
        g.setClip(0,0,MainCanvas.screenWidth,MainCanvas.screenHeight);
        drawEffects();
        
      
        if (animState!=0) {
            g.setClip(0,0,MainCanvas.screenWidth,MainCanvas.screenHeight);
            scoreFx.update();
            scoreFx.draw(animPos,animPosY);
            
            boolean drawHand=(zoomScale<256)|(pointerSprite.animation==2&&!pointerSprite.finished);
            if (drawHand) {
                pointerSprite.update();
                pointerSprite.draw(zoomX,zoomY);
            }
        }
    }
    
  
    /**
     * Draws the HUD only when state is 0: the countdown unless in mode 1, the percent cleared, the
     * score and any time bonus.
     */
    public void drawStatus(){
        if(state!=0) {
            return;
        }
    
        int w=MainCanvas.screenWidth;
        int h=MainCanvas.screenHeight;
    
        int clipY=0;

        Graphics g=GMIDlet.graphics;
        g.setClip(0,0,w,h);
        
        Image imgFont=GMIDlet.images[8];
        int baseY=clipY+titleHeight-digitHeight-4;
        int seconds;
        
        if(UpgradeScreen.gameMode!=1) {
            // One minute digit, mod 10: for example, 125 seconds show as 2:05.
            seconds=Math.max(0,(timeLimit-elapsed)/1000);
            boolean lowTime=false;
            if (phase==STATE_PLAY) {
           
                lowTime=(seconds<10);

                if (lowTime) {
                    if(clockSprite.animation!=1) {
                        clockSprite.setAnimation(1,false);
                    }
                } else if(clockSprite.animation!=0) {
                    clockSprite.setAnimation(0,false);
                }
                clockSprite.update();
            }
         
            drawPanel(0);
            lastSeconds=seconds;
            int mm=(seconds/60)%10;
            charBuffer[0]=(char)('0'+mm);
            charBuffer[1]=':';
            int ss=seconds%60;
			charBuffer[2]=(char)('0'+ss/10);
			charBuffer[3]=(char)('0'+ss%10);
            int textX=clockX-4;
            drawText(imgFont,"0123456789/%:+",charBuffer,4,textX,baseY,Graphics.RIGHT);
        }
        g.setClip(0,0,w,h);
     
        clockSprite.draw(clockX,clockY);
     
        // Integer division rounds the remaining share down, so the percent shown rounds up: 9 of
        // 27 left gives 100-33 = 67%.
        int percentDone=100-(100*remainingWork/totalWork);
        lastPercent=percentDone;
        imgFont=GMIDlet.images[7];
        int len=MathUtil.formatInt(percentDone,10,charBuffer,0);
        charBuffer[len++]='%';
        int centerX=(w/2)+digitWidth;
        drawText(imgFont,"0123456789/%:+",charBuffer,len,centerX,baseY,Graphics.RIGHT);
    
        computeScore();
        lastScore=levelScore;
        imgFont=GMIDlet.images[6];
        len=MathUtil.formatInt(levelScore,10,charBuffer,0);
        drawText(imgFont,"0123456789/%:+",charBuffer,len,2,baseY,Graphics.LEFT);

				// Shows "+seconds" for the next 10 HUD draws after a mode 4 perfect round.
				if(bonusTimer>0) {
        bonusTimer--;
			imgFont=GMIDlet.images[6];
            int bonusX=w;
            int bonusY=titleHeight;
            int order=0;
            charBuffer[order++]='+';
         
            if (bonusPoints>=10) {
                charBuffer[order++]=(char)('0'+bonusPoints/10);
            }
           
            charBuffer[order++]=(char)('0'+bonusPoints%10);
            drawText(imgFont,"0123456789/%:+",charBuffer,order,bonusX,bonusY,Graphics.RIGHT);
        }

        super.drawStatus();
    }
    
		/**
		 * Converts the refunded ms to whole seconds for the HUD bonus.
		 */
		private void setBonus(int ms){
      bonusPoints=ms/1000;
      bonusTimer=10;
			}
    
  
    /**
     * Draws the title sprite twice: at the left edge above the bottom bar image, and at the right
     * edge at half the screen height.
     */
    private void drawTitle(){
        int leftX=0;
        int yPos=MainCanvas.screenHeight-titleSprite.getHeight()-GMIDlet.getImageHeight(2)-4;
        titleSprite.draw(leftX,yPos);
       
        yPos=MainCanvas.screenHeight/2;
        titleSprite.draw(MainCanvas.screenWidth-titleSprite.getWidth(),yPos);
    }
    
    /**
     * Lower power means a faster press: below thresholds[1] is 0 (perfect), and each later
     * boundary passed adds one, up to 3.
     */
    private int rateHit(int power){
        if (power<thresholds[1]) {
            return 0;
        }
        if (power<thresholds[2]) {
            return 1;
        }
        if (power<thresholds[3]) {
            return 2;
        }
        return 3;
    }

    /**
     * 调试按键
     */
    public void onKey(int keyCode){
        // Debug keys: force a timeout loss, clear every cell so the next update wins, replay all
        // queued cues and the streak message, or add four perfect rounds.
        switch(keyCode) {
        case 1284:
            finishLevel(STATE_ENDCHECK,2,MainCanvas.texts[35]);
            break;
        case 1286:
            for(int i=0;i<cellLevels.length;++i){
                cellLevels[i]=0;
            }
            remainingWork=0;
            break;
        case 2056:
            resetScroll();
            shownFlags=0;
            queueIndexed(22,22);
            queueIndexed(22,23);
            queueIndexed(22,24);
            queueOnce(UpgradeScreen.strings[42],1073741824);
            break;
        case 265:
            resultValues[0]+=4;
            break;
        }
    }
}
