/*
 * Fetches a resource over HTTP in one of three ways: as text returned in a string, as a binary
 * file written through FileUtils, or as a file written while a download notification is updated
 * after each chunk. download and getInputStreamFromURL both store the parsed address in the shared
 * url field, so concurrent calls on one instance overwrite each other's value. downFile gets its
 * stream from getInputStreamFromURL and hands it to FileUtils for writing. downLoadfile runs its
 * own connect, read and write loop.
 */
package valmefen.babystory.trans;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import valmefen.babystory.util.FileUtils;
import valmefen.babystory.util.Utility;

public class HttpDownloader {  
    /**
     * Last URL built by download or getInputStreamFromURL; each call to either overwrites it, and
     * each reads it only right after setting it.
     */
    private URL url = null;
    /** 
         * 根据URL下载文件，前提是这个文件当中的内容是文本，函数的返回值就是文本当中的内容 
         * @param urlStr 传入URL的值
         * @return  返回文本的内容，失败返回null
         */
        public String download(String urlStr){  
            HttpURLConnection urlConn = null;
            BufferedReader buffer = null;
            StringBuffer sb = new StringBuffer();  
          
            try {  
                //利用string url构建URL对象 
                url = new URL(urlStr);  
                urlConn = (HttpURLConnection) url.openConnection();
                // No charset is given to the reader, so the body is decoded with the platform
                // default charset.
                buffer = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));  
                String line = null;  
                // readLine drops line terminators, so lines are joined with nothing between them:
                // a body of "a", a newline, then "b" comes back as "ab".
                while ((line = buffer.readLine()) != null) {  
                    sb.append(line);  
                }  
              
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure, from a malformed URL to a read error, yields null rather than a
                // partial string.
                return null;
            }finally{
                try{
                    if (buffer != null) {
                        buffer.close();
                    }
                }catch (IOException e) {
                    e.printStackTrace();
                }  
            }  
            return sb.toString();  
        } 
      

        /** 
         * 根据URL下载文件，前提是这个文件当中的内容是二进制文件，下载后写入 path+fileName
         * @param urlStr 要下载东西的URL
         * @param path   下载文件存放的路径
         * @param fileName   文件存放的名称
         * @return 返回结果，成功返回0，失败返回-1
         */
     public int downFile(String urlStr,String path,String fileName){
     // Stays -1 until the write succeeds, so the method reports 0 for success and -1 for any
     // failure or exception.
     int result = -1;
     Log.i("", "downfile.urlstr="+urlStr);
     Log.i("", "downfile.path="+path);
     Log.i("", "downfile.fileName="+fileName);
     
     InputStream inputStream = null;  
     try {  
           FileUtils fileUtils = new FileUtils();  
           //判断文件是否已经存在，如果已经存在则删除重新下载
           if(FileUtils.isFileExist(path + fileName))
           {
            // An existing file at path + fileName is removed first so no old copy is left behind;
            // path is concatenated directly, so it needs its trailing separator.
            FileUtils.delFile(path + fileName);
           }
         //调用下载文件之方法，之后将下载完成后将二进制数据流转换成file格式
           inputStream = getInputStreamFromURL(urlStr);
           // getInputStreamFromURL returns null instead of throwing on a bad URL or I/O error, so
           // that null is what reaches write2SDFromInput; a null File back from it counts as
           // failure.
           File resultFile = fileUtils.write2SDFromInput(path,fileName,inputStream);
           if(resultFile == null){
            return -1;
           }
           result = 0;
        } catch (Exception e) {  
           e.printStackTrace();  
           return -1;
        } finally{
            try {  
              if(inputStream != null)
              {
              inputStream.close(); 
              }
           
           } catch (IOException e) {  
              e.printStackTrace();  
           }
        }
       return result;  
     }
     
     /**
      * Opens a connection only to read the declared length; getContentLength gives -1 when the
      * server sends none, and that int is widened to long.
      */
     public static long getFileLength(URL url) throws Exception {
            //下面是连接网络的代码
            URLConnection con = url.openConnection();
            //测试输出文件长度
            long size = con.getContentLength();
            return size;
        }
     
     public int downLoadfile(final Context context,String url, final String savePath, final String filename, final String title) throws IOException{  

            
            Utility.println(url);
            URL myURL =  new URL(url);   
                
                URLConnection conn = myURL.openConnection();   
                 conn.connect();   
                 InputStream is = conn.getInputStream();   
                 // Content length, or -1 when unknown; a zero or negative size only shows a toast,
                 // and the download still continues.
                 final int fileSize = conn.getContentLength();
                 Utility.println("fileSize:"+fileSize);
                 if (fileSize <= 0) {
                	 Utility.showToast(context, "无法得到文件大小", Toast.LENGTH_LONG);
                 }
                 if (is == null) {
                     throw new RuntimeException("stream is null");
                 }
                 FileUtils fileUtils = new FileUtils();
                 // The directory is created before the file; savePath + filename is concatenated
                 // directly, so savePath needs its trailing separator.
                 fileUtils.createSDDir(savePath);
                 File file=fileUtils.createSDFile(savePath+filename);
                 FileOutputStream fos = new FileOutputStream(file); 
              
                 byte[] buf = new byte[1024];
                 int downLoadFileSize = 0;
                 // The notification is posted once with 0 before reading, once after each chunk
                 // with the running total, and once more after the loop, so the final state is
                 // shown even for an empty body.
                 Utility.showDownloadNotifycation(context, fileSize, 0, title,file);
                 try {
                 for(;;){
                     // Reads up to 1024 bytes; -1 marks end of stream, and only the first numread
                     // bytes of buf are written.
                     int numread = is.read(buf);
                     if(numread == -1)
                     {
                         break;
                     }
                     fos.write(buf, 0, numread);
                     downLoadFileSize = downLoadFileSize + numread;
                     
                     Utility.showDownloadNotifycation(context, fileSize, downLoadFileSize, title,file);
                     
                }
                 } catch (IOException e) {
                     // On a read or write error both streams are closed and the exception is
                     // rethrown, with no further notification update.
                     fos.close();
                     is.close();
                     throw e;
                 }
                Utility.showDownloadNotifycation(context, fileSize, downLoadFileSize, title,file);
                 
                try{
                  fos.close();
                } catch (Exception ex){
                  Log.e("tag", "error: " + ex.getMessage(), ex);
                }
                try{
                  is.close();
                } catch (Exception ex){
                  Log.e("tag", "error: " + ex.getMessage(), ex);
                }  
                // Success is 1; every failure path throws instead of returning a code.
                return 1;
          }
  
  
        
        
    //根据URL得到输入流  
     public InputStream getInputStreamFromURL(String urlStr) {  
        HttpURLConnection urlConn = null;  
      
        InputStream inputStream = null;  
        try {  
           // MalformedURLException and IOException are printed and swallowed, so the caller gets
           // null and has to check for it.
           url = new URL(urlStr);  
           urlConn = (HttpURLConnection) url.openConnection();
           inputStream = urlConn.getInputStream();  
          
        } catch (MalformedURLException e) {  
           e.printStackTrace();  
        } catch (IOException e) {  
           e.printStackTrace();  
        }
        return inputStream;  
      
     }  
   
}
