// Stand-in for the app's server, which cannot be had: one request handler, registered for a route
// ("script/type", e.g. "user.php/reg") by a Module.
package server;

import org.json.JSONObject;

@FunctionalInterface
public interface Handler {
    /** Returns the whole reply, usually ApiServer.ok(data) or ApiServer.fail(code, msg). */
    JSONObject handle(Req req, ServerState state) throws Exception;
}
