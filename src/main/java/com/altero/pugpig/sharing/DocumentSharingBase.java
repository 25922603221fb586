package com.altero.pugpig.sharing;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.altero.pugpig.app.Application;

import java.util.ArrayList;
import java.util.List;

/**
 * What sharers have in common: the apps that take a kind of content, and filling in formats.
 */
public class DocumentSharingBase {
    /**
     * One intent for each app that handles the action for the type, aimed at that app's activity.
     */
    public List<Intent> buildPackageList(String action, String mimeType) {
        List<Intent> intents = new ArrayList<>();
        for (ResolveInfo info : Application.context().getPackageManager().queryIntentActivities(new Intent(action).setType(mimeType), 0)) {
            Intent intent = new Intent(action).setType(mimeType).setPackage(info.activityInfo.packageName);
            intents.add(intent.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name)));
        }
        return intents;
    }

    /**
     * Puts the value in place of %name%; a missing value leaves nothing, and a limit above 0 cuts
     * the value to that many characters, the last one an ellipsis.
     */
    public String stringReplaceWithSizeLimit(String format, String name, String value, int limit) {
        if (value == null) value = "";
        if (limit > 0 && value.length() > limit) value = value.substring(0, limit - 1) + "\u2026";
        return format.replace("%" + name + "%", value);
    }
}
