/*
 * Application subclass whose onCreate runs the parent setup first and then gives comScore the
 * application context.
 */
package com.altero.pugpig.comscore;

import com.comscore.analytics.comScore;
import com.altero.pugpig.products.PugpigProductsApp;

public class KGComScoreApplication extends PugpigProductsApp {

	@Override
    public void onCreate() {

        super.onCreate();

        // Set comScore context
        comScore.setAppContext(getApplicationContext());

    }
}
