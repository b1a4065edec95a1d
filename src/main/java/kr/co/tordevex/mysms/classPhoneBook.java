/*
 * Contact cache entry. SmsReceiver keys these by phone_number and speaks display_name when a
 * sender matches.
 */
package kr.co.tordevex.mysms;

class classPhoneBook
{
    public String id = "";
    public String display_name = "";
    public String phone_number = "";

    public classPhoneBook()
    {
        id = "";
        display_name = "";
        phone_number = "";
    }

    public classPhoneBook(String p_id, String p_name, String p_phonenumber)
    {
        id = p_id;
        display_name = p_name;
        phone_number = p_phonenumber;
    }
}
