/*
 * Single-choice list dialog set up from a Bundle that holds a tag, a title string resource and a
 * list of strings. A tap passes the tag, the list and the position to the target fragment, then
 * dismisses the dialog. The window flags come from a ResourceResolver built over the activity's
 * config, and subclasses can supply their own row adapter through createAdapter.
 */
package com.yandex.auth.reg.app;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.yandex.auth.AmConfig;
import com.yandex.auth.AuthHelper;
import com.yandex.auth.ConfigBuilder;
import com.yandex.auth.R;
import com.yandex.auth.base.ConfigProvider;
import com.yandex.auth.util.ResourceResolver;

import java.util.ArrayList;
import java.util.List;

public class ListDialogFragment extends DialogFragment implements ConfigProvider {

  protected List<String> items;
  /**
   * Returned unchanged to the listener, so one target fragment can tell apart several dialogs.
   */
  public String tag;
  private int titleResId;

  public static interface ItemSelectListener {
    public void onItemSelected(String tag, AdapterView<?> contents, int position);
  }

  /**
   * The keys written here are exactly the ones readArguments reads.
   */
  public static Bundle createArguments(String tag, int title, ArrayList<String> items) {
    Bundle args = new Bundle();
    args.putString("tag", tag);
    args.putInt("title", title);
    args.putStringArrayList("strings", items);
    return args;
  }

  private void readArguments() {
    Bundle args = getArguments();
    tag = args.getString("tag");
    items = args.getStringArrayList("strings");
    titleResId = args.getInt("title");
  }

  protected ArrayAdapter<String> createAdapter(Context context) {
    return new ArrayAdapter<String>(context, R.layout.am_dialog_item, items);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // A retained instance needs the dismiss-message handling in onDestroyView.
    setRetainInstance(true);
  }

  @Override
  public void setArguments(Bundle arguments) {
    super.setArguments(arguments);
    // Reading right away makes tag and items available before onCreate; a null bundle would throw
    // inside readArguments.
    readArguments();
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    Dialog dialog = super.onCreateDialog(savedInstanceState);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    FragmentActivity activity = getActivity();
    ResourceResolver resolver = new ResourceResolver(activity, getConfig());
    // The checks are exclusive: when hasErikaTheme is true, useErikaStyle is not consulted.
    if (resolver.hasErikaTheme()) {
      AuthHelper.addWindowFlags(dialog, 4);
    } else if (resolver.useErikaStyle()) {
      AuthHelper.addWindowFlags(dialog, 8);
    }
    return dialog;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    readArguments();
    FragmentActivity activity = getActivity();
    // The window background is cleared so only the inflated layout's own background shows.
    getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    View view = inflater.inflate(R.layout.am_list_dialog, container, false);
    ((TextView) view.findViewById(R.id.dialog_title)).setText(titleResId);

    ListView list = (ListView) view.findViewById(android.R.id.list);
    list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    ArrayAdapter<String> adapter = createAdapter(activity);
    list.setAdapter(adapter);
    list.setOnItemClickListener(new ItemClickListener());
    return view;
  }

  @Override
  public void onDestroyView() {
    Dialog dialog = getDialog();
    if (dialog != null && getRetainInstance()) {
      // Clearing the dismiss message keeps the retained dialog from being dismissed when its view
      // is destroyed during re-creation.
      dialog.setDismissMessage(null);
    }
    super.onDestroyView();
  }

  @Override
  public final AmConfig getConfig() {
    FragmentActivity activity = getActivity();
    // Returns null while detached; ResourceResolver then receives a null config.
    return activity != null ? ConfigBuilder.configFromActivityIntent(activity) : null;
  }

  final class ItemClickListener implements AdapterView.OnItemClickListener {
    private ListDialogFragment owner = ListDialogFragment.this;

    @Override
    public final void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
      // The listener is called only while the fragment is attached, and the target fragment must
      // implement ItemSelectListener or the cast fails; the dialog is dismissed in either case.
      if (owner.getActivity() != null) {
        ItemSelectListener listener = (ItemSelectListener) owner.getTargetFragment();
        listener.onItemSelected(owner.tag, adapterView, i);
      }
      owner.dismiss();
    }
  }
}
