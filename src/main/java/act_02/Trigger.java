/*
 * Map objects of several types, each read from its own GameLoader table chosen by the
 * constructor's type argument, with the position taken from entries [0] and [1] of that row.
 * Switches flip animSet on toggle. Plates open, hold and close through attachOccupant, update and
 * detachOccupant. Both switches and plates call triggerSwitch, which stores a camera event id on
 * game and may fire game event 8. A plate sets the blocked flag on every actor in game.actors when
 * it finishes opening and clears it when it finishes closing.
 */
package act_02;

public class Trigger extends Sprite {
    static final byte TYPE_SWITCH = 1;
    static final byte TYPE_DOOR = 2;
    static final byte TYPE_SENSOR = 3;
    static final byte TYPE_PLATE = 4;
    static final byte TYPE_BRIDGE = 5;
    /**
     * Neither constructor has a branch for this type, so such a trigger reads no table and keeps
     * its default position.
     */
    static final byte TYPE_PORTAL = 6;
    static final byte TYPE_ZONE = 7;

    static final byte STATE_IDLE = 0;
    static final byte STATE_ON = 1;

    static final byte DIR_LEFT = 0;
    static final byte DIR_RIGHT = 1;
    static final byte DIR_NONE = 2;

    static final byte PHASE_START = 0;
    static final byte PHASE_RUN = 1;
    static final byte PHASE_END = 2;
    static final byte PHASE_HOLD = 3;

    byte type;
    /**
     * Sprite resting on a plate; it is cleared by detachOccupant, including when update finds it
     * no longer overlaps.
     */
    Sprite occupant;
    /**
     * -1 means no switch, and triggerSwitch then does nothing.
     */
    short switchId = -1;
    byte tileX;
    byte tileY;
    /**
     * getDrawMode reads bits 29–31 as a state and bit 28 as a direction. For example, 0x30000000
     * gives state 1 and direction 1, so the draw mode is 2.
     */
    int flags;
    byte reserved;
    short extraValue;
    byte reservedFlag;
    byte state;

    /**
     * level is only used to pick the stage row for zones.
     */
    Trigger(int level, int idx, int type) {
        this.type = (byte) type;
        short[] src = null;
        switch (this.type) {
            case TYPE_SWITCH:
                src = GameLoader.mapDecor[idx];
                this.spriteKind = 3;
                this.animSet = 1;
                this.tileX = (byte) src[2];
                // A -1 here leaves tileY at its default.
                if (src[3] != -1) this.tileY = (byte) src[3];
                this.switchId = src[4];
                break;
            case TYPE_DOOR:
                src = GameLoader.itemData[idx];
                this.boxWidth = src[2];
                this.boxHeight = src[3];
                this.extraValue = src[4];
                break;
            case TYPE_SENSOR:
                src = GameLoader.decorData[idx];
                this.posX = src[0];
                this.posY = src[1];
                this.animSet = (byte) src[2];
                this.spriteKind = 9;
                break;
            case TYPE_PLATE:
                src = GameLoader.propData[idx];
                this.tileX = (byte) src[2];
                this.tileY = (byte) src[3];
                this.switchId = src[4];
                this.boxWidth = 32;
                this.boxHeight = 25;
                this.animSet = 0;
                this.spriteKind = 12;
                break;
            case TYPE_BRIDGE:
                src = GameLoader.switchData[idx];
                // Values other than 0 and 1 leave the box size and animSet unset.
                switch (src[2]) {
                    case 0:
                        this.boxWidth = 26;
                        this.boxHeight = 27;
                        this.animSet = 1;
                        break;
                    case 1:
                        this.boxWidth = 16;
                        this.boxHeight = 17;
                        this.animSet = 0;
                        break;
                }
                this.spriteKind = 22;
                break;
            case TYPE_ZONE:
                src = GameLoader.stageStartPoints[level][idx];
                this.spriteKind = src[2];
                this.animSet = 0;
                break;
        }
        // src is still null for type 6 and unknown types.
        if (src != null) {
            this.posX = src[0];
            this.posY = src[1];
        }
        this.enabled = true;
    }

    /**
     * Places a zone at the given coordinates and takes only the sprite kind from the stage row.
     * Other types set nothing but type.
     */
    Trigger(int level, int idx, int type, int x, int y) {
        this.type = (byte) type;
        switch (this.type) {
            case TYPE_ZONE:
                this.spriteKind = GameLoader.stageStartPoints[level][idx][2];
                this.posX = x;
                this.posY = y;
                this.animSet = 0;
                break;
        }
    }

    /**
     * Doors use their own box from itemData; every other type uses the Sprite box.
     */
    int[] getBounds() {
        switch (this.type) {
            case TYPE_DOOR:
                return new int[]{this.posX, this.posY, this.boxWidth, this.boxHeight};
            default:
                return super.getBounds();
        }
    }

    byte getDrawMode() {
        int state;
        int dir;
        switch (this.type) {
            case TYPE_SENSOR:
                state = (flags >> 29) & 0x7;
                dir = (flags >> 28) & 0x1;
                if (state == 1) {
                    if (dir == 1) return 2;
                    return 0;
                }
                return 0;
            default:
                return 0;
        }
    }

    /**
     * Plate cycle by animSet: 0 idle, 1 opening after attach, 3 held while occupied, 2 closing
     * after detach, then back to 0.
     */
    void update() {
        int step = 0;
        try {
            step = 1;
            if (this.type == TYPE_PLATE) {
                step = 2;
                // Checked only while a plate is held in state 3. A player is tested with its
                // getBorder(false) box and other sprites with getBounds.
                if (this.occupant != null && this.animSet == 3) {
                    boolean isPlayer = this.occupant instanceof ActorPlayer;
                    if (isPlayer && !intersects(this.getBounds(), ((ActorPlayer) this.occupant).getBorder(false))) {
                        step = 3;
                        this.detachOccupant();
                        step = 4;
                    } else if (!isPlayer && !intersects(this.getBounds(), this.occupant.getBounds())) {
                        step = 6;
                        this.detachOccupant();
                        step = 5;
                    }
                }
                // The frame index has run past the last frame of the current drawIndexA row, so
                // the opening or closing animation is over.
                if (this.frameIndex > GameLoader.drawIndexA[this.spriteKind][this.animSet].length - 1) {
                    if (this.animSet == 1) {
                        step = 7;
                        this.setAnimSet(3);
                        step = 8;

                        for (int j = 0; j < game.actors.length; j++) {
                            game.actors[j].blocked = true;
                        }

                        // Only a Walker occupant fires the switch when the plate finishes opening.
                        if (this.occupant instanceof Walker) {
                            this.triggerSwitch();
                        }
                    } else if (this.animSet == 2) {
                        step = 9;
                        this.setAnimSet(0);

                        for (int j = 0; j < game.actors.length; j++) {
                            game.actors[j].blocked = false;
                        }
                        // The plate is back to idle, so this update does nothing more.
                        return;
                    }
                }
            }
        } catch (Exception ex) {
            // step tells which stage of update threw the exception.
            System.out.println("11111111111111111111 = " + ex + " debug = " + step);
        }
    }

    /**
     * Passes tileX and tileY to game.toggleObject.
     */
    void scrollToTile() {
        game.toggleObject(this.tileX, this.tileY);
    }

    void toggle() {
        if (this.type == TYPE_SWITCH) {
            // Any animSet other than 0 goes back to 0.
            if (this.animSet == 0) {
                this.animSet = 1;
            } else {
                this.animSet = 0;
            }

            this.triggerSwitch();
        }
    }

    void attachOccupant(Sprite s) {
        this.occupant = s;
        // The plate only starts opening from idle; otherwise only the occupant is replaced.
        if (this.animSet == 0) {
            this.animSet = 1;
        }
    }

    void detachOccupant() {
        this.occupant = null;
        // A detach during opening leaves animSet at 1, so update still moves the plate to held
        // afterwards.
        if (this.animSet == 3) {
            this.animSet = 2;
        }
    }

    void prepareDraw() {
        switch (this.type) {
            case TYPE_BRIDGE:
                // Only on stages whose extraBytes entry is 1. If drawX equals posX minus cameraX,
                // it becomes 156 wherever the bridge is; for example, 100 - 400 + 300 + 156 = 156.
                if (GameLoader.extraBytes[game.lastStage] == 1) {
                    this.drawX = this.drawX - this.posX + game.cameraX + 156;
                    this.drawY = this.drawY - this.posY + game.cameraY + 15;
                }
                break;
        }
    }

    /**
     * switchIds are 1-based: id n uses row n - 1. game.cameraEventId is set even when no event
     * fires.
     */
    private void triggerSwitch() {
        if (this.switchId != -1) {
            game.cameraEventId = (short) (this.switchId - 1);

            // Event 8 fires only when the row belongs to this id and its saveFlags entry is still
            // 0.
            if (GameLoader.cameraEvents[game.cameraEventId][0] == this.switchId && GameLoader.saveFlags[game.cameraEventId] == 0) {
                game.onGameEvent((byte) 8);
            }
        }
    }
}
