/*
 * Shows a one-at-a-time feed of faces fetched from the server and lets the user swipe past them.
 * onActivityCreated builds the paging list and its adapter, styles the header buttons and starts
 * the first DownloadFaces. That task builds its query from stored preferences, appends the
 * returned "feed" entries to the static faces array and keeps the returned query_id for the next
 * request. Each swipe past the first page drops the head entry and resets the list to page 0, and
 * a new download starts when few entries remain. The static faces, adapter and current_activity
 * fields let the static helpers reach this screen, so they work only after onActivityCreated has
 * run.
 */
package com.dravadex.facefeed;

import Helpers.FeedAPIClient;

import FenriLio.MainAdapter;
import FenriLio.PagingListView;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Facefeed extends Fragment {
	
	/**
	 * Static so updateFaceWithStatus can refresh the list; it is replaced each time
	 * onActivityCreated runs.
	 */
	private static MainAdapter adapter;
	MyApplication app;
	TextView titleBar;
	Button inboxButton;
	public static Button countButton;
	/**
	 * Shared list of face objects; downloads append to it and swipes rebuild it without its first
	 * entry.
	 */
	static	JSONArray faces;
	/**
	 * Kept statically so the alert helper and the download callback can reach a window; null while
	 * detached, which makes both skip their work.
	 */
	static Activity current_activity;
	String queryid;
	Button profileButton;
	/**
	 * Set when a request fails and handed to the adapter after each download so it can show the
	 * failure.
	 */
	Boolean failedLoading;
	Boolean firstLoad;
	int Swipes;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.main, container, false);

		return view;
	}
	
	@Override
	public void onAttach(Activity activity){
	    current_activity = getActivity();

		super.onAttach(activity);
	}
	
	@Override
	public void onDetach(){
	    current_activity = null;
	    super.onDetach();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		

		app = (MyApplication) getActivity().getApplicationContext();

		// init assigns listView, so it must run before the adapter is attached below.
		init();
		
		Swipes = 0;
		failedLoading = false;
		firstLoad = true;
		// An empty query id makes the first request omit the query_id parameter.
		queryid = "";
		
		faces = new JSONArray();
		// adapter
		try {
			// The adapter is built on the same faces array that later downloads and swipes update.
			adapter = new MainAdapter(getActivity(), faces, failedLoading);
		} catch (JSONException e) {
			
		}
		listView.setAdapter(adapter);
		
		
		titleBar = (TextView)getView().findViewById(R.id.title);
		inboxButton = (Button)getView().findViewById(R.id.inbox_button);
		profileButton = (Button)getView().findViewById(R.id.profile_button);
		countButton = (Button)getView().findViewById(R.id.count_button);
		

		// Below API 19 the header margins are set in code instead.
		if (android.os.Build.VERSION.SDK_INT < 19) { //for Android versions less than Kitkat
			adjustButtons();

		}
		
		titleBar.setTypeface(app.boldDIN);
		countButton.setTypeface(app.boldDIN);
		
		inboxButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ScrollViewActivity.viewPager.setCurrentItem(0);
			}
		});
		
		profileButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ScrollViewActivity.viewPager.setCurrentItem(2);
			}
		});
		profileButton.setBackgroundResource(R.drawable.friends_button);

		// The "." argument is ignored by doInBackground.
		new DownloadFaces().execute(".");
		
	}
	
	
    /**
     * Can be called without an instance; it does nothing unless a fragment is attached.
     */
    public static void showProfilePicUpdatedAlert(){		
    	if(current_activity != null){
	        AlertDialog.Builder builder1 = new AlertDialog.Builder(current_activity);
	        builder1.setMessage("Profile Picture updated!");
	        builder1.setCancelable(true);
	        builder1.setPositiveButton("Yes",
	                new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
	                 dialog.cancel();
	            }
	        });
	
	        AlertDialog alert11 = builder1.create();
	        alert11.show();
	    }
	}
    
    void adjustButtons(){
		// 10dp in pixels; at a density of 2.0 this is 20, so the inbox and profile buttons get
		// 20px margins, the count button a 40px top margin and the title 10px.
		final int px = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
		RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(inboxButton.getLayoutParams());
		p.topMargin = px;
		p.leftMargin = px;
		inboxButton.setLayoutParams(p);
		
		RelativeLayout.LayoutParams p4 = new RelativeLayout.LayoutParams(countButton.getLayoutParams());
		p4.topMargin = px*2;
		p4.addRule(RelativeLayout.RIGHT_OF, inboxButton.getId());
		countButton.setLayoutParams(p4);
		

		RelativeLayout.LayoutParams p2 = new RelativeLayout.LayoutParams(profileButton.getLayoutParams());
		p2.topMargin = px;
		p2.rightMargin = px;
		p2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		profileButton.setLayoutParams(p2);
		
		RelativeLayout.LayoutParams p3 = new RelativeLayout.LayoutParams(titleBar.getLayoutParams());
		p3.topMargin = px/2;
		titleBar.setLayoutParams(p3);

    }
    
    
    /**
     * Sets "status" on every entry whose "uid" equals user_id and then redraws. An entry without a
     * "uid" throws JSONException and is skipped, and a null user_id matches nothing.
     */
    public static void updateFaceWithStatus(String user_id, String status){

    	
    	if(faces != null){
            for(int i =0; i<faces.length();i++){
            	
            	try {
					if(faces.getJSONObject(i).getString("uid").equals(user_id)){
						faces.getJSONObject(i).put("status", status);
					}
				} catch (JSONException e) {
				}            	
            }
            
            adapter.updates_faces(faces);
    	}
    	
    	
    }

	
	
	
	private PagingListView listView;
	
	private void init() {
		listView = (PagingListView) getView().findViewById(R.id.main_list);
		listView.setPagingListener(new PagingListView.OnPagingListener() {
			@Override
			public void onScrollStart(int _nowPage) {

			}
			
			@Override
			public void onNextListLoad(int _nowPage) {

			}

			@Override
			public void onScrollFinish(int _nowPage) {

				// A page above 0 means the user swiped past the first face, so that face is
				// dropped and the list scrolls back to the top.
				if(_nowPage > 0){
					faces = RemoveJSONArray(faces, 0);
					adapter.updates_faces(faces);
		            listView.setSelectionAfterHeaderView();
		            listView.setNowPage(0);
		            

		            Swipes +=1;

				}
				

				// Compares against the length after any removal. With 3 faces and _nowPage 1, one
				// is removed, 1 > 2-2 holds, and more faces are fetched; an empty list triggers a
				// fetch for any page of -1 or more.
				if(_nowPage > faces.length()-2){
					new DownloadFaces().execute(".");
				}
				
			}
		});
		
	}
	
    /**
     * Returns a new array holding every entry except the one at pos; if pos is out of range, the
     * result is a full copy. If an element read fails, the stack trace is printed and the entries
     * copied so far are returned.
     */
    public static JSONArray RemoveJSONArray(JSONArray jarray,int pos) {
        JSONArray Njarray=new JSONArray();
        try {
            for(int i=0;i<jarray.length();i++){
                if(i!=pos)
                    Njarray.put(jarray.get(i));
            }
        }catch (Exception e) {
            e.printStackTrace();
        }

        return Njarray;
    }
	

	
	/**
	 * Fetches the next batch of faces off the main thread and merges it into faces on completion.
	 */
	class DownloadFaces extends AsyncTask<String, String, String> {
	    	 
    	@Override
    	protected String doInBackground(String... uri) {
    	      HttpClient httpclient = new DefaultHttpClient();
    	      HttpResponse response;
    	      String responseString = null;
    	      try {
    	    	  
    	        //Build URL
    	        StringBuilder sb = new StringBuilder();
    	        sb.append(FeedAPIClient.facefeedURL + "?gender=");
    	        // Missing preferences are sent as "."; only location_name below is URL-encoded,
    	        // and the other values are appended as stored.
    	        sb.append(app.preferences.getString("gender", "."));
    	        sb.append("&interest=");
    	        sb.append(app.preferences.getString("interest", "."));
    	        sb.append("&token=");
    	        sb.append(app.preferences.getString("token", "."));
    	        sb.append("&type=merge");
    	        
    	       // Sends the id from the previous response so the server can continue the same
    	       // query.
    	       if(!queryid.equals("")){
    	        	sb.append("&query_id=");
    	        	sb.append(queryid);
    	       }
    	       
    	       // Location is added only when a latitude other than the "." default has been
    	       // stored.
    	       if(!app.preferences.getString("latitude", ".").equals(".")){
    	        	sb.append("&lat=");
    	        	sb.append(app.preferences.getString("latitude", "."));
    	        	sb.append("&lon=");
    	        	sb.append(app.preferences.getString("longitude", "."));
    	        	sb.append("&location_name=");
    	        	sb.append(Uri.encode(app.preferences.getString("location_name", ".")));
    	       }
    	        
    	        HttpPost request= new HttpPost(sb.toString());
    	        // the full URL carries the session token, so only the endpoint is logged
    	        Log.i("facefeed", FeedAPIClient.facefeedURL);
    	        response = httpclient.execute(request);

	
    	        StatusLine statusLine = response.getStatusLine();
    	        // Any status other than 200 closes the body and throws, landing in the IOException
    	        // handler, so the result stays null and failedLoading is set.
    	        if(statusLine.getStatusCode() == HttpStatus.SC_OK){
    	          ByteArrayOutputStream out = new ByteArrayOutputStream();
    	          response.getEntity().writeTo(out);
    	          out.close();
    	          responseString = out.toString();
    	        } else{
    	            //Closes the connection.
    	          response.getEntity().getContent().close();
    	          throw new IOException(statusLine.getReasonPhrase());
    	        }
    	      } catch (ClientProtocolException e) {
    	    	  failedLoading = true;

    	      } catch (IOException e) {
    	    	  failedLoading = true;

    	      }
    	      return responseString;
    	}
    	 
    	@Override
        protected void onPostExecute(final String result) {
    	      super.onPostExecute(result);
	      	// If the fragment was detached meanwhile, the result is dropped.
	      	if(current_activity != null)
		      	current_activity.runOnUiThread(new Runnable() {
	                @Override
	                public void run() {
	              	    
	                    if (result != null){
	                    	
	                    	//one object
	                    	 JSONObject mainObject;
								try {
									mainObject = new JSONObject(result);

			                    	
			                    	 // Entries are appended rather than replacing faces, so
			                    	 // batches pile up behind the current face. A missing "feed"
			                    	 // or "query_id" throws, and the earlier query id is kept.
			                    	 for(int i=0; i<mainObject.getJSONArray("feed").length();i++){
			                    	 	
			                    	 		faces.put(mainObject.getJSONArray("feed").getJSONObject(i));
			                    	 
			                    	 }
		                    	
			                    	 	queryid = mainObject.getString("query_id");
			                    	 
								} catch (JSONException e) {
									e.printStackTrace();
								}
	                    }
	                    
						// Runs even when result is null, so the adapter learns about a failed
						// load.
						adapter.failed_loading = failedLoading;
						adapter.updates_faces(faces);

	                }
	            });
    	}
	}
}
