package com.pelverio.gesturedraw;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * Shows the picture being cut and makes what the user cuts away transparent. In auto mode a tap
 * clears the connected area of colours close to the tapped one; in manual mode a drag erases
 * along its path. Each cut is kept as the pixels it cleared, with their old colours, so that it
 * can be undone and redone.
 */
public class DrawingCutView extends View {

	/** How far, in the largest channel difference, a colour may be from the tapped one in auto mode. */
	private static final int AUTO_TOLERANCE = 40;

	private final Bitmap bitmap;
	private final int[] pixels;
	private final int width, height;
	private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final ArrayList<ArrayList<Integer>> autoUndo = new ArrayList<ArrayList<Integer>>(),
			autoRedo = new ArrayList<ArrayList<Integer>>(),
			manualUndo = new ArrayList<ArrayList<Integer>>(),
			manualRedo = new ArrayList<ArrayList<Integer>>();
	private ArrayList<Integer> stroke;
	private boolean auto = true, touch = false;
	private int strokeWidth = 30, radius = 15, diff = 100, strokeColor;
	private float lastX, lastY;

	public DrawingCutView(Context context, Bitmap bitmap, int width, int height) {
		super(context);
		this.width = width;
		this.height = height;
		this.bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
		this.bitmap.setHasAlpha(true);
		pixels = new int[width * height];
		this.bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		circlePaint.setStyle(Paint.Style.STROKE);
		circlePaint.setStrokeWidth(3);
		circlePaint.setColor(Color.RED);
	}

	public void automode(boolean auto) {
		this.auto = auto;
	}

	public void setStroke(int stroke, int radius) {
		this.strokeWidth = stroke;
		this.radius = radius;
	}

	public void setDiff(int diff) {
		this.diff = diff;
	}

	public void setTouch(boolean touch) {
		this.touch = touch;
		invalidate();
	}

	public void getUndo() {
		step(autoUndo, autoRedo, true);
	}

	public void getRedo() {
		step(autoRedo, autoUndo, false);
	}

	public void doUndo() {
		step(manualUndo, manualRedo, true);
	}

	public void doRedo() {
		step(manualRedo, manualUndo, false);
	}

	/** Moves the last cut of from to to, putting its old colours back when restore is true. */
	private void step(ArrayList<ArrayList<Integer>> from, ArrayList<ArrayList<Integer>> to,
			boolean restore) {
		if (from.isEmpty()) {
			return;
		}
		ArrayList<Integer> cut = from.remove(from.size() - 1);
		for (int i = 0; i < cut.size(); i += 2) {
			pixels[cut.get(i)] = restore ? cut.get(i + 1) : Color.TRANSPARENT;
		}
		to.add(cut);
		show();
	}

	/** Ends a cut: it can be undone, and what was undone before can no longer be redone. */
	private void keep(ArrayList<Integer> cut, ArrayList<ArrayList<Integer>> undo,
			ArrayList<ArrayList<Integer>> redo) {
		if (!cut.isEmpty()) {
			undo.add(cut);
			redo.clear();
		}
	}

	private void show() {
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		invalidate();
	}

	/** The largest difference of the two colours' red, green and blue, 0 to 255. */
	private static int distance(int a, int b) {
		return Math.max(Math.abs(Color.red(a) - Color.red(b)), Math.max(
				Math.abs(Color.green(a) - Color.green(b)),
				Math.abs(Color.blue(a) - Color.blue(b))));
	}

	private void clear(int index, ArrayList<Integer> cut) {
		cut.add(index);
		cut.add(pixels[index]);
		pixels[index] = Color.TRANSPARENT;
	}

	/** Clears the area of colours close to the one at x, y that is connected to it. */
	private void floodFill(int x, int y) {
		ArrayList<Integer> cut = new ArrayList<Integer>();
		int seed = pixels[y * width + x];
		if (Color.alpha(seed) != 0) {
			boolean[] seen = new boolean[pixels.length];
			int[] stack = new int[pixels.length];
			int size = 0;
			stack[size++] = y * width + x;
			seen[y * width + x] = true;
			while (size > 0) {
				int i = stack[--size];
				clear(i, cut);
				int px = i % width, py = i / width;
				int[] next = { px > 0 ? i - 1 : -1, px < width - 1 ? i + 1 : -1,
						py > 0 ? i - width : -1, py < height - 1 ? i + width : -1 };
				for (int n : next) {
					if (n >= 0 && !seen[n] && Color.alpha(pixels[n]) != 0
							&& distance(pixels[n], seed) <= AUTO_TOLERANCE) {
						seen[n] = true;
						stack[size++] = n;
					}
				}
			}
		}
		keep(cut, autoUndo, autoRedo);
	}

	/** Erases a round brush at x, y, sparing colours further than diff allows from the stroke's. */
	private void erase(float x, float y) {
		int r = strokeWidth / 2;
		int limit = diff * 255 / 100;
		for (int py = Math.max(0, (int) y - r); py <= Math.min(height - 1, (int) y + r); py++) {
			for (int px = Math.max(0, (int) x - r); px <= Math.min(width - 1, (int) x + r); px++) {
				int i = py * width + px;
				if ((px - x) * (px - x) + (py - y) * (py - y) <= r * r
						&& Color.alpha(pixels[i]) != 0
						&& distance(pixels[i], strokeColor) <= limit) {
					clear(i, stroke);
				}
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = Math.max(0, Math.min(width - 1, event.getX()));
		float y = Math.max(0, Math.min(height - 1, event.getY()));
		if (auto) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				floodFill((int) x, (int) y);
				show();
			}
		} else {
			touch = true;
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				stroke = new ArrayList<Integer>();
				strokeColor = pixels[(int) y * width + (int) x];
				erase(x, y);
				break;
			case MotionEvent.ACTION_MOVE:
				// Brush positions one pixel apart along the segment leave no gaps in the path
				int steps = (int) Math.max(Math.abs(x - lastX), Math.abs(y - lastY));
				for (int s = 1; s <= steps; s++) {
					erase(lastX + (x - lastX) * s / steps, lastY + (y - lastY) * s / steps);
				}
				break;
			case MotionEvent.ACTION_UP:
				keep(stroke, manualUndo, manualRedo);
				break;
			}
			lastX = x;
			lastY = y;
			show();
		}
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawBitmap(bitmap, 0, 0, null);
		if (touch && !auto) {
			canvas.drawCircle(lastX, lastY, radius, circlePaint);
		}
	}
}
