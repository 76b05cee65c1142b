/*
 * Holds one test value with its version and the counts of timed-out and successful increments; the
 * short constructor leaves the stored flag false and both counts zero.
 */
package ca.MidaVik.Utilities;

public class StoredDataItem {
	public byte[] value;
	public int version;

	public boolean storedAtServer = false;
	public int timedOutIncrements = 0;
	public int successfulIncrements = 0;
	
	public StoredDataItem(byte[] value, int version) {
		this.value = value;
		this.version = version;
	}
	
	public StoredDataItem(byte[] value, int version, boolean storedAtServer, int timedOutIncrements, int successfulIncrements) {
		this.value = value;
		this.version = version;
		this.storedAtServer = storedAtServer;
		this.timedOutIncrements = timedOutIncrements;
		this.successfulIncrements = successfulIncrements;
	}
}
