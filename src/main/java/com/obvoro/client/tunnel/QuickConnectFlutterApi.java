/*
 * Sends the quick-connect notice from the Android host to the Flutter side over a
 * BasicMessageChannel and turns the channel reply into a result for the caller. Each
 * onQuickConnectIntentAvailable call builds the channel name from a fixed prefix plus an optional
 * suffix, sends a null message with the shared codec, and hands the reply to a ReplyHandler with
 * the callback and channel name. handleQuickConnectReply maps a reply to success, a FlutterError
 * failure or a connection error.
 */
package com.obvoro.client.tunnel;

import kotlin.Lazy;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;

import java.util.List;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MessageCodec;
import kotlin.LazyKt;
import kotlin.ResultKt;
import unnamed.IndexedSupplier;
import kotlin.jvm.internal.Intrinsics;
import unnamed.ReplyHandler;

public final class QuickConnectFlutterApi {
    public static final Companion Companion = new Companion(null);
    private final BinaryMessenger binaryMessenger;
    private final String messageChannelSuffix;

    /**
     * Created on the first getCodec call, then reused by every instance.
     */
    private static final Lazy lazyCodec = LazyKt.lazy(new IndexedSupplier(10));

    public QuickConnectFlutterApi(BinaryMessenger binaryMessenger, String messageChannelSuffix) {
        this.binaryMessenger = binaryMessenger;
        this.messageChannelSuffix = messageChannelSuffix;
    }

    public QuickConnectFlutterApi(
            BinaryMessenger binaryMessenger, String messageChannelSuffix, int mask, DefaultConstructorMarker marker) {
        // Default-argument constructor: when mask bit 2 is set the given suffix is ignored and an
        // empty one is used, so channel names get no suffix.
        this(binaryMessenger, (mask & 2) != 0 ? "" : messageChannelSuffix);
    }

    public static QuickConnectApiPigeonCodec createQuickConnectCodec() {
        return new QuickConnectApiPigeonCodec();
    }

    public static void handleQuickConnectReply(Function1 callback, String channelName, Object reply) {
        // A reply that is not a list, such as no reply at all, means the channel could not be
        // reached and becomes a connection error naming the channel.
        if (reply instanceof List) {
            List list = (List) reply;
            // A list with more than one element is read as code, message and details of an error;
            // a list of zero or one element counts as success with Unit.
            if (list.size() > 1) {
                Object codeValue = list.get(0);
                String code = (String) codeValue;
                Object messageValue = list.get(1);
                String message = (String) messageValue;
                Object detailsValue = list.get(2);
                FlutterError flutterError =
                        new FlutterError(code, message, (String) detailsValue);
                callback.invoke(new unnamed.ResultKt(new kotlin.Result.Failure(flutterError)));
                return;
            }
            callback.invoke(new unnamed.ResultKt((Object) Unit.INSTANCE));
            return;
        }
        callback.invoke(
                new unnamed.ResultKt(
                        ResultKt.createFailure(
                                QuickConnectApi_gKt.createConnectionError(channelName))));
    }

    public final void onQuickConnectIntentAvailable(Function1 callback) {
        // With suffix "main" the name ends in ".onQuickConnectIntentAvailable.main"; with no
        // suffix the base name is used as is.
        String channelName =
                "dev.flutter.pigeon.obvoro_tunnel_api.QuickConnectFlutterApi.onQuickConnectIntentAvailable"
                        + (this.messageChannelSuffix.length() > 0
                                ? Intrinsics.stringPlus(".", this.messageChannelSuffix)
                                : "");
        new BasicMessageChannel(this.binaryMessenger, channelName, Companion.getCodec(), null)
                .send(null, new ReplyHandler(callback, channelName, 4));
    }

    public static final class Companion {
        private Companion() {}

        public /* synthetic */ Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final MessageCodec getCodec() {
            return (MessageCodec) QuickConnectFlutterApi.lazyCodec.getValue();
        }
    }
}
