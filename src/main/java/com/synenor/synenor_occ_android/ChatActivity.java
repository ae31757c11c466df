/*
 * Shows one live chat between the signed-in operator and a visitor, and lets the operator send
 * messages, hold, ring, end, email or forward it. Each server call is an inner AsyncTask that
 * builds a GET URL from the session _id and _sid in shared preferences, reads the whole reply as
 * text on a worker thread, and hands it to a parse step on the UI thread. The shared fields
 * requestId and visitorId decide which chat or visitor every URL names; requestId "0" means invite
 * mode, where messages go to the visitor until a matching chat request is adopted. Local
 * "gcmUpdateActivityChat" broadcasts, received only between onResume and onPause, reload messages,
 * end the chat or adopt a request, and adopting a request starts a 5-second message poll. The
 * header panels are tracked by boolean flags, and each click handler closes the other open panels
 * before toggling its own.
 */
package com.synenor.synenor_occ_android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ChatActivity extends AppCompatActivity {
    /**
     * Visitor details, filled in by getVisitor.onPostExecute for each key the reply carries; city
     * and country are first seeded from the launching intent and feed geoLocationClick, and email
     * feeds odChatEmail.
     */
    public String department = null;
    public String language = null;
    public String city = null;
    public String state = null;
    public String name = null;
    public String email = null;
    public String country = null;
    public String pagelanding = null;
    public String page = null;
    public String browser = null;

    RelativeLayout visitorMenuLayout;
    RelativeLayout chatMenuLayout;
    RelativeLayout forwardLayout ;
    ListView operatorListView;

    SharedPreferences sharedpreferences;
    Utility utility;
    knowledgebase Knowledgebase;

    /**
     * "0" means no chat exists yet (invite mode); onCreate replaces both ids with the intent
     * extras.
     */
    String requestId = "0";
    String visitorId = "0";
    /**
     * Set in onCreate when the chat id is "0"; the next message sent then goes out as
     * action=invite and clears it.
     */
    boolean doInvite = false;
    /**
     * Each of these panel flags is true while its panel is shown; handlers flip the flag and pass
     * the new value to toggleViewVisibility.
     */
    boolean visitorHeadelList = false;
    boolean chatHeadelList = false;
    boolean headerListViewState = false;
    /**
     * Flipped by odChatHold, which sends status "1" when the chat becomes held and "0" when it is
     * released.
     */
    boolean chatOnHold = false;
    /**
     * The signed-in operator's own id, read in parseOperators so that this operator is left out of
     * the forward list.
     */
    String operatorId = "";
    boolean forwardList = false;
    /**
     * Holds whichever adapter was built last, for messages or for operators; the list views read
     * their adapters back from themselves.
     */
    ArrayAdapter ada;
    List<chat> chats;
    ListView mListView;
    String type ;
    /**
     * Kept between operator refreshes so parseOperators can compare the new reply with the rows
     * already shown.
     */
    public ArrayList<operator> operators;

    /**
     * Wraps a push payload in a local broadcast that mMessageReceiver handles while this activity
     * is resumed; being static, it can be called without an instance of the activity.
     */
    static void gcmUpdateActivity(Context context,String type,String msg,String id,String name){
        Intent intent = new Intent("gcmUpdateActivityChat");
        intent.putExtra("type", type);
        intent.putExtra("message", msg);
        intent.putExtra("id", id);
        intent.putExtra("name", name);

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Intent intent = getIntent();

        requestId = intent.getStringExtra(getString(R.string.chatIdString));
        // The preferences must be loaded before Utility is built and before any task reads _id and
        // _sid from them.
        sharedpreferences = getSharedPreferences("OCCPREFERENCES", MODE_PRIVATE);
        visitorId = intent.getStringExtra(getString(R.string.chatIdVisitorString));
        city = intent.getStringExtra(getString(R.string.chatCityString));
        country = intent.getStringExtra(getString(R.string.chatCountryString));
        type = intent.getStringExtra(getString(R.string.chatTypeString));
        utility = new Utility(this,sharedpreferences);
        // The layout is set before any findViewById below and before the knowledgebase helper is
        // created with this activity.
        setContentView(R.layout.activity_chat);
        try {
            Knowledgebase = new knowledgebase(ChatActivity.this,sharedpreferences);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A chat opened from an incoming request is accepted on the server with action=accept;
        // execute() queues the task on the default AsyncTask executor, in call order with the
        // lookups below.
        if(type.equals("request")){

            new acceptRequest().execute();

        }

        // In invite mode the visitor is looked up by visitorId (info_visitor_json); otherwise the
        // chat is looked up by requestId (info_request_json).
        if(requestId.equals("0")){
            doInvite = true;
            new getVisitor(this,sharedpreferences,false).execute();

        }else{
            new getVisitor(this,sharedpreferences,true).execute();
        }

        visitorMenuLayout = (RelativeLayout) findViewById(R.id.chatVisitorHeaderButtons);
        chatMenuLayout = (RelativeLayout) findViewById(R.id.chatHeaderButtons);
        forwardLayout =(RelativeLayout) findViewById(R.id.forwardListBox);

        ImageButton RightImageButton = (ImageButton) findViewById(R.id.headerRightButtonImage);
        RightImageButton.setOnClickListener(visitorMenu);
        // In invite mode the visitor-menu button stays hidden until getVisitor confirms that an
        // incoming request came from this visitor.
        if(doInvite){
            RightImageButton.setVisibility(View.INVISIBLE);
            RightImageButton.setClickable(false);
            findViewById(R.id.headerRightButtonLabel).setVisibility(View.INVISIBLE);
        }
        findViewById(R.id.headerLeftButtonImage).setOnClickListener(statusChange);
        findViewById(R.id.headerLeftButton).setOnClickListener(statusChange);
        TextView view = (TextView) findViewById(R.id.chat_message);
        ((TextView)findViewById(R.id.chat_message)).setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Send the message on the "enter" key
                if (keyCode == KeyEvent.KEYCODE_ENTER ) {
                    sendMessage(null);
                }
                return false;
            }
        });

        // First load of the message list; later loads come from broadcasts, from sending and from
        // the poll.
        new getChats().execute();

    }

    /**
     * Closes any open visitor, chat or forward panel, then slides the header list in or out and
     * copies the new state into the header view's field.
     */
    private View.OnClickListener statusChange = new View.OnClickListener() {

        public void onClick(View v) {

            utility.hideKeyboard();
            if(visitorHeadelList){
                visitorHeadelList = !visitorHeadelList ;
                utility.toggleViewVisibility(visitorHeadelList,visitorMenuLayout,0,true);
            }
            if(chatHeadelList){
                chatHeadelList = !chatHeadelList ;
                utility.toggleViewVisibility(chatHeadelList,chatMenuLayout,0,true);
            }
            if(forwardList){
                forwardList = !forwardList ;
                utility.toggleViewVisibility(forwardList,forwardLayout,0,true);
            }

            // The animation receives the state before the flip; the flag is inverted afterwards so
            // it records what is now shown.
            utility.toggleListAnmiation(headerListViewState,true);
            headerListViewState = headerListViewState?false:true;
            ((header) findViewById(R.id.header)).headerListViewState = headerListViewState;

        }
    };

    /**
     * Despite its name, this handler toggles the chat-actions panel (chatMenuLayout) after closing
     * the visitor panel, the header list and the forward list.
     */
    private View.OnClickListener visitorMenu = new View.OnClickListener() {

        public void onClick(View v) {
            utility.hideKeyboard();
            if(visitorHeadelList){
                visitorHeadelList = !visitorHeadelList ;
                utility.toggleViewVisibility(visitorHeadelList,visitorMenuLayout,0,true);
            }
            if(headerListViewState){
                utility.toggleListAnmiation(headerListViewState,true);
                headerListViewState = !headerListViewState;
                if(findViewById(R.id.header)!=null) ((header) findViewById(R.id.header)).headerListViewState = headerListViewState;
            }
            if(forwardList){
                forwardList = !forwardList ;
                utility.toggleViewVisibility(forwardList,forwardLayout,0,true);
            }
            // The panel being toggled gets -1, while panels closed as a side effect are passed 0.
            chatHeadelList = !chatHeadelList?true:false ;
            utility.toggleViewVisibility(chatHeadelList,chatMenuLayout,-1,true);
        }
    };

    /**
     * Restores header data, refreshes counts and operators, and starts listening for push updates.
     * Polling restarts only once mHandler exists, which happens after a chat_request broadcast has
     * been adopted; run() fetches messages at once and then reschedules itself.
     */
    @Override
    protected void onResume() {
        super.onResume();
        utility.restoreViewData(sharedpreferences,this);
        utility.setQtyLabels(this,sharedpreferences);
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("gcmUpdateActivityChat"));
        new getOperators().execute();
        if (utility.isOffline()) {
            Toast.makeText(utility.context.getApplicationContext(), utility.context.getString(R.string.offline_error), Toast.LENGTH_LONG).show();
        }
        OccApplication.activityResumed();
        new getListData(this,sharedpreferences).execute();
        if (mHandler != null)
            mStatusChecker.run();
    }
    @Override
    protected void onPause() {
        super.onPause();
        // The receiver is unregistered to match the registration in onResume, and pending poll
        // callbacks are removed; a fetch already started still completes.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        OccApplication.activityPaused();
        if (mHandler != null)
            mHandler.removeCallbacks(mStatusChecker);
    }
    @Override
    protected void onStop() {
        super.onStop();
        utility.delayInacitve();
    }
    protected void onDestroy() {
        utility.doDeytroy();
        super.onDestroy();

    }

    /**
     * Every broadcast first refreshes the list data, then is dispatched by type and id. Example:
     * inviting visitor "42", a chat_request with id "77" sets requestId to "77", creates the poll
     * handler, starts polling and looks up request 77 with checkVisitor set; a different
     * id_visitor resets requestId to "0".
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            new getListData(utility.context, sharedpreferences).execute();
            String type = intent.getStringExtra("type");
            String id = intent.getStringExtra("id");
            // New messages or an end event only count when the id is this chat's; any other push
            // goes to the generic notification handler.
            if(type.equals("chat_new_message")&& id.equals(requestId)){
                new getChats().execute();
            }else if(type.equals("chat_ended")&& id.equals(requestId)){
                chatEnd();
                Toast.makeText(utility.context, intent.getStringExtra("message"), Toast.LENGTH_LONG).show();
            }else if(type.equals("chat_request")&& requestId.equals("0")) {
                requestId = id;
                // Creating the handler here is also what lets onResume restart polling after a
                // pause.
                mHandler = new Handler();
                mStatusChecker.run();
                new getVisitor(utility.context, sharedpreferences,true, intent.getStringExtra("message")).execute();

            }else {
                utility.NotificationBroadcastReciver(id,type,intent.getStringExtra("name"),intent.getStringExtra("message"));
            }
        }
    };

    /**
     * Toggles the visitor panel after closing the chat panel, the header list and the forward
     * list.
     */
    public void doVisitorActivity(View view){
        utility.hideKeyboard();
        if(chatHeadelList){
            chatHeadelList = !chatHeadelList ;
            utility.toggleViewVisibility(chatHeadelList,chatMenuLayout,0,true);
        }
        if(headerListViewState){
            utility.toggleListAnmiation(headerListViewState,true);
            headerListViewState = !headerListViewState;
            if(findViewById(R.id.header)!=null) ((header) findViewById(R.id.header)).headerListViewState = headerListViewState;
        }
        if(forwardList){
            forwardList = !forwardList ;
            utility.toggleViewVisibility(forwardList,forwardLayout,0,true);
        }
        visitorHeadelList = !visitorHeadelList?true:false ;
        utility.toggleViewVisibility(visitorHeadelList,visitorMenuLayout,-1,true);
    }
    /**
     * Closes the visitor panel by flipping its flag, then opens VisitorActivity for this visitor
     * with the visitorIdOnly extra set to true.
     */
    public void goToVisitorActivity(View view){
        visitorHeadelList = !visitorHeadelList;
        utility.toggleViewVisibility(visitorHeadelList,visitorMenuLayout,-1,true);
        Intent intent = new Intent(this, VisitorActivity.class );
        intent.putExtra(getString(R.string.visitorIdString), visitorId);
        intent.putExtra(getString(R.string.visitorIdOnly), true);
        startActivity(intent);
    }
    /**
     * Builds a maps search from "city,+country"; only null is checked, so empty strings still open
     * a map.
     */
    public void geoLocationClick(View view){
        if(city != null && country != null) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com/maps/place/" + city + ",+" + country));
            startActivity(browserIntent);
        } else {
            Toast.makeText(this, "No geo-location data", Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Closes the visitor panel and opens the chats list activity.
     */
    public void doChatsActivity(View view){
        visitorHeadelList = !visitorHeadelList;
        utility.toggleViewVisibility(visitorHeadelList,visitorMenuLayout,-1,true);
        Intent intent = new Intent(this, ChatsActivity.class );
        startActivity(intent);
    }

    /**
     * With a null email nothing happens; an empty one shows a toast; otherwise a transcript is
     * requested and the chat panel closes.
     */
    public void odChatEmail(View view){
        if(email != null) {
            if (!email.equals("")) {

                new chatActions(this, sharedpreferences, "transcript_email", requestId, email).execute();
                chatHeadelList = !chatHeadelList;
                utility.toggleViewVisibility(chatHeadelList, chatMenuLayout, 0, true);
            } else {
                Toast.makeText(this, "Visitor didn't give his email", Toast.LENGTH_SHORT).show();
            }
        }
    }
    /**
     * The flag is flipped first, so the status sent matches the new state: a running chat sends
     * "1" and its button then reads "Activate chat".
     */
    public void odChatHold(View view){
        chatOnHold = !chatOnHold;
        String status="0";
        if(chatOnHold) {
            status = "1";
            ((Button) findViewById(R.id.chatHoldHeaderButton)).setText("Activate chat");
        }
        else ((Button) findViewById(R.id.chatHoldHeaderButton)).setText("Hold chat");
        new chatActions(this,sharedpreferences,"hold",requestId,status).execute();
        chatHeadelList = !chatHeadelList ;
        utility.toggleViewVisibility(chatHeadelList,chatMenuLayout,0,true);
    }
    /**
     * Passing the negated flag before flipping it has the same effect as the flip-then-toggle
     * order used by the other handlers.
     */
    public void odChatRing(View view){
        new chatActions(this,sharedpreferences,"ring_visitor",requestId,"").execute();
        utility.toggleViewVisibility(!chatHeadelList,chatMenuLayout,0,true);
        chatHeadelList = !chatHeadelList ;
    }
    /**
     * Sends action stop and locks the screen at once, without waiting for the server's reply.
     */
    public void odChatEnd(View view){
        new chatActions(this,sharedpreferences,"stop",requestId,"").execute();
        chatHeadelList = !chatHeadelList ;
        utility.toggleViewVisibility(chatHeadelList,chatMenuLayout, 0, true);
        chatEnd();
    }

    /**
     * Hides every live-chat action, shows only the close button and removes the input box; used
     * after a local end and after a chat_ended push.
     */
    private void chatEnd(){
        Button button = (Button) findViewById(R.id.chatHoldHeaderButton);
        button.setClickable(false);
        button.setVisibility(View.INVISIBLE);

        button = (Button) findViewById(R.id.chatForwardHeaderButton);
        button.setClickable(false);
        button.setVisibility(View.INVISIBLE);

        button = (Button) findViewById(R.id.chatRingHeaderButton);
        button.setClickable(false);
        button.setVisibility(View.INVISIBLE);

        button = (Button) findViewById(R.id.chatKnowledgebaseHeaderButton);
        button.setClickable(false);
        button.setVisibility(View.INVISIBLE);

        button = (Button) findViewById(R.id.chatEndHeaderButton);
        button.setClickable(false);
        button.setVisibility(View.INVISIBLE);

        button = (Button) findViewById(R.id.chatCloseHeaderButton);
        button.setClickable(true);
        button.setVisibility(View.VISIBLE);

        RelativeLayout rl = (RelativeLayout)findViewById(R.id.chatSendBox);
        rl.setVisibility(View.INVISIBLE);
        // INVISIBLE alone keeps the box's space, so its height is also set to 0.
        rl.getLayoutParams().height = 0;
    }
    /**
     * One message row from the messages reply; a type of "-1" selects the operator layout in
     * ChatArrayAdapter.
     */
    public class chat{
        public String id;
        public String name;
        public String type;
        public String message;
        public String time;
        public chat(String id,String name,String type,String message,String time){
                this.id = id;
                this.name = name;
                this.type = type;
                this.message = message;
                this.time = time;
        }
    }
    /**
     * Inflates a new row on every getView call, choosing the operator or visitor layout from the
     * message type.
     */
    class ChatArrayAdapter extends ArrayAdapter{
        Context con;
        List<chat> obj = null ;
        public ChatArrayAdapter(Context context, int resource,  List<chat> objects) {
            super(context, resource,objects);
            con = context;
            obj = objects;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            chat chat = obj.get(position);
            LayoutInflater li = (LayoutInflater) con.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View vv = null;

            if(chat.type.equals("-1")) {
                vv = li.inflate(R.layout.chat_list_item_operator, null);
            } else {
                vv = li.inflate(R.layout.chat_list_item_visitor, null);
            }

            TextView tv = (TextView) vv.findViewById(R.id.textViewItem);
            TextView tv1 = (TextView) vv.findViewById(R.id.smallTextViewItem);
            TextView tv2 = (TextView) vv.findViewById(R.id.rightTextViewItem);

            tv.setText(chat.name);
            // The message may carry HTML; fromHtml(...).toString() keeps only the text, so
            // "<b>Hi</b> &amp; bye" shows as "Hi & bye".
            tv1.setText(Html.fromHtml(chat.message).toString());
            tv2.setText(chat.time);

            return vv;
        }
    }
    /**
     * Fetches this chat's messages as JSON (action=messages) and rebuilds the list through
     * parseChats.
     */
    public class getChats extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... params) {
            String retreiver = new String();
            try {
                retreiver = getXMLs();
            } catch (Exception e) {
                Log.d(getString(R.string.occ_log), e.getMessage());
                e.printStackTrace();
            }
            return retreiver;
        }
        private String getXMLs() throws Exception  {
            BufferedReader reader = null;
            String res = new String();
            try {
                // local time in seconds, shifted by the zone offset
                TimeZone tz = TimeZone.getDefault();
                Calendar cal = GregorianCalendar.getInstance(tz);
                long tm = cal.getTimeInMillis();
                // getOffset includes daylight saving. Example: at 12:00:00 UTC in a zone at UTC+2,
                // tm + 7200000 ms divided by 1000 gives the seconds of 14:00:00 read as if it were
                // UTC.
                long ofs = tz.getOffset(tm);
                String logoutUrl = getString(R.string.api_url)+ "?_id=" + sharedpreferences.getString(getString(R.string._id), null)
                        + "&_sid=" + sharedpreferences.getString(getString(R.string._sid), null)
                        + "&action=messages&act=list&json=1&translate=0&rid=0"
                        + "&id=" + requestId+"&local_time="+(tm + ofs)/1000;

                URL url = new URL(logoutUrl);


                URLConnection uc = url.openConnection();
                // The body is read 1024 chars at a time until read returns -1.
                uc.connect();
                reader = new BufferedReader(new InputStreamReader(uc.getInputStream()));

                StringBuffer buffer = new StringBuffer();
                int read;
                char[] chars = new char[1024];
                while ((read = reader.read(chars)) != -1)
                    buffer.append(chars, 0, read);
                res = buffer.toString();
            } catch (Exception e) {
                // On any failure res stays an empty string, and onPostExecute still runs with it.
                Log.d(getString(R.string.occ_log), e.getMessage()+"");
                e.printStackTrace();
            } finally {

                // If close throws, getXMLs throws too, and doInBackground returns its own empty
                // string instead.
                if (reader != null)
                    reader.close();
            }
            return res;
        }
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // A reply that fails to parse, such as an empty one, is only printed, and the list on
            // screen stays as it was.
            if(!utility.isSessionTimeout(result)) {
                try {
                    ChatActivity.this.parseChats(result);
                } catch (XmlPullParserException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    public void parseChats(String xmlString) throws XmlPullParserException, IOException, JSONException {
        // Wrapping the reply as {'data':...} lets a top-level JSON array be read through
        // JSONObject. Each entry needs id, name, type, message and time; one missing key throws
        // before the adapter is replaced.
        JSONArray chts = new JSONObject("{'data':"+xmlString+"}").getJSONArray("data");
        chats = new ArrayList<chat>();

        for(int i = 0;i<chts.length();i++){
            JSONObject tmp = chts.getJSONObject(i);
            chats.add(new chat(tmp.getString("id"),tmp.getString("name"),tmp.getString("type"),tmp.getString("message"),tmp.getString("time")));
        }
        mListView = (ListView)findViewById(R.id.chatList);
        ada = new ChatArrayAdapter(this, 0,chats);
        // top encodes where to scroll: -2 when the list had no rows, -1 when the last row was
        // fully visible, otherwise the pixel offset of the first visible row. The count read here
        // still comes from the old adapter, because the new one is set afterwards.
        int top = -2;
        int index = mListView.getFirstVisiblePosition();
        if (mListView.getAdapter() != null && mListView.getChildCount() > 0) {
            // Example: 10 old rows with row 9 visible and its bottom within the list height give
            // top = -1, so with 11 new rows setSelection(10) jumps to the newest message.
            if (mListView.getLastVisiblePosition() == mListView.getAdapter().getCount() - 1 && mListView.getChildAt(mListView.getChildCount() - 1).getBottom() <= mListView.getHeight() ){
                top = -1;
            }else {
                View v = mListView.getChildAt(0);
                top = (v == null) ? 0 : (v.getTop() - mListView.getPaddingTop());
            }
        }
        mListView.setAdapter(ada);

        if(top!=-2){
            // Example: scrolled up with row 3 first and its top 20 px above the padding,
            // setSelectionFromTop(3, -20) keeps the same spot after the reload.
            if( top != -1 )mListView.setSelectionFromTop(index, top);
            else mListView.setSelection(mListView.getCount()-1);
        }
        utility.loader(false);
    }

    /**
     * view is null when called from the Enter key listener; only the text box is read.
     */
    public void sendMessage(View view){
        TextView tv =  ((TextView) findViewById(R.id.chat_message));
        if(!tv.getText().toString().equals("")){
            this.sendMessageText(tv.getText().toString());
        }
    }
    /**
     * The box is cleared as soon as the task starts; sendMessageToUser puts the text back if the
     * session had timed out.
     */
    public void sendMessageText(String text){
        if(!text.equals("")) {
            new sendMessageToUser(this, sharedpreferences,text).execute();
            ((TextView) findViewById(R.id.chat_message)).setText("");
        }
    }
    /**
     * Asks the server to forward this chat to the chosen operator (action=forward with
     * id_operator); the name is kept only for the toast.
     */
    public class doForward extends AsyncTask<String, Integer, String> {
        String forwardTo;
        String forwardName;
        doForward(String to,String name){
            forwardTo = to;
            forwardName = name;
        }
        @Override
        protected String doInBackground(String... params) {
            String retreiver = new String();
            try {
                retreiver = getXMLs();
            } catch (Exception e) {
                Log.d(getString(R.string.occ_log), e.getMessage());
                e.printStackTrace();
            }
            return retreiver;
        }
        private String getXMLs() throws Exception  {
            BufferedReader reader = null;
            String res = new String();
            try {
                String logoutUrl = getString(R.string.api_url)+ "?_id=" + sharedpreferences.getString(getString(R.string._id), null)
                        + "&_sid=" + sharedpreferences.getString(getString(R.string._sid), null)
                        + "&action=forward&id=" + requestId
                        + "&id_operator=" + forwardTo;

                URL url = new URL(logoutUrl);


                URLConnection uc = url.openConnection();
                uc.connect();
                reader = new BufferedReader(new InputStreamReader(uc.getInputStream()));

                StringBuffer buffer = new StringBuffer();
                int read;
                char[] chars = new char[1024];
                while ((read = reader.read(chars)) != -1)
                    buffer.append(chars, 0, read);
                res = buffer.toString();
            } catch (Exception e) {
                Log.d(getString(R.string.occ_log), e.getMessage()+"");
                e.printStackTrace();
                // Unlike the other tasks, a failed call here yields null, which onPostExecute
                // checks separately from the session test.
                res = null;
            } finally {

                if (reader != null)
                    reader.close();
            }
            return res;
        }
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            Log.d("OCC",result+"");
            if(result != null && !utility.isSessionTimeout(result)) {
                // Every reply that arrives and that isSessionTimeout does not reject counts as a
                // completed forward. The chat then belongs to another operator, so the forward
                // panel closes and this activity finishes.
                forwardList = !forwardList ;
                utility.toggleViewVisibility(forwardList,forwardLayout,0,true);
                Toast.makeText(getApplicationContext(),"Chat forwarded to "+forwardName,Toast.LENGTH_SHORT).show();
                ChatActivity.this.finish();
            }
        }
    }
    /**
     * Sends one message, either as the first invite to a visitor or as a message in an adopted
     * chat; typed keeps the raw text so it can be restored.
     */
    public class sendMessageToUser extends AsyncTask<String, Integer, String> {
        private String message;
        private String typed;
        private SharedPreferences sharedpreferences;
        private Context context;
        private Activity activity;
        sendMessageToUser(Context con,SharedPreferences sp,String message){
            typed = message;
            try {
                // URL-encoding keeps the text in one query parameter; "hi & bye" becomes
                // "hi+%26+bye".
                this.message = URLEncoder.encode(message, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            sharedpreferences = sp;
            context = con;
            activity = (Activity) con;
        }
        @Override
        protected String doInBackground(String... params) {
            String retreiver = new String();
            try {
                retreiver = getXMLs();
            } catch (Exception e) {
                Log.d(getString(R.string.occ_log), e.getMessage());
                e.printStackTrace();
            }
            return retreiver;
        }
        private String getXMLs() throws Exception  {
            BufferedReader reader = null;
            String res = new String();
            try {
                StringBuilder logoutUrl = new StringBuilder();
                logoutUrl.append(getString(R.string.api_url))
                .append("?_id=")
                        .append(sharedpreferences.getString(getString(R.string._id), null))
                        .append("&_sid=")
                        .append(sharedpreferences.getString(getString(R.string._sid), null))
                        .append("&message=").append(message).
                        append("&id=");
                // In invite mode there is no chat id yet. Until the visitor's answer is adopted,
                // each message goes to the visitor as action=invite; later messages use
                // action=send with requestId.
                if(doInvite || requestId.equals("0")) {
                    logoutUrl.append(visitorId).append("&action=invite");
                    doInvite=false;
                }else{
                    logoutUrl.append(requestId).append("&action=send");
                }
                URL url = new URL(logoutUrl.toString());
                // The id and the encoded message are logged before the request is made.
                Log.d(getString(R.string.occ_log),requestId);
                Log.d(getString(R.string.occ_log),message);

                URLConnection uc = url.openConnection();
                uc.connect();
                reader = new BufferedReader(new InputStreamReader(uc.getInputStream()));

                StringBuffer buffer = new StringBuffer();
                int read;
                char[] chars = new char[1024];
                while ((read = reader.read(chars)) != -1)
                    buffer.append(chars, 0, read);
                res = buffer.toString();
            } catch (Exception e) {
                Log.d(getString(R.string.occ_log), e.getMessage()+"");
                e.printStackTrace();
            } finally {

                if (reader != null)
                    reader.close();
            }
            return res;
        }
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // After a session timeout, the typed text is written back into the input box
            // instead of being cleared.
            if(utility.isSessionTimeout(result)) {
                ((TextView)activity.findViewById(R.id.chat_message)).setText(typed);
            }else{
                ((TextView)activity.findViewById(R.id.chat_message)).setText("");
                // In invite mode there is no chat to list yet, so the reload is left to the poll
                // and to push updates.
                if(!requestId.equals("0")) {
                    new getChats().execute();
                }
            }
        }
    }
    /**
     * Accepts an incoming chat request (action=accept); the reply is only logged.
     */
    public class acceptRequest extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... params) {
            String retreiver = new String();
            try {
                retreiver = getXMLs();
            } catch (Exception e) {
                Log.d(getString(R.string.occ_log), e.getMessage());
                e.printStackTrace();
            }
            return retreiver;
        }
        private String getXMLs() throws Exception  {
            BufferedReader reader = null;
            String res = new String();
            try {
                String logoutUrl = getString(R.string.api_url)+ "?_id=" + sharedpreferences.getString(getString(R.string._id), null)
                        + "&_sid=" + sharedpreferences.getString(getString(R.string._sid), null)
                        + "&action=accept&id=" + requestId;
                URL url = new URL(logoutUrl);


                URLConnection uc = url.openConnection();
                uc.connect();
                reader = new BufferedReader(new InputStreamReader(uc.getInputStream()));

                StringBuffer buffer = new StringBuffer();
                int read;
                char[] chars = new char[1024];
                while ((read = reader.read(chars)) != -1)
                    buffer.append(chars, 0, read);
                res = buffer.toString();
            } catch (Exception e) {
                Log.d(getString(R.string.occ_log), e.getMessage()+"");
                e.printStackTrace();
            } finally {

                if (reader != null)
                    reader.close();
            }
            return res;
        }
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // result is never null here, because getXMLs returns an empty string on failure.
            Log.d(getString(R.string.occ_log),result);
        }
    }

    /**
     * Closes the chat panel, then toggles the knowledgebase list and refreshes its categories.
     */
    public void doKnowledgebase(View view){
        utility.hideKeyboard();
        if(chatHeadelList){
            chatHeadelList = !chatHeadelList ;
            utility.toggleViewVisibility(chatHeadelList,chatMenuLayout,0,true);
        }
        Knowledgebase.toggleList();
        Knowledgebase.updateCategories();
    }

     /**
      * One forwardable operator from the list reply; the avatar path is turned into a full URL by
      * prefixing the app home address.
      */
     public class operator{
        public String id;
        public String name;
        public String status;
        public String avatar;

        public operator(String id,String name,String status,String ava){
            this.id = id;
            this.name = name;
            this.status = status;
            this.avatar =getString(R.string.app_home_url)+ ava;
        }
    }

    /**
     * Passes the reply to parseQtyList first, then pull-parses the same XML. Each item under an
     * <operator> element, up to the next <list>, becomes an operator unless its id is the
     * signed-in one. On refresh, statuses are updated in place and new operators are appended;
     * none are removed. Example: old [A online, B away] with a new [B online, C online] gives [A
     * online, B online, C online].
     */
    public void parseOperators(String xmlString) throws XmlPullParserException, IOException {
        utility.parseQtyList(xmlString, this, sharedpreferences);
        operatorId = sharedpreferences.getString(getString(R.string._id) , null);
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser parser = factory.newPullParser();
        parser.setInput(new StringReader(xmlString));
        boolean run = true;
        int eventType = parser.getEventType();
        // The previous list is the one the adapter was built on, so status edits and adapter.add
        // both change what the view shows.
        ArrayList<operator>operatorsOld = operators == null? new ArrayList<operator>():operators;
        operators = new ArrayList<operator>();
        boolean doOperators = false;
        while (eventType != XmlPullParser.END_DOCUMENT && run){
            String tagname = parser.getName();

            switch (eventType){
                case XmlPullParser.START_TAG:
                    if(tagname.equals("list")) {
                        doOperators = false;
                    } else if(tagname.equals("operator")) {
                        doOperators = true;
                    } else if(tagname.equals("item") && doOperators){
                        // The id attribute is compared with operatorId so the signed-in operator
                        // never appears as a forward target.
                        if(!parser.getAttributeValue(null,"id").equals(operatorId))
                        operators.add(new operator(parser.getAttributeValue(null,"id"),parser.getAttributeValue(null,"name"),parser.getAttributeValue(null,"status"),parser.getAttributeValue(null,"avatar")));
                    }
                   break;
            }
            eventType = parser.next();
        }
        if(operators.size()>0){
            operatorListView = (ListView)findViewById(R.id.forwardList);
            if(operatorsOld.size()>0){
                for(int i = 0; i < operators.size(); i++ ){
                    boolean has = false;
                    for( int j = 0; j < operatorsOld.size(); j++ ){
                            if(operators.get(i).id.equals(operatorsOld.get(j).id)){
                                has = true;
                                if(!operatorsOld.get(j).status.equals(operators.get(i).status)){
                                    // Rows off the screen have no view; their adapter shows the status written below.
                                    View v = operatorListView.getChildAt(j - operatorListView.getFirstVisiblePosition());
                                    if(v != null){
                                        ImageView iv = (ImageView) v.findViewById(R.id.buttonItemStatus);
                                        String status = operators.get(i).status;
                                        if( status.equals("online") ) {
                                            iv.setImageResource(R.drawable.online);
                                        } else if( status.equals("away") ) {
                                            iv.setImageResource(R.drawable.idle);
                                        } else if(status.equals("hidden")) {
                                            iv.setImageResource(R.drawable.hidden);
                                        }
                                        ((TextView)v.findViewById(R.id.smallTextViewItem)).setText(operators.get(i).status);
                                    }
                                    // The stored status is updated even when the row is off
                                    // screen, so the next getView shows it.
                                    operatorsOld.get(j).status = operators.get(i).status;
                                }
                                break;
                            }
                    }
                    // New operators are added through the adapter, which appends them to
                    // operatorsOld and refreshes the list view.
                    if(!has)((ArrayAdapter)operatorListView.getAdapter()).add(operators.get(i));
                }
                // operators goes back to the adapter-backed list so the next refresh compares
                // against what is shown.
                operators = operatorsOld;
            } else {
                ada = new ChatActivity.OperatorsArrayAdapter(this, 0,operators);
                operatorListView.setAdapter(ada);
            }
            // The click listener is installed again on every parse that finds operators.
            operatorListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The position is looked up in the list that the adapter shows, by id and name.
                    operator shown = (operator) parent.getItemAtPosition(position);
                    new doForward(shown.id,shown.name).execute();
                }
            });
        } else {
            // With no other operators, an open forward panel is closed with a toast; a closed one
            // is left alone.
            if(forwardList){
                forwardList = !forwardList;
                utility.toggleViewVisibility(forwardList,forwardLayout,0,true);
                Toast.makeText(this ,"No online operators",Toast.LENGTH_SHORT).show();
            }

        }
        utility.loader(false);
    }
    /**
     * Fetches the operator list (action=list) as XML for parseOperators; runs on every resume and
     * every time the forward button is pressed.
     */
    public class getOperators extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... params) {
            String retreiver = new String();
            try {
                retreiver = getXMLs();
            } catch (Exception e) {
                Log.d(getString(R.string.occ_log), e.getMessage());
                e.printStackTrace();
            }
            return retreiver;
        }
        private String getXMLs() throws Exception  {
            BufferedReader reader = null;
            String res = new String();
            try {
                String logoutUrl = getString(R.string.api_url)+ "?_id=" + sharedpreferences.getString(getString(R.string._id), null)
                        + "&_sid=" + sharedpreferences.getString(getString(R.string._sid), null)
                        + "&action=list";

                URL url = new URL(logoutUrl);


                URLConnection uc = url.openConnection();
                uc.connect();
                reader = new BufferedReader(new InputStreamReader(uc.getInputStream()));

                StringBuffer buffer = new StringBuffer();
                int read;
                char[] chars = new char[1024];
                while ((read = reader.read(chars)) != -1)
                    buffer.append(chars, 0, read);
                res = buffer.toString();
            } catch (Exception e) {
                Log.d(getString(R.string.occ_log), e.getMessage()+"");
                e.printStackTrace();
            } finally {

                if (reader != null)
                    reader.close();
            }
            return res;
        }
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if(!utility.isSessionTimeout(result)) {
                try {
                    ChatActivity.this.parseOperators(result);
                } catch (XmlPullParserException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    /**
     * Closes the chat, header and visitor panels, toggles the forward panel and reloads operators,
     * whether the panel is opening or closing.
     */
    public void odChatForward(View view){
        utility.hideKeyboard();
        if(chatHeadelList){
            chatHeadelList = !chatHeadelList ;
            utility.toggleViewVisibility(chatHeadelList,chatMenuLayout,0,true);
        }
        if(headerListViewState){
            utility.toggleListAnmiation(headerListViewState,true);
            headerListViewState = !headerListViewState;
            if(findViewById(R.id.header)!=null) ((header) findViewById(R.id.header)).headerListViewState = headerListViewState;
        }
        if(visitorHeadelList){
            visitorHeadelList = !visitorHeadelList ;
            utility.toggleViewVisibility(visitorHeadelList,visitorMenuLayout,0,true);
        }

        forwardList = !forwardList ;
        utility.toggleViewVisibility(forwardList,forwardLayout,-1,true);
        new ChatActivity.getOperators().execute();

    }
    /**
     * Inflates a new row on every getView call, showing name, status text and a status icon; a
     * status other than online, away or hidden keeps the layout's icon.
     */
    class OperatorsArrayAdapter extends ArrayAdapter{
        Context con;
        List<operator> obj = null ;
        public OperatorsArrayAdapter(Context context, int resource,  List<operator> objects) {
            super(context, resource,objects);
            con = context;
            obj = objects;
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            LayoutInflater li = (LayoutInflater) con.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View vv = li.inflate(R.layout.operators_list_item, null);

            TextView tv = (TextView) vv.findViewById(R.id.textViewItem);
            TextView tv1 = (TextView) vv.findViewById(R.id.smallTextViewItem);
            ImageView iv = (ImageView) vv.findViewById(R.id.buttonItemStatus);

            operator op = obj.get(position);
            String status = op.status ;
            tv.setText(op.name);
            tv1.setText(status);

            if( status.equals("online") ) {
                iv.setImageResource(R.drawable.online);
            } else if( status.equals("away") ) {
                iv.setImageResource(R.drawable.idle);
            } else if(status.equals("hidden")) {
                iv.setImageResource(R.drawable.hidden);
            }

            if (op.avatar != null) {
                // Spaces in the path are escaped before building the URL, so "a b.png" becomes
                // "a%20b.png".
                final String url_val = op.avatar.replaceAll(" ","%20");
                final ImageView avatar = (ImageView) vv.findViewById(R.id.buttonItem);
                // getView runs on the UI thread, so the avatar is downloaded on a worker thread
                // and set when it arrives.
                new AsyncTask<String, Integer, Bitmap>() {
                    @Override
                    protected Bitmap doInBackground(String... params) {
                        HttpURLConnection conn = null;
                        try {
                            URL url = new URL(url_val);
                            conn = (HttpURLConnection) url.openConnection();
                            conn.setDoInput(true);
                            conn.connect();
                            InputStream is = conn.getInputStream();
                            // decodeStream returns null for data that is not an image, and then
                            // onPostExecute leaves the avatar unchanged.
                            return BitmapFactory.decodeStream(is);
                        } catch (IOException e) {
                            // avatar stays as in the layout
                            return null;
                        } finally {
                            if (conn != null) {
                                conn.disconnect();
                            }
                        }
                    }
                    @Override
                    protected void onPostExecute(Bitmap bmImg) {
                        if (bmImg != null)
                            avatar.setImageBitmap(bmImg);
                    }
                }.execute();
            }

            return vv;
        }
    }

    // get and set visitor data
    public class getVisitor extends AsyncTask<String, Integer, String> {

        /**
         * request picks the request lookup over the visitor lookup; checkVisitor is set only by
         * the four-argument constructor, used when a chat_request arrives in invite mode.
         */
        boolean request = false;
        boolean checkVisitor = false;
        Context context;
        SharedPreferences sharedpreferences;
        Activity activity;
        String tempMessage;

        getVisitor(Context con ,SharedPreferences sp ,boolean req ){
            context = con;
            sharedpreferences = sp;
            activity = (Activity) context;
            request = req;
        }
        getVisitor(Context con ,SharedPreferences sp ,boolean req,String msg){
            context = con;
            sharedpreferences = sp;
            activity = (Activity) context;
            request = req;
            checkVisitor = true;
            tempMessage = msg;

        }
        @Override
        protected String doInBackground(String... params) {
            String retreiver = new String();
            try {
                retreiver = getXMLs();
            } catch (Exception e) {
                Log.d(getString(R.string.occ_log), e.getMessage());
                e.printStackTrace();
            }
            return retreiver;
        }
        private String getXMLs() throws Exception  {
            BufferedReader reader = null;
            String res = new String();
            try {
                StringBuilder logoutUrl = new StringBuilder();
                logoutUrl.append(getString(R.string.api_url)).append("?_id=")
                        .append(sharedpreferences.getString(getString(R.string._id), null))
                        .append("&_sid=")
                        .append(sharedpreferences.getString(getString(R.string._sid), null));
                        // A request lookup uses requestId with info_request_json; a visitor lookup
                        // uses visitorId with info_visitor_json.
                        if(request) logoutUrl.append("&action=info_request_json").append("&id=").append(requestId);
                        else logoutUrl.append("&action=info_visitor_json").append("&id=").append(visitorId);

                URL url = new URL(logoutUrl.toString());
                URLConnection uc = url.openConnection();
                uc.connect();
                reader = new BufferedReader(new InputStreamReader(uc.getInputStream()));

                StringBuffer buffer = new StringBuffer();
                int read;
                char[] chars = new char[1024];
                while ((read = reader.read(chars)) != -1)
                    buffer.append(chars, 0, read);
                res = buffer.toString();
            } catch (Exception e) {
                Log.d(getString(R.string.occ_log), e.getMessage()+"");
                e.printStackTrace();
            } finally {

                if (reader != null)
                    reader.close();
            }
            return res;
        }
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if(!utility.isSessionTimeout(result)) {
                JSONObject req = null;
                try {
                    req = new JSONObject(result);
                    boolean validVisitor = false;
                    // When checking an incoming request, nothing is adopted unless the reply has
                    // id_visitor equal to the invited visitor; a reply without id_visitor changes
                    // nothing.
                    if (checkVisitor ) {
                        if (req.has("id_visitor")) {
                            if (visitorId.equals(req.getString("id_visitor"))){
                                validVisitor = true;
                                Toast.makeText(context,"Visitor accepted invite", Toast.LENGTH_SHORT).show();
                                ImageButton RightImageButton = (ImageButton) findViewById(R.id.headerRightButtonImage);
                                RightImageButton.setVisibility(View.VISIBLE);
                                RightImageButton.setClickable(true);
                                findViewById(R.id.headerRightButtonLabel).setVisibility(View.VISIBLE);
                            }
                            else {
                                // A request from another visitor is shown as a popup with the
                                // pushed message, and requestId goes back to "0" so this screen
                                // stays in invite mode.
                                utility.showChatPopup( requestId, req.getString("name"),tempMessage );
                                requestId = "0";
                            }
                        }
                    }else{
                        validVisitor = true;
                    }
                    if (validVisitor) {
                        if (req.has("type")) {
                            // In a visitor reply, id is the visitor's id.
                            if (req.getString("type").equals("visitor")) visitorId = req.getString("id");
                        }
                        if (req.has("name") && req.has("id")) requestId = req.getString("id");
                        // id_visitor, when present, takes precedence over the id read for a
                        // visitor reply, because it is applied afterwards.
                        if (req.has("id_visitor")) visitorId = req.getString("id_visitor");
                        if (req.has("name")) name = req.getString("name");
                        if (req.has("email")) email = req.getString("email");
                        if (req.has("language")) language = req.getString("language");
                        if (req.has("city")) city = req.getString("city");
                        if (req.has("state")) state = req.getString("state");
                        if (req.has("country")) country = req.getString("country");
                        if (req.has("landing")) pagelanding = req.getString("landing");
                        if (req.has("current")) page = req.getString("current");
                        if (req.has("browser")) browser = req.getString("browser");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    /**
     * Stays null until a chat_request is adopted; onResume and onPause only start or stop polling
     * once it exists.
     */
    private Handler mHandler;
    /**
     * Poll interval in milliseconds: 5000 gives one message fetch every 5 seconds.
     */
    private int mInterval = 5000;

    /**
     * Each run fetches messages and posts itself again, so a single run keeps polling until
     * onPause removes the callbacks.
     */
    Runnable mStatusChecker = new Runnable() {
        @Override
        public void run() {
            new getChats().execute();
            mHandler.postDelayed(mStatusChecker, mInterval);
        }
    };


}
