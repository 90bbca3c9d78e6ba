package cn.rongcloud.combine_bitmap.combine;

import cn.rongcloud.combine_bitmap.bean.CombineBitmapEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * 九宫格拼接头像的格子布局：1 张占满；2 到 4 张按 2 列；5 到 9 张按 3 列。
 * 不满一行时首行居中，整体在高度方向居中。
 */
public class CombineNineRect {

    public static List<CombineBitmapEntity> generateCombineBitmapEntity(int width, int height, int count) {
        List<CombineBitmapEntity> entities = new ArrayList<>();
        if (count <= 0) {
            return entities;
        }
        if (count == 1) {
            CombineBitmapEntity entity = new CombineBitmapEntity();
            entity.width = width;
            entity.height = height;
            entities.add(entity);
            return entities;
        }
        int columns = count <= 4 ? 2 : 3;
        int rows = (count + columns - 1) / columns;
        float cellWidth = (float) width / columns;
        float cellHeight = (float) height / columns;
        float top = (height - cellHeight * rows) / 2;
        int firstRowCount = count - columns * (rows - 1);
        for (int i = 0; i < count; i++) {
            int row;
            int column;
            int itemsInRow;
            if (i < firstRowCount) {
                row = 0;
                column = i;
                itemsInRow = firstRowCount;
            } else {
                row = 1 + (i - firstRowCount) / columns;
                column = (i - firstRowCount) % columns;
                itemsInRow = columns;
            }
            float left = (width - cellWidth * itemsInRow) / 2;
            CombineBitmapEntity entity = new CombineBitmapEntity();
            entity.x = left + column * cellWidth;
            entity.y = top + row * cellHeight;
            entity.width = cellWidth;
            entity.height = cellHeight;
            entities.add(entity);
        }
        return entities;
    }
}
