/*
 * Backs a list view with DBAdvice rows, rendering each advice's text from HTML into one text view
 * with tappable links. Rows reuse recycled views through a holder stored in the view tag. A
 * position with no item yields a hidden, emptied row instead of an exception.
 */
package ro.ixmetec.android.adapters;

import android.content.Context;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telvezo.utils.CommonUtils;

import java.util.List;

import ro.ixmetec.android.R;
import ro.ixmetec.android.dbmodels.DBAdvice;

public class AdvicesAdapter extends BaseAdapter {

	private Context mContext;
	private List<DBAdvice> mItems;

	public AdvicesAdapter(Context context, List<DBAdvice> items) {
		this.mContext = context;
		this.mItems = items;
	}
	
	@Override
	public int getCount() {
		return mItems != null ? mItems.size() : 0;
	}

	@Override
	public DBAdvice getItem(int position) {
		// Returns null for positions at or past the end, and when no list was given; getView hides
		// the row in that case.
		return mItems != null && position < mItems.size() ? mItems.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AdvicesHolder holder = null;
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.item_advices, null);
			holder = new AdvicesHolder();
			holder.tvAdvicesItem = (TextView) convertView.findViewById(R.id.tvAdvicesItem);
            CommonUtils.applyFontOnView(mContext, holder.tvAdvicesItem, "ChampagneLimousines.ttf");
            // LinkMovementMethod makes the anchors in the rendered HTML respond to taps.
            holder.tvAdvicesItem.setMovementMethod(LinkMovementMethod.getInstance());
			convertView.setTag(holder);
		} else {
			holder = (AdvicesHolder) convertView.getTag();
		}
		final DBAdvice model = getItem(position);
		if (model != null && holder != null) {
			holder.tvAdvicesItem.setText(Html.fromHtml(model.getText()));
			convertView.setVisibility(View.VISIBLE);
		} else {
			holder.tvAdvicesItem.setText("");
			convertView.setVisibility(View.GONE);
		}
        // Applied again on every bind, so recycled views keep tappable links as well.
        holder.tvAdvicesItem.setMovementMethod(LinkMovementMethod.getInstance());

		return convertView;
	}
	
	public static class AdvicesHolder {
		TextView tvAdvicesItem;
	}

}
