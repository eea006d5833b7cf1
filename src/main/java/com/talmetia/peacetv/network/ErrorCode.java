/*
 * Maps numeric status codes returned by the server to localized messages. Each constant pairs a
 * code with text fetched through App.get().getString while the enum class is first initialized, so
 * App must already provide a usable context at that point, and the messages keep the language in
 * effect at that moment. getErrorCode finds a constant by its number with a linear scan, and
 * getErrorMessage builds on it to return only the text; both return null for a number that has no
 * constant.
 */
package com.talmetia.peacetv.network;

import com.talmetia.peacetv.App;
import com.talmetia.peacetv.R;

public enum ErrorCode {
    /**
     * Code 0 is the success entry; the other constants describe failures, grouped in a block in
     * the 100s and a block in the 200s.
     */
    _0(0, App.get().getString(R.string.success)),
    _101(101, App.get().getString(R.string.internal_error)),
    _102(102, App.get().getString(R.string.missing_url)),
    _103(103, App.get().getString(R.string.empty_template)),
    _104(104, App.get().getString(R.string.template_doesnt_exist)),
    _105(105, App.get().getString(R.string.session_error)),
    _106(106, App.get().getString(R.string.general_security_error)),
    _107(107, App.get().getString(R.string.no_broadcast)),
    _108(108, App.get().getString(R.string.no_channel)),
    _109(109, App.get().getString(R.string.no_item)),
    _110(110, App.get().getString(R.string.no_portal)),
    _111(111, App.get().getString(R.string.no_epg)),
    _112(112, App.get().getString(R.string.template_has_no_output)),
    _113(113, App.get().getString(R.string.session_number_exeeded)),
    _114(114, App.get().getString(R.string.subscription_error)),
    _115(115, App.get().getString(R.string.not_enough_credit)),
    _116(116, App.get().getString(R.string.geoip_blocking_error)),
    /**
     * The numbering has gaps, for example 117, 244, 277 and 283 to 285; those numbers have no
     * constant, so lookups for them return null.
     */
    _118(118, App.get().getString(R.string.client_doesnt_have_access_to_portal)),
    _119(119, App.get().getString(R.string.client_doesnt_have_access_to_api_call)),
    _120(120, App.get().getString(R.string.digest_error)),
    _121(121, App.get().getString(R.string.invalid_clientid)),
    _122(122, App.get().getString(R.string.no_version)),
    _123(123, App.get().getString(R.string.username_error)),
    _124(124, App.get().getString(R.string.invalid_password)),
    _125(125, App.get().getString(R.string.invalid_email)),
    _126(126, App.get().getString(R.string.invalid_new_password)),
    _127(127, App.get().getString(R.string.user_id_error)),
    _128(128, App.get().getString(R.string.invalid_registration_code)),
    _129(129, App.get().getString(R.string.email_not_sent)),
    _130(130, App.get().getString(R.string.client_doesnt_have_access_to_channel)),
    _131(131, App.get().getString(R.string.password_not_changed)),
    _132(132, App.get().getString(R.string.cannot_create_user)),
    _133(133, App.get().getString(R.string.username_exists)),
    _134(134, App.get().getString(R.string.not_enough_money)),
    _135(135, App.get().getString(R.string.subscription_purchase_error)),
    _136(136, App.get().getString(R.string.api_use_limit_error)),
    _137(137, App.get().getString(R.string.user_not_activated)),
    _201(201, App.get().getString(R.string.wrong_call_type)),
    _202(202, App.get().getString(R.string.type_is_missing)),
    _203(203, App.get().getString(R.string.wrong_username_or_password)),
    _204(204, App.get().getString(R.string.portal_id_is_missing)),
    _205(205, App.get().getString(R.string.session_id_missing)),
    _206(206, App.get().getString(R.string.item_id_is_missing)),
    _207(207, App.get().getString(R.string.bitrate_is_missing)),
    _208(208, App.get().getString(R.string.protocol_id_missing)),
    _209(209, App.get().getString(R.string.channel_id_missing)),
    _210(210, App.get().getString(R.string.item_id_starttime_start_date_end_time_is_missing)),
    _211(211, App.get().getString(R.string.token_is_missing)),
    _212(212, App.get().getString(R.string.ip_address_missing)),
    _213(213, App.get().getString(R.string.token_client_is_missing)),
    _214(214, App.get().getString(R.string.permission_issue)),
    _215(215, App.get().getString(R.string.token_clinet_and_portal_id_missing)),
    _216(216, App.get().getString(R.string.token_client_and_channel_id_missing)),
    _217(217, App.get().getString(R.string.session_list_missing)),
    _218(218, App.get().getString(R.string.digest_is_missing)),
    _219(219, App.get().getString(R.string.client_is_missing)),
    _220(220, App.get().getString(R.string.version_missing)),
    _221(221, App.get().getString(R.string.username_missing)),
    _222(222, App.get().getString(R.string.password_missing)),
    _223(223, App.get().getString(R.string.first_name_missing)),
    _224(224, App.get().getString(R.string.last_name_missing)),
    _225(225, App.get().getString(R.string.gender_is_missing)),
    _226(226, App.get().getString(R.string.professional_missing)),
    _227(227, App.get().getString(R.string.address_missing)),
    _228(228, App.get().getString(R.string.town_missing)),
    _229(229, App.get().getString(R.string.country_missing)),
    _230(230, App.get().getString(R.string.county_missing)),
    _231(231, App.get().getString(R.string.postcode_missing)),
    _232(232, App.get().getString(R.string.company_missing)),
    _233(233, App.get().getString(R.string.phone_missing)),
    _234(234, App.get().getString(R.string.mobile_missing)),
    _235(235, App.get().getString(R.string.new_password_missing)),
    _236(236, App.get().getString(R.string.user_id_missing)),
    _237(237, App.get().getString(R.string.email_missing)),
    /**
     * Uses the same string resource as _211, so codes 211 and 238 produce identical messages and
     * the text alone cannot tell them apart.
     */
    _238(238, App.get().getString(R.string.token_is_missing)),
    _239(239, App.get().getString(R.string.birth_year_missing)),
    _240(240, App.get().getString(R.string.transaction_type_error)),
    _241(241, App.get().getString(R.string.payment_gateway_error)),
    _242(242, App.get().getString(R.string.invalid_voucher)),
    _243(243, App.get().getString(R.string.invalid_item_id)),
    _245(245, App.get().getString(R.string.sagepay_vendor_id_missing)),
    _246(246, App.get().getString(R.string.sagepay_vendor_name_invalid)),
    _247(247, App.get().getString(R.string.currency_missing)),
    _248(248, App.get().getString(R.string.currency_invalid)),
    _249(249, App.get().getString(R.string.cardholder_missing)),
    _250(250, App.get().getString(R.string.cardholder_invalid)),
    _251(251, App.get().getString(R.string.cardname_missing)),
    _252(252, App.get().getString(R.string.cardname_invalid)),
    _253(253, App.get().getString(R.string.expiry_month_missing)),
    _254(254, App.get().getString(R.string.expiry_month_invalid)),
    _255(255, App.get().getString(R.string.expiry_year_missing)),
    _256(256, App.get().getString(R.string.expiry_year_invalid)),
    _257(257, App.get().getString(R.string.cv2_missing)),
    _258(258, App.get().getString(R.string.cv2_invalid)),
    _259(259, App.get().getString(R.string.card_type_missing)),
    _260(260, App.get().getString(R.string.card_type_invalid)),
    _261(261, App.get().getString(R.string.sagepay_error)),
    _262(262, App.get().getString(R.string.billing_username_missing)),
    _263(263, App.get().getString(R.string.billing_address_missing)),
    _264(264, App.get().getString(R.string.billing_city_missing)),
    _265(265, App.get().getString(R.string.billing_postcode_missing)),
    _266(266, App.get().getString(R.string.billing_country_missing)),
    _267(267, App.get().getString(R.string.billing_state_missing)),
    _268(268, App.get().getString(R.string.card_id_missing)),
    _269(269, App.get().getString(R.string.card_id_invalid)),
    _270(270, App.get().getString(R.string.transaction_id_missing)),
    _271(271, App.get().getString(R.string.amount_missing)),
    _272(272, App.get().getString(R.string.amont_invalid)),
    _273(273, App.get().getString(R.string.description_missing)),
    _274(274, App.get().getString(R.string.description_invalid)),
    _275(275, App.get().getString(R.string.billing_first_name_missing)),
    _276(276, App.get().getString(R.string.billing_country_invalid)),
    _278(278, App.get().getString(R.string.sagepay_required_3d_auth)),
    _279(279, App.get().getString(R.string.transaction_id_invalid)),
    _280(280, App.get().getString(R.string.user_subscribed)),
    _281(281, App.get().getString(R.string.invalid_min_date)),
    _282(282, App.get().getString(R.string.invalid_max_date)),
    _286(286, App.get().getString(R.string.channelid_startdate_starttime_duration_missing)),
    _287(287, App.get().getString(R.string.portalid_stardate_starttime_duration_missing)),
    /**
     * The list ends with a comma before the semicolon, which Java accepts, so a new code can be
     * appended without touching the terminator.
     */
    _288(288, App.get().getString(R.string.rate_missing)),;

    /**
     * The number the server sends; getErrorCode matches incoming codes against this field.
     */
    public int errorCode;
    /**
     * Resolved once during class initialization, not on each access.
     */
    public String errorMessage;

    /**
     * Enum constructors are implicitly private; each constant passes its code and its already
     * resolved message.
     */
    private ErrorCode(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    /**
     * Scans values() in declaration order and returns the first constant whose code matches, e.g.
     * 203 returns _203 and 117 returns null. values() returns a fresh array on each call, so every
     * lookup copies and walks the whole list; the codes are distinct, so the first match is the
     * only match.
     */
    public static ErrorCode getErrorCode(int errorCode) {
        for (ErrorCode ec : ErrorCode.values()) {
            if (ec.errorCode == errorCode) {
                return ec;
            }
        }

        // Null signals an unknown code, so callers must check before dereferencing the result.
        return null;
    }

    /**
     * Delegates to getErrorCode and unwraps the message, e.g. 124 gives the invalid_password
     * string while 999 gives null.
     */
    public static String getErrorMessage(int errorCode) {
        ErrorCode ec = ErrorCode.getErrorCode(errorCode);
        // Only a found constant is dereferenced, so an unknown code returns null instead of
        // throwing NullPointerException.
        if (ec != null) {
            return ec.errorMessage;
        }

        return null;
    }
}
