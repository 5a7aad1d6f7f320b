/*
 * Sets up process-wide services when the app starts. It compares the version code saved in
 * preferences with the installed one and, after an install or update, runs RunOnce and then saves
 * the new code. It also initializes both databases on a background task and starts the ad SDK. The
 * HTTP client and the partial wake lock are each created lazily once and then reused, and Posts is
 * a list held for the whole process.
 */
package com.talnerel.android.BackPageCruiser;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import com.millennialmedia.android.MMSDK;
import com.talnerel.android.BackPageCruiser.data.APPDBHelper;
import com.talnerel.android.BackPageCruiser.data.BPCDBHelper;
import com.talnerel.android.BackPageCruiser.data.Constants;
import com.talnerel.android.BackPageCruiser.objects.FeedPost;
import com.talnerel.android.BackPageCruiser.services.SetAlarm;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class BPCApplication extends Application{   
	private SharedPreferences preferences;
    private HttpClient client=null;
    private final String LOCK_NAME="com.talnerel.android.BackPageCruiser";
    
    public ArrayList<FeedPost> Posts=new ArrayList<FeedPost>();
 


    /**
     * The client is created on first use and the same instance is returned afterwards.
     */
    public HttpClient WebClient(){
    	if (client==null){
    		client=AndroidHttpClient.newInstance("Android");
    	}
    	return client;
    }
    
    private PowerManager.WakeLock lock=null;
    /**
     * The lock is reference counted, so each acquire must be matched by one release before the CPU
     * is allowed to sleep.
     */
    private PowerManager.WakeLock getWakeLock(){
    	if (lock==null){
    		 PowerManager mgr =
                 (PowerManager)getSystemService(POWER_SERVICE);
        lock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOCK_NAME);
        lock.setReferenceCounted(true);
    	}    	
    	return lock;
    }
    public void wakeLockAcquire(){
    	getWakeLock().acquire();
    	
    }
    /**
     * Each call drops one count. It does nothing if the lock was never created or is no longer
     * held.
     */
    public void wakeLockRelease(){
    	if ((lock!=null)&&(lock.isHeld())){
    		lock.release();
    	}
    }
    
    /**
     * Returns the response body stream as it is. Reading and closing it is left to the caller.
     */
    public InputStream fetch(String url) throws ClientProtocolException, IOException{   
    	HttpGet request=new HttpGet(url);
    	HttpResponse response = WebClient().execute(request);
        InputStream is = response.getEntity().getContent(); 
    	return is;
    }
    
    private void InitializeAdNetworks(){
    	MMSDK.initialize(this);
    }
    @Override
    public void onCreate(){
        super.onCreate(); 
        preferences=PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        try{

        	PackageInfo pInfo=getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
   	       	// The version code is stored as a long and cast back to int. The default of 0 makes a
   	       	// fresh install count as an update.
   	       	int oldVersion= (int) preferences.getLong("lastRunVersionCode",0); // version code of the last run
   	       	if (oldVersion < pInfo.versionCode){ // runs once after each update
   	       		RunOnce(oldVersion,pInfo.versionCode);

   	       		// The new code is saved only after RunOnce returns. For example, with stored 3 and
   	       		// installed 4, RunOnce(3,4) runs and then 4 is saved; if RunOnce throws, the catch
   	       		// skips the save and the work runs again on the next launch.
   	       		SharedPreferences.Editor editor=preferences.edit();
   	       		editor.putLong("lastRunVersionCode",pInfo.versionCode); // Updating lastRunVersionCode to the latest one
   	       		editor.commit();              
   	       	}

        }catch(PackageManager.NameNotFoundException e){
         	e.printStackTrace();         		
        }catch(Exception g){
        	g.printStackTrace();
        }
        //initialize the databases
        new InitializeDatabasesTask().execute(new Void[0]);
       

        // initialize SDKs 
        InitializeAdNetworks();
        
    }
    private void RunOnce(int  oldVersion,int newVersion){
	    //insert anything you want to run during updates here.
    	
    	SetAlarm.SetRepeatingAlarm(this);
    	
    }  
    /**
     * Builds both database helpers off the main thread, each with its own version constant.
     */
    private class InitializeDatabasesTask extends AsyncTask<Void, Void, Void>{
 	    @Override
   	    protected Void doInBackground(Void... params) {
    	    BPCDBHelper bpcdb=new BPCDBHelper(getApplicationContext(),Constants.DB_VERSION);
            bpcdb.initializeDatabase();

            APPDBHelper appdb=new APPDBHelper(getApplicationContext(),Constants.APP_DB_VERSION);
            appdb.initializeDatabase();
            
            return null;
        }
    }


}
