/*
 * Callbacks an engine raises toward its UI: buffering percent, per-second progress, errors as
 * string resource ids, pause, stop and track change. onTrackStart can veto playback by returning
 * false.
 */
package valmefen.babystory.player;

import valmefen.babystory.entity.MediaEntity;

/**
 * 播放引擎的事件侦听器, 一般由播放的activity(TabPlaying)实现
 */
public interface PlayerEngineListener {

	/** 缓冲进度(百分比) */
	public void onTrackBuffering(int percent);

	/** 播放进度, 播放时每秒一次 */
	public void onTrackProgress(int seconds, int duration);

	/** 播放出错, stringResId为错误提示的字符串资源 */
	public void onTrackStreamError(int stringResId);

	public void onTrackPause();

	public void onTrackStop();

	/** 故事准备好开始播放, 返回false则不播放 */
	public boolean onTrackStart();

	/** 换了一个故事 */
	public void onTrackChanged(MediaEntity entity);
}
