// Stand-in de l'hôte : remplace net.minecraft.client.renderer.texture.TextureManager de Minecraft 1.21.1 (voir README).
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/** Textures par identifiant ; les textures dynamiques reçoivent {@code minecraft:dynamic/<préfixe>_<n>}. */
public class TextureManager {

    private final Map<ResourceLocation, AbstractTexture> textures = new HashMap<>();
    private final Map<String, Integer> prefixes = new HashMap<>();

    public synchronized ResourceLocation register(String prefix, DynamicTexture texture) {
        int n = prefixes.merge(prefix, 1, Integer::sum);
        ResourceLocation id = ResourceLocation.withDefaultNamespace("dynamic/" + prefix + "_" + n);
        register(id, texture);
        return id;
    }

    public synchronized void register(ResourceLocation id, AbstractTexture texture) {
        AbstractTexture old = textures.put(id, texture);
        if (old != null && old != texture) old.close();
    }

    /**
     * An unknown id gives null in this stub, whereas the game's manager creates a texture for that
     * path, registers it and returns it.
     */
    public synchronized AbstractTexture getTexture(ResourceLocation id) {
        return textures.get(id);
    }

    public synchronized void release(ResourceLocation id) {
        AbstractTexture t = textures.remove(id);
        if (t != null) t.close();
    }
}
