/*
 * Validates text against named regular expressions. The static block fills the shared map once,
 * when the class loads; isMatch looks a name up there and delegates to isMatchRegex, which
 * requires the whole text to match. Callers can also add to the public map or pass their own
 * pattern to isMatchRegex.
 */
package valmefen.babystory.util;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegexUtil {

	/** 存储可用正则式的Map */
	public static Map<String, String> matchExpSet = new HashMap<String, String>(); 
	/** 
	 * 静态方法：初始化时装载正则式Map
	 */
	static{
		// Because matches() needs the whole text to match, a pattern without "$", such as color,
		// still rejects trailing text: "#a1b2c3ff" fails.
		matchExpSet.put("int", "^([+-]?)[0-9]+$");
		matchExpSet.put("int+", "^([+]?)[0-9]+$");
		matchExpSet.put("int-", "^-[0-9]+$");
		matchExpSet.put("num", "^([+-]?)[0-9]*\\.?[0-9]+$");
		matchExpSet.put("num+", "^([+]?)[0-9]*\\.?[0-9]+$");
		matchExpSet.put("num-", "^-[0-9]*\\.?[0-9]+$");
		matchExpSet.put("float", "^([+-]?)[0-9]*\\.[0-9]+$");
		matchExpSet.put("float+", "^([+]?)[0-9]*\\.[0-9]+$");
		matchExpSet.put("float-", "^-[0-9]*\\.[0-9]+$");
		// Accepts either plain digits or groups of three split by commas, with up to 16 decimals,
		// so "1,234.5" and "1234.5" both match but "12,34" does not.
		matchExpSet.put("double", "^[+-]?(([0-9]{1,3}(\\,[0-9]{3})*)|([0-9]+))(\\.[0-9]{0,16})?$");
		matchExpSet.put("email", "^\\w+((-\\w+)|(\\.\\w+))*\\@[A-Za-z0-9]+((\\.|-)[A-Za-z0-9]+)*\\.[A-Za-z0-9]+$");
		matchExpSet.put("color", "^#[a-fA-F0-9]{6}");
		matchExpSet.put("url", "^http[s]?:\\/\\/([\\w-]+\\.)+[\\w-]+([\\w-./?%&=]*)?$");
		matchExpSet.put("chinese", "^[\\u4E00-\\u9FA5\\uF900-\\uFA2D]+$");
		matchExpSet.put("ascii", "^[\\x00-\\xFF]+$");
		matchExpSet.put("zipcode", "^[0-9]{6}$");
		// An optional leading 0, then a 1 and ten more digits, 11 or 12 characters in all.
		matchExpSet.put("mobile", "^0{0,1}1[0-9]{10}$");
		matchExpSet.put("ip4", "^(([0-1]?[0-9]{1,2})|(2[0-4][0-9])|(25[0-5]))\\.(([0-1]?[0-9]{1,2})|(2[0-4][0-9])|(25[0-5]))\\.(([0-1]?[0-9]{1,2})|(2[0-4][0-9])|(25[0-5]))\\.(([0-1]?[0-9]{1,2})|(2[0-4][0-9])|(25[0-5]))$");
		matchExpSet.put("notempty", "^[^ ]+$");
		matchExpSet.put("picture", "^(.*)\\.(jpg|bmp|gif|ico|pcx|jpeg|tif|png|raw|tga)$");
		matchExpSet.put("rar", "^(.*)\\.(rar|zip|7zip|tgz)$");
		// The back-reference \1 forces the same separator twice, so mixing "-" and "/" fails.
		matchExpSet.put("date", "^[0-9]{4}(\\-|\\/|\\.)[0-9]{1,2}\\1[0-9]{1,2}$");
		matchExpSet.put("money", "^[0-9]{1,12}(?:\\.?[0-9]{1,6})?$");
	}
	
	/**
	 * 判断指定的文本是否符合预定义的正则式
	 * @param expName	正则式名称
	 * @param text		文本内容
	 * @return			是否符合预定义的正则式
	 */
	public static boolean isMatch(String expName,String text){
		boolean b = false;
		// An unknown name returns false rather than throwing.
		if(!matchExpSet.containsKey(expName)){
			b = false;
		}
		else{
			b = isMatchRegex(matchExpSet.get(expName),text);
		}
		return b;
	}
	
	/**
	 * 判断指定的文本是否符合正则式
	 * 
	 * @param strRegex	正则式
	 * @param text		文本内容
	 * @return			是否符合正则式
	 */
	public static boolean isMatchRegex(String strRegex,String text){
		// The pattern is compiled again on every call, and the text must match from start to end.
		Pattern regex = Pattern.compile(strRegex);
		Matcher match = regex.matcher(text);
		return  match.matches();
	}
}
