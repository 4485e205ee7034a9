/*
 * Checks two parts of the loader. The class transformer is checked by transforming compiled test
 * classes, defining one in a fresh loader and calling its methods reflectively. The version reader
 * is checked against the jar that holds the game classes and against a jar without version.json.
 * The probe class's bytes go through the transformer before any other class, and the probe's
 * static seen field is read last to see what the hooks recorded.
 */
package net.belrivex.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LoaderTest {
   @Rule
   public TemporaryFolder folder = new TemporaryFolder();

   /**
    * The target covers three cases: a method returning a long that takes an object and a wide long
    * argument, a void method with an early return, and a method with no arguments.
    */
   public static class Target {
      public long pick(String text, long number) {
         return number + 1;
      }

      public void reset(boolean early) {
         if (early) return;
         System.out.flush();
      }

      public int same() {
         return 7;
      }
   }

   /** Defines one transformed class; the rest comes from the test's class path. */
   private static final class Definer extends ClassLoader {
      /**
       * With the test's loader as parent, every class the defined bytes refer to, the probe
       * included, resolves to the same class and static state that the test reads at the end.
       */
      Definer() {
         super(LoaderTest.class.getClassLoader());
      }

      Class<?> define(byte[] bytes) {
         // A null name lets defineClass take the class name from the bytes themselves.
         return defineClass(null, bytes, 0, bytes.length);
      }
   }

   private static byte[] bytes(String className) throws Exception {
      // Only the dots are replaced, so a nested class name such as LoaderTest$Target maps to
      // LoaderTest$Target.class on the test class path.
      return Files.readAllBytes(Paths.get(LoaderTest.class.getClassLoader().getResource(className.replace('.', '/') + ".class").toURI()));
   }

   @Test
   public void hookedMethodsHandTheirValueAndArgumentsToTheHook() throws Exception {
      XRayClassTransformer transformer = new XRayClassTransformer();
      // The returned bytes are ignored; the call only passes the probe class through the
      // transformer first.
      transformer.transform("XRayProbe", "XRayProbe", bytes("XRayProbe"));
      byte[] unnamed = transformer.transform(Definer.class.getName(), Definer.class.getName(), bytes(Definer.class.getName()));
      // ISO-8859-1 turns each byte into one char, so a plain substring search would find the
      // probe's name anywhere in the class file.
      assertFalse(new String(unnamed, StandardCharsets.ISO_8859_1).contains("XRayProbe"));
      assertNull(transformer.transform("absent", "absent", null));

      Object target = new Definer().define(transformer.transform(Target.class.getName(), Target.class.getName(), bytes(Target.class.getName()))).newInstance();
      // pick computes 4 + 1 = 5, but the call must return 50; the log's 5a4 is that original 5
      // followed by the arguments a and 4.
      assertEquals(50L, target.getClass().getMethod("pick", String.class, long.class).invoke(target, "a", 4L));
      // Both paths of reset run, the early return and the flush, and each must log its argument
      // once.
      target.getClass().getMethod("reset", boolean.class).invoke(target, true);
      target.getClass().getMethod("reset", boolean.class).invoke(target, false);
      // same must return 7 unchanged and add nothing to the log.
      assertEquals(7, target.getClass().getMethod("same").invoke(target));
      assertEquals("5a4;reset true;reset false;", Class.forName("XRayProbe").getField("seen").get(null));
   }

   @Test
   public void versionsComeFromTheGameJar() throws Exception {
      // In this example the suffix after the hyphen is dropped: 1.15.1-pre1 becomes 1.15.1.
      assertEquals("1.15.1", MinecraftVersion.normalizeVersion("1.15.1-pre1"));
      assertEquals("1.15.1", MinecraftVersion.readFromJar(new File(net.minecraft.client.Minecraft.class.getProtectionDomain().getCodeSource().getLocation().toURI())));
      File jar = folder.newFile("other.jar");
      // Closing the stream writes the zip's central directory, so the file is a valid archive
      // whose only entry is unrelated.
      try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(jar))) {
         zip.putNextEntry(new ZipEntry("other.json"));
      }
      try {
         MinecraftVersion.readFromJar(jar);
         // Reaching this line means readFromJar returned instead of throwing IOException.
         throw new AssertionError("read a version from a jar without version.json");
      } catch (IOException expected) {
      }
   }
}
