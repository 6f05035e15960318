/*
 * Part of the API server's stand-in (see ApiServer): devices and user accounts (sign up, mail codes, sign in, sessions, passwords, the device list).
 * The state and its rules are in Accounts; here each path reads its parameters and writes the
 * answer the app's *Response handler reads. Mails (sign-up and reset codes) go to the server's
 * output. Only e-mail and password accounts exist: a Facebook or Google token is refused.
 */
package server;

import java.util.List;

final class AccountApi {

    private AccountApi() {
    }

    static void register(ApiServer server) {
        Accounts accounts = new Accounts(server);

        // RegisterDeviceRequest: the device id for this install_id (the same one each time).
        server.route("/api/devices/register", answer(call -> Xml.ok("mobile_device_id", accounts.register(call).id).reply()));

        // CheckUserInputRequest: a name (1003 INVALID_USERNAME, 1002 USERNAME_ALREADY_TAKEN) and/or
        // a password (1004 INVALID_PASSWORD) as the sign-up screen types them.
        server.route("/api/users/check_input", answer(call -> {
            accounts.checkInput(call.intParam("user_id", 0), call.param("username"), call.param("password"));
            return Xml.ok().reply();
        }));

        // SendSignUpEmailRequest: mails a code (1010 INVALID_EMAIL, 1011 EMAIL_ALREADY_REGISTERED).
        server.route("/api/users/send_signup_email", answer(call -> {
            accounts.sendSignUpMail(call.param("email"), call.param("country_code"));
            return Xml.ok().reply();
        }));

        // VerifyCodeRequest: the user a sign-up or reset code is for (1012 INVALID_VERIFICATION_CODE).
        server.route("/api/users/verify_code", answer(call -> {
            Accounts.User user = accounts.verify(call.param("code"));
            return Xml.ok("user_id", user.id, "username", user.username, "password_hint", Accounts.PASSWORD_HINT,
                    "newsletter_checkbox", user.completed ? null : Accounts.NEWSLETTER_SHOW_UNCHECKED).reply();
        }));

        // SignUpRequest: completes the sign-up with the code; signs in.
        server.route("/api/users/sign_up", answer(call -> {
            Accounts.User user = accounts.signUp(call);
            return Xml.ok("user_id", user.id).reply().header("Set-Cookie", server.sessions.open(user.id));
        }));

        // SignInRequest: e-mail and password (1007 NO_EMAIL, 1005 INVALID_CREDENTIALS,
        // 1006 EMAIL_NOT_CONFIRMED, 1009 TOO_MANY_LINKED_DEVICES with the devices and a code).
        server.route("/api/users/sign_in", answer(call -> {
            Accounts.User user = accounts.signIn(call);
            return Xml.ok("user_id", user.id).reply().header("Set-Cookie", server.sessions.open(user.id));
        }));

        server.route("/api/users/check_session", answer(call -> {
            Integer userId = server.sessions.userId(call);
            return userId == null || accounts.user(userId) == null ? Xml.sessionExpired() : Xml.ok("user_id", userId).reply();
        }));

        server.route("/api/users/sign_out", answer(call -> {
            accounts.signOut(server.sessions.userId(call), call);
            server.sessions.close(call);
            return Xml.ok().reply();
        }));

        server.route("/api/users/data", answer(call -> {
            Accounts.User user = signedIn(server, accounts, call);
            return user == null ? Xml.sessionExpired() : userData(user).reply();
        }));

        // UpdateUserDataRequest: with user_id and code a password reset; else the signed-in user's
        // name, names, date of birth, newsletter, password (1013 INCORRECT_OLD_PASSWORD).
        server.route("/api/users/update", answer(call -> {
            String code = call.param("code");
            if (code != null && !code.trim().isEmpty()) {
                accounts.resetPassword(call.intParam("user_id", -1), code, call.param("password"));
                return Xml.ok().reply();
            }
            Accounts.User user = signedIn(server, accounts, call);
            if (user == null) {
                return Xml.sessionExpired();
            }
            accounts.update(user, call);
            return userData(user).reply();
        }));

        // ForgotPasswordRequest and SendResetPasswordEmailRequest: mail a reset code (1010).
        ApiServer.Handler resetMail = call -> {
            accounts.sendResetMail(call.param("email"));
            return Xml.ok().reply();
        };
        server.route("/api/users/forgot_password", answer(resetMail));
        server.route("/api/users/send_reset_password_email", answer(resetMail));

        server.route("/api/users/devices", answer(call -> {
            Accounts.User user = signedIn(server, accounts, call);
            if (user == null) {
                return Xml.sessionExpired();
            }
            Accounts.Device current = accounts.device(call);
            Xml xml = Xml.ok().open("devices", "device_limit", Accounts.DEVICE_LIMIT);
            for (Accounts.Device device : accounts.devicesOf(user.id)) {
                xml.empty("list", device(device, current));
            }
            return xml.reply();
        }));

        // DeactivateDeviceRequest: by the code of a refused sign-in, or by the signed-in user.
        server.route("/api/users/deactivate_device", answer(call -> {
            accounts.deactivate(server.sessions.userId(call), call.intParam("user_id", -1), call.param("code"), call.param("mobile_device_id"));
            return Xml.ok().reply();
        }));
    }

    private static ApiServer.Handler answer(ApiServer.Handler rule) {
        return call -> {
            try {
                return rule.handle(call);
            } catch (Accounts.DeviceLimit limit) {
                return deviceLimit(limit);
            } catch (Accounts.Refusal refusal) {
                return refusal.code == 1001 ? Xml.sessionExpired() : Xml.error(refusal.code, refusal.getMessage());
            }
        };
    }

    private static Accounts.User signedIn(ApiServer server, Accounts accounts, Call call) {
        Integer userId = server.sessions.userId(call);
        return userId == null ? null : accounts.user(userId);
    }

    private static Xml userData(Accounts.User user) {
        return Xml.ok("user_id", user.id, "username", user.username, "email", user.email, "firstname", user.firstName,
                "lastname", user.lastName, "date_of_birth", user.dateOfBirth, "password_hint", Accounts.PASSWORD_HINT,
                "has_password", user.passwordHash != null ? 1 : 0, "newsletter", user.newsletter ? 1 : 0);
    }

    /** The attributes GetUserDevicesResponse.parseDevice reads. */
    private static Object[] device(Accounts.Device device, Accounts.Device current) {
        return new Object[]{"mobile_device_id", device.id, "platform_id", device.platformId, "partner_id", device.partnerId > 0 ? device.partnerId : null,
                "device_model", device.model, "last_logged_in", device.lastSignedIn > 0 ? device.lastSignedIn : null,
                "active", device.active ? 1 : 0, "is_current_device", device == current ? 1 : 0};
    }

    /**
     * The 1009 answer: an error that also carries user_id, the code that allows deactivating a
     * device, and the devices (Xml.error takes no attributes or elements, so it is written here).
     */
    private static Reply deviceLimit(Accounts.DeviceLimit limit) {
        String message = limit.getMessage();
        StringBuilder text = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        element(text, "response", "status", "ERROR", "err_code", limit.code, "message", message, "user_message", message,
                "err_string", message, "user_id", limit.user.id, "code", limit.unlockCode);
        element(text, "devices", "device_limit", Accounts.DEVICE_LIMIT);
        List<Accounts.Device> devices = limit.devices;
        for (Accounts.Device device : devices) {
            element(text, "list", device(device, limit.current));
            text.insert(text.length() - 1, '/');
        }
        text.append("</devices></response>");
        return Reply.xml(text.toString(), "err_code " + limit.code + " " + message);
    }

    private static void element(StringBuilder text, String name, Object... attributes) {
        text.append('<').append(name);
        for (int i = 0; i + 1 < attributes.length; i += 2) {
            if (attributes[i + 1] != null) {
                text.append(' ').append(attributes[i]).append("=\"").append(Xml.escape(String.valueOf(attributes[i + 1]))).append('"');
            }
        }
        text.append('>');
    }
}
