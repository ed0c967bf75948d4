/*
 * Shows an image from a local cache file and refreshes that file from its http URL in the
 * background. autoDownload builds the cache path from the URL and shows any cached copy at once.
 * Unless the static requestHistorys map already holds that path, it starts an AsyncTaskRequest.
 * The task refetches only when the server's content length differs from the cached file's length.
 * When the task succeeds, onPostExecute shows the new file only if the view still points at the
 * same URL, and always reports the result to the optional listener.
 */
package valmefen.babystory.activity;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import valmefen.babystory.util.FileUtils;
import valmefen.babystory.util.Utility;
import valmefen.babystory.util.WebUtils;

public class AutoImageView extends ImageView {

	private AsyncTaskRequest task =null;

	private String url;
	private OnImageDownloadedListener onImageDownloadedListener;
	
	/**
	 * Shared by every instance and keyed by cache file path, with null values. A key is added as
	 * soon as a background check starts for that file, so any later autoDownload in this process
	 * that finds both the file and the key shows the cache and starts no new task.
	 */
	public static Map<String, Object> requestHistorys = Collections.synchronizedMap(new HashMap());
	 
	/**
	 * @return the url
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * @param url the url to set
	 */
	public void setUrl(String url) {
		this.url = url;
	}
	
	/**
	 * @param listener the onImageDownloadedListener to set
	 */
	public void setOnImageDownloadedListener(
			OnImageDownloadedListener listener) {
		this.onImageDownloadedListener = listener;
	}

	/**
	 * @return the onImageDownloadedListener
	 */
	public OnImageDownloadedListener getOnImageDownloadedListener() {
		return onImageDownloadedListener;
	}

	public AutoImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public synchronized void autoDownload(){
		if(this.url==null||!this.url.toLowerCase().startsWith("http://")){
			return;
		}
		
		if(!FileUtils.isFileExist(Utility.PIC_CACHE_DIR)){
			FileUtils.createDir(Utility.PIC_CACHE_DIR);
		}
		
		String imageFileName = Utility.PIC_CACHE_DIR+ FileUtils.getFileName(url);
		
		// For example, on a second call for the same URL, the cached file is shown and the method
		// returns here. On the first call the file is still shown, then a task checks it for
		// changes.
		if(FileUtils.isFileExist(imageFileName)){
			this.setImageSrc(imageFileName);
			if (AutoImageView.requestHistorys.containsKey(imageFileName)) {
				return;
			}
		}
		
		task = new AsyncTaskRequest();
		task.execute(url, imageFileName);
	}
	
	public void setImageSrc(String path){
		Drawable	drawable =BitmapDrawable.createFromPath(path);
		this.setImageDrawable(drawable);
	}
	
	/**
	 * The lock makes the containsKey/put pair atomic across concurrent background tasks.
	 */
	private void addHistory(String key){
		synchronized (AutoImageView.requestHistorys) {
			if(!AutoImageView.requestHistorys.containsKey(key)){
				AutoImageView.requestHistorys.put(key, null);
			}
		}
	}
	
	class AsyncTaskRequest extends AsyncTask<String,Void,String[]>{

		@Override
		protected String[] doInBackground(String... params) {
			String[] result=null;
			String url =params[0];
			String imageFileName =params[1];
			
			AutoImageView.this.addHistory(imageFileName);
	        boolean needDownload = true;
	        
			// For a cached file, a negative content length gives up with a null result. A length
			// equal to the file's, such as 2048 and 2048, skips the download. A differing length,
			// or no file at all, downloads again.
			if(FileUtils.isFileExist(imageFileName)){
				long size = WebUtils.requestContentLength(url);
				if(size<0){
					return result;
				}
				
				File file = new File(imageFileName);
				
				long fileLength = file.length();
				if(size==fileLength){
					needDownload=false;
				}
			}
			
			if(needDownload){
				Utility.println("AutoImageView begin download image:" + url);
				if(WebUtils.Download(url, imageFileName)){
					result = new String[]{ url, imageFileName };			
				}
			}
			
			return result;
		}
		
		@Override
		protected void onPostExecute(String[] response) {
			if (response!=null) {
				String url = response[0];
				String imageFileName = response[1];
				
				Utility.println("AutoImageView finish download image:" + url + ", save as "+imageFileName );
				
				boolean isForSelf = false;
				// The view's URL may have been changed while the task ran. The image is replaced
				// only on a match, but the listener is told in both cases through isForSelf.
				if(url.equals(AutoImageView.this.getUrl())){
					AutoImageView.this.setImageSrc(imageFileName);
					isForSelf = true;
				}
		        
		        if(AutoImageView.this.onImageDownloadedListener!=null){
		        	AutoImageView.this.onImageDownloadedListener.OnImageDownloaded(url, imageFileName,isForSelf);
		        }
			}
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			Utility.println("AsyncTaskLogin Canceled");
		}
	}
}
