/*
 * Checked exception with no fields or constructors beyond the default.
 */
package com.tallelor.itemtracker.crowd;

public class ConflictException extends Exception {
}
