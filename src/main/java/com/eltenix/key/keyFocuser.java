/*
 * Base for key-focus clients. It reports the pid captured at construction as its descriptor, and
 * subclasses implement the key and focus callbacks.
 */
package com.eltenix.key;

import android.os.RemoteException;

public abstract class keyFocuser extends IKeyFocusCallback.Stub
{
    int pid = getCallingPid();

    @Override
    public int getDescriptor() throws RemoteException
    {
        return pid;
    }

    @Override
    public abstract boolean OnKeyEvent(int keyEvent, int keyType);

    @Override
    public abstract void OnKeyFocusChange(int iFocus);
}
