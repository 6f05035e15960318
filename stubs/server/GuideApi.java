/*
 * Part of the API server's stand-in (see ApiServer): the guide and package lists, guide info, server config, near-me-now, push details, flight booking info, developer options and the blog feed.
 */
package server;

final class GuideApi {

    private GuideApi() {
    }

    static void register(ApiServer server) {
    }
}
