/*
 * Checks the typed user ID and password locally, then posts them with a fresh random UUID as a
 * form to the server's driver login endpoint through OkHttp. On a JSON reply with success equal to
 * 1 it stores the returned driver, stand and vehicle fields plus the UUID through
 * Global.SaveSettings, reloads Global and opens MainActivity. If Global already holds a
 * registration number after settings are loaded at start, it goes straight to MainActivity
 * instead. The reply arrives on an OkHttp background thread, so toasts and the closing of this
 * activity are posted back with runOnUiThread.
 */
package org.alrevio.busoperator;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {
    TextView txtUserId;
    TextView txtPassword;
    Button btnLogin;
    private OkHttpClient client;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        Global.loadSavedSettings(this.getApplicationContext());
        // finish() only marks the activity to close; the rest of onCreate still runs, so the views
        // and listener below are still set up.
        if(!Global.TAXI_REGNO.equals("")) {
            finish();
            Intent i = new Intent(LoginActivity.this, MainActivity.class);
            startActivity(i);
        }

        client = new OkHttpClient();

        txtUserId = findViewById(R.id.txtUserId);
        txtUserId.setText("AB12CD3456");
        txtPassword = findViewById(R.id.txtPassword);

        btnLogin = findViewById(R.id.btnLogin);
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String id = txtUserId.getText().toString();
                String pw = txtPassword.getText().toString();
                // Both fields need at least 4 characters, checked in order: an ID of "abc" (length
                // 3) shows the user ID toast and the password is never checked.
                if(id.length()<4) {
                    Toast.makeText(LoginActivity.this, "User ID field too short", Toast.LENGTH_LONG).show();
                } else if(pw.length()<4){
                    Toast.makeText(LoginActivity.this, "Password field too short", Toast.LENGTH_LONG).show();
                } else {
                    performLogin(id,pw);
                }
            }
        });
    }


    /**
     * Called only after both fields pass the length checks; the dialog cannot be cancelled, so it
     * stays up until one of the callback paths dismisses it.
     */
    private void performLogin(String reg,String pass) {
       final ProgressDialog pLoading = new ProgressDialog(this);
       pLoading.setMessage("Loging in...");
       pLoading.setCancelable(false);
       pLoading.show();

        // A new UUID is made for each attempt and is final so the callback can read it; it is
        // saved as taxi_uuid only when the login succeeds.
        final String uuid = UUID.randomUUID().toString();
        // Prepare Details for Post Request
        FormBody formBody = new FormBody.Builder()
                .add("uid", reg)
                .add("pw", pass)
                .add("uuid",uuid)
                .build();
        Request request = new Request.Builder()
                .url(Global.BASE_URL + "check_driver_login.php")
                .post(formBody)
                .build();

        // client is normally set in onCreate; this creates one again if it is null.
        if (client == null) {
            client = new OkHttpClient();
        }

        // enqueue returns at once and the request runs off the main thread; exactly one of
        // onFailure or onResponse is called for it.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                e.printStackTrace();
                runOnUiThread(() -> {
                    Toast.makeText(LoginActivity.this, "Login failed", Toast.LENGTH_SHORT).show();
                    pLoading.dismiss();
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read fully into a string once, before parsing.
                final String responseData = response.body().string();
                try {

                    JSONObject jsonObj = new JSONObject(responseData);

                    // A reply without an int "success" throws JSONException and lands in the
                    // catch; {"success":0} goes to the failure toast.
                    if (jsonObj.getInt("success") == 1) {
                        runOnUiThread(() -> Toast.makeText(LoginActivity.this, "Login successful",Toast.LENGTH_SHORT).show());
                        Global.SaveSettings(LoginActivity.this.getApplicationContext(), "taxi_regno", txtUserId.getText().toString());
                        // getString throws for any missing key, so the settings written before
                        // that key stay saved and the catch shows the error.
                        Global.SaveSettings(LoginActivity.this.getApplicationContext(), "taxi_mobile", jsonObj.getString("taxi_mobile"));
                        Global.SaveSettings(LoginActivity.this.getApplicationContext(), "taxi_drivername", jsonObj.getString("taxi_drivername"));
                        Global.SaveSettings(LoginActivity.this.getApplicationContext(), "taxi_stand", jsonObj.getString("taxi_stand"));
                        Global.SaveSettings(LoginActivity.this.getApplicationContext(), "taxi_standname", jsonObj.getString("taxi_standname"));
                        Global.SaveSettings(LoginActivity.this.getApplicationContext(), "taxi_name", jsonObj.getString("taxi_name"));
                        Global.SaveSettings(LoginActivity.this.getApplicationContext(), "taxi_type", jsonObj.getString("taxi_type"));
                        Global.SaveSettings(LoginActivity.this.getApplicationContext(), "taxi_upi", jsonObj.getString("taxi_upi"));
                        Global.SaveSettings(LoginActivity.this.getApplicationContext(), "taxi_uuid", uuid);
                        Global.SaveSettings(LoginActivity.this.getApplicationContext(), "id", txtUserId.getText().toString());
                        // Reloaded so the Global fields hold the new values before MainActivity is
                        // started.
                        Global.loadSavedSettings(LoginActivity.this.getApplicationContext());

                        Intent i = new Intent(LoginActivity.this, MainActivity.class);
                        startActivity(i);
                        // finish() after starting MainActivity takes the login screen off the back
                        // stack.
                        runOnUiThread(() -> { pLoading.dismiss(); finish(); });

                    } else {
                        runOnUiThread(() -> Toast.makeText(LoginActivity.this, "Login failed",Toast.LENGTH_LONG).show());
                        pLoading.dismiss();
                    }
                } catch (JSONException e) {
                    // The exception message is appended to the toast text.
                    runOnUiThread(() -> Toast.makeText(LoginActivity.this,"Error while Login "+e.getMessage(),Toast.LENGTH_LONG).show());
                    e.printStackTrace();
                    pLoading.dismiss();
                }
            }
        });

    }
}
