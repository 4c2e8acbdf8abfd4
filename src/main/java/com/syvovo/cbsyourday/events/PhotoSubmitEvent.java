/*
 * Carries no data, so the instance's type alone is the signal.
 */
package com.syvovo.cbsyourday.events;

public class PhotoSubmitEvent {}
