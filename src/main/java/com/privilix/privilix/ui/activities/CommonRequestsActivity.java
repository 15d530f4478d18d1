/*
 * Shows common requests as tabs, with one CommonRequestFragment per rubric stored in Realm. The
 * activity first builds the tabs from whatever Realm already holds. It then asks the server for
 * the list, saves the reply through DatabaseUtils and rebuilds the tabs from Realm again, so both
 * paths go through fillCommonRequests. setupTabs restyles each tab after every rebuild. On resume
 * it can put the lock screen in front when a passcode is set.
 */
package com.privilix.privilix.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonArray;
import com.privilix.privilix.PrivilixApplication;
import com.privilix.privilix.R;
import com.privilix.privilix.customView.ActionBar;
import com.privilix.privilix.customView.appViews.CommonViews;
import com.privilix.privilix.customView.lollipin.managers.LockManager;
import com.privilix.privilix.entities.RubricCommonRequests;
import com.privilix.privilix.ui.adapters.NewsPagerAdapter;
import com.privilix.privilix.ui.fragments.CommonRequestFragment;
import com.privilix.privilix.utils.DatabaseUtils;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CommonRequestsActivity extends BaseActivity {

    private NewsPagerAdapter pagerAdapter;
    private TabLayout stlPager;
    private ViewPager vpPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContent(R.layout.activity_common_requests);

        findViews();

        initViews();
    }

    @Override
    public void initActionBar(ActionBar actionBar) {

        actionBar.setTitle(R.string.title_common_requests);
        actionBar.setTitleIsVisible();
        actionBar.hideStatus();
        actionBar.hideBottomView();
        actionBar.setHomeListener(R.drawable.arrow_back, (view -> {
            finish();
            CommonRequestsActivity.this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }));
        actionBar.setActionFirstListener(0, null);
        actionBar.setActionSecondListener(0, null);
    }

    private void findViews() {

        stlPager = findViewById(R.id.stl_pager);
        vpPager = findViewById(R.id.vp_pager);
    }

    private void initViews() {

        pagerAdapter = new NewsPagerAdapter(getSupportFragmentManager(), true);
        // Keeps up to five pages on each side of the current one alive, so swiping between nearby
        // rubrics does not recreate their fragments.
        vpPager.setOffscreenPageLimit(5);
        vpPager.setAdapter(pagerAdapter);

        stlPager.setupWithViewPager(vpPager);

        // The adapter is still empty here, so this styles no tabs; the call after each rebuild
        // does the real work.
        setupTabs(stlPager);

        fillCommonRequests();

        stlPager.setVisibility(View.VISIBLE);

        loadCommonRequests();
    }

    /** Stores the server's rubrics of common requests, then rebuilds the tabs from Realm. */
    private void loadCommonRequests() {
        getPrivilixApiService().getCommonRequests().enqueue(new Callback<JsonArray>() {
            @Override
            public void onResponse(@NonNull Call<JsonArray> call, @NonNull Response<JsonArray> response) {
                // Only a successful reply is saved; an HTTP error or a failure keeps the tabs
                // built from the cache.
                if (response.isSuccessful()) {
                    DatabaseUtils.saveCommonRequestInDB(response.body());
                    fillCommonRequests();
                }
            }

            @Override
            public void onFailure(@NonNull Call<JsonArray> call, @NonNull Throwable t) {
                t.printStackTrace();
            }
        });
    }


    private void fillCommonRequests() {

        // Uses its own Realm instance and closes it at the end, after ids and names have been
        // copied into the fragments and titles.
        Realm mRealm = Realm.getDefaultInstance();
        RealmResults<RubricCommonRequests> fillRequests = mRealm.where(RubricCommonRequests.class).findAll();
        List<RubricCommonRequests> commonRequests = new ArrayList<>();

        commonRequests.clear();
        commonRequests.addAll(fillRequests);

        // An empty table hides the tab strip and leaves the adapter as it was.
        if (commonRequests.size() > 0) {

            stlPager.setVisibility(View.VISIBLE);

            // Clears the old pages first so a second fill does not duplicate tabs: three rubrics
            // filled twice still give three tabs.
            pagerAdapter.clear();
            for (RubricCommonRequests commonRequest : commonRequests) {
                pagerAdapter.addFragment(CommonRequestFragment.newInstance(commonRequest.getId()), commonRequest.getName());
            }
            pagerAdapter.notifyDataSetChanged();

            // Runs again because TabLayout rebuilds its tabs from the adapter after
            // notifyDataSetChanged, which drops the custom views set earlier.
            setupTabs(stlPager);
        } else {
            stlPager.setVisibility(View.GONE);
        }

        mRealm.close();
    }


    @SuppressWarnings("ConstantConditions")
    private void setupTabs(TabLayout tabLayout) {

        // Each tab's view is replaced by a styled TextView carrying its title, or an empty string
        // when the tab has no text.
        for (int i = 0; i < tabLayout.getTabCount(); i++) {

            TabLayout.Tab tab = tabLayout.getTabAt(i);
            String tabTitle = tab != null && tab.getText() != null ? tab.getText().toString() : "";

            TextView tvTabName;

            tvTabName = CommonViews.getTabName(tabLayout.getContext());

            tvTabName.setTextColor(CommonViews.getColorStateList(tabLayout.getContext()));
            tvTabName.setText(tabTitle);

            if (tab != null) {
                tab.setCustomView(tvTabName);
            }
        }
    }


    @Override
    protected void onResume() {
        super.onResume();

        // LockActivity is opened with type 4 when the application allows the lock dialog and a
        // passcode exists.
        if (PrivilixApplication.mayShowLockDialog() && LockManager.getInstance() != null
                && LockManager.getInstance().getAppLock().isPasscodeSet()) {

            Intent intent = new Intent(this, LockActivity.class);
            intent.putExtra("type", 4);
            startActivity(intent);
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }

    @Override
    public void onBackPressed() {

        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
}
