/*
 * Carries a worker's generated chunk bytes back to the server, either as a single chunk or as a
 * centre chunk plus neighbouring chunks. Reading and writing go through encode and decode by way
 * of STREAM_CODEC, and the two must agree on field order. Everything after the centre data is read
 * defensively, so a shorter payload without the grid fields or the recipe hash still decodes. In
 * that case the missing fields fall back to single mode, no extras and a hash of 0.
 */
package fr.lordatra.lordatra.network.payload;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * C2S (worker → serveur) : retourne les données générées pour un chunk.
 *
 * <p><b>Mode single :</b> {@code gridMode=false}, {@code data} = 1 chunk.
 * <p><b>Mode grille :</b> {@code gridMode=true}, {@code data} = centre, {@code extraChunks}
 * = les chunks voisins (8 au plus).
 */
public record ChunkResultPayload(
        UUID taskId,
        int chunkX,
        int chunkZ,
        ResourceLocation dimensionId,
        long generationMs,
        byte[] data,
        boolean gridMode,
        ExtraChunk[] extraChunks,
        /** Empreinte de recette du worker ; 0 = pas d'empreinte.
         *  Vérifiée au retour contre l'empreinte serveur — voir ServerPayloadHandler. */
        long recipeHash
) implements CustomPacketPayload {

    /** Un chunk additionnel dans une grille. */
    public record ExtraChunk(int cx, int cz, byte[] data) {}

    public static final Type<ChunkResultPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("lordatra", "chunk_result"));

    /**
     * Binds the network codec to encode and decode below, so any wire-format change has to be made
     * in both methods.
     */
    public static final StreamCodec<FriendlyByteBuf, ChunkResultPayload> STREAM_CODEC =
            StreamCodec.of(
                    (buf, payload) -> encode(buf, payload),
                    buf -> decode(buf)
            );

    /** Taille max des données d'un chunk (4 MiB). */
    public static final int MAX_CHUNK_BYTES = 4 * 1024 * 1024;

    /** Constructeur de commodité (mode single). */
    public ChunkResultPayload(
            UUID taskId,
            int chunkX,
            int chunkZ,
            ResourceLocation dimensionId,
            long generationMs,
            byte[] data
    ) {
        // Single mode sets gridMode to false, extraChunks to null and recipeHash to 0, so encode
        // writes no extras count for it.
        this(taskId, chunkX, chunkZ, dimensionId, generationMs, data, false, null, 0L);
    }

    /** Constructeur sans empreinte (recipeHash=0). */
    public ChunkResultPayload(
            UUID taskId, int chunkX, int chunkZ, ResourceLocation dimensionId,
            long generationMs, byte[] data, boolean gridMode, ExtraChunk[] extraChunks
    ) {
        this(taskId, chunkX, chunkZ, dimensionId, generationMs, data, gridMode, extraChunks, 0L);
    }

    /**
     * Writes fields in exactly the order decode reads them; the byte arrays go out as a VarInt
     * length followed by the bytes.
     */
    private static void encode(FriendlyByteBuf buf, ChunkResultPayload p) {
        buf.writeUUID(p.taskId());
        buf.writeInt(p.chunkX());
        buf.writeInt(p.chunkZ());
        buf.writeResourceLocation(p.dimensionId());
        buf.writeLong(p.generationMs());
        buf.writeByteArray(p.data());
        buf.writeBoolean(p.gridMode());
        // Encode does not cap the number of extras, but decode only keeps counts from 1 to 8.
        if (p.gridMode() && p.extraChunks() != null && p.extraChunks().length > 0) {
            buf.writeVarInt(p.extraChunks().length);
            for (ExtraChunk ec : p.extraChunks()) {
                buf.writeInt(ec.cx());
                buf.writeInt(ec.cz());
                buf.writeByteArray(ec.data());
            }
        } else if (p.gridMode()) {
            buf.writeVarInt(0); // 0 extras
        }
        // Empreinte de recette en fin de payload — le décode tolère son absence.
        buf.writeLong(p.recipeHash());
    }

    private static ChunkResultPayload decode(FriendlyByteBuf buf) {
        UUID taskId = buf.readUUID();
        int chunkX = buf.readInt();
        int chunkZ = buf.readInt();
        ResourceLocation dimensionId = buf.readResourceLocation();
        long generationMs = buf.readLong();
        // Arrays longer than MAX_CHUNK_BYTES make the read throw, which aborts the decode; it
        // happens outside the tolerant block below.
        byte[] data = buf.readByteArray(MAX_CHUNK_BYTES);
        boolean gridMode = false;
        ExtraChunk[] extraChunks = null;
        long recipeHash = 0L;
        try {
            // In single mode the trailer after the data is 1 boolean byte plus 8 hash bytes, so 9
            // bytes remain; a payload ending after data skips everything and keeps the defaults.
            if (buf.readableBytes() >= 1) {
                gridMode = buf.readBoolean();
                if (gridMode && buf.readableBytes() >= 1) {
                    int count = buf.readVarInt();
                    // A count of 0 or above 8 leaves extraChunks null even when gridMode is true.
                    if (count > 0 && count <= 8) {
                        extraChunks = new ExtraChunk[count];
                        for (int i = 0; i < count; i++) {
                            int ecx = buf.readInt();
                            int ecz = buf.readInt();
                            byte[] edata = buf.readByteArray(MAX_CHUNK_BYTES);
                            extraChunks[i] = new ExtraChunk(ecx, ecz, edata);
                        }
                    }
                }
            }
            // Empreinte de recette — optionnelle.
            if (buf.readableBytes() >= 8) {
                recipeHash = buf.readLong();
            }
        } catch (Throwable ignored) {
            gridMode = false;
            extraChunks = null;
        }
        return new ChunkResultPayload(taskId, chunkX, chunkZ, dimensionId, generationMs, data, gridMode, extraChunks, recipeHash);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
