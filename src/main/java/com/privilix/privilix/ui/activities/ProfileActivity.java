/*
 * Shows the user's name, phone and email from locally stored profile data and offers logout.
 * onCreate finds the rows and fills them once from getStorage().getProfile(). The action bar's
 * second button opens a yes/no dialog, and yes runs logout, which clears the database and restarts
 * at the login screen in a fresh task. onResume sends later resumes through the passcode lock
 * screen.
 */
package com.privilix.privilix.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.privilix.privilix.PrivilixApplication;
import com.privilix.privilix.R;
import com.privilix.privilix.contracts.IContract;
import com.privilix.privilix.customView.ActionBar;
import com.privilix.privilix.customView.lollipin.managers.LockManager;
import com.privilix.privilix.entities.Profile;
import com.privilix.privilix.ui.dialogs.InfoMainDialog;
import com.privilix.privilix.utils.DatabaseUtils;

public class ProfileActivity extends BaseActivity implements IContract.IProfile {

  /**
   * True only until the first onResume, so the lock screen appears on returns to this screen but
   * not right after creation.
   */
  private boolean firstLaunch = true;

  private TextView tvProfileName;
  private TextView tvProfilePhone;
  private TextView tvProfileEmail;

  private LinearLayout llProfileName;
  private LinearLayout llProfilePhone;

  private LinearLayout llProfileEmail;
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContent(R.layout.activity_profile);
    findViews();
    initViews();
  }

  private void findViews() {
    tvProfileName = findViewById(R.id.ltv_profile_name);
    tvProfilePhone = findViewById(R.id.ltv_profile_phone);
    tvProfileEmail = findViewById(R.id.ltv_profile_email);

    llProfileName = findViewById(R.id.ll_profile_name);
    llProfilePhone = findViewById(R.id.ll_profile_phone);
    llProfileEmail = findViewById(R.id.ll_profile_email);
  }

  private void initViews() {
    downloadProfile();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Both conditions must hold: the application-level check allows a lock dialog and a passcode
    // is set.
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
    ab.setTitle(R.string.title_activity_profile);
    ab.setTitleIsVisible();
    ab.setHomeListener(R.drawable.arrow_back, view -> {
      finish();
      overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    });
    ab.setActionFirstListener(0, null);
    ab.setActionSecondListener(R.drawable.icon_logout, view -> {
      InfoMainDialog dialog = new InfoMainDialog(this);
      dialog.setMessage(getString(R.string.dialog_exit));

      // Only the positive button logs out; the negative button's handler does nothing of its own.
      dialog.setPositiveButton(getString(R.string.dialog_yes), dialog12 -> logout());
      dialog.setNegativeButton(getString(R.string.dialog_no), dialog1 -> {
      });
      dialog.show();
    });
    ab.hideStatus();
    ab.hideBottomView();
    ab.showActionBar();
  }

  private void downloadProfile() {
    // Profile data comes from local storage, not a request; each row below is hidden when its
    // field is null or empty.
    Profile p = getStorage().getProfile();

    if ("".equals(p.getPhoneUser()) || p.getPhoneUser() == null) {
      llProfilePhone.setVisibility(View.GONE);
    } else {
      llProfilePhone.setVisibility(View.VISIBLE);
      // The plus sign is added here, so a stored value of 123 is shown as +123.
      tvProfilePhone.setText(String.format("+%s", p.getPhoneUser()));
    }

    // Visibility of the name row depends only on the first name; the last name is appended after a
    // space.
    if ("".equals(p.getFirstName()) || p.getFirstName() == null) {
      llProfileName.setVisibility(View.GONE);
    } else {
      llProfileName.setVisibility(View.VISIBLE);
      tvProfileName.setText(String.format("%s %s", p.getFirstName(), p.getLastName()));
    }

    if ("".equals(p.getEmail()) || p.getEmail() == null) {
      llProfileEmail.setVisibility(View.GONE);
    } else {
      llProfileEmail.setVisibility(View.VISIBLE);
      tvProfileEmail.setText(p.getEmail());
    }
  }

  private void logout() {
    // Stored data is cleared through logoutAndClearDB before the login screen is started.
    DatabaseUtils.logoutAndClearDB(tvProfileEmail.getContext());
    Intent intent = new Intent(ProfileActivity.this, LoginActivity.class);
    // NEW_TASK together with CLEAR_TASK discards every activity in the current task, so back from
    // the login screen cannot return here.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    startActivity(intent);
    finish();
    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
  }

  @Override
  public void onBackPressed() {
    // Back finishes this screen directly with a fade instead of using the default back handling.
    finish();
    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
  }
}
