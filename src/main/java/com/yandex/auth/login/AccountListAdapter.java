/*
 * Shows each account as one text row whose text is built from the account's name.
 */
package com.yandex.auth.login;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.yandex.auth.AuthHelper;
import com.yandex.auth.R;
import com.yandex.auth.YandexAccount;

final class AccountListAdapter extends ArrayAdapter<YandexAccount> {

    public AccountListAdapter(Context context) {
        super(context, R.layout.am_accounts_list_item);
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        // An ArrayAdapter built from a layout resource alone needs that layout's root to be a
        // TextView, which is what makes this cast hold; the default toString text is then
        // replaced.
        TextView itemView = (TextView) super.getView(position, convertView, parent);
        CharSequence text = AuthHelper.createForegroundText(getItem(position).name);
        itemView.setText(text);
        return itemView;
    }

}
