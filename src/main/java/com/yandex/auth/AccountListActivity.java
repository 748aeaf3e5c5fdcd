/*
 * Shows the accounts screen: the layout comes from getLayoutId, onCreate runs initSync and sets
 * the header text, and each resume registers this activity with AuthHelper.
 */
package com.yandex.auth;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.yandex.auth.base.AmActivity;

public class AccountListActivity extends AmActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initSync();
        ((TextView) findViewById(R.id.am_header)).setText(R.string.login_accounts);
    }

    @Override
    protected final int getLayoutId() {
        return R.layout.am_accounts;
    }

    @Override
    protected void onResume() {
        AuthHelper.setCurrentActivity(this);
        super.onResume();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see the newest one.
        setIntent(intent);
    }
}
