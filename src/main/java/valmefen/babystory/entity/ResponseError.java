/*
 * Reads a server reply as an error only when it is a JSON object with a "Code" key, returning null
 * for anything else.
 */
package valmefen.babystory.entity;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * 服务器返回的错误信息 {"Code": ..., "Message": ...}
 */
public class ResponseError {
	public int Code;
	public String Message;

	/**
	 * 解析服务器返回的错误信息，不是错误信息时返回null
	 */
	public static ResponseError parseJson(String json) {
		if (json == null || json.trim().length() == 0) {
			return null;
		}
		try {
			Object obj = new JSONParser().parse(json);
			if (obj instanceof JSONObject && ((JSONObject) obj).containsKey("Code")) {
				JSONObject jsonObject = (JSONObject) obj;
				ResponseError error = new ResponseError();
				// Code goes through toString, so numeric and string values both parse; a
				// non-numeric code lands in the catch and yields null.
				error.Code = Integer.parseInt(jsonObject.get("Code").toString());
				error.Message = (String) jsonObject.get("Message");
				return error;
			}
		} catch (Exception e) {
		}
		return null;
	}
}
