/*
 * Binds a list of image paths to RecyclerView cells for moment images, where an empty path marks a
 * cell that offers adding an image instead of showing one. onCreateViewHolder and onBindViewHolder
 * delegate to buildHolder and bindHolder, which inflate the cell and wire its add and delete
 * buttons to the OnImageActionListener. The list passed in is kept by reference, and removeImage
 * edits it in place before notifying the view.
 */
package com.ixlefen.meeting.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.everytalk.v01.R;
import com.ixlefen.meeting.utils.AppUtils;
import com.ixlefen.meeting.utils.StringUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class MomentImageAdapter extends RecyclerView.Adapter {
    private final List<String> images;
    private Context context;
    private OnImageActionListener listener;
    private int selectedIndex = -1;

    public MomentImageAdapter(List<String> images, OnImageActionListener listener) {
        super();
        this.images = images;
        this.listener = listener;
    }

    public ImageViewHolder buildHolder (ViewGroup viewGroup, int viewType) {
        // The context is taken from the parent on each inflate, so it is only set once a first
        // holder has been created.
        context = viewGroup.getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.item_moment_image, viewGroup, false);
        return new ImageViewHolder(view);
    }

    public interface OnImageActionListener {
        void onImageDeleted(int index);
        void onImageClicked(String url);
    }

    public class ImageViewHolder extends RecyclerView.ViewHolder {
        public final View rootView;
        public final ImageView image;
        public final ImageView addButton;
        public final ImageView deleteButton;
        /**
         * Path bound to this cell at the last bind, read by the add button when it is tapped.
         */
        public String imagePath;

        public ImageViewHolder(View view) {
            super(view);
            rootView = view;
            image = view.findViewById(R.id.image);
            addButton = view.findViewById(R.id.ivAdd);
            deleteButton = view.findViewById(R.id.ivDelete);
        }

        @Override
        public String toString() {
            return super.toString();
        }
    }

    /**
     * Removes the path and notifies the view; the range change also rebinds the cells after index,
     * so their delete listeners pick up their new positions. E.g. removing index 1 of four images
     * makes the old index 2 rebind as position 1.
     */
    public void removeImage(int index) {
        images.remove(index);
        notifyItemRemoved(index);
        notifyItemRangeChanged(index, images.size());
    }

    public void bindHolder(final ImageViewHolder holder, final int position) {
        holder.imagePath = images.get(position);
        holder.addButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // listener is called without a null check, so one must be supplied; for the add
                // slot this passes the empty path.
                listener.onImageClicked(holder.imagePath);
            }

        });

        holder.deleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Reports the position captured when this cell was last bound.
                listener.onImageDeleted(position);
            }

        });

        // an empty path is the slot for adding a new image
        if (StringUtils.isEmpty(holder.imagePath)) {
            holder.deleteButton.setVisibility(View.GONE);
            holder.addButton.setVisibility(View.VISIBLE);
            // Resource 0 clears any image left from a previous bind of this recycled cell.
            holder.image.setImageResource(0);
        } else {
            holder.deleteButton.setVisibility(View.VISIBLE);
            holder.addButton.setVisibility(View.GONE);
            ImageLoader.getInstance().displayImage(AppUtils.toThumbnailUrl(holder.imagePath), holder.image);
        }
    }

    @Override
    public int getItemCount() {
        return images.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((ImageViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return buildHolder(viewGroup, viewType);
    }

}
