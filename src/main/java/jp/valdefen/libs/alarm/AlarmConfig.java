/*
 * Holds one alarm's settings and converts them to and from a compact JSON form with short keys.
 * The settings are a time of day, a weekday flag, repeat and snooze options, a title, and up to
 * five text/sound/delta slots that form a chain. parse(String) takes the id out of the JSON text
 * and hands the object to parse(String, JSONObject), which checks the fields and returns null
 * instead of throwing when a rule fails. toJSONObject writes the fields back under the same keys
 * that parse reads. A mutable chain count, advanced by incChainCount, is reduced modulo
 * getChainMax by getChainId to pick the current slot.
 */
package jp.valdefen.libs.alarm;

import android.text.TextUtils;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Cloneable so that clone can use Object.clone without a CloneNotSupportedException in
 * normal use.
 */
public class AlarmConfig implements Cloneable {
    private final static String TAG = "AlarmConfig";

    /**
     * A snooze interval of 60 seconds offered to callers; parse does not use it and defaults a
     * missing interval to 0 instead.
     */
    public final static int DEFAULT_SNOOZE_INTERVAL_SEC = 60;

    /**
     * Short JSON keys shared by parse and toJSONObject; renaming one makes JSON written under the
     * old key unreadable by parse, which then falls back to a default or rejects the config.
     */
    private final static String JSON_KEY_ID = "id";
    private final static String JSON_KEY_HOUR = "h";
    private final static String JSON_KEY_MINUTE = "m";
    private final static String JSON_KEY_SECOND = "sc";
    private final static String JSON_KEY_WEEKDAYFLAG = "w";
    private final static String JSON_KEY_ISREPEAT = "r";
    private final static String JSON_KEY_SNINTERVAL = "sn";
    private final static String JSON_KEY_ISSNOOZE = "s";
    private final static String JSON_KEY_TITLE = "tt";
    private final static String JSON_KEY_TEXT0 = "t0";
    private final static String JSON_KEY_TEXT1 = "t1";
    private final static String JSON_KEY_TEXT2 = "t2";
    private final static String JSON_KEY_TEXT3 = "t3";
    private final static String JSON_KEY_TEXT4 = "t4";
    private final static String JSON_KEY_SOUNDID0 = "s0";
    private final static String JSON_KEY_SOUNDID1 = "s1";
    private final static String JSON_KEY_SOUNDID2 = "s2";
    private final static String JSON_KEY_SOUNDID3 = "s3";
    private final static String JSON_KEY_SOUNDID4 = "s4";
    private final static String JSON_KEY_DELTA0 = "d0";
    private final static String JSON_KEY_DELTA1 = "d1";
    private final static String JSON_KEY_DELTA2 = "d2";
    private final static String JSON_KEY_DELTA3 = "d3";
    private final static String JSON_KEY_DELTA4 = "d4";
    private final static String JSON_KEY_CHAINCOUNT = "c";
    private final static String JSON_KEY_START = "start";

    private String mAlarmId;
    private int mHour;
    private int mMinute;
    private int mSecond;
    /**
     * Stored and serialised as a plain int; parse accepts any value without a range check.
     */
    private int mWeekdayFlag;
    private boolean mIsRepeat;
    /**
     * Never negative when built by parse, and 0 when the JSON lacks the key.
     */
    private int mSnoozeInterval;
    private boolean mIsSnooze;
    private String mTitle;
    /**
     * Slot 0 text, required non-empty by parse; texts 1 to 4 are optional, but each one needs the
     * text before it.
     */
    private String mText0;
    private String mText1;
    private String mText2;
    private String mText3;
    private String mText4;
    /**
     * Sound id paired with the same-numbered text; getChainMax counts a slot only when both its
     * text and its sound are non-null.
     */
    private String mSoundId0;
    private String mSoundId1;
    private String mSoundId2;
    private String mSoundId3;
    private String mSoundId4;
    /**
     * -1 when parse finds no key; a slot that is in use needs a positive delta.
     */
    private int mDelta0;
    private int mDelta1;
    private int mDelta2;
    private int mDelta3;
    private int mDelta4;
    /**
     * Grows through incChainCount and is written to JSON, so the position in the chain survives a
     * round trip; only its remainder modulo getChainMax affects getChainId.
     */
    private int mChainCount;
    private boolean mStartFlag;

    /**
     * super.clone already copies every field, mIsSnooze included, so the explicit assignments
     * below just repeat that copy; String fields are shared, which is harmless because String is
     * immutable. Returns null if cloning throws.
     */
    @Override
    public AlarmConfig clone() {
        AlarmConfig ret = null;

        try {
            ret = (AlarmConfig)super.clone();
            ret.mAlarmId = mAlarmId;
            ret.mHour = mHour;
            ret.mMinute = mMinute;
            ret.mSecond = mSecond;
            ret.mWeekdayFlag = mWeekdayFlag;
            ret.mIsRepeat = mIsRepeat;
            ret.mSnoozeInterval = mSnoozeInterval;
            ret.mTitle = mTitle;
            ret.mText0 = mText0;
            ret.mText1 = mText1;
            ret.mText2 = mText2;
            ret.mText3 = mText3;
            ret.mText4 = mText4;
            ret.mSoundId0 = mSoundId0;
            ret.mSoundId1 = mSoundId1;
            ret.mSoundId2 = mSoundId2;
            ret.mSoundId3 = mSoundId3;
            ret.mSoundId4 = mSoundId4;
            ret.mDelta0 = mDelta0;
            ret.mDelta1 = mDelta1;
            ret.mDelta2 = mDelta2;
            ret.mDelta3 = mDelta3;
            ret.mDelta4 = mDelta4;
            ret.mChainCount = mChainCount;
            ret.mStartFlag = mStartFlag;
        }
        catch (Exception e) {
            e.printStackTrace();
            ret = null;
        }

        return ret;
    }

    /**
     * Returns null on malformed JSON text, on a missing "id" key (getString throws), or when any
     * rule in the two-argument parse fails.
     */
    public static AlarmConfig parse(String jsonString) {
        AlarmConfig ret = null;

        try {
            JSONObject json = new JSONObject(jsonString);

            do {
                String alarmId = json.getString(JSON_KEY_ID);
                ret = parse(alarmId, json);
            } while (false);
        }
        catch (JSONException e) {
            e.printStackTrace();
            ret = null;
        }

        return ret;
    }

    /**
     * Checks the fields in a fixed order inside a do/while(false): each failed rule logs and
     * breaks with ret still null, and a missing h, m or sc key or a value of the wrong type throws
     * JSONException, which also yields null. Optional keys fall back to 0 for the weekday flag,
     * snooze interval and chain count, false for the booleans, null for texts and sounds, and -1
     * for deltas.
     */
    public static AlarmConfig parse(String alarmId, JSONObject jsonObject) {
        AlarmConfig ret = null;

        try {
            do {
                int hour = jsonObject.getInt(JSON_KEY_HOUR);
                // Accepts hours 0 to 23; for example 24 logs an error and the method returns null.
                if (hour < 0 || 23 < hour) {
                    Log.e(TAG, "hour is invalid. jsonObject=" + jsonObject);
                    break;
                }

                int minute = jsonObject.getInt(JSON_KEY_MINUTE);
                if (minute < 0 || 59 < minute) {
                    Log.e(TAG, "minute is invalid. jsonObject=" + jsonObject);
                    break;
                }

                int second = jsonObject.getInt(JSON_KEY_SECOND);
                if (second < 0 || 59 < second) {
                    Log.e(TAG, "second is invalid. jsonObject=" + jsonObject);
                    break;
                }

                // Any int is accepted here, with no range check.
                int weekdayFlag = 0;
                if (jsonObject.has(JSON_KEY_WEEKDAYFLAG)) {
                    weekdayFlag = jsonObject.getInt(JSON_KEY_WEEKDAYFLAG);
                }

                int snoozeInterval = 0;
                if (jsonObject.has(JSON_KEY_SNINTERVAL)) {
                    snoozeInterval = jsonObject.getInt(JSON_KEY_SNINTERVAL);
                }
                // An explicit negative interval is rejected; a missing key leaves 0, which passes.
                if (snoozeInterval < 0) {
                    Log.e(TAG, "snoozeInterval is invalid. jsonObject=" + jsonObject);
                    break;
                }

                boolean isRepeat = false;
                // getBoolean throws if the key holds something other than a boolean or a
                // true/false string, so a mistyped flag rejects the whole config instead of
                // reading as false.
                if (jsonObject.has(JSON_KEY_ISREPEAT) && jsonObject.getBoolean(JSON_KEY_ISREPEAT) == true) {
                    isRepeat = true;
                }

                boolean isSnooze = false;
                if (jsonObject.has(JSON_KEY_ISSNOOZE) && jsonObject.getBoolean(JSON_KEY_ISSNOOZE) == true) {
                    isSnooze = true;
                }

                String title = null;
                if (jsonObject.has(JSON_KEY_TITLE)) {
                    title = jsonObject.getString(JSON_KEY_TITLE);
                }
                // TextUtils.isEmpty is true for both null and a zero-length string, so a missing
                // key and an empty value both fail.
                if (TextUtils.isEmpty(title)) {
                    Log.e(TAG, "title is empty. jsonObject=" + jsonObject);
                    break;
                }

                String text0 = null;
                if (jsonObject.has(JSON_KEY_TEXT0)) {
                    text0 = jsonObject.getString(JSON_KEY_TEXT0);
                }
                if (TextUtils.isEmpty(text0)) {
                    Log.e(TAG, "text0 is empty. jsonObject=" + jsonObject);
                    break;
                }

                String soundId0 = null;
                if (jsonObject.has(JSON_KEY_SOUNDID0)) {
                    soundId0 = jsonObject.getString(JSON_KEY_SOUNDID0);
                }
                if (TextUtils.isEmpty(soundId0)) {
                    Log.e(TAG, "soundId0 is empty. jsonObject=" + jsonObject);
                    break;
                }

                // Texts and sounds for slots 1 to 4 are only read here; the chain rules below
                // check them together once all the deltas are known.
                String text1 = null;
                if (jsonObject.has(JSON_KEY_TEXT1)) {
                    text1 = jsonObject.getString(JSON_KEY_TEXT1);
                }

                String text2 = null;
                if (jsonObject.has(JSON_KEY_TEXT2)) {
                    text2 = jsonObject.getString(JSON_KEY_TEXT2);
                }

                String text3 = null;
                if (jsonObject.has(JSON_KEY_TEXT3)) {
                    text3 = jsonObject.getString(JSON_KEY_TEXT3);
                }

                String text4 = null;
                if (jsonObject.has(JSON_KEY_TEXT4)) {
                    text4 = jsonObject.getString(JSON_KEY_TEXT4);
                }

                String soundId1 = null;
                if (jsonObject.has(JSON_KEY_SOUNDID1)) {
                    soundId1 = jsonObject.getString(JSON_KEY_SOUNDID1);
                }

                String soundId2 = null;
                if (jsonObject.has(JSON_KEY_SOUNDID2)) {
                    soundId2 = jsonObject.getString(JSON_KEY_SOUNDID2);
                }

                String soundId3 = null;
                if (jsonObject.has(JSON_KEY_SOUNDID3)) {
                    soundId3 = jsonObject.getString(JSON_KEY_SOUNDID3);
                }

                String soundId4 = null;
                if (jsonObject.has(JSON_KEY_SOUNDID4)) {
                    soundId4 = jsonObject.getString(JSON_KEY_SOUNDID4);
                }

                // -1 marks an absent delta, and the chain rules reject it for any slot that is
                // used.
                int delta0 = -1;
                if (jsonObject.has(JSON_KEY_DELTA0)) {
                    delta0 = jsonObject.getInt(JSON_KEY_DELTA0);
                }

                int delta1 = -1;
                if (jsonObject.has(JSON_KEY_DELTA1)) {
                    delta1 = jsonObject.getInt(JSON_KEY_DELTA1);
                }

                int delta2 = -1;
                if (jsonObject.has(JSON_KEY_DELTA2)) {
                    delta2 = jsonObject.getInt(JSON_KEY_DELTA2);
                }

                int delta3 = -1;
                if (jsonObject.has(JSON_KEY_DELTA3)) {
                    delta3 = jsonObject.getInt(JSON_KEY_DELTA3);
                }

                int delta4 = -1;
                if (jsonObject.has(JSON_KEY_DELTA4)) {
                    delta4 = jsonObject.getInt(JSON_KEY_DELTA4);
                }

                // A second slot needs its own sound and two positive deltas, delta0 and delta1;
                // for example, text1 with no "d0" key leaves delta0 at -1 and fails.
                if (!TextUtils.isEmpty(text1)) {
                    if (TextUtils.isEmpty(soundId1)) {
                        Log.e(TAG, "soundId1 cannot be null when text1 is not null.");
                        break;
                    }
                    if (delta0 <= 0) {
                        Log.e(TAG, "delta0 must be positive number when text1 is not null.");
                        break;
                    }
                    if (delta1 <= 0) {
                        Log.e(TAG, "delta1 must be positive number when text1 is not null.");
                        break;
                    }
                }

                // Each later slot needs text in the slot before it, so slots fill from the front
                // without gaps: text2 without text1 fails here, and text3 with text2 but no text1
                // fails at the text2 check.
                if (!TextUtils.isEmpty(text2)) {
                    if (TextUtils.isEmpty(text1)) {
                        Log.e(TAG, "text1 cannot be null when text2 is not null.");
                        break;
                    }
                    if (TextUtils.isEmpty(soundId2)) {
                        Log.e(TAG, "soundId2 cannot be null when text2 is not null.");
                        break;
                    }
                    if (delta2 <= 0) {
                        Log.e(TAG, "delta2 must be positive number when text2 is not null.");
                        break;
                    }
                }

                if (!TextUtils.isEmpty(text3)) {
                    if (TextUtils.isEmpty(text2)) {
                        Log.e(TAG, "text2 cannot be null when text3 is not null.");
                        break;
                    }
                    if (TextUtils.isEmpty(soundId3)) {
                        Log.e(TAG, "soundId3 cannot be null when text3 is not null.");
                        break;
                    }
                    if (delta3 <= 0) {
                        Log.e(TAG, "delta3 must be positive number when text3 is not null.");
                        break;
                    }
                }

                if (!TextUtils.isEmpty(text4)) {
                    if (TextUtils.isEmpty(text3)) {
                        Log.e(TAG, "text3 cannot be null when text4 is not null.");
                        break;
                    }
                    if (TextUtils.isEmpty(soundId4)) {
                        Log.e(TAG, "soundId4 cannot be null when text4 is not null.");
                        break;
                    }
                    if (delta4 <= 0) {
                        Log.e(TAG, "delta4 must be positive number when text4 is not null.");
                        break;
                    }
                }

                // A missing key starts the chain at 0; a stored count resumes where it was saved.
                int chainCount = 0;
                if (jsonObject.has(JSON_KEY_CHAINCOUNT)) {
                    chainCount = jsonObject.getInt(JSON_KEY_CHAINCOUNT);
                }
                if (chainCount < 0) {
                    Log.e(TAG, "chainCount cannot be negative number.");
                    break;
                }

                boolean startFlag = false;
                if (jsonObject.has(JSON_KEY_START) && jsonObject.getBoolean(JSON_KEY_START) == true) {
                    startFlag = true;
                }

                // Uses the constructor that takes isSnooze, so the parsed snooze state is kept.
                ret = new AlarmConfig(alarmId, hour, minute, second,
                        weekdayFlag, isRepeat, snoozeInterval, isSnooze,
                        title, text0, text1, text2, text3, text4,
                        soundId0, soundId1, soundId2, soundId3, soundId4,
                        delta0, delta1, delta2, delta3, delta4,
                        chainCount, startFlag);
            } while (false);
        }
        catch (JSONException e) {
            e.printStackTrace();
            ret = null;
        }

        return ret;
    }

    /**
     * Same as the full constructor, with isSnooze fixed to false.
     */
    public AlarmConfig(String alarmId, int hour, int minute, int second,
            int weekdayFlag, boolean isRepeat, int snoozeInterval,
            String title, String text0, String text1, String text2, String text3, String text4,
            String soundId0, String soundId1, String soundId2, String soundId3, String soundId4,
            int delta0, int delta1, int delta2, int delta3, int delta4,
            int chainCount, boolean startFlag) {
        this(alarmId, hour, minute, second,
                weekdayFlag, isRepeat, snoozeInterval, false,
                title, text0, text1, text2, text3, text4,
                soundId0, soundId1, soundId2, soundId3, soundId4,
                delta0, delta1, delta2, delta3, delta4,
                chainCount, startFlag);
    }

    /**
     * Stores the arguments as given without any checks; only parse enforces ranges and slot rules,
     * so a config built here may hold values that parse would reject.
     */
    public AlarmConfig(String alarmId, int hour, int minute, int second,
            int weekdayFlag, boolean isRepeat, int snoozeInterval, boolean isSnooze,
            String title, String text0, String text1, String text2, String text3, String text4,
            String soundId0, String soundId1, String soundId2, String soundId3, String soundId4,
            int delta0, int delta1, int delta2, int delta3, int delta4,
            int chainCount, boolean startFlag) {
        super();

        mAlarmId = alarmId;
        mHour = hour;
        mMinute = minute;
        mSecond = second;
        mWeekdayFlag = weekdayFlag;
        mIsRepeat = isRepeat;
        mSnoozeInterval = snoozeInterval;
        mIsSnooze = isSnooze;
        mTitle = title;
        mText0 = text0;
        mText1 = text1;
        mText2 = text2;
        mText3 = text3;
        mText4 = text4;
        mSoundId0 = soundId0;
        mSoundId1 = soundId1;
        mSoundId2 = soundId2;
        mSoundId3 = soundId3;
        mSoundId4 = soundId4;
        mDelta0 = delta0;
        mDelta1 = delta1;
        mDelta2 = delta2;
        mDelta3 = delta3;
        mDelta4 = delta4;
        mChainCount = chainCount;
        mStartFlag = startFlag;
    }

    public String getId() {
        return mAlarmId;
    }

    /**
     * The only setter for the id, which parse(String) otherwise takes from JSON.
     */
    public void setId(String alarmId) {
        mAlarmId = alarmId;
    }

    public int getHour() {
        return mHour;
    }

    public int getMinute() {
        return mMinute;
    }

    public int getSecond() {
        return mSecond;
    }

    public int getWeekdayFlag() {
        return mWeekdayFlag;
    }

    public boolean isRepeat() {
        return mIsRepeat;
    }

    public int getSnoozeInterval() {
        return mSnoozeInterval;
    }

    public boolean isSnooze() {
        return mIsSnooze;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getText0() {
        return mText0;
    }

    public String getText1() {
        return mText1;
    }

    public String getText2() {
        return mText2;
    }

    public String getText3() {
        return mText3;
    }

    public String getText4() {
        return mText4;
    }

    public String getSoundId0() {
        return mSoundId0;
    }

    public String getSoundId1() {
        return mSoundId1;
    }

    public String getSoundId2() {
        return mSoundId2;
    }

    public String getSoundId3() {
        return mSoundId3;
    }

    public String getSoundId4() {
        return mSoundId4;
    }

    public int getDelta0() {
        return mDelta0;
    }

    public int getDelta1() {
        return mDelta1;
    }

    public int getDelta2() {
        return mDelta2;
    }

    public int getDelta3() {
        return mDelta3;
    }

    public int getDelta4() {
        return mDelta4;
    }

    public int getChainCount() {
        return mChainCount;
    }

    public void setChainCount(int chainCount) {
        mChainCount = chainCount;
    }

    public boolean getStartFlag() {
        return mStartFlag;
    }

    /**
     * No upper bound; getChainId wraps the count modulo the chain length.
     */
    public void incChainCount() {
        ++mChainCount;
    }

    /**
     * Counts slots from slot 0 upward while both the text and the sound are non-null, and stops at
     * the first gap; slot 0 always counts, so the result is 1 to 5. Unlike parse it tests for
     * null, not emptiness. For example, slots 1 and 2 filled and text3 null gives 3.
     */
    public int getChainMax() {
        int ret = 1;

        do {
            if (mText1 == null || mSoundId1 == null) {
                break;
            }

            ret++;

            if (mText2 == null || mSoundId2 == null) {
                break;
            }

            ret++;

            if (mText3 == null || mSoundId3 == null) {
                break;
            }

            ret++;

            if (mText4 == null || mSoundId4 == null) {
                break;
            }

            ret++;
        } while (false);

        return ret;
    }

    /**
     * The chain count modulo the chain length, or 0 when there is only one slot; for example, a
     * count of 7 with 3 slots gives 7 % 3 = 1, meaning slot 1.
     */
    public int getChainId() {
        int ret = 0;

        int max = getChainMax();
        if (max > 1) {
            ret = mChainCount % max;
        }

        return ret;
    }

    public void setSnooze(boolean isSnooze) {
        mIsSnooze = isSnooze;
    }

    public JSONObject toJSONObject() {
        return toJSONObject(false);
    }

    /**
     * Writes the fields under the keys parse reads. Booleans go in only when true and texts 1 to 4
     * only when non-null; a null sound id is written through put, which removes the key for a null
     * value. Deltas of -1 are written as -1. Returns null if a put throws.
     */
    public JSONObject toJSONObject(boolean includeId) {
        JSONObject jsonObject = null;

        try {
            do {
                jsonObject = new JSONObject();
                // The id is left out by default; parse(String) needs it, while parse(String,
                // JSONObject) takes it separately.
                if (includeId) {
                    jsonObject.put(JSON_KEY_ID, mAlarmId);
                }
                jsonObject.put(JSON_KEY_HOUR, mHour);
                jsonObject.put(JSON_KEY_MINUTE, mMinute);
                jsonObject.put(JSON_KEY_SECOND, mSecond);
                jsonObject.put(JSON_KEY_WEEKDAYFLAG, mWeekdayFlag);
                if (mIsRepeat) {
                    jsonObject.put(JSON_KEY_ISREPEAT, mIsRepeat);
                }
                jsonObject.put(JSON_KEY_SNINTERVAL, mSnoozeInterval);
                if (mIsSnooze) {
                    jsonObject.put(JSON_KEY_ISSNOOZE, mIsSnooze);
                }
                jsonObject.put(JSON_KEY_TITLE, mTitle);
                jsonObject.put(JSON_KEY_TEXT0, mText0);
                if (mText1 != null) {
                    jsonObject.put(JSON_KEY_TEXT1, mText1);
                }
                if (mText2 != null) {
                    jsonObject.put(JSON_KEY_TEXT2, mText2);
                }
                if (mText3 != null) {
                    jsonObject.put(JSON_KEY_TEXT3, mText3);
                }
                if (mText4 != null) {
                    jsonObject.put(JSON_KEY_TEXT4, mText4);
                }
                jsonObject.put(JSON_KEY_SOUNDID0, mSoundId0);
                jsonObject.put(JSON_KEY_SOUNDID1, mSoundId1);
                jsonObject.put(JSON_KEY_SOUNDID2, mSoundId2);
                jsonObject.put(JSON_KEY_SOUNDID3, mSoundId3);
                jsonObject.put(JSON_KEY_SOUNDID4, mSoundId4);
                jsonObject.put(JSON_KEY_DELTA0, mDelta0);
                jsonObject.put(JSON_KEY_DELTA1, mDelta1);
                jsonObject.put(JSON_KEY_DELTA2, mDelta2);
                jsonObject.put(JSON_KEY_DELTA3, mDelta3);
                jsonObject.put(JSON_KEY_DELTA4, mDelta4);
                jsonObject.put(JSON_KEY_CHAINCOUNT, mChainCount);
                if (mStartFlag) {
                    jsonObject.put(JSON_KEY_START, mStartFlag);
                }
            } while (false);
        }
        catch (JSONException e) {
            e.printStackTrace();
            jsonObject = null;
        }

        return jsonObject;
    }

    @Override
    public String toString() {
        // Includes the id, so the text has the form parse(String) accepts.
        return toJSONObject(true).toString();
    }
}
