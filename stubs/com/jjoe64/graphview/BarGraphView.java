package com.jjoe64.graphview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;

/**
 * Stand-in for the GraphView 3 bar chart, for this project's tests and runs: one bar per data
 * point, side by side in the order given, its height scaled between the values of the bottom and
 * the top vertical labels.
 */
public class BarGraphView extends GraphView {

	public BarGraphView(Context context, String title) {
		super(context, title);
	}

	@Override
	protected void drawSeries(Canvas canvas, float left, float top, float right, float bottom) {
		double minY = this.getMinY();
		double maxY = this.getMaxY();
		double range = maxY - minY;

		int count = 0;
		for (GraphViewSeries s : this.series) {
			count += s.values.length;
		}
		if (count == 0) {
			return;
		}

		float slot = (right - left) / count;
		float gap = slot / 8;
		this.paint.setColor(Color.rgb(0x33, 0x66, 0xcc));

		int i = 0;
		for (GraphViewSeries s : this.series) {
			for (GraphViewData data : s.values) {
				double ratio = range > 0 ? (data.valueY - minY) / range : 0;
				ratio = Math.max(0, Math.min(1, ratio));
				float x = left + slot * i;
				float y = (float) (bottom - (bottom - top) * ratio);
				if (y < bottom) {
					canvas.drawRect(x + gap, y, x + slot - gap, bottom, this.paint);
				}
				i++;
			}
		}
	}
}
