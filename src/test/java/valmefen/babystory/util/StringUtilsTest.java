package valmefen.babystory.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class StringUtilsTest {

	@Test
	public void formatFillsEveryPlaceholder() {
		assertEquals("1.2: new {2} / 1.2", StringUtils.format("{0}: {1} {2} / {0}", "1.2", "new"));
	}

	@Test
	public void secondsToStringIsMinutesAndSeconds() {
		assertEquals("00:00", StringUtils.secondsToString(0));
		assertEquals("01:05", StringUtils.secondsToString(65));
		assertEquals("75:00", StringUtils.secondsToString(4500));
	}

	@Test
	public void innerTextDropsTags() {
		assertEquals("小红帽 mp3", StringUtils.innerText("<a href=\"x\">小红帽</a> <b>mp3</b>"));
	}
}
