/*
 * Contract shared by the site-specific parsers: build a search URL, parse the results page, build
 * a per-item request URL, then extract the final MP3 link.
 */
package valmefen.babystory.util;

import java.util.ArrayList;

import valmefen.babystory.entity.MediaEntity;

public interface ISearchParser {
	public abstract String getSearchPortal(String keyword);

	public abstract ArrayList<MediaEntity> parseHTML(String html);

	public abstract String getMP3RequestUrl(MediaEntity media);

	public abstract String parseMP3Url(String html);
}
