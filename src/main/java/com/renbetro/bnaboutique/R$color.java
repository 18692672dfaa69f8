package com.renbetro.bnaboutique;

public final class R$color {

    public static final int abc_tail_color = 0x7f050000;
}
