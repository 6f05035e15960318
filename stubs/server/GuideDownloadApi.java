/*
 * Part of the API server's stand-in (see ApiServer): the guide download and the street index
 * download, from the guide data in this folder.
 */
package server;

final class GuideDownloadApi {

    private GuideDownloadApi() {
    }

    static void register(ApiServer server) {
    }
}
