/*
 * Positions a guide against a highlighted rectangle. It centers the guide horizontally and sets
 * only leftMargin and bottomMargin.
 */
package unnamed;

import android.graphics.RectF;

/**
 * 普通高亮 居中布局
 */
public class CenterAnchorLayout extends LayoutOffsetBase {
    private Float offsetX = 0f;

    public CenterAnchorLayout(){
        super();
    }

    /**
     * 构造方法
     * @param offsetY y 轴偏移
     * @param offsetX X 轴偏移
     */
    public CenterAnchorLayout(float offsetY, float offsetX) {
        super(offsetY);
        this.offsetX = offsetX;
    }

    @Override
    public void layout(float leftAnchor, float rightAnchor, RectF blackArea, GuideBuilder.Bounds bounds) {
        // Right minus half the width gives the area's center. For example, right 200, width 100
        // and offsetX 10 give 160.
        bounds.leftMargin = blackArea.right - blackArea.width() / 2f+offsetX;
        // leftAnchor is not used in this calculation.
        bounds.bottomMargin = rightAnchor + blackArea.height() + this.offset;
    }
}
