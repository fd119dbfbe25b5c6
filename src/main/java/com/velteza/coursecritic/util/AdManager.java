package com.velteza.coursecritic.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.sax.Element;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.velteza.coursecritic.ui.WebActivity;
import com.flurry.android.FlurryAgent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipInputStream;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Custom ad management. This includes handling pre-fetched ad storage and
 * display. The ad markup file is defined via the {@link #AD_DEFINITION_FILE}
 * constant. The appropriate images are defined in a {@link #CONTENT_DIR}
 * sub-directory.
 * ============================================================================
 */
public final class AdManager {

    // TODO: create methods for ad re-use, view destruction, etc.

    public static final int    AD_HOME      = 0x0;
    /**
     * Page constants index the ad lists, so page n shows the n-th <ad> element of the definition
     * file.
     */
    public static final int    AD_COURSES   = 0x1;
    public static final int    AD_FAVORITES = 0x2;
    public static final int    AD_RATE      = 0x3;
    public static final int    AD_SOCIAL    = 0x4;

    /**
     * AD_DIR is both the private storage directory name and the expected root element name.
     */
    public static final String AD_DEFINITION_FILE = "ads.xml";
    public static final String AD_DIR             = "ads";
    public static final String CONTENT_DIR        = "ads";

    protected static final String TAG = "AdManager";

    /**
     * Created lazily inside the synchronized getInstance(), so only one instance exists.
     */
    private static AdManager sInstance;

    /**
     * Parallel lists: index i in both comes from the same <ad> element, and a missing attribute
     * adds null.
     */
    protected List<String> mAdFilenames = new ArrayList<String>();
    protected List<String> mAdUrls      = new ArrayList<String>();

    protected String       mDoubleClickKey;
    protected boolean      mUseDoubleClick;
    /**
     * Set only after a parse that completes without exception; a failed parse is tried again on
     * the next createAdView().
     */
    protected boolean      mIsParsed    = false;

    /**
     * Constructor.
     */
    private AdManager() {
        // Singleton
    }

    /**
     * Accessor for the singleton instance of this class.
     */
    public static synchronized AdManager getInstance() {
        if (sInstance == null) {
            sInstance = new AdManager();
        }
        return sInstance;
    }
   
    /**
     * Method to a retrieve a built view with ad content for the specified
     * activity and ad position.
     * 
     * @see {@link #AD_HOME}
     */
    public View createAdView(final Context context, final int page) {
        if (!mIsParsed) {
            parseAdDefinition(context);
        }

        // An ad set with useDoubleClick="1" makes every call throw.
        if (mUseDoubleClick) {
            // TODO: int to enum mapper for page vars.
            // TODO: add double click logic.
            throw new IllegalStateException("DoubleClick is not supported.");
        }

        // return an image view that directly displays the cached ad
        // the listener attempts to load a web page in the associated url field
        // from within the ad definition markup.
        ImageView av = new ImageView(context);
        av.setScaleType(ImageView.ScaleType.FIT_XY);
        av.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT));
        try {
            // A page with no matching <ad> entry throws IndexOutOfBoundsException, caught below;
            // the view is returned with no image.
            String filepath = new File(getLocalDirectory(context),
                    mAdFilenames.get(page)).getAbsolutePath();
            // TODO: resolve density (dpi) from screen settings as well
            Bitmap bmp = BitmapFactory.decodeFile(filepath);
            // BitmapFactory.decodeFile returns null when the file is missing or cannot be decoded,
            // and the view then shows nothing.
            BitmapDrawable ad = new BitmapDrawable(context.getResources(), bmp);
            av.setImageDrawable(ad);
            
            // The view is clickable only when the entry has a non-empty url.
            if (!TextUtils.isEmpty(mAdUrls.get(page))) {
                av.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        FlurryAgent.onEvent("Ad Click");
                        Intent dest = new Intent(context, WebActivity.class);
                        dest.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
                                Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
                                Intent.FLAG_FROM_BACKGROUND);
                        dest.setData(Uri.parse(mAdUrls.get(page)));
                        context.startActivity(dest);
                    }
                });
            }
        } catch (OutOfMemoryError o) {
            // After running out of memory the empty ImageView is still returned rather than
            // failing the caller.
            Log.e(TAG, "Caught OutOfMemoryError: " + o.getMessage());
            System.gc();
        } catch (IndexOutOfBoundsException i) {
            Log.e(TAG, "Error finding ad from file", i);
        }

        return av;
    }

    /**
     * Helper method to parse the ad definition file.
     */
    private void parseAdDefinition(final Context context) {
        RootElement root = new RootElement(AD_DIR);
        root.setStartElementListener(new StartElementListener() {
            @Override
            public void start(Attributes attributes) {
                // Clearing at the root start keeps a repeated parse from appending a second copy
                // of every entry.
                mAdFilenames.clear();
                mAdUrls.clear();
                // safeInt returns 0 for a missing or non-numeric value, so DoubleClick stays off
                // unless the attribute is exactly 1.
                mUseDoubleClick = (DataUtils.safeInt(attributes.getValue(
                        "", "useDoubleClick")) == 1);
                mDoubleClickKey = attributes.getValue("", "dcKey");
            }
        });
        Element adTag = root.getChild("ad");
        adTag.setStartElementListener(new StartElementListener() {
            @Override
            public void start(Attributes attributes) {
                mAdFilenames.add(attributes.getValue("", "name"));
                mAdUrls.add(attributes.getValue("", "url"));
            }
        });

        try {
            File adController = getAdDefinitionFile(context);
            FileInputStream fis = new FileInputStream(adController);
            try {
                Xml.parse(fis, Xml.Encoding.UTF_8, root.getContentHandler());
            } finally {
                fis.close();
            }
            // Reached only when parsing and closing both succeed.
            mIsParsed = true;
        } catch (FileNotFoundException fnf) {
            Log.e(TAG, "Ad file not found", fnf);
        } catch (IOException ioe1) {
            Log.e(TAG, "Ad IO error", ioe1);
        } catch (SAXException se) {
            Log.e(TAG, "Ad parse error", se);
        }
    }

    /**
     * Returns the local directory where assets are stored.
     */
    private static File getLocalDirectory(Context context) {
        // This will create ads if it doesn't yet exist.
        return context.getDir(AD_DIR, Context.MODE_PRIVATE);
    }

    /**
     * Returns a reference to the xml definition file for the ads stored within
     * the ads directory.
     */
    private static File getAdDefinitionFile(Context context) {
        File internalDir = getLocalDirectory(context);
        // The definition is read from an "ads" folder inside the private ads directory.
        return new File(internalDir, "ads/" + AD_DEFINITION_FILE);
    }

    /**
     * Helper method to store the downloaded ad content onto internal storage.
     * The old ads are deleted, then the zipped contents are extracted.
     * 
     * @see FileUtils.unzip(ZipInputStream, Context.getDir());
     */
    public static void storeAds(final Context context,
            final ZipInputStream adFile) throws IOException {
        // Delete old ads.
        File internalStorage = getLocalDirectory(context);
        // Removes the directory and everything in it first, so no file from the previous ad set
        // survives extraction.
        FileUtils.delete(internalStorage);
        Log.i(AdManager.TAG, "Deleted old ads");

        // Store the new ads.
        FileUtils.unzip(adFile, internalStorage);
        Log.i(AdManager.TAG, "Unzipped new ads to " + internalStorage.getAbsolutePath());
        // The next ad view reads the new definition.
        getInstance().mIsParsed = false;
    }
    
}
