/*
 * Connects a client-side sign-in input listener to the host across a binder. The client's listener
 * is wrapped in a stub that the delegate holds. The host calls the stub's onInputCompleted, and
 * the stub hands the text to the listener through RemoteUtils, which reports the outcome on the
 * host's done callback. sendInputCompleted goes the other way: it calls whatever listener the
 * delegate holds and passes a stub built from the client's callback.
 */
package androidx.car.app.model.signin;

import static androidx.annotation.RestrictTo.Scope.LIBRARY;
import static androidx.car.app.utils.RemoteUtils.createOnDoneCallbackStub;

import android.annotation.SuppressLint;
import android.os.RemoteException;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.car.app.IOnDoneCallback;
import androidx.car.app.OnDoneCallback;
import androidx.car.app.annotations.ExperimentalCarApi;
import androidx.car.app.utils.RemoteUtils;

import java.util.Objects;

/**
 * Implementation of {@link OnInputCompletedDelegate}.
 *
 * <p>This class receives a {@link InputSignInMethod.OnInputCompletedListener} and wraps it in an
 * {@link IOnInputCompletedListener} stub so that arguments from the host can be dispatched to the
 * listener.
 */
@RestrictTo(LIBRARY)
@ExperimentalCarApi
public class OnInputCompletedDelegateImpl implements OnInputCompletedDelegate {

    /**
     * Creates an instance of this class.
     */
    @SuppressLint("ExecutorRegistration")
    @NonNull
    static OnInputCompletedDelegate create(
            @NonNull InputSignInMethod.OnInputCompletedListener listener) {
        // A null listener fails here with NullPointerException, so every delegate built through
        // create holds a stub.
        return new OnInputCompletedDelegateImpl(Objects.requireNonNull(listener));
    }

    @Keep
    @Nullable
    private final IOnInputCompletedListener mListener;

    /** Sends onInputCompleted event data from the client to the host. */
    @Override
    public void sendInputCompleted(@NonNull String data, @NonNull OnDoneCallback callback) {
        try {
            // The null check throws NullPointerException for an instance built by the no-argument
            // constructor. A RemoteException from the binder call is rethrown unchecked, so
            // callers need no checked exception handling.
            Objects.requireNonNull(mListener)
                    .onInputCompleted(data, createOnDoneCallbackStub(callback));
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        }
    }

    /** A {@link androidx.car.app.model.signin.IOnInputCompletedListener.Stub}. */
    @Keep
    private static class OnInputCompletedStub extends IOnInputCompletedListener.Stub {

        private final InputSignInMethod.OnInputCompletedListener mListener;

        OnInputCompletedStub(InputSignInMethod.OnInputCompletedListener listener) {
            this.mListener = listener;
        }

        @Override
        public void onInputCompleted(String data, IOnDoneCallback callback) {
            RemoteUtils.dispatchCallFromHost(
                    callback,
                    "onInputCompleted",
                    () -> {
                        // The listener returns nothing, so the lambda yields null as the result
                        // reported to the host's callback.
                        mListener.onInputCompleted(data);
                        return null;
                    });
        }
    }

    private OnInputCompletedDelegateImpl(
            @NonNull InputSignInMethod.OnInputCompletedListener listener) {
        this.mListener = new OnInputCompletedStub(listener);
    }

    private OnInputCompletedDelegateImpl() {
        this.mListener = null;
    }
}
