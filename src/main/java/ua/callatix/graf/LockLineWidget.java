/*
 * Inherits all behaviour from StatusWidget unchanged; only its distinct class name sets it apart.
 */
package ua.callatix.graf;

public class LockLineWidget extends StatusWidget {
}
