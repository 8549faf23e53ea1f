/*
 * Shows the saved timer presets in a list and lets the user delete one after confirming in a
 * dialog. The adapter owns the preset list: it loads it from PresetManager, changes it through add
 * and remove, and writes the whole list back through persist. Each row view carries a ViewHolder
 * that binds a Timer's label and formatted duration. Confirming a delete removes the entry,
 * persists the list and then tells the hosting MainActivity that presets changed. Callers that add
 * a preset must call persist themselves for it to be saved.
 */
package com.quavonex.androidtimer.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.gson.Gson;
import com.quavonex.androidtimer.MainActivity;
import com.quavonex.androidtimer.PresetManager;
import com.quavonex.androidtimer.R;
import com.quavonex.androidtimer.beans.Timer;
import com.quavonex.androidtimer.services.TimerService;
import com.quavonex.fragments.TimerFragment;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PresetAdapter extends BaseAdapter {
	/**
	 * Backing list for the rows; reloadData replaces it wholesale, and add and remove change it in
	 * place.
	 */
	private List<Timer> data = new ArrayList<Timer>();
	// parent fragment implementing callback for preset changes
	TimerFragment hostingFragment = null;
	public PresetAdapter(Context ctx, TimerFragment _hostingFragment) {
		super();
		hostingFragment = _hostingFragment;

        // Loads the saved presets at once, so the list is filled before it is first shown.
        this.reloadData(ctx);
	}

	/**
	 * Drops any unsaved in-memory changes and rebinds all rows to the data PresetManager returns.
	 */
	public void reloadData(Context ctx) {
		data = PresetManager.reloadData(ctx);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Timer getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the row index, so an id moves to another preset after a removal.
		return position;
	}

	/**
	 * Kept as the tag of each row view, so finding the child views and loading the fonts happen
	 * once per inflated row rather than on every bind.
	 */
	public static class ViewHolder{
		private TextView tvLabel,tvTime;
		private ImageButton btnDelete;

		public ViewHolder(View v, PresetAdapter callingAdapterInstance){
			this.tvLabel = (TextView)v.findViewById(R.id.tv_label);
			this.tvTime = (TextView)v.findViewById(R.id.tv_time);
			this.btnDelete = (ImageButton) v.findViewById(R.id.btn_deletepreset);
			btnDelete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The position is read from the button's tag at click time, because a recycled
					// row may now show a different preset than when the listener was set.
					int deletePosition = (Integer)v.getTag();
					new AlertDialog.Builder(v.getContext())
							.setTitle(R.string.dialog_deletepreset_title)
							.setMessage(v.getContext().getString(R.string.dialog_deletepreset_message, callingAdapterInstance.getItem(deletePosition).getLabel()))
							.setPositiveButton(android.R.string.ok,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											// Removes, then writes the shortened list, and only
											// then notifies the activity, so the listener sees the
											// saved state.
											callingAdapterInstance.remove(deletePosition);
											callingAdapterInstance.persist(v.getContext());
                                            try {
                                                ((MainActivity)callingAdapterInstance.hostingFragment.getActivity()).onPresetsChanged(callingAdapterInstance.hostingFragment);
                                            } catch (Exception whatever) {
                                                // e.g. no hosting activity anymore - can safely be ignored for this purpose
                                            }
										}
									}
							)
							.setNegativeButton(android.R.string.no, null).show();
				}
			});
			// set some custom fonts
			tvLabel.setTypeface(Typeface.createFromAsset(v.getContext().getAssets(),
					"fonts/Roboto-Thin.ttf"));
			tvTime.setTypeface(Typeface.createFromAsset(v.getContext().getAssets(),
					"fonts/Roboto-Bold.ttf"));
		}

		public void updateUi(Timer p, int position){
			// A focusable button inside a row would stop the ListView from getting row clicks.
			btnDelete.setFocusable(false);
			btnDelete.setTag(position); // make sure to update position so it points to latest same-position-item
			tvLabel.setText(p.getLabel());
			// Splits the total seconds into fields, e.g. 3725 gives 1, 2 and 5 and shows
			// "1:02:05"; 65 shows "1:05"; 45 shows "0:45".
			int hours = p.getTotalDurationInSeconds()/(3600);
			int minutes = (p.getTotalDurationInSeconds()/60)%60;
			int seconds = p.getTotalDurationInSeconds()%60;
			if (hours == 0) {
				if (minutes == 0) {
					tvTime.setText(String.format("0:%02d",seconds));
				} else {
					tvTime.setText(String.format("%d:%02d", minutes, seconds));
				}
			} else {
				tvTime.setText(String.format("%d:%02d:%02d", hours, minutes, seconds));
			}
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Only newly inflated rows get a holder; recycled rows reuse the one in their tag and are
		// just rebound below.
		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_preset,
					parent, false);
			convertView.setTag(new ViewHolder(convertView, this));
		}
		ViewHolder mHolder = (ViewHolder) convertView.getTag();
		mHolder.updateUi(getItem(position), position);

		return convertView;
	}

	public void add(Timer timer) {
		data.add(timer);
		notifyDataSetChanged();
	}

	/**
	 * Protected so the delete dialog in ViewHolder can call it; it does not save, so persist must
	 * follow.
	 */
	protected void remove(int deletePosition) {
		data.remove(deletePosition);
		notifyDataSetChanged();
	}

	/**
	 * Serializes the entire current list to JSON and overwrites the preset file from
	 * PresetManager, so the file always matches the in-memory list.
	 */
	public void persist(Context ctx) {
		Gson gson = new Gson();
		String fileData = gson.toJson(data);
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(PresetManager.getDataFile(ctx));
			// getBytes uses the platform default charset.
			fos.write(fileData.getBytes());
			fos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			// On a write failure the stream is passed to TimerService.closeAfterFailure, since the
			// close call above was skipped.
			TimerService.closeAfterFailure(fos);
		}

	}
}
