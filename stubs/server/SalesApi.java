/*
 * Part of the API server's stand-in (see ApiServer): mobile sales, uses left, coupons, vouchers, upsell intent and restore purchases; nothing that a payment gives.
 */
package server;

final class SalesApi {

    private SalesApi() {
    }

    static void register(ApiServer server) {
    }
}
