/*
 * An unchecked exception with no message of its own.
 */
package com.altero.pugpig.util;

public class NotImplementedException extends RuntimeException {
}
