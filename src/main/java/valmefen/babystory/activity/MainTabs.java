/*
 * The main screen: a TabActivity hosting four activity tabs, with a radio group from the maintabs
 * layout acting as the tab bar. onCreate registers this activity with StoryApplication, adds the
 * tabs by tag, then listens to the radios, and each checked radio id maps to one tab tag. The
 * first tab added shows until a radio is checked. onCreate ends by starting the version check.
 */
package valmefen.babystory.activity;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RadioGroup;
import android.widget.TabHost;

import com.valmefen.android.babystory.R;

import valmefen.babystory.trans.RequestPacket;
import valmefen.babystory.util.Utility;

public class MainTabs extends TabActivity implements RadioGroup.OnCheckedChangeListener {
	private static final String TAB_PLAYING = "playing";
	private static final String TAB_CATEGORY = "category";
	private static final String TAB_FAVORITE = "favorite";
	private static final String TAB_SETTING = "setting";

	private TabHost tabHost;
	private RadioGroup mainRadio;
	private StoryApplication app;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.maintabs);
		app = StoryApplication.getInstance();
		app.setMainTabs(this);

		tabHost = getTabHost();
		addTab(TAB_PLAYING, TabPlaying.class);
		addTab(TAB_CATEGORY, TabCategory.class);
		addTab(TAB_FAVORITE, TabFavorite.class);
		addTab(TAB_SETTING, TabSetting.class);

		mainRadio = (RadioGroup) findViewById(R.id.main_radio);
		mainRadio.setOnCheckedChangeListener(this);

		checkVersion();
	}

	private void addTab(String tag, Class<?> cls) {
		// The tag is both the indicator label and the key that onCheckedChanged switches by, so
		// the constants must match in both places.
		tabHost.addTab(tabHost.newTabSpec(tag).setIndicator(tag)
				.setContent(new Intent(this, cls)));
	}

	/**
	 * 切换到radioId对应的标签页
	 */
	public void switchTab(int radioId) {
		// check calls onCheckedChanged, so the radio and the tab move together; checking the id
		// that is already checked changes nothing.
		mainRadio.check(radioId);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// A radio id not listed here leaves the current tab unchanged.
		switch (checkedId) {
		case R.id.radio_playing:
			tabHost.setCurrentTabByTag(TAB_PLAYING);
			break;
		case R.id.radio_category:
			tabHost.setCurrentTabByTag(TAB_CATEGORY);
			break;
		case R.id.radio_favorite:
			tabHost.setCurrentTabByTag(TAB_FAVORITE);
			break;
		case R.id.radio_setting:
			tabHost.setCurrentTabByTag(TAB_SETTING);
			break;
		}
	}

	/**
	 * 后台检查新版本, 用户忽略过的版本不再提示
	 */
	private void checkVersion() {
		// Sends the higher of the installed version code and the ignored one; e.g. installed 12
		// and ignored 15 send ver=15.
		int ver = Math.max(app.getVersionCode(), Utility.getIgnoreUpdate(this));
		RequestPacket request = new RequestPacket();
		request.action = "CheckVersion";
		request.addArgument("ver=" + ver);
		new AsyncTaskCheckVersion().execute(request, this, true);
	}
}
