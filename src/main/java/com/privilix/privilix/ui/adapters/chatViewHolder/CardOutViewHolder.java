/*
 * Binds an outgoing chat message carrying a bank card. It shows the time, the card number
 * formatted and masked with the chat card masks, and a brand logo picked by matching the raw
 * number against three patterns. Common binding runs first in ChatViewHolder.setMessage.
 */
package com.privilix.privilix.ui.adapters.chatViewHolder;

import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.privilix.privilix.R;
import com.privilix.privilix.entities.Service;
import com.privilix.privilix.entities.Tariff;
import com.privilix.privilix.entities.message.Message;
import com.privilix.privilix.entities.message.MessagePartsBank;
import com.privilix.privilix.helpers.MaskCardHelper;
import com.privilix.privilix.interfaces.OnItemMessageListener;

public class CardOutViewHolder extends ChatViewHolder {

    private final TextView tvDate;
    private final TextView tvCardNumber;
    private final ImageView ivCardIcon;

    public CardOutViewHolder(View itemView, Service service, Tariff tariff) {
        super(itemView, service, tariff);

        tvDate = itemView.findViewById(R.id.tv_date);
        tvCardNumber = itemView.findViewById(R.id.tv_credit_card);
        ivCardIcon = itemView.findViewById(R.id.iv_card_icon);
    }

    /**
     * Matched against the unformatted number. A 16-digit number starting 51–55 counts as
     * MasterCard, 15 digits starting 34 or 37 as Amex, and 13 or 16 digits starting with 4 as
     * Visa.
     */
    private static final String MASTER_CARD_PATTERN = "^5[1-5][0-9]{14}$";
    private static final String AMEX_CARD_PATTERN = "^3[47][0-9]{13}$";
    private static final String VISA_CARD_PATTERN = "^4[0-9]{12}(?:[0-9]{3})?$";

    @Override
    public void setMessage(Message message, boolean isLastCollection, int lastPosition, OnItemMessageListener listener) {
        super.setMessage(message, isLastCollection, lastPosition, listener);

        tvDate.setText(message.getTime());
        // Clears any bitmap left over from an earlier message on a recycled holder.
        ivCardIcon.setImageBitmap(null);
        MessagePartsBank messagePartsBank = message.getMessagePartsBank();

        if(messagePartsBank != null && messagePartsBank.getNumber() != null) {
            String[] cardNumberMask = tvDate.getContext().getResources().getStringArray(R.array.chat_card_mask);
            tvCardNumber.setText(MaskCardHelper.transformByChatMasks(MaskCardHelper.formatString(messagePartsBank.getNumber()), cardNumberMask));
        }

        // The type must be present, but only the number decides the logo. A number with spaces or
        // dashes matches no pattern.
        if(messagePartsBank != null && messagePartsBank.getType() != null && messagePartsBank.getNumber() != null) {
            if (messagePartsBank.getNumber().matches(MASTER_CARD_PATTERN)) {
                ivCardIcon.setImageResource(R.drawable.master_card_logo);
                ivCardIcon.setVisibility(View.VISIBLE);
            } else if (messagePartsBank.getNumber().matches(AMEX_CARD_PATTERN)) {
                ivCardIcon.setImageResource(R.drawable.amex_logo);
                ivCardIcon.setVisibility(View.VISIBLE);
            } else if (messagePartsBank.getNumber().matches(VISA_CARD_PATTERN)) {
                ivCardIcon.setImageResource(R.drawable.visa_logo);
                ivCardIcon.setVisibility(View.VISIBLE);
            } else {
                // No brand found: the logo is cleared and hidden, and the number is centred
                // vertically in its row.
                ivCardIcon.setImageResource(0);
                ivCardIcon.setVisibility(View.GONE);
                tvCardNumber.setGravity(Gravity.CENTER_VERTICAL);
            }
        }
    }
}
