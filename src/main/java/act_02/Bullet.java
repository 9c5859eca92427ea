package act_02;

/**
 * Pooled projectile: the player's shots live in game.bullets and the enemies' shots in
 * game.enemyBullets. A bullet deals no damage itself. BossEnemy.moveStep tests every enemy against
 * game.bullets and ActorPlayer tests the player against game.enemyBullets, and each applies its own
 * damage, so the power a shooter passes to spawn is not kept.
 */
public class Bullet extends Sprite {

   Bullet() {
      enabled = false;
   }

   /**
    * Same as spawnWithFlags with flags 1, so the picture is drawn as stored.
    */
   static Bullet spawn(int direction, int speed, int power, int x, int y, int spriteKind, int animSet, Bullet[] pool) {
      return spawnWithFlags(direction, speed, power, x, y, spriteKind, animSet, pool, (byte) 1);
   }

   /**
    * Takes the first idle entry of pool, or returns null when every entry is flying. direction is
    * a step of GameLoader.cosTable (0 right, 10 up, 20 left, 30 down) and is wrapped into 0..39,
    * so angle - 1 at 0 gives 39. Bit 0 of flags is the shooter's facing; at 0 the picture is
    * mirrored, as Actor draws.
    */
   static Bullet spawnWithFlags(int direction, int speed, int power, int x, int y, int spriteKind, int animSet, Bullet[] pool, byte flags) {
      Bullet bullet = (Bullet) Sprite.game.findIdleActor(pool);
      if (bullet == null) {
         return null;
      }
      bullet.direction = (direction % 40 + 40) % 40;
      bullet.speed = speed;
      bullet.posX = x;
      bullet.posY = y;
      bullet.spriteKind = spriteKind;
      bullet.animSet = (byte) animSet;
      bullet.frameIndex = 0;
      bullet.flags = flags;
      bullet.timer = 0;
      bullet.enabled = true;
      return bullet;
   }

   /**
    * One step of speed along direction, as MovingSprite and GameCanvas.stepMove step: speed 10 at
    * direction 30 gives x + 0 and y + 10. The bullet ends once it is past an edge of the 240x320
    * view and its step takes it further out. A bullet fired from outside towards the view, or one
    * waiting at speed 0, stays.
    */
   void update() {
      if (this.spriteKind == 5 && this.animSet == 1) {
         this.updateBoomerang();
         return;
      }
      int dx = this.speed * GameLoader.cosTable[this.direction] >> 6;
      int dy = this.speed * GameLoader.cosTable[(this.direction + 10) % 40] >> 6;
      this.posX += dx;
      this.posY += dy;
      if (this.isLeavingView(dx, dy)) {
         this.enabled = false;
      }
   }

   /**
    * The player's boomerang flies straight out for OUT_TICKS ticks, then turns towards the point
    * it was thrown from on the player (13 above the feet) at the same speed. It is caught when
    * that point is within one step, and catching it re-arms the player's canRelease.
    */
   private void updateBoomerang() {
      if (this.timer < OUT_TICKS) {
         this.timer++;
         this.posX += this.speed * GameLoader.cosTable[this.direction] >> 6;
         this.posY += this.speed * GameLoader.cosTable[(this.direction + 10) % 40] >> 6;
         return;
      }
      int tx = Sprite.game.player.posX - this.posX;
      int ty = Sprite.game.player.posY - 13 - this.posY;
      int v = Math.abs(this.speed);
      if (Math.abs(tx) <= v && Math.abs(ty) <= v) {
         this.enabled = false;
         Sprite.game.player.canRelease = true;
         return;
      }
      this.direction = GameLoader.angleIndex(tx, ty);
      this.posX += v * GameLoader.cosTable[this.direction] >> 6;
      this.posY += v * GameLoader.cosTable[(this.direction + 10) % 40] >> 6;
   }

   boolean isLeavingView(int dx, int dy) {
      return this.posX < Sprite.game.cameraX && dx < 0
            || this.posX > Sprite.game.cameraX + 240 && dx > 0
            || this.posY < Sprite.game.cameraY && dy < 0
            || this.posY > Sprite.game.cameraY + 320 && dy > 0;
   }

   byte getDrawMode() {
      return (this.flags & 1) == 0 ? (byte) 1 : (byte) 0;
   }

   static final int OUT_TICKS = 10;

   int direction;
   /** Pixels per tick. Shooters may set it after spawn; BossEnemy starts a volley at 0. */
   int speed;
   byte flags;
   /** Boomerang only: ticks flown outwards. */
   int timer;
}
