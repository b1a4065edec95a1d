/*
 * Conversation group record: thread_id is what deleteSMS matches and deletes by, id keys the child
 * message list in the adapter's map, and display, msgcount, body and date fill the group row.
 */
package kr.co.tordevex.mysms;

import java.util.Date;

class classHeader
{
    public String no;
    public long thread_id = 0;
    public String id = "";
    public String display;
    public String address = "";
    public String body = "";
    public String msgcount = "";
    public boolean isSelected = false;
    public Date date;

    public classHeader()
    {
        no = "0";
        thread_id = 0;
        id = "";
        display = "";
        address = "";
        body = "";
        msgcount = "";
        isSelected = false;
    }

    /**
     * This constructor leaves display and no unset, as null.
     */
    public classHeader(long p_thread_id, String p_id, String p_address, String p_body, Date p_date, String p_msgcnt)
    {
        thread_id = p_thread_id;
        id = p_id;
        isSelected = false;
        address = p_address;
        body = p_body;
        date = p_date;
        msgcount = p_msgcnt;
    }
}
