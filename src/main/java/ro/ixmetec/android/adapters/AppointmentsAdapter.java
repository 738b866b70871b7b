/*
 * Backs a list of DBAppointment rows, each showing the appointment name and its in_dts date as
 * day-month-year in a bold font. Views are recycled through an AppointmentHolder stored in the
 * view tag. removeItem lets callers drop an entry from the list passed to the constructor, and
 * getCount and getView then reflect the change.
 */
package ro.ixmetec.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telvezo.utils.CommonUtils;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import ro.ixmetec.android.R;
import ro.ixmetec.android.dbmodels.DBAppointment;

public class AppointmentsAdapter extends BaseAdapter {

	private Context mContext;
	private List<DBAppointment> mItems;

	public AppointmentsAdapter(Context context, List<DBAppointment> items) {
		this.mContext = context;
		this.mItems = items;
	}
	
	@Override
	public int getCount() {
		return mItems != null ? mItems.size() : 0;
	}

	@Override
	public DBAppointment getItem(int position) {
		return mItems != null && position < mItems.size() ? mItems.get(position) : null;
	}

	/**
	 * Remove the item on position
	 * @return true if success, otherwise false
	 */
	public boolean removeItem(int position) {
		// The checks run in order, so an out-of-range position returns false before remove is
		// reached and the list stays untouched. remove(int) returns the removed element, so a null
		// entry yields false even though it was removed.
		return mItems != null && position < mItems.size() && position >= 0 && mItems.remove(position) != null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AppointmentHolder holder = null;
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.item_appointment, null);
			holder = new AppointmentHolder();
			holder.tvAppointmentItemName = (TextView) convertView.findViewById(R.id.tvAppointmentItemName);
			holder.tvAppointmentItemDate = (TextView) convertView.findViewById(R.id.tvAppointmentItemDate);
            CommonUtils.applyFontOnView(mContext, holder.tvAppointmentItemDate, "ChampagneLimousinesBold.ttf");
            CommonUtils.applyFontOnView(mContext, holder.tvAppointmentItemName, "ChampagneLimousinesBold.ttf");
			convertView.setTag(holder);
		} else {
			holder = (AppointmentHolder) convertView.getTag();
		}
		final DBAppointment model = getItem(position);
		if (model != null && holder != null) {
			final Calendar cal = Calendar.getInstance();
			cal.setTime(model.in_dts);
			holder.tvAppointmentItemName.setText(model.name);
			// MONTH is zero-based, hence the +1: an appointment on 5 March 2015 shows as
			// 05-03-2015. Locale.US keeps ASCII digits whatever the device language is.
			holder.tvAppointmentItemDate.setText(String.format(Locale.US, "%02d-%02d-%04d", cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.MONTH) + 1,
			        cal.get(Calendar.YEAR)));

			convertView.setVisibility(View.VISIBLE);
		} else {
			convertView.setVisibility(View.GONE);
		}

		return convertView;
	}
	
	public static class AppointmentHolder {
		TextView tvAppointmentItemName;
		TextView tvAppointmentItemDate;
	}

}
