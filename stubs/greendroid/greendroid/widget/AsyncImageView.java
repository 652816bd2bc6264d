/*
 * Stand-in for GreenDroid's AsyncImageView (an old UI library that no registry serves): an
 * ImageView that loads the image of a URL off the main thread.
 */
package greendroid.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class AsyncImageView extends ImageView {

	private String url;

	public AsyncImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setUrl(final String url) {
		this.url = url;
		new Thread() {
			public void run() {
				try {
					InputStream input = new URL(url).openStream();
					final Bitmap bitmap = BitmapFactory.decodeStream(input);
					input.close();
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						public void run() {
							if (url.equals(AsyncImageView.this.url))
								setImageBitmap(bitmap);
						}
					});
				} catch (IOException e) {
					Log.w("AsyncImageView", e);
				}
			}
		}.start();
	}
}
