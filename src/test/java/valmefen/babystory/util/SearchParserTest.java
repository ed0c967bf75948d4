package valmefen.babystory.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;

import org.junit.Test;

import valmefen.babystory.entity.MediaEntity;

public class SearchParserTest {
	private static final String SOGOU_ROW = "<tr><td  class=\"cbbox\"><input type=\"checkbox\"/></td><td><a href=\"#\">%s</a></td>"
			+ "<td>&nbsp;%s</td><td><a>%s</a></td><td></td><td></td>\n<td><a onclick=\"window.open('%s','dl')\">下载</a></td>"
			+ "<td></td><td>%s</td><td>%s</td><td><span class=\"spdbar%d\"></span></td></tr>\n";
	private static final String BAIDU_ROW = "<tr><td class=\"first\">%d</td><td class=\"second\"><a href=\"#\">%s</a></td>"
			+ "<td class=\"third\">%s&nbsp;</td><td class=\"fourth\">%s</td><td class=\"down\">x</td><td class=\"seventh\">%s</td>"
			+ "<td class=\"eighth\">%s</td><td class=\"ninth\"><div class=\"bar-link-speed speed_5\">%d</div></td></tr>\n";

	@Test
	public void sogouPagesGiveTheirSongsAndDownloadLinks() {
		SogouParser parser = new SogouParser();
		assertEquals("http://mp3.sogou.com/music.so?query=%D0%A1%BA%EC%C3%B1", parser.getSearchPortal("小红帽"));
		String page = "<html><body><table id=\"songlist\">\n" + String.format(SOGOU_ROW, "小红帽", "童话", "格林童话", "/down?id=1", "1.5M", "mp3", 3)
				+ String.format(SOGOU_ROW, "丑小鸭", "安徒生", "童话集", "/down?id=2", "?", "wma", 9) + "</table></body></html>";
		List<MediaEntity> songs = parser.parseHTML(page);
		assertEquals(2, songs.size());
		MediaEntity first = songs.get(0);
		assertEquals("小红帽|童话|格林童话|http://mp3.sogou.com/down?id=1|1572864|mp3|3", line(first));
		assertEquals("丑小鸭|安徒生|童话集|http://mp3.sogou.com/down?id=2|0|wma|9", line(songs.get(1)));
		assertNull(parser.parseHTML("<html><body>没有结果</body></html>"));
		assertEquals("http://dl.example/1.mp3", parser.parseMP3Url("<p><div class=\"dl\"><a href=\"http://dl.example/1.mp3\">下载</a></div>"));
		assertNull(parser.parseMP3Url("<p>gone</p>"));
	}

	@Test
	public void baiduPagesGiveTheirSongsAndTheDecodedMp3Url() {
		BaiduParser parser = new BaiduParser();
		String page = "<html><body><table class=\"table-song-list\">\n" + String.format(BAIDU_ROW, 1, "小马过河", "寓言", "寓言集", "2.0M", "mp3", 4)
				+ String.format(BAIDU_ROW, 2, "狼来了", "伊索", "寓言集", "x", "wma", 2) + "</table></body></html>";
		List<MediaEntity> songs = parser.parseHTML(page);
		assertEquals(2, songs.size());
		assertEquals(1, songs.get(0).id);
		assertEquals("小马过河|寓言|寓言集||2097152|mp3|4", line(songs.get(0)));
		assertEquals("狼来了|伊索|寓言集||0|wma|2", line(songs.get(1)));
		assertNull(parser.parseHTML("<html></html>"));
		String xml = "<?xml version=\"1.0\" encoding=\"gbk\"?><result><url><encode><![CDATA[http://zhangmen.example/m/abc.mp3]]></encode>"
				+ "<decode><![CDATA[丑小鸭.mp3]]></decode></url></result>";
		assertEquals("http://zhangmen.example/m/%B3%F3%D0%A1%D1%BC.mp3", parser.parseMP3Url(xml));
		assertNull(parser.parseMP3Url("<result></result>"));
	}

	@Test
	public void truncatedPagesGiveTheRowsTheyHave() {
		String sogou = "<html><body><table id=\"songlist\">\n" + String.format(SOGOU_ROW, "小红帽", "童话", "格林童话", "/down?id=1", "1.5M", "mp3", 3);
		assertEquals("小红帽|童话|格林童话|http://mp3.sogou.com/down?id=1|1572864|mp3|3", line(new SogouParser().parseHTML(sogou).get(0)));
		String baidu = "<html><body><table class=\"table-song-list\">\n" + String.format(BAIDU_ROW, 1, "小马过河", "寓言", "寓言集", "2.0M", "mp3", 4);
		assertEquals("小马过河|寓言|寓言集||2097152|mp3|4", line(new BaiduParser().parseHTML(baidu).get(0)));
	}

	@Test
	public void sogouRequestUrlIsTheResultsOwnUrl() {
		MediaEntity m = new MediaEntity();
		m.url = "http://mp3.sogou.com/down?id=1";
		assertEquals("http://mp3.sogou.com/down?id=1", new SogouParser().getMP3RequestUrl(m));
	}

	@Test
	public void baiduSkipsAnUnsupportedFirstEntry() {
		String xml = "<?xml version=\"1.0\" encoding=\"gbk\"?><result><url><encode><![CDATA[http://z.example/m/a.rm]]></encode><decode><![CDATA[a.rm]]></decode></url>"
				+ "<url><encode><![CDATA[http://z.example/m/b.mp3]]></encode><decode><![CDATA[b.mp3]]></decode></url></result>";
		assertEquals("http://z.example/m/b.mp3", new BaiduParser().parseMP3Url(xml));
	}

	private static String line(MediaEntity m) {
		return m.title + "|" + m.author + "|" + m.album + "|" + m.url + "|" + m.size + "|" + m.format + "|" + m.speed;
	}
}
