// Stand-in de l'hôte : remplace net.minecraft.server.level.ChunkMap de Minecraft 1.21.1 (voir README).
package net.minecraft.server.level;

import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.neoforged.fml.loading.MixinWeaver;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.UpgradeData;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.chunk.status.WorldGenContext;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.neoforged.neoforge.common.NeoForge;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.event.level.ChunkEvent;

/**
 * Chargement et génération des chunks d'un niveau. Étapes : BIOMES, NOISE ({@code fillFromNoise} du générateur
 * de la {@link WorldGenContext}, relu à chaque chunk : le générateur injecté est celui utilisé), SURFACE, puis
 * FULL sur le fil principal avec {@code ChunkEvent.Load}. Les chunks enregistrés dans le dossier du monde
 * sont relus au lieu d'être générés.
 */
public class ChunkMap {
    private static final AtomicInteger WORKER_IDS = new AtomicInteger();

    private final ServerLevel level;
    /** Lu et remplacé par réflexion (GeneratorInjector) : ne pas le rendre final. */
    private WorldGenContext worldGenContext;
    private final RandomState randomState;
    private final StructureManager structureManager;
    private final Map<Long, ChunkHolder> holders = new ConcurrentHashMap<>();
    private final ExecutorService worker;

    public ChunkMap(ServerLevel level, ChunkGenerator generator) {
        this.level = level;
        this.worldGenContext = new WorldGenContext(level, generator);
        NoiseGeneratorSettings settings = generator instanceof NoiseBasedChunkGenerator noise
                ? noise.generatorSettings().value()
                : NoiseGeneratorSettings.dummy();
        this.randomState = RandomState.create(settings,
                level.registryAccess().lookupOrThrow(Registries.NOISE), level.getSeed());
        this.structureManager = new StructureManager(level);
        this.worker = Executors.newFixedThreadPool(2, r -> {
            Thread t = new Thread(r, "Worker-Main-" + WORKER_IDS.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
    }

    public ChunkGenerator generator() {
        return worldGenContext.generator();
    }

    ChunkHolder getVisibleChunkIfPresent(long key) {
        return holders.get(key);
    }

    /** Chunk au statut FULL s'il est chargé, sinon null. */
    ChunkAccess getFullChunkNow(int x, int z) {
        ChunkHolder holder = holders.get(ChunkPos.asLong(x, z));
        return holder == null ? null : holder.getFullChunk();
    }

    /** Chunk (x, z) jusqu'au statut demandé. Le résultat arrive au statut FULL une fois promu sur le fil principal. */
    CompletableFuture<?> scheduleChunk(int x, int z, ChunkStatus status) {
        ChunkHolder holder = holders.computeIfAbsent(ChunkPos.asLong(x, z), k -> new ChunkHolder(new ChunkPos(x, z)));
        ChunkAccess latest = holder.getLatestChunk();
        if (latest != null && latest.getPersistedStatus().isOrAfter(status)) {
            return CompletableFuture.completedFuture(latest);
        }
        synchronized (holder) {
            CompletableFuture<ChunkAccess> full = holder.fullFuture();
            if (full == null) {
                // Only BIOMES, NOISE, SURFACE and CARVERS run before FULL here, unlike Minecraft,
                // which also runs the other generation steps such as structures, features and
                // lighting before a chunk becomes FULL.
                full = CompletableFuture.supplyAsync(() -> readChunk(holder), worker)
                        .thenCompose(saved -> saved != null
                                ? promoteToFull(holder, false)
                                : scheduleChunkGeneration(holder, ChunkStatus.BIOMES)
                                        .thenCompose(c -> scheduleChunkGeneration(holder, ChunkStatus.NOISE))
                                        .thenCompose(c -> scheduleChunkGeneration(holder, ChunkStatus.SURFACE))
                                        .thenCompose(c -> scheduleChunkGeneration(holder, ChunkStatus.CARVERS))
                                        .thenCompose(c -> promoteToFull(holder, true)));
                full.exceptionally(t -> {
                    holders.remove(holder.getPos().toLong(), holder);
                    if (!worker.isShutdown()) { // à l'arrêt, les générations en cours sont abandonnées
                        level.getServer().logError("Génération du chunk " + holder.getPos() + " échouée", t);
                    }
                    return null;
                });
                holder.setFullFuture(full);
            }
            return full;
        }
    }

    /** Relit le chunk enregistré dans le dossier du monde ; sinon pose un ProtoChunk vide et renvoie null. */
    private ChunkAccess readChunk(ChunkHolder holder) {
        ChunkPos pos = holder.getPos();
        ProtoChunk proto = new ProtoChunk(pos, UpgradeData.EMPTY, level,
                level.registryAccess().registryOrThrow(Registries.BIOME), null);
        Path file = chunkFile(pos);
        if (!Files.isRegularFile(file)) {
            holder.setChunk(proto);
            return null;
        }
        try {
            CompoundTag tag = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
            ListTag sections = tag.getList("Sections", Tag.TAG_COMPOUND);
            LevelChunkSection[] target = proto.getSections();
            for (Tag t : sections) {
                CompoundTag sec = (CompoundTag) t;
                int index = sec.getInt("Index");
                if (index >= 0 && index < target.length) {
                    target[index].read(new FriendlyByteBuf(Unpooled.wrappedBuffer(sec.getByteArray("Data"))));
                }
            }
            // Any saved chunk comes back at SURFACE with only its block sections and is then
            // promoted to FULL. Minecraft instead restores the saved status, heightmaps, entities
            // and block entities. The "Status" tag written by writeChunk is never read here.
            proto.setPersistedStatus(ChunkStatus.SURFACE);
            holder.setChunk(proto);
            return proto;
        } catch (IOException | RuntimeException e) {
            level.getServer().logError("Chunk illisible " + file + " : régénéré", e);
            holder.setChunk(proto);
            return null;
        }
    }

    /** Dossier des chunks de ce niveau : racine pour l'overworld, DIM-1 / DIM1 pour le Nether et l'End. */
    private Path chunkDir() {
        Path root = level.getServer().getWorldPath(LevelResource.ROOT);
        ResourceKey<Level> dim = level.dimension();
        if (dim.equals(Level.NETHER)) {
            root = root.resolve("DIM-1");
        } else if (dim.equals(Level.END)) {
            root = root.resolve("DIM1");
        } else if (!dim.equals(Level.OVERWORLD)) {
            root = root.resolve("dimensions").resolve(dim.location().getNamespace()).resolve(dim.location().getPath());
        }
        return root.resolve("chunks");
    }

    private Path chunkFile(ChunkPos pos) {
        // Each chunk gets its own compressed NBT file named c.x.z.dat in a chunks folder.
        // Minecraft instead packs chunks into region files (r.x.z.mca) in a region folder.
        return chunkDir().resolve("c." + pos.x + "." + pos.z + ".dat");
    }

    /** Enregistre les chunks complets modifiés depuis leur dernier enregistrement. */
    boolean save() {
        boolean ok = true;
        for (ChunkHolder holder : holders.values()) {
            ChunkAccess chunk = holder.getFullChunk();
            if (chunk == null || !chunk.isUnsaved()) {
                continue;
            }
            try {
                writeChunk(chunk);
                chunk.setUnsaved(false);
            } catch (IOException e) {
                level.getServer().logError("Enregistrement du chunk " + chunk.getPos() + " échoué", e);
                ok = false;
            }
        }
        return ok;
    }

    private void writeChunk(ChunkAccess chunk) throws IOException {
        CompoundTag tag = new CompoundTag();
        tag.putInt("xPos", chunk.getPos().x);
        tag.putInt("zPos", chunk.getPos().z);
        // Only the position, the status and each section's network-format bytes are stored.
        // Minecraft's chunk format also keeps heightmaps, entities, block entities and other data.
        tag.putString("Status", chunk.getPersistedStatus().getName());
        ListTag sections = new ListTag();
        LevelChunkSection[] all = chunk.getSections();
        for (int i = 0; i < all.length; i++) {
            FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
            all[i].write(buf);
            byte[] data = new byte[buf.readableBytes()];
            buf.readBytes(data);
            CompoundTag sec = new CompoundTag();
            sec.putInt("Index", i);
            sec.putByteArray("Data", data);
            sections.add(sec);
        }
        tag.put("Sections", sections);
        Path file = chunkFile(chunk.getPos());
        Files.createDirectories(file.getParent());
        Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        NbtIo.writeCompressed(tag, tmp);
        // The write runs synchronously on the calling thread, through a .tmp file moved into
        // place. Minecraft hands chunk writes to a background IO worker.
        Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /**
     * Une étape de génération sur le chunk courant du holder. Cible du mixin {@code ChunkMapMixin} (HEAD).
     */
    public CompletableFuture<ChunkAccess> scheduleChunkGeneration(ChunkHolder holder, ChunkStatus status) {
        CallbackInfoReturnable<CompletableFuture<ChunkAccess>> cir = new CallbackInfoReturnable<>("scheduleChunkGeneration", true);
        MixinWeaver.head(this, "scheduleChunkGeneration", cir, holder, status);
        if (cir.isCancelled()) {
            return cir.getReturnValue();
        }
        ChunkAccess chunk = holder.getLatestChunk();
        ChunkGenerator generator = generator();
        CompletableFuture<ChunkAccess> step;
        if (status == ChunkStatus.BIOMES) {
            step = generator.createBiomes(randomState, Blender.empty(), structureManager, chunk);
        } else if (status == ChunkStatus.NOISE) {
            step = generator.fillFromNoise(Blender.empty(), randomState, structureManager, chunk);
        } else if (status == ChunkStatus.SURFACE) {
            step = CompletableFuture.supplyAsync(() -> {
                generator.buildSurface(new WorldGenRegion(level, chunk, status, this::getLatestChunkAt),
                        structureManager, randomState, chunk);
                return chunk;
            }, worker);
        } else if (status == ChunkStatus.CARVERS) {
            step = CompletableFuture.supplyAsync(() -> {
                WorldGenRegion region = new WorldGenRegion(level, chunk, status, this::getLatestChunkAt);
                BiomeManager biomes = new BiomeManager((x, y, z) ->
                        generator.getBiomeSource().getNoiseBiome(x, y, z, randomState.sampler()), level.getSeed());
                for (GenerationStep.Carving carving : GenerationStep.Carving.values()) {
                    generator.applyCarvers(region, level.getSeed(), randomState, biomes, structureManager, chunk, carving);
                }
                return chunk;
            }, worker);
        } else {
            step = CompletableFuture.completedFuture(chunk);
        }
        return step.thenApply(c -> {
            if (c instanceof ProtoChunk proto && !proto.getPersistedStatus().isOrAfter(status)) {
                proto.setPersistedStatus(status);
            }
            holder.setChunk(c);
            return c;
        });
    }

    /** Chunk le plus avancé connu à (x, z), tous statuts confondus, ou null. */
    ChunkAccess getLatestChunkAt(int x, int z) {
        ChunkHolder holder = holders.get(ChunkPos.asLong(x, z));
        return holder == null ? null : holder.getLatestChunk();
    }

    /** Passage à FULL sur le fil principal : LevelChunk (heightmaps calculées), puis ChunkEvent.Load. */
    private CompletableFuture<ChunkAccess> promoteToFull(ChunkHolder holder, boolean newChunk) {
        CompletableFuture<ChunkAccess> done = new CompletableFuture<>();
        level.getServer().execute(() -> {
            try {
                ChunkAccess chunk = holder.getLatestChunk();
                if (chunk instanceof ProtoChunk proto) {
                    chunk = new LevelChunk(level, proto);
                }
                chunk.setUnsaved(newChunk);
                holder.setChunk(chunk);
                NeoForge.EVENT_BUS.post(new ChunkEvent.Load(chunk, level, newChunk));
                done.complete(chunk);
            } catch (Throwable t) {
                done.completeExceptionally(t);
            }
        });
        return done;
    }

    void close() {
        worker.shutdownNow();
    }
}
