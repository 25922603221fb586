package c.a.a;

import com.adobe.mobile.MobilePrivacyStatus;

/**
 * Stand-in for Adobe Mobile's privacy statuses under their obfuscated name; they are the real
 * com.adobe.mobile.MobilePrivacyStatus values.
 */
public final class r0 {
    public static final MobilePrivacyStatus MOBILE_PRIVACY_STATUS_OPT_IN = MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_IN;
    public static final MobilePrivacyStatus MOBILE_PRIVACY_STATUS_OPT_OUT = MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_OUT;
}
