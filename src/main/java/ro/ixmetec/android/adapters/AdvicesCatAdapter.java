/*
 * Backs a list of advice categories, each row showing the category name in a bold font beside an
 * icon chosen by the category id. Rows are recycled through a CategoryHolder kept in the view tag.
 * Positions without a model produce a hidden row with the blank icon.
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
import ro.ixmetec.android.models.CategoryModel;

public class AdvicesCatAdapter extends BaseAdapter {

	private Context mContext;
	private List<CategoryModel> mItems;

	/**
	 * Icons are indexed by CategoryModel.id: index 0 is the blank fallback, and ids 1 to 3 map to
	 * the remaining entries in order.
	 */
	private int[] mDrawables = { R.drawable.ic_blank, R.drawable.ic_sfat_cat_igiena, R.drawable.ic_sfat_cat_bine,
        R.drawable.ic_sfat_cat_invest};

	public AdvicesCatAdapter(Context context, List<CategoryModel> items) {
		this.mContext = context;
		this.mItems = items;
	}
	
	@Override
	public int getCount() {
		return mItems != null ? mItems.size() : 0;
	}

	@Override
	public CategoryModel getItem(int position) {
		// Null for positions at or past the end, or when there is no list.
		return mItems != null && position < mItems.size() ? mItems.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CategoryHolder holder = null;
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.item_advices_cat, null);
			holder = new CategoryHolder();
			holder.ivAdvicesCatIcon = (ImageView) convertView.findViewById(R.id.ivAdvicesCatIcon);
			holder.tvAdvicesCatItem = (TextView) convertView.findViewById(R.id.tvAdvicesCatItem);
            CommonUtils.applyFontOnView(mContext, holder.tvAdvicesCatItem, "ChampagneLimousinesBold.ttf");

			convertView.setTag(holder);
		} else {
			holder = (CategoryHolder) convertView.getTag();
		}
		final CategoryModel model = getItem(position);
		if (model != null && holder != null) {
			holder.tvAdvicesCatItem.setText(model.name);
			// Ids at or beyond the array length fall back to the blank icon: with four entries, id
			// 3 shows the last icon and id 4 shows mDrawables[0].
			if (model.id < mDrawables.length)
				holder.ivAdvicesCatIcon.setImageDrawable(mContext.getResources().getDrawable(mDrawables[model.id]));
			else
				// force 0 icon
				holder.ivAdvicesCatIcon.setImageDrawable(mContext.getResources().getDrawable(mDrawables[0]));
			convertView.setVisibility(View.VISIBLE);
		} else {
			holder.tvAdvicesCatItem.setText("");
			// Resets the icon so a hidden recycled view does not keep the previous row's picture.
			holder.ivAdvicesCatIcon.setImageDrawable(mContext.getResources().getDrawable(mDrawables[0]));
			convertView.setVisibility(View.GONE);
		}

		return convertView;
	}
	
	public static class CategoryHolder {
		TextView tvAdvicesCatItem;
		ImageView ivAdvicesCatIcon;
	}

}
