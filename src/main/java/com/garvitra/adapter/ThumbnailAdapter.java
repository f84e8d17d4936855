/*
 * Grid adapter for the image picker. Position 0 is a camera tile and each later position p shows
 * thumbnails.get(p-1), so the count is one more than the list size. Image cells load their file
 * through Glide and mirror the Thumbnail's isChecked. Selection state lives in the Thumbnail
 * objects, not in the views, so it survives recycling.
 */
package com.garvitra.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.garvitra.ui.ChooseImageActivity;
import com.garvitra.ui.R;

import java.io.File;
import java.util.List;

/**
 * 相册格子。第 0 格是拍照入口，第 p 格是 thumbnails 的第 p-1 张。
 * 勾选框每次点击切换图片的选中状态，并通知页面更新已选数量。
 */
public class ThumbnailAdapter extends BaseAdapter {
    private static final int TYPE_CAMERA = 0;
    private static final int TYPE_IMAGE = 1;

    private Context mContext;
    private LayoutInflater inflater;
    private List<ChooseImageActivity.Thumbnail> thumbnails;
    private ChooseImageActivity activity;

    public ThumbnailAdapter(Context context, List<ChooseImageActivity.Thumbnail> thumbnails,
                            ChooseImageActivity activity) {
        this.mContext = context;
        this.inflater = LayoutInflater.from(context);
        this.thumbnails = thumbnails;
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return thumbnails.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        // The camera tile has no Thumbnail, so callers must handle null at position 0.
        return position == 0 ? null : thumbnails.get(position - 1);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Two view types keep the camera cell from being recycled into an image position. Image
        // cells never reset the GONE checkbox or the CENTER scale type.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? TYPE_CAMERA : TYPE_IMAGE;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.thumbnail_item, null);
        }
        ImageView imageView = convertView.findViewById(R.id.thumbnail_image);
        CheckBox checkBox = convertView.findViewById(R.id.thumbnail_cb);
        if (position == 0) {
            imageView.setScaleType(ImageView.ScaleType.CENTER);
            imageView.setImageResource(android.R.drawable.ic_menu_camera);
            checkBox.setVisibility(View.GONE);
            return convertView;
        }
        final ChooseImageActivity.Thumbnail thumbnail = thumbnails.get(position - 1);
        // into() on a reused ImageView replaces the request it carried for its previous file.
        Glide.with(mContext).load(new File(thumbnail.path)).into(imageView);
        // This is a click listener, so setChecked here does not fire it, and rebinding does not
        // change the selection.
        checkBox.setChecked(thumbnail.isChecked);
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The model is flipped first, so the activity receives the new value and can add
                // or subtract one from its count.
                thumbnail.toggle();
                activity.toggle(thumbnail.isChecked);
            }
        });
        return convertView;
    }
}
