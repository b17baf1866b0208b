/*
 * Image-loader listener that fades a loaded image into its ImageView the first time its URL is
 * shown and skips the animation on later loads. The shown URLs sit in a static synchronized list
 * shared by every instance for the life of the process.
 */
package com.ixlefen.meeting.utils;

import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class FadeInImageListener extends SimpleImageLoadingListener {
	static final List<String> displayedUrls = Collections.synchronizedList(new LinkedList<String>());
	
	private Handler handler;

	@Override
	public void onLoadingStarted(String imageUri, View view) {
	}

	@Override
	public void onLoadingComplete(String url, View view, Bitmap loadedImage) {
		// A null bitmap is ignored: no fade, no record of the URL and no handler message.
		if(loadedImage != null) {
			ImageView imageView = (ImageView) view;
			boolean firstDisplay = !displayedUrls.contains(url);
			if (firstDisplay) {
				FadeInBitmapDisplayer.animate(imageView, 500);
				displayedUrls.add(url);
			}
			if(handler != null) {
				handler.sendEmptyMessage(2001);
			}
		}		
	}

	@Override
	public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
	}

	@Override
	public void onLoadingCancelled(String imageUri, View view) {
		
	}

}
