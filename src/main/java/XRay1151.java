/*
 * Hooks the mod into one game version and adapts the shared XRayCore logic to that version's game
 * classes. Each String constant below is read by XRayClassTransformer when this class is loaded.
 * The part before the space names a game method, and the part after it names a static method on
 * this class. The patched game method calls that static method before it returns. onStart and
 * onTick drive XRayCore's state from the game. The overrides give XRayCore the world time and the
 * player position, and they draw its HUD lines.
 */
import net.belrivex.XRayCore;
import net.minecraft.client.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Player;

/**
 * The version class for 1.15.1. Each constant ties a game method to the static hook that it
 * calls before it returns: "owner.method(descriptor) hook".
 */
public class XRay1151 extends XRayCore {
   /**
    * The hook takes the hooked method's return value first and then that method's arguments, and
    * its result is what the method returns. For example, SHOWN turns shouldDraw(Block) returning
    * boolean into a call to isBlockShown(boolean, Block).
    */
   static final String START = "net/minecraft/client/Minecraft.init()V onStart";
   static final String TICK = "net/minecraft/client/Minecraft.tick()V onTick";
   static final String HUD = "net/minecraft/client/Minecraft.renderHud()V ui";
   static final String SHOWN = "net/minecraft/client/Minecraft.shouldDraw(Lnet/minecraft/client/Block;)Z isBlockShown";
   static final String OPAQUE = "net/minecraft/client/Block.isOpaque()Z renderXRay";
   static final String HIDDEN_FACES = "net/minecraft/client/Block.skipsHiddenFaces()Z renderAllSides";
   static final String SHADE = "net/minecraft/client/Block.getShade()F renderNoShadow";
   static final String PACKED_LIGHT = "net/minecraft/client/Block.getPackedLight()I renderFullBright";
   static final String LIGHT = "net/minecraft/client/Block.getLightLevel()I changeGetBlockLightLevel";

   public static void onStart() {
      // The game's keys object is the collection of pressed key names that KeyBinding wraps.
      load(Minecraft.getInstance().keys);
   }

   public static void onTick() {
      tick();
      Player player = Minecraft.getInstance().player;
      // mayFly follows flyEnabled on every tick, so switching fly off also takes away the player's
      // ability to fly.
      player.mayFly = flyEnabled;
      // While flying, the player is held in the air. While fly is off, the player is held out of
      // it. While fly is enabled but not flying, the player's own state is left alone.
      if(flying) {
         player.flying = true;
      } else if(!flyEnabled) {
         player.flying = false;
      }
      // 0.05 is the base speed, scaled by the mod's factor, so a factor of 0.25 gives 0.0125.
      player.flySpeed = 0.05F * flySpeed;
      if(nofall) {
         player.fallDistance = 0;
      }
      // The player's state is copied back so that XRayCore sees what the game did during this
      // tick.
      playerFlying = player.flying;
      playerOnGround = player.onGround;
      if(worldDirty) {
         // The flag is cleared before the rebuild, so one change to a profile causes exactly one
         // rebuild.
         worldDirty = false;
         Minecraft.getInstance().rebuild();
      }
   }

   /**
    * While X-ray is on, a block is shown when the chosen profile holds it.
    */
   public static boolean isBlockShown(boolean shown, Block block) {
      // With X-ray off, the game's own answer passes through unchanged.
      if(!renderXRay) return shown;
      // The answer is cached per block id, so addBlockLocalization runs only for the first
      // sighting of an id until the cache is cleared, which XRaySwing does after each edit.
      return blockCache.computeIfAbsent(block.id, id -> addBlockLocalization(block.key, block.name));
   }

   @Override
   protected long getWorldTime() {
      return Minecraft.getInstance().time;
   }

   @Override
   protected void appendCustomPlaceholder(StringBuilder output, String token, int blockX, int blockY, int blockZ) {
      // Unknown placeholders are printed as their own token, so "{other}" stays "{other}".
      output.append(token);
   }

   @Override
   protected int drawLine(String text, int y) {
      return Minecraft.getInstance().drawString(text, 2, y);
   }

   @Override
   protected void refreshOverlay() {
      Player player = Minecraft.getInstance().player;
      renderInfoLines(player.x, player.y, player.z);
   }
}
