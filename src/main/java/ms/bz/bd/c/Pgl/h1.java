package ms.bz.bd.c.Pgl;

import android.content.Context;

import java.io.File;

/**
 * Holds the contract of a native library installer.
 */
public final class h1 {

    private h1() {
    }

    /**
     * Copies the named file for one of the given ABIs out of the app's APKs to the destination.
     */
    public interface pgla {
        void i(Context context, String[] abis, String filename, File destination, j1 logger);
    }
}
