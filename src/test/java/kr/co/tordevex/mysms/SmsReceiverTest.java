/*
 * Checks what the app says aloud when an SMS arrives, by filling contacts through Phone and
 * delivering an SMS_RECEIVED broadcast as the phone would. TTSUtils and SmsReceiver keep their
 * engine, settings and phone book in static fields. So resetStatics clears them before each test,
 * both here and in MainActivityTest.
 */
package kr.co.tordevex.mysms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.preference.PreferenceManager;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import phone.Phone;

@RunWith(RobolectricTestRunner.class)
public class SmsReceiverTest
{
    private static final List<String> CONTACTS = Arrays.asList("contact|Kim Minji|01012345678", "contact|Park Jisoo|0212345678");

    /** Robolectric resets its own shadows between tests, not the app's statics. */
    static void resetStatics() throws Exception
    {
        setStatic(TTSUtils.class, "mInstance", null);
        setStatic(SmsReceiver.class, "m_ttsUtils", null);
        setStatic(SmsReceiver.class, "m_prefs_ment", null);
        setStatic(SmsReceiver.class, "m_listPhoneBook", new HashMap<String, classPhoneBook>());
    }

    private static void setStatic(Class<?> c, String name, Object value) throws Exception
    {
        // getDeclaredField reaches private statics; a renamed field makes every test fail with
        // NoSuchFieldException.
        Field field = c.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    @Before
    public void freshStatics() throws Exception
    {
        resetStatics();
    }

    /** What the app speaks for an SMS from number, with the phone's records filled in. */
    private static List<String> spokenFor(List<String> records, String number) throws Exception
    {
        Phone.fill(records);
        Phone.deliver(number, "Hello");
        return Phone.spoken();
    }

    @Test
    public void speaksTheContactsName() throws Exception
    {
        assertEquals(Arrays.asList("Text message arrived. Kim Minji"), spokenFor(CONTACTS, "01012345678"));
    }

    @Test
    public void speaksTheFormattedNumberWithNoContacts() throws Exception
    {
        // With no contacts, the sender falls back to its number, formatted as 010-1234-5678.
        assertEquals(Arrays.asList("Text message arrived. 010-1234-5678"), spokenFor(Collections.<String>emptyList(), "01012345678"));
    }

    @Test
    public void speaksTheFormattedNumberOfASenderNotInContacts() throws Exception
    {
        // A sender missing from contacts also falls back to the formatted number.
        assertEquals(Arrays.asList("Text message arrived. 010-7777-8888"), spokenFor(CONTACTS, "01077778888"));
    }

    @Test
    public void speaksAgainAfterTheEngineIsDestroyed() throws Exception
    {
        Phone.fill(CONTACTS);
        Phone.deliver("01012345678", "Hello");
        // After the engine is destroyed, the next SMS must still be spoken. Phone.spoken reads
        // only the newest TextToSpeech, so the first announcement is not in the list.
        TTSUtils.getInstance(RuntimeEnvironment.getApplication()).destroyTTS();
        Phone.deliver("0212345678", "Hello");

        assertEquals(Arrays.asList("Text message arrived. Park Jisoo"), Phone.spoken());
    }

    @Test
    public void speaksAGenericSentenceWithNoSender() throws Exception
    {
        // An empty sender gives the sentence without any name.
        assertEquals(Arrays.asList("Text message arrived."), spokenFor(CONTACTS, ""));
    }

    @Test
    @Config(qualifiers = "ko")
    public void speaksKoreanWhenTheLanguageIsKorean() throws Exception
    {
        // The ko qualifier gives the app Korean resources, so the sentence puts the name first.
        assertEquals(Arrays.asList("Kim Minji 님으로 부터 문자 메세지가 왔습니다."), spokenFor(CONTACTS, "01012345678"));
    }

    @Test
    public void switchingAnnouncementsOffSilencesTheNextSms() throws Exception
    {
        Phone.fill(CONTACTS);
        MainActivity activity = Phone.start();

        // The switch starts on, so one click turns it off and its listener stores false.
        activity.findViewById(R.id.sw_tts).performClick();
        Phone.deliver("01012345678", "Hello");

        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("isTtsOnOff", true));
        // Either no TextToSpeech was made or it spoke nothing.
        assertEquals(Collections.emptyList(), Phone.spoken());
    }
}
