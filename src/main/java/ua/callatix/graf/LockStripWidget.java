/*
 * Adds nothing to StatusWidget; it differs from it only by its own class name.
 */
package ua.callatix.graf;

public class LockStripWidget extends StatusWidget {
}
