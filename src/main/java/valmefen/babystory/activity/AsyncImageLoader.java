/*
 * Loads images from URLs on background threads and keeps the decoded Drawables in a shared map
 * keyed by URL. loadDrawable returns a cached image at once if it is still in memory. Otherwise it
 * returns null, and the image is later delivered to an ImageCallback through a Handler. GetImages
 * and fetch do the HTTP GET that returns the raw image stream.
 */
package valmefen.babystory.activity;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.valmefen.android.babystory.R;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class AsyncImageLoader {

    /**
     * The map is synchronized because the download threads write to it while callers read it; soft
     * references let the system reclaim images under memory pressure.
     */
    private Map<String, SoftReference<Drawable>> imageCache 
            = Collections.synchronizedMap(new HashMap<String, SoftReference<Drawable>>());
    private String TAG = "asyncimageloader";

    public Drawable loadDrawable(final String imageUrl,
            final ImageView image, final Context mContext, final ImageCallback callback) {
        // A soft reference that was cleared falls through to a fresh download, which replaces the
        // stale entry.
        if (imageCache.containsKey(imageUrl)) {
            SoftReference<Drawable> softReference = imageCache.get(imageUrl);
            if (softReference.get() != null) {
                return softReference.get();
            }
        }

        // A Handler built here posts to the calling thread's Looper, so the callback runs on the
        // thread that called loadDrawable, which must have a Looper.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                callback.imageLoaded((Drawable) message.obj, imageUrl, image);
            }
        };

        new Thread() {
            @Override
            public void run() {
                Drawable drawable;
                // A null or blank URL skips the network and uses the built-in icon_category1
                // picture, which is cached under that same key.
                if (imageUrl != null && imageUrl.trim().length() != 0) {
                    InputStream is = GetImages(imageUrl);
                    drawable = Drawable.createFromStream(is, "src");
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    imageCache.put(imageUrl, new SoftReference<Drawable>(drawable));
                    
                    handler.sendMessage(handler.obtainMessage(0, drawable));
                }
                else {
                    drawable = mContext.getResources().getDrawable(
                            R.drawable.icon_category1);
                    imageCache.put(imageUrl, new SoftReference<Drawable>(drawable));
                    
                    handler.sendMessage(handler.obtainMessage(0, drawable));

                }

            }
        }.start();

        // Null here means the image will arrive later through the callback.
        return null;
    }

    /**
     * 从url中提取数据，并创建Drawable对象
     *
     */
    protected Drawable loadImageFromUrl(String url, String param) {
        try {
            InputStream is = new URL(url + param).openStream();
            try {
                return Drawable.createFromStream(is, "src");
            } finally {
                is.close();
            }
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Turns I/O failures into a null stream after printing the trace, so callers must expect null.
     */
    public static InputStream GetImages(String url) {
        try {
            return fetch(url);
        }
        catch (MalformedURLException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Opens a new DefaultHttpClient for each call and returns the body stream as is; the caller
     * owns the stream and must close it.
     */
    public static InputStream fetch(String urlString)
            throws MalformedURLException, IOException {
        DefaultHttpClient httpClient = new DefaultHttpClient();
        HttpGet request = new HttpGet(urlString);
        HttpResponse response = httpClient.execute(request);
        return response.getEntity().getContent();
    }

    /**
     * 图片下载后的回调接口
     *
     */
    public interface ImageCallback {

        public void imageLoaded(Drawable result, String url, ImageView view);
    }
}
