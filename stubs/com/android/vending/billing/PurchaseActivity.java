package com.android.vending.billing;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for the store's purchase screen: it answers at once with what InAppBillingService
 * decides and closes.
 */
public class PurchaseActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setResult(RESULT_OK, InAppBillingService.buy(getIntent().getStringExtra("sku"), getIntent().getStringExtra("type"), getIntent().getStringExtra("payload")));
        } catch (Exception e) {
            setResult(RESULT_OK, new android.content.Intent().putExtra("RESPONSE_CODE", InAppBillingService.RESULT_ERROR));
        }
        finish();
    }
}
