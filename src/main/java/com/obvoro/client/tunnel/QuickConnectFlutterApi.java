package com.obvoro.client.tunnel;

import java.util.List;

import unnamed.BackendRequest;
import unnamed.BinaryChannelMessenger;
import unnamed.ChannelCodec;
import unnamed.ConstructorMarker;
import unnamed.FailureFactory;
import unnamed.FailureWrapper;
import unnamed.IndexedSupplier;
import unnamed.LazyValue;
import unnamed.MapUtils;
import unnamed.ReplyHandler;
import unnamed.ResultKt;
import unnamed.SynchronizedLazy;
import unnamed.UnaryCallback;
import unnamed.UnitValue;

public final class QuickConnectFlutterApi {
    public static final Companion Companion = new Companion(null);
    private final BinaryChannelMessenger binaryMessenger;
    private final String messageChannelSuffix;

    private static final LazyValue codec$delegate = new SynchronizedLazy(new IndexedSupplier(10));

    public QuickConnectFlutterApi(BinaryChannelMessenger binaryMessenger, String messageChannelSuffix) {
        this.binaryMessenger = binaryMessenger;
        this.messageChannelSuffix = messageChannelSuffix;
    }

    public QuickConnectFlutterApi(
            BinaryChannelMessenger binaryMessenger, String messageChannelSuffix, int mask, ConstructorMarker marker) {
        this(binaryMessenger, (mask & 2) != 0 ? "" : messageChannelSuffix);
    }

    public static QuickConnectApiPigeonCodec createQuickConnectCodec() {
        return codec_delegate$lambda$1();
    }

    public static void handleQuickConnectReply(UnaryCallback callback, String channelName, Object reply) {
        onQuickConnectIntentAvailable$lambda$0(callback, channelName, reply);
    }

    private static final QuickConnectApiPigeonCodec codec_delegate$lambda$1() {
        return new QuickConnectApiPigeonCodec();
    }

    private static final void onQuickConnectIntentAvailable$lambda$0(
            UnaryCallback callback, String channelName, Object reply) {
        if (reply instanceof List) {
            List list = (List) reply;
            if (list.size() > 1) {
                Object codeValue = list.get(0);
                String code = (String) codeValue;
                Object messageValue = list.get(1);
                String message = (String) messageValue;
                Object detailsValue = list.get(2);
                FlutterError flutterError =
                        new FlutterError(code, message, (String) detailsValue);
                callback.invoke(new ResultKt(new FailureWrapper(flutterError)));
                return;
            }
            callback.invoke(new ResultKt((Object) UnitValue.INSTANCE));
            return;
        }
        callback.invoke(
                new ResultKt(
                        FailureFactory.create(
                                QuickConnectApi_gKt.createConnectionError(channelName))));
    }

    public final void onQuickConnectIntentAvailable(UnaryCallback callback) {
        String channelName =
                "dev.flutter.pigeon.obvoro_tunnel_api.QuickConnectFlutterApi.onQuickConnectIntentAvailable"
                        + (this.messageChannelSuffix.length() > 0
                                ? MapUtils.concat(".", this.messageChannelSuffix)
                                : "");
        new BackendRequest(this.binaryMessenger, channelName, Companion.getCodec(), null)
                .send(null, new ReplyHandler(callback, channelName, 4));
    }

    public static final class Companion {
        private Companion() {}

        public /* synthetic */ Companion(ConstructorMarker marker) {
            this();
        }

        public final ChannelCodec getCodec() {
            return (ChannelCodec) ((SynchronizedLazy) QuickConnectFlutterApi.codec$delegate).getValue();
        }
    }
}
