/*
 * Binds OrderBean orders into order_list_item rows, reusing row views through a Holder kept in
 * each view's tag. Texts are filled directly or built from labels plus bean fields, the order time
 * is formatted through Misc.getDate when it is all digits, and the avatar comes from an
 * asynchronous ImageLoader request rounded by Misc.toRoundBitmap.
 */
package com.jalrovan.rvetb.activity.order;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrovan.rvetb.R;
import com.jalrovan.rvetb.model.user.OrderBean;
import com.jalrovan.rvetb.utils.Misc;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.List;

/**
 * Order history rows: client avatar and name, consult or visit, order time, waiting time, the
 * amount paid and the reward. Taps are handled by the list's OnItemClickListener.
 */
public class OrderListAdapter extends BaseAdapter {

	private Context mContext;
	/**
	 * Kept by reference; the caller's later changes show after notifyDataSetChanged.
	 */
	private List<OrderBean> mList;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;

	class Holder {
		ImageView img;
		TextView name;
		TextView type;
		TextView time;
		TextView waitTime;
		TextView realPay;
		TextView money;
	}

	public OrderListAdapter(Context context, List<OrderBean> list) {
		mContext = context;
		mList = list;
		imageLoader = ImageLoader.getInstance();
		options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.default_head)
				.showImageForEmptyUri(R.drawable.default_head).showImageOnFail(R.drawable.default_head)
				.cacheInMemory(true).cacheOnDisk(true).build();
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so no row is requested.
		return mList != null ? mList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Positions serve as ids and are not stable across changes to the list.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.order_list_item, parent, false);
			holder = new Holder();
			holder.img = (ImageView) convertView.findViewById(R.id.img);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.type = (TextView) convertView.findViewById(R.id.type);
			holder.time = (TextView) convertView.findViewById(R.id.time);
			holder.waitTime = (TextView) convertView.findViewById(R.id.wait_time);
			holder.realPay = (TextView) convertView.findViewById(R.id.tv_price);
			holder.money = (TextView) convertView.findViewById(R.id.encourage);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		// All fields are rebound on each call because the view may be recycled; a time that is
		// null or not all digits goes to setText unchanged.
		OrderBean bean = mList.get(position);
		holder.name.setText(bean.name);
		// is_consult "1" is a phone consultation, anything else a visit.
		holder.type.setText("1".equals(bean.type) ? R.string.consult : R.string.out_call);
		// ordertime comes in Unix seconds, like the other dates of the server.
		holder.time.setText(bean.time != null && bean.time.matches("\\d+")
				? Misc.getDate(bean.time, "yyyy-MM-dd HH:mm") : bean.time);
		// Labels are joined by string concatenation, so a null field prints as "null"; a waitTime
		// of 15 gives 等待：15 followed by the minutes string.
		holder.waitTime.setText("等待：" + bean.waitTime + mContext.getString(R.string.minutes));
		holder.realPay.setText("实付：" + bean.real_pay + "元");
		// A real_pay of 30 and a money of 5 show as 实付：30元 and 打赏：5元.
		holder.money.setText("打赏：" + bean.money + "元");
		imageLoader.displayImage(bean.iconUrl, holder.img, options, new SimpleImageLoadingListener() {
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				// Without a decoded bitmap the default head set by the options stays.
				if (loadedImage != null) {
					((ImageView) view).setImageBitmap(Misc.toRoundBitmap(loadedImage));
				}
			}
		});
		return convertView;
	}
}
