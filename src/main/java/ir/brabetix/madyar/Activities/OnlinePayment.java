/*
 * Sends the user off to pay an invoice. When a user is loaded, it builds a tokenized payment URL
 * from the user ID and the InvoiceID intent extra, then hands that URL to whichever app handles
 * ACTION_VIEW. When no user is loaded, it opens StartActivity instead. The static fields hold the
 * invoice ID and a web view that the back-key handler steps through.
 */
package ir.brabetix.madyar.Activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.WebView;

import ir.brabetix.madyar.Base.BaseActivity;
import ir.brabetix.madyar.R;
import ir.brabetix.madyar.WebServices.Base.APIHelper;

public class OnlinePayment extends BaseActivity {

    public static WebView payment_webView;
    public static String InvoiceID;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // StartAgain runs twice on this path, once for the check and once for the log, so its own
        // log line is written twice.
        if (StartAgain()){

            Log.e("CustomError",""+StartAgain());

            startActivity(new Intent(OnlinePayment.this, StartActivity.class));

            finish();

        }else{
            setContentView(R.layout.activity_web_view);

            InvoiceID=getIntent().getStringExtra("InvoiceID");
            String url= APIHelper.appendTokenAsParam(APIHelper.getBaseUrl()+"invoiceAPI/payInvoice?UserID="+StartActivity.USER.getUserID()+"&InvoiceID="+InvoiceID);

            Intent intent= new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            startActivity(intent);

        }



    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first moves through the web view's history and closes the screen only when there is
        // nothing left to go back to; returning true stops the default back handling.
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)){
            if(payment_webView.canGoBack()){
                payment_webView.goBack();

            }else{
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public final boolean StartAgain(){
        try {
            // If USER is null, this call throws before the null check below is reached, so the
            // catch branch returns true; any other exception here also means a restart.
            Log.e("CustomError","UserID" + StartActivity.USER.getUserID());

            if (StartActivity.USER== null){
                return true;
            }else {
                return false;
            }

        }catch (Exception e){
            Log.e("CustomError","UserID : 0");
            return true;
        }

    }
}
