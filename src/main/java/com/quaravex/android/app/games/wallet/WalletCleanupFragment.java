package com.quaravex.android.app.games.wallet;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

/**
 * Headless fragment that runs the wallet clean-up. It is retained during configuration changes,
 * so it can survive them, and forwards the end of the clean-up to the attached activity.
 * 
 */
public class WalletCleanupFragment extends Fragment implements WalletCleanupTask.CleanupListener {
    private WalletCleanupCallback listener;
    private WalletCleanupTask cleanupTask;

    /**
     * Interface to act as a pipe for events from the actual clean-up task to the activity that opted
     * to be notified of them.
     * 
     */
    public interface WalletCleanupCallback {
        void onWalletCleanedUp();
    }

    /**
     * One task per fragment instance. An AsyncTask runs at most once, so a retained fragment runs
     * the clean-up at most once.
     */
    public WalletCleanupFragment() {
        this.cleanupTask = new WalletCleanupTask();
    }

    public static WalletCleanupFragment newInstance() {
        return new WalletCleanupFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining keeps this instance and its task across configuration changes, so a running
        // clean-up is not lost or started twice.
        setRetainInstance(true);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // newer platforms call onAttach(Context) instead
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            try {
                WalletCleanupCallback cbHolder = (WalletCleanupCallback) activity;
                listener = cbHolder;
            } catch (ClassCastException e) {
                // Rethrown with a message that names the activity and the interface it lacks.
                throw new ClassCastException(activity.toString() + " must implement "
                        + WalletCleanupCallback.class.getName());
            }
            cleanupTask.setContext(activity);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            WalletCleanupCallback cbHolder = (WalletCleanupCallback) context;
            listener = cbHolder;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement "
                    + WalletCleanupCallback.class.getName());
        }
        cleanupTask.setContext(context);
    }

    @Override
    public void onDetach() {
        // A running task keeps its context; otherwise the context is released here.
        if (cleanupTask.getStatus() != AsyncTask.Status.RUNNING) {
            cleanupTask.setContext(null);
        }
        listener = null;
        super.onDetach();
    }

    public void startCleanup() {
        // Only a PENDING task passes this check. Executing a running or finished AsyncTask throws,
        // so a repeated call after the end does nothing.
        if (cleanupTask.getStatus() != AsyncTask.Status.RUNNING
                && cleanupTask.getStatus() != AsyncTask.Status.FINISHED) {
            // The context is set again just before starting, because onDetach may have cleared it.
            // Without an attached activity the task skips the work but still reports the end.
            cleanupTask.setContext(getActivity());
            cleanupTask.execute(this);
        }
    }

    @Override
    public void onCleanupFinished() {
        // just proxy the cleanup complete callback
        if (listener != null) {
            // While detached the listener is null, and the finish event is dropped rather than
            // queued.
            listener.onWalletCleanedUp();
        }
    }
}
