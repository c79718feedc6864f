/*
 * Delivers events between registered objects by reflection. Each registration pairs an object with
 * its filter and with the subscriber, producer and filter methods found once per class.
 * Registering matches the new object's producers and subscribers against every existing
 * registration, and produced values are delivered at once. post walks the registrations, and
 * deliver picks subscribers by parameter type, tag and optional filter method, then calls them
 * inline, on the main looper or on one worker thread. The method cache, main handler and worker
 * executor are static and shared by every bus; the registration list belongs to one bus.
 */
package dssl.client.eventbus;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import timber.log.Timber;

/**
 * A named event bus. Registered objects receive posted events through their {@link Subscribe}
 * methods, and answer newly registered subscribers through their {@link Produce} methods.
 * Subscribers are called on the posting thread unless marked {@link UiThread} or
 * {@link WorkerThread}.
 */
public class OttoBus {

    /**
     * Keyed by class so each class is scanned once. Two threads that miss together may both scan,
     * and the later put replaces the earlier with an equal result.
     */
    private static final ConcurrentHashMap<Class<?>, AnnotatedMethods> methodsCache = new ConcurrentHashMap<>();
    /**
     * The superclass walk stops at the first class whose name starts with one of these prefixes,
     * so platform base classes are never scanned.
     */
    private static final String[] frameworkPackages = { "java.", "javax.", "android.", "androidx.", "kotlin.", "com.google.android." };

    private static Handler mainHandler = null;
    /**
     * Created on first use under the class lock. Being single-threaded, it runs worker deliveries
     * one at a time in the order they were queued.
     */
    private static ExecutorService workerExecutor = null;

    private final String name;
    /**
     * Copy-on-write lets post and subscriptionsCount iterate a snapshot without the lock. A
     * subscriber may therefore register or unregister during delivery, and a registration removed
     * mid-post still gets that post.
     */
    private final CopyOnWriteArrayList<Registration> registrations = new CopyOnWriteArrayList<>();

    public OttoBus(String name) {
        this.name = name;
    }

    /**
     * Registers the object's subscribers and producers. The filter is handed to producers that
     * answer this object, and an event posted with a producer object reaches it only when the two
     * are equal. Registering an object again only replaces its filter.
     */
    public synchronized void register(Object object, Object filter) {
        // Identity, not equals, decides whether the object is already registered.
        Registration registration = find(object);
        if (registration != null) {
            registration.filter = filter;
            return;
        }

        registration = new Registration(object, filter);
        registrations.add(registration);

        // Example: with A registered and B registering, A's producers answer B and B's producers
        // answer A, once per pair.
        for (Registration other : registrations) {
            if (other == registration)
                continue;
            // the new producers answer the subscribers already here, the producers already here
            // answer the new subscriber
            produce(registration, other);
            produce(other, registration);
        }
    }

    public synchronized void unregister(Object object) {
        Registration registration = find(object);
        if (registration != null)
            registrations.remove(registration);
    }

    /**
     * Counts the registered objects that subscribe to something; producers alone are not counted.
     */
    public int subscriptionsCount() {
        int count = 0;
        for (Registration registration : registrations) {
            if (!registration.methods.subscribers.isEmpty())
                count++;
        }
        return count;
    }

    /**
     * A null producer reaches every registration. A non-null one reaches only registrations whose
     * filter equals it, so those registered with a null filter are skipped. The tag is then
     * checked per subscriber.
     */
    public void post(Object event, Object producer, Object tag) {
        if (event == null)
            return;

        for (Registration registration : registrations) {
            if (producer != null && !producer.equals(registration.filter))
                continue;
            registration.deliver(event, tag);
        }
    }

    private Registration find(Object object) {
        for (Registration registration : registrations) {
            if (registration.object == object)
                return registration;
        }
        return null;
    }

    private void produce(Registration source, final Registration target) {
        for (Method producer : source.methods.producers) {
            // subscribesTo accepts assignability in either direction, so a producer returning a
            // supertype still runs. The value it returns is checked again by isInstance in
            // deliver.
            if (!target.subscribesTo(producer.getReturnType()))
                continue;

            EventDispatcher dispatcher = new EventDispatcher() {
                @Override
                public void dispatch(Object event) {
                    // a dispatcher kept by the producer goes quiet once its subscriber has left
                    if (event != null && registrations.contains(target))
                        target.deliver(event, Subscribe.Tags.Produced);
                }
            };

            Class<?>[] types = producer.getParameterTypes();
            Object[] args = new Object[types.length];
            // Any other parameter stays null, and so does every such parameter when the filter is
            // null, since isInstance(null) is false.
            for (int i = 0; i < types.length; i++) {
                if (types[i] == EventDispatcher.class)
                    args[i] = dispatcher;
                else if (types[i].isInstance(target.filter))
                    args[i] = target.filter;
            }

            // A null result, including one from a producer that threw, delivers nothing.
            dispatcher.dispatch(invoke(producer, source.object, args));
        }
    }

    /**
     * Failures are logged under the bus's name and become a null result. A throwing subscriber
     * therefore does not stop delivery to the others, and a throwing filter drops the event.
     */
    private Object invoke(Method method, Object object, Object... args) {
        try {
            return method.invoke(object, args);
        } catch (InvocationTargetException e) {
            Timber.tag("[OttoBus \"" + name + "\"]").e(e.getCause(), "%s.%s failed", object.getClass().getSimpleName(), method.getName());
        } catch (IllegalAccessException e) {
            Timber.tag("[OttoBus \"" + name + "\"]").e(e);
        }
        return null;
    }

    private static boolean isMainThread() {
        // False on any thread without a Looper as well as on other looper threads.
        return Looper.myLooper() != null && Looper.myLooper() == Looper.getMainLooper();
    }

    private static synchronized Handler mainHandler() {
        if (mainHandler == null)
            mainHandler = new Handler(Looper.getMainLooper());
        return mainHandler;
    }

    private static synchronized ExecutorService workerExecutor() {
        if (workerExecutor == null)
            workerExecutor = Executors.newSingleThreadExecutor();
        return workerExecutor;
    }

    private class Registration {
        final Object object;
        final AnnotatedMethods methods;
        /**
         * Volatile because register replaces it under the lock while post reads it without one.
         */
        volatile Object filter;

        Registration(Object object, Object filter) {
            this.object = object;
            this.filter = filter;
            methods = AnnotatedMethods.of(object.getClass());
        }

        boolean subscribesTo(Class<?> type) {
            for (Subscriber subscriber : methods.subscribers) {
                // Example: a subscriber of Number matches a producer returning Integer, and a
                // subscriber of Integer matches one returning Number.
                if (subscriber.type.isAssignableFrom(type) || type.isAssignableFrom(subscriber.type))
                    return true;
            }
            return false;
        }

        void deliver(final Object event, Object tag) {
            for (final Subscriber subscriber : methods.subscribers) {
                // Each matching method is handled separately, so two subscribers of the same type
                // on one object both receive the event.
                if (!subscriber.type.isInstance(event) || !subscriber.accepts(tag))
                    continue;
                // A filter that returns false, null or throws drops the event for this subscriber
                // only.
                if (subscriber.filter != null && !Boolean.TRUE.equals(invoke(subscriber.filter, object, event)))
                    continue;

                Runnable call = new Runnable() {
                    @Override
                    public void run() {
                        invoke(subscriber.method, object, event);
                    }
                };

                // A UiThread subscriber posted from another thread is queued to the main looper
                // and runs later; posted from the main thread, it runs inline. A WorkerThread
                // subscriber posted from the main thread is queued to the shared worker; from any
                // other thread it runs inline. UiThread is checked first when both marks are
                // present.
                if (subscriber.uiThread && !isMainThread())
                    mainHandler().post(call);
                else if (subscriber.workerThread && isMainThread())
                    workerExecutor().execute(call);
                else
                    call.run();
            }
        }
    }

    private static class Subscriber {
        final Method method;
        final Class<?> type;
        final Set<Subscribe.Tags> tags;
        final boolean uiThread;
        final boolean workerThread;
        Method filter = null;

        Subscriber(Method method) {
            Subscribe subscribe = method.getAnnotation(Subscribe.class);
            this.method = method;
            // Only one-parameter methods are collected as subscribers, so index 0 always exists.
            type = method.getParameterTypes()[0];
            tags = new HashSet<>(Arrays.asList(subscribe.tagged()));
            uiThread = method.isAnnotationPresent(UiThread.class);
            workerThread = method.isAnnotationPresent(WorkerThread.class);
        }

        boolean accepts(Object tag) {
            // With no tags listed every tag passes, null included; otherwise the posted tag must
            // be one of the listed ones.
            return tags.isEmpty() || tags.contains(tag);
        }
    }

    /**
     * The subscriber and producer methods of a class and its superclasses, the framework's
     * excluded. An overriding method hides the one it overrides.
     */
    private static class AnnotatedMethods {
        final List<Subscriber> subscribers = new ArrayList<>();
        final List<Method> producers = new ArrayList<>();

        static AnnotatedMethods of(Class<?> type) {
            AnnotatedMethods methods = methodsCache.get(type);
            if (methods == null) {
                methods = new AnnotatedMethods(type);
                methodsCache.put(type, methods);
            }
            return methods;
        }

        private AnnotatedMethods(Class<?> type) {
            // The subclass is scanned first, so a name-and-parameter key seen there hides the
            // superclass method even when the subclass copy is unannotated. The return type is not
            // part of the key.
            Set<String> seen = new HashSet<>();
            List<Method> filters = new ArrayList<>();

            for (Class<?> c = type; c != null && !isFramework(c); c = c.getSuperclass()) {
                for (Method method : c.getDeclaredMethods()) {
                    if (method.isBridge() || method.isSynthetic())
                        continue;
                    if (!seen.add(method.getName() + Arrays.toString(method.getParameterTypes())))
                        continue;

                    int count = method.getParameterTypes().length;
                    // The else-if chain lets a method count once. A one-parameter Subscribe method
                    // is a subscriber even if also marked Produce, and a Subscribe method with
                    // another parameter count can still qualify as a producer.
                    if (method.isAnnotationPresent(Subscribe.class) && count == 1) {
                        // Lets private and package-private methods be invoked from the bus.
                        method.setAccessible(true);
                        subscribers.add(new Subscriber(method));
                    } else if (method.isAnnotationPresent(Produce.class) && method.getReturnType() != void.class) {
                        method.setAccessible(true);
                        producers.add(method);
                    } else if (method.isAnnotationPresent(EventFilter.class) && count == 1) {
                        method.setAccessible(true);
                        filters.add(method);
                    }
                }
            }

            // When several collected filters share the name, the last in scan order wins. A name
            // that matches none leaves the filter null, so every event passes.
            for (Subscriber subscriber : subscribers) {
                String filterName = subscriber.method.getAnnotation(Subscribe.class).filter();
                for (Method filter : filters) {
                    if (filter.getName().equals(filterName))
                        subscriber.filter = filter;
                }
            }
        }

        private static boolean isFramework(Class<?> type) {
            for (String prefix : frameworkPackages) {
                if (type.getName().startsWith(prefix))
                    return true;
            }
            return false;
        }
    }
}
