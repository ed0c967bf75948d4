/*
 * Public fields for one story; strings default to empty and speed to -1, so none start null.
 */
package valmefen.babystory.entity;

/**
 * 故事(媒体)
 */
public class MediaEntity {
	public int id;
	public String title = "";
	public String format = "";
	public String url = "";
	public String author = "";
	public String album = "";
	public int size;
	public int duration;
	/** 搜索结果的速度等级，-1表示未知 */
	public int speed = -1;
}
