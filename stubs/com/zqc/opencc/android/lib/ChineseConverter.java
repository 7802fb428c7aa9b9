// Stand-in for the OpenCC Android library's ChineseConverter (native code, not served here): it
// hands the traditional-to-simplified conversion on to the pure-Java opencc4j package.
package com.zqc.opencc.android.lib;

import android.content.Context;

import com.github.houbb.opencc4j.util.ZhConverterUtil;

public class ChineseConverter {
    public static String convert(String text, ConversionType type, Context context) {
        // The type and context are ignored here, so every call converts to simplified; the OpenCC
        // library converts as the given type says.
        return ZhConverterUtil.toSimple(text);
    }
}
