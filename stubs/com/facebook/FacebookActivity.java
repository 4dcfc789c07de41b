/*
 * Stand-in for the Facebook SDK's login screen (com.facebook.FacebookActivity).
 * The login button starts it for result (request 64206). It shows a user-id field and two
 * buttons: "Log in" returns RESULT_OK with the typed id in the extra EXTRA_USER_ID ("user_id"),
 * "Cancel" (or back) returns RESULT_CANCELED. A test may instead hand the hosting activity such
 * a result itself. The app's manifest needs an <activity> entry for this class.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class FacebookActivity extends Activity {

    /** The result extra holding the id of the user who logged in. */
    public static final String EXTRA_USER_ID = "user_id";

    public static final int ID_USER_ID = 0x0fb00001;
    public static final int ID_LOGIN = 0x0fb00002;
    public static final int ID_CANCEL = 0x0fb00003;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The form is built in code and accepts any typed id with no password or server check,
        // unlike the SDK's login screen.
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        TextView title = new TextView(this);
        title.setText("Facebook login (stand-in)");
        root.addView(title);

        final EditText userId = new EditText(this);
        userId.setId(ID_USER_ID);
        userId.setHint("user id");
        userId.setSingleLine(true);
        root.addView(userId);

        Button login = new Button(this);
        login.setId(ID_LOGIN);
        login.setText("Log in");
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent result = new Intent();
                // An empty field still returns RESULT_OK here, and CallbackManager then reports it
                // through onError.
                result.putExtra(EXTRA_USER_ID, userId.getText().toString().trim());
                setResult(RESULT_OK, result);
                finish();
            }
        });
        root.addView(login);

        Button cancel = new Button(this);
        cancel.setId(ID_CANCEL);
        cancel.setText("Cancel");
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        root.addView(cancel);

        setResult(RESULT_CANCELED);
        setContentView(root);
    }
}
