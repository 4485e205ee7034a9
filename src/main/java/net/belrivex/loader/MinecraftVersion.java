/*
 * Finds the game version string in a version.json file, taken either from a jar or from the class
 * path, and reads its "id" field with Gson. A missing file raises an IOException instead of
 * returning null. The version list and normalizeVersion let a caller compare a build such as a
 * pre-release against the supported release.
 */
package net.belrivex.loader;

import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The game's version, read from the version.json at the root of the game jar.
 */
public class MinecraftVersion {
   public static final List<String> supportedVersions = Collections.singletonList("1.15.1");

   public static String readFromJar(File jar) throws IOException {
      try(ZipFile zip = new ZipFile(jar)) {
         ZipEntry entry = zip.getEntry("version.json");
         if(entry == null) throw new IOException("No version.json in " + jar);
         return read(zip.getInputStream(entry));
      }
   }

   public static String readFromClasspath() throws IOException {
      InputStream stream = MinecraftVersion.class.getClassLoader().getResourceAsStream("version.json");
      if(stream == null) throw new IOException("No version.json on the class path");
      return read(stream);
   }

   private static String read(InputStream stream) throws IOException {
      try(InputStreamReader reader = new InputStreamReader(stream, "UTF-8")) {
         return new JsonParser().parse(reader).getAsJsonObject().get("id").getAsString();
      }
   }

   /**
    * Keeps the release a version builds on: "1.15.1-pre1" gives "1.15.1".
    */
   public static String normalizeVersion(String version) {
      // Everything from the first character that is neither a digit nor a dot is cut, so "1.15.1
      // Pre-Release" also gives "1.15.1".
      return version.replaceAll("[^0-9.].*", "");
   }
}
