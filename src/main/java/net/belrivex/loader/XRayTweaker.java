/*
 * Acts as a launch wrapper tweaker: it gathers launch arguments, detects the game version,
 * registers the class transformer and names the client main class as the launch target.
 * acceptOptions turns --noXrayGui into a static flag that XRayCore reads. getLaunchArguments
 * relies on minecraftVersion, which only injectIntoClassLoader sets.
 */
package net.belrivex.loader;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.launchwrapper.ITweaker;
import net.minecraft.launchwrapper.Launch;
import net.minecraft.launchwrapper.LaunchClassLoader;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class XRayTweaker implements ITweaker {
   private static final Logger logger = LogManager.getLogger("LaunchWrapper");
   private List<String> launchArgs;
   private String minecraftVersion;
   private static boolean noXrayGui = false;

   public void acceptOptions( List<String> args,  File gameDir,  File assetsDir,  String profile) {
      // A copy, so removing the flag leaves the caller's list unchanged.
      this.launchArgs = args != null?new ArrayList<>(args):new ArrayList<>();
      if(gameDir != null) this.launchArgs.add("--gameDir=" + gameDir.getAbsolutePath());

      if(assetsDir != null) this.launchArgs.add("--assetsDir=" + assetsDir.getAbsolutePath());

      if(profile != null) this.launchArgs.add("--version=" + profile);
      if (this.launchArgs.contains("--noXrayGui")) {
         XRayTweaker.noXrayGui = true;

         // List.remove drops only the first occurrence of the flag.
         this.launchArgs.remove("--noXrayGui");
      }

   }

   public  String getLaunchTarget() {
      return "net.minecraft.client.main.Main";
   }

   public  String[] getLaunchArguments() {
      if (!isNoXrayGui()) {
         // Initializes the AWT graphics environment up front when the GUI is enabled.
         GraphicsEnvironment.getLocalGraphicsEnvironment();
      }

         // Dots are stripped from the normalized version. If normalizeVersion yields 1.15.1, the
         // class looked up is XRay1151, the one XRayCore instantiates.
         String newClass = "XRay".concat(MinecraftVersion.normalizeVersion(minecraftVersion).replace(".", ""));

      try {
         Launch.classLoader.findClass(newClass);
      } catch (ClassNotFoundException e) {
         logger.error("Unable to locate class {}, XRay will not function correctly!", newClass);
      }

      // The collected arguments are returned only when the blackboard's ArgumentList is still
      // empty.
      if(((List)Launch.blackboard.get("ArgumentList")).isEmpty()) {
         return this.launchArgs.toArray(new String[this.launchArgs.size()]);
      } else {
         return new String[0];
      }
   }

   public void injectIntoClassLoader( LaunchClassLoader classLoader) {
      try {
         logger.info(this.toString());
         this.minecraftVersion = MinecraftVersion.readFromClasspath();
         logger.info("Detected Minecraft version: " + this.minecraftVersion);
         // Keeps this package's own classes out of every registered transformer.
         classLoader.addTransformerExclusion("net.belrivex.");
         classLoader.registerTransformer(XRayClassTransformer.class.getName());
      } catch (Exception e) {
         e.printStackTrace();
         logger.error("XRay has been disabled.");
      }

   }

   @Override
   public  String toString() {
      return "XRayTweaker v68-1151";
   }

   public static boolean isNoXrayGui() {
      return noXrayGui;
   }
}
