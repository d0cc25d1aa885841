/*
 * Aligns a guide with the left anchor and places it below the highlighted rectangle. It sets only
 * rightMargin and topMargin.
 */
package unnamed;

import android.graphics.RectF;

/**
 * 普通高亮向左对齐布局
 */
public class LeftAnchorLayout extends LayoutOffsetBase {
    private Float offsetX = 0f;

    public LeftAnchorLayout(){
        super();
    }

    /**
     * 构造方法
     * @param offsetY y 轴偏移
     * @param offsetX X 轴偏移
     */
    public LeftAnchorLayout(float offsetY, float offsetX){
        super(offsetY);
        this.offsetX = offsetX;
    }

    @Override
    public void layout(float leftAnchor, float rightAnchor, RectF blackArea, GuideBuilder.Bounds bounds) {
        bounds.rightMargin = leftAnchor + this.offsetX;
        // Top plus height equals the area's bottom edge. For example, top 200, height 100 and
        // offset 20 give 320.
        bounds.topMargin = blackArea.top + blackArea.height() + this.offset;
    }
}
