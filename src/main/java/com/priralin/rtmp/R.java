package com.priralin.rtmp;

public final class R { private R() {} }
