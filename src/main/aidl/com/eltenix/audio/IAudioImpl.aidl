package com.eltenix.audio;

interface IAudioImpl {
    boolean setParam(int id, int value);
    int getParam(int id);
}
