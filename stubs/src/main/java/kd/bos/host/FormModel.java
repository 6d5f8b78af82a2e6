// Stand-in of the platform: the data model of an open form. setValue converts the value to the field's type
// (an id to the referenced object), records it and, outside beginInit/endInit, fires propertyChanged on every
// plug-in of the form when the value changed; entry row changes fire the row events.
package kd.bos.host;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.stream.IntStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;

public class FormModel implements IDataModel {
    private final FormView view;
    private final MainEntityType type;
    private final DynamicObject dataEntity;
    private int initDepth;
    private final Map<String, Integer> currentRows = new HashMap<>();

    public FormModel(FormView view, MainEntityType type, DynamicObject dataEntity) {
        this.view = view;
        this.type = type;
        this.dataEntity = dataEntity;
    }

    /** The entry that holds a field, or null for a head field. */
    public String entryOf(String key) {
        if (type.getProperty(key) != null) {
            return null;
        }
        for (Map.Entry<String, EntityType> e : type.getAllEntities().entrySet()) {
            if (e.getValue() != type && e.getValue().getProperty(key) != null) {
                return e.getKey();
            }
        }
        return null;
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        String entry = entryOf(key);
        return entry == null ? type.getProperty(key) : type.getAllEntities().get(entry).getProperty(key);
    }

    private DynamicObject target(String key, int row) {
        String entry = entryOf(key);
        if (entry == null) {
            return dataEntity;
        }
        DynamicObjectCollection rows = getEntryEntity(entry);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public Object getValue(String key) {
        String entry = entryOf(key);
        return getValue(key, entry == null ? 0 : getEntryCurrentRowIndex(entry));
    }

    @Override
    public Object getValue(String key, int row) {
        DynamicObject target = target(key, row);
        return target == null ? null : target.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        String entry = entryOf(key);
        setValue(key, value, entry == null ? 0 : getEntryCurrentRowIndex(entry));
    }

    @Override
    public void setValue(String key, Object value, int row) {
        IDataEntityProperty prop = getProperty(key);
        if (prop == null) {
            throw new IllegalArgumentException("form " + type.getName() + " has no field " + key);
        }
        DynamicObject target = target(key, row);
        if (target == null) {
            throw new IndexOutOfBoundsException(key + " row " + row);
        }
        String entry = entryOf(key);
        if (entry != null) {
            currentRows.put(entry, row);
        }
        Object newValue = value;
        if (prop instanceof BasedataProp && value != null && !(value instanceof DynamicObject)) {
            newValue = Store.load(((BasedataProp) prop).getBaseEntityId(), value);
        } else if (prop instanceof FieldProp && !(prop instanceof BasedataProp)) {
            newValue = ((FieldProp) prop).convert(value);
        }
        Object oldValue = target.get(key);
        target.set(key, newValue);
        if (initDepth == 0 && !same(oldValue, newValue)) {
            PropertyChangedArgs args = new PropertyChangedArgs(prop,
                    new ChangeData[]{new ChangeData(entry == null ? 0 : row, oldValue, newValue)});
            view.fire(p -> p.propertyChanged(args));
        }
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            return Objects.equals(((DynamicObject) a).getPkValue(), ((DynamicObject) b).getPkValue())
                    && !Objects.equals(0L, ((DynamicObject) a).getPkValue());
        }
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        return Objects.equals(a, b);
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    /**
     * The flag is ignored in this stub, which always returns the same whole object with its entry
     * rows; on the platform the flag chooses whether entry data is included.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entry) {
        return dataEntity.getDynamicObjectCollection(entry);
    }

    @Override
    public int getEntryRowCount(String entry) {
        return getEntryEntity(entry).size();
    }

    @Override
    public DynamicObject getEntryRowEntity(String entry, int row) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public int getEntryCurrentRowIndex(String entry) {
        return currentRows.getOrDefault(entry, 0);
    }

    public void setEntryCurrentRowIndex(String entry, int row) {
        currentRows.put(entry, row);
    }

    @Override
    public int createNewEntryRow(String entry) {
        return insertEntryRow(entry, getEntryRowCount(entry));
    }

    @Override
    public int insertEntryRow(String entry, int row) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        DynamicObject newRow = new DynamicObject(rows.getDynamicObjectType());
        rows.add(row, newRow);
        currentRows.put(entry, row);
        AfterAddRowEventArgs args = new AfterAddRowEventArgs(entryProp(entry), new RowDataEntity[]{new RowDataEntity(row)});
        view.fire(p -> p.afterAddRow(args));
        return row;
    }

    @Override
    public void deleteEntryRow(String entry, int row) {
        deleteRows(entry, new int[]{row});
    }

    @Override
    public void deleteEntryData(String entry) {
        deleteRows(entry, IntStream.range(0, getEntryRowCount(entry)).toArray());
    }

    private void deleteRows(String entry, int[] rows) {
        BeforeDeleteRowEventArgs before = new BeforeDeleteRowEventArgs(entryProp(entry), rows);
        view.fire(p -> p.beforeDeleteRow(before));
        DynamicObjectCollection collection = getEntryEntity(entry);
        for (int i = rows.length - 1; i >= 0; i--) {
            collection.remove(rows[i]);
        }
        AfterDeleteRowEventArgs after = new AfterDeleteRowEventArgs(entryProp(entry));
        view.fire(p -> p.afterDeleteRow(after));
    }

    private EntryProp entryProp(String entry) {
        return (EntryProp) type.getProperty(entry);
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        initDepth--;
    }

    @Override
    public DynamicObject loadReferenceData(DynamicObjectType refType, Object pk) {
        return Store.load(refType.getName(), pk);
    }
}
