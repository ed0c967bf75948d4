package valmefen.babystory.trans;

import java.io.IOException;
import java.util.EventListener;

import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * 返回的数据的处理事件 
 * 
 *
 */
public abstract class ResponseHandler implements EventListener {
    /**
     * 事件处理是否需要终止 
     */
    public boolean callStop = false;
    /**
     * 接收的数据处理 
     * @param sender - 事件的发送对象
     * @param packet - 请求的数据
     * @param response - 返回的数据，解析后的JSON对象或下载的总大小
     */
    public void onReceive(Object sender, RequestPacket packet, Object response) {}
    /**
     * 接收的数据处理 
     * @param sender - 事件的发送对象
     * @param packet - 请求的数据
     * @param str - 返回的数据，字符串，用来解析JSON格式的数据
     */
    public void onReceive(Object sender, RequestPacket packet, String str) {
        // If parsing fails, only onError is called and the Object overload is skipped.
        JSONParser parser=new JSONParser();
        Object obj=null;

        try{
        	obj=parser.parse(str);
        }
        catch(ParseException pe){
            System.err.println("position: " + pe.getPosition());
            System.err.println(pe);
            onError(sender, packet, pe);
            return;
        }
        // Hands the parsed JSON to the Object overload. TransServer.Download passes an int, which
        // is boxed to Integer, so it reaches that overload directly without parsing.
        onReceive(sender, packet, obj);
    }
    /**
     * 超时处理
     * @param sender - 事件的发送对象
     * @param packet - 请求的数据
     */
    public void onTimeout(Object sender, RequestPacket packet) {}
    /**
     * 由于下载分片而触发的事件处理
     * @param sender - 事件的发送对象
     * @param totalSize - 要下载内容的总大小
     * @param sliceSize - 下载的分片数
     * @param completedSize - 已下载下来的内容的大小
     */
    public void onArriveSlice(Object sender, int totalSize, int sliceSize, int completedSize) {}
    /**
     * 由于下载分片而触发的事件处理
     * @param sender - 事件的发送对象
     * @param totalSize - 要下载内容的总大小
     * @param sliceSize - 下载的分片数
     * @param completedSize - 已下载下来的内容的大小
     * @param buffer - 已下载下来的内容，需要配合validSize参数使用，validSize表明buffer中有效的数据长度
     * @param validSize - buffer中有效的数据长度
     * @throws IOException
     */
    public void onArriveSlice(Object sender, int totalSize, int sliceSize, int completedSize, byte[] buffer, int validSize) throws IOException {}
    /**
     * 发生错误时的事件处理
     * @param sender - 事件的发送对象
     * @param packet - 请求的数据
     * @param e - 异常对象
     */
    public abstract void onError(Object sender, RequestPacket packet, Exception e);
    /**
     * 终止事件处理
     */
    public void Stop() {
        // Only raises the flag. Download checks it after each read returns, so a read that is
        // blocked delays the stop.
        callStop = true;
    }
    /**
     * 终止后的处理
     * @param sender - 事件的发送对象
     * @param packet - 请求的数据
     */
    public void onStop(Object sender, RequestPacket packet) {
        // Resets the flag so the handler can be reused. An override that skips this keeps callStop
        // true, and the next Download stops after its first read.
        callStop = false;
    }
}
