/*
 * Static text helpers for placeholders, mm:ss times, byte sizes and tag stripping.
 */
package valmefen.babystory.util;

import java.text.DecimalFormat;

public class StringUtils {

	/**
	 * 用参数依次替换字符串中的{0}、{1}…
	 */
	public static String format(String text, Object... args) {
		for (int i = 0; i < args.length; i++) {
			// Replaces every occurrence of each index, e.g. format("{0}-{1}", 5, "a") gives "5-a".
			text = text.replace("{" + i + "}", String.valueOf(args[i]));
		}
		return text;
	}

	/**
	 * 秒数转为 mm:ss
	 */
	public static String secondsToString(int seconds) {
		// Minutes are not capped at 59, e.g. 3725 gives "62:05".
		return String.format("%02d:%02d", seconds / 60, seconds % 60);
	}

	/**
	 * 文件大小转为 B、K、M
	 */
	public static String formatFileSize(int bytes) {
		DecimalFormat df = new DecimalFormat("0.0");
		if (bytes < 1024) {
			return bytes + "B";
		} else if (bytes < 1024 * 1024) {
			// For example, 1536 gives "1.5K".
			return df.format(bytes / 1024.0) + "K";
		} else {
			return df.format(bytes / 1024.0 / 1024.0) + "M";
		}
	}

	/**
	 * 去掉html标签后的文字
	 */
	public static String innerText(String html) {
		return html.replaceAll("<[^>]*>", "");
	}
}
