package tr.com.bralenor;

import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.util.Log;

import java.util.HashMap;

/**
 * Keeps the fonts the app ships under assets/fonts, by file name without its extension. A missing
 * or empty folder leaves the map empty.
 */
public class FontManager {
    private static final String FONTS_FOLDER = "fonts";
    private static final HashMap<String, Typeface> fonts = new HashMap<>();

    public static void Construct(AssetManager assetManager) {
        try {
            String[] files = assetManager.list(FONTS_FOLDER);
            if (files == null) {
                return;
            }
            for (String file : files) {
                int dot = file.lastIndexOf('.');
                String name = dot > 0 ? file.substring(0, dot) : file;
                fonts.put(name, Typeface.createFromAsset(assetManager, FONTS_FOLDER + "/" + file));
            }
        } catch (Exception e) {
            Log.e("FontManager", "Fonts could not be loaded", e);
        }
    }
}
