package net.belrivex;

import java.util.Collection;

public class KeyEntry {
   final String name;
   private final Collection<String> pressed;

   KeyEntry(String name, Collection<String> pressed) {
      this.name = name;
      this.pressed = pressed;
   }

   /**
    * Takes one press of this key out of the game's collection: true once for each press.
    */
   public boolean isPressed() {
      // remove takes out one occurrence, so two presses in one tick give true twice.
      return pressed.remove(name);
   }
}
