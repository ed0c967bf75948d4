/*
 * Shows a list of apps fetched from the app's HTTP server and opens a chosen app's link in a
 * browser. onCreate wires the views and calls loadData, which starts AsyncTaskRequestApps. That
 * task's doInBackground fills a ResponsePacket through a ResponseHandler, either with an error or
 * with the raw body and a parsed list of AppEntity. onPostExecute then reports the error, logs an
 * empty reply, or hands the list to bindData. bindData wraps the list in an AppAdapter, whose rows
 * show an icon, a name and an optional intro.
 */
package valmefen.babystory.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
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

import valmefen.babystory.entity.AppEntity;
import valmefen.babystory.entity.ResponseError;
import valmefen.babystory.trans.RequestPacket;
import valmefen.babystory.trans.ResponseHandler;
import valmefen.babystory.trans.ResponsePacket;
import valmefen.babystory.trans.ServerException;
import valmefen.babystory.trans.TransServer;
import valmefen.babystory.util.Utility;

/**
 * The activity is its own click listener so that onClick can route view clicks by id; only the
 * back button is registered.
 */
public class AppsUnion extends Activity implements View.OnClickListener {

    /**
     * Kept as a field so that a second loadData call can find and cancel a task that is still
     * running.
     */
    AsyncTaskRequestApps asyncTaskRequest = null;
    private StoryApplication app;
    private ListView list;
    private Button btnBack;
    private TextView labTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.apps_union);

        app = StoryApplication.getInstance();
        initView();
        loadData();

    }

    private void initView() {
        labTitle = (TextView) findViewById(R.id.labTitle);
        btnBack = (Button) findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);
        list = (ListView) findViewById(R.id.listView1);
        
        // Reads the row's AppEntity back through the adapter rather than from a stored list, so it
        // always matches what is bound.
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AppEntity app = (AppEntity) parent.getAdapter().getItem(position);
                
                if (app.Url != null && app.Url.toLowerCase().startsWith("http://")) {
                    Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(app.Url));
                    startActivity(viewIntent);
                }
            }
        });
    }

    /**
     * Paired with onPause so MobclickAgent sees this screen's session start and end.
     */
    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    private void loadData() {
        // Only a task whose status is RUNNING is cancelled; a finished or pending one is simply
        // replaced.
        if (asyncTaskRequest != null && asyncTaskRequest.getStatus().equals(AsyncTask.Status.RUNNING)) {
            asyncTaskRequest.cancel(true);
        }
        asyncTaskRequest = new AsyncTaskRequestApps();
        asyncTaskRequest.execute();
    }

    /**
     * A new adapter is built on each load, and the list is made visible only once data is bound.
     */
    private void bindData(List<AppEntity> apps) {
        AppAdapter adapter = new AppAdapter(apps);
        list.setAdapter(adapter);
        list.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnBack:
                finish();
                break;
        }
    }

    /**
     * Backs the ListView with a list of AppEntity that it holds by reference; the mutators change
     * that same list in place.
     */
    protected class AppAdapter extends BaseAdapter {

        private List<AppEntity> list;
        private LayoutInflater inflater = getLayoutInflater();
        private int currentPosition = 0;

        public int getCurrentPosition() {
            return currentPosition;
        }

        public void setCurrentPosition(int currentPosition) {
            this.currentPosition = currentPosition;
        }

        public AppAdapter(List<AppEntity> list) {
            this.list = list;
        }

        @Override
        public int getCount() {
            // A null list counts as empty, so the ListView shows no rows instead of failing.
            return list == null ? 0 : list.size();
        }

        @Override
        public Object getItem(int idx) {
            // An index at or past the end yields null instead of throwing; for a list of 3,
            // getItem(3) returns null.
            return idx < list.size() ? list.get(idx) : null;
        }

        @Override
        public long getItemId(int idx) {
            // Uses the position as the id, so ids are stable only while the list order does not
            // change.
            return idx;
        }

        public void reload(List<AppEntity> list) {
            this.list = list;
        }

        public void addItem(AppEntity item) {
            this.list.add(item);
        }

        public void removeItem(int idx) {
            this.list.remove(idx);
        }

        public List<AppEntity> getAllItem() {
            return this.list;
        }

        public void clear() {
            this.list.clear();
        }

        @Override
        public View getView(int idx, View convertView, ViewGroup parent) {
            AppEntity item = list.get(idx);
            ViewHolder holder = null;
            // A recycled row already carries its ViewHolder in its tag, so only new rows are
            // inflated and have their child views looked up.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_app, null);
                holder = new ViewHolder();
                holder.labTitle = (TextView) convertView.findViewById(R.id.labTitle);
                holder.imgIcon = (AutoImageView) convertView.findViewById(R.id.imgIcon);
                holder.labIntro = (TextView) convertView.findViewById(R.id.labIntro);
                // The check keeps one download listener per image view, even if the same view is
                // set up more than once.
                if (holder.imgIcon.getOnImageDownloadedListener() == null) {

                    holder.imgIcon.setOnImageDownloadedListener(new OnImageDownloadedListener() {

                        @Override
                        public void OnImageDownloaded(String url, String cacheFilePath, boolean showedImage) {
                            // When the icon arrives but was not shown directly, the adapter asks
                            // the list to redraw so the row picks up the downloaded image.
                            if (!showedImage) {
                                notifyDataSetChanged();
                            }

                        }
                    });
                }
                convertView.setTag(holder);
            }
            else {
                holder = (ViewHolder) convertView.getTag();
            }
            // The URL is set on every bind because recycled rows may still hold the previous
            // item's icon.
            holder.imgIcon.setUrl(item.Icon);
            holder.imgIcon.autoDownload();

            holder.labTitle.setText(item.Name);
            holder.labIntro.setText(item.Intro);
            // The intro is shown only when it has more than 2 characters: "ok" or a null intro
            // hides the line, while "Fun" shows it.
            if (item.Intro != null && item.Intro.length() > 2) {
                holder.labIntro.setVisibility(View.VISIBLE);
            }
            else {
                holder.labIntro.setVisibility(View.GONE);
            }
            return convertView;

        }

        /**
         * Caches a row's child views in its tag so scrolling avoids repeated findViewById calls.
         */
        private class ViewHolder {
            TextView labTitle;
            AutoImageView imgIcon;
            TextView labIntro;
        }

    }

    /**
     * Fetches and parses the app list off the UI thread, then binds it or reports an error on the
     * UI thread.
     */
    class AsyncTaskRequestApps extends AsyncTask<Void, Void, ResponsePacket> {

        @Override
        protected ResponsePacket doInBackground(Void... params) {
            final ResponsePacket response = new ResponsePacket();
            TransServer server = new TransServer();
            // The host comes from the application object, so the list is always requested from the
            // same server as the rest of the app.
            String url = "http://" + StoryApplication.getInstance().getHttpServerHost() + "/apps.asp";
            Utility.println(url);
            server.request(url, new ResponseHandler() {
                @Override
                public void onError(Object sender, RequestPacket request, Exception err) {
                    response.Error = new ResponseError();
                    // The class is matched exactly, so only a ServerException gives the
                    // server-error text; any other exception, including a subclass, is reported as
                    // a network error.
                    if (err.getClass().equals(ServerException.class)) {
                        response.Error.Code = R.string.error_ServerErr;
                        response.Error.Message = getString(R.string.error_ServerErr);
                    }
                    else {
                        response.Error.Code = R.string.error_NetWorkErr;
                        response.Error.Message = getString(R.string.error_NetWorkErr);
                    }
                }

                @Override
                public void onReceive(Object sender, RequestPacket request, String responseHTML) {
                    // A body that ResponseError.parseJson turns into an error object is treated as
                    // a server-side failure, and the list is not parsed.
                    response.Error = ResponseError.parseJson(responseHTML);
                    if (response.Error == null) {
                        response.ResponseHTML = responseHTML;
                        // A blank body leaves Result null and is handled in onPostExecute as "no
                        // apps".
                        if (responseHTML.trim().length() > 0) {
                            JSONParser parser = new JSONParser();
                            try {
                                Object json = parser.parse(response.ResponseHTML);
                                // The body is expected to be a JSON array of objects, each with
                                // the string fields Name, Intro, Url and Icon.
                                JSONArray jarray = (JSONArray) json;

                                List<AppEntity> apps = new ArrayList<AppEntity>();
                                for (int i = 0; i < jarray.size(); i++) {
                                    JSONObject jApp = (JSONObject) jarray.get(i);
                                    AppEntity entity = new AppEntity();
                                    entity.Name = (String) jApp.get("Name");
                                    entity.Intro = (String) jApp.get("Intro");
                                    entity.Url = (String) jApp.get("Url");
                                    entity.Icon = (String) jApp.get("Icon");

                                    apps.add(entity);
                                }
                                response.Result = apps;
                            }
                            catch (ParseException ex) {
                                Utility.printStackTrace(ex);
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
                Utility.showToast(AppsUnion.this, response.Error.Message, Toast.LENGTH_LONG);
            }
            else if (response.ResponseHTML.trim().length() <= 0) {
                Utility.println("no apps");
            }
            else {
                List<AppEntity> apps = (List<AppEntity>) response.Result;

                if (apps != null) {
                    bindData(apps);
                }
                else {
                    Utility.showToast(AppsUnion.this, R.string.error_parsejson_fail, Toast.LENGTH_LONG);
                }
            }

            // The wait dialog is closed whatever the outcome.
            Utility.cancelWaitDialog();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            Utility.println("AsyncTaskRequest Canceled");
        }
    }
}
