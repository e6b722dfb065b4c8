// Stand-in for building and running the mod here: the host's mixin step, cut down to what lets the mod's code run. // hand
package net.minecraft.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.SimpleRemapper;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * The game's loader applies the mod's mixins when classes load. This agent does the part of that
 * which the mod's own code calls directly: accessor and invoker interfaces ({@code @Accessor},
 * {@code @Invoker}, static or not), and mixin classes that give their target an interface with
 * new fields and methods. Injectors ({@code @Inject}, {@code @Redirect}, ...) are not applied.
 * Accessor and invoker names go through the config's refmap, as the host reads it.
 * <p>
 * Started with {@code -javaagent:<stubs jar>}; it reads fabric.mod.json and the mixin configs from
 * the class path.
 */
public final class MixinAgent implements ClassFileTransformer {
    private static final String MIXIN = "Lorg/spongepowered/asm/mixin/Mixin;";
    private static final String ACCESSOR = "Lorg/spongepowered/asm/mixin/gen/Accessor;";
    private static final String INVOKER = "Lorg/spongepowered/asm/mixin/gen/Invoker;";
    private static final String SHADOW = "Lorg/spongepowered/asm/mixin/Shadow;";

    /** Accessor interfaces by name, and what each target class gets. */
    private final Map<String, ClassNode> accessors = new HashMap<>();
    private final Map<String, List<ClassNode>> byTarget = new HashMap<>();
    private final Map<ClassNode, String> staticTarget = new HashMap<>();
    /** The refmap's "mappings" of each mixin class: a name as the annotation writes it to the game's name. */
    private final Map<String, JsonObject> refmap = new HashMap<>();

    public static void premain(String args, Instrumentation inst) {
        MixinAgent agent = new MixinAgent();
        try {
            agent.read(ClassLoader.getSystemClassLoader());
        } catch (IOException | RuntimeException e) {
            System.err.println("[mixin agent] " + e);
            return;
        }
        inst.addTransformer(agent);
    }

    private void read(ClassLoader loader) throws IOException {
        JsonObject mod = json(loader, "fabric.mod.json");
        if (mod == null) return;
        for (JsonElement name : mod.getAsJsonArray("mixins")) {
            JsonObject config = json(loader, name.getAsString());
            // A config with a plugin is skipped whole here, unlike Mixin, which loads the plugin
            // and lets it decide which of the config's mixins apply.
            if (config == null || config.has("plugin")) continue;
            String pkg = config.get("package").getAsString();
            JsonObject names = config.has("refmap") ? json(loader, config.get("refmap").getAsString()) : null;
            // The client and server lists are both taken on every run here, unlike Mixin, which
            // applies the client list only on the client and the server list only on a dedicated
            // server.
            for (String side : List.of("mixins", "client", "server")) {
                if (!config.has(side)) continue;
                for (JsonElement m : config.getAsJsonArray(side)) {
                    String internal = (pkg + "." + m.getAsString()).replace('.', '/');
                    ClassNode node = node(loader, internal);
                    if (node == null) continue;
                    if (names != null && names.getAsJsonObject("mappings").has(internal)) refmap.put(internal, names.getAsJsonObject("mappings").getAsJsonObject(internal));
                    remap(node);
                    boolean iface = (node.access & Opcodes.ACC_INTERFACE) != 0;
                    boolean hasAccessors = node.methods.stream().anyMatch(mn -> has(mn.invisibleAnnotations, ACCESSOR) || has(mn.invisibleAnnotations, INVOKER)
                        || has(mn.visibleAnnotations, ACCESSOR) || has(mn.visibleAnnotations, INVOKER));
                    if (iface && !hasAccessors) continue;
                    // A mixin class that gives its target no interface is dropped here, so its new
                    // fields and methods never reach the target, whereas Mixin merges every mixin
                    // class its config lists.
                    if (!iface && node.interfaces.isEmpty()) continue;
                    List<String> targets = targets(node);
                    if (iface) accessors.put(internal, node);
                    for (String t : targets) {
                        byTarget.computeIfAbsent(t, k -> new ArrayList<>()).add(node);
                        if (iface) staticTarget.putIfAbsent(node, t);
                    }
                }
            }
        }
    }

    @Override
    public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
        try {
            ClassNode accessor = accessors.get(name);
            List<ClassNode> mixins = byTarget.get(name);
            if (accessor == null && mixins == null) return null;
            ClassNode target = new ClassNode();
            new ClassReader(bytes).accept(target, 0);
            if (accessor != null) remap(target);
            if (accessor != null) staticBodies(target, staticTarget.get(accessor));
            if (mixins != null) for (ClassNode mixin : mixins) apply(target, mixin);
            ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
            target.accept(writer);
            return writer.toByteArray();
        } catch (RuntimeException e) {
            System.err.println("[mixin agent] could not apply to " + name + ": " + e);
            return null;
        }
    }

    /** Each accessor and invoker name the refmap holds becomes the game's name (before ':' or '('). */
    private void remap(ClassNode node) {
        JsonObject names = refmap.get(node.name);
        if (names == null) return;
        for (MethodNode m : node.methods) {
            String[] member = member(m);
            if (member == null || !names.has(member[1])) continue;
            String mapped = names.get(member[1]).getAsString();
            String name = mapped.substring(0, mapped.indexOf(member[0].equals("accessor") ? ':' : '('));
            for (List<AnnotationNode> list : List.of(m.invisibleAnnotations == null ? List.<AnnotationNode>of() : m.invisibleAnnotations,
                    m.visibleAnnotations == null ? List.<AnnotationNode>of() : m.visibleAnnotations)) {
                for (AnnotationNode a : list) if (a.desc.equals(ACCESSOR) || a.desc.equals(INVOKER)) a.values = new ArrayList<>(List.of("value", name));
            }
        }
    }

    /** Static accessor and invoker methods of an accessor interface reach the target's statics. */
    private static void staticBodies(ClassNode iface, String target) {
        for (MethodNode m : iface.methods) {
            if ((m.access & Opcodes.ACC_STATIC) == 0 || member(m) == null) continue;
            m.instructions = access(m, target, true);
            m.tryCatchBlocks.clear();
            m.localVariables = null;
        }
    }

    private void apply(ClassNode target, ClassNode mixin) {
        if ((mixin.access & Opcodes.ACC_INTERFACE) != 0) {
            // Static accessors reach the member from the interface, so it is opened up; a setter
            // may write a final field, as @Mutable allows.
            for (MethodNode m : mixin.methods) {
                String[] member = member(m);
                if (member == null) continue;
                boolean setter = member[0].equals("accessor") && Type.getArgumentTypes(m.desc).length > 0;
                for (FieldNode f : target.fields) if (f.name.equals(member[1])) {
                    if ((m.access & Opcodes.ACC_STATIC) != 0) f.access = f.access & ~(Opcodes.ACC_PRIVATE | Opcodes.ACC_PROTECTED) | Opcodes.ACC_PUBLIC;
                    if (setter) f.access &= ~Opcodes.ACC_FINAL;
                }
                if ((m.access & Opcodes.ACC_STATIC) != 0) for (MethodNode t : target.methods) if (t.name.equals(member[1]))
                    t.access = t.access & ~(Opcodes.ACC_PRIVATE | Opcodes.ACC_PROTECTED) | Opcodes.ACC_PUBLIC;
            }
        }
        if ((mixin.access & Opcodes.ACC_INTERFACE) != 0) {
            if (!target.interfaces.contains(mixin.name)) target.interfaces.add(mixin.name);
            for (MethodNode m : mixin.methods) {
                if ((m.access & Opcodes.ACC_STATIC) != 0 || member(m) == null) continue;
                MethodNode impl = new MethodNode(Opcodes.ACC_PUBLIC, m.name, m.desc, null, null);
                impl.instructions = access(m, target.name, false);
                replace(target, impl);
            }
            return;
        }
        // A mixin class: its interfaces, its own fields and methods, with itself renamed to the target.
        ClassNode copy = new ClassNode();
        mixin.accept(new ClassRemapper(copy, new SimpleRemapper(mixin.name, target.name)));
        for (String i : copy.interfaces) if (!target.interfaces.contains(i)) target.interfaces.add(i);
        for (FieldNode f : copy.fields) {
            if (has(f.invisibleAnnotations, SHADOW) || has(f.visibleAnnotations, SHADOW)) continue;
            if (target.fields.stream().noneMatch(x -> x.name.equals(f.name))) target.fields.add(f);
        }
        for (MethodNode m : copy.methods) {
            // A mixin's static initializer is not merged here, so its static fields keep their
            // default values, unlike Mixin, which adds the mixin's static initializer code to the
            // target's.
            if (m.name.equals("<clinit>") || m.name.equals("<init>") || injected(m)) continue;
            if (has(m.invisibleAnnotations, SHADOW) || has(m.visibleAnnotations, SHADOW)) continue;
            if ((m.access & Opcodes.ACC_ABSTRACT) != 0) continue;
            replace(target, m);
        }
        initializers(target, copy);
    }

    /** The mixin's field initializers run in each of the target's constructors after super(...). */
    private static void initializers(ClassNode target, ClassNode mixin) {
        for (MethodNode init : mixin.methods) {
            if (!init.name.equals("<init>")) continue;
            InsnList body = new InsnList();
            boolean afterSuper = false;
            for (AbstractInsnNode insn = init.instructions.getFirst(); insn != null; insn = insn.getNext()) {
                if (!afterSuper) {
                    if (insn instanceof MethodInsnNode call && call.getOpcode() == Opcodes.INVOKESPECIAL && call.name.equals("<init>")) afterSuper = true;
                    continue;
                }
                if (insn.getOpcode() == Opcodes.RETURN) break;
                if (insn.getType() == AbstractInsnNode.LINE || insn.getType() == AbstractInsnNode.FRAME || insn.getType() == AbstractInsnNode.LABEL) continue;
                body.add(insn.clone(new HashMap<>()));
            }
            if (body.size() == 0) return;
            for (MethodNode ctor : target.methods) {
                if (!ctor.name.equals("<init>")) continue;
                for (AbstractInsnNode insn = ctor.instructions.getFirst(); insn != null; insn = insn.getNext()) {
                    if (insn instanceof MethodInsnNode call && call.getOpcode() == Opcodes.INVOKESPECIAL && call.name.equals("<init>")
                        && call.owner.equals(target.superName)) {
                        InsnList copy = new InsnList();
                        for (AbstractInsnNode i = body.getFirst(); i != null; i = i.getNext()) copy.add(i.clone(new HashMap<>()));
                        ctor.instructions.insert(call, copy);
                        break;
                    }
                }
            }
            return;
        }
    }

    private static boolean injected(MethodNode m) {
        for (List<AnnotationNode> list : List.of(m.invisibleAnnotations == null ? List.<AnnotationNode>of() : m.invisibleAnnotations,
                m.visibleAnnotations == null ? List.<AnnotationNode>of() : m.visibleAnnotations)) {
            for (AnnotationNode a : list) if (a.desc.contains("/injection/") || a.desc.contains("/injector/") || a.desc.contains("Overwrite")) return true;
        }
        return false;
    }

    private static void replace(ClassNode target, MethodNode m) {
        target.methods.removeIf(x -> x.name.equals(m.name) && x.desc.equals(m.desc));
        target.methods.add(m);
    }

    /** The body of an accessor or invoker: read, write or call the member on the target. */
    private static InsnList access(MethodNode m, String owner, boolean isStatic) {
        String[] member = member(m);
        Type type = Type.getMethodType(m.desc);
        Type[] args = type.getArgumentTypes();
        InsnList out = new InsnList();
        int slot = isStatic ? 0 : 1;
        if (member[0].equals("invoker")) {
            boolean ctor = member[1].equals("<init>");
            if (ctor) {
                out.add(new TypeInsnNode(Opcodes.NEW, owner));
                out.add(new InsnNode(Opcodes.DUP));
            } else if (!isStatic) {
                out.add(new VarInsnNode(Opcodes.ALOAD, 0));
            }
            for (Type a : args) {
                out.add(new VarInsnNode(a.getOpcode(Opcodes.ILOAD), slot));
                slot += a.getSize();
            }
            if (ctor) out.add(new MethodInsnNode(Opcodes.INVOKESPECIAL, owner, "<init>", Type.getMethodDescriptor(Type.VOID_TYPE, args), false));
            else out.add(new MethodInsnNode(isStatic ? Opcodes.INVOKESTATIC : Opcodes.INVOKEVIRTUAL, owner, member[1], m.desc, false));
            out.add(new InsnNode(type.getReturnType().getOpcode(Opcodes.IRETURN)));
            return out;
        }
        if (!isStatic) out.add(new VarInsnNode(Opcodes.ALOAD, 0));
        if (args.length == 0) {
            out.add(new FieldInsnNode(isStatic ? Opcodes.GETSTATIC : Opcodes.GETFIELD, owner, member[1], type.getReturnType().getDescriptor()));
            out.add(new InsnNode(type.getReturnType().getOpcode(Opcodes.IRETURN)));
        } else {
            out.add(new VarInsnNode(args[0].getOpcode(Opcodes.ILOAD), slot));
            out.add(new FieldInsnNode(isStatic ? Opcodes.PUTSTATIC : Opcodes.PUTFIELD, owner, member[1], args[0].getDescriptor()));
            out.add(new InsnNode(Opcodes.RETURN));
        }
        return out;
    }

    /** {"accessor"|"invoker", member name}, or null for a method that is neither. */
    private static String[] member(MethodNode m) {
        for (List<AnnotationNode> list : List.of(m.invisibleAnnotations == null ? List.<AnnotationNode>of() : m.invisibleAnnotations,
                m.visibleAnnotations == null ? List.<AnnotationNode>of() : m.visibleAnnotations)) {
            for (AnnotationNode a : list) {
                boolean accessor = a.desc.equals(ACCESSOR);
                if (!accessor && !a.desc.equals(INVOKER)) continue;
                String value = null;
                if (a.values != null) for (int i = 0; i < a.values.size(); i += 2) if (a.values.get(i).equals("value")) value = (String) a.values.get(i + 1);
                if (value == null || value.isEmpty()) value = derived(m.name, accessor);
                return new String[]{accessor ? "accessor" : "invoker", value};
            }
        }
        return null;
    }

    private static String derived(String name, boolean accessor) {
        for (String prefix : accessor ? new String[]{"get", "set", "is"} : new String[]{"call", "invoke"}) {
            if (name.startsWith(prefix) && name.length() > prefix.length()) {
                String rest = name.substring(prefix.length());
                return Character.toLowerCase(rest.charAt(0)) + rest.substring(1);
            }
        }
        return name;
    }

    /** The internal names of the classes a mixin's @Mixin annotation targets. */
    static List<String> targets(ClassNode node) {
        List<String> out = new ArrayList<>();
        for (List<AnnotationNode> list : List.of(node.invisibleAnnotations == null ? List.<AnnotationNode>of() : node.invisibleAnnotations,
                node.visibleAnnotations == null ? List.<AnnotationNode>of() : node.visibleAnnotations)) {
            for (AnnotationNode a : list) {
                if (!a.desc.equals(MIXIN) || a.values == null) continue;
                for (int i = 0; i < a.values.size(); i += 2) {
                    Object value = a.values.get(i + 1);
                    if (!(value instanceof List<?> values)) continue;
                    for (Object v : values) {
                        if (v instanceof Type t) out.add(t.getInternalName());
                        else if (v instanceof String s && a.values.get(i).equals("targets")) out.add(s.replace('.', '/'));
                    }
                }
            }
        }
        return out;
    }

    private static boolean has(List<AnnotationNode> list, String desc) {
        if (list == null) return false;
        for (AnnotationNode a : list) if (a.desc.equals(desc)) return true;
        return false;
    }

    static ClassNode node(ClassLoader loader, String internal) throws IOException {
        try (InputStream in = loader.getResourceAsStream(internal + ".class")) {
            if (in == null) return null;
            ClassNode node = new ClassNode();
            new ClassReader(in).accept(node, 0);
            return node;
        }
    }

    /** A json resource of the class path, or null when there is none. */
    static JsonObject json(ClassLoader loader, String resource) throws IOException {
        try (InputStream in = loader.getResourceAsStream(resource)) {
            if (in == null) return null;
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }
}
