/*
 * Part of the API server's stand-in (see ApiServer): devices and user accounts (sign up, mail codes, sign in, sessions, passwords, the device list).
 */
package server;

final class AccountApi {

    private AccountApi() {
    }

    static void register(ApiServer server) {
    }
}
