package jp.valdefen.libs.alarm;

import android.content.Context;
import android.content.res.AssetManager;

/**
 * Holds what the native asset() needs of the context: the app's AssetManager.
 */
public class AssetInfo {

    static AssetManager assetManager;

    public AssetInfo(Context context) {
        assetManager = context.getAssets();
    }
}
