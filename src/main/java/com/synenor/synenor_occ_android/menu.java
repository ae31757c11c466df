/*
 * Navigation bar built as a TableLayout that inflates its four section buttons into itself. It
 * reads the simple class name of the hosting context to mark the current section with a visible
 * label. Each button then starts that section's list activity unless the host already is that
 * exact activity.
 */
package com.synenor.synenor_occ_android;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TableLayout;

public class menu extends TableLayout {

    private LayoutInflater inflater;
    private SharedPreferences sharedpreferences;
    RelativeLayout visitors;
    RelativeLayout operators;
    RelativeLayout chats;
    RelativeLayout requests;
    /**
     * Simple class name of the context that created this view, compared against fixed activity
     * names for both highlighting and click handling.
     */
    String activityName;

    public menu(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot true adds the layout's views as children of this TableLayout, so the
        // findViewById calls below find them.
        inflater.inflate(R.layout.menu, this, true);
        sharedpreferences = getContext().getSharedPreferences("OCCPREFERENCES", Context.MODE_PRIVATE);

        activityName = getContext().getClass().getSimpleName();

        // All four labels start hidden so that at most one ends up visible.
        findViewById(R.id.menuActiveLabelVisitors).setVisibility(View.INVISIBLE);
        findViewById(R.id.menuActiveLabelOperators).setVisibility(View.INVISIBLE);
        findViewById(R.id.menuActiveLabelChats).setVisibility(View.INVISIBLE);
        findViewById(R.id.menuActiveLabelRequests).setVisibility(View.INVISIBLE);

        // Detail screens count as their section: VisitorActivity highlights visitors and
        // RequestActivity highlights requests, while any other host shows no label.
        if(activityName.equals("VisitorsActivity") || activityName.equals("VisitorActivity") ){
            findViewById(R.id.menuActiveLabelVisitors).setVisibility(View.VISIBLE);
        }else if(activityName.equals("OperatorsActivity")){
            findViewById(R.id.menuActiveLabelOperators).setVisibility(View.VISIBLE);
        }else if(activityName.equals("ChatsActivity")){
            findViewById(R.id.menuActiveLabelChats).setVisibility(View.VISIBLE);
        }else if(activityName.equals("RequestsActivity") || activityName.equals("RequestActivity")){
            findViewById(R.id.menuActiveLabelRequests).setVisibility(View.VISIBLE);
        }

        visitors = (RelativeLayout)findViewById(R.id.visitorsIconMenu);
        operators = (RelativeLayout)findViewById(R.id.operatorIconMenu);
        chats = (RelativeLayout)findViewById(R.id.chatIconMenu);
        // The requests section is bound to the offline icon view.
        requests = (RelativeLayout)findViewById(R.id.offlineIconMenu);

        visitors.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the exact list activity is skipped, so tapping from VisitorActivity still
                // opens a new VisitorsActivity.
                if(!activityName.equals("VisitorsActivity")){
                    Intent intent = new Intent (getContext(), VisitorsActivity.class);
                    getContext().startActivity(intent);
                }
            }
        });

        operators.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!activityName.equals("OperatorsActivity")) {
                    Intent i = new Intent(getContext(), OperatorsActivity.class);
                    getContext().startActivity(i);
                }
            }
        });

        chats.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!activityName.equals("ChatsActivity")){
                    Intent i = new Intent(getContext(), ChatsActivity.class);
                    getContext().startActivity(i);
                }

            }
        });

        requests.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // As with visitors, tapping from RequestActivity still starts a new
                // RequestsActivity.
                if(!activityName.equals("RequestsActivity")) {
                    Intent i = new Intent(getContext(), RequestsActivity.class);
                    getContext().startActivity(i);
                }
            }
        });
    }

}
