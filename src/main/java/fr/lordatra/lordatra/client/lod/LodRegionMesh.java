package fr.lordatra.lordatra.client.lod;

import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexBuffer;

import net.minecraft.client.renderer.ShaderInstance;

import org.joml.Matrix4f;

/**
 * Mesh LOD d'une région pour un niveau LOD et une tranche de hauteur, en trois passes optionnelles
 * dessinées par {@link LodDrawBatch} :
 *   <ul>
 *     <li>SOLIDE  — VBO principal, fourni à la construction ;</li>
 *     <li>TEXTURE — VBO texturé posé par {@link #setTextured}, avec son niveau ;</li>
 *     <li>PLANTES/FEUILLES — VBO posé par {@link #setPlants}.</li>
 *   </ul>
 */
final class LodRegionMesh {
    final int level;
    final int minH, maxH; // bornes de hauteur de la tranche
    /** Version des données au moment du build. */
    final long version;
    private final VertexBuffer vbo;
    private final boolean empty;
    /** Passe à true au {@link #close()} : plus aucun dessin ni upload ensuite. */
    private boolean closed = false;
    /** Mesh TEXTURÉ courant, ou null tant qu'aucun n'a été posé. */
    private VertexBuffer texVbo = null;
    /** Level du {@link #texVbo} courant, ou -1 si aucun. */
    private int texLevel = -1;
    /** La tuile TEXTURÉE posée comporte-t-elle des arbres ? */
    private boolean texHadTrees = false;
    /** Mesh PLANTES/FEUILLES, ou null si aucun. */
    private VertexBuffer plantVbo = null;

    LodRegionMesh(MeshData meshData, int level, int minH, int maxH, long version) {
        this.level = level;
        this.minH = minH;
        this.maxH = maxH;
        this.version = version;
        if (meshData == null) {
            vbo = null;
            empty = true;
        } else {
            vbo = new VertexBuffer(VertexBuffer.Usage.STATIC);
            vbo.bind();
            vbo.upload(meshData);
            VertexBuffer.unbind();
            empty = false;
        }
    }

    boolean isEmpty() {
        return empty;
    }

    /** Pose (ou ôte, {@code null}) la géométrie TEXTURÉE d'un level. L'ancien VBO est libéré avant.
     *  {@code texVbo} et {@code texLevel} vont ensemble : {@code texVbo == null ⇒ texLevel == -1}. */
    void setTextured(MeshData texMesh, int level) {
        if (closed) {
            // Mesh déjà fermé : le MeshData reçu est libéré pour ne pas fuir.
            if (texMesh != null) texMesh.close();
            return;
        }
        if (texVbo != null) { texVbo.close(); texVbo = null; }
        texLevel = level;
        if (texMesh == null) { texLevel = -1; return; }
        texVbo = new VertexBuffer(VertexBuffer.Usage.STATIC);
        texVbo.bind();
        texVbo.upload(texMesh);
        VertexBuffer.unbind();
    }

    boolean hasTextured() { return texVbo != null; }
    /** Level du mesh TEXTURÉ courant, ou -1. */
    int texturedLevel() { return texLevel; }
    boolean texturedHasTrees() { return texHadTrees; }
    void setTexturedHasTrees(boolean v) { texHadTrees = v; }

    /** Pose (ou ôte, {@code null}) le mesh PLANTES/FEUILLES. L'ancien VBO est libéré avant. */
    void setPlants(MeshData plantMesh) {
        if (closed) {
            if (plantMesh != null) plantMesh.close();
            return;
        }
        if (plantVbo != null) { plantVbo.close(); plantVbo = null; }
        if (plantMesh == null) return;
        plantVbo = new VertexBuffer(VertexBuffer.Usage.STATIC);
        plantVbo.bind();
        plantVbo.upload(plantMesh);
        VertexBuffer.unbind();
    }

    boolean hasPlants() { return plantVbo != null; }

    /** Rend le mesh TEXTURÉ avec {@code shader}. */
    void drawTextured(Matrix4f modelView, Matrix4f projection, ShaderInstance shader) {
        if (closed || texVbo == null) return;
        LodDrawBatch.draw(shader, texVbo, modelView, projection);
    }

    /** Rend le mesh PLANTES/FEUILLES avec {@code shader}. */
    void drawPlants(Matrix4f modelView, Matrix4f projection, ShaderInstance shader) {
        if (closed || plantVbo == null) return;
        LodDrawBatch.draw(shader, plantVbo, modelView, projection);
    }

    /** Rend le mesh SOLIDE avec {@code shader}. */
    void draw(Matrix4f modelView, Matrix4f projection, ShaderInstance shader) {
        if (empty || closed) return;
        LodDrawBatch.draw(shader, vbo, modelView, projection);
    }

    /** Libère les VBO GPU ; sans effet si déjà fermé. */
    void close() {
        if (closed) return;
        closed = true;
        if (vbo != null) vbo.close();
        if (texVbo != null) { texVbo.close(); texVbo = null; }
        if (plantVbo != null) { plantVbo.close(); plantVbo = null; }
        // texLevel n'est pas remis à zéro ici.
    }
}
