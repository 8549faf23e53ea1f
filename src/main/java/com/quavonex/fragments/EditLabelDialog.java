/*
 * Lets the user edit a text label, either as an AlertDialog built in onCreateDialog or embedded in
 * a layout through onCreateView. onCreateView inflates its own view only when getDialog() is null.
 * The starting text is the "label" argument that newInstance stores. The new text is delivered by
 * the OK button or the keyboard's Done action, to the listener from setOnLabelSetListener if one
 * is set, or otherwise to the host activity. In that case the activity must implement
 * OnLabelSetListener, or the cast throws ClassCastException. In both modes the soft keyboard is
 * asked to be visible.
 */
package com.quavonex.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.quavonex.androidtimer.R;

public class EditLabelDialog extends DialogFragment implements TextView.OnEditorActionListener {
	private EditText mEditText;

	private OnLabelSetListener mListener;
	/**
	 * A listener set here takes precedence over the host activity in both delivery paths.
	 */
	public void setOnLabelSetListener(OnLabelSetListener listener) {
		mListener = listener;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		// Stays null in dialog mode, so no second content view is added on top of the one from
		// onCreateDialog.
		View view = null;
		if (getDialog() != null) {
			// shown as a dialog: the content comes from onCreateDialog
		} else {
		    view = inflater.inflate(R.layout.layout_editlabel, container, false);
			mEditText = (EditText) view.findViewById(R.id.et_label);
			// placed in a layout: there is no dialog, so the keyboard is asked of the activity's window
			getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			mEditText.setOnEditorActionListener(this);
			mEditText.setText( getArguments().getString("label") );
			mEditText.requestFocus();
		}
		return view;
	}
	
	@Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean toRet = false;
    	// Only Done is consumed. Any other action returns false, so the editor performs its
    	// default handling.
    	if (EditorInfo.IME_ACTION_DONE == actionId ) {
           if(mListener!=null) {
        	   mListener.onLabelSet( mEditText.getText().toString() );
           } else {        	   
        	   ((OnLabelSetListener) getActivity()).onLabelSet( mEditText.getText().toString() );        
           }
           // Closes the fragment after delivery in both dialog and embedded mode.
           dismiss();
           toRet = true;
        }
        return toRet;
    }
	
	public Dialog onCreateDialog (Bundle savedInstanceState) {
		View mView = getActivity().getLayoutInflater().inflate(R.layout.layout_editlabel, null);
		mEditText = (EditText) mView.findViewById(R.id.et_label);
		mEditText.setOnEditorActionListener(this);
		mEditText.setText(getArguments().getString("label"));
		mEditText.requestFocus();
		Dialog toRet = new AlertDialog.Builder(getActivity()).setTitle(R.string.select_a_label)
				.setView(mView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
					            if(mListener!=null) {
					            	mListener.onLabelSet( mEditText.getText().toString() );
					            } else { 
					            	((OnLabelSetListener) getActivity()).onLabelSet( mEditText.getText().toString() );
					            }
					            dialog.dismiss();
							}
						}).setNegativeButton(android.R.string.cancel, null).create();
		
		
		// Set on the dialog's own window, so the keyboard opens as soon as the dialog is shown.
		toRet.getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE );
		return toRet;
	}
	
	/**
	 * Creates a dialog that edits the given label.
	 * @param label the label to edit; null is treated as empty
	 * @return a new EditLabelDialog instance
	 */
	public static EditLabelDialog newInstance(String label) {
		EditLabelDialog toRet = new EditLabelDialog();
		String lab = "";
		if( label != null ) {
			lab = label;
		}    		
		Bundle args = new Bundle();
		// The "label" key is the one read back in both onCreateView and onCreateDialog.
		args.putString("label", lab);
		toRet.setArguments(args);
		return toRet;
	}
	
	public  interface OnLabelSetListener {
		/**
		 * Both callers in this class ignore the returned String.
		 */
		public String onLabelSet(String label);
	}
}
