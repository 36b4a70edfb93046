// Stands in for the Flutter embedding's StandardMessageCodec (null, booleans, ints, longs, doubles, strings, lists, maps).
package io.flutter.plugin.common;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StandardMessageCodec implements MessageCodec<Object> {
  public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();
  /**
   * Only these type codes exist here; Flutter's codec also has big integers and byte, int, long,
   * float and double arrays.
   */
  private static final byte NULL = 0, TRUE = 1, FALSE = 2, INT = 3, LONG = 4, DOUBLE = 6, STRING = 7, LIST = 12, MAP = 13;

  @Override
  public ByteBuffer encodeMessage(Object message) {
    if (message == null) {
      return null;
    }
    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    writeValue(stream, message);
    return ByteBuffer.wrap(stream.toByteArray());
  }

  @Override
  public Object decodeMessage(ByteBuffer message) {
    if (message == null) {
      return null;
    }
    // Decodes in fixed little-endian order and ignores trailing bytes, whereas Flutter uses the
    // native order and rejects a message with bytes left over.
    return readValue(message.order(ByteOrder.LITTLE_ENDIAN));
  }

  private static void writeValue(ByteArrayOutputStream stream, Object value) {
    if (value == null) {
      stream.write(NULL);
    } else if (value instanceof Boolean) {
      stream.write((Boolean) value ? TRUE : FALSE);
    } else if (value instanceof Integer) {
      stream.write(INT);
      writeBytes(stream, (Integer) value, 4);
    } else if (value instanceof Long) {
      stream.write(LONG);
      writeBytes(stream, (Long) value, 8);
    } else if (value instanceof Double) {
      stream.write(DOUBLE);
      while (stream.size() % 8 != 0) {
        stream.write(0);
      }
      writeBytes(stream, Double.doubleToLongBits((Double) value), 8);
    } else if (value instanceof String) {
      stream.write(STRING);
      byte[] bytes = ((String) value).getBytes(StandardCharsets.UTF_8);
      writeSize(stream, bytes.length);
      stream.write(bytes, 0, bytes.length);
    } else if (value instanceof List) {
      stream.write(LIST);
      writeSize(stream, ((List<?>) value).size());
      for (Object item : (List<?>) value) {
        writeValue(stream, item);
      }
    } else if (value instanceof Map) {
      stream.write(MAP);
      writeSize(stream, ((Map<?, ?>) value).size());
      for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
        writeValue(stream, entry.getKey());
        writeValue(stream, entry.getValue());
      }
    } else {
      // Short, Byte, Float and arrays are refused here, although Flutter's codec encodes them.
      throw new IllegalArgumentException("Unsupported value: " + value);
    }
  }

  private static void writeBytes(ByteArrayOutputStream stream, long value, int count) {
    for (int i = 0; i < count; i++) {
      stream.write((int) (value >>> (8 * i)));
    }
  }

  private static void writeSize(ByteArrayOutputStream stream, int size) {
    if (size < 254) {
      stream.write(size);
    } else if (size <= 0xffff) {
      stream.write(254);
      writeBytes(stream, size, 2);
    } else {
      stream.write(255);
      writeBytes(stream, size, 4);
    }
  }

  private static int readSize(ByteBuffer buffer) {
    int b = buffer.get() & 0xff;
    return b < 254 ? b : b == 254 ? buffer.getChar() : buffer.getInt();
  }

  private static Object readValue(ByteBuffer buffer) {
    byte type = buffer.get();
    switch (type) {
      case NULL:
        return null;
      case TRUE:
        return true;
      case FALSE:
        return false;
      case INT:
        return buffer.getInt();
      case LONG:
        return buffer.getLong();
      case DOUBLE:
        if (buffer.position() % 8 != 0) {
          buffer.position(buffer.position() + 8 - buffer.position() % 8);
        }
        return buffer.getDouble();
      case STRING: {
        byte[] bytes = new byte[readSize(buffer)];
        buffer.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
      }
      case LIST: {
        int size = readSize(buffer);
        List<Object> list = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
          list.add(readValue(buffer));
        }
        return list;
      }
      case MAP: {
        int size = readSize(buffer);
        Map<Object, Object> map = new HashMap<>();
        for (int i = 0; i < size; i++) {
          map.put(readValue(buffer), readValue(buffer));
        }
        return map;
      }
      default:
        throw new IllegalArgumentException("Message corrupted, type " + type);
    }
  }
}
