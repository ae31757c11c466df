/*
 * Holds the operator's knowledge base of categories and articles, parsed from a JSON string kept
 * in shared preferences, and shows it in a two-level list on the chat screen. The constructor
 * fills categories once. updateCategories then binds the category list. Tapping a category swaps
 * the same ListView to that category's articles, and tapping an article sends its reference into
 * the chat and returns to the category level. toggleList shows or hides the list and swaps the
 * toggle icon, tracking state in knowledgebaseVisible.
 */
package com.synenor.synenor_occ_android;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class knowledgebase {

    SharedPreferences sharedpreferences;
    Context context;
    /**
     * Filled only by the constructor; positions in this list are the ones the category ListView
     * reports on click.
     */
    public ArrayList<category> categories = new ArrayList<category>();
    Activity activity;
    ArrayAdapter ada;
    ListView mListView;
    protected boolean knowledgebaseVisible = false;

    /**
     * Index into categories of the category whose articles are shown; the article click handler
     * reads it because its own position parameter shadows the category position.
     */
    int currentCat = 0;

    /**
     * The context must be an Activity, since it is cast and used to find the toggle button.
     */
    knowledgebase(Context con,SharedPreferences sp) throws JSONException {
        this.context = con;
        this.sharedpreferences = sp;
        activity = (Activity)con;
        // An empty or absent preference means the operator has no knowledge base, which the else
        // branch handles.
        String tmp = sharedpreferences.getString(context.getString(R.string.user_knowledgebase),"");

        if(!tmp.equals("")){
            try {
                // Expected shape: an object whose data array holds categories, each with a name
                // and an articles array of objects with id and question.
                JSONObject obj = new JSONObject(tmp);
                JSONArray cats = obj.getJSONArray("data");
                for ( int i=0; i < cats.length(); i++ ) {
                    JSONObject cat = cats.getJSONObject(i);
                    category tmpCat = new category(cat.getString("name"));
                    JSONArray articles = cat.getJSONArray("articles");
                    for ( int j=0; j < articles.length(); j++ ){
                        JSONObject art = articles.getJSONObject(j);
                        tmpCat.articles.add(new article(art.getString("id"),art.getString("question")));
                    }
                    categories.add(tmpCat);
                }
            } catch (JSONException e) {
                // A parse error stops the loops; categories added before it stay, and the toggle
                // button stays visible.
                e.printStackTrace();
            }
        }else{
            // With no knowledge base the toggle button is hidden, made unclickable and given zero
            // width so it takes no room in the layout.
            ImageView kb = (ImageView)activity.findViewById(R.id.knowledgebaseToggleButton);
            kb.setClickable(false);
            kb.setVisibility(View.INVISIBLE);
            kb.getLayoutParams().width = 0;
        }
    }

    /**
     * Resets the list to the category level; it is also called after an article is sent, so the
     * next opening starts at the categories.
     */
    public void updateCategories(){
        currentCat = 0;
        mListView = (ListView)activity.findViewById(R.id.knowledgebaseList);
        ada = new KnowledgebaseArrayAdapter(activity,0, categories);
        mListView.setAdapter(ada);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d("OCC",String.valueOf(position));
                currentCat = position;
                // The same ListView is reused: its adapter and click listener are replaced, so
                // later taps are read as article positions.
                ada = new KnowledgebaseCategoryArrayAdapter(activity,0,categories.get(position).articles);
                mListView.setAdapter(ada);
                mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        article art = categories.get(currentCat).articles.get(position);
                        ((ChatActivity)activity).sendMessageText("[#"+art.id+"]");
                        toggleList();
                        updateCategories();
                    }
                });
            }
        });
    }

    public void toggleList(){
        ImageView btn = (ImageView)activity.findViewById(R.id.knowledgebaseToggleButton);
        ListView listView = (ListView)activity.findViewById(R.id.knowledgebaseList);

        if(!knowledgebaseVisible){
            btn.setImageResource(R.drawable.close_dark);
            // 200 dp converted to pixels for this screen, e.g. 400 px at a display density of 2.
            int height =(int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 200.0f, context.getResources().getDisplayMetrics());
            listView.setVisibility(View.VISIBLE);
            listView.getLayoutParams().height = height;
            // Raises the list above its sibling views in the parent.
            listView.bringToFront();
        }else{
            btn.setImageResource(R.drawable.description_dark);
            listView.setVisibility(View.INVISIBLE);
            listView.getLayoutParams().height = 0;
        }
        // Flipped last, so the branch above acts on the state before this toggle.
        knowledgebaseVisible = !knowledgebaseVisible;
    }

    class category{
        ArrayList<article> articles = new ArrayList<article>();
        String name;

        category(String name){
            this.name = name;
        }
    }

    class article{
        String id;
        String question;

        article(String id,String question){
            this.id = id;
            this.question = question;
        }
    }

    class KnowledgebaseArrayAdapter extends ArrayAdapter{

        Context con;
        List<category> obj;

        /**
         * The resource id 0 goes unused because getView inflates its own row layout.
         */
        public KnowledgebaseArrayAdapter(Context context, int resource, List<category> objects) {
            super(context, resource, objects);
            con = context;
            obj = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each call inflates a new row and ignores convertView; the row shows the name of the
            // category at position.
            LayoutInflater vi = (LayoutInflater) con.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View vv = vi.inflate(R.layout.knowledgebase_category_list_item, null);

            TextView tv = (TextView)vv.findViewById(R.id.textViewItem);
            tv.setText(obj.get(position).name);

            return vv;
        }
    }

    class KnowledgebaseCategoryArrayAdapter extends ArrayAdapter{

        Context con;
        List<article> obj;

        public KnowledgebaseCategoryArrayAdapter(Context context, int resource, List<article> objects) {
            super(context, resource, objects);
            con = context;
            obj = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater vi = (LayoutInflater) con.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Works like the category adapter, but rows use the article layout and show the
            // article question.
            View vv = vi.inflate(R.layout.knowledgebase_article_list_item, null);

            TextView tv = (TextView)vv.findViewById(R.id.textViewItem);
            tv.setText(obj.get(position).question);

            return vv;
        }
    }

}
