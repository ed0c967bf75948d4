/*
 * Implements the search parser contract for a second MP3 search site whose results table is read
 * by column position. parseHTML counts the cells after each checkbox cell to tell which field each
 * cell holds, and stores the absolute link of every row. getMP3RequestUrl just returns that stored
 * link, and parseMP3Url pulls the download address from the page it points to.
 */
package valmefen.babystory.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import valmefen.babystory.entity.MediaEntity;

public class SogouParser implements ISearchParser {
	final public String CHARSET = "GBK";
	public String getSearchPortal(String keyword) {
    	String result = null;
		try {
			// Same GBK keyword encoding as the search request expects; an unsupported charset
			// gives null.
			result = "http://mp3.sogou.com/music.so?query=" + URLEncoder.encode(keyword, CHARSET);
		} catch (UnsupportedEncodingException e) {
			Utility.printStackTrace(e);
		} 
    	return result;
	}

	public String getMP3RequestUrl(MediaEntity media) {
		// No extra request URL is built here; it relies on parseHTML having filled url.
		String result = media.url; //parseHTML已加上主机
		return result;
	}

	public ArrayList<MediaEntity> parseHTML(String html) {
		int beginPosition  = html.indexOf("<table id=\"songlist\">",0);
		if(beginPosition>0){
			int endPosition = html.indexOf("</table>",beginPosition);
			endPosition = endPosition<0 ? html.length() : endPosition+8; //页面不完整时取到末尾
			// Newlines are removed because "." does not match them, so a cell split over lines
			// would otherwise be missed by the cell pattern.
			String tbHTML = html.substring(beginPosition, endPosition).replace("\n", "");
			ArrayList<MediaEntity> results = new ArrayList<MediaEntity>();
			Pattern tbRegExp = Pattern.compile("<td.*?>(.*?)</td>");
			Pattern linkRegExp = Pattern.compile("window.open\\('(.*?)'");
			Pattern speedRegExp = Pattern.compile("<span class=\"spdbar(\\d+)\"></span>");
			Matcher math = tbRegExp.matcher(tbHTML);
			int rowIndex = -1; //行
			// Counts cells since the row's checkbox cell, which is column 0; the switch maps 1 to
			// title, 2 to author, 3 to album, 6 to link, 8 to size, 9 to format and 10 to speed.
			int colIndex = -1; //列
			while(math.find()){
				colIndex++;
				math.group();
				// The checkbox cell, with two spaces before class, marks a new row and resets the
				// column counter to 0.
				if(math.group().startsWith("<td  class=\"cbbox\">")){
					//新记录开始
					MediaEntity media = new MediaEntity();
					// The id is taken from the new entity's hash code, since no row number is read
					// from this page.
					media.id = media.hashCode();
					results.add(media);
					rowIndex++;
					colIndex = 0;		//1为名称
				}
				switch(colIndex){
					case 1:{	//资源名称
						results.get(rowIndex).title = StringUtils.innerText(math.group(1)).trim();
					}break;
					case 2:{	//歌手
						results.get(rowIndex).author = StringUtils.innerText(math.group(1)).replace("&nbsp;", "").trim();
					}break;
					case 3:{	//专辑
						results.get(rowIndex).album = StringUtils.innerText(math.group(1)).replace("&nbsp;", "").trim();
					}break;
					case 6:{	//下载链接
						Matcher linkMath = linkRegExp.matcher(math.group(1));
						if(linkMath.find()){
							// The path taken from window.open is relative, so the site host is put
							// in front.
							results.get(rowIndex).url = "http://mp3.sogou.com"+linkMath.group(1);
						}
					}break;
					case 8:{	//资源大小
						try {
							// "2.0M" becomes 2.0 × 1024 × 1024 = 2097152 bytes; text that is not a
							// number gives 0.
							results.get(rowIndex).size = (int)(Double.parseDouble(StringUtils.innerText(math.group(1)).replace("M", ""))*1024.0*1024.0);
						} catch (NumberFormatException e) {
							results.get(rowIndex).size = 0;
						}
					}break;
					case 9:{	//格式
						results.get(rowIndex).format = StringUtils.innerText(math.group(1).trim());
					}break;
					case 10:{	//连接速度
						Matcher speedMath = speedRegExp.matcher(math.group(1));
						if(speedMath.find()){
							// The digits in the spdbar class name are the speed, so "spdbar4"
							// gives 4.
							results.get(rowIndex).speed = Integer.parseInt(StringUtils.innerText(speedMath.group(1)));
						}
					}break;
				}
			}
			return results;
		}
		return null;
	}

	public String parseMP3Url(String value) {
        // Returns the first link inside the "dl" div, or null if the page has none.
        Pattern linkRegExp = Pattern.compile("<div class=\"dl\"><a href=\"(.*?)\"");
        Matcher linkMath = linkRegExp.matcher(value);
        if(linkMath.find()){
        	return linkMath.group(1);
        }
		return null;
	}
}
