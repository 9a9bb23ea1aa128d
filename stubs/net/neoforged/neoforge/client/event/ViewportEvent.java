// Stand-in de l'hôte : remplace net.neoforged.neoforge.client.event.ViewportEvent de NeoForge 21.1 (voir README).
package net.neoforged.neoforge.client.event;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.FogRenderer;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/** Réglages de la vue pendant le rendu. */
public abstract class ViewportEvent extends Event {

    private final Camera camera;

    protected ViewportEvent(Camera camera) {
        this.camera = camera;
    }

    /**
     * Distances du brouillard. Un écouteur qui les change doit annuler l'événement pour que ses valeurs
     * remplacent celles de vanilla.
     */
    public static class RenderFog extends ViewportEvent implements ICancellableEvent {

        private final FogRenderer.FogMode mode;
        private float nearPlaneDistance;
        private float farPlaneDistance;

        public RenderFog(Camera camera, FogRenderer.FogMode mode, float nearPlaneDistance, float farPlaneDistance) {
            super(camera);
            this.mode = mode;
            this.nearPlaneDistance = nearPlaneDistance;
            this.farPlaneDistance = farPlaneDistance;
        }

        public FogRenderer.FogMode getMode() {
            return mode;
        }

        public float getNearPlaneDistance() {
            return nearPlaneDistance;
        }

        public float getFarPlaneDistance() {
            return farPlaneDistance;
        }

        public void setNearPlaneDistance(float distance) {
            this.nearPlaneDistance = distance;
        }

        public void setFarPlaneDistance(float distance) {
            this.farPlaneDistance = distance;
        }
    }
}
