/*
 * Stand-in for Play Services' ConnectionResult, needed here as a type only: the in-memory data
 * layer of this folder never fails to connect.
 */
package com.google.android.gms.common;

/**
 * Empty here, unlike Play Services' class, which carries an error code.
 */
public class ConnectionResult {
}
