package com.eltenix.key;

interface IKeyFocusCallback {
    int getDescriptor();
    boolean OnKeyEvent(int keyEvent, int keyType);
    void OnKeyFocusChange(int iFocus);
}
