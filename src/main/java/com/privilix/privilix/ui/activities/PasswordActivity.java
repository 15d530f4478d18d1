/*
 * Lets the user set, change or remove the app passcode, with each action opening LockActivity with
 * an integer type. The visible rows follow LockManager's passcode state: initViews sets them once,
 * and onActivityResult reads the state again after a set or remove returns. onResume can show the
 * lock screen with type 4, but firstLaunch makes it skip this on the first resume after creation.
 */
package com.privilix.privilix.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.privilix.privilix.PrivilixApplication;
import com.privilix.privilix.R;
import com.privilix.privilix.contracts.IContract;
import com.privilix.privilix.customView.appViews.ActionBarViews;
import com.privilix.privilix.customView.lollipin.managers.LockManager;

public class PasswordActivity extends AppCompatActivity implements IContract.IProfile {

    /**
     * These are the request codes for LockActivity; only RESULT_PASSCODE has a case in
     * onActivityResult.
     */
    private static final int RESULT_PASSCODE = 500;
    private static final int RESULT_PASSCODE_CHANGE = 600;

    private LinearLayout llSetPassword;
    private LinearLayout llChangePassword;
    private LinearLayout llRemovePassword;

    private TextView tvchangePassword;

    /**
     * Stays true only until the end of the first onResume.
     */
    private boolean firstLaunch = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_password);

        findViews();

        initViews();
    }

    private void findViews() {

        llSetPassword = findViewById(R.id.ll_set_password);

        llChangePassword = findViewById(R.id.ll_change_password);

        llRemovePassword = findViewById(R.id.ll_remove_password);

        tvchangePassword = findViewById(R.id.ltv_change_password);
    }

    private void initViews() {

        setupActionBar();

        // With a passcode set, the set row is hidden and change and remove are usable. Without
        // one, set is shown, remove is hidden, and change stays visible but disabled and greyed.
        if (LockManager.getInstance() != null && LockManager.getInstance().getAppLock() != null &&
                LockManager.getInstance().getAppLock().isPasscodeSet()) {

            llSetPassword.setVisibility(View.GONE);

            llRemovePassword.setVisibility(View.VISIBLE);

            llChangePassword.setVisibility(View.VISIBLE);

            llChangePassword.setEnabled(true);

            tvchangePassword.setTextColor(ContextCompat.getColor(this,
                    R.color.main_black_color_text));

        } else {

            llSetPassword.setVisibility(View.VISIBLE);

            llRemovePassword.setVisibility(View.GONE);

            llChangePassword.setVisibility(View.VISIBLE);

            llChangePassword.setEnabled(false);

            tvchangePassword.setTextColor(ContextCompat.getColor(this,
                    R.color.color_gray_979797));
        }

        llSetPassword.setOnClickListener(view -> setPassword());

        llChangePassword.setOnClickListener(view -> changePassword());

        llRemovePassword.setOnClickListener(view -> removePassword());
    }

    private void setupActionBar() {
        LinearLayout llTabBar = findViewById(R.id.ll_tabbar);
        llTabBar.removeAllViews();
        // Builds the title bar in place; its home click closes the screen with a fade.
        llTabBar.addView(ActionBarViews.getLLActionBar(llTabBar.getContext(), R.id.iv_home, R.id.tv_name, R.string.title_activity_passcode, null, -1,
                (v -> {
                    PasswordActivity.this.finish();
                    PasswordActivity.this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                }), null));
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The first resume comes from opening this screen, so no lock check runs then; later
        // resumes, for instance after LockActivity or another app, do check.
        if (!firstLaunch && PrivilixApplication.mayShowLockDialog() && LockManager.getInstance() != null &&
                LockManager.getInstance().getAppLock().isPasscodeSet()) {

            Intent intent = new Intent(this, LockActivity.class);
            intent.putExtra("type", 4);
            startActivity(intent);
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        }

        if(firstLaunch) {
            firstLaunch = false;
        }
    }

    private void setPassword() {

        Intent intent = new Intent(PasswordActivity.this, LockActivity.class);

        // Without a LockManager or AppLock, LockActivity starts with no type extra.
        if (LockManager.getInstance() != null &&
                LockManager.getInstance().getAppLock() != null) {
            // Type 0 is sent from the set row, 1 from remove, 2 from change and 4 from the resume
            // check.
            intent.putExtra("type", 0);
        }

        startActivityForResult(intent, RESULT_PASSCODE);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    private void removePassword() {

        Intent intent = new Intent(PasswordActivity.this, LockActivity.class);

        if (LockManager.getInstance() != null &&
                LockManager.getInstance().getAppLock() != null) {
            intent.putExtra("type", 1);
        }
        // Remove shares RESULT_PASSCODE with setPassword, so the rows are refreshed after a remove
        // attempt too.
        startActivityForResult(intent, RESULT_PASSCODE);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    private void changePassword() {

        Intent intent = new Intent(PasswordActivity.this, LockActivity.class);

        if (LockManager.getInstance() != null &&
                LockManager.getInstance().getAppLock() != null && LockManager.getInstance().getAppLock().isPasscodeSet()) {

            // Type 2 also needs an existing passcode; otherwise no type extra is sent.
            intent.putExtra("type", 2);
        }
        // RESULT_PASSCODE_CHANGE has no case below, so the rows stay as they were after a change.
        startActivityForResult(intent, RESULT_PASSCODE_CHANGE);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // resultCode is ignored: the rows are rebuilt from the current passcode state whether
        // LockActivity succeeded or was cancelled.
        switch (requestCode) {
            case RESULT_PASSCODE:
                // Applies the same layout rules as initViews to the state after LockActivity
                // returns.
                if (LockManager.getInstance().getAppLock().isPasscodeSet()) {
                    llSetPassword.setVisibility(View.GONE);

                    llRemovePassword.setVisibility(View.VISIBLE);

                    llChangePassword.setVisibility(View.VISIBLE);

                    llChangePassword.setEnabled(true);

                    tvchangePassword.setTextColor(ContextCompat.getColor(this,
                            R.color.main_black_color_text));

                } else {

                    llSetPassword.setVisibility(View.VISIBLE);

                    llRemovePassword.setVisibility(View.GONE);

                    llChangePassword.setVisibility(View.VISIBLE);

                    llChangePassword.setEnabled(false);

                    tvchangePassword.setTextColor(ContextCompat.getColor(this,
                            R.color.color_gray_979797));
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {

        // Finishes with the same fade used by the title bar's home click.
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
}
