package com.mivorio.dev662530.app834156;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    @Override
    public final void a(f_2 builder) {
        // Images are decoded as ARGB_8888 (four bytes per pixel), keeping alpha and full colour.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
