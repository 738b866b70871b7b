/*
 * Backs a list of DBTreatment rows in the shared appointment row layout, showing only the
 * treatment name, with the date left blank and the arrow hidden. Rows are recycled through a
 * holder stored in the view tag. setItems swaps the backing list and removeItem deletes from it;
 * getCount and getView reflect both on the next pass.
 */
package ro.ixmetec.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvezo.utils.CommonUtils;

import java.util.List;

import ro.ixmetec.android.R;
import ro.ixmetec.android.dbmodels.DBTreatment;

public class TreatmentsAdapter extends BaseAdapter {

	private Context mContext;
	private List<DBTreatment> mItems;

	public TreatmentsAdapter(Context context, List<DBTreatment> items) {
		this.mContext = context;
		setItems(items);
	}

    /**
     * Replaces the list reference only. Passing null makes getCount return 0 and hides every row.
     */
    public void setItems(List<DBTreatment> items) {
        this.mItems = items;
    }


	@Override
	public int getCount() {
		return mItems != null ? mItems.size() : 0;
	}

	@Override
	public DBTreatment getItem(int position) {
		// Returns null past the end or when there is no list, and getView turns that into a GONE
		// row.
		return mItems != null && position < mItems.size() ? mItems.get(position) : null;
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
			holder.ivAppointmentArr = (ImageView) convertView.findViewById(R.id.ivAppointmentArr);
			// Done only when the view is first inflated; recycled rows keep the arrow hidden.
			holder.ivAppointmentArr.setVisibility(View.GONE); // hide this
			convertView.setTag(holder);
		} else {
			holder = (AppointmentHolder) convertView.getTag();
		}
		final DBTreatment model = getItem(position);
		if (model != null && holder != null) {
			holder.tvAppointmentItemName.setText(model.name);
			holder.tvAppointmentItemDate.setText("");
			convertView.setVisibility(View.VISIBLE);
		} else {
			convertView.setVisibility(View.GONE);
		}

		return convertView;
	}

	public boolean removeItem(int position) {
		// Out-of-range positions return false before remove is reached. remove(int) returns the
		// removed element, so a removed null entry also reads as false.
		return mItems != null && position < mItems.size() && position >= 0 && mItems.remove(position) != null;
	}

	
	public static class AppointmentHolder {
		TextView tvAppointmentItemName;
		TextView tvAppointmentItemDate;
		ImageView ivAppointmentArr;
	}

}
