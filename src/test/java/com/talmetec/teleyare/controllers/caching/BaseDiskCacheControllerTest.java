/*
 * Checks the order in which the disk cache prunes files. Three empty files with increasing
 * modification times are made in a temporary folder. Shrinking the folder to 0 MB must delete the
 * file modified earliest and keep the other two.
 */
package com.talmetec.teleyare.controllers.caching;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BaseDiskCacheControllerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void deletingOldFilesRemovesTheOldestFileFirst() throws Exception {
        File dir = folder.getRoot();
        // The cache is given the same temporary folder that it is later asked to prune.
        BitmapDiskCacheController cache = new BitmapDiskCacheController(dir.getPath());
        File oldest = cachedFile(dir, "oldest", 1000000L);
        File middle = cachedFile(dir, "middle", 2000000L);
        File newest = cachedFile(dir, "newest", 3000000L);

        // A size of 0 MB is reached by the first file deleted.
        cache.mm_delete_old_files_to_size_of(dir, 0f);

        assertFalse(oldest.exists());
        assertTrue(middle.exists());
        assertTrue(newest.exists());
    }

    private static File cachedFile(File dir, String name, long lastModified) throws Exception {
        File file = new File(dir, name);
        assertTrue(file.createNewFile());
        // setLastModified returns false if the file system refuses the time; asserting it keeps
        // the ordering the test relies on real.
        assertTrue(file.setLastModified(lastModified));
        return file;
    }
}
