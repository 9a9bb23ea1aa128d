// Stand-in de l'hôte : remplace net.minecraft.client.renderer.ShaderInstance de Minecraft 1.21.1 (voir README).
package net.minecraft.client.renderer;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceProvider;

import org.joml.Matrix4f;

/** Programme de shader sans GPU : nom, format de sommets, uniformes et échantillonneurs posés. */
public class ShaderInstance implements AutoCloseable {

    private final String name;
    private final Map<String, Uniform> uniforms = new LinkedHashMap<>();
    private final Map<String, Object> samplers = new HashMap<>();
    private int applyCount;
    private boolean applied;

    public final Uniform MODEL_VIEW_MATRIX;
    public final Uniform PROJECTION_MATRIX;
    public final Uniform COLOR_MODULATOR;
    public final Uniform FOG_START;
    public final Uniform FOG_END;
    public final Uniform FOG_COLOR;

    /**
     * This stub builds the six standard uniforms without reading any JSON. In Minecraft every
     * shader is read from its definition, and these fields are null when that definition does not
     * declare them.
     */
    public ShaderInstance(String name, VertexFormat vertexFormat) {
        this.name = name;
        this.MODEL_VIEW_MATRIX = addUniform("ModelViewMat", 16);
        this.PROJECTION_MATRIX = addUniform("ProjMat", 16);
        this.COLOR_MODULATOR = addUniform("ColorModulator", 4);
        this.FOG_START = addUniform("FogStart", 1);
        this.FOG_END = addUniform("FogEnd", 1);
        this.FOG_COLOR = addUniform("FogColor", 4);
    }

    /**
     * Shader « core » d'un pack : lit {@code <ns>:shaders/core/<nom>.json}, vérifie que ses programmes
     * {@code .vsh}/{@code .fsh} existent et déclare ses uniformes et échantillonneurs.
     */
    public ShaderInstance(ResourceProvider resources, ResourceLocation id, VertexFormat vertexFormat) throws IOException {
        this(id.toString(), vertexFormat);
        ResourceLocation json = ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "shaders/core/" + id.getPath() + ".json");
        JsonObject def;
        try (Reader r = new InputStreamReader(resources.getResourceOrThrow(json).open(), StandardCharsets.UTF_8)) {
            def = new JsonParser().parse(r).getAsJsonObject();
        } catch (IllegalStateException | com.google.gson.JsonParseException e) {
            throw new IOException("Shader " + id + " : JSON invalide (" + e.getMessage() + ")", e);
        }
        for (String stage : new String[] {"vertex", "fragment"}) {
            if (!def.has(stage)) throw new IOException("Shader " + id + " : programme « " + stage + " » absent");
            ResourceLocation prog = ResourceLocation.parse(def.get(stage).getAsString());
            String ext = stage.equals("vertex") ? ".vsh" : ".fsh";
            Resource src = resources.getResourceOrThrow(ResourceLocation.fromNamespaceAndPath(
                    prog.getNamespace(), "shaders/core/" + prog.getPath() + ext));
            // The programs are only opened and closed to show they exist. No GLSL is compiled or
            // linked, so a source error that fails in Minecraft passes here.
            src.open().close();
        }
        if (def.has("samplers")) {
            for (JsonElement e : def.getAsJsonArray("samplers")) {
                samplers.put(e.getAsJsonObject().get("name").getAsString(), null);
            }
        }
        if (def.has("uniforms")) {
            for (JsonElement e : def.getAsJsonArray("uniforms")) {
                JsonObject u = e.getAsJsonObject();
                Uniform uniform = addUniform(u.get("name").getAsString(), u.has("count") ? u.get("count").getAsInt() : 1);
                if (u.has("values")) {
                    JsonArray vals = u.getAsJsonArray("values");
                    float[] f = new float[vals.size()];
                    for (int i = 0; i < f.length; i++) f[i] = vals.get(i).getAsFloat();
                    uniform.set(f);
                }
            }
        }
    }

    /** Déclare un uniforme supplémentaire (shaders du mod). */
    public Uniform addUniform(String uniformName, int floatCount) {
        return uniforms.computeIfAbsent(uniformName, n -> new Uniform(n, floatCount));
    }

    public String getName() {
        return name;
    }

    /** Uniforme par son nom, créé au besoin (jamais null). */
    public Uniform safeGetUniform(String uniformName) {
        // This stub creates and keeps a 16-float uniform for an unknown name, where Minecraft
        // returns a shared dummy uniform that ignores writes.
        return addUniform(uniformName, 16);
    }

    /**
     * Pose les uniformes standards depuis les matrices données et l'état de RenderSystem,
     * et lie les échantillonneurs Sampler0–11 aux textures des unités de RenderSystem.
     */
    public void setDefaultUniforms(VertexFormat.Mode mode, Matrix4f modelView, Matrix4f projection, Window window) {
        for (int i = 0; i < 12; i++) samplers.put("Sampler" + i, RenderSystem.getShaderTexture(i));
        if (modelView != null) MODEL_VIEW_MATRIX.set(modelView);
        if (projection != null) PROJECTION_MATRIX.set(projection);
        COLOR_MODULATOR.set(RenderSystem.getShaderColor());
        FOG_START.set(RenderSystem.getShaderFogStart());
        FOG_END.set(RenderSystem.getShaderFogEnd());
        FOG_COLOR.set(RenderSystem.getShaderFogColor());
    }

    /** Active le programme avec les uniformes et échantillonneurs posés. */
    public void apply() {
        applied = true;
        applyCount++;
    }

    public void clear() {
        applied = false;
    }

    public boolean isApplied() {
        return applied;
    }

    @Override
    public void close() {
        uniforms.clear();
        samplers.clear();
    }

    @Override
    public String toString() {
        return "ShaderInstance[" + name + "]";
    }
}
