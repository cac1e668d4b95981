/*
 * Shows a progress dialog that cannot be cancelled, with a message and a progress bar. setStatus
 * can be called before or after the dialog exists: it always stores the values and updates any
 * views already inflated. onCreateDialog reapplies the stored status, and the values survive
 * recreation through onSaveInstanceState. A max of 0 hides the bar.
 */
package br.com.selvotor.sscontentores;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

public class StatusDialogFragment extends DialogFragment { 
    private static final String TAG = "StatusDialogFragment";

	/**
	 * Holds the last status passed to setStatus, reapplied when the dialog is built or restored.
	 */
	int mProgress;
	int mMax;
	String mText;

	TextView text;
	ProgressBar pb;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction 
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View layout = inflater.inflate(R.layout.status, null);
		text = layout.findViewById(R.id.textView1);
		pb = layout.findViewById(R.id.progressBar1);
		if (savedInstanceState != null) {
			mText = savedInstanceState.getString("mText");
			mProgress = savedInstanceState.getInt("mProgress");
			mMax = savedInstanceState.getInt("mMax");
		}
		// Without a message, the views keep the layout's defaults.
		if (mText != null) {
			setStatus(mText, mProgress, mMax);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder	.setCancelable(false)
		       .setView(layout);

		Dialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);     // does not cancel when touching outside 
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {   // does not cancel when hitting back key		
		    @Override
		    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) { 
		        // Consuming the back key keeps the dialog open until the caller dismisses it.
		        if (keyCode == KeyEvent.KEYCODE_BACK) { // block the back key pressed
		            return true;
		        } else {
		            return false;
		        }
		    }
		});  
		return dialog;
	}

	public void setStatus(String text, int progress, int max) {
		mText = text;
		mProgress = progress;
		mMax = max;
		if (this.text != null) {
			this.text.setText(text);
		}
		if (pb != null) {
			// A max of 0 hides the bar but keeps its space. Otherwise setStatus("x", 3, 10) shows
			// 3 of 10.
			if (max == 0) {
				pb.setVisibility(ProgressBar.INVISIBLE);
			} else {
				pb.setMax(max);
				pb.setProgress(progress);
				pb.setVisibility(ProgressBar.VISIBLE);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saved so a recreated dialog shows the same text and progress.
		outState.putString("mText", mText);
		outState.putInt("mProgress", mProgress);
		outState.putInt("mMax", mMax);
		super.onSaveInstanceState(outState);
	}
}
