/*
 * Runs a queue of file downloads as a started service, driven by intents whose action is add,
 * cancel, stop or cancel-all. One Download is current at a time, run by a single
 * AsyncTaskDownload, and the rest wait in a FIFO queue. Each task writes to saveAs plus ".dwl" and
 * renames the file to saveAs on success. Its onPostExecute then calls downloadNext, which polls
 * the queue and starts the next entry. Progress and state changes go to every registered Handler
 * as a Message whose arg1 is one of the ON_ codes.
 */
package valmefen.babystory.activity;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.Toast;

import com.valmefen.android.babystory.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;

import valmefen.babystory.entity.Download;
import valmefen.babystory.entity.ResponseError;
import valmefen.babystory.trans.RequestPacket;
import valmefen.babystory.trans.ResponseHandler;
import valmefen.babystory.trans.ServerException;
import valmefen.babystory.trans.TransServer;
import valmefen.babystory.util.FileUtils;
import valmefen.babystory.util.Log;
import valmefen.babystory.util.Utility;

public class DownloadService extends Service {
	public static final String ACTION_ADD ="add";
	public static final String ACTION_CANCEL = "cancel";
	public static final String ACTION_STOP = "stop";
	public static final String ACTION_CANCEL_ALL = "cancelall";
	
	/**
	 * Each code travels in Message.arg1. For start, status, success, failure and cancel the obj is
	 * the Download. For queue changes and next it is the downloadHistorys map.
	 */
	public static final int ON_START =1;
	public static final int ON_STOP =2;
	public static final int ON_QUEUE_CHANGED =3;
	public static final int ON_DONWLOAD_STATUS_CHANGED =4;
	public static final int ON_DONWLOAD_SUCCESSED =5;
	public static final int ON_DONWLOAD_FAILED =6;
	public static final int ON_DONWLOAD_NEXT=7;
	public static final int ON_DONWLOAD_CANCELED =8;
	
	/**
	 * Static, so listeners outlive any single service instance. It is keyed by hashCode, so
	 * registering the same handler twice stores it once.
	 */
	private static Map<Integer, Handler> listeners = new ConcurrentHashMap<Integer, Handler>();
	
	/**
	 * Holds only pending downloads. The current download has been removed from it, by poll or
	 * remove, before it runs.
	 */
	private Queue<Download> queue = new LinkedList<Download>();
	private Download current =null;
	/*key is download url.*/
	private Map<String, Download> downloadHistorys = new HashMap<String, Download>();
	
	AsyncTaskDownload asyncTask =null;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		Log.i("APP","Download Service onCreate");
		queue.clear();
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		
		if (intent == null) {
			return;
		}

		String action = intent.getAction();
		Log.i("APP","Download Service onStart, action:" + action);
		

		if (action == null) {
			return;
		}
		
		if (action.equals(ACTION_ADD)) {
			Download d = new Download();
			d.url = intent.getStringExtra("Url");
			d.saveAs = intent.getStringExtra("SaveAs");
			d.title = intent.getStringExtra("Title");
			
			this.addDownload(d);
		} else if (action.equals(ACTION_CANCEL)) {
			String url = intent.getStringExtra("Url");

			// Cancelling the running download stops it and advances to the next. Any other URL is
			// just dropped from the pending queue.
			if (this.current != null
					&& this.current.url.equals(url)) {
				this.stopDownload(url, true);
			} else {
				this.removeDownload(url);
			}
			
		}else if (action.equals(ACTION_STOP)){
			String url = intent.getStringExtra("Url");
			this.stopDownload(url,true);
		}else if (action.equals(ACTION_CANCEL_ALL)){
			// The current download is stopped without advancing, then every queued entry is given
			// status 3 and the queue is emptied.
			if(current!=null&& current.status==1){
				this.stopDownload(current.url,false);
			}
			
			for (Download download : queue) {
				download.status=3;
			}
			this.clear();
			
		}
	}
	
	public Download find(String url) {
		for (Download d : queue) {
			if (d.url != null && d.url.equals(url)) {
				return d;
			}
		}

		return null;
	}

	public static Download find(Queue<Download> queue,String url) {
		for (Download d : queue) {
			if (d.url != null && d.url.equals(url)) {
				return d;
			}
		}

		return null;
	}
	
	/**
	 * Only the pending queue is searched, so the current download's URL does not count as
	 * existing.
	 */
	public boolean exist(String url) {
		for (Download d : queue) {
			if (d.url != null && d.url.equals(url)) {
				return true;
			}
		}

		return false;
	}
	
	public boolean addDownload(Download d){
		if (!exist(d.url)){
			downloadHistorys.put(d.url, d);
			Utility.println("addDownload:"+d.title+d.url);
			
			for (Handler listener : listeners.values()) {
				Message msg = Message.obtain();
				msg.arg1 = ON_QUEUE_CHANGED;
				msg.obj = downloadHistorys;
				listener.sendMessage(msg);
			}
			
			// For example, adding A with nothing current starts A at once. Adding B while A has
			// status 1 only queues B, and A's onPostExecute later polls B from the queue.
			if(current!=null&& current.status==1){
				return queue.add(d);
			}

			current = d;
			download(current);
			return true;
		}
		
		return false;
	}
	
	public boolean removeDownload(String url){
		
		// The history entry goes even when the URL is not queued. True is returned only when a
		// queued entry was actually removed.
		downloadHistorys.remove(url);
		
		Download d =find(url);
		if (d!=null){
			d.status = 3;
			if(queue.remove(d)){
				for (Handler listener : listeners.values()) {
					Message msg = Message.obtain();
					msg.arg1 = ON_QUEUE_CHANGED;
					msg.obj = downloadHistorys;
					listener.sendMessage(msg);
				}
				return true;
			}
		}

		return false;
	}
	
	public boolean startDownload(String url) {
		// The current download is stopped without advancing, so the requested queued entry can
		// take its place as current.
		if (current != null) {
			this.stopDownload(current.url, false);
		}
		
		Download d = find(url);
		if (d == null) {
			return false;
		}
		
		current = queue.remove(d) ? d : null;
		if (current == null) {
			return false;
		}

		this.download(current);
		return true;
	}
	
	private void download(Download d) {		
		// With storage unwritable, only a toast is shown. The Download keeps its status, no task
		// starts and listeners get no ON_START.
		if(!FileUtils.isSDWriteable()){
            Utility.showToast(DownloadService.this,R.string.error_SDCardInvalid,Toast.LENGTH_SHORT);
            return;
		}
			
		// Cancelling any running task first keeps a single AsyncTaskDownload at work, matching the
		// single current field.
		if(this.asyncTask!=null&&
				this.asyncTask.getStatus().equals(AsyncTask.Status.RUNNING)){
			this.asyncTask.cancel(true);
		}
		
		d.status = 1;
		this.asyncTask = new AsyncTaskDownload(d);
		this.asyncTask.execute(d.url, d.saveAs);
		
		for (Handler listener : listeners.values()) {
			Message msg = Message.obtain();
			msg.arg1 = ON_START;
			msg.obj = d;
			listener.sendMessage(msg);
		}
	}

	public boolean stopDownload(String url, boolean downloadNextWhenStoped) {
		// Acts only when the URL is the current download's. True comes back only if that
		// download's own task was still running and was cancelled; otherwise the status becomes 3
		// and listeners are told, but nothing else changes.
		if (this.current != null && this.current.url.equals(url)) {
			this.current.status = 3;

			for (Handler listener : listeners.values()) {
				Message msg = Message.obtain();
				msg.arg1 = ON_DONWLOAD_CANCELED;
				msg.obj = current;
				listener.sendMessage(msg);
			}

			if (this.asyncTask != null && this.asyncTask.getDownload() == current) {
				if (this.asyncTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
					this.asyncTask.listener.Stop();
					this.asyncTask.cancel(true);
					if (downloadNextWhenStoped) {
						this.downloadNext();
					}

					return true;
				}
			}
		}
		return false;
	}
	
	public boolean downloadNext(){
		for (Handler listener : listeners.values()) {
			Message msg = Message.obtain();
			msg.arg1 = ON_DONWLOAD_NEXT;
			msg.obj = downloadHistorys;
			listener.sendMessage(msg);
		}

		// An empty queue leaves current null, so the next addDownload starts immediately.
		current = queue.poll();
		if(current!=null){
			download(current);
			return true;
		}
		
		return false;
	}
	
	public void clear(){
		queue.clear();
		
		for (Handler listener : listeners.values()) {
			Message msg = Message.obtain();
			msg.arg1 = ON_QUEUE_CHANGED;
			msg.obj = downloadHistorys;
			listener.sendMessage(msg);
		}

	}

	@Override
	public void onDestroy() {
		clear();
		
		listeners.clear();
		downloadHistorys.clear(); 
		if(this.asyncTask!=null&&
				this.asyncTask.getStatus().equals(AsyncTask.Status.RUNNING)){
			this.asyncTask.cancel(true);
		}
	}
	
	public static void addListener(Handler handler){
		// A different handler with an equal hashCode would replace the earlier one.
		listeners.put(handler.hashCode(), handler);
	}
	
	public static void removeListener(Handler handler){
		listeners.remove(handler.hashCode());
	}
	
	
	class AsyncTaskDownload extends AsyncTask<String,Void,ResponseError> {
		private ResponseError error =null;
		private Download download =null;
		private FileOutputStream fileStream =null;
		
		public AsyncTaskDownload(Download d){
			download = d;
		}
		
		ResponseHandler listener = new ResponseHandler() {

			@Override
			public void onArriveSlice(Object source, int totalSize,
					int sliceSize, int completed, byte[] content, int bufferSize)
					throws IOException {
				
				// Progress fields are updated before the write, and bufferSize bytes of content
				// are appended to the ".dwl" stream on each slice.
				download.totalBytes = totalSize;
				download.downloadBytes = completed;
				fileStream.write(content,0,bufferSize);
				
				for (Handler listener : listeners.values()) {
					Message msg = Message.obtain();
					msg.arg1 = ON_DONWLOAD_STATUS_CHANGED;
					msg.obj = download;
					listener.sendMessage(msg);
				} 
			}

			@Override
			public void onError(Object source, RequestPacket request,
					Exception e) {
				error = new ResponseError();
				
				// The class test is exact, so any subclass of ServerException is reported as a
				// network error. Code holds a string resource id.
				if (e.getClass().equals(ServerException.class)) {
					error.Code = R.string.error_ServerErr;
					
					error.Message =getString(R.string.error_ServerErr);
				} else {
					error.Code = R.string.error_NetWorkErr;
					error.Message =getString(R.string.error_NetWorkErr);
				}

			}
		};
		
		@Override
		protected ResponseError doInBackground(String... args) {
			//download begin.
			String url = args[0];
			// Data goes to a temporary ".dwl" file, so saveAs is only replaced once the whole
			// download has succeeded.
			String to =args[1]+".dwl";
			
			// Errors reported through the listener's onError are returned here, just like a caught
			// IOException; a null result means success.
			try {
				fileStream =new FileOutputStream(new File(to));
				download.status = 1;
				
				TransServer server = new TransServer();
				server.Download(url, listener);
				
				fileStream.close();
			} catch (IOException e) {
				this.error =new ResponseError();
				this.error.Message = e.getMessage();
				e.printStackTrace();
			}
			return this.error;
		}
		
		@Override
		protected void onPostExecute(ResponseError error) {
			//download end.
			if(error!=null){
				Utility.showToast(DownloadService.this,error.Message,Toast.LENGTH_LONG);
				download.status = 3;
				
				for (Handler listener : listeners.values()) {
					Message msg = Message.obtain();
					msg.arg1 = ON_DONWLOAD_FAILED;
					msg.obj = download;
					listener.sendMessage(msg);
				} 
			}else{
        			// Any existing file at saveAs is deleted first so the rename can put the
        			// finished ".dwl" file in its place.
        			File oldF = new File(download.saveAs);
        			if (oldF.exists()) {
				    oldF.delete();
				}
				File f = new File(download.saveAs+".dwl");
				f.renameTo(oldF);
				Utility.println("rename download cache to:"+oldF.getName());		
				download.status = 2;
								
				for (Handler listener : listeners.values()) {
					Message msg = Message.obtain();
					msg.arg1 = ON_DONWLOAD_SUCCESSED;
					msg.obj = download;
					listener.sendMessage(msg);
				} 
			}
			
			// Runs after success and failure alike. A cancelled task gets onCancelled instead, so
			// it does not advance the queue here.
			DownloadService.this.downloadNext();
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			// Stopping the transfer and closing the stream releases the partly written ".dwl"
			// file. Listeners are told through a status-change message.
			this.listener.Stop();
			
			if (fileStream!=null){
				try {
					fileStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			for (Handler listener : listeners.values()) {
				Message msg = Message.obtain();
				msg.arg1 = ON_DONWLOAD_STATUS_CHANGED;
				msg.obj = download;
				listener.sendMessage(msg);
			} 
		}
		
		public  Download getDownload() {
			return download;
		}
	}
}
