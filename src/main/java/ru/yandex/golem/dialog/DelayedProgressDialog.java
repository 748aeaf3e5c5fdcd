/*
 * Defers showing the progress dialog by 400 ms through a Handler on the creating thread's looper,
 * so work that ends quickly never shows it; dismiss cancels a pending show.
 */
package ru.yandex.golem.dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;

public class DelayedProgressDialog extends ProgressDialog {
	private static final int SHOW_DELAY_MS = 400;
	
	private final Handler handler = new Handler(); 
			
	private final Runnable showDialog = new Runnable() {
		@Override
		public void run() {
			showWithoutDelay();
		}
	};		
	
	public DelayedProgressDialog(Context context) {
		super(context);
	}	
	
	public DelayedProgressDialog(Context context, int theme) {
		super(context, theme);
	}
	
	@Override
	public void show() {
		showWithDelay();
	}
	
	private void showWithDelay() {
		// Removing first makes a repeated show restart the delay instead of queuing several shows.
		handler.removeCallbacks(showDialog);
		handler.postDelayed(showDialog, SHOW_DELAY_MS);
	}
	
	private void showWithoutDelay() {
		super.show();
	}
	
	@Override
	public void dismiss() {
		super.dismiss();		
		// Cancelling the pending post matters when dismiss comes early: show at 0 ms and dismiss
		// at 300 ms, and the dialog never appears.
		handler.removeCallbacks(showDialog);		
	}
}
