package net.minecraft;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/** Stand-in for Minecraft's NbtList (class_2499): a list tag whose elements all have one type. */
public final class class_2499 extends AbstractList<class_2520> implements class_2520 {
    private final List<class_2520> values = new ArrayList<>();

    /** The element type, or 0 while empty. */
    public byte getHeldType() {
        return values.isEmpty() ? 0 : values.get(0).getType();
    }

    @Override
    public class_2520 get(int index) {
        return values.get(index);
    }

    @Override
    public int size() {
        return values.size();
    }

    @Override
    public class_2520 set(int index, class_2520 element) {
        check(element);
        return values.set(index, element);
    }

    @Override
    public void add(int index, class_2520 element) {
        check(element);
        values.add(index, element);
    }

    @Override
    public class_2520 remove(int index) {
        return values.remove(index);
    }

    private void check(class_2520 element) {
        if (!values.isEmpty() && element.getType() != getHeldType()) {
            throw new UnsupportedOperationException("Trying to add tag of type " + element.getType()
                    + " to list of " + getHeldType());
        }
    }

    public class_2487 getCompound(int index) {
        // A negative index goes on to get and throws IndexOutOfBoundsException here, as in
        // getString and getInt below, while the game's list returns its empty default for any
        // index out of range.
        return index < size() && get(index) instanceof class_2487 c ? c : new class_2487();
    }

    public String getString(int index) {
        return index < size() && get(index) instanceof class_2519 s ? s.value() : "";
    }

    public int getInt(int index) {
        return index < size() && get(index) instanceof class_2514 n ? n.numberValue().intValue() : 0;
    }

    public byte getType() {
        return LIST_TYPE;
    }

    public class_2499 copy() {
        class_2499 copy = new class_2499();
        values.forEach(v -> copy.add(v.copy()));
        return copy;
    }

    public void write(DataOutput out) throws IOException {
        out.writeByte(getHeldType());
        out.writeInt(values.size());
        for (class_2520 v : values) {
            v.write(out);
        }
    }

    @Override
    public String toString() {
        return values.stream().map(Object::toString).collect(Collectors.joining(",", "[", "]"));
    }
}
