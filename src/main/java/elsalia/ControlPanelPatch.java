/*
 * Rewrites the bytecode of three JMF user-interface classes before they are loaded, so that calls
 * named getPeer and type checks against LightweightPeer go to the static methods of this class
 * instead. apply() reads each class file with ASM, passes every method through a visitor that
 * swaps those instructions, and defines the result in the com.sun.media.ui package. The swapped-in
 * getPeer() returns the component itself, and isLightweightPeer() then asks that component whether
 * it is lightweight.
 */
package elsalia;

import java.awt.Component;
import java.lang.invoke.MethodHandles;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * JMF's control bar (com.sun.media.ui) asks Component.getPeer(), which Java 9
 * removed, whether a component is lightweight. Before JMF loads them, its
 * classes that ask it are defined anew with getPeer() and instanceof
 * LightweightPeer answered by the two methods below.
 */
public class ControlPanelPatch
{
    /**
     * Simple names inside com.sun.media.ui, rewritten and defined in this order.
     */
    private static final String[] CLASSES = { "BufferedPanel",
        "BufferedPanelLight", "DefaultControlPanel" };

    private static final String SELF = "elsalia/ControlPanelPatch";

    /**
     * Set before any work is done, so apply() runs at most once even when a class fails to
     * rewrite.
     */
    private static boolean applied = false;

    /** For Component.getPeer(): a component stands for its own peer. */
    public static Object getPeer(Component component)
    {
        // Only a displayable component stands in for its peer; any other yields null, and
        // isLightweightPeer() then returns false.
        return component.isDisplayable() ? component : null;
    }

    /** For peer instanceof LightweightPeer. */
    public static boolean isLightweightPeer(Object peer)
    {
        return peer != null && ((Component)peer).isLightweight();
    }

    static synchronized void apply()
    {
        if(applied) {
            return;
        }
        applied = true;
        try {
            // A private lookup in a class of com.sun.media.ui lets defineClass() place the
            // rewritten classes in that package and its class loader.
            MethodHandles.Lookup lookup = MethodHandles.privateLookupIn(Class
                .forName("com.sun.media.ui.TransparentPanel"), MethodHandles
                .lookup());
            for(int i = 0; i < CLASSES.length; i++) {
                ClassReader reader = new ClassReader("com.sun.media.ui."
                    + CLASSES[i]);
                // Flags of zero keep the stack sizes as read, which holds because each swap below
                // replaces an instruction with a call that takes one stack value and leaves one.
                ClassWriter writer = new ClassWriter(0);
                reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
                    public MethodVisitor visitMethod(int access, String name,
                        String desc, String signature, String[] exceptions)
                    {
                        return new MethodVisitor(Opcodes.ASM9, super.visitMethod(
                            access, name, desc, signature, exceptions)) {
                            public void visitMethodInsn(int opcode, String owner,
                                String name, String desc, boolean itf)
                            {
                                // Any call named getPeer, whatever its owner, becomes the static
                                // call, and the receiver already on the stack becomes its
                                // argument.
                                if(name.equals("getPeer")) {
                                    super.visitMethodInsn(Opcodes.INVOKESTATIC,
                                        SELF, "getPeer",
                                        "(Ljava/awt/Component;)Ljava/lang/Object;",
                                        false);
                                }
                                else {
                                    super.visitMethodInsn(opcode, owner, name,
                                        desc, itf);
                                }
                            }

                            public void visitTypeInsn(int opcode, String type)
                            {
                                // An instanceof LightweightPeer becomes a call that consumes the
                                // peer and pushes the boolean isLightweightPeer() returns.
                                if(type.equals("java/awt/peer/LightweightPeer")) {
                                    super.visitMethodInsn(Opcodes.INVOKESTATIC,
                                        SELF, "isLightweightPeer",
                                        "(Ljava/lang/Object;)Z", false);
                                }
                                else {
                                    super.visitTypeInsn(opcode, type);
                                }
                            }
                        };
                    }
                }, 0);
                // Defining the class here means JMF later finds this version rather than loading
                // its own, so apply() has to run before JMF touches these classes.
                lookup.defineClass(writer.toByteArray());
            }
        }
        catch(Exception e) {
            // Failures are printed and swallowed, leaving the classes not yet reached unpatched
            // and applied still true.
            e.printStackTrace();
        }
    }
}
