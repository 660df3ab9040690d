package com.eltenix;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

/**
 * Runs EltenixManagerService as Android starts it: built with this service as its context, told
 * that the system is ready, bound as the "eltenix_manager" binder, and handed out by
 * getSystemService wrapped in an EltenixManager.
 */
public class EltenixService extends Service {
	private final Object mLock = new Object();
	private EltenixManagerService mService;

	@Override
	public void onCreate() {
		super.onCreate();
		// The service is built under the lock and announced with notifyAll, so callers blocked in
		// getSystemService wake to a non-null mService.
		synchronized (mLock) {
			mService = new EltenixManagerService(this);
			mLock.notifyAll();
		}
		try {
			// This runs after the lock is released, so the readiness call never holds up threads
			// waiting for the manager.
			mService.notifySystemReady();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mService;
	}

	/**
	 * The service's worker thread asks for the manager while the service is still being built: it
	 * waits here until the service stands.
	 */
	@Override
	public Object getSystemService(String name) {
		if (!EltenixManager.JAC_SERVICE.equals(name)) {
			return super.getSystemService(name);
		}
		boolean interrupted = false;
		synchronized (mLock) {
			while (mService == null) {
				try {
					mLock.wait();
				} catch (InterruptedException e) {
					// The interrupt is remembered, not acted on. Waiting goes on until the service
					// exists, and the flag is restored afterwards.
					interrupted = true;
				}
			}
		}
		if (interrupted) {
			Thread.currentThread().interrupt();
		}
		return new EltenixManager(this, mService);
	}
}
