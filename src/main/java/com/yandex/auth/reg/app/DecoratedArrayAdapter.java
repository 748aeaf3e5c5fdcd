/*
 * ArrayAdapter that lets the base class bind each row's text, then replaces it with
 * AuthHelper.createForegroundText(text) unless the resolver's hasErikaTheme is true.
 */
package com.yandex.auth.reg.app;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.yandex.auth.AuthHelper;
import com.yandex.auth.util.ResourceResolver;

import java.util.List;

public final class DecoratedArrayAdapter<T> extends ArrayAdapter<T> {

  private ResourceResolver configHolder;

  public DecoratedArrayAdapter(
      Context context, ResourceResolver configHolder,
      int textViewResourceId, List contents) {
    super(context, textViewResourceId, contents);
    this.configHolder = configHolder;
  }

  @Override
  public final View getView(int position, View convertView, ViewGroup parent) {
    // The cast relies on the row layout being a TextView, as ArrayAdapter's resource-only
    // constructor also requires.
    TextView view = (TextView) super.getView(position, convertView, parent);
    String item = view.getText().toString();
    if (!configHolder.hasErikaTheme()) {
      view.setText(AuthHelper.createForegroundText(item));
    }

    return view;
  }
}
