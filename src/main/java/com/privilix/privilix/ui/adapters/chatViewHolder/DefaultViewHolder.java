/*
 * Binds a plain chat message: its text and time. After each bind and each search-text change, it
 * re-applies search highlighting to the text view.
 */
package com.privilix.privilix.ui.adapters.chatViewHolder;

import android.view.View;
import android.widget.TextView;

import com.privilix.privilix.R;
import com.privilix.privilix.entities.Service;
import com.privilix.privilix.entities.Tariff;
import com.privilix.privilix.entities.message.Message;
import com.privilix.privilix.interfaces.OnItemMessageListener;

public class DefaultViewHolder extends ChatViewHolder {

    private final TextView tvContent;
    private final TextView tvDate;

    public DefaultViewHolder(View itemView, Service service, Tariff tariff) {
        super(itemView, service, tariff);

        tvContent = itemView.findViewById(R.id.tv_content);
        tvDate = itemView.findViewById(R.id.tv_date);
    }

    @Override
    public void setMessage(Message message, boolean isLastCollection, int lastPosition, OnItemMessageListener listener) {
        super.setMessage(message, isLastCollection, lastPosition, listener);

        tvContent.setText(message.getContent());
        tvDate.setText(message.getTime());
        // Runs after setText, so highlighting is applied to the text just set rather than to the
        // previous message's.
        highlightSearchResult(tvContent, null, false);
    }

    @Override
    public void onTextChange(String text) {
        super.onTextChange(text);

        // Re-highlights the current text whenever the search text changes, without rebinding the
        // message.
        highlightSearchResult(tvContent, null, false);
    }
}
