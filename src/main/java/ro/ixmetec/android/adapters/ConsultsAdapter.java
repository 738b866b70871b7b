/*
 * Backs a list of DBConsultation rows in the shared appointment row layout, showing each
 * consultation's name and its in_dts date as day-month-year. Views are recycled through a holder
 * kept in the view tag. removeItem deletes from the list given to the constructor.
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
import ro.ixmetec.android.dbmodels.DBConsultation;

public class ConsultsAdapter extends BaseAdapter {

	private Context mContext;
	private List<DBConsultation> mItems;

	public ConsultsAdapter(Context context, List<DBConsultation> items) {
		this.mContext = context;
		this.mItems = items;
	}
	
	@Override
	public int getCount() {
		return mItems != null ? mItems.size() : 0;
	}

	@Override
	public DBConsultation getItem(int position) {
		return mItems != null && position < mItems.size() ? mItems.get(position) : null;
	}

	/**
	 * Remove the item on position
	 * @return true if success, otherwise false
	 */
	public boolean removeItem(int position) {
		// Bounds are checked before remove, so an out-of-range position returns false and leaves
		// the list untouched. remove(int) returns the removed element, so a null entry yields
		// false even though it was removed.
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
		final DBConsultation model = getItem(position);
		if (model != null && holder != null) {
			final Calendar cal = Calendar.getInstance();
			// in_dts may be null here. The date field is then cleared rather than left holding the
			// text of whatever row last used this recycled view.
			if (model.in_dts != null) {
				cal.setTime(model.in_dts);
				// MONTH is zero-based: 31 December 2014 gives DAY_OF_MONTH 31 and MONTH 11, and
				// prints as 31-12-2014.
				holder.tvAppointmentItemDate.setText(String.format(Locale.US, "%02d-%02d-%04d", cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.MONTH) + 1,
				        cal.get(Calendar.YEAR)));
			} else {
				holder.tvAppointmentItemDate.setText("");
			}
			holder.tvAppointmentItemName.setText(model.name);
			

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
