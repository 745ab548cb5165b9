package com.iab.omid.library.obleno;

public final class R {}
