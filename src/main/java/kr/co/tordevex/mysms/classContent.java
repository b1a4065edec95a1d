/*
 * Message record for one child row: body goes on the send side when type is "1" and on the receive
 * side otherwise, and the row shows nIndex, address, date and message_type.
 */
package kr.co.tordevex.mysms;

import java.util.Date;

class classContent
{
    public long nIndex = 0;
    public String type = "";
    public String address = "";
    public String body = "";
    public String message_type = "";
    /**
     * No default value; the adapter formats it, so it must be set before binding.
     */
    public Date date;
    public classPhoneBook phonebook = null;

    public classContent()
    {
        nIndex = 0;
        type = "";
        address = "";
        body = "";
        message_type = "";
        phonebook = null;
    }

    public classContent(long p_index, String p_type, String p_address, String p_body, Date p_date, classPhoneBook p_phonebook)
    {
        nIndex = p_index;
        type = p_type;
        address = p_address;
        body = p_body;
        message_type = "";
        date = p_date;
        phonebook = p_phonebook;
    }
}
