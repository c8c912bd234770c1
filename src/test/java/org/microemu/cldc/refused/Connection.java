package org.microemu.cldc.refused;

import org.microemu.cldc.ClosedConnection;

/**
 * The "refused:" protocol for the tests: the handset refuses every connection, as a phone does
 * when the user denies network access.
 */
public class Connection implements ClosedConnection {
	public static int attempts = 0;

	public javax.microedition.io.Connection open(String name) {
		attempts++;
		throw new SecurityException("network access refused");
	}
}
