/*
 * Runs a boss in one of three modes picked by the constructor's type, each loading a setup row
 * from GameLoader and following demo tracks of command rows. reset() loads step ai_type of track
 * speedX into buffer, prepares it and usually passes its number to setMode, which sets deltaX,
 * deltaY, animSet and bits; gotoState swaps tracks. Each frame, update() handles animations that
 * ran out, then notifyHero deals contact damage, moveStep puts the next position in tick and
 * scratch and checks bullets, commitMove writes it back, and updateDemo does the timed work of the
 * command. Hits reach reduceHealth, which counts originX down as hit points.
 */
package act_02;

import java.util.Vector;

public class BossEnemy extends Actor {

    static final byte STATE_STAND = 0;
    static final byte STATE_WALK = 1;
    static final byte STATE_ATTACK = 2;
    static final byte STATE_HURT = 3;

    /**
     * Values 50 to 64 here match the buffer[0] opcodes that reset, updateDemo and canAct switch
     * on, although those switches use the literal numbers.
     */
    static final byte ACT_HIT = 50;
    static final byte ACT_DIE = 51;
    static final byte ACT_SHOOT = 53;
    static final byte ACT_JUMP = 54;
    static final byte ACT_FLEE = 55;
    static final byte ACT_CHARGE = 56;
    static final byte ACT_WAIT = 57;
    static final byte ACT_TURN = 58;
    static final byte ACT_FALL = 59;
    static final byte ACT_STAND_ALT = 60;
    static final byte ACT_GUARD = 62;
    static final byte ACT_RUSH = 63;
    static final byte ACT_SPECIAL = 64;

    static final byte MODE_ONE = 1;
    static final byte MODE_TWO = 2;
    static final byte MODE_THREE = 3;
    static final byte MODE_FOUR = 4;
    static final byte MODE_FIVE = 5;
    static final byte MODE_SIX = 6;
    static final byte MODE_SEVEN = 7;
    static final byte MODE_EIGHT = 8;
    static final byte MODE_NINE = 9;
    static final byte MODE_TEN = 10;
    static final byte MODE_ELEVEN = 11;
    static final byte MODE_TWELVE = 12;
    static final byte MODE_THIRTEEN = 13;
    static final byte MODE_FOURTEEN = 14;
    static final byte MODE_FIFTEEN = 15;
    static final byte MODE_SIXTEEN = 16;
    static final byte MODE_SEVENTEEN = 17;

    static final byte PHASE_ONE = 1;
    static final byte PHASE_TWO = 2;
    static final byte PHASE_THREE = 3;
    static final byte PHASE_FOUR = 4;
    static final byte PHASE_FIVE = 5;
    static final byte PHASE_SIX = 6;
    static final byte PHASE_SEVEN = 7;
    static final byte PHASE_EIGHT = 8;
    static final byte PHASE_NINE = 9;
    static final byte PHASE_TEN = 10;
    static final byte PHASE_ELEVEN = 11;
    static final byte PHASE_TWELVE = 12;

    static final byte FRAME_TWENTYONE = 21;
    static final byte FRAME_SEVEN = 7;
    static final byte FRAME_EIGHTEEN = 18;
    static final byte FRAME_NINETEEN = 19;
    static final byte FRAME_TEN = 10;

    static final byte DIR_ONE = 1;
    static final byte DIR_TWO = 2;
    static final byte DIR_THREE = 3;
    static final byte DIR_FOUR = 4;
    static final byte DIR_FIVE = 5;
    static final byte DIR_ZERO = 0;
    static final byte DIR_ONE_ALT = 1;
    static final byte DIR_TWO_ALT = 2;

    static final byte HIT_BOX_BASE = 50;
    static final byte HIT_BOX_LIMIT = 60;

    /**
     * Counts completed firing animations in mode 2. Because the old value is compared before the
     * increment, variant 0 fires on every third completion and variants 4 and 5 on every twelfth.
     */
    byte shotCounter;
    /**
     * Row of hitBoxTable used by getHitBoxFromTable, loaded from ss[4] in mode 2. Row 3 of that
     * table is null, so that formation gets no box.
     */
    byte formationIndex;
    /**
     * First index into GameLoader.enemyDemo in mode 2. After animation 10 ends it also picks which
     * action the enemy takes next.
     */
    byte subState = 0;
    /**
     * Row of GameLoader.dropTable that supplies dropItem and originY in mode 2.
     */
    byte patternIndex = 0;
    byte damage;
    byte moveFlag;
    byte sectorIndex;
    byte actionTimer;

    /**
     * -1 turns off the dirTable roll in reduceHealth. Only mode 2 loads another value from the
     * drop table.
     */
    byte dropItem = -1;
    /**
     * Magnitude used with angleIndex for aimed moves: 8 in the animation 14 chase, 7 when opcode
     * 63 aims, and 5 or 6 in the other aimed steps.
     */
    short moveSpeed;
    /**
     * Jump values stored by opcode 7 in reset. setMode(7) reads and then clears savedSpeedX and
     * savedSpeedY. speedFactor is the amount added to deltaY each frame during animation 7.
     */
    short savedSpeedX, savedSpeedY, speedFactor = 3;
    /**
     * Position before this frame's step, saved by moveStep. canAct uses lastX to test whether a
     * target x lies between the old and new position.
     */
    int lastX, lastY;
    /**
     * startX is where a mode-2 move 2 began, for canAct's halfway test. Opcodes 3 and 54 both save
     * savedX and savedY, but only 54 moves back to them.
     */
    int startX, savedX, savedY;
    /**
     * Mode 3 copies posX and posY here before the loaded position from ss[0] and ss[1] is applied.
     */
    int lastTryX, lastIntY;
    /**
     * angleIndex is a step in the 40-step direction cycle used with GameLoader.cosTable. deltaX
     * and deltaY are the per-frame velocity that moveStep adds to build tick and scratch.
     */
    int angleIndex, deltaX, deltaY;

    /**
     * Holds the bullets spawned by opcode 58 so that their speed can be raised together at idle
     * tick 15. Spawns that return null are not stored.
     */
    Vector childItems = new Vector();

    /**
     * Command rows for mode-2 track 3, taken from GameLoader.suitPatterns. reset reads this
     * instead of enemyDemo whenever speedX is 3.
     */
    short[][] patternTable = null;


    /**
     * Pairs of x and y positions where opcode 57 reappears. The -1 pairs sit at slots 8 and 10,
     * and the code sends those rolls to the player's side instead, so they are never used as a
     * position.
     */
    static final short[] SHAPE_TABLE =
            {16, 96, 191, 100, 16, 160, 192, 160, -1, -1, -1, -1};
    static final short[] OFFSET_TABLE =
            {66, 116, 156, 196, 149, -10, -50, -30, -90, -80};

    /**
     * Offsets for the opcode 8 barrage. Entries 0 to 4 are added to cameraX, and entries 5 to 9
     * are extra upward offsets for the same five bullets.
     */
    short[] offsetSteps =
            {24, 147, 85, 45, 114, 30, 90, 110, 140, 160};
    /**
     * Row 0 is used when flag 0 is 1 and row 1 otherwise. Entry j pairs with tileIds[j] in opcode
     * 53.
     */
    byte[][] tileGroups =
            {{36, 38, 0, 2, 4, 6, 8}, {24, 22, 20, 18, 16, 14, 12}}; // bullet directions per facing
    /**
     * Every entry is 20, so all seven directions of the chosen row fire on the same tick.
     */
    byte[] tileIds = {20, 20, 20, 20, 20, 20, 20}; // demo ticks at which a bullet is fired
    /**
     * Each row holds x offset, y offset, width, height, and a fifth value that getHitBoxFromTable
     * does not read. Rows are indexed by formationIndex, and the x offset is mirrored when flag 0
     * is 0.
     */
    static final short[][] hitBoxTable =
            {{15, -43, 20, 54, 20}, {15, -43, 70, 54, 30}, {15, -43, 70, 54, 30},
                    null, {0, -20, 30, 150, 50}, {15, -23, 70, 20, 50}};

    // pairs of (current demo track, next demo track)
    static final byte[][] actionLinks =
            {{1, 2}, {1, 3}, {5, 4}, {1, 6}, {12, 13}};

    byte bulletKind;
    /**
     * Mode-2 variant loaded from ss[8]. It selects the firing rules in update, the tile checks in
     * checkMapTiles and the contact rules in notifyHero.
     */
    byte mode2;
    /**
     * Copied from spriteKind in mode 1. Value 2 makes animation 8 release the guardians, and value
     * 10 makes opcode 8 fire its barrage. Both values keep the boss from starting a fall in
     * adjustForWall.
     */
    byte attackType;


    /**
     * 0 means no blinking. setMode(17) sets it to 1, and tickFlash then counts it up to 30.
     */
    int flashTimer = 0;

    byte[] paletteTable = {7, 1, 3, 3, 4, 5, 6, 7};

    /**
     * Speed of the animation 15 dash. Opcode 63 seeds it to 6, and so does the end of each
     * animation 15 cycle.
     */
    int counter;
    ActorPlayer hero;

    /**
     * Player position captured when opcode 63 aims the dash.
     */
    int cursorX, cursorY;
    /**
     * fireBullets sets bulletKindTag to a different value before each bullet it spawns.
     */
    int bulletCount,
            bulletKindTag;

    /**
     * Set on every hit (onHit, and GameCanvas on contact); nothing reads it.
     */
    boolean hitFlag;
    /**
     * Offset from posX, posY of the item moveStep spawns on a meteor kill; 0 spawns it at the
     * enemy.
     */
    int hitOffsetX, hitOffsetY;


    /**
     * Table rolled by reduceHealth. Only indexes 3, 7 and 11 hold 0; every other index holds -1
     * and spawns nothing.
     */
    static byte[] dirTable =
            {-1, -1, -1, 0, -1, -1, -1, 0, -1, -1, -1, 0, -1, -1};

    /**
     * Static, so the last drop roll is shared by every instance.
     */
    static byte lastDrop = 0;


    /**
     * type 1 to 3 picks the mode and the GameLoader table that index reads from. step is only a
     * marker that the catch blocks print to show how far setup got. Any other type leaves ss null,
     * so reading ss[0] throws, the message is printed, and enabled is not set to true.
     */
    public BossEnemy(int type, int index) {
        int step = 0;
        try {
            short[] ss = null;
            switch (type) {
                case MODE_ONE:
                    step = 1;
                    try {
                        mode = MODE_ONE;
                        // Columns used: 0 and 1 for position, 2 for the first track, 3 for hit
                        // points, 4 for the value reduceHealth subtracts from each hit, 5 for
                        // damage and 8 for the sprite kind.
                        ss = GameLoader.bossTable[index];
                        speedX = ss[2];
                        originX = ss[3];
                        height = ss[4];
                        damage = (byte) ss[5];
                        // Becomes 1 when the player's flags are 0, and 0 otherwise.
                        flags = (byte) ((game.player.flags == 0) ? 1 : 0);
                        spriteKind = (byte) ss[8];
                        attackType = (byte) spriteKind;
                        // The row index doubles as the row of GameLoader.actionMap that setMode
                        // checks in mode 1.
                        sectorIndex = (byte) index;
                        actionTimer = 20;
                    } catch (Exception ee) {
                        System.out.println("BOSS1 error = " + ee);
                    }
                    break;
                case MODE_TWO:
                    step = 2;
                    mode = MODE_TWO;
                    // Mode-2 rows: hit points in column 2, width in 3, formationIndex in 4,
                    // subState in 5, patternIndex in 6, sprite kind in 7 and variant in 8.
                    ss = GameLoader.enemyData[index];
                    step = 19;
                    // The three branches below load the same fields and differ only in their step
                    // markers.
                    mode2 = (byte) ss[8];
                    step = 10;
                    switch (mode2) {
                        case 0:
                            originX = ss[2];
                            width = ss[3];
                            formationIndex = (byte) ss[4];
                            subState = (byte) ss[5];
                            patternIndex = (byte) ss[6];
                            dropItem = (byte) GameLoader.dropTable[patternIndex][0];
                            originY = GameLoader.dropTable[patternIndex][1];
                            spriteKind = ss[7];
                            patternTable = GameLoader.suitPatterns[index];
                            setMode(STATE_STAND);
                            // Track 3 is the one read from patternTable, so a mode-2 enemy starts
                            // on its own pattern rows.
                            speedX = 3;
                            moveFlag = 2;
                            actionTimer = 10;
                            break;

                        case 1:
                        case 3:
                        case 4:
                        case 5:
                            step = 11;
                            originX = ss[2];
                            width = ss[3];
                            formationIndex = (byte) ss[4];
                            subState = (byte) ss[5];
                            patternIndex = (byte) ss[6];
                            dropItem = (byte) GameLoader.dropTable[patternIndex][0];
                            originY = GameLoader.dropTable[patternIndex][1];
                            spriteKind = ss[7];
                            patternTable = GameLoader.suitPatterns[index];
                            setMode(STATE_STAND);
                            speedX = 3;
                            moveFlag = 2;
                            actionTimer = 10;
                            break;

                        case 2:
                            step = 12;
                            originX = ss[2];
                            width = ss[3];
                            formationIndex = (byte) ss[4];
                            subState = (byte) ss[5];
                            patternIndex = (byte) ss[6];
                            dropItem = (byte) GameLoader.dropTable[patternIndex][0];
                            originY = GameLoader.dropTable[patternIndex][1];
                            step = 13;
                            spriteKind = ss[7];
                            patternTable = GameLoader.suitPatterns[index];
                            step = 14;
                            setMode(STATE_STAND);
                            speedX = 3;
                            moveFlag = 2;
                            actionTimer = 10;
                            break;
                    }
                    this.paused = false;
                    break;
                case MODE_THREE:
                    mode = MODE_THREE;
                    // Mode-3 rows: hit points in column 2, width in 3, originY in 5 and sprite
                    // kind in 7. With speedX at 0 the boss starts on track 0.
                    ss = GameLoader.creatureData[index];
                    lastTryX = posX;
                    lastIntY = posY;
                    originX = ss[2];
                    width = ss[3];

                    originY = ss[5];
                    spriteKind = ss[7];
                    flags = (byte) ((game.player.flags == 0) ? 1 : 0);
                    speedX = 0;
                    ai_type = -1;
                    setMode(STATE_STAND);
                    // The shared tail resets ai_type to -1 and calls reset() again, so the track
                    // begins at step 0 at the loaded position.
                    reset();
                    enabled = true;
                    drawEnabled = true;
                    break;
            }
            // Shared tail: position comes from columns 0 and 1. With ai_type at -1, the reset call
            // loads step 0 of track speedX.
            step = 5;
            posX = ss[0];
            posY = ss[1];
            ai_type = -1;
            step = 6;
            reset();
            step = 7;
            enabled = true;
        } catch (Exception e) {
            System.out.println("boss init error = " + e + "" + type + "bb = " + step);
        }
    }


    /**
     * Returns 1 when the boss is at a greater x than the player, and -1 otherwise, including when
     * both x values are equal.
     */
    int comparePlayerX() {
        if (posX > game.player.posX) {
            return 1;
        }
        return -1;
    }


    /**
     * Starts action n. First it sets the velocity for n according to mode, then it loads bits for
     * the chosen frame set and rewinds to frame 0. In mode 1, a -1 in actionMap[sectorIndex][n]
     * returns before anything changes, so that boss lacks the action; otherwise the map value
     * picks the frame set.
     */
    void setMode(byte n) {
        byte frameSet = 0;
        switch (mode) {
            case MODE_ONE:
                try {
                    if (GameLoader.actionMap[sectorIndex][n] == -1) {
                        return;
                    }
                    switch (n) {
                        case 1:
                            deltaX = signed(9);
                            deltaY = 0;
                            break;
                        case 2:
                            deltaX = signed(4);
                            deltaY = 0;
                            break;
                        case 3:
                            // Rises 4 per frame while drifting 1 per frame away from the player,
                            // because comparePlayerX gives +1 when the boss is at the greater x.
                            deltaY = -4;
                            deltaX = comparePlayerX();
                            break;
                        case 4:
                            // Starts a fall at deltaY 1. applyGravity then adds 4 per frame up to
                            // a cap of 16, giving 1, 5, 9, 13, 16.
                            deltaX = 0;
                            deltaY = 1;
                            break;
                        case 5:
                        case 16:
                            deltaX = 0;
                            deltaY = 0;
                            break;
                        case 7:
                            // Consumes the jump stored by opcode 7 and clears it, so a later
                            // setMode(7) without a new opcode 7 starts with no velocity.
                            deltaX = signed(savedSpeedX);
                            deltaY = savedSpeedY;
                            savedSpeedY = 0;
                            savedSpeedX = 0;
                            break;
                        case 8:
                            deltaX = 0;
                            break;
                        case 12:
                            // Action 12 shows the boss again after action 11 hid it at the end of
                            // that animation.
                            drawEnabled = true;
                            break;
                        case 13:
                            deltaX = 0;
                            break;
                        case 17:
                            // Starts the blink that tickFlash runs; the animation played is chosen
                            // further down.
                            flashTimer = 1;
                            break;
                        default:
                            deltaY = 0;
                            deltaX = 0;
                            break;
                    }
                    frameSet = GameLoader.actionMap[sectorIndex][n];
                } catch (Exception e) {
                    System.out.println("changeAction error = " + e + " action = " + n);
                }
                break;
            case MODE_TWO:
                switch (n) {
                    case 0:
                        deltaX = 0;
                        break;
                    case 2:
                        deltaX = signed(3);
                        deltaY = 0;
                        // Recorded for canAct, which ends move 2 once the distance covered from
                        // here reaches the distance still left to the player.
                        startX = posX;
                        break;
                    case 3:
                        // On stages 3 and 25 this walk moves 1 per frame instead of 2.
                        if (game.lastStage != 3 && game.lastStage != 25) {
                            deltaX = signed(2);
                            deltaY = 0;
                            break;
                        }
                        deltaX = signed(1);
                        deltaY = 0;
                        break;
                    case 4:
                        deltaX = 0;
                        deltaY = 1;
                        break;
                    case 5:
                        // Variant 4 jumps straight up at -10 and keeps its current deltaX. Every
                        // other variant leaps forward 4 and up 6.
                        switch (mode2) {
                            case 4:
                                deltaY = -10;
                                break;
                            default:
                                deltaX = signed(4);
                                deltaY = -6;
                                break;
                        }
                        animSet = 5;
                        break;
                    case 6:
                        deltaY = -10;
                        break;
                    case 7:
                        deltaX = signed(3);
                        deltaY = 0;
                        break;
                    case 8:
                        // Hops back 1 and up 4.
                        deltaX = -signed(1);
                        deltaY = -4;
                        animSet = 8;
                        break;
                    case 10:
                        drawEnabled = true;
                        break;
                    case 11:
                        deltaX = 0;
                        break;
                    default:
                        deltaY = 0;
                        deltaX = 0;
                        break;
                }
                // Modes 2 and 3 use the action number itself as the frame set.
                frameSet = n;
                break;
            case MODE_THREE:
                switch (n) {
                    case STATE_STAND:
                        deltaX = 0;
                        break;
                    case 2:
                        // Mode 3's action 2 hops back 1 and up 4. applyGravity has no mode-3 case,
                        // so these deltas stay until a command changes them.
                        deltaX = -signed(1);
                        deltaY = -4;
                        animSet = 2;
                        break;
                    default:
                        break;
                }
                frameSet = n;
                break;
        }
        int step = 0;
        try {
            step = 1;
            // Action 17 plays animation 1, so the flashTimer blink runs over the normal animation.
            // Every other n becomes animSet unchanged.
            if (n == 17) {
                animSet = 1;
            } else {
                animSet = n;
            }
            step = 2;
            // update compares frameIndex against the last index of bits to detect the end of an
            // animation.
            bits = GameLoader.drawPaletteC[spriteKind][frameSet];
            step = 3;
            frameIndex = 0;
            step = 4;
            frameValue = bits[frameIndex];
        } catch (Exception e) {
            System.out.println("updateeror = " + e + " aa = " + step);
        }
    }

    /**
     * Does the per-frame work of the current command in buffer. In mode 1 it is keyed on buffer[0]
     * and timed by idleTicks, which reset sets to 1 when the command starts. canAct returns false
     * for commands 50 to 62, so they end when this method calls reset or gotoState. Mode 2
     * switches between tracks 2 and 3 here, and mode 3 only turns toward the player.
     */
    void updateDemo() {

        switch (mode) {
            case 1:
                try {
                    switch (buffer[0]) {
                        case 3:
                            // Command 3: at tick 20 the boss hides at its current spot; at tick 25
                            // it reappears at 100, 100 and moves on to the next step.
                            switch (idleTicks) {
                                case 20:
                                    savedX = posX;
                                    savedY = posY;
                                    setMode((byte) 11);
                                    break;
                                case 25:
                                    posX = 100;
                                    posY = 100;
                                    setMode((byte) 12);
                                    reset();
                                    break;
                            }
                            break;
                        // Command 50 fires a volley chosen by the stage, using buffer[1] as speed,
                        // and advances at once. Other stages fire nothing but still advance.
                        case 50: {
                            int step = 0;
                            try {
                                step = 1;
                                switch (game.lastStage) {
                                    case 3:
                                        step = 2;
                                        fireBullets(1, buffer[1]);
                                        break;
                                    case 17:
                                        step = 3;
                                        fireBullets(2, buffer[1]);
                                        break;
                                    case 25:
                                        step = 4;
                                        fireBullets(3, buffer[1]);
                                        break;
                                }
                                step = 5;
                                reset();
                            } catch (Exception e) {
                                System.out.println("T1  error = " + e + "aa = " + step);
                            }
                            break;
                        }
                        // Command 51 turns toward the player and advances in the same frame.
                        case 51:
                            if (game.player.posX > posX) {
                                setFlag((byte) 0, (byte) 1);
                            } else {
                                setFlag((byte) 0, (byte) 0);
                            }
                            reset();
                            break;
                        case 53: {
                            // Directions come from the facing row of tileGroups. Since every
                            // tileIds entry is 20, all seven shots leave together at tick 20.
                            byte[] ss = (getFlag((byte) 0) == 1) ? tileGroups[0] : tileGroups[1];
                            for (int j = 0; j < tileIds.length; j++) {
                                if (idleTicks == tileIds[j]) {
                                    Bullet.spawn(
                                            ss[j],
                                            6,
                                            2,
                                            posX + signed(13),
                                            posY - 35,
                                            1,
                                            0,
                                            game.enemyBullets);
                                }
                            }
                            // reset set idleLimit to 60 for this command, so the step lasts until
                            // tick 61.
                            if (idleTicks > idleLimit) {
                                reset();
                            }
                            break;
                        }
                        case 54:
                            // Command 54: hide at tick 10. At tick 20, reappear 30 pixels from the
                            // player: on the lower-x side when the player's flag 0 is 1, otherwise
                            // on the higher-x side, facing the player. Strike with action 9 at
                            // tick 24, hide at 30, and return to the saved spot at 36.
                            switch (idleTicks) {
                                case 10:
                                    savedX = posX;
                                    savedY = posY;
                                    setMode((byte) 11);
                                    break;
                                case 20:
                                    if (game.player.getFlag((byte) 0) == 1) {
                                        posX = game.player.posX - 30;
                                        setFlag((byte) 0, (byte) 1);
                                    } else {
                                        posX = game.player.posX + 30;
                                        setFlag((byte) 0, (byte) 0);
                                    }
                                    posY = game.player.posY;
                                    setMode((byte) 12);
                                    break;
                                case 24:
                                    setMode((byte) 9);
                                    break;
                                case 30:
                                    setMode((byte) 11);
                                    break;
                                case 36:
                                    posX = savedX;
                                    posY = savedY;
                                    setMode((byte) 12);
                                    break;
                            }
                            if (idleTicks > idleLimit) {
                                reset();
                            }
                            break;
                        // Command 55 fires one bullet aimed at the player every frame until
                        // idleTicks passes buffer[1].
                        case 55:
                            Bullet.spawn(
                                    GameLoader.angleIndex(game.player.posX - posX, game.player.posY - posY),
                                    10,
                                    2,
                                    posX + signed(13),
                                    posY - 35,
                                    1,
                                    2,
                                    game.enemyBullets);
                            if (idleTicks > idleLimit) {
                                reset();
                            }
                            break;
                        case 56:
                            // Command 56 hides at tick 10 and reappears at buffer[1], buffer[2] at
                            // tick 20.
                            switch (idleTicks) {
                                case 10:
                                    setMode((byte) 11);
                                    break;
                                case 20:
                                    posX = buffer[1];
                                    posY = buffer[2];
                                    setMode((byte) 12);
                                    break;
                            }
                            if (idleTicks > idleLimit) {
                                reset();
                            }
                            break;
                        case 57:
                            switch (idleTicks) {
                                case 2:
                                    KeyItem.spawn(posX, posY, 1, 24, 1);
                                    setMode((byte) 11);
                                    break;
                            }
                            // After 15 ticks the boss shows again at a random SHAPE_TABLE pair.
                            // Rolls of slot 8 or 10 land on the -1 pairs, so those rolls place it
                            // at the player's x plus 30 and switch to track 7 instead. Both
                            // branches replace buffer, so this block runs only once.
                            if (idleTicks > idleLimit) {
                                setMode((byte) 12);
                                int slot = GameLoader.randomInt(6) * 2;
                                if (slot != 8 && slot != 10) {
                                    posX = SHAPE_TABLE[slot];
                                    posY = SHAPE_TABLE[slot + 1];
                                    reset();
                                } else {
                                    posX = game.player.posX + 30;
                                    posY = game.player.posY;
                                    gotoState(7);
                                }
                            }
                            break;
                        case 58:
                            // Command 58 spawns six bullets at tick 2, alternating between y 320
                            // and y 0. Each gets a random x from cameraX, plus 30 more per index.
                            // At tick 15 every stored bullet gets speed 20.
                            switch (idleTicks) {
                                case 2:
                                    childItems.removeAllElements();
                                    for (int j = 0; j < 6; j++) {
                                        int i = GameLoader.randomInt(176) + game.cameraX;
                                        Bullet bullet;
                                        if (j % 2 == 0) {
                                            bullet = Bullet.spawn(10, 0, 1, i + j * 30, 320, 1, 0, game.enemyBullets);
                                        } else {
                                            bullet = Bullet.spawn(30, 0, 2, i + j * 30, 0, 1, 0, game.enemyBullets);
                                        }
                                        if (bullet != null) {
                                            childItems.addElement(bullet);
                                        }
                                    }
                                    break;
                                case 15:
                                    for (int j = 0; j < childItems.size(); j++) {
                                        ((Bullet) childItems.elementAt(j)).speed = 20;
                                    }
                                    break;
                            }
                            if (idleTicks > idleLimit) {
                                reset();
                            }
                            break;
                        case 59:
                            // Command 59 picks a follow-up track from sectorIndex at tick 3. Other
                            // sectorIndex values have no case here.
                            switch (sectorIndex) {
                                case 0:
                                case 5:
                                    if (idleTicks == 3) {
                                        gotoState(9);
                                    }
                                    break;
                                case 1:
                                    if (idleTicks == 3) {
                                        gotoState(3);
                                    }
                                    break;
                                case 4:
                                    if (idleTicks == 3) {
                                        gotoState(11);
                                    }
                                    break;
                            }
                            break;
                        case 60:
                            // Commands 60 and 62 switch straight to tracks 10 and 13.
                            gotoState(10);
                            break;
                        case 62:
                            gotoState(13);
                            break;
                    }
                } catch (Exception e) {
                    System.out.println("boss1 error ex = " + e + " buffer[0] = " + buffer[0]);
                }
                break;
            case 2:
                // In mode 2, speedX is the track number. Track 2 switches to 3 once the formation
                // box stops touching the player's box, and track 3 switches back to 2 when they
                // touch. A null box, as for formation 3, never switches.
                switch (speedX) {
                    case 2:
                        if (getHitBoxFromTable() != null && !Sprite.intersects(getHitBoxFromTable(), game.player.getBorder(true))) {
                            gotoState(3);
                        }
                        break;
                    case 3:
                        if (getHitBoxFromTable() != null && Sprite.intersects(getHitBoxFromTable(), game.player.getBorder(true))) {
                            gotoState(2);
                        }
                        break;
                }
                break;
            case MODE_THREE:
                faceHero();
                switch (speedX) {
                    default:
                        break;
                }
                break;
        }

    }

    /**
     * Blinks the boss: each call advances flashTimer, showing the boss on even counts and hiding
     * it on odd ones. Starting from 1, the twenty-ninth call reaches 30, which ends the blink,
     * leaves the boss shown and clears game.bossFlashing.
     */
    void tickFlash() {
        if (flashTimer != 0) {
            flashTimer += 1;
            if (flashTimer % 2 == 0) {
                drawEnabled = true;
            } else {
                drawEnabled = false;
            }
            if (flashTimer >= 30) {
                flashTimer = 0;
                this.drawEnabled = true;
                game.bossFlashing = false;
            }
        }
    }


    /**
     * Per-frame entry, which returns at once while inactive. Each mode first handles a frame index
     * that ran past the end of bits, choosing the next action, and then reloads frameValue. The
     * shared tail then runs notifyHero, moveStep, commitMove, update2 and updateDemo in that
     * order; moveStep must fill tick and scratch before commitMove copies them into the position.
     */
    void update() {
        int step = 0;
        try {
            if (!active) {
                return;
            }
            int n = 1;
            // Taken before any setMode below can swap bits, so the end test uses the animation
            // that was playing.
            int lastFrame = bits.length - 1;
            int n5 = 20;

            switch (mode) {
                case 1:
                    try {
                        // Mode 1 animation ends: animations 9 and 12 return to standing, 11 hides
                        // the boss, and 15 reseeds the dash speed.
                        if (frameIndex > lastFrame) {
                            frameIndex = 0;
                            switch (animSet) {
                                case 9:
                                    setMode(STATE_STAND);
                                    break;
                                case 11:
                                    drawEnabled = false;
                                    break;
                                case 12:
                                    setMode(STATE_STAND);
                                    break;
                                case 15:
                                    counter = 6;
                                    break;
                            }
                        }
                        tickFlash();
                        frameValue = bits[frameIndex];
                        // Animation 14 chases the player's position with 30 added to y, at 8 per
                        // step. Adding 10 to the angle in the 40-step cycle gives a quarter turn
                        // for the second component, and >> 6 divides by 64, so a table value of 64
                        // yields the full 8. posX moves here, and moveStep then builds tick from
                        // the moved posX.
                        if (animSet == 14) {
                            moveSpeed = 8;
                            angleIndex = GameLoader.angleIndex(game.player.posX - posX,
                                    (game.player.posY + 30) - posY);
                            deltaX = ((moveSpeed * GameLoader.cosTable[angleIndex]) >> 6);
                            deltaY = ((moveSpeed * GameLoader.cosTable[(angleIndex + 10) % 40]) >> 6);
                            posX = posX + deltaX;
                            posY = posY + deltaY;
                        }
                        // Animation 15 dashes along the stored angleIndex. counter rises by 2 for
                        // the step and is then set to 7, so the first step after opcode 63 uses 8
                        // and each later one uses 9; the reseed to 6 at the animation's end gives
                        // 8 again.
                        if (animSet == 15) {
                            counter = counter + 2;
                            deltaX = ((counter * GameLoader.cosTable[angleIndex]) >> 6);
                            deltaY = ((counter * GameLoader.cosTable[(angleIndex + 10) % 40]) >> 6);
                            posX = posX + deltaX;
                            posY = posY + deltaY;
                            counter = 7;
                        }
                        // Calls game.setShake when the strike animation reaches frame value 6.
                        if (animSet == 9) {
                            if (frameValue == 6) {
                                game.setShake(0, 2, 0, 30);
                            }
                        }
                        // For attackType 2, frame value 4 calls game.setShake. Each guardian that
                        // is not yet paused gets a KeyItem spawned at it and is marked paused and
                        // active, so each guardian is handled only once.
                        if (animSet == 8) {
                            switch (attackType) {
                                default:
                                    break;
                                case 2:
                                    if (frameValue == 4) {
                                        game.setShake(0, 2, 0, 30);
                                        if (GameLoader.enemyData != null) {
                                            for (int i = 0, length = GameLoader.enemyData.length; i < length; i++) {
                                                if (!game.guardians[i].paused) {
                                                    KeyItem.spawn(game.guardians[i].posX, game.guardians[i].posY, 1, 24, 1);
                                                    game.guardians[i].paused = true;
                                                    game.guardians[i].active = true;
                                                }
                                            }
                                        }
                                    }
                                    break;
                            }
                        }
                    } catch (Exception e3) {
                        System.out.println("update boss1 error = " + e3);
                    }
                    break;
                case MODE_TWO:
                    try {
                        // Mode 2 animation ends, chosen by variant. The default branch covers
                        // variant 1 and any other value without its own case.
                        if (this.frameIndex > lastFrame) {

                            this.frameIndex = 0;
                            switch (mode2) {
                                default:
                                    switch (animSet) {
                                        case 1:
                                        case 5:
                                        case 6:
                                        case 7:
                                        case 18:
                                        case 19:
                                            setMode(STATE_STAND);
                                            break;
                                        case 10:
                                            // Inside the default branch, only variant 1 has a
                                            // follow-up after animation 10: subState 0 walks, and
                                            // any other subState stands.
                                            switch (mode2) {
                                                case 1:
                                                    if (subState == 0) {
                                                        setMode((byte) 3);
                                                    } else {
                                                        setMode((byte) 0);
                                                    }
                                                    break;
                                            }
                                            break;
                                        case 12:
                                            this.drawEnabled = false;
                                            break;
                                    }
                                    break;
                                case 0:
                                    switch (this.animSet) {
                                        // Fires on every third completed shot animation.
                                        // shotCounter is compared before it increments, so counts
                                        // 0 and 1 pass without firing, and count 2 fires and
                                        // resets to 0.
                                        case 1: {
                                            int angle = GameLoader.angleIndex(game.player.posX - this.posX, game.player.posY - posY);
                                            if (this.shotCounter++ > 1) {
                                                Bullet.spawn(angle, 7, 1, this.posX + signed(13), this.posY - 18, 1, 7, game.enemyBullets);
                                                shotCounter = 0;
                                            }
                                            this.reset();
                                            break;
                                        }
                                        case 10:
                                            this.setMode((byte) 0);
                                            break;
                                    }
                                    break;
                                case 2:
                                    switch (this.animSet) {
                                        case 1:
                                            Bullet.spawn(GameLoader.angleIndex(game.player.posX - this.posX, game.player.posY - this.posY),
                                                    7, 1, this.posX + signed(13), this.posY - 16, 1, 3, game.enemyBullets);
                                            this.reset();
                                            break;
                                        case 5:
                                        case 6:
                                            this.setMode((byte) 0);
                                            break;
                                        case 10:
                                            // subState 1 walks again, 3 stands and also stops
                                            // vertical motion, and every other value stands.
                                            switch (this.subState) {
                                                case 1:
                                                    this.setMode((byte) 3);
                                                    break;
                                                case 2:
                                                    this.setMode((byte) 0);
                                                    break;
                                                case 3:
                                                    this.setMode((byte) 0);
                                                    this.deltaY = 0;
                                                    break;
                                                default:
                                                    this.setMode((byte) 0);
                                                    break;
                                            }
                                            break;
                                    }
                                    break;
                                case 3:
                                    // Variant 3 deactivates once the x computed by the previous
                                    // moveStep is 0 or less.
                                    if (tick <= 0) {
                                        active = false;
                                    }
                                    switch (animSet) {
                                        case 1: {
                                            // Sets a velocity of 5 per frame aimed at the player,
                                            // then advances the track.
                                            int angle = GameLoader.angleIndex(game.player.posX - posX, game.player.posY - posY);
                                            moveSpeed = 5;
                                            deltaX = moveSpeed * GameLoader.cosTable[angle] >> 6;
                                            deltaY = moveSpeed * GameLoader.cosTable[(angle + 10) % 40] >> 6;
                                            this.reset();
                                            break;
                                        }
                                        case 9:
                                            GameLoader.angleIndex(game.player.posX - this.posX, game.player.posY - posY);
                                            Bullet.spawn(30, 10, 5, posX, posY, 5, 2, game.enemyBullets);
                                            // gotoState already loads step 0 of track 4, and the
                                            // following reset moves on to step 1.
                                            this.gotoState(4);
                                            this.reset();
                                            break;
                                        case 10:
                                            this.setMode((byte) 0);
                                            break;
                                    }
                                    break;
                                case 4:
                                    switch (animSet) {
                                        case 1: {
                                            int angle = GameLoader.angleIndex(game.player.posX - posX, game.player.posY - posY);
                                            // Fires on every twelfth completion: counts 0 to 10
                                            // fail the test, and 11 fires and resets.
                                            if (shotCounter++ > 10) {
                                                Bullet.spawn(angle, 7, 1, posX + signed(5), posY - 5, 1, 4, game.enemyBullets);
                                                shotCounter = 0;
                                            }
                                            this.reset();
                                            break;
                                        }
                                        case 10:
                                            // subState 2 walks after animation 10, and 0 or 1
                                            // stand. Any other value replays animation 10 from
                                            // frame 0.
                                            switch (subState) {
                                                case 0:
                                                case 1:
                                                    setMode((byte) 0);
                                                    break;
                                                case 2:
                                                    setMode((byte) 3);
                                                    break;
                                            }
                                            break;
                                    }
                                    break;
                                case 5:
                                    switch (animSet) {
                                        case 1: {
                                            int angle = GameLoader.angleIndex(game.player.posX - posX, game.player.posY - posY);
                                            if (shotCounter++ > 10) {
                                                Bullet.spawn(angle, 7, 1, posX + signed(5), posY - 5, 1, 5, game.enemyBullets);
                                                shotCounter = 0;
                                            }
                                            reset();
                                            break;
                                        }
                                        case 10:
                                            switch (subState) {
                                                case 0:
                                                case 1:
                                                    this.setMode((byte) 0);
                                                    break;
                                                case 2:
                                                    this.setMode((byte) 3);
                                                    break;
                                            }
                                            break;
                                    }
                                    break;
                            }

                        }
                        // Reloaded here because a setMode above may have swapped bits and rewound
                        // frameIndex.
                        this.frameValue = this.bits[this.frameIndex];

                        notifyHero();


                    } catch (Exception e4) {
                        System.out.println("boss2 =-" + e4);
                    }
                    break;
                case MODE_THREE:
                    // Mode 3: the end of animation 3 fires an aimed bullet, switches to the action
                    // 2 hop and advances the track.
                    if (frameIndex > lastFrame) {
                        frameIndex = 0;
                        switch (animSet) {
                            case 3:
                                Bullet.spawn(
                                        GameLoader.angleIndex(game.player.posX - posX, game.player.posY - posY),
                                        15,
                                        1,
                                        posX + signed(13),
                                        posY - 18,
                                        1,
                                        6,
                                        game.enemyBullets);
                                setMode((byte) 2);
                                reset();
                                break;
                        }
                    }
                    this.frameValue = this.bits[this.frameIndex];
                    // Animation 2 commits movement here as well as in the shared tail, and
                    // animation 3 checks contact here as well.
                    switch (this.animSet) {
                        case 2:
                            commitMove();
                            break;
                        case 3:
                            notifyHero();
                            break;
                        default:
                            break;
                    }
                    break;
            }

            // bufferA records which tail call was running when an exception reaches the catch
            // below.
            int bufferA = 2;
            try {
                notifyHero();
                bufferA = 1;
                moveStep();
                bufferA = 2;
                commitMove();
                bufferA = 3;

                update2();
                bufferA = 4;
                updateDemo();
                bufferA = 5;


            } catch (Exception e) {
                System.out.println("other =" + e + "---------" + bufferA);
            }

        } catch (Exception em) {
            System
                    .out
                    .println("update enemy error = " + em + "  actType =" + mode + " debug = ");
        }


    }

    /**
     * Builds the next position into tick and scratch, keeps the old one in lastX and lastY, and
     * tests the boss box against game.bullets. Any enabled hit damages the boss: mode 2 passes its
     * whole current originX, and modes 1 and 3 pass a quarter of it. reduceHealth then subtracts
     * that amount less height, at least 1. tryAttach runs last.
     */
    void moveStep() {

        tick = posX + deltaX;
        scratch = posY + deltaY;
        lastX = posX;
        lastY = posY;


        Sprite sprite = (Bullet) game.findHitObject(this.getBorder(true), game.bullets);
        if (sprite != null && sprite.enabled) {
            // A bullet of sprite kind 5 in animation 0 that hits a mode-2 enemy sets lockedIndex
            // to 9. While lockedIndex is 9, reduceHealth skips its own KeyItem at a kill.
            if (sprite.spriteKind == 5 && sprite.animSet == 0 && mode == 2) {
                game.player.lockedIndex = 9;
                KeyItem.spawn(posX + hitOffsetX, posY + hitOffsetY, 10, 23, 1);
            }
            if (mode == MODE_TWO) {
                onHit(originX);
            } else if (mode == MODE_ONE || mode == MODE_THREE) {
                // Example: originX 100 and height 5 give an amount of 25, so the hit removes 20
                // and leaves 80. The next hit passes 20 and removes 15, leaving 65.
                onHit(originX / 4);
            }
        }

        tryAttach();

    }

    void commitMove() {
        // Movement is committed only while game.screen is 5. Otherwise tick and scratch are
        // dropped and the position stays.
        if (game.screen != 5) {
            return;
        }
        int step = 0;
        try {
            step = 1;
            // Gravity changes deltaY only after moveStep has built tick and scratch, so it affects
            // the next frame's step. adjustForWall can rewrite tick before it is copied to posX.
            applyGravity();
            step = 2;
            checkMapTiles();
            posX = tick;
            posY = scratch;

        } catch (Exception e) {
            System.out.println("111111111111ex = " + e + " debug = " + step);
        }
    }

    /**
     * Chooses the order of the horizontal and vertical checks. Mode 1 checks vertically first
     * during animations 4, 12 and 15 (falling, reappearing and dashing) and horizontally first
     * otherwise. Mode-2 variants 0 and 5 check only horizontally, and variant 3 skips tiles. Mode
     * 3 calls both checks, but neither has a mode-3 case.
     */
    void checkMapTiles() {
        try {
            switch (mode) {
                case 1:
                    switch (animSet) {
                        case 4:
                        case 12:
                        case 15:
                            checkTileSide();
                            checkTileDown();
                            break;
                        default:
                            checkTileDown();
                            checkTileSide();
                            break;
                    }
                    break;
                case 2:
                    switch (mode2) {
                        case 0:
                        case 5:
                            checkTileDown();

                            break;
                        case 3:

                            break;
                        default:
                            int step = 0;
                            try {
                                step = 1;
                                checkTileDown();
                                step = 2;
                                checkTileSide();
                            } catch (Exception e2) {
                                System.out.println("000000000000000ex1 = " + e2 + " d =" + step);
                            }
                            break;

                    }
                    break;
                case 3:
                    checkTileDown();
                    checkTileSide();
                    break;
            }
        } catch (Exception ee) {
            System.out.println("map checko " + ee);
        }
    }


    // horizontal tile check
    void checkTileDown() {
        // A horizontal move goes through seekPosition(0). With no horizontal motion,
        // adjustForWall(0) snaps tick to the edge of a solid column.
        switch (mode) {

            case 1:
            case 2:
                if (deltaX != 0) {
                    seekPosition(0);
                } else {
                    adjustForWall(0);
                }
                break;
        }
    }

    // vertical tile check
    void checkTileSide() {
        // In mode 1, a rise ignores the seekPosition result. A fall for which seekPosition(1)
        // returns true stands the boss, and after a jump (animation 7) it also advances the track.
        // With no vertical motion, adjustForWall(1) may start a fall. Mode 2 stands only after
        // animation 4, and it treats a rise like no vertical motion.
        switch (mode) {

            case 1:
                if (deltaY < 0) {
                    seekPosition(1);
                } else if (deltaY > 0) {
                    if (seekPosition(1)) {
                        switch (animSet) {
                            case 7:
                                setMode(STATE_STAND);
                                reset();
                                break;
                            default:
                                setMode(STATE_STAND);
                        }
                    }
                } else {
                    adjustForWall(1);
                }
                break;

            case 2:
                try {
                    if (deltaY > 0) {
                        if (seekPosition(1)) {
                            switch (animSet) {
                                case 4:
                                    setMode(STATE_STAND);
                                    break;
                                default:
                                    break;
                            }
                        }
                    } else {
                        adjustForWall(1);
                    }
                } catch (Exception e) {

                }
                break;
        }
    }

    /**
     * i 0 handles the side and i 1 the floor. For i 1, a standing boss that seekPosition(1)
     * rejects, that is not blocked and that has no holder starts falling with action 4. In mode 1,
     * attackType 2 and 10 do not fall this way.
     */
    void adjustForWall(int i) {
        switch (mode) {

            case 1:
                if (i == 0) {
                    // edge is the width plus offset of the current animation's box, read at column
                    // animSet * 2 of the box tables. Corner cells 2 and 3 are used when flag 0 is
                    // 1, and cells 0 and 1 otherwise.
                    int edge = GameLoader.actorBoxSizes[this.spriteKind][this.animSet << 1] + GameLoader.actorBoxOffsets[this.spriteKind][this.animSet << 1];
                    int[] edgeL, edgeR;
                    if (this.getFlag((byte) 0) == 1) {
                        edgeL = this.getCellRange(2);
                        edgeR = this.getCellRange(3);
                    } else {
                        edgeL = this.getCellRange(0);
                        edgeR = this.getCellRange(1);
                    }
                    // Scans the rows between the two corner cells on the leading column. Every
                    // tile that isSolid accepts snaps nextX to that column.
                    for (int tileY = edgeL[1] + 1; tileY <= edgeR[1]; tileY++) {
                        if (Actor.isSolid(game.tileAt(edgeL[0], tileY))) {
                            if (this.getFlag((byte) 0) == 1) {
                                // Tiles are 16 wide in this arithmetic. With edgeL[0] = 10 and
                                // edge = 12, flag 1 puts tick at 160 - 12 + 1 = 149, and otherwise
                                // at 160 + 16 + 12 - 2 = 186.
                                this.tick = edgeL[0] * 16 - edge + 1;
                            } else {
                                this.tick = edgeL[0] * 16 + 16 + edge - 2;
                            }
                        }
                    }
                } else if (i == 1) {
                    switch (animSet) {
                        default:
                            break;
                        case STATE_STAND:
                            if (!this.seekPosition(1) && !this.blocked && !this.hasHolder() && this.attackType != 2 && this.attackType != 10) {
                                this.setMode((byte) 4);
                            }
                            break;

                    }
                }
                break;
            // Same side snap as mode 1. Mode 2 also lets animations 2 and 3 start a fall, and it
            // has no attackType exception.
            case 2:
                int step = 0;
                try {
                    if (i == 0) {
                        int stepSize = 1;
                        step = 2;
                        int shift = 0;
                        int edge = GameLoader.actorBoxSizes[this.spriteKind][this.animSet << 1] + GameLoader.actorBoxOffsets[this.spriteKind][this.animSet << 1];
                        step = 3;
                        int[] edgeL, edgeR;
                        if (this.getFlag((byte) 0) == 1) {
                            edgeL = this.getCellRange(2);
                            edgeR = this.getCellRange(3);
                        } else {

                            edgeL = this.getCellRange(0);
                            edgeR = this.getCellRange(1);
                        }
                        for (int tileY = edgeL[1] + 1; tileY <= edgeR[1]; tileY++) {
                            if (Actor.isSolid(game.tileAt(edgeL[0], tileY))) {
                                if (this.getFlag((byte) 0) == 1) {
                                    this.tick = edgeL[0] * 16 - edge + 1;
                                } else {
                                    this.tick = edgeL[0] * 16 + 16 + edge - 2;
                                }
                            }
                        }
                    } else if (i == 1) {
                        step = 4;
                        switch (animSet) {
                            default:
                                break;
                            case STATE_STAND:
                            case 2:
                            case 3:
                                if (!this.seekPosition(1) && !this.blocked && !this.hasHolder()) {
                                    step = 6;
                                    this.setMode((byte) 4);
                                }
                                break;
                        }
                    }
                } catch (Exception e) {
                    System.out.println("boss222222222222222222 = " + e + " debug = " + step);
                }
                break;

        }
    }

    /**
     * Mode 1 falls (animation 4) gain 4 per frame and jumps (animation 7) gain speedFactor, both
     * capped at 16. Mode 2 falls gain 7 per frame up to 28, giving 1, 8, 15, 22, 28. Mode-2
     * animation 5 drops deltaY from 16 or more to 5, animation 6 caps it at 16, and animation 10
     * stops sideways motion. Mode 3 has no case.
     */
    void applyGravity() {
        switch (mode) {
            case 1:
                switch (animSet) {
                    case 4:
                        deltaY += 4;
                        if (deltaY >= 16) {
                            deltaY = 16;
                        }
                        break;
                    case 7: {
                        int previous = deltaY;
                        deltaY += speedFactor;
                        // On stages 5 and 39, the frame where deltaY turns from negative to zero
                        // or more fires the three-way spread. With deltaY -12 and speedFactor 3,
                        // that is the step from -3 to 0.
                        if ((game.lastStage == 5 || game.lastStage == 39) && previous < 0 && deltaY >= 0) {
                            fireBullets(3, 15);
                        }
                        if (deltaY >= 16) {
                            deltaY = 16;
                        }
                        break;
                    }
                }
                break;
            case 2:
                switch (animSet) {
                    case 4:
                        deltaY += 7;
                        if (deltaY >= 28) {
                            deltaY = 28;
                        }
                        break;
                    case 5:
                        if (deltaY >= 16) {
                            deltaY = 5;
                        }
                        break;
                    case 6:
                        if (deltaY >= 16) {
                            deltaY = 16;
                        }
                        break;
                    case 10:
                        deltaX = 0;
                        break;
                }
                break;
        }
    }

    /**
     * Animation 10 jitters the sprite by adding 1 to drawX on even frames and subtracting 1 on odd
     * frames.
     */
    void prepareDraw() {
        if (this.animSet == 10) {
            if (this.frameIndex % 2 == 0) {
                drawX++;
            } else {
                drawX--;
            }
        }
    }

    // advances to the next step of the current demo track
    void reset() {
        switch (mode) {
            case 1: {
                int step = 0;
                try {
                    step = 1;
                    // Mode 1: past the end of track speedX, a nested call restarts the track at
                    // step 0, and the checks below may then switch to another track. Otherwise the
                    // row is loaded; negative opcodes do nothing here.
                    ++ai_type;
                    if (ai_type >= GameLoader.bossDemo[speedX].length) {
                        ai_type = -1;
                        reset();
                        // On stages 3 and 25, the end of a track goes to track 2 once no
                        // companions are active.
                        if (game.lastStage == 3 || game.lastStage == 25) {
                            if (game.activeCompanions == 0) {
                                gotoState(2);
                            }
                        }
                        // Scans bossTable rows except the last. A row whose column 6 is the
                        // current stage applies its actionLinks pair; for example, row 2 {5, 4}
                        // moves from track 5 to track 4. actionLinks has five rows, so bossTable
                        // needs at most six rows for this index to stay in range.
                        for (int i21 = 0; i21 < GameLoader.bossTable.length - 1; i21++) {
                            if (game.lastStage == GameLoader.bossTable[i21][6]) {
                                for (int i3 = 0; i3 < actionLinks[i21].length / 2; i3++) {
                                    if (speedX == actionLinks[i21][i3 << 1]) {
                                        gotoState(actionLinks[i21][(i3 << 1) + 1]);
                                    }
                                }
                            }
                        }
                    } else {
                        step = 2;
                        // ai_type is the step index within track speedX.
                        buffer = GameLoader.bossDemo[speedX][ai_type];
                        if (buffer[0] >= 0) {
                            switch (buffer[0]) {
                                // Opcodes without a case of their own are prepared here and then
                                // passed to setMode, so the opcode number is also the action
                                // number.
                                default:
                                    step = 3;
                                    switch (buffer[0]) {
                                        case 1:
                                            // Opcode 1 faces the target x in buffer[1]: flag 0
                                            // becomes 1 when the target is at a greater x.
                                            if (posX < buffer[1]) {
                                                setFlag((byte) 0, (byte) 1);
                                            } else {
                                                setFlag((byte) 0, (byte) 0);
                                            }
                                            break;
                                        case 3:
                                            idleTicks = 1;
                                            idleLimit = 26;
                                            break;
                                        case 5:
                                        case 10:
                                            idleTicks = 1;
                                            idleLimit = buffer[1];
                                            break;
                                        // Stored before setMode(7) below, which reads them and
                                        // clears them.
                                        case 7:
                                            savedSpeedX = buffer[1];
                                            savedSpeedY = buffer[2];
                                            speedFactor = buffer[3];
                                            break;
                                        case 8:
                                            // Only attackType 10 fires the five bullets from
                                            // above. Bullet j starts at cameraX + offsetSteps[j]
                                            // and 160 + offsetSteps[j + 5] above posY, so the
                                            // first one is at cameraX + 24, posY - 190.
                                            if (attackType == 10) {
                                                for (int j = 0; j < 5; j++) {
                                                    Bullet.spawn(
                                                            30,
                                                            15,
                                                            2,
                                                            game.cameraX + offsetSteps[j],
                                                            posY - 320 / 2 - offsetSteps[j + 5],
                                                            5,
                                                            3,
                                                            game.enemyBullets);
                                                }
                                            }
                                            break;
                                        case 14:
                                            idleTicks = 1;
                                            idleLimit = buffer[1];
                                            break;
                                    }
                                    // In mode 1, setMode returns early when actionMap holds -1.
                                    // The previous action then keeps running, with the values set
                                    // above.
                                    setMode((byte) buffer[0]);
                                    step = 6;
                                    break;
                                // Opcode 15 sets only a wait. canAct starts its animation once the
                                // boss stands at animation 0.
                                case 15:
                                    idleTicks = 1;
                                    idleLimit = 30;
                                    break;
                                case 50:
                                case 51:
                                    break;
                                // Opcode 53 stands the boss, sets its facing from buffer[1] and
                                // gives updateDemo 60 ticks to fire.
                                case 53:
                                    idleTicks = 1;
                                    idleLimit = 60;
                                    setMode((byte) 0);
                                    setFlag((byte) 0, (byte) buffer[1]);
                                    break;
                                case 54:
                                    idleTicks = 1;
                                    idleLimit = 60;
                                    break;
                                case 55:
                                    idleTicks = 1;
                                    idleLimit = buffer[1];
                                    break;
                                case 56:
                                    idleTicks = 1;
                                    idleLimit = 30;
                                    break;
                                case 57:
                                    idleTicks = 1;
                                    idleLimit = 15;
                                    break;
                                case 58:
                                    idleTicks = 1;
                                    idleLimit = 50;
                                    break;
                                case 59:
                                    idleTicks = 1;
                                    idleLimit = 10;
                                    break;
                                case 60:
                                    idleTicks = 1;
                                    idleLimit = 10;
                                    break;
                                case 62:
                                    idleTicks = 1;
                                    idleLimit = 10;
                                    break;
                                // Opcode 63 aims at the player's current position, seeds the dash,
                                // and moves straight on to the next row in the same call.
                                case 63:
                                    cursorX = game.player.posX;
                                    cursorY = game.player.posY;
                                    angleIndex = GameLoader.angleIndex(cursorX - posX, cursorY - posY);
                                    counter = 6;
                                    moveSpeed = 7;
                                    reset();
                                    break;
                                case 100:
                                    idleTicks = 1;
                                    idleLimit = buffer[1];
                                    break;
                                case 101:
                                    setFlag((byte) 0, (byte) buffer[1]);
                                    break;
                            }

                        }
                    }
                } catch (Exception e) {
                    System.out.println("boss nextDemoAction = " + e + " debug = " + step);
                }
                break;
            }

            case 2: {
                int i4 = 0;
                try {
                    // Mode 2: tracks other than 3 come from enemyDemo[subState][speedX], and track
                    // 3 comes from patternTable. At a track's end, track 0 goes to 3, track 1
                    // shows the enemy and goes to 0, track 3 goes to 1, and any other track
                    // restarts.
                    ai_type++;
                    i4 = 1;
                    if (this.speedX != 3 && ai_type >= GameLoader.enemyDemo[this.subState][this.speedX].length
                            || this.speedX == 3 && ai_type >= this.patternTable.length) {
                        switch (speedX) {
                            case 0:
                                gotoState(3);
                                break;
                            case 1:
                                drawEnabled = true;
                                gotoState(0);
                                break;
                            case 3:
                                gotoState(1);
                                break;
                            default:
                                ai_type = -1;
                                reset();
                                break;
                        }
                    } else {
                        i4 = 2;
                        buffer = this.speedX == 3 ? this.patternTable[this.ai_type] : GameLoader.enemyDemo[this.subState][this.speedX][this.ai_type];
                        switch (this.buffer[0]) {
                            case 1:
                                // Opcode 1 starts the firing animation unless animation 10 is
                                // playing, and checks contact at once.
                                if (this.animSet != 10) {
                                    this.setMode((byte) 1);
                                }
                                this.notifyHero();
                                break;
                            case 8:
                                this.idleTicks = 1;
                                this.idleLimit = this.buffer[1];
                                break;
                            case 100:
                                this.idleTicks = 1;
                                this.idleLimit = this.buffer[1];
                                break;
                            case 101:

                                this.setFlag((byte) 0, (byte) this.buffer[1]);
                                break;
                            // Any other opcode is used directly as the action number.
                            default:
                                this.setMode((byte) this.buffer[0]);
                                break;
                        }
                    }


                } catch (Exception e) {
                    System.out.println("boss2 = " + e + " aa = " + i4);
                }
                break;
            }
            case MODE_THREE:
                ++this.ai_type;
                // Mode 3 reads Sprite.stage.finalBossDemo. At a track's end, track 0 leads to 1,
                // track 1 leads to 2, and other tracks restart.
                if (this.ai_type >= Sprite.stage.finalBossDemo[this.speedX].length) {
                    if (speedX == 0) {
                        gotoState(1);
                    } else if (speedX == 1) {
                        if (this.ai_type >= Sprite.stage.finalBossDemo[this.speedX].length) {
                            this.gotoState(2);
                        }
                    } else {
                        this.ai_type = -1;
                        this.reset();
                    }
                } else {
                    this.buffer = Sprite.stage.finalBossDemo[this.speedX][this.ai_type];
                    switch (this.buffer[0]) {
                        // Opcode 2 starts the action 2 hop and waits buffer[1] ticks.
                        case 2:
                            this.idleTicks = 1;
                            this.idleLimit = this.buffer[1];
                            this.setMode((byte) 2);
                            break;
                        case 4:
                            idleTicks = 1;
                            idleLimit = buffer[1];

                            break;
                        // Opcode 5 steps 6 pixels toward the player at once, moving the position
                        // without waiting for commitMove.
                        case 5:

                            this.moveSpeed = 6;
                            this.angleIndex = GameLoader.angleIndex(game.player.posX - this.posX, game.player.posY - posY);
                            this.deltaX = (this.moveSpeed * GameLoader.cosTable[this.angleIndex] >> 6);
                            this.deltaY = (this.moveSpeed * GameLoader.cosTable[(this.angleIndex + 10) % 40] >> 6);
                            this.posX += this.deltaX;
                            this.posY += this.deltaY;
                            break;
                        // Opcode 50 stores the direction to the player and advances in the same
                        // call, so a following opcode 60 charges along it at 13 per frame.
                        case 50:

                            this.angleIndex = GameLoader.angleIndex(game.player.posX - this.posX, game.player.posY - posY);
                            reset();
                            break;
                        case 60: {
                            int n10 = 13;
                            this.deltaX = (n10 * GameLoader.cosTable[this.angleIndex] >> 6);
                            this.deltaY = (n10 * GameLoader.cosTable[(this.angleIndex + 10) % 40] >> 6);
                            break;
                        }
                        // Opcode 100 stops the boss and sets animSet 2 directly, keeping the
                        // current bits, then waits buffer[1] ticks.
                        case 100:
                            this.deltaX = 0;
                            this.deltaY = 0;
                            this.animSet = 2;
                            this.idleTicks = 1;
                            this.idleLimit = this.buffer[1];
                            break;
                        default:
                            if (buffer[0] >= 0) {
                                setMode((byte) buffer[0]);
                            }
                            break;
                    }
                }
                break;
        }

    }


    /**
     * Deals contact damage through game.hitPlayer, with the box and amount chosen by mode and
     * animation. Nothing happens while player.idleTimer is nonzero or the player is in animation
     * 14. Mode 1 uses its own box for 2 in moving attacks and getSlotRect for 1 in the animation 9
     * strike. Mode 3 deals no damage here.
     */
    void notifyHero() {
        if (game.player.idleTimer != 0 || game.player.animSet == 14) {
            return;
        }

        switch (mode) {
            case 1:
                switch (animSet) {
                    case 1:
                    case 7:
                    case 14:
                    case 15:
                        game.hitPlayer(getBorder(false), 2);
                        break;
                    case 9:
                        game.hitPlayer(getSlotRect(), 1);
                        break;
                }
                break;


            case MODE_TWO:
                switch (mode2) {
                    case 1:
                        switch (animSet) {
                            default:
                                break;
                            case 1:
                                // Up to stage 15 the amount is 2; later stages use 1 +
                                // defenseLevel, for example 4 at defenseLevel 3. Animation 2 and
                                // the other variants switch at stage 12 instead.
                                if (game.lastStage <= 15) {
                                    game.hitPlayer(getSlotRect(), 2);
                                } else {
                                    game.hitPlayer(getSlotRect(), 1 + game.defenseLevel);
                                }
                                break;
                            case 2:
                                if (game.lastStage <= 12) {
                                    game.hitPlayer(getSlotRect(), 2);
                                } else {
                                    game.hitPlayer(getSlotRect(), 1 + game.defenseLevel);
                                }
                                break;

                            case 19:
                                game.hitPlayer(getHitBoxFromPattern(), 2);
                                break;
                        }
                        break;


                    default:

                        if (game.lastStage <= 12) {
                            game.hitPlayer(getBorder(true), 2);
                        } else {
                            game.hitPlayer(getBorder(true), 1 + game.defenseLevel);
                        }
                        break;
                }
                break;
            default:
                break;
        }

    }


    /**
     * Builds the attack box (x, y, width, height) for the current frame from the drawMask tables,
     * mirroring x about posX when flag 0 is 0. Returns null when the animation has no box (-1 in
     * drawMaskB) or this frame has -1 in drawMaskC.
     */
    int[] getHitBoxFromPattern() {
        final byte boxIndex;
        if ((boxIndex = GameLoader.drawMaskB[this.spriteKind][this.animSet]) != -1
                && GameLoader.drawMaskC[this.spriteKind][boxIndex][this.frameIndex] != -1) {
            final int[] array = new int[4];
            array[0] = this.posX + GameLoader.drawMaskD[this.spriteKind][boxIndex][0];
            array[1] = this.posY + GameLoader.drawMaskD[this.spriteKind][boxIndex][1];
            array[2] = GameLoader.drawMaskD[this.spriteKind][boxIndex][2];
            array[3] = GameLoader.drawMaskD[this.spriteKind][boxIndex][3];
            if (this.getFlag((byte) 0) == 0) {
                array[0] = this.posX - GameLoader.drawMaskD[this.spriteKind][boxIndex][0] - array[2];
            }
            return array;
        }
        return null;
    }

    /**
     * Builds the formation box from hitBoxTable[formationIndex]. With posX 100, posY 200 and row
     * {15, -43, 20, 54, 20}, flag 0 of 1 gives 115, 157, 20, 54, and flag 0 of 0 gives an x of 100
     * - 15 - 20 = 65. Returns null for the null row.
     */
    int[] getHitBoxFromTable() {
        final int[] array = new int[4];
        if (hitBoxTable[this.formationIndex] != null) {
            array[0] = this.posX + hitBoxTable[this.formationIndex][0];
            array[1] = this.posY + hitBoxTable[this.formationIndex][1];
            array[2] = hitBoxTable[this.formationIndex][2];
            array[3] = hitBoxTable[this.formationIndex][3];
            if (this.getFlag((byte) 0) == 0) {
                array[0] = this.posX - hitBoxTable[this.formationIndex][0] - array[2];
            }
            return array;
        }
        return null;
    }

    // tells whether the current demo step has finished
    boolean canAct() {
        switch (mode) {
            case MODE_ONE:
                // Mode 1: moves 1 and 2 end when the boss reaches or passes the target x in its
                // facing direction, and it snaps to that x. Opcode 3 ends when the rise reaches y
                // buffer[1], and the boss then hovers with action 5.
                switch (buffer[0]) {
                    case 1:
                    case 2:
                        if ((this.getFlag((byte) 0) == 1 && this.posX >= this.buffer[1])
                                || (this.getFlag((byte) 0) == 0 && this.posX <= this.buffer[1])) {
                            this.posX = this.buffer[1];
                            this.setMode((byte) 0);
                            return true;
                        }
                        break;
                    case 3:
                        if (posY <= buffer[1]) {
                            setMode((byte) 5);
                            return true;
                        }
                        break;
                    case 4:
                        // Opcode 4 ends once the boss is falling and a tile in the two rows at its
                        // bottom cell can be stood on, or once it is blocked or held.
                        if (deltaY >= 0) {
                            int[] cells = this.getCellRange(5);
                            int n4 = cells[1] - 1;
                            int n5 = cells[1];
                            int n6 = cells[0];
                            for (int i = n4; i <= n5; ++i) {
                                if (Actor.canStopOn(game.tileAt(n6, i), deltaY) || blocked || hasHolder()) {
                                    return true;
                                }
                            }
                        }
                        break;
                    case 5:
                    case 10:
                    case 14:
                    case 15:
                    case 100:
                        if (idleTicks > idleLimit) {
                            return true;
                        }
                        break;

                    case 50:
                    case 51:
                    case 53:
                    case 54:
                    case 55:
                    case 56:
                    case 57:
                    case 58:
                    case 59:
                    case 60:
                    case 62:
                    case 64:
                        // These opcodes finish only through the reset and gotoState calls in
                        // updateDemo.
                        return false;

                    default:
                        if (frameIndex >= bits.length - 1) {
                            return true;
                        }
                        break;
                }

                // A standing boss whose command is not yet playing restarts it, unless the command
                // is a wait (100) or a facing change (101). This is how opcodes such as 15, which
                // reset leaves without an action, get started.
                if (animSet == 0) {
                    if (animSet != buffer[0]) {
                        if (!(buffer[0] == 100 || buffer[0] == 101)) {
                            setMode((byte) buffer[0]);
                        }
                    }
                }
                break;

            case MODE_TWO:
                switch (buffer[0]) {
                    case 2: {
                        short target = this.buffer[1];
                        // Move 2 ends at about halfway. From startX 100 toward a player at 200,
                        // moving 3 per frame, posX 151 has covered 51 with 49 left, so the move
                        // stops there.
                        if (Math.abs(this.posX - this.startX) >= Math.abs(this.posX - game.player.posX)) {
                            return true;
                        }
                        break;
                    }
                    case 3: {
                        short target = this.buffer[1];
                        if (this.posX == target) {
                            this.setMode((byte) 0);
                            return true;
                        }
                        // Turns toward the target using the position before the step, and restarts
                        // the walk if the enemy has come to a stand.
                        if (this.lastX < target && this.getFlag((byte) 0) != 1) {
                            this.setFlag((byte) 0, (byte) 1);
                        } else if (this.lastX > target && this.getFlag((byte) 0) != 0) {
                            this.setFlag((byte) 0, (byte) 0);
                        }
                        this.deltaX = this.signed(this.deltaX);
                        if (this.animSet == 0) {
                            this.setMode((byte) 3);
                        }
                        // A negative product means the target lies between lastX and posX. lastX
                        // 98, posX 101 and target 100 give -2 * 1 = -2, so the enemy snaps to 100.
                        if ((this.lastX - target) * (this.posX - target) < 0) {
                            this.posX = this.buffer[1];
                            this.setMode((byte) 0);
                            return true;
                        }
                        break;
                    }
                    case 5:
                        switch (mode2) {
                            // Variant 4's jump goes straight up and ends with its animation. Other
                            // variants walk to buffer[1] the same way as move 3.
                            case 4:
                                if (frameIndex >= bits.length - 1) {
                                    return true;
                                }
                                break;
                            default: {
                                short target = this.buffer[1];
                                if (this.posX == target) {
                                    this.setMode((byte) 0);
                                    return true;
                                }
                                if (this.lastX < target && this.getFlag((byte) 0) != 1) {
                                    this.setFlag((byte) 0, (byte) 1);
                                } else if (this.lastX > target && this.getFlag((byte) 0) != 0) {
                                    this.setFlag((byte) 0, (byte) 0);
                                }
                                this.deltaX = this.signed(this.deltaX);
                                if (this.animSet == 0) {
                                    this.setMode((byte) 5);
                                }
                                if ((this.lastX - target) * (this.posX - target) < 0) {
                                    this.posX = this.buffer[1];
                                    this.setMode((byte) 0);
                                    return true;
                                }
                                break;
                            }
                        }
                        break;
                    case 7: {
                        short target = this.buffer[1];
                        if (this.posX == target) {
                            this.setMode((byte) 0);
                            return true;
                        }
                        if (this.lastX < target && this.getFlag((byte) 0) != 1) {
                            this.setFlag((byte) 0, (byte) 1);
                        } else if (this.lastX > target && this.getFlag((byte) 0) != 0) {
                            this.setFlag((byte) 0, (byte) 0);
                        }
                        this.deltaX = this.signed(this.deltaX);
                        if (this.animSet == 0) {
                            this.setMode((byte) 7);
                        }
                        if ((this.lastX - target) * (this.posX - target) < 0) {
                            this.posX = this.buffer[1];
                            this.setMode((byte) 0);
                            return true;
                        }
                        break;
                    }
                    case 100:
                    case 8:
                        if (idleTicks > idleLimit) {
                            return true;
                        }
                        break;
                    default:
                        if (frameIndex >= bits.length - 1) {
                            return true;
                        }
                        break;

                }
                break;


            case MODE_THREE:
                switch (buffer[0]) {
                    case 2:
                    case 100:
                        if (idleTicks > idleLimit) {
                            return true;
                        }
                        break;
                    case 3:
                        // Mode 3 opcode 3 ends when update fires at the end of animation 3 and
                        // calls reset.
                        return false;
                    default:
                        if (frameIndex >= bits.length - 1) {
                            return true;
                        }
                        break;
                }
                break;
        }
        return false;

    }


    /**
     * Fires a fan aimed at the player from posX + signed(13), above posY. Types 1 and 2 send two
     * bullets, at angle and angle - 1, at the given speed. Type 3 sends three, at angle - 1, angle
     * and angle + 1, at speed 7 whatever speed is, passing 1 + defenseLevel as the third argument.
     * Nothing fires when angleIndex returns 0 or 40.
     */
    void fireBullets(int type, int speed) {

        try {
            int n = game.player.posX;
            int n2 = game.player.posY;
            int angle = GameLoader.angleIndex(n - this.posX, n2 - this.posY);
            if (angle == 40 || angle == 0) {
                return;
            }
            switch (type) {
                default:
                    break;
                case 2:
                    this.bulletKindTag = 3;
                    Bullet.spawn(
                            angle,
                            speed,
                            3,
                            this.posX + this.signed(13),
                            this.posY - 10,
                            1,
                            0,
                            game.enemyBullets);
                    this.bulletKindTag = 23;
                    Bullet.spawn(
                            angle - 1,
                            speed,
                            3,
                            this.posX + this.signed(13),
                            this.posY - 10,
                            1,
                            0,
                            game.enemyBullets);
                    break;
                case 1:
                    this.bulletKindTag = 1;
                    Bullet.spawn(
                            angle,
                            speed,
                            2,
                            this.posX + this.signed(13),
                            this.posY - 10,
                            1,
                            2,
                            game.enemyBullets);
                    this.bulletKindTag = 21;
                    Bullet.spawn(
                            angle - 1,
                            speed,
                            2,
                            this.posX + this.signed(13),
                            this.posY - 10,
                            1,
                            2,
                            game.enemyBullets);
                    break;
                case 3:
                    this.bulletKindTag = 2;
                    Bullet.spawn(
                            angle,
                            7,
                            1 + game.defenseLevel,
                            this.posX + this.signed(13),
                            this.posY - 18,
                            1,
                            1,
                            game.enemyBullets);
                    this.bulletKindTag = 12;
                    Bullet.spawn(
                            angle + 1,
                            7,
                            1 + game.defenseLevel,
                            this.posX + this.signed(13),
                            this.posY - 18,
                            1,
                            1,
                            game.enemyBullets);
                    this.bulletKindTag = 22;
                    Bullet.spawn(
                            angle - 1,
                            7,
                            1 + game.defenseLevel,
                            this.posX + this.signed(13),
                            this.posY - 18,
                            1,
                            1,
                            game.enemyBullets);
                    break;
            }
        } catch (Exception e) {
            System.out.println("bulet update erro = " + e + " type = " + type);
        }

    }

    /**
     * Flag 0 of 1 means the player is at a greater x; canAct's walk tests read flag 0 the same
     * way.
     */
    void faceHero() {
        if (game.player.posX > posX) {
            setFlag((byte) 0, (byte) 1);
        } else {
            setFlag((byte) 0, (byte) 0);
        }
    }

    void gotoState(int state) {
        switch (mode) {
            case 1:
            case 3:
                // ai_type must be -1 before reset() so the new track starts at step 0. speedX is
                // the track index.
                ai_type = -1;
                speedX = (short) state;
                reset();
                break;
            case 2:
                ai_type = -1;
                speedX = (short) state;
                // Mode 2 also stands the enemy first, so the new track's first row starts from
                // animation 0. Both opcode 1's animation 10 check and canAct's walk restart look
                // at the current animation.
                setMode((byte) 0);
                reset();
                break;
            default:
                break;
        }
    }

    /**
     * Marks the hit and applies damage. Mode 1 copies its position into game.bossX and
     * game.loadSlotCount on every hit. A killed mode-1 or mode-3 boss sets game.ready and calls
     * game.applyStageEvent once; a killed mode-2 enemy does neither.
     */
    void onHit(int amount) {
        hitFlag = true;

        reduceHealth(amount);
        if (mode == 1) {
            game.bossX = posX;
            game.loadSlotCount = posY;
            if (!active) {
                game.ready = true;
                game.applyStageEvent();
            }
        }
        if (mode != MODE_THREE || active) {
            return;
        }
        game.ready = true;
        game.applyStageEvent();
    }

    /**
     * Subtracts n minus height from originX, but at least 1, so n 3 with height 5 still removes 1.
     * At 0 or below the boss deactivates and unpauses. It spawns a KeyItem at its position unless
     * lockedIndex is 9, in which case lockedIndex is left as it is. A mode-2 enemy with a drop
     * then rolls dirTable.
     */
    void reduceHealth(int n) {
        originX -= (n - height) > 0 ? (n - height) : 1;
        if (originX <= 0) {
            active = false;
            paused = false;
            if (game.player.lockedIndex != 9) {
                KeyItem.spawn(posX, posY, 1, 24, 0);
                game.player.lockedIndex = -1;
            }
            if (mode == 2 && dropItem != -1) {
                // lastDrop ends up -1 or 0, and only 0 spawns a particle.
                lastDrop = dirTable[GameLoader.randomInt(14)];
                if (lastDrop != -1) {
                    game.spawnParticle(posX, posY, lastDrop);
                }
            }
        }
    }

    /**
     * Empty, so a call has no effect.
     */
    void advance(int m) {
    }

}
