/*
 * Declares an empty final class with no members in this package.
 */
package com.solberix.tracker.utils;

public final class WidgetPeriodInfoGenerator$$ExternalSyntheticBackport0 {
}
