/*
 * Keeps an ordered list of tracks and a selected index. Next and previous move one step, or in
 * random mode jump to a different random track. The index can go stale when the list shrinks, so
 * getSelectedIndex clamps it to the last track on each read, and the navigation methods read it
 * through there. The list passed in is kept as is and getAllTracks returns that same list, so
 * changes made through it show up here.
 */
package valmefen.babystory.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * 播放列表
 */
public class Playlist {
	private List<MediaEntity> tracks;
	private int selected = 0;
	private boolean randomPlay = false;
	private Random random = new Random();

	public Playlist() {
		this(new ArrayList<MediaEntity>());
	}

	public Playlist(List<MediaEntity> tracks) {
		this.tracks = tracks;
	}

	public void addPlayMedia(MediaEntity media) {
		tracks.add(media);
	}

	public void select(int index) {
		// Out-of-range indexes are ignored and the selection stays as it was.
		if (index >= 0 && index < tracks.size()) {
			selected = index;
		}
	}

	public int size() {
		return tracks.size();
	}

	public List<MediaEntity> getAllTracks() {
		return tracks;
	}

	/**
	 * 当前选中的位置，列表为空时返回-1
	 */
	public int getSelectedIndex() {
		if (tracks.isEmpty()) {
			return -1;
		}
		if (selected >= tracks.size()) {
			selected = tracks.size() - 1;
		}
		return selected;
	}

	public MediaEntity getSelectedTrack() {
		int index = getSelectedIndex();
		return index < 0 ? null : tracks.get(index);
	}

	public void setRandomPlay(boolean randomPlay) {
		this.randomPlay = randomPlay;
	}

	public boolean isLastTrackOnList() {
		return getSelectedIndex() == tracks.size() - 1;
	}

	/**
	 * 选中下一首，随机播放时随机选一首；顺序播放已到最后一首时返回false
	 */
	public boolean selectNext() {
		if (tracks.isEmpty()) {
			return false;
		}
		if (randomPlay) {
			selectRandom();
			return true;
		}
		if (isLastTrackOnList()) {
			return false;
		}
		selected = getSelectedIndex() + 1;
		return true;
	}

	/**
	 * 选中上一首，随机播放时随机选一首；顺序播放已到第一首时返回false
	 */
	public boolean selectPrev() {
		if (tracks.isEmpty()) {
			return false;
		}
		if (randomPlay) {
			selectRandom();
			return true;
		}
		if (getSelectedIndex() == 0) {
			return false;
		}
		selected = getSelectedIndex() - 1;
		return true;
	}

	/** 随机选一首与当前不同的(只有一首时仍是它) */
	private void selectRandom() {
		int count = tracks.size();
		if (count > 1) {
			int index = random.nextInt(count - 1);
			// Draws from count-1 slots and skips over the current one, e.g. with 4 tracks and
			// current 1, draws 0, 1, 2 map to 0, 2, 3.
			selected = index >= getSelectedIndex() ? index + 1 : index;
		}
	}
}
