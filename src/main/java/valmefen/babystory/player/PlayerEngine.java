/*
 * Defines how callers drive a playlist: open it without playing, then play, pause, stop, step,
 * jump to a track with skipTo or to a second with seekTo. Events go back through the listener
 * given to setListener. The proxy methods cover offline mode, where a story is played through a
 * local StreamProxy and, once saved, from its file.
 */
package valmefen.babystory.player;

import valmefen.babystory.entity.Playlist;

/**
 * 播放引擎接口: StoryApplication的IntentPlayerEngine和PlayerService中的具体引擎都实现它
 */
public interface PlayerEngine {

	/** 打开播放列表(不开始播放) */
	public void openPlaylist(Playlist playlist);

	public Playlist getPlaylist();

	/** 播放列表中选中的故事, 暂停时继续播放 */
	public void play();

	public boolean isPlaying();

	public void stop();

	public void pause();

	public void next();

	public void prev();

	/** 跳到列表中第index个故事并播放 */
	public void skipTo(int index);

	/** 跳到当前故事的第seconds秒 */
	public void seekTo(int seconds);

	public void setListener(PlayerEngineListener playerEngineListener);

	/** 离线模式的本地代理 */
	public void setProxyServer(StreamProxy proxySrv);

	public StreamProxy getProxyServer();

	public int getProxyPort();

	/** 是否经本地代理播放(离线模式) */
	public boolean useProxy();

	/** 是否正在播放本地已保存的文件 */
	public boolean isPlayingLocal();

	/** 当前播放到的秒数 */
	public int getCurrSeconds();
}
