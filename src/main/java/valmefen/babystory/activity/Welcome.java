/*
 * Splash screen that shows the welcome image, swapped for a channel-specific one when the manifest
 * meta-data UMENG_CHANNEL is "anzhi". Loading then runs a timer that opens MainTabs and finishes
 * this screen. checkNetwork and init hold a second start path: a WAP-APN warning dialog, then
 * starting PlayerService and opening MainTabs after 2000 ms.
 */
package valmefen.babystory.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.widget.ImageView;

import com.valmefen.android.babystory.R;

import java.util.Timer;
import java.util.TimerTask;

import valmefen.babystory.util.ApnUtil;
import valmefen.babystory.util.Utility;

public class Welcome extends Activity {
	private static final int REQUEST_CODE_SETTING = 1001;
	 static int idx = 0;
	 Timer tr;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome);
        
        try {
        	// Any failure here, including absent meta-data, is caught so the default image stays
        	// and startup continues.
        	ApplicationInfo appInfo = getPackageManager()
                    .getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
          String msg=appInfo.metaData.getString("UMENG_CHANNEL");
          if("anzhi".equals(msg)){
        	  ImageView ivWelcome = (ImageView) findViewById(R.id.ivwelcme);  
        	  ivWelcome.setImageResource(R.drawable.bg_welcome_anzhi);
          }
      } catch (Exception ex) {
    	  ex.printStackTrace();
      }

        Loading();
        
    }
    
    /**
     * Returns true on Wi-Fi or when no WAP APN name is found; otherwise it shows a dialog whose OK
     * opens APN settings and closes this screen, and returns false.
     */
    private boolean checkNetwork() {
		boolean rtn = true;
		if (ApnUtil.usingWifi(this)) {
			Utility.println("wifi is CONNECTED");
			
		} else {
			String apnName = ApnUtil.getWapAPN(this);
			if (apnName != null) {
				String message = "抱歉，您当前使用" + apnName + "联网, 宝宝故事暂不支持该联网方式，请切换WIFI/3G/CMNET联网方式，给您带来不便，请谅解.:）";
				AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(Welcome.this);
				dlgBuilder.setCancelable(true);
				dlgBuilder.setTitle(R.string.alert_title);
				dlgBuilder.setMessage(message);
				dlgBuilder.setPositiveButton(getString(R.string.btn_ok),
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int whichButton) {
								startActivity(new Intent(Settings.ACTION_APN_SETTINGS));
								Welcome.this.finish();
							}
						});
				
				dlgBuilder.create().show();
				
				rtn = false;
			}
		}
		
		return rtn;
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
      //当idx(进度 )>=10时，取消执行动作，进入下一个Activity
      idx++;
      // Ticks run at 0, 100, 200 ms and so on; idx goes 2, 3, … and reaches 10 on the ninth tick,
      // at about 800 ms.
      if (idx >= 10)
      { 
       // Both the task and the Timer are cancelled so the timer thread stops and MainTabs is
       // started only once.
       cancel();
       tr.cancel();
       
       Intent intent=new Intent(Welcome.this,MainTabs.class); 
       startActivity(intent);
       Welcome.this.finish();
       
      }
     }

    }, 0, 100);
   }
    
    /**
     * Starts PlayerService and schedules MainTabs only when checkNetwork passed; otherwise the APN
     * dialog handles leaving.
     */
    private void init(){
    	boolean isNetWotk = checkNetwork();
    	if (isNetWotk){
			Intent server = new Intent(this, PlayerService.class);
			startService(server);
	        
	        Handler handler=new Handler();
	        handler.postDelayed(
	              new Runnable(){
	                public void run(){
			        Intent mainIntent = new Intent(Welcome.this, MainTabs.class);
			        Welcome.this.startActivity(mainIntent);
			        Welcome.this.finish();
	                }
	              },2000);
    	}
	}
    
    
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
		Utility.println("onActivityResult:" + requestCode);
	}
}
