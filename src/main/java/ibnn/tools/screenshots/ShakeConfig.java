/*
 * Constants only, no behaviour; the default of 15 sits inside the 5 to 40 range.
 */
package ibnn.tools.screenshots;

/**
 * Shake thresholds, in m/s² of acceleration beyond gravity. The start page's seek bar runs from
 * MIN_THRESHOLD to MAX_THRESHOLD.
 */
public final class ShakeConfig {
	public static final int MIN_THRESHOLD = 5;
	public static final int DEFAULT_THRESHOLD = 15;
	public static final int MAX_THRESHOLD = 40;
}
