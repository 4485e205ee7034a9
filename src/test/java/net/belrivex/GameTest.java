package net.belrivex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import com.google.gson.Gson;

import net.minecraft.client.Minecraft;
import net.minecraft.launchwrapper.Launch;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The mod at work in the game: the game stand-in started through the launch wrapper with the
 * tweaker, as the game's launcher does, with keys typed in.
 */
public class GameTest {
   @Rule
   public TemporaryFolder folder = new TemporaryFolder();

   public static String jarOf(Class<?> type) throws Exception {
      // Gives the jar or directory the class was loaded from.
      return new File(type.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
   }

   /** The mod's, the launch wrapper's and the game's jars, as the profile puts them on the class path. */
   static String classPath() throws Exception {
      // basedir comes from the build, and the mod jar path holds the packaged name.
      return String.join(File.pathSeparator, new File(System.getProperty("basedir"), "target/xray-68-1151.jar").getPath(),
            jarOf(Launch.class), jarOf(Minecraft.class));
   }

   /** Plays one tick for each key (an empty one: none pressed) and returns what the game printed. */
   public static String play(File gameDir, String classPath, String... keys) throws Exception {
      // The launch wrapper's main class, with the tweaker named, as an installed profile would
      // start it.
      return run(gameDir, keys, "-cp", classPath, "net.minecraft.launchwrapper.Launch", "--tweakClass", "net.belrivex.loader.XRayTweaker", "--noXrayGui");
   }

   /** Runs java with these arguments in the game directory, the keys typed in. */
   public static String run(File gameDir, String[] keys, String... javaArguments) throws Exception {
      List<String> command = new ArrayList<>(Arrays.asList(javaArguments));
      // The same Java runtime that runs the tests.
      command.add(0, new File(System.getProperty("java.home"), "bin/java").getPath());
      // Error output is merged, so failures show up in the returned text.
      Process game = new ProcessBuilder(command).directory(gameDir).redirectErrorStream(true).start();
      try (OutputStream input = game.getOutputStream()) {
         // Closing the input after the keys tells the game there are no more ticks.
         input.write((String.join("\n", keys) + "\n").getBytes(StandardCharsets.UTF_8));
      }
      try (InputStream output = game.getInputStream(); Scanner scanner = new Scanner(output, "UTF-8")) {
         // The "\\A" delimiter reads the whole output as one token, and an empty output gives "".
         // Reading to the end before waiting keeps the child from blocking on a full pipe.
         String printed = scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
         assertTrue(game.waitFor(60, TimeUnit.SECONDS));
         return printed;
      }
   }

   /** The blocks drawn in frame n, and its HUD text. */
   public static String frame(String printed, int n) {
      // For "frame 1\nA\nframe 2\nB" and n = 1, this gives "A\n".
      return printed.split("frame " + n + "\n")[1].split("frame ")[0];
   }

   private String play(String... keys) throws Exception {
      return play(folder.getRoot(), classPath(), keys);
   }

   private static String blocks(String frame) {
      return frame.replaceAll("hud .*\n", "");
   }

   /**
    * Stone as drawn with X-ray and fullbright both off.
    */
   private static final String STONE = "block Stone, hidden faces skipped, light 3, packed light 3145776, shade 0.8\n";

   @Test
   public void xrayProfilesShowTheirBlocksThroughEverything() throws Exception {
      // Ticks 1 to 5: nothing pressed, Ores on, no key so Ores stays on, Ores off, and then Cave
      // Finder on.
      String printed = play("", "Ores", "", "Ores", "Cave Finder");
      assertEquals(STONE, blocks(frame(printed, 1)));
      String ores = "block Coal Ore, all faces, light 15, packed light 15728880, shade 1.0\n"
            + "block Diamond Ore, all faces, light 15, packed light 15728880, shade 1.0\n";
      assertEquals(ores, blocks(frame(printed, 2)));
      assertEquals(ores, blocks(frame(printed, 3)));
      assertEquals(STONE, blocks(frame(printed, 4)));
      // Cave Finder draws its blocks with the ordinary lighting and faces.
      assertEquals(STONE + STONE.replace("Stone", "Dirt") + STONE.replace("Stone", "Granite"), blocks(frame(printed, 5)));
   }

   @Test
   public void fullbrightLightsEveryBlock() throws Exception {
      // The first press lights the block to 15, and the second press restores it.
      String printed = play("Fullbright", "Fullbright");
      assertEquals("block Stone, hidden faces skipped, light 15, packed light 15728880, shade 0.8\n", blocks(frame(printed, 1)));
      assertEquals(STONE, blocks(frame(printed, 2)));
   }

   @Test
   public void flyStartsOnADoublePressAndTakesItsSpeed() throws Exception {
      // Fly is pressed on ticks 1 and 3, which starts flying, and then again on tick 7.
      String printed = play("Fly", "", "Fly", "", "Fly Speed +", "", "Fly");
      assertTrue(frame(printed, 1).contains("hud 38: Fly enabled\n"));
      // x -0.5 lies in block -1, which is chunk -1 at offset 15.
      assertTrue(frame(printed, 3).contains("hud 2: XYZ: -0.5 / 64.0 / 0.5\nhud 11: Block: -1 64 0 [15 0 0 in -1 4 0]\n"));
      assertTrue(frame(printed, 3).contains("hud 38: Flying [speed: 100%]\n"));
      assertTrue(frame(printed, 4).contains("hud 2: XYZ: -0.5 / 65.0 / 0.5\n"));
      // After the step to 125%, the height climbs faster, from 65.0 to 67.2.
      assertTrue(frame(printed, 6).contains("hud 2: XYZ: -0.5 / 67.2 / 0.5\n"));
      assertTrue(frame(printed, 6).contains("hud 38: Flying [speed: 125%]\n"));
      // Fly switched off leaves the fly line empty.
      assertTrue(frame(printed, 7).contains("hud 38: \n"));
   }

   @Test
   public void infoOverlayDrawsTheConfiguredLines() throws Exception {
      // The default lines are drawn at heights 2, 11, 29 and 38, with the spacer line leaving the
      // gap between 11 and 29.
      assertEquals("hud 2: XYZ: -0.5 / 64.0 / 0.5\nhud 11: Block: -1 64 0 [15 0 0 in -1 4 0]\nhud 29: Time: 06:00 AM\nhud 38: \n",
            frame(play(""), 1).replace(STONE, ""));
   }

   @Test
   public void xraySwitchedOffInTheConfigLeavesOnlyFly() throws Exception {
      new File(folder.getRoot(), "config").mkdir();
      // The defaults, written through Gson, with only X-ray switched off.
      String config = new Gson().toJson(Config.defaultProfile()).replace("\"xrayEnabled\":true", "\"xrayEnabled\":false");
      Files.write(new File(folder.getRoot(), "config/XRayDLB3.json").toPath(), config.getBytes(StandardCharsets.UTF_8));
      // The profile and fullbright keys change nothing, but fly still works.
      String printed = play("Ores", "Fullbright", "Fly", "Fly");
      assertEquals(STONE, blocks(frame(printed, 2)));
      assertTrue(frame(printed, 4).contains("Flying [speed: 100%]"));
   }
}
