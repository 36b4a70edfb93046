// Stands in for the Flutter embedding's DartExecutor: an in-memory messenger where both sides set handlers and send.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class DartExecutor implements BinaryMessenger {
  private final Map<String, BinaryMessageHandler> handlers = new HashMap<>();

  @Override
  public void send(String channel, ByteBuffer message, BinaryReply callback) {
    // Delivers to this messenger's own handler, whereas Flutter's send goes to Dart.
    BinaryMessageHandler handler = handlers.get(channel);
    BinaryReply reply = callback == null ? r -> { } : callback;
    if (handler == null) {
      reply.reply(null);
    } else {
      handler.onMessage(message, reply);
    }
  }

  @Override
  public void setMessageHandler(String channel, BinaryMessageHandler handler) {
    handlers.put(channel, handler);
  }
}
