/*
 * Stand-in for sunmi.ds.data.DSData of the secondary-display SDK, which no registry serves: only
 * the DataType that the app names.
 */
package sunmi.ds.data;

public class DSData {
    public enum DataType {
        DATA
    }
}
