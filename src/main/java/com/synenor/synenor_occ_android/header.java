/*
 * Custom header bar that inflates the header layout into itself and wires its controls. The left
 * status icon and user-name button toggle a list animation through Utility, the right icon opens
 * OptionsActivity, three status rows start a changeStatus task, and the sign-out button starts a
 * logout task. The constructor calls init first, which reads the preferences, the host context's
 * class name and the view references that the rest of the constructor and statusEvents rely on.
 * The title text and right icon depend on that class name. openSmallChat enlarges the header to
 * show a popup that is hidden by a horizontal swipe or after ten seconds.
 */
package com.synenor.synenor_occ_android;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

public class header extends RelativeLayout {

    private ImageButton LeftImageButton;
    private Button LeftButton;
    private ImageButton RightImageButton;
    View head;
    private String activityName;
    Utility utility;
    private   SharedPreferences sharedpreferences;
    /**
     * Whether the header list is currently open; starts false and is flipped on every left-button
     * click.
     */
    protected boolean headerListViewState = false;
    /**
     * Display density in pixels per dp, read in init.
     */
    float scale;
    private  LayoutInflater inflater;

    private View.OnClickListener rightIconOnClickListener = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            getContext().startActivity(new Intent(getContext(), OptionsActivity.class));
        }
    };

    private boolean headerListViewWorking = false;

    private View.OnClickListener leftIconOnClickListener = new OnClickListener()
    {
        @Override
        public void onClick(View v) {
            // The state is passed before it is flipped, so Utility receives false on the first
            // click and true on the second.
            utility.toggleListAnmiation(headerListViewState, true);
            headerListViewState = !headerListViewState;
        }
    };

    private View.OnClickListener doLogoutClick = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Button btn = (Button) findViewById(R.id.headerSignOutButton);
            // The button is disabled so that repeated taps do not start a second logout task;
            // nothing here enables it again.
            btn.setEnabled(false);
            logout log = new logout(getContext(), sharedpreferences);
            log.execute();
        }
    };

    private View.OnClickListener doStatusChangeOnline = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // The icon and checkboxes are updated right away, without waiting for the task to
            // finish, and exactly one of the three boxes ends up checked.
            changeStatus status = new changeStatus(getContext(), "online", sharedpreferences);
            status.execute();
            ((ImageButton) findViewById(R.id.headerLeftButtonImage)).setImageResource(R.drawable.online);
            ((CheckBox) findViewById(R.id.headerOnlineCheckbox)).setChecked(true);
            ((CheckBox) findViewById(R.id.headerIdleCheckbox)).setChecked(false);
            ((CheckBox) findViewById(R.id.headerHiddenCheckbox)).setChecked(false);
        }
    };

    private View.OnClickListener doStatusChangeIdle = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // The status string sent for the idle option is "away", while the icon uses the idle
            // drawable.
            changeStatus status = new changeStatus(getContext(), "away", sharedpreferences);
            status.execute();
            ((ImageButton) findViewById(R.id.headerLeftButtonImage)).setImageResource(R.drawable.idle);
            ((CheckBox) findViewById(R.id.headerOnlineCheckbox)).setChecked(false);
            ((CheckBox) findViewById(R.id.headerIdleCheckbox)).setChecked(true);
            ((CheckBox) findViewById(R.id.headerHiddenCheckbox)).setChecked(false);
        }
    };

    private View.OnClickListener doStatusChangeHidden = new OnClickListener() {
        @Override
        public void onClick(View v) {
            changeStatus status = new changeStatus(getContext(), "hidden", sharedpreferences);
            status.execute();
            ((ImageButton) findViewById(R.id.headerLeftButtonImage)).setImageResource(R.drawable.hidden);
            ((CheckBox) findViewById(R.id.headerOnlineCheckbox)).setChecked(false);
            ((CheckBox) findViewById(R.id.headerIdleCheckbox)).setChecked(false);
            ((CheckBox) findViewById(R.id.headerHiddenCheckbox)).setChecked(true);
        }
    };


    /**
     * Two-argument constructor of the kind the layout inflater calls when the header is declared
     * in XML. init must run before anything else here because it sets utility, activityName and
     * RightImageButton.
     */
    public header(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot true the inflated views become children of this RelativeLayout, which
        // lets findViewById on this view find them.
        inflater.inflate(R.layout.header, this, true );


        init();

        // When Utility reports no connection, a long toast is shown through the application
        // context, and the header is still set up as usual.
        if(utility.isOffline()) {
            Toast.makeText(utility.context.getApplicationContext(), utility.context.getString(R.string.offline_error), Toast.LENGTH_LONG).show();
        }

        TextView HeaderTitle = ((TextView) findViewById(R.id.headerActivityTitle));
        HeaderTitle.setVisibility(View.VISIBLE);
        // display the options icon on every page by default
        RightImageButton.setVisibility(View.VISIBLE);
        RightImageButton.setClickable(true);

        // Matching uses the exact simple class name of the context, so a subclassed or renamed
        // activity falls through to the final else, which hides the right icon.
        if(activityName.equals("VisitorsActivity")) HeaderTitle.setText(context.getString(R.string.title_activity_visitors));
        else if(activityName.equals("OperatorsActivity")) HeaderTitle.setText(context.getString(R.string.title_activity_operator));
        else if(activityName.equals("ChatsActivity")) HeaderTitle.setText(context.getString(R.string.title_activity_chats));
        else if(activityName.equals("RequestsActivity")) HeaderTitle.setText(context.getString(R.string.title_activity_requests));

        else if(activityName.equals("VisitorActivity")) {
            // Detail screens swap the right icon for the "more" drawable, but its click listener
            // is unchanged and still opens OptionsActivity.
            HeaderTitle.setText(context.getString(R.string.title_activity_visitors));
            RightImageButton.setVisibility(View.VISIBLE);
            RightImageButton.setClickable(true);
            RightImageButton.setImageResource(R.drawable.more);
        }
        else if(activityName.equals("RequestActivity")) {
            HeaderTitle.setText(context.getString(R.string.title_activity_requests));
            RightImageButton.setVisibility(View.VISIBLE);
            RightImageButton.setClickable(true);
            RightImageButton.setImageResource(R.drawable.more);
        }
        else if(activityName.equals("ChatActivity")) {
            HeaderTitle.setText(context.getString(R.string.title_activity_chat));
            RightImageButton.setVisibility(View.VISIBLE);
            RightImageButton.setClickable(true);
            RightImageButton.setImageResource(R.drawable.more);
        }
        else if(activityName.equals("MainActivity"))
        {
            // INVISIBLE rather than GONE, so the hidden title still takes up its space in the
            // layout.
            HeaderTitle.setVisibility(INVISIBLE);
            RightImageButton.setVisibility(View.VISIBLE);
            RightImageButton.setClickable(true);
        }
        else
        {
            // Any activity not listed above gets no right icon, and the icon cannot be clicked.
            RightImageButton.setVisibility(INVISIBLE);
            RightImageButton.setClickable(false);
        }

        statusEvents();
    }

    private void init() {
        scale = getContext().getResources().getDisplayMetrics().density;
        // These preferences are the ones passed on to Utility, logout and changeStatus.
        sharedpreferences = getContext().getSharedPreferences("OCCPREFERENCES", Context.MODE_PRIVATE);
        // The simple class name of the context, such as "ChatActivity", drives the title choice in
        // the constructor.
        activityName = getContext().getClass().getSimpleName();
        utility = new Utility(getContext(), sharedpreferences);
        head = findViewById(R.id.header);

        LeftImageButton = (ImageButton) findViewById(R.id.headerLeftButtonImage);
        LeftImageButton.setOnClickListener(leftIconOnClickListener);

        LeftButton = (Button) findViewById(R.id.headerLeftButton);
        // The status icon and the user-name button share one listener, so either one toggles the
        // list.
        LeftButton.setOnClickListener(leftIconOnClickListener);

        RightImageButton = (ImageButton) findViewById(R.id.headerRightButtonImage);
        RightImageButton.setOnClickListener(rightIconOnClickListener);
    }

    private void statusEvents() {
        ((Button) findViewById(R.id.headerLeftButton)).setText(sharedpreferences.getString(getContext().getString(R.string.user_name), ""));
        findViewById(R.id.onlineButtonLayout).setOnClickListener(doStatusChangeOnline);
        findViewById(R.id.idleButtonLayout).setOnClickListener(doStatusChangeIdle);
        findViewById(R.id.hiddenButtonLayout).setOnClickListener(doStatusChangeHidden);
        findViewById(R.id.headerSignOutButton).setOnClickListener(doLogoutClick);
    }


    public void openSmallChat(String title, String text)
    {
        ViewGroup.LayoutParams params = getLayoutParams();
        // Converts 130 dp to pixels, rounded to the nearest pixel: at density 2.0 this is
        // 130*2+0.5 = 260.5, giving 260 px, and the header grows to make room for the popup.
        params.height = (int) (130 * getContext().getResources().getDisplayMetrics().density + 0.5f);

        TextView titleView = ((TextView) findViewById(R.id.smallPopupTitle));
        TextView textView = ((TextView) findViewById(R.id.smallPopupText));
        titleView.setText(title);
        textView.setText(text);

        RelativeLayout layout = (RelativeLayout) findViewById(R.id.smallPopup);
        layout.setVisibility(View.VISIBLE);

        // a horizontal swipe of at least swipeLength pixels dismisses the popup
        layout.setOnTouchListener(new OnTouchListener() {
            // x1 holds the x position at touch-down; x2 holds the absolute horizontal distance
            // from it on each move.
            float x1, x2;
            int swipeLength = 150;
            @Override
            public boolean onTouch(View v, MotionEvent touchevent) {
                switch (touchevent.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        x1 = touchevent.getX();
                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        // Either direction counts: with x1 = 300 and a current x of 120, x2 is
                        // 180, which reaches swipeLength 150 and hides the popup.
                        if (x1 > touchevent.getX()) {
                            x2 = x1 - touchevent.getX();
                        } else {
                            x2 = touchevent.getX() - x1;
                        }

                        if (swipeLength <= x2) {
                            findViewById(R.id.smallPopup).setVisibility(View.INVISIBLE);
                            // Shrinks the header back to 36 dp, for example 36*3+0.5 = 108.5,
                            // giving 108 px at density 3.0.
                            findViewById(R.id.header).getLayoutParams().height = (int) (36 * getContext().getResources().getDisplayMetrics().density + 0.5f);
                        }
                        break;
                    }
                }
                // Every touch on the popup is consumed, so the move events after ACTION_DOWN keep
                // arriving here.
                return true;
            }
        });
        // The Handler posts to the calling thread's looper; 10000 ms after this call the popup is
        // hidden and the header is shrunk to 36 dp, even if a swipe already did this.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable()
        {
            public void run()
            {
                findViewById(R.id.smallPopup).setVisibility(View.INVISIBLE);
                findViewById(R.id.header).getLayoutParams().height = (int) (36 * getContext().getResources().getDisplayMetrics().density + 0.5f);
            }
        }, 10000);
    }
}
