/*
 * Shows a tree of story categories as a grid, shows the stories of a leaf category as a list, and
 * starts playback of a tapped story. gotoShowCategorys and gotoShowMedias first bind any cached
 * list through bindData or bindMediasData. They then start a background request that sends the
 * cached version, and the result is rebound only when the reply is a non-blank, error-free list.
 * Both binders push the shown category onto comeBackPaths, which the back button and the back key
 * pop to climb the tree. The static isShowMenu flag decides whether onResume resets the screen to
 * the root category.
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
import java.util.Date;
import java.util.List;
import java.util.Stack;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import valmefen.babystory.entity.CategoryEntity;
import valmefen.babystory.entity.MediaEntity;
import valmefen.babystory.entity.Playlist;
import valmefen.babystory.entity.ResponseError;
import valmefen.babystory.trans.RequestPacket;
import valmefen.babystory.trans.ResponseHandler;
import valmefen.babystory.trans.ResponsePacket;
import valmefen.babystory.trans.ServerException;
import valmefen.babystory.trans.TransServer;
import valmefen.babystory.util.FileUtils;
import valmefen.babystory.util.Log;
import valmefen.babystory.util.StringUtils;
import valmefen.babystory.util.Utility;
import valmefen.babystory.util.Wind;

public class TabCategory extends Activity implements View.OnClickListener {
	private TextView labTitle;
	private Button btnBack;
	private Button btnSearch;
	private EditText txtKeyword;
	private GridView grdView = null;
	private ListView list;
	// 记录依次进入的层
	private Stack<String[]> comeBackPaths = new Stack<String[]>();
	/**
	 * Hold the latest request of each kind so that a new navigation can cancel one that is still
	 * running.
	 */
	AsyncTaskRequestCategorys asyncTaskRequest = null;
	AsyncTaskRequestMedias asyncTaskRequestMedias = null;
	private long exitTime = 0;// 记录 按返回键的时间，实现再点一次退出的功能

	/**
	 * Static, so it is shared by every instance of this activity. onResume reads it and then sets
	 * it back to true, so a false value lasts for one resume only.
	 */
	private static boolean isShowMenu = true;// 恢复界面时是否回到根分类
	private StoryApplication app;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("xt-debug", "TabCategory1" + new Date());
		app = StoryApplication.getInstance();
		this.setContentView(R.layout.tabcategory);
		// Must run after setContentView, since every findViewById in initView looks inside that
		// layout.
		initView();
		Log.d("xt-debug", "TabCategory2" + new Date());
	}

	private void initView() {
		labTitle = (TextView) findViewById(R.id.labTitle);
		btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);
		btnSearch = (Button) findViewById(R.id.btnSearch);
		btnSearch.setOnClickListener(this);
		ImageView btnBird = (ImageView) findViewById(R.id.btnBird);
		btnBird.setOnClickListener(this);
		// The cast to AnimationDrawable below requires R.anim.birdmove to be a frame animation.
		btnBird.setImageResource(R.anim.birdmove);
		AnimationDrawable anim = (AnimationDrawable) btnBird.getDrawable();
		anim.start();
		txtKeyword = (EditText) findViewById(R.id.txtKeyword);
		// 分类网格，点击后进入子分类或故事列表
		grdView = (GridView) findViewById(R.id.gridView1);
		grdView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
				// hasChild decides between opening a deeper grid of subcategories and opening the
				// story list of that category.
				CategoryEntity me = (CategoryEntity) parent.getAdapter().getItem(position);
				if (me.hasChild) {
					gotoShowCategorys(me.id, me.title);
				} else {
					gotoShowMedias(me.id, me.title);
				}
			}
		});
		// 故事列表，点击后播放
		list = (ListView) findViewById(R.id.listView1);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
				// Subtracts the header views to map the row back to an adapter index; with no
				// headers the two are equal.
				MediaEntity me = (MediaEntity) ((MediaAdapter) parent.getAdapter()).getItem(position - list.getHeaderViewsCount());
				// The playlist is built from every story in the adapter, not only from the tapped
				// one.
				Playlist playlist = new Playlist(((MediaAdapter) parent.getAdapter()).getAllItem());
				playlist.select(position);
				app.getPlayerEngineInterface().openPlaylist(playlist);
				app.getPlayerEngineInterface().play();
				// labTitle's tag holds the category id set by bindMediasData, so the app records
				// which category is playing.
				app.setPlayingCategory((Integer) labTitle.getTag());
				app.setPlayingCategoryName(labTitle.getText().toString());
				app.setLastPlaying(position);
				app.setIsFromCategory(true);
				app.setDuration(me.duration);
				((MainTabs) getParent()).switchTab(R.id.radio_playing);
			}
		});
	}

	/**
	 * Shows a category's children from the cache if app has them, then still asks the server for
	 * the list. An empty reply is later treated by onPostExecute as meaning the cache is current.
	 */
	private void gotoShowCategorys(int categoryId, String categoryName) {
		if (categoryId == 0) { // 如果是根节点，隐藏返回按钮，否则显示
			btnBack.setVisibility(View.GONE);
		} else {
			btnBack.setVisibility(View.VISIBLE);
		}
		// Example: a list cached at version 7 sends ver=7 with no wait dialog; with no cache,
		// ver=0 is sent and the wait dialog is shown.
		int version = 0;// 缓存版本
		List<CategoryEntity> items = app.getCategorys(categoryId);
		if (items != null) {// 显示缓存，再联网更新缓存
			bindData(categoryId, categoryName, items);
			version = app.getCategoryVersion(categoryId);
		}
		requestCategorys(categoryId, categoryName, version);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// True on first start and after any resume not preceded by adding a favourite. The stack
		// is cleared so the root becomes its only entry again.
		if (isShowMenu) {
			comeBackPaths.clear();
			gotoShowCategorys(0, getString(R.string.tab_category_title));
		}
		isShowMenu = true;
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private void requestCategorys(int categoryId, String categoryName, int version) {
		// Only a RUNNING task is cancelled; a task that has already finished is simply replaced.
		if (asyncTaskRequest != null && asyncTaskRequest.getStatus().equals(AsyncTask.Status.RUNNING)) {
			asyncTaskRequest.cancel(true);
		}
		asyncTaskRequest = new AsyncTaskRequestCategorys(categoryId, categoryName);
		if (version <= 0) {// 只在第一次联网才显示等待框，更新不会显示等待框
			Utility.showWaitDialog(TabCategory.this, R.string.alert_wait, asyncTaskRequest);
		}
		// Categories and stories use the same action and arguments; only the parsing of the reply
		// differs.
		RequestPacket request = new RequestPacket();
		request.action = "GetStorysWithNewVersion";
		request.addArgument("ver=" + version);
		request.addArgument("Id=" + categoryId);
		asyncTaskRequest.execute(request);
	}

	/**
	 * Reuses the grid's existing adapter by swapping its list, instead of creating a new adapter
	 * for each navigation.
	 */
	private void bindData(int categoryId, String categoryName, List<CategoryEntity> items) {
		labTitle.setText(categoryName);
		labTitle.setTag(categoryId);
		// Runs on every bind, including the cache bind followed by the server rebind of the same
		// id; pushStack's duplicate check keeps the entry from being added twice.
		pushStack(categoryId, categoryName);
		printStack("bindData", comeBackPaths);
		list.setVisibility(View.GONE);
		grdView.setVisibility(View.VISIBLE);
		CategoryAdapter adapter = (CategoryAdapter) grdView.getAdapter();
		if (adapter == null) {
			adapter = new CategoryAdapter(items);
			grdView.setAdapter(adapter);
		} else {
			adapter.reload(items);
			adapter.notifyDataSetChanged();
		}
		// Scrolls back to the top of the new list; skipped when the list is empty.
		if (adapter.getCount() > 0) {
			grdView.setSelection(0);
		}
	}

	/**
	 * Logs the path as titles joined by "->". For example, two entries titled A and B give
	 * "flag:A->B->".
	 */
	private void printStack(String flag, Stack<String[]> stack) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < stack.size(); i++) {
			sb.append(stack.get(i)[1] + "->");
		}
		Utility.println(flag + ":" + sb.toString());
	}

	/**
	 * Entries are {id as a decimal string, title}. The scan compares by id only, so revisiting an
	 * id already on the stack, such as the parent reached by back, leaves the stack unchanged even
	 * if its title differs.
	 */
	private void pushStack(int categoryId, String categoryName) {
		for (int i = 0; i < comeBackPaths.size(); i++) {
			if (comeBackPaths.get(i)[0].equals(String.valueOf(categoryId))) {
				return;
			}
		}
		comeBackPaths.push(new String[] { String.valueOf(categoryId), categoryName }); // [id,name]
	}

	private void gotoShowMedias(int categoryId, String categoryName) {
		// cancel(false) lets the download finish, but AsyncTask then calls onCancelled instead of
		// onPostExecute, so bindData never runs for that request.
		if (asyncTaskRequest != null) {// 分类刷新晚到时不再盖住故事列表
			asyncTaskRequest.cancel(false);
		}
		int version = 0;// 缓存版本
		List<MediaEntity> medias = app.getMedias(categoryId);
		if (medias != null) {
			bindMediasData(categoryId, categoryName, medias);
			version = app.getCategoryVersion(categoryId);
		} else {
			// With nothing cached, the list adapter is cleared so the previous category's stories
			// are not shown while the request runs.
			list.setAdapter(null);
		}
		requestMedias(categoryId, categoryName, version);
	}

	/**
	 * Same protocol as requestCategorys; the reply is parsed as stories instead of subcategories.
	 */
	private void requestMedias(int categoryId, String categoryName, int version) {
		if (asyncTaskRequestMedias != null && asyncTaskRequestMedias.getStatus().equals(AsyncTask.Status.RUNNING)) {
			asyncTaskRequestMedias.cancel(true);
		}
		asyncTaskRequestMedias = new AsyncTaskRequestMedias(categoryId, categoryName);
		if (version <= 0) {// 只在第一次联网才显示等待框，更新不会显示等待框
			Utility.showWaitDialog(TabCategory.this, R.string.alert_wait, asyncTaskRequestMedias);
		}
		RequestPacket request = new RequestPacket();
		request.action =  "GetStorysWithNewVersion";
		request.addArgument("ver=" + version);
		request.addArgument("Id=" + categoryId);
		asyncTaskRequestMedias.execute(request);
	}

	private void bindMediasData(int categoryId, String categoryName, List<MediaEntity> medias) {
		labTitle.setText(categoryName);
		labTitle.setTag(categoryId);
		pushStack(categoryId, categoryName);
		printStack("bindMediasData", comeBackPaths);
		list.setVisibility(View.VISIBLE);
		grdView.setVisibility(View.GONE);
		MediaAdapter adapter = (MediaAdapter) list.getAdapter();
		if (adapter == null) {
			adapter = new MediaAdapter(medias);
			list.setAdapter(adapter);
		} else {
			adapter.reload(medias);
			adapter.notifyDataSetChanged();
		}
		if (adapter.getCount() > 0) {
			list.setSelection(0);
		}
		// The back button is shown unconditionally because a story list is never the root.
		btnBack.setVisibility(View.VISIBLE);
	}

	/**
	 * cid and cname are captured at creation, so the result binds to the category that was
	 * requested rather than to whatever is on screen when it returns.
	 */
	class AsyncTaskRequestCategorys extends AsyncTask<RequestPacket, Void, ResponsePacket> {
		int cid;
		String cname;

		public AsyncTaskRequestCategorys(int cid, String cname) {
			this.cid = cid;
			this.cname = cname;
		}

		@Override
		protected ResponsePacket doInBackground(RequestPacket... params) {
			final RequestPacket request = params[0];
			// response is filled in by whichever handler callback runs and is then handed to
			// onPostExecute on the UI thread.
			final ResponsePacket response = new ResponsePacket();
			TransServer server = new TransServer(StoryApplication.getInstance().getHttpServerHost());
			server.request(request, new ResponseHandler() {

				@Override
				public void onError(Object sender, RequestPacket rawRequest, Exception error) {
					response.Error = new ResponseError();
					// Exact-class comparison: only ServerException itself maps to the server-error
					// message, while any subclass of it, like any other exception, maps to the
					// network-error message.
					if (error.getClass().equals(ServerException.class)) {
						response.Error.Code = R.string.error_ServerErr;
						response.Error.Message = getString(R.string.error_ServerErr);
					} else {
						response.Error.Code = R.string.error_NetWorkErr;
						response.Error.Message = getString(R.string.error_NetWorkErr);
					}
				}

				@Override
				public void onReceive(Object sender, RequestPacket rawRequest, String response_html) {
					// 先检查错误信息，再解析返回的json
					response.Error = ResponseError.parseJson(response_html);
					if (response.Error == null) {
						response.ResponseHTML = response_html;
						// A blank body means the sent version is current: Result stays null, and
						// nothing is parsed or saved.
						if (response.ResponseHTML.trim().length() > 0) {
							JSONParser parser = new JSONParser();
							Object obj;
							try {
								obj = parser.parse(response.ResponseHTML);
								JSONObject jsonObject = (JSONObject) obj;
								int version = Integer.parseInt(jsonObject.get("Version").toString());
								app.setCategoryVersion(cid, version);
								JSONArray json_items = (JSONArray) jsonObject.get("Items");
								List<CategoryEntity> items = new ArrayList<CategoryEntity>();
								for (int i = 0; i < json_items.size(); i++) {
									JSONObject jsonItem = (JSONObject) json_items.get(i);
									CategoryEntity item = new CategoryEntity();
									item.id = Integer.parseInt(jsonItem.get("Id").toString());
									item.title = (String) jsonItem.get("Title");
									item.total = Integer.parseInt(jsonItem.get("Total").toString());
									item.hasChild = Boolean.parseBoolean(jsonItem.get("HasChild").toString());
									item.IconUrl = (String) jsonItem.get("IconUrl");
									item.version = Integer.parseInt(jsonItem.get("Version").toString());
									items.add(item);
								}
								// Saves the raw Items array, not the parsed list, as the cache for
								// cid. Its Version was stored just above, and gotoShowCategorys
								// reads both on the next visit.
								app.saveCategorys(cid, json_items.toJSONString());
								response.Result = items;
							} catch (ParseException e) {
								Utility.printStackTrace(e);
								response.Error = new ResponseError();
								response.Error.Code = R.string.error_parsejson_fail;
								response.Error.Message = getString(R.string.error_parsejson_fail);
							}
						}
					}
				}
			});
			return response;
		}

		@Override
		protected void onPostExecute(ResponsePacket response) {
			// Runs on the UI thread. An error shows a toast, a blank body keeps the cached grid,
			// and anything else rebinds the grid; the wait dialog is dismissed in every branch.
			if (response.Error != null) {
				Utility.showToast(TabCategory.this, response.Error.Message, Toast.LENGTH_LONG);
			} else {
				if (response.ResponseHTML.trim().length() <= 0) {
					Utility.println("local is the last version");
				} else {
					@SuppressWarnings("unchecked")
					List<CategoryEntity> items = (List<CategoryEntity>) response.Result;
					if (items != null) {
						bindData(cid, cname, items);
					} else {
						Utility.showToast(TabCategory.this, R.string.error_parsejson_fail, Toast.LENGTH_LONG);
					}
				}
			}
			Utility.cancelWaitDialog();
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			Utility.println("AsyncTaskRequest Canceled");
		}
	}

	/**
	 * Same flow as AsyncTaskRequestCategorys, but each item becomes a MediaEntity with format,
	 * size, duration and url, is cached with saveMedias, and is bound with bindMediasData.
	 */
	class AsyncTaskRequestMedias extends AsyncTask<RequestPacket, Void, ResponsePacket> {
		int cid;
		String cname;

		public AsyncTaskRequestMedias(int cid, String cname) {
			this.cid = cid;
			this.cname = cname;
		}

		@Override
		protected ResponsePacket doInBackground(RequestPacket... params) {
			final RequestPacket request = params[0];
			final ResponsePacket response = new ResponsePacket();
			TransServer server = new TransServer(StoryApplication.getInstance().getHttpServerHost());
			server.request(request, new ResponseHandler() {

				@Override
				public void onError(Object sender, RequestPacket rawRequest, Exception error) {
					response.Error = new ResponseError();
					if (error.getClass().equals(ServerException.class)) {
						response.Error.Code = R.string.error_ServerErr;
						response.Error.Message = getString(R.string.error_ServerErr);
					} else {
						response.Error.Code = R.string.error_NetWorkErr;
						response.Error.Message = getString(R.string.error_NetWorkErr);
					}
				}

				@Override
				public void onReceive(Object sender, RequestPacket rawRequest, String response_html) {
					// 先检查错误信息，再解析返回的json
					response.Error = ResponseError.parseJson(response_html);
					if (response.Error == null) {
						response.ResponseHTML = response_html;
						Log.i(">>>>responseHtml:" + response_html);
						if (response_html.trim().length() > 0) {
							JSONParser parser = new JSONParser();
							Object obj;
							try {
								obj = parser.parse(response.ResponseHTML);
								JSONObject jsonObject = (JSONObject) obj;
								int version = Integer.parseInt(jsonObject.get("Version").toString());
								app.setCategoryVersion(cid, version);
								JSONArray json_items = (JSONArray) jsonObject.get("Items");
								List<MediaEntity> storys = new ArrayList<MediaEntity>();
								for (int i = 0; i < json_items.size(); i++) {
									JSONObject jsonItem = (JSONObject) json_items.get(i);
									MediaEntity story = new MediaEntity();
									story.id = Integer.parseInt(jsonItem.get("Id").toString());
									story.title = (String) jsonItem.get("Title");
									story.format = (String) jsonItem.get("Format");
									story.size = Integer.parseInt(jsonItem.get("Size").toString());
									// Kept as an int, which is later shown through
									// StringUtils.secondsToString and passed to app.setDuration
									// when a story is played.
									story.duration = Integer.parseInt(jsonItem.get("Duration").toString());
									story.url = (String) jsonItem.get("Url");
									storys.add(story);
								}
								// Stores the raw Items array under cid so the next gotoShowMedias
								// can bind it before asking the server.
								app.saveMedias(cid, json_items.toJSONString());
								response.Result = storys;
							} catch (ParseException e) {
								Utility.printStackTrace(e);
								response.Error = new ResponseError();
								response.Error.Code = R.string.error_parsejson_fail;
								response.Error.Message = getString(R.string.error_parsejson_fail);
							}
						}
					}
				}
			});
			return response;
		}

		@Override
		protected void onPostExecute(ResponsePacket response) {
			if (response.Error != null) {
				Utility.showToast(TabCategory.this, response.Error.Message, Toast.LENGTH_LONG);
			} else {
				if (response.ResponseHTML.trim().length() <= 0) {
					Utility.println("local medias is the last version");
				} else {
					@SuppressWarnings("unchecked")
					List<MediaEntity> storys = (List<MediaEntity>) response.Result;
					if (storys != null) {
						bindMediasData(cid, cname, storys);
					} else {
						Utility.showToast(TabCategory.this, R.string.error_parsejson_fail, Toast.LENGTH_LONG);
					}
				}
			}
			Utility.cancelWaitDialog();
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			Utility.println("AsyncTaskRequest Canceled");
		}
	}

	/**
	 * Holds the list reference it is given, not a copy. reload only swaps that reference, so the
	 * caller must call notifyDataSetChanged afterwards.
	 */
	protected class CategoryAdapter extends BaseAdapter {
		private List<CategoryEntity> list;
		private LayoutInflater inflater;

		public CategoryAdapter(List<CategoryEntity> list) {
			this.inflater = TabCategory.this.getLayoutInflater();
			this.list = list;
		}

		@Override
		public int getCount() {
			// A null list counts as empty.
			return list == null ? 0 : list.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns null for a position at or past the end instead of throwing.
			return position < list.size() ? list.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public void reload(List<CategoryEntity> list) {
			this.list = list;
		}

		public void addItem(CategoryEntity me) {
			this.list.add(me);
		}

		public void removeItem(int position) {
			this.list.remove(position);
		}

		public List<CategoryEntity> getAllItem() {
			return this.list;
		}

		public void clear() {
			this.list.clear();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// 初始化布局
			final CategoryEntity me = list.get(position);
			ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_category, null);
				holder = new ViewHolder();
				holder.labTitle = (TextView) convertView.findViewById(R.id.labTitle);
				holder.imgIcon = (AutoImageView) convertView.findViewById(R.id.imgIcon);
				// A freshly inflated view has no listener yet, so each view gets a single listener
				// here and keeps it while it is recycled.
				if (holder.imgIcon.getOnImageDownloadedListener() == null) {// 设置下载图片成功后事件回调
					holder.imgIcon.setOnImageDownloadedListener(new OnImageDownloadedListener() {
						@Override
						public void OnImageDownloaded(String url, String filePath, boolean showedImage) {
							// When the downloaded image was not shown, notifyDataSetChanged
							// redraws the grid so that getView runs again for the item.
							if (!showedImage) {// 图片尚未显示时刷新列表
								notifyDataSetChanged();
							}
						}
					});
				}
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			Log.i("item.IconUrl :" + me.IconUrl);
			if (me.IconUrl != null && me.IconUrl.startsWith("http://")) {
				holder.imgIcon.setUrl(me.IconUrl);
				holder.imgIcon.autoDownload();
			} else {// 如果没有ICON就取默认的
				holder.imgIcon.setImageResource(R.drawable.icon_category1);
			}
			holder.labTitle.setText(me.title);
			return convertView;
		}

		/**
		 * 结构体
		 */
		private class ViewHolder {
			TextView labTitle;
			AutoImageView imgIcon;
		}
	}

	/**
	 * Same list handling as CategoryAdapter; each row also shows a favourite toggle and a duration
	 * whose colour tells whether the story's file is already on disk.
	 */
	protected class MediaAdapter extends BaseAdapter {
		private List<MediaEntity> list;
		// 设置当前选中条目的位置
		private int currentPosition = 0;
		private LayoutInflater inflater;

		public MediaAdapter(List<MediaEntity> list) {
			this.inflater = TabCategory.this.getLayoutInflater();
			this.list = list;
		}

		public int getCurrentPosition() {
			return currentPosition;
		}

		public void setCurrentPosition(int currentPosition) {
			this.currentPosition = currentPosition;
		}

		@Override
		public int getCount() {
			return list == null ? 0 : list.size();
		}

		@Override
		public Object getItem(int position) {
			return position < list.size() ? list.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public void reload(List<MediaEntity> list) {
			this.list = list;
		}

		public void addItem(MediaEntity me) {
			this.list.add(me);
		}

		public void removeItem(int position) {
			this.list.remove(position);
		}

		public List<MediaEntity> getAllItem() {
			return this.list;
		}

		public void clear() {
			this.list.clear();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// 初始化布局
			final MediaEntity me = list.get(position);
			ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_playing, null);
				holder = new ViewHolder();
				holder.labTitle = (TextView) convertView.findViewById(R.id.labTitle);
				holder.labDurable = (TextView) convertView.findViewById(R.id.labdurable);
				holder.btnLove = (Button) convertView.findViewById(R.id.btnLove);
				// A single listener serves every row, and the row's MediaEntity reaches it through
				// the button's tag.
				holder.btnLove.setOnClickListener(onClickListener);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// The tag is reset on every bind, because a recycled view would otherwise still carry
			// the previous row's story.
			holder.btnLove.setTag(me);
			if(app.isFavorite(me.id)){
				holder.btnLove.setBackgroundResource(R.drawable.btn_love_1);
			}else{
				holder.btnLove.setBackgroundResource(R.drawable.btn_love_0);
			}
			holder.labTitle.setText(me.title);
			holder.labDurable.setText(StringUtils.secondsToString(me.duration));
			// The local path is Utility.APP_DIR plus the file name taken from the story's url;
			// when that file exists the light colour is used, otherwise the general one.
			if (FileUtils.isFileExist(Utility.APP_DIR + FileUtils.getFileName(me.url))) {
				holder.labDurable.setTextColor(TabCategory.this.getResources().getColor(R.color.list_item_durable_light));
			} else {
				holder.labDurable.setTextColor(TabCategory.this.getResources().getColor(R.color.list_item_durable_general));
			}
			return convertView;
		}

		/**
		 * 结构体
		 */
		private class ViewHolder {
			TextView labTitle;
			TextView labDurable;
			Button btnLove;
		}
		
		/**
		 * Toggles the favourite state through app and changes the heart background at once,
		 * without rebinding the list.
		 */
		private View.OnClickListener onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				switch (view.getId()) {
				case R.id.btnLove:
					MediaEntity me = (MediaEntity) view.getTag();
					if (app.isFavorite(me.id)) {
						app.removeFavorite(me.id);
						view.setBackgroundResource(R.drawable.btn_love_0);
					} else {
						app.addFavorite(me);
						view.setBackgroundResource(R.drawable.btn_love_1);
						Utility.showToast(TabCategory.this, "收藏 " + me.title + " 成功", Toast.LENGTH_SHORT);
						isShowMenu = false;// 返回时保持当前列表，不回到根分类
						Wind.ProcessFavoriteAd(TabCategory.this);
					}
					break;
				default:
					break;
				}
			}
		};
 

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			printStack("back0", comeBackPaths);
			// The pop removes the category now shown, leaving the one to return to on top.
			// Example: a stack of [0, 5, 12] showing 12 becomes [0, 5], and category 5 is shown
			// again.
			if (!comeBackPaths.isEmpty()) {
				comeBackPaths.pop();
				// The root itself was popped, so this press counts toward the two-press exit, and
				// the root is pushed back at the end so the stack is not left empty.
				if (comeBackPaths.isEmpty()) {// 已回到根节点
					// Example: a press at 10000 ms sets exitTime; a second press at 11500 ms gives
					// 1500 ≤ 2000 and calls confirmQuit, while one at 13000 ms only shows the
					// toast again.
					if ((System.currentTimeMillis() - exitTime) > 2000) {// 如果两次按键时间间隔大于2秒，则不退出
						Utility.showToast(TabCategory.this, getString(R.string.alert_message_agan_exit), Toast.LENGTH_SHORT);// 将系统当前的时间赋值给exitTime
						exitTime = System.currentTimeMillis();
					} else {
						Utility.confirmQuit(TabCategory.this);
					}
					pushStack(0, getString(R.string.tab_category_title));
				} else {
					String[] strs = comeBackPaths.get(comeBackPaths.size() - 1);
					int id = Integer.parseInt(strs[0]);
					String name = strs[1];
					// The parent is always reopened as a category grid, and pushStack skips its id
					// because that id is already on the stack.
					gotoShowCategorys(id, name);
				}
			} else {
				// Reached only when the stack is empty, for example before any category has been
				// bound.
				btnBack.setVisibility(View.GONE);
				if ((System.currentTimeMillis() - exitTime) > 2000) {// 如果两次按键时间间隔大于2秒，则不退出
					Utility.showToast(TabCategory.this, "再按一次退出程序", Toast.LENGTH_SHORT);// 将系统当前的时间赋值给exitTime
					exitTime = System.currentTimeMillis();
				} else {
					Utility.confirmQuit(TabCategory.this);
				}
			}
			break;
		case R.id.btnSearch:
			// An empty keyword shows an inline error on the field and stays on this screen.
			if (txtKeyword.getText().length() <= 0) {
				txtKeyword.setError(getString(R.string.alert_miss_input));
				break;
			}
			Intent intent = new Intent(TabCategory.this, TabSearch.class);
			intent.putExtra("Keyword", txtKeyword.getText().toString());
			// FLAG_ACTIVITY_CLEAR_TOP reuses a TabSearch already in the task by closing the
			// activities above it, instead of stacking another copy.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;
		case R.id.btnBird:
			MobclickAgent.onEvent(this,"Recommend","Recommend");
			boolean isshowed = Wind.showBird(this);
			if(!isshowed){
				Intent intentUnion = new Intent(this,AppsUnion.class);
				startActivity(intentUnion);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// With one entry left, the next pop reaches the root, so the button is hidden first.
			if (comeBackPaths.size() == 1) {
				btnBack.setVisibility(View.GONE);
			}
			onClick(btnBack);
			break;
		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}
		return result;
	}
}
