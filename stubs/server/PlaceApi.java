/*
 * Part of the API server's stand-in (see ApiServer): what users do on a place (details, likes, reviews, content feedback, photo upload) and trip sync.
 */
package server;

final class PlaceApi {

    private PlaceApi() {
    }

    static void register(ApiServer server) {
    }
}
