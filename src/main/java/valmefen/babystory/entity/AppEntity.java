/*
 * Plain holder with public fields for a recommended app's name, intro, link and icon.
 */
package valmefen.babystory.entity;

/**
 * 推荐应用
 */
public class AppEntity {
	public String Name;
	public String Intro;
	public String Url;
	public String Icon;
}
