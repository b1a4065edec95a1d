/*
 * Wraps one TextToSpeech engine as a process-wide singleton. getInstance builds it on first use,
 * onInit records whether the default locale can be spoken, and speak passes text to the engine
 * through the overload for the running API level while the on/off gate allows it. destroyTTS stops
 * and shuts down the engine and clears the instance, so the next getInstance starts a fresh
 * engine.
 */
package kr.co.tordevex.mysms;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.speech.tts.TextToSpeech;

import java.util.HashMap;
import java.util.Locale;

public class TTSUtils implements TextToSpeech.OnInitListener
{
    private Context mContext;
    private TextToSpeech mTts;

    /**
     * Shared by all callers; set when an instance is built and cleared only by destroyTTS.
     */
    private static TTSUtils mInstance;

    private boolean mIsTts = true;
    private boolean mTtsOnOff = true;

    private TTSUtils(Context context)
    {
        mContext = context;
        // The engine starts asynchronously and reports to onInit; speak does not wait for it or
        // check isTts.
        mTts = new TextToSpeech(mContext, this);
        mInstance = this;
    }

    public static TTSUtils getInstance(Context context)
    {
        if (mInstance == null)
        {
            mInstance = new TTSUtils(context);
        }

        return mInstance;
    }

    @Override
    public void onInit(int status)
    {
        // mIsTts starts true. A failed init sets it false, as does a successful init whose default
        // locale lacks data or support.
        if (status == TextToSpeech.SUCCESS)
        {
            // check language
            int result = mTts.isLanguageAvailable(Locale.getDefault());
            mIsTts = true;
            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED)
            {
                mIsTts = false;
            }
        }
        else
        {
            mIsTts = false;
        }
    }

    public void stopTTS()
    {
        if(mTts != null)
        {
            mTts.stop();
        }
    }

    public void destroyTTS()
    {
        if(mTts != null)
        {
            mTts.stop();
            mTts.shutdown();
        }
        mInstance = null;
    }

    public void SetTtsOnOff(boolean isTtsOnOff)
    {
        mTtsOnOff = isTtsOnOff;
    }

    /**
     * @return TTS 지원 여부 valeus
     */
    public boolean isTts()
    {
        return mIsTts;
    }

    /**
     * @return Speech중 여부 return
     */
    public boolean isSpeaking()
    {
        return mTts.isSpeaking();
    }

    /**
     * @param l
     * - locale info
     * @return LANG_MISSING_DATA, LANG_NOT_SUPPORTED return
     */
    public int setLanguage(Locale l)
    {
        return mTts.setLanguage(l);
    }

    /**
     * @return
     * - speak 결과 return (TTS off면 0)
     * @param
     * - p_s : speak할 텍스트
     * - p_mode : QUEUE_ADD, QUEUE_FLUSH
     */
    public int speak(String p_s, int p_mode)
    {
        // When the gate is off, 0 is returned without touching the engine. 0 is also
        // TextToSpeech.SUCCESS, so the return value cannot tell a skipped call from a queued one.
        if(mTtsOnOff == false)
        {
            return 0;
        }

        // check version
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            return ttsGreater21(p_s, p_mode);
        }
        else
        {
            return ttsUnder20(p_s, p_mode);
        }
    }

    private int ttsUnder20(String text, int queue_mode)
    {
        // The text doubles as the utterance id, so identical messages share one id.
        String utteranceId = text;
        HashMap<String, String> params = new HashMap<String, String>();
        params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceId);
        return mTts.speak(text, queue_mode, params);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private int ttsGreater21(String text, int queue_mode)
    {
        String utteranceId = text;
        return mTts.speak(text, queue_mode, null, utteranceId);
    }
}
