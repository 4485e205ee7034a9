package net.belrivex;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The block keys, such as block.minecraft.diamond_ore, that X-ray shows under one profile.
 */
public class Profile {
   private final Set<String> blocks;

   public Profile(String... blocks) {
      // The linked set drops duplicate keys and keeps their order for saving.
      this.blocks = new LinkedHashSet<>(Arrays.asList(blocks));
   }

   public boolean containsBlock(String key) {
      return blocks.contains(key);
   }

   /**
    * Adding a key already held, or removing one not held, changes nothing.
    */
   public void setBlock(String key, boolean shown) {
      if(shown) {
         blocks.add(key);
      } else {
         blocks.remove(key);
      }
   }
}
