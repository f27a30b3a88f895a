/*
 * Adds no behaviour of its own to the base ads activity.
 */
package app.activities;

public class DialogWhenLargeActivity extends BaseAdsActivity {}
