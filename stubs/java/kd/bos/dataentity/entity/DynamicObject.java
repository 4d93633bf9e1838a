/*
 * Stand-in for the business platform: a data row typed by its entity file (see MainEntityType).
 * Values follow the field types; a ref holds the referenced row or its bare id and reads as the row
 * resolved from the store; an entry holds a DynamicObjectCollection whose rows know this row as
 * their parent. The getters accept dotted paths ("employee.globalperson.id") and the "<ref>_id"
 * form, and a property the type lacks is an error, as on the platform.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.MainEntityType.Field;
import kd.bos.orm.ORM;

public class DynamicObject extends DataEntityBase {
    private final MainEntityType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private Object parent;

    public DynamicObject(MainEntityType type) {
        this.type = type;
        for (Field field : type.getFields()) {
            values.put(field.getName(), field.isEntry() ? new DynamicObjectCollection(field.getEntryType(), this)
                    : field.convert(field.getDefaultValue()));
        }
    }

    public MainEntityType getDynamicObjectType() {
        return type;
    }

    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public Object getPkValue() {
        return values.get("id");
    }

    public Object getParent() {
        return parent;
    }

    void setParent(Object parent) {
        this.parent = parent;
    }

    public boolean containsProperty(String name) {
        return type.getField(name) != null;
    }

    public Object get(String path) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            return getOwn(path);
        }
        String head = path.substring(0, dot);
        String rest = path.substring(dot + 1);
        Field field = type.getField(head);
        if (field != null && field.isRef() && "id".equals(rest)) {
            return getOwn(head + "_id");
        }
        DynamicObject ref = getDynamicObject(head);
        return ref == null ? null : ref.get(rest);
    }

    private Object getOwn(String name) {
        Field field = type.getField(name);
        if (field == null && name.endsWith("_id")) {
            Field ref = type.getField(name.substring(0, name.length() - 3));
            if (ref != null && ref.isRef()) {
                Object value = values.get(ref.getName());
                return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
            }
        }
        if (field == null) {
            throw new IllegalArgumentException(type.getName() + " has no property " + name);
        }
        Object value = values.get(name);
        if (field.isRef() && value != null && !(value instanceof DynamicObject)) {
            DynamicObject row = ORM.findById(field.getRefEntity(), value);
            if (row == null) {
                row = new DynamicObject(MainEntityType.get(field.getRefEntity()));
                row.set("id", value);
            }
            values.put(name, row);
            value = row;
        }
        return value;
    }

    public void set(String name, Object value) {
        Field field = type.getField(name);
        if (field == null) {
            throw new IllegalArgumentException(type.getName() + " has no property " + name);
        }
        if (field.isEntry()) {
            DynamicObjectCollection rows = (DynamicObjectCollection) values.get(name);
            rows.clear();
            if (value != null) {
                for (Object row : (Collection<?>) value) {
                    rows.add(((DynamicObject) row).snapshot());
                }
            }
            return;
        }
        values.put(name, field.convert(value));
    }

    public String getString(String path) {
        Object value = get(path);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return value instanceof Date ? formatDate((Date) value) : value == null ? null : value.toString();
    }

    public long getLong(String path) {
        return toLong(get(path));
    }

    public int getInt(String path) {
        return (int) toLong(get(path));
    }

    public boolean getBoolean(String path) {
        Object value = get(path);
        if (value instanceof Number) {
            return ((Number) value).longValue() != 0;
        }
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    public Date getDate(String path) {
        return parseDate(get(path));
    }

    public DynamicObject getDynamicObject(String path) {
        return (DynamicObject) get(path);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String path) {
        return (DynamicObjectCollection) get(path);
    }

    /**
     * A deep copy of this row whose refs hold bare ids: the form in which the store keeps rows and
     * hands them out.
     */
    public DynamicObject snapshot() {
        DynamicObject copy = new DynamicObject(type);
        for (Field field : type.getFields()) {
            String name = field.getName();
            if (field.isEntry()) {
                DynamicObjectCollection rows = copy.getDynamicObjectCollection(name);
                for (DynamicObject row : (DynamicObjectCollection) values.get(name)) {
                    rows.add(row.snapshot());
                }
            } else {
                copy.values.put(name, field.isRef() ? getOwn(name + "_id") : values.get(name));
            }
        }
        return copy;
    }

    @Override
    public String toString() {
        return type.getName() + "#" + getPkValue();
    }

    public static long toLong(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1L : 0L;
        }
        if (value == null || value.toString().trim().isEmpty()) {
            return 0L;
        }
        return new BigDecimal(value.toString().trim()).longValue();
    }

    /**
     * Reads a date from a Date, epoch milliseconds or text as formatDate writes it.
     */
    public static Date parseDate(Object value) {
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        String text = value.toString().trim();
        String pattern = text.length() <= 10 ? "yyyy-MM-dd" : text.length() <= 19 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd HH:mm:ss.SSS";
        try {
            return text.isEmpty() ? null : new SimpleDateFormat(pattern).parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + text, e);
        }
    }

    /**
     * Writes a date as "yyyy-MM-dd" when it has no time of day, else with its time.
     */
    public static String formatDate(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        boolean midnight = calendar.get(Calendar.HOUR_OF_DAY) == 0 && calendar.get(Calendar.MINUTE) == 0
                && calendar.get(Calendar.SECOND) == 0 && calendar.get(Calendar.MILLISECOND) == 0;
        String pattern = midnight ? "yyyy-MM-dd" : calendar.get(Calendar.MILLISECOND) == 0 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd HH:mm:ss.SSS";
        return new SimpleDateFormat(pattern).format(date);
    }
}
