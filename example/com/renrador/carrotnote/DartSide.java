/*
 * Plays the Dart end of a Flutter engine's messenger from Java. The constructor registers one
 * handler per public method of Renrador.FlutterRenradorCallback. Each message on those channels is
 * appended to received, passed to the listener and answered with an empty reply. call sends an
 * argument list on the host channel for a method and unwraps the map that comes back. values reads
 * back the first arguments of the recorded callbacks. received is shared between the message
 * handlers and values, so both use it only while holding its lock.
 */
package com.renrador.carrotnote;

import com.renrador.renrador_device_sdk.Renrador;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

/**
 * Plays the Dart side of the plugin's Pigeon channels over the engine's messenger: calls host
 * methods and records every callback message that arrives.
 */
public class DartSide {

    /**
     * Channel names are these prefixes plus a method name, for example HOST + "scanDevices".
     */
    private static final String HOST = "dev.flutter.pigeon.FlutterRenrador.";
    private static final String CALLBACK = "dev.flutter.pigeon.FlutterRenradorCallback.";

    private final BinaryMessenger messenger;
    /** Every callback received so far: method name and its arguments. */
    public final List<Map.Entry<String, List<Object>>> received = new ArrayList<>();

    public DartSide(BinaryMessenger messenger, BiConsumer<String, List<Object>> listener) {
        this.messenger = messenger;
        for (Method method : Renrador.FlutterRenradorCallback.class.getDeclaredMethods()) {
            // Non-public declared methods get no channel.
            if (!Modifier.isPublic(method.getModifiers()))
                continue;
            String name = method.getName();
            // name is captured per method, so each handler records the callback it was registered
            // for.
            channel(CALLBACK + name).setMessageHandler((message, reply) -> {
                // StandardMessageCodec decodes the argument list that Pigeon sends as a
                // java.util.List.
                List<Object> args = (List<Object>) message;
                synchronized (received) {
                    received.add(Map.entry(name, args));
                }
                listener.accept(name, args);
                // Every message gets a null reply, so the sender's reply callback always runs.
                reply.reply(null);
            });
        }
    }

    private BasicMessageChannel<Object> channel(String name) {
        return new BasicMessageChannel<>(messenger, name, StandardMessageCodec.INSTANCE);
    }

    /** Calls a host method and returns its result; an error reply throws. */
    public Object call(String method, Object... args) {
        // reply[0] is read straight after send returns, so this depends on the reply callback
        // having run during send.
        Object[] reply = new Object[1];
        // The arguments go as an ArrayList, a list type the standard codec can write.
        channel(HOST + method).send(new ArrayList<>(Arrays.asList(args)), r -> reply[0] = r);
        // The reply map has either an "error" or a "result" key. A null reply makes containsKey
        // throw a NullPointerException.
        Map<String, Object> wrapped = (Map<String, Object>) reply[0];
        if (wrapped.containsKey("error"))
            throw new IllegalStateException(method + ": " + wrapped.get("error"));
        // A reply without a "result" key yields null.
        return wrapped.get("result");
    }

    /** The first argument of every callback of that name, in order. */
    public List<Object> values(String method) {
        // The result has one slot per recorded callback of that name, in arrival order. For
        // example, two discoverDevice callbacks give two values.
        List<Object> values = new ArrayList<>();
        synchronized (received) {
            for (Map.Entry<String, List<Object>> entry : received) {
                // A callback with an empty argument list adds null, so indexes still match
                // callback order.
                if (entry.getKey().equals(method))
                    values.add(entry.getValue().isEmpty() ? null : entry.getValue().get(0));
            }
        }
        return values;
    }
}
