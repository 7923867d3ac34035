package cn.drarefen.LivableTownCPS.em.wheelview;

/**
 * Notified when wheel scrolling starts and stops.
 */
public interface OnWheelScrollListener {

    /**
     * 当开始滑动的时候触发
     * @param wheel 轮子
     */
    void onScrollingStarted(WheelView wheel);
    
    /**
     * 当结束滑动的时候触发
     * @param wheel the wheel view
     */
    void onScrollingFinished(WheelView wheel);
}
