/*
 * Declares the callbacks a listener receives for actions on messages: taps, long taps, resends,
 * per-topic more-info taps, sticker downloads, reply taps and request events.
 */
package com.privilix.privilix.interfaces;

import com.privilix.privilix.entities.message.Message;
import com.privilix.privilix.entities.message.MessageReply;

public interface OnItemMessageListener {

    void onClickMessage(Message message, int currentMarker);

    void onAgainSendMessage(Message message);

    void onLongClickMessage(Message message);

    void onCurrencyMoreInfoClick(Message message);

    void onMedicineMoreInfoClick(Message message, String start);

    void onAtmMoreInfoClick(Message message, String start);

    void onLegalMoreInfoClick(Message message, String start);

    /**
     * Unlike the other more-info callbacks, this one receives plain values instead of the Message.
     */
    void onWeatherMoreInfoClick(int day, String city, String country);

    void onAccountingMoreInfoClick(Message mMessage, String start);

    void onAtmClick(Message mMessage, String start);

    void onStickerDownload(Message mMessage);

    /**
     * Receives the MessageReply itself, not a Message.
     */
    void onClickReplyMessage(MessageReply mMessage);

    void onClickRequestsMessage();

    void onScreenMessage(String selectGate, String titleMessage);

    void onClickRequestMore(long idRequest, int from);

    void onLoadedRequestMessage();

}
