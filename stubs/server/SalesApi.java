/*
 * Part of the API server's stand-in (see ApiServer): mobile sales, uses left, coupons, vouchers, upsell intent and restore purchases; nothing that a payment gives.
 *
 * State is kept in memory for the server's life. A sale is recorded only for a preview or a free
 * guide (mobile_purchase_type_id PREVIEW or BASIC_FREE, nothing billed, no coupon or voucher):
 * a sale that claims a payment is refused with INVALID_PRODUCT_PARAMETERS, as no payment can be
 * checked here. The mobile sale and restore lists never name a recorded sale, because the app
 * turns every guide listed there into a purchased guide. Coupons and vouchers are recorded and
 * answered with their ids and codes, but no coupon code is ever valid here, so none makes a guide
 * or package free.
 */
package server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

final class SalesApi {

    /** MobilePurchaseType ids the app sends (models/MobilePurchaseType). */
    private static final int PREVIEW = 1;
    private static final int BASIC_FREE = 3;
    /** How many times a device may take the preview of a guide. */
    private static final int PREVIEW_USES = 3;
    /** SetUpsellIntentRequest.UpsellIntentType ids: NONE .. DECOY_PACKAGE_UPSELL. */
    private static final int UPSELL_TYPE_MAX = 4;
    private static final String[] ACQUISITION_TYPES = {"purchase", "entered_code", "server_coupon"};
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    private static final String CODE_LETTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    private static final class Sale {
        long id;
        String requestId;
        int guideId;
        int type;
        String device;
        long userId;
        long created;
    }

    private static final class Coupon {
        long id;
        String code;
        int locationId;
        String acquisitionType;
        String device;
        final List<String> devices = new ArrayList<>();
    }

    private static final class Voucher {
        long id;
        String code;
        String email;
        String device;
    }

    private final ApiServer mServer;
    private final SecureRandom mRandom = new SecureRandom();
    private final List<Sale> mSales = new ArrayList<>();
    private final Map<String, Sale> mSalesByRequest = new HashMap<>();
    private final Map<String, Coupon> mCoupons = new HashMap<>();
    private final List<Voucher> mVouchers = new ArrayList<>();
    private final List<String> mUpsellIntents = new ArrayList<>();
    private long mNextSaleId = 1;
    private long mNextCouponId = 1;
    private long mNextVoucherId = 1;
    /** The page that the next startup notification carries, queued by POST /admin/startup_notification. */
    private String mNoticePage;
    /** Or its message, button text and button URL, queued the same way. */
    private String[] mNoticeMessage;

    private SalesApi(ApiServer server) {
        mServer = server;
    }

    static void register(ApiServer server) {
        SalesApi api = new SalesApi(server);
        server.route("/api/tripcloud/mobile_sales/add", api::addSale);
        server.route("/api/tripcloud/mobile_sales/list", api::listSales);
        server.route("/api/tripcloud/mobile_sales/link", api::linkSale);
        server.route("/api/tripcloud/restore_purchases", api::restore);
        server.route("/api/coupons/uses_left", api::usesLeft);
        server.route("/api/coupons", api::coupon);
        server.route("/api/coupons/create", api::createCoupon);
        server.route("/api/coupons/add_device", api::addDeviceToCoupon);
        server.route("/api/vouchers/create", api::createVoucher);
        server.route("/api/vouchers/send", api::sendVoucher);
        server.route("/api/vouchers/preview", api::voucherPreview);
        server.route("/api/upsell_intent", api::upsellIntent);
        server.route("/admin/startup_notification", api::queueNotice);
    }

    /** AddMobileSaleRequest: records a preview or free guide sale; a claimed payment is refused. */
    private synchronized Reply addSale(Call call) {
        String requestId = call.param("request_id");
        if (requestId == null || requestId.isEmpty()) {
            return Xml.error(1014, "The sale has no request id.");
        }
        Sale known = mSalesByRequest.get(requestId);
        if (known != null) {
            // A retried pending sale sends its request id again: the same sale answers.
            return saleReply(known);
        }
        int type = call.intParam("mobile_purchase_type_id", 0);
        int guideId = call.intParam("location_id", 0);
        boolean claimsPayment = call.intParam("is_billable", 0) != 0 || call.intParam("is_upgrade", 0) != 0
                || !call.param("purchase_token", "").isEmpty() || !call.param("transaction_id", "").isEmpty()
                || parseFloat(call.param("price_point")) != 0f || !call.param("currency_id", "").isEmpty();
        boolean claimsCoupon = call.intParam("coupon_id", 0) != 0 || call.intParam("discount_coupon_id", 0) != 0
                || !"0".equals(call.param("voucher_id", "0"));
        if (claimsPayment || claimsCoupon || (type != PREVIEW && type != BASIC_FREE)) {
            mServer.log("sale refused: type " + type + ", guide " + guideId + ", request " + requestId
                    + (claimsPayment ? ", claims a payment" : "") + (claimsCoupon ? ", claims a coupon or voucher" : "")
                    + " (no payment can be checked here)");
            return Xml.error(1014, "This purchase cannot be checked here; only previews and free guides are recorded.");
        }
        if (guideId <= 0) {
            return Xml.error(1014, "The sale names no guide.");
        }
        Integer user = mServer.sessions.userId(call);
        Sale sale = new Sale();
        sale.id = mNextSaleId++;
        sale.requestId = requestId;
        sale.guideId = guideId;
        sale.type = type;
        sale.device = device(call);
        sale.userId = user != null ? user : 0;
        sale.created = System.currentTimeMillis() / 1000;
        mSales.add(sale);
        mSalesByRequest.put(requestId, sale);
        mServer.log("sale " + sale.id + " recorded: " + (type == PREVIEW ? "preview" : "free guide") + " of guide " + guideId
                + ", product " + call.param("product_id", "-") + ", device " + sale.device + ", user " + sale.userId);
        return saleReply(sale);
    }

    private static Reply saleReply(Sale sale) {
        return Xml.ok("mobile_sale_id", sale.id, "linked_user_id", sale.userId > 0 ? sale.userId : null).reply();
    }

    /**
     * GetMobileSalesRequest: the purchases of this device or user. Only previews and free guides
     * are recorded here, and the app takes every guide in this list for a purchased one, so the
     * lists stay empty; the recorded sales are counted in the log.
     */
    private synchronized Reply listSales(Call call) {
        List<Sale> recorded = salesOf(call);
        long since = parseLong(call.param("modified_since"));
        String ids = call.param("mobile_sale_ids", "");
        mServer.log("mobile sales asked" + (ids.isEmpty() ? "" : " for ids " + ids) + (since > 0 ? " since " + since : "")
                + ": " + recorded.size() + " preview or free sale(s) recorded for this device/user, none is a purchase");
        return Xml.ok("timestamp", System.currentTimeMillis() / 1000).empty("guides").empty("packages").reply();
    }

    /** LinkMobileSaleRequest: links a recorded sale to the signed-in user. */
    private synchronized Reply linkSale(Call call) {
        Integer user = mServer.sessions.userId(call);
        if (user == null) {
            return Xml.sessionExpired();
        }
        long saleId = parseLong(call.param("mobile_sale_id"));
        int guideId = call.intParam("guide_id", 0);
        Sale sale = null;
        for (Sale s : mSales) {
            if (s.id == saleId) {
                sale = s;
            }
        }
        if (sale == null || sale.guideId != guideId || (sale.userId != 0 && sale.userId != user)) {
            return Xml.error(1016, "There is no such sale for this guide.");
        }
        sale.userId = user;
        mServer.log("sale " + sale.id + " (guide " + guideId + ") linked to user " + user);
        return saleReply(sale);
    }

    /**
     * RestorePurchasesRequest: what was recorded for the signed-in user that a payment gave, which
     * is nothing here. Store purchases the app names can't be checked and are not restored.
     */
    private synchronized Reply restore(Call call) {
        Integer user = mServer.sessions.userId(call);
        int recorded = 0;
        for (Sale s : mSales) {
            if (user != null && s.userId == user) {
                recorded++;
            }
        }
        String claimed = call.param("product_id", "");
        mServer.log("restore purchases for " + (user != null ? "user " + user : "a signed-out device") + ": " + recorded
                + " preview or free sale(s) recorded, " + (claimed.isEmpty() ? 0 : claimed.split(";").length)
                + " store purchase(s) named (not checked here); nothing paid to restore");
        return Xml.ok().empty("guides").empty("packages").reply();
    }

    /** UsesLeftRequest: the preview uses left on this device, for the guide in query or each preview taken. */
    private synchronized Reply usesLeft(Call call) {
        String query = call.param("query", "");
        List<Integer> guides = new ArrayList<>();
        if (!query.isEmpty()) {
            int guideId = call.intParam("query", 0);
            if (guideId <= 0) {
                return Xml.error(1014, "The query names no guide.");
            }
            guides.add(guideId);
        } else {
            for (Sale s : mSales) {
                if (s.type == PREVIEW && s.device.equals(device(call)) && !guides.contains(s.guideId)) {
                    guides.add(s.guideId);
                }
            }
        }
        Xml xml = Xml.ok();
        for (int guideId : guides) {
            int used = 0;
            for (Sale s : mSales) {
                if (s.type == PREVIEW && s.guideId == guideId && s.device.equals(device(call))) {
                    used++;
                }
            }
            xml.text("list", Math.max(0, PREVIEW_USES - used), "guide_id", guideId);
        }
        return xml.reply();
    }

    /**
     * CouponRequest: /api/coupons/{has_valid|redeem|notification|first_startup_notification}[/{guide id}].
     * No coupon is valid here; a startup notification carries the page queued for it, if any.
     */
    private synchronized Reply coupon(Call call) {
        String[] parts = call.objectId == null ? new String[] {""} : call.objectId.split("/");
        String kind = parts[0];
        String guide = parts.length > 1 ? parts[1] : "-";
        String code = call.param("code");
        switch (kind) {
            case "notification":
            case "first_startup_notification":
                String page = mNoticePage;
                String[] notice = mNoticeMessage;
                mNoticePage = null;
                mNoticeMessage = null;
                if (notice != null) {
                    mServer.log("startup notification sent (" + kind + "): " + notice[0] + " [" + notice[1] + ": " + notice[2] + "]");
                    return Xml.ok("user_message", notice[0], "button_text", notice[1], "button_url", notice[2]).reply();
                }
                if (page != null) {
                    mServer.log("startup notification sent (" + kind + "): page " + page);
                }
                return Xml.ok("notification_page", page).reply();
            case "has_valid":
            case "redeem":
                if (code == null && "has_valid".equals(kind)) {
                    return Xml.error(1014, "There is no coupon for this device.");
                }
                if (code == null || code.trim().isEmpty()) {
                    return Xml.error(1014, "Please enter a coupon code.");
                }
                mServer.log("coupon code " + code.trim() + " typed (" + kind + ", guide " + guide + ", product "
                        + call.param("product_id", "-") + "): not valid" + (known(code) ? " (handed out here, grants nothing)" : ""));
                return Xml.error(1014, "This coupon code is not valid.");
            default:
                return Reply.status(404, "no such coupon request");
        }
    }

    /**
     * POST /admin/startup_notification {page} or {message, button_text, button_url}: for a person
     * testing, the next startup notification carries this page, or this message and its button.
     */
    private synchronized Reply queueNotice(Call call) {
        String page = call.param("page");
        String message = call.param("message");
        if (!"POST".equals(call.method) || (page == null || page.trim().isEmpty()) && (message == null || message.trim().isEmpty())) {
            return Reply.status(400, "POST a page or a message");
        }
        if (message != null && !message.trim().isEmpty()) {
            mNoticeMessage = new String[] {message.trim(), call.param("button_text"), call.param("button_url")};
            mServer.log("startup notification queued: " + mNoticeMessage[0] + " [" + mNoticeMessage[1] + ": " + mNoticeMessage[2] + "]");
        } else {
            mNoticePage = page.trim();
            mServer.log("startup notification queued: page " + mNoticePage);
        }
        return Reply.text("startup notification queued\n", "text/plain; charset=utf-8");
    }

    /** CreateCouponRequest: a code to share after a purchase; recorded, but never valid when typed. */
    private synchronized Reply createCoupon(Call call) {
        int locationId = call.intParam("location_id", 0);
        String type = call.param("acquisition_type", "");
        if (locationId <= 0 || !java.util.Arrays.asList(ACQUISITION_TYPES).contains(type)) {
            return Xml.error(1014, "The coupon needs a guide and an acquisition type.");
        }
        Coupon coupon = new Coupon();
        coupon.id = mNextCouponId++;
        coupon.code = newCode("C");
        coupon.locationId = locationId;
        coupon.acquisitionType = type;
        coupon.device = device(call);
        mCoupons.put(coupon.code, coupon);
        mServer.log("coupon " + coupon.id + " created: code " + coupon.code + " for guide " + locationId + " (" + type
                + "), device " + coupon.device + "; it unlocks nothing");
        return Xml.ok("coupon", coupon.code,
                "dialog_title_text", "Share your guide",
                "info_text", "Code " + coupon.code + " for guide " + locationId + " was recorded by the test server; it unlocks nothing.",
                "app_link", "https://play.google.com/store/apps/details?id=" + call.param("app_identifier", "com.garsavex")).reply();
    }

    /** AddDeviceToCouponRequest: adds this device to a coupon handed out here; the answer grants nothing. */
    private synchronized Reply addDeviceToCoupon(Call call) {
        String code = call.param("query", "").trim();
        if (code.isEmpty()) {
            return Xml.error(1014, "Please enter a coupon code.");
        }
        Coupon coupon = mCoupons.get(code.toUpperCase());
        if (coupon == null) {
            return Xml.error(1014, "This coupon code is not valid.");
        }
        if (!coupon.devices.contains(device(call))) {
            coupon.devices.add(device(call));
        }
        mServer.log("coupon " + coupon.id + " (" + coupon.code + "): device " + device(call) + " added, product "
                + call.param("product_id", "-") + "; grants nothing");
        return Xml.ok("coupon_id", coupon.id).reply();
    }

    /** CreateVoucherRequest: a gift voucher for the gifter's address, or a preview image of one. */
    private synchronized Reply createVoucher(Call call) {
        String email = call.param("from_email", "").trim();
        boolean preview = call.intParam("preview", 0) == 1;
        if (preview) {
            String link = "http://" + call.header("Host") + "/api/vouchers/preview/" + newCode("P");
            mServer.log("voucher preview: " + link);
            return Xml.ok("preview_link", link).reply();
        }
        if (!EMAIL.matcher(email).matches()) {
            return Xml.error(1010, "Please enter a valid e-mail address.");
        }
        Voucher voucher = new Voucher();
        voucher.id = mNextVoucherId++;
        voucher.code = newCode("V");
        voucher.email = email;
        voucher.device = device(call);
        mVouchers.add(voucher);
        mServer.log("voucher " + voucher.id + " created: code " + voucher.code + " for " + email + ", device "
                + voucher.device + "; unpaid, it unlocks nothing");
        return Xml.ok("voucher_id", voucher.id).reply();
    }

    /** SendVoucherRequest: mails the vouchers made for an address again (to the server output). */
    private synchronized Reply sendVoucher(Call call) {
        String email = call.param("from_email", "").trim();
        if (!EMAIL.matcher(email).matches()) {
            return Xml.error(1010, "Please enter a valid e-mail address.");
        }
        StringBuilder codes = new StringBuilder();
        for (Voucher v : mVouchers) {
            if (v.email.equalsIgnoreCase(email)) {
                codes.append(codes.length() == 0 ? "" : ", ").append(v.code);
            }
        }
        if (codes.length() == 0) {
            return Xml.error(1010, "No gift voucher was made with " + email + ".");
        }
        mServer.log("mail to " + email + ": your gift voucher codes " + codes + " (unpaid, they unlock nothing)");
        return Xml.ok().reply();
    }

    /** The picture a voucher preview link shows: a plain card, drawn here. */
    private Reply voucherPreview(Call call) throws Exception {
        BufferedImage image = new BufferedImage(600, 360, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0x2e7d6b));
        g.fillRect(0, 0, 600, 360);
        g.setColor(Color.WHITE);
        g.fillRoundRect(40, 40, 520, 280, 30, 30);
        g.setColor(new Color(0xe0a030));
        g.fillRect(40, 160, 520, 40);
        g.fillRect(280, 40, 40, 280);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return Reply.bytes(out.toByteArray(), "image/png");
    }

    /** SetUpsellIntentRequest: records which upsell the user went for. */
    private synchronized Reply upsellIntent(Call call) {
        int guideId = call.intParam("upsell_intent_location_id", -1);
        int type = call.intParam("upsell_intent_type", -1);
        if (guideId < 0 || type < 0 || type > UPSELL_TYPE_MAX) {
            return Xml.error(1014, "The upsell intent needs a guide id and a known type.");
        }
        String provider = call.param("upsell_intent_provider");
        String intent = "guide " + guideId + ", type " + type + (provider != null ? ", provider " + provider : "")
                + ", device " + device(call) + ", user " + mServer.sessions.userId(call);
        mUpsellIntents.add(intent);
        mServer.log("upsell intent " + mUpsellIntents.size() + ": " + intent);
        return Xml.ok().reply();
    }

    /** The sales of this device, or of the signed-in user. */
    private List<Sale> salesOf(Call call) {
        Integer user = mServer.sessions.userId(call);
        String device = device(call);
        List<Sale> list = new ArrayList<>();
        for (Sale s : mSales) {
            if (s.device.equals(device) || (user != null && s.userId == user)) {
                list.add(s);
            }
        }
        return list;
    }

    private boolean known(String code) {
        String c = code.trim().toUpperCase();
        if (mCoupons.containsKey(c)) {
            return true;
        }
        for (Voucher v : mVouchers) {
            if (v.code.equals(c)) {
                return true;
            }
        }
        return false;
    }

    private static String device(Call call) {
        return call.param("ua_hash", call.param("install_id", "unknown"));
    }

    private String newCode(String prefix) {
        StringBuilder b = new StringBuilder(prefix);
        for (int i = 0; i < 8; i++) {
            b.append(CODE_LETTERS.charAt(mRandom.nextInt(CODE_LETTERS.length())));
        }
        return b.toString();
    }

    private static float parseFloat(String value) {
        try {
            return value == null ? 0f : Float.parseFloat(value.trim());
        } catch (NumberFormatException e) {
            return 1f; // something that is not a price of nothing
        }
    }

    private static long parseLong(String value) {
        try {
            return value == null ? -1 : Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
