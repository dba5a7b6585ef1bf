/*
 * Shows a JSONArray of inbox entries as a list of full-screen rows, each with a message's picture,
 * sender and body, time, score or location, and reply and follow buttons, plus one extra row at
 * the end that uses the no-messages layout. getView reads each entry's fields from its nested
 * "message" object and its top-level "status". The click handlers read the same shared array by
 * position when they fire, so update_messages swaps the array and then notifies the list.
 * Following goes through a confirm dialog that sets the entry's flag locally and posts to the
 * follow endpoint in a FriendRequest task, which clears the flag and refreshes the list when the
 * request fails. UnFriendRequest posts a conversation id to the remove-friend endpoint in the same
 * way.
 */
package FenriLio;

import Helpers.FeedAPIClient;

import Model.ImageLoader;
import Model.TimeHelper;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dravadex.facefeed.ComposeActivity;
import com.dravadex.facefeed.MyApplication;
import com.dravadex.facefeed.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The adapter always reports one row more than the array holds, and getView uses that last
 * position for the no-messages layout, so every row index except the last maps straight to an
 * array index.
 */
@SuppressLint("NewApi")
public class InboxAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    public Context current_context;
    public ImageLoader imageLoader;
    /**
     * Screen-sized layout params worked out once in the constructor and shared by every row's
     * picture and dimmer view.
     */
    private RelativeLayout.LayoutParams llp;
    /**
     * Read by position in getView and in every click handler, so an entry's index must stay the
     * same while its row is on screen.
     */
    private JSONArray messages;
    MyApplication app;

    public InboxAdapter(Context context, JSONArray messages) {
        this.messages = messages;
        inflater = LayoutInflater.from(context);
        // The default display's width and height set the row size; the height is adjusted by SDK
        // level and device brand below.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // Below SDK 19 the status bar height is taken off and 1 is added, so on a 1920-pixel
        // display with a 75-pixel status bar the rows are 1846 pixels high.
        if (Build.VERSION.SDK_INT < 19)
            llp = new RelativeLayout.LayoutParams(display.getWidth(), display.getHeight() - SizeUtil.getStatusBarHeight(context) + 1);
        else if (Build.BRAND.equals("htc")) {
            // On SDK 19 and later, a Build.BRAND of "htc" gets the display height plus 1, and any
            // other brand gets the height plus 145.
            llp = new RelativeLayout.LayoutParams(display.getWidth(), display.getHeight() + 1);
        } else
            llp = new RelativeLayout.LayoutParams(display.getWidth(), display.getHeight() + 145);

        imageLoader = new ImageLoader(context);
        current_context = context;
        app = (MyApplication) context.getApplicationContext();

    }


    /**
     * Replaces the array reference rather than merging into it, and notifyDataSetChanged makes the
     * list call getCount and getView again, so positions refer to the new array from then on.
     */
    public void update_messages(JSONArray new_messages) {
        messages = new_messages;
        notifyDataSetChanged();

    }


    /**
     * Inflates a new row on each call and does not reuse convertView; the ViewHolder gathers the
     * row's children so the click listeners below can reach them.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View v;

        // Only the extra row from getCount reaches this branch, for example position 3 with three
        // messages, or position 0 with an empty array.
        if (position == messages.length()) {
            v = inflater.inflate(R.layout.inbox_no_messages, null);
            View red_bg = v.findViewById(R.id.dimmer);
            red_bg.setLayoutParams(llp);

            TextView loading_text = (TextView) v.findViewById(R.id.loading_text);
            loading_text.setTypeface(app.boldDIN);

        } else {
            // Message row: the picture and dimmer take the shared screen size, and the buttons and
            // labels are placed by margins measured from the display height.
            v = inflater.inflate(R.layout.message, null);
            ImageView imageView = (ImageView) v.findViewById(R.id.item_paging_list_image);
            imageView.setLayoutParams(llp);
            final ViewHolder holder = new ViewHolder();
            holder.imageView = imageView;
            final TextView timestamp = (TextView) v.findViewById(R.id.timestamp);
            final TextView scoreText = (TextView) v.findViewById(R.id.score);
            final Button replyB = (Button) v.findViewById(R.id.reply_button);
            final Button friendB = (Button) v.findViewById(R.id.friend_button);
            TextView message = (TextView) v.findViewById(R.id.message_text);
            holder.messageText = message;
            v.setTag(holder);
            Resources r = current_context.getResources();
            // COMPLEX_UNIT_DIP multiplies by the display density and the cast truncates, so at
            // density 3 the 10 dp here becomes 30 pixels.
            final int px3 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 65, r.getDisplayMetrics());
            final int px4 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, r.getDisplayMetrics());
            int px5 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 35, r.getDisplayMetrics());
            int px;
            int px2;
            // On "htc" devices the bottom offset becomes negative, which moves the score and time
            // labels down instead of up.
            if (Build.BRAND.equals("htc")) {
                px5 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -15, r.getDisplayMetrics());
            }
            // From SDK 19 on, the status bar height is taken off both offsets, which makes the top
            // margins below larger by that amount.
            if (Build.VERSION.SDK_INT < 19) {
                px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 145, r.getDisplayMetrics());
                px2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 55, r.getDisplayMetrics());
            } else {
                px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 145, r.getDisplayMetrics()) - SizeUtil.getStatusBarHeight(current_context);
                px2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 55, r.getDisplayMetrics()) - SizeUtil.getStatusBarHeight(current_context);

            }

            WindowManager wm = (WindowManager) current_context.getSystemService(Context.WINDOW_SERVICE);

            Display display = wm.getDefaultDisplay();
            RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(replyB.getLayoutParams());
            // The reply button sits px above the bottom of the display: with a 1920-pixel display,
            // density 3 and SDK below 19, px is 435 and the top margin is 1485.
            p.topMargin = display.getHeight() - px;
            p.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            replyB.setLayoutParams(p);

            RelativeLayout.LayoutParams p8 = new RelativeLayout.LayoutParams(friendB.getLayoutParams());
            // The friend button sits two px4 steps lower than the reply button and is shifted
            // right by px.
            p8.topMargin = display.getHeight() - px + px4 * 2;
            p8.leftMargin = px;
            p8.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);

            RelativeLayout.LayoutParams p3 = new RelativeLayout.LayoutParams(scoreText.getLayoutParams());
            // Score and time share one top margin: below SDK 19 it is the display height minus
            // px2, and otherwise the height minus px4 plus px5.
            if (Build.VERSION.SDK_INT < 19)
                p3.topMargin = display.getHeight() - px2;
            else
                p3.topMargin = display.getHeight() - px4 + px5;
            // The score is pinned to the left edge and the time to the right edge, each inset by
            // px4.
            p3.leftMargin = px4;
            p3.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
            scoreText.setLayoutParams(p3);

            RelativeLayout.LayoutParams p4 = new RelativeLayout.LayoutParams(timestamp.getLayoutParams());
            if (Build.VERSION.SDK_INT < 19)
                p4.topMargin = display.getHeight() - px2;
            else
                p4.topMargin = display.getHeight() - px4 + px5;
            p4.rightMargin = px4;
            p4.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            timestamp.setLayoutParams(p4);

            holder.score = scoreText;

            holder.replyButton = replyB;

            holder.friendButton = friendB;

            holder.timestamp = timestamp;
            // The dimmer overlay takes the same screen size as the picture so it covers it
            // completely.
            View dim = v.findViewById(R.id.dimmer);
            dim.setLayoutParams(llp);


            try {
                // The image key is the message's "subject", added to the pictures' base address. Any
                // missing JSON field throws, and the rest of this block is skipped, leaving the
                // row partly filled.
                String imageurl = FeedAPIClient.picturesURL + messages.getJSONObject(position).getJSONObject("message").getString("subject");
                imageLoader.DisplayImage(imageurl, holder.imageView);

                // preload the next message's image
                if (position + 1 < (messages.length())) {
                    // The next entry's picture is loaded into a hidden ImageView that is never
                    // added to the row; the last entry skips this because it has no next one.
                    imageurl = FeedAPIClient.picturesURL + messages.getJSONObject(position + 1).getJSONObject("message").getString("subject");
                    ImageView iView = new ImageView(current_context);
                    iView.setVisibility(View.GONE);
                    imageLoader.DisplayImage(imageurl, iView);
                }

                // The row text is "displayname: body", and the click handler below compares
                // against this same format to tell which text is showing.
                String name = messages.getJSONObject(position).getJSONObject("message").getString("displayname");
                String body = messages.getJSONObject(position).getJSONObject("message").getString("body");
                StringBuilder sb = new StringBuilder();
                sb.append(name);
                sb.append(": ");
                sb.append(body);
                holder.messageText.setText(sb.toString());
                // created_at is read as a long and turned into words by TimeHelper.
                long timestampLong = messages.getJSONObject(position).getJSONObject("message").getLong("created_at");
                holder.timestamp.setText(TimeHelper.timestampToWordsExact(timestampLong));

                String score = messages.getJSONObject(position).getJSONObject("message").getString("score");
                sb = new StringBuilder();
                sb.append("score: ");
                sb.append(score);
                holder.score.setText(sb.toString());

                // When sender_location is present, its text replaces the score line set just
                // above; when it is missing, getString throws and the score text stays.
                String location = messages.getJSONObject(position).getJSONObject("message").getString("sender_location");
                if (location != null) {
                    holder.score.setText(location);
                }

            } catch (JSONException e1) {

            }


            holder.timestamp.setTypeface(app.regularDIN);
            holder.score.setTypeface(app.regularDIN);
            holder.messageText.setTypeface(app.regularDIN);


            // Tapping the text switches between the message and a summary of the conversation, but
            // not while the entry's status is "sending" or "sent".
            holder.messageText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    String status = "";
                    try {
                        // status lives on the outer entry, not inside "message"; when it is
                        // missing, status stays an empty string and the toggle is allowed.
                        status = messages.getJSONObject(position).getString("status");
                    } catch (JSONException e) {
                    }

                    // Fields that fail to read stay as empty strings, so a partly filled message
                    // still builds both texts without throwing.
                    if (!status.equals("sending") && !status.equals("sent")) {
                        String name = "";
                        String body = "";
                        String last_message = "";
                        String message_count = "";
                        try {
                            name = messages.getJSONObject(position).getJSONObject("message").getString("displayname");
                            body = messages.getJSONObject(position).getJSONObject("message").getString("body");
                            last_message = messages.getJSONObject(position).getJSONObject("message").getString("last_message");
                            message_count = messages.getJSONObject(position).getJSONObject("message").getString("message_count");
                        } catch (JSONException e) {

                        }
                        StringBuilder message = new StringBuilder();
                        message.append(name);
                        message.append(": ");
                        message.append(body);

                        StringBuilder lastmessage = new StringBuilder();
                        lastmessage.append("Message ");
                        lastmessage.append(message_count);
                        lastmessage.append(".\nYou last said: ");
                        lastmessage.append(last_message);

                        // A message_count of exactly "1" replaces the summary with "First
                        // message!"; any other value, including an empty one, gives "Message
                        // N.\nYou last said: ...".
                        if (message_count.equals("1")) {
                            lastmessage = new StringBuilder();
                            lastmessage.append("First message!");
                        }

                        // toggle between the message and the last-said summary
                        if (holder.messageText.getText().equals(message.toString()))
                            holder.messageText.setText(lastmessage.toString());
                        else
                            holder.messageText.setText(message.toString());
                    }
                }
            });

            try {
                // When following is false the button shows the add drawable, and when it is true
                // the button is hidden; if the field is missing, the button keeps its layout
                // default.
                Boolean follow = messages.getJSONObject(position).getJSONObject("message").getBoolean("following");
                if (follow == false)
                    holder.friendButton.setBackgroundResource(R.drawable.friend_add);
                else
                    holder.friendButton.setVisibility(View.GONE);

            } catch (JSONException e2) {

            }


            holder.friendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {

                        // following is read again when the tap happens, so it reflects any change
                        // made since the row was drawn; if it is true, the dialog message stays
                        // empty.
                        Boolean follow = messages.getJSONObject(position).getJSONObject("message").getBoolean("following");

                        String friend_ask_message = "";
                        if (follow == false)
                            friend_ask_message = "Follow?";


                        AlertDialog.Builder builder1 = new AlertDialog.Builder(current_context);
                        builder1.setMessage(friend_ask_message);
                        builder1.setCancelable(true);
                        builder1.setPositiveButton("Yes",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // The button switches to the follow drawable at once,
                                        // before the server has answered.
                                        holder.friendButton.setBackgroundResource(R.drawable.follow);
                                        try {
                                            // The follow request is sent with the sender id, and
                                            // the flag is set locally at once, and set back if the
                                            // request fails, under "following", the key this
                                            // adapter reads.
                                            new FriendRequest(messages.getJSONObject(position).getJSONObject("message")).execute(messages.getJSONObject(position).getJSONObject("message").getString("sender_id"));
                                            // The flag is set on the UI thread right after the
                                            // task starts; onPostExecute also runs on the UI
                                            // thread after this handler returns, so a failed
                                            // request's reset always comes after this put.
                                            messages.getJSONObject(position).getJSONObject("message").put("following", true);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        dialog.cancel();
                                    }
                                });

                        builder1.setNegativeButton("No",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });

                        AlertDialog alert11 = builder1.create();

                        alert11.show();


                    } catch (JSONException e) {

                    }

                }
            });


            holder.replyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // The reply screen gets the whole nested "message" object as a JSON
                        // string, under the "message" extra with "compose_type" set to "reply".
                        Intent composeView = new Intent(current_context, ComposeActivity.class);
                        composeView.putExtra("compose_type", "reply");
                        composeView.putExtra("message", messages.getJSONObject(position).getJSONObject("message").toString());
                        current_context.startActivity(composeView);
                    } catch (JSONException e) {

                    }
                }
            });

            try {

                // A "sending" or "sent" status replaces the row text with the status in capitals,
                // for example "SENDING" at size 70, and hides both buttons.
                String status = messages.getJSONObject(position).getString("status");
                if (status.equals("sending") || status.equals("sent")) {
                    holder.messageText.setText(status.toUpperCase());
                    Typeface boldDin = Typeface.createFromAsset(current_context.getAssets(), "fonts/ff_din_condensed_bold.ttf");

                    holder.messageText.setTypeface(boldDin);
                    holder.messageText.setTextSize(70);
                    holder.replyButton.setVisibility(View.GONE);
                    holder.friendButton.setVisibility(View.GONE);

                }

            } catch (JSONException e) {
                // A missing status puts back the regular font, size 30 text and a visible reply
                // button; the friend button keeps whatever the following check above gave it.
                e.printStackTrace();
                holder.messageText.setTypeface(app.regularDIN);
                holder.messageText.setTextSize(30);
                holder.replyButton.setVisibility(View.VISIBLE);
            }


        }


        return v;
    }

    /**
     * Builds a new array holding every element except the one at pos, so removing pos 1 from [a,
     * b, c] gives [a, c]; a pos outside the array copies everything, and an error stops the copy
     * and returns what was copied so far.
     */
    public static JSONArray RemoveJSONArray(JSONArray jarray, int pos) {
        JSONArray Njarray = new JSONArray();
        try {
            for (int i = 0; i < jarray.length(); i++) {
                if (i != pos)
                    Njarray.put(jarray.get(i));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Njarray;
    }

    @Override
    public int getCount() {
        int i;
        // An empty array still gives one row, the no-messages row, and three messages give four
        // rows.
        if (messages.length() == 0)
            i = 1;
        else
            i = messages.length() + 1;
        return i;
    }

    @Override
    public JSONObject getItem(int position) {
        JSONObject j;
        try {
            // The extra last position has no entry, so getJSONObject throws and an empty
            // JSONObject is returned in its place.
            j = messages.getJSONObject(position);
        } catch (JSONException e) {
            j = new JSONObject();
        }
        return j;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    /**
     * Holds the row's child views so each listener created in getView can change them after the
     * row is built.
     */
    private static class ViewHolder {
        private ImageView imageView;
        private TextView messageText;
        private TextView timestamp;
        private TextView score;
        private Button replyButton;
        private Button friendButton;


    }

    /**
     * Posts the token and a conversation id to the remove-friend endpoint and returns the response
     * body, or null when the call fails.
     */
    class UnFriendRequest extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... conversation_id) {

            String CONVERSATION_ID = "";
            if (conversation_id != null) {
                // Only the last of the given arguments is kept, and none leaves the id empty.
                for (String message : conversation_id)
                    CONVERSATION_ID = message;
            }

            HttpClient httpclient = new DefaultHttpClient();
            HttpResponse response;
            String responseString = null;
            try {
                HttpPost httppost = new HttpPost(FeedAPIClient.removefriendURL);

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                // The session token comes from the application's preferences, with "." sent when
                // none is stored.
                nameValuePairs.add(new BasicNameValuePair("token", app.preferences.getString("token", ".")));
                nameValuePairs.add(new BasicNameValuePair("conversation_id", CONVERSATION_ID));


                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                response = httpclient.execute(httppost);
                StatusLine statusLine = response.getStatusLine();
                // Only status 200 reads the body into a string; any other status closes the
                // content stream and throws, and the catch blocks below turn that into a null
                // result.
                if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    response.getEntity().writeTo(out);
                    out.close();
                    responseString = out.toString();
                } else {
                    //Closes the connection.
                    response.getEntity().getContent().close();
                    throw new IOException(statusLine.getReasonPhrase());
                }
            } catch (ClientProtocolException e) {

            } catch (IOException e) {
            }

            // The result is the raw response text and is not parsed, so any 200 reply counts as
            // success.
            return responseString;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

        }
    }

    /**
     * Follows a user by posting the token and a user id, and keeps the entry it changed so it can
     * clear that entry's flag when the request fails.
     */
    class FriendRequest extends AsyncTask<String, String, String> {
        /**
         * The same JSONObject the array holds, so writing to it changes what getView reads on the
         * next redraw.
         */
        private final JSONObject entry;

        FriendRequest(JSONObject entry) {
            this.entry = entry;
        }

        @Override
        protected String doInBackground(String... conversation_id) {

            String CONVERSATION_ID = "";
            // Called with the sender_id, which is posted under user_id.
            if (conversation_id != null) {
                for (String message : conversation_id)
                    CONVERSATION_ID = message;
            }

            HttpClient httpclient = new DefaultHttpClient();
            HttpResponse response;
            String responseString = null;
            try {
                HttpPost httppost = new HttpPost(FeedAPIClient.followURL);

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                nameValuePairs.add(new BasicNameValuePair("token", app.preferences.getString("token", ".")));
                // The single argument is sent as user_id to the follow endpoint.
                nameValuePairs.add(new BasicNameValuePair("user_id", CONVERSATION_ID));


                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                response = httpclient.execute(httppost);
                StatusLine statusLine = response.getStatusLine();
                if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    response.getEntity().writeTo(out);
                    out.close();
                    responseString = out.toString();
                } else {
                    //Closes the connection.
                    response.getEntity().getContent().close();
                    throw new IOException(statusLine.getReasonPhrase());
                }
            } catch (ClientProtocolException e) {

            } catch (IOException e) {
            }

            // null here means a network error or a status other than 200, and onPostExecute treats
            // it as a failure.
            return responseString;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // A failed request takes the follow back.
            if (result == null) {
                try {
                    entry.put("following", false);
                } catch (JSONException e) {
                }
                // The redraw inflates the rows again, so a reset entry shows the add button again
                // and a successful follow keeps it hidden.
                notifyDataSetChanged();
            }
        }
    }
}
