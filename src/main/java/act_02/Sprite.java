/*
 * Base for drawable game objects: each holds a world position, an animation set and a frame, and
 * draws itself from per-kind tables in GameLoader. paint resolves the frame with updateFrame,
 * splits it into image parts, places each part at its position minus the camera, then advances
 * frameIndex. Subclasses supply update and may change getDrawMode, prepareDraw or getBounds. Every
 * instance reads the shared static game and stage, so bindGame must run before any paint or
 * update.
 */
package act_02;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Sprite {
    
    byte[] bits;
    byte frameValue;   /* current frame's value */
    byte animSet;   /* animation set*/
    byte frameIndex;        /*current frame*/
    
    short boxWidth;        /* width */
    short boxHeight;        /* height*/
    
    int drawX = 0;       /* x-axis */
    int drawY = 0;       /* y-axis */

    int posX;         /* world x-position */
    int posY;         /* world y-position */

    int tick;
    int scratch;
    int spriteKind;      /* assigned picture set*/

    int lastMove;
    int cooldown;

    boolean enabled;
    boolean paused;
    boolean drawEnabled = true;

    static GameCanvas game;
    static GameLoader stage;

    Sprite(){
    }

    static void bindGame(GameCanvas gc, GameLoader l) {
        game = gc;
        stage = l;
    }

    /**
     * Rectangles are {x, y, w, h} and the tests are strict, so edges that only touch don't count:
     * a={0,0,10,10} and b={10,0,5,5} fail on 10 > 10. A null on either side returns false, so a
     * subclass can return null to mean no hitbox.
     */
    static boolean intersects(int[] a, int[] b) {
        if (a == null || b == null) return false;
        int ax = 0, ay = 1, aw = 2, ah = 3; // x,y,w,h
        int bx = 0, by = 1, bw = 2, bh = 3; // x,y,w,h

        return a[ax] < b[bx] + b[bw] &&
               a[ax] + a[aw] > b[bx] &&
               a[ay] < b[by] + b[bh] &&
               a[ay] + a[ah] > b[by];
    }

    static boolean intersects(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
        return intersects(new int[]{ax, ay, aw, ah}, new int[]{bx, by, bw, bh});
    }

    /**
     * The offset and size tables hold one x,y pair per animation set, read at animSet*2 and
     * animSet*2+1; animSet 2 reads entries 4 and 5, and the offset is added to the world position.
     */
    int[] getBounds(){
        return new int[] {(posX + GameLoader.spriteBoxOffsets[spriteKind][(animSet<<1)]),
                          (posY + GameLoader.spriteBoxOffsets[spriteKind][(animSet<<1) + 1]),
                          GameLoader.spriteBoxSizes[spriteKind][(animSet<<1)],
                          GameLoader.spriteBoxSizes[spriteKind][(animSet<<1) + 1] };
    }
    
    /* maps the signs of the two part values to a draw transform 0..3 */
    static byte quadrantOf(int mx, int my) {
        if ( mx >= 0 && my >= 0 ){
             return 0;
        } else if(mx >= 0 && my < 0){
             return 1;
        } else if(mx < 0 && my >= 0){
             return 2;
        }else {
             return 3;
        }
    }
    
    /**
     * Restarts the set at frame 0 and loads its first draw index at once, so frameValue is valid
     * before the next paint.
     */
    void setAnimSet(int anim) {
        frameIndex = 0;
        frameValue = GameLoader.drawIndexA[spriteKind][anim][frameIndex];
        animSet = (byte) anim;
    }
    
    /**
     * A frameIndex out of range, including one pushed past the end by paint's increment, wraps to
     * 0, which makes each animation loop.
     */
    void updateFrame() {
        if (frameIndex < 0 || frameIndex > GameLoader.drawIndexA[spriteKind][animSet].length - 1) {
            frameIndex = 0;
        }
        frameValue = GameLoader.drawIndexA[spriteKind][animSet][frameIndex];
    }
    
    abstract void update();

    byte getDrawMode(){
        return 0;
    }

    void prepareDraw(){

    }

    void paint(Graphics g){
        try{
            short[] parts;
            
            if(drawEnabled){

               updateFrame();   

               // Each part is four shorts: signed image id, signed 1-based source-rect index into
               // drawLayer4, x offset, y offset. The two signs pick the transform: (-5, 3, 10, -2)
               // uses image 5, rect 2, transform 2.
               parts = GameLoader.drawLayer3[spriteKind][frameValue];
               for (int n = 0; n < parts.length/4; n++) {
                  short sd[] = GameLoader.drawLayer4[spriteKind][Math.abs(parts[n*4 + 1]) - 1];
                  byte rotFlag = quadrantOf(parts[n*4], parts[n*4 + 1]);
                  int i = Math.abs(parts[n*4]);
                  Image pic = game.spriteImages[i];

                  if(pic == null){
                      System.out.println("PIC NOT EXIST picId = "+i+" SP = "+(game.lastStage + 1));
                  }else
                  if(pic != null){
                     switch(getDrawMode()){
                         case 1:
                            // Mode 1 subtracts the x offset and the part width sd[2], so the
                            // part's right edge lands at posX minus the offset, the mirror about
                            // posX of where mode 0 puts its left edge.
                            drawX = (posX - parts[n*4 + 2] - sd[2]) - game.cameraX;
                            drawY = (posY + parts[n*4 + 3]) - game.cameraY;
                            prepareDraw();
                            GameLoader.drawSpriteFlipped(g, sd, (int)drawX, (int)drawY, rotFlag, pic);
                            break;
                         case 2: 
                            drawX = (posX + parts[n*4 + 2]) - game.cameraX;
                            // Mode 2 does the same on the y axis with the part height sd[3].
                            drawY = (posY - parts[n*4 + 3] - sd[3]) - game.cameraY;
                            prepareDraw();
                            GameLoader.drawSpriteInverted(g, sd, (int)drawX, (int)drawY, rotFlag, pic);
                            break;
                         case 0:
                            drawX = (posX + parts[n*4 + 2]) - game.cameraX;
                            drawY = (posY + parts[n*4 + 3]) - game.cameraY;
                            prepareDraw();
                            GameLoader.drawSprite(g, sd, (int)drawX, (int)drawY, rotFlag, pic);
                            break;
                     }
                 }
              }
           }
         // Advances once per paint even when drawEnabled is false; an exception while drawing
         // skips this step, so the frame stays put.
         frameIndex++;
        }catch(Exception ex){
            System.out.println("Object Paint Error ex = "+ex);
        }
    }

    /**
     * Id 50 always yields null; any other id reads game.spriteImages, and a null result is logged
     * before null is returned.
     */
    Image loadImage(int i){
      Image pic = null;

      switch(i){
          case 50:
              pic = null;
              break;
          default:
              pic = game.spriteImages[i];
      }
      if(pic != null){
          return pic;
       }else{
         System.out.println("PIC NOT EXIST picId = "+i+" SP = "+(game.lastStage + 1));
         return null;
      }
    }
}
