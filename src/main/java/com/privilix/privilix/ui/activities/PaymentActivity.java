/*
 * Hosts the tariffs screen: onCreate empties the fragment back stack, places a fresh
 * TariffsFragment in the wrapper, prepares a spinner dialog and logs an open-section event.
 * showSpinner and hideSpinner are public, so other code can toggle the shared dialog. onResume
 * uses the firstLaunch flag to send later resumes through the passcode lock screen.
 */
package com.privilix.privilix.ui.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.privilix.privilix.PrivilixApplication;
import com.privilix.privilix.R;
import com.privilix.privilix.customView.ActionBar;
import com.privilix.privilix.customView.lollipin.managers.LockManager;
import com.privilix.privilix.helpers.StatisticsHelper;
import com.privilix.privilix.ui.dialogs.SpinnerDialog;
import com.privilix.privilix.ui.fragments.TariffsFragment;

public class PaymentActivity extends BaseActivity {

  /**
   * Stays true only until the first onResume, so the lock screen is skipped right after creation
   * and shown on later returns to this screen.
   */
  private boolean firstLaunch = true;

  private SpinnerDialog spinnerDialog;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContent(R.layout.activity_payment);

    TariffsFragment fragment = new TariffsFragment();
    FragmentManager fm = getSupportFragmentManager();
    // Popping with a null name and the inclusive flag removes every entry on the back stack before
    // the fragment is replaced.
    fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    fm.beginTransaction().replace(R.id.fl_fragment_wrapper, fragment).commit();

    spinnerDialog = new SpinnerDialog(this);
    StatisticsHelper.logEventOpenSectionFirebase(this, "Payments");
  }

  @Override
  protected void onResume() {
    super.onResume();
    // The lock screen opens only when the application-level check allows it and a passcode is set.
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
    ab.setTitle(R.string.title_activity_payments);
    ab.setTitleIsVisible();
    ab.setHomeListener(R.drawable.arrow_back, view -> {
      onBackPressed();
      overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    });
    ab.setActionFirstListener(0, null);
    ab.setActionSecondListener(0, null);
    ab.hideStatus();
    ab.hideBottomView();
    ab.showActionBar();
  }

  public void showSpinner() {
    // runOnUiThread lets callers on any thread use this. The isShowing and isFinishing checks turn
    // a repeat call, or a call after finish, into nothing.
    runOnUiThread(() -> {
      if (spinnerDialog != null && !spinnerDialog.isShowing() && !isFinishing()) {
        spinnerDialog.show();
      }
    });
  }

  public void hideSpinner() {
    runOnUiThread(() -> {
      if (spinnerDialog != null && spinnerDialog.isShowing() && !isFinishing()) {
        spinnerDialog.dismiss();
      }
    });
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
    // The fade is applied after the default back handling, so leaving matches the fade used when
    // screens open.
    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
  }
}
