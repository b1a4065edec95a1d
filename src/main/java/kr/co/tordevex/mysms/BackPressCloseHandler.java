/*
 * Implements press-back-twice-to-exit for MainActivity. The first press shows a short toast and
 * opens a two-second window; a second press inside that window cancels the toast, finishes the
 * activity and kills the process.
 */
package kr.co.tordevex.mysms;

import android.widget.Toast;

public class BackPressCloseHandler
{
    private long backKeyPressedTime = 0;
    private Toast toast = null;
    private MainActivity activity = null;

    public BackPressCloseHandler(MainActivity context)
    {
        activity = context;
    }

    public void onBackPressed()
    {
        // Example: a press at t=0 shows the guide; a press at t=1500 ms exits, while a press at
        // t=2500 ms just restarts the window.
        if(System.currentTimeMillis() > backKeyPressedTime + 2000)
        {
            backKeyPressedTime = System.currentTimeMillis();
            showGuide();
        }
        else if(System.currentTimeMillis() <= backKeyPressedTime + 2000)
        {
            if(toast != null)
            {
                toast.cancel();
            }

            if(activity != null)
            {
                activity.finish();
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }
    }

    public void showGuide()
    {
        String szMessage = activity.getResources().getText(R.string.backbutton).toString();

        toast = Toast.makeText(activity, szMessage, Toast.LENGTH_SHORT);
        if(toast != null)
        {
            toast.show();
        }
    }
}
