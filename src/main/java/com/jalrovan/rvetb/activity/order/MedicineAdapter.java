/*
 * Binds MedicineModel rows showing name, specifications, count and price, with plus and minus
 * buttons. Each button changes the row's model count by one and then reports the change to the
 * listener. Row views are reused through a Holder kept in the view tag. The adapter reads the list
 * it was given directly, so it shows outside changes after notifyDataSetChanged.
 */
package com.jalrovan.rvetb.activity.order;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalrovan.rvetb.R;

import java.util.List;

public class MedicineAdapter extends BaseAdapter {

	private List<MedicineModel> dataList;
	private Context context;

	private onMedicineChangeLisener mLisener;
	
	public MedicineAdapter(List<MedicineModel> dataList, Context context,
			onMedicineChangeLisener lisener) {
		this.dataList = dataList;
		this.context = context;
		this.mLisener = lisener;
	}

	@Override
	public int getCount() {
		// A null list counts as empty.
		return (dataList != null ? dataList.size() : 0);
	}

	@Override
	public Object getItem(int position) {
		// A null list or an out-of-range position returns null.
		return (dataList != null && dataList.size() > position ? dataList
				.get(position) : null);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Inflates and caches the holder only when no recycled view is given.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.fill_case_item, null);
			Holder holder = new Holder();
			holder.imgAdd = convertView.findViewById(R.id.img_add);
			holder.imgReduce = convertView.findViewById(R.id.img_reduce);
			holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
			holder.tvDes = (TextView) convertView.findViewById(R.id.tv_des);
			holder.tvNum = (TextView) convertView.findViewById(R.id.tv_num);
			holder.tvPrice = (TextView) convertView.findViewById(R.id.tv_price);
			convertView.setTag(holder);
		}
		final Holder holder = (Holder) convertView.getTag();
		final MedicineModel model = dataList.get(position);
		// Listeners are rebound on every call, because a recycled row may now show a different
		// model.
		holder.imgAdd.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				model.medicineNum += 1;
				holder.tvNum.setText(model.medicineNum+"");
				mLisener.onChange(model, true);
			}
		});
		holder.imgReduce.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Reduce at zero changes nothing and does not call the listener.
				if (model.medicineNum > 0) {
					model.medicineNum -=1;
					mLisener.onChange(model, false);
					// At zero, the listener may have dropped the model from the list, so the list
					// is redrawn.
					if (model.medicineNum == 0) {
						notifyDataSetChanged();
					}
				}
				holder.tvNum.setText(model.medicineNum+"");
			}
		});

		holder.tvDes.setText(model.medicineDes);
		holder.tvName.setText(model.medicineName);
		holder.tvNum.setText(model.medicineNum + "");
		holder.tvPrice.setText("￥ "+model.medicinePrice);

		return convertView;
	}

	class Holder {
		public TextView tvDes;
		public TextView tvName;
		public TextView tvNum;
		public TextView tvPrice;
		public View imgReduce;
		public View imgAdd;
	}
	
	/**
	 * Called after a model's count has changed by one; isAdd tells the direction.
	 */
	public interface onMedicineChangeLisener {

		public void onChange(MedicineModel model, boolean isAdd);
	}
}
