/*
 * Robolectric tests that drive the gallery screen Gallery87074 through launching, thumbnail
 * loading, opening a photo, sharing, and setting a wallpaper with and without the storage
 * permission. Each test builds a fresh activity through launch, then reads what it started from
 * its shadow and what it showed from toasts, dialogs and views. Images are compared by their
 * centre pixel and saved or shared files by their bytes, against the assets under GALLERY.
 */
package com.cyrivel.wallpapers.teen;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryTest
{
    private static final String GALLERY = "Gallery87074/gallery_0/";
    /**
     * Group ids of the cell's context menu items; menuItem picks the first item carrying the
     * wanted one.
     */
    private static final int WALLPAPER = 1, SHARE = 3;

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Without this, ImageLoadTask's background work would wait on Robolectric's paused executor
     * and no thumbnail would arrive. Idling the main looper then delivers each onPostExecute.
     */
    @Before
    public void loadThumbnailsInPlace()
    {
        // Thumbnails decode on the calling thread; their results still arrive through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @Test
    public void launcherShowsTitleAndEachCellItsOwnThumbnail() throws IOException
    {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = Robolectric.buildActivity(Gallery87074.class, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Gallery87074.class.getName(), launch.getComponent().getClassName());
        assertEquals("Teen Wallpapers", activity.getActionBar().getTitle());
        assertEquals("Photo Index", activity.getActionBar().getSubtitle());

        RecyclerView recycler = activity.findViewById(R.id.recycler);
        String[] thumbnails = context.getResources().getStringArray(R.array.Gallery87074_photo_index_files);
        assertEquals(3, thumbnails.length);
        // Equal counts mean every cell is laid out, which cell relies on for positions 0 to 2.
        assertEquals(thumbnails.length, recycler.getChildCount());
        // Cell i must show the thumbnail at index i, and a cell showing another thumbnail fails
        // wherever the two centre pixels differ.
        for (int i = 0; i < thumbnails.length; i++)
            assertEquals(colourOf(GALLERY + thumbnails[i]), colourOf((ImageView)cell(activity, i).findViewById(R.id.thumbnail)));
    }

    /**
     * The task loads thumb1 for a view whose tag has already moved on to thumb2, as after
     * recycling. The decode still runs, but the view keeps its empty image and its tag.
     */
    @Test
    public void thumbnailIsNotSetOnAViewRecycledForAnotherPath() throws IOException
    {
        ImageView view = new ImageView(context);
        view.setTag(GALLERY + "thumb2.jpg");
        new ImageLoadTask(view, GALLERY + "thumb1.jpg").execute();
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(view.getDrawable());
        assertEquals(GALLERY + "thumb2.jpg", view.getTag());
    }

    @Test
    public void tapOpensTheCellsPhotoFullScreen() throws IOException
    {
        Gallery87074 gallery = launch();
        cell(gallery, 1).performClick();

        Intent intent = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Gallery87074_Content.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra("index_position", -1));

        Activity content = Robolectric.buildActivity(Gallery87074_Content.class, intent).setup().get();
        // Gallery87074_Content sets a bare ImageView as its content view, so it is the only child
        // of android.R.id.content.
        ImageView photo = (ImageView)((ViewGroup)content.findViewById(android.R.id.content)).getChildAt(0);
        // Index 1 shows photo2.jpg, the second entry. The next line catches an off-by-one choice
        // of photo1.jpg, provided their centre pixels differ.
        assertEquals(colourOf(GALLERY + "photo2.jpg"), colourOf(photo));
        assertTrue(colourOf(GALLERY + "photo1.jpg") != colourOf(photo));
    }

    @Test
    public void shareHandsTheCellsPhotoToTheReceivingApp() throws IOException
    {
        Gallery87074 gallery = launch();
        assertTrue(gallery.onContextItemSelected(menuItem(gallery, 2, SHARE)));

        Intent chooser = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(context.getString(R.string.share_using), chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());

        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream is read back through the content resolver and must equal photo3.jpg byte for
        // byte, so the uri has to resolve to the asset itself.
        assertArrayEquals(assetBytes(GALLERY + "photo3.jpg"), readAll(context.getContentResolver().openInputStream(stream)));
    }

    @Test
    public void setAsWallpaperSavesThePhotoAndOffersItToSetAs() throws IOException
    {
        Gallery87074 gallery = launch();
        // Granting the permission up front skips the request, so the first selection saves
        // straight away.
        shadowOf(gallery).grantPermissions(WRITE_EXTERNAL_STORAGE);

        gallery.onContextItemSelected(menuItem(gallery, 1, WALLPAPER));
        assertSetAsOffered(gallery, "wallpaper.jpg", "photo2.jpg");

        // A second save of the same photo is named wallpaper1.jpg, so the first file is kept.
        // assertSetAsOffered takes the next started activity each time, so this check sees the
        // second chooser.
        gallery.onContextItemSelected(menuItem(gallery, 1, WALLPAPER));
        assertSetAsOffered(gallery, "wallpaper1.jpg", "photo2.jpg");
    }

    @Test
    public void withoutPermissionItIsRequestedAndOnlyAGrantSaves() throws IOException
    {
        Gallery87074 gallery = launch();
        gallery.onContextItemSelected(menuItem(gallery, 0, WALLPAPER));

        ShadowActivity.PermissionsRequest request = shadowOf(gallery).getLastRequestedPermission();
        // The request code has to be 2, the code onRequestPermissionsResult is called back with
        // below.
        assertEquals(2, request.requestCode);
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        assertFalse(savedWallpaper("wallpaper.jpg").exists());
        shadowOf(gallery).getNextStartedActivity(); // the system's permission dialog

        gallery.onRequestPermissionsResult(2, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(savedWallpaper("wallpaper.jpg").exists());
        assertNull(shadowOf(gallery).getNextStartedActivity());

        gallery.onRequestPermissionsResult(2, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // Only the grant saves, and it saves photo1.jpg, so the activity kept the first cell
        // across the request.
        assertSetAsOffered(gallery, "wallpaper.jpg", "photo1.jpg");
    }

    @Test
    public void rationaleDialogAsksForThePermissionOnItsPositiveButton()
    {
        Gallery87074 gallery = launch();
        // With a rationale due, the activity must show its dialog instead of requesting at once.
        shadowOf(gallery.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        gallery.onContextItemSelected(menuItem(gallery, 0, WALLPAPER));

        AlertDialog dialog = (AlertDialog)ShadowAlertDialog.getLatestDialog();
        assertEquals(context.getString(R.string.file_save_permission_request), shadowOf(dialog).getMessage().toString());
        assertNull(shadowOf(gallery).getLastRequestedPermission());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The dialog delivers its button click through a handler message, so the looper is idled
        // before the request is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, shadowOf(gallery).getLastRequestedPermission().requestCode);
    }

    /**
     * The device's wallpaper service, which takes the stream or refuses it. Robolectric's own shadow
     * of WallpaperManager names a class that SDK 35 lacks and does not load.
     */
    @Implements(WallpaperManager.class)
    public static class WallpaperService
    {
        static byte[] wallpaper;
        /**
         * When set, setStream throws an IOException instead of taking the stream.
         */
        static boolean refuses;

        @Implementation
        protected int setStream(InputStream data, Rect crop, boolean allowBackup, int which) throws IOException
        {
            if (refuses)
                throw new IOException("wallpaper refused");
            wallpaper = readAll(data);
            return 1;
        }
    }

    @Test
    @Config(shadows = WallpaperService.class)
    public void withoutAChooserThePhotoIsSetDirectlyAndOnlyASuccessIsToastedOnce() throws IOException
    {
        // refuses is static and this test sets it true at its end, so it is cleared first.
        WallpaperService.refuses = false;
        Gallery87074 gallery = setWallpaperWithoutChooser();
        assertArrayEquals(assetBytes(GALLERY + "photo3.jpg"), WallpaperService.wallpaper);
        // Setting the wallpaper shows no toast by itself; the success toast waits for the
        // wallpaper-changed broadcast.
        assertEquals(0, ShadowToast.shownToastCount());

        gallery.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        gallery.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        // Two broadcasts give one toast, since success is announced only once.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(context.getString(R.string.wallpaper_set_successfully), ShadowToast.getTextOfLatestToast());

        WallpaperService.refuses = true;
        gallery.onContextItemSelected(menuItem(gallery, 2, WALLPAPER));
        // A refusal is toasted at once with the failure text.
        assertEquals(context.getString(R.string.failed_to_set_wallpaper), ShadowToast.getTextOfLatestToast());
        gallery.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        // The broadcast after a refusal adds nothing: the two toasts are the earlier success and
        // this failure.
        assertEquals(2, ShadowToast.shownToastCount());
    }

    private Gallery87074 setWallpaperWithoutChooser()
    {
        Gallery87074 gallery = launch();
        shadowOf(gallery).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // checkActivities(true) makes startActivity throw ActivityNotFoundException when no
        // activity resolves the intent, the case the test calls being without a chooser. The
        // wallpaper then reaches WallpaperManager, as WallpaperService records.
        shadowOf(gallery.getApplication()).checkActivities(true);

        gallery.onContextItemSelected(menuItem(gallery, 2, WALLPAPER));
        shadowOf(Looper.getMainLooper()).idle();
        return gallery;
    }

    /**
     * Checks one saved copy: the file under Pictures holds the photo's bytes, the newest
     * MediaStore insert records its path, and a set-as chooser was started for an
     * ACTION_ATTACH_DATA intent.
     */
    private void assertSetAsOffered(Activity gallery, String savedName, String photo) throws IOException
    {
        File saved = savedWallpaper(savedName);
        assertArrayEquals(assetBytes(GALLERY + photo), Files.readAllBytes(saved.toPath()));
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(context.getContentResolver()).getInsertStatements();
        assertEquals(saved.getAbsolutePath(), inserts.get(inserts.size() - 1).getContentValues().getAsString(MediaStore.Images.ImageColumns.DATA));

        Intent chooser = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(context.getString(R.string.set_as_chooser_title), chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent attach = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
        // The data must be a row under the external images collection, not the collection uri
        // itself, hence the trailing slash.
        assertTrue(attach.getData().toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/"));
    }

    private static File savedWallpaper(String name)
    {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Teen Wallpapers/" + name);
    }

    private static Gallery87074 launch()
    {
        // setup runs create, start, post-create, resume and visible, and idling then delivers the
        // thumbnails' onPostExecute.
        Gallery87074 gallery = Robolectric.buildActivity(Gallery87074.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return gallery;
    }

    private static android.view.View cell(Activity gallery, int position)
    {
        RecyclerView recycler = gallery.findViewById(R.id.recycler);
        // findViewHolderForAdapterPosition gives null for a position that isn't laid out, so
        // callers stick to positions 0 to 2.
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The cell's context menu item of that group, as Android builds it on a long-press. */
    private static MenuItem menuItem(Activity gallery, int position, int group)
    {
        // createContextMenu asks the view and its listener to add their items, so the test sees
        // the activity's real items.
        ContextMenuBuilder menu = new ContextMenuBuilder(gallery);
        cell(gallery, position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getGroupId() == group)
                return menu.getItem(i);
        throw new AssertionError("no menu item of group " + group);
    }

    private int colourOf(String asset) throws IOException
    {
        try (InputStream input = context.getAssets().open(asset))
        {
            // Decodes the asset afresh and reduces it to its centre pixel, the value compared
            // against views.
            return centre(BitmapFactory.decodeStream(input));
        }
    }

    private static int colourOf(ImageView view)
    {
        // The view must hold a BitmapDrawable, as both ImageLoadTask and setImageBitmap give it.
        return centre(((BitmapDrawable)view.getDrawable()).getBitmap());
    }

    private static int centre(Bitmap bitmap)
    {
        // For example, a 100 by 60 bitmap gives the pixel at (50, 30).
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    private byte[] assetBytes(String asset) throws IOException
    {
        return readAll(context.getAssets().open(asset));
    }

    private static byte[] readAll(InputStream input) throws IOException
    {
        // Closes the stream it is given, so callers pass a fresh one. It copies 8192 bytes at a
        // time until read returns -1.
        try (InputStream in = input)
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) != -1; )
                out.write(buffer, 0, read);
            return out.toByteArray();
        }
    }
}
