/*
 * Acts both as the launch wrapper's transformer and as the ASM visitor it runs. Every class passes
 * through a fresh instance that copies it into a ClassWriter. A package-less class whose name
 * starts with "XRay" is the version class. Its static final String constants of the hook form are
 * split at their last space into a game-method key and a hook name, which go into a shared map. In
 * any other class, a method whose internal name and descriptor match a key is wrapped in HookCall.
 * The version class must therefore be transformed before the game classes it hooks, or those
 * classes pass through unchanged.
 */
package net.belrivex.loader;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.launchwrapper.IClassTransformer;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/**
 * Learns the hooks from the version class's "owner.method(descriptor) hook" constants, then has
 * each hooked game method call its hook just before every return.
 */
public class XRayClassTransformer extends ClassVisitor implements IClassTransformer {
   /**
    * Shared by all instances. The concurrent map allows classes to be transformed on several
    * threads.
    */
   private static final Map<String, String> hooks = new ConcurrentHashMap<>();
   private static String versionClass;
   private String className;
   private boolean learning;

   public XRayClassTransformer() {
      this(null);
   }

   public XRayClassTransformer(ClassVisitor next) {
      super(Opcodes.ASM9, next);
   }

   @Override
   public byte[] transform(String name, String transformedName, byte[] basicClass) {
      // A class with no bytes is passed on as null.
      if(basicClass == null) return null;
      ClassReader reader = new ClassReader(basicClass);
      // The writer shares the reader's constant pool. With flags 0 nothing is recomputed, which is
      // why HookCall raises the max stack itself.
      ClassWriter writer = new ClassWriter(reader, 0);
      reader.accept(new XRayClassTransformer(writer), 0);
      return writer.toByteArray();
   }

   @Override
   public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
      this.className = name;
      // "XRay1151" and "XRayProbe" are learned from, while "net/belrivex/XRayCore" is not, because
      // its name contains '/'.
      this.learning = name.indexOf('/') < 0 && name.startsWith("XRay");
      if(learning) versionClass = name;
      super.visit(version, access, name, signature, superName, interfaces);
   }

   @Override
   public FieldVisitor visitField(int access, String name, String descriptor, String signature, Object value) {
      int constant = Opcodes.ACC_STATIC | Opcodes.ACC_FINAL;
      // Both modifier bits are needed. "net/minecraft/client/Minecraft.tick()V onTick" matches,
      // while "a plain constant" does not.
      if(learning && (access & constant) == constant && value instanceof String && ((String)value).matches("\\S+\\.\\S+\\(\\S*\\)\\S+ \\S+")) {
         String hook = (String)value;
         int space = hook.lastIndexOf(' ');
         hooks.put(hook.substring(0, space), hook.substring(space + 1));
      }
      return super.visitField(access, name, descriptor, signature, value);
   }

   @Override
   public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
      MethodVisitor next = super.visitMethod(access, name, descriptor, signature, exceptions);
      // The key has the same form as the constants, for example
      // "net/minecraft/client/Minecraft.tick()V". Methods of the version class itself are never
      // wrapped.
      String hook = learning ? null : hooks.get(className + "." + name + descriptor);
      return hook == null ? next : new HookCall(next, (access & Opcodes.ACC_STATIC) != 0, descriptor, hook);
   }

   /**
    * Before each return: the returned value (if any) stays on the stack, the method's arguments
    * follow it, and the hook's result is returned instead.
    */
   private static final class HookCall extends MethodVisitor {
      private final int firstArgument;
      private final Type[] arguments;
      private final String hook;
      private final String hookDescriptor;
      private int argumentsSize;

      HookCall(MethodVisitor next, boolean isStatic, String descriptor, String hook) {
         super(Opcodes.ASM9, next);
         // Slot 0 of an instance method holds this, so its arguments start at slot 1.
         this.firstArgument = isStatic ? 0 : 1;
         this.arguments = Type.getArgumentTypes(descriptor);
         this.hook = hook;
         Type returnType = Type.getReturnType(descriptor);
         StringBuilder hookDescriptor = new StringBuilder("(");
         // The hook takes the return value, if any, and then the arguments, and it returns the
         // same type. pick(String, long) returning long gives (JLjava/lang/String;J)J, and
         // reset(boolean) returning void gives (Z)V.
         if(returnType.getSort() != Type.VOID) hookDescriptor.append(returnType.getDescriptor());
         for(Type argument : arguments) {
            hookDescriptor.append(argument.getDescriptor());
            // long and double arguments count as 2 stack slots.
            argumentsSize += argument.getSize();
         }
         this.hookDescriptor = hookDescriptor.append(')').append(returnType.getDescriptor()).toString();
      }

      @Override
      public void visitInsn(int opcode) {
         // The range covers all six return opcodes, from IRETURN through RETURN.
         if(opcode >= Opcodes.IRETURN && opcode <= Opcodes.RETURN) {
            int local = firstArgument;
            for(Type argument : arguments) {
               // getOpcode picks the matching load, such as LLOAD for a long, and a long takes two
               // slots. In pick, the String sits in slot 1 and the long in slots 2 and 3.
               super.visitVarInsn(argument.getOpcode(Opcodes.ILOAD), local);
               local += argument.getSize();
            }
            super.visitMethodInsn(Opcodes.INVOKESTATIC, versionClass, hook, hookDescriptor, false);
         }
         super.visitInsn(opcode);
      }

      @Override
      public void visitMaxs(int maxStack, int maxLocals) {
         // The arguments are pushed on top of the return value, so the stack can grow by their
         // size.
         super.visitMaxs(maxStack + argumentsSize, maxLocals);
      }
   }
}
