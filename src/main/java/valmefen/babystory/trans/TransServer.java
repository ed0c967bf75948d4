/*
 * Sends requests to the server and delivers each outcome to a ResponseHandler instead of returning
 * it. The packet form of request builds a POST URL from the action and arguments, while the URL
 * form issues a plain GET. Both decode a 200 body with the charset field and pass it to onReceive,
 * which parses JSON; any other status or exception goes to onError. Download streams a file in
 * slices to onArriveSlice and checks the handler's callStop flag between reads. Each call blocks
 * the calling thread until it finishes.
 */
package valmefen.babystory.trans;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

import valmefen.babystory.util.Log;
import valmefen.babystory.util.Utility;

public class TransServer {
    /*
     * 连接超时时间 
     */
    public static final int CONNECTION_TIMEOUT = 30000;
    /*
     * 反应超时时间 
     */
    public static final int SO_TIMEOUT = 30000;
    private String serverAddress;
    /**
     * Used both to encode the form body and to decode response text; Java charset names are
     * case-insensitive, so this resolves to GBK.
     */
    private String charset = "GBk";
    /**
     * 空参数的构造函数
     */
    public TransServer() {
    }
    /**
     * 进行服务器连接的构造函数
     * @param serverAddr - 服务器的地址
     */
    public TransServer(String serverAddr) {
        serverAddress = serverAddr;
    }
    /**
     * 向服务器发出请求
     * @param packet - 请求包
     * @param listener - 返回值处理事件
     */
    public void request(RequestPacket packet, ResponseHandler listener) {
        
        String url="http://"+serverAddress+"/"+packet.action+"?ClientOS="+Utility.escape( packet.clientOS);
        for (int i=0;i<packet.arguments.size();i++){
            url+="&"+packet.getArgument(i).toString();
        }
        //生成连接项
        HttpPost httpPost = new HttpPost(url);  
        //设置post参数
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();  

        Log.info("request("+Thread.currentThread().getId()+"):"+url);
        HttpParams httpParameters = new BasicHttpParams();
        // 设置连接超时时间
        int timeoutConnection = CONNECTION_TIMEOUT;
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        // 设置获取数据超时时间
        int timeoutSocket = SO_TIMEOUT;
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

        // A fresh client per call, with 30-second connect and read timeouts; the finally block
        // shuts its connection manager down whatever the outcome.
        HttpClient httpClient =new DefaultHttpClient(httpParameters);

        try {  
              //新建请求 
              HttpEntity reqEntity = new UrlEncodedFormEntity(nameValuePairs,charset);
            //建立请求选项
            httpPost.setEntity(reqEntity);
            //execute the request  
            HttpResponse response = httpClient.execute(httpPost);  
            //判断状态码是否Ok
            if (response.getStatusLine().getStatusCode()==200){
                //得到返回的数据
                String responseHTML=EntityUtils.toString(response.getEntity(),charset).replaceAll("\\s*<.*>\\s*","");
                // responseHTML has already had each run from a '<' to the last '>' on one line
                // removed, together with the surrounding whitespace; a tag on the same line as the
                // JSON would remove the JSON too.
                Log.info("Response("+Thread.currentThread().getId()+"):"+responseHTML);
                // The String overload parses JSON and sends a parse failure to onError instead of
                // onReceive.
                listener.onReceive(this, packet, responseHTML);
            }else{
                // Any status other than 200 becomes a ServerException carrying the code, e.g.
                // "Server error code:404".
                listener.onError(this, packet, new ServerException("Server error code:"+response.getStatusLine().getStatusCode()));
            }
        } catch (UnsupportedEncodingException e) {
            Utility.printStackTrace(e);
            listener.onError(this, packet, e);
        } catch (ClientProtocolException e) {
            Utility.printStackTrace(e);
            listener.onError(this, packet, e);
        } catch (IOException e) {
            Utility.printStackTrace(e);
            listener.onError(this, packet, e);
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
    }
    /**
     * 由URL向服务器发出请求
     * @param url - 请求的URL
     * @param listener - 返回值处理事件
     */
    public void request(String url, ResponseHandler listener) {
        //生成连接项
        HttpGet httpGet = new HttpGet(url);  
        HttpParams httpParameters = new BasicHttpParams();
        // 设置连接超时时间
        int timeoutConnection = CONNECTION_TIMEOUT;
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        // 设置获取数据超时时间
        int timeoutSocket = SO_TIMEOUT;
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

        HttpClient httpClient =new DefaultHttpClient(httpParameters);

        try {  
            //execute the request  
            HttpResponse response = httpClient.execute(httpGet);  
            //判断状态码是否Ok
            if (response.getStatusLine().getStatusCode()==200){
                //得到返回的数据
                String responseHTML=EntityUtils.toString(response.getEntity(),charset);
                // Unlike the packet form, the body is passed on unstripped and the packet argument
                // is null.
                listener.onReceive(this, null, responseHTML);
            }else{
                listener.onError(this, null, new ServerException("Server error code:"+response.getStatusLine().getStatusCode()));
            }
        } catch (UnsupportedEncodingException e) {
            Utility.printStackTrace(e);
            listener.onError(this, null, e);
        } catch (ClientProtocolException e) {
            Utility.printStackTrace(e);
            listener.onError(this, null, e);
        } catch (IOException e) {
            Utility.printStackTrace(e);
            listener.onError(this, null, e);
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
    }
    /**
     * 由URL对指定文件进行下载
     * @param url - 请求的URL
     * @param listener - 返回值处理事件
     */
    public void Download(String url, ResponseHandler listener) {
        InputStream is = null;
        try {
            URL u = new URL(url);
            URLConnection cn = u.openConnection();
            // The same 30-second limits as the HTTP client forms, in milliseconds.
            cn.setConnectTimeout(CONNECTION_TIMEOUT);
            cn.setReadTimeout(SO_TIMEOUT);
            cn.connect();
            is = cn.getInputStream();
            // -1 when the server sends no length; the check after the loop then passes and
            // onReceive gets -1.
            int totalSize = cn.getContentLength();
            int completedSize = 0;
            int count = 0;
            // One 8192-byte array is reused for every slice, so a handler has to consume its first
            // readed bytes before returning.
            byte[] bytes = new byte[8192];
            int readed;
            while ((readed = is.read(bytes)) >= 0) {
                // callStop is checked after each read, so the chunk just read is not delivered;
                // the default onStop clears the flag.
                if (listener.callStop) {
                    is.close();
                    listener.onStop(this, null);
                    return;
                }
                // A zero-length read is skipped and does not count as a slice.
                if(readed==0)continue;
                completedSize += readed;
                // count is the 1-based slice number passed as sliceSize: after two full reads it
                // is 2 and completedSize is 16384.
                count++;
                listener.onArriveSlice(this, totalSize, count, completedSize, bytes, readed);
            }
            if (completedSize >= totalSize) {
                // The int is boxed, so the Object overload of onReceive is called and no JSON
                // parsing happens.
                listener.onReceive(this, null, totalSize);
            } else {
                // Fewer bytes than announced means the stream ended early: 4000 of 10000 gives
                // "connection closed at 4000 of 10000".
                listener.onError(this, null, new IOException("connection closed at " + completedSize + " of " + totalSize));
            }
        } catch (MalformedURLException e) {
            Utility.printStackTrace(e);
            listener.onError(this, null, e);
        } catch (IOException e) {
            Utility.printStackTrace(e);
            listener.onError(this, null, e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                    is = null;
                } catch (IOException e) {
                    Utility.printStackTrace(e);
                }
            }
        }
    }
}
