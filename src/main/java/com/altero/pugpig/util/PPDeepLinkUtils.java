package com.altero.pugpig.util;

import android.net.Uri;
import android.text.TextUtils;

/**
 * Deep links name a document as pugpig://document/&lt;uuid&gt;. Any link with a scheme opens the
 * program when its notification is tapped; only a document link is acted on when it arrives.
 */
public class PPDeepLinkUtils {
    public static Uri deepLinkClickedUri(String deepLink) {
        if (TextUtils.isEmpty(deepLink)) return null;
        Uri uri = Uri.parse(deepLink.trim());
        return uri.getScheme() != null ? uri : null;
    }

    public static Uri deepLinkReceivedUri(String deepLink) {
        Uri uri = deepLinkClickedUri(deepLink);
        return documentUuid(uri) != null ? uri : null;
    }

    public static String documentUuid(Uri uri) {
        if (uri == null || !"pugpig".equals(uri.getScheme()) || !"document".equals(uri.getHost())) return null;
        String uuid = uri.getLastPathSegment();
        return TextUtils.isEmpty(uuid) ? null : uuid;
    }
}
