// Part of a small working replacement for the launch wrapper, written for this project.
package net.minecraft.launchwrapper;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Starts the game through its tweakers: {@code --tweakClass} (repeatable), {@code --gameDir},
 * {@code --assetsDir} and {@code --version} are taken out, the other arguments go to the tweakers.
 */
public class Launch {
   public static LaunchClassLoader classLoader;
   public static Map<String, Object> blackboard;

   public static void main(String[] args) throws Exception {
      List<URL> urls = new ArrayList<>();
      for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) urls.add(new File(entry).toURI().toURL());
      classLoader = new LaunchClassLoader(urls.toArray(new URL[0]));
      blackboard = new HashMap<>();
      Thread.currentThread().setContextClassLoader(classLoader);

      List<String> tweakClasses = new ArrayList<>();
      List<String> options = new ArrayList<>();
      File gameDir = null, assetsDir = null;
      String version = null;
      for (int i = 0; i < args.length; i++) {
         if (args[i].equals("--tweakClass") && i + 1 < args.length) tweakClasses.add(args[++i]);
         else if (args[i].equals("--gameDir") && i + 1 < args.length) gameDir = new File(args[++i]);
         else if (args[i].equals("--assetsDir") && i + 1 < args.length) assetsDir = new File(args[++i]);
         else if (args[i].equals("--version") && i + 1 < args.length) version = args[++i];
         else options.add(args[i]);
      }

      List<String> argumentList = new ArrayList<>();
      blackboard.put("ArgumentList", argumentList);
      List<ITweaker> tweakers = new ArrayList<>();
      // Tweakers come only from the --tweakClass arguments; unlike the launch wrapper, no
      // blackboard list lets a tweaker queue further tweak classes.
      for (String tweakClass : tweakClasses) tweakers.add((ITweaker)classLoader.loadClass(tweakClass).newInstance());
      for (ITweaker tweaker : tweakers) tweaker.acceptOptions(options, gameDir, assetsDir, version);
      for (ITweaker tweaker : tweakers) tweaker.injectIntoClassLoader(classLoader);
      for (ITweaker tweaker : tweakers) argumentList.addAll(Arrays.asList(tweaker.getLaunchArguments()));

      Class<?> target = Class.forName(tweakers.get(0).getLaunchTarget(), false, classLoader);
      target.getMethod("main", String[].class).invoke(null, (Object)argumentList.toArray(new String[0]));
   }
}
