// Part of a small working replacement for the launch wrapper, written for this project.
package net.minecraft.launchwrapper;

public interface IClassTransformer {
   byte[] transform(String name, String transformedName, byte[] basicClass);
}
