/*
 * Lays out a GradientTextView at 600×120 and checks that its paint carries a LinearGradient shader
 * and that its typeface is not the default bold one. It then draws the view into a bitmap and
 * compares opaque pixels from its left and right ends to confirm that the colour varies along the
 * text.
 */
package sollenia.sollenia.sp;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GradientTextViewTest {

    @Test
    public void drawsItsTextWithAGradientInTheAssetFont() {
        Context context = RuntimeEnvironment.getApplication();
        GradientTextView view = new GradientTextView(context);
        view.setTextSize(40);
        view.setText("WWWWWWWW");
        // Exact measure specs followed by layout give the view its final size. The shader is
        // checked only after this, once the view's bounds are known.
        view.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(120, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 600, 120);
        assertTrue(view.getPaint().getShader() instanceof LinearGradient);
        assertNotEquals(android.graphics.Typeface.DEFAULT_BOLD, view.getTypeface());

        Bitmap bitmap = Bitmap.createBitmap(600, 120, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        int first = -1;
        int last = -1;
        // The outer loop walks columns left to right, so first ends up as the leftmost fully
        // opaque pixel and last as the rightmost one. A horizontal gradient should make the two
        // differ.
        for (int x = 0; x < 600; x++) {
            for (int y = 0; y < 120; y++) {
                int pixel = bitmap.getPixel(x, y);
                // Only alpha 255 counts, which skips antialiased edge pixels whose colour is
                // blended with the transparent background.
                if (Color.alpha(pixel) == 255) {
                    if (first == -1) first = pixel;
                    last = pixel;
                }
            }
        }
        assertTrue("text was drawn", first != -1);
        assertNotEquals("the colour changes along the text", first, last);
    }
}
