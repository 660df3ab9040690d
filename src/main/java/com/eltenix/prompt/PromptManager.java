/*
 * Keeps a registry of remote prompt callbacks reached over Binder and tells them when to show,
 * hide or refresh. registerPrompt wraps each binder in a PromptDeathHandler, keyed by the integer
 * the callback returns from getPropDescribe, and stores it in map. requestPrompt finds a handler
 * by type and moves it into or out of mapShow, which holds the prompts currently shown. Back-car
 * and GPS-visibility events resend DP_UPDATE to every shown prompt. Every map access is under
 * MAP_LOCK, and a binder found dead unregisters itself and is hidden.
 */
package com.eltenix.prompt;

import android.os.IBinder;
import android.os.RemoteException;

import com.eltenix.common.ExtraData;
import com.eltenix.common.LogUtils;
import com.eltenix.state.JacState;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class PromptManager extends JacState {

    /**
     * Every registered handler, by its reported key; registering another binder that reports the
     * same key replaces the earlier entry.
     */
    private HashMap<Integer, PromptDeathHandler> map = new HashMap();
    private final Object MAP_LOCK = new Object();
    /**
     * Handlers currently shown, under the same keys as map; only showPrompt adds entries and only
     * hidePrompt removes them.
     */
    private HashMap<Integer, PromptDeathHandler> mapShow = new HashMap();

    private static final String TAG = "PromptManager";

    /**
     * The handler constructor makes a remote call to fetch the key, so the key is known before the
     * put; the result is always true.
     */
    public boolean registerPrompt(IBinder binder) {
        PromptDeathHandler handler = new PromptDeathHandler(binder);
        synchronized (MAP_LOCK) {
            handler.linkDeath();
            map.put(handler.getKey(), handler);
        }
        return true;
    }

    public boolean unregisterPrompt(IBinder binder) {
        try {
            synchronized (MAP_LOCK) {
                for (Iterator<Map.Entry<Integer, PromptDeathHandler>> iter = map.entrySet().iterator(); iter.hasNext(); ) {
                    Map.Entry<Integer, PromptDeathHandler> entry = iter.next();
                    PromptDeathHandler handler = entry.getValue();
                    if (handler.getBinder().equals(binder)) {
                        // Removing through the map rather than the iterator works only because the
                        // loop breaks right after. The entry goes before hiding, so if hidePrompt
                        // finds the binder dead and binderDied calls back into unregisterPrompt,
                        // that scan finds nothing and the recursion stops.
                        map.remove(handler.getKey());
                        handler.unlinkDeath();
                        hidePrompt(handler.getKey(), null);
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * type is used directly as the key into map, so it reaches only a prompt whose getPropDescribe
     * value equals it, and unknown types do nothing. param picks the action: DP_SHOW records the
     * prompt in mapShow and tells it, DP_HIDE removes it and tells it, and any other value is
     * forwarded only while the prompt is shown. Always returns true.
     */
    public boolean requestPrompt(int type, int param, ExtraData extraData) {
        try {
            synchronized (MAP_LOCK) {
                PromptController.DisplayParam dp = PromptController.DisplayParam.nativeToType(param);
                PromptController.DisplayType dt = PromptController.DisplayType.nativeToType(type);
                PromptDeathHandler handler = map.get(type);
                if (handler != null) {
                    int key = handler.getKey();
                    if (dp == PromptController.DisplayParam.DP_SHOW) {
                        showPrompt(key, handler, extraData);
                    } else if (dp == PromptController.DisplayParam.DP_HIDE) {
                        hidePrompt(key, extraData);
                    } else if (mapShow.containsKey(dt.nativeInt)) {
                        handler.updateDisplayParam(dp, extraData);
                    } else {
                        LogUtils.LOGE(TAG, "" + dt + " is not show, ignore update!");
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    private void showPrompt(int key, PromptDeathHandler handler, ExtraData extraData) {
        try {
            synchronized (MAP_LOCK) {
                if (handler != null) {
                    mapShow.put(key, handler);
                    handler.updateDisplayParam(PromptController.DisplayParam.DP_SHOW, extraData);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removing first means that hiding a prompt that is not shown sends nothing.
     */
    private void hidePrompt(int key, ExtraData extraData) {
        try {
            synchronized (MAP_LOCK) {
                PromptDeathHandler handler = mapShow.remove(key);
                if (handler != null) {
                    handler.updateDisplayParam(PromptController.DisplayParam.DP_HIDE, extraData);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void notifyUpdatePrompt(PromptDeathHandler handlerIgnore) {
        try {
            synchronized (MAP_LOCK) {
                // a copy, since a dead prompt leaves mapShow while it is told
                for (Iterator<Map.Entry<Integer, PromptDeathHandler>> iter = new HashMap<>(mapShow).entrySet().iterator(); iter.hasNext(); ) {
                    Map.Entry<Integer, PromptDeathHandler> entry = iter.next();
                    if (!entry.getValue().equals(handlerIgnore)) {
                        entry.getValue().updateDisplayParam(PromptController.DisplayParam.DP_UPDATE, null);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Read by every handler's updateDisplayParam to compute the visibility flag it sends.
     */
    private boolean bBackCar = false;
    private boolean bGpsVisable = false;

    @Override
    public void OnBackCar(boolean bState) {
        super.OnBackCar(bState);
        bBackCar = bState;
        notifyUpdatePrompt(null);
    }

    @Override
    public void OnGpsVisable(boolean bState) {
        super.OnGpsVisable(bState);
        bGpsVisable = bState;
        notifyUpdatePrompt(null);
    }

    class PromptDeathHandler implements IBinder.DeathRecipient {

        IBinder binder;
        IPromptCallback prompt;
        int key;

        /**
         * If getPropDescribe throws RemoteException, the key stays 0.
         */
        public PromptDeathHandler(IBinder binder) {
            this.binder = binder;
            prompt = IPromptCallback.Stub.asInterface(binder);
            try {
                key = prompt.getPropDescribe();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        public void linkDeath() {
            try {
                binder.linkToDeath(this, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void unlinkDeath() {
            binder.unlinkToDeath(this, 0);
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof PromptDeathHandler) {
                if (((PromptDeathHandler) obj).binder.toString().equals(binder.toString()) && this.key == ((PromptDeathHandler) obj).key) {
                    return true;
                }
            } else if (obj instanceof IBinder) {
                if (obj.toString().equals(binder.toString())) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public void binderDied() {
            unregisterPrompt(binder);
        }

        public IBinder getBinder() {
            return binder;
        }

        public int getKey() {
            return key;
        }

        /**
         * The flag is true only when neither back car nor GPS is active; for example, bBackCar
         * false and bGpsVisable true sends false. A binder that is no longer alive is handled as a
         * death and unregistered.
         */
        public void updateDisplayParam(PromptController.DisplayParam displayParam, ExtraData extraData) {
            try {
                if (binder.isBinderAlive()) {
                    prompt.updateDisplayParam(displayParam.nativeInt, !bBackCar && !bGpsVisable, extraData);
                } else {
                    binderDied();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

}
