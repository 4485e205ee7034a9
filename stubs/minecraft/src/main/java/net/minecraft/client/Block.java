// A plain stand-in for the 1.15.1 game client, written for this project: not the game.
package net.minecraft.client;

public class Block {
   public static final Block AIR = new Block(0, "air", "Air");
   public static final Block STONE = new Block(1, "stone", "Stone");
   public static final Block GRANITE = new Block(2, "granite", "Granite");
   public static final Block DIRT = new Block(10, "dirt", "Dirt");
   public static final Block COAL_ORE = new Block(16, "coal_ore", "Coal Ore");
   public static final Block DIAMOND_ORE = new Block(56, "diamond_ore", "Diamond Ore");
   /** The light underground. */
   private static final int LIGHT = 3;
   public final int id;
   public final String key;
   public final String name;

   private Block(int id, String path, String name) {
      this.id = id;
      this.key = "block.minecraft." + path;
      this.name = name;
   }

   /**
    * This gives a fixed true for every block, air included, whereas in the game air is not opaque.
    */
   public boolean isOpaque() {
      return true;
   }

   public boolean skipsHiddenFaces() {
      return true;
   }

   public float getShade() {
      return 0.8F;
   }

   public int getPackedLight() {
      return LIGHT << 20 | LIGHT << 4;
   }

   public int getLightLevel() {
      return LIGHT;
   }
}
