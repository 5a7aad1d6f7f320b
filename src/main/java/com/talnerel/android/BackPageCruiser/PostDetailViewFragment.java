/*
 * Shows one post's body in a WebView with JavaScript off, and intercepts link taps to open images,
 * share the post or answer by email. newInstance sets the post and a save flag, onCreateView
 * builds the shared parser and views, and onActivityCreated binds the post. A post not yet parsed
 * is shown as its description under a "Loading..." banner while LoadPostTask parses it in the
 * background and then binds it again. In save mode, a post that arrived unparsed is handed to
 * UpdatePostIntentService once it is parsed, and the flag is cleared so it is sent only once.
 */
package com.talnerel.android.BackPageCruiser;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.MailTo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talnerel.android.BackPageCruiser.objects.FeedPost;
import com.talnerel.android.BackPageCruiser.objects.PostParser;
import com.talnerel.android.BackPageCruiser.services.UpdatePostIntentService;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;

@SuppressLint("DefaultLocale")
public class PostDetailViewFragment extends Fragment{
	
	/**
	 * Set by newInstance, replaced by the saved copy when the fragment is recreated, and replaced
	 * by the parsed copy when LoadPostTask finishes.
	 */
	public FeedPost post;
	WebView postbody;
	/**
	 * Cleared by saveFullPost once the service is started, so a later bind does not send the post
	 * again.
	 */
	private Boolean savepending = false;
	/**
	 * Static, so every instance shares it. Each onCreateView replaces it, and each LoadPostTask
	 * uses whichever parser is current.
	 */
	static PostParser parsethispost;
		
	static PostDetailViewFragment newInstance(FeedPost p, Boolean savemode){
		PostDetailViewFragment f = new PostDetailViewFragment();
		f.post = p;
		// Save mode with an unparsed post gives true. An already parsed post gives false, so this
		// fragment never sends it for saving.
		f.savepending = (savemode && !p.isParsed());
		
		
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A recreated fragment is built without newInstance, so its post comes only from this
		// saved copy.
		if (savedInstanceState != null)
			post = savedInstanceState.getParcelable("post");
				
		parsethispost = new PostParser(getActivity().getApplication());
		View v = inflater.inflate(R.layout.frg_postdetail, container, false);
		attachViews(v);
		return v;		
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		if (post != null)
			if (post.getTitle().length() > 1)
				outState.putParcelable("post", post);
		super.onSaveInstanceState(outState);
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		bindDataToViews(post);		
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Handles a post that became parsed after newInstance. saveFullPost still returns early
		// while getActivity is null.
		if (savepending)
			 if (post.isParsed())
				 saveFullPost(post);			
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	private void attachViews(View v){
		postbody = ((WebView)v.findViewById(R.id.postbodyview));
		postbody.getSettings().setJavaScriptEnabled(false);		
		postbody.setWebViewClient(new WebViewClient(){				
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
			}
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true stops the WebView from loading the URL itself.
				boolean override = true;
				
				// For example, "postimages:3" gives imgindex 3, and ViewImages opens at that index
				// with the post's image string. A tail that is not a number throws
				// NumberFormatException.
				if (url.toLowerCase().startsWith("postimages:")){
					int imgindex = Integer.parseInt(url.substring(url.indexOf(":") + 1));
					Intent viewimages = new Intent(getActivity(), ViewImages.class);
					viewimages.putExtra("images", post.getImagesString());
					viewimages.putExtra("index", imgindex);
					startActivityForResult(viewimages, 1);	
				} else if (url.toLowerCase().contains("emailad")){
					Intent sendmail = new Intent(android.content.Intent.ACTION_SEND);
			        sendmail.putExtra(android.content.Intent.EXTRA_SUBJECT, post.getTitle());
			        sendmail.setType("text/plain");
			        String emailtext = "\n\n" + post.getURLString() + "\n\n" + getString(R.string.emailtrailer);
			        sendmail.putExtra(android.content.Intent.EXTRA_TEXT, emailtext);
			        startActivity(Intent.createChooser(sendmail, getString(R.string.messaging_chooser)));
				} else {
					// The comma-separated recipients become EXTRA_EMAIL, and the subject is taken
					// from the link.
					if (MailTo.isMailTo(url)){
						MailTo mt = MailTo.parse(url);		        
				        String[] addresses = mt.getTo().split(",");
						Intent sendmail = new Intent(android.content.Intent.ACTION_SEND);
						sendmail.setType("text/plain");
						sendmail.putExtra(android.content.Intent.EXTRA_EMAIL, addresses);
						sendmail.putExtra(android.content.Intent.EXTRA_SUBJECT, mt.getSubject());
						sendmail.putExtra(android.content.Intent.EXTRA_TEXT,"\n\nSent using BackPage Cruiser for Android." );
						Intent chooser = Intent.createChooser(sendmail, "Reply By Email"); 
						startActivity(chooser);
					} else {
						override = super.shouldOverrideUrlLoading(view, url);
					}
				}
				return override;
			}
		});
	}
	
	public void reloadData(){
		bindDataToViews(post);
	}
	
	/**
	 * Calling this on an unparsed post starts a new LoadPostTask each time. A parsed result binds
	 * without starting another task, so the task and this method do not loop.
	 */
	private void bindDataToViews(FeedPost post){
		if (post != null){
			if (post.isParsed()){
				postbody.loadDataWithBaseURL(null, post.getDescriptionWithImages(), "text/html", "utf-8", null);
				if (savepending)
					saveFullPost(post);
				
			} else {
				String loadstring = post.getDescriptionText() + "</br><div style=\"background:#38B0DE;\">Loading...</div>";
				postbody.loadDataWithBaseURL(null, loadstring, "text/html", "utf-8", null);
				new LoadPostTask(post).execute();
			}
		}		
	}
	
	private class LoadPostTask extends AsyncTask<Void, Void, Void> {

		FeedPost taskpost;
		
		@Override
		protected void onPreExecute() {
			// Cancelling here, before the background work starts, means no parse runs and
			// onPostExecute is not called. The loading banner stays.
			if ("".equals(taskpost.getURLString())){
				cancel(true);
			}
			super.onPreExecute();
		}

		protected LoadPostTask(FeedPost _post){
			taskpost = _post;
		}


		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
	        // Only a parsed result replaces post. After a failed parse the exception has already
	        // been printed, and the banner stays.
	        if (taskpost.isParsed()){
	        	post = taskpost;
	        	bindDataToViews(post);
	        }
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// parse works on taskpost itself, and onPostExecute then checks isParsed() on that
				// object.
				parsethispost.parse(taskpost);				
				
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				
			} catch (IOException e) {
				e.printStackTrace();
			}			
			return null;
		}		
	}
	
	private void saveFullPost(FeedPost post){
		// Without an activity nothing is sent and savepending stays set, so a later attach or bind
		// tries again.
		if ((getActivity() != null) && post.isParsed()){
			Intent updatepost = new Intent(getActivity(), UpdatePostIntentService.class);
			updatepost.putExtra("post", post);
			getActivity().startService(updatepost);
			savepending = false;
		}		
	}
		
}
