package ms.bz.bd.c.Pgl;

/**
 * Logger handed to the native library installer.
 */
public interface j1 {
}
