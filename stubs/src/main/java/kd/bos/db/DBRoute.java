package kd.bos.db;

/**
 * Stand-in for the host platform's database route: every route leads to the one stand-in
 * database.
 */
public class DBRoute {
    private DBRoute() {
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute();
    }
}
