/*
 * Lets the user switch between, add and remove up to four saved accounts, kept in the "MultiUser"
 * preferences under "users_manager_acc". That value holds accounts separated by "," and, inside
 * each account, fields separated by ";;" in the order username, password, user id, family, name,
 * role. loadUsers parses it into the static UserInfos array and shows one row per account.
 * SelectUser writes the chosen account to "user_info" and restarts through StartActivity;
 * DeleteUser rewrites the stored list without one entry, then reloads, switches or logs out.
 */
package ir.brabetix.madyar.Activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import ir.brabetix.madyar.Base.BaseActivity;
import ir.brabetix.madyar.R;

public class MultiUsersSelect extends BaseActivity {

    /**
     * Filled by loadUsers and indexed from 0, while the row methods take 1-based numbers. It is
     * sized to every stored account, though at most four are parsed.
     */
    public static UserInfo[] UserInfos;
    public TextView user1, user2, user3, user4;
    public LinearLayout user1Layout, user2Layout, user3Layout, user4Layout;
    public Button del1, del2, del3, del4;
    public Button AddUser;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (StartAgain()){
            Log.e("CustomError", "" + StartAgain());
            Intent intent = new Intent(MultiUsersSelect.this, StartActivity.class);
            startActivity(intent);
            finish();
        }else {
            setContentView(R.layout.activity_multi_users_select);

            user1 = findViewById(R.id.username1);
            user2 = findViewById(R.id.username2);
            user3 = findViewById(R.id.username3);
            user4 = findViewById(R.id.username4);

            del1 = findViewById(R.id.del1);
            del2 = findViewById(R.id.del2);
            del3 = findViewById(R.id.del3);
            del4 = findViewById(R.id.del4);

            AddUser = findViewById(R.id.addUser);
            // Adding an account goes to LoginActivity with a description extra and finishes this
            // screen.
            AddUser.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(MultiUsersSelect.this, LoginActivity.class);
                    intent.putExtra("extra-description", getString(R.string.AddUser));
                    startActivity(intent);
                    finish();

                }
            });
            {
                // Each delete and name button passes its row number, 1 to 4, which matches
                // UserInfos[n - 1] and the n-th stored entry.
                del1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DeleteUser(1);
                    }
                });
                del2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DeleteUser(2);
                    }
                });
                del3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DeleteUser(3);
                    }
                });
                del4.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DeleteUser(4);
                    }
                });

                user1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SelectUser(1);
                    }
                });
                user2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SelectUser(2);
                    }
                });
                user3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SelectUser(3);
                    }
                });
                user4.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SelectUser(4);
                    }
                });
            }

            user1Layout = findViewById(R.id.user1Layout);
            user2Layout = findViewById(R.id.user2Layout);
            user3Layout = findViewById(R.id.user3Layout);
            user4Layout = findViewById(R.id.user4Layout);
            loadUsers();
        }
    }

    /**
     * Stores the chosen account's id and "username,password" as the login to use, then hands a
     * StartActivity intent to triggerRebirth. UserInfos must already hold the account, and
     * Integer.parseInt throws if the stored id field is not a number. Example: SelectUser(2) reads
     * UserInfos[1].
     */
    public final void SelectUser(int User) {

        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("user_info", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("ID", Integer.parseInt(UserInfos[User - 1].userid));
        editor.putString("uAndPOfUser", UserInfos[User - 1].username + "," + UserInfos[User - 1].pass); // separated by ,

        editor.apply();
        // commit writes synchronously, so the values are stored before the restart below.
        editor.commit();
        triggerRebirth(MultiUsersSelect.this, new Intent(MultiUsersSelect.this, StartActivity.class));
    }

    /**
     * Hides all four rows, then parses the stored list and shows one row per account, with the
     * text as family followed by name.
     */
    public final void loadUsers() {


        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("MultiUser", MODE_PRIVATE);
        String UsersList = sharedPreferences.getString("users_manager_acc", "");

        user1Layout.setVisibility(View.GONE);
        user2Layout.setVisibility(View.GONE);
        user3Layout.setVisibility(View.GONE);
        user4Layout.setVisibility(View.GONE);
        // An empty or missing value leaves every row hidden and UserInfos unchanged.
        if (UsersList != null && UsersList.length() > 0) {
            String users[] = UsersList.split(",");


            UserInfos = new UserInfo[users.length];
            for (int i = 0; i < users.length; i++) {
                // An entry with fewer than six fields throws partway through; the catch keeps the
                // fields set so far and leaves the rest null. Example: "u;;p;;7" sets username,
                // pass and userid only.
                String USER_PASS_DATA[] = users[i].split(";;");
                try {
                    UserInfos[i] = new UserInfo();
                    UserInfos[i].username = USER_PASS_DATA[0];
                    UserInfos[i].pass = USER_PASS_DATA[1];
                    UserInfos[i].userid = USER_PASS_DATA[2];
                    UserInfos[i].family = USER_PASS_DATA[3];
                    UserInfos[i].name = USER_PASS_DATA[4];
                    UserInfos[i].roleName = USER_PASS_DATA[5];

                } catch (Exception ex) {

                }
                // Parsing stops after index 3, so entries beyond the fourth stay null in
                // UserInfos.
                if (i == 3)
                    break;
            }


            try {

                // Rows follow stored order; with two accounts, only rows 1 and 2 become visible.
                if (users.length > 0) {
                    user1.setText(UserInfos[0].family + " " + UserInfos[0].name);
                    user1Layout.setVisibility(View.VISIBLE);
                }
                if (users.length > 1) {
                    user2.setText(UserInfos[1].family + " " + UserInfos[1].name);
                    user2Layout.setVisibility(View.VISIBLE);
                }
                if (users.length > 2) {
                    user3.setText(UserInfos[2].family + " " + UserInfos[2].name);
                    user3Layout.setVisibility(View.VISIBLE);
                }
                if (users.length > 3) {
                    user4.setText(UserInfos[3].family + " " + UserInfos[3].name);
                    user4Layout.setVisibility(View.VISIBLE);
                }


            } catch (Exception ex) {

            }

        }

    }

    /**
     * Removes the User-th (1-based) entry from the stored list and rewrites the rest joined with
     * ",". Example: for entries e1,e2,e3, DeleteUser(2) stores "e1,e3".
     */
    public final void DeleteUser(int User) {

        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("MultiUser", MODE_PRIVATE);
        String UsersList = sharedPreferences.getString("users_manager_acc", "");

        user1Layout.setVisibility(View.GONE);
        user2Layout.setVisibility(View.GONE);
        user3Layout.setVisibility(View.GONE);
        user4Layout.setVisibility(View.GONE);
        if (UsersList != null && UsersList.length() > 0) {
            String users[] = UsersList.split(",");
            String EditUserlist = "";
            boolean currentUser = false;
            for (int i = 0; i < users.length; i++) {

                // For the removed entry, currentUser is set when its user id field (index 2)
                // equals the signed-in user's id. Entries with three or fewer fields never count
                // as current.
                if (i == User - 1) {
                    if (!users[i].isEmpty()) {
                        if (users[i].split(";;").length > 3)
                            currentUser = users[i].split(";;")[2].equals("" + StartActivity.USER.getUserID());
                    }

                } else {

                    if (EditUserlist.length() > 0)
                        EditUserlist += ",";
                    EditUserlist += users[i];
                }
            }
            SharedPreferences.Editor UserEditor = sharedPreferences.edit();

            UserEditor.putString("users_manager_acc", EditUserlist); // fields separated by ;; and users separated by ,
            UserEditor.apply();
            // A list that had a single entry is now empty, so the user is logged out. Otherwise
            // the rows are reloaded, and if the signed-in account was removed, the first remaining
            // account is selected.
            if (users.length == 1)
                logout();
            else {
                if (currentUser) {
                    loadUsers();
                    SelectUser(1);
                } else {
                    loadUsers();
                }
            }


        }
    }

    /**
     * One parsed account entry; its fields stay null when the stored entry has fewer than six
     * fields.
     */
    public class UserInfo {
        public String family;
        public String name;
        public String pass;
        public String roleName;
        public String userid;
        public String username;
    }

    /**
     * Same check as in the other screens: a null StartActivity.USER makes the log line throw, and
     * the catch returns true, as it does for any exception from getUserID. Only a readable user
     * gives false.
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
