/*
 * Draws a seven-day sign-in strip: each day is a signed icon or a grey circle with its label,
 * joined by gradient bars. onSizeChanged sets the seven centers and builds the bar gradients, and
 * onDraw needs both. The setters change signStates and request a redraw.
 */
package com.qualato.tianti.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.a.a.log.LogManager;
import com.a.a.log.Logger;
import com.qualato.tianti.AppResources;
import com.qualato.tianti.storage.DensityUtil;

public class SignInView extends View {
	private static final Logger LOG = LogManager.getLogger(SignInView.class);
	private String[] dayLabels = { "一", "二", "三", "四", "五", "六", "七" };
	/**
	 * One entry per day, 1 for signed and 0 for unsigned; drawBars draws nothing for any other
	 * value.
	 */
	private int[] signStates = { 0, 0, 0, 0, 0, 0, 0 };
	private int radius;
	private int unsignedColor = Color.parseColor("#FFDBDBDB");
	private int textColor = Color.parseColor("#FF787A82");
	private PointF[] dayCenters = new PointF[7];
	/**
	 * Six gradients per state, one for each gap between neighbouring days; they are built in
	 * onSizeChanged.
	 */
	private LinearGradient[] signedShaders = new LinearGradient[6];
	private LinearGradient[] unsignedShaders = new LinearGradient[6];
	private float offsetX = 0;
	private float offsetY = 0;
	private float ratio = 0;
	private int iconSpacing;
	private int barThickness;
	private int selectedIndex = -1;
	private Paint paint = new Paint();

	private Bitmap signBitmap;
	private Rect bitmapBounds;
	private RectF iconRect;
	private PointF center = new PointF();
	private float textSize;
	private Paint.FontMetrics fontMetrics;

	public SignInView(Context context) {
		this(context, null);
	}

	public SignInView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * 签到控件
	 */
	public SignInView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		radius = DensityUtil.dpToPx(context, 8);

		for (int i = 0; i < 7; i++) {
			dayCenters[i] = new PointF(0, 0);
		}

		textSize = DensityUtil.spToPx(context, 7);
		paint.setTextSize(textSize);
		fontMetrics = paint.getFontMetrics();
		signBitmap = BitmapFactory.decodeResource(getResources(), AppResources.DrawableRes.icon_sign_in);
		bitmapBounds = new Rect(0, 0, signBitmap.getWidth(), signBitmap.getHeight());
		iconRect = new RectF();
		iconSpacing = DensityUtil.dpToPx(context, 13);
		barThickness = DensityUtil.dpToPx(context, 5);
	}

	private void drawBars(Canvas canvas) {
		paint.reset();
		paint.setAntiAlias(true);
		paint.setDither(true);

		// The bar ending at day i takes day i's state and runs from the center of day i - 1 to the
		// center of day i, barThickness tall around the center line.
		for (int i = 1; i < signStates.length; i++) {
			if (signStates[i] == 1) {
				paint.setShader(signedShaders[i - 1]);
				canvas.drawRect(dayCenters[i - 1].x, dayCenters[i].y - barThickness / 2f, dayCenters[i].x, dayCenters[i].y + barThickness / 2f, paint);
			} else if (signStates[i] == 0) {
				paint.setShader(unsignedShaders[i - 1]);
				canvas.drawRect(dayCenters[i - 1].x, dayCenters[i].y - barThickness / 2f, dayCenters[i].x, dayCenters[i].y + barThickness / 2f, paint);
			}
		}
		// Days are drawn after the bars so the icons and circles cover the bar ends.
		for (int i = 0; i < signStates.length; i++) {
			if (signStates[i] == 1) {
				drawSignedIcon(canvas, i);
			} else if (signStates[i] == 0) {
				drawUnsignedCircle(canvas, i);
				drawDayText(canvas, i);
			}
		}
	}

	private void drawSignedIcon(Canvas canvas, int index) {
		iconRect.set(dayCenters[index].x - radius, dayCenters[index].y - radius, dayCenters[index].x + radius, dayCenters[index].y + radius);
		canvas.drawBitmap(signBitmap, bitmapBounds, iconRect, paint);
	}

	private void drawDayText(Canvas canvas, int index) {
		paint.reset();
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setColor(textColor);
		paint.setTextSize(textSize);
		paint.setTextAlign(Paint.Align.CENTER);

		// Subtracting half of descent + ascent centers the text vertically: e.g. ascent -10 and
		// descent 3 put the baseline 3.5 px below the center.
		canvas.drawText(dayLabels[index], dayCenters[index].x, dayCenters[index].y - (fontMetrics.descent + fontMetrics.ascent) / 2, paint);
	}

	private void drawUnsignedCircle(Canvas canvas, int index) {
		paint.reset();
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setColor(unsignedColor);
		canvas.drawCircle(dayCenters[index].x, dayCenters[index].y, radius, paint);
	}

	/**
	 * 设置签到状态
	 *
	 * @param index
	 *            几号(0 表示一号)
	 * @param state
	 *            签到状态（1 已签到，0 未签到）
	 */
	public void setSignState(int index, int state) {
		// state must be 0 or 1 and index 0 to 6, otherwise it throws; postInvalidate lets this be
		// called off the UI thread.
		if (state > 1 || state < 0)
			throw new IllegalArgumentException("please set sign in SIGN_IN or NOT_SIGN_IN");
		if (index > 6 || index < 0)
			throw new IndexOutOfBoundsException("index is out of bounds");
		signStates[index] = state;
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		drawBars(canvas);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Seven circles of diameter 2 * radius plus six gaps of iconSpacing give the wanted width;
		// padding counts toward height only.
		int height = radius * 2 + getPaddingTop() + getPaddingBottom();
		int width = radius * 14 + iconSpacing * 6;
		setMeasuredDimension(resolveSizeAndState(width, widthMeasureSpec, 0), resolveSizeAndState(height, heightMeasureSpec, 0));
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		int width = getWidth();
		int height = getHeight();
		center.set((float) width / 2, (float) height / 2);

		// The first and last days touch the edges; the inner ones step by (width - 2 * radius) /
		// 6, e.g. width 300 and radius 24 give 24, 66, 108, 150, 192, 234, 276.
		float horizontal = (width - radius * 2) / 6f;
		for (int i = 0; i < 7; i++) {
			if (i == 0) {
				dayCenters[i].set(radius, center.y);
				continue;
			}
			if (i == 6) {
				dayCenters[i].set(width - radius, center.y);
				continue;
			}
			dayCenters[i].set(dayCenters[i - 1].x + horizontal, center.y);
		}

		int[] signedColors = { Color.parseColor("#F0FFFF"), Color.parseColor("#9FFFE5") };
		int[] unsignedColors = { Color.parseColor("#CCCCCCCC"), Color.parseColor("#DBDBDB") };
		for (int i = 0; i < signedShaders.length; i++) {
			// Gradient i spans the centers of days i and i + 1, which is why there are six.
			signedShaders[i] = new LinearGradient(dayCenters[i].x, 0, dayCenters[i + 1].x, 0, signedColors, null, Shader.TileMode.CLAMP);
			unsignedShaders[i] = new LinearGradient(dayCenters[i].x, 0, dayCenters[i + 1].x, 0, unsignedColors, null, Shader.TileMode.CLAMP);
		}
	}

	public void setSignInDay(int[] signIn) {
		// The length must be exactly 7; the values are copied as they are, without the 0/1 check
		// that setSignState makes.
		if (signIn.length != 7)
			throw new IllegalArgumentException("sign length is wrong");
		System.arraycopy(signIn, 0, signStates, 0, signIn.length);
		postInvalidate();
	}
}
