// A plain stand-in for the 1.15.1 game client, written for this project: not the game.
package net.minecraft.client;

public class Player {
   private static final double GROUND = 64;
   public double x = -0.5, y = GROUND, z = 0.5;
   public boolean mayFly, flying, onGround = true;
   public float flySpeed = 0.05F, fallDistance;

   /** Flying rises by the fly speed (a block a tick at the base speed); otherwise the player falls back to the ground. */
   public void tick() {
      if (flying && mayFly) {
         y += flySpeed * 20;
         onGround = false;
      } else if (y > GROUND) {
         y = Math.max(GROUND, y - 1);
         fallDistance += 1;
         onGround = y == GROUND;
      }
   }
}
