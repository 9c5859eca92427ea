/*
 * Drives the player-controlled actor. Input codes reach processCommand and script entries reach
 * reset, and both become numbered states through setMode, which sets the horizontal step lastMove,
 * the vertical step cooldown and the frame list for that state. On a normal update, advanceFrame
 * first handles end-of-animation transitions and attack checks. updateInteractions then seeds the
 * next position in tick and scratch from posX and posY plus those steps, and adjusts them against
 * walkers, buttons, platforms and hazards; on screen 5, syncPosition moves through tiles and
 * copies tick and scratch back to posX and posY. Health lives in originX against maxHealth: death
 * in state 14 costs a life, and checkRespawn brings the actor back later.
 */
package act_02;

import javax.microedition.lcdui.Graphics;

/**
 * Drives inherited fields such as animSet, bits, frameIndex, lastMove, cooldown, tick, scratch and
 * originX; animSet is the current state number that indexes the frame tables and every state
 * switch below.
 */
public class ActorPlayer extends Actor
{
    /**
     * Counts consecutive identical commands: processCommand bumps it when the same code arrives
     * again and zeroes it on any change, so after n identical calls in a row it holds n - 1.
     */
    byte repeatCount;
    /**
     * Blink window counter. Any nonzero value makes updateBlink count it up to 40 and flash the
     * sprite; doors, bullets, ropes, spikes and spawn zones in updateInteractions only hurt while
     * it is 0.
     */
    byte idleTimer;
    /**
     * Decremented when the state 14 animation ends; checkRespawn only revives while it stays above
     * 0, and every fourth kind-1 switch adds one.
     */
    byte lives;
    /**
     * Cap for originX, which takeDamage and restoreHealth treat as current health. It becomes 10 +
     * 2 * upgradeLevel after a switch upgrade, for example 14 at level 2, and resetStats puts it
     * back to 10.
     */
    short maxHealth;
    short rank;
    /**
     * Energy for the two skills: skill 9 needs it equal to maxStamina and empties it, skill 11
     * needs at least half and spends half. regenStamina adds 4 at a time while it is below
     * maxStamina.
     */
    short stamina;
    short maxStamina;
    short rankThreshold;
    short shieldLimit;
    /**
     * Hits on kind-0 switches; the 50th hit, arriving when it already holds 49, raises
     * upgradeLevel and clears it.
     */
    short hitCounter;
    /**
     * Hits on kind-1 switches; the fourth adds a life and clears it.
     */
    byte comboCounter;
    byte restCounter;
    byte upgradeLevel;
    short burstLimit;
    /**
     * Previous processCommand code, compared with the next one to detect repeats.
     */
    int lastCommand;
    /**
     * Shared by every instance. Bit 0 lets setMode allow a second step of state 4 or 5, and bit 2
     * turns a walk into state 6 when bumping a walker; processCommand sets bits 0 to 2 on every
     * call.
     */
    static int statusFlags;
    /**
     * Set when the attack code arrives fresh during state 8 or 9 with keyDown; when the animation
     * ends advanceFrame chains into the next attack state instead of returning to idle, and clears
     * it.
     */
    boolean pendingSpecial;
    /**
     * Set when reset steps past the last entry of the current script, cleared on every other reset
     * call.
     */
    boolean actionFinished;
    /**
     * Steps of states 4 and 5 since the last setMode(0); updateSpeed also uses it to pick some
     * state 3 step values.
     */
    byte jumpCount;
    /**
     * Walker the actor stands on, found by updateInteractions and cleared once the getBorder(true)
     * box stops touching it; while set, checkCollision does not start a fall.
     */
    Walker grabbedTarget;
    /**
     * Button the actor rests on; set through setTarget and cleared the same way as grabbedTarget.
     */
    Trigger standingButton;
    /**
     * Moving platform the actor rides; latchTo and releaseLatch register and remove this actor as
     * its listener together with setting this reference.
     */
    MovingSprite latchedObject;
    byte trapCount;
    byte pendingBytes[];
    /**
     * Inventory of 30 item ids. addSlotItem and removeSlotItem treat -1 as empty and expect the
     * occupied entries to form a prefix.
     */
    byte slotItems[];
    /**
     * Equipment ids; getDefense reads index 1, where -1 means nothing equipped there.
     */
    byte equipIds[];
    /**
     * Gates skill 11, which clears it when it fires.
     */
    boolean canRelease;

    /**
     * Shared by every instance; processCommand sets it to 1 when code 2 sends state 2 to state 3
     * over tile 5, and it returns to 0 six calls later.
     */
    static int comboTimer;

    byte lockedIndex;
    /**
     * Offsets for the six bullets of skill 9: entries 0 to 5 are added to cameraX, entries 6 to 11
     * are subtracted from posY - 160.
     */
    short offsets[];
    boolean releaseReady;
    /**
     * Guard window: advanceFrame sets guardTimer to 1 when state 8 or 9 ends with keyDown, and
     * each idle frame counts it 2, 3, 4, then back to 0 with guardMax 4.
     */
    int guardTimer;
    int guardMax;
    /**
     * Counts like guardTimer, against dodgeMax, and makes setMode(8) enter state 10 while nonzero.
     */
    int dodgeTimer;
    int dodgeMax;
    boolean wasHit;
    boolean isHeld;
    /**
     * Set when the state 14 animation ends; checkRespawn acts only while it is true.
     */
    boolean respawnPending;
    /**
     * While true the sprite is hidden, advanceFrame is skipped and no skill can start; a kind-1
     * bullet in animSet 2 that does not kill the actor sets it.
     */
    boolean isBusy;
    /**
     * Adjusted by processCommand while command 7 repeats during isBusy, and passed to
     * KeyItem.spawn when isBusy starts.
     */
    int comboMeter;
    byte bonusTextIndex;
    int prevX;
    int prevY;
    /**
     * Code of the last bonus: 0 for an upgrade, 1 for an extra life, 2 for a health refill; also
     * handed to setBonusText.
     */
    byte pendingEvent;
    boolean hasCollided;
    /**
     * Counts update calls between stamina refills.
     */
    int regenTimer;
    boolean resting, controllable, stageFlag;
    // The HUD prints lifeMax in the one-digit slot after the lives count, so 9 is the most it can show.
    int lifeMax = 9;

    /**
     * Starting values: 3 lives, 10 of 10 health, stamina 100 of 100, width 1, and flag 0 set to 1,
     * the value canAct gives it when a target lies at larger x. setMode(0) loads the idle frame
     * list so bits and frameValue are valid before the first update.
     */
    public ActorPlayer()
    {
        repeatCount = 0;
        upgradeLevel = 0;

        pendingSpecial = false;

        equipIds = new byte[5];
        slotItems = new byte[30];

        latchedObject = null;
        trapCount = 0;

        lockedIndex = -1;

        comboMeter = 10;

        canRelease = true;

        respawnPending = false;
        isBusy = false;

        offsets = (new short[] {
            36, 150, 190, 85, 175, 115, 
            67, 147, 0, 20, 40, 70, 
            100, 120, 140, 175
        });
        // With both limits at 4, an opened guard or dodge window lasts four idle frames.
        guardMax = 4;
        dodgeMax = 4;
        releaseReady = true;

        pendingEvent = -1;
        hasCollided = false;
        
        mode = 0;
        setMode((byte)0);
        setFlag((byte)0, (byte)1);
        hitCounter = 0;
        comboCounter = 0;
        restCounter = 0;
        burstLimit = 50;
        rank = 1;
        lives = 3;
        width = 1;
        maxHealth = 10;
        originX = 10;
        maxStamina = 100;
        stamina = 100;
        spriteKind = 0;
        enabled = true;
    }

    /**
     * Per-frame entry point. Nothing runs in gameState 3; in gameState 4 the scripted step is
     * checked after the normal animation and physics. debugStep records how far the frame got, and
     * any exception is printed with it instead of propagating, so a failing frame is skipped.
     */
    void update()
    {
        int debugStep = 0;
        try {
        debugStep = 1;
        if(Sprite.game.gameState != 3) {

        debugStep = 2;
        // Skipping advanceFrame freezes both animation and movement, because advanceFrame also
        // runs updateInteractions and syncPosition.
        if(!isBusy) {
            advanceFrame();
        }

        debugStep = 3;
        updateBlink();

        debugStep = 4;
        regenStamina();

        checkRespawn();

        debugStep = 5;
        if(Sprite.game.gameState == 4) {
            resolveAction();

            update2();
        }

        }
        } catch(Exception ex) {
            System.out.println("ex = " + ex + " debug = " + debugStep);
        }
    }

    /**
     * Only a current script entry with opcode 61 is acted on here; every other opcode falls
     * through.
     */
    private void resolveAction()
    {
        switch(buffer[0])
        {
        case 61: // '='
            // Opcode 61 holds the script until the actor is in state 2 or 0. Then it either moves
            // to the next entry (when hasHolder()) or jumps to script speedX + 1.
            if(animSet != 2 && animSet != 0) {
                break;
            }
            if(hasHolder()) {
                reset();
                break;
            }
            startScript(speedX + 1);
            break;

        default:
            break;
        }
    }

    /**
     * ai_type is set to -1 so the increment at the start of reset selects entry 0. For example
     * startScript(3) leaves speedX at 3 and loads GameLoader.personSprites[3][0]. The byte cast
     * makes indexes above 127 wrap to negative values.
     */
    void startScript(int index)
    {
        ai_type = -1;
        speedX = (short)(byte)index;
        reset();
    }

    void checkRespawn()
    {
        // respawnCounter is bumped only while a respawn is pending and a life remains; the test
        // passes on the 22nd such call, when the old value is 21.
        if(respawnPending && lives > 0 && Sprite.game.respawnCounter++ > 20) {
            // Hands the actor to Sprite.stage.loadSlotInfo, the counterpart of the saveSlotInfo
            // call made at death, then returns it to idle, visible, at full health, with a fresh
            // blink window.
            Sprite.stage.loadSlotInfo(this);

            setMode((byte)0);
            
            drawEnabled = true;

            isBusy = false;

            idleTimer = 1;

            Sprite.game.respawnCounter = 0;

            respawnPending = false;

            originX = maxHealth;
        }
    }

    /**
     * Starting at 1, idleTimer counts 2, 3 and on to 40, showing the sprite on even values and
     * hiding it on odd ones, so it flashes every frame for 39 frames and then stays visible. A
     * busy actor stays hidden and its counter does not move.
     */
    void updateBlink()
    {
        if(isBusy) {
            drawEnabled = false;
        } else if(idleTimer != 0) {
            idleTimer++;

            if(idleTimer % 2 == 0) {
                drawEnabled = true;
            } else {
                drawEnabled = false;
            }

            if(idleTimer >= 40) {
                idleTimer = 0;
                drawEnabled = true;
            }
        }
    }

    /**
     * Maps one input code to a state change according to the current animSet. Codes 1 to 4, 7, 9,
     * 10, 11 and 13 clear arrowDelay; any other code, including 0, counts as no input, increments
     * it and stops walking. Repeat tracking runs after the switch, so repeating and repeatCount
     * inside the switch describe the calls before this one.
     */
    void processCommand(int command)
    {
        // comboTimer only advances once set; the post-increment clears it on the call where it
        // already holds 6.
        if(comboTimer != 0 && comboTimer++ >= 6) {
            comboTimer = 0;
        }

        statusFlags |= 7;

        // Code 0 never counts as repeating, so the !repeating guards below act only on the first
        // call of a held key.
        boolean repeating = isRepeatingCommand(command);

        switch(command)
        {
        // Code 1: in states 4 and 5 a fresh press re-enters the same state, which jumpCount limits
        // in setMode; state 1 enters state 4 even when held. From idle it enters state 5 unless
        // hitTrap reports a trap under the getBorder(true) box, which raises game event 13
        // instead.
        case 1:
            Sprite.game.arrowDelay = 0;

            switch(animSet)
            {
            case 4:
                if(!repeating) {
                    setMode((byte)4);
                }
                break;

            case 2:
                int pos[] = getCellRange(4);
                // In state 2, returns to idle when cell 4 equals 1 or the tile at cell range 4 is
                // tile 5.
                if(cellEquals(4, 1) || Sprite.game.tileAt(pos[0], pos[1]) == 5) {
                    setMode((byte)0);
                }

                switch(command)
                {
                case 3:
                    setMode((byte)7);
                    break;

                case 4:
                    setMode((byte)7);
                    break;

                }
                break;

            case 0:
                if(!repeating) {
                    if(!Sprite.game.hitTrap(getBorder(true))) {
                        setMode((byte)5);
                    } else {
                        Sprite.game.onGameEvent((byte)13);
                    }
                }
                break;

            case 1:
                setMode((byte)4);
                break;

            case 5:
                if(!repeating) {
                    setMode((byte)5);
                }
                break;

            default:
                break;
            }
            break;

        case 2:
            Sprite.game.arrowDelay = 0;

            switch(animSet)
            {
            case 2:
                // A held code 2 acts on its first call and again from the fourth consecutive call
                // on, when repeatCount exceeds 1. Both the holder check and tile 5 under cell
                // range 5 lead to state 3; only the tile path also starts comboTimer.
                if(hasHolder() && (!repeating || repeatCount > 1)) {
                    setMode((byte)3);
                }
                int pos[] = getCellRange(5);

                if(Sprite.game.tileAt(pos[0], pos[1]) == 5) {
                    if(!repeating || repeatCount > 1) {
                        setMode((byte)3);
                        comboTimer = 1;
                    }
                }
                break;

            case 0:
                // From idle, code 2 enters state 2.
                setMode((byte)2);
                break;
            }

            break;

        // Codes 3 and 4 set flag 0 to 0 and 1 respectively. In state 2 a press that changes the
        // flag only turns; a press that already matches it enters state 7. From idle both enter
        // state 1, in state 3 a matching press sets a horizontal step of -6 or +6, and in state 1
        // the walking step is refreshed.
        case 3:
            Sprite.game.arrowDelay = 0;

            switch(animSet)
            {
            case 2:
                if(getFlag((byte)0) == 1) {
                    setFlag((byte)0, (byte)0);
                } else {
                    setMode((byte)7);
                }
                break;

            case 0:
                if(getFlag((byte)0) == 1) {
                    setFlag((byte)0, (byte)0);
                }
                setMode((byte)1);
                break;

            case 3:
                if(getFlag((byte)0) == 1) {
                    setFlag((byte)0, (byte)0);
                } else {
                    lastMove = -6;
                }
                break;

            case 1:
                lastMove = signed(8);
                break;

            }
            break;

        case 4:
            Sprite.game.arrowDelay = 0;

            switch(animSet)
            {
            case 2:
                if(getFlag((byte)0) == 0) {
                    setFlag((byte)0, (byte)1);
                } else {
                    setMode((byte)7);
                }
                break;

            case 0:
                if(getFlag((byte)0) == 0) {
                    setFlag((byte)0, (byte)1);
                }
                setMode((byte)1);
                break;

            case 3:
                if(getFlag((byte)0) == 0) {
                    setFlag((byte)0, (byte)1);
                } else {
                    lastMove = 6;
                }
                break;

            case 1:
                lastMove = signed(8);
                break;

            }
            break;

        case 7:
            Sprite.game.arrowDelay = 0;

            // Code 7 while busy: the second and third calls of a held key lower comboMeter, later
            // calls raise it, but only while it is between 1 and 9.
            if(isBusy && this.lastCommand == command) {
                if(repeatCount == 0 || repeatCount == 1) {
                    comboMeter--;
                } else if(comboMeter < 10 && comboMeter > 0) {
                    comboMeter++;
                }
            }

            // State 2 goes to state 16 and idle to state 8; in states 8 and 9 a fresh press with
            // keyDown queues pendingSpecial.
            switch(animSet)
            {
            case 2:
                setMode((byte)16);
                break;

            case 0:
                if(!repeating) {
                    setMode((byte)8);
                }
                break;

            case 8:
                if(!repeating && Sprite.game.keyDown) {
                    pendingSpecial = true;
                }
                break;

            case 9:
                if(!repeating && Sprite.game.keyDown) {
                    pendingSpecial = true;
                }
                break;

            default:
                break;

            }
            break;

        // Codes 9 and 10 point flag 0 to 0 or 1 and start state 4 from states 0, 1 or 2, or
        // re-enter it from states 4 or 5; a held key does nothing after its first call.
        case 9:
            Sprite.game.arrowDelay = 0;

            switch(animSet)
            {
            case 2:
            case 0:
            case 1:
                if(!repeating) {
                    if(getFlag((byte)0) == 1) {
                        setFlag((byte)0, (byte)0);
                    }
                    setMode((byte)4);
                }
                break;

            case 5:
            case 4:
                if(!repeating) {
                    setMode((byte)4);
                }
                break;

            default:
                break;
            }
            break;

        case 10:
            Sprite.game.arrowDelay = 0;

            switch(animSet)
            {
            case 2:
            case 0:
            case 1:
                if(!repeating) {
                    if(getFlag((byte)0) == 0) {
                        setFlag((byte)0, (byte)1);
                    }
                    setMode((byte)4);
                }
                break;

            case 5:
            case 4:
                if(!repeating) {
                    setMode((byte)4);
                }
                break;

            default:
                break;
            }
            break;

        // Codes 11 and 13 request skills 9 and 11; triggerSkill decides whether they fire.
        case 11:
            Sprite.game.arrowDelay = 0;

            triggerSkill(9);
            break;

        case 13:
            Sprite.game.arrowDelay = 0;

            triggerSkill(11);
            break;

        default:
            // Any other code counts idle calls in arrowDelay; walking states 1 and 6 stop and
            // state 3 loses its horizontal step.
            Sprite.game.arrowDelay++;

            switch(animSet)
            {
            case 1:
            case 6:
                setMode((byte)0);
                break;

            case 3:
                lastMove = 0;
                break;

            default:
                break;
            }
            break;
        }

        if(lastCommand == command) {
            repeatCount++;
        } else {
            repeatCount = 0;
        }

        lastCommand = command;

        // From the fourth identical call in a row, comboMeter climbs back toward 10 by one on
        // every fifth call, counted in cooldownTicks, and only while it is between 1 and 9.
        if(repeatCount > 2 && comboMeter < 10 && comboMeter > 0) {
            if(Sprite.game.cooldownTicks++ > 3) {
                Sprite.game.cooldownTicks = 0;
                comboMeter++;
            }
        }
    }

    /**
     * Nothing fires in state 14 or while busy. Skill 9 needs stamina exactly at maxStamina, enters
     * state 15, shakes the camera and releases six bullets; skill 11 needs half of maxStamina and
     * canRelease, enters state 13 and fires one bullet from 13 above posY.
     */
    void triggerSkill(int skill)
    {
        if(animSet == 14 || isBusy) {
            return;
        }
        switch(skill)
        {

        case 9:
            if(stamina == maxStamina) {
                setMode((byte)15);

                Sprite.game.setShake(1, 2, 30, 30);

                releaseReady = false;

                for(int j1 = 0; j1 < 6; j1++) {
                    // Bullet j appears at cameraX + offsets[j] and posY - 160 - offsets[j + 6];
                    // for j = 0 that is cameraX + 36 and posY - 227.
                    Bullet.spawn(30, 15, 1 + Sprite.game.magicLevel, Sprite.game.cameraX + offsets[j1], posY - 320 / 2 - offsets[j1 + 6], 5, 0, Sprite.game.bullets);
                }

                stamina = 0;
            }
            break;

        default:
            break;

        case 11:
            if(stamina >= maxStamina / 2 && canRelease) {
                canRelease = false;

                setMode((byte)13);

                Bullet.spawnWithFlags(0, signed(10), 5, posX, posY - 13, 5, 1, Sprite.game.bullets, flags);

                // With maxStamina 100, stamina 70 passes the test and drops to 20.
                stamina -= maxStamina / 2;
            }
            break;
        }
    }

    /**
     * Every path ends by loading the frame list for the new state and restarting at frame 0. State
     * 8 in the guard or dodge window becomes state 9 or 10. The exception is states 4 and 5
     * returning early, which leaves the current state and frames untouched.
     */
    void setMode(byte newState)
    {
        switch(newState)
        {
        case 0:
            // Returning to idle clears jumpCount, so both steps of states 4 and 5 become available
            // again.
            lastMove = 0;
            cooldown = 0;
            jumpCount = 0;
            break;

        default:
            cooldown = 0;
            lastMove = 0;
            break;

        case 7:
            lastMove = signed(5);
            cooldown = 0;
            break;

        case 6:
            lastMove = signed(3);
            cooldown = 0;
            break;

        case 11:
            // idleTimer = 1 opens the blink window. A vertical step that is already set is kept
            // but made positive; without one, the actor gets the horizontal step -signed(3)
            // instead.
            idleTimer = 1;
            if(cooldown != 0) {
                lastMove = 0;
                cooldown = Math.abs(cooldown);
            } else {
                lastMove = -signed(3);
            }
            break;

        case 1:
            lastMove = signed(8);
            cooldown = 0;
            break;

        case 3:
            lastMove = 0;
            // cooldown 1 starts state 3 with a small positive vertical step that updateSpeed then
            // grows.
            cooldown = 1;
            break;

        case 14:
            // State 14 keeps whatever vertical step is current.
            lastMove = -signed(2);
            break;

        case 4:
            // jumpCount counts steps of states 4 and 5 since the last setMode(0). A third step is
            // refused, and the second needs bit 0 of statusFlags.
            if(++jumpCount > 2) {
                return;
            }
            if(jumpCount == 2 && (statusFlags & 1) == 0) {
                return;
            }
            // An allowed step gets vertical step -10, which updateSpeed raises by 1 per frame
            // while in state 4 or 5.
            lastMove = signed(6);
            cooldown = -10;
            break;

        case 5:
            if(++jumpCount > 2) {
                return;
            }
            if(jumpCount == 2 && (statusFlags & 1) == 0) {
                return;
            }
            if(jumpCount == 1) {
                cooldown = -10;
            } else {
                cooldown = -10;
            }
            break;

        case 8:
            // The recursive call runs the chained state's own setup, and the return keeps animSet
            // from being overwritten with 8 afterwards; the window that caused the chain is
            // closed.
            if(guardTimer != 0) {
                setMode((byte)9);
                guardTimer = 0;
                return;
            } else if(dodgeTimer != 0) {
                setMode((byte)10);
                dodgeTimer = 0;
                return;
            }
            break;
        }
        // bits points at the frame list for this sprite kind and state; reading bits[0] requires
        // every list to hold at least one frame.
        animSet = newState;

        bits = GameLoader.drawPaletteC[spriteKind][animSet];
        frameIndex = 0;

        frameValue = bits[frameIndex];
    }

    /**
     * Outside screen 5 the actor does not move. Otherwise the steps are updated first, then the
     * move through tiles works on the tick and scratch values updateInteractions prepared, and
     * only then are they copied into posX and posY, so collision code may rewrite tick and scratch
     * freely before the commit.
     */
    void syncPosition()
    {
        if(Sprite.game.screen != 5) {
            return;
        } else {
            updateSpeed();
            calculatePosition();

            posX = tick;
            posY = scratch;

            return;
        }
    }

    /**
     * One animation tick: state transitions when a frame list has run out, then per-state hit
     * checks, then object interactions and the position update. Like update, it prints any
     * exception with debugStep instead of throwing.
     */
    void advanceFrame()
    {
        int debugStep = 0;
        try {
        debugStep = 1;
        if(frameIndex >= bits.length) {
            // States without a case below, namely 0 to 3, 6 and 7, simply loop their frames from
            // 0.
            frameIndex = 0;

            switch(animSet)
            {
            case 8:
                if(pendingSpecial) {
                    setMode((byte)9);
                    pendingSpecial = false;
                } else {
                    setMode((byte)0);
                }

                // Holding the key as state 8 or 9 ends opens the guard window and consumes
                // keyDown, so the next setMode(8) from idle becomes state 9.
                if(Sprite.game.keyDown) {
                    guardTimer = 1;
                    Sprite.game.keyDown = false;
                }
                break;

            case 9:
                if(pendingSpecial) {
                    setMode((byte)10);
                    pendingSpecial = false;
                } else {
                    setMode((byte)0);
                }

                if(Sprite.game.keyDown) {
                    guardTimer = 1;
                    Sprite.game.keyDown = false;
                }
                break;

            case 4:
            case 5:
                // States 4 and 5 hand over to state 3 whenever their frames end.
                setMode((byte)3);
                break;

            case 16:
                // State 16, entered from state 2, chains into state 9 on a queued press or returns
                // to state 2.
                if(pendingSpecial) {
                    setMode((byte)9);
                    pendingSpecial = false;
                } else {
                    setMode((byte)2);
                }
                break;

            case 10:
            case 11:
            case 13:
            case 15:
                setMode((byte)0);
                break;

            case 12:
                debugStep = 4;
                setMode((byte)0);
                break;

            default:
                break;

            case 14:
                debugStep = 5;
                // End of state 14: the actor hides, loses a life and waits for checkRespawn. With
                // no lives left, game event 15 fires and the stage respawn point is set;
                // saveSlotInfo records the actor either way.
                setMode((byte)0);

                drawEnabled = false;
                respawnPending = true;

                lives--;

                if(lives <= 0) {
                    Sprite.game.onGameEvent((byte)15);

                    Sprite.stage.setRespawnPoint(Sprite.game.respawnPoint);
                }

                Sprite.stage.saveSlotInfo(this);
                break;
            }
        }

        debugStep = 3;
        // frameValue is refreshed every tick, including after a transition has reset frameIndex to
        // 0.
        frameValue = bits[frameIndex];

        debugStep = 6;

        // Attack states 8, 9, 10 and 16 test their hit box on every frame of the animation, not
        // just once.
        if(animSet == 8 || animSet == 16 || animSet == 9 || animSet == 10) {
            debugStep = 7;
            attackTarget();
        } else if(animSet == 4 || animSet == 5) {
            jumpAttack();
        } else if(animSet == 0) {
            if(guardTimer != 0) {
                // The windows count only while idle; at guardMax or dodgeMax the value returns to
                // 0.
                guardTimer = guardTimer < guardMax ? guardTimer + 1 : 0;
            }

            if(dodgeTimer != 0) {
                dodgeTimer = dodgeTimer < dodgeMax ? dodgeTimer + 1 : 0;
            }
        }

        debugStep = 2;
        // In state 14 the actor skips updateInteractions, so it picks nothing up and takes no
        // further damage there.
        if(animSet != 14) {
            updateInteractions();
        }

        debugStep = 8;
        syncPosition();
        } catch(Exception ex) {
            System.out.println("actor action ex = " + ex + " debug = " + debugStep);
        }
    }

    /**
     * States 4 and 5 hit enemies with the box from getOtherSlotRect.
     */
    private void jumpAttack()
    {
        int pos[] = getOtherSlotRect();

        Sprite.game.hitEnemies(pos);
    }

    /**
     * In states 2, 3, 4, 5 and 11 the vertical move is resolved before the horizontal one; in
     * every other state horizontal comes first.
     */
    void calculatePosition()
    {
        switch(animSet)
        {
        case 2:
        case 3:
        case 5:
        case 11:
            calculateY();
            calculateX();
            break;
        case 4:
            calculateY();
            calculateX();
            break;
        default:
            calculateX();
            calculateY();
            break;
        }
    }

    void calculateX()
    {
        // With a horizontal step, seekPosition(0) is consulted; a true result ends a walk (state 1
        // to 0) or state 7 (to state 2), and the vertical axis is resolved again. Without a step,
        // checkCollision(0) only pushes the actor out of side walls.
        if(lastMove != 0) {
            boolean moving = seekPosition(0);

            if(moving) {
                switch(animSet)
                {
                case 1:
                    setMode((byte)0);
                    break;

                case 7:
                    setMode((byte)2);
                    break;
                }
            }

            if(moving) {
                calculateY();
            }
        } else {
            checkCollision(0);
        }
    }

    void calculateY()
    {
        // With a negative step, a true seekPosition(1) in state 4 or 5 sets cooldown to 1 so the
        // next frames use a positive step. With a positive step, a true result sends states 3, 4
        // and 5 to idle and state 7 to state 2. At zero, checkCollision(1) decides whether support
        // remains.
        if(cooldown < 0) {
            if(seekPosition(1)) {
                switch(animSet)
                {
                case 4:
                case 5:
                    cooldown = 1;
                    break;
                }
            }
        } else if(cooldown > 0) {
            if(seekPosition(1)) {
                switch(animSet)
                {
                case 3:
                case 4:
                case 5:
                    setMode((byte)0);
                    break;

                case 7:
                    setMode((byte)2);
                    break;
                }
            }
        } else {
            checkCollision(1);
        }
    }

    /**
     * Direction 0 pushes tick out of solid tile columns, direction 1 checks whether a grounded
     * state still has support; any other value does nothing.
     */
    void checkCollision(int direction)
    {
        if(direction == 0) {
            // Horizontal extent of the current state's box: size plus offset, both read at index
            // animSet * 2.
            int offset = GameLoader.actorBoxSizes[spriteKind][animSet << 1] + GameLoader.actorBoxOffsets[spriteKind][animSet << 1];

            int top2 = getCellRange(2)[1];
            int bottom2 = getCellRange(3)[1];
            int left2 = getCellRange(2)[0];
            for(int i2 = top2; i2 <= bottom2; i2++) {
                if(Actor.isSolid(Sprite.game.tileAt(left2, i2))) {
                    // A solid tile in column left2 between the rows of cell ranges 2 and 3 places
                    // tick so the box ends at that column's left edge, with 16 units per tile.
                    // With left2 5 and offset 8, tick becomes 72.
                    tick = left2 * 16 - offset;
                }
            }

            int top1 = getCellRange(0)[1];
            int bottom1 = getCellRange(1)[1];
            int left1 = getCellRange(0)[0];

            for(int i = top1; i <= bottom1; i++) {
                if(Actor.isSolid(Sprite.game.tileAt(left1, i))) {
                    // The same for column left1, placing tick past its right edge; with left1 3
                    // and offset 8, tick is 72. This loop runs second, so its value wins when both
                    // columns are solid.
                    tick = (left1 + 1) * 16 + offset;
                }
            }

            return;
        }
        if(direction != 1) {
            return;
        }

        switch(animSet)
        {
        case 2:
        case 0:
        case 6:
        case 1:
        case 7:
            int pos[] = getCellRange(5);

            // States 0, 1, 2, 6 and 7 start state 3 only when no support holds: seekPosition(1)
            // returns false, and there is no holder, no platform (blocked), no walker, no moving
            // platform, no button, and no tile 5 under cell range 5.
            if(!seekPosition(1) && !hasHolder() && !blocked && !hasWalkerTarget() && !hasLatch() && !isOnButton() && Sprite.game.tileAt(pos[0], pos[1]) != 5) {
                setMode((byte)3);
            }
            break;
        }

        switch(animSet)
        {
        case 2:
        case 0:
            int pos[] = getCellRange(6);

            // In states 0 and 2, a tile at cell range 6 that canStopOn accepts, together with a
            // holder, also leads to state 3.
            if(Actor.canStopOn(Sprite.game.tileAt(pos[0], pos[1]), cooldown) && hasHolder()) {
                setMode((byte)3);
            }
            break;
        }
    }

    /**
     * Adjusts lastMove and cooldown for the current state before the position is resolved.
     */
    void updateSpeed()
    {
        switch(animSet)
        {
        case 3:
            int pos[] = getCellRange(5);

            int newTop = pos[1] + 1;
            int newTop2 = pos[1] + 2;

            int currentTile = Sprite.game.tileAt(pos[0], pos[1]);
            int newTile = Sprite.game.tileAt(pos[0], newTop);
            Sprite.game.tileAt(pos[0], newTop2);

            // State 3 vertical step: 6 if the tile below cell range 5 can be stood on, else 4 if
            // the tile at it can. Otherwise it depends on frame and jumpCount, growing by 3 on
            // frames 0 to 2 and by 4 afterwards, and set back to 28 once it has reached 28; from 1
            // on frame 3 it becomes 5, then 9.
            if(Actor.canStopOn(newTile, cooldown)) {
                cooldown = 6;
            } else if(Actor.canStopOn(currentTile, cooldown)) {
                cooldown = 4;
            } else {
                if(frameIndex == 0) {
                    if(jumpCount == 1) {
                        cooldown = 6;
                    } else {
                        cooldown = cooldown < 28 ? cooldown + 3 : 28;
                    }
                } else if(frameIndex == 1) {
                    if(jumpCount == 2) {
                        cooldown = 8;
                    } else {
                        cooldown = cooldown < 28 ? cooldown + 3 : 28;
                    }
                } else if(frameIndex == 2) {
                    if(jumpCount == 1) {
                        cooldown = 12;
                    } else {
                        cooldown = cooldown < 28 ? cooldown + 3 : 28;
                    }
                } else {
                    cooldown = cooldown < 28 ? cooldown + 4 : 28;
                }
            }
            break;

        case 4:
        case 5:
            // In states 4 and 5 the step rises by 1 per frame, so the -10 from setMode reaches 0
            // after ten frames.
            cooldown++;
            break;

        case 7:
            // State 7: a positive vertical step grows by 4 toward 14, and the horizontal step
            // shrinks by 3 toward 0. When it reaches or crosses 0 the actor goes to state 2 if
            // isPathClear, else state 7 restarts with a fresh step; -5 becomes -2, then 1, which
            // ends the motion.
            if(cooldown > 0) {
                cooldown = cooldown < 14 ? cooldown + 4 : 14;
            }

            if(lastMove < 0) {
                if((lastMove += 3) >= 0) {
                    if(isPathClear()) {
                        setMode((byte)2);
                    } else {
                        setMode((byte)7);
                    }
                }
            } else if(lastMove > 0) {
                if((lastMove -= 3) <= 0) {
                    if(isPathClear()) {
                        setMode((byte)2);
                    } else {
                        setMode((byte)7);
                    }
                }
            }
            break;

        case 8:
        case 9:
        case 10:
            // States 8 to 10: a negative vertical step shrinks by 5 per frame.
            if(cooldown < 0) {
                cooldown += 5;
            } else if(cooldown > 0) {
                cooldown = cooldown > 18 ? 18 : cooldown + 5;
            }
            break;

        default:
            break;
        }
    }

    /**
     * Stores the requested phase as the game's next stage and restarts spawning at index 0.
     */
    void setPhase(int phase)
    {
        Sprite.game.nextStage = (byte)phase;
        Sprite.game.spawnIndex = 0;
    }

    /**
     * This method only ever sets hintVisible, never clears it.
     */
    private void checkHint()
    {
        if(Sprite.game.checkHintArea(getBorder(true))) {
            Sprite.game.hintVisible = true;
        }
    }

    /**
     * Advances the script selected by speedX by one entry and starts that entry; canAct tests
     * whether the loaded entry has finished.
     */
    void reset()
    {
        // ai_type steps through GameLoader.personSprites[speedX] one entry per call. Past the
        // last entry, the script ends and the level-specific follow-up below runs.
        ai_type++;
        actionFinished = false;

        if(ai_type < GameLoader.personSprites[speedX].length) {
            buffer = GameLoader.personSprites[speedX][ai_type];

            switch(buffer[0])
            {
            // Opcode 4 enters state 4; a second value gives it a time limit that canAct checks
            // through idleTicks.
            case 4:
                setMode((byte)buffer[0]);
                if(buffer.length > 1) {
                    idleTicks = 1;
                    idleLimit = buffer[1];
                }
                break;

            case 101: // 'e'
                // Opcode 101 sets flag 0 straight from the entry.
                setFlag((byte)0, (byte)buffer[1]);
                break;

            case 100: // 'd'
                // Opcode 100 only waits until idleTicks passes buffer[1].
                idleTicks = 1;
                idleLimit = buffer[1];
                break;

            // Opcode 61 starts nothing here; resolveAction checks it every frame.
            case 61: // '='
                break;

            case 13: // '\r'
                // Opcode 13 enters state 13 and requests the skill named in the entry.
                setMode((byte)buffer[0]);
                triggerSkill(buffer[1]);
                break;

            default:
                // A negative opcode -n runs script n - 1. For example, -3 gives targetIndex 2.
                // dialogSide is assigned before startDialog so the script can read it.
                if(buffer[0] >= 0) {
                    setMode((byte)buffer[0]);
                } else if(Sprite.game.bossActive) {
                    Sprite.game.targetIndex = Math.abs(buffer[0]) - 1;
                    Sprite.game.onGameEvent((byte)5);
                    Sprite.game.dialogSide = buffer[1];
                    Sprite.game.startDialog(Sprite.game.targetIndex);
                }
                break;

            }
        } else {
            // Script finished. Script 1 always starts the story fade at offset 75; then the last
            // stage and script index pick a follow-up: a phase change, a pending game event, new
            // triggers, or gameState 2. Pairs without a case, such as stage 11 with a script other
            // than 7, change nothing further.
            actionFinished = true;

            if(speedX == 1) {
                Sprite.game.fadeToStory = true;
                Sprite.game.fadeOffset = 75;
            }
            switch(Sprite.game.lastStage)
            {

            case 11:
                switch(speedX)
                {
                case 7:
                    setPhase(12);
                    break;

                default:
                    break;
                }
                break;

            case 21:
                switch(speedX)
                {
                case 11:
                    setPhase(22);
                    break;

                default:
                    Sprite.game.gameState = 2;
                    break;
                }
                break;

            case 7:
                switch(speedX)
                {
                case 5:
                    Sprite.game.pendingEvent = 18;
                    break;

                case 18:
                case 19:
                    setPhase(8);
                    break;

                default:
                    Sprite.game.trapActive = false;
                    Sprite.game.stageLocked = false;
                    Sprite.game.gameState = 2;
                    break;
                }
                break;

            case 3:
                switch(speedX)
                {
                case 16:
                case 17:
                    setPhase(4);
                    break;

                case 3: // '\003'
                    // Stage 3, script 3 fills monsters with type-0 triggers before posting event
                    // 16.
                    createSprites(0, -1, -1);
                    Sprite.game.pendingEvent = 16;
                    break;

                default:
                    Sprite.game.stageLocked = false;
                    Sprite.game.gameState = 2;
                    break;
                }
                break;

            case 17:
                switch(speedX)
                {
                case 12:
                    setPhase(18);
                    break;

                default:
                    Sprite.game.gameState = 2;
                    break;

                case 13:
                    setPhase(18);
                    break;
                }
                break;

            case 25:
                switch(speedX)
                {
                case 1:
                    break;

                default:
                    Sprite.game.gameState = 2;
                    break;
                }
                break;

            default:
                Sprite.game.gameState = 2;
                break;
            }
        }
    }

    /**
     * Replaces Sprite.game.monsters with one Trigger per start point of the current stage. Type 0
     * builds each from stage and index, type 1 also passes x and y, and any other type leaves null
     * entries. Without start points, monsters is left unchanged.
     */
    void createSprites(int type, int x, int y)
    {
        if(GameLoader.stageStartPoints[Sprite.game.lastStage] == null) {
            return;
        }
        Sprite.game.monsters = new Trigger[GameLoader.stageStartPoints[Sprite.game.lastStage].length];

        for(int i = 0; i < Sprite.game.monsters.length; i++) {
            switch(type)
            {
            case 0:
                Sprite.game.monsters[i] = new Trigger(Sprite.game.lastStage, i, 7);
                break;

            case 1:
                Sprite.game.monsters[i] = new Trigger(Sprite.game.lastStage, i, 7, x, y);
                break;
            }
        }
    }

    /**
     * Tests the box from getSlotRect against enemies; the first spare prop it touches is scrolled
     * to and toggled.
     */
    void attackTarget()
    {
        int pos[] = getSlotRect();

        Sprite.game.hitEnemies(pos);

        if(Sprite.game.spareProps != null) {
            Trigger trigger = (Trigger)Sprite.game.findHitObject(pos, Sprite.game.spareProps);
            if(trigger != null) {
                trigger.scrollToTile();

                trigger.toggle();
            }
        }
    }

    /**
     * Returns true only when it changed the inventory. Ability 1 adds item 18 when saveFlags 4, 5
     * and 6 are all -1; other ability values return false.
     */
    boolean tryAbility(int ability)
    {
        switch(ability)
        {
        case 1:
            if(GameLoader.saveFlags[4] == -1 && GameLoader.saveFlags[5] == -1 && GameLoader.saveFlags[6] == -1) {
                addSlotItem(18);
                return true;
            }
            break;

        case 0:
            // Three of item 22 become one item 13, and slotCounts[0] is set.
            if(countSlotItem(22) >= 3) {
                GameLoader.slotCounts[ability] = 1;

                removeSlotItems(22, 3);

                addSlotItem(13);

                return true;
            }
            break;
        }
        return false;
    }

    /**
     * Finds the sloped platform under the next position (tick, scratch) and snaps scratch to its
     * surface. GameLoader.mapFlags entries are examined in order, and the first whose square box
     * contains the point ends the search, snapped or not.
     */
    void checkPlatforms()
    {
        if(GameLoader.mapFlags == null) {
            return;
        }

        int platformIndex = -1;

        int surface = 0;

        for(int index = 0; index < GameLoader.mapFlags.length; index++) {
            // packed entry: x start, top y, size and orientation bit
            int start = GameLoader.mapFlags[index] >> 21 & 0x7ff;
            int top = GameLoader.mapFlags[index] >> 10 & 0x7ff;
            int length = GameLoader.mapFlags[index] >> 1 & 0x1ff;
            int orientation = GameLoader.mapFlags[index] & 1;

            // Surface height at tick: orientation 0 runs from top + length at start to top at the
            // far end, orientation 1 the other way. With start 100, top 200, length 32,
            // orientation 0 and tick 110, the surface is 222.
            surface = orientation == 0 ? top + length - (tick - start) : top + (tick - start);

            if(tick < start || tick > start + length || scratch < top || scratch > top + length) {
                // Leaving the platform recorded in layer while cooldown is not negative clamps
                // scratch to the height of the end the actor ran off.
                if(cooldown >= 0 && blocked && layer == index) {
                    if(tick > start + length) {
                        if(orientation == 1) {
                            scratch = top + length;
                        } else {
                            scratch = top;
                        }
                    } else if(tick < start) {
                        if(orientation == 1) {
                            scratch = top;
                        } else {
                            scratch = top + length;
                        }
                    }
                }
                continue;
            }
            boolean snap = false;
            // Snap tolerance is 13 units when moving sideways with no positive vertical step, 5
            // otherwise.
            if(cooldown > 0) {
                if(scratch >= surface - 5) {
                    snap = true;
                }
            } else if(lastMove != 0) {
                if(scratch >= surface - 13) {
                    snap = true;
                }
            } else {
                if(scratch >= surface - 5) {
                    snap = true;
                }
            }
            if(snap) {
                platformIndex = index;
                layer = (byte)index;

                blocked = true;
            }
            break;
        }

        // On a platform, states 3 to 5 return to idle and scratch is set to the surface, both only
        // when the vertical step is not negative. Off every platform, layer and blocked are
        // cleared.
        if(platformIndex != -1) {
            if((animSet == 3 || animSet == 4 || animSet == 5) && cooldown >= 0) {
                setMode((byte)0);
            }

            if(animSet != 4 && cooldown >= 0) {
                scratch = surface;
            }
        } else {
            layer = -1;

            blocked = false;
        }
    }

    void setBonusText(byte textIndex)
    {
        bonusTextIndex = textIndex;
    }

    /**
     * Seeds the next position, then lets each object group adjust tick and scratch or the actor's
     * state in a fixed order: monsters, switches, LockTrigger particles, hazards, tryAttach,
     * platforms, hints, walkers, doors, moving platforms, buttons, then damage sources. Later
     * groups see what earlier ones changed.
     */
    void updateInteractions()
    {
        tick = posX + lastMove;
        scratch = posY + cooldown;

        prevX = posX;
        prevY = posY;

        // Touching a monster saves the game, except on stages 3, 7, 11, 17 and 21.
        if(Sprite.game.lastStage != 3 && Sprite.game.lastStage != 7 && Sprite.game.lastStage != 11 && Sprite.game.lastStage != 17 && Sprite.game.lastStage != 21 && Sprite.game.monsters != null
                && Sprite.game.findHitMonster(getBorder(true), getBorder(false)) != null) {
            hasCollided = true;

            Sprite.stage.saveInfoRecord(false);
            Sprite.stage.saveGameData();
        }

        if(Sprite.game.switches != null) {
            Sprite sprite = Sprite.game.findHitObject(getBorder(true), Sprite.game.switches);
            if(sprite != null) {
                // Every touched switch is consumed: it spawns a KeyItem and is disabled whatever
                // its kind.
                switch(sprite.animSet)
                {
                case 1:
                    comboCounter++;
                    if(comboCounter >= 4) {
                        lives++;
                        pendingEvent = 1;
                        setBonusText(pendingEvent);
                        comboCounter = 0;
                    }
                    break;

                case 0:
                    if(hitCounter >= 49) {
                        upgradeLevel++;
                        pendingEvent = 0;
                        setBonusText(pendingEvent);
                        // The first upgrade gives maxHealth 12; current health is not raised here.
                        maxHealth = (short)(10 + upgradeLevel * 2);
                        hitCounter = 0;
                    } else {
                        hitCounter++;
                    }
                    break;
                default:
                    break;
                }

                KeyItem.spawn(sprite.posX + sprite.boxWidth, sprite.posY + 10 + sprite.boxHeight, 1, 23, 0);
                sprite.enabled = false;
            }
        }

        if(Sprite.game.particles != null) {
            LockTrigger lockBlock = (LockTrigger)Sprite.game.findHitObject(getBorder(false), Sprite.game.particles);
            if(lockBlock != null) {
                restCounter++;

                // Each LockTrigger touched adds 2 health up to maxHealth, so 11 of 12 becomes 12,
                // and is deactivated.
                if(restCounter >= 1) {
                    if(originX != maxHealth) {
                        originX += 2;

                        originX = originX >= maxHealth ? maxHealth : originX;
                    }

                    restCounter = 0;

                    pendingEvent = 2;
                    setBonusText(pendingEvent);
                }
                lockBlock.deactivate();
            }
        }

        if(Sprite.game.hazards != null) {
            Sprite trap = Sprite.game.findHitObject(getBorder(true), Sprite.game.hazards);
            if(trap != null) {
                // A hazard blocks movement: tick is set so the box edge touches the hazard on the
                // side the actor came from, using the same extent as checkCollision, and a walk
                // stops.
                if(lastMove > 0) {
                    tick = trap.posX - (GameLoader.actorBoxSizes[spriteKind][animSet * 2] + GameLoader.actorBoxOffsets[spriteKind][animSet * 2]);
                } else if(lastMove < 0) {
                    tick = trap.posX + trap.boxWidth + (GameLoader.actorBoxSizes[spriteKind][animSet * 2] + GameLoader.actorBoxOffsets[spriteKind][animSet * 2]);
                }

                if(animSet == 1) {
                    setMode((byte)0);
                }
            }
        }
        tryAttach();

        checkPlatforms();

        checkHint();

        if(Sprite.game.npcs != null) {
            Walker walkers[] = Sprite.game.npcs;
            Walker walker = null;
            int hitCount = 0;

            for(int p = 0; p < walkers.length; p++) {
                // Landing on a walker needs a positive vertical step, the getBorder(true) box
                // touching it, the getBorder(false) box not, and posY at or above its top line
                // (posY - boxHeight). The actor goes idle with scratch at that line + 1.
                if(cooldown > 0 && !Sprite.intersects(walkers[p].getBounds(), getBorder(false)) && Sprite.intersects(walkers[p].getBounds(), getBorder(true)) && posY <= walkers[p].posY - walkers[p].boxHeight) {
                    walker = walkers[p];
                    hitCount++;
                }
            }

            if(hitCount != 0) {
                setMode((byte)0);
                grabbedTarget = walker;

                scratch = (walker.posY - walker.boxHeight) + 1;

                hitCount = 0;
            }

            if(grabbedTarget != null && !Sprite.intersects(getBorder(true), grabbedTarget.getBounds())) {
                grabbedTarget = null;
            }

            for(int p = 0; p < walkers.length; p++) {
                // Keeps standing on a walker in states 1, 6 or 7 while posY sits exactly at its
                // top line + 1.
                if(Sprite.intersects(walkers[p].getBounds(), getBorder(true)) && posY == (walkers[p].posY - walkers[p].boxHeight) + 1 && (animSet == 7 || animSet == 1 || animSet == 6)) {
                    walker = walkers[p];
                    hitCount++;
                }
            }

            if(hitCount != 0) {
                grabbedTarget = walker;

                scratch = (walker.posY - walker.boxHeight) + 1;
            }

            for(int p = 0; p < walkers.length; p++) {
                // Any other touched walker pushes the actor sideways to 10 units beyond half its
                // width. In state 6 the actor instead stops overlapping it by 3 and, when facing
                // it, passes lastMove to tryMove.
                if(!Sprite.intersects(walkers[p].getBounds(), getBorder(true)) || walkers[p].equals(grabbedTarget)) {
                    continue;
                }

                if(animSet != 6) {
                    if(posX < walkers[p].posX) {
                        tick = (walkers[p].posX - walkers[p].boxWidth / 2) - 10;
                    } else if(posX > walkers[p].posX) {
                        tick = walkers[p].posX + walkers[p].boxWidth / 2 + 10;
                    }

                    // Walking into a walker's feet switches to state 6 when bit 2 of statusFlags
                    // is set, otherwise stops.
                    if(animSet == 1 && walkers[p].overlapsFeet(getBorder(true))) {
                        if((statusFlags & 4) != 0) {
                            setMode((byte)6);
                        } else {
                            setMode((byte)0);
                        }
                    }
                } else if(animSet == 6 && walkers[p].overlapsFeet(getBorder(true))) {
                    if(getFlag((byte)0) == 1 && posX < walkers[p].posX) {
                        tick = walkers[p].posX - walkers[p].boxWidth / 2 - (GameLoader.actorBoxSizes[spriteKind][animSet * 2] + GameLoader.actorBoxOffsets[spriteKind][animSet * 2]) + 3;
                    } else if(getFlag((byte)0) == 0 && posX > walkers[p].posX) {
                        tick = walkers[p].posX + walkers[p].boxWidth / 2 + (GameLoader.actorBoxSizes[spriteKind][animSet * 2] + GameLoader.actorBoxOffsets[spriteKind][animSet * 2]) - 3;
                    }

                    if((posX < walkers[p].posX && getFlag((byte)0) == 1) || (posX > walkers[p].posX && getFlag((byte)0) == 0)) {
                        walkers[p].tryMove(lastMove);
                    }
                }
            }

        }

        if(Sprite.game.items != null) {
            int pos[] = getBorder(false);

            Trigger door = (Trigger)Sprite.game.findHitObject(pos, Sprite.game.items);
            // Doors cost 4, but only outside the blink window.
            if(door != null && idleTimer == 0) {
                applyDamage(4);
            }
        }


        if(Sprite.game.movingPlatforms != null) {
            // Latches to a moving platform touched from at or above its posY, and states 3 to 5
            // return to idle. Once latched, the latch is released when the getBorder(false) box
            // stops touching it.
            if(!hasLatch()) {
                MovingSprite mover = (MovingSprite)Sprite.game.findHitObject(getBorder(true), Sprite.game.movingPlatforms);

                if(mover != null && posY <= mover.posY) {
                    latchTo(mover);

                    if(animSet == 3 || animSet == 4 || animSet == 5) {
                        setMode((byte)0);
                    }
                }
            } else {
                if(!Sprite.intersects(getBorder(false), latchedObject.getBounds())) {
                    releaseLatch();
                }
            }
        }

        if(Sprite.game.props != null) {
            Trigger buttons[] = Sprite.game.props;
            int step = 0;
            try {

            for(int ii = 0; ii < buttons.length; ii++) {
                // Buttons are landed on like walkers, but scratch settles at the top line + 6 and
                // the button is told about its occupant.
                if(cooldown > 0 && !Sprite.intersects(buttons[ii].getBounds(), getBorder(false)) && Sprite.intersects(buttons[ii].getBounds(), getBorder(true)) && posY <= buttons[ii].posY - buttons[ii].boxHeight) {
                    setTarget(buttons[ii]);

                    setMode((byte)0);

                    scratch = (buttons[ii].posY - buttons[ii].boxHeight) + 6;

                    buttons[ii].attachOccupant(this);
                }
            }

            if(standingButton != null && !Sprite.intersects(getBorder(true), standingButton.getBounds())) {
                standingButton = null;
            }

            } catch(Exception ex) {
                System.out.println("check button error = " + ex + " aa = " + step);
            }
            // While not standing on a button, touching one pushes the actor sideways like a walker
            // and stops a walk.
            for(int ii = 0; ii < buttons.length; ii++) {
                if(standingButton == null && Sprite.intersects(buttons[ii].getBounds(), getBorder(true)) && !buttons[ii].equals(buttons)) {
                    if(posX < buttons[ii].posX) {
                        tick = (buttons[ii].posX - buttons[ii].boxWidth / 2) - 10;
                    } else if(posX > buttons[ii].posX) {
                        tick = buttons[ii].posX + buttons[ii].boxWidth / 2 + 10;
                    }

                    if(animSet == 1) {
                        setMode((byte)0);
                    }
                }
            }
        }

        // The damage checks share one test of the blink window and state 14. Enemy bullets cost 2
        // on stage 25 and 1 elsewhere; ropes in animSet 2 cost ropeCost, spikes 3 and spawn zones
        // 1.
        if(idleTimer == 0 && animSet != 14) {
            int pos[] = getBorder(true);

            Bullet bullet = (Bullet)Sprite.game.findHitObject(pos, Sprite.game.enemyBullets);

            if(bullet != null) {
                if(Sprite.game.lastStage == 25) {
                    applyDamage(2);
                } else {
                    applyDamage(1);
                }

                // A hit that leaves health above 0 from a kind-1 bullet in animSet 2 makes the
                // actor busy, spawns a KeyItem carrying comboMeter and returns to idle.
                if(originX > 0 && bullet.spriteKind == 1 && bullet.animSet == 2) {
                    isBusy = true;

                    KeyItem.spawn(posX + boxWidth, posY + boxHeight, comboMeter, 23, 2);

                    setMode((byte)0);
                }
            }

            if(Sprite.game.platforms != null) {
                MovingSprite rope = (MovingSprite)Sprite.game.findHitObject(getBorder(false), Sprite.game.platforms);
                if(rope != null && rope.animSet == 2) {
                    applyDamage(Sprite.game.ropeCost);
                }
            }

            if(Sprite.game.blocks != null) {
                Trap spikes = (Trap)Sprite.game.findHitObject(pos, Sprite.game.blocks);
                if(spikes != null) {
                    applyDamage(3);
                }
            }

            if(Sprite.game.checkSpawnZone(getBorder(true))) {
                applyDamage(1);
            }

        }

        // hitTrap is called every frame; its result is not used here.
        Sprite.game.hitTrap(getBorder(true));

        if(Sprite.game.needsRefresh) {
            // Stage links are checked only while needsRefresh is set.
            Sprite.game.checkStageLink(getBorder(true));
        }
    }

    /**
     * Because of the post-increment, regenTimer runs 0 to 20 and the call that sees 20 refills and
     * resets it, so the refill comes every 21st call.
     */
    void regenStamina()
    {
        if(regenTimer++ >= 20) {
            regenTimer = 0;
            stamina = stamina < maxStamina ? (short)(stamina + 4) : maxStamina;
        }
    }

    boolean isRepeatingCommand(int command)
    {
        return lastCommand == command && command != 0;
    }

    /**
     * Returns twice width, the counter resetStats increments on each rank gain.
     */
    int getDoubledRank()
    {
        return width + width;
    }

    /**
     * Base defense is height; equipment in slot 1 adds a truncated percentage from column 2 of its
     * personStatsC row, so height 10 with a value of 50 gives 15.
     */
    int getDefense()
    {
        if(equipIds[1] != -1) {
            return height + (height * GameLoader.personStatsC[equipIds[1]][2]) / 100;
        }
        return height;
    }

    /**
     * False when canStopOn accepts the tile at cell range 4 for the current vertical step.
     */
    boolean isPathClear()
    {
        int pos[] = getCellRange(4);

        if(Actor.canStopOn(Sprite.game.tileAt(pos[0], pos[1]), cooldown)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Reports whether the script entry in buffer has finished, so a new one can be loaded by
     * reset. Negative opcodes finish at once and others by default on their last frame; 100
     * finishes after its wait, 3 to 5 on return to idle or after their optional limit, and 61
     * never.
     */
    boolean canAct()
    {
        switch(buffer[0])
        {
        default:
            if(buffer[0] < 0) {
                return true;
            }
            if(frameIndex >= bits.length - 1) {
                return true;
            }
            break;

        case 100: // 'd'
            if(idleTicks > idleLimit) {
                return true;
            }
            break;

        case 3: // '\003'
        case 4: // '\004'
        case 5: // '\005'
            if(animSet == 0) {
                return true;
            }
            if(buffer.length > 1 && idleTicks > idleLimit) {
                return true;
            }
            break;

        case 61: // '='
            return false;

        // Opcode 1 walks to x = buffer[1], pointing flag 0 toward it from prevX and starting a
        // walk from idle.
        case 1: // '\001'
        {
            short target = buffer[1];

            if(posX == target) {
                setMode((byte)0);
                return true;
            } else if(prevX < target && getFlag((byte)0) != 1) {
                setFlag((byte)0, (byte)1);
            } else if(prevX > target && getFlag((byte)0) != 0) {
                setFlag((byte)0, (byte)0);
            }

            lastMove = signed(lastMove);

            if(animSet == 0) {
                setMode((byte)1);
            }

            // The product of the old and new offsets from the target is negative only when the
            // last move crossed it, and then posX snaps onto it. With target 100, prevX 96 and
            // posX 103 the product is -12.
            if((prevX - target) * (posX - target) < 0) {
                posX = buffer[1];
                setMode((byte)0);
                return true;
            }
            break;
        }
        }
        return false;
    }

    /**
     * Needs a current latch; removes the listener before dropping the reference, the reverse order
     * of latchTo.
     */
    void releaseLatch()
    {
        latchedObject.setListener(null);
        latchedObject = null;
    }

    boolean hasLatch()
    {
        return latchedObject != null;
    }

    void latchTo(MovingSprite mover)
    {
        latchedObject = mover;
        latchedObject.setListener(this);
    }

    void setTarget(Trigger target)
    {
        standingButton = target;
    }

    /**
     * Adds amount percent of maxStamina, truncated, and caps at maxStamina: 25 with a maximum of
     * 100 adds 25.
     */
    void restoreMana(int amount)
    {
        stamina += (amount * maxStamina) / 100;

        stamina = stamina > maxStamina ? maxStamina : stamina;
    }

    /**
     * Adds amount percent of maxHealth to originX: 50 with maxHealth 12 adds 6, then caps at
     * maxHealth.
     */
    void restoreHealth(int amount)
    {
        originX += (amount * maxHealth) / 100;

        originX = originX > maxHealth ? maxHealth : originX;
    }

    /**
     * Damage is amount minus defense, with at least 1 taken even when defense covers it: 4 against
     * defense 10 costs 1, 14 against 10 costs 4. Health at 0 or below starts state 14 and saves
     * the slot.
     */
    void takeDamage(int amount)
    {
        int defense = getDefense();

        if(amount - defense > 0) {
            originX -= amount - defense;
        } else {
            originX--;
        }

        if(originX <= 0) {
            setMode((byte)14);
            Sprite.stage.saveSlotInfo(this);
            // Clearing idleTimer stops updateBlink from flashing the sprite during state 14.
            idleTimer = 0;
        }
    }

    /**
     * Increments width and restores health and stamina to the base 10 and 100; maxHealth also
     * returns to 10, dropping any switch upgrade.
     */
    void resetStats()
    {
        width++;
        maxHealth = 10;
        originX = 10;
        maxStamina = 100;
        stamina = 100;
    }

    void advance(int amount)
    {
    }

    /**
     * Adds amount to originY, then raises rank, enters state 12, resets stats and spawns a KeyItem
     * at the actor.
     */
    void gainRank(int amount)
    {
        originY += amount;

        if(originY < rankThreshold) {
        }

        rank++;

        setMode((byte)12);

        resetStats();

        KeyItem.spawn(posX, posY, 1, 1, 0);
    }

    boolean hasWalkerTarget()
    {
        return grabbedTarget != null;
    }

    boolean isOnButton()
    {
        return standingButton != null;
    }

    /**
     * State 11 comes first, so on a lethal hit takeDamage replaces it with state 14.
     */
    void applyDamage(int amount)
    {
        setMode((byte)11);
        takeDamage(amount);
    }

    /**
     * Puts item in the first -1 slot and re-sorts the occupied prefix ascending, so [5, 9, -1]
     * with 7 becomes [5, 7, 9]. Returns false when item is negative or no slot is free, leaving
     * the array unchanged.
     */
    boolean addSlotItem(int item)
    {
        if(item < 0) {
            return false;
        }
        int slot;
        for(slot = 0; slot < slotItems.length; slot++) {
            if(slotItems[slot] != -1) { 
                continue;
            }
            slotItems[slot] = (byte)item;
            break;
        }

        // keep the filled slots sorted
        if(slot < slotItems.length) {
            // Pairwise exchanges over slots 0 to slot leave the smallest remaining value at each
            // position i.
            for(int i = 0; i < slot; i++) {
                for(int j = i + 1; j < slot + 1; j++) {
                    if(slotItems[i] > slotItems[j]) {
                        byte temp = slotItems[i];
                        slotItems[i] = slotItems[j];
                        slotItems[j] = temp;
                    }
                }
            }
        }
        return slot < slotItems.length;
    }

    /**
     * index counts within the occupied prefix, whose length is taken as the number of entries that
     * are not -1. Later entries shift left and the last one is cleared; an index at or past that
     * count does nothing.
     */
    void removeSlotItem(int index)
    {
        int count = 0;

        for(int slot = 0; slot < slotItems.length; slot++) {
            if(slotItems[slot] != -1) {
                count++;
            }
        }

        if(count <= index) {
            return;
        }

        for(int i = index + 1; i < count; i++) {
            slotItems[i - 1] = slotItems[i];
        }

        slotItems[count - 1] = -1;
    }

    /**
     * Counts matching entries across all 30 slots.
     */
    int countSlotItem(int item)
    {
        int count = 0;

        for(int i = 0; i < slotItems.length; i++) {
            if(slotItems[i] == item) {
                count++;
            }
        }

        return count;
    }

    void paint(Graphics g)
    {
        super.paint(g);
    }

    /**
     * Removes up to amount copies of item. After each removal the scan restarts at slot 0 (i = -1
     * before the increment) because the shift moved later entries. With fewer copies than amount
     * all are removed, and an amount of 0 or less also removes every copy, since it never counts
     * down to 0.
     */
    void removeSlotItems(int item, int amount)
    {
        for(int i = 0; i < slotItems.length; i++) {
            if(slotItems[i] == item) {
                removeSlotItem(i);

                amount--;

                if(amount == 0) {
                    break;
                }
                i = -1;
            }
        }
    }

    /**
     * These numbers match the animSet values the methods use: applyDamage enters 11, death runs in
     * 14, skill 9 enters 15, and 16 is the attack state entered from state 2.
     */
    static final byte STATE_IDLE = 0;
    static final byte STATE_WALK = 1;
    static final byte STATE_GUARD = 2;
    static final byte STATE_STEP_BACK = 3;
    static final byte STATE_ADVANCE = 4;
    static final byte STATE_RETREAT = 5;
    static final byte STATE_JUMP = 6;
    static final byte STATE_HURT = 7;
    static final byte STATE_DODGE = 8;
    static final byte STATE_ATTACK_A = 9;
    static final byte STATE_ATTACK_B = 10;
    static final byte STATE_ITEM = 11;
    static final byte STATE_SPECIAL = 12;
    static final byte STATE_RECOVER = 13;
    static final byte STATE_DYING = 14;
    static final byte STATE_RESPAWN = 15;
    static final byte STATE_LAST = 16;

    /**
     * 61 is the opcode that resolveAction and canAct handle as a hold.
     */
    static final byte SCRIPT_END = 61;
    static final byte SCRIPT_HOLD = 64;
}
