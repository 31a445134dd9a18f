/*
 * Two public kinds of result: instant update and winner.
 */
package com.apptimize;

public enum ResultType { INSTANT_UPDATE, WINNER }
