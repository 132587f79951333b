/*
 * Runs under Robolectric against a MainActivity taken through its full setup and checks two
 * helpers. Utility.findPackageInfo is expected to find the app's own package and return null for a
 * package that is not installed. ImageUtility.saveToPhotoLibrary is expected to copy a file into a
 * folder under the public DCIM directory, ask the media scanner to scan the copy, and report false
 * through its callback when it cannot save.
 */
package jp.valdefen.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import jp.valdefen.imageutility.ImageUtility;
import jp.valdefen.walarm.BuildConfig;
import jp.valdefen.walarm.MainActivity;

/**
 * Jobs 16 and 17: the helpers that Unity scripts call with MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilityTest {

    @Test
    public void findPackageInfoFindsOnlyInstalledPackages() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(Utility.findPackageInfo(activity, BuildConfig.APPLICATION_ID));
        assertNull(Utility.findPackageInfo(activity, "jp.valdefen.not.installed"));
    }

    @Test
    public void saveToPhotoLibraryCopiesUnderDcimAndAsksForAScan() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        File image = new File(activity.getCacheDir(), "shot.png");
        Files.write(image.toPath(), new byte[]{1, 2, 3});
        List<Boolean> results = new ArrayList<>();

        ImageUtility.saveToPhotoLibrary(activity, image.getPath(), "WAlarm", results::add);
        // The copy is expected at DCIM/<folder>/<source file name>, with the source's bytes
        // unchanged.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "WAlarm/shot.png");
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(copy.toPath()));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(copy.getPath()));

        // This folder path runs through the earlier copy, which is a file, so no directory can be
        // made there and the callback should get false.
        ImageUtility.saveToPhotoLibrary(activity, image.getPath(), "WAlarm/shot.png/sub", results::add);
        // A source file that was never written must also make the callback report false.
        ImageUtility.saveToPhotoLibrary(activity, new File(activity.getCacheDir(), "none.png").getPath(), "WAlarm", results::add);
        assertEquals(List.of(false, false), results);
    }
}
