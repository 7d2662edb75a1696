/*
 * Binds a list of ForumBean cases into forum_list_item rows, reusing each row view through a
 * Holder stored in its tag. The adapter only fills texts and starts an asynchronous ImageLoader
 * request per row; the loaded avatar is passed through Misc.toRoundBitmap before it is shown.
 */
package com.jalrovan.rvetb.activity.forum;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrovan.rvetb.R;
import com.jalrovan.rvetb.model.user.ForumBean;
import com.jalrovan.rvetb.utils.Misc;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.List;

/**
 * Cases of the forum: author, title, intro, date and the author's avatar. Taps are handled by the
 * list's OnItemClickListener, so the rows set no listeners of their own.
 */
public class ForumListAdapter extends BaseAdapter {

	private Context mContext;
	/**
	 * Kept by reference, so changes the caller makes to this list show after notifyDataSetChanged.
	 */
	private List<ForumBean> mList;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;

	class Holder {
		ImageView img;
		TextView title;
		TextView content;
		TextView date;
		TextView author;
	}

	public ForumListAdapter(Context context, List<ForumBean> list) {
		mContext = context;
		mList = list;
		imageLoader = ImageLoader.getInstance();
		options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.default_head)
				.showImageForEmptyUri(R.drawable.default_head).showImageOnFail(R.drawable.default_head)
				.cacheInMemory(true).cacheOnDisk(true).build();
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so getItem and getView, which index it directly, are not
		// asked for any row.
		return mList != null ? mList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Positions double as ids, so ids are not stable when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			// Inflated against the parent for its layout params but not attached; the ListView
			// adds it.
			convertView = LayoutInflater.from(mContext).inflate(R.layout.forum_list_item, parent, false);
			holder = new Holder();
			holder.img = (ImageView) convertView.findViewById(R.id.img);
			holder.title = (TextView) convertView.findViewById(R.id.tv_title);
			holder.content = (TextView) convertView.findViewById(R.id.tv_content);
			holder.date = (TextView) convertView.findViewById(R.id.date);
			holder.author = (TextView) convertView.findViewById(R.id.author);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		// Every field is rebound on each call, as a recycled view still shows another case.
		ForumBean bean = mList.get(position);
		holder.title.setText(bean.title);
		holder.content.setText(bean.content);
		holder.date.setText(bean.date);
		holder.author.setText(bean.author);
		// The default head shows while loading, for an empty url and after a failure.
		imageLoader.displayImage(bean.iconUrl, holder.img, options, new SimpleImageLoadingListener() {
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				// A null bitmap leaves the placeholder the options put in.
				if (loadedImage != null) {
					((ImageView) view).setImageBitmap(Misc.toRoundBitmap(loadedImage));
				}
			}
		});
		return convertView;
	}
}
