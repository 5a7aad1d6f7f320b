/*
 * Serves as the home screen. A grid of four icons each opens a section of the app, and a bottom
 * bar shows the saved location and opens Preferences. The grid position of a tapped item matches
 * its index in the icons list, which is how onItemClick decides which screen to start. The
 * location label is refreshed in onResume, so it reflects any change made in Preferences.
 */
package com.talnerel.android.BackPageCruiser;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.talnerel.android.BackPageCruiser.data.Constants;

import java.util.ArrayList;

public class Dashboard extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener{
    private ArrayList<Icon> icons=new ArrayList<Icon>();
    private View preferences=null;
    private TextView location=null;

  
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_dashboard); 
        LoadIconList();    
        GridView dashboard= (GridView) findViewById(R.id.gdv_dashboard);
        preferences=findViewById(R.id.dashboard_bottom);
        location=(TextView) findViewById(R.id.location);
        dashboard.setAdapter(new GridAdapter(this));
        dashboard.setOnItemClickListener(this);
        preferences.setOnClickListener(this);
       
        
    }
    @Override
    protected void onResume() {
	    setPreferenceLocation();
        super.onResume();
    }
    /**
     * The order here sets the grid positions used in onItemClick: 0 is browse, 1 is search, 2 is
     * favorites and 3 is feeds.
     */
    private void LoadIconList(){
    	icons.clear();
    	icons.add(new Icon(R.string.dashboard_browse, R.drawable.browse));
    	icons.add(new Icon(R.string.dashboard_search, R.drawable.search));
    	icons.add(new Icon(R.string.dashboard_favorites, R.drawable.favorites));
    	icons.add(new Icon(R.string.dashboard_feeds, R.drawable.feeds));
    	
    }

    @Override
    public void onItemClick(AdapterView<?> dashboard,View dashboard_item, int position, long rowId){
      Intent doSomething = null;
      // The favorites tile reuses PostViewFragmentActivity, telling it which list to show through
      // the "mode" extra.
      switch(position){ 
            case 0:
                 doSomething=new Intent(dashboard_item.getContext(),Section.class);
                 break;
            case 1:
                 doSomething=new Intent(dashboard_item.getContext(),Search.class);
                 break; 
            case 2:
            	  doSomething=new Intent(dashboard_item.getContext(),PostViewFragmentActivity.class);
            	    doSomething.putExtra("mode", Constants.MODE_FAVORITES);
            	 break;
            case 3:
            	  doSomething=new Intent(dashboard_item.getContext(),Feeds.class);
            	 break;
            case 4:
            	  doSomething=new Intent(dashboard_item.getContext(),Preferences.class);
           	    break;                                
            }
        try {
           startActivity(doSomething);            
        } catch (ActivityNotFoundException e) {
            // If no activity can handle the intent, a toast is shown and a fresh Dashboard is
            // opened instead of crashing.
            Toast.makeText(this, doSomething.getAction(), Toast.LENGTH_LONG).show();
            startActivity(new Intent(dashboard_item.getContext(),Dashboard.class));
        }
    	
    }
    private void setPreferenceLocation(){
        String loc=getString(R.string.dashboard_prefs_and_loc);
        // The location is appended to the label text. When the preference is unset, the label ends
        // in "dallas, tx".
        loc=loc+PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString(Constants.PREFS_LOCATION, "dallas, tx");
	    if (location != null){
	      location.setText(loc);
	    } 
	    
    }

    
    /**
     * Draws the grid directly from the outer icons list. The context passed in is ignored.
     */
    public class GridAdapter extends BaseAdapter {
    
        public GridAdapter(Context context) {
            
        }

        public int getCount() {
            return icons.size(); 
        }

        public Object getItem(int position) {
            return icons.get(position);
        }

        /**
         * Every item reports id 0, so callers must identify items by position.
         */
        public long getItemId(int position) {
            return 0;
        }
        
        public View getView(int position, View convertView, ViewGroup parent) {
        	ViewHolder dasViewHolder;
            View dashboardView=convertView;
            // A recycled view already carries its holder in its tag. Only a new view is inflated
            // and has its child lookups done here.
            if (dashboardView==null){
            	dashboardView=getLayoutInflater().inflate(R.layout.itm_dashboard, null);
            	dasViewHolder=new ViewHolder();
            	dasViewHolder.iv=(ImageView) dashboardView.findViewById(R.id.dashboard_itm_imageview);
            	dasViewHolder.tv=(TextView) dashboardView.findViewById(R.id.dashboard_itm_textview);
            	dashboardView.setTag(dasViewHolder);
            }          
            Icon currentIcon=icons.get(position);
            if (currentIcon != null) {
            	dasViewHolder=(ViewHolder) dashboardView.getTag();             
            	dasViewHolder.iv.setImageResource(currentIcon.imageRes);
            	dasViewHolder.tv.setText(currentIcon.titleRes);                  
            }
            return dashboardView;            
        }       
    }

    /**
     * Holds a string resource id for the label and a drawable resource id for the image.
     */
    static class Icon{
        
        public Icon(int titleRes, int imageRes) {
            this.titleRes = titleRes;
            this.imageRes = imageRes;
        }

        private int titleRes          = 0;
        private int imageRes          = 0;
    }
    
    /**
     * Caches one grid cell's image and text views so getView looks them up only once per inflated
     * cell.
     */
    private class ViewHolder{
        private ImageView iv;
        private TextView tv;
    }
	@Override
	public void onClick(View v) {
		// Only the bottom bar is registered with this listener, so only that id is handled.
		if (v.getId()==R.id.dashboard_bottom){
		    Intent doSomething=new Intent(v.getContext(),Preferences.class);
	    	startActivity(doSomething);
			
		}
		
	}    
}
