/*
 * Draws the view's text with a horizontal linear-gradient shader set on the TextView's own paint,
 * and adds a fixed shadow, a bundled bold font and wider letter and line spacing. Each constructor
 * calls initView for the one-time paint and font setup. initGradient rebuilds the shader from the
 * current text width, and it runs again after each setText, each layout with changed bounds and
 * each successful setGradientColors. gradientColors is the state shared by these paths.
 */
package sollenia.sollenia.sp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

public class GradientTextView extends AppCompatTextView {
    /**
     * Default gradient stops, spread evenly across the text because initGradient passes null
     * positions.
     */
    private int[] gradientColors = new int[]{0xFF004D40, 0xFF0D2B54, 0xFF281454, 0xFF102040};
    private Paint strokePaint;
    private boolean showStroke = false;

    public GradientTextView(Context context) {
        super(context);
        initView();
    }

    public GradientTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public GradientTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    /**
     * One-time setup shared by every constructor; it edits the paint returned by getPaint, so
     * these flags apply to normal text drawing.
     */
    private void initView() {
        Paint paint = getPaint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setSubpixelText(true);
        paint.setLinearText(true);

        // If the asset font cannot be loaded, a bold system sans-serif face is used instead, so
        // the view still renders.
        try {
            Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/zt.ttf");
            setTypeface(typeface, Typeface.BOLD);
        } catch (Exception e) {
            setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
            e.printStackTrace();
        }

        setShadowLayer(10, 1.5f, 1.5f, 0x406A1B9A);
        setLetterSpacing(0.06f);
        setLineSpacing(0, 1.2f);

        // The stroke paint is built only if showStroke is already true when this runs.
        if (showStroke) {
            strokePaint = new Paint();
            strokePaint.setAntiAlias(true);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(1);
            strokePaint.setColor(Color.WHITE);
            strokePaint.setTextSize(getTextSize());
            strokePaint.setTypeface(getTypeface());
        }
    }

    /**
     * Rebuilds the shader for the current text. Empty or null text clears the shader so nothing
     * stale is left.
     */
    private void initGradient() {
        Paint paint = getPaint();
        CharSequence text = getText();
        if (text == null || text.length() == 0) {
            paint.setShader(null);
            return;
        }

        // The measured width is for the whole string on one line, so the gradient spans that width
        // whatever the view's own width is.
        float textWidth = paint.measureText(text.toString());
        int[] colors = gradientColors;
        // This also covers a call made while the superclass constructor is still running, before
        // field initializers have assigned gradientColors.
        if (colors == null || colors.length == 0) {
            colors = gradientColors = new int[]{0xFF004D40, 0xFF281454};
        }

        // The gradient runs from 10% before the text to 10% past it, so the end colors fall partly
        // outside the glyphs. For example, a width of 200 px gives x from -20 to 220, and CLAMP
        // holds the end colors beyond that range.
        Shader shader = new LinearGradient(-textWidth * 0.1f, 0, textWidth * 1.1f, 0, colors, null, Shader.TileMode.CLAMP);
        paint.setShader(shader);

        if (strokePaint != null) {
            strokePaint.setTextSize(getTextSize());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The shader is rebuilt only when the bounds change, not on every layout pass.
        if (changed) {
            initGradient();
        }
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        // Re-measures after every text change so the gradient always matches the new string's
        // width.
        super.setText(text, type);
        initGradient();
    }

    public void setGradientColors(int[] colors) {
        // Null or one-color arrays are ignored, because LinearGradient needs at least two colors.
        if (colors != null && colors.length >= 2) {
            this.gradientColors = colors;
            initGradient();
            invalidate();
        }
    }

    public void setShowStroke(boolean show) {
        this.showStroke = show;
        invalidate();
    }

    /**
     * strength becomes the shadow blur radius. The offset and color stay the same as in initView.
     */
    public void setGlowStrength(float strength) {
        setShadowLayer(strength, 1.5f, 1.5f, 0x406A1B9A);
        invalidate();
    }
}
