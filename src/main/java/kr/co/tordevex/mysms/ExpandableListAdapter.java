/*
 * Binds conversation groups and their messages to an expandable list: each classHeader is a group
 * row, and its messages are looked up in the child map under that header's id. Group rows carry a
 * delete button that removes the whole thread from the system SMS/MMS provider, and a play button
 * that passes text to MainActivity's speech methods. The play handler and deleteSMS cast the
 * context to MainActivity, so the adapter must be built with that activity. The header list and
 * child map belong to the caller; deleteSMS changes them in place and then calls
 * MainActivity.Sms_Delete_Refresh.
 */
package kr.co.tordevex.mysms;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;

public class ExpandableListAdapter extends BaseExpandableListAdapter
{

    private Context _context;
    private List<classHeader> _listDataHeader; // header titles
    // child data keyed by header id
    private HashMap<String, List<classContent>> _listDataChild;

    /**
     * One formatter serves group and child dates; 'a' adds the locale's AM/PM marker next to the
     * 24-hour HH field. SimpleDateFormat is not thread-safe, so keep its use on the UI thread.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd a HH:mm:ss");

    /**
     * Stores the caller's list and map references as given, so removals made by deleteSMS and
     * changes made by the caller are seen on both sides.
     */
    public ExpandableListAdapter(Context context, List<classHeader> listDataHeader, HashMap<String, List<classContent>> listChildData)
    {
        this._context = context;
        this._listDataHeader = listDataHeader;
        this._listDataChild = listChildData;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition)
    {
        Object objReturn = null;

        // Returns null when there are no groups, when the child map is empty, or when the header's
        // id has no list; an out-of-range position still throws from List.get.
        if(_listDataHeader.size() > 0)
        {
            classHeader _classHeader = this._listDataHeader.get(groupPosition);
            if(_classHeader != null)
            {
                if(_listDataChild.size() > 0)
                {
                    List<classContent> _listClassContent = this._listDataChild.get(_classHeader.id);
                    if(_listClassContent != null)
                    {
                        objReturn = _listClassContent.get(childPosition);
                    }
                }
            }
        }

        return objReturn;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition)
    {
        // Child and group ids are just positions, which is why hasStableIds returns false.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
    {
        ViewHolderChild holderChild;

        LayoutInflater infalInflater = (LayoutInflater) this._context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflates list_item only when no recycled row is passed in, and keeps its four TextViews
        // in a ViewHolderChild tag so recycled rows skip findViewById.
        if (convertView == null)
        {
            convertView = infalInflater.inflate(R.layout.list_item, null);
            holderChild = new ViewHolderChild();

            holderChild.txtListChildAddress = convertView.findViewById(R.id.lblListItemAddress);
            holderChild.txtListChildDate = convertView.findViewById(R.id.lblListItemDate);
            holderChild.txtListChildSend = convertView.findViewById(R.id.lblListSend);
            holderChild.txtListChildRecv = convertView.findViewById(R.id.lblListReceive);

            convertView.setTag(holderChild);
        }
        else
        {
            holderChild = (ViewHolderChild) convertView.getTag();
        }

        if(convertView != null)
        {
            classContent childText = (classContent)getChild(groupPosition, childPosition);
            if(childText != null)
            {
                // Example: nIndex 3 with address A shows as "3. A". The date line below is the
                // formatted date followed by message_type in brackets, so date must be set before
                // binding.
                holderChild.txtListChildAddress.setText(String.format("%d. %s", childText.nIndex, childText.address));
                holderChild.txtListChildDate.setText(String.format("%s [%s]", sdf.format(childText.date), childText.message_type));

                // Type "1" puts the body in the send view at weight 0.2 and blanks the receive
                // view at 0.8; any other type mirrors this. Both views are reset on every bind
                // because a recycled row may still hold the other side's text and background.
                if(childText.type.equals("1"))
                {
                    LinearLayout.LayoutParams params_send = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0.2f);
                    holderChild.txtListChildSend.setLayoutParams(params_send);
                    holderChild.txtListChildSend.setText(childText.body);
                    holderChild.txtListChildSend.setBackgroundResource(R.drawable.shape_send);

                    LinearLayout.LayoutParams params_recv = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0.8f);
                    holderChild.txtListChildRecv.setLayoutParams(params_recv);
                    holderChild.txtListChildRecv.setText("");
                    holderChild.txtListChildRecv.setBackgroundResource(0);
                }
                else
                {
                    LinearLayout.LayoutParams params_send = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0.8f);
                    holderChild.txtListChildSend.setLayoutParams(params_send);
                    holderChild.txtListChildSend.setText("");
                    holderChild.txtListChildSend.setBackgroundResource(0);

                    LinearLayout.LayoutParams params_recv = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0.2f);
                    holderChild.txtListChildRecv.setLayoutParams(params_recv);
                    holderChild.txtListChildRecv.setText(childText.body);
                    holderChild.txtListChildRecv.setBackgroundResource(R.drawable.shape_recv);
                }
            }
        }

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition)
    {
        // Same lookup as getChild; a group with no entry in the map reports 0 children instead of
        // failing.
        int nChildrenCount = 0;

        if(_listDataHeader.size() > 0)
        {
            classHeader _classHeader = this._listDataHeader.get(groupPosition);
            if(_classHeader != null)
            {
                if(_listDataChild.size() > 0)
                {
                    List<classContent> _listClassContent = this._listDataChild.get(_classHeader.id);
                    if(_listClassContent != null)
                    {
                        nChildrenCount = _listClassContent.size();
                    }
                }
            }
        }

        return nChildrenCount;
    }

    @Override
    public Object getGroup(int groupPosition)
    {
        Object objReturn = null;

        // Returns null when the header list is empty; getGroupView then leaves the row unbound.
        if(_listDataHeader.size() > 0)
        {
            objReturn = this._listDataHeader.get(groupPosition);
        }

        return objReturn;
    }

    @Override
    public int getGroupCount()
    {
        return this._listDataHeader.size();
    }

    @Override
    public long getGroupId(int groupPosition)
    {
        return groupPosition;
    }

    /**
     * Caches the group row's views. Any field may be null if list_group lacks that id, so
     * getGroupView checks each one before use.
     */
    private static class ViewHolder
    {
        private TextView   tv_no;
        private TextView   lblListAddress;
        private TextView   lblListMsgCount;
        private TextView   lblListBody;
        private TextView   lblListDate;
        private ImageButton  ib_discard;
        private ImageButton  ib_play;
    }

    /**
     * Caches child-row views; these are used without null checks, so list_item must contain all
     * four ids.
     */
    private static class ViewHolderChild
    {
        private TextView txtListChildAddress;
        private TextView txtListChildDate;
        private TextView txtListChildSend;
        private TextView txtListChildRecv;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
    {
        ViewHolder holder;

        LayoutInflater infalInflater = (LayoutInflater) this._context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (convertView == null)
        {
            convertView = infalInflater.inflate(R.layout.list_group, null);
            holder = new ViewHolder();

            holder.tv_no        = convertView.findViewById(R.id.tv_no);
            holder.lblListAddress    = convertView.findViewById(R.id.lblListAddress);
            holder.lblListMsgCount    = convertView.findViewById(R.id.lblListMsgCount);
            holder.lblListBody    = convertView.findViewById(R.id.lblListBody);
            holder.lblListDate  = convertView.findViewById(R.id.lblListDate);
            holder.ib_discard = convertView.findViewById(R.id.ib_discard);
            holder.ib_play = convertView.findViewById(R.id.ib_play);

            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }

        if(convertView != null)
        {
            final classHeader headerTitle = (classHeader)getGroup(groupPosition);

            if(headerTitle != null)
            {
                if(holder.tv_no != null)
                {
                    // Shows the 1-based position, e.g. groupPosition 0 as "no.1"; the number
                    // follows the current list order, not the thread.
                    holder.tv_no.setText(String.format("no.%d", groupPosition + 1));
                }

                if(holder.lblListAddress != null)
                {
                    holder.lblListAddress.setText(headerTitle.display);
                }

                if(holder.lblListMsgCount != null)
                {
                    // msgcount is a String, so this is the CharSequence overload of setText; an
                    // int here would be read as a resource id.
                    holder.lblListMsgCount.setText(headerTitle.msgcount);
                }

                if(holder.lblListBody != null)
                {
                    holder.lblListBody.setText(headerTitle.body);
                }

                if(holder.lblListDate != null)
                {
                    holder.lblListDate.setText(sdf.format(headerTitle.date));
                }

                if(holder.ib_discard != null)
                {
                    // Not focusable, so the button does not take focus from the group row and the
                    // row can still be clicked to expand or collapse.
                    holder.ib_discard.setFocusable(false);
                    // The header is stored in the tag and read back at click time, so a recycled
                    // row acts on the header it was bound to last.
                    holder.ib_discard.setTag(headerTitle);
                    holder.ib_discard.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            final classHeader _classHeaderTemp = (classHeader)v.getTag();
                            if(_classHeaderTemp != null)
                            {
                                AlertDialog.Builder builder = new AlertDialog.Builder(_context);
                                // The negative button is the delete action and the positive button
                                // is cancel; only the delete choice calls deleteSMS, using the
                                // thread id from the tagged header.
                                builder.setTitle(_context.getString(R.string.mms_delete_title))
                                        .setMessage(_classHeaderTemp.body)
                                        .setNegativeButton(_context.getString(R.string.mms_delete), new DialogInterface.OnClickListener()
                                        {
                                            public void onClick(DialogInterface dialog, int whichButton)
                                            {
                                                deleteSMS(_classHeaderTemp.thread_id);
                                            }
                                        })
                                        .setPositiveButton(_context.getString(R.string.mms_cancel), new DialogInterface.OnClickListener()
                                        {
                                            public void onClick(DialogInterface dialog, int whichButton)
                                            {
                                            }
                                        });
                                AlertDialog dialog = builder.create();
                                dialog.show();
                            }
                        }
                    });
                }

                if(holder.ib_play != null)
                {
                    holder.ib_play.setFocusable(false);
                    holder.ib_play.setTag(headerTitle);
                    holder.ib_play.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // -1: volume unknown (no AudioManager), play anyway
                            int nCurrentVolume = -1;
                            AudioManager audioManager = (AudioManager)_context.getSystemService(Context.AUDIO_SERVICE);
                            if(audioManager != null)
                            {
                                nCurrentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                            }
                            
                            // Speech is checked against the STREAM_MUSIC volume. At exactly 0 a
                            // notice dialog is shown and nothing is spoken.
                            if(nCurrentVolume == 0)
                            {
                                AlertDialog.Builder builder = new AlertDialog.Builder(_context);
                                builder.setTitle(_context.getString(R.string.sms_mms_tts_title))
                                        .setMessage(_context.getString(R.string.sms_mms_tts_message))
                                        .setPositiveButton(_context.getString(R.string.popup_ok), new DialogInterface.OnClickListener()
                                        {
                                            public void onClick(DialogInterface dialog, int whichButton)
                                            {
                                            }
                                        });
                                AlertDialog dialog = builder.create();
                                dialog.show();
                            }
                            else
                            {
                                final classHeader _classHeaderTemp = (classHeader) v.getTag();
                                if (_classHeaderTemp != null)
                                {
                                    // isExpanded is the value from when this row was last bound.
                                    // When expanded, every child body is queued through
                                    // SetSpeechAdd with a 1-based number, so two messages give "1.
                                    // first" then "2. second". When collapsed, only the header
                                    // body goes to SetSpeech.
                                    if (isExpanded)
                                    {
                                        if (_listDataChild.size() > 0) {
                                            List<classContent> _listClassContent = _listDataChild.get(_classHeaderTemp.id);
                                            int nTotalSize = _listClassContent != null ? _listClassContent.size() : 0;

                                            if (_listClassContent != null && nTotalSize > 0) {
                                                MainActivity _mainActivity = (MainActivity) _context;
                                                if (_mainActivity != null) {
                                                    for (int i = 0; i < nTotalSize; i++) {
                                                        _mainActivity.SetSpeechAdd(String.format("%d. %s", i + 1, _listClassContent.get(i).body));
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    else
                                    {
                                        MainActivity _mainActivity = (MainActivity) _context;
                                        if (_mainActivity != null) {
                                            _mainActivity.SetSpeech(_classHeaderTemp.body);
                                        }
                                    }
                                }
                            }
                        }
                    });
                }
            }
        }

        return convertView;
    }

    @Override
    public boolean hasStableIds()
    {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition)
    {
        return true;
    }

    /**
     * Deletes every message of the thread through the mms-sms conversations provider. The local
     * lists are changed only if the provider reports at least one deleted row.
     */
    private void deleteSMS(long p_thread_id)
    {
        ContentResolver _cr = _context.getContentResolver();

        try
        {
            Uri _uri_mms_sms = Uri.parse("content://mms-sms/conversations");
            // The thread id is formatted into the selection with no selection args. A refusal or
            // missing permission lands in the catch below and leaves the lists unchanged.
            int nDelCount = _cr.delete(_uri_mms_sms, String.format("thread_id=%d", p_thread_id), null);
            if(nDelCount > 0)
            {
                int nTotal = _listDataHeader.size();

                classHeader _clsHeader = null;

                // Stops at the first header with this thread_id, because continuing an index loop
                // after a removal would skip the next element. The child list is removed by the
                // header's id before the header itself is removed.
                for(int i = 0; i < nTotal; i++)
                {
                    _clsHeader = _listDataHeader.get(i);
                    if(_clsHeader.thread_id == p_thread_id)
                    {
                        _listDataChild.remove(_clsHeader.id); //먼저 찾아서 지우고
                        _listDataHeader.remove(_clsHeader); //UI 적용

                        break;
                    }
                }

                // This method does not call notifyDataSetChanged; redrawing after the removal is
                // left to Sms_Delete_Refresh.
                MainActivity _mainActivity = (MainActivity) _context;
                if (_mainActivity != null)
                {
                    _mainActivity.Sms_Delete_Refresh();
                }
            }
        }
        catch (Exception ex)
        {
            // Errors are only printed, and the user sees no message.
            ex.printStackTrace();
        }
    }
}
