/*
 * Declares an empty public class with no fields or methods.
 */
package com.quavetia.vpnclient.sdk.appsdk;

public class SnowAppOption {

}
