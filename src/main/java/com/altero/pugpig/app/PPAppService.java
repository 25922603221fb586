/*
 * A started service that takes a document uuid from the intent's link and waits until
 * DocumentManager has loaded its feed. It then starts an authorised download unless the document
 * is already on disk, and stops itself for that start.
 */
package com.altero.pugpig.app;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.analytics.KGAnalyticsHelper;
import com.altero.pugpig.util.PPDeepLinkUtils;
import com.altero.pugpig.util.PPLog;

/**
 * Downloads the document a deep link names, as an automatic download, once the feed holds it.
 */
public class PPAppService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // A null intent or a link without a uuid stops the service at once.
        final String uuid = intent != null ? PPDeepLinkUtils.documentUuid(intent.getData()) : null;
        if (uuid == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        DocumentManager.sharedManager().whenLoaded(new Runnable() {
            @Override
            public void run() {
                Document document = DocumentManager.sharedManager().documentWithUuid(uuid);
                if (document == null) {
                    PPLog.Log("PPAppService: no document %s in the feed", uuid);
                } else {
                    // Brings the state up to date from disk first, so a document whose page list
                    // is already stored is not fetched again.
                    document.checkCacheStatus();
                    if (document.state() != Document.StateDownloaded) {
                        KGAnalyticsHelper.sharedInstance().markAutomaticDocumentDownload(document);
                        document.authoriseAndDownload();
                    }
                }
                // stopSelf with this startId stops only if no later start has arrived, so pending
                // requests keep the service alive.
                stopSelf(startId);
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
