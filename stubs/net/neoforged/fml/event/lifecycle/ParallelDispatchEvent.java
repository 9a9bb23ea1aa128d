// Stand-in de l'hôte : remplace net.neoforged.fml.event.lifecycle.ParallelDispatchEvent de NeoForge 21.1 (voir README).
package net.neoforged.fml.event.lifecycle;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.neoforged.bus.api.Event;

/** Événement de cycle de vie du mod ; le travail confié par enqueueWork s'exécute ensuite sur le fil principal. */
public abstract class ParallelDispatchEvent extends Event {

    private record Work(Runnable task, CompletableFuture<Void> done) {}

    private final List<Work> work = new ArrayList<>();

    public synchronized CompletableFuture<Void> enqueueWork(Runnable task) {
        CompletableFuture<Void> done = new CompletableFuture<>();
        work.add(new Work(task, done));
        return done;
    }

    /** Appelé par le chargeur sur le fil principal, après la diffusion : exécute les tâches dans l'ordre. */
    public void runEnqueuedWork() {
        List<Work> todo;
        synchronized (this) {
            todo = new ArrayList<>(work);
            work.clear();
        }
        for (Work w : todo) {
            try {
                w.task().run();
                w.done().complete(null);
            } catch (Throwable t) {
                w.done().completeExceptionally(t);
                throw t;
            }
        }
    }
}
