/*
 * Loads the tariffs from the API into a vertical list when a network is available, and shows a
 * spinner until the call ends. Without a network, or when the request fails, it shows a dialog
 * whose OK closes the host activity. Tapping a tariff replaces this screen with PaymentsFragment,
 * passing the tariff under PaymentsFragment.TARIFF_KEY and adding the change to the back stack.
 */
package com.privilix.privilix.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.privilix.privilix.R;
import com.privilix.privilix.entities.TariffsList;
import com.privilix.privilix.helpers.NetworkHelper;
import com.privilix.privilix.ui.activities.PaymentActivity;
import com.privilix.privilix.ui.adapters.TariffListAdapter;
import com.privilix.privilix.ui.dialogs.InfoMainDialog;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TariffsFragment extends Fragment implements TariffListAdapter.OnTariffClickListener{

    private PaymentActivity activity;
    private View view;
    private RecyclerView rvTariffs;
    private TariffListAdapter tariffsAdapter;

    public TariffsFragment() {
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_tariffs, container, false);

        findViews();

        return view;
    }

    private void findViews() {
        rvTariffs = view.findViewById(R.id.rv_tariffs);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
    }

    /**
     * The request is enqueued before the adapter exists. Retrofit on Android posts the callback to
     * the main thread after this method returns, so tariffsAdapter is assigned before onResponse
     * uses it.
     */
    private void initViews() {
        activity = (PaymentActivity) getActivity();

        if (activity != null) {
            // Without a network no request is made and the adapter stays empty behind the dialog.
            if (NetworkHelper.isNetworkAvailable(activity)) {
                activity.showSpinner();
                loadTariffs();
            } else {
                InfoMainDialog dialog = new InfoMainDialog(activity);
                dialog.setMessage(getString(R.string.dialog_no_connection));
                dialog.setPositiveButton(getString(R.string.dialog_ok), clickedDialog -> {
                    activity.finish();
                });
                dialog.show();
            }
        }

        // Starts with an empty list; rows appear only when loadTariffs hands over parsed tariffs.
        tariffsAdapter = new TariffListAdapter(new ArrayList<>(), this);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(rvTariffs.getContext(), RecyclerView.VERTICAL, false);
        rvTariffs.setLayoutManager(linearLayoutManager);
        rvTariffs.setItemAnimator(new DefaultItemAnimator());
        rvTariffs.setAdapter(tariffsAdapter);
    }

    /**
     * Fetches the tariffs as a JSON array and converts them with TariffsList.getArrayTariffs.
     */
    private void loadTariffs() {
        activity.getPrivilixApiService().getTariffs().enqueue(new Callback<JsonArray>() {
            @Override
            public void onResponse(@NonNull Call<JsonArray> call, @NonNull Response<JsonArray> response) {
                if (response.isSuccessful()) {
                    JsonArray array = response.body();
                    // An empty body or parsed list leaves the adapter's previous content as it is,
                    // with no message shown.
                    if (array != null && array.size() != 0) {
                        ArrayList<TariffsList> tarifsList = TariffsList.getArrayTariffs(array);
                        if (tarifsList != null && tarifsList.size() != 0) {
                            tariffsAdapter.setContent(tarifsList);
                        }
                    }
                }
                // The spinner is hidden after both a successful and an unsuccessful HTTP response.
                activity.hideSpinner();
            }

            @Override
            public void onFailure(@NonNull Call<JsonArray> call, @NonNull Throwable t) {
                t.printStackTrace();
                activity.hideSpinner();
                InfoMainDialog dialog = new InfoMainDialog(activity);
                dialog.setMessage(activity.getString(R.string.dialog_no_connection));
                // The tariffs could not be loaded, so OK closes the whole activity.
                dialog.setPositiveButton(activity.getString(R.string.dialog_ok), clickedDialog -> {
                    activity.finish();
                });
                dialog.show();
            }
        });
    }

    /**
     * Uses the same container and back-stack behaviour as the way back from PaymentsFragment's
     * missing-tariff dialog, so Back returns to this list.
     */
    @Override
    public void onTariffClick(TariffsList tariffItem) {
        Fragment paymentsFragment = new PaymentsFragment();
        FragmentManager fragmentManager = activity.getSupportFragmentManager();

        Bundle bundle = new Bundle();
        bundle.putParcelable(PaymentsFragment.TARIFF_KEY, tariffItem);
        paymentsFragment.setArguments(bundle);

        fragmentManager.beginTransaction().replace(R.id.fl_fragment_wrapper, paymentsFragment).addToBackStack(null).commit();
    }
}
