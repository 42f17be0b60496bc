/*
 * Stand-in for the phone's Wireless Messaging API (JSR 120), which MicroEmulator does not have:
 * only the members that Main calls.
 */
package javax.wireless.messaging;

public interface Message {
}
