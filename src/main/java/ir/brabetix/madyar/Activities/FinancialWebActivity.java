/*
 * Web view screen for the user's invoices: it sets the title, saves the current invoice counter in
 * the notification preferences under Financial, supplies the invoice path with the user ID, and
 * closes itself after the base back handling.
 */
package ir.brabetix.madyar.Activities;

import android.content.SharedPreferences;
import android.os.Bundle;

import ir.brabetix.madyar.Activities.WebView.WebViewBaseActivity;
import ir.brabetix.madyar.R;

public class FinancialWebActivity extends WebViewBaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setWebViewTitle(R.string.financial);
        SharedPreferences pref = getApplicationContext().getSharedPreferences("notification", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("Financial", StartActivity.USER.getInvoiceCounter());
        editor.apply();
    }

    @Override
    public String getUrl() {
        return "InvoiceWebView/index?UserID=" + StartActivity.USER.getUserID();
    }

    @Override
    public void onWebViewGoBack() {
        super.onWebViewGoBack();
        finish();
    }

}
