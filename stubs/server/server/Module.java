// Stand-in for the app's server, which cannot be had: one area of it (start-up, projects, ...).
// A module registers its handlers with server.on(route, handler); ApiServer.MODULES lists them.
package server;

public interface Module {
    void register(ApiServer server);
}
