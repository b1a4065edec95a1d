package kr.co.tordevex.mysms;

import java.lang.reflect.Field;
import java.util.HashMap;

public class SmsReceiverTest
{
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
        Field field = c.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
