package cn.drarefen.LivableTownCPS.em.wheelview;

/**
 * Supplies the text items shown by a wheel.
 */
public interface WheelAdapter {

    /**
     * 获取条目数量
     * @return 条目数量
     */
    public int getItemsCount();
    
    /**
     * 通过索引获取条目
     * @param index 条目索引
     * @return 条目文本
     */
    public String getItem(int index);
    
    /**
     * 获取条目长度
     * @return 长度最大值
     */
    public int getMaximumLength();
    
}
