/*
 * Copies an image file into a folder under the public DCIM directory, then asks the media scanner
 * to index the copy, reporting success or failure through an optional callback. saveToPhotoLibrary
 * creates the folder, copies the bytes with file channels and passes the new path to mediaScan. A
 * failure before the scan reports false and stops there. mediaScan can also be called on its own
 * for files already on storage.
 */
package jp.valdefen.imageutility;

import android.app.Activity;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public final class ImageUtility {

    public interface OnImageRegisterListener {
        void onRegistered(boolean success);
    }

    /**
     * 画像をPhotoLibraryへ保存
     * @param activity           処理に使用するアクティビティ
     * @param srcImgPath         保存元画像のパス
     * @param saveDirPathInPhoto 保存先ディレクトリパス
     * @param listner            実行後のリスナー
     */
    public static void saveToPhotoLibrary(Activity activity, String srcImgPath, String saveDirPathInPhoto, OnImageRegisterListener listner) {
        // PHOTOのPathを取得し、データ保存ディレクトリを作成
        File storagePathPublic = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        // saveDirPathInPhoto is resolved relative to DCIM, so "App/Shots" becomes DCIM/App/Shots.
        File saveDirPath = new File(storagePathPublic, saveDirPathInPhoto);

        if (!saveDirPath.exists()) {
            // mkdirs also creates missing parent folders of a nested path.
            if (!saveDirPath.mkdirs()) {
                if (listner != null) {
                    listner.onRegistered(false);
                }
                return;
            }
        }
        // 保存ファイル名を元ファイル名と一致させる
        File srcFile = new File(srcImgPath);
        // A file with the same name in that folder is overwritten.
        File sshotFile = new File(saveDirPath, srcFile.getName());

        // 保存ファイルコピー
        FileChannel src = null, dst = null;
        try {
            // If the source cannot be opened, the IOException path reports false before the
            // destination file is created.
            src = new FileInputStream(srcFile).getChannel();
            dst = new FileOutputStream(sshotFile).getChannel();
            src.transferTo(0, src.size(), dst);
        } catch (IOException e) {
            if (listner != null) {
                listner.onRegistered(false);
            }
            return;
        } finally {
            // Both channels are closed whether or not the copy worked, and errors from closing are
            // ignored.
            if (src != null) {
                try {
                    src.close();
                } catch (IOException e) {
                }
            }
            if (dst != null) {
                try {
                    dst.close();
                } catch (IOException e) {
                }
            }
        }

        // The callback is not called here; it runs later from the scanner's completion callback.
        mediaScan(activity, new String[]{sshotFile.getPath()}, listner);
    }

    /**
     * メディアスキャン処理
     * @param activity 処理に使用するアクティビティ
     * @param path     メディアスキャンにかけたいファイルのパス
     * @param listner  実行後のリスナー
     */
    public static void mediaScan(Activity activity, String path, OnImageRegisterListener listner) {
        mediaScan(activity, new String[]{path}, listner);
    }

    /**
     * メディアスキャン処理
     * @param activity 処理に使用するアクティビティ
     * @param paths    メディアスキャンにかけたいファイルのパス
     * @param listner  実行後のリスナー
     */
    public static void mediaScan(Activity activity, String[] paths, OnImageRegisterListener listner) {
        // メディアスキャン
        MediaScannerConnection.scanFile(activity,
                paths,
                null,
                new MediaScannerConnection.MediaScannerConnectionClient() {
                    @Override
                    public void onMediaScannerConnected() {
                    }

                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        if (listner != null) {
                            // A null Uri from the scanner is reported as failure; with several
                            // paths, this runs once for each completed file.
                            listner.onRegistered(uri != null);
                        }
                    }
                });
    }
}
