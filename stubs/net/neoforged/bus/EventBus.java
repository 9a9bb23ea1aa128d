// Stand-in de l'hôte : remplace net.neoforged.bus.EventBus de NeoForge 21.1 (voir README).
package net.neoforged.bus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;

/** Bus d'événements simple : liste d'écouteurs appelés dans l'ordre d'inscription. */
public class EventBus implements IEventBus {

    /**
     * Listeners keep no EventPriority, so post calls them only in registration order, unlike
     * NeoForge, which orders them by priority first.
     */
    private record Listener(Class<?> type, boolean receiveCanceled, Consumer<Object> call) {}

    private final String name;
    private final List<Listener> listeners = new ArrayList<>();
    private volatile Listener[] snapshot = new Listener[0];

    public EventBus(String name) {
        this.name = name;
    }

    @Override
    public void register(Object target) {
        boolean statics = target instanceof Class<?>;
        Class<?> cls = statics ? (Class<?>) target : target.getClass();
        int found = 0;
        for (Class<?> c = cls; c != null && c != Object.class; c = statics ? null : c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                SubscribeEvent ann = m.getAnnotation(SubscribeEvent.class);
                if (ann == null) continue;
                if (Modifier.isStatic(m.getModifiers()) != statics) {
                    throw new IllegalArgumentException("[" + name + "] " + m + " : méthode "
                        + (statics ? "d'instance inscrite par sa classe" : "statique inscrite par un objet"));
                }
                Class<?>[] params = m.getParameterTypes();
                if (params.length != 1 || !Event.class.isAssignableFrom(params[0])) {
                    throw new IllegalArgumentException("[" + name + "] " + m
                        + " : une méthode @SubscribeEvent prend un seul paramètre, un Event");
                }
                m.setAccessible(true);
                Object receiver = statics ? null : target;
                add(new Listener(params[0], ann.receiveCanceled(), ev -> invoke(m, receiver, ev)));
                found++;
            }
        }
        if (found == 0) {
            throw new IllegalArgumentException("[" + name + "] " + cls.getName()
                + " n'a aucune méthode @SubscribeEvent " + (statics ? "statique" : "d'instance"));
        }
    }

    @Override
    public <T extends Event> void addListener(Consumer<T> listener) {
        addListener(resolveEventType(listener), listener);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(Class<T> eventType, Consumer<T> listener) {
        add(new Listener(eventType, false, (Consumer<Object>) (Consumer<?>) listener));
    }

    @Override
    public <T extends Event> T post(T event) {
        for (Listener l : snapshot) {
            if (!l.type().isInstance(event)) continue;
            if (!l.receiveCanceled() && event instanceof ICancellableEvent c && c.isCanceled()) continue;
            l.call().accept(event);
        }
        return event;
    }

    private synchronized void add(Listener l) {
        listeners.add(l);
        snapshot = listeners.toArray(new Listener[0]);
    }

    private static void invoke(Method m, Object receiver, Object event) {
        try {
            m.invoke(receiver, event);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException re) throw re;
            if (cause instanceof Error err) throw err;
            throw new RuntimeException(cause);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------------
    // Type d'événement d'un Consumer
    // ---------------------------------------------------------------------

    /** Objet qu'aucun écouteur n'accepte : sert de sonde pour lire le type attendu. */
    private static final class Probe {}

    private static final Pattern CAST = Pattern.compile("cannot be cast to class (\\S+)");

    /**
     * Classe ordinaire : on lit {@code Consumer<X>} dans ses interfaces génériques. Lambda ou référence de
     * méthode : le type générique est effacé ; le proxy du lambda convertit son argument vers le type du
     * paramètre avant tout code du mod, donc lui passer une sonde lève une ClassCastException qui nomme
     * ce type (l'écouteur ne s'exécute pas).
     */
    @SuppressWarnings("unchecked")
    static <T extends Event> Class<T> resolveEventType(Consumer<T> listener) {
        for (Type t : listener.getClass().getGenericInterfaces()) {
            if (t instanceof ParameterizedType pt && pt.getRawType() == Consumer.class
                && pt.getActualTypeArguments()[0] instanceof Class<?> c && Event.class.isAssignableFrom(c)) {
                return (Class<T>) c;
            }
        }
        // Here a lambda's event type is found by invoking it once with a probe object, whereas
        // NeoForge resolves the type from the listener's class without calling it.
        try {
            ((Consumer<Object>) (Consumer<?>) listener).accept(new Probe());
        } catch (ClassCastException e) {
            Matcher m = e.getMessage() == null ? null : CAST.matcher(e.getMessage());
            if (m != null && m.find() && e.getMessage().contains(Probe.class.getName()) && thrownByProxy(e)) {
                try {
                    Class<?> c = Class.forName(m.group(1), false, listener.getClass().getClassLoader());
                    if (Event.class.isAssignableFrom(c)) return (Class<T>) c;
                } catch (ClassNotFoundException ignored) {
                    // type introuvable : erreur ci-dessous
                }
            }
        }
        throw new IllegalArgumentException("Type d'événement introuvable pour " + listener.getClass().getName()
            + " : utiliser addListener(Class, Consumer)");
    }

    // La conversion a eu lieu dans le proxy (cadres cachés), pas dans le corps de l'écouteur.
    private static boolean thrownByProxy(ClassCastException e) {
        for (StackTraceElement f : e.getStackTrace()) {
            if (f.getClassName().contains("$$Lambda")) continue;
            return f.getClassName().equals(EventBus.class.getName()) && f.getMethodName().equals("resolveEventType");
        }
        return false;
    }
}
