/*
 * Binds a robot text message. The content is passed through the card masks before it is shown in
 * an expandable MoreView, the time is set, and search highlighting is applied after binding and
 * after search-text changes. Long presses on the row or the text go to this holder.
 */
package com.privilix.privilix.ui.adapters.chatViewHolder;

import android.view.View;
import android.widget.TextView;

import com.privilix.privilix.R;
import com.privilix.privilix.customView.MoreView;
import com.privilix.privilix.entities.Service;
import com.privilix.privilix.entities.Tariff;
import com.privilix.privilix.entities.message.Message;
import com.privilix.privilix.helpers.MaskCardHelper;
import com.privilix.privilix.interfaces.OnItemMessageListener;

public class TextRobotViewHolder extends ChatViewHolder {

    private final MoreView mvText;
    private final TextView tvDate;

    public TextRobotViewHolder(View itemView, Service service, Tariff tariff) {
        super(itemView, service, tariff);

        mvText = itemView.findViewById(R.id.mv_text);
        tvDate = itemView.findViewById(R.id.tv_date);
    }

    @Override
    public void setMessage(Message message, boolean isLastCollection, int lastPosition, OnItemMessageListener listener) {
        super.setMessage(message, isLastCollection, lastPosition, listener);

        String[] cardNumberMask = tvDate.getResources().getStringArray(R.array.card_mask);
        // Card numbers inside the message text are masked with the card_mask patterns before
        // display.
        mvText.setText(MaskCardHelper.transformByMasks(message.getContent(), cardNumberMask));

        tvDate.setText(message.getTime());
        // Highlighting covers both the MoreView's text and its "more" view, and runs after the
        // masked text is set.
        highlightSearchResult(mvText.getTextView(), mvText.getMoreView(), false);

        itemView.setOnLongClickListener(this);
        // Registered on the text as well as the row, so a long press on either reaches the same
        // handler.
        mvText.setOnLongClickListener(this);
    }

    @Override
    public void onTextChange(String text) {
        super.onTextChange(text);

        // Only re-highlights the text already shown. The content is not masked again here.
        highlightSearchResult(mvText.getTextView(), mvText.getMoreView(), false);
    }
}
