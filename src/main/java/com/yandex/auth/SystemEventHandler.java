/*
 * Receives broadcasts and hands each intent on to BackupAccountsService, changing only its target
 * component, so the service sees the same action and extras.
 */
package com.yandex.auth;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.yandex.auth.sync.BackupAccountsService;
import com.yandex.auth.util.AuthUtils;

public class SystemEventHandler extends BroadcastReceiver {

    static {
        // The returned name is discarded.
        AuthUtils.getClassName(SystemEventHandler.class);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Makes the received intent explicit so startService reaches exactly this package's
        // service.
        intent.setComponent(new ComponentName(context, BackupAccountsService.class));
        context.startService(intent);
    }
}
