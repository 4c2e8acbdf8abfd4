/*
 * Stand-in server routes for the app's own outside servers (see StubServer).
 */
package stubs;

public final class AppRoutes {

    public static void register(StubServer server) {
    }
}
