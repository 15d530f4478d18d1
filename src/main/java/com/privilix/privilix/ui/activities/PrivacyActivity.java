/*
 * Shows the privacy policy, preferring text fetched from the API and falling back to a web page.
 * onCreate finds the views, enables JavaScript in the web view and starts loadPrivacyPolicy, which
 * shows a spinner and enqueues the request. Its callback either fills the text view or calls
 * showWebView. The spinner is kept up for at least 1500 ms, measured from startLoading, and back
 * presses walk the web view's history before closing.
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

import androidx.annotation.NonNull;

import com.privilix.privilix.PrivilixApplication;
import com.privilix.privilix.R;
import com.privilix.privilix.customView.ActionBar;
import com.privilix.privilix.customView.MoreTextView;
import com.privilix.privilix.customView.lollipin.managers.LockManager;
import com.privilix.privilix.helpers.NetworkHelper;
import com.privilix.privilix.ui.dialogs.InfoMainDialog;
import com.privilix.privilix.ui.dialogs.SpinnerDialog;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PrivacyActivity extends BaseActivity {

  private SpinnerDialog spinnerDialog;

  /**
   * Time in milliseconds when the spinner was last shown; hideSpinner reads it to work out how
   * much longer to keep the dialog up.
   */
  private long startLoading;

  private MoreTextView tvPrivacyPolicy;
  private WebView wvPrivacyPolicy;

  private boolean firstLaunch = true;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContent(R.layout.activity_privacy_policy);
    findViews();
    initViews();
    loadPrivacyPolicy();
  }

  private void findViews() {
    spinnerDialog = new SpinnerDialog(this);

    tvPrivacyPolicy = findViewById(R.id.tv_privacy_policy);
    wvPrivacyPolicy = findViewById(R.id.wv_privacy_policy);
  }

  @SuppressLint("SetJavaScriptEnabled")
  private void initViews() {
    WebSettings webSettings = wvPrivacyPolicy.getSettings();
    webSettings.setJavaScriptEnabled(true);
    // A plain WebViewClient keeps link clicks inside this WebView instead of handing them to an
    // external browser, which gives onBackPressed a history to step back through.
    wvPrivacyPolicy.setWebViewClient(new WebViewClient());
    wvPrivacyPolicy.setWebChromeClient(new WebChromeClient());
  }

  @Override
  protected void onResume() {
    super.onResume();
    // The first resume follows onCreate and is skipped. Later resumes open the lock screen when
    // the application allows it and a passcode is set.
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

  @Override
  public void initActionBar(ActionBar ab) {
    ab.setTitle(R.string.settings_privacy_policy);
    ab.setHomeListener(R.drawable.arrow_back, view -> {
      finish();
      overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    });
    ab.setActionFirstListener(0, null);
    ab.setActionSecondListener(0, null);
    ab.setActionThirdListener(0, null);
    ab.hideStatus();
    showActionBar(true);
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
        // Example: shown at 0 ms and asked to hide at 400 ms, the dismiss is posted for 1100 ms
        // later; asked at 2000 ms, it is dismissed at once.
        if (System.currentTimeMillis() - startLoading < 1500) {
          new Handler().postDelayed(() -> {
            // The activity can be destroyed during the delay, so both conditions are rechecked
            // before dismissing.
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
          // A null or empty body counts as no policy and goes to the web page, as do an error
          // status and a network failure.
          if (response.body() != null && !"".equals(response.body())) {
            tvPrivacyPolicy.setText(response.body());
            tvPrivacyPolicy.setVisibility(View.VISIBLE);
            wvPrivacyPolicy.setVisibility(View.GONE);
            // The spinner is hidden only once the text view's draw callback fires, so the dialog
            // covers the layout of long policy text.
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
    // With no connection the page cannot load, so an error dialog is shown instead, and its OK
    // button closes the screen.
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
    // Runs after both branches, so the spinner is hidden whether the page starts loading or the
    // error dialog appears.
    hideSpinner();
  }

  @Override
  public void onBackPressed() {
    if (wvPrivacyPolicy.canGoBack()) {
      // While the web view has pages behind it, back goes to the previous page rather than closing
      // the screen.
      wvPrivacyPolicy.goBack();
    } else {
      finish();
      overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
  }
}
