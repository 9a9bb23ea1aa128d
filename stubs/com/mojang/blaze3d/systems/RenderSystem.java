// Stand-in de l'hôte : remplace com.mojang.blaze3d.systems.RenderSystem de Blaze3D (voir README).
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.vertex.VertexBuffer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;

/**
 * État de rendu sans GPU : garde l'état posé (profondeur, mélange, couleur, brume, textures, matrices)
 * et ENREGISTRE chaque appel de dessin (compteurs et derniers appels consultables).
 */
public final class RenderSystem {

    /** Un appel de dessin enregistré. */
    /** Un dessin enregistré : shader, sommets, et brouillard en vigueur. */
    public record DrawCall(String shader, int vertexCount, float fogStart, float fogEnd) {}

    private static final int KEEP_CALLS = 4096;

    private static boolean depthTest, depthMask = true, blend, cull = true;
    private static int depthFunc = 513;
    private static int blendSrc = 1, blendDst = 0;
    private static final float[] SHADER_COLOR = {1f, 1f, 1f, 1f};
    private static float fogStart = 0f, fogEnd = 1f;
    private static final float[] FOG_COLOR = {0f, 0f, 0f, 0f};
    private static final Object[] TEXTURES = new Object[12];
    private static Supplier<ShaderInstance> shader = () -> null;
    private static Matrix4f modelView = new Matrix4f();
    private static Matrix4f projection = new Matrix4f();

    private static long drawCalls, verticesDrawn, bytesUploaded;
    private static final List<DrawCall> CALLS = new ArrayList<>();

    /**
     * These setters only store the value in static fields; the real class also applies each state
     * change to OpenGL, so no GPU state changes here.
     */
    public static void enableDepthTest() { depthTest = true; }
    public static void depthFunc(int func) { depthFunc = func; }
    public static void depthMask(boolean mask) { depthMask = mask; }
    public static void enableBlend() { blend = true; }
    public static void disableBlend() { blend = false; }
    public static void defaultBlendFunc() { blendFunc(770, 771); }
    public static void blendFunc(int src, int dst) { blendSrc = src; blendDst = dst; }
    public static void enableCull() { cull = true; }
    public static void disableCull() { cull = false; }

    public static void setShaderColor(float r, float g, float b, float a) {
        SHADER_COLOR[0] = r; SHADER_COLOR[1] = g; SHADER_COLOR[2] = b; SHADER_COLOR[3] = a;
    }

    public static float[] getShaderColor() { return SHADER_COLOR.clone(); }

    public static float getShaderFogStart() { return fogStart; }
    public static float getShaderFogEnd() { return fogEnd; }
    public static void setShaderFogStart(float v) { fogStart = v; }
    public static void setShaderFogEnd(float v) { fogEnd = v; }

    public static float[] getShaderFogColor() { return FOG_COLOR.clone(); }

    /**
     * Only the ResourceLocation is kept, and getShaderTexture hands it back; the real class looks
     * it up through the texture manager and stores that texture's integer id.
     */
    public static void setShaderTexture(int unit, ResourceLocation texture) { TEXTURES[unit] = texture; }
    /** Texture liée à l'unité (ResourceLocation, identifiant entier ou null). */
    public static Object getShaderTexture(int unit) { return TEXTURES[unit]; }

    public static void setShader(Supplier<ShaderInstance> s) { shader = s == null ? () -> null : s; }
    public static ShaderInstance getShader() { return shader.get(); }

    public static Matrix4f getModelViewMatrix() { return modelView; }
    public static Matrix4f getProjectionMatrix() { return projection; }
    public static void setModelViewMatrix(Matrix4f m) { modelView = new Matrix4f(m); }
    public static void setProjectionMatrix(Matrix4f m) { projection = new Matrix4f(m); }

    // ── Enregistrement ─────────────────────────────────────────────────────

    public static synchronized void recordUpload(int bytes) {
        bytesUploaded += bytes;
    }

    public static synchronized void recordDraw(VertexBuffer vb, ShaderInstance s, Matrix4f mv, Matrix4f proj) {
        drawCalls++;
        verticesDrawn += vb.vertexCount();
        if (CALLS.size() >= KEEP_CALLS) CALLS.remove(0);
        CALLS.add(new DrawCall(s == null ? "<aucun>" : s.getName(), vb.vertexCount(), fogStart, fogEnd));
    }

    public static synchronized long drawCalls() { return drawCalls; }
    public static synchronized long verticesDrawn() { return verticesDrawn; }
    public static synchronized long bytesUploaded() { return bytesUploaded; }
    /** Derniers appels de dessin (au plus 4096). */
    public static synchronized List<DrawCall> recentDrawCalls() { return Collections.unmodifiableList(new ArrayList<>(CALLS)); }

    public static synchronized void resetRecording() {
        drawCalls = verticesDrawn = bytesUploaded = 0;
        CALLS.clear();
    }
}
