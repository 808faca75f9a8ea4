/*
 * Shows the news list for the signed-in user, with a search box that fetches again on every text
 * change. onCreate hands over to StartActivity when no user is available. Otherwise it binds views
 * with ButterKnife, attaches the adapter and records the news counter. getData sends the trimmed
 * search text to the API and fills the shared adapter, discarding answers for searches the box no
 * longer shows.
 */
package ir.brabetix.madyar.Activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnTextChanged;

import ir.brabetix.madyar.Adapters.NewsRecyclerAdapter;
import ir.brabetix.madyar.Base.BaseActivity;
import ir.brabetix.madyar.Entities.News;
import ir.brabetix.madyar.R;
import ir.brabetix.madyar.WebServices.Base.APICallback;
import ir.brabetix.madyar.WebServices.Base.APIHelper;
import ir.brabetix.madyar.WebServices.InternetConnectionCheck;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;

public class NewsActivity extends BaseActivity {
    @BindView(R.id.news_search_et)
    public EditText searchET;
    @BindView(R.id.textView42)
    public TextView titleTV;
    /**
     * Static, so the adapter and list outlive this instance; each onCreate replaces both.
     */
    public static NewsRecyclerAdapter newsRecyclerAdapter;
    public static RecyclerView recyclerNews_rv;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        if (StartAgain()){
            Log.e("CustomError", "" + StartAgain());
            Intent intent = new Intent(NewsActivity.this, StartActivity.class);
            startActivity(intent);
            finish();
        }else {
            setContentView(R.layout.activity_news);
            // Binding must come after setContentView, since it looks up searchET and titleTV in
            // that layout. It also attaches the text listener that calls onSearch.
            ButterKnife.bind(this);

            recyclerNews_rv = findViewById(R.id.recyclerNews_rv_id);
            recyclerNews_rv.setLayoutManager(new LinearLayoutManager(this));
            newsRecyclerAdapter = new NewsRecyclerAdapter(NewsActivity.this);
            recyclerNews_rv.setAdapter(newsRecyclerAdapter);

            titleTV.setText(R.string.news);

            // Stores the user's current news counter under "News" in the "notification"
            // preferences.
            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("notification", MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt("News", StartActivity.USER.getNewsCounter()); // Storing integer
            editor.apply();

            // The first load only happens when online, whereas typing in the search box calls
            // getData either way.
            if (InternetConnectionCheck.isOnline(NewsActivity.this)) {
                getData();
            }
            hideKeyboard();
        }
    }



    /**
     * Runs after each text edit. The text argument is unused because getData reads the box itself.
     */
    @OnTextChanged(R.id.news_search_et)
    public void onSearch(CharSequence text) {

        getData();
    }


    public void getData() {
        showDialog("", getString(R.string.loading), true);
        // Captured when the request is sent, so the callback can compare it with the box's text
        // when the answer arrives.
        final String search = searchET.getText().toString().trim();
        APIHelper.getMadyarApi().getNews(StartActivity.USER.getUserID(), search)
                .enqueue(new APICallback<List<News>, NewsActivity>(this) {
                    @Override
                    public void onSuccessfulResponse(List<News> newsList) {
                        // The answer to an older search is dropped: the latest search's answer
                        // fills the list and hides the dialog.
                        if (!search.equals(searchET.getText().toString().trim())) return;

                        // An empty list, or a first item with a negative ID, is shown as no
                        // results.
                        if (newsList.isEmpty()||newsList.get(0).getID() < 0) {
                            newsRecyclerAdapter.setNews(new ArrayList<News>());

                        } else {

                            newsRecyclerAdapter.setNews(newsList);
                        }
                        hideDialog();
                    }

                    @Override
                    public void onFailure(Call<List<News>> call, Throwable t) {
                        // A failed request hides the dialog and leaves the current list in place.
                        super.onFailure(call, t);
                        hideDialog();

                    }
                });
    }

    /**
     * Back always opens MainActivity and finishes this screen, instead of returning to the
     * previous one.
     */
    @Override
    public void onBackPressed() {

        Intent intent = new Intent(NewsActivity.this, MainActivity.class);
        startActivity(intent);
        finish();

    }

    /**
     * A null StartActivity.USER makes the log line throw, and the catch returns true, as it does
     * for any exception from getUserID. Only a readable user gives false.
     */
    public final boolean StartAgain() {

        try {
            Log.e("CustomError", "UserID" + StartActivity.USER.getUserID());
            if (StartActivity.USER == null)
                return true;
            return false;
        } catch (Exception ex) {
            Log.e("CustomError", "UserID : 0");
            return true;
        }

    }

}
