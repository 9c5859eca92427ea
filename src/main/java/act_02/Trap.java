/*
 * Stage objects built from one of four GameLoader tables, with kind (the constructor's type)
 * steering bounds, per-update behaviour and drawing. Kind 0 records a return point and facing on
 * game when the player touches it in gameState 13; kind 2 switches every entry of game.hazards on
 * or off; kind 3 branches again on mode and mostly moves entries of game.blocks by index. Contact
 * state lives in the static hitFlags, shared by all instances, and in per-instance activeFlags.
 * getBounds returns null when an object has no hitbox for the current frame, and paint advances
 * the animation only in gameState 2.
 */
package act_02;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*non-player object*/
public class Trap extends Sprite{

    static final byte STATE_OPEN = 0;
    static final byte STATE_OPENING = 1;
    static final byte STATE_CLOSED = 2;
    static final byte STATE_LOCKED = 3;

    static final byte PHASE_IDLE = 0;
    static final byte PHASE_ACTIVE = 1;
    static final byte PHASE_DONE = 2;
    static final byte PHASE_RESET = 3;


    // variables
    short index;
    short kind;
    int offset;
    short hitWidth;
    short hitHeight;
    short delayTicks;
    short[] points;
    boolean locked;
    boolean toggled;
    short spawnX;
    short spawnY;
    byte[] flags;
    short rangeMax;
    short rangeMin;
    byte mode;
    byte targetIndex;
    byte direction;
    byte speed;

    final byte bankId = 1;
    final byte slotId = 0;

    /**
     * Per-frame hitbox offsets for mode 1, one row for each animSet 0..2, each row holding five
     * x,y pairs that getBounds reads.
     */
    byte[][] offsetsA = {{18, -40, 7, -32, -18, -25, -38, -32, -48, -41},
                         {33, -47, 18, -35, -19, -25, -49, -35, -64, -47},
                         {49, -55, 29, -38, -20, -25, -60, -38, -70, -56}};

    /**
     * Per-frame hitbox offsets for mode 3, one row for each animSet 6..8 (picked by animSet % 6),
     * each row holding three x,y pairs.
     */
    byte[][] offsetsB = {{-30, -32, 34, -43, -32, -32},
                         {-32, -34, 46, -38, -32, -34},
                         {-52, -68, -4, -68, 43, -70}};


    /**
     * Static, so one array serves every Trap; each mode-5 build in initTrap replaces it with a
     * fresh two-slot array, dropping flags set earlier.
     */
    static boolean[] hitFlags;
    /**
     * Allocated only for mode 7, with three slots, indexed by targetIndex % 5.
     */
    boolean[] activeFlags;
    /**
     * Direction of the mode-10 sweep: true while offset falls toward -(boxHeight-10), false while
     * it climbs back to 0.
     */
    boolean reversing = false;

    /**
     * type selects the table and layout: 0 reads trapData, 1 hazardData, 2 spikeData, 3
     * stageObjects[bank][entry]. Any other type sets only kind and stays disabled.
     */
    Trap(int bank, int entry, int type){
        this.kind = (short) type;

        switch(type){
            case 0:
              initDoor(bank, entry);
              enabled = true;
              break;
            case 1:
              initPoints(entry);
              enabled = true;
              break;
            case 2:
              // Unlike the other branches, enabled is set inside initPress after its table reads
              // succeed, so a failing read leaves the object disabled.
              initPress(entry);
              break;
            case 3:
              initTrap(bank, entry);
              enabled = true;
              break;
        }
    }

    /**
     * Reads a trapData row laid out as x, y, width, height, facing, return x, return y; the last
     * three are what update copies to game on contact. A failed read is only logged, leaving the
     * fields not yet reached at their defaults.
     */
    void initDoor(int bank, int entry){
        int debug = 0;
        try{
            short[] data = GameLoader.trapData[entry];
            this.posX = data[0];
            this.posY = data[1];
            this.boxWidth = data[2];
            this.boxHeight = data[3];
            this.direction = (byte) data[4];
            this.spawnX = data[5];
            this.spawnY = data[6];
            // Going through byte keeps only the low 8 bits as a signed value: entry 200 becomes
            // -56, so game.traps[index] lines up only for entries 0..127.
            this.index = (short) ((byte)entry);
            this.animSet = 0;
            spriteKind = 10;
        }catch(Exception ex){ System.out.println("init door= "+ex+" debug = "+debug);}
    }

    /**
     * Reads a spikeData row of x, y, width and height and gives the object one phase flag per
     * hazard, all starting PHASE_IDLE. game must already be bound, because the flag count comes
     * from game.hazardCount.
     */
    void initPress(int entry){
        try{
           short[] data = GameLoader.spikeData[entry];
           this.posX = data[0];
           this.posY = data[1];
           this.boxWidth = data[2];
           this.boxHeight = data[3];
           this.index = (short) ((byte)entry);
           flags = new byte[game.hazardCount];
           spriteKind = 13;
           // offset starts at the full height; for kind 2, getBounds uses it as the hitbox height.
           offset = boxHeight;
           // The collision box is 20 wider than the drawn box, 10 on each side once
           // getCollisionBox centres it.
           hitWidth = (short) (boxWidth + 20);
           hitHeight = boxHeight;

           enabled = true;

           for (int idx = 0; idx < flags.length; idx++) {
               flags[idx] = PHASE_IDLE;
               }
        }catch(Exception ex){
            System.out.println("initDoorPress error"+ex);
        }
     }
    
    /**
     * Reads a stageObjects row whose first four values are x, y, animSet and mode; the mode either
     * fixes the hitbox size or reads size and more from later columns. A mode with no case here
     * leaves position, size and mode at their defaults. Every listed mode uses sprite kind 32 and
     * a delay of 10.
     */
    void initTrap(int bank, int entry){
        try{
            short[] data = GameLoader.stageObjects[bank][entry];
            switch (data[3]){
                case 0:
                   this.posX = data[0];
                   this.posY = data[1];
                   this.animSet = (byte) data[2];
                   this.mode = (byte) data[3];
                   this.boxWidth = 6;
                   this.boxHeight = 30;
                   this.delayTicks = 10;

                   spriteKind = 32;
                   break;
                case 1:
                   this.posX = data[0];
                   this.posY = data[1];
                   this.boxWidth = 32;
                   this.boxHeight = 20;
                   this.animSet = (byte) data[2];
                   this.mode = (byte) data[3];
                   this.delayTicks = 10;

                   spriteKind = 32;
                   break;
                case 3:
                   this.posX = data[0];
                   this.posY = data[1];
                   this.boxWidth = 14;
                   this.boxHeight = 26;
                   this.animSet = (byte) data[2];
                   this.mode = (byte) data[3];
                   this.delayTicks = 10;

                   spriteKind = 32;
                   break;
                case 4:
                   this.posX = data[0];
                   this.posY = data[1];
                   this.animSet = (byte) data[2];
                   this.mode = (byte) data[3];
                   this.boxWidth = data[4];
                   this.boxHeight = data[5];
                   // Mode 4 rows go on with width, height, direction, speed, rangeMax and
                   // rangeMin; the trap's own entry number becomes the index of the block it
                   // patrols.
                   this.direction = (byte) data[6];
                   this.speed = (byte) data[7];
                   this.rangeMax = data[8];
                   this.rangeMin = data[9];
                   this.targetIndex = (byte) entry;
                   this.delayTicks = 10;

                   spriteKind = 32;
                   break;
                case 5:
                   this.posX = data[0];
                   this.posY = data[1];
                   this.boxWidth = 24;
                   this.boxHeight = 28;
                   this.animSet = (byte) data[2];
                   this.mode = (byte) data[3];
                   this.targetIndex = (byte) entry;
                   hitFlags = new boolean[2];
                   hitFlags[targetIndex] = false;
                   this.delayTicks = 10;

                   spriteKind = 32;
                   break;
                case 6:
                   this.posX = data[0];
                   this.posY = data[1];
                   this.animSet = (byte) data[2];
                   this.mode = (byte) data[3];
                   this.boxWidth = data[4];
                   this.boxHeight = data[5];
                   this.delayTicks = 10;

                   spriteKind = 32;
                   break;
                case 7:
                   this.posX = data[0];
                   this.posY = data[1];
                   this.boxWidth = 16;
                   this.boxHeight = 72;
                   this.animSet = (byte) data[2];
                   this.mode = (byte) data[3];
                   // Mode 7 reads a climb speed from data[4]; targetIndex is the entry number, so
                   // this trap raises game.blocks[entry].
                   this.speed = (byte) data[4];
                   activeFlags = new boolean[3];
                   this.targetIndex = (byte) entry;
                   this.delayTicks = 10;

                   spriteKind = 32;
                   break;
                case 8:
                   this.posX = data[0];
                   this.posY = data[1];
                   this.animSet = (byte) data[2];
                   this.mode = (byte) data[3];
                   this.delayTicks = 10;

                   spriteKind = 32;
                   break;
                case 9:
                   this.posX = data[0];
                   this.posY = data[1];
                   this.animSet = (byte) data[2];
                   this.mode = (byte) data[3];
                   this.delayTicks = 10;

                   spriteKind = 32;
                   break;
                case 10:
                   this.posX = data[0];
                   this.posY = data[1];
                   // Mode 10 has a fixed width of 96 and a height from data[4]; the sweep starts
                   // at offset 0 with offset decreasing (reversing true).
                   this.boxWidth = 96;
                   this.boxHeight = data[4];
                   this.reversing = true;
                   this.offset = 0;
                   this.animSet = (byte) data[2];
                   this.mode = (byte) data[3];
                   this.delayTicks = 10;

                   spriteKind = 32;
                   break;
            }
        }catch(Exception ex){ System.out.println("trap ex = "+ex+"data = "+mode);}
    }
    
    /**
     * Reads a hazardData row of x, y, width, height, sprite kind, animSet and delay, then copies
     * all remaining values into points: an 11-value row yields 4 points. There is no catch here,
     * so a bad entry throws out of the constructor.
     */
    void initPoints(int entry){
        short[] data = GameLoader.hazardData[entry];
        this.posX = data[0];
        this.posY = data[1];
        this.boxWidth = data[2];
        this.boxHeight = data[3];
        this.spriteKind = data[4];
        this.animSet = (byte) data[5];
        this.delayTicks = data[6];
        points = new short[data.length - 7];
        offset = boxHeight;

        System.arraycopy(data, 7, points, 0, points.length);
    }

    /**
     * The result is {x, y, w, h} in world coordinates, or null for kinds and modes without a
     * hitbox; callers pass it to intersects, which treats null as no contact.
     */
    int[] getBounds(){
        switch (kind){
            case 0:
                return new int[] { posX, posY, boxWidth, boxHeight };
            case 1:
                // A 21-tall strip ending at posY + offset; with offset equal to boxHeight from
                // initPoints, it is the bottom 21 pixels of the box.
                return new int[] { posX, (posY + offset) - 21, boxWidth, 21 };
            case 2:
                return new int[] { posX, posY, boxWidth, offset};
            case 3:
                switch (mode){
                    case 0:
                        return new int[] {(posX - 3), (posY - 40), boxWidth, boxHeight};
                   case 1:
                        // frameValue is overwritten with its reduced value as a side effect, and
                        // paint's updateFrame reloads it from the frame table. Each offsetsA row
                        // has five pairs, so the reduced value must be 0..4. Example: animSet 1
                        // with frameValue 7 gives 2, reading entries 4 and 5 of row 1, a box at
                        // (posX - 19, posY - 25). animSet 0 leaves frameValue unchanged.
                        switch (animSet){
                            case 0: frameValue = (byte) (frameValue);
                                break;
                            case 1: frameValue = (byte) (frameValue % 5);
                                break;
                            case 2: frameValue = (byte) (frameValue % 10);
                                break;
                        }
                        return new int[] {(posX + offsetsA[animSet][frameValue * 2]),
                                           posY + offsetsA[animSet][frameValue * 2 + 1],
                                           boxWidth, boxHeight};
                   case 3:
                        // Same scheme for animSet 6..8 against offsetsB, with frameValue/2 as the
                        // pair: animSet 7 with frameValue 26 gives 2, pair 1 of row 1, a box at
                        // (posX + 46, posY - 38). Frame 5 has no hitbox.
                        switch (animSet){
                            case 6: frameValue = (byte) (frameValue % 18);
                               break;
                            case 7: frameValue = (byte) (frameValue % 24);
                               break;
                            case 8: frameValue = (byte) (frameValue % 30);
                               break;
                        }
                        if(frameValue == 5) return null;
                        return new int[] {posX + offsetsB[animSet % 6][(frameValue/2) * 2],
                                          (posY + offsetsB[animSet % 6][(frameValue/2) * 2 + 1]),
                                           boxWidth, boxHeight};
                   // Modes 4 to 7 centre the box on posX with its bottom at posY; mode 6 has no
                   // box on frame -1, and mode 7 lifts the box a further half height.
                   case 4:
                        return new int[] {(posX - (boxWidth / 2)),
                                          (posY - (boxHeight)),
                                           boxWidth, boxHeight};
                   case 5:
                        return new int[] {(posX - (boxWidth / 2)),
                                          (posY - (boxHeight)),
                                           boxWidth, boxHeight};
                    case 6:
                        if(frameValue == -1) return null;
                        return new int[] {(posX - (boxWidth / 2)),
                                          (posY - (boxHeight)),
                                           boxWidth, boxHeight};
                    case 7:
                        return new int[] {(posX - (boxWidth / 2)),
                                          (posY - (boxHeight) - (boxHeight/2)),
                                           boxWidth, boxHeight};
                    case 10:
                        // Mode 10 covers only the top sixth of the box, shifted by the sweep
                        // offset: boxHeight 60 and offset -20 give a 10-tall strip starting at
                        // posY - 30.
                        return new int[]{  (posX - (boxWidth/2)),
                                          (posY - (boxHeight/6) + offset),
                                          boxWidth, (boxHeight/6) };
                   default:
                       return null;
                }
        }
      return null;
    }

    /*update main*/
    void update(){
        // Objects outside the wide view are switched off, except kinds 1 and 2; update never
        // switches them back on, and the rest of this call still runs.
        if(kind != 1 && !game.inViewWide(posX, posY)  && kind != 2) enabled = false;

        switch(kind){
            case 0:
                // Door contact only counts in gameState 13. The door's spawn point and direction
                // are read from game.traps[index].
                if(game.gameState == 13){
                    // While the player stays in contact, setAnimSet(1) runs every update, which
                    // restarts that animation at frame 0 each time.
                    if(game.traps != null && intersects(game.player.getBorder(true), getBounds())){
                        game.returnX = game.traps[index].spawnX;
                        game.returnY = game.traps[index].spawnY;
                        game.returnFacing = game.traps[index].direction;
                        game.traps[index].setAnimSet(1);
                    }
                    break;
                }
                // Outside gameState 13 the zone is forced back to set 0 each update, which also
                // restarts it at frame 0.
                game.traps[index].setAnimSet(0);
                break;
            case 2:
                // Rewrites the enabled flag of every hazard each update: toggled true turns them
                // all off, false turns them all on.
                if(toggled){
                    for(int idx = 0; idx < game.hazards.length; idx++){
                        if(game.hazards[idx].enabled){
                            game.hazards[idx].enabled = false;
                        }
                    }
                }else{
                    for(int idx = 0; idx < game.hazards.length; idx++){
                        game.hazards[idx].enabled = true;
                    }
                }
                break;
            case 3:
                // Modes 1, 2, 3, 6 and 8 do nothing here; their hitbox and drawing come from
                // getBounds and paint alone.
                switch (mode){
                   case 0: animate(); break;
                   case 4: patrolEntity(); break;
                   case 5:
                       // Contact is checked first, so a block touched in this update starts
                       // dropping in the same update.
                       detectContact();
                       dropEntity();
                       break;
                   case 7: detectContact(); raiseEntity(); break;
                   case 9: shootAtPlayer(); break;
                   case 10: 
                            if(reversing){
                               // offset falls by 2 while it is at least -(boxHeight-10), then
                               // climbs by 2 to 0 and turns again. With boxHeight 40 it runs 0,
                               // -2, ... -32, and back up to 0.
                               if(offset >= -(boxHeight-10)){
                                  offset -= 2;
                                  reversing = true;
                               }else{
                                 reversing = false;
                               }
                            }else{
                               if(offset < 0){
                                  offset += 2;
                               }else{
                                  reversing = true;
                               }
                           }
                   break;
                }
            break;
        }
    }

    /**
     * Fires only when the post-incremented game.fadeOffset passes 50, then resets it, so from 0 a
     * shot leaves on the 52nd call. The counter is on game, so every mode-9 trap advances the same
     * count. The angle comes from the player's offset from the trap.
     */
    private void shootAtPlayer(){
        int angle = GameLoader.angleIndex(game.player.posX - posX, game.player.posY - posY);
        if(game.fadeOffset++ > 50){
            Bullet.spawn(angle, 7, 1, (posX + 3*boxWidth) + 20, posY - 15, 5, 3, game.enemyBullets);
            game.fadeOffset = 0;
        }
    }

    /**
     * A hitbox exists only on frames whose draw index is 16 (8 by 32); on any other frame both
     * sizes are 0. frameIndex is wrapped here but not advanced, which paint does.
     */
    private void animate(){
        if (frameIndex > GameLoader.drawIndexA[spriteKind][animSet].length - 1) {
            frameIndex = 0;
        }
        if(GameLoader.drawIndexA[spriteKind][animSet][frameIndex] == 16){
            this.boxWidth = 8;
            this.boxHeight = 32;
        }else{
            this.boxWidth = this.boxHeight = 0;
        }
    }

    private void dropEntity(){
        // hitFlags is never cleared in this class, so once set, the block keeps dropping 11 per
        // update while enabled.
        if(game.blocks[targetIndex].enabled && hitFlags[targetIndex]){
            game.blocks[targetIndex].posY += 11;
        }
    }

    private void detectContact(){
        switch (mode){
            case 5:
              // hitFlags has two slots, so this loop relies on there being at most two blocks.
              // The last block touched becomes the target.
              for( int idx = 0; idx < game.blocks.length; idx++){
                 if(game.blocks[idx].enabled){
                    if(intersects(getEntityBox(idx), game.player.getBorder(true))){
                        hitFlags[idx] = true;
                        targetIndex = (byte) idx;
                    }
                }
              }
              break;
            case 7:
              if(game.blocks[targetIndex].enabled){
                if(intersects(getEntityBox(targetIndex), game.player.getBorder(true))){
                    // The slot is targetIndex % 5, the same one raiseEntity checks.
                    activeFlags[targetIndex % 5] = true;
                 }
               }
              break;
        }
    }

    private void raiseEntity(){
        // Moves the block up by speed each update until posY goes negative, then disables it.
        if(game.blocks[targetIndex].enabled  && activeFlags[targetIndex % 5]){
            if(game.blocks[targetIndex].posY >= 0)
                game.blocks[targetIndex].posY -= speed;
            else
                game.blocks[targetIndex].enabled = false;
        }
    }

    /**
     * Moves game.blocks[targetIndex] by speed each update: left with direction 0 only while its x
     * is above rangeMax, otherwise right with direction 1. The first branch gives the same step as
     * the fallback.
     */
    void patrolEntity(){
        if(game.blocks[targetIndex].posX <= rangeMin && game.blocks[targetIndex].direction == 1){
           game.blocks[targetIndex].posX += speed;
           game.blocks[targetIndex].direction = 0b1;
        }else if (game.blocks[targetIndex].posX > rangeMax){
           game.blocks[targetIndex].posX -= speed;
           game.blocks[targetIndex].direction = 0b0;
        }else{
           game.blocks[targetIndex].posX += speed;
           game.blocks[targetIndex].direction = 0b1;
        }
    }

    /**
     * A hitWidth by hitHeight box centred on the drawn box's centre: posX 100, posY 50, a 40 by 30
     * box and hitWidth 60 give {90, 50, 60, 30}.
     */
    int[] getCollisionBox(){
        return new int[]{ posX + boxWidth/2 - hitWidth/2, posY + boxHeight/2 - hitHeight/2, hitWidth, hitHeight};
    }

    /**
     * Contact zone around game.blocks[idx], sized from both the block and this trap; modes other
     * than 5 and 7 get null.
     */
    int[] getEntityBox(int idx){
        switch (mode){
          case 5:
            // The x shift uses the trap's width, while the size uses the block's. The box
            // reaches 80 pixels further down than the block.
            return new int[] {game.blocks[idx].posX - (boxWidth / 2),
                              game.blocks[idx].posY - (boxHeight),
                              game.blocks[idx].boxWidth, (game.blocks[idx].boxHeight + 80)};
          case 7:
            // Mode 7 reaches two trap widths plus half a width left of the block and four trap
            // heights above it: with the 16 by 72 mode-7 trap, x starts 40 left of the block,
            // width grows by 64, y starts 288 above, height grows by 144.
            return new int[] {game.blocks[idx].posX - (boxWidth / 2) - 2*boxWidth,
                              game.blocks[idx].posY - (4* boxHeight),
                              game.blocks[idx].boxWidth + 4*boxWidth, (game.blocks[idx].boxHeight + 2*boxHeight)};
        }
        return null;
    }

    /**
     * Overlap of two {x, y, w, h} rectangles: {0,0,10,10} and {5,5,10,10} give {5,5,5,5}. Without
     * overlap the width or height comes out zero or negative, as in {0,0,4,4} with {10,0,4,4},
     * whose width is 4 - 10 = -6. Results are cut to short.
     */
    static short[] intersect(short[] rectA, short[] rectB){
        int[] coords = new int[]{
               Math.max(rectA[0], rectB[0]),
               Math.max(rectA[1], rectB[1]),
               Math.min(rectA[0] + rectA[2], rectB[0] + rectB[2]) - Math.max(rectA[0], rectB[0]),
               Math.min(rectA[1] + rectA[3], rectB[1] + rectB[3]) - Math.max(rectA[1], rectB[1])
        };
       return new short[]{ (short) coords[0], (short) coords[1], (short) coords[2], (short) coords[3]};
    }

    void paint(Graphics g){
        // aa marks how far paint got and is printed if drawing throws.
        int aa = 0;
        try {
            aa = 1;
            int bb = 0;
            int uu1 = 0;
            int uu2 = 0;
            int rotX = 0; int rotY = 0;
            int rotY2 = 0; int rotX2 = 0;
            Image img = null;
            updateFrame();

            short[] parts;
            aa = 2;
            // A frameValue of -1 means this frame has no parts; nothing is drawn, but the frame
            // can still advance below.
            if (frameValue != -1) {
                parts = GameLoader.drawLayer3[spriteKind][frameValue];
                aa = 3;
                for (int n = 0; n < parts.length / 4; n++) {
                    aa = 4;
                    short sd[] = GameLoader.drawLayer4[spriteKind][Math.abs(parts[n * 4 + 1]) - 1];
                    aa = 5;
                    short sx1 = sd[0];
                    short sy1 = sd[1];
                    short sw1 = sd[2];
                    short sh1 = sd[3];
                    aa = 6;
                    int dx1 = (posX + parts[n * 4 + 2]) - game.cameraX;
                    int dy1 = (posY + parts[n * 4 + 3]) - game.cameraY;
                    aa = 7;
                    byte rotFlag = quadrantOf(parts[n * 4], parts[n * 4 + 1]);
                    aa = 8;
                    int idx = Math.abs(parts[n * 4]);
                    Image pic = game.spriteImages[idx];
                    short[] source =  new short[]{ (short)sx1, (short)sy1, (short)sw1, (short)sh1 };
                    switch(kind){
                        case 0:       
                            GameLoader.drawSprite(g, source, (int)dx1, (int)dy1, rotFlag, pic);
                            break;
                        case 1:
                            GameLoader.drawSprite(g, source, (int)dx1, (int)dy1, rotFlag, pic);
                            break;
                        case 2:
                            GameLoader.drawSprite(g, source, (int)dx1, (int)dy1, rotFlag, pic);
                            break;
                        case 3:
                            switch (mode){
                                case 10:
                                   // Mode 10 draws shifted by the sweep offset and clipped to a
                                   // screen rectangle from the box's top-left, with height
                                   // boxHeight + offset, so as offset falls the image rises while
                                   // the visible area shrinks.
                                   GameLoader.drawSpriteClipped(g, source, (int)dx1, (int)(dy1 + offset), rotFlag, pic,  new short[]{ (short) ((posX - (boxWidth / 2))- game.cameraX),
                                                                                                                                         (short) ((posY - (boxHeight))- game.cameraY),
                                                                                                                                          boxWidth, (short) (boxHeight + offset)});
                                    break;
                                default:
                                    GameLoader.drawSprite(g, source, (int)dx1, (int)dy1, rotFlag, pic);
                                   break;
                            }
                            break;
                        default:
                            GameLoader.drawSprite(g, source, (int)dx1, (int)dy1, rotFlag, pic);
                            break;
                    }
                }
            }
            // Unlike the base paint, the animation advances only in gameState 2; in any other
            // state frames freeze.
            if (game.gameState == 2) {
                frameIndex++;
            }
        } catch (Exception ex) {
            System.out.println("------------->ex= " + ex + " aa = " + aa);
        }
      }
}
