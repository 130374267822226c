/*
 * Declares an empty final class with no fields or methods.
 */
package com.cyvenex.lklpos;

public final class RFCardActivity$$ExternalSyntheticApiModelOutline0 {}
