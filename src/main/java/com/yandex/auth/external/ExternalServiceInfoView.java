/*
 * Inflates its layout into itself when constructed and looks up the logo and title views once.
 * Callers then set them through the public fields.
 */
package com.yandex.auth.external;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.yandex.auth.R;

/**
 * A row of the external mail service list: the service's logo and title.
 */
public class ExternalServiceInfoView extends FrameLayout {

    public final ImageView icon;
    public final TextView label;

    public ExternalServiceInfoView(Context context) {
        super(context);
        // attachToRoot true makes this FrameLayout the parent, so the findViewById calls below
        // find the children.
        LayoutInflater.from(context).inflate(R.layout.am_view_external_service_info, this, true);
        icon = (ImageView) findViewById(R.id.amLogotypeImageView);
        label = (TextView) findViewById(R.id.amTitleTextView);
    }
}
