/*
 * Shows a modal accept/decline dialog with a message and a text entry field, and reports the
 * button pressed plus the typed text to the host activity. The host must implement
 * AceiteDialogListener, because onAttach casts the activity to it. Callers set the title, message,
 * button labels and hint through the setters before the dialog is shown. onCreateDialog builds the
 * dialog from those values, using "Aceita ?", "SIM" and "NÃO" when they are null, and adds a
 * neutral button only when a label was given. The values are saved in onSaveInstanceState and read
 * back when the fragment is recreated, and neither the back key nor a tap outside closes the
 * dialog.
 */
package br.com.selvotor.sscontentores;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

public class AceiteDialogFragment extends DialogFragment { 
    private static final String TAG = "AceiteDialogFragment";
	/**
	 * The positive and negative callbacks receive the current contents of the entry field, while
	 * the neutral callback receives no text.
	 */
	public interface AceiteDialogListener {
		public void onAceiteDialogPositiveClick(DialogFragment dialog, String senha);
		public void onAceiteDialogNegativeClick(DialogFragment dialog, String senha);
		public void onAceiteDialogNeutralClick(DialogFragment dialog);
	}

	/**
	 * Assigned in onAttach; every button click is routed through it.
	 */
	AceiteDialogListener mListener;

	/**
	 * A null label means onCreateDialog falls back to its default; for neutralButton, null means
	 * the button is left out.
	 */
	String title;
	String text;
	String positiveButton;
	String negativeButton;
	String neutralButton;

	/**
	 * Null until onCreateDialog runs; kept so that setTitle can change a dialog that is already
	 * showing.
	 */
	Dialog dialog;
	TextView textView;
	EditText senhaView;
	String hint;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.d(TAG, "onAttach");
		// Verify that the host activity implements the callback interface
		try {
			mListener = (AceiteDialogListener) activity;
		} catch (ClassCastException e) {
			// Rethrown with the activity's description so the failure names the host that lacks
			// the interface.
			throw new ClassCastException(activity.toString()
					+ " must implement AceiteDialogListener");
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Log.d(TAG, "onCreateDialog");
		// Use the Builder class for convenient dialog construction 
		LayoutInflater inflater = getActivity().getLayoutInflater();
		// Inflated without a parent because the AlertDialog hosts the view through setView.
		View layout = inflater.inflate(R.layout.aceite, null);
		textView = layout.findViewById(R.id.textView1);
		senhaView = layout.findViewById(R.id.editText1);
		// savedInstanceState will be different than null if you are recreating a fragment AFTER it was already created 
		if (savedInstanceState != null) {
			// Text, title, button labels and hint are saved and restored.
			text = savedInstanceState.getString("text");
			title = savedInstanceState.getString("title");
			positiveButton = savedInstanceState.getString("positiveButton");
			negativeButton = savedInstanceState.getString("negativeButton");
			neutralButton = savedInstanceState.getString("neutralButton");
			hint = savedInstanceState.getString("hint");
		}
		// When text is null, the view keeps whatever text the layout defines.
		if (text != null) {
			textView.setText(text);
		}
		if (hint != null) {
			senhaView.setHint(hint);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder	.setTitle(title != null ? title : "Aceita ?")
		       .setView(layout)
		       .setCancelable(false)
		       .setPositiveButton(positiveButton != null ? positiveButton : "SIM", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// The field is read at click time, so the listener gets exactly what was typed
					// when the button was pressed.
					mListener.onAceiteDialogPositiveClick(AceiteDialogFragment.this, senhaView.getText().toString());
				}
			})
			.setNegativeButton(negativeButton != null ? negativeButton : "NÃO", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					mListener.onAceiteDialogNegativeClick(AceiteDialogFragment.this, senhaView.getText().toString());
				}
			});
		// A neutral button appears only if setNeutralButton received a non-null label before this
		// point.
		if (neutralButton != null) {
			builder.setNeutralButton(neutralButton, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						mListener.onAceiteDialogNeutralClick(AceiteDialogFragment.this);
					}
				});
		}
		// Create the AlertDialog object and return it
		dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);     // does not cancel when touching outside 
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {   // does not cancel when hitting back key		
		    @Override
		    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) { 
		        if (keyCode == KeyEvent.KEYCODE_BACK) { // block the back key pressed
		            // Consuming every back key event keeps the dialog open, while all other keys
		            // fall through to normal handling.
		            return true;
		        } else {
		            return false;
		        }
		    }
		});  
		return dialog;
	}

	/**
	 * Updates a dialog that is already showing, whereas the label and hint setters only take
	 * effect the next time onCreateDialog runs.
	 */
	public void setTitle(String text) {
		title = text;
		if (dialog != null) {
			dialog.setTitle(text);
		}
	}

	public void setNeutralButton(String text) {
		neutralButton = text;
	}

	public void setPositiveButton(String text) {
		positiveButton = text;
	}

	public void setNegativeButton(String text) {
		negativeButton = text;
	}

	public void setText(String text) {
		this.text = text;
		// textView exists only after onCreateDialog; before that, the stored text is applied when
		// the dialog is built.
		if (textView != null) {
			textView.setText(text);
		}
	}

	public void setHint(String text) {
		hint = text;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		Log.d(TAG, "onSaveInstance");
		// Null values are saved and restored as null, so a recreated dialog gets the same defaults
		// again.
		outState.putString("text", text);
		outState.putString("title", title);
		outState.putString("positiveButton", positiveButton);
		outState.putString("negativeButton", negativeButton);
		outState.putString("neutralButton", neutralButton);
		outState.putString("hint", hint);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy");
		super.onDestroy();
	}
}
