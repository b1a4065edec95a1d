/*
 * A static helper that MainActivity uses to show each thread's sender as a formatted number.
 */
package kr.co.tordevex.mysms;

import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

public class Utils
{
    /**
     * @return the number in the Korean national format (01012345678 gives 010-1234-5678), or the
     * number unchanged where it can't be formatted
     */
    public static String getPhoneNumber(String p_number)
    {
        String szPhoneNumber = PhoneNumberUtils.formatNumber(p_number, "KR");
        // PhoneNumberUtils.formatNumber returns null for a number it can't format, which this
        // check catches.
        if(TextUtils.isEmpty(szPhoneNumber))
        {
            return p_number;
        }

        return szPhoneNumber;
    }
}
