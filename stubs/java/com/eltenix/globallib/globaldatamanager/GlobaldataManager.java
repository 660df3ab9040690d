/*
 * Stand-in for the global data library of another app, which serves the shared settings tables.
 * It keeps the settings AudioInfo reads and writes under ContentData's CommSettingParam keys, in
 * the context's SharedPreferences named after the CommonSettings table.
 */
package com.eltenix.globallib.globaldatamanager;

import android.content.Context;
import android.content.SharedPreferences;

import com.eltenix.globallib.contentprovider.ContentData;
import com.eltenix.globallib.contentprovider.ContentData.Keyword.CommSettingParam;

public class GlobaldataManager {
    private final SharedPreferences mSettings;

    public GlobaldataManager(Context context, Object listener, int tables) {
        mSettings = context.getSharedPreferences(ContentData.TablName.COMMON_SETTINGS, Context.MODE_PRIVATE);
    }

    private int get(String key) {
        return mSettings.getInt(key, 0);
    }

    private void set(String key, int value) {
        mSettings.edit().putInt(key, value).apply();
    }

    public int getCommNaviMix() {
        return get(CommSettingParam.COMM_NAVI_MIX_VALUE);
    }

    public int getBass() {
        return get(CommSettingParam.COMM_BASS);
    }

    public void setBass(int value) {
        set(CommSettingParam.COMM_BASS, value);
    }

    public int getMiddle() {
        return get(CommSettingParam.COMM_MIDDLE);
    }

    public void setMiddle(int value) {
        set(CommSettingParam.COMM_MIDDLE, value);
    }

    public int getTreble() {
        return get(CommSettingParam.COMM_TREBLE);
    }

    public void setTreble(int value) {
        set(CommSettingParam.COMM_TREBLE, value);
    }

    public int getBalanceFade() {
        return get(CommSettingParam.COMM_BALANCE_FADE);
    }

    public void setBalanceFade(int value) {
        set(CommSettingParam.COMM_BALANCE_FADE, value);
    }

    public int getLoudness() {
        return get(CommSettingParam.COMM_LOUDNESS);
    }

    public void setLoudness(int value) {
        set(CommSettingParam.COMM_LOUDNESS, value);
    }
}
