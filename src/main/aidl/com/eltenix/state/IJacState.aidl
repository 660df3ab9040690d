package com.eltenix.state;

interface IJacState {
    void OnBrake(int state);
    void OnBackCar(int state);
    void OnDisplay(int state);
    void OnMute(int state);
    void OnPhone(int state, String number);
    void OnBtConnect(int state);
    void OnLamp(int state);
    void OnPower(int state);
    void OnGis(int state);
    void OnGpsVisable(int state);
    void OnStorage(int state);
}
