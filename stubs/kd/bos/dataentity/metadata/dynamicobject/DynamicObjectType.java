/*
 * Stand-in for the platform's record type: an entity name.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicObjectType implements IDataEntityType {

    private final String name;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * The table behind the entity; the in-memory store names it after the entity.
     */
    public String getAlias() {
        return name;
    }
}
