/*
 * Stand-in for the platform's long property.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.ISimpleProperty;

public class LongProp implements ISimpleProperty {
}
