// Stand-in de l'hôte : remplace net.minecraft.server.packs.resources.Resource de Minecraft 1.21.1 (voir README).
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;

/** Une ressource trouvée dans un pack : son origine et de quoi l'ouvrir. */
public class Resource {

    private final IoSupplier<InputStream> streamSupplier;

    public Resource(String sourcePackId, IoSupplier<InputStream> streamSupplier) {
        this.streamSupplier = streamSupplier;
    }

    public InputStream open() throws IOException {
        return streamSupplier.get();
    }
}
