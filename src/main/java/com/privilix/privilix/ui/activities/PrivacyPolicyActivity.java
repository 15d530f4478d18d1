/*
 * Shows the privacy policy, using text from the API when the response carries one and a web page
 * otherwise. It calls setContentView directly, and findViews builds its own header inside the
 * ll_tabbar layout through setupActionBar. loadPrivacyPolicy shows a spinner, enqueues the request
 * and sends empty bodies, error codes and failures to showWebView. hideSpinner keeps the spinner
 * up for at least 1500 ms after startLoading, and back presses step through web view history
 * before closing.
 */
package com.privilix.privilix.ui.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.privilix.privilix.PrivilixApplication;
import com.privilix.privilix.R;
import com.privilix.privilix.customView.ActionBar;
import com.privilix.privilix.customView.MoreTextView;
import com.privilix.privilix.customView.appViews.ActionBarViews;
import com.privilix.privilix.customView.lollipin.managers.LockManager;
import com.privilix.privilix.helpers.NetworkHelper;
import com.privilix.privilix.ui.dialogs.InfoMainDialog;
import com.privilix.privilix.ui.dialogs.SpinnerDialog;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PrivacyPolicyActivity extends BaseActivity {

  private SpinnerDialog spinnerDialog;

  /**
   * Moment the spinner was last shown, in milliseconds; hideSpinner subtracts it from the current
   * time to decide whether to delay the dismiss.
   */
  private long startLoading;

  private MoreTextView tvPrivacyPolicy;
  private WebView wvPrivacyPolicy;

  private boolean firstLaunch = true;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_privacy_policy);
    findViews();
    initViews();
    loadPrivacyPolicy();
  }

  private void findViews() {
    spinnerDialog = new SpinnerDialog(this);

    tvPrivacyPolicy = findViewById(R.id.tv_privacy_policy);
    wvPrivacyPolicy = findViewById(R.id.wv_privacy_policy);
    // Runs once the views are found, replacing whatever the ll_tabbar layout held with a generated
    // header bar.
    setupActionBar();
  }

  @SuppressLint("SetJavaScriptEnabled")
  private void initViews() {
    WebSettings webSettings = wvPrivacyPolicy.getSettings();
    webSettings.setJavaScriptEnabled(true);
    // WebViewClient keeps navigation inside the WebView, so canGoBack in onBackPressed has history
    // to walk.
    wvPrivacyPolicy.setWebViewClient(new WebViewClient());
    wvPrivacyPolicy.setWebChromeClient(new WebChromeClient());
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Skipped on the first resume right after onCreate; later resumes show the lock screen when it
    // is allowed and a passcode exists.
    if (!firstLaunch && PrivilixApplication.mayShowLockDialog()) {
      if (LockManager.getInstance() != null && LockManager.getInstance().getAppLock().isPasscodeSet()) {
        Intent intent = new Intent(this, LockActivity.class);
        intent.putExtra("type", 4);
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
      }
    }
    if (firstLaunch) {
      firstLaunch = false;
    }
  }

  private void setupActionBar() {
    LinearLayout llTabbar = findViewById(R.id.ll_tabbar);
    // Clearing first stops repeated calls from stacking more than one header in the tab bar.
    llTabbar.removeAllViews();
    llTabbar.addView(ActionBarViews.getLLActionBar(
        llTabbar.getContext(),
        R.id.iv_home,
        R.id.tv_title,
        R.string.settings_privacy_policy, "",
        -1,
        view -> {
          // The back arrow on the generated header closes the screen with the same fade as the
          // back button path.
          finish();
          overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }, null));
  }

  @Override
  public void initActionBar(ActionBar ab) {
    ab.showActionBar();
    ab.setTitle(R.string.settings_privacy_policy);
    ab.setTitleIsVisible();
    ab.setHomeListener(R.drawable.arrow_back, view -> {
      finish();
      overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    });
    ab.setActionFirstListener(0, null);
    ab.setActionSecondListener(0, null);
    ab.hideStatus();
    ab.hideBottomView();
  }

  private void showSpinner() {
    runOnUiThread(() -> {
      if (spinnerDialog != null && !spinnerDialog.isShowing() && !isFinishing()) {
        startLoading = System.currentTimeMillis();
        spinnerDialog.show();
      }
    });
  }

  private void hideSpinner() {
    runOnUiThread(() -> {
      if (spinnerDialog != null && spinnerDialog.isShowing() && !isFinishing()) {
        // Example: shown at 0 ms and asked to hide at 600 ms, the dismiss is posted 900 ms later;
        // asked at 1800 ms, it dismisses immediately.
        if (System.currentTimeMillis() - startLoading < 1500) {
          new Handler().postDelayed(() -> {
            // Rechecks state, because the activity can be destroyed or the dialog closed during
            // the wait.
            if (!isDestroyed() && spinnerDialog.isShowing()) spinnerDialog.dismiss();
          }, 1500 - (System.currentTimeMillis() - startLoading));
        } else {
          spinnerDialog.dismiss();
        }
      }
    });
  }

  private void loadPrivacyPolicy() {
    showSpinner();
    getPrivilixApiService().getPrivacyPolicy().enqueue(new Callback<String>() {
      @Override
      public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
        if (response.isSuccessful()) {
          // A null or empty body is treated like an error status and falls back to the web page.
          if (response.body() != null && !"".equals(response.body())) {
            tvPrivacyPolicy.setText(response.body());
            tvPrivacyPolicy.setVisibility(View.VISIBLE);
            wvPrivacyPolicy.setVisibility(View.GONE);
            // Dismissal waits for the text view's draw callback, so the spinner stays up while the
            // policy text is laid out.
            tvPrivacyPolicy.setOnViewDraw(view -> hideSpinner());
          } else {
            showWebView();
          }
        } else {
          showWebView();
        }
      }

      @Override
      public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
        showWebView();
      }
    });
  }

  private void showWebView() {
    // The answer may come after the user has left; a finished screen shows no dialog.
    if (isFinishing() || isDestroyed()) return;
    // Offline, an error dialog replaces the page, and its OK button finishes the activity.
    if (NetworkHelper.isNetworkAvailable(this)) {
      wvPrivacyPolicy.loadUrl("https://vendor.example/oferta");
      wvPrivacyPolicy.setVisibility(View.VISIBLE);
      tvPrivacyPolicy.setVisibility(View.GONE);
    } else {
      InfoMainDialog dialog = new InfoMainDialog(this);
      dialog.setMessage(getString(R.string.error_privacy_policy));
      dialog.setPositiveButton(getString(R.string.dialog_ok), dialog1 -> finish());
      dialog.show();
    }
    // Called after either branch, so the spinner is hidden whether the page loads or the dialog
    // appears.
    hideSpinner();
  }

  @Override
  public void onBackPressed() {
    // Web view history is consumed first; only when there is none does back close the screen with
    // a fade.
    if (wvPrivacyPolicy.canGoBack()) {
      wvPrivacyPolicy.goBack();
    } else {
      finish();
      overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
  }
}
