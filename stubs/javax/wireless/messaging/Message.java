/*
 * Stand-in for the phone's messaging API (JSR-120, javax.wireless.messaging), which no package
 * here serves: only what SmsSender uses.
 */
package javax.wireless.messaging;

/**
 * Declares none of the real Message methods, such as getAddress.
 */
public interface Message {
}
