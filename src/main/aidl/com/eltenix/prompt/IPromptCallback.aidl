package com.eltenix.prompt;

import com.eltenix.common.ExtraData;

interface IPromptCallback {
    int getPropDescribe();
    void updateDisplayParam(int param, boolean visible, in ExtraData extra);
}
