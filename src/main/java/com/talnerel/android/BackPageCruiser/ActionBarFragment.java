/*
 * Shows a custom action bar with a title, a post counter, a favorite star and a reply button. Each
 * setter stores its value in a field and updates the widget only once the views exist, so callers
 * may set state before or after onCreateView; attachViews then applies the stored values. Clicks
 * on the star go to the activity registered through setActionBarListener. Reply clicks either open
 * an email chooser for mailto links or start the Reply screen for a result. The home button
 * returns to Dashboard.
 */
package com.talnerel.android.BackPageCruiser;

import android.app.Activity;
import android.content.Intent;
import android.net.MailTo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnerel.android.BackPageCruiser.data.Constants;

public class ActionBarFragment extends Fragment implements View.OnClickListener {
    private ImageButton homeButton;
    private CheckBox actionStar;
    private TextView title;
    private TextView position;
    private ImageView more;
    private String titletext = "";
    private int postindex=0;
    private int postcount=0;
    private Boolean showmoreposts=false;
    private ImageButton reply;
    private Boolean favorite=false;
    private String replytolink="";
    private View divider2;
    private View divider3;
    private Activity hostactivity;
    private Boolean buttonson=true;
    public ListViewMode MODE;
    private int buttonmode=0;
	ActionBarActionListener listeningActivity;

	public interface ActionBarActionListener{
		public void onFavoriteClicked(Boolean favorite);
		public void onActionBarItemSelected(String action);
	}
	/**
	 * The activity must implement ActionBarActionListener or this cast throws. It must be
	 * registered before the star is clicked, because onClick calls it without a check.
	 */
	public void setActionBarListener(Activity act){
		listeningActivity=(ActionBarActionListener)act;
	}
    public void setTitleText(String value){
	    this.titletext = value;
	    if (this.title != null){
	    	title.setText(this.titletext);
	    } 
    }
    public void setPostPosition(int index, int total,Boolean showmore){
	    this.postindex = index;
	    this.postcount = total;
	    this.showmoreposts=showmore;
	    if (this.position != null){
	    	setPostPosition();
	    } 
    }
    /**
     * Chooses the counter text from the stored index and total. For example, index 0 with total 0
     * hides the counter, index 0 with total 5 shows "5", and index 3 with total 5 shows "3/5". The
     * "more" arrow is only updated in the last case, where it follows showmoreposts.
     */
    private void setPostPosition(){
    	if (this.position != null){
            if (this.postindex<1){
            	if (this.postcount==0){
            		this.position.setVisibility(View.GONE);
            	}else{
            		this.position.setVisibility(View.VISIBLE);
            		this.position.setText(Integer.toString(this.postcount));
            	}
            }else{
            	this.position.setVisibility(View.VISIBLE);
            	this.position.setText(String.valueOf(this.postindex)+"/"+String.valueOf(this.postcount));
            	this.more.setVisibility(this.showmoreposts?View.VISIBLE:View.GONE);
            }    	
        } 
    }
    public String getTitleText(){
	    return this.titletext;
    }
    /**
     * The mode is only stored here. It takes effect at the next setButtonVisibility call, which
     * happens in onResume or setButtonsOn.
     */
    public void setButtonMode(int value){
    	buttonmode=value;
    }
    /**
     * Only the star is hidden. divider3 keeps whatever visibility the last setButtonVisibility
     * gave it.
     */
    public void setButtonsOff(){
    	this.buttonson=false;
    	if (this.actionStar != null){
    		this.actionStar.setVisibility(View.GONE);
        
    	}  
    }
    public void setButtonsOn(){
    	this.buttonson=true;
    	if (this.actionStar != null){
    		setButtonVisibility(); 
    	} 
    }   
    public void setFavorite(Boolean value){
    	this.favorite=value;
    	if (this.actionStar != null){
    		this.actionStar.setChecked(this.favorite);
    	}
    	
    }
    /**
     * An empty link hides both the reply button and the divider beside it.
     */
    private void setReplyLink(){
        if (this.reply != null){
        	if (this.replytolink.length()<1){
        		this.reply.setVisibility(View.GONE);
        		this.divider2.setVisibility(View.GONE);
        	}else{
        		this.reply.setVisibility(View.VISIBLE);
        		this.divider2.setVisibility(View.VISIBLE);
        	}
        }     
    }
    public void setReplyLink(String replylink){
       this.replytolink = replylink;
       if (this.reply != null){
           setReplyLink();
       } 
    }
    
    /**
     * The activity is kept so the click handlers can build explicit intents.
     */
    public void onAttach(Activity activity){
    	super.onAttach(activity);
    	this.hostactivity=activity;
    }
    public void onActivityCreated (Bundle savedInstanceState){
    	super.onActivityCreated(savedInstanceState);
        
        // homeButton is assigned in attachViews, so this relies on onCreateView having run first,
        // which the fragment lifecycle guarantees. CLEAR_TOP removes the screens stacked above an
        // existing Dashboard.
        homeButton.setOnClickListener(new View.OnClickListener() { 
            @Override
            public void  onClick(View v) {                
              Intent gohome=new Intent(hostactivity,Dashboard.class); 
         
              gohome.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
              gohome.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
              startActivity(gohome);
            } 
        });
        this.title.setText(this.titletext);
    	
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
    	View v=inflater.inflate(R.layout.frg_actionbar, container,false);
    	attachViews(v);
    	return v;
    }
    public void onResume(){
    	// This runs before super.onResume. The views already exist at this point, so the star and
    	// divider3 can be touched directly.
    	setButtonVisibility();
    	super.onResume();
    }
    private void setButtonVisibility(){
    	if (!this.buttonson){
    		this.actionStar.setVisibility(View.GONE);
    	}else{
    		// BUTTON_MODE_FEEDDEL has no break and falls into default. It shows only divider3 and
    		// leaves the star's visibility unchanged.
    		switch(this.buttonmode){
	            case Constants.BUTTON_MODE_FAV:
	            	divider3.setVisibility(View.VISIBLE);
	            	this.actionStar.setVisibility(View.VISIBLE);
	             break;
	            case Constants.BUTTON_MODE_FAVDEL:
	            	divider3.setVisibility(View.VISIBLE);
	            	this.actionStar.setVisibility(View.VISIBLE);
	            	break;	
	            case Constants.BUTTON_MODE_FEEDDEL:
	            	divider3.setVisibility(View.VISIBLE);
	            default:
	            	break;
    		}
    	}
    }
    /**
     * Looks up every widget and then replays the stored title, reply link, post position and
     * favorite state onto them. Those values may have been set before the view existed.
     */
    private void attachViews(View v){
		this.homeButton = (ImageButton)v.findViewById(R.id.custom_title_button);
		this.divider2 = v.findViewById(R.id.vertical_line_2);
		this.divider3 = v.findViewById(R.id.vertical_line_3);
		this.actionStar = (CheckBox) v.findViewById(R.id.action_checkbox_favorite);       
        this.title = (TextView) v.findViewById(R.id.custom_title_text); 
        this.title.setText(this.titletext);
        this.position = (TextView) v.findViewById(R.id.post_position);   
        this.more = (ImageView) v.findViewById(R.id.more_posts); 
        this.reply = (ImageButton) v.findViewById(R.id.action_reply_button);
        this.setReplyLink();
        
        this.reply.setOnClickListener(this);

        this.setPostPosition();
        
		this.actionStar.setChecked(favorite);
		this.actionStar.setOnClickListener(this);
    }
    public void onClick(View v) {
		if (v.getId() == R.id.action_checkbox_favorite){
			
			listeningActivity.onFavoriteClicked(((CompoundButton)v).isChecked());	
		}    	
		if (v.getId() == R.id.action_reply_button){
			// Comma-separated recipients such as "a@x,b@y" become two EXTRA_EMAIL entries. The
			// subject is taken from the mailto link.
			if (MailTo.isMailTo(this.replytolink)){
				MailTo mt=MailTo.parse(this.replytolink);
				String[] addresses=mt.getTo().split(",");
				Intent sendmail= new Intent(Intent.ACTION_SEND);
				sendmail.setType("text/plain");
				sendmail.putExtra(Intent.EXTRA_EMAIL, addresses);
				sendmail.putExtra(Intent.EXTRA_SUBJECT, mt.getSubject());
				sendmail.putExtra(Intent.EXTRA_TEXT, "\n\nSent using BackPage Cruiser for Android.");
				Intent chooser=Intent.createChooser(sendmail, "Reply By Email");
				startActivity(chooser);		
			}else{
				Intent replyto=new Intent(hostactivity, Reply.class);
				replyto.putExtra("reply", replytolink);
				// The request is started through the host activity, so the result with
				// REQUEST_CODE_REPLY comes back to that activity and not to this fragment.
				this.getActivity().startActivityForResult(replyto,Constants.REQUEST_CODE_REPLY);
			}
			
		}
	}    
}
