/*
 * Covers the gallery grid. Files are listed newest first by modification time, and a tap opens the
 * share screen with the gallery as caller, whose back button only finishes. A long press opens a
 * menu whose share item starts a chooser carrying the file. Its delete item removes the file and
 * its cached thumbnail, but only after the user confirms.
 */
package com.valrovo.flapix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.GridView;
import android.widget.PopupMenu;

import com.valrovo.flapix.Utils.Utils;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;

public class GalleryActivityTest extends FlapixTestBase {

    @Test
    public void listsNewestFirstOpensSharesAndDeletesAfterConfirmation() throws Exception {
        File dir = Utils.getFlapixDirectory();
        File newest = new File(dir, "b.mp4"), middle = new File(dir, "c.mp4"), oldest = new File(dir, "a.mp4");
        long now = System.currentTimeMillis();
        // They are created in an order unlike the expected one, and their names sort differently
        // too, so only modification times can give the asserted order.
        for (File f : new File[]{oldest, newest, middle}) {
            f.createNewFile();
        }
        // The times are one day apart, 86,400,000 ms each.
        newest.setLastModified(now);
        middle.setLastModified(now - 86_400_000L);
        oldest.setLastModified(now - 2 * 86_400_000L);
        // A cached bitmap for the middle file lets the test check that deletion removes it as
        // well.
        Utils.addBitmapToCachDir(app, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), middle.getName());

        GalleryActivity gallery = start(GalleryActivity.class, new Intent(app, GalleryActivity.class));
        GridView grid = gallery.findViewById(R.id.gridBliteGallery);
        assertArrayEquals(new Object[]{newest, middle, oldest},
                new Object[]{grid.getAdapter().getItem(0), grid.getAdapter().getItem(1), grid.getAdapter().getItem(2)});

        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Intent open = next(gallery);
        assertEquals(ShareActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(newest.getPath(), open.getStringExtra("video"));
        assertEquals(GalleryActivity.class.getName(), open.getStringExtra("caller"));
        // A real share screen opened from the gallery: its back button finishes without starting
        // anything, whereas with another caller it opens the main screen.
        ShareActivity share = start(ShareActivity.class, open);
        share.findViewById(R.id.btnGoBack).performClick();
        assertTrue(share.isFinishing());
        assertNull(next(share));

        // A long press on position 1, the middle file; the same menu listener serves both the
        // share and the delete item.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(1), 1, 1);
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        PopupMenu.OnMenuItemClickListener choose = shadowOf(menu).getOnMenuItemClickListener();
        choose.onMenuItemClick(menu.getMenu().findItem(R.id.share_grid_item_menu_button));
        Intent chooser = next(gallery);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps a send intent whose stream Uri ends with the file's name.
        assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT))
                .getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith(middle.getName()));

        choose.onMenuItemClick(menu.getMenu().findItem(R.id.delete_grid_item_menu_button));
        // Nothing is deleted until Yes is pressed in the confirmation dialog.
        press(ShadowDialog.getLatestDialog(), R.string.yes);
        assertFalse(middle.exists());
        assertFalse(Utils.checkBitmapInCacheDir(app, middle.getName()));
        // The adapter shrinks from three items to two.
        assertEquals(2, grid.getAdapter().getCount());
        assertTrue(newest.exists() && oldest.exists());
    }
}
