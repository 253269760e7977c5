/*
 * Stand-in for the platform's simple-property type.
 */
package kd.bos.dataentity.metadata;

public interface ISimpleProperty {
}
