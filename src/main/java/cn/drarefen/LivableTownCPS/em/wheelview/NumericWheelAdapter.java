/*
 * Produces the consecutive integers of a fixed range as wheel items, indexed from minValue.
 */
package cn.drarefen.LivableTownCPS.em.wheelview;

/**
 * 数字范围适配器：条目为 minValue 到 maxValue 的整数
 */
public class NumericWheelAdapter implements WheelAdapter {
	private int minValue;
	private int maxValue;

	public NumericWheelAdapter(int minValue, int maxValue) {
		this.minValue = minValue;
		this.maxValue = maxValue;
	}

	@Override
	public int getItemsCount() {
		return maxValue - minValue + 1;
	}

	@Override
	public String getItem(int index) {
		// Out-of-range indices give null; for 1 to 12, index 0 is "1" and index 11 is "12".
		if (index >= 0 && index < getItemsCount()) {
			return Integer.toString(minValue + index);
		}
		return null;
	}

	@Override
	public int getMaximumLength() {
		// Counts characters including any minus sign; 2000 to 2100 gives 4.
		return Math.max(Integer.toString(minValue).length(), Integer.toString(maxValue).length());
	}
}
