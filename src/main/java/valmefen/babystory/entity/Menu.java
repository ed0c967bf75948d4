/*
 * Plain data holder for one server menu entry: name, info, URL and id.
 */
package valmefen.babystory.entity;

/**
 * 服务器菜单
 */
public class Menu {
	public String Name;
	public String Info;
	public String Url;
	public String Id;
}
