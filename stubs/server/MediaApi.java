/*
 * Part of the API server's stand-in (see ApiServer): images, map tiles and map packages.
 */
package server;

final class MediaApi {

    private MediaApi() {
    }

    static void register(ApiServer server) {
    }
}
