package kr.co.tordevex.mysms;

import static org.junit.Assert.assertEquals;

import com.google.android.gms.analytics.Tracker;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import phone.Phone;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    @Test
    public void listsThreadsNewestFirstWithTheirMessages() throws Exception
    {
        Phone.fill(Arrays.asList(
                "sms|1|01012345678|1|2026-12-01 09:00|Lunch?",
                "sms|1|01012345678|2|2026-12-01 09:05|Yes, at noon.",
                "sms|7|0212345678|1|2026-12-02 18:20|Parcel tomorrow."));

        assertEquals(Arrays.asList(
                "no.1 | 02-1234-5678 | 1 | Parcel tomorrow. | 2026-12-02 PM 18:20:00",
                "    1. 0212345678 | 2026-12-02 PM 18:20:00 [SMS] | Parcel tomorrow. | ",
                "no.2 | 010-1234-5678 | 2 | Yes, at noon. | 2026-12-01 AM 09:05:00",
                "    1. 01012345678 | 2026-12-01 AM 09:05:00 [SMS] |  | Yes, at noon.",
                "    2. 01012345678 | 2026-12-01 AM 09:00:00 [SMS] | Lunch? | "),
                Phone.screen(Phone.start()));
    }

    @Test
    public void anEmptyStoreGivesAnEmptyList() throws Exception
    {
        Phone.fill(Collections.<String>emptyList());

        assertEquals(Collections.emptyList(), Phone.screen(Phone.start()));
    }

    @Test
    public void sendsAScreenView() throws Exception
    {
        Phone.fill(Collections.<String>emptyList());
        MainActivity activity = Phone.start();

        Tracker tracker = ((GoogleAnalyticsApplication) activity.getApplication()).getDefaultTracker();
        assertEquals(1, tracker.hits.size());
        assertEquals("screenview", tracker.hits.get(0).get("hitType"));
        assertEquals("MainActivity", tracker.hits.get(0).get("screenName"));
    }
}
