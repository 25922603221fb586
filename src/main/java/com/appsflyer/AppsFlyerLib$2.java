/*
 * Holds an AppsFlyerLib, an attribution map and a weak context reference given at construction. On
 * success, ˊ merges the deep-link values into the map, saves it and passes it to
 * AppsFlyerLib.access$4000. On failure, ॱ saves the map and calls onAttributionFailure, but only
 * when AppsFlyerLib.ˋॱ is non-null.
 */
package com.appsflyer;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.Map;

import org.json.JSONObject;

final class AppsFlyerLib$2 implements p.b {
	
	private AppsFlyerLib ˏ;
	private Map ॱ;
	private WeakReference ˊ;


	AppsFlyerLib$2(AppsFlyerLib appsFlyerLib, Map attributionData, WeakReference contextRef) {
        this.ˏ = appsFlyerLib;
        this.ॱ = attributionData;
        this.ˊ = contextRef;
    }
	
    @Override
    public final void ˊ( Map<String, String> deeplinkData) {
        // Update the attribution data
        for (String key: deeplinkData.keySet()) {
            // The map is changed in place and incoming keys overwrite existing ones. For example,
            // {a:1} merged with {a:2, b:3} gives {a:2, b:3}.
            ॱ.put(key, deeplinkData.get(key));
        }

        // Save the updated attribution data and pass it on
        ˎ(ॱ);
        AppsFlyerLib.access$4000(ॱ);
    }

    
    @Override
    public final void ॱ(String error) {
        // When this is null, the map is not saved either.
        if (AppsFlyerLib.ˋॱ != null) {
            // Save the attribution data and report the failure
            ˎ(ॱ);
            AppsFlyerLib.ˋॱ.onAttributionFailure(error);
        }
    }


    private void ˎ(Map<String, String> attributionData) {
        // The weak reference does not keep the context alive; once it has been collected, saving
        // is silently skipped.
        if (ˊ.get() != null) {
            // The map is serialised as one JSON object string, such as {"a":"2"}, and saved under
            // "deeplinkAttribution".
            String attribution = new JSONObject(attributionData).toString();
            AppsFlyerLib.access$3600((Context) this.ˊ.get(), "deeplinkAttribution", attribution);
        }
    }
}
