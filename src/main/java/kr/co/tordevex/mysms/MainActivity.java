/*
 * Shows the phone's SMS conversations in an expandable list and keeps the announcement switch.
 * onCreate binds the adapter to listDataHeader and listDataChild, sets up the switch and the
 * screen-view hit, then either asks for the permissions on Android 6 and later or loads at once.
 * onRequestPermissionsResult loads once every permission is granted. loadSms fills both
 * collections from the SMS store and only then notifies the adapter. SetSpeech and SetSpeechAdd
 * pass text to the shared TTSUtils instance.
 */
package kr.co.tordevex.mysms;

import android.Manifest;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.Switch;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Lists the phone's SMS conversations, one group a thread (newest thread first), with the thread's
 * messages as its children.
 */
public class MainActivity extends Activity
{
    /**
     * Sent with requestPermissions; a result carrying any other code is ignored.
     */
    private static final int REQUEST_PERMISSIONS = 1;
    /**
     * isPermissionGranted requires every one of these, so a single denial leaves the list
     * unloaded.
     */
    private static final String[] PERMISSIONS = new String[]
            {
                    Manifest.permission.READ_SMS,
                    Manifest.permission.RECEIVE_SMS,
                    Manifest.permission.READ_CONTACTS
            };

    private ExpandableListAdapter listAdapter;
    /**
     * Groups in display order, one per thread; each header's id is its thread_id as text and is
     * the key into listDataChild.
     */
    private List<classHeader> listDataHeader = new ArrayList<classHeader>();
    /**
     * Maps a thread id as text to that thread's messages, newest first.
     */
    private HashMap<String, List<classContent>> listDataChild = new HashMap<String, List<classContent>>();
    private BackPressCloseHandler backPressCloseHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        ExpandableListView expListView = findViewById(R.id.lvExp);
        listAdapter = new ExpandableListAdapter(this, listDataHeader, listDataChild);
        expListView.setAdapter(listAdapter);

        backPressCloseHandler = new BackPressCloseHandler(this);

        // SmsReceiver reads isTtsOnOff before it announces an incoming SMS.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        Switch swTts = findViewById(R.id.sw_tts);
        // Defaults to on when the preference was never written.
        swTts.setChecked(prefs.getBoolean("isTtsOnOff", true));
        // Attached after setChecked, so restoring the saved state does not fire the listener.
        swTts.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                prefs.edit().putBoolean("isTtsOnOff", isChecked).apply();
                TTSUtils.getInstance(getApplicationContext()).SetTtsOnOff(isChecked);
            }
        });

        // The cast throws ClassCastException unless the app's Application is a
        // GoogleAnalyticsApplication.
        Tracker tracker = ((GoogleAnalyticsApplication) getApplication()).getDefaultTracker();
        tracker.setScreenName("MainActivity");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        // Below Android 6, permissions are granted at install. The short-circuit also keeps
        // checkSelfPermission, added in API 23, from running there.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && isPermissionGranted() == false)
        {
            requestPermissions(PERMISSIONS, REQUEST_PERMISSIONS);
        }
        else
        {
            loadSms();
        }
    }

    private boolean isPermissionGranted()
    {
        for(String permission : PERMISSIONS)
        {
            // Stops at the first permission not granted.
            if(checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
            {
                return false;
            }
        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Checks the live permission state, not grantResults; if any of the three is refused the
        // list stays empty.
        if(requestCode == REQUEST_PERMISSIONS && isPermissionGranted())
        {
            loadSms();
        }
    }

    /**
     * Reads every SMS newest first, so the first message seen of a thread is its latest, and the
     * threads come in the order of their latest messages.
     */
    private void loadSms()
    {
        String[] projection = new String[] { "_id", "thread_id", "address", "body", "date", "type" };
        // Sorts the whole store by date DESC: messages at 09:00, 09:05 and 18:20 arrive as 18:20,
        // 09:05, 09:00.
        Cursor _cursor = getContentResolver().query(Uri.parse("content://sms"), projection, null, null, "date DESC");
        // Without a cursor the list stays empty and the adapter is not notified.
        if(_cursor == null)
        {
            return;
        }

        try
        {
            while(_cursor.moveToNext())
            {
                long thread_id = _cursor.getLong(_cursor.getColumnIndex("thread_id"));
                String address = _cursor.getString(_cursor.getColumnIndex("address"));
                String body = _cursor.getString(_cursor.getColumnIndex("body"));
                Date date = new Date(_cursor.getLong(_cursor.getColumnIndex("date")));
                String type = _cursor.getString(_cursor.getColumnIndex("type"));

                String id = String.valueOf(thread_id);
                List<classContent> _listClassContent = listDataChild.get(id);
                // First row of this thread; rows come newest first, so the header takes the latest
                // address, body and date.
                if(_listClassContent == null)
                {
                    classHeader _classHeader = new classHeader(thread_id, id, address, body, date, "");
                    // For example, 0212345678 is shown as 02-1234-5678.
                    _classHeader.display = Utils.getPhoneNumber(address);
                    listDataHeader.add(_classHeader);

                    _listClassContent = new ArrayList<classContent>();
                    listDataChild.put(id, _listClassContent);
                }

                // Numbered by position in the thread, 1 for the newest: of messages at 09:05 and
                // 09:00, the 09:05 one is 1.
                classContent _classContent = new classContent(_listClassContent.size() + 1, type, address, body, date, null);
                _classContent.message_type = "SMS";
                _listClassContent.add(_classContent);
            }
        }
        finally
        {
            _cursor.close();
        }

        // Counts are filled after the loop, when every thread's list is complete.
        for(classHeader _classHeader : listDataHeader)
        {
            _classHeader.msgcount = String.valueOf(listDataChild.get(_classHeader.id).size());
        }

        // One notification once all rows are in.
        listAdapter.notifyDataSetChanged();
    }

    public void SetSpeech(String p_text)
    {
        // QUEUE_FLUSH cuts off what is being spoken; SetSpeechAdd's QUEUE_ADD queues after it
        // instead.
        TTSUtils.getInstance(getApplicationContext()).speak(p_text, TextToSpeech.QUEUE_FLUSH);
    }

    public void SetSpeechAdd(String p_text)
    {
        TTSUtils.getInstance(getApplicationContext()).speak(p_text, TextToSpeech.QUEUE_ADD);
    }

    /**
     * Called by the adapter after it removed a deleted thread from its collections.
     */
    public void Sms_Delete_Refresh()
    {
        listAdapter.notifyDataSetChanged();
    }

    @Override
    public void onBackPressed()
    {
        backPressCloseHandler.onBackPressed();
    }
}
