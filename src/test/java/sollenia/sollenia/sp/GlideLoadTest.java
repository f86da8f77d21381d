/*
 * Serves a 30×40 solid red PNG from a local JDK HTTP server and checks that
 * GlideUtils.loadVideoCover fetches and decodes it into an ImageView. The shown bitmap's width
 * must match GlideUtils.getCoverSize, and it must still be red. Native graphics mode is needed so
 * the PNG is really encoded and decoded with its pixel data. The server answers on its own thread,
 * and the test keeps pumping the main looper while it polls for the drawable.
 */
package sollenia.sollenia.sp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import sollenia.sollenia.sp.utils.GlideUtils;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GlideLoadTest {

    @Test
    public void loadsACoverFromTheNetworkIntoAnImageView() throws Exception {
        Bitmap red = Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888);
        red.eraseColor(0xFFFF0000);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        red.compress(Bitmap.CompressFormat.PNG, 100, png);
        // Port 0 lets the system choose a free port, which is read back through
        // getAddress().getPort() when the URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/cover.png", exchange -> {
            // The exact PNG length is sent as the content length. Try-with-resources then closes
            // the body, which ends the exchange so the client sees a complete response.
            exchange.sendResponseHeaders(200, png.size());
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(png.toByteArray());
            }
        });
        server.start();
        try {
            Context context = RuntimeEnvironment.getApplication();
            ImageView imageView = new ImageView(context);
            GlideUtils.loadVideoCover(context, imageView,
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/cover.png");
            // Polls for up to 20 seconds. Each round runs the tasks queued on the main looper,
            // then sleeps 20 ms so the background fetch and decode can progress.
            long end = System.currentTimeMillis() + 20000;
            while (!(imageView.getDrawable() instanceof BitmapDrawable) && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            assertTrue(imageView.getDrawable() instanceof BitmapDrawable);
            Bitmap shown = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
            int[] size = GlideUtils.getCoverSize();
            // Only the width is pinned, to the first entry of the cover size; the height is not
            // compared.
            assertEquals(size[0], shown.getWidth());
            // OR-ing in full alpha ignores the alpha channel, so only the RGB of the centre pixel
            // must be pure red. A uniform colour stays red there after any scaling.
            assertEquals(0xFFFF0000, shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2) | 0xFF000000);
        } finally {
            // Runs in finally so the port is released even when an assertion fails; stop(0) does
            // not wait for open exchanges.
            server.stop(0);
        }
    }
}
