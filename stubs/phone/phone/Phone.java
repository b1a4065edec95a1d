package phone;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.android.internal.telephony.gsm.SmsMessage;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import kr.co.tordevex.mysms.MainActivity;
import kr.co.tordevex.mysms.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * The start: plays the phone under Robolectric, the app's host.
 *   mvn -q test -Dtest=Phone -Dphone=FILE
 * Fills the SMS store and contacts (PhoneProvider) from FILE, launches MainActivity as Android
 * does, grants the permissions it asks for as a user would, and prints its screen: each group
 * row, and under it, expanded, each message row. Then it delivers each incoming SMS and prints
 * what the app spoke. FILE has one record a line, fields separated by |:
 *   contact|NAME|NUMBER
 *   sms|THREAD_ID|ADDRESS|TYPE|yyyy-MM-dd HH:mm|BODY
 *   incoming|NUMBER|BODY
 */
@RunWith(RobolectricTestRunner.class)
public class Phone
{
    @Test
    public void run() throws Exception
    {
        List<String> lines = Files.readAllLines(Paths.get(System.getProperty("phone")));
        fill(lines);
        MainActivity activity = start();
        ExpandableListView list = activity.findViewById(R.id.lvExp);
        for (int i = 0; i < list.getExpandableListAdapter().getGroupCount(); i++)
        {
            list.expandGroup(i);
        }
        System.out.println("Conversations:");
        for (String row : screen(activity))
        {
            System.out.println(row);
        }
        for (String line : lines)
        {
            String[] f = line.split("\\|", -1);
            if (f[0].equals("incoming"))
            {
                int before = spoken().size();
                deliver(f[1], f[2]);
                List<String> said = spoken().subList(before, spoken().size());
                System.out.println("Incoming SMS from \"" + f[1] + "\": " + (said.isEmpty() ? "spoke nothing" : "spoke \"" + String.join("\", \"", said) + "\""));
            }
        }
    }

    /** Registers the stand-in provider and fills it with the contact and sms records of lines. */
    public static void fill(List<String> lines) throws Exception
    {
        Robolectric.setupContentProvider(PhoneProvider.class, "sms;mms-sms;" + ContactsContract.AUTHORITY);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        for (int i = 0; i < lines.size(); i++)
        {
            String[] f = lines.get(i).split("\\|", -1);
            ContentValues values = new ContentValues();
            if (f[0].equals("contact"))
            {
                values.put(ContactsContract.CommonDataKinds.Phone.CONTACT_ID, i);
                values.put(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, f[1]);
                values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, f[2]);
                resolver.insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, values);
            }
            else if (f[0].equals("sms"))
            {
                values.put("thread_id", Long.parseLong(f[1]));
                values.put("address", f[2]);
                values.put("type", Integer.parseInt(f[3]));
                values.put("date", format.parse(f[4]).getTime());
                values.put("body", f[5]);
                resolver.insert(Uri.parse("content://sms"), values);
            }
        }
    }

    /** Launches MainActivity and answers its permission request by granting all it asks for. */
    public static MainActivity start()
    {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null)
        {
            shadowOf((Application) activity.getApplicationContext()).grantPermissions(request.requestedPermissions);
            // A new int array holds only 0, which is PERMISSION_GRANTED, so every permission is
            // reported granted; Android passes the user's actual answers.
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Delivers an SMS from number as the phone does: an SMS_RECEIVED broadcast carrying the SMS's
     * SMS-DELIVER PDU. The phone holds BROADCAST_SMS, which the app's receiver asks of its sender;
     * under Robolectric the sender is the app's own context, so that is where it is granted.
     */
    public static void deliver(String number, String body)
    {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.BROADCAST_SMS);
        byte[] message = SmsMessage.getDeliverPdu(null, number.isEmpty() ? "0" : number, body, 0L).encodedMessage;
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0); // no service centre address
        if (number.isEmpty())
        {
            // The builder refuses an empty sender, which the PDU allows: the sender's address
            // (after the first octet: its length in digits, its type, then the digits) gets 0
            // digits, the placeholder's one byte of digits dropped.
            pdu.write(message[0]);
            pdu.write(0);
            pdu.write(message[2]);
            pdu.write(message, 4, message.length - 4);
        }
        else
        {
            pdu.write(message, 0, message.length);
        }
        application.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[] { pdu.toByteArray() })
                .putExtra("format", "3gpp"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the app has spoken so far, through the TextToSpeech that TTSUtils made. */
    public static List<String> spoken()
    {
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        return tts == null ? new ArrayList<String>() : shadowOf(tts).getSpokenTextList();
    }

    /** Lays the list out on a screen tall enough to show all its rows. */
    private static ExpandableListView layOut(MainActivity activity)
    {
        ExpandableListView list = activity.findViewById(R.id.lvExp);
        // Far taller than a phone screen, so the list builds a view for every row instead of only
        // those that fit.
        list.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(100000, MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 100000);
        return list;
    }

    /** The row that the list shows for group i. */
    public static View groupRow(MainActivity activity, int i)
    {
        ExpandableListView list = layOut(activity);
        return list.getChildAt(list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(i)));
    }

    /** The texts of the list's rows, message rows indented. */
    public static List<String> screen(MainActivity activity)
    {
        ExpandableListView list = layOut(activity);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++)
        {
            View row = list.getChildAt(i);
            rows.add((row.findViewById(R.id.lblListSend) != null ? "    " : "") + texts(row));
        }
        return rows;
    }

    /** The texts of a row's TextViews in layout order, separated by " | ". */
    public static String texts(View view)
    {
        if (view instanceof TextView)
        {
            return ((TextView) view).getText().toString();
        }
        List<String> texts = new ArrayList<String>();
        if (view instanceof ViewGroup)
        {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
            {
                if (group.getChildAt(i) instanceof ViewGroup || group.getChildAt(i) instanceof TextView)
                {
                    texts.add(texts(group.getChildAt(i)));
                }
            }
        }
        return String.join(" | ", texts);
    }
}
