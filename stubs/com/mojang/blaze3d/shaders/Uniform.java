// Stand-in de l'hôte : remplace com.mojang.blaze3d.shaders.Uniform de Blaze3D (voir README).
package com.mojang.blaze3d.shaders;

import org.joml.Matrix4f;

/** Uniforme de shader : garde les valeurs posées (flottants, entiers ou matrice 4×4). */
public class Uniform {

    private final String name;
    private final float[] floats;
    private int uploads;

    public Uniform(String name, int floatCount) {
        this.name = name;
        this.floats = new float[floatCount];
    }

    public void set(float v) { floats[0] = v; }

    public void set(float[] values) {
        System.arraycopy(values, 0, floats, 0, Math.min(values.length, floats.length));
    }

    public void set(Matrix4f m) {
        m.get(floats);
    }

    /** Envoie la valeur au programme appliqué : ici, compte les envois. */
    public void upload() {
        uploads++;
    }

    /** La matrice posée (les 16 premiers flottants). */
    public Matrix4f getMatrix() {
        return new Matrix4f().set(floats);
    }
}
