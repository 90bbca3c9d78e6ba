package io.rong.imkit.model.imenum;

/**
 * 标记状态操作
 */
public enum CommentOperation {
    /**
     * No explicit codes. Reordering or renaming constants changes their ordinal() and name().
     */
    TOP,                        //置顶
    UN_TOP,                     // 取消置顶
    LIKE,                       //点赞
    UN_LIKE,                    //取消点赞
    FAVORITE,                    // 收藏
    UN_FAVORITE ,                // 取消收藏
    DELETE,                     //删除
    SHARE,                      //分享
    REPLY,                      // 回复
}
