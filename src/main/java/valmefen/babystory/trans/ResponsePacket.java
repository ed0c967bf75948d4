/*
 * Holds a server reply: the raw JSON text, an error entity and a parsed result, each null by
 * default.
 */
package valmefen.babystory.trans;

import valmefen.babystory.entity.ResponseError;

/**
 * 服务器返回包
 * 
 *
 */
public class ResponsePacket {
    /**
     * 服务器的响应字符串，这是一个JSON格式的数据字符串 
     */
    public String ResponseHTML = null;
    public ResponseError Error = null;
    public Object Result = null;
}
