/*
 * Builds the dialog in which a user picks a downtime length in days, hours and minutes, chooses
 * its target and types a comment. The pickers, radio group and comment field are captured by the
 * listeners that createSetDowntimeDialog attaches. Both the positive button and the keyboard's
 * editor action read them, check the total length against a minimum resource and the comment for
 * visible text, and only then pass the values to OnSetDowntimeListener and dismiss. A failed check
 * shows an alert and leaves the dialog open, while each cancel path reports onCancelled.
 */
package ru.yandex.golem.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.Formatter;
import java.util.Locale;

import ru.yandex.golem.R;
import ru.yandex.golem.model.DowntimeTarget;
import ru.yandex.golem.util.AlertHelper;

public class SetDowntimeAlterDialogFactory {	
	/**
	 * Shared by all three pickers; the builder is emptied before each call so the result holds
	 * only the latest value, e.g. 7 becomes "07" and 23 stays "23".
	 */
	private static final NumberPicker.Formatter TWO_DIGIT_FORMATTER = new NumberPicker.Formatter() {
	    final StringBuilder mBuilder = new StringBuilder();
	    final Formatter mFmt = new Formatter(mBuilder, Locale.US);
	    final Object[] mArgs = new Object[1];
	    
	    @Override
	    public String format(int value) {
	        mArgs[0] = value;
	        mBuilder.delete(0, mBuilder.length());
	        mFmt.format("%02d", mArgs);	        
	        return mFmt.toString();
	    }
	};
	
	/**
	 * Receives either the checked values or a cancellation; the factory tests it for null before
	 * every call, so a null listener is allowed.
	 */
	public interface OnSetDowntimeListener {
		void onSetDowntime(String comment,
				int downtimeDays,				
				int downtimeHour,
				int downtimeMinutes,
				DowntimeTarget downtimeTarget);
		
		void onCancelled();
	}	
	
	public static AlertDialog createSetDowntimeDialog(
			final Activity activity,
			final OnSetDowntimeListener setDowntimeListener) {
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
		alertBuilder.setTitle(R.string.set_downtime);
		
		// Hours and minutes start at resource defaults, while days start at 0.
		final int 
			defaultDowntimeHours = activity.getResources().getInteger(R.integer.default_downtime_hours),
			defaultDowntimeMinutes = activity.getResources().getInteger(R.integer.default_downtime_minutes);				
		final LayoutInflater inflater = activity.getLayoutInflater();
		
		View setDowntimeView = inflater.inflate(R.layout.set_downtime_dialog_content, null);
		final NumberPicker daysPicker = (NumberPicker) setDowntimeView.findViewById(R.id.daysNumberPicker);
		// Bounds are 0 to 30 days, 0 to 23 hours and 0 to 59 minutes, so the longest choice is 30
		// days 23:59.
		daysPicker.setMinValue(0);
		daysPicker.setMaxValue(30);
		daysPicker.setFormatter(TWO_DIGIT_FORMATTER);
		daysPicker.setValue(0);
		
		final NumberPicker hoursPicker = (NumberPicker) setDowntimeView.findViewById(R.id.hoursNumberPicker);
		hoursPicker.setMinValue(0);
		hoursPicker.setMaxValue(23);
		hoursPicker.setFormatter(TWO_DIGIT_FORMATTER);
		hoursPicker.setValue(defaultDowntimeHours);
		
		final NumberPicker minutesPicker = (NumberPicker) setDowntimeView.findViewById(R.id.minutesNumberPicker);
		minutesPicker.setMinValue(0);
		minutesPicker.setMaxValue(59);
		minutesPicker.setFormatter(TWO_DIGIT_FORMATTER);
		minutesPicker.setValue(defaultDowntimeMinutes);		
		
		final RadioGroup targetObjectGroup = (RadioGroup) setDowntimeView.findViewById(R.id.setDowntimeTargetObjectGroup);
		final EditText messageEditText = (EditText) setDowntimeView.findViewById(R.id.commentEditText);		   					    
									
		alertBuilder.setView(setDowntimeView);
		// The null listener still creates the button; its real handler is set in onShow so that a
		// failed check does not close the dialog, as AlertDialog's default button handling would.
		alertBuilder.setPositiveButton(R.string.set, null);
		alertBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Dismissing does not fire the cancel listener, so onCancelled is reported once
				// here; the cancel listener covers the back key and other cancels.
				if (setDowntimeListener != null) {
					setDowntimeListener.onCancelled();
				}
				dialog.dismiss();
			}
		});		 
	    alertBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {    	
    		@Override
    		public void onCancel(DialogInterface dialog) {	
    			if (setDowntimeListener != null) {
					setDowntimeListener.onCancelled();
				}
    		}
    	});
	    
	    final AlertDialog alertDialog = alertBuilder.create();
	    
	    alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
    	    @Override
    	    public void onShow(DialogInterface dialog) {
    	        // The button is looked up here because AlertDialog sets up its buttons only as the
    	        // dialog is shown.
    	        Button b = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
    	        if (b != null)
    	        	b.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View view) {
			            	
			            	final int
			            		downtimeDays = daysPicker.getValue(),
			            		downtimeHours = hoursPicker.getValue(),			            		
			            		downtimeMinutes = minutesPicker.getValue();
	    	        		
			            	// The length is checked before the comment, so with both wrong only
			            	// the length alert appears.
			            	if (downtimeIsTooSmall(activity, downtimeDays, downtimeHours, downtimeMinutes)) {
			            		notifyUserThatDowntimeIsTooSmall(activity);
			            		
			            	} else {
			            		final String message = messageEditText.getText().toString();		            		
			            		if (messageIsTooShort(message)) {
			            			notifyUserThatMessageIsTooShort(activity);
			            			
			            		} else {		            		
				            		if (setDowntimeListener != null) {
				            			// The target is OBJECT only when the object radio button
				            			// is checked; any other checked id, including none (-1),
				            			// gives EVENT_TYPE.
				            			setDowntimeListener.onSetDowntime(
				            					message, 
				    	        				downtimeDays, 
				    	        				downtimeHours, 				    	        				
				    	        				downtimeMinutes, 
				    	        				(targetObjectGroup.getCheckedRadioButtonId() == R.id.objectRadioButton) ?
				    	        						DowntimeTarget.OBJECT : DowntimeTarget.EVENT_TYPE);
				        			}
				        			alertDialog.dismiss();	
			            		}
			            	}
						}
					});
    	    }
    	});
	    
	    // Lets the keyboard action submit with the same checks as the positive button; returning
	    // true consumes the action even when a check fails.
	    messageEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            	
				final int
            		downtimeDays = daysPicker.getValue(),
            		downtimeHours = hoursPicker.getValue(),
            		downtimeMinutes = minutesPicker.getValue();
        		
            	if (downtimeIsTooSmall(activity, downtimeDays, downtimeHours, downtimeMinutes)) {
            		final String tooSmallDowntimeMessageFormat = activity.getString(R.string.too_small_downtime_message_format);

            		int minimumDowntimeMinutes = activity.getResources().getInteger(R.integer.minimum_downtime_minutes);
            		
                	AlertHelper.showAlert(
                			activity, 
                			String.format(tooSmallDowntimeMessageFormat, minimumDowntimeMinutes));     
            	} else {
            		final String message = messageEditText.getText().toString();
            		if (messageIsTooShort(message)) {
            			notifyUserThatMessageIsTooShort(activity);            			
            		} else {
                		if (setDowntimeListener != null) {
                			setDowntimeListener.onSetDowntime(
                					message, 
        	        				downtimeDays, 
        	        				downtimeHours,         	        								
        	        				downtimeMinutes, 
        	        				(targetObjectGroup.getCheckedRadioButtonId() == R.id.objectRadioButton) ?
        	        						DowntimeTarget.OBJECT : DowntimeTarget.EVENT_TYPE);
            			}
            			alertDialog.dismiss();    
            		}        		   		
            	}

				return true;
			}
	    });
	    
		// Shows the soft keyboard whenever the dialog window gets input focus, so the comment can
		// be typed at once.
		alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		
		return alertDialog;
	}
	
	private static void notifyUserThatDowntimeIsTooSmall(Activity activity) {
		// The format string gets the minimum in minutes as its one argument.
		final String tooSmallDowntimeMessageFormat = activity.getString(R.string.too_small_downtime_message_format);
		
		final int minimumDowntimeMinutes = activity.getResources().getInteger(R.integer.minimum_downtime_minutes); 		
		AlertHelper.showAlert(
    			activity, 
    			String.format(tooSmallDowntimeMessageFormat, minimumDowntimeMinutes));
	}
	
	private static void notifyUserThatMessageIsTooShort(Activity activity) {
		AlertHelper.showAlert(
    			activity, 
    			R.string.comment_is_too_short);
	}
	
	/**
	 * Compares in seconds: the minimum-minutes resource times 60 against the sum of the picker
	 * values. With a minimum of 10 minutes (600 s), 0 days 0 h 5 min gives 300 s and is rejected,
	 * while 10 minutes gives 600 s and passes since the test is strictly less than.
	 */
	private static boolean downtimeIsTooSmall(Context context, int downtimeDays, int downtimeHours, int downtimeMinutes) {		
		final int minimumDowntimeSeconds = context.getResources().getInteger(R.integer.minimum_downtime_minutes) * 60;
		// The largest choice, 30 days 23:59, is 2,678,340 s, well within int range before widening
		// to long.
		final long downtimeSeconds = downtimeDays * 24 * 60 * 60 + downtimeHours * 60 * 60 + downtimeMinutes * 60;
		
		return downtimeSeconds < minimumDowntimeSeconds;
	}
	
	private static boolean messageIsTooShort(String message) {
		// Null, empty and whitespace-only comments count as too short; any visible character
		// passes.
		return (TextUtils.isEmpty(message)) || (message.trim().length() == 0);
	}
}
