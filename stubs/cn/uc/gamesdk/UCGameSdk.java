// Stand-in for the channel's game SDK (sign-in and billing), which can't run here. It keeps the
// registered receiver and answers each call with the SDK's event, posted to the main looper as the
// SDK calls back later: init 1, login 4 with a fresh session token, pay 8 (page closed, unpaid),
// exit 15. Only a test's own call may make pay succeed (7, then 8) or fire other events.
package cn.uc.gamesdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Method;
import java.util.UUID;

import cn.gundam.sdk.shell.even.SDKEventReceiver;
import cn.gundam.sdk.shell.even.Subscribe;
import cn.gundam.sdk.shell.exception.AliLackActivityException;
import cn.gundam.sdk.shell.exception.AliNotInitException;
import cn.gundam.sdk.shell.open.OrderInfo;
import cn.gundam.sdk.shell.param.SDKParams;

public class UCGameSdk {
    private static final UCGameSdk sdk = new UCGameSdk();
    private SDKEventReceiver receiver;
    private boolean initialized;
    private boolean paid;

    public static UCGameSdk defaultSdk() {
        return sdk;
    }

    public void registerSDKEventReceiver(SDKEventReceiver receiver) {
        this.receiver = receiver;
    }

    public void initSdk(Activity activity, SDKParams params) {
        initialized = true;
        post(1, null);
    }

    public void login(Activity activity, SDKParams params) throws AliLackActivityException, AliNotInitException {
        if (activity == null) throw new AliLackActivityException();
        if (!initialized) throw new AliNotInitException();
        post(4, UUID.randomUUID().toString());
    }

    public void pay(Activity activity, SDKParams params) {
        if (paid) {
            post(7, new OrderInfo((String) params.get("cpOrderId"), (String) params.get("amount")));
        }
        post(8, null);
    }

    public void exit(Activity activity, SDKParams params) {
        post(15, "");
    }

    /** Test only: whether the next payments succeed. */
    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    /** Hands event to the receiver's @Subscribe method for it, on the main looper. */
    public void post(final int event, final Object arg) {
        final SDKEventReceiver target = receiver;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (Method method : target.getClass().getDeclaredMethods()) {
                    Subscribe subscribe = method.getAnnotation(Subscribe.class);
                    if (subscribe != null && subscribe.event() == event) {
                        try {
                            method.setAccessible(true);
                            if (method.getParameterCount() == 0) method.invoke(target);
                            else method.invoke(target, arg);
                        } catch (ReflectiveOperationException e) {
                            throw new IllegalStateException(e);
                        }
                    }
                }
            }
        });
    }
}
