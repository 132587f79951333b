/*
 * Checks the rules under the alarm jobs directly, without ringing anything. It covers the
 * notification id counter going on across AlarmUtil instances, cleanup of saved settings,
 * AlarmConfig's validation and round trip, which text and sound each chain count selects,
 * DateUtil's next-time and past/future arithmetic, and AlarmConverter's asset decryption into the
 * cache. Settings are written straight through AlarmSettings.register and read back through a
 * fresh AlarmSettings.
 */
package jp.valdefen.libs.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Job 13 (saved alarms kept right) and the rules that the alarm jobs rest on: the register JSON's
 * checks, the chain, the next time, and the sound asset's decryption.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmRulesTest {
    /**
     * A minimal valid one-stage body. Each null case below changes or adds one field to break a
     * single rule.
     */
    static final String BASE = "\"id\":\"x\",\"tt\":\"T\",\"t0\":\"a\",\"s0\":\"default\",\"h\":7,\"m\":0,\"sc\":0";
    final AlarmApplication app = (AlarmApplication) RuntimeEnvironment.getApplication();

    /**
     * Fixes every argument except the id, the time and the repeat flag to constants.
     */
    static void save(AlarmSettings settings, String id, int hour, int minute, int second, boolean repeat) {
        settings.register(id, hour, minute, second, 0, repeat, 0, false, "T", "a", null, null, null, null,
                "default", null, null, null, null, 0, 0, 0, 0, 0, 0, false);
    }

    /** One-shots at 00:00:00 (past) and 23:59:59 (future), and a daily one at 00:00:00. */
    AlarmSettings savePastFutureAndDaily() {
        AlarmSettings settings = new AlarmSettings(app);
        save(settings, "past_0", 0, 0, 0, false);
        save(settings, "future_0", 23, 59, 59, false);
        save(settings, "daily_0", 0, 0, 0, true);
        return settings;
    }

    Set<String> savedIds() throws Exception {
        Set<String> ids = new TreeSet<>();
        new JSONObject(new AlarmSettings(app).getSettingsJson()).keys().forEachRemaining(ids::add);
        return ids;
    }

    @Test
    public void notificationIdCounterGoesOnInANewProcess() {
        // The counter starts at 1, and a new AlarmUtil continues from 3, so the count outlives the
        // instance.
        assertEquals(1, app.getAlarmUtil().getAndIncNotificationId());
        assertEquals(2, app.getAlarmUtil().getAndIncNotificationId());
        assertEquals(3, new AlarmUtil(app).getAndIncNotificationId());
    }

    @Test
    public void registerAgainDropsPastOneShotsAndSetsTheRest() throws Exception {
        // past_0 is already past and does not repeat, so registerAgain is expected to drop it.
        // future_0 and daily_0 are kept and set as alarm clocks.
        savePastFutureAndDaily();
        new AlarmUtil(app).registerAgain(app);
        assertEquals(Set.of("daily_0", "future_0"), savedIds());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        assertEquals(Set.of("daily_0", "future_0"), new TreeSet<>(AlarmJobsTest.scheduledIds(alarms)));
    }

    @Test
    public void oldAndUnrepeatedSettingsAreDropped() throws Exception {
        AlarmSettings settings = savePastFutureAndDaily();
        save(settings, "weekly_3", 0, 0, 0, false);
        // weekly_3 is kept even though it is saved at the same past time with repeat false, while
        // past_0 goes.
        settings.unregisterOld();
        assertEquals(Set.of("daily_0", "future_0", "weekly_3"), savedIds());

        AlarmUtil util = new AlarmUtil(app);
        // future_0 has repeat false and is deleted, while daily_0 has repeat set and stays.
        util.deleteSettingIfNotRepeated("future_0");
        util.deleteSettingIfNotRepeated("daily_0");
        assertEquals(Set.of("daily_0", "weekly_3"), savedIds());
    }

    @Test
    public void registerJsonIsChecked() {
        assertNotNull(AlarmConfig.parse("{" + BASE + "}"));
        // Each null case breaks one rule: h of 24, a negative sn, t1 without s1, a d0 of 0, stage
        // 2 without stage 1, and a negative c.
        assertNull(AlarmConfig.parse("{" + BASE.replace("\"h\":7", "\"h\":24") + "}"));
        assertNull(AlarmConfig.parse("{" + BASE + ",\"sn\":-1}"));
        assertNull(AlarmConfig.parse("{" + BASE + ",\"t1\":\"b\",\"d0\":5,\"d1\":5}"));
        assertNull(AlarmConfig.parse("{" + BASE + ",\"t1\":\"b\",\"s1\":\"default\",\"d0\":0,\"d1\":5}"));
        assertNull(AlarmConfig.parse("{" + BASE + ",\"t2\":\"c\",\"s2\":\"default\",\"d2\":5}"));
        assertNull(AlarmConfig.parse("{" + BASE + ",\"c\":-1}"));

        // Two stages give a chain max of 2, and c of 3 is expected to come out as chain id 1.
        // toString must parse back to the same text.
        AlarmConfig chain = AlarmConfig.parse("{" + BASE + ",\"t1\":\"b\",\"s1\":\"default\",\"d0\":5,\"d1\":5,\"c\":3,\"r\":true}");
        assertEquals(2, chain.getChainMax());
        assertEquals(1, chain.getChainId());
        assertEquals(chain.toString(), AlarmConfig.parse(chain.toString()).toString());
    }

    @Test
    public void chainStagesFollowTheCountUntilTheLast() throws Exception {
        AlarmConfig chain = AlarmConfig.parse("{" + BASE + ",\"t1\":\"b\",\"s1\":\"bell\",\"d0\":5,\"d1\":5}");
        chain.setId("x_0");
        Intent intent = AlarmIntent.generateStartIntent(app, chain);
        AlarmUtil util = app.getAlarmUtil();
        // Count 0 selects t0. Count 7 selects t1 and s1 but is not yet the last, while 9 is. Once
        // t1 is removed, count 0 is already the last.
        assertEquals("a", AlarmIntent.getTextAsChainCount(intent));
        assertFalse(util.isLastChainCount(intent));
        intent.putExtra("c", 7);
        assertEquals("b", AlarmIntent.getTextAsChainCount(intent));
        assertEquals("bell", AlarmIntent.getSoundIdAsChainCount(intent));
        assertFalse(util.isLastChainCount(intent));
        intent.putExtra("c", 9);
        assertTrue(util.isLastChainCount(intent));
        intent.removeExtra("t1");
        intent.putExtra("c", 0);
        assertTrue(util.isLastChainCount(intent));

        // dataToUnity gives the id without its weekday suffix (x from x_0), and null for an intent
        // with no alarm data.
        assertEquals("x", new JSONObject(AlarmIntent.dataToUnity(intent)).getString("id"));
        assertNull(AlarmIntent.dataToUnity(new Intent()));
    }

    @Test
    public void nextTimeAndPastOrFuture() {
        long now = System.currentTimeMillis();
        // With weekday 0, the next 00:00:00 is expected to fall within 24 hours and land exactly
        // on midnight.
        long tomorrow = DateUtil.getCurrentMillis(0, 0, 0, 0, false);
        assertTrue(tomorrow > now && tomorrow <= now + 86_400_000L);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(tomorrow);
        assertEquals(0, at.get(Calendar.HOUR_OF_DAY) + at.get(Calendar.MINUTE) + at.get(Calendar.SECOND));
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        // Today's weekday at 00:00:00 has already passed, so the next one is six to seven days
        // ahead.
        long nextWeek = DateUtil.getCurrentMillis(0, 0, 0, today, false);
        assertTrue(nextWeek > now + 6 * 86_400_000L && nextWeek <= now + 7 * 86_400_000L);
        // Where the week starts on Monday, each weekday still comes within the next seven days.
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.FRANCE);
        try {
            for (int weekday = Calendar.SUNDAY; weekday <= Calendar.SATURDAY; weekday++) {
                long next = DateUtil.getCurrentMillis(12, 0, 0, weekday, false);
                assertTrue(weekday + ": " + next, next > now && next <= now + 7 * 86_400_000L);
            }
        } finally {
            Locale.setDefault(locale);
        }

        Calendar wednesdayNoon = Calendar.getInstance();
        wednesdayNoon.set(Calendar.DAY_OF_WEEK, Calendar.WEDNESDAY);
        wednesdayNoon.set(Calendar.HOUR_OF_DAY, 12);
        wednesdayNoon.set(Calendar.MINUTE, 0);
        wednesdayNoon.set(Calendar.SECOND, 0);
        // With weekday 0, the time is compared on the given calendar's own day: 11:59:59 is past,
        // and 12:00:00 is neither past nor future.
        assertTrue(DateUtil.isPast(11, 59, 59, 0, wednesdayNoon));
        assertFalse(DateUtil.isPast(12, 0, 0, 0, wednesdayNoon));
        assertFalse(DateUtil.isFuture(12, 0, 0, 0, wednesdayNoon));
        // A weekday is placed within the given calendar's week: Saturday 00:00 counts as future
        // and Sunday 23:00 as past, relative to Wednesday noon.
        assertTrue(DateUtil.isFuture(0, 0, 0, Calendar.SATURDAY, wednesdayNoon));
        assertTrue(DateUtil.isPast(23, 0, 0, Calendar.SUNDAY, wednesdayNoon));
    }

    @Test
    public void soundAssetIsDecryptedIntoTheCacheFolder() throws Exception {
        // The asset is expected to be decrypted into cache/sdir and to start with the Ogg
        // signature OggS. A missing asset gives null.
        File sound = AlarmConverter.getAsset(app, "default.ogg");
        assertEquals(new File(app.getCacheDir(), "sdir"), sound.getParentFile());
        assertEquals("OggS", new String(Files.readAllBytes(sound.toPath()), 0, 4, "US-ASCII"));
        assertNull(AlarmConverter.getAsset(app, "missing.ogg"));

        // An asset that does not decrypt (17 bytes after the IV) gives null and leaves no file.
        File apk = new File(app.getCacheDir(), "broken.apk");
        byte[] broken = new byte[16 + 17];
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            ZipEntry entry = new ZipEntry("assets/broken.ogg.enc");
            // A STORED entry is not compressed, so its size and CRC must be set before the entry
            // is written.
            entry.setMethod(ZipEntry.STORED);
            entry.setSize(broken.length);
            CRC32 crc = new CRC32();
            crc.update(broken);
            entry.setCrc(crc.getValue());
            zip.putNextEntry(entry);
            zip.write(broken);
        }
        // A fresh AssetManager that reads assets only from this zip. The wrapper below hands it to
        // AlarmConverter in place of the app's own.
        AssetManager assets = new AssetManager();
        assets.addAssetPath(apk.getPath());
        Context withBroken = new ContextWrapper(app) {
            @Override
            public AssetManager getAssets() {
                return assets;
            }
        };
        assertNull(AlarmConverter.getAsset(withBroken, "broken.ogg"));
        assertFalse(new File(sound.getParentFile(), "broken.ogg").exists());
        // removeAll is expected to empty sdir, including the default.ogg written above.
        AlarmConverter.removeAll(app);
        assertEquals(0, sound.getParentFile().list().length);
    }
}
