/*
 * Declares an empty type with no fields or methods.
 */
package io.rong.imkit.model;

public class FavoritesEmotionListInfo {
}
