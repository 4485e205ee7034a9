/*
 * Holds the mod's settings as plain fields that Gson maps to and from JSON. defaultProfile builds
 * the starting settings: two block profiles and five HUD lines. The getters hand out the live
 * collections, not copies. Changes made through getProfile or getLocalization therefore alter this
 * object in place and are kept on the next save.
 */
package net.belrivex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The settings kept in config/XRayDLB3.json, written and read by Gson.
 */
public class Config {
   private boolean xrayEnabled = true;
   private boolean toggleFly = false;
   private boolean infoOverlayEnabled = true;
   /**
    * A linked map keeps the profiles in the order they were added, which is the order their names
    * are listed.
    */
   private Map<String, Profile> profiles = new LinkedHashMap<>();
   // block key to the name shown
   private Map<String, String> localization = new LinkedHashMap<>();
   // each line a list of words; a word starting with '{' is a placeholder, an empty first word a spacer
   private List<String[]> infoLines = new ArrayList<>();

   public static Config defaultProfile() {
      Config config = new Config();
      config.profiles.put("Ores", new Profile("block.minecraft.coal_ore", "block.minecraft.iron_ore", "block.minecraft.gold_ore",
            "block.minecraft.diamond_ore", "block.minecraft.emerald_ore", "block.minecraft.lapis_ore", "block.minecraft.redstone_ore",
            "block.minecraft.nether_quartz_ore"));
      config.profiles.put("Cave Finder", new Profile("block.minecraft.stone", "block.minecraft.granite", "block.minecraft.diorite",
            "block.minecraft.andesite", "block.minecraft.dirt", "block.minecraft.gravel"));
      // The words of a line are joined, with each placeholder replaced by its value. The "1"
      // suffix on x1, y1 and z1 shows one decimal, as in "XYZ: -0.5 / 64.0 / 0.5".
      config.infoLines.add(new String[] { "XYZ: ", "{x1}", " / ", "{y1}", " / ", "{z1}" });
      // At x -17.5 the block is -18, so chunkx is -2 and chunkposx is 14, the offset inside that
      // chunk.
      config.infoLines.add(new String[] { "Block: ", "{x}", " ", "{y}", " ", "{z}", " [", "{chunkposx}", " ", "{chunkposy}", " ", "{chunkposz}",
            " in ", "{chunkx}", " ", "{chunky}", " ", "{chunkz}", "]" });
      config.infoLines.add(new String[] { "" });
      config.infoLines.add(new String[] { "Time: ", "{clock}" });
      config.infoLines.add(new String[] { "{fly}" });
      return config;
   }

   public boolean isXRayEnabled() {
      return xrayEnabled;
   }

   public boolean isToggleFly() {
      return toggleFly;
   }

   public boolean isInfoOverlayEnabled() {
      return infoOverlayEnabled;
   }

   /**
    * The returned key set is a live view of the profiles map.
    */
   public Collection<String> getAllProfileNames() {
      return profiles.keySet();
   }

   public Profile getProfile(String name) {
      return profiles.get(name);
   }

   public Map<String, String> getLocalization() {
      return localization;
   }

   public List<String[]> getInfoLines() {
      return infoLines;
   }
}
