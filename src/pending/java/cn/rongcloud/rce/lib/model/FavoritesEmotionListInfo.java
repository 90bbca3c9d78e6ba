/*
 * Declares an empty class with no fields or methods, so it carries only its type.
 */
package cn.rongcloud.rce.lib.model;

public class FavoritesEmotionListInfo {
}
