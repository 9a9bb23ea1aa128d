// Stand-in de l'hôte : remplace net.neoforged.fml.ModLoader de NeoForge 21.1 (voir README).
package net.neoforged.fml;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.EventBus;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.event.lifecycle.ParallelDispatchEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.MixinWeaver;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.registries.RegisterEvent;
import net.neoforged.neoforgespi.language.IModInfo;

/**
 * Chargement des mods comme FML : lit chaque {@code META-INF/neoforge.mods.toml} du classpath, tisse ses mixins,
 * trouve la classe {@code @Mod} de chaque mod dans son entrée de classpath, la construit avec son bus et son
 * conteneur, puis poste les événements de chargement sur le bus du mod.
 */
public final class ModLoader {

    private static final Logger LOGGER = LogManager.getLogger("ModLoader");
    private static final String TOML = "META-INF/neoforge.mods.toml";
    private static final byte[] MOD_DESC = "Lnet/neoforged/fml/common/Mod;".getBytes(StandardCharsets.UTF_8);

    private record ModInfo(String getModId, String getDisplayName, String getVersion) implements IModInfo {}

    private static boolean loaded;

    /** Conteneur d'un mod chargé, ou null (pour le bouton « Config » de la liste des mods). */
    public static ModContainer container(String modId) {
        Optional<? extends ModContainer> c = ModList.get().getModContainerById(modId);
        return c.isPresent() ? c.get() : null;
    }

    public static synchronized void loadMods(Dist dist) {
        if (loaded) {
            return;
        }
        loaded = true;
        FMLEnvironment.dist = dist;
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        List<ModContainer> containers = new ArrayList<>();
        List<Object> instances = new ArrayList<>();
        try {
            Enumeration<URL> tomls = loader.getResources(TOML);
            while (tomls.hasMoreElements()) {
                URL url = tomls.nextElement();
                Map<String, List<Map<String, String>>> toml = readToml(url);
                for (Map<String, String> mixins : toml.getOrDefault("mixins", List.of())) {
                    MixinWeaver.configure(loader, mixins.get("config"), dist);
                }
                for (Map<String, String> mod : toml.getOrDefault("mods", List.of())) {
                    String modId = mod.get("modId");
                    ModInfo info = new ModInfo(modId, mod.getOrDefault("displayName", modId),
                        mod.getOrDefault("version", "0"));
                    Class<?> modClass = findModClass(loader, url, modId);
                    LOGGER.info("Chargement du mod {} v{} ({})", modId, info.getVersion(), modClass.getName());
                    ModContainer container = new ModContainer(info, new EventBus(modId));
                    ModList.get().addContainer(container);
                    instances.add(construct(modClass, container));
                    containers.add(container);
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("Chargement des mods impossible", e);
        }
        if (containers.isEmpty()) {
            LOGGER.warn("Aucun mod trouvé ({} absent du classpath)", TOML);
            return;
        }
        // Only registry, payload and common setup events and, on the client, key mapping, shader
        // and client setup events are posted; FML also posts FMLConstructModEvent, the inter-mod
        // events and FMLLoadCompleteEvent on the mod bus.
        fireRegistries(containers);
        postAll(containers, new RegisterPayloadHandlersEvent());
        logPayloads(containers);
        dispatch(containers, new FMLCommonSetupEvent());
        if (dist == Dist.CLIENT) {
            postAll(containers, new RegisterKeyMappingsEvent());
            postAll(containers, new RegisterShadersEvent(location -> {
                String path = "assets/" + location.getNamespace() + "/" + location.getPath();
                URL res = loader.getResource(path);
                // Shader files are read straight from the classpath under
                // assets/<namespace>/<path>, not through the game's resource manager and resource
                // packs.
                return res == null ? Optional.empty() : Optional.of(new Resource("mod", res::openStream));
            }));
            dispatch(containers, new FMLClientSetupEvent());
        }
        LOGGER.info("{} mod(s) chargé(s) : {}", instances.size(),
            containers.stream().map(ModContainer::getModId).toList());
    }

    // ── Événements de chargement ─────────────────────────────────────────

    private static void postAll(List<ModContainer> containers, Event event) {
        for (ModContainer c : containers) {
            c.getEventBus().post(event);
        }
    }

    /** Événement « parallèle » : diffusé, puis les tâches enqueueWork exécutées sur ce fil. */
    private static void dispatch(List<ModContainer> containers, ParallelDispatchEvent event) {
        // Each mod receives the event in turn on the calling thread, and queued work runs right
        // after; FML dispatches these parallel events to mods on worker threads.
        postAll(containers, event);
        event.runEnqueuedWork();
    }

    /** Un RegisterEvent par registre statique du jeu ; les entrées partent dans ce registre. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void fireRegistries(List<ModContainer> containers) {
        Set<String> modIds = new LinkedHashSet<>();
        containers.forEach(c -> modIds.add(c.getModId()));
        // RegisterEvent fires here only for the public static Registry fields of
        // BuiltInRegistries, so NeoForge's own registries and modded registries get none.
        for (Field f : BuiltInRegistries.class.getFields()) {
            if (!Modifier.isStatic(f.getModifiers()) || !Registry.class.isAssignableFrom(f.getType())) {
                continue;
            }
            Registry registry;
            try {
                registry = (Registry) f.get(null);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            postAll(containers, new RegisterEvent(registry.key(), (id, value) -> {
                Registry.register(registry, (ResourceLocation) id, value);
                if (modIds.contains(((ResourceLocation) id).getNamespace())) {
                    LOGGER.info("Registre {} : {} enregistré", registry.key().location(), id);
                }
            }));
        }
    }

    private static void logPayloads(List<ModContainer> containers) {
        for (ModContainer c : containers) {
            Set<ResourceLocation> ids = new LinkedHashSet<>();
            for (PacketFlow flow : PacketFlow.values()) {
                for (NetworkRegistry.Entry<?> e : NetworkRegistry.entries(flow)) {
                    if (e.type().id().getNamespace().equals(c.getModId())) {
                        ids.add(e.type().id());
                    }
                }
            }
            LOGGER.info("{} payload(s) enregistré(s) par {} : {}", ids.size(), c.getModId(), ids);
        }
    }

    // ── Classe @Mod ──────────────────────────────────────────────────────

    /** Construit la classe @Mod avec les paramètres que son constructeur déclare (bus, conteneur). */
    private static Object construct(Class<?> modClass, ModContainer container) {
        Constructor<?>[] ctors = modClass.getConstructors();
        if (ctors.length != 1) {
            throw new IllegalStateException(modClass.getName() + " doit avoir un seul constructeur public");
        }
        Constructor<?> ctor = ctors[0];
        Class<?>[] types = ctor.getParameterTypes();
        Object[] args = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            if (types[i] == IEventBus.class) {
                args[i] = container.getEventBus();
            } else if (types[i] == ModContainer.class) {
                args[i] = container;
            } else {
                // A Dist parameter is rejected here too, whereas FML can also pass the current
                // Dist to a mod constructor.
                throw new IllegalStateException(modClass.getName() + " : paramètre de constructeur non pris en charge "
                    + types[i].getName());
            }
        }
        try {
            return ctor.newInstance(args);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("Construction de " + modClass.getName() + " en échec", e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Construction de " + modClass.getName() + " impossible", e);
        }
    }

    /** Cherche la classe annotée {@code @Mod(modId)} dans le dossier de classes qui contient le toml. */
    private static Class<?> findModClass(ClassLoader loader, URL toml, String modId)
            throws IOException, URISyntaxException {
        // The class root is taken as the toml's grandparent folder
        // (root/META-INF/neoforge.mods.toml); FML instead finds @Mod classes through the mod
        // file's scan data.
        Path root = Paths.get(toml.toURI()).getParent().getParent();
        for (String name : candidates(root)) {
            try {
                Class<?> c = Class.forName(name, false, loader);
                Mod mod = c.getAnnotation(Mod.class);
                if (mod != null && mod.value().equals(modId)) {
                    return c;
                }
            } catch (ClassNotFoundException | LinkageError e) {
                LOGGER.debug("Classe {} non chargeable : {}", name, e.toString());
            }
        }
        throw new IllegalStateException("Aucune classe @Mod(\"" + modId + "\") trouvée");
    }

    /** Noms des classes dont les octets contiennent le descripteur de @Mod. */
    private static List<String> candidates(Path root) throws IOException {
        List<String> out = new ArrayList<>();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path p : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                if (contains(Files.readAllBytes(p), MOD_DESC)) {
                    out.add(className(root.relativize(p).toString().replace(java.io.File.separatorChar, '/')));
                }
            }
        }
        return out;
    }

    private static String className(String path) {
        return path.substring(0, path.length() - ".class".length()).replace('/', '.');
    }

    private static boolean contains(byte[] data, byte[] needle) {
        outer:
        for (int i = 0; i <= data.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (data[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return true;
        }
        return false;
    }

    // ── TOML ─────────────────────────────────────────────────────────────

    /**
     * Lecture simple du toml : tables {@code [[nom]]} (une map par occurrence), clés {@code cle = "valeur"},
     * chaînes multilignes {@code '''...'''}. Renvoie, par nom de table, la liste de ses occurrences.
     */
    private static Map<String, List<Map<String, String>>> readToml(URL url) throws IOException {
        // This is only a small subset of TOML: [name] tables, arrays, inline tables and escape
        // sequences are not parsed, and keys under a [name] header land in the preceding map.
        Map<String, List<Map<String, String>>> tables = new LinkedHashMap<>();
        Map<String, String> current = new LinkedHashMap<>();
        tables.computeIfAbsent("", k -> new ArrayList<>()).add(current);
        try (BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                String t = line.trim();
                if (t.isEmpty() || t.startsWith("#")) {
                    continue;
                }
                if (t.startsWith("[[") && t.endsWith("]]")) {
                    current = new LinkedHashMap<>();
                    tables.computeIfAbsent(t.substring(2, t.length() - 2).trim(), k -> new ArrayList<>()).add(current);
                    continue;
                }
                int eq = t.indexOf('=');
                if (eq < 0) {
                    continue;
                }
                String key = t.substring(0, eq).trim();
                String value = t.substring(eq + 1).trim();
                if (value.startsWith("'''") || value.startsWith("\"\"\"")) {
                    String quote = value.substring(0, 3);
                    StringBuilder sb = new StringBuilder(value.substring(3));
                    while (sb.indexOf(quote) < 0 && (line = in.readLine()) != null) {
                        sb.append('\n').append(line);
                    }
                    int end = sb.indexOf(quote);
                    value = (end < 0 ? sb.toString() : sb.substring(0, end)).trim();
                } else if (value.startsWith("\"") && value.lastIndexOf('"') > 0) {
                    value = value.substring(1, value.lastIndexOf('"'));
                } else if (value.startsWith("'") && value.lastIndexOf('\'') > 0) {
                    value = value.substring(1, value.lastIndexOf('\''));
                }
                current.put(key, value);
            }
        }
        return tables;
    }
}
