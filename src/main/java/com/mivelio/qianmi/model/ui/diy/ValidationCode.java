/*
 * Custom view that shows a random four-character picture code. Callers read the code with
 * getCodeString to compare it with what the user typed. createCode picks the characters and a
 * seed, then asks for a redraw. onDraw rebuilds a Random from that seed, so every redraw paints
 * the same colours, tilts and lines until a tap creates a new code.
 */
package com.mivelio.qianmi.model.ui.diy;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.Random;

/**
 * Picture code: draws a random 4-character code with a few noise lines; a tap makes a new code.
 */
public class ValidationCode extends View {

    // Letters and digits without the look-alikes 0/O/o, 1/I/l.
    private static final String CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnpqrstuvwxyz23456789";
    private static final int CODE_COUNT = 4;
    private static final int LINE_COUNT = 4;

    private final Random mRandom = new Random();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String sCode;
    /**
     * Seed for onDraw's Random. Only createCode changes it.
     */
    private long nSeed;

    public ValidationCode(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setFakeBoldText(true);
        // Runs before the first draw, so sCode is already set when onDraw or getCodeString reads
        // it.
        createCode();
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                createCode();
            }
        });
    }

    private void createCode() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < CODE_COUNT; i++) {
            sb.append(CHARS.charAt(mRandom.nextInt(CHARS.length())));
        }
        sCode = sb.toString();
        // Colours, angles and lines come from this seed, so redraws keep the same picture.
        nSeed = mRandom.nextLong();
        invalidate();
    }

    public String getCodeString() {
        return sCode;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        // Default size is 80 x 36 dp. resolveSize replaces it with an exact size from the parent
        // or caps it at an AT_MOST limit.
        setMeasuredDimension(resolveSize((int) (80 * density), widthMeasureSpec),
                resolveSize((int) (36 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        // A new Random with the same seed gives the same number sequence again. The order of the
        // next... calls below therefore decides the picture.
        Random r = new Random(nSeed);
        canvas.drawColor(Color.rgb(238, 238, 238));
        mPaint.setTextSize(h * 0.6f);
        for (int i = 0; i < sCode.length(); i++) {
            // Centres character i in its own equal slot. With width 200 and 4 characters, x is 25,
            // 75, 125 and 175.
            float x = w * (2 * i + 1) / (2f * sCode.length());
            float y = h * 0.7f;
            // Each channel stays below 150 so the characters stay dark on the light grey
            // background. The lines below use values up to 199, so they can be lighter.
            mPaint.setColor(Color.rgb(r.nextInt(150), r.nextInt(150), r.nextInt(150)));
            canvas.save();
            // Tilts each character by -15 to 15 degrees around its own anchor point. save and
            // restore keep the rotations from adding up across characters.
            canvas.rotate(r.nextInt(31) - 15, x, y);
            canvas.drawText(String.valueOf(sCode.charAt(i)), x, y, mPaint);
            canvas.restore();
        }
        mPaint.setStrokeWidth(2);
        for (int i = 0; i < LINE_COUNT; i++) {
            mPaint.setColor(Color.rgb(r.nextInt(200), r.nextInt(200), r.nextInt(200)));
            canvas.drawLine(r.nextFloat() * w, r.nextFloat() * h, r.nextFloat() * w, r.nextFloat() * h, mPaint);
        }
    }
}
