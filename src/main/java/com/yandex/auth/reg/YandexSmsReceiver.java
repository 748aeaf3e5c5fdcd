/*
 * Watches incoming SMS for a one-time code and hands it to a listener. onReceive turns the
 * broadcast's pdus into SmsMessage objects and scans them in order for a message from a fixed
 * sender. It delivers the first run of four digits it finds. The listener is held weakly, so once
 * it is discarded, delivery stops without notice.
 */
package com.yandex.auth.reg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.telephony.SmsMessage;

import com.yandex.auth.util.AuthUtils;

import java.lang.ref.WeakReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class YandexSmsReceiver extends BroadcastReceiver {
    static {
        AuthUtils.getClassName(PhoneConfirmFragment.class);
    }

    public interface SmsCodeListener {
        void onCodeReceived(String body);
    }

    private static String findOtpCode(SmsMessage[] messages) {
        for (final SmsMessage message : messages) {
            final String address = message.getDisplayOriginatingAddress();

            // The sender is trimmed before comparing, and a null sender never matches.
            if ("ExampleSender".equals(address != null ? address.trim() : null)) {
                final String body = message.getMessageBody();

                // find returns the first four consecutive digits anywhere in the body, so "Code
                // 123456" yields "1234". A message without such a run is skipped, and scanning
                // continues.
                final Pattern pattern = Pattern.compile("\\d{4}");
                final Matcher matcher = pattern.matcher(body);
                final String otp = matcher.find() ? matcher.group() : null;

                if (otp != null) return otp;
            }
        }
        return null;
    }

    private static SmsMessage[] extractSmsMessages(Bundle bundle) {
        // Each pdus entry is one raw SMS PDU, and a long SMS arrives as several entries.
        Object[] pdus = (Object[]) bundle.get("pdus");
        SmsMessage[] msgs = new SmsMessage[pdus.length];
        for (int i = 0; i < pdus.length; i++) {
            msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
        }
        return msgs;
    }


    private final WeakReference<SmsCodeListener> listenerRef;

    public YandexSmsReceiver(SmsCodeListener listener) {
        super();
        this.listenerRef = new WeakReference<>(listener);
    }

    public static IntentFilter getIntentFilter() {
        return new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        new StringBuilder("onReceive: ").append(intent);
        if ("android.provider.Telephony.SMS_RECEIVED".equals(intent.getAction())) {
            Bundle bundle = intent.getExtras();
            new StringBuilder("bundle: ").append(bundle);
            if (bundle != null) {
                // Messages are decoded only while the listener is still reachable.
                SmsCodeListener listener = listenerRef.get();
                if (listener != null) {
                    final SmsMessage[] messages = extractSmsMessages(bundle);
                    String code = findOtpCode(messages);
                    if (code != null) {
                        listener.onCodeReceived(code);
                    }
                }
            }
        }
    }
}
