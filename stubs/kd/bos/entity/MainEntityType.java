/*
 * Stand-in for the platform's main entity type: its primary key is a LongProp when the stored
 * records' ids are numbers, and another simple property when they are text.
 */
package kd.bos.entity;

import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.entity.property.LongProp;

public class MainEntityType extends DynamicObjectType {

    public MainEntityType(String name) {
        super(name);
    }

    public ISimpleProperty getPrimaryKey() {
        boolean textKey = DB.rows(getName()).stream().anyMatch(row -> row.getPkValue() instanceof String);
        return textKey ? new ISimpleProperty() { } : new LongProp();
    }
}
