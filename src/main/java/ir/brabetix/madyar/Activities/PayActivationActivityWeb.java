/*
 * Opens the account activation page. It reads the cell number, activation code and user ID from
 * intent extras, builds a tokenized activation URL from them and launches it with ACTION_VIEW.
 * When StartAgain reports no loaded user, it opens StartActivity instead.
 */
package ir.brabetix.madyar.Activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import ir.brabetix.madyar.Base.BaseActivity;
import ir.brabetix.madyar.R;
import ir.brabetix.madyar.WebServices.Base.APIHelper;

public class PayActivationActivityWeb extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (StartAgain()){

            Log.e("CustomError",""+StartAgain());

            startActivity(new Intent(this, StartActivity.class));

            finish();

        }else{
            setContentView(R.layout.activity_web_view);

            String CellNumber, Pass, UserID;
            CellNumber = getIntent().getStringExtra("Extra_Cell");
            Pass = getIntent().getStringExtra("Extra_Pass");
            // The user ID in the URL comes from this extra, not from StartActivity.USER, although
            // USER must still be present to get past StartAgain.
            UserID = getIntent().getStringExtra("Extra_UserID");

            String url=APIHelper.appendTokenAsParam(APIHelper.getBaseUrl()+"home/activateuser?UserID="+UserID+"&CellPhone="+CellNumber+"&ActivationCode="+Pass);
            Intent intent= new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            startActivity(intent);

        }





    }
    /**
     * Back only closes this screen.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    public final boolean StartAgain(){
        try {
            // A null USER makes this log call throw, and the catch turns that into true, the same
            // as the explicit null branch.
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
