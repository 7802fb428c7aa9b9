// Stand-in for the OpenCC Android library's ConversionType: only the value the app uses.
package com.zqc.opencc.android.lib;

public enum ConversionType {
    T2S
}
