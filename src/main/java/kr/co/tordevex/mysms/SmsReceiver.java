/*
 * Announces each incoming SMS by speech. On the SMS broadcast it checks the isTtsOnOff preference,
 * gets the shared TTSUtils engine, reads the sender from the first PDU, and speaks the contact
 * name, the formatted number or a generic notice. It uses Korean when the device language is "ko"
 * and English otherwise. Sender names come from a static number-to-contact map that phonebook
 * fills from the contacts provider whenever the map is empty. The static fields last as long as
 * the process, so the map, preferences and engine are reused across broadcasts.
 */
package kr.co.tordevex.mysms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.speech.tts.TextToSpeech;
import android.telephony.SmsMessage;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Locale;

public class SmsReceiver extends BroadcastReceiver
{
    /**
     * Keyed by the number string exactly as stored in contacts. onReceive looks up the raw
     * originating address, so a difference in spaces, dashes or country code means no match.
     */
    private static HashMap<String, classPhoneBook> m_listPhoneBook = new HashMap<String, classPhoneBook>();

    private static TTSUtils m_ttsUtils = null;
    /**
     * Fetched on the first broadcast and then reused for every later one.
     */
    private static SharedPreferences m_prefs_ment = null;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if(m_prefs_ment == null)
        {
            m_prefs_ment = PreferenceManager.getDefaultSharedPreferences(context);
        }

        if(m_prefs_ment != null)
        {
            // A missing key counts as on; only an explicit false returns here, before the engine
            // is fetched or any PDU is read.
            boolean isTtsOnOff = m_prefs_ment.getBoolean("isTtsOnOff", true);
            if (isTtsOnOff == false)
            {
                return;
            }
        }

        SmsMessage currentMessage;
        Bundle bundle = intent.getExtras();
        String szLang = Locale.getDefault().getLanguage();

        // Taken from getInstance on each broadcast, which makes a new engine once destroyTTS has
        // shut the last one down.
        m_ttsUtils = TTSUtils.getInstance(context.getApplicationContext());
        if(m_ttsUtils != null)
        {
            // Reopens the engine's speak gate on every broadcast, so an earlier SetTtsOnOff(false)
            // does not silence new messages.
            m_ttsUtils.SetTtsOnOff(true);
        }

        // Without extras there are no PDUs; the engine has already been fetched, but nothing is
        // spoken.
        if (bundle == null)
        {
            return;
        }

        try
        {
            // Loaded before parsing so the name lookup below can use the cache; it does nothing
            // once the map holds any entry.
            phonebook(context);

            Object[] pdusObj = (Object[]) bundle.get("pdus");
            if (pdusObj != null && pdusObj.length > 0)
            {
                // Android M and later pass the PDU encoding in the "format" extra for the
                // two-argument createFromPdu; older versions use the one-argument form. Only
                // pdusObj[0] is parsed because only the sender address is used and the body is
                // never read.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                {
                    String format = bundle.getString("format");
                    currentMessage = SmsMessage.createFromPdu((byte[]) pdusObj[0], format);
                }
                else
                {
                    // for lower versions
                    @SuppressWarnings("deprecation")
                    SmsMessage curSmsMessage0 = SmsMessage.createFromPdu((byte[]) pdusObj[0]);
                    currentMessage = curSmsMessage0;
                }

                String phoneNumber = currentMessage.getDisplayOriginatingAddress();
                // No sender address, so a fixed notice is spoken with no name or number.
                if(TextUtils.isEmpty(phoneNumber) == true)
                {
                    if(m_ttsUtils != null)
                    {
                        if (szLang.compareToIgnoreCase("ko") == 0)
                        {
                            // QUEUE_FLUSH drops whatever is still being spoken, so each new
                            // message interrupts the previous announcement.
                            m_ttsUtils.speak("발신자 정보가 없는 문자메세지가 왔습니다.", TextToSpeech.QUEUE_FLUSH);
                        }
                        else
                        {
                            m_ttsUtils.speak("Text message arrived.", TextToSpeech.QUEUE_FLUSH);
                        }
                    }
                }
                else
                {
                    // The sender is matched only as an exact string key in the contact cache.
                    if(m_listPhoneBook.get(phoneNumber) != null)
                    {
                        classPhoneBook _classPhoneBook = m_listPhoneBook.get(phoneNumber);
                        if(_classPhoneBook != null)
                        {
                            if(m_ttsUtils != null)
                            {
                                if (szLang.compareToIgnoreCase("ko") == 0)
                                {
                                    m_ttsUtils.speak(String.format("%s 님으로 부터 문자 메세지가 왔습니다.", _classPhoneBook.display_name), TextToSpeech.QUEUE_FLUSH);
                                }
                                else
                                {
                                    m_ttsUtils.speak(String.format("Text message arrived. %s", _classPhoneBook.display_name), TextToSpeech.QUEUE_FLUSH);
                                }
                            }
                        }
                    }
                    else
                    {
                        // Used when the sender is not in the contact cache, whether from no
                        // contacts, a failed query or an unknown number; it speaks the formatted
                        // number instead of a name.
                        String szPhoneNumber = Utils.getPhoneNumber(phoneNumber);

                        if(m_ttsUtils != null)
                        {
                            if(szLang.compareToIgnoreCase("ko") == 0)
                            {
                                m_ttsUtils.speak(String.format("%s 번호로 부터 문자 메세지가 왔습니다.", szPhoneNumber), TextToSpeech.QUEUE_FLUSH);
                            }
                            else
                            {
                                m_ttsUtils.speak(String.format("Text message arrived. %s", szPhoneNumber), TextToSpeech.QUEUE_FLUSH);
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Fills the static cache only while it is empty, so contacts added or edited later in the
     * process do not appear until the map is empty again.
     */
    private void phonebook(Context p_context)
    {
        if(m_listPhoneBook.size() <= 0)
        {
            Cursor _cursor_people = null;

            try
            {
                Uri uri_people = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
                String[] projection_people = new String[]
                        {
                                ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                                ContactsContract.CommonDataKinds.Phone.NUMBER,
                                ContactsContract.Contacts.DISPLAY_NAME
                        };

                // Rows come sorted by display name with localized collation, and this order
                // decides which contact's name is kept for a shared number.
                String sortOrder = String.format("%s COLLATE LOCALIZED ASC", ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
                _cursor_people = p_context.getContentResolver().query(uri_people, projection_people, null, null, sortOrder);
                if (_cursor_people.getCount() > 0)
                {
                    while (_cursor_people.moveToNext())
                    {
                        String _sz_phone_number = _cursor_people.getString(_cursor_people.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        // Only the first row for a number is kept; later contacts with the same
                        // number are skipped.
                        if(m_listPhoneBook.containsKey(_sz_phone_number) == false)
                        {
                            classPhoneBook _phonebook = new classPhoneBook();
                            _phonebook.phone_number = _sz_phone_number;
                            _phonebook.id = _cursor_people.getString(_cursor_people.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
                            _phonebook.display_name = _cursor_people.getString(_cursor_people.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

                            m_listPhoneBook.put(_phonebook.phone_number, _phonebook);
                        }
                    }
                }
            }
            catch (Exception e)
            {
                // Any exception during the query or the row reads is printed. Rows added before it
                // stay in the map, and if the map is still empty the next broadcast queries again.
                e.printStackTrace();
            }
            finally
            {
                // Closed in finally so the cursor is released both on success and after a caught
                // exception.
                if (_cursor_people != null)
                {
                    _cursor_people.close();
                }
            }
        }
    }
}
