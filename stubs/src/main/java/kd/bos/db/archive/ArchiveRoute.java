package kd.bos.db.archive;

import java.util.Map;

/**
 * Stand-in for the host platform's archive route: the route the host bound to the current thread,
 * mapping a route key to an archive key of the form key$suffix.
 */
public class ArchiveRoute {
    private static final ThreadLocal<ArchiveRoute> CURRENT = new ThreadLocal<>();

    private final Map<String, String> mapRoutes;

    public ArchiveRoute(Map<String, String> mapRoutes) {
        this.mapRoutes = mapRoutes;
    }

    /**
     * Binds the route to the current thread; null unbinds it.
     */
    public static void set(ArchiveRoute route) {
        if (route == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(route);
        }
    }

    public static ArchiveRoute get() {
        return CURRENT.get();
    }

    /**
     * @return the key the bound route maps the route key to; the route key itself when it is not
     *         mapped, and null when no route is bound
     */
    public static String getMapRoute(String routeKey) {
        ArchiveRoute route = get();
        return route == null ? null : route.mapRoutes.getOrDefault(routeKey, routeKey);
    }
}
