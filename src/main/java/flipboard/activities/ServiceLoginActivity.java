/*
 * Login screen for one service. Each tap on the login button detaches from any earlier request and
 * sends a new one with the typed user name. Success stores the returned account on the user and
 * closes with RESULT_OK. Failure shows the reason in the message view. The activity stops
 * receiving results once it leaves the request's listeners, which happens on success, on a new tap
 * and on destroy.
 */
package flipboard.activities;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import flipboard.app.R;
import flipboard.model.ServiceInfo;
import flipboard.model.ServiceResult;
import flipboard.service.FlipboardManager;
import flipboard.service.ResultCallback;
import flipboard.service.RetryingRequest;
import flipboard.service.User;

/**
 * Logs the user in to the service named by the extra "service". The request is sent again a
 * second after each failure while this screen is open.
 */
public class ServiceLoginActivity extends FlipboardActivity implements ResultCallback {
    private String service;
    private RetryingRequest request;
    private TextView message;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.service_login);
        service = getIntent().getStringExtra("service");
        ServiceInfo info = FlipboardManager.instance.services.get(service);
        // Falls back to the raw service key when the manager has no info for it.
        setTitle(info != null ? info.name : service);
        message = findViewById(R.id.message);
        final EditText name = findViewById(R.id.username);
        findViewById(R.id.login).setOnClickListener(view -> {
            // Detaches from the previous request so its later results no longer reach this screen.
            stopRetries();
            FlipboardManager manager = FlipboardManager.instance;
            request = new RetryingRequest(manager.flap, manager.getUser(), "/v1/flipboard/loginService",
                    "service", service, "username", name.getText().toString());
            request.send(this);
        });
    }

    private void stopRetries() {
        if (request != null) {
            // Only this activity is taken off the request's listeners; the request object stays
            // referenced.
            request.listeners.remove(this);
        }
    }

    @Override
    public void onSuccess(Object result) {
        stopRetries();
        User user = FlipboardManager.instance.getUser();
        // The cast relies on the login request answering with a ServiceResult.
        user.updateAccount(((ServiceResult) result).account);
        // The callback's thread isn't fixed by this class, so setResult and finish are posted to
        // the UI thread.
        runOnUiThread(() -> {
            setResult(RESULT_OK);
            finish();
        });
    }

    @Override
    public void onFailure(String reason) {
        runOnUiThread(() -> message.setText(reason));
    }

    @Override
    protected void onDestroy() {
        // Detached before destruction, so a late result or failure never reaches a destroyed
        // screen.
        stopRetries();
        super.onDestroy();
    }
}
