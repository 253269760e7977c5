/*
 * Stand-in for the platform's field data types.
 */
package kd.bos.algo;

public class DataType {

    public static final DataType StringType = new DataType();
}
