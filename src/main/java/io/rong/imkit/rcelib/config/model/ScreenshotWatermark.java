package io.rong.imkit.rcelib.config.model;

/**
 * "screenshot_watermark" section of /configuration/all. No caller reads its fields.
 */
public class ScreenshotWatermark {


}
