/*
 * Thin wrapper over android.util.Log with this app's own entry points. info and the one-argument i
 * write only when isdebug is true, and isdebug is false here. The error overloads also append the
 * message, and the stack trace when given, to debug.log in Utility.APP_DIR whenever Utility.debug
 * is set.
 */
package valmefen.babystory.util;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Date;

/**
 * Log的输出类
 * 
 */
public class Log {
	private static final String tag = "babystory";
	/**
	 * Being false, this makes info and the one-argument i print nothing at all.
	 */
	private static final boolean isdebug = false;//是否打debug调式模式,发布版本中设置为false

	//信息输入入口，必须走过及public
	public static void info(String str){
	    	  if (isdebug)
	    		  Log.i("字符串信息:",str);
		
	}
	
	public static void i(String str){
    	  if (isdebug)
    		  Log.i("字符串信息:",str);
	
}
	public static void i(String tag,String str) {
		 android.util.Log.i(tag,str);
	}
	
	public static void d(String tag,String str){
		android.util.Log.d(tag,str);
	}
	
	public static void w(String tag,String str){
		android.util.Log.w(tag,str);
	}
	
	public static void e(String tag,String str){
		android.util.Log.e(tag,str);
		// The error line is also appended to a file, stamped with the current date and time.
		if(Utility.debug){
    		String fileName = Utility.APP_DIR+"debug.log";
    		String msg = new Date().toString() + "\tERROR:\t"+str+ "\r\n";
    		FileUtils.writeTextToFile(fileName, msg, true);
    	}
	}
	
	public static void e(String tag,String str,Throwable e){
		android.util.Log.e(tag,str,e);
		if(Utility.debug){
	    		PrintStream ps=null;  
	    		try {  
	            String resultFilePath = Utility.APP_DIR+"debug.log";
	            // Opening with true appends, so earlier entries in debug.log are kept.
	            ps = new PrintStream(new FileOutputStream(resultFilePath, true)); 
	            ps.println(new Date().toString() + "\tERROR:\t"+str+ "\r\n");
	    	      e.printStackTrace(ps);  
	    	    } catch (FileNotFoundException e2) {  
	    	      e2.printStackTrace();  
	    	    }  
	    	    finally{  
	    	      // The stream is closed in finally even if writing fails; if the file cannot be
	    	      // opened, ps stays null and nothing is closed.
	    	      if(ps!=null)  
	    	    	  ps.close();  
	    	    }  
		}
	}
}
