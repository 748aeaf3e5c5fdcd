/*
 * Feeds a list of ExternalAuthHandler items to an Android adapter view. Each row is an
 * ExternalServiceInfoView that shows only the icon from the handler's ExternalServiceInfo. Rows
 * are looked up by position in the list passed to the constructor.
 */
package com.yandex.auth.external;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * Adapter for auth methods that not related to internal user auth
 */
public final class ExternalServiceAdapter extends BaseAdapter
{

    private List<ExternalAuthHandler> items;

    private Context context;

    public ExternalServiceAdapter(Context context, List<ExternalAuthHandler> items)
    {
        this.context = context;
        this.items = items;
    }

    @Override
    public final int getCount()
    {
        return items.size();
    }

    public final ExternalAuthHandler getItemAt(int position)
    {
        return items.get(position);
    }

    @Override
    public final Object getItem(int position)
    {
        return getItemAt(position);
    }

    @Override
    public final long getItemId(int position)
    {
        // Every position reports the same id, 0.
        return 0;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent)
    {
        ExternalServiceInfoView view = null;

        // A recycled view is reused only when it is an ExternalServiceInfoView; any other view
        // type is replaced with a new one.
        if (convertView != null && convertView instanceof ExternalServiceInfoView) {
            view = (ExternalServiceInfoView) convertView;
        } else {
            view = new ExternalServiceInfoView(context);
        }

        final ExternalServiceInfo item = getItemAt(position).info;

        // The label is always hidden, so textRes is not shown in this adapter.
        view.label.setVisibility(View.GONE);

        // An imageRes of 0 or below is treated as having no icon, and the icon view is removed
        // from the layout.
        if (item.imageRes > 0) {
            view.icon.setImageResource(item.imageRes);
            view.icon.setVisibility(View.VISIBLE);
        } else {
            view.icon.setVisibility(View.GONE);
        }

        return view;
    }
}
