/*
 * Moving platforms of two kinds, each built from one GameLoader table row chosen in the
 * constructor. Kind 0 sprites follow an ellipse, a looping waypoint path or a blink cycle, chosen
 * by subType. Kind 100 sprites stay in place, push the listener sideways at a fixed speed, and
 * draw one small animation per spawn type at positions taken from mapItem. update moves the sprite
 * first and then moves the attached listener by the same change in position. paint reads the frame
 * tables through spriteKind.
 */
package act_02;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Platform-like sprite in two kinds. Kind 0 rows come from platformData and move by subType;
 * kind 100 rows come from movingPlatformData, never move and only push an attached listener. Any
 * other kind loads nothing.
 */
public class MovingSprite extends Sprite {
    /**
     * getBounds and update test the literals 0 and 100, so these values must match those cases.
     */
    static final byte KIND_PATH = 0;
    static final byte KIND_FIXED = 100;

    // Kind 100
    short[] spawnTypes;
    byte tableIndex;
    /**
     * Pixels per update that kind 100 pushes into the listener, whatever the sprite's own
     * position.
     */
    short speed;

    // Kind 0 (origin and hit size: sub_idx 2)
    short rowIndex;
    int originX;
    int originY;
    /**
     * Subtype 2 uses these as the full width and height of its ellipse; half of each is the
     * radius.
     */
    short hitWidth;
    short hitHeight;
    byte variant;

    // Kind 0 / sub_idx 3 (moveDirection: kind 100)
    short[] waypoints;
    /**
     * Point indices, not array offsets; toIndex wraps to 0 after the last pair, so the path loops
     * back to its start.
     */
    short fromIndex;
    short toIndex;
    int[] fromPoint = new int[2];
    int[] toPoint = new int[2];
    /**
     * In kind 100, 0 pushes the listener left and 1 pushes it right; it also picks the group of
     * four drawIndexA rows in lookupFrame.
     */
    byte moveDirection;

    // Общее состояние
    short kind;
    short subType;
    /**
     * Index into the 40-step cosTable: subtype 2 advances it once per update, and subtype 3 keeps
     * it as the heading of the current segment.
     */
    short angleIndex = 0;
    short phase = 0;
    int elapsed = 0;
    /**
     * Subtype 11 counter for both the blink phase and the hidden phase, reset to 0 between them.
     */
    short timer;
    /**
     * False while subtype 11 is hidden; getBounds then returns null for kind 0.
     */
    boolean active = true;
    boolean paused2 = false;
    /**
     * Set from row[6]; when true, update returns at once and the listener is not carried.
     */
    boolean finished;

    /**
     * Actor carried by this platform; set through setListener.
     */
    Actor listener;

    MovingSprite(int idx, int kind) {
        super();
        this.kind = (short) kind;
        switch (kind) {
            case KIND_PATH:
                loadPathData(idx);
                break;
            case KIND_FIXED:
                loadMoverData(idx);
                break;
        }
    }

    /**
     * movingPlatformData row: x, y, width, height minus one, direction, speed, then one spawn type
     * per remaining entry. Spawn type i is drawn at mapItem[tableIndex][2i], [2i+1].
     */
    void loadMoverData(int idx) {
        // Entries past [5] become spawnTypes, so a row of exactly six entries draws nothing.
        short[] src = GameLoader.movingPlatformData[idx];
        this.posX = src[0];
        this.posY = src[1];
        this.boxWidth = src[2];
        // Paired with the one-pixel upward shift in getBounds, so the box bottom stays at y +
        // src[3]: with y 100 and src[3] 7 the box spans 99 to 107.
        this.boxHeight = (short) (src[3] + 1);
        this.moveDirection = (byte) src[4];
        this.speed = src[5];
        this.spawnTypes = new short[src.length - 6];
        System.arraycopy(src, 6, this.spawnTypes, 0, this.spawnTypes.length);
        this.tableIndex = (byte) idx;
        // Selects this sprite's rows in drawLayer3, drawLayer4 and drawIndexA.
        this.spriteKind = 14;
    }

    /**
     * platformData row: [0] animSet, [1] subType, [2] variant, [3],[4] position, [5] step per tick,
     * [6] nonzero means update does nothing. Subtype 2 reads ellipse sizes from [8],[9]; subtype 3
     * reads waypoint x,y pairs from [8] on.
     */
    void loadPathData(int idx) {
        this.rowIndex = (short) idx;
        short[] row = GameLoader.platformData[idx];
        this.subType = row[1];
        this.animSet = (byte) row[0];
        switch (this.subType) {
            case 2:
                this.lastMove = row[5];
                this.originX = row[3];
                this.originY = row[4];
                this.hitWidth = row[8];
                this.hitHeight = row[9];
                break;
            case 3:
                // The row needs at least two waypoints (four entries from [8] on), because point 1
                // is read right away to set the first heading.
                this.waypoints = new short[row.length - 8];
                System.arraycopy(row, 8, this.waypoints, 0, this.waypoints.length);
                this.fromIndex = (short) 0;
                this.toIndex = (short) (this.fromIndex + 1);
                // The result, computed from the x and y change between point 0 and point 1, is
                // used as the cosTable index of the travel direction.
                this.angleIndex = (short) GameLoader.angleIndex(
                    this.waypoints[this.toIndex << 1] - this.waypoints[this.fromIndex << 1],
                    this.waypoints[(this.toIndex << 1) + 1] - this.waypoints[(this.fromIndex << 1) + 1]);
                this.fromPoint[0] = this.waypoints[this.fromIndex << 1];
                this.fromPoint[1] = this.waypoints[(this.fromIndex << 1) + 1];
                this.toPoint[0] = this.waypoints[this.toIndex << 1];
                this.toPoint[1] = this.waypoints[(this.toIndex << 1) + 1];
                // lastMove is the distance added per update, and cooldown is the distance covered
                // on the current segment.
                this.lastMove = row[5];
                this.cooldown = 0;
                break;
            case 20:
                // Overrides the animSet read from row[0].
                this.animSet = 1;
                break;
        }
        this.variant = (byte) row[2];
        // The start position comes from [3],[4] for every subtype, even when subtype 3's first
        // waypoint differs.
        this.posX = row[3];
        this.posY = row[4];
        this.finished = row[6] != 0;
        this.spriteKind = 0;
        this.listener = null;
        this.enabled = true;
    }

    /**
     * A kind 0 platform in its hidden subtype 11 phase returns null, so nothing can collide with
     * it. Unknown kinds also return null.
     */
    int[] getBounds() {
        switch (this.kind) {
            case 0:
                if (!this.active) return null;
                return super.getBounds();
            case 100:
                return new int[]{this.posX, this.posY - 1, this.boxWidth, this.boxHeight};
            default:
                return null;
        }
    }

    void update() {
        if (this.finished) return;
        // Kept so the listener can be moved by the same change as the platform at the end of the
        // kind 0 branch.
        int oldX = this.posX;
        int oldY = this.posY;
        switch (this.kind) {
            case 0:
                switch (this.subType) {
                    case 2:
                        // Ellipse around the origin. cosTable entries count in 64ths, and +10 is a
                        // quarter turn. With hitWidth 40 and an entry of 32: 20 *
                        // 32 >> 6 = 10 pixels.
                        this.posX = this.originX + ((this.hitWidth / 2 * GameLoader.cosTable[this.angleIndex]) >> 6);
                        // Offsetting the angle by a quarter turn turns the cosine into a sine, so
                        // x and y trace the ellipse together.
                        this.posY = this.originY + ((this.hitHeight / 2 * GameLoader.cosTable[(this.angleIndex + 10) % 40]) >> 6);
                        this.angleIndex++;
                        // The cosine lookup wraps with % 40, so both lookups agree only while
                        // cosTable has 40 entries.
                        if (this.angleIndex > GameLoader.cosTable.length - 1) {
                            this.angleIndex = 0;
                        }
                        break;
                    case 3: {
                        // On stages 1, 23, 18 and 20, every platform whose animSet is 21 is
                        // disabled once its position leaves a fixed range. For example, on stage
                        // 20 this happens while x lies between 943 and 956. This runs on every
                        // update of every subtype 3 platform.
                        if (game.lastStage == 1 || game.lastStage == 23) {
                            for (int i = 0; i < game.platforms.length; i++) {
                                if (game.platforms[i].animSet == 21 && game.platforms[i].posX <= -50) {
                                    game.platforms[i].enabled = false;
                                }
                            }
                        } else if (game.lastStage == 18) {
                            for (int i = 0; i < game.platforms.length; i++) {
                                if (game.platforms[i].animSet == 21 && game.platforms[i].posY <= -50 &&
                                    game.platforms[i].posX <= 300) {
                                    game.platforms[i].enabled = false;
                                }
                            }
                        } else if (game.lastStage == 20) {
                            for (int i = 0; i < game.platforms.length; i++) {
                                if (game.platforms[i].animSet == 21 && game.platforms[i].posX >= 943 &&
                                    game.platforms[i].posX <= 956) {
                                    game.platforms[i].enabled = false;
                                }
                            }
                        }

                        // Position is rebuilt from the segment start each update, so rounding does
                        // not build up. With lastMove 4, after five updates cooldown is 20, and a
                        // cosTable entry of 64 gives 20 * 64 >> 6 = 20 pixels along x.
                        this.cooldown += this.lastMove;
                        this.posX = this.fromPoint[0] + ((this.cooldown * GameLoader.cosTable[this.angleIndex]) >> 6);
                        this.posY = this.fromPoint[1] + ((this.cooldown * GameLoader.cosTable[(this.angleIndex + 10) % 40]) >> 6);
                        // On overshoot the sprite snaps to the target, the next segment starts
                        // there, and the heading is recomputed.
                        if (this.isPastWaypoint(this.angleIndex)) {
                            this.posX = this.toPoint[0];
                            this.posY = this.toPoint[1];
                            this.fromIndex = this.toIndex;
                            // With three waypoints (six entries) the last index is 2, so toIndex 2
                            // goes back to 0.
                            this.toIndex = this.toIndex >= this.waypoints.length / 2 - 1 ? (short) 0 : (short) (this.toIndex + 1);
                            this.angleIndex = (short) GameLoader.angleIndex(
                                this.waypoints[this.toIndex << 1] - this.waypoints[this.fromIndex << 1],
                                this.waypoints[(this.toIndex << 1) + 1] - this.waypoints[(this.fromIndex << 1) + 1]);
                            this.fromPoint[0] = this.toPoint[0];
                            this.fromPoint[1] = this.toPoint[1];
                            this.toPoint[0] = this.waypoints[this.toIndex << 1];
                            this.toPoint[1] = this.waypoints[(this.toIndex << 1) + 1];
                            this.cooldown = 0;
                        }
                        break;
                    }
                    // Blink cycle started by a rider. Once the timer starts it keeps counting even
                    // if the listener leaves. drawEnabled is false for timer 2–3 and 6–7 and true
                    // for 4–5 and 8–9. At 10 the platform goes inactive, and after ten more
                    // updates it comes back.
                    case 11: {
                        if (this.active) {
                            if (this.listener != null && this.timer == 0) {
                                this.timer = 1;
                            }
                            if (this.timer != 0) {
                                this.timer++;
                                if ((this.timer / 2) % 2 == 0) {
                                    this.drawEnabled = true;
                                } else {
                                    this.drawEnabled = false;
                                }
                            }
                            if (this.timer >= 10) {
                                this.timer = 0;
                                this.active = false;
                                this.drawEnabled = false;
                            }
                        } else {
                            timer++;
                            if (timer >= 10) {
                                timer = 0;
                                active = true;
                                drawEnabled = true;
                            }
                        }
                        break;
                    }
                }
                // Subtype 11 never moves, so its listener gets a zero move.
                if (this.listener != null) {
                    this.listener.move(this.posX - oldX, this.posY - oldY);
                }
                break;
            case 100:
                if (this.listener != null) {
                    // Directions other than 0 and 1 push nothing.
                    switch (this.moveDirection) {
                        case 0:
                            this.listener.move(-this.speed, 0);
                            break;
                        case 1:
                            this.listener.move(this.speed, 0);
                            break;
                    }
                }
                break;
        }
    }

    /**
     * Each quarter of the 40-step circle has its own pair of axis tests. The segment counts as
     * finished as soon as either coordinate passes the target in that quarter's direction. Angles
     * outside 0 to 39 always give false.
     */
    boolean isPastWaypoint(int angle) {
        if (angle >= 0 && angle < 10) {
            if (this.posX > this.toPoint[0] || this.posY < this.toPoint[1]) return true;
        } else if (angle >= 10 && angle < 20) {
            if (this.posX < this.toPoint[0] || this.posY < this.toPoint[1]) return true;
        } else if (angle >= 20 && angle < 30) {
            if (this.posX < this.toPoint[0] || this.posY > this.toPoint[1]) return true;
        } else if (angle >= 30 && angle < 40) {
            if (this.posX > this.toPoint[0] || this.posY > this.toPoint[1]) return true;
        }
        return false;
    }

    /**
     * step records how far painting got and is printed if an exception is caught.
     */
    void paint(Graphics g) {
        int step = 0;
        try {
            switch (this.kind) {
                case 0:
                    updateFrame();
                    if (this.drawEnabled) {
                        // Each drawLayer3 frame holds groups of four values: image id, part
                        // number, x offset and y offset. The signs of the first two go to
                        // quadrantOf, and their absolute values pick the image and the drawLayer4
                        // part (numbered from 1).
                        short[] anim = GameLoader.drawLayer3[this.spriteKind][this.frameValue];
                        for (int i = 0; i < anim.length / 4; i++) {
                            short[] bufferB = GameLoader.drawLayer4[this.spriteKind][Math.abs(anim[i * 4 + 1]) - 1];
                            int dx = this.posX + anim[i * 4 + 2] - game.cameraX;
                            int dy = this.posY + anim[i * 4 + 3] - game.cameraY;
                            byte flip = quadrantOf(anim[i * 4], anim[i * 4 + 1]);
                            Image img = game.spriteImages[Math.abs(anim[i * 4])];
                            // A missing image ends painting for this whole sprite, and frameIndex
                            // is then not advanced.
                            if (img == null) return;
                            GameLoader.drawSprite(g, bufferB, dx, dy, flip, img);
                        }
                    }
                    // Advanced even when drawEnabled is false, so the animation keeps time while
                    // the sprite blinks.
                    this.frameIndex++;
                    break;
                case 100:
                    step = 1;
                    for (int i = 0; i < this.spawnTypes.length; i++) {
                        step = 10;
                        // Combined with the increment after the loop, kind 100 frames alternate 0,
                        // 1, 0, 1 on successive paints.
                        this.frameIndex = (this.frameIndex >= 2 ? (byte) 0 : this.frameIndex);
                        step = 11;
                        this.frameValue = lookupFrame(this.spawnTypes[i], frameIndex);
                        step = 2;
                        short px = GameLoader.mapItem[this.tableIndex][i << 1];
                        short py = GameLoader.mapItem[this.tableIndex][(i << 1) + 1];
                        int sw = this.spawnTypes[i] == 5 ? 80 : 16;
                        int sh = 16;
                        step = 3;
                        // Items outside the 240 by 320 view, which starts at the camera position,
                        // are skipped.
                        if (intersects(px, py, sw, sh, game.cameraX, game.cameraY, 240, 320)) {
                            short[] anim = GameLoader.drawLayer3[this.spriteKind][this.frameValue];
                            for (int j = 0; j < anim.length / 4; j++) {
                                step = 4;
                                short[] bufferB = GameLoader.drawLayer4[this.spriteKind][Math.abs(anim[j * 4 + 1]) - 1];
                                int dx = px + anim[j * 4 + 2] - game.cameraX;
                                int dy = py + anim[j * 4 + 3] - game.cameraY;
                                byte flip = quadrantOf(anim[j * 4], anim[j * 4 + 1]);
                                Image img = game.spriteImages[Math.abs(anim[j * 4])];
                                if (img != null) {
                                    GameLoader.drawSprite(g, bufferB, dx, dy, flip, img);
                                } else {
                                    // Unlike kind 0, a missing image skips only this part and is
                                    // logged with the stage number.
                                    System.out.println("TRANS.STRAP PIC NOT EXIST picId = " + anim[j * 4] + " SP = " + (game.lastStage + 1));
                                }
                            }
                        }
                    }
                    this.frameIndex++;
                    break;
            }
        } catch (Exception ex) {
            System.out.println("ddddddddddex  " + ex + " aa = " + step);
        }
    }

    /**
     * Where spawnType sits in {20, 5, 1, 10} picks the column k, so the row is 4 * moveDirection +
     * k. For example, type 1 with direction 1 reads row 6. Unmatched types, and any exception,
     * give frame 0.
     */
    private byte lookupFrame(int spawnType, int frameIndex) {
        int step = 0;
        try {
            byte[] animIndices = {20, 5, 1, 10};
            step = 1;
            for (int k = 0; k < animIndices.length; k++) {
                if (spawnType == animIndices[k]) {
                    step = 2;
                    return GameLoader.drawIndexA[this.spriteKind][4 * this.moveDirection + k][frameIndex];
                }
            }
            return 0;
        } catch (Exception ex) {
            System.out.println("func 1 = " + ex + " debug = " + step);
            return 0;
        }
    }

    /**
     * Passing null detaches the rider. For subtype 11, the next update with a non-null listener
     * starts the blink timer.
     */
    void setListener(Actor a) {
        this.listener = a;
    }
}
