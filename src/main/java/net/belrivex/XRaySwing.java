/*
 * Keeps the block names reported from the game thread in a synchronized map and shows them in a
 * window as check boxes. The window is built once, on its first show, and each later call only
 * raises it. Each refresh rebuilds the boxes for the chosen profile. Ticking or unticking a box
 * changes that profile, empties XRayCore's block cache, marks the world for a rebuild and saves
 * the settings.
 */
package net.belrivex;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * The profile editor: the profiles to choose from and every block named so far, ticked when the
 * chosen profile holds it. Called from the game's thread; the window is built on Swing's.
 */
public class XRaySwing {
   // block key to the name shown
   private static final Map<String, String> localization = Collections.synchronizedMap(new LinkedHashMap<>());
   /**
    * Volatile, because the Swing thread writes it and the game thread reads it in addLocalization.
    */
   private static volatile JFrame frame;
   private static JComboBox<String> profiles;
   private static JPanel blocks;

   public static void show() {
      SwingUtilities.invokeLater(() -> {
         if(frame == null) {
            profiles = new JComboBox<>(XRayCore.config.getAllProfileNames().toArray(new String[0]));
            if(XRayCore.getProfileName() != null) {
               profiles.setSelectedItem(XRayCore.getProfileName());
            }
            // Choosing another profile rebuilds the boxes against that profile.
            profiles.addActionListener(e -> refresh());
            blocks = new JPanel(new GridLayout(0, 1));
            JFrame window = new JFrame("XRay");
            window.add(profiles, BorderLayout.NORTH);
            window.add(new JScrollPane(blocks), BorderLayout.CENTER);
            window.setSize(320, 480);
            // frame is set only after profiles and blocks exist, so a refresh queued by
            // addLocalization finds both ready.
            frame = window;
            refresh();
         }
         frame.setVisible(true);
         frame.toFront();
      });
   }

   public static void addLocalization(String key, String name) {
      localization.put(key, name);
      // Before the window exists, names are only collected, and the first refresh lists them all.
      if(frame != null) {
         SwingUtilities.invokeLater(XRaySwing::refresh);
      }
   }

   private static void refresh() {
      Profile profile = XRayCore.config.getProfile((String)profiles.getSelectedItem());
      blocks.removeAll();
      // Iterating a synchronized map needs its lock, because the game thread may add names
      // meanwhile.
      synchronized(localization) {
         for(Map.Entry<String, String> block : localization.entrySet()) {
            String key = block.getKey();
            JCheckBox box = new JCheckBox(block.getValue(), profile.containsBlock(key));
            box.addActionListener(e -> {
               profile.setBlock(key, box.isSelected());
               // Emptying the cache makes isBlockShown ask the profile again, and worldDirty makes
               // the next tick rebuild the world.
               XRayCore.blockCache.clear();
               XRayCore.worldDirty = true;
               XRayCore.save();
            });
            blocks.add(box);
         }
      }
      blocks.revalidate();
      blocks.repaint();
   }
}
