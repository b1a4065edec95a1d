/*
 * Drives MainActivity under Robolectric against the in-memory SMS store that Phone fills. It
 * checks the list the activity shows, its screen-view hit, deleting a thread, the play button and
 * the double back press. Each test fills the store and starts the activity with Phone.start, which
 * grants the permissions it asks for. It then reads the rows back as text with Phone.screen, or
 * clicks a group row's button through click. The statics of TTSUtils and SmsReceiver are reset
 * before each test, so no engine or setting carries over.
 */
package kr.co.tordevex.mysms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.speech.tts.TextToSpeech;
import android.widget.ExpandableListView;

import com.google.android.gms.analytics.Tracker;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import phone.Phone;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    /**
     * Four messages in three threads; newest first, the groups are thread 3, thread 2 (latest
     * 09:30) and thread 1, so row 1 is the middle thread.
     */
    private static final List<String> THREE_THREADS = Arrays.asList(
            "sms|1|01011112222|1|2026-12-01 09:00|First thread",
            "sms|2|01033334444|1|2026-12-02 09:00|Middle thread, older",
            "sms|2|01033334444|2|2026-12-02 09:30|Middle thread, newer",
            "sms|3|01055556666|1|2026-12-03 09:00|Last thread");

    @Before
    public void freshStatics() throws Exception
    {
        SmsReceiverTest.resetStatics();
    }

    @Test
    public void listsThreadsNewestFirstWithTheirMessages() throws Exception
    {
        // Thread 7's only message is newer than both of thread 1's, so thread 7 is group 0.
        Phone.fill(Arrays.asList(
                "sms|1|01012345678|1|2026-12-01 09:00|Lunch?",
                "sms|1|01012345678|2|2026-12-01 09:05|Yes, at noon.",
                "sms|7|0212345678|1|2026-12-02 18:20|Parcel tomorrow."));
        MainActivity activity = Phone.start();
        ExpandableListView list = activity.findViewById(R.id.lvExp);
        list.expandGroup(0);
        list.expandGroup(1);

        // Group rows read number, formatted sender, message count, latest body and date. Message
        // rows list newest first, with a type 1 body in the first body column and a type 2 body in
        // the second.
        assertEquals(Arrays.asList(
                "no.1 | 02-1234-5678 | 1 | Parcel tomorrow. | 2026-12-02 PM 18:20:00",
                "    1. 0212345678 | 2026-12-02 PM 18:20:00 [SMS] | Parcel tomorrow. | ",
                "no.2 | 010-1234-5678 | 2 | Yes, at noon. | 2026-12-01 AM 09:05:00",
                "    1. 01012345678 | 2026-12-01 AM 09:05:00 [SMS] |  | Yes, at noon.",
                "    2. 01012345678 | 2026-12-01 AM 09:00:00 [SMS] | Lunch? | "),
                Phone.screen(activity));
    }

    @Test
    public void anEmptyStoreGivesAnEmptyList() throws Exception
    {
        // Filling with nothing still registers the provider, so loadSms gets an empty cursor.
        Phone.fill(Collections.<String>emptyList());

        assertEquals(Collections.emptyList(), Phone.screen(Phone.start()));
    }

    @Test
    public void sendsAScreenView() throws Exception
    {
        Phone.fill(Collections.<String>emptyList());
        MainActivity activity = Phone.start();

        Tracker tracker = ((GoogleAnalyticsApplication) activity.getApplication()).getDefaultTracker();
        // One hit only: onCreate sends the screen view once, before it asks for permissions.
        assertEquals(1, tracker.hits.size());
        assertEquals("screenview", tracker.hits.get(0).get("hitType"));
        assertEquals("MainActivity", tracker.hits.get(0).get("screenName"));
    }

    private static MainActivity startWithThreeThreads() throws Exception
    {
        Phone.fill(THREE_THREADS);
        return Phone.start();
    }

    private static AlertDialog click(MainActivity activity, int row, int button)
    {
        Phone.groupRow(activity, row).findViewById(button).performClick();
        // Runs what the click left on the main looper, so a dialog it opens exists before it is
        // fetched.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static int storedMessages(MainActivity activity)
    {
        try (Cursor cursor = activity.getContentResolver().query(Uri.parse("content://sms"), null, null, null, null))
        {
            return cursor.getCount();
        }
    }

    @Test
    public void deleteRemovesTheThreadFromStoreAndList() throws Exception
    {
        MainActivity activity = startWithThreeThreads();

        AlertDialog dialog = click(activity, 1, R.id.ib_discard);
        assertEquals("Middle thread, newer", shadowOf(dialog).getMessage().toString());
        // In this app the negative button confirms the delete; cancelKeepsTheThread presses the
        // positive one.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Thread 2's two messages left the store: 4 minus 2.
        assertEquals(2, storedMessages(activity));
        // The remaining groups are renumbered, and the former third row is now no.2.
        assertEquals(Arrays.asList(
                "no.1 | 010-5555-6666 | 1 | Last thread | 2026-12-03 AM 09:00:00",
                "no.2 | 010-1111-2222 | 1 | First thread | 2026-12-01 AM 09:00:00"),
                Phone.screen(activity));
    }

    @Test
    public void cancelKeepsTheThread() throws Exception
    {
        MainActivity activity = startWithThreeThreads();
        List<String> before = Phone.screen(activity);

        click(activity, 1, R.id.ib_discard).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // All four messages are still stored, and the rows read as before.
        assertEquals(4, storedMessages(activity));
        assertEquals(before, Phone.screen(activity));
    }

    @Test
    public void playSpeaksTheLatestBodyOrQueuesEveryMessageWhenExpanded() throws Exception
    {
        MainActivity activity = startWithThreeThreads();
        ((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);

        // The volume was set above zero first, because at zero play opens a dialog instead, as the
        // next test checks.
        click(activity, 1, R.id.ib_play);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertEquals(Arrays.asList("Middle thread, newer"), shadowOf(tts).getSpokenTextList());
        // Collapsed, play speaks just the latest body and flushes the queue.
        assertEquals(TextToSpeech.QUEUE_FLUSH, shadowOf(tts).getQueueMode());

        ((ExpandableListView) activity.findViewById(R.id.lvExp)).expandGroup(1);
        click(activity, 1, R.id.ib_play);
        // Expanded, each message is spoken numbered, newest first, queued behind the rest. The
        // spoken list is cumulative, so its first entry is from the earlier play.
        assertEquals(Arrays.asList("Middle thread, newer", "1. Middle thread, newer", "2. Middle thread, older"), shadowOf(tts).getSpokenTextList());
        assertEquals(TextToSpeech.QUEUE_ADD, shadowOf(tts).getQueueMode());
    }

    @Test
    public void playAtVolumeZeroShowsTheVolumeDialogAndSpeaksNothing() throws Exception
    {
        MainActivity activity = startWithThreeThreads();

        AlertDialog dialog = click(activity, 0, R.id.ib_play);

        assertEquals(activity.getString(R.string.sms_mms_tts_title), shadowOf(dialog).getTitle().toString());
        // No TextToSpeech was created at all, so nothing was spoken.
        assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance());
    }

    @Test
    public void backTwiceWithinTwoSecondsFinishes() throws Exception
    {
        MainActivity activity = startWithThreeThreads();

        activity.onBackPressed();
        // A first press only shows the toast.
        assertEquals(activity.getString(R.string.backbutton), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // Past the two-second window, the next press counts as a first one again.
        Thread.sleep(2100);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals(2, ShadowToast.shownToastCount());

        activity.onBackPressed();
        // This press follows the previous one within the window, so the activity finishes and the
        // process is killed.
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
