package com.privilix.privilix.ui.activities;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.LayoutRes;
import androidx.appcompat.app.AppCompatActivity;

import com.privilix.privilix.R;
import com.privilix.privilix.api.ApiClient;
import com.privilix.privilix.api.BaseAuthApiService;
import com.privilix.privilix.api.PrivilixApiService;
import com.privilix.privilix.customView.ActionBar;
import com.privilix.privilix.helpers.AppStorage;

/**
 * Base of the app's screens. It gives each screen the stored session (storage) and the two API
 * services, and setContent puts the screen's layout under the app's own action bar, which the
 * screen then sets up in initActionBar; the bar stays hidden until the screen shows it.
 */
public abstract class BaseActivity extends AppCompatActivity {

    private AppStorage storage;
    private PrivilixApiService privilixApiService;
    private BaseAuthApiService baseAuthApiService;
    private FrameLayout llActionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        storage = new AppStorage(this);
        ApiClient apiClient = new ApiClient();
        privilixApiService = apiClient.getPrivilixApiService(this);
        baseAuthApiService = apiClient.getBaseAuthApiService(this);
    }

    /** Shows layoutRes below the action bar and hands a new bar to initActionBar. */
    public void setContent(@LayoutRes int layoutRes) {
        setContentView(R.layout.activity_base);
        llActionBar = findViewById(R.id.ll_action_bar);
        ViewGroup content = findViewById(R.id.fl_base_content);
        getLayoutInflater().inflate(layoutRes, content, true);
        initActionBar(new ActionBar(llActionBar));
    }

    protected abstract void initActionBar(ActionBar actionBar);

    public void showActionBar(boolean show) {
        llActionBar.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public AppStorage getStorage() {
        return storage;
    }

    public PrivilixApiService getPrivilixApiService() {
        return privilixApiService;
    }

    public BaseAuthApiService getBaseAuthApiService() {
        return baseAuthApiService;
    }
}
