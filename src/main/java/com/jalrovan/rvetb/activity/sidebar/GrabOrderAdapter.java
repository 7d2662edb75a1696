/*
 * Binds grab-order beans to list rows, each with an avatar, name, address and a grab button. Row
 * views are reused through a Holder stored as the row's tag. The shared ImageLoader fetches the
 * avatar asynchronously, and it is rounded on arrival. The button carries the row's bean as its
 * tag, so the single listener passed in can tell which order was clicked.
 */
package com.jalrovan.rvetb.activity.sidebar;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrovan.rvetb.R;
import com.jalrovan.rvetb.model.user.GrabOrderBean;
import com.jalrovan.rvetb.utils.Misc;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;

public class GrabOrderAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * The constructor replaces this empty list with the caller's list and keeps that reference, so
     * changes the caller makes appear after notifyDataSetChanged.
     */
    private ArrayList<GrabOrderBean> mArrayList = new ArrayList<GrabOrderBean>();
    private ImageLoader imageLoader;
    private View.OnClickListener mOnClickListener;

    class Holder {
        private ImageView imageView;
        private TextView nameTv;
        private TextView addressTv;
        private Button button;

    }

    public GrabOrderAdapter(Context context, ArrayList<GrabOrderBean> listModels,
                            View.OnClickListener onClickListener) {
        mContext = context;
        mArrayList = listModels;
        mOnClickListener = onClickListener;
        imageLoader = ImageLoader.getInstance();
    }

    @Override
    public int getCount() {
        return mArrayList != null ? mArrayList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Returns null for a position past the end instead of throwing.
        return mArrayList != null && mArrayList.size() > position ? mArrayList
                .get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the item id, so ids are not stable across reloads.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final Holder holder;

        // Views are looked up once per inflated row and cached in the Holder; recycled rows reuse
        // them.
        if (convertView == null) {

            convertView = LayoutInflater.from(mContext).inflate(
                    R.layout.grab_order_item, null);

            holder = new Holder();
            holder.imageView = (ImageView) convertView.findViewById(R.id.grab_order_item_imageurl);
            holder.nameTv = (TextView) convertView.findViewById(R.id.grab_order_item_name);
            holder.button = (Button) convertView.findViewById(R.id.grab_order_item_okbtn);
            holder.addressTv = (TextView) convertView.findViewById(R.id.grab_order_item_address);
            convertView.setTag(holder);

        } else {

            holder = (Holder) convertView.getTag();

        }
        
        GrabOrderBean model = mArrayList.get(position);
        // The URL tag marks which image this row currently wants. A recycled row gets a new tag,
        // so a late load for its old URL fails the check in onLoadingComplete and is dropped.
        holder.imageView.setTag(model.getImageURL());
        imageLoader.displayImage(model.getImageURL(),  holder.imageView, new ImageLoadingListener() {
			
			@Override
			public void onLoadingStarted(String imageUri, View view) {
				
			}
			
			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				if (holder.imageView != null) {
					// A failed load shows the bundled default head image instead.
					holder.imageView.setImageBitmap(Misc.readBitMap(mContext,R.drawable.default_head));	
				}
			}
			
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				if (loadedImage!=null && holder.imageView.getTag().equals(imageUri)) {
					
					loadedImage = Misc.getRoundedCornerBitmap(loadedImage);
					
					holder.imageView.setImageBitmap(loadedImage);
					
				}
			}
			
			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				
			}
		});
        holder.nameTv.setText("名称："+model.getName());
        holder.addressTv.setText("地址："+model.getAddress());
        // Rebound on every call, since a recycled button would otherwise still point at the bean
        // of its previous row.
        holder.button.setTag(model);
        holder.button.setOnClickListener(mOnClickListener);
        return convertView;
    }

}
