// A plain stand-in for the 1.15.1 game client, written for this project: not the game.
package net.minecraft.client;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The game: a short row of blocks lies ahead of the player. Each line read is one tick, its text
 * the name of a key pressed in that tick; after each tick the frame is printed.
 */
public class Minecraft {
   private static Minecraft instance;
   /** The names of the keys pressed since the last tick. */
   public final Collection<String> keys = new ArrayList<>();
   public final Player player = new Player();
   public long time;
   private final Block[] row = { Block.STONE, Block.DIRT, Block.COAL_ORE, Block.AIR, Block.DIAMOND_ORE, Block.GRANITE };
   private final List<String> drawn = new ArrayList<>();

   public Minecraft() {
      instance = this;
   }

   public static Minecraft getInstance() {
      return instance;
   }

   public void run(BufferedReader input) throws IOException {
      init();
      for (String line; (line = input.readLine()) != null; ) {
         if (!line.isEmpty()) keys.add(line);
         tick();
         System.out.println("frame " + time);
         drawn.forEach(System.out::println);
         renderHud();
      }
   }

   public void init() {
      rebuild();
   }

   public void tick() {
      time++;
      player.tick();
   }

   /** Rebuilds what is drawn: the blocks from the nearest on, up to the first that hides what is behind it. */
   public void rebuild() {
      drawn.clear();
      for (Block block : row) {
         if (!shouldDraw(block)) continue;
         drawn.add("block " + block.name + (block.skipsHiddenFaces() ? ", hidden faces skipped" : ", all faces")
               + ", light " + block.getLightLevel() + ", packed light " + block.getPackedLight() + ", shade " + block.getShade());
         if (block.isOpaque()) break;
      }
   }

   public boolean shouldDraw(Block block) {
      return block != Block.AIR;
   }

   public void renderHud() {
   }

   /** Draws a HUD line and returns its width. */
   public int drawString(String text, int x, int y) {
      System.out.println("hud " + y + ": " + text);
      // Each character counts as a flat six, where the game's font measures each glyph's own
      // width.
      return text.length() * 6;
   }
}
