/*
 * Builds the lookup map from each JpegMode's integer to its constant; JpegMode wraps it in Lazy so
 * it is built on first lookup. The values are distinct, so no entry is overwritten.
 */
package com.torlelin.device.android.minicap;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

final class JpegModeMapSupplier implements Supplier<Map<Integer, JpegMode>> {
    @Override
    public Map<Integer, JpegMode> get() {
        final Map<Integer, JpegMode> map = new HashMap<>();
        for (final JpegMode jm : JpegMode.values())
            map.put(Integer.valueOf(jm.mValue), jm);
        return map;
    }
}
