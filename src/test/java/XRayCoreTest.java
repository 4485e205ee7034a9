import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.JCheckBox;
import javax.swing.SwingUtilities;

import net.belrivex.Config;
import net.belrivex.XRayCore;
import net.minecraft.client.Block;
import net.minecraft.client.Minecraft;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules that XRayCore rests on, driven as the game drives them: keys pressed, then a tick.
 */
public class XRayCoreTest {
   /**
    * The tests set and read the same keys, player and time that XRay1151 reaches through
    * Minecraft.getInstance().
    */
   private static final Minecraft game = new Minecraft();
   private static final File configFile = new File("config/XRayDLB3.json");

   @Before
   public void startGame() throws Exception {
      configFile.delete();
      // Clearing config makes onStart load again, from the defaults now that the file is gone.
      XRayCore.config = null;
      XRay1151.onStart();
      // XRayCore's state is static and outlives each test, so it is reset by hand.
      XRayCore.renderXRay = XRayCore.renderAllSides = XRayCore.fullBrightEnabled = XRayCore.fullBrightActive = XRayCore.noShadowActive = false;
      XRayCore.flying = XRayCore.flyEnabled = false;
      XRayCore.flySpeed = 1.0F;
      game.player.flying = false;
      // Eight idle ticks let a half-finished double press from an earlier test run out.
      press("", "", "", "", "", "", "", "");
   }

   private static void press(String... keys) {
      for (String key : keys) {
         // An empty entry ticks without pressing anything.
         if (!key.isEmpty()) game.keys.add(key);
         XRay1151.onTick();
      }
   }

   @Test
   public void flyStartsOnlyOnASecondPressWithinTheWindow() {
      // The presses are six ticks apart, which is still within the window, so flying starts.
      press("Fly", "", "", "", "", "", "Fly");
      assertTrue(XRayCore.flying && game.player.flying);
      // A single press while flying switches fly off altogether.
      press("Fly");
      assertFalse(XRayCore.flyEnabled || game.player.flying);
      press("");
      assertEquals(0F, game.player.fallDistance, 0);
      // Seven ticks apart falls outside the window, so fly stays off and mayFly is false as well.
      press("Fly", "", "", "", "", "", "", "Fly");
      assertFalse(XRayCore.flyEnabled || game.player.flying || game.player.mayFly);
   }

   @Test
   public void flySpeedStepsBetweenItsBoundsOnlyWhileFlying() {
      // Speed keys are ignored while not flying.
      press("Fly Speed +");
      assertEquals(1.0F, XRayCore.flySpeed, 0);
      // Two quick presses start flying, and one step adds 0.25.
      press("Fly", "Fly", "Fly Speed +");
      assertEquals(1.25F, XRayCore.flySpeed, 0);
      // Twenty steps would pass 5.0, but the speed stops there.
      for (int i = 0; i < 20; i++) press("Fly Speed +");
      assertEquals(5.0F, XRayCore.flySpeed, 0);
      for (int i = 0; i < 30; i++) press("Fly Speed -");
      assertEquals(0.25F, XRayCore.flySpeed, 0);
      // 0.05 × 0.25 = 0.0125.
      assertEquals(0.0125F, game.player.flySpeed, 1e-6);
   }

   @Test
   public void profileKeysSwitchXRayAndTheLightFlagsFollow() {
      press("Ores");
      assertTrue(XRayCore.renderXRay && XRayCore.renderAllSides && XRayCore.fullBrightActive && XRayCore.noShadowActive);
      // While one profile is on, a different profile key switches X-ray off. The next press turns
      // it on under that profile, which leaves the light flags off.
      press("Cave Finder");
      assertFalse(XRayCore.renderXRay || XRayCore.renderAllSides || XRayCore.fullBrightActive || XRayCore.noShadowActive);
      press("Cave Finder");
      assertTrue(XRayCore.renderXRay);
      assertFalse(XRayCore.renderAllSides || XRayCore.fullBrightActive);
      press("Fullbright");
      assertTrue(XRayCore.fullBrightActive);
      assertFalse(XRayCore.noShadowActive);
   }

   @Test
   public void placeholdersShowTheClockAndChunksOfNegativeCoordinates() {
      XRayCore.config.getInfoLines().clear();
      // A single custom line, so the expected output is this one line.
      XRayCore.config.getInfoLines().add(new String[] { "{clock}", " ", "{24clock}", " ", "{chunkx}", " ", "{chunkposx}", " ", "{z2}", " ", "{other}" });
      game.player.x = -17.5;
      // At 1000 ticks an hour counted from 06:00, 18500 is 00:30, and 6000 is noon.
      game.time = 18500;
      assertEquals("hud 2: 12:30 AM 00:30 -2 14 0.50 {other}\n", overlay());
      game.time = 6000;
      assertTrue(overlay().startsWith("hud 2: 12:00 PM 12:00 "));
   }

   private static String overlay() {
      PrintStream out = System.out;
      ByteArrayOutputStream printed = new ByteArrayOutputStream();
      System.setOut(new PrintStream(printed, true));
      try {
         XRayCore.ui();
      } finally {
         System.setOut(out);
      }
      return new String(printed.toByteArray(), StandardCharsets.UTF_8);
   }

   @Test
   public void aSavedProfileSurvivesTheNextLoad() {
      XRayCore.config.getProfile("Ores").setBlock("block.minecraft.stone", true);
      XRayCore.config.getLocalization().put("block.minecraft.stone", "Stone");
      Config saved = XRayCore.config;
      XRayCore.save();
      XRayCore.config = null;
      XRay1151.onStart();
      // A different object shows that the profile was read back from the file.
      assertNotSame(saved, XRayCore.config);
      assertTrue(XRayCore.config.getProfile("Ores").containsBlock("block.minecraft.stone"));
      assertEquals("Stone", XRayCore.config.getLocalization().get("block.minecraft.stone"));
   }

   @Test
   public void aBrokenConfigFileGivesTheDefaults() throws Exception {
      configFile.getParentFile().mkdirs();
      // Truncated JSON makes loading fall back to the defaults.
      Files.write(configFile.toPath(), "{\"profiles\": [".getBytes(StandardCharsets.UTF_8));
      XRayCore.config = null;
      XRay1151.onStart();
      assertTrue(XRayCore.config.getProfile("Cave Finder").containsBlock("block.minecraft.gravel"));
   }

   @Test
   public void untickingABlockInTheWindowTakesItOutOfTheProfile() throws Exception {
      press("Ores");
      // This first sighting also names the block, which is why the window has a "Coal Ore" box.
      assertTrue(XRay1151.isBlockShown(true, Block.COAL_ORE));
      press("XRay GUI");
      JCheckBox coalOre = null;
      // The window is built later on the Swing thread, so the test polls for up to ten seconds.
      for (int i = 0; i < 100 && coalOre == null; i++) {
         Thread.sleep(100);
         for (Window window : Window.getWindows()) {
            if (window.isShowing()) coalOre = find(window, "Coal Ore");
         }
      }
      assertTrue(coalOre.isSelected());
      // The click runs on the Swing thread and is awaited, so the listener has finished before the
      // asserts.
      SwingUtilities.invokeAndWait(coalOre::doClick);
      assertFalse(XRayCore.config.getProfile("Ores").containsBlock("block.minecraft.coal_ore"));
      assertTrue(XRayCore.worldDirty && XRayCore.blockCache.isEmpty());
      XRayCore.config = null;
      // Reloading proves the change was saved, and the other ores are untouched.
      XRay1151.onStart();
      assertFalse(XRayCore.config.getProfile("Ores").containsBlock("block.minecraft.coal_ore"));
      assertTrue(XRayCore.config.getProfile("Ores").containsBlock("block.minecraft.diamond_ore"));
   }

   /**
    * Depth-first search through nested containers.
    */
   private static JCheckBox find(Container container, String text) {
      for (Component component : container.getComponents()) {
         if (component instanceof JCheckBox && text.equals(((JCheckBox)component).getText())) return (JCheckBox)component;
         JCheckBox found = component instanceof Container ? find((Container)component, text) : null;
         if (found != null) return found;
      }
      return null;
   }
}
