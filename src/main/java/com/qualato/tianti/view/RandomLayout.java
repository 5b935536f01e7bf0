/*
 * Shows a dig count as floating items on random free cells of a grid, and sweeps every ten of them
 * into a head view that shows a running total. setData must supply a non-zero interval and
 * non-empty text first; until then initDataAndViews and onCountChanged return at once. Once it
 * has, they post addRunnable once per counted unit, 200 ms apart. Each run places an item through
 * nextPosition, which builds the grid on first use from the view size and the first measured item
 * size. Every tenth item arms readyToCollect, so the next fade-in end plays playCollectAnimation,
 * which frees the cells and hides the items.
 */
package com.qualato.tianti.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.a.a.log.LogManager;
import com.a.a.log.Logger;
import com.qualato.tianti.AppResources;
import com.qualato.tianti.R;
import com.qualato.tianti.core.AnrWatchdog;
import com.qualato.tianti.core.DHTApplication;
import com.qualato.tianti.prefs.DigPrefs;
import com.qualato.tianti.storage.DensityUtil;
import com.qualato.tianti.storage.SizeFormatter;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class RandomLayout extends FrameLayout {
	private Logger logger = LogManager.getLogger(RandomLayout.class);
	private int viewWidth;
	private int viewHeight;

	private Context context;
	private Random random;
	private Rect bounds = null;
	/**
	 * Grid indexed [column][row], each cell holding its x, its y and an occupied flag (1 taken, 0
	 * free); null until the first nextPosition call builds it.
	 */
	private int[][][] slots;
	private int itemWidth = 0;
	private int itemHeight = 0;
	/**
	 * Ten entries, one per item index (addedCount % 10), each holding the column and row that item
	 * took, or -1 for both; the collect and gather ends free exactly these cells and reset them to
	 * -1.
	 */
	private int[][] slotStates;
	/**
	 * The column and row the head view holds, or -1 for both before it is first placed; freed when
	 * the head moves to another slot.
	 */
	private int[] headSlot = {-1, -1};
	/**
	 * Number of items added since the last initDataAndViews; modulo 10 it picks which existing
	 * view is reused and which slotStates entry is filled.
	 */
	private int addedCount = 0;
	private int roundCount = 0;
	/**
	 * Dig count last read from DigPrefs; onCountChanged schedules only the difference from it.
	 */
	private int lastCount = 0;
	private int headerSize;
	private List<View> views;
	private View headView = null;
	private LayoutInflater inflater;
	private TextView totalText;
	private DigPrefs digPrefs;
	/**
	 * Value shown in the head, growing by interval * 10 for each completed round.
	 */
	private long total = 0;
	private long interval;
	private boolean readyToCollect = false;
	private boolean collecting = false;
	private String text;

	private Paint paint;

	/**
	 * Bound to the main looper, so addRunnable and its retries run on the UI thread that owns
	 * these views.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());
	private Runnable addRunnable = new Runnable() {
		@Override
		public void run() {
			// An item counted while a collect runs is placed after it ends; the collect's end would
			// hide it and free its slot.
			if (collecting) {
				handler.postDelayed(this, 200);
				return;
			}
			View itemView = null;
			// The first ten runs inflate new items, tagged with their index as a string; later
			// runs reuse them in turn, e.g. the 13th run reuses views.get(12 % 10), the third
			// item.
			if (views.size() < 10) {
				itemView = createItem(false);
				itemView.setTag(views.size() + "");
				views.add(itemView);
			} else {
				// reuse an existing item once ten are on screen
				itemView = views.get(addedCount % 10);
				final View slotView = itemView;
				// Positioning is posted, so it runs after the addedCount++ below has already taken
				// effect.
				itemView.post(new Runnable() {
					@Override
					public void run() {
						PointF nextPosition = nextPosition(false);
						slotView.setX(nextPosition.x);
						slotView.setY(nextPosition.y);
						slotView.setVisibility(View.VISIBLE);

						setViewFloatAnimation(slotView);
					}
				});
			}

			TextView textView = (TextView) itemView.findViewById(AppResources.IdRes.item_dig_jewel_flow_text);
			textView.setText(text);
			addedCount++;
			// Arms the collect at 10, 20, 30 items and so on; it actually starts when the next
			// fade-in animation of any item ends (see setViewFloatAnimation).
			if (addedCount % 10 == 0) {
				readyToCollect = true;
			}
		}
	};

	public RandomLayout(Context context) {
		this(context, null);
	}

	public RandomLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RandomLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.context = context;
		inflater = LayoutInflater.from(context);
		random = new Random();
		views = new ArrayList<>(10);

		paint = new Paint();
		paint.setColor(Color.WHITE);
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setStrokeWidth(1);

		// The head's icon is enlarged to 34 dp, and 70 dp is reserved as the header strip above
		// the grid.
		int itemHeadSize = DensityUtil.dpToPx(context, 34);
		headerSize = DensityUtil.dpToPx(context, 70);
		// Created with init true, so the head is given a cell recorded in headSlot and then kept
		// hidden until updateHead shows it.
		headView = createItem(true);
		totalText = (TextView) headView.findViewById(AppResources.IdRes.item_dig_jewel_flow_text);
		ImageView imageView = (ImageView) headView.findViewById(AppResources.IdRes.item_dig_jewel_image);
		imageView.setImageResource(AppResources.DrawableRes.icon_dig_jewel_big);

		// The cast requires the image's parent in the item layout to be a LinearLayout; with no
		// params the icon keeps its layout size.
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) imageView.getLayoutParams();
		if (layoutParams == null) {
			logger.debug("RandomLayout: layoutParams is null");
		} else {
			layoutParams.width = itemHeadSize;
			layoutParams.height = itemHeadSize;
			imageView.setLayoutParams(layoutParams);
		}

		digPrefs = DHTApplication.getApp().getDataStore();
		slotStates = new int[10][2];
		for (int i = 0; i < slotStates.length; i++) {
			slotStates[i][0] = slotStates[i][1] = -1;
		}
	}

	/**
	 * Picks a random free slot, marks it occupied and returns its top-left corner; with init false
	 * the slot is recorded under addedCount % 10. Returns (0, 0) when the grid has no free slot.
	 */
	private PointF nextPosition(boolean init) {
		// AnrWatchdog.paused stays true for the whole placement, including the random search loop,
		// and is cleared just before returning.
		AnrWatchdog.paused = true;
		if (null == bounds) {
			bounds = new Rect();
			bounds.left = 0;
			bounds.top = headerSize + 20;
			// The bounds start below the header plus 20 px, stop 40 px short of the right edge and
			// end 80 px above the view's bottom, since viewHeight already excludes headerSize;
			// they are computed once and not redone when the size changes later.
			bounds.right = viewWidth - 40;
			bounds.bottom = viewHeight + headerSize - 80;

			// each slot holds x, y and an occupied flag
			int slotFields = 3;
			// Columns are width / (itemWidth + 10) and rows are height / itemHeight; e.g. width
			// 700 and itemWidth 90 give 700 / 100 = 7 columns.
			slots = new int[bounds.width() / (itemWidth + 10)][bounds.height() / itemHeight][slotFields];
			logger.debug("max count is {}", slots[0].length * slots.length);
			StringBuilder builder = new StringBuilder();

			// Even spacing between columns: with 7 columns of 90 in width 700, gapX = (700 - 630)
			// / 8 = 8, so column i sits at x = i * 98.
			int gapX = (bounds.width() - itemWidth * slots.length) / (slots.length + 1);
			int gapY = (bounds.height() - itemHeight * slots[0].length) / (slots[0].length + 1);

			for (int i = 0; i < slots.length; i++) {
				for (int j = 0; j < slots[i].length; j++) {
					for (int k = 0; k < slots[i][j].length; k++) {
						if (k == 0) {
							slots[i][j][k] = i * itemWidth + gapX * i;
							builder.append("[x = " + slots[i][j][k]);
						} else if (k == 1) {
							slots[i][j][k] = bounds.top + itemHeight * j + gapY * j;
							builder.append(" y = " + slots[i][j][k] + "] ");
						} else if (k == 2) {
							slots[i][j][k] = 0;
						}
					}
				}
				builder.append("\n");
			}

			int maxCount = slots.length * slots[0].length;
			logger.debug("flow max count is {}", maxCount);
		}

		PointF pointF = new PointF();
		pointF.set(0, 0);

		// A head being moved frees its previous cell before the search, so it may land on the same
		// cell again.
		if (init && headSlot[0] != -1) {
			slots[headSlot[0]][headSlot[1]][2] = 0;
		}
		int showCount = slots.length * slots[0].length;
		// The search below ends only on a free slot outside the last two columns of the first row.
		int freeCount = 0;
		// Index i maps to column i % columns and row i / columns, the same mapping the search
		// below uses; with no free candidate the search would never end, so it is skipped.
		for (int i = 0; i < showCount; i++) {
			if (i != slots.length - 1 && i != slots.length - 2 && slots[i % slots.length][i / slots.length][2] == 0) {
				freeCount++;
			}
		}
		if (freeCount > 0) {
			int next = 0;
			int slotX = 0;
			int slotY = 0;
			do {
				next = (int) (Math.random() * showCount);
				// E.g. with 7 columns, next 16 gives column 2, row 2, while 5 and 6 (the last two
				// columns of row 0) are rejected.
				slotX = next % slots.length;
				slotY = next / slots.length;
			} while (next == slots.length - 1 || next == slots.length - 2 || slots[slotX][slotY][2] != 0);

			slots[slotX][slotY][2] = 1;
			// Only items added after initialization claim a place in slotStates; the head view's
			// slot, taken with init true, is kept in headSlot and freed before the head moves.
			int itemIndex = addedCount % 10;
			if (!init) {
				slotStates[itemIndex][0] = slotX;
				slotStates[itemIndex][1] = slotY;
			} else {
				headSlot[0] = slotX;
				headSlot[1] = slotY;
			}

			pointF.set(slots[slotX][slotY][0], slots[slotX][slotY][1]);
		}

		AnrWatchdog.paused = false;

		return pointF;
	}

	private void scheduleAdds(int count) {
		// Posts count runs spaced 200 ms apart, e.g. count 3 runs at 200, 400 and 600 ms.
		for (int i = 0; i < count; i++) {
			handler.postDelayed(addRunnable, (i + 1) * 200);
		}
	}

	private void updateHead(final boolean reset, final int state) {
		headView.post(new Runnable() {
			@Override
			public void run() {
				Animation animation = headView.getAnimation();
				if (reset) {
					// nextPosition(true) frees the head's old cell and records the new one in
					// headSlot.
					PointF nextPosition = nextPosition(true);
					headView.setX(nextPosition.x);
					headView.setY(nextPosition.y);
				}

				// The motion animation starts only when none is attached and the head is being
				// shown; a VISIBLE call while one is already attached clears it instead.
				if (animation == null && state == View.VISIBLE) {
					Animation loadAnimation = AnimationUtils.loadAnimation(context, R.anim.flow_jewel_motion);
					headView.setAnimation(loadAnimation);
				} else {
					headView.clearAnimation();
				}

				if (headView.getVisibility() != state) {
					headView.setVisibility(state);
				}
				totalText.setText(SizeFormatter.formatSize(total));
			}
		});
	}

	private View createItem(final boolean init) {
		final View item = inflater.inflate(AppResources.LayoutRes.item_dig_jewel, this, false);
		item.setVisibility(View.INVISIBLE);
		item.post(new Runnable() {
			@Override
			public void run() {
				// Only the first item whose post runs sets the item size, and that size must be
				// set before nextPosition's first call builds the grid.
				if (itemWidth == 0 && itemHeight == 0) {
					itemWidth = item.getWidth();
					itemHeight = item.getHeight();
				}

				PointF nextPosition = nextPosition(init);
				item.setX(nextPosition.x);
				item.setY(nextPosition.y);
				setViewFloatAnimation(item);
				// The head gets a cell but stays hidden with no animation; other items fade in and
				// then float.
				if (init) {
					item.clearAnimation();
					item.setVisibility(View.INVISIBLE);
				} else {
					item.setVisibility(View.VISIBLE);
				}
			}
		});
		addView(item);
		return item;
	}

	private void playCollectAnimation() {
		// Adds one round: e.g. interval 5 adds 50 to the total.
		total += interval * 10;
		final AnimatorSet animatorSet = new AnimatorSet();
		List<Animator> animators = new ArrayList<>();

		for (int i = 0; i < views.size(); i++) {
			View view = views.get(i);
			// Each item's translation is animated to the head's current x and y.
			ObjectAnimator translationXAnim = ObjectAnimator.ofFloat(view, "translationX", headView.getX());
			ObjectAnimator translationYAnim = ObjectAnimator.ofFloat(view, "translationY", headView.getY());
			animators.add(translationXAnim);
			animators.add(translationYAnim);
		}

		animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
		animatorSet.setDuration(1200);
		animatorSet.playTogether(animators);
		// While this is true, addRunnable re-posts itself every 200 ms instead of placing items.
		collecting = true;
		animatorSet.start();
		animatorSet.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				animatorSet.removeListener(this);

				// Frees only cells listed in slotStates; the head's cell is kept in headSlot and
				// stays occupied.
				for (int i = 0; i < slotStates.length; i++) {
					int x = slotStates[i][0];
					int y = slotStates[i][1];

					if (x != -1 && y != -1) {
						slots[x][y][2] = 0;
						slotStates[i][0] = slotStates[i][1] = -1;
					}
				}

				for (int i = 0; i < views.size(); i++) {
					View view = views.get(i);
					view.clearAnimation();
					view.setVisibility(View.INVISIBLE);
				}

				// Shows the head with the new total after the items are hidden.
				updateHead(false, View.VISIBLE);
				roundCount++;
				collecting = false;
			}
		});

		// Cleared at once so that other fade-ins ending during this collect resume floating
		// instead of starting another collect.
		readyToCollect = false;
	}

	/**
	 * Runs a one-shot fade-in, then either starts the collect if ten items are pending or loops
	 * the motion animation forever, reversing each cycle.
	 */
	private void setViewFloatAnimation(final View view) {
		final Animation alphaAnimation = AnimationUtils.loadAnimation(context, R.anim.flow_jewel_alpha);
		final Animation transAnimation = AnimationUtils.loadAnimation(context, R.anim.flow_jewel_motion);
		view.startAnimation(alphaAnimation);
		transAnimation.setRepeatMode(Animation.REVERSE);
		transAnimation.setRepeatCount(Animation.INFINITE);
		alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (readyToCollect) {
					playCollectAnimation();
				} else {
					view.startAnimation(transAnimation);
				}
			}
		});
	}

	/**
	 * Rebuilds the state from the stored count: e.g. count 23 gives round 2, so the total becomes
	 * 20 * interval and the head is shown, and 23 % 10 = 3 items are scheduled.
	 */
	public void initDataAndViews() {
		if (interval == 0)
			return;
		if (TextUtils.isEmpty(text))
			return;

		logger.debug("initDataAndViews: ", new Object[0]);
		addedCount = roundCount = 0;
		total = 0;
		this.lastCount = digPrefs.getCurrentDigCount();
		int showCount = lastCount % 10;
		int round = lastCount / 10;
		if (round > 0) {
			roundCount = round;
			total = roundCount * 10 * interval;
			updateHead(false, View.VISIBLE);
		}
		if (showCount > 0) {
			scheduleAdds(showCount);
		}
	}

	public void setData(long interval, String text) {
		this.interval = interval;
		this.text = text;
	}

	/**
	 * Only increases schedule items, e.g. from 23 to 26 schedules 3; a lower count just becomes
	 * the new baseline.
	 */
	public void onCountChanged() {
		if (interval == 0)
			return;
		if (TextUtils.isEmpty(text))
			return;
		int currCount = digPrefs.getCurrentDigCount();
		if (currCount > lastCount) {
			scheduleAdds(currCount - lastCount);
		}
		lastCount = currCount;
	}

	public void playGatherAnimation() {
		final AnimatorSet animatorSet = new AnimatorSet();
		if (views.size() == 0) {
			return;
		}

		final ArrayList<Animator> animators = new ArrayList<>();
		// Items that are not visible are left out of the animation.
		for (View view : views) {
			if (view.getVisibility() != View.VISIBLE) {
				continue;
			}
			ObjectAnimator translationYAnim = ObjectAnimator.ofFloat(view, "translationY", view.getY(), 0);
			ObjectAnimator translationXAnim = ObjectAnimator.ofFloat(view, "translationX", view.getX(), 0);
			animators.add(translationYAnim);
			animators.add(translationXAnim);
		}

		ObjectAnimator translationYAnim = ObjectAnimator.ofFloat(headView, "translationY", headView.getY(), 0);
		ObjectAnimator translationXAnim = ObjectAnimator.ofFloat(headView, "translationX", headView.getX(), 0);
		animators.add(translationYAnim);
		animators.add(translationXAnim);

		animatorSet.playTogether(animators);
		animatorSet.setDuration(1500);
		animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
		animatorSet.start();
		animatorSet.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				animatorSet.removeListener(this);
				// The adds that initDataAndViews schedules are at least 200 ms away, so they run
				// after this callback has freed the slots below.
				initDataAndViews();
				updateHead(true, View.INVISIBLE);
				for (View view : views) {
					if (view.getVisibility() != View.VISIBLE)
						continue;
					view.clearAnimation();
					view.setVisibility(View.INVISIBLE);
				}
				animators.clear();

				for (int i = 0; i < slotStates.length; i++) {
					int x = slotStates[i][0];
					int y = slotStates[i][1];

					if (x != -1 && y != -1) {
						slots[x][y][2] = 0;
						slotStates[i][0] = slotStates[i][1] = -1;
					}
				}
			}
		});
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Draws a line at each column's left x and row's top y, and lines along the right and
		// bottom of the bounds, once the grid exists.
		if (slots != null) {
			for (int i = 0; i < slots.length; i++) {
				canvas.drawLine(slots[i][0][0], bounds.top, slots[i][0][0], bounds.bottom, paint);
			}
			canvas.drawLine(bounds.right, bounds.top, bounds.right, bounds.bottom, paint);
			for (int i = 0; i < slots[0].length; i++) {
				canvas.drawLine(bounds.left, slots[0][i][1], bounds.right, slots[0][i][1], paint);
			}
			canvas.drawLine(bounds.left, bounds.bottom, bounds.right, bounds.bottom, paint);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		viewWidth = getWidth();
		// viewHeight excludes the header, which nextPosition adds back when it sets the bottom of
		// the bounds.
		viewHeight = getHeight() - headerSize;
	}
}
