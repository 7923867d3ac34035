package cn.drarefen.LivableTownCPS.em.wheelview;

/**
 * Receives value changes of a wheel.
 */
public interface OnWheelChangedListener {

    /**
     * 用户滚动时触发
     * @param wheel 轮子view
     * @param oldValue 上一次的值
     * @param newValue 改变后现在的值
     */
    void onChanged(WheelView wheel, int oldValue, int newValue);
}
