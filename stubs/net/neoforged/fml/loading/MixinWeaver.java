// Stand-in de l'hôte : remplace le tissage Mixin de NeoForge 21.1 (voir README).
package net.neoforged.fml.loading;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import net.neoforged.api.distmarker.Dist;

/**
 * Tisseur réflexif : lit la config de mixins d'un mod, et pour chaque {@code @Inject} HEAD/TAIL retient le
 * handler. Les méthodes cibles du stand-in appellent {@link #head} / {@link #tail} là où Mixin aurait tissé
 * l'appel, avec les arguments de la cible et un vrai {@link CallbackInfo}.
 */
public final class MixinWeaver {

    private static final Logger LOGGER = LogManager.getLogger("MixinWeaver");
    private static final String MIXIN_DESC = "Lorg/spongepowered/asm/mixin/Mixin;";

    /** Un handler : instance du mixin (copie non abstraite), méthode, cible visée. */
    private record Handler(Object mixin, Method method, String targetClass, String targetName, String targetDesc,
                           String at) {}

    private static final List<Handler> HANDLERS = new CopyOnWriteArrayList<>();
    private static final Map<String, List<Handler>> CACHE = new ConcurrentHashMap<>();

    /** Lit la config {@code configName} (ressource du classpath) et prépare ses mixins pour le côté {@code dist}. */
    public static void configure(ClassLoader loader, String configName, Dist dist) throws IOException {
        JsonObject config;
        try (InputStream in = loader.getResourceAsStream(configName)) {
            if (in == null) {
                throw new IOException("Config de mixins introuvable : " + configName);
            }
            config = new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        // Only package, mixins and the client or server list are read; other Mixin config keys
        // such as refmap, priority or injectors have no effect here.
        String pkg = config.get("package").getAsString();
        List<String> names = new ArrayList<>(names(config, "mixins"));
        if (dist == Dist.CLIENT) {
            names.addAll(names(config, "client"));
        } else {
            names.addAll(names(config, "server"));
        }
        for (String name : names) {
            load(loader, pkg + "." + name);
        }
        CACHE.clear();
    }

    private static List<String> names(JsonObject config, String key) {
        List<String> out = new ArrayList<>();
        if (config.has(key) && config.get(key).isJsonArray()) {
            JsonArray array = config.getAsJsonArray(key);
            for (JsonElement e : array) {
                out.add(e.getAsString());
            }
        }
        return out;
    }

    /** Charge un mixin : cible lue dans l'annotation @Mixin (non visible à l'exécution), copie non abstraite. */
    private static void load(ClassLoader loader, String className) throws IOException {
        byte[] bytes;
        try (InputStream in = loader.getResourceAsStream(className.replace('.', '/') + ".class")) {
            if (in == null) {
                throw new IOException("Classe de mixin introuvable : " + className);
            }
            bytes = in.readAllBytes();
        }
        List<String> targets = new ArrayList<>();
        ClassWriter writer = new ClassWriter(0);
        new ClassReader(bytes).accept(new ClassVisitor(Opcodes.ASM9, writer) {
            @Override
            public void visit(int version, int access, String name, String signature, String superName,
                              String[] interfaces) {
                super.visit(version, access & ~Opcodes.ACC_ABSTRACT, name, signature, superName, interfaces);
            }

            @Override
            public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                AnnotationVisitor av = super.visitAnnotation(descriptor, visible);
                if (!MIXIN_DESC.equals(descriptor)) {
                    return av;
                }
                return new AnnotationVisitor(Opcodes.ASM9, av) {
                    @Override
                    public AnnotationVisitor visitArray(String name) {
                        AnnotationVisitor inner = super.visitArray(name);
                        return new AnnotationVisitor(Opcodes.ASM9, inner) {
                            @Override
                            public void visit(String n, Object value) {
                                if (value instanceof Type t) {
                                    targets.add(t.getClassName());
                                } else if (value instanceof String s) {
                                    targets.add(s.replace('/', '.'));
                                }
                                super.visit(n, value);
                            }
                        };
                    }
                };
            }
        }, 0);
        if (targets.isEmpty()) {
            throw new IOException(className + " n'a pas d'annotation @Mixin avec une cible");
        }
        Object instance;
        try {
            Class<?> original = Class.forName(className, false, loader);
            MethodHandles.Lookup lookup = MethodHandles.privateLookupIn(original, MethodHandles.lookup());
            // Handlers run on this single instance of a copy of the mixin class, not inside the
            // target as in Mixin, where the mixin is merged into the target class; fields and this
            // in a handler therefore belong to this one shared copy.
            Class<?> copy = lookup.defineHiddenClass(writer.toByteArray(), true).lookupClass();
            var ctor = copy.getDeclaredConstructor();
            ctor.setAccessible(true);
            instance = ctor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IOException("Mixin " + className + " non instanciable", e);
        }
        int count = 0;
        for (Method m : instance.getClass().getDeclaredMethods()) {
            Inject inject = m.getAnnotation(Inject.class);
            if (inject == null) {
                continue;
            }
            m.setAccessible(true);
            for (At at : inject.at()) {
                // Injection points other than HEAD and TAIL, such as RETURN or INVOKE, which Mixin
                // supports, are skipped with a warning.
                if (!at.value().equals("HEAD") && !at.value().equals("TAIL")) {
                    LOGGER.warn("{}.{} : point d'injection {} non pris en charge", className, m.getName(), at.value());
                    continue;
                }
                for (String target : inject.method()) {
                    // A selector is read as a plain name optionally followed by a descriptor;
                    // Mixin's other selector forms, such as an owner prefix or wildcards, are not
                    // understood.
                    int paren = target.indexOf('(');
                    String name = paren < 0 ? target : target.substring(0, paren);
                    String desc = paren < 0 ? null : target.substring(paren);
                    for (String cls : targets) {
                        if (!targetExists(loader, cls, name, desc)) {
                            // require = 0 : injection facultative ; sinon Mixin refuserait le chargement.
                            if (inject.require() == 0) {
                                LOGGER.warn("{}.{} : cible {}.{} absente, ignorée", className, m.getName(), cls, target);
                                continue;
                            }
                            throw new IOException(className + "." + m.getName() + " : cible " + cls + "." + target
                                + " introuvable");
                        }
                        HANDLERS.add(new Handler(instance, m, cls, name, desc, at.value()));
                        count++;
                    }
                }
            }
        }
        LOGGER.info("Mixin {} → {} ({} injection(s))", className, targets, count);
    }

    /** Appelle les handlers HEAD de {@code method} sur {@code target}. */
    public static void head(Object target, String method, CallbackInfo ci, Object... args) {
        call("HEAD", target, method, ci, args);
    }

    /** Appelle les handlers TAIL de {@code method} sur {@code target}. */
    public static void tail(Object target, String method, CallbackInfo ci, Object... args) {
        call("TAIL", target, method, ci, args);
    }

    private static void call(String at, Object target, String method, CallbackInfo ci, Object[] args) {
        if (HANDLERS.isEmpty()) {
            return;
        }
        Class<?> cls = target.getClass();
        List<Handler> list = CACHE.computeIfAbsent(cls.getName() + "#" + method + "#" + at + "#" + args.length,
            k -> resolve(cls, method, at, args.length));
        for (Handler h : list) {
            Object[] full = new Object[args.length + 1];
            System.arraycopy(args, 0, full, 0, args.length);
            full[args.length] = ci;
            try {
                h.method().invoke(h.mixin(), full);
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                if (cause instanceof RuntimeException re) {
                    throw re;
                }
                if (cause instanceof Error err) {
                    throw err;
                }
                throw new IllegalStateException(cause);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            if (ci.isCancelled()) {
                return;
            }
        }
    }

    /** Handlers qui visent cette méthode (nom, et descripteur s'il est donné) d'une classe cible ou d'un parent. */
    private static List<Handler> resolve(Class<?> cls, String method, String at, int argCount) {
        List<Handler> out = new ArrayList<>();
        for (Handler h : HANDLERS) {
            if (!h.at().equals(at) || !h.targetName().equals(method) || !isTarget(cls, h.targetClass())) {
                continue;
            }
            if (h.targetDesc() != null && !hasMethod(cls, method, h.targetDesc())) {
                continue;
            }
            // A handler whose parameter count does not match is skipped with a warning at call
            // time, whereas Mixin rejects such a handler when it applies the mixin.
            if (h.method().getParameterCount() != argCount + 1) {
                LOGGER.warn("{} : {} paramètre(s) attendus pour {}", h.method(), argCount + 1, method);
                continue;
            }
            out.add(h);
        }
        return out;
    }

    private static boolean targetExists(ClassLoader loader, String cls, String name, String desc) {
        try {
            Class<?> c = Class.forName(cls, false, loader);
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && (desc == null || Type.getMethodDescriptor(m).equals(desc))) {
                    return true;
                }
            }
            return false;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    private static boolean isTarget(Class<?> cls, String targetClass) {
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            if (c.getName().equals(targetClass)) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasMethod(Class<?> cls, String name, String desc) {
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && Type.getMethodDescriptor(m).equals(desc)) {
                    return true;
                }
            }
        }
        return false;
    }
}
