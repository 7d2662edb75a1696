/*
 * Binds a list of ForumBean cases into collection_list_item rows, reusing row views through a
 * Holder kept in each view's tag. Each bind writes the texts, the case id tag and both listeners
 * onto item_relayout, and starts an asynchronous ImageLoader request whose loaded bitmap passes
 * through Misc.toRoundBitmap. removeItem edits the same list the caller handed in, so a
 * notifyDataSetChanged afterwards is what updates the screen.
 */
package com.jalrovan.rvetb.activity.collect;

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
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.List;

/**
 * Collected cases. Each row (item_relayout) carries the case id as its tag and the caller's click
 * and long-click listeners, which read the id back with (String) v.getTag().
 */
public class CollectionAdpter extends BaseAdapter {

	private Context mContext;
	/**
	 * Held by reference: removeItem changes the caller's list itself.
	 */
	private List<ForumBean> mList;
	private View.OnClickListener mOnClickListener;
	private View.OnLongClickListener mOnLongClickListener;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;

	class Holder {
		View row;
		ImageView img;
		TextView title;
		TextView content;
		TextView date;
		TextView author;
	}

	public CollectionAdpter(Context context, List<ForumBean> list, View.OnClickListener onClickListener,
			View.OnLongClickListener onLongClickListener) {
		mContext = context;
		mList = list;
		mOnClickListener = onClickListener;
		mOnLongClickListener = onLongClickListener;
		imageLoader = ImageLoader.getInstance();
		// One set of options for every row, with memory and disk caching, so a row that scrolls
		// back in can get its avatar from cache.
		options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.default_head)
				.showImageForEmptyUri(R.drawable.default_head).showImageOnFail(R.drawable.default_head)
				.cacheInMemory(true).cacheOnDisk(true).build();
	}

	/**
	 * Drops the row at position; the caller refreshes with notifyDataSetChanged.
	 */
	public void removeItem(int position) {
		// Out-of-range positions do nothing: with three rows, removeItem(3) or removeItem(-1)
		// leaves the list as it is.
		if (position >= 0 && position < mList.size()) {
			mList.remove(position);
		}
	}

	@Override
	public int getCount() {
		return mList != null ? mList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is only the position, so it shifts after removeItem; listeners get the case id
		// from the row tag instead.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Holder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.collection_list_item, parent, false);
			holder = new Holder();
			holder.row = convertView.findViewById(R.id.item_relayout);
			holder.img = (ImageView) convertView.findViewById(R.id.img);
			holder.title = (TextView) convertView.findViewById(R.id.tv_title);
			holder.content = (TextView) convertView.findViewById(R.id.tv_content);
			holder.date = (TextView) convertView.findViewById(R.id.date);
			holder.author = (TextView) convertView.findViewById(R.id.author);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		ForumBean bean = mList.get(position);
		holder.title.setText(bean.title);
		holder.content.setText(bean.content);
		holder.date.setText(bean.date);
		holder.author.setText(bean.author);
		// Tag and listeners are set on every bind, since a recycled row would otherwise still
		// carry the previous case's id.
		holder.row.setTag(bean.id);
		holder.row.setOnClickListener(mOnClickListener);
		holder.row.setOnLongClickListener(mOnLongClickListener);
		// The default head shows while loading, for an empty url and after a failure.
		imageLoader.displayImage(bean.iconUrl, holder.img, options, new SimpleImageLoadingListener() {
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				// Without a decoded bitmap the view keeps the image the options set.
				if (loadedImage != null) {
					((ImageView) view).setImageBitmap(Misc.toRoundBitmap(loadedImage));
				}
			}
		});
		return convertView;
	}
}
