/*
 * Screen listing four mail providers, each wrapped in a MailExternalAuth handler, plus a register
 * button. Tapping a row makes that handler the selected one and launches its flow. The button
 * starts registration through RegistrationHelper. Every activity result goes to the registration
 * helper and to the last selected handler.
 */
package com.yandex.auth;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.yandex.auth.base.AmActivity;
import com.yandex.auth.external.ExternalAuthHandler;
import com.yandex.auth.external.ExternalServiceAdapter;
import com.yandex.auth.external.ExternalServiceInfo;
import com.yandex.auth.external.mail.MailExternalAuth;
import com.yandex.auth.reg.RegistrationHelper;

import java.util.ArrayList;
import java.util.List;

public class ExternalServiceSelectActivity extends AmActivity implements View.OnClickListener,
    AdapterView.OnItemClickListener {

    /**
     * Last launched handler; null until the first tap, and afterwards the only handler that gets
     * activity results.
     */
    private ExternalAuthHandler selectedService;
    private ExternalServiceAdapter adapter;
    private RegistrationHelper registrator;
    private ListView listView;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built from the inherited config before any click listener is attached, so onClick and
        // onActivityResult can always use it.
        registrator = new RegistrationHelper(config);
        listView = (ListView) findViewById(R.id.amListView);
        final List<ExternalAuthHandler> providers = new ArrayList<>();

        // The order of additions sets the list positions: Yandex 0, Rambler 1, Yahoo 2, Outlook 3.
        final ExternalServiceInfo ownMail = AuthHelper.createYandexProvider();
        providers.add(new MailExternalAuth(ownMail));
        final ExternalServiceInfo rambler = AuthHelper.createRamblerProvider();
        providers.add(new MailExternalAuth(rambler));
        final ExternalServiceInfo yahoo = AuthHelper.createYahooProvider();
        providers.add(new MailExternalAuth(yahoo));
        final ExternalServiceInfo outlook = AuthHelper.createOutlookProvider();
        providers.add(new MailExternalAuth(outlook));

        adapter = new ExternalServiceAdapter(this, providers);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        findViewById(R.id.amRegisterButton).setOnClickListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both receivers get every result whatever the requestCode; this activity does not route
        // results.
        registrator.handleActivityResult(this, requestCode, resultCode, data);
        if (selectedService != null) {
            selectedService.onActivityResult(this, requestCode, resultCode, data);
        }
    }

    @Override
    protected final int getLayoutId() {
        return R.layout.am_activity_select_service_external;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final ExternalAuthHandler service = adapter.getItemAt(position);
        // A tap is accepted when nothing is selected yet or the current handler's enabled flag is
        // true. For example, after tapping row 1, a tap on row 2 is ignored while that handler's
        // enabled is false.
        if (selectedService == null || selectedService.enabled) {
            selectedService = service;
            selectedService.onLaunch(this);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.amRegisterButton) {
            registrator.startRegistration(this);
        }
    }
}
