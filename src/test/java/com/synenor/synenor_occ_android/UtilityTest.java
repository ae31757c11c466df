package com.synenor.synenor_occ_android;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilityTest {

    private final VisitorsActivity screen = Robolectric.buildActivity(VisitorsActivity.class).create().get();
    private final SharedPreferences prefs = screen.getSharedPreferences("OCCPREFERENCES", Context.MODE_PRIVATE);
    private final Utility utility = new Utility(screen, prefs);

    @Test
    public void theListCountsVisitorsChatsAndTheOtherOperators() throws Exception {
        prefs.edit().putString(screen.getString(R.string._id), "2").commit();
        utility.parseQtyList("<list_response><info qtyMissed=\"5\" qtyMissedNew=\"3\" qtyOffline=\"4\" qtyOfflineNew=\"2\"/>"
                + "<item type=\"visitor\" id=\"9\"/><list><item type=\"visitor\" id=\"1\"/><item type=\"request\" id=\"3\"/>"
                + "<item type=\"chat\" id=\"4\"/><item type=\"other\" id=\"5\"/></list>"
                + "<operator><item id=\"2\"/><item id=\"3\"/><item id=\"4\"/></operator></list_response>", screen, prefs);

        assertEquals("2", label(R.id.visitorsMenuQtyLabel));
        assertEquals("2", label(R.id.chatsMenuQtyLabel));
        assertEquals("2", label(R.id.operatorsMenuQtyLabel));
        assertEquals("3/2", label(R.id.requestsMenuQtyLabel));
        assertEquals("5", prefs.getString(screen.getString(R.string.qtyMissed), null));
        assertEquals("4", prefs.getString(screen.getString(R.string.qtyOffline), null));
    }

    @Test
    public void theRequestsLabelJoinsTheNewMissedAndOfflineCountsAndHidesAtZero() {
        String[][] cases = {{"3", "2", "3/2"}, {"0", "2", "2"}, {"3", "0", "3"}, {"0", "0", null}};
        for (String[] c : cases) {
            prefs.edit().putString(screen.getString(R.string.qtyMissedNew), c[0])
                    .putString(screen.getString(R.string.qtyOfflineNew), c[1])
                    .putString(screen.getString(R.string.qtyVisitors), "0").commit();
            utility.setQtyLabels(screen, prefs);
            assertEquals(c[2], label(R.id.requestsMenuQtyLabel));
            assertEquals(null, label(R.id.visitorsMenuQtyLabel));
        }
    }

    @Test
    public void theMd5IsLowercaseHexPaddedTo32Characters() {
        assertEquals("00000fe1006c8ce47a15e096f1e3de66", Utility.getMD5EncryptedString("pw443"));
        assertEquals("2acba7f51acfd4fd5102ad090fc612ee", Utility.getMD5EncryptedString("bob123"));
    }

    @Test
    public void datesReadAsTheirLargestWholeUnitAgo() {
        SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy hh:mm aa");
        long now = System.currentTimeMillis();
        assertEquals("1 minute ago", utility.getDate(format.format(new Date(now - 60000L))));
        assertEquals("5 minutes ago", utility.getDate(format.format(new Date(now - 5 * 60000L))));
        assertEquals("1 hour ago", utility.getDate(format.format(new Date(now - 90 * 60000L))));
        assertEquals("1 day ago", utility.getDate(format.format(new Date(now - 26 * 3600000L))));
        assertEquals("3 days ago", utility.getDate(format.format(new Date(now - 73 * 3600000L))));
        assertEquals("just now", utility.getDate(format.format(new Date(now + 3600000L))));
        assertEquals("just now", utility.getDate("yesterday"));
    }

    /** The label's text, or null while it is hidden. */
    private String label(int id) {
        android.widget.TextView view = (android.widget.TextView) screen.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }
}
