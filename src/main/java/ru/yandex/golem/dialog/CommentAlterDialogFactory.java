package ru.yandex.golem.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import ru.yandex.golem.R;
import ru.yandex.golem.util.AlertHelper;

/**
 * The dialog that asks for a comment on the selected events. A blank comment is refused and the
 * dialog stays open.
 */
public class CommentAlterDialogFactory {

	public interface OnCommentListener {
		void onComment(String message);

		void onCancelled();
	}

	public static AlertDialog createSetDowntimeDialog(final Activity activity, final OnCommentListener listener) {
		final EditText messageEditText = new EditText(activity);
		messageEditText.setId(R.id.commentEditText);
		final AlertDialog alertDialog = new AlertDialog.Builder(activity)
			.setTitle(R.string.comment)
			.setView(messageEditText)
			.setPositiveButton(android.R.string.ok, null)
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					listener.onCancelled();
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					listener.onCancelled();
				}
			})
			.create();
		alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				Button ok = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
				ok.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						String message = messageEditText.getText().toString();
						if (TextUtils.isEmpty(message.trim())) {
							AlertHelper.showAlert(activity, R.string.comment_is_too_short);
						} else {
							listener.onComment(message);
							alertDialog.dismiss();
						}
					}
				});
			}
		});
		return alertDialog;
	}
}
