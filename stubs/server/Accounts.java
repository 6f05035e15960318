/*
 * Part of the API server's stand-in (see ApiServer): the state of the accounts, in memory. Users
 * (e-mail, name, password hash, profile), the devices the app registers (by install_id) and the
 * codes that the "mails" carry. The rules of each request are here; AccountApi writes the answers.
 */
package server;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

final class Accounts {

    /** The most devices a user may have active at once. */
    static final int DEVICE_LIMIT = 3;
    static final int MIN_PASSWORD = 6;
    static final String PASSWORD_HINT = "at least " + MIN_PASSWORD + " characters";
    /** How long a mailed code (or a device limit code) can be used. */
    static final long CODE_LIFETIME_MS = 60 * 60 * 1000L;
    /** VerifyCodeResponse newsletter_checkbox: the app's NEWSLETTER_CHECKBOX_MODE_SHOW_AND_UNCHECK. */
    static final int NEWSLETTER_SHOW_UNCHECKED = 1;

    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s.]+(\\.[^@\\s.]+)+$");
    private static final Pattern NAME = Pattern.compile("^[\\p{L}\\p{N}][\\p{L}\\p{N} ._-]{1,28}[\\p{L}\\p{N}._-]$");

    /** What a code lets its holder do. */
    enum Purpose { SIGN_UP, RESET_PASSWORD, DEVICES }

    static final class User {
        final int id;
        String email;
        String username;
        String firstName;
        String lastName;
        /** Seconds since 1970, or null. */
        Long dateOfBirth;
        String salt;
        String passwordHash;
        boolean confirmed;
        boolean completed;
        boolean newsletter;
        String country;

        User(int id, String email) {
            this.id = id;
            this.email = email;
        }
    }

    static final class Device {
        final String id;
        final String installId;
        int platformId;
        int partnerId;
        String model;
        String pushId;
        Integer userId;
        boolean active;
        /** Seconds since 1970, or 0. */
        long lastSignedIn;

        Device(String id, String installId) {
            this.id = id;
            this.installId = installId;
        }
    }

    static final class Code {
        final String value;
        final Purpose purpose;
        final int userId;
        final long created;

        Code(String value, Purpose purpose, int userId, long created) {
            this.value = value;
            this.purpose = purpose;
            this.userId = userId;
            this.created = created;
        }
    }

    /** A refused request: an ApiResponseCode value and the message for the user. */
    static class Refusal extends Exception {
        final int code;

        Refusal(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** Sign-in refused for the device limit: what the app's device screen needs. */
    static final class DeviceLimit extends Refusal {
        final User user;
        final String unlockCode;
        final List<Device> devices;
        final Device current;

        DeviceLimit(User user, String unlockCode, List<Device> devices, Device current) {
            super(1009, "You can use your account on " + DEVICE_LIMIT + " devices. Deactivate one to sign in on this one.");
            this.user = user;
            this.unlockCode = unlockCode;
            this.devices = devices;
            this.current = current;
        }
    }

    private final ApiServer mServer;
    private final Map<Integer, User> mUsers = new LinkedHashMap<>();
    private final Map<String, Device> mDevices = new LinkedHashMap<>();
    private final Map<String, Code> mCodes = new HashMap<>();
    private final SecureRandom mRandom = new SecureRandom();
    private int mNextUserId = 1;
    private int mNextDeviceId = 1;

    Accounts(ApiServer server) {
        mServer = server;
    }

    /* Devices ------------------------------------------------------------------------------- */

    /** The device of a call (by install_id, else ua_hash), registered on first sight. */
    synchronized Device device(Call call) {
        String key = call.param("install_id", call.param("ua_hash", "unknown"));
        Device device = mDevices.get(key);
        if (device == null) {
            device = new Device(String.valueOf(mNextDeviceId++), key);
            device.platformId = call.intParam("platform_id", 2);
            device.partnerId = call.intParam("partner_id", 0);
            String platform = device.platformId == 1 ? "iOS" : device.platformId == 3 ? "Windows" : "Android";
            device.model = platform + " device " + key.replace("-", "").substring(0, Math.min(8, key.replace("-", "").length())).toUpperCase(Locale.US);
            mDevices.put(key, device);
        }
        return device;
    }

    synchronized Device register(Call call) {
        Device device = device(call);
        String pushId = call.param("mobile_notification_id");
        if (pushId != null && !pushId.trim().isEmpty()) {
            device.pushId = pushId;
        }
        return device;
    }

    /** A user's devices, in the order they were first seen. */
    synchronized List<Device> devicesOf(int userId) {
        List<Device> list = new ArrayList<>();
        for (Device device : mDevices.values()) {
            if (device.userId != null && device.userId == userId) {
                list.add(device);
            }
        }
        return list;
    }

    /** Deactivates one of a user's devices, allowed by the session's user or by a device limit code. */
    synchronized void deactivate(Integer sessionUserId, int userId, String code, String deviceId) throws Refusal {
        int owner;
        if (code != null && !code.trim().isEmpty()) {
            Code c = liveCode(code, Purpose.DEVICES);
            if (userId > 0 && c.userId != userId) {
                throw new Refusal(1012, "This code is not valid.");
            }
            owner = c.userId;
        } else if (sessionUserId != null) {
            owner = sessionUserId;
        } else {
            throw new Refusal(1001, "Please sign in again.");
        }
        Device target = null;
        for (Device device : devicesOf(owner)) {
            if (device.id.equals(deviceId)) {
                target = device;
            }
        }
        if (target == null) {
            throw new Refusal(1, "No such device on this account.");
        }
        target.active = false;
        if (code != null) {
            mCodes.remove(code.trim());
        }
        // Sessions are kept by user, not by device: the user's other devices sign in again
        // silently with their stored password.
        mServer.sessions.closeAll(owner);
    }

    /* Sign up ------------------------------------------------------------------------------- */

    /** Mails a sign-up code to a new (or not yet completed) address. */
    synchronized void sendSignUpMail(String rawEmail, String country) throws Refusal {
        String email = checkEmail(rawEmail);
        User user = byEmail(email);
        if (user != null && user.completed) {
            throw new Refusal(1011, "This e-mail address is already registered. Please sign in.");
        }
        if (user == null) {
            user = new User(mNextUserId++, email);
            mUsers.put(user.id, user);
        }
        if (country != null) {
            user.country = country;
        }
        mail(user, Purpose.SIGN_UP, "your sign-up code", "complete_signup");
    }

    /** The user a mailed code is for (sign-up or reset); a sign-up code confirms the address. */
    synchronized User verify(String code) throws Refusal {
        Code c = liveCode(code, null);
        if (c.purpose == Purpose.DEVICES) {
            throw new Refusal(1012, "This code is not valid.");
        }
        User user = mUsers.get(c.userId);
        if (c.purpose == Purpose.SIGN_UP) {
            user.confirmed = true;
            if (user.username == null) {
                user.username = proposeName(user);
            }
        }
        return user;
    }

    /** Completes a sign-up with the mailed code: name, password, newsletter. Links the device. */
    synchronized User signUp(Call call) throws Refusal {
        Code c = liveCode(call.param("code"), Purpose.SIGN_UP);
        User user = mUsers.get(c.userId);
        if (call.intParam("user_id", -1) != user.id) {
            throw new Refusal(1012, "This code is not valid.");
        }
        refuseOtherProviders(call.param("provider", ""));
        String name = call.param("username", user.username);
        checkName(name, user.id);
        String password = call.param("password");
        checkPassword(password);
        user.username = name.trim();
        setPassword(user, password);
        user.confirmed = true;
        user.completed = true;
        user.newsletter = call.intParam("newsletter", 0) == 1;
        if (call.param("country_code") != null) {
            user.country = call.param("country_code");
        }
        removeCodes(user.id, Purpose.SIGN_UP);
        link(user, device(call));
        return user;
    }

    /** Checks a name and/or a password as the sign-up screen types them. */
    synchronized void checkInput(int userId, String name, String password) throws Refusal {
        if (name != null) {
            checkName(name, userId);
        }
        if (password != null) {
            checkPassword(password);
        }
    }

    /* Sign in ------------------------------------------------------------------------------- */

    synchronized User signIn(Call call) throws Refusal {
        refuseOtherProviders(call.param("provider", ""));
        String email = call.param("email", "").trim().toLowerCase(Locale.ROOT);
        if (email.isEmpty()) {
            throw new Refusal(1007, "Please enter your e-mail address.");
        }
        User user = byEmail(email);
        if (user == null) {
            throw new Refusal(1005, "The e-mail address or the password is wrong.");
        }
        if (!user.completed) {
            throw new Refusal(1006, "Please confirm your e-mail address " + user.email + " with the code we sent, then complete the sign-up.");
        }
        if (!passwordMatches(user, call.param("password"))) {
            throw new Refusal(1005, "The e-mail address or the password is wrong.");
        }
        Device current = device(call);
        boolean activeHere = current.active && current.userId != null && current.userId == user.id;
        if (!activeHere) {
            int active = 0;
            for (Device device : devicesOf(user.id)) {
                active += device.active ? 1 : 0;
            }
            if (active >= DEVICE_LIMIT) {
                String code = newCode(user, Purpose.DEVICES);
                List<Device> list = devicesOf(user.id);
                if (!list.contains(current)) {
                    list.add(current);
                }
                throw new DeviceLimit(user, code, list, current);
            }
        }
        link(user, current);
        return user;
    }

    /** The device of this call stops counting for its user. */
    synchronized void signOut(Integer userId, Call call) {
        Device device = device(call);
        if (userId != null && device.userId != null && device.userId.equals(userId)) {
            device.active = false;
        }
    }

    synchronized User user(int id) {
        return mUsers.get(id);
    }

    /* Passwords and profile ----------------------------------------------------------------- */

    /** Mails a reset code to a registered address. */
    synchronized void sendResetMail(String rawEmail) throws Refusal {
        String email = checkEmail(rawEmail);
        User user = byEmail(email);
        if (user == null || !user.completed) {
            throw new Refusal(1010, "There is no account with this e-mail address.");
        }
        mail(user, Purpose.RESET_PASSWORD, "the code to reset your password", "complete_reset_password");
    }

    /** Sets a new password with a mailed reset code; ends the user's sessions. */
    synchronized void resetPassword(int userId, String code, String password) throws Refusal {
        Code c = liveCode(code, Purpose.RESET_PASSWORD);
        if (c.userId != userId) {
            throw new Refusal(1012, "This code is not valid.");
        }
        checkPassword(password);
        setPassword(mUsers.get(userId), password);
        removeCodes(userId, Purpose.RESET_PASSWORD);
        mServer.sessions.closeAll(userId);
    }

    /** Applies the fields of an UpdateUserDataRequest; all are checked before any is set. */
    synchronized void update(User user, Call call) throws Refusal {
        String name = call.param("username");
        if (name != null) {
            checkName(name, user.id);
        }
        String password = call.param("password");
        if (password != null) {
            String old = call.param("old_password");
            if (user.passwordHash != null && !passwordMatches(user, old)) {
                throw new Refusal(1013, old == null ? "Please enter your current password." : "The current password is wrong.");
            }
            checkPassword(password);
        }
        String birth = call.param("date_of_birth");
        Long dateOfBirth = null;
        if (birth != null && !birth.trim().isEmpty()) {
            try {
                dateOfBirth = Long.parseLong(birth.trim());
            } catch (NumberFormatException e) {
                throw new Refusal(1, "The date of birth is not valid.");
            }
        }
        if (name != null) {
            user.username = name.trim();
        }
        if (password != null) {
            setPassword(user, password);
        }
        if (call.param("firstname") != null) {
            user.firstName = blankToNull(call.param("firstname"));
        }
        if (call.param("lastname") != null) {
            user.lastName = blankToNull(call.param("lastname"));
        }
        if (birth != null) {
            user.dateOfBirth = dateOfBirth;
        }
        if (call.param("newsletter") != null) {
            user.newsletter = call.intParam("newsletter", 0) == 1;
        }
    }

    /* Helpers ------------------------------------------------------------------------------- */

    private void link(User user, Device device) {
        device.userId = user.id;
        device.active = true;
        device.lastSignedIn = System.currentTimeMillis() / 1000;
    }

    private static void refuseOtherProviders(String provider) throws Refusal {
        if (!"garsavex".equals(provider)) {
            throw new Refusal(1005, "Sign-in with " + (provider.isEmpty() ? "this provider" : provider) + " is not available. Please use your e-mail address.");
        }
    }

    private User byEmail(String email) {
        for (User user : mUsers.values()) {
            if (user.email.equals(email)) {
                return user;
            }
        }
        return null;
    }

    private static String checkEmail(String raw) throws Refusal {
        String email = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
        if (!EMAIL.matcher(email).matches()) {
            throw new Refusal(1010, "Please enter a valid e-mail address.");
        }
        return email;
    }

    private void checkName(String raw, int ownUserId) throws Refusal {
        String name = raw == null ? "" : raw.trim();
        if (!NAME.matcher(name).matches()) {
            throw new Refusal(1003, "A name has 3 to 30 letters, digits, spaces, dots, dashes or underscores.");
        }
        for (User user : mUsers.values()) {
            if (user.id != ownUserId && user.username != null && user.username.equalsIgnoreCase(name)) {
                throw new Refusal(1002, "The name " + name + " is already taken.");
            }
        }
    }

    private static void checkPassword(String password) throws Refusal {
        if (password == null || password.trim().length() < MIN_PASSWORD) {
            throw new Refusal(1004, "The password needs " + PASSWORD_HINT + ".");
        }
    }

    /** A free name made from the e-mail address, for the sign-up screen to offer. */
    private String proposeName(User user) {
        String base = user.email.substring(0, user.email.indexOf('@')).replaceAll("[^\\p{L}\\p{N}._-]", "");
        while (base.length() < 3) {
            base += "_";
        }
        base = base.substring(0, Math.min(base.length(), 26));
        String name = base;
        for (int n = 2; ; n++) {
            try {
                checkName(name, user.id);
                return name;
            } catch (Refusal taken) {
                name = base + n;
            }
        }
    }

    /** Logs the mail: the code, and the link (the app's scheme) that opens the app's screen for it. */
    private void mail(User user, Purpose purpose, String what, String screen) {
        removeCodes(user.id, purpose);
        String code = newCode(user, purpose);
        mServer.log("MAIL to " + user.email + ": " + what + " is " + code + " (valid " + CODE_LIFETIME_MS / 60000 + " minutes), "
                + "link garsavex://account/" + screen + "?code=" + code);
    }

    private String newCode(User user, Purpose purpose) {
        String code;
        do {
            code = String.format(Locale.ROOT, "%06d", mRandom.nextInt(1000000));
        } while (mCodes.containsKey(code));
        mCodes.put(code, new Code(code, purpose, user.id, System.currentTimeMillis()));
        return code;
    }

    /** A code that exists, has not expired and (if purpose is given) is for that purpose. */
    private Code liveCode(String raw, Purpose purpose) throws Refusal {
        Code c = raw == null ? null : mCodes.get(raw.trim());
        if (c == null || (purpose != null && c.purpose != purpose)) {
            throw new Refusal(1012, "This code is not valid.");
        }
        if (System.currentTimeMillis() - c.created > CODE_LIFETIME_MS) {
            mCodes.remove(c.value);
            throw new Refusal(1012, "This code has expired. Please ask for a new one.");
        }
        return c;
    }

    private void removeCodes(int userId, Purpose purpose) {
        for (Iterator<Code> it = mCodes.values().iterator(); it.hasNext(); ) {
            Code c = it.next();
            if (c.userId == userId && c.purpose == purpose) {
                it.remove();
            }
        }
    }

    private void setPassword(User user, String password) {
        byte[] salt = new byte[12];
        mRandom.nextBytes(salt);
        user.salt = java.util.Base64.getEncoder().encodeToString(salt);
        user.passwordHash = hash(user.salt, password);
    }

    private static boolean passwordMatches(User user, String password) {
        return password != null && user.passwordHash != null && MessageDigest.isEqual(
                user.passwordHash.getBytes(StandardCharsets.UTF_8), hash(user.salt, password).getBytes(StandardCharsets.UTF_8));
    }

    private static String hash(String salt, String password) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = digest.digest((salt + ":" + password).getBytes(StandardCharsets.UTF_8));
            return java.util.Base64.getEncoder().encodeToString(bytes);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String blankToNull(String s) {
        return s == null || s.trim().isEmpty() ? null : s.trim();
    }
}
