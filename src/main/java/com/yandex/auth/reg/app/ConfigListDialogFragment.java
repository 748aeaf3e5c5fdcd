/*
 * Variant of ListDialogFragment that builds its rows with DecoratedArrayAdapter, passing a
 * ResourceResolver made from the current activity and its config.
 */
package com.yandex.auth.reg.app;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.widget.ArrayAdapter;

import com.yandex.auth.R;
import com.yandex.auth.util.ResourceResolver;

public final class ConfigListDialogFragment extends ListDialogFragment {

  @Override
  protected final ArrayAdapter<String> createAdapter(Context context) {
    FragmentActivity activity = getActivity();
    ResourceResolver resolver = new ResourceResolver(activity, getConfig());
    return new DecoratedArrayAdapter<String>(context, resolver, R.layout.am_dialog_item, items);
  }

}
