package fr.lordatra.lordatra.client;

import fr.lordatra.lordatra.LordaTra;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ProtoChunk;

import sun.misc.Unsafe;

/**
 * Factory pour un {@link StructureManager} inerte côté client.
 *
 * <p>{@link Unsafe#allocateInstance} crée un StructureManager vide (tous champs null/défaut),
 * SANS appeler son constructeur réel.
 * Les champs map ({@code Map}) nuls reçoivent une map vide, les champs {@code LevelAccessor}
 * nuls reçoivent un stub proxy ({@link InvocationHandler}) qui retourne un {@code ProtoChunk}
 * stub (lui aussi alloué par Unsafe) pour tout appel dont le type de retour est un
 * {@code ChunkAccess}, et une valeur par défaut sinon.
 *
 * <p>Si la création échoue, {@link #get()} retourne {@code null}.
 */
public final class ClientStructureManagerFactory {

    private ClientStructureManagerFactory() {}

    private static volatile StructureManager cachedInstance = null;
    private static volatile boolean initAttempted = false;

    /**
     * Retourne le StructureManager inerte (créé une seule fois, threadsafe),
     * ou {@code null} si sa création a échoué.
     */
    public static StructureManager get() {
        // Double-checked locking. initAttempted is volatile and written after cachedInstance, so a
        // reader that sees true also sees the instance. A failure is cached too: null is returned
        // from then on with no retry.
        if (!initAttempted) {
            synchronized (ClientStructureManagerFactory.class) {
                if (!initAttempted) {
                    cachedInstance = createSafe();
                    initAttempted = true;
                }
            }
        }
        return cachedInstance;
    }

    private static StructureManager createSafe() {
        try {
            // ── 1. Unsafe ───────────────────────────────────────────────────────
            Field unsafeField = Unsafe.class.getDeclaredField("theUnsafe");
            unsafeField.setAccessible(true);
            Unsafe unsafe = (Unsafe) unsafeField.get(null);

            // ── 2. Stub ProtoChunk via Unsafe (pas de constructeur réel) ────────
            ProtoChunk stubChunk = (ProtoChunk) unsafe.allocateInstance(ProtoChunk.class);
            // Only the stub chunk's null Map fields are filled; every other field stays null or
            // zero.
            initMapFields(stubChunk, ProtoChunk.class, unsafe);

            // ── 3. Stub LevelAccessor via Proxy ─────────────────────────────────
            // Toute méthode qui retourne un ChunkAccess → stubChunk.
            // Tout autre appel → valeur par défaut selon le type de retour.
            InvocationHandler handler = (proxy, method, args) -> {
                Class<?> ret = method.getReturnType();
                // Only reference return types can be ChunkAccess, so primitive types skip this
                // test.
                if (!ret.isPrimitive() && ChunkAccess.class.isAssignableFrom(ret)) {
                    return stubChunk;
                }
                if (!ret.isPrimitive()) return null;
                if (ret == boolean.class) return false;
                if (ret == char.class) return '\0';
                // void.class counts as primitive, so this check is reached.
                if (ret == void.class) return null;
                if (ret == long.class) return 0L;
                if (ret == float.class) return 0f;
                if (ret == double.class) return 0d;
                if (ret == byte.class) return (byte) 0;
                if (ret == short.class) return (short) 0;
                // Every other primitive type has been handled, so only int is left.
                return 0; // int
            };
            LevelAccessor stubLevel = (LevelAccessor) Proxy.newProxyInstance(
                    LevelAccessor.class.getClassLoader(),
                    new Class<?>[]{LevelAccessor.class},
                    handler);

            // ── 4. StructureManager vide via Unsafe ─────────────────────────────
            StructureManager sm = (StructureManager) unsafe.allocateInstance(StructureManager.class);

            // Parcourt la hiérarchie complète (sm + superclasses), champs nuls seulement :
            // - champs LevelAccessor     → stubLevel
            // - champs Map<?>            → new ConcurrentHashMap<>()
            // Ne touche PAS aux autres champs.
            for (Class<?> c = StructureManager.class;
                 c != null && c != Object.class;
                 c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    // If access is refused, the exception leaves the loop and ends in the catch
                    // below, which returns null.
                    f.setAccessible(true);
                    // Only null fields are replaced. Primitive fields are read back boxed and are
                    // never null, so they are left alone.
                    if (f.get(sm) == null) {
                        if (LevelAccessor.class.isAssignableFrom(f.getType())) {
                            f.set(sm, stubLevel);
                            LordaTra.LOGGER.debug("[CSMFactory] level field '{}' → stub LevelAccessor proxy", f.getName());
                        } else if (Map.class.isAssignableFrom(f.getType())) {
                            // The manager's maps are ConcurrentHashMaps, while the stub chunk's
                            // maps are plain HashMaps.
                            f.set(sm, new ConcurrentHashMap<>());
                            LordaTra.LOGGER.debug("[CSMFactory] map field '{}' → empty map", f.getName());
                        }
                    }
                }
            }

            LordaTra.LOGGER.info("[CSMFactory] Inert StructureManager ready "
                    + "(stub LevelAccessor returns stub ProtoChunk for getChunk calls).");
            return sm;

        } catch (Throwable e) {
            // null tells callers to fall back; the log names the biomes-only fallback.
            LordaTra.LOGGER.error("[CSMFactory] Creation failed — biomes-only fallback will be used: {}",
                    e.getMessage(), e);
            return null;
        }
    }

    /**
     * Initialise tous les champs {@code Map} nuls de l'objet (dans toute la hiérarchie)
     * avec des {@link HashMap} vides.
     */
    private static void initMapFields(Object obj, Class<?> topClass, Unsafe unsafe)
            throws IllegalAccessException {
        for (Class<?> c = topClass; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                // setAccessible is outside the try, so a refusal here propagates to createSafe and
                // makes it return null.
                f.setAccessible(true);
                try {
                    if (f.get(obj) == null && Map.class.isAssignableFrom(f.getType())) {
                        f.set(obj, new HashMap<>());
                    }
                } catch (Exception ignored) {
                    // Champ non modifiable — ignoré
                }
            }
        }
    }
}
