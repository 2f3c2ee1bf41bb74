package com.pax.poscomm.aidl;

import android.support.annotation.Keep;

@Keep
public class a_2 {

    public static StringBuilder a(String str) {
        return new StringBuilder(str);
    }
}
