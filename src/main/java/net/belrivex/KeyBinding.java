package net.belrivex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The mod's keys, read from the game's collection of the key names pressed since the last tick.
 */
public class KeyBinding {
   private final Collection<String> pressed;
   private final List<KeyEntry> entries = new ArrayList<>();

   @SuppressWarnings("unchecked")
   public KeyBinding(Object keyGui) {
      // The game's collection itself is kept, so every entry reads from and removes from what the
      // game fills.
      this.pressed = (Collection<String>)keyGui;
   }

   public void addKeyBinding(String name) {
      // Entries share one collection: of two entries with one name, the first to poll takes a
      // single press.
      entries.add(new KeyEntry(name, pressed));
   }

   public void addKeyBindings(Collection<String> names) {
      for(String name : names) {
         addKeyBinding(name);
      }
   }

   public List<KeyEntry> getKeyEntries() {
      return entries;
   }

   public String getKeyEntryName(KeyEntry entry) {
      return entry.name;
   }
}
