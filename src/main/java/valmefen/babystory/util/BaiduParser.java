/*
 * Implements the search parser contract for one MP3 search site. getSearchPortal builds the search
 * page URL from a keyword, and parseHTML turns the returned results table into MediaEntity rows.
 * getMP3RequestUrl builds a lookup URL from a row's title and author, and parseMP3Url reads the
 * XML answer to that lookup to assemble the final download link. Every URL and the XML bytes use
 * GBK.
 */
package valmefen.babystory.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import valmefen.babystory.entity.MediaEntity;

/**
 * 百度mp3资源搜索解析器
 * 
 */
public class BaiduParser implements ISearchParser {

	/**
	 * Used for URL-encoding keywords, titles and authors, and for turning the XML string back into
	 * bytes before parsing.
	 */
	final public static String CHARSET = "GBK";

	/*
	 * 读取MP3资源提供方的Url搜索页面
	 * 
	 * @param keyword　搜索关键字
	 */
	public String getSearchPortal(String keyword) {
		String result = null;
		try {
			// The keyword is GBK-encoded; if that charset were unsupported the method would return
			// null.
			result = "http://mp3.baidu.com/m?f=ms&tn=baidump3&ct=134217728&lf=&rn=&word="
					+ URLEncoder.encode(keyword, CHARSET) + "&lm=-1";
		} catch (UnsupportedEncodingException e) {
			Utility.printStackTrace(e);
		}
		return result;
	}

	/*
	 * 获取拥有实际Mp3文件请求的Url
	 * 
	 * @param media　资源
	 */
	public String getMP3RequestUrl(MediaEntity media) {
		String result = null;
		try {
			// Title and author are joined by "$$" and the value ends with "$$$$", so one lookup
			// asks for one match (count=1) of that title and author.
			result = "http://box.zhangmen.baidu.com/x?op=12&count=1&title="
					+ java.net.URLEncoder.encode(media.title, CHARSET) + "$$"
					+ java.net.URLEncoder.encode(media.author, CHARSET)
					+ "$$$$";
			System.out.println(result);
		} catch (UnsupportedEncodingException e) {
			Utility.printStackTrace(e);
		}
		return result;
	}

	/*
	 * 解析资源搜索结果页面,获取MP3资源的Url和相关描述
	 * 
	 * @param html 页面内容
	 */
	public ArrayList<MediaEntity> parseHTML(String html) {
		// A results table that is missing, or that starts at index 0, gives null instead of a
		// list.
		int beginPosition = html.indexOf("<table class=\"table-song-list\"", 0);
		if (beginPosition > 0) {
			int endPosition = html.indexOf("</table>", beginPosition);
			// Adding 8 takes in the whole "</table>" tag; if no closing tag is found, the slice
			// runs to the end of the page.
			endPosition = endPosition < 0 ? html.length() : endPosition + 8; // 页面不完整时取到末尾
			String tbHTML = html.substring(beginPosition, endPosition);
			ArrayList<MediaEntity> results = new ArrayList<MediaEntity>();
			Pattern tbRegExp = Pattern
					.compile("<td [^>]*?>(.*?[\\r\\n]*.*?)</td>");
			Pattern linkRegExp = Pattern.compile("<a href=\"(.*?)\"");
			Pattern speedRegExp = Pattern
					.compile("<div class=\"bar-link-speed speed_5\">(.*?)</div>");
			Matcher math = tbRegExp.matcher(tbHTML);
			// Starts at -1 so that the first "first" cell moves it to 0, the index of the entity
			// just added.
			int rowIndex = -1; // 行
			while (math.find()) {
				// Each cell is routed by its class attribute, and a "first" cell opens a new row
				// whose number becomes the id.
				if (math.group().startsWith("<td class=\"first\">")) { // 序号
					// 新记录开始
					MediaEntity media = new MediaEntity();
					results.add(media);
					rowIndex++;
					results.get(rowIndex).id = Integer.parseInt(StringUtils.innerText(math.group(1)));
				} else if (math.group().startsWith("<td class=\"second\">")) { // 资源名称
					results.get(rowIndex).title = StringUtils.innerText(math
							.group(1)).trim();
				} else if (math.group().startsWith("<td class=\"third\">")) { // 歌手
					results.get(rowIndex).author = StringUtils.innerText(
							math.group(1)).replace("&nbsp;", "").trim();
				} else if (math.group().startsWith("<td class=\"fourth\">")) { // 专辑
					results.get(rowIndex).album = StringUtils.innerText(
							math.group(1)).replace("&nbsp;", "").trim();
				} else if (math.group().startsWith("<td class=\"down\">")) { // 当前版权标识
					// ignor
				} else if (math.group().startsWith("<td class=\"seventh\">")) { // 资源大小
					try {
						// A size such as "3.5M" becomes 3.5 × 1024 × 1024 = 3670016 bytes; text
						// that is not a number gives 0.
						results.get(rowIndex).size = (int) (Double
								.parseDouble(StringUtils.innerText(math
										.group(1)).replace("M", ""))
								* 1024.0 * 1024.0);
					} catch (NumberFormatException e) {
						results.get(rowIndex).size = 0;
					}
				} else if (math.group().startsWith("<td class=\"eighth\">")) { // 格式
					results.get(rowIndex).format = StringUtils.innerText(math
							.group(1).trim());
				} else if (math.group().startsWith("<td class=\"ninth\">")) { // 下载速度
					// The speed is read only from the speed_5 bar div; if that div is missing the
					// speed is left unset.
					Matcher speedMath = speedRegExp.matcher(math.group(1));
					if (speedMath.find()) {
						results.get(rowIndex).speed = Integer
								.parseInt(StringUtils.innerText(speedMath
										.group(1)));
					}
				}
			}
			return results;
		}
		return null;
	}

	/**
	 * 从xml 字符串中解析出下载地址
	 * 
	 * @param value
	 * @return
	 */
	public String parseMP3Url(String value) {
		String result = null;
		ByteArrayInputStream is;
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Entity references are left unexpanded while the lookup XML is parsed.
		dbf.setExpandEntityReferences(false);
		try {
			is = new ByteArrayInputStream(value.getBytes("GBK"));
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(is);
			NodeList encodes = doc.getElementsByTagName("encode");
			NodeList decodes = doc.getElementsByTagName("decode");
			// Both encode and decode elements must exist, or the method falls through and returns
			// null.
			if (encodes.getLength() > 0 && decodes.getLength() > 0) {
				Random random = new Random();
				// Picks a random first candidate, so repeated lookups can spread across the listed
				// links.
				int first = random.nextInt(encodes.getLength());
				int trys = 0;
				do {
					int i = trys;
					// With several candidates, indexes wrap from the random start, for example
					// start 2 of 3 tries 2, 0, 1; with a single candidate the index stays 0.
					if (encodes.getLength() - 1 > 0)// ps:带索引，第一个元素是0；
						i = (first + trys) % encodes.getLength();// 从随机的一个开始，依次试下个
					System.out.println("random:" + i + ", len:"
							+ (encodes.getLength() - 1));
					String encode = encodes.item(i).getChildNodes().item(0)
							.getNodeValue();// 返回指向该节点下的第n个孩子的指针。
					String decode = decodes.item(i).getChildNodes().item(0)
							.getNodeValue();
					// Keeps the encode path up to and including its last "/" and appends the
					// decode file name, so "a/b/x" and "y.mp3" give "a/b/y.mp3".
					int j = encode.lastIndexOf("/");// 最后一个”/“的位置；
					result = encode.substring(0, j + 1) + decode;
					// The whole link is GBK URL-encoded, then "/", ":", "?", "=", "-" and "_" are
					// put back so the URL structure survives while other characters stay escaped.
					result = URLEncoder.encode(result, CHARSET)
							.replace("%2F", "/").replace("%3A", ":")
							.replace("%3F", "?").replace("%3D", "=")
							.replace("%2D", "-").replace("%5F", "_");

					System.out.println("encodeUrl:" + result);
					// Links ending in .rm, .flash or .ram are passed over for the next candidate;
					// if every candidate is one of these, the last one built is returned.
					if (!decode.endsWith(".rm") && !decode.endsWith(".flash")
							&& !decode.endsWith(".ram")) {
						return result;
					}
					trys++;// 格式不支持的话转下个
				} while (trys < encodes.getLength());
				return result;
			}
			result = null;
		} catch (ParserConfigurationException e) {
			Utility.printStackTrace(e);
		} catch (SAXException e) {
			Utility.printStackTrace(e);
		} catch (IOException e) {
			Utility.printStackTrace(e);
		}
		return result;
	}
}
