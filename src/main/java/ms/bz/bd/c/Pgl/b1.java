package ms.bz.bd.c.Pgl;

import java.util.Arrays;

/**
 * Thrown when no APK of the app holds the requested file for any of the requested ABIs.
 */
public class b1 extends RuntimeException {

    public b1(String filename, String[] abis, String[] foundAbis) {
        super("Could not find '" + filename + "'. Looked for: " + Arrays.toString(abis)
                + ", but only found: " + Arrays.toString(foundAbis) + ".");
    }
}
