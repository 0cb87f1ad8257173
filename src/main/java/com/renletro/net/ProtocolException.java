/*
 * Checked exception with no fields, message or constructors of its own.
 */
package com.renletro.net;

public class ProtocolException extends Exception {
}
