/*
 * Part of the API server's stand-in (see ApiServer): the guide lists, guide info, guide download, server config and the other lists of catalog.sql.
 */
package server;

final class GuideApi {

    private GuideApi() {
    }

    static void register(ApiServer server) {
    }
}
