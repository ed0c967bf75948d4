/*
 * Public fields for one banner; the class holds no logic.
 */
package valmefen.babystory.entity;

/**
 * 广告条
 */
public class ADEntity {
	public String Pic;
	public String Url;
	public String Tag;
	public String Title;
	public boolean InZoom;
}
