/*
 * Runs the installer from the packaged jar in its own class loader and drives its window the way a
 * user would. Its version files, launcher folders and old mod jars are made under a temporary home
 * folder. Clicks are queued on the Swing thread, and dialogs are waited for by their text. Any
 * dialog titled "Error" fails the wait. Each test then checks the files the installer wrote or
 * replaced, and some tests start the installed game to see the mod at work.
 */
package net.belrivex.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import net.belrivex.GameTest;
import net.minecraft.client.Minecraft;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The installer at work through its window, run from the packaged jar against a game directory made
 * here, with its dialogs answered.
 */
public class XRayInstallerTest {
   /**
    * The release-time field written into each version file made here.
    */
   private static final String RELEASED = "'releaseTime': '2019-12-17T20:35:00+00:00'";
   @Rule
   public TemporaryFolder folder = new TemporaryFolder();
   private File mc;
   private File gameJar;

   @Before
   public void gameDirectory() throws Exception {
      // Every game directory the tests make sits under this temporary home.
      System.setProperty("user.home", folder.getRoot().getPath());
      mc = new File(folder.getRoot(), ".minecraft");
      gameJar = copy(new File(GameTest.jarOf(Minecraft.class)), "versions/1.15.1/1.15.1.jar");
      // An empty profile list for the installer to add to.
      write("launcher_profiles.json", "{'profiles': {}}");
   }

   @After
   public void closeWindows() {
      // Windows are disposed after each test, so the next test's window search cannot find them.
      SwingUtilities.invokeLater(() -> {
         for (Window window : Window.getWindows()) window.dispose();
      });
   }

   /** Writes the text, its single quotes as double ones. */
   private File write(String path, String text) throws Exception {
      File file = new File(mc, path);
      file.getParentFile().mkdirs();
      // Single quotes let the JSON be written in Java strings without escapes.
      Files.write(file.toPath(), text.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
      return file;
   }

   private File copy(File from, String path) throws Exception {
      File file = new File(mc, path);
      file.getParentFile().mkdirs();
      Files.copy(from.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
      return file;
   }

   private String read(String path) throws Exception {
      return new String(Files.readAllBytes(new File(mc, path).toPath()), StandardCharsets.UTF_8);
   }

   /** An XRay jar of an older version, as the installer recognises one. */
   private File oldXrayJar(File directory) throws Exception {
      Manifest manifest = new Manifest();
      manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
      // The manifest names the tweaker, and the file name carries version 67.
      manifest.getMainAttributes().putValue("TweakClass", "net.belrivex.loader.XRayTweaker");
      directory.mkdirs();
      File jar = new File(directory, "xray-67-1151.jar");
      new JarOutputStream(new FileOutputStream(jar), manifest).close();
      return jar;
   }

   /** Starts the installer from the packaged jar and waits until it has listed the profiles. */
   private Window start() throws Exception {
      URL jar = new File(System.getProperty("basedir"), "target/xray-68-1151.jar").toURI().toURL();
      // The parent of the system loader keeps the test class path out, so the installer's classes
      // come only from the jar.
      ClassLoader loader = new URLClassLoader(new URL[] { jar }, ClassLoader.getSystemClassLoader().getParent());
      // Lets pending Swing events run before the installer starts.
      SwingUtilities.invokeAndWait(() -> { });
      loader.loadClass(XRayInstaller.class.getName()).getMethod("main", String[].class).invoke(null, (Object)new String[0]);
      // Up to 300 polls of 100 ms each, 30 seconds in all.
      for (int i = 0; i < 300; i++) {
         for (Window window : Window.getWindows()) {
            JComboBox<?> comboBox = window.isShowing() ? find(window, JComboBox.class, null) : null;
            // A first item that is not a String is taken as the sign that the profiles are listed.
            if (comboBox != null && comboBox.getItemCount() > 0 && !(comboBox.getItemAt(0) instanceof String)) {
               SwingUtilities.invokeAndWait(() -> { });
               return window;
            }
         }
         Thread.sleep(100);
      }
      throw new AssertionError("the installer listed no profiles");
   }

   /** Waits for the dialog that shows this text; an error dialog fails the test. */
   private static Window await(String text) throws Exception {
      for (int i = 0; i < 300; i++) {
         for (Window window : Window.getWindows()) {
            // Only dialogs on screen count.
            if (!(window instanceof Dialog) || !window.isShowing()) continue;
            // An error dialog fails the test with its texts.
            if ("Error".equals(((Dialog)window).getTitle())) throw new AssertionError(texts(window));
            if (texts(window).contains(text)) return window;
         }
         Thread.sleep(100);
      }
      throw new AssertionError("no dialog shows " + text);
   }

   private static String texts(Container container) {
      StringBuilder texts = new StringBuilder();
      for (Component component : container.getComponents()) {
         // Label and button texts are gathered recursively.
         if (component instanceof JLabel) texts.append(((JLabel)component).getText()).append('\n');
         if (component instanceof AbstractButton) texts.append(((AbstractButton)component).getText()).append('\n');
         if (component instanceof Container) texts.append(texts((Container)component));
      }
      return texts.toString();
   }

   private static <T extends Component> T find(Container container, Class<T> type, String text) {
      for (Component component : container.getComponents()) {
         // A null text matches any component of the type. Otherwise the component must be a button
         // showing that text.
         if (type.isInstance(component) && (text == null || component instanceof AbstractButton && text.equals(((AbstractButton)component).getText()))) {
            return type.cast(component);
         }
         T found = component instanceof Container ? find((Container)component, type, text) : null;
         if (found != null) return found;
      }
      return null;
   }

   private static void click(Window window, String button) {
      // The click is queued rather than awaited. A click that opens a modal dialog would keep
      // invokeAndWait from returning until that dialog closed.
      SwingUtilities.invokeLater(find(window, AbstractButton.class, button)::doClick);
   }

   /** Answers the profile name dialog. */
   private static void name(String profile) throws Exception {
      Window dialog = await("Enter a name for the new modded profile:");
      // The field is set on the Swing thread, which is where Swing components must be changed.
      SwingUtilities.invokeAndWait(() -> find(dialog, JTextField.class, null).setText(profile));
      click(dialog, "OK");
   }

   private static List<String> items(Window installer) {
      JComboBox<?> comboBox = find(installer, JComboBox.class, null);
      List<String> items = new ArrayList<>();
      for (int i = 0; i < comboBox.getItemCount(); i++) items.add(comboBox.getItemAt(i).toString());
      return items;
   }

   /** Chooses the version and gives the text of the install button. */
   private static String select(Window installer, String version) throws Exception {
      JComboBox<?> comboBox = find(installer, JComboBox.class, null);
      // The version is chosen by its label's index in the list.
      SwingUtilities.invokeAndWait(() -> comboBox.setSelectedIndex(items(installer).indexOf(version)));
      // The button reads "Update" only for a profile the installer sees as already modded.
      return find(installer, AbstractButton.class, "Update") != null ? "Update" : "Install";
   }

   private static void install(Window installer, String version) throws Exception {
      click(installer, select(installer, version));
   }

   private void succeed() throws Exception {
      click(await("successfully"), "OK");
   }

   private String libraries() {
      // The library paths the installer fills in its group/name/version layout.
      return new File(mc, "libraries/net/belrivex/xray/68-1151/xray-68-1151.jar") + File.pathSeparator
            + new File(mc, "libraries/net/belrivex/launchwrapperdlb/2.2/launchwrapperdlb-2.2.jar");
   }

   @Test
   public void listsTheProfilesThatResolveTo1151() throws Exception {
      // Custom has its own copy of the game jar, and Old builds on 1.14.4, which is not supported.
      write("versions/Custom/Custom.json", "{'id': 'Custom', " + RELEASED + ", 'jar': 'Custom'}");
      copy(gameJar, "versions/Custom/Custom.jar");
      write("versions/Old/Old.json", "{'id': 'Old', " + RELEASED + ", 'inheritsFrom': '1.14.4'}");
      // Modded builds on Custom and already names the tweaker, so it is offered as an update.
      write("versions/Modded/Modded.json", "{'id': 'Modded', " + RELEASED + ", 'inheritsFrom': 'Custom', "
            + "'arguments': {'game': ['--tweakClass', 'net.belrivex.loader.XRayTweaker']}}");
      write("../.technic/settings.json", "{}");
      copy(gameJar, "../.technic/modpacks/pack/bin/minecraft.jar");
      // A pack is recognised by its game jar and named by its cache.json.
      write("../.technic/assets/packs/pack/cache.json", "{'displayName': 'Pack'}");
      // The launcher's config points to an instance folder outside home.
      write("../.atlauncher/atlauncher.conf", "location=" + new File(folder.getRoot(), "atl"));
      write("../atl/instances/Inst/instance.json", "{'name': 'Inst', 'minecraftVersion': '1.15.1'}");
      // An instance that gives no game version is left out.
      write("../atl/instances/Bad/instance.json", "{'name': 'Bad'}");
      Window installer = start();
      // Sets make the comparison ignore the list's order.
      assertEquals(new HashSet<>(Arrays.asList("1.15.1", "Custom", "Modded", "[Technic] Pack", "[ATL] Inst")), new HashSet<>(items(installer)));
      // Enabled because a modded profile exists.
      assertTrue(find(installer, AbstractButton.class, "Update all").isEnabled());
      assertEquals("Install", select(installer, "Custom"));
      assertEquals("Update", select(installer, "Modded"));
   }

   @Test
   public void installsANewProfileThatRunsTheMod() throws Exception {
      install(start(), "1.15.1");
      // An empty name is refused with a message, and the dialog is asked again.
      name("");
      click(await("cannot be empty"), "OK");
      name("XRay");
      succeed();
      String json = read("versions/XRay/XRay.json");
      // The new profile builds on 1.15.1 and starts through the launch wrapper with the tweaker.
      // The spacing checked here shows that the JSON is pretty-printed.
      assertTrue(json.contains("\"inheritsFrom\": \"1.15.1\"") && json.contains("\"mainClass\": \"net.minecraft.launchwrapper.Launch\"")
            && json.contains("\"--tweakClass\",\n      \"net.belrivex.loader.XRayTweaker\""));
      assertTrue(read("launcher_profiles.json").contains("\"lastVersionId\": \"XRay\""));
      // The game runs on the installed libraries with Ores pressed and draws diamond ore.
      String printed = GameTest.play(mc, libraries() + File.pathSeparator + gameJar, "Ores");
      assertTrue(GameTest.frame(printed, 1).contains("block Diamond Ore, all faces"));
   }

   @Test
   public void aLauncherProfileThatCannotBeAddedIsAnErrorNotASuccess() throws Exception {
      // With no profile list to add to, the install must end in an error naming that file.
      new File(mc, "launcher_profiles.json").delete();
      install(start(), "1.15.1");
      name("XRay");
      try {
         await("successfully");
      } catch (AssertionError error) {
         assertTrue(error.getMessage().contains("launcher_profiles.json"));
         return;
      }
      fail("the install was reported as a success");
   }

   @Test
   public void installsIntoAnotherVersionInPlace() throws Exception {
      // Custom already carries another launch wrapper library, which an install in place must
      // replace.
      write("versions/Custom/Custom.json", "{'id': 'Custom', " + RELEASED + ", 'inheritsFrom': '1.15.1', "
            + "'libraries': [{'name': 'net.minecraft:launchwrapper:1.12'}]}");
      install(start(), "Custom");
      // Choosing to install into the version itself instead of making a new profile.
      click(await("directly into Custom"), "Install into Custom");
      succeed();
      String json = read("versions/Custom/Custom.json");
      assertFalse(json.contains("net.minecraft:launchwrapper:1.12"));
      assertTrue(json.contains("net.belrivex:xray:68-1151") && json.contains("net.belrivex:launchwrapperdlb:2.2")
            && json.contains("net.belrivex.loader.XRayTweaker") && json.contains("net.minecraft.launchwrapper.Launch"));
      assertTrue(read("launcher_profiles.json").contains("\"lastVersionId\": \"Custom\""));
   }

   @Test
   public void patchesALabyModVersionIntoANewProfile() throws Exception {
      // A version with its own main class and an empty library list.
      write("versions/LabyMod-3-1.15.1/LabyMod-3-1.15.1.json", "{'id': 'LabyMod-3-1.15.1', " + RELEASED
            + ", 'inheritsFrom': '1.15.1', 'libraries': [], 'mainClass': 'net.minecraft.client.main.Main'}");
      copy(gameJar, "versions/LabyMod-3-1.15.1/LabyMod-3-1.15.1.jar");
      install(start(), "LabyMod-3-1.15.1");
      name("Laby");
      succeed();
      assertTrue(read("versions/Laby/Laby.json").contains("net.belrivex:xray:68-1151"));
      // The new profile's jar runs through its own main class, with no launch wrapper or tweaker,
      // and Ores still shows diamond ore.
      String printed = GameTest.run(mc, new String[] { "Ores" }, "-cp", new File(mc, "versions/Laby/Laby.jar") + File.pathSeparator + libraries(),
            "net.minecraft.client.main.Main");
      assertTrue(GameTest.frame(printed, 1).contains("block Diamond Ore, all faces"));
   }

   @Test
   public void replacesTheXrayJarInAForgeModsFolder() throws Exception {
      // A profile started by another loader's tweaker gets the mod as a jar in its mods folder,
      // with no name asked.
      write("versions/Forge/Forge.json", "{'id': 'Forge', " + RELEASED + ", 'inheritsFrom': '1.15.1', "
            + "'arguments': {'game': ['--tweakClass', 'net.minecraftforge.fml.common.launcher.FMLTweaker']}}");
      // The mods folder holds an older xray jar, which should be replaced by the current
      // version's.
      File old = oldXrayJar(new File(mc, "mods"));
      install(start(), "Forge");
      succeed();
      assertFalse(old.exists());
      assertTrue(new File(mc, "mods/xray-68-1151.jar").isFile());
   }

   @Test
   public void updateAllBringsEveryModdedProfileToThisVersion() throws Exception {
      // Modded lists the version 67 jar and the launch wrapper, so it can be checked for both the
      // upgrade and a duplicate.
      write("versions/Modded/Modded.json", "{'id': 'Modded', " + RELEASED + ", 'inheritsFrom': '1.15.1', "
            + "'arguments': {'game': ['--tweakClass', 'net.belrivex.loader.XRayTweaker']}, "
            + "'libraries': [{'name': 'net.belrivex:xray:67-1151'}, {'name': 'net.belrivex:launchwrapperdlb:2.2'}]}");
      write("versions/Lite/Lite.json", "{'id': 'Lite', " + RELEASED + ", 'inheritsFrom': '1.15.1', "
            + "'arguments': {'game': ['--tweakClass', 'com.mumfrey.liteloader.launch.LiteLoaderTweaker']}}");
      // Another loader keeps its old mod jar under a version-named mods folder.
      File lite = oldXrayJar(new File(mc, "mods/1.15.1"));
      write("../.atlauncher/atlauncher.conf", "location=" + new File(folder.getRoot(), "atl"));
      write("../atl/instances/Inst/instance.json", "{'name': 'Inst', 'minecraftVersion': '1.15.1'}");
      // An instance keeps its old jar in its own mods folder.
      File atl = oldXrayJar(new File(folder.getRoot(), "atl/instances/Inst/mods"));
      click(start(), "Update all");
      succeed();
      String json = read("versions/Modded/Modded.json");
      assertTrue(json.contains("net.belrivex:xray:68-1151") && !json.contains("67-1151"));
      // Equal first and last positions mean the launch wrapper library was not added twice.
      assertEquals(json.indexOf("launchwrapperdlb"), json.lastIndexOf("launchwrapperdlb"));
      assertFalse(lite.exists() || atl.exists());
      assertTrue(new File(mc, "mods/1.15.1/xray-68-1151.jar").isFile() && new File(atl.getParentFile(), "xray-68-1151.jar").isFile());
   }
}
