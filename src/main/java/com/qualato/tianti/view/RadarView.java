/*
 * Draws a five-axis radar chart: five nested regular pentagons with gradient outlines, spokes from
 * the center, an icon and label beside each outer vertex, a filled polygon whose corners sit at
 * each grade's percentage along its spoke, and the weighted total score as centered text.
 * onSizeChanged fixes the chart center and the gradients. Each onDraw rebuilds the pentagons into
 * a shared vertex array that the spoke, label and score-polygon passes then read, so their order
 * matters. Grades arrive through setGradePoint, which animates the total up from zero, or through
 * the per-axis setters, which adjust the total in place and show it at once.
 */
package com.qualato.tianti.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.a.a.log.LogManager;
import com.a.a.log.Logger;
import com.qualato.tianti.R;
import com.qualato.tianti.storage.DensityUtil;

import java.text.DecimalFormat;

public class RadarView extends View {
    /**
     * Cumulative ring radius of the layer being drawn; onDraw recomputes it from ringStepPx before
     * every layer.
     */
    private int layerRadiusSum;
    private Context context;
    private DecimalFormat scoreFormat;
    private float totalScore;
    private ValueAnimator scoreAnimator;
    private Canvas lastCanvas;
    private int viewWidth;
    private int viewHeight;
    private PointF center;
    private PointF polygonCenter;
    /**
     * Circumradius of the pentagon last built by drawLayer, derived from its apothem.
     */
    private float vertexScale;
    private Paint paint;
    private int[] iconIds = {R.drawable.icon_grade_net, R.drawable.icon_grade_miner, R.drawable.icon_grade_liveness,
        R.drawable.icon_grade_phone, R.drawable.icon_grade_lucky};
    /**
     * All five-element arrays share one axis order: index 0 is the top vertex and the indices run
     * clockwise on screen, matching iconIds and labelIds.
     */
    private Bitmap[] icons = new Bitmap[5];
    private int[] iconMarginDp = {21, 38, 53, 74, 87};
    /**
     * Step added per ring, so the cumulative sums 12, 25, 39, 54 and 70 dp are the apothems
     * (center to bottom edge) of the five pentagons.
     */
    private int[] ringStepDp = {12, 13, 14, 15, 16};
    private int[] iconMarginPx = new int[5];
    private int[] ringStepPx = new int[5];
    private int[] strokeWidths = new int[5];
    /**
     * Overwritten by every drawLayer call; once onDraw's layer loop ends they hold the outermost
     * pentagon, which the later passes rely on.
     */
    private PointF[] vertices = new PointF[5];
    private PointF[] scaledVertices = new PointF[5];
    private LinearGradient[] layerShaders = new LinearGradient[5];
    private int[] layerColors = {Color.parseColor("#1AEEFF"), Color.parseColor("#0030E9")};
    private int[] pointColors = {Color.parseColor("#9FFFE5"), Color.parseColor("#21CAD5")};
    private Path polygonPath;
    /**
     * Constants for a regular pentagon with one vertex straight up: apothem divided by
     * circumradius is cos36, half an edge divided by the apothem is tan36.
     */
    private float cos36, cos18, sin18, tan36;
    private int labelColor = Color.parseColor("#FFDBDBDB");
    private int titleColor = Color.parseColor("#FF00E1F1");
    /**
     * Grades 0 to 100 per axis; each scales its outer vertex toward polygonCenter.
     */
    private int[] gradePoints = new int[5];
    private String[] labels = new String[5];
    private int[] labelIds = {R.string.grade_network, R.string.grade_miner, R.string.grade_active,
        R.string.grade_phone, R.string.grade_lucky};
    private int labelTextSize, labelPadding, iconGap, titleTextSize;
    private Paint.FontMetrics titleFontMetrics, labelFontMetrics;
    private float labelLineHeight;
    private float labelTextWidth;
    private Logger logger = LogManager.getLogger(RadarView.class);
    private String scoreText;

    public RadarView(Context context) {
        this(context, null);
    }

    public RadarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RadarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        // 2π/5/2 is 36 degrees and π/10 is 18 degrees.
        cos36 = (float) Math.cos(Math.PI * 2 / 5 / 2);
        cos18 = (float) Math.cos(Math.PI / 10);
        sin18 = (float) Math.sin(Math.PI / 10);
        tan36 = (float) Math.tan(Math.PI * 2 / 5 / 2);
        paint = new Paint();
        polygonPath = new Path();
        center = new PointF();
        polygonCenter = new PointF();

        for (int i = 0; i < 5; i++) {
            // Layers 0, 3 and 4 get a 1.5 dp outline, layers 1 and 2 get 1 dp.
            if (i == 0 || i == 4 || i == 3) {
                strokeWidths[i] = DensityUtil.dpToPx(context, 1.5f);
            } else {
                strokeWidths[i] = DensityUtil.dpToPx(context, 1.0f);
            }
            iconMarginPx[i] = DensityUtil.dpToPx(context, iconMarginDp[i]);
            ringStepPx[i] = DensityUtil.dpToPx(context, ringStepDp[i]);
            vertices[i] = new PointF(0, 0);
            scaledVertices[i] = new PointF(0, 0);
            icons[i] = BitmapFactory.decodeResource(getResources(), iconIds[i]);
            labels[i] = context.getString(labelIds[i]);
        }
        labelTextSize = DensityUtil.spToPx(context, 12);
        labelPadding = DensityUtil.dpToPx(context, 10);
        iconGap = DensityUtil.dpToPx(context, 4);

        titleTextSize = DensityUtil.spToPx(context, 30);
        // The shared paint is borrowed here only to read metrics for the 30 sp title and 12 sp
        // labels; every draw pass sets its own text size before drawing text.
        paint.setTextSize(titleTextSize);
        titleFontMetrics = paint.getFontMetrics();

        paint.setTextSize(labelTextSize);
        labelFontMetrics = paint.getFontMetrics();

        scoreFormat = new DecimalFormat("0.0");

        // With all grades zero the score polygon collapses onto the center point.
        gradePoints[0] = 0;
        gradePoints[1] = 0;
        gradePoints[2] = 0;
        gradePoints[3] = 0;
        gradePoints[4] = 0;

    }

    /**
     * Only EXACTLY and UNSPECIFIED pass the given size through; AT_MOST yields 0.
     */
    private int measureWidth(int spec) {
        int result = 0;
        int mode = MeasureSpec.getMode(spec);
        int size = MeasureSpec.getSize(spec);
        switch (mode) {
            case MeasureSpec.AT_MOST:
                result = 0;
                break;
            case MeasureSpec.EXACTLY:
            case MeasureSpec.UNSPECIFIED:
                result = size;
                break;
            default:
        }
        return result;
    }

    private int measureHeight(int spec) {
        int result = 0;
        int mode = MeasureSpec.getMode(spec);
        int size = MeasureSpec.getSize(spec);
        switch (mode) {
            case MeasureSpec.AT_MOST:
                int radius = 0;
                for (int i = 0; i < 5; i++) {
                    radius += ringStepPx[i];
                }
                // The apothem covers the chart below the center and the circumradius above it;
                // with the 70 dp ring sum this is about 70 + 86.5 = 156.5 dp before labels, one
                // icon row and padding are added.
                int height = radius + (int) (radius / cos36);
                // compute label height
                height += labelPadding * 2;
                height += (labelFontMetrics.descent - labelFontMetrics.ascent) * 2;
                // compute icon height
                height += icons[0].getHeight();
                // compute padding
                height += getPaddingTop() + getPaddingBottom();
                result = height;
                break;
            case MeasureSpec.UNSPECIFIED:
            case MeasureSpec.EXACTLY:
                result = size;
                break;
            default:
        }
        return result;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = getWidth();
        viewHeight = getHeight();
        center.set(viewWidth / 2.0f, viewHeight / 2.0f);
        // Shifted down by one icon height so the icon and label above the top vertex fit inside
        // the view.
        polygonCenter.set(center.x, center.y + icons[0].getHeight());

        int allRadius = 0;
        for (int i = 0; i < 5; i++) {
            allRadius += ringStepPx[i];
            // Each layer's horizontal gradient spans exactly its own circumradius, so every ring
            // runs from the first layer color at its left corner to the second at its right.
            layerShaders[i] = new LinearGradient(center.x - allRadius / cos36, 0, center.x + allRadius / cos36, 0,
                layerColors, new float[] {0f, 1f}, Shader.TileMode.CLAMP);
        }

        // Radial fill centered on the chart with the outermost apothem as radius; it must exist
        // before the first onDraw, which uses it in drawScorePolygon.
        fillShader =
            new RadialGradient(polygonCenter.x, polygonCenter.y, allRadius, Color.parseColor("#809FFFE5"),
                Color.parseColor("#4D21CAD5"), Shader.TileMode.CLAMP);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (lastCanvas == null) {
            lastCanvas = canvas;
        }
        // Rings are drawn innermost first; the last iteration leaves vertices at the outermost
        // pentagon, which drawSpokes, drawLabels and drawScorePolygon all read, so they must run
        // after this loop.
        for (int i = 0; i < 5; i++) {
            layerRadiusSum = 0;
            for (int j = 0; j <= i; j++) {
                layerRadiusSum += ringStepPx[j];
            }
            drawLayer(canvas, layerRadiusSum, i);
        }
        drawSpokes(canvas);
        drawLabels(canvas);
        drawScorePolygon(canvas);
        drawTitle(canvas);
    }

    private RadialGradient fillShader;

    private void drawScorePolygon(Canvas canvas) {
        // Resetting drops the previous pass's stroke style, path effect and shader, leaving the
        // default fill style used for the final drawPath.
        paint.reset();
        paint.setAntiAlias(true);
        paint.setDither(true);

        paint.setStrokeCap(Paint.Cap.ROUND);
        // With round caps and a 4 dp stroke, each drawPoint renders as a 4 dp dot marking a grade.
        paint.setStrokeWidth(iconGap);
        polygonPath.reset();

        paint.setColor(pointColors[1]);
        for (int i = 0; i < gradePoints.length; i++) {

            // Linear scale toward the center: an outer vertex 200 px above polygonCenter with
            // grade 75 lands 150 px above it.
            scaledVertices[i].x = (vertices[i].x - polygonCenter.x) * gradePoints[i] / 100.0f + polygonCenter.x;
            scaledVertices[i].y = (vertices[i].y - polygonCenter.y) * gradePoints[i] / 100.0f + polygonCenter.y;
            if (i == 0) {
                polygonPath.moveTo(scaledVertices[0].x, scaledVertices[0].y);
            } else {
                polygonPath.lineTo(scaledVertices[i].x, scaledVertices[i].y);
            }

            canvas.drawPoint(scaledVertices[i].x, scaledVertices[i].y, paint);
        }
        // The shader replaces the solid dot color; filling the open path closes it implicitly back
        // to the first vertex.
        paint.setShader(fillShader);
        canvas.drawPath(polygonPath, paint);

    }

    private void drawLayer(Canvas canvas, int radius, int layer) {

        paint.reset();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setShader(layerShaders[layer]);

        paint.setStrokeWidth(strokeWidths[layer]);
        // Rounds each pentagon corner with an 8 px radius.
        paint.setPathEffect(new CornerPathEffect(8));
        paint.setStyle(Paint.Style.STROKE);
        // create polygon
        polygonPath.reset();
        // For the innermost ring the 12 dp apothem gives a circumradius of about 12 / 0.809 ≈ 14.8
        // dp.
        vertexScale = radius / cos36;
        vertices[0].set(polygonCenter.x, polygonCenter.y - vertexScale);
        vertices[1].set(polygonCenter.x + cos18 * vertexScale, polygonCenter.y - sin18 * vertexScale);
        // The two bottom vertices lie one apothem below the center, half an edge (tan36 × apothem)
        // to either side.
        vertices[2].set(polygonCenter.x + tan36 * radius, polygonCenter.y + radius);
        vertices[3].set(polygonCenter.x - tan36 * radius, polygonCenter.y + radius);
        vertices[4].set(polygonCenter.x - cos18 * vertexScale, polygonCenter.y - sin18 * vertexScale);

        polygonPath.moveTo(vertices[0].x, vertices[0].y);
        polygonPath.lineTo(vertices[1].x, vertices[1].y);
        polygonPath.lineTo(vertices[2].x, vertices[2].y);
        polygonPath.lineTo(vertices[3].x, vertices[3].y);
        polygonPath.lineTo(vertices[4].x, vertices[4].y);
        polygonPath.close();
        canvas.drawPath(polygonPath, paint);
    }

    private void drawSpokes(Canvas canvas) {
        paint.reset();
        paint.setDither(true);
        paint.setAntiAlias(true);
        paint.setColor(Color.parseColor("#35E4F3"));
        paint.setStrokeWidth(0.5f);
        paint.setAlpha(115);
        for (int i = 0; i < 5; i++) {
            canvas.drawLine(polygonCenter.x, polygonCenter.y, vertices[i].x, vertices[i].y, paint);
        }
    }

    private void drawLabels(Canvas canvas) {
        paint.reset();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setColor(labelColor);
        paint.setTextSize(labelTextSize);
        paint.setTextAlign(Paint.Align.CENTER);
        // Full label line height, used to lift the side icons above their vertically centered
        // text.
        labelLineHeight = labelFontMetrics.descent - labelFontMetrics.ascent;

        // grade label and icon
        canvas.drawText(labels[0], vertices[0].x, vertices[0].y - labelPadding, paint);
        // Text baseline sits labelPadding above the top vertex; the icon's bottom edge is iconGap
        // above the text's ascent line.
        canvas.drawBitmap(icons[0], vertices[0].x - icons[0].getWidth() / 2, vertices[0].y - labelPadding
            + labelFontMetrics.ascent - icons[0].getHeight() - iconGap, paint);

        labelTextWidth = paint.measureText(labels[1]);
        // Center alignment needs the half-width shift so the text's left edge starts labelPadding
        // right of the vertex; subtracting half of descent plus ascent centers the glyph box on
        // the vertex height.
        canvas.drawText(labels[1], vertices[1].x + labelPadding + labelTextWidth / 2.0f, vertices[1].y
            - labelFontMetrics.descent / 2 - labelFontMetrics.ascent / 2, paint);
        canvas.drawBitmap(icons[1], vertices[1].x + labelPadding + labelTextWidth / 2.0f - icons[1].getWidth() / 2,
            vertices[1].y - labelLineHeight / 2 - icons[1].getHeight() - iconGap, paint);

        labelTextWidth = paint.measureText(labels[4]);
        // Mirror image of the right-hand label: the text's right edge ends labelPadding left of
        // vertex 4.
        canvas.drawText(labels[4], vertices[4].x - labelPadding - labelTextWidth / 2.0f, vertices[4].y
            - labelFontMetrics.descent / 2 - labelFontMetrics.ascent / 2, paint);
        canvas.drawBitmap(icons[4], vertices[4].x - labelPadding - labelTextWidth / 2.0f - icons[4].getWidth() / 2,
            vertices[4].y - labelLineHeight / 2 - icons[4].getHeight() - iconGap, paint);

        labelTextWidth = paint.measureText(labels[2]);
        // Bottom labels use the x of vertices 1 and 4, wider apart than the bottom corners;
        // subtracting ascent puts the text's top labelPadding below the bottom edge.
        canvas.drawText(labels[2], vertices[1].x, vertices[2].y + labelPadding - labelFontMetrics.ascent, paint);
        // The icon's bottom edge ends iconGap above the label's baseline-derived top line, between
        // the bottom edge and the text.
        canvas.drawBitmap(icons[2], vertices[1].x - icons[2].getWidth() / 2, vertices[2].y + labelPadding - iconGap
            - icons[2].getHeight(), paint);

        labelTextWidth = paint.measureText(labels[3]);
        canvas.drawText(labels[3], vertices[4].x, vertices[3].y + labelPadding - labelFontMetrics.ascent, paint);
        canvas.drawBitmap(icons[3], vertices[4].x - icons[3].getWidth() / 2, vertices[3].y + labelPadding - iconGap
            - icons[3].getHeight(), paint);
    }

    public void setGradePoint(int[] points) {
        // Exactly five grades are required; only the upper bound of 100 is checked.
        if (points.length != 5) {
            throw new IllegalArgumentException("point length is wrong");
        }
        for (int i = 0; i < points.length; i++) {
            if (points[i] > 100) {
                throw new IllegalArgumentException("one of point is too big, index = " + i + " value = " + points[i]);
            }
        }
        // Copies the values, so later changes to the caller's array do not affect the chart.
        System.arraycopy(points, 0, gradePoints, 0, points.length);
        totalScore = 0;
        // Weights are 0.3, 0.4, 0.1, 0.1 and 0.1, summing to 1, so the total stays on the 0 to 100
        // scale; for grades {80, 90, 70, 60, 50} the total is 24 + 36 + 7 + 6 + 5 = 78.0.
        for (int i = 0; i < gradePoints.length; i++) {
            if (i == 0) {
                totalScore += gradePoints[i] * 0.3f;
            } else if (i == 1) {
                totalScore += gradePoints[i] * 0.4f;

            } else {
                totalScore += gradePoints[i] * 0.1f;
            }

        }
        logger.debug("compute point is {}", totalScore);
        totalScore = totalScore > 100 ? 100 : totalScore;

        // Start and end must be boxed Floats because FloatEvaluator casts both; the total counts
        // up from 0 over two seconds, easing in and out.
        scoreAnimator = ValueAnimator.ofObject(new FloatEvaluator(), 0.0f, totalScore);
        scoreAnimator.setDuration(2000);
        scoreAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        scoreAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                scoreText = scoreFormat.format(animation.getAnimatedValue());
                // Each frame only formats one decimal place and posts what 678 to the main-looper
                // handler, which requests the redraw.
                invalidateHandler.sendEmptyMessage(678);
            }
        });
        scoreAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // The animator detaches its own listeners once it finishes, so the finished
                // animator no longer drives redraws; a newer one in scoreAnimator keeps its own.
                ((ValueAnimator) animation).removeAllUpdateListeners();
                animation.removeListener(this);
            }
        });

        scoreAnimator.start();
    }

    /**
     * Bound to the main looper, so redraw requests posted from any thread are handled on the UI
     * thread; only what 678 is acted on.
     */
    private Handler invalidateHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 678:
                    RadarView.this.postInvalidate();
                    break;
            }
        }
    };

    /**
     * Set miner score point
     */
    public void setMinerPoint(int minerPoint) {
        if (minerPoint > 100) {
            throw new IllegalArgumentException("minerPoint is too big");
        }
        // This removes the old weighted miner contribution before adding the new one, so the total
        // stays consistent without recomputing all five scores. The score is shown immediately,
        // with no animation; a count-up still running is stopped so it does not end on the old total.
        totalScore -= gradePoints[1] * 0.4f;
        gradePoints[1] = minerPoint;
        totalScore += gradePoints[1] * 0.4f;
        totalScore = totalScore > 100 ? 100 : totalScore;
        if (scoreAnimator != null) {
            scoreAnimator.cancel();
        }
        scoreText = scoreFormat.format(totalScore);
        postInvalidate();
    }

    /**
     * Set network score point
     */
    public void setNetPoint(int netPoint) {
        if (netPoint > 100) {
            throw new IllegalArgumentException("netPoint is too big");
        }
        // Same replace-the-contribution scheme with the 0.3 network weight: raising net from 80 to
        // 100 adds 6.0 to the total.
        totalScore -= gradePoints[0] * 0.3f;
        gradePoints[0] = netPoint;
        totalScore += gradePoints[0] * 0.3f;
        totalScore = totalScore > 100 ? 100 : totalScore;
        if (scoreAnimator != null) {
            scoreAnimator.cancel();
        }
        scoreText = scoreFormat.format(totalScore);
        postInvalidate();
    }

    /**
     * Set liveness score point
     */
    public void setLivenessPoint(int livenessPoint) {
        if (livenessPoint > 100) {
            throw new IllegalArgumentException("livenessPoint is too big");
        }
        // Liveness carries weight 0.1, so moving it from 50 to 80 adds 3.0.
        totalScore -= gradePoints[2] * 0.1f;
        gradePoints[2] = livenessPoint;
        totalScore += gradePoints[2] * 0.1f;
        totalScore = totalScore > 100 ? 100 : totalScore;
        if (scoreAnimator != null) {
            scoreAnimator.cancel();
        }
        scoreText = scoreFormat.format(totalScore);
        postInvalidate();
    }

    /**
     * Set phone score point
     */
    public void setPhonePoint(int phonePoint) {
        if (phonePoint > 100) {
            throw new IllegalArgumentException("phonePoint is too big");
        }
        // Phone also weighs 0.1; each grade point moves the total by a tenth.
        totalScore -= gradePoints[3] * 0.1f;
        gradePoints[3] = phonePoint;
        totalScore += gradePoints[3] * 0.1f;
        totalScore = totalScore > 100 ? 100 : totalScore;
        if (scoreAnimator != null) {
            scoreAnimator.cancel();
        }
        scoreText = scoreFormat.format(totalScore);
        postInvalidate();
    }

    /**
     * Set lucky score point
     */
    public void setLuckyPoint(int luckyPoint) {
        if (luckyPoint > 100) {
            throw new IllegalArgumentException("luckyPoint is too big");
        }
        // Lucky weighs 0.1 like liveness and phone.
        totalScore -= gradePoints[4] * 0.1f;
        gradePoints[4] = luckyPoint;
        totalScore += gradePoints[4] * 0.1f;
        totalScore = totalScore > 100 ? 100 : totalScore;
        if (scoreAnimator != null) {
            scoreAnimator.cancel();
        }
        scoreText = scoreFormat.format(totalScore);
        postInvalidate();
    }

    private void drawTitle(Canvas canvas) {
        // No score text exists until a setter has run, so the center stays empty until then.
        if (TextUtils.isEmpty(scoreText)) {
            return;
        }
        // The paint is not reset here, so the fill shader left by drawScorePolygon must be cleared
        // or it would tint the score text.
        paint.setShader(null);
        paint.setTextSize(titleTextSize);
        paint.setColor(titleColor);
        paint.setTextAlign(Paint.Align.CENTER);
        // Centers the text's glyph box vertically on the chart center, not on the view center.
        canvas.drawText(scoreText, polygonCenter.x, polygonCenter.y - titleFontMetrics.descent / 2
            - titleFontMetrics.ascent / 2, paint);
    }

    /**
     * Linear interpolation between two Float values; the animator's interpolator has already
     * shaped the fraction passed in.
     */
    public static class FloatEvaluator implements TypeEvaluator {
        @Override
        public Object evaluate(float fraction, Object startValue, Object endValue) {
            return interpolate(fraction, (Float) startValue, (Float) endValue);
        }

        public Float interpolate(float fraction, Float startValue, Float endValue) {
            // Halfway through a count-up to 78, fraction 0.5 gives 0 + 0.5 × (78 − 0) = 39.0.
            return startValue + fraction * (endValue - startValue);
        }
    }
}
