/*
 * Collects the card and contact details for one tariff, then sends them as the "user" JSON object
 * of a profile update. The host activity supplies the profile, the country and the API service.
 * onCreateView binds the widgets. onActivityCreated then reads the tariff from the arguments and
 * either fills the form or offers a way back to the tariff list. While the user types, a text
 * watcher groups the card number into blocks of four and picks a brand icon. Scanning a card with
 * card.io fills the same fields through onActivityResult. The send button is disabled while a
 * request is pending and re-enabled only from an error dialog.
 */
package com.privilix.privilix.ui.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.privilix.privilix.R;
import com.privilix.privilix.contracts.IContract;
import com.privilix.privilix.customView.pageIndicator.AnimatorListener;
import com.privilix.privilix.entities.Country;
import com.privilix.privilix.entities.Profile;
import com.privilix.privilix.entities.TariffsList;
import com.privilix.privilix.helpers.KeyboardHelper;
import com.privilix.privilix.ui.activities.PaymentActivity;
import com.privilix.privilix.ui.dialogs.InfoMainDialog;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PaymentsFragment extends Fragment
        implements IContract.IRequest, IContract.IPaymentInfo {

    /**
     * Host activity, cast in findViews; it provides storage, the API service and the fragment
     * manager used for navigation.
     */
    private PaymentActivity activity;
    private View view;
    private LinearLayout rlMain;
    private EditText etFirstName;
    private EditText etLastName;
    private EditText etPhone;
    private EditText etEmail;
    private EditText etCreditCardNumber;
    private ImageView ivCardIcon;
    private TextView tvAbout;
    private EditText etCardHolderName;
    private EditText etCreditCardYear;
    private EditText etCreditCardMonth;
    private EditText etCreditCardCvv;
    private TextView tvScanText;
    private TextView btnSend;
    private TextView tvTariffName;
    private TextView tvTariffPrice;
    private TextView tvTariffDescription;
    private CheckBox checkBoxAutoRenewal;
    private TextView tvCountry;

    /**
     * Filled from the host's storage in onActivityCreated; initViews reads both without a null
     * check, so both must be present by then.
     */
    private Profile profile;
    /**
     * Argument key under which TariffsFragment stores the chosen tariff as a Parcelable.
     */
    public static final String TARIFF_KEY = "tariff";
    private TariffsList tariff;
    private Country country;

    private static final char SPACE = ' ';
    private static final int SCAN_CARD_CODE = 1;

    /**
     * Checked against the card number with whitespace removed: MasterCard is 16 digits starting
     * 51–55, Visa is 13 or 16 digits starting with 4, and Amex is 15 digits starting 34 or 37.
     */
    private final String MASTER_CARD_PATTERN = "^5[1-5][0-9]{14}$";
    private final String VISA_CARD_PATTERN = "^4[0-9]{12}(?:[0-9]{3})?$";
    private final String AMEX_CARD_PATTERN = "^3[47][0-9]{13}$";

    public PaymentsFragment() {

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_payment, container, false);

        findViews();

        return view;
    }

    /**
     * Runs from onCreateView, so every widget field is bound before onActivityCreated calls
     * initViews.
     */
    private void findViews() {
        activity = (PaymentActivity) getActivity();
        rlMain = view.findViewById(R.id.rl_main);
        etFirstName = view.findViewById(R.id.et_first_name);
        etLastName = view.findViewById(R.id.et_last_name);
        etPhone = view.findViewById(R.id.et_phone);
        etEmail = view.findViewById(R.id.et_email);
        etCreditCardNumber = view.findViewById(R.id.et_card_number);
        ivCardIcon = view.findViewById(R.id.iv_card_icon);
        tvAbout = view.findViewById(R.id.tv_tariff_about);
        etCardHolderName = view.findViewById(R.id.et_card_holder_name);
        etCreditCardYear = view.findViewById(R.id.et_card_year);
        etCreditCardMonth = view.findViewById(R.id.et_card_month);
        etCreditCardCvv = view.findViewById(R.id.et_card_cvv);
        tvScanText = view.findViewById(R.id.tv_scan_card);
        tvTariffName = view.findViewById(R.id.tv_tariff_name);
        tvTariffPrice = view.findViewById(R.id.tv_tariff_price);
        tvTariffDescription = view.findViewById(R.id.tv_tariff_description);
        btnSend = view.findViewById(R.id.btn_send);
        checkBoxAutoRenewal = view.findViewById(R.id.autorenewal);
        tvCountry = view.findViewById(R.id.tv_country);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without arguments the tariff stays null and the error branch below is taken.
        if (getArguments() != null) {
            tariff = getArguments().getParcelable(TARIFF_KEY);
        }

        if (getActivity() != null) {
            profile = ((PaymentActivity) getActivity()).getStorage().getProfile();
            country = ((PaymentActivity) getActivity()).getStorage().getCountry();
        }

        // The form is only filled when a tariff is present; otherwise the dialog's OK swaps this
        // screen back to the tariff list in the same container.
        if (tariff != null) {
            initViews();
        } else {
            InfoMainDialog dialog = new InfoMainDialog(getActivity());
            dialog.setMessage(getString(R.string.dialog_error_get_tariff));
            dialog.setPositiveButton(getString(R.string.dialog_ok), clickedDialog -> {
                TariffsFragment fragment = new TariffsFragment();
                activity.getSupportFragmentManager().beginTransaction().replace(R.id.fl_fragment_wrapper, fragment).addToBackStack(null).commit();
            });
            dialog.show();
        }
    }

    /**
     * Fills the form from the profile, country and tariff, then wires up the description toggle,
     * the card-number formatter, card scanning, sending and keyboard hiding.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void initViews() {

        // A null key listener stops keyboard input, so the phone number from the profile is shown
        // but cannot be typed over.
        etPhone.setKeyListener(null);

        if (profile.getFirstName() != null) {
            etFirstName.setText(profile.getFirstName());
        }
        if (profile.getPhoneUser() != null) {
            // The stored phone has no leading plus, so one is added for display; for example
            // 79001234567 is shown as +79001234567.
            String profilePhone = "+" + profile.getPhoneUser();
            etPhone.setText(profilePhone);
        }
        if (profile.getLastName() != null) {
            etLastName.setText(profile.getLastName());
        }
        if (profile.getEmail() != null) {
            etEmail.setText(profile.getEmail());
        }

        if (country.getName() != null) {
            tvCountry.setText(country.getName());
        }

        tvTariffName.setText(tariff.getName());
        if (tariff.getPrice() != null && !"".equals(tariff.getPrice())) {
            // A price that already contains "руб." has that text replaced with the ruble sign; any
            // other price gets " ₽" appended, so "100" is shown as "100 ₽". An empty or null price
            // hides the price view.
            String pric = tariff.getPrice().contains("руб.") ? tariff.getPrice().replace("руб.", " ₽") : tariff.getPrice() + " ₽";
            tvTariffPrice.setText(pric);
        } else {
            tvTariffPrice.setVisibility(View.GONE);
        }
        tvTariffDescription.setText(tariff.getDescription());

        // Toggles the description: it is collapsed while GONE, and cancelAnimation sets GONE only
        // after its fade ends, which is the state this branch checks.
        tvAbout.setOnClickListener(view -> {
            if (tvTariffDescription.getVisibility() == View.GONE) {
                // When GONE the view has no laid-out width yet, so the expansion runs once more
                // after the next layout pass with the real width. The listener removes itself so
                // it fires only once.
                tvTariffDescription.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        tvTariffDescription.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        startAnimation();
                    }
                });

                startAnimation();
                tvAbout.setTextColor(ContextCompat.getColor(activity, R.color.color_white_ffffff));
                tvAbout.setBackgroundResource(R.drawable.tariff_open_bg);
            } else {
                cancelAnimation();
                tvAbout.setTextColor(ContextCompat.getColor(activity, R.color.color_gray_979797));
                tvAbout.setBackgroundResource(R.drawable.tariff_close_bg);
            }
        });
        // Tapping the opened description collapses it and resets the toggle's colours, the same as
        // tapping the toggle again.
        tvTariffDescription.setOnClickListener(view -> {
            cancelAnimation();
            tvAbout.setTextColor(ContextCompat.getColor(activity, R.color.color_gray_979797));
            tvAbout.setBackgroundResource(R.drawable.tariff_close_bg);
        });

        // Keeps the card number as digit groups of four separated by single spaces and shows the
        // brand icon matching the digits typed so far.
        etCreditCardNumber.addTextChangedListener(new TextWatcher() {

            final int amexIcon = R.drawable.amex_logo;
            final int masterCardIcon = R.drawable.master_card_logo;
            final int visaIcon = R.drawable.visa_logo;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                final int DIVIDER_MODULO = 5; // means divider position is every 5th symbol beginning with 1
                final char DIVIDER = ' ';


                // At lengths 5, 10, 15… a trailing space means the user deleted the digit after
                // it, so the space is removed too. For example, "1234 5" becomes "1234 " and then
                // "1234".
                if (editable.length() > 0 && (editable.length() % DIVIDER_MODULO) == 0) {
                    final char c = editable.charAt(editable.length() - 1);
                    if (DIVIDER == c) {
                        editable.delete(editable.length() - 1, editable.length());
                    }
                }

                // The brand patterns only accept digits, so the spaces inserted for display are
                // stripped before matching.
                String numCard = editable.toString().replaceAll("\\s+", "");

                // The checks cannot overlap, because the patterns need different first digits, so
                // the order only decides which is tried first.
                if (numCard.matches(MASTER_CARD_PATTERN)) {
                    ivCardIcon.setImageResource(masterCardIcon);
                } else if (numCard.matches(AMEX_CARD_PATTERN)) {
                    ivCardIcon.setImageResource(amexIcon);
                } else if (numCard.matches(VISA_CARD_PATTERN)) {
                    ivCardIcon.setImageResource(visaIcon);
                } else {
                    // Resource id 0 clears the icon while the number matches no brand or is still
                    // incomplete.
                    ivCardIcon.setImageResource(0);
                }

                // Insert char where needed.
                if (editable.length() > 0 && (editable.length() % DIVIDER_MODULO) == 0) {
                    final char c = editable.charAt(editable.length() - 1);
                    // Only if its a digit where there should be a space we insert a space
                    if (Character.isDigit(c) && TextUtils.split(editable.toString(), String.valueOf(DIVIDER)).length <= 4) {
                        // Typing a fifth digit turns "12345" into "1234 5". This insert fires the
                        // watcher again at length 6, where nothing more happens. No space is added
                        // once the text already splits into more than four groups.
                        editable.insert(editable.length() - 1, String.valueOf(DIVIDER));
                    }
                }
            }
        });

        // Opens the card.io scanner; the expiry date must be captured, but CVV and postal code are
        // not asked for. The result comes back in onActivityResult under SCAN_CARD_CODE.
        tvScanText.setOnClickListener(view -> {
            Intent scanIntent = new Intent(activity, CardIOActivity.class);
            scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_EXPIRY, true);
            scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_CVV, false);
            scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_POSTAL_CODE, false);
            startActivityForResult(scanIntent, SCAN_CARD_CODE);
            if (activity != null) {
                activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        });

        // Disabling the button blocks repeat sends while the request is pending. Only an error
        // dialog's OK enables it again, because success closes the activity.
        btnSend.setOnClickListener(view1 -> {
            if (isValidCard()) {
                btnSend.setClickable(false);
                JsonObject payment = buildPayment(tariff);
                sendPayment(payment);
            } else {
                btnSend.setClickable(true);
                Toast.makeText(activity, R.string.fill_all_card_fields, Toast.LENGTH_SHORT).show();
            }
        });

        // Any touch on the root layout hides the keyboard. Returning false lets the touch still
        // reach other handlers.
        rlMain.setOnTouchListener((view3, event) -> {
            KeyboardHelper.hideKeyboard(view, activity);
            return false;
        });
    }

    /**
     * Expands the description from height 0 to its natural height over 350 ms while fading it in.
     * The toggle calls this directly, and once more after layout.
     */
    private void startAnimation() {
        tvTariffDescription.setVisibility(View.VISIBLE);
        tvTariffDescription.setAlpha(0);
        // Measuring at most the current width with unbounded height gives the height the wrapped
        // text needs, which is where the expansion stops.
        final int width = this.tvTariffDescription.getWidth();
        tvTariffDescription.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final int targetHeight = tvTariffDescription.getMeasuredHeight();

        // Height starts at 0 so the first frame does not flash the full text before the animation
        // grows it.
        tvTariffDescription.getLayoutParams().height = 0;

        // Each frame sets the height to that fraction of the target; at interpolatedTime 0.5 with
        // a 200 px target the height is 100 px. willChangeBounds reports that the view's size
        // changes.
        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation transformation) {
                tvTariffDescription.getLayoutParams().height = (int) (targetHeight * interpolatedTime);
                tvTariffDescription.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        animation.setDuration(350);
        // The fade runs in two 350 ms steps, to 0.7 alpha and then to full opacity.
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                tvTariffDescription.animate().alpha(0.7f).setInterpolator(new DecelerateInterpolator()).setDuration(350).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        tvTariffDescription.animate().alpha(1).setInterpolator(new DecelerateInterpolator()).setDuration(350);
                    }
                });
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        tvTariffDescription.startAnimation(animation);
    }

    /**
     * Collapses the description from its measured height to 0 while fading it out, then sets it
     * GONE. That state is what the toggle in initViews checks.
     */
    private void cancelAnimation() {
        // The start value is the last measured height, the one that startAnimation's measure call
        // left behind.
        final ValueAnimator anim = ValueAnimator.ofInt(tvTariffDescription.getMeasuredHeight(), 0);

        anim.addUpdateListener(valueAnimator -> {
            int val = (Integer) valueAnimator.getAnimatedValue();
            tvTariffDescription.getLayoutParams().height = val;
            tvTariffDescription.requestLayout();
        });

        anim.setDuration(350);
        anim.addListener(new AnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator, boolean isReverse) {
            }

            @Override
            public void onAnimationStart(Animator animator, boolean isReverse) {
            }
        });

        // The height animator is started from the fade's start callback, so the collapse and the
        // fade run together over the same 350 ms.
        tvTariffDescription.animate().alpha(0).setInterpolator(new DecelerateInterpolator()).setDuration(350).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                tvTariffDescription.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                anim.start();
            }
        });
    }

    /**
     * Only SCAN_CARD_CODE results are handled here. Any result without a scan extra, such as a
     * cancelled scan, shows a toast instead.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SCAN_CARD_CODE) {
            if (data != null && data.hasExtra(CardIOActivity.EXTRA_SCAN_RESULT)) {
                CreditCard scanResult = data.getParcelableExtra(CardIOActivity.EXTRA_SCAN_RESULT);

                if (scanResult != null) {
                    // card.io's formatted number already contains spaces, and the text watcher
                    // also runs on setText, so the brand icon is updated as well.
                    etCreditCardNumber.setText(scanResult.getFormattedCardNumber());

                    // Expiry fields are filled only when card.io reports a valid expiry date;
                    // otherwise whatever the user typed stays.
                    if (scanResult.isExpiryValid()) {
                        etCreditCardMonth.setText(String.valueOf(scanResult.expiryMonth));
                        etCreditCardYear.setText(String.valueOf(scanResult.expiryYear));
                    }

                    String cvv = scanResult.cvv;
                    if (cvv != null) {
                        etCreditCardCvv.setText(cvv);
                    }
                }
            } else {
                Toast.makeText(activity, "Scan was canceled", Toast.LENGTH_SHORT).show();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Checks only that the holder name, CVV, month, number and year are non-empty. Contact fields
     * are not checked, and no format is checked.
     */
    private boolean isValidCard() {
        boolean isValid = !etCardHolderName.getText().toString().isEmpty();

        isValid = !etCreditCardCvv.getText().toString().isEmpty() && isValid;

        isValid = !etCreditCardMonth.getText().toString().isEmpty() && isValid;

        isValid = !etCreditCardNumber.getText().toString().isEmpty() && isValid;

        isValid = !etCreditCardYear.getText().toString().isEmpty() && isValid;

        return isValid;
    }

    /**
     * Builds {"user": {...}} from the current field values. The checkbox gives auto_renewal, and
     * the tariff id is sent as a string.
     */
    private JsonObject buildPayment(TariffsList tariff1) {
        JsonObject job = new JsonObject();
        JsonObject jobUser = new JsonObject();

        jobUser.addProperty("auto_renewal", checkBoxAutoRenewal.isChecked());
        // Spaces added by the formatter or by card.io are removed, so "1234 5678" is sent as
        // "12345678".
        jobUser.addProperty("card_number", etCreditCardNumber.getText().toString().replaceAll("\\s", ""));
        jobUser.addProperty("card_holder", etCardHolderName.getText().toString());
        jobUser.addProperty("valid_thru_month", etCreditCardMonth.getText().toString());
        jobUser.addProperty("valid_thru_year", etCreditCardYear.getText().toString());
        jobUser.addProperty("cvv2", etCreditCardCvv.getText().toString());
        jobUser.addProperty("email", etEmail.getText().toString());
        jobUser.addProperty("tariff_id", String.valueOf(tariff1.getId()));
        jobUser.addProperty("first_name", etFirstName.getText().toString());
        jobUser.addProperty("last_name", etLastName.getText().toString());

        job.add("user", jobUser);

        return job;
    }

    /**
     * Posts the payment through the profile update endpoint. Success shows a dialog whose OK
     * closes the activity; an HTTP error or a network failure shows an error dialog whose OK
     * re-enables sending.
     */
    private void sendPayment(JsonObject payment) {
        activity.getPrivilixApiService().updateProfile(payment).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(@NonNull Call<Void> call, @NonNull Response<Void> response) {
                // The user may have left the screen before the answer came.
                if (!isAdded()) return;
                // A non-2xx response lands here too, not in onFailure, so both paths show the same
                // error message.
                if (response.isSuccessful()) {
                    InfoMainDialog dialog = new InfoMainDialog(getActivity());
                    dialog.setMessage(getString(R.string.send_payment_info_successfull));
                    dialog.setPositiveButton(getString(R.string.dialog_ok), clickedDialog -> {
                        activity.finish();
                        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    });
                    dialog.show();
                } else {
                    InfoMainDialog dialog = new InfoMainDialog(getActivity());
                    dialog.setMessage(getString(R.string.send_payment_info_error));
                    dialog.setPositiveButton(getString(R.string.dialog_ok), clickedDialog -> {
                        btnSend.setClickable(true);
                    });
                    dialog.show();
                }
            }

            @Override
            public void onFailure(@NonNull Call<Void> call, @NonNull Throwable t) {
                if (!isAdded()) return;
                InfoMainDialog dialog = new InfoMainDialog(getActivity());
                dialog.setMessage(getString(R.string.send_payment_info_error));
                dialog.setPositiveButton(getString(R.string.dialog_ok), clickedDialog -> {
                    btnSend.setClickable(true);
                });
                dialog.show();
            }
        });
    }
}
