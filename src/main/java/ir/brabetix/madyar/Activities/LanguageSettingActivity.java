/*
 * Lets the user pick Persian, English or Arabic with radio buttons and applies the choice only
 * when save is pressed. The current language code preselects a button, the group listener keeps
 * the pending code in the language field, and save passes that field to setLanguage from
 * BaseActivity and finishes.
 */
package ir.brabetix.madyar.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import ir.brabetix.madyar.Base.BaseActivity;
import ir.brabetix.madyar.R;

public class LanguageSettingActivity extends BaseActivity {

    /**
     * Pending language code; it starts as the current one, so saving without a change reapplies
     * the current language.
     */
    public String language;
    public RadioButton radioEnglish, radioFarsi,radioArabic;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (StartAgain()) {
            Log.e("CustomError", "" + StartAgain());
            Intent intent = new Intent(this, StartActivity.class);
            startActivity(intent);
            finish();
        }else{
            setContentView(R.layout.activity_language);

            RadioGroup radioG_language = findViewById(R.id.radioGLanguage_id);
            radioEnglish = findViewById(R.id.radioEnglish_id);
            radioFarsi = findViewById(R.id.radioFarsi_id);
            radioArabic = findViewById(R.id.radioArabic_id);

            Button saveLan_btn = findViewById(R.id.saveLan_btn_id);

            language = getCurrentLanguage().getLanguage();

            // A code other than fa, en or ar leaves the buttons as the layout defines them.
            if (language.equals("fa")) {
                radioFarsi.setChecked(true);
                radioEnglish.setChecked(false);
                radioArabic.setChecked(false);
            } else if (language.equals("en")) {
                radioFarsi.setChecked(false);
                radioEnglish.setChecked(true);
                radioArabic.setChecked(false);
            } else if (language.equals("ar")){
                radioFarsi.setChecked(false);
                radioEnglish.setChecked(false);
                radioArabic.setChecked(true);
            }

            saveLan_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //changing language
                    setLanguage(language);

                    //return to the caller
                    finish();
                }
            });

            radioG_language.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                    // Only the three known ids change the code; any other id leaves it as it is.
                    switch (checkedId) {
                        case R.id.radioFarsi_id:
                            language = "fa";
                            break;
                        case R.id.radioEnglish_id:
                            language = "en";
                            break;
                        case R.id.radioArabic_id:
                            language = "ar";
                            break;
                    }
                }
            });
        }
    }

    @Override
    public void onBackPressed(){
        // The default back handling runs first. ProfileActivity is then started with CLEAR_TOP and
        // SINGLE_TOP, so an existing instance is brought to the front and the screens above it are
        // cleared.
        super.onBackPressed();
        Intent intent= new Intent(LanguageSettingActivity.this,ProfileActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }
    /**
     * Returns true when there is no current user: a null USER makes the logged getUserID call
     * throw, which is caught and reported as true.
     */
    public final boolean StartAgain() {
        try {
            Log.e("CustomError", "UserID" + StartActivity.USER.getUserID());
        } catch (Exception e) {
            Log.e("CustomError", "UserID : 0");
            return true;
        }
        if (StartActivity.USER == null) {
            return true;
        } else {
            return false;
        }
    }
}
