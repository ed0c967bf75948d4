/*
 * Welcome screen that only shows the welcome layout while a timer counts idx up every 100 ms. At
 * 20 it stops the timer; it never opens another screen.
 */
package valmefen.babystory.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.valmefen.android.babystory.R;

import java.util.Timer;
import java.util.TimerTask;

import valmefen.babystory.util.Utility;

public class Welcome1 extends Activity {
	private static final int REQUEST_CODE_SETTING = 1001;
	 static int idx = 0;
	 Timer tr;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome);

        Loading();
        
    }
 
    
    void Loading()
    {
    	//进度初始设置为1
    	idx = 1;
     tr = new Timer();
  
     tr.schedule(new TimerTask()
     {
     public void run()
     {
      //当idx(进度 )>=20时，取消执行动作
      idx++;
      // idx starts at 1, so the stop happens on the nineteenth tick, at about 1800 ms.
      if (idx >= 20)
      { 
       cancel();
       tr.cancel();
      }
     }

    }, 0, 100);
   }
    
    
    
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
		Utility.println("onActivityResult:" + requestCode);
	}
}
