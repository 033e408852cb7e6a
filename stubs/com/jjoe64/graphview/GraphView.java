package com.jjoe64.graphview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the GraphView 3 chart view, for this project's tests and runs: a plain View that
 * holds its series and labels, draws the title, the vertical labels down the left side and the
 * horizontal labels along the bottom, and leaves the series to its subclass.
 */
public abstract class GraphView extends View {

	/**
	 * One point of a series.
	 */
	public static class GraphViewData {
		final double valueX;
		final double valueY;

		public GraphViewData(double valueX, double valueY) {
			this.valueX = valueX;
			this.valueY = valueY;
		}
	}

	/**
	 * The points drawn together.
	 */
	public static class GraphViewSeries {
		final GraphViewData[] values;

		public GraphViewSeries(GraphViewData[] values) {
			this.values = values;
		}
	}

	protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	protected final String title;
	protected String[] horizontalLabels = new String[0];
	protected String[] verticalLabels = new String[0];
	protected final List<GraphViewSeries> series = new ArrayList<GraphViewSeries>();

	public GraphView(Context context, String title) {
		super(context);
		this.title = title == null ? "" : title;
		this.setMinimumHeight((int) (200 * context.getResources().getDisplayMetrics().density));
	}

	public void setHorizontalLabels(String[] horizontalLabels) {
		this.horizontalLabels = horizontalLabels == null ? new String[0] : horizontalLabels;
		this.invalidate();
	}

	public void setVerticalLabels(String[] verticalLabels) {
		this.verticalLabels = verticalLabels == null ? new String[0] : verticalLabels;
		this.invalidate();
	}

	public void addSeries(GraphViewSeries series) {
		this.series.add(series);
		this.invalidate();
	}

	/**
	 * The value at the top of the vertical labels (their first one), 0 when it is no number.
	 */
	protected double getMaxY() {
		return parse(this.verticalLabels.length > 0 ? this.verticalLabels[0] : null);
	}

	/**
	 * The value at the bottom of the vertical labels (their last one), 0 when it is no number.
	 */
	protected double getMinY() {
		return parse(this.verticalLabels.length > 0 ? this.verticalLabels[this.verticalLabels.length - 1] : null);
	}

	private static double parse(String label) {
		try {
			return Double.parseDouble(label.trim());
		}
		catch (Exception e) {
			return 0;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float textSize = 12 * this.getResources().getDisplayMetrics().scaledDensity;
		this.paint.setTextSize(textSize);
		this.paint.setColor(Color.DKGRAY);

		float labelWidth = 0;
		for (String label : this.verticalLabels) {
			labelWidth = Math.max(labelWidth, this.paint.measureText(label));
		}
		labelWidth += textSize / 2;

		float top = this.title.length() > 0 ? textSize * 2 : textSize;
		float left = labelWidth;
		float right = this.getWidth() - textSize / 2;
		float bottom = this.getHeight() - textSize * 2;
		if (right <= left || bottom <= top) {
			return;
		}

		if (this.title.length() > 0) {
			this.paint.setTextAlign(Paint.Align.CENTER);
			canvas.drawText(this.title, (left + right) / 2, textSize * 1.2f, this.paint);
		}

		// Vertical labels from top to bottom, with a grid line at each.
		this.paint.setTextAlign(Paint.Align.RIGHT);
		int vCount = this.verticalLabels.length;
		for (int i = 0; i < vCount; i++) {
			float y = vCount == 1 ? bottom : top + (bottom - top) * i / (vCount - 1);
			this.paint.setColor(Color.LTGRAY);
			canvas.drawLine(left, y, right, y, this.paint);
			this.paint.setColor(Color.DKGRAY);
			canvas.drawText(this.verticalLabels[i], left - textSize / 4, y + textSize / 3, this.paint);
		}

		// Horizontal labels spread evenly under the graph.
		this.paint.setTextAlign(Paint.Align.CENTER);
		int hCount = this.horizontalLabels.length;
		for (int i = 0; i < hCount; i++) {
			float x = left + (right - left) * (i + 0.5f) / hCount;
			canvas.drawText(this.horizontalLabels[i], x, bottom + textSize * 1.4f, this.paint);
		}

		this.drawSeries(canvas, left, top, right, bottom);
	}

	/**
	 * Draws the series inside the given area.
	 */
	protected abstract void drawSeries(Canvas canvas, float left, float top, float right, float bottom);
}
