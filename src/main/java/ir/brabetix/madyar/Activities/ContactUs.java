/*
 * Lets a signed-in user send a free-text problem report through the sendProblem API. After the
 * StartAgain guard, the screen shows help text and a direct-message button; pressing that button
 * swaps the help text for the message box and send button. Sending needs non-blank text and shows
 * a progress dialog. On success the app returns to MainActivity; on failure the dialog is hidden
 * and the send button is enabled so the user can try again.
 */
package ir.brabetix.madyar.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import ir.brabetix.madyar.Base.BaseActivity;
import ir.brabetix.madyar.R;
import ir.brabetix.madyar.WebServices.Base.APICallback;
import ir.brabetix.madyar.WebServices.Base.APIHelper;

import okhttp3.ResponseBody;

import retrofit2.Call;

public class ContactUs extends BaseActivity {

    public TextView txthelp1;
    public TextView txthelp2;
    public EditText problemMessage;
    public Button sendMsg_btn;
    public Button directMsg_btn;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (StartAgain()) {
            Log.e("CustomError", ""+StartAgain());
            startActivity(new Intent(ContactUs.this,StartActivity.class));
            finish();
        }else {
            setContentView(R.layout.activity_contactus);

            txthelp1 = findViewById(R.id.txtviewHelp);
            txthelp2 = findViewById(R.id.txtviewHelp2);
            problemMessage = findViewById(R.id.problemMessage);
            sendMsg_btn = findViewById(R.id.sendMsg_btn_id);
            directMsg_btn = findViewById(R.id.directMsg_btn);
            // INVISIBLE keeps the hidden views' space in the layout; they appear only after the
            // direct-message button is pressed.
            sendMsg_btn.setVisibility(View.INVISIBLE);
            problemMessage.setVisibility(View.INVISIBLE);

            directMsg_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    directMsg_btn.setVisibility(View.INVISIBLE);
                    txthelp1.setVisibility(View.INVISIBLE);
                    txthelp2.setVisibility(View.INVISIBLE);
                    sendMsg_btn.setVisibility(View.VISIBLE);
                    problemMessage.setVisibility(View.VISIBLE);
                }
            });

            sendMsg_btn.setOnClickListener(view -> {
                // The blank check uses the trimmed text, but sendRequest sends the text as typed:
                // "   " is rejected, while " hi " goes out with its spaces.
                if (!problemMessage.getText().toString().trim().isEmpty()){
                    hideKeyboard();
                    showDialog(getString(R.string.contactUs_sendingYourMessage));
                    sendRequest();
                }else{
                    // Clears any progress dialog so only the field error remains visible.
                    hideDialog();
                    problemMessage.setError(getString(R.string.reqiredField));
                }
            });
        }
    }

    public final void sendRequest() {
        // The message is read from the field when the request is built, and the user ID is passed
        // without converting it to a string.
        APIHelper.getMadyarApi().sendProblem(StartActivity.USER.getUserID(), problemMessage.getText().toString()).enqueue(new APICallback<ResponseBody, ContactUs>(ContactUs.this) {
            @Override
            public void onSuccessfulResponse(ResponseBody body) {
                // Hides the dialog, shows a literal confirmation toast, opens MainActivity and
                // finishes this screen so back does not return to it.
                ContactUs.this.hideDialog();
                Toast.makeText(getApplicationContext(),"پیام شما ارسال شد.",Toast.LENGTH_SHORT).show();
                startActivity(new Intent(ContactUs.this,MainActivity.class));
                finish();
            }

            @Override
            public void onFailure(Call call, Throwable t) {
                // super runs first to keep APICallback's own failure handling, then the dialog is
                // cleared.
                super.onFailure(call, t);
                ContactUs.this.hideDialog();
                sendMsg_btn.setEnabled(true);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back simply closes the screen without calling super.
        finish();
    }

    /**
     * A null USER makes the log call throw, and the catch returns true.
     */
    public final boolean StartAgain(){
        try {
            Log.e("CustomError", "UserID"+StartActivity.USER.getUserID());
            if(StartActivity.USER == null){
                return true;
            }else
                return false;
        }catch (Exception e){
            Log.e("CustomError", "UserID : 0");
            return true;
        }
    }
}
