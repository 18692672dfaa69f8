package com.renbetro.bnaboutique;

public final class R$drawable {

    public static final int icon1 = 0x7f040000;
}
