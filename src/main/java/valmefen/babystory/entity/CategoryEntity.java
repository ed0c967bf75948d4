/*
 * Plain holder for a category's id, title, total, child flag, icon address and version.
 */
package valmefen.babystory.entity;

/**
 * 分类
 */
public class CategoryEntity {
	public int id;
	public String title;
	public int total;
	public boolean hasChild;
	public String IconUrl;
	public int version;
}
