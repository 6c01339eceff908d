/*
 * Shows the gallery's images as a grid or list of square thumbnails read from app assets; tapping
 * a cell opens a full-screen content activity, and a long press offers a menu to set the image as
 * wallpaper or share it. A wallpaper request first checks the external-storage write permission,
 * keeping the chosen position in pendingMenuPosition until the asynchronous permission result
 * arrives. It then either copies the asset into the public Pictures folder, registers it with
 * MediaStore and launches a "set as" chooser, or writes the asset straight to WallpaperManager. A
 * direct set raises wallpaperPending, which the receiver registered in onCreate clears on the
 * wallpaper-changed broadcast while showing a success toast. Menu item ids carry the adapter
 * position, so the thumbnail array and the file array must list the same images in the same order.
 */
package com.cyrivel.wallpapers.teen;

import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Implements PhotoClickListener so each thumbnail's view holder can call openContent with its
 * adapter position.
 */
public class Gallery87074 extends AndromoActivity implements PhotoClickListener
{

    //### Gallery View ###
    PhotoAdapter adapter;
    /**
     * The recycler and its layout manager are set up in onCreate, and only when the layout
     * contains a view with id recycler.
     */
    protected RecyclerView recycler;
    protected RecyclerView.LayoutManager layoutManager;
    //### end ###

    //enable specific features
    private static boolean wallpaperEnabled = !AppFlags.isWallpaperDisabled();
    /**
     * Both feature flags are static so the static nested view holder can read them when deciding
     * whether to attach a context menu and which items to add.
     */
    private static boolean shareEnabled = true;

    private static AndromoActivity.AdSettings adSettings = new AndromoActivity.AdSettings();
    /**
     * Set to 2 before a wallpaper permission request; the rationale dialog reads it at click time,
     * and onRequestPermissionsResult acts only on code 2.
     */
    int permissionRequestCode;
    /**
     * Carries the menu's position across the permission request, whose result arrives later in
     * onRequestPermissionsResult.
     */
    private int pendingMenuPosition;

    /**
     * -1 means not yet read; onCreate loads it from ImageIndexPrefs only while it is still -1.
     */
    int savedIndex = -1;
    private int lastIndex = -1;

    /**
     * Raised just before a direct WallpaperManager write and lowered on IOException, so only a set
     * started here produces the success toast when the change broadcast arrives.
     */
    private boolean wallpaperPending = false;
    /**
     * The same receiver instance must be passed to registerReceiver in onCreate and
     * unregisterReceiver in onDestroy.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperChangedReceiver();

    //user interface settings
    private int itemSize = 0;
    /**
     * Both derived in onCreate from the display size; itemSize becomes the side of each square
     * thumbnail.
     */
    private int spanCount = 0;
    /**
     * 1 selects a grid with spacing; any other value falls to the default branch in onCreate and
     * gives a vertical list.
     */
    private int layoutMode = 1;

    /**
     * Copies the asset for a position into a subfolder of the public Pictures directory under a
     * name no existing file uses, then asks the media scanner to index it. With wallpaperSuffix
     * the base name becomes "wallpaper" and the extension is kept, so "beach.png" is saved as
     * wallpaper.png, or wallpaper1.png if that already exists.
     */
    private Uri saveImageToPictures(int position, boolean wallpaperSuffix)
    {
        String uriFileAsPath = getImageAssetPath(position);
        // destinationUri is assigned before the copy. It is returned whether or not the copy
        // succeeds, and it is null only when no destination path could be built. A failed copy
        // leaves no file at that path.
        Uri destinationUri = null;
        File destinationFile = null;

        if (uriFileAsPath != "")
        {
            Uri uriFile = Uri.parse(uriFileAsPath);
            if (uriFile != null)
            {
                //select destination folder
                File destinationFolder;

                String fileName = uriFile.getLastPathSegment();
                // The suffix includes the dot: "beach.png" gives ".png".
                String fileSuffix = fileName.substring(fileName.lastIndexOf("."));

                if (wallpaperSuffix)
                {
                    if (fileName == null || "".equals(fileName))
                    {
                        fileName = "wallpaper"; fileSuffix = ".jpg";
                    }
                    else
                    {
                        fileSuffix = fileName.substring(fileName.lastIndexOf(".")); fileName = "wallpaper";
                    }
                }
                else
                {
                    if (fileName == null || "".equals(fileName))
                    {
                        fileName = "image"; fileSuffix = ".jpg";
                    }
                    else
                    {
                        fileSuffix = fileName.substring(fileName.lastIndexOf("."));
                    }
                }

                // Environment.getExternalStoragePublicDirectory exists from API 8 on; older builds
                // assemble the same Pictures path under the storage root by hand.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
                    destinationFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                                                 File.separator+"Teen Wallpapers");
                else
                    destinationFolder = new File(Environment.getExternalStorageDirectory()+File.separator+"Pictures"+File.separator+"Teen Wallpapers");

                //create the destination folder if it does not yet exist
                if(!destinationFolder.exists())
                    destinationFolder.mkdirs();

                //build destination file path using the specified filename
                String destinationUriFileAsPath = destinationFolder.getAbsolutePath();
                if (destinationUriFileAsPath != null)
                    destinationUriFileAsPath = buildUniqueFilePath(destinationUriFileAsPath, fileName, fileSuffix);

                if (destinationUriFileAsPath != null)
                {
                    destinationUri = Uri.parse(destinationUriFileAsPath);
                    if (destinationUri != null)
                        destinationFile = new File(destinationUri.getPath());
                }

                if (destinationFile != null)
                {
                    try
                    {
                        // openFd needs the asset stored uncompressed in the package; for a
                        // compressed asset it throws an IOException, which lands in the catch
                        // below.
                        copyAssetToFile(getResources().getAssets().openFd(uriFileAsPath), destinationFile);
                        // Lets gallery apps and findMediaUri's MediaStore query see the new file.
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, destinationUri));
                    }
                    catch (IOException ex)
                    {
                        ex.printStackTrace();
                        // Drop a partial copy: findMediaUri then finds no file and nothing is offered.
                        destinationFile.delete();
                    }
                }
            }
        }

        return destinationUri;
    }

    private static Uri findMediaUri(Context context, File file)
    {
        Uri media;

        String path = file.getAbsolutePath();

        Cursor cursor = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{
                        MediaStore.Images.ImageColumns._ID
                },
                MediaStore.Images.ImageColumns.DATA + "=? ",
                new String[]{path},
                null);

        // moveToFirst is false on an empty result; only the first matching row is used if the path
        // appears more than once.
        if (cursor != null && cursor.moveToFirst())
        {
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID));
            media = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
        }
        else if (file.exists())
        {
            ContentValues values = new ContentValues();

            values.put(MediaStore.Images.ImageColumns.DATA, path);

            media = context.getContentResolver().insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }
        else
        {
            media = null;
        }

        // The id has already been read by this point, so closing here does not affect the URI
        // returned.
        if (cursor != null)
            cursor.close();

        return media;
    }

    /**
     * Tries the plain name first, then counts up: with wallpaper.jpg and wallpaper1.jpg present,
     * fileName "wallpaper" and suffix ".jpg" give wallpaper2.jpg.
     */
    private static String buildUniqueFilePath(String folder, String fileName, String fileSuffix)
    {
        String name = fileName + fileSuffix;

        // Append an increasing counter to the file name until no file
        // with that name exists in the folder, then return its path.
        File file = new File(folder, name);
        int i = 0;

        while (file.exists())
        {
            name = fileName + (++i) + fileSuffix;
            file = new File(folder, name);
        }

        return "file://" + folder + File.separator + name;
    }

    /**
     * Streams the asset into the file in 8192-byte chunks; any IOException is logged and rethrown
     * so saveImageToPictures can delete the partial file.
     */
    private static void copyAssetToFile(AssetFileDescriptor assetFile, File destinationFile) throws IOException
    {
        byte[] buffer;
        InputStream input = null;
        OutputStream byteOutput = null;

        try
        {
            buffer = new byte[8192];
            input = new BufferedInputStream(assetFile.createInputStream());
            byteOutput = new BufferedOutputStream(new FileOutputStream(destinationFile));

            // read returns -1 at end of stream; each write uses the byte count actually read, so
            // the last short chunk is written without padding.
            int read = input.read(buffer);

            while (read != -1)
            {
                byteOutput.write(buffer, 0, read);
                read = input.read(buffer);
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
            throw e;
        }
        finally
        {
            try
            {
                if(input != null)
                    input.close();

                // Closing the buffered output flushes its last buffered bytes to the file;
                // skipping it could leave the copy short.
                if(byteOutput != null)
                    byteOutput.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Reads the photo_files array on every call and prefixes the asset folder, e.g. entry
     * "beach.jpg" gives "Gallery87074/gallery_0/beach.jpg". The position must be a valid index
     * into that array.
     */
    private String getImageAssetPath(int position)
    {
        String uriFileAsPath;

        String[] imageFiles = getResources().getStringArray(R.array.Gallery87074_photo_files);

        if (imageFiles[position] != "")
            uriFileAsPath = "Gallery87074/gallery_0/" + imageFiles[position];
        else
            uriFileAsPath = "";

        return uriFileAsPath;
    }

    /**
     * From API 9, or when DeviceHelper asks for it, goes through the chooser flow in
     * openWallpaperChooser; otherwise streams the asset straight into WallpaperManager.
     */
    private void applyWallpaper(int position)
    {
        if (wallpaperEnabled)
        {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || DeviceHelper.useWallpaperChooser())
            {
                openWallpaperChooser(position);
            }
            else
            {
                String wallpaperFile = getImageAssetPath(position);

                if (wallpaperFile != "")
                {
                    try
                    {
                        // Raised before setStream so the flag is already set whenever the
                        // wallpaper-changed broadcast is delivered.
                        wallpaperPending = true;
                        InputStream ins = getResources().getAssets().open(wallpaperFile);
                        WallpaperManager.getInstance(this).setStream(ins);
                    }
                    catch(IOException e)
                    {
                        wallpaperPending = false;

                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Saves a copy of the image, resolves its MediaStore URI and offers it through an
     * ACTION_ATTACH_DATA chooser so the user picks the app that sets it. If no activity handles
     * the chooser, DeviceHelper's fallback is used when available, else the asset is written
     * straight to WallpaperManager.
     */
    private void openWallpaperChooser(int position)
    {
        if (wallpaperEnabled)
        {
            String uriFileAsPath = getImageAssetPath(position);

            if(uriFileAsPath != "")
            {
                // wallpaperEnabled is true inside this branch, so the copy is always named
                // "wallpaper" plus the asset's extension.
                Uri contentUri = saveImageToPictures(position, wallpaperEnabled);

                Uri mediaUri = findMediaUri(this, new File(contentUri.getPath()));

                // A null result means the copy has no file and no MediaStore row, so nothing is
                // launched.
                if(mediaUri != null)
                {
                    Intent mediaIntent = new Intent(Intent.ACTION_ATTACH_DATA);
                    mediaIntent.setDataAndType(mediaUri, "image/*");
                    mediaIntent.putExtra("mimeType", "image/*");
                    // The grant flags let the chosen app read the MediaStore URI it receives.
                    mediaIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                    Intent intent = Intent.createChooser(mediaIntent, getString(R.string.set_as_chooser_title));
                    // NEW_TASK lets the chosen app start in its own task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    try
                    {
                        this.startActivity(intent);
                    }
                    catch(ActivityNotFoundException ex)
                    {
                        //no activity handles the chooser, fall back
                        if (DeviceHelper.hasWallpaperFallback())
                        {
                            DeviceHelper.openWallpaperFallback(this);
                        }
                        else
                        {
                            try
                            {
                                if(uriFileAsPath != "")
                                {
                                    try
                                    {
                                        // Same direct write as in applyWallpaper, including
                                        // raising the pending flag first for the receiver's toast.
                                        wallpaperPending = true;
                                        InputStream ins = getResources().getAssets().open(uriFileAsPath);
                                        WallpaperManager.getInstance(this).setStream(ins);
                                    }
                                    catch(IOException exio)
                                    {
                                        wallpaperPending = false;

                                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                            catch(NullPointerException exm)
                            {

                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Loads the content activity by class name and passes the tapped index as "index_position";
     * CLEAR_TOP reuses an instance already on the back stack. If the class cannot be loaded, the
     * tap does nothing.
     */
    @Override
    public final void openContent(int index)
    {
        //open full screen content activity
        try
        {
            Class<?> contentClass = Class.forName("com.cyrivel.wallpapers.teen.Gallery87074_Content");

            Intent intent = new Intent(this, contentClass);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("index_position", index);
            Navigator.startActivity(this, intent);
        }
        catch (ClassNotFoundException e)
        {
            return;
        }
    }

    @Override
    protected final boolean isTabbed()
    {
        return false;
    }

    @Override
    public final String[] getActivityClassNames()
    {
        // Returns the class list from the activity_000_classes array as given.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getSubtitle()
    {
        return "Photo Index";
    }

    @Override
    protected final String getTitleText()
    {
        return this.getString(R.string.Gallery87074_activity_title);
    }

    @Override
    protected final boolean isAdsEnabled()
    {
        // Asks the shared static AdSettings with the key "none".
        return adSettings.isEnabled(this, "none");
    }

    @Override
    protected final void initLayout()
    {
        setContentView(R.layout.photo_index_main);
    }

    @Override
    public final void loadAds()
    {
        super.loadAds();
        // Loads the banner into contentAdLayout after the base class's own ad loading.
        AdBannerLoader.load(this, this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Item ids are adapter positions and group ids select the action, as set up in
     * PhotoViewHolder.onCreateContextMenu: 1 sets wallpaper, 3 shares, and 2 is accepted with no
     * action. Other groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean mnuSelectionHandled = false;

        int position = item.getItemId();

        // getAdapterPosition returns NO_POSITION when the holder is not bound to a position. Such a
        // menu item must not be used as an array index.
        if(position != RecyclerView.NO_POSITION)
        {
            switch(item.getGroupId())
            {
                case 1:
                    if (wallpaperEnabled)
                    {
                        // The permission result comes back asynchronously, so the code and
                        // position are kept in fields for onRequestPermissionsResult.
                        permissionRequestCode = 2;
                        pendingMenuPosition = position;

                        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                        {
                            // Should we show an explanation?
                            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
                            {
                                // Show an explanation to the user *asynchronously* -- don't block
                                // this thread waiting for the user's response! After the user
                                // sees the explanation, try again to request the permission.
                                String message = getString(R.string.file_save_permission_request);
                                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int which)
                                    {
                                        // Cancel reaches this listener too, but only the positive
                                        // button requests the permission; otherwise nothing else
                                        // happens for this item.
                                        if (which == DialogInterface.BUTTON_POSITIVE)
                                        {
                                            ActivityCompat.requestPermissions(Gallery87074.this, new String[]{
                                                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                                            }, permissionRequestCode);
                                        }
                                    }
                                };
                                new AlertDialog.Builder(Gallery87074.this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).create().show();
                            }
                            else
                            {
                                // No explanation needed, we can request the permission.
                                ActivityCompat.requestPermissions(this, new String[] {
                                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                                }, 2);
                            }
                        }
                        else
                        {
                            // Permission is already granted, so the wallpaper is applied at once
                            // with the stored position.
                            applyWallpaper(pendingMenuPosition);
                        }
                    }
                    mnuSelectionHandled = true;
                    break;
                case 2:
                    mnuSelectionHandled = true;
                    break;
                case 3:
                    if (shareEnabled)
                    {
                        Intent shareIntent = null;

                        if (shareEnabled)
                        {
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            // The type is always image/jpeg, whatever the asset's extension.
                            shareIntent.setType("image/jpeg");
                            String uriFileAsPath = getImageAssetPath(position);
                            if (uriFileAsPath != "")
                            {
                                // Points at the asset through the app's FileAssetProvider
                                // authority, e.g.
                                // ".../provider.FileAssetProvider/Gallery87074/gallery_0/beach.jpg",
                                // so no copy is written for sharing.
                                Uri contentUri = Uri.parse("content://com.cyrivel.wallpapers.teen.provider.FileAssetProvider/"+uriFileAsPath);
                                shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
                                shareIntent = Intent.createChooser(shareIntent, getString(R.string.share_using));
                            }
                            else
                            {
                                shareIntent = null;
                            }
                        }

                        // Nothing is started when the position has no asset path.
                        if (shareIntent != null)
                            startActivity(shareIntent);
                    }
                    mnuSelectionHandled = true;
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        }

        // Handled items return true; anything else, including an item without a valid position, is
        // passed to the base class.
        return mnuSelectionHandled || super.onContextItemSelected(item);
    }

    /**
     * Registers the wallpaper receiver, initialises navigation, then sizes the thumbnails so a
     * whole number of columns fills the screen width.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        //create broadcast receiver for wallpaper change event
        final IntentFilter WALLPAPER_INTENT_FILTER = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Registered once per activity instance and paired with the unregisterReceiver in
        // onDestroy.
        registerReceiver(wallpaperReceiver, WALLPAPER_INTENT_FILTER);

        //retrieve saved image index
        if(savedIndex == -1)
            savedIndex = ImageIndexPrefs.readIndex(this);

        initNavigation();

        //get reference to recycler view instance
        recycler = findViewById(R.id.recycler);

        if(recycler != null)
        {
            //determine screen size
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

            // Starts from a third of the smaller screen side. Worked example on 1920x1080:
            // min(640, 360) = 360, 1920 / 360 = 5 columns, which is then raised to 6 below.
            itemSize = Math.min(display.getWidth() / 3, display.getHeight() / 3);
            spanCount = display.getWidth() / itemSize;

            // The integer division dropped a remainder (1920 / 360 = 5.33), so one column is added
            // and cells shrink instead of leaving a gap.
            if(spanCount < (double)display.getWidth() / itemSize)
                spanCount++;

            // Recomputed so the columns span the width: 1920 / 6 = 320. On 1080x1920 the width
            // divides exactly, giving 3 columns of 360.
            itemSize = display.getWidth() / spanCount;

            // item size does not depend on the adapter content
            recycler.setHasFixedSize(true);

            switch(layoutMode)
            {
                // The default label sits with case 0, so any layoutMode other than 1 gives a
                // linear list.
                default:
                case 0:
                    layoutManager = new LinearLayoutManager(this);
                    break;
                case 1:
                    layoutManager = new GridLayoutManager(this, spanCount);
                    break;
            }

            recycler.setLayoutManager(layoutManager);

            // Specify the adapter
            adapter = new PhotoAdapter(this, itemSize, this);

            // Spacing is added only in grid mode.
            if(layoutMode == 1)
                recycler.addItemDecoration(new SpacingItemDecoration(this, 4.0f));

            // The adapter receives itemSize as its cell side and this activity as the click
            // listener for openContent.
            recycler.setAdapter(adapter);
        }

        //show ads
        AdBannerLoader.load(this, this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Unregisters the receiver registered in onCreate.
        unregisterReceiver(wallpaperReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            // The stored pendingMenuPosition is used because the result carries no menu data; an
            // empty grantResults array, as on cancel, leaves the wallpaper unset.
            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    applyWallpaper(pendingMenuPosition);
                }
                break;
            default:
                // Request codes other than 2 belong to the base class.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    /**
     * Inner, non-static class so it can read and clear the activity's wallpaperPending field.
     */
    final class WallpaperChangedReceiver extends BroadcastReceiver
    {
        @Override
        public final void onReceive(Context context, Intent intent)
        {
            //check wallpaper receive flag
            if(wallpaperPending)
            {
                // The broadcast fires for any wallpaper change, so the toast is shown only when
                // this activity started a direct set.
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();

                wallpaperPending = false;
            }
        }
    }

    /**
     * Shows one square thumbnail per entry of the photo_index_files array, fetching each through
     * the shared BitmapCache. Positions here are the ones the activity later uses to index
     * photo_files, so the two arrays must stay aligned.
     */
    public static final class PhotoAdapter extends RecyclerView.Adapter
    {
        private final LayoutInflater inflater;
        Resources resources;

        //string arrays for image asset filenames
        int photoFilesRes = R.array.Gallery87074_photo_index_files;
        String[] photoFiles;

        private BitmapCache imageCache = null;
        private PhotoClickListener clickListener;
        /**
         * Used as both width and height, making every cell square.
         */
        private int itemWidth;

        public PhotoAdapter(Context context, int viewWidth, PhotoClickListener listener)
        {
            inflater = LayoutInflater.from(context);
            imageCache = BitmapCache.getInstance(context);

            resources = context.getResources();
            photoFiles = resources.getStringArray(photoFilesRes);

            itemWidth = viewWidth;

            clickListener = listener;
        }

        @Override
        public final int getItemCount()
        {
            // The item count comes from the thumbnail array alone.
            return photoFiles.length;
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder rvHolder, int position)
        {
            PhotoViewHolder holder = (PhotoViewHolder)rvHolder;

            if((holder != null) && (holder.thumbnail != null))
            {
                String filename = "Gallery87074/gallery_0/" + photoFiles[position];
                ImageLoadTask loadTask = new ImageLoadTask (holder.thumbnail, filename);
                // The tag names the file this view was last bound to, so a recycled view rebound
                // to another position carries the newer filename.
                holder.thumbnail.setTag(filename);

                // On a hit the drawable is set at once; on a miss the view keeps the filename tag
                // and the load task handed to the cache.
                BitmapDrawable cachedDrawable = imageCache.getDrawable(filename, loadTask);

                if(cachedDrawable != null)
                {
                    holder.thumbnail.setImageDrawable(cachedDrawable);

                    //clear the tag because no listener is needed
                    holder.thumbnail.setTag(null);
                }
            }
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            // attachToRoot must be false; RecyclerView attaches the view itself.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.index_grid_entry, parent, false);
            return new PhotoViewHolder(view, itemWidth, clickListener);
        }

        /**
         * Static nested holder; it reaches the activity only through the PhotoClickListener it is
         * given.
         */
        public static final class PhotoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
        {
            private PhotoClickListener listener;
            ImageView thumbnail = null;

            public PhotoViewHolder(View itemView, int itemWidth, PhotoClickListener clickListener)
            {
                super(itemView);

                listener = clickListener;

                itemView.setOnClickListener(this);

                // The context menu is attached only when at least one menu action is enabled.
                if(wallpaperEnabled || shareEnabled)
                    itemView.setOnCreateContextMenuListener(this);

                thumbnail = itemView.findViewById(R.id.thumbnail);

                if(thumbnail != null)
                {
                    // LinearLayout params assume the thumbnail's parent in index_grid_entry is a
                    // LinearLayout; both sides get the computed cell size.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(itemWidth, itemWidth);

                    //set layout parameters
                    thumbnail.setLayoutParams(params);
                }
            }

            @Override
            public final void onClick(View v)
            {
                if(listener != null)
                {
                    // Reads the current adapter position at click time rather than one stored at
                    // bind time.
                    int position = getAdapterPosition();
                    listener.openContent(position);
                }
            }

            @Override
            public final void onCreateContextMenu(ContextMenu menu, final View v, ContextMenu.ContextMenuInfo menuInfo)
            {
                // The position becomes each item's id, and the group id (1 wallpaper, 3 share)
                // tells onContextItemSelected which action was chosen.
                final int position = getAdapterPosition();
                menu.setHeaderTitle(R.string.photo_context_menu_title);

                if(wallpaperEnabled)
                    menu.add(1, position, 0, R.string.photo_context_menu_wallpaper);

                if(shareEnabled)
                    menu.add(3, position, 0, R.string.photo_context_menu_share);
            }
        }
    }

}
