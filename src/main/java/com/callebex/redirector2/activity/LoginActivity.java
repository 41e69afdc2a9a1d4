/*
 * Login screen. The user picks a server, which sets the base URL of the web API client, and enters
 * credentials. Logging in, by the button or by Enter/Done on the password field, hides the form
 * behind a progress bar. It then sends the user ID, password, stored identifier and device model.
 * Only a reply with HTTP code 200 and a body status of 200 opens the game list and finishes this
 * screen; any other reply, or a failure, restores the form.
 */
package com.callebex.redirector2.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.callebex.redirector2.BuildConfig;
import com.callebex.redirector2.R;
import com.callebex.redirector2.WebApiRequestor;
import com.callebex.redirector2.common.DeviceInfo;
import com.callebex.redirector2.elements.HttpBinResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginActivity extends BaseActivity {
    private Spinner mSpinner;
    private EditText mEdtUserId;
    private EditText mEdtPassword;
    private TextView mAppVersion;
    private Button mBtnLogin;
    private ProgressBar mProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        String[] INTERNAL_DATA = {"Korea", "China", "Japan", "Staging"};
        String[] RELEASE_DATA = {"Korea", "China", "Japan"};
        // Internal builds add a fourth "Staging" entry. The spinner position picks the server URL
        // in onItemSelected, so the order of these arrays must match the cases there.
        String[] servers = BuildConfig.INTERNAL ? INTERNAL_DATA : RELEASE_DATA;

        mSpinner = findViewById(R.id.spinner);
        mEdtUserId = findViewById(R.id.ed_userid);
        mEdtPassword = findViewById(R.id.ed_password);
        mProgressBar = findViewById(R.id.progressBar1);
        mAppVersion = findViewById(R.id.appVersion) ;
        mAppVersion.setText("Ver.1.4.1");

        mEdtPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent keyEvent) {
                // Either a key event carrying Enter or the IME Done action triggers login.
                if ((keyEvent != null && (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) ||
                        (actionId == EditorInfo.IME_ACTION_DONE)) {
                    // Enter or done on the password field logs in
                    doLogin();
                }
                // Returning false tells the editor the action was not consumed, so its default
                // handling still runs.
                return false;
            }

        });

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, servers);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinner.setPrompt("Select Server");
        mSpinner.setAdapter(adapter);
        // Spinner position 0 to 3 picks the server URL in the same order as the arrays above. The
        // spinner also calls this for its initial selection, so position 0 is set before any
        // login.
        mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                switch (position) {
                    case 0:
                        WebApiRequestor.setServerUrl("https://manager.kr.example");
                        break;
                    case 1:
                        WebApiRequestor.setServerUrl("https://manager.cn.example");
                        break;
                    case 2:
                        WebApiRequestor.setServerUrl("https://manager.jp.example");
                        break;
                    case 3:
                        WebApiRequestor.setServerUrl("https://staging.kr.example");
                        break;
                }
            }

            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        mBtnLogin = findViewById(R.id.btn_login);
        mBtnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doLogin();
            }
        });

        mProgressBar.setVisibility(View.GONE);
    }
    /**
     * Hides the form and shows the progress bar while a login request is pending; endLoading
     * restores the same views.
     */
    private void startLoading() {
        mEdtUserId.setVisibility(View.GONE);
        mEdtPassword.setVisibility(View.GONE);
        mBtnLogin.setVisibility(View.GONE);
        mSpinner.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.VISIBLE);
    }

    private void endLoading() {
        mProgressBar.setVisibility(View.GONE);
        mSpinner.setVisibility(View.VISIBLE);
        mEdtUserId.setVisibility(View.VISIBLE);
        mEdtPassword.setVisibility(View.VISIBLE);
        mBtnLogin.setVisibility(View.VISIBLE);
    }

    private void doLogin() {
        startLoading();

        String userid = mEdtUserId.getText().toString();
        String password = mEdtPassword.getText().toString();
        // Combines the identifier from BaseActivity with the device model from DeviceInfo; the
        // result arrives asynchronously in the callbacks below.
        WebApiRequestor.getInstance().getService(getApplicationContext()).login(userid, password, mUUid, DeviceInfo.getInstance(getApplicationContext()).getmDevice_model())
        .enqueue(new Callback<HttpBinResponse>() {
            @Override
            public void onResponse(Call<HttpBinResponse> call, Response<HttpBinResponse> response) {
                // Success needs all four: a response, HTTP code 200, a body, and a body status of
                // 200. For example, HTTP 200 with a body status of 401 counts as an error.
                if (response != null && response.code() == 200 && response.body() != null && response.body().getStatus() == 200) {
                    Intent intent = new Intent(getApplicationContext(), GameListActivity.class);
                    startActivity(intent);
                    endLoading();
                    // Finishing after starting the list screen means back from the list does not
                    // return to this form.
                    finish();
                } else {
                    // Error Handling
                    Toast.makeText(getApplicationContext(), "Error!!", Toast.LENGTH_LONG).show();
                    endLoading();
                }
            }

            @Override
            public void onFailure(Call<HttpBinResponse> call, Throwable t) {
                // Error Handling
                t.printStackTrace();
                // A network failure only logs and restores the form, without the toast shown for a
                // bad reply.
                endLoading();
            }
        });
    }
}
