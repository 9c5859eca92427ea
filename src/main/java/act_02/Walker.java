/*
 * Ground-walking object placed from an npcData row. update applies gravity, lands on tiles or on
 * game.props, and pushes out of solid side tiles; tryMove handles a horizontal step chosen by the
 * caller. cooldown is the fall speed, growing by 4 up to 16 while airborne and reset to 0 on
 * landing, and tryMove refuses to move while it is above 0. Tiles are 16 pixels; posX is the box
 * centre and posY its bottom.
 */
package act_02;

public class Walker extends Sprite {

    /**
     * The prop being stood on; set in update on overlap and cleared once the bounds no longer
     * meet.
     */
    Trigger target;

    Walker(byte entry){
        this.posX = GameLoader.npcData[entry][0];
        this.posY = GameLoader.npcData[entry][1];
        this.animSet = (byte) GameLoader.npcData[entry][2];
        switch(animSet){
            case 3:
                this.boxWidth = 26;
                this.boxHeight = 30;
                break;
            default:
                this.boxWidth = 32;
                this.boxHeight = 32;
                break;
        }
        spriteKind = 4;
        enabled = true;
    }

    void setTarget(Trigger target){
        this.target = target;
    }

    boolean hasTarget(){
        return target != null;
    }

    void update(){
        // Bounds are taken before this update moves the object, so the prop checks below use the
        // previous position.
        int[] ownerBounds = getBounds();
        posY += cooldown;
        int checkTile;
        int rightTileX;
        int lowerTileY;
        int tileIndex;
        boolean collided = false;
        checkTile = game.tileStart(posX - (boxWidth /2) + 2);
        rightTileX = game.tileStart(posX + (boxWidth /2) - 2);
        lowerTileY = game.tileStart(posY);
        for (tileIndex = checkTile; tileIndex <= rightTileX; ++tileIndex){
            if(Actor.canStopOn(game.tileAt(tileIndex, lowerTileY), cooldown)){
                collided = true;
                // Snaps to the top of the tile row under posY; canStopOn is also given the current
                // fall speed.
                posY = lowerTileY * 16;
                cooldown = 0;
                break;
            }
        }
        if(!collided){
           cooldown += 4;
           if(cooldown >= 16){
              cooldown = 16;
           }
        }

        if(game.props != null){
            int aa = 0;
            try{
                for(int idx = 0; idx < game.props.length; idx++){
                  // Checked only while posY is positive; every overlapping prop gets this walker
                  // attached, and the last one in the array becomes target and sets the standing
                  // height, prop posY - prop height + 6.
                  if(posY > 0 && intersects(game.props[idx].getBounds(), ownerBounds)){
                     setTarget(game.props[idx]);
                     posY = game.props[idx].posY - game.props[idx].boxHeight + 6;
                     game.props[idx].attachOccupant(this);
                 }
              }
               if(target != null && !intersects(ownerBounds, target.getBounds())){
                   target = null;
               }
            }catch(Exception ex){
              System.out.println("check button error = "+ex+" aa = "+aa);
            }
        }
        // Push-out at mid-height: a solid tile at the right edge puts that edge at edgeTileX * 16,
        // and one at the left edge puts the left edge at (leftEdgeTileX + 1) * 16.
        int edgeTileX = game.tileStart((posX + (boxWidth/2)));
        int edgeTileY = game.cellCoord((posY - (boxHeight/2)));
        if(Actor.isSolid(game.tileAt(edgeTileX, edgeTileY))){
          posX = (edgeTileX * 16) - boxWidth/2;
        }
        int leftEdgeTileX = game.tileStart(posX - (boxWidth/2));
        if(Actor.isSolid(game.tileAt(leftEdgeTileX, edgeTileY))){
          posX = (leftEdgeTileX + 1) * 16 + boxWidth/2;
        }
        lastMove = 0;
    }

    /**
     * The wall test covers the leading-edge column over rows strictly between head and feet; a hit
     * places posX flush against the wall and returns false. Otherwise each x passed is tested for
     * ground tiles (values 2, 4 or -2): the first gap starts a fall and ends the scan, and posX
     * still takes the full step.
     */
    boolean tryMove(int dx){
        if(cooldown > 0) return false;
        int nextX = posX + dx;
        lastMove = dx;

        int y0 = game.cellCoord(posY - boxHeight) + 1;
        int y1 = game.cellCoord(posY) - 1;
        int e = (dx > 0) ? game.tileStart(nextX + boxWidth / 2) : game.tileStart(nextX - boxWidth / 2);

        for (int ry = y0; ry <= y1; ry++) {
            if (Actor.isSolid(game.tileAt(e, ry))) {
                if (dx > 0) {
                    nextX = (e * 16) - boxWidth / 2;
                } else if (dx < 0) {
                    // Moving left, the left edge ends at (e + 1) * 16 - 1.
                    nextX = ((e + 1) * 16) + boxWidth / 2 - 1;
                }
                posX = nextX;
                return false;
            }
        }

        if(dx != 0){
            for(int xx = Math.min(posX, nextX); xx <= Math.max(posX, nextX); xx++){
               int xl = game.tileStart(xx - (boxWidth/2) + 2);
               int xr = game.tileStart(xx + (boxWidth/2) - 2);
               int yr = game.tileStart(posY);
               boolean onGround = false;
               for(int ocX = xl; ocX <= xr; ocX++){
                  int tile = game.tileAt(ocX, yr);
                  if(tile == 2 || tile == 4 || tile == -2){
                      onGround = true;
                      break;
                  }
               }
               if(!onGround){
                  cooldown += 4;
                  if(cooldown >= 16){
                      cooldown = 16;
                  }
                  break;
               }else{/*put ground solid*/
                  posY = yr * 16;
                  cooldown = 0;
               }
            }
       }
        posX = nextX;
        return true;
    }

    /**
     * Two strips 2 wide and 15 tall at the left and right edges, starting 8 below the top of the
     * box; true if border meets either.
     */
    boolean overlapsFeet(int[] border){
        int[] feetL = {posX - (boxWidth /2), posY - boxHeight + 8, 2, 15};
        int[] feetR = {posX + (boxWidth /2) - 2 , posY - boxHeight + 8, 2, 15};
        if(intersects(border, feetL) || intersects(border, feetR)){
            return true;
        }else{
            return false;
        }
    }
}
