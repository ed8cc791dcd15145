// Stand-in for the Flutter engine's DartExecutor, which no registry here serves. It does the
// engine's routing: messages from the Dart side reach the handler set on their channel, and
// messages the app sends reach the Dart side's listener on that channel. Messages are passed as
// objects, not encoded bytes.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import java.util.HashMap;
import java.util.Map;

public class DartExecutor implements BinaryMessenger {
    private final Map<String, BinaryMessageHandler> appHandlers = new HashMap<>();
    private final Map<String, BinaryMessageHandler> dartListeners = new HashMap<>();

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    /** App side to Dart side. With no listener on the channel the reply is null. */
    @Override
    public void send(String channel, Object message, BinaryReply callback) {
        BinaryMessageHandler listener = dartListeners.get(channel);
        if (listener != null) {
            listener.onMessage(message, callback);
        } else if (callback != null) {
            callback.reply(null);
        }
    }

    @Override
    public void setMessageHandler(String channel, BinaryMessageHandler handler) {
        appHandlers.put(channel, handler);
    }

    /** Dart side to app side. With no handler on the channel the reply is null (not implemented). */
    public void sendFromDart(String channel, Object message, BinaryReply callback) {
        BinaryMessageHandler handler = appHandlers.get(channel);
        if (handler != null) {
            handler.onMessage(message, callback);
        } else {
            callback.reply(null);
        }
    }

    public void setDartListener(String channel, BinaryMessageHandler listener) {
        dartListeners.put(channel, listener);
    }
}
