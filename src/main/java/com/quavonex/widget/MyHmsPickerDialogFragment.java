/*
 * A DialogFragment that puts betterpickers' HmsPicker layout inside a titleless dialog.
 * newInstance stores the style id in the arguments. onCreate resolves colours and backgrounds from
 * that style, or falls back to the dark defaults. onCreateView wires Set and Cancel and applies
 * those values. Set reports hours, minutes and seconds to the target fragment when it implements
 * HmsPickerDialogHandler; either button then dismisses the dialog.
 */
package com.quavonex.widget;

import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.doomonafireball.betterpickers.R;
import com.doomonafireball.betterpickers.hmspicker.HmsPicker;

/**
 * Hours/minutes/seconds picker dialog on betterpickers' HmsPicker. The Set button hands the
 * entered time to the target fragment's HmsPickerDialogHandler and closes the dialog; Cancel only
 * closes it.
 */
public class MyHmsPickerDialogFragment extends DialogFragment {

	/**
	 * The argument key for the style id. Keeping the id in the arguments lets it survive the
	 * fragment being re-created.
	 */
	private static final String THEME_RES_ID_KEY = "MyHmsPickerDialogFragment_ThemeResIdKey";

	/**
	 * The target fragment implements this to get the entered time; the picker supplies each part
	 * as a separate field.
	 */
	public interface HmsPickerDialogHandler {
		void onDialogHmsSet(int hours, int minutes, int seconds);
	}

	private HmsPicker mPicker;
	/**
	 * -1 means no style was given. The value is also passed to HmsPicker.setTheme unchanged.
	 */
	private int mTheme = -1;
	/**
	 * These four values are filled in by onCreate and only read in onCreateView, which runs after
	 * it.
	 */
	private ColorStateList mTextColor;
	private int mButtonBackgroundResId;
	private int mDividerColor;
	private int mDialogBackgroundResId;

	/**
	 * themeResId is a BetterPickersDialogFragment style, or -1 for the dark defaults.
	 */
	public static MyHmsPickerDialogFragment newInstance(int themeResId) {
		// The style id goes into the arguments, not a field, because the framework re-creates
		// fragments through the no-argument constructor and only the arguments are carried over.
		MyHmsPickerDialogFragment toRet = new MyHmsPickerDialogFragment();
		Bundle args = new Bundle();
		args.putInt(THEME_RES_ID_KEY, themeResId);
		toRet.setArguments(args);
		return toRet;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		// Without arguments or the key, mTheme stays -1 and the dark defaults apply.
		if (args != null && args.containsKey(THEME_RES_ID_KEY)) {
			mTheme = args.getInt(THEME_RES_ID_KEY);
		}

		// Theme 0 keeps the dialog's default theme and only removes the title bar.
		setStyle(DialogFragment.STYLE_NO_TITLE, 0);

		// Dark defaults, replaced by the style's values when a style is given.
		mTextColor = getResources().getColorStateList(R.color.dialog_text_color_holo_dark);
		mButtonBackgroundResId = R.drawable.button_background_dark;
		mDividerColor = getResources().getColor(R.color.default_divider_color_dark);
		mDialogBackgroundResId = R.drawable.dialog_full_holo_dark;

		if (mTheme != -1) {
			// The attributes are read against the hosting activity's theme, so onCreate needs the
			// fragment to be attached.
			TypedArray a = getActivity().obtainStyledAttributes(mTheme, R.styleable.BetterPickersDialogFragment);
			mTextColor = a.getColorStateList(R.styleable.BetterPickersDialogFragment_bpTextColor);
			mButtonBackgroundResId = a.getResourceId(R.styleable.BetterPickersDialogFragment_bpButtonBackground,
					mButtonBackgroundResId);
			mDividerColor = a.getColor(R.styleable.BetterPickersDialogFragment_bpDividerColor, mDividerColor);
			mDialogBackgroundResId = a.getResourceId(R.styleable.BetterPickersDialogFragment_bpDialogBackground,
					mDialogBackgroundResId);
			// The TypedArray is recycled as soon as the four values are copied out, and is not
			// used after this.
			a.recycle();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with no parent; the dialog window gives the view its size.
		View toRet = inflater.inflate(R.layout.hms_picker_dialog, null);

		Button setButton = (Button) toRet.findViewById(R.id.set_button);
		Button cancelButton = (Button) toRet.findViewById(R.id.cancel_button);
		mPicker = (HmsPicker) toRet.findViewById(R.id.hms_picker);
		// The picker keeps Set disabled until a digit is entered.
		mPicker.setSetButton(setButton);

		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		setButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Fragment target = getTargetFragment();
				// A null target or one that does not implement the handler gets no callback, and
				// Set then acts like Cancel.
				if (target instanceof HmsPickerDialogHandler) {
					((HmsPickerDialogHandler) target).onDialogHmsSet(mPicker.getHours(), mPicker.getMinutes(),
							mPicker.getSeconds());
				}
				// Dismissed after the callback, so the handler sees the picker's values while the
				// dialog is still attached.
				dismiss();
			}
		});

		toRet.findViewById(R.id.divider_1).setBackgroundColor(mDividerColor);
		toRet.findViewById(R.id.divider_2).setBackgroundColor(mDividerColor);
		setButton.setTextColor(mTextColor);
		setButton.setBackgroundResource(mButtonBackgroundResId);
		cancelButton.setTextColor(mTextColor);
		cancelButton.setBackgroundResource(mButtonBackgroundResId);
		// The picker applies its own styling from the same style id, including -1.
		mPicker.setTheme(mTheme);
		// The dialog already exists by onCreateView, so its window background can be replaced here
		// before it is shown.
		getDialog().getWindow().setBackgroundDrawableResource(mDialogBackgroundResId);

		return toRet;
	}
}
