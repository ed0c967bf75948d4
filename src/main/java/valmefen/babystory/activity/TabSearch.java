/*
 * Shows story search results for a keyword taken from the intent extra "Keyword" and lets the user
 * search again from the edit box. requestMedias starts AsyncTaskRequestMedias, which asks the app
 * server for "SearchStorys". If the server gives no usable body, the task falls back to a
 * search-engine page parsed by SogouParser. onPostExecute turns either result into MediaEntity
 * objects, and bindData hands them to MediaAdapter. Tapping an item with negative speed plays it
 * at once. Any other item first goes through AsyncTaskRequestRealUrl to resolve a playable
 * address, and then playMedia runs.
 */
package valmefen.babystory.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;
import com.valmefen.android.babystory.R;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import valmefen.babystory.entity.MediaEntity;
import valmefen.babystory.entity.Playlist;
import valmefen.babystory.entity.ResponseError;
import valmefen.babystory.trans.RequestPacket;
import valmefen.babystory.trans.ResponseHandler;
import valmefen.babystory.trans.ResponsePacket;
import valmefen.babystory.trans.ServerException;
import valmefen.babystory.trans.TransServer;
import valmefen.babystory.util.ISearchParser;
import valmefen.babystory.util.SogouParser;
import valmefen.babystory.util.StringUtils;
import valmefen.babystory.util.Utility;
import valmefen.babystory.util.WebUtils;
import valmefen.babystory.util.Wind;

public class TabSearch extends Activity implements View.OnClickListener {
	
	private StoryApplication app;
	
	private TextView labTitle;
	private Button btnBack;
	private Button btnSearch;
	private EditText txtKeyword;
	private ListView list;
	private GridView grdView = null;
	
	/**
	 * Filled from the intent, then replaced on each accepted search-button press; it is used for
	 * the title label and as the second request argument.
	 */
	private String keyword = null;
	
	/**
	 * Kept as fields so that a newer search can cancel a still-running one, and so the wait dialog
	 * can be tied to the running task.
	 */
	AsyncTaskRequestRealUrl asyncTaskRequestRealUrl = null;
	AsyncTaskRequestMedias asyncTaskRequestMedias = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = StoryApplication.getInstance();
		
		setContentView(R.layout.tabcategory);
		
		// Must run before initView, which copies keyword into the edit box, and before
		// requestMedias, which sends it.
		getParameters();
		
		initView();
		
		requestMedias();
	}
	
	private void getParameters(){
		keyword = getIntent().getStringExtra("Keyword");

	}
	
	private void initView() {
		labTitle = (TextView) findViewById(R.id.labTitle);
		
		btnBack=(Button)findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);
		
		ImageView btnBird=(ImageView) findViewById(R.id.btnBird);
		btnBird.setOnClickListener(this);
		btnBird.setImageResource(R.anim.birdmove);
		// The bird button's drawable is a frame animation loaded from R.anim.birdmove, and it must
		// be started explicitly to play.
		AnimationDrawable animationDrawable = (AnimationDrawable) btnBird.getDrawable();
        animationDrawable.start();
        
		txtKeyword=(EditText)findViewById(R.id.txtKeyword);
		txtKeyword.setText(keyword);
		btnSearch = (Button) findViewById(R.id.btnSearch);
		btnSearch.setOnClickListener(this);
		
		grdView = (GridView)findViewById(R.id.gridView1);
		// Results appear only in the ListView; the shared tabcategory layout's grid stays hidden
		// here.
		grdView.setVisibility(View.GONE);
		
		list = (ListView)findViewById(R.id.listView1);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            	MediaEntity item = (MediaEntity) parent.getItemAtPosition(position);
            	if(item.url != null && item.url.length() != 0 && item.url.toLowerCase().startsWith("http://")){
            		// Negative speed marks an entry that can be played as is; any other value is
            		// treated as a search-engine hit whose page must be resolved first.
            		if(item.speed < 0){
            			playMedia(item);
            		}else{
            			//搜索引擎的结果先读取实际播放地址
            			asyncTaskRequestRealUrl = new AsyncTaskRequestRealUrl();
            			Utility.showWaitDialog(TabSearch.this, R.string.alert_wait, asyncTaskRequestRealUrl);
            			RequestPacket request = new RequestPacket();
            			request.addArgument(item);
            			asyncTaskRequestRealUrl.execute(request);
            		}
            	}else{
            		Utility.showToast(TabSearch.this, R.string.error_play_fail, Toast.LENGTH_LONG);
            	}
            }

        });

		list.setVisibility(View.VISIBLE);
	}
	
	protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
   }

   protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
   }
	
	/**
	 * Wraps the single entity in a new playlist, replaces the engine's playlist and starts
	 * playback. It then closes this screen and, when the main tab host exists, switches it to the
	 * now-playing tab.
	 */
	private void playMedia(MediaEntity media){
		Playlist pl = new Playlist();
		pl.addPlayMedia(media);
		app.getPlayerEngineInterface().openPlaylist(pl);
		app.getPlayerEngineInterface().play();
		this.finish();
		
		if(app.getMainTabs() != null){
			app.getMainTabs().switchTab(R.id.radio_playing);
		}
	}
	
	private void requestMedias(){
		labTitle.setText("搜索\"" + this.keyword + "\"");

		//取消老旧的连接
		if (asyncTaskRequestMedias != null && asyncTaskRequestMedias.getStatus().equals(AsyncTask.Status.RUNNING)) {
			asyncTaskRequestMedias.cancel(true);
		}
		
		asyncTaskRequestMedias = new AsyncTaskRequestMedias(); 
		Utility.showWaitDialog(this,  R.string.alert_wait, asyncTaskRequestMedias);

		RequestPacket request = new RequestPacket();
		request.action = "SearchStorys";
		// Argument order matters: doInBackground reads the keyword back as argument 1 for the
		// search-engine fallback.
		request.addArgument(0);
		request.addArgument(keyword);
		asyncTaskRequestMedias.execute(request);
	}
	
	private void bindData(List<MediaEntity> medias){
		// The list's adapter is only ever set here, so the cast holds; later searches reuse it and
		// swap in the new list.
		MediaAdapter adapter = (MediaAdapter) list.getAdapter();
		if (adapter == null) {
			adapter = new MediaAdapter(medias);
			list.setAdapter(adapter);
		} else {
			adapter.reload(medias);
			adapter.notifyDataSetChanged();
		}
		
		if(adapter.getCount() > 0){
			list.setSelection(0);
		}
		
		// The empty-result toast is separate from the selection step, so an empty search still
		// clears the list before the toast appears.
		if(medias.size() <= 0){
			Utility.showToast(TabSearch.this, R.string.list_is_empty, Toast.LENGTH_LONG);
		}
	}
	
	public void onClick(View v) {  
		switch(v.getId()){
		case R.id.btnBack:
			this.finish();
			break;
		case R.id.btnSearch:
			// An empty box sets an inline error on the field and sends no request.
			if(txtKeyword.getText().length()<=0){
				txtKeyword.setError(getString(R.string.alert_miss_input));
				return;
			}
			this.keyword=txtKeyword.getText().toString();
			requestMedias();
			MobclickAgent.onEvent(this, "Search", "Search");
			break;
		case R.id.btnBird:
			MobclickAgent.onEvent(this, "Recommend", "Recommend");
			// When Wind.showBird returns false, the AppsUnion screen is opened instead.
			if(!Wind.showBird(this)){
				Intent intent = new Intent(this, AppsUnion.class);
				startActivity(intent);
			}
			break;
		}
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back is routed through the back button's handler, which finishes the activity; the
			// key then still goes to the default handling.
			this.onClick(btnBack);
			break;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	
	/**
	 * Runs the search off the UI thread; doInBackground fills one ResponsePacket through
	 * callbacks, and onPostExecute decides what to show.
	 */
	class AsyncTaskRequestMedias extends AsyncTask<RequestPacket, Void, ResponsePacket> {		
		@Override
		protected ResponsePacket doInBackground(final RequestPacket... args) {
			final RequestPacket request = args[0];
			final ResponsePacket response = new ResponsePacket();
			
			TransServer server = new TransServer(StoryApplication.getInstance().getHttpServerHost());
			// The fallback check below reads response right after request returns, so this relies
			// on the handler having been called by then.
			server.request(request, new ResponseHandler(){
				public void onError(Object source, RequestPacket request, Exception e) {
					response.Error = new ResponseError();
					if(e instanceof ServerException){
						response.Error.Code = R.string.error_ServerErr;
						response.Error.Message = getString(R.string.error_ServerErr);
					}else{
						response.Error.Code = R.string.error_NetWorkErr;
						response.Error.Message = getString(R.string.error_NetWorkErr);
					}
				}
				public void onReceive(Object source, RequestPacket request, String responseHtml) {
					// A non-null result from parseJson is treated as a server-reported error, and
					// the body is discarded.
					response.Error = ResponseError.parseJson(responseHtml);
					if(response.Error == null){
						response.ResponseHTML = responseHtml;
					}
				}
			});
			
			// Fall back to the search engine when the own server returns nothing
			if(response.ResponseHTML == null || response.ResponseHTML.trim().length() <= 2){
				// Also reached when the server request failed, since ResponseHTML stays null then.
				// Example: a server reply of "[]" trims to length 2, so the search engine is
				// queried.
				final ISearchParser searchParser = new SogouParser();
				String url = searchParser.getSearchPortal((String)request.getArgument(1));
				server.request(url, new ResponseHandler(){
					public void onError(Object source, RequestPacket request, Exception e) {
						System.out.println("onError");
						response.Error = new ResponseError();
						if(e instanceof ServerException){
							response.Error.Code = R.string.error_ServerErr;
							response.Error.Message = getString(R.string.error_ServerErr);
						}else{
							response.Error.Code = R.string.error_NetWorkErr;
							response.Error.Message = getString(R.string.error_NetWorkErr);
						}
					}
					public void onReceive(Object source, RequestPacket request, String responseJson) {
						List<MediaEntity> medias = searchParser.parseHTML(responseJson);
						if(medias != null){
							// A successful parse clears any error left by the first request, so a
							// server failure followed by good engine results still shows a list.
							response.Error = null;
							response.Result = medias; 
						}
					}
				});
			}

			return response;
		}
		
		@Override
		protected void onPostExecute(final ResponsePacket response) {
			// Checked in order: error first, then a ready list from the engine, then raw server
			// JSON.
			if(response.Error != null){
				Utility.showToast(TabSearch.this, response.Error.Message, Toast.LENGTH_LONG);
			}else if(response.Result != null){	
				List<MediaEntity> storys = (List<MediaEntity>)response.Result;
				bindData(storys);
			}else if(response.ResponseHTML != null){
				try {
					JSONParser parser=new JSONParser();  
				      
					Object obj = parser.parse(response.ResponseHTML);
					// The server body is expected to be a top-level JSON array of story objects.
					JSONArray array=(JSONArray)obj; 
					List<MediaEntity> storys = new ArrayList<MediaEntity>();
					for(int i=0;i<array.size();i++){
						JSONObject item = (JSONObject)array.get(i);
						MediaEntity entity = new MediaEntity();
						// Numbers are converted through toString because the JSON parser hands
						// back boxed numeric objects, not ints.
						entity.id = Integer.parseInt(item.get("Id").toString());
						entity.title = (String)item.get("Title");
						entity.format = (String)item.get("Format");
						entity.size = Integer.parseInt(item.get("Size").toString());
						entity.duration = Integer.parseInt(item.get("Duration").toString());
						entity.url = (String)item.get("Url");
						storys.add(entity);
					}
					bindData(storys);
				} catch (ParseException e) {
					Utility.printStackTrace(e);
					Utility.showToast(TabSearch.this, R.string.error_parsejson_fail, Toast.LENGTH_LONG);
				}
				
			}
			
			// Reached on every branch, so the wait dialog closes whether the search succeeded,
			// failed or found nothing.
			Utility.cancelWaitDialog();
		}
		
		@Override
		protected void onCancelled(){
			super.onCancelled();
			Utility.println("AsyncTaskRequest Canceled");
		}
	}
	
	/**
	 * 异步读取实际播放地址
	 */
	class AsyncTaskRequestRealUrl extends AsyncTask<RequestPacket, Void, ResponsePacket> {		
		@Override
		protected ResponsePacket doInBackground(final RequestPacket... args) {
			final RequestPacket request = args[0];
			final ResponsePacket response = new ResponsePacket();
			
			// Built without a host because the entity's url is already a full address.
			TransServer server = new TransServer();
			
			final MediaEntity media = (MediaEntity)request.getArgument(0);
			String url = media.url;
			server.request(url, new ResponseHandler(){
				public void onError(Object source, RequestPacket request, Exception e) {
					System.out.println("onError");
					response.Error = new ResponseError();
					if(e instanceof ServerException){
						response.Error.Code = R.string.error_ServerErr;
						response.Error.Message = getString(R.string.error_ServerErr);
					}else{
						response.Error.Code = R.string.error_NetWorkErr;
						response.Error.Message = getString(R.string.error_NetWorkErr);
					}
				}
				public void onReceive(Object source, RequestPacket request, String responseJson) {
					ISearchParser searchParser = new SogouParser();
					// media is the same object held by the list, so its url is overwritten in
					// place by the parsed address, which may be null.
					media.url = searchParser.parseMP3Url(responseJson);
					Utility.println("RealUrl:" + media.url);
					// Accepted only if the parsed address is longer than 10 characters and
					// WebUtils.requestHeaders returns non-null for it.
					if(media.url!=null && media.url.length() > 10 && WebUtils.requestHeaders(media.url) != null){
						response.Result = media;
					}
				}
			});
			
			return response;
		}
		
		@Override
		protected void onPostExecute(final ResponsePacket response) {
			if(response.Error != null){
				Utility.showToast(TabSearch.this, response.Error.Message, Toast.LENGTH_LONG);
			}else if(response.Result != null){
				
				MediaEntity media = (MediaEntity)response.Result;
				playMedia(media);
				
			}else{
				Utility.showToast(TabSearch.this, "播放失败，该媒体来源于搜索引擎，可能已经过时失效", Toast.LENGTH_LONG);
			}
			
			Utility.cancelWaitDialog();
		}
		
		@Override
		protected void onCancelled(){
			super.onCancelled();
			Utility.println("AsyncTaskRequest Canceled");
		}
	}
	
	/**
	 * Supplies list rows for the search results; the backing list is replaced wholesale by reload,
	 * not copied.
	 */
	protected class MediaAdapter extends BaseAdapter {
		private List<MediaEntity> list;
		private int currentPosition = 0;
		private LayoutInflater inflater;

		public MediaAdapter(List<MediaEntity> list) {
			this.list = list;

			inflater = getLayoutInflater();
		}
		
		public int getCurrentPosition() {
			return currentPosition;
		}

		public void setCurrentPosition(int currentPosition) {
			this.currentPosition = currentPosition;
		}

		public int getCount() {
			return list == null ? 0 : list.size();
		}

		public Object getItem(int position) {
			// Returns null for a position past the end instead of throwing.
			return position < list.size() ? list.get(position) : null;
		}

		public long getItemId(int position) {
			return position;
		}

		public void reload(List<MediaEntity> list) {
			this.list = list;
		}

		public void addItem(MediaEntity item) {
			this.list.add(item);
		}

		public void removeItem(int position) {
			list.remove(position);
		}

		public List<MediaEntity> getAllItem() {
			return this.list;
		}

		public void clear() {
			this.list.clear();
		}

		/**
		 * A new row is inflated on every call; convertView is not reused.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {

			final MediaEntity item = list.get(position);

			View view;
			// Non-negative speed uses the search-result row layout, and negative speed uses the
			// playing-row layout.
			if(item.speed >=0){
				view = inflater.inflate(R.layout.item_search, null);
			}else{
				view = inflater.inflate(R.layout.item_playing, null);
			}

			// The holder only groups the looked-up views inside this call and is not attached to
			// the row.
			ViewHolder holder = new ViewHolder();

			holder.labTitle = (TextView) view.findViewById(R.id.labTitle);
			holder.labDurable = (TextView) view.findViewById(R.id.labdurable);
			holder.btnLove = (Button) view.findViewById(R.id.btnLove);
			// The tag carries the entity so the shared click listener knows which story to
			// favourite.
			holder.btnLove.setOnClickListener(onClickListener);
			holder.labSize = (TextView) view.findViewById(R.id.labSize);
			holder.labFormat = (TextView) view.findViewById(R.id.labFormat);
			holder.labAuthor = (TextView) view.findViewById(R.id.labAuthor);
			holder.imgSpeed = (ImageView) view.findViewById(R.id.imgSpeed);
			holder.btnLove.setTag(item);

			if(app.isFavorite(item.id)){
				holder.btnLove.setBackgroundResource(R.drawable.btn_love_1);
			}else{
				holder.btnLove.setBackgroundResource(R.drawable.btn_love_0);
			}
			
			holder.labTitle.setText(item.title);
			// The two row layouts need not contain every view, so each optional one is
			// null-checked; labTitle and btnLove are used unchecked and must exist in both.
			if( holder.labDurable!=null){
				holder.labDurable.setText(StringUtils.secondsToString(item.duration));
			}
			
			if( holder.labSize!=null){
				holder.labSize.setText(StringUtils.formatFileSize(item.size));
			}
			
			if( holder.labFormat!=null){
				holder.labFormat.setText(item.format);
			}
			
			if( holder.labAuthor!=null){
				holder.labAuthor.setText(item.author);
			}
			
			if(holder.imgSpeed!=null){
				// speed icons are consecutive drawable ids
				int icon = R.drawable.icon_speed0+item.speed;
				// Example: speed 3 gives icon_speed0+3, which is set if it does not pass
				// icon_speed9; a negative speed falls below icon_speed0, so no icon is set.
				if(icon >=R.drawable.icon_speed0 && icon <= R.drawable.icon_speed9){
					holder.imgSpeed.setImageResource(icon);
				}
			}

			return view;
		}
		
		/**
		 * One listener is shared by every row; it toggles the favourite state by entity id and
		 * updates the heart background to match.
		 */
		private View.OnClickListener onClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.btnLove:
					MediaEntity item = (MediaEntity)v.getTag();
					if(app.isFavorite(item.id)){
						app.removeFavorite(item.id);
						v.setBackgroundResource(R.drawable.btn_love_0);
					}else{
						// Only adding a favourite shows a toast and calls Wind.ProcessFavoriteAd;
						// removal updates the background silently.
						app.addFavorite(item);
						v.setBackgroundResource(R.drawable.btn_love_1);
						Utility.showToast(TabSearch.this, "收藏 " + item.title + " 成功", Toast.LENGTH_SHORT);
						Wind.ProcessFavoriteAd(TabSearch.this);
					}
					break;
				}
			} // end onClick
		}; // end onClickListener

		private class ViewHolder {
			public TextView labTitle;
			public TextView labDurable;
			public TextView labSize;
			public TextView labFormat;
			public TextView labAuthor;
			public Button btnLove;
			public ImageView imgSpeed;
		}
	}
}
