/*
 * Encodes one typed filter for a request. The constructor checks the argument's class against what
 * the FilterType allows. serialize writes a class byte of 2, the filter type as a short, the
 * argument length as a short and then the argument bytes, and getLength reports the same byte
 * count so a message can be sized before it is written. String, Integer, Long and Date arguments
 * are supported; any other type throws IllegalArgumentException.
 */
package com.torlator.drm.protocol.data;

import com.torlator.drm.protocol.FilterType;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Date;

public class DocumentFilter<T> {

    private static final byte FILTER_CLASS = 2;
    private T argument;
    private final FilterType filterType;

    public DocumentFilter(FilterType type, T arg) {
        checkAllowedType(type.getCompatibleArgument(), arg);
        this.argument = arg;
        this.filterType = type;
    }

    public int getLength() {
        // Adds 5 header bytes (1 class, 2 type, 2 length) to the argument size, so a Long filter
        // takes 8 + 5 = 13 bytes.
        return getArgumentLength() + 5;
    }

    public void serialize(DataOutput output) throws IOException {
        output.writeByte(FILTER_CLASS);
        output.writeShort(filterType.toShortValue());
        serializeArgument(output);
    }

    private void serializeArgument(DataOutput output) throws IOException {
        if (argument instanceof String) {
            serializeArgument(output, (String) argument);
        } else if (argument instanceof Integer) {
            serializeArgument(output, (Integer) argument);
        } else if (argument instanceof Long) {
            serializeArgument(output, (Long) argument);
        } else if (argument instanceof Date) {
            serializeArgument(output, (Date) argument);
        } else {
            throw new IllegalArgumentException("Filter type unknown, cannot serialize filter");
        }
    }

    /**
     * Dates travel as 8-byte epoch milliseconds, the same size as a Long.
     */
    private static void serializeArgument(DataOutput output, Date arg) throws IOException {
        output.writeShort(8);
        output.writeLong(arg.getTime());
    }

    private static void serializeArgument(DataOutput output, Long arg) throws IOException {
        output.writeShort(8);
        output.writeLong(arg);
    }

    private static void serializeArgument(DataOutput output, Integer arg) throws IOException {
        output.writeShort(4);
        output.writeInt(arg);
    }

    /**
     * writeBytes keeps only the low byte of each char, so the byte count equals arg.length():
     * "abc" becomes a length of 3 and then three bytes.
     */
    private static void serializeArgument(DataOutput output, String arg) throws IOException {
        output.writeShort(arg.length());
        output.writeBytes(arg);
    }

    private int getArgumentLength() {
        int length = 8;
        if (argument instanceof String) {
            length = ((String) argument).length();
        } else if (argument instanceof Integer) {
            length = 4;
        } else if (argument instanceof Long || argument instanceof Date) {
            length = 8;
        } else {
            throw new IllegalArgumentException("Filter type unknown, cannot serialize filter");
        }
        return length;
    }

    private void checkAllowedType(Class<?> compatibleArgument, T arg) {
        // Uses exact class equality, so a subclass of the allowed type is rejected, and a null
        // argument fails at getClass with a NullPointerException.
        if (!arg.getClass().equals(compatibleArgument)) {
            throw new IllegalArgumentException("Filter type and argument type mismatch. Expected " + compatibleArgument.getCanonicalName()
                + " whereas got " + arg.getClass().getCanonicalName());
        }
    }

}
