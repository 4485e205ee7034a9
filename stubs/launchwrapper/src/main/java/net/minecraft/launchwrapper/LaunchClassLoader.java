// Part of a small working replacement for the launch wrapper, written for this project.
package net.minecraft.launchwrapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Loads the class path's classes itself, running every registered transformer over them; the
 * platform's, the launch wrapper's and the logger's classes come from the loader that loaded it.
 */
public class LaunchClassLoader extends URLClassLoader {
   private static final String[] PARENT_PREFIXES = { "java.", "javax.", "sun.", "net.minecraft.launchwrapper.", "org.apache.logging." };
   private final List<IClassTransformer> transformers = new ArrayList<>();
   // the transformers run on ASM and Gson, so those are never transformed
   private final List<String> transformerExclusions = new ArrayList<>(Arrays.asList("org.objectweb.asm.", "com.google.gson."));

   public LaunchClassLoader(URL[] sources) {
      super(sources, null);
   }

   public void addTransformerExclusion(String prefix) {
      transformerExclusions.add(prefix);
   }

   public void registerTransformer(String className) {
      try {
         transformers.add((IClassTransformer)loadClass(className).newInstance());
      } catch (ReflectiveOperationException e) {
         throw new IllegalStateException("Unable to register transformer " + className, e);
      }
   }

   @Override
   protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
      for (String prefix : PARENT_PREFIXES) {
         if (name.startsWith(prefix)) return LaunchClassLoader.class.getClassLoader().loadClass(name);
      }
      return super.loadClass(name, resolve);
   }

   @Override
   public synchronized Class<?> findClass(String name) throws ClassNotFoundException {
      Class<?> loaded = findLoadedClass(name);
      if (loaded != null) return loaded;
      URL resource = findResource(name.replace('.', '/') + ".class");
      if (resource == null) throw new ClassNotFoundException(name);
      byte[] bytes;
      try (InputStream in = resource.openStream()) {
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         byte[] buffer = new byte[8192];
         for (int read; (read = in.read(buffer)) != -1; ) out.write(buffer, 0, read);
         bytes = out.toByteArray();
      } catch (IOException e) {
         throw new ClassNotFoundException(name, e);
      }
      if (transformerExclusions.stream().noneMatch(name::startsWith)) {
         // Both names are the same here. The launch wrapper passes a separate transformed name,
         // mapped by its rename transformer.
         for (IClassTransformer transformer : transformers) bytes = transformer.transform(name, name, bytes);
      }
      return defineClass(name, bytes, 0, bytes.length);
   }
}
