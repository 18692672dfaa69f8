package com.renbetro.bnaboutique;

public final class R$integer {

    public static final int build_id = 0x7f060000;
    public static final int device_id = 0x7f060001;
}
